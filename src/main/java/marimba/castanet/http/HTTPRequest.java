package marimba.castanet.http;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import marimba.io.FastOutputStream;

/**
 * HTTPRequest defines a HTTP/1.0 request that may be issued to an
 * HTTP server.
 */
public final class HTTPRequest implements HTTPConstants {
    HTTPManager mgr;
    URL url;
    HTTPConnection connection;
    String host;
    int port;
    int result;
    boolean proxy;
    String message;
    Vector mimeList;
    Hashtable mimeHash;
    boolean retry;

    /**
     * HTTPRequest is instantiated by the HTTPManger only.
     */
    HTTPRequest(HTTPManager mgr, URL url) {
        this.mgr = mgr;
        this.url = url;
        host = url.getHost();
        port = url.getPort();
        // A URL without an explicit port uses 80.
        if( port < 0 ) port = 80;
        String proxyHostPort = mgr.env.getHTTPProxy(host);
        if (proxyHostPort != null) {
            proxy = true;
            // A proxy value "proxy:8080" gives host "proxy" and port 8080. A non-numeric port
            // keeps the previous port. Without a colon only the proxy flag changes, and host and
            // port stay the URL's.
            int index = proxyHostPort.indexOf(':');
            if (index >= 0) {
                try {
                    port = Integer.parseInt(proxyHostPort.substring(index+1));
                } catch (NumberFormatException e) {}
                host = proxyHostPort.substring(0, index);
            }
        }
    }

    /*************************************************************************
     * Query retrieval of the URL.
     ****************************************/

    /**
     * Get the URL in this request.
     */
    public URL getURL() {
        return url;
    }

    /**
     * Add field to MIME header. This should be used only before
     * get or post have been called.
     */
    public void addField(String field, String value) {
        if (mimeList == null) {
            mimeList = new Vector();
            mimeHash = new Hashtable(12);
        }
        // Names keep their order and case for writing. Values are keyed by the lower-case name, so
        // lookups ignore case. A repeated name is listed again, but only its last value is kept.
        mimeList.addElement(field);
        mimeHash.put(field.toLowerCase(), value);
    }

    /**
     * Get a field from the MIME header.
     */
    public String getField(String field) {
        return mimeHash != null ? (String)mimeHash.get(field.toLowerCase()) : null;
    }

    /**
     * Get the fields.
     */
    public Enumeration getFields() {
        return mimeList != null ? mimeList.elements() : new Vector().elements();
    }

    /**
     * Retrieve the content length of this message or return -1 if
     * header does not contain the content length field.
     */
    public int getContentLength() {
        String len = getField("content-length");
        if (len != null) {
            try {
                return Integer.parseInt(len);
            } catch (NumberFormatException e) {
            }
        }
        return -1;
    }

    /**
     * Get the host.
     */
    public String getHost() {
        // Reports the host actually connected to, which is the proxy when one is used.
        return new StringBuffer().append(host).append(":").append(port).toString();
    }

    /**
     * Retrieve the input stream.
     */
    public InputStream getInputStream() {
        // The connection itself is the stream. It is null before connect() and after close() or
        // cancel().
        return connection;
    }

    /**
     * Retrieve an output stream to the server.
     */
    public OutputStream getOutputStream() {
        return new HTTPOutputStream(connection.out, this);
    }

    /**
     * Get the result
     */
    public int getResult() {
        return result;
    }

    /**
     * Get the message
     */
    public String getMessage() {
        return message;
    }

    /**
     * Return true if the request goes through a proxy.
     */
    public boolean proxy() {
        return proxy;
    }

    /**
     * Connect
     */
    public void connect() throws UnknownHostException, IOException {
        connection = mgr.connect(host, port, false);
    }

    /**
     * Connect
     */
    public void connect(boolean secure) throws UnknownHostException, IOException {
        connection = mgr.connect(host, port, secure);
    }

    /**
     * Enroll a retry request. This can occur in case the stream
     * fails before any data was received.
     */
    public void setRetry() {
        retry = true;
    }

    /*************************************************************************
     * HTTP messaging
     ****************************************/

    /**
     * Open the GET message. This will set the output stream as needed
     * to receive the MIME header.
     */
    public void get() {
        FastOutputStream os = new FastOutputStream(connection.out, 1024);
        // A write failure is swallowed and marks the request for retry, which makes reply() skip
        // reading the status line.
        try {
            os.print("GET ");
            // Proxies get the absolute URL in the request line; direct servers get only the path.
            os.print(!proxy ? url.getFile() : url.toExternalForm());
            os.print(" HTTP/1.0\r\n");
            if (getField("user-agent") == null) {
                os.print("User-Agent: ");
                String userAgent = mgr.env.getHTTPUserAgent();
                os.print(userAgent);
                os.print("\r\n");
            }
            // close() reads the response header of the same name to decide whether the connection
            // is kept.
            os.print(!proxy ? "Connection: Keep-Alive\r\n" : "Proxy-Connection: Keep-Alive\r\n");

            if (proxy) {
                String hash = mgr.env.getHTTPPassword(false);
                if (hash != null) {
                    os.print("Proxy-Authorization: ");
                    os.print("Basic ");
                    os.print(hash);
                    os.print("\r\n");
                }
            }

            Enumeration fe = getFields();
            while (fe.hasMoreElements()) {
                String fn = (String)fe.nextElement();
                os.print(fn);
                os.print(": ");
                os.print(getField(fn));
                os.print("\r\n");
            }
            os.print("\r\n");
            os.flush();
            os = null;
        }
        catch (IOException e) {
            // server dropped connection - maybe restart
            setRetry();
        }
    }

    /**
     * Open the POST message. This will set the output stream as needed
     * to receive the MIME header.
     */

    public void post(int length) throws IOException {
        FastOutputStream os = new FastOutputStream(connection.out, 1024);
        try {
            os.print("POST ");
            os.print(!proxy ? url.getFile() : url.toExternalForm());
            os.print(" HTTP/1.0\r\n");

            if (getField("user-agent") == null) {
                os.print("User-Agent: ");
                String userAgent = mgr.env.getHTTPUserAgent();
                os.print(userAgent);
                os.print("\r\n");
            }
            os.print(!proxy ? "Connection: Keep-Alive\r\n" : "Proxy-Connection: Keep-Alive\r\n");

            os.print("Content-length: ");
            os.print(length);
            os.print("\r\n");

            if (proxy) {
                String hash = mgr.env.getHTTPPassword(false);
                if (hash != null) {
                    os.print("Proxy-Authorization: ");
                    os.print("Basic ");
                    os.print(hash);
                    os.print("\r\n");
                }
            }
            Enumeration fe = getFields();
            while (fe.hasMoreElements()) {
                String fn = (String)fe.nextElement();
                os.print(fn);
                os.print(": ");
                os.print(getField(fn));
                os.print("\r\n");
            }
            os.print("\r\n");
            os.flush();
            os = null;
        }
        catch (IOException e) {
            // server dropped connection - maybe restart
            setRetry();
        }
    }

    /*************************************************************************
     * HTTP response handling
     ****************************************/

    /**
     * Read a CRLF terminated line; returns null at end of stream
     * when nothing was read.
     */
    String readLine(InputStream in) throws IOException {
        StringBuffer line = new StringBuffer();
        try {
            while (true) {
                int c = in.read();
                if (c < 0) {
                    break;
                }
                // A CR not followed by LF is kept as data; only CRLF ends a line. A blank line
                // returns "", not null.
                if (c == '\r') {
                    c = in.read();
                    if (c == '\n') {
                        return line.toString();
                    }
                    line.append('\r');
                }
                line.append((char)c);
            }
        } catch (NullPointerException e) {
            // A missing stream is reported as HTTPException 1003 instead of a
            // NullPointerException.
            if (in == null)
                throw new HTTPException(1003);
            throw e;
        }
        // Null only when the stream ended before anything was read.
        return (line.length() > 0) ? line.toString() : null;
    }

    /**
     * Get the HTTP response code and message from the server.
     */
    public int reply() throws IOException {
        String line = null;
        InputStream is = this.connection;
        // When retry is set nothing is read and line stays null.
        if (!retry) line = readLine(is);

        try {
            if (line == null) {
                // A nonzero time means the connection came from the keep-alive list. If such a
                // connection yields nothing, the request is cancelled and -1 is returned instead
                // of an exception.
                if (this.connection.time != 0) {
                    cancel();
                    return -1;
                }
                throw new HTTPException(1001);
            }
            // "HTTP/1.0 200 OK" gives spc0 8, spc1 12, result 200 and message "OK". A status line
            // without a second space is rejected.
            int spc0 = line.indexOf(' ');
            int spc1 = line.indexOf(' ', spc0+1);
            if ((spc0 < 0) || (spc1 < 0)) {
                throw new HTTPException(1002, "Malformed HTTP result string");
            }
            try {
                result = Integer.parseInt(line.substring(spc0+1, spc1));
            } catch (NumberFormatException e) {
                throw new HTTPException(1002, "Malformed HTTP result code");
            }
            message = line.substring(spc1+1).trim();

            // parse the header...
            mimeList = null;
            // Request fields are dropped so that getField() afterwards reports response headers.
            mimeHash = null;
            line = readLine(is);
            // The empty line returned by readLine() ends the header. Lines without a colon are
            // skipped.
            while ((line != null) && (line.length() > 0)) {
                int col;
                if ((col = line.indexOf(':')) >= 0)
                    addField(line.substring(0,col).trim(), line.substring(col+1).trim());
                line = readLine(is);
            }
            int length = getContentLength();
            if (length >= 0) {
                // The limit is reset to 0 first, then set to the content length minus what
                // available() reports. For example, 500 and 120 give 380.
                this.connection.setAvailable(0);
                this.connection.setAvailable(length - is.available());
            }
        } catch (NullPointerException e) {
            if (this.connection == null)
                throw new HTTPException(1003);
            throw e;
        }
        return result;
    }

    /**
     * Abort this connection.
     */
    public void cancel() {
        if (connection != null) {
            connection.close();
            connection = null;
        }
    }

    /**
     * Close the connection.
     */
    public void close() {
        if (connection != null) {
            // The connection is reused only when the response asked for Keep-Alive. The rest of
            // the body is drained and the limit cleared before it goes back to the manager. Any
            // failure closes it instead.
            if ("Keep-Alive".equalsIgnoreCase(getField(!proxy ? "connection" : "proxy-connection"))) {
                try {
                    connection.drain();
                    connection.setAvailable(-1);
                    mgr.keep(connection);
                }
                catch (IOException e) {
                    e.printStackTrace();
                    connection.close();
                }
            }
            else connection.close();
            // Cleared in every case, so later close() or cancel() calls do nothing.
            connection = null;
        }
    }

    /**
     * Convert to a string.
     */
    public String toString() {
        return new StringBuffer().append(getClass().getName()).append("[result=").append(result).append(",message=").append(message).append("]").toString();
    }
}
