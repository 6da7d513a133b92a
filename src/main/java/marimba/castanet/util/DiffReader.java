package marimba.castanet.util;

import java.io.IOException;

import marimba.io.FastInputStream;
import marimba.io.FastOutputStream;

/**
 * Applies a delta to an original file. The delta is a list of commands:
 * byte 1 COPY, int offset, int length: copy from the original;
 * byte 2 INSERT, int length, then length bytes: new data;
 * byte 0 END.
 */
public class DiffReader {
    static final int END = 0;
    static final int COPY = 1;
    static final int INSERT = 2;

    /**
     * Write the result to out and flush it. Returns false on a bad delta.
     */
    public static boolean apply(FastInputStream original, FastInputStream delta, FastOutputStream out) throws IOException {
        FastOutputStream orig = new FastOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = original.read(buf, 0, buf.length)) > 0; ) {
            orig.write(buf, 0, n);
        }
        byte[] data = orig.getByteArray();
        int size = orig.size();
        while (true) {
            int off, len;
            switch (delta.read()) {
              case END:
                out.flush();
                return true;
              case COPY:
                off = delta.readInt();
                len = delta.readInt();
                if (off < 0 || len < 0 || off > size - len) {
                    return false;
                }
                out.write(data, off, len);
                break;
              case INSERT:
                for (len = delta.readInt(); len > 0; len -= off) {
                    off = delta.read(buf, 0, Math.min(len, buf.length));
                    if (off <= 0) {
                        return false;
                    }
                    out.write(buf, 0, off);
                }
                break;
              default:
                return false;
            }
        }
    }
}
