/*
 * Reads the settings file named by the first argument and runs each page job listed in gdbak.http,
 * then each feed job listed in gdbak.feed. Every job takes its url and file from keys under its
 * own name. Every job logs in with the shared email and password before its data is fetched and
 * written.
 */
import com.google.gdata.client.GoogleService;
import com.google.gdata.data.Feed;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * Starts a backup run. The only argument is the settings file, which names the account, the pages
 * (gdbak.http) and the feeds (gdbak.feed) to back up.
 */
public class GDBakMain {
    public static void main(String[] args) throws Exception {
        Properties props = new Properties();
        FileInputStream in = new FileInputStream(args[0]);
        try {
            props.load(in);
        } finally {
            in.close();
        }
        String email = props.getProperty("gdbak.email");
        String passwd = props.getProperty("gdbak.passwd");
        // The empty default makes a missing list key run no jobs, where a null would make
        // StringTokenizer throw.
        StringTokenizer names = new StringTokenizer(props.getProperty("gdbak.http", ""));
        while (names.hasMoreTokens()) {
            String name = "gdbak.http." + names.nextToken();
            GDBak bak = new GDBakHttp(props, props.getProperty(name + ".url"), new File(
                    props.getProperty(name + ".file")));
            bak.connect(email, passwd);
            bak.backup();
        }
        names = new StringTokenizer(props.getProperty("gdbak.feed", ""));
        while (names.hasMoreTokens()) {
            String name = "gdbak.feed." + names.nextToken();
            GoogleService service = new GoogleService(props.getProperty(name + ".service"), "gdbak",
                    props.getProperty("gdbak.feed.protocol"), props.getProperty("gdbak.feed.domain"));
            GDBakFeed bak = new GDBakFeed(service, props.getProperty(name + ".url"), new File(
                    props.getProperty(name + ".file")));
            bak.setUserCredentials(email, passwd);
            Feed feed = bak.getFeed(Feed.class);
            // The feed's updated time lets write skip a file that is already newer, as the tests
            // show.
            bak.write(feed, feed.getUpdated());
        }
    }
}
