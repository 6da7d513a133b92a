/*
 * Serves one Castanet file as a URLConnection: connect opens the file's stream and records its
 * length, and getInputStream connects on first use, then returns that same buffered stream on
 * later calls.
 */
package marimba.castanet.tools;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import marimba.castanet.client.CastanetFile;
import marimba.io.FastInputStream;

final
class TunerURLConnection extends URLConnection {
    boolean connected;
    FastInputStream in;
    CastanetFile file;
    String path;
    long length;

    TunerURLConnection(URL url, CastanetFile file, String path) {
        super(url);
        this.file = file;
        this.path = path;
    }

    public String getHeaderField(String name) {
        if ("content-type".equals(name)) {
            return guessContentTypeFromName(path);
        }
        else if (connected && "content-length".equals(name)) {
            return String.valueOf(length);
        }
        return null;
    }
    
    public void connect() throws IOException {
        in = new FastInputStream(file.getInputStream());
        length = file.length();
        connected = true;
    }


    public synchronized 
    InputStream getInputStream() throws IOException {
        if (!connected) {
            connect();
        }
        return in;
    }
}
