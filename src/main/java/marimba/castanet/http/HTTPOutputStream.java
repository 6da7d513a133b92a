package marimba.castanet.http;

import java.io.IOException;
import java.io.OutputStream;

/**
 * The stream a request body is written to. A failed write marks the
 * request for retry, so that reply() returns -1 on a kept-alive
 * connection that the server has dropped.
 */
class HTTPOutputStream extends OutputStream {
    OutputStream out;
    HTTPRequest req;

    HTTPOutputStream(OutputStream out, HTTPRequest req) {
        this.out = out;
        this.req = req;
    }

    public void write(int b) {
        try {
            out.write(b);
        } catch (IOException e) {
            req.setRetry();
        }
    }

    public void write(byte[] b, int off, int len) {
        try {
            out.write(b, off, len);
        } catch (IOException e) {
            req.setRetry();
        }
    }

    public void flush() {
        try {
            out.flush();
        } catch (IOException e) {
            req.setRetry();
        }
    }
}
