/*
 * Builds index files by hand in the version 3 and version 4 layouts and checks that
 * IndexStore.load reads each one and returns null for an unknown version. It then checks that a
 * saved index survives a lost file through its .old copy and prints as an indented tree. write
 * gives every case the same header, an int marker and the version, followed by the tree bytes.
 */
package marimba.castanet.update;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import marimba.castanet.client.Index;
import marimba.io.FastOutputStream;
import org.junit.Test;
import static org.junit.Assert.*;

public class IndexStoreTest {
    static File write(File dir, String name, int version, byte[] tree) throws Exception {
        File f = new File(dir, name);
        FastOutputStream out = new FastOutputStream(f);
        // The marker comes first, then the version that selects the layout load uses for the tree.
        out.writeInt(0xcafebeef);
        out.writeInt(version);
        out.write(tree, 0, tree.length);
        out.close();
        return f;
    }

    @Test
    public void readsEachVersionAndPrintsTree() throws Exception {
        File dir = File.createTempFile("idx", "");
        dir.delete();
        dir.mkdir();
        // version 3: a header word, and an extra int in each node
        FastOutputStream t = new FastOutputStream();
        t.writeInt(7);
        t.writeShort(1); t.writeInt(0); t.writeUTF("f");
        // A short of -1 marks the leaf, whose second long load returns as getChecksum2, so this
        // tree yields 2 for "f".
        t.writeShort(-1); t.writeInt(0); t.writeLong(1); t.writeLong(2); t.write(0);
        Index v3 = IndexStore.load(write(dir, "v3.mrb", 3, t.getByteArray()));
        assertEquals(2L, v3.lookup("f").getChecksum2());

        // version 4: an excluded leaf
        t = new FastOutputStream();
        t.writeShort(1); t.writeUTF("d");
        t.writeShort(1); t.writeUTF("g");
        // The leaf's last byte is 1, which load returns as exclude() true for d/g.
        t.writeShort(-1); t.writeLong(3); t.writeLong(4); t.write(1);
        Index v4 = IndexStore.load(write(dir, "v4.mrb", 4, t.getByteArray()));
        assertTrue(v4.lookup("d/g").exclude());
        // An unknown version makes load return null, even though the rest of the file is empty.
        assertNull(IndexStore.load(write(dir, "v9.mrb", 9, new byte[0])));

        // version 5 (written now) keeps the sizes; a lost file is found as .old
        Index ix = v4.insert("d/h", new Index(42, 5L, 6L, false));
        File f = new File(dir, "index.mrb");
        assertTrue(IndexStore.save(f, ix));
        assertTrue(f.renameTo(new File(dir, "index.old")));
        // index.mrb no longer exists, yet load still returns the tree, read from index.old.
        Index back = IndexStore.load(f);
        assertEquals(42, back.lookup("d/h").size);
        assertTrue(back.lookup("d/g").exclude());

        PrintStream old = System.out;
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        System.setOut(new PrintStream(text, true));
        try {
            IndexStore.main(new String[] {f.getPath()});
        } finally {
            System.setOut(old);
        }
        // The printed tree has four lines: lines[1] is "d" indented by four spaces, and lines[3]
        // is "h" indented by eight.
        String[] lines = text.toString().split("\n");
        assertEquals(4, lines.length);
        assertTrue(lines[1].startsWith("    \"d\" "));
        // The expected line is the quoted name, then 56, the file separator and the node's own
        // string form.
        assertEquals("        \"h\" 56" + File.separator + back.lookup("d/h"), lines[3]);
    }
}
