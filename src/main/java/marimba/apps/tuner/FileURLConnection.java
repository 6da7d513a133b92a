/*
 * Serves local files for file URLs. The handler passes in a File it has already checked and its
 * path; connect opens a FastInputStream, sets a content-type guessed from the name and a
 * content-length from available(), and getInputStream connects on first use.
 */
package marimba.apps.tuner;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import marimba.io.FastInputStream;

import sun.net.www.MessageHeader;
import sun.net.www.URLConnection;

/**
 * Connection for file URLs; reads the given local file.
 */
class FileURLConnection extends URLConnection {
    FastInputStream in;
    String fileName;
    File file;

    FileURLConnection(URL url, File file, String fileName) {
        super(url);
        this.file = file;
        this.fileName = fileName;
    }

    public void connect() throws IOException {
        MessageHeader prop = new MessageHeader();
        String content = null;
        if ((content = guessContentTypeFromName(fileName)) != null)
            prop.add("content-type", content);
        in = new FastInputStream(file);
        prop.add("content-length", String.valueOf(in.available()));
        setProperties(prop);
        connected = true;
    }

    /**
     * Synchronized, so two threads calling this together run at most one connect between them.
     */
    public synchronized InputStream getInputStream() throws IOException {
        if (!connected)
            connect();
        return in;
    }
}
