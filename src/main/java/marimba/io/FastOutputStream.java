package marimba.io;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;

/**
 * A buffered, big-endian writer. It writes into a growable array, in place
 * into a given array, to a file or to another stream. Write errors are
 * latched and reported by flush and close.
 */
public class FastOutputStream extends OutputStream {
    byte buf[];
    int pos;            // write position in buf
    int count;          // array streams: the highest position written
    boolean fixed;      // writes in place into a caller's array
    OutputStream out;
    RandomAccessFile raf;
    long written;       // bytes already passed on to out or raf
    boolean error;

    /**
     * An in-memory stream that grows as needed.
     */
    public FastOutputStream() {
        this(256);
    }

    public FastOutputStream(int capacity) {
        buf = new byte[capacity];
    }

    /**
     * Writes in place into data, starting at 0.
     */
    public FastOutputStream(byte data[]) {
        buf = data;
        fixed = true;
    }

    /**
     * Writes a file from its start; the file ends where the writing ends
     * when the stream is closed.
     */
    public FastOutputStream(File file) throws IOException {
        raf = new RandomAccessFile(file, "rw");
        buf = new byte[4096];
    }

    public FastOutputStream(String file) throws IOException {
        this(new File(file));
    }

    /**
     * Writes a file the caller opened, from its current position.
     */
    public FastOutputStream(RandomAccessFile raf) {
        this.raf = raf;
        buf = new byte[4096];
    }

    public FastOutputStream(OutputStream out) {
        this(out, 4096);
    }

    public FastOutputStream(OutputStream out, int bufsize) {
        this.out = out;
        buf = new byte[bufsize];
    }

    boolean isArray() {
        return out == null && raf == null;
    }

    void flushBuffer() {
        if (pos == 0) {
            return;
        }
        try {
            if (!error) {
                if (raf != null) {
                    raf.write(buf, 0, pos);
                } else {
                    out.write(buf, 0, pos);
                }
            }
        } catch (IOException e) {
            error = true;
        }
        written += pos;
        pos = 0;
    }

    void room(int n) {
        if (pos + n <= buf.length) {
            return;
        }
        if (!isArray()) {
            flushBuffer();
            if (n <= buf.length) {
                return;
            }
        }
        if (fixed) {
            return;
        }
        byte nbuf[] = new byte[Math.max(buf.length * 2, pos + n)];
        System.arraycopy(buf, 0, nbuf, 0, pos);
        buf = nbuf;
    }

    public void write(int b) {
        room(1);
        if (pos >= buf.length) {
            error = true;
            return;
        }
        buf[pos++] = (byte)b;
        if (pos > count) {
            count = pos;
        }
    }

    public void write(byte b[], int off, int len) {
        room(len);
        if (pos + len > buf.length) {
            if (!isArray()) {
                try {
                    if (!error) {
                        if (raf != null) {
                            raf.write(b, off, len);
                        } else {
                            out.write(b, off, len);
                        }
                    }
                } catch (IOException e) {
                    error = true;
                }
                written += len;
                return;
            }
            error = true;
            return;
        }
        System.arraycopy(b, off, buf, pos, len);
        pos += len;
        if (pos > count) {
            count = pos;
        }
    }

    public void writeShort(int v) {
        write(v >>> 8);
        write(v);
    }

    public void writeInt(int v) {
        write(v >>> 24);
        write(v >>> 16);
        write(v >>> 8);
        write(v);
    }

    public void writeLong(long v) {
        writeInt((int)(v >>> 32));
        writeInt((int)v);
    }

    /**
     * Writes the low byte of each character.
     */
    public void writeBytes(String s) {
        int len = s.length();
        for (int i = 0; i < len; i++) {
            write(s.charAt(i));
        }
    }

    /**
     * Writes a 2-byte length, then the string in Java's modified UTF-8.
     */
    public void writeUTF(String s) {
        int len = s.length();
        int utflen = 0;
        for (int i = 0; i < len; i++) {
            char c = s.charAt(i);
            utflen += (c >= 1 && c <= 0x7F) ? 1 : (c > 0x7FF) ? 3 : 2;
        }
        writeShort(utflen);
        for (int i = 0; i < len; i++) {
            char c = s.charAt(i);
            if (c >= 1 && c <= 0x7F) {
                write(c);
            } else if (c > 0x7FF) {
                write(0xE0 | (c >> 12));
                write(0x80 | ((c >> 6) & 0x3F));
                write(0x80 | (c & 0x3F));
            } else {
                write(0xC0 | (c >> 6));
                write(0x80 | (c & 0x3F));
            }
        }
    }

    public void print(String s) {
        writeBytes(String.valueOf(s));
    }

    public void print(Object o) {
        writeBytes(String.valueOf(o));
    }

    public void print(int i) {
        writeBytes(String.valueOf(i));
    }

    public void print(char c) {
        write(c);
    }

    public void println() {
        write('\n');
    }

    public void println(String s) {
        print(s);
        println();
    }

    public void println(Object o) {
        print(o);
        println();
    }

    /**
     * The number of bytes written.
     */
    public int size() {
        return isArray() ? count : (int)(written + pos);
    }

    /**
     * The number of bytes in the buffer.
     */
    public int bufCount() {
        return isArray() ? count : pos;
    }

    public byte[] getByteArray() {
        return buf;
    }

    public long getFilePointer() throws IOException {
        if (raf != null) {
            return raf.getFilePointer() + pos;
        }
        return isArray() ? pos : written + pos;
    }

    /**
     * Moves the write position of an array or file stream.
     */
    public void seek(long offset) throws IOException {
        if (raf != null) {
            flushBuffer();
            raf.seek(offset);
        } else if (isArray() && offset >= 0 && offset <= buf.length) {
            pos = (int)offset;
        } else {
            throw new IOException("cannot seek to " + offset);
        }
    }

    public void flush() throws IOException {
        if (!isArray()) {
            flushBuffer();
            if (out != null && !error) {
                out.flush();
            }
        }
        if (error) {
            throw new IOException("write failed");
        }
    }

    public void close() throws IOException {
        try {
            flush();
        } finally {
            if (raf != null) {
                if (!error) {
                    raf.setLength(raf.getFilePointer());
                }
                raf.close();
            } else if (out != null) {
                out.close();
            }
        }
    }
}
