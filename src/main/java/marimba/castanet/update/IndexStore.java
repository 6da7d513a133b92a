package marimba.castanet.update;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import marimba.castanet.client.Index;
import marimba.io.FastInputStream;
import marimba.io.FastOutputStream;

/**
 * The IndexStore provides static methods for loading and saving
 * index files and for converting the index format.
 */
public abstract class IndexStore {

    /** The Marimba Index magic number. */
    static final int MAGIC_NUMBER = 0xcafebeef;

    /** The current Marimba Index version number. */
    static final int INDEX_VERSION = 5;

    /** Cached converters, indexed by version. */
    static final IndexStore[] stores = new IndexStore[INDEX_VERSION+1];

    /**
     * All converter subclasses must implement readIndex and writeIndex.
     */
    abstract Index readIndex(FastInputStream in);

    abstract void writeIndex(FastOutputStream out, Index index);

    // Static methods

    /**
     * Get the load or save converter for a specified version.
     */
    static IndexStore getIndexStore(int version) {
	if (version < 0 || version > INDEX_VERSION) {
	    return null;
	} else if (stores[version] == null) {
	    try {
		// The store is found by class name IndexStore_<version> and cached, and a missing class
		// gives null.
		stores[version] = (IndexStore)Class.forName("marimba.castanet.update.IndexStore_" + version).newInstance();
	    } catch (Exception ex) {
		return null;
	    }
	}
	return stores[version];
    }

    /**
     * Load an index from the stream of a specified version.
     */
    static Index load(FastInputStream in) {
	// The magic number and the version are read in the same order that save writes them.
	if (in.readInt() != MAGIC_NUMBER) {
	    return null;
	}
	int version = in.readInt();
	IndexStore ic = getIndexStore(version);
	if (ic == null) {
	    return null;
	}
	return ic.readIndex(in);
    }

    /**
     * Load an index from a specified file.
     */
    public static Index load(File file) {
	try {
	    FastInputStream in = new FastInputStream(file);
	    try {
		return load(in);
	    } finally {
		in.close();
	    }
	} catch (FileNotFoundException ex) {
	    String rootName = file.getPath();
	    // Restores a .old file left by an interrupted save. The path must end in a four-character
	    // suffix, so "index.mrb" maps to "index.old".
	    File oldFile = new File(rootName.substring(0, rootName.length() - 4) + ".old");
	    if (oldFile.exists() && oldFile.renameTo(file)) {
		return load(file);
	    } else {
		return null;
	    }
	} catch (IOException ex) {
	    return null;
	}
    }

    /**
     * Save an index to a stream.
     */
    static void save(FastOutputStream out, Index index) {
	IndexStore ic = getIndexStore(INDEX_VERSION);
	out.writeInt(MAGIC_NUMBER);
	out.writeInt(INDEX_VERSION);
	ic.writeIndex(out, index);
    }

    /**
     * Save an index to a file.
     */
    public static boolean save(File file, Index index) {
	String rootName = file.getPath();
	File oldFile = new File(rootName.substring(0, rootName.length() - 4) + ".old");
	// The new index is fully written to .new before the current file is moved to .old, so load can
	// recover if the final rename never happens.
	File newFile = new File(rootName.substring(0, rootName.length() - 4) + ".new");
	try {
	    FastOutputStream out = new FastOutputStream(newFile);
	    try {
		save(out, index);
	    } finally {
		out.close();
	    }
	} catch (IOException ex) {
	    return false;
	}
	// The result is ignored, for example when no file exists yet.
	file.renameTo(oldFile);
	if (!newFile.renameTo(file)) {
	    return false;
	}
	oldFile.delete();
	return true;
    }

    /**
     * Test code.
     */
    public static void main(String[] args) throws CastanetException {
	for (int i = 0; i < args.length; i++) {
	    IndexStore.load(new File(args[i])).print();
	}
    }
}
