package marimba.castanet.util;

/**
 * The MD5 message digest (RFC 1321). One instance may be shared: the state of
 * each digest is kept by its stream (MD5InputStream, MD5OutputStream), which
 * lets a digest be saved after a 64 byte aligned prefix and resumed later.
 */
public class MD5 {
    /** Shift amounts, 4 per round */
    static final int[] S = {7, 12, 17, 22, 5, 9, 14, 20, 4, 11, 16, 23, 6, 10, 15, 21};
    /** Sine table: T[i] = floor(abs(sin(i + 1)) * 2^32) */
    static final int[] T = new int[64];

    static {
        for (int i = 0; i < 64; i++) {
            T[i] = (int)(long)(StrictMath.abs(StrictMath.sin(i + 1)) * 4294967296.0);
        }
    }

    /**
     * The initial chaining state.
     */
    int[] init() {
        return new int[] {0x67452301, 0xefcdab89, 0x98badcfe, 0x10325476};
    }

    /**
     * Hash one 64 byte block into the state.
     */
    void transform(int[] state, byte[] block, int off) {
        int[] x = new int[16];
        for (int i = 0; i < 16; i++, off += 4) {
            x[i] = (block[off] & 0xff) | ((block[off + 1] & 0xff) << 8) |
                ((block[off + 2] & 0xff) << 16) | (block[off + 3] << 24);
        }
        int a = state[0], b = state[1], c = state[2], d = state[3];
        for (int i = 0; i < 64; i++) {
            int f, g;
            if (i < 16) {
                f = (b & c) | (~b & d);
                g = i;
            } else if (i < 32) {
                f = (d & b) | (~d & c);
                g = (5 * i + 1) & 15;
            } else if (i < 48) {
                f = b ^ c ^ d;
                g = (3 * i + 5) & 15;
            } else {
                f = c ^ (b | ~d);
                g = (7 * i) & 15;
            }
            int tmp = d;
            d = c;
            c = b;
            b += Integer.rotateLeft(a + f + T[i] + x[g], S[((i >> 4) << 2) | (i & 3)]);
            a = tmp;
        }
        state[0] += a;
        state[1] += b;
        state[2] += c;
        state[3] += d;
    }

    /**
     * Hash len bytes of data into the state of a digest that has seen count
     * bytes so far; buf (64 bytes) holds its partial block.
     */
    void update(int[] state, byte[] buf, long count, byte[] data, int off, int len) {
        int have = (int)(count & 63);
        while (len > 0) {
            int n = Math.min(64 - have, len);
            System.arraycopy(data, off, buf, have, n);
            have += n;
            off += n;
            len -= n;
            if (have == 64) {
                transform(state, buf, 0);
                have = 0;
            }
        }
    }

    /**
     * The checksum of a digest after count bytes; the state is left as it is.
     * Digest bytes 0-7 make checksum1 and bytes 8-15 checksum2.
     */
    Checksum checksum(int[] state, byte[] buf, long count) {
        int[] s = (int[])state.clone();
        byte[] blk = new byte[128];
        int have = (int)(count & 63);
        System.arraycopy(buf, 0, blk, 0, have);
        blk[have] = (byte)0x80;
        int n = (have < 56) ? 64 : 128;
        long bits = count << 3;
        for (int i = 0; i < 8; i++) {
            blk[n - 8 + i] = (byte)(bits >>> (8 * i));
        }
        for (int i = 0; i < n; i += 64) {
            transform(s, blk, i);
        }
        Checksum cs = new Checksum();
        cs.checksum1 = ((long)Integer.reverseBytes(s[0]) << 32) | (Integer.reverseBytes(s[1]) & 0xffffffffL);
        cs.checksum2 = ((long)Integer.reverseBytes(s[2]) << 32) | (Integer.reverseBytes(s[3]) & 0xffffffffL);
        return cs;
    }
}
