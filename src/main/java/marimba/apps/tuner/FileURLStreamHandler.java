/*
 * Turns a file URL's path into a platform path, so /tmp/a.txt becomes \tmp\a.txt on Windows, and
 * opens a FileURLConnection only for a readable file, otherwise throwing FileNotFoundException.
 */
package marimba.apps.tuner;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

class FileURLStreamHandler extends URLStreamHandler {

    protected URLConnection openConnection(URL u) throws IOException {
        String fileName = u.getFile().replace('/', File.separatorChar);
	File file = new File(fileName);
        if (file.canRead())
            return new FileURLConnection(u, file, file.getPath());
        throw new FileNotFoundException(u.toExternalForm());
    }

}
