package marimba.castanet.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * An output stream that computes the MD5 checksum of what is written through it.
 */
public class MD5OutputStream extends OutputStream {
    OutputStream out;
    MD5 md5;
    int[] state;
    byte[] buf = new byte[64];
    long count;

    public MD5OutputStream(File file, MD5 md5) throws IOException {
        this(new FileOutputStream(file), md5, md5.init(), 0);
    }

    /**
     * Resume a digest from the state saved after offset bytes
     * (see MD5InputStream.getDigest); offset is a multiple of 64.
     */
    public MD5OutputStream(OutputStream out, MD5 md5, int[] state, int offset) {
        this.out = out;
        this.md5 = md5;
        this.state = (int[])state.clone();
        this.count = offset;
    }

    public void write(int b) throws IOException {
        write(new byte[] {(byte)b}, 0, 1);
    }

    public void write(byte[] b, int off, int len) throws IOException {
        out.write(b, off, len);
        md5.update(state, buf, count, b, off, len);
        count += len;
    }

    public void flush() throws IOException {
        out.flush();
    }

    public void close() throws IOException {
        out.close();
    }

    /**
     * The checksum of all that has been written, including a resumed prefix.
     */
    public Checksum getChecksum() {
        return md5.checksum(state, buf, count);
    }
}
