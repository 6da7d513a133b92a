package marimba.castanet.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * An input stream that computes the MD5 checksum of what is read through it.
 */
public class MD5InputStream extends InputStream {
    InputStream in;
    MD5 md5;
    int[] state;
    byte[] buf = new byte[64];
    long count;

    public MD5InputStream(File file, MD5 md5) throws IOException {
        this(new FileInputStream(file), md5);
    }

    public MD5InputStream(InputStream in, MD5 md5) {
        this.in = in;
        this.md5 = md5;
        this.state = md5.init();
    }

    public int read() throws IOException {
        byte[] b = new byte[1];
        return (read(b, 0, 1) < 0) ? -1 : (b[0] & 0xff);
    }

    public int read(byte[] b, int off, int len) throws IOException {
        int n = in.read(b, off, len);
        if (n > 0) {
            md5.update(state, buf, count, b, off, n);
            count += n;
        }
        return n;
    }

    public void close() throws IOException {
        in.close();
    }

    /**
     * The checksum of all that has been read.
     */
    public Checksum getChecksum() {
        return md5.checksum(state, buf, count);
    }

    /**
     * The chaining state, to resume the digest with an MD5OutputStream;
     * only meaningful after a multiple of 64 bytes.
     */
    public int[] getDigest() {
        return (int[])state.clone();
    }
}
