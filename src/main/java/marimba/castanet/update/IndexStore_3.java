package marimba.castanet.update;

import marimba.castanet.client.Index;
import marimba.io.FastInputStream;
import marimba.io.FastOutputStream;

/**
 * Original index reader.
 */
final class IndexStore_3 extends IndexStore {

    /**
     * Read an index of version 3.
     */
    Index readIndex(FastInputStream in) {
	// skip an unused header word
	in.readInt();
	// Skips the header word; everything after it is the node tree.
	return readIndex0(in);
    }

    /**
     * Read an index (recursive).
     */
    Index readIndex0(FastInputStream in) {
	Index index;
	// A negative count marks a leaf; otherwise this many (name, node) pairs follow.
	int nchildren = in.readShort();
	if (nchildren < 0) {
	    // Each version 3 node carries an extra int, which is read and discarded in both branches.
	    in.readInt();
	    long checksum1 = in.readLong();
	    long checksum2 = in.readLong();
	    boolean exclude = (in.read() != 0);
	    index = new Index(checksum1, checksum2, exclude);
	} else {
	    in.readInt();
	    // The capacity is exact, and child order is taken from the file as written.
	    index = new Index(nchildren);
	    while (nchildren-- > 0) {
		String name = in.readUTF();
		Index nchild = readIndex0(in);
		index.children[index.nchildren++] = nchild;
		nchild.name = name;
		nchild.parent = index;
	    }
	}
	return index;
    }

    /**
     * Write an index of version 3 (not supported).
     */
    void writeIndex(FastOutputStream out, Index index) {
	// Version 3 is read-only; save always writes INDEX_VERSION.
	throw new RuntimeException();
    }

    /** Original index flags */
    static final int INDEX_CHECKSUMS = 0x01;
    static final int INDEX_MODTIMES = 0x02;
    static final int INDEX_SIZE = 0x04;
}
