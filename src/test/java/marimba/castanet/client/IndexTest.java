package marimba.castanet.client;

import marimba.castanet.util.Checksum;
import org.junit.Test;
import static org.junit.Assert.*;

public class IndexTest {
    @Test(timeout = 10000)
    public void fileAndDirectoryChecksums() {
        Index root = new Index();
        root = root.insert("b", new Index(4, 5L, 6L, false));
        root = root.insert("a/x", new Index(3, 1L, 2L, false));
        root = root.insert("c", new Index(9, 7L, 7L, true));
        root = root.insert("e", new Index());
        root.validate();
        Index a = root.lookup("a");
        // a directory: children's checksums times name hash times the next prime
        assertEquals(1L * ("x".hashCode() * 8803), a.getChecksum1());
        assertEquals(2L * ("x".hashCode() * 8803), a.getChecksum2());
        // an empty directory; the excluded "c" counts for nothing
        Index e = root.lookup("e");
        assertEquals(0xffffffffdeadbeefL, e.getChecksum1());
        int ha = "a".hashCode() * 8803, hb = "b".hashCode() * 7159, he = "e".hashCode() * 7121;
        assertEquals(a.getChecksum1() * ha + 5L * hb + e.getChecksum1() * he, root.getChecksum1());
        assertEquals(16, root.getSize());
        assertNull(Index.lookup(null, "a"));
        assertTrue(root.lookup("a/x").equals(new Checksum(root.lookup("a/x").toString())));
        assertSame(a, root.lookup("a/."));
        assertSame(root, root.lookup("."));

        // inserting into a valid tree leaves it unchanged and gives an invalid copy
        Index next = root.insert("a/y", new Index(1, 3L, 3L, false));
        assertNull(root.lookup("a/y"));
        assertFalse(next.valid());
        next.validate();
        assertFalse(next.equals(root));
        Index back = next.delete("a/y").delete("zz");
        back.validate();
        assertEquals(root, back);
    }
}
