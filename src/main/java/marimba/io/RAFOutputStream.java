/*
 * Adapts a RandomAccessFile to the OutputStream interface without buffering, passing writes, seek
 * and close straight to it, so each write lands at the file's current pointer; the File
 * constructor opens the file read-write without truncating it.
 */
package marimba.io;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;

/**
 * An output stream over a RandomAccessFile.
 */
public class RAFOutputStream extends OutputStream {
    protected RandomAccessFile raf;

    public RAFOutputStream(RandomAccessFile raf) {
        this.raf = raf;
    }

    public RAFOutputStream(File file) throws IOException {
        this(new RandomAccessFile(file, "rw"));
    }

    public void write(int b) throws IOException {
        raf.write(b);
    }

    public void write(byte b[], int off, int len) throws IOException {
        raf.write(b, off, len);
    }

    public void seek(long offset) throws IOException {
        raf.seek(offset);
    }

    public void close() throws IOException {
        raf.close();
    }
}
