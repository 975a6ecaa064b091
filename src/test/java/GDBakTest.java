/*
 * Runs the backup against StubServer on a free loopback port, with data served from stubs/data.
 * Most tests write a settings file holding the account's email and password plus their own keys,
 * call GDBakMain.main on it and compare the written file with that data. The rest call GDBakHttp
 * or GDBakFeed directly to check failed logins and when a feed is written.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.gdata.client.GoogleService;
import com.google.gdata.data.DateTime;
import com.google.gdata.data.Feed;
import com.google.gdata.util.AuthenticationException;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runners.MethodSorters;

/**
 * The jobs run through GDBakMain against the stand-in server. GDBakHttp's client, cookies and
 * login flag live for the whole JVM, so the tests run in name order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GDBakTest {
    /**
     * One folder serves the whole class and is removed after the last test; every run adds a new
     * settings file to it.
     */
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    private static final File DATA = new File("stubs/data");
    private static HttpServer server;
    private static String host;

    @BeforeClass
    public static void startServer() throws IOException {
        // Port 0 takes a free port, so host is read back from the bound address.
        server = StubServer.start(0, "user@example.com", "secret", DATA);
        host = "localhost:" + server.getAddress().getPort();
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
    }

    /** Runs GDBakMain with the account's settings and these, HOST standing for the server. */
    private static void run(String settings) throws Exception {
        File file = tmp.newFile();
        FileWriter writer = new FileWriter(file);
        // Every HOST in the settings becomes localhost and the port, so the URLs and the feed
        // domain reach the server.
        writer.write("gdbak.email=user@example.com\ngdbak.passwd=secret\n" + settings.replace("HOST", host));
        writer.close();
        GDBakMain.main(new String[] { file.getPath() });
    }

    @Test
    public void a_connectWithoutGalxCookieOrWithWrongPasswordThrows() throws Exception {
        Properties props = new Properties();
        // No context on the server matches this path, so the answer sets no GALX cookie.
        props.setProperty("gdbak.http.sl.url", "http://" + host + "/accounts/none");
        try {
            new GDBakHttp(props, null, null).connect("user@example.com", "secret");
            fail();
        } catch (IOException e) {
            assertEquals("Required cookie is not present", e.getMessage());
        }
        props.setProperty("gdbak.http.sl.url", "http://" + host + "/accounts/ServiceLogin");
        props.setProperty("gdbak.http.sla.url", "http://" + host + "/accounts/ServiceLoginAuth");
        try {
            // The wrong password makes ServiceLoginAuth answer 403.
            new GDBakHttp(props, null, null).connect("user@example.com", "wrong");
            fail();
        } catch (IOException e) {
            assertTrue(e.getMessage().startsWith("Login is refused"));
        }
        // b_pageBackup, next, shows that the following connect still logs in.
    }

    @Test
    public void b_pageBackupWritesExportedBytes() throws Exception {
        // The new directory doesn't exist yet, so the test passes only if the backup creates it.
        File file = new File(tmp.getRoot(), "new/notes.html");
        run("gdbak.http.sl.url=http://HOST/accounts/ServiceLogin\n"
                + "gdbak.http.sla.url=http://HOST/accounts/ServiceLoginAuth\ngdbak.http=notes\n"
                + "gdbak.http.notes.url=http://HOST/export/notes.html\ngdbak.http.notes.file=" + file);
        assertArrayEquals(Files.readAllBytes(new File(DATA, "notes.html").toPath()),
                Files.readAllBytes(file.toPath()));
    }

    @Test
    public void feedBackupWritesEachEntry() throws Exception {
        File file = new File(tmp.getRoot(), "calendar.xml");
        // Protocol http and domain HOST point the GoogleService login at the server's ClientLogin
        // path, whose Auth token the feed path then requires.
        run("gdbak.feed.protocol=http\ngdbak.feed.domain=HOST\ngdbak.feed=calendar\n"
                + "gdbak.feed.calendar.service=cl\ngdbak.feed.calendar.url=http://HOST/feeds/calendar\n"
                + "gdbak.feed.calendar.file=" + file);
        String atom = new String(Files.readAllBytes(file.toPath()), "UTF-8");
        // The server builds one entry per file in stubs/data/calendar, titled with the file name.
        for (File entry : new File(DATA, "calendar").listFiles()) {
            assertTrue(atom.contains("<atom:title type='text'>" + entry.getName() + "</atom:title>"));
        }
    }

    @Test
    public void feedWriteOnlyWhenFeedIsNewerThanFile() throws Exception {
        File file = tmp.newFile();
        // The file starts empty and is dated 2,000,000 ms after the epoch.
        file.setLastModified(2000000L);
        GDBakFeed bak = new GDBakFeed(null, null, file);
        // A feed time of 1,000,000 is older than the file, so nothing is written and the length
        // stays 0. The 3,000,000 below is newer, so the feed is written.
        bak.write(new Feed(), new DateTime(1000000L));
        assertEquals(0, file.length());
        bak.write(new Feed(), new DateTime(3000000L));
        assertTrue(file.length() > 0);
    }

    @Test(expected = AuthenticationException.class)
    public void wrongPasswordIsRefused() throws Exception {
        // The server's ClientLogin answers 403 with Error=BadAuthentication, which the test
        // expects to surface as AuthenticationException.
        new GDBakFeed(new GoogleService("cl", "gdbak", "http", host), null, null).setUserCredentials(
                "user@example.com", "wrong");
    }
}
