package marimba.castanet.util;

import marimba.io.FastInputStream;
import marimba.io.FastOutputStream;

/**
 * A 128 bit checksum (an MD5 digest) held as two longs.
 */
public class Checksum {
    protected long checksum1;
    protected long checksum2;

    /**
     * An empty (invalid) checksum.
     */
    public Checksum() {
    }

    /**
     * Parse the form written by toString.
     */
    public Checksum(String str) {
        checksum1 = Long.parseUnsignedLong(str.substring(0, 13), 32);
        checksum2 = Long.parseUnsignedLong(str.substring(14), 32);
    }

    /**
     * Read a checksum: 16 bytes, checksum1 then checksum2.
     */
    public Checksum(FastInputStream in) {
        checksum1 = in.readLong();
        checksum2 = in.readLong();
    }

    public long getChecksum1() {
        return checksum1;
    }

    public long getChecksum2() {
        return checksum2;
    }

    /**
     * A checksum of all zero bits is not valid.
     */
    public boolean valid() {
        return (checksum1 | checksum2) != 0;
    }

    public void writeChecksum(FastOutputStream out) {
        out.writeLong(checksum1);
        out.writeLong(checksum2);
    }

    public boolean equals(Object obj) {
        if (!(obj instanceof Checksum)) {
            return false;
        }
        Checksum c = (Checksum)obj;
        return (c.checksum1 == checksum1) && (c.checksum2 == checksum2);
    }

    public int hashCode() {
        return (int)(checksum1 ^ (checksum1 >>> 32) ^ checksum2 ^ (checksum2 >>> 32));
    }

    /**
     * A file name safe form of 27 characters: 13 base 32 digits, 'x', 13 digits.
     */
    public String toString() {
        String s1 = Long.toUnsignedString(checksum1, 32);
        String s2 = Long.toUnsignedString(checksum2, 32);
        return "0000000000000".substring(s1.length()) + s1 + "x" + "0000000000000".substring(s2.length()) + s2;
    }
}
