/*
 * Reads and writes an index tree recursively, parent before children. Each node starts with a
 * short: a negative value (written as -1) marks a leaf, followed by two checksum longs, an exclude
 * byte and an int size; otherwise it is a child count, and each child follows as a UTF name then
 * its own node. readIndex and writeIndex must stay mirror images.
 */
package marimba.castanet.update;

import marimba.castanet.client.Index;
import marimba.io.FastInputStream;
import marimba.io.FastOutputStream;

/**
 * Index reader and writer of version 5: version 4 with the size of each leaf.
 */
final class IndexStore_5 extends IndexStore {

    /**
     * Read an index of version 5.
     */
    Index readIndex(FastInputStream in) {
	Index index;
	int nchildren = in.readShort();
	// Any negative count is read as a leaf, not only -1.
	if (nchildren < 0) {
	    long checksum1 = in.readLong();
	    long checksum2 = in.readLong();
	    boolean exclude = (in.read() != 0);
	    index = new Index(in.readInt(), checksum1, checksum2, exclude);
	} else {
	    index = new Index(nchildren);
	    while (nchildren-- > 0) {
		String name = in.readUTF();
		Index nchild = readIndex(in);
		// Children keep the order they were written in; name and parent are set after the child's
		// subtree is read.
		index.children[index.nchildren++] = nchild;
		nchild.name = name;
		nchild.parent = index;
	    }
	}
	return index;
    }

    /**
     * Write an index of version 5.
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
	    out.writeShort(-1);
	    out.writeLong(index.getChecksum1());
	    out.writeLong(index.getChecksum2());
	    out.write(index.exclude() ? 1 : 0);
	    out.writeInt(index.size);
	}
    }
}
