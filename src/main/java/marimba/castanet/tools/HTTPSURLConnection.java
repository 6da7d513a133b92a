package marimba.castanet.tools;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;

import marimba.castanet.http.HTTPConstants;
import marimba.castanet.http.HTTPRequest;

/**
 * URLConnection over an HTTPRequest; header fields are available only after a successful connect.
 */
final class HTTPSURLConnection extends URLConnection
implements HTTPConstants
{
    HTTPRequest request;
    boolean connected;
    InputStream in;
        
    /**
     * Constructor
     * @param request the request
     */
    HTTPSURLConnection(HTTPRequest request) {
        super(request.getURL());
        this.request = request;
    }

    /**
     * Get a header value from the reply
     * @param field the field key
     */
    public String getHeaderField(String field) {
        // Always null before connect succeeds.
        return connected ? request.getField(field) : null;
    }

    /**
     * Connect and send the GET, retrying until a reply is read.
     */
    public void connect() throws IOException {
        // Reconnects and resends the GET as long as reply() returns -1, with no limit on attempts.
        do {
            request.connect(true);
            request.get();
        } while (request.reply() == -1);    

        // Any status but 200 throws, and connected stays false so a later getInputStream connects
        // again.
        switch (request.getResult()) {
          case 200:
            connected = true;
            in = request.getInputStream();
            return;
          default:
            throw new IOException("HTTP Error: " + request.getResult());
        }
    }
    
    public synchronized InputStream getInputStream() throws IOException {
        if (!connected) {
            connect();
        }
        return in;
    }
}
