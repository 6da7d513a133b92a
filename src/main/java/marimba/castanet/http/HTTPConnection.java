package marimba.castanet.http;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * A connection to an HTTP server. As an input stream it reads the reply,
 * buffered, and no further than the end of the body once its length is set.
 */
class HTTPConnection extends InputStream {
    /** Idle time after which a kept connection is not reused */
    static final long IDLE_LIMIT = 15000;

    String host;
    int port;
    boolean secure;
    Socket socket;
    InputStream in;
    OutputStream out;
    /** Next connection on the keep-alive list */
    HTTPConnection next;
    /** When the connection was kept, 0 when fresh */
    long time;

    byte[] buf = new byte[4096];
    int pos;
    int count;
    /** Bytes that may still be read from the socket, -1 for no limit */
    int avail = -1;

    HTTPConnection(String host, int port, boolean secure) {
        this.host = host;
        this.port = port;
        this.secure = secure;
    }

    /**
     * True (and closed) when the connection was idle too long to reuse.
     */
    boolean stale() {
        if (System.currentTimeMillis() - time > IDLE_LIMIT) {
            close();
            return true;
        }
        return false;
    }

    /**
     * Limit what may be read from the socket beyond the buffered bytes.
     */
    void setAvailable(int n) {
        avail = n;
    }

    /**
     * Skip the rest of the body.
     */
    void drain() throws IOException {
        pos = count;
        while (avail > 0) {
            if (!fill()) {
                throw new IOException("connection closed");
            }
            pos = count;
        }
    }

    boolean fill() throws IOException {
        if (avail == 0) {
            return false;
        }
        int n = ((avail > 0) && (avail < buf.length)) ? avail : buf.length;
        n = in.read(buf, 0, n);
        if (n <= 0) {
            return false;
        }
        pos = 0;
        count = n;
        if (avail > 0) {
            avail -= n;
        }
        return true;
    }

    public int read() throws IOException {
        if ((pos >= count) && !fill()) {
            return -1;
        }
        return buf[pos++] & 0xff;
    }

    public int read(byte[] b, int off, int len) throws IOException {
        if (len == 0) {
            return 0;
        }
        if ((pos >= count) && !fill()) {
            return -1;
        }
        int n = Math.min(len, count - pos);
        System.arraycopy(buf, pos, b, off, n);
        pos += n;
        return n;
    }

    /**
     * The buffered bytes.
     */
    public int available() {
        return count - pos;
    }

    public void close() {
        try {
            socket.close();
        } catch (Exception e) {
        }
    }
}
