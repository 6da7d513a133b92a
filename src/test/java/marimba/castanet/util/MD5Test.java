/*
 * Checks the MD5 stream classes against fixed digests, including reads that split input across
 * block boundaries and a digest resumed from saved state in an output stream. It also checks that
 * a checksum's string form parses back, and that DiffReader builds a file from copy and insert
 * records and refuses a copy past the end of the original.
 */
package marimba.castanet.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import marimba.io.FastInputStream;
import marimba.io.FastOutputStream;
import org.junit.Test;
import static org.junit.Assert.*;

public class MD5Test {
    static Checksum sum(MD5 md5, byte[] data, int chunk) throws Exception {
        MD5InputStream in = new MD5InputStream(new ByteArrayInputStream(data), md5);
        byte[] buf = new byte[chunk];
        // Reads until read returns 0 or less, so the whole input passes through the digest in
        // chunk-sized reads.
        while (in.read(buf, 0, chunk) > 0) {
        }
        return in.getChecksum();
    }

    static String hex(Checksum c) {
        // checksum1 gives the first 16 hex digits and checksum2 the last 16.
        return String.format("%016x%016x", c.getChecksum1(), c.getChecksum2());
    }

    @Test
    public void knownDigestsAndResumedState() throws Exception {
        MD5 md5 = new MD5();
        assertEquals("d41d8cd98f00b204e9800998ecf8427e", hex(sum(md5, new byte[0], 1)));
        assertEquals("900150983cd24fb0d6963f7d28e17f72", hex(sum(md5, "abc".getBytes(), 1)));
        byte[] data = ("12345678901234567890123456789012345678901234567890"
                       + "123456789012345678901234567890").getBytes();
        // The 80 bytes are read 7 at a time, eleven full reads and then 3, so the digest must not
        // depend on how the input is split.
        Checksum full = sum(md5, data, 7);
        assertEquals("57edf4a22be3c955ac49da2e2107b67a", hex(full));
        // toString is 27 file name characters that parse back
        assertEquals(27, full.toString().length());
        assertEquals('x', full.toString().charAt(13));
        assertEquals(full, new Checksum(full.toString()));

        // the state after 64 bytes resumes in an output stream
        MD5InputStream in = new MD5InputStream(new ByteArrayInputStream(data), md5);
        in.read(new byte[64], 0, 64);
        ByteArrayOutputStream rest = new ByteArrayOutputStream();
        // The digest state and count after 64 bytes, one MD5 block, are handed to the output
        // stream, which then hashes the remaining 16 bytes.
        MD5OutputStream out = new MD5OutputStream(rest, md5, in.getDigest(), 64);
        out.write(data, 64, data.length - 64);
        out.close();
        assertEquals(full, out.getChecksum());
        // The output stream passes all 16 bytes through to rest as well as hashing them.
        assertEquals(data.length - 64, rest.size());
    }

    @Test
    public void diffReaderAppliesDelta() throws Exception {
        byte[] orig = "hello old world".getBytes();
        FastOutputStream d = new FastOutputStream();
        // A copy takes an offset and a length: 0 and 6 give "hello " from the original.
        d.write(DiffReader.COPY);
        d.writeInt(0);
        d.writeInt(6);
        d.write(DiffReader.INSERT);
        d.writeInt(3);
        d.write("new".getBytes(), 0, 3);
        d.write(DiffReader.COPY);
        // Offset 9 and length 6 copy " world", so the insert of "new" in between gives "hello new
        // world".
        d.writeInt(9);
        d.writeInt(6);
        d.write(DiffReader.END);
        ByteArrayOutputStream res = new ByteArrayOutputStream();
        assertTrue(DiffReader.apply(new FastInputStream(orig), new FastInputStream(d.getByteArray()), new FastOutputStream(res)));
        assertEquals("hello new world", res.toString());

        // a copy past the end of the original is refused
        d = new FastOutputStream();
        d.write(DiffReader.COPY);
        // Offset 10 plus length 6 reaches byte 16 of a 15-byte original, so apply returns false.
        d.writeInt(10);
        d.writeInt(6);
        d.write(DiffReader.END);
        assertFalse(DiffReader.apply(new FastInputStream(orig), new FastInputStream(d.getByteArray()), new FastOutputStream(res)));
    }
}
