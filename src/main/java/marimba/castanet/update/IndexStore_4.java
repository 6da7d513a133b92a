/*
 * Reads and writes version-4 index trees recursively. Each node starts with a short child count: a
 * negative count marks a leaf, followed by two checksum longs and an exclude byte, and a
 * non-negative count is followed by that many name-then-subtree pairs. The reader and the writer
 * must keep the same field order.
 */
package marimba.castanet.update;

import marimba.castanet.client.Index;
import marimba.io.FastInputStream;
import marimba.io.FastOutputStream;

/**
 * Updated index reader and writer.
 */
final class IndexStore_4 extends IndexStore {

    /**
     * Read an index of version 4.
     */
    Index readIndex(FastInputStream in) {
	Index index;
	int nchildren = in.readShort();
	// Leaf size is not stored in this format, so leaves read here keep size 0.
	if (nchildren < 0) {
	    long checksum1 = in.readLong();
	    long checksum2 = in.readLong();
	    boolean exclude = (in.read() != 0);
	    index = new Index(checksum1, checksum2, exclude);
	} else {
	    index = new Index(nchildren);
	    while (nchildren-- > 0) {
		String name = in.readUTF();
		Index nchild = readIndex(in);
		// Children are appended in stream order, which is the array order writeIndex wrote;
		// lookup's binary search depends on that order being sorted by name.
		index.children[index.nchildren++] = nchild;
		nchild.name = name;
		nchild.parent = index;
	    }
	}
	return index;
    }

    /**
     * Write an index of version 4.
     */
    void writeIndex(FastOutputStream out, Index index) {
	if (index.isDirectory()) {
	    out.writeShort(index.nchildren);
	    for (int i = 0; i < index.nchildren; i++) {
		Index nchild = index.children[i];
		out.writeUTF(nchild.name);
		writeIndex(out, nchild);
	    }
	} else {
	    // -1 is the leaf marker that readIndex tests as nchildren < 0.
	    out.writeShort(-1);
	    out.writeLong(index.getChecksum1());
	    out.writeLong(index.getChecksum2());
	    out.write(index.exclude() ? 1 : 0);
	}
    }
}
