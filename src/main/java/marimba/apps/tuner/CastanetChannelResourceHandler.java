package marimba.apps.tuner;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/**
 * The protocol handler for channel resource urls.  Reads resources
 * from the channel's archives.
 *
 */
public class CastanetChannelResourceHandler extends URLStreamHandler
{
    /**
     * Each open makes a fresh connection, which parses the URL itself.
     */
    protected URLConnection openConnection(URL u)
        throws IOException
    {
        return new CastanetChannelResourceURLConnection(u);
    }
}
