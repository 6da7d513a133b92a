/*
 * Reads bytes through a buffer from an underlying stream or from a fixed byte array, and decodes
 * big-endian shorts, ints, longs, modified UTF-8 strings and text lines from them. All decoding
 * goes through read or read(byte[],int,int), which call fill to refill the buffer only when pos
 * has reached count. Failures set the shared error flag rather than throwing. With the array
 * constructor, in is null, so fill always fails and the stream ends at the array's length; that is
 * also the only case in which seek works.
 */
package marimba.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * A buffered, big-endian reader. Read errors are latched (see getError)
 * instead of thrown; a read past the end returns -1.
 */
public class FastInputStream extends InputStream {
    /**
     * Null for array streams; this is the source that fill and direct reads draw from.
     */
    InputStream in;
    byte buf[];
    /**
     * pos is the next byte to hand out and count is the end of valid data in buf; pos >= count
     * means the buffer is spent.
     */
    int pos;
    int count;
    /**
     * Once set, fill and the direct-read path stop calling in, so the stream behaves as ended.
     */
    boolean error;

    public FastInputStream(File file) throws FileNotFoundException {
        this(new FileInputStream(file));
    }

    public FastInputStream(String file) throws FileNotFoundException {
        this(new FileInputStream(file));
    }

    public FastInputStream(InputStream in) {
        this(in, 4096);
    }

    public FastInputStream(InputStream in, int bufsize) {
        this.in = in;
        this.buf = new byte[bufsize];
    }

    /**
     * Reads from an array; seek works on such a stream.
     */
    public FastInputStream(byte data[]) {
        this.buf = data;
        this.count = data.length;
    }

    /**
     * True once a read has failed.
     */
    public boolean getError() {
        return error;
    }

    /**
     * Replaces the whole buffer with the next chunk. A zero or negative read ends the stream
     * without latching an error and leaves pos and count untouched, so pos >= count still holds.
     */
    boolean fill() {
        if (in == null || error) {
            return false;
        }
        try {
            int n = in.read(buf, 0, buf.length);
            if (n <= 0) {
                return false;
            }
            pos = 0;
            count = n;
            return true;
        } catch (IOException e) {
            error = true;
            return false;
        }
    }

    public int read() {
        if (pos >= count && !fill()) {
            return -1;
        }
        // Masking turns a signed byte such as -1 into 255, so a real byte never looks like the -1
        // end marker.
        return buf[pos++] & 0xFF;
    }

    public int read(byte b[], int off, int len) {
        if (len == 0) {
            return 0;
        }
        if (pos >= count) {
            // When the buffer is spent and the request is at least a whole buffer, the data goes
            // straight into the caller's array and skips a copy.
            if (in != null && len >= buf.length && !error) {
                try {
                    return in.read(b, off, len);
                } catch (IOException e) {
                    error = true;
                    return -1;
                }
            }
            if (!fill()) {
                return -1;
            }
        }
        // Returns only what is already buffered, so the result may be shorter than len; readFully
        // loops to cover that.
        int n = Math.min(len, count - pos);
        System.arraycopy(buf, pos, b, off, n);
        pos += n;
        return n;
    }

    /**
     * Reads len bytes; a short stream latches an error.
     */
    public void readFully(byte b[], int off, int len) {
        while (len > 0) {
            int n = read(b, off, len);
            if (n < 0) {
                error = true;
                return;
            }
            off += n;
            len -= n;
        }
    }

    /**
     * At the end of the stream this latches error but returns 0xFF instead of -1, so the
     * multi-byte readers still finish, and getError tells the caller the value is not valid.
     */
    int readByteChecked() {
        int c = read();
        if (c < 0) {
            error = true;
        }
        return c & 0xFF;
    }

    public short readShort() {
        int a = readByteChecked();
        int b = readByteChecked();
        // For example, bytes 0xFF 0xFE give 0xFFFE, which the cast turns into -2.
        return (short)((a << 8) | b);
    }

    public int readInt() {
        int a = readByteChecked();
        int b = readByteChecked();
        int c = readByteChecked();
        int d = readByteChecked();
        return (a << 24) | (b << 16) | (c << 8) | d;
    }

    public long readLong() {
        // Java evaluates the left readInt first, so the first four bytes form the high half; the
        // mask keeps the low half's sign bits out of it.
        return ((long)readInt() << 32) | (readInt() & 0xFFFFFFFFL);
    }

    /**
     * Reads a string in Java's modified UTF-8, after its 2-byte length.
     */
    public String readUTF() {
        int len = readShort() & 0xFFFF;
        StringBuffer sb = new StringBuffer(len);
        // i counts encoded bytes, not characters, so each branch skips the extra bytes it used.
        // For example, 0xC3 0xA9 gives (0x03 << 6) | 0x29 = 0xE9.
        for (int i = 0; i < len; i++) {
            int a = readByteChecked();
            if ((a & 0x80) == 0) {
                sb.append((char)a);
            } else if ((a & 0xE0) == 0xC0) {
                sb.append((char)(((a & 0x1F) << 6) | (readByteChecked() & 0x3F)));
                i++;
            } else {
                int b = readByteChecked();
                int c = readByteChecked();
                sb.append((char)(((a & 0x0F) << 12) | ((b & 0x3F) << 6) | (c & 0x3F)));
                i += 2;
            }
        }
        return sb.toString();
    }

    /**
     * Reads a line ended by LF or CRLF, without its end; null at the end of the stream.
     */
    public String readLine() {
        StringBuffer sb = new StringBuffer();
        int c = read();
        if (c < 0) {
            return null;
        }
        // Each byte becomes one char of the same value, as in Latin-1.
        while (c >= 0 && c != '\n') {
            sb.append((char)c);
            c = read();
        }
        int len = sb.length();
        // Drops the CR of a CRLF ending.
        if (len > 0 && sb.charAt(len - 1) == '\r') {
            sb.setLength(len - 1);
        }
        return sb.toString();
    }

    /**
     * Pushes back the last n bytes read.
     */
    public void backup(int n) {
        // Only rewinds within buf, so the n bytes must still be in the current buffer.
        pos -= n;
    }

    /**
     * Moves to an offset of an array stream.
     */
    public void seek(int offset) throws IOException {
        // Only array streams can seek, to any offset from 0 up to the array's length.
        if (in != null || offset < 0 || offset > count) {
            throw new IOException("cannot seek to " + offset);
        }
        pos = offset;
    }

    public int available() {
        // Bytes still buffered plus what the underlying stream reports; if that report fails,
        // error is latched and only the buffered count is returned.
        int n = count - pos;
        if (in != null) {
            try {
                n += in.available();
            } catch (IOException e) {
                error = true;
            }
        }
        return n;
    }

    public void close() throws IOException {
        if (in != null) {
            in.close();
        }
    }
}
