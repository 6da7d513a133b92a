/*
 * Opens channel resource URLs by splitting the URL's file part into an archive name and a path,
 * then asking the class loader of the current thread's application thread group for that entry.
 * The constructor does the split, connect fills the content-type and content-length headers and
 * keeps the stream, and getInputStream connects on first use.
 */
package marimba.apps.tuner;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import marimba.castanet.tools.ApplicationThreadGroup;

import sun.net.www.MessageHeader;
import sun.net.www.URLConnection;

/**
 * Connection for channel resource URLs of the form "/archive,path".
 * The resource is read through the class loader of the current
 * application thread group.
 */
class CastanetChannelResourceURLConnection extends URLConnection
{
    InputStream in;
    String path;
    String archive;

    CastanetChannelResourceURLConnection(URL url)
    {
        super(url);
        String spec = url.getFile();
        // The search skips the leading slash, so for "/arch,dir/x.gif" the index is 4, archive
        // becomes "arch" and path becomes "dir/x.gif"; without a comma path stays null.
        int index = spec.substring(1).indexOf(',');
        if (index != -1)  {
            archive = spec.substring(1, index+1);
            path = spec.substring(index+2);
        }
    }

    public void connect()
        throws IOException
    {
        if (path == null)
            throw new IOException("Error opening channel resource");

        MessageHeader prop = new MessageHeader();
        String content = null;
        if ((content = guessContentTypeFromName(path)) != null)
            prop.add("content-type", content);
        // A thread whose group is not an ApplicationThreadGroup fails the cast, which is reported
        // as an IOException.
        try {
            ApplicationThreadGroup atg =
                ((ApplicationThreadGroup)Thread.currentThread().
                 getThreadGroup());
            in = atg.getURLClassLoader().getResourceInArchive(archive,
                                                              path);
        }
        catch (ClassCastException e) {
            throw new IOException("Error opening channel resource");
        }
        // A null stream leaves connected false, so getInputStream retries connect and then returns
        // null.
        if (in != null) {
            prop.add("content-length", String.valueOf(in.available()));
            setProperties(prop);
            connected = true;
        }
    }

    public synchronized InputStream getInputStream()
        throws IOException
    {
        if (!connected)
            connect();

        if (!connected)
            return null;

        return in;
    }
}
