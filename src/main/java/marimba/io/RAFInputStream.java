/*
 * Adapts a RandomAccessFile to the InputStream interface with no buffering, passing each read, the
 * position, the length and close straight to it, so every read moves the file's own pointer.
 */
package marimba.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

/**
 * An input stream over a RandomAccessFile.
 */
public class RAFInputStream extends InputStream {
    protected RandomAccessFile raf;

    public RAFInputStream(RandomAccessFile raf) {
        this.raf = raf;
    }

    public int read() throws IOException {
        return raf.read();
    }

    public int read(byte b[], int off, int len) throws IOException {
        return raf.read(b, off, len);
    }

    public long getFilePointer() throws IOException {
        return raf.getFilePointer();
    }

    public long length() throws IOException {
        return raf.length();
    }

    public void close() throws IOException {
        raf.close();
    }
}
