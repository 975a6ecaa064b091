/*
 * Downloads one URL to a local file over HTTP after a form login whose session cookies live in one
 * static client shared by every instance. The connect method fetches the login page to obtain the
 * GALX cookie, then posts the email, password and that value to the auth URL; both URLs come from
 * the properties. The backup method issues a GET on the same client, so the session cookies go
 * along, and streams the response body into the file. The connect method must run first for pages
 * that need the login.
 */
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Logger;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class GDBakHttp implements GDBak {
    private static final Logger logger = Logger.getLogger(GDBakHttp.class.getName());

    /**
     * Static so that the cookies set during login are sent by every instance's later requests; a
     * client per instance would start without the session.
     */
    private static final DefaultHttpClient httpClient = new DefaultHttpClient();

    /**
     * Static and set only after both login steps return without an exception, so a failed login is
     * tried again on the next connect, while a later connect with other credentials is skipped.
     */
    private static boolean authentificationDone = false;

    private Properties props;
    private String url;
    private File file;

    /**
     * Instantiates a new GD bak http.
     * 
     * @param props
     *            properties for system settings
     * @param url
     *            the url
     * @param file
     *            the file
     */
    public GDBakHttp(Properties props, String url, File file) {
        this.props = props;
        this.url = url;
        this.file = file;
    }

    @Override
    public void backup() throws ClientProtocolException, IOException {
        HttpGet get = new HttpGet(url);
        HttpResponse response = httpClient.execute(get);
        write(response, file);
    }

    private void write(HttpResponse httpResponse, File file) throws IOException {
        // Creates any missing parent directories; an existing file is overwritten on every backup,
        // unlike the feed writer's date check.
        file.getParentFile().mkdirs();
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
            HttpEntity body = httpResponse.getEntity();
            body.writeTo(fos);
            logger.config("write to " + file);
        } finally {
            if (fos != null) {
                fos.flush();
                fos.close();
            }
            // Frees the shared client's connection, also when the file could not be opened.
            httpResponse.getEntity().consumeContent();
        }
    }

    @Override
    public void connect(String email, String passwd) throws ClientProtocolException, IOException {
        if (!authentificationDone) {
            String galx = serviceLogin(props.getProperty("gdbak.http.sl.url"));
            serviceLoginAuth(props.getProperty("gdbak.http.sla.url"), email, passwd, galx);
            authentificationDone = true;
        }
    }

    private void serviceLoginAuth(String url, String email, String passwd, String galx)
            throws ClientProtocolException, IOException {
        HttpPost post = new HttpPost(url);
        List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>(1);
        nameValuePair.add(new BasicNameValuePair("Email", email));
        nameValuePair.add(new BasicNameValuePair("Passwd", passwd));
        nameValuePair.add(new BasicNameValuePair("GALX", galx));
        post.setEntity(new UrlEncodedFormEntity(nameValuePair));
        HttpResponse response = httpClient.execute(post);
        // The body is consumed before the status check so the connection is released even when the
        // login is refused.
        response.getEntity().consumeContent();
        // Only a status of 400 or above counts as refusal, so a 3xx redirect passes as a
        // successful login.
        if (response.getStatusLine().getStatusCode() >= 400) {
            throw new IOException("Login is refused: " + response.getStatusLine());
        }
    }

    // Loads the login page and returns the value of the GALX cookie it sets.
    private String serviceLogin(String url) throws ClientProtocolException, IOException {
        HttpGet get = new HttpGet(url);
        HttpResponse response = httpClient.execute(get);
        response.getEntity().consumeContent();
        // Searches the whole shared cookie store, not just this response; the name match ignores
        // case and the first match is returned.
        List<Cookie> cookies = httpClient.getCookieStore().getCookies();
        for (Cookie cookie : cookies) {
            if (cookie.getName().equalsIgnoreCase("GALX")) {
                return cookie.getValue();
            }
        }
        throw new IOException("Required cookie is not present");
    }
}
