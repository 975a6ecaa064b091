import com.google.gdata.client.GoogleService;
import com.google.gdata.data.BaseFeed;
import com.google.gdata.data.DateTime;
import com.google.gdata.data.ExtensionProfile;
import com.google.gdata.data.IFeed;
import com.google.gdata.util.AuthenticationException;
import com.google.gdata.util.ServiceException;
import com.google.gdata.util.common.xml.XmlWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.logging.Logger;

/**
 * The Class GDBakFeed is a wrapper around a feed that handles GoogleService requests and storage of
 * the feed.
 * 
 */
public class GDBakFeed {
    private static final Logger logger = Logger.getLogger(GDBakFeed.class.getName());

    private GoogleService service;
    private String url;
    private File file;

    /**
     * Instantiates a new GD bak feed.
     * 
     * @param service
     *            the service
     * @param url
     *            the url the feed is retrieved from
     * @param file
     *            the file the feed gets written to
     */
    public GDBakFeed(GoogleService service, String url, File file) {
        this.service = service;
        this.url = url;
        this.file = file;
    }

    /**
     * Write a feed to a file, ony when the DataTime is newer than the last modification of the file.
     * 
     * @param feed
     *            the feed
     * @param updated
     *            the updated
     * @throws IOException
     *             Signals that an I/O exception has occurred.
     */
    public void write(BaseFeed<?, ?> feed, DateTime updated) throws IOException {
        // Write only when the file is missing or the feed's update time in milliseconds is later
        // than the file's modification time. For example, updated 2000 against lastModified 1500
        // rewrites the file.
        if (!file.exists() || (updated.getValue() > file.lastModified())) {
            // The file must have a parent directory. Creating it first lets FileOutputStream open
            // a path that does not exist yet.
            file.getParentFile().mkdirs();
            OutputStreamWriter writer = null;
            try {
                // The stream and the XmlWriter both name UTF-8, so the declared encoding matches
                // the bytes written.
                writer = new OutputStreamWriter(new FileOutputStream(file), "UTF8");
                feed.generateAtom(new XmlWriter(writer, "UTF-8"), new ExtensionProfile());
                logger.config("write to " + file);
            } finally {
                // The writer stays null if the stream could not be opened, and then there is
                // nothing to flush or close.
                if (writer != null) {
                    writer.flush();
                    writer.close();
                }
            }
        }
    }

    /**
     * Gets the feed.
     * 
     * @param <F>
     *            the generic type
     * @param feedClass
     *            the feed class
     * @return the feed
     * @throws MalformedURLException
     *             the malformed url exception
     * @throws IOException
     *             Signals that an I/O exception has occurred.
     * @throws ServiceException
     *             the service exception
     */
    public <F extends IFeed> F getFeed(Class<F> feedClass) throws MalformedURLException,
            IOException, ServiceException {
        // The url string is parsed on every call, so a bad value shows up here as
        // MalformedURLException.
        return service.getFeed(new URL(url), feedClass);
    }

    /**
     * Sets the user credentials.
     * 
     * @param email
     *            the email
     * @param passwd
     *            the passwd
     * @throws AuthenticationException
     *             the authentication exception
     */
    public void setUserCredentials(String email, String passwd) throws AuthenticationException {
        service.setUserCredentials(email, passwd);
    }
}
