package marimba.castanet.update;

import java.io.File;
import java.io.IOException;

import marimba.castanet.client.Index;
import marimba.castanet.util.MD5;
import marimba.castanet.util.MD5InputStream;
import marimba.castanet.util.Props;
import marimba.desktop.FileSystem;
import marimba.util.QuickSort;

/**
 * Prepares a directory by writing its checksum index and
 * properties into the .castanet directory.
 */
public final class Prepare {

    // Static Initializer

    static {
	try {
	    // Load failures are ignored, so the class still initializes without the native library.
	    Runtime.getRuntime().loadLibrary("marimba");
	} catch (Throwable ex) { }
    }

    MD5 md5 = new MD5();
    /**
     * The digest and the read buffer are reused for every file, so one instance indexes one tree
     * at a time.
     */
    byte[] buf = new byte[16384];

    /**
     * Remove a directory.
     */
    boolean rmdir(File file) {
	return FileSystem.remove(file, false);
    }

    /**
     * Remove a tree.
     */
    boolean junk(File file) {
	String[] files = file.list();
	boolean status = true;
	// list() returns null for a plain file or a missing path; that entry is simply deleted.
	if (files == null) {
	    return file.delete();
	}
	for (int i = files.length; i-- > 0; ) {
	    // Contents are removed before rmdir, and the loop keeps going after a failure while status
	    // records it.
	    status &= junk(new File(file, files[i]));
	}
	if (!rmdir(file) || !status) {
	    return false;
	}
	return true;
    }

    /**
     * Test to determine if a filename should be included in
     * in the index.
     */
    boolean accept(String path) {
	// The whole relative path is compared, so only the top-level .castanet is skipped and
	// "x/.castanet" is kept.
	if (path.equals(".castanet")) {
	    return false;
	}
	return true;
    }

    /**
     * Make the checksum index for a directory or file.
     */
    Index makeIndex(File dir, String path) {
	if (!accept(path)) {
	    return null;
	}
	File file = dir;
	// The root path "" stands for dir itself. The trailing slash lets children join as "a/b", and
	// '/' becomes the platform separator on disk.
	if (path.length() > 0) {
	    file = new File(file, path.replace('/', File.separatorChar));
	    path += "/";
	}
	if (verbose > 0) {
	    System.out.print(".");
	    System.out.flush();
	}
	String[] entries = file.list();
	if (entries == null) {
	    try {
		MD5InputStream in = new MD5InputStream(file, md5);
		try {
		    // Reads exactly file.length() bytes, cast to int. error() exits the process, so a
		    // failed read never continues.
		    for (int len = (int) file.length(); len > 0; ) {
			int num = in.read(buf, 0, Math.min(buf.length, len));
			if (num < 0) {
			    error("read error: " + file);
			}
			len -= num;
		    }
		} finally {
		    in.close();
		}
		return new Index(in.getChecksum(), false);
	    } catch (IOException e) {
		error("read error: " + file);
	    }
	}
	// Sorting is required by the binary searches in lookup, insert and delete. Skipped entries
	// leave spare slots at the end.
	QuickSort.sort(entries, 0, entries.length);
	Index index = new Index(entries.length);
	for (int i = 0; i < entries.length; i++) {
	    Index child = makeIndex(dir, path + entries[i]);
	    if (child != null) {
		index.children[index.nchildren++] = child;
		child.name = entries[i];
		child.parent = index;
	    }
	}
	return index;
    }

    /**
     * Quit and inform user (via message and status) that something
     * bad happened.
     */
    void error(String message) {
	System.err.println("error: " + message);
	System.exit(1);
    }

    /**
     * Create the index file and the meta-data properties file in
     * the .castanet directory.
     */
    void prepare(File dir, String transmitter, String channel, String url) {
	if (!dir.exists()) {
	    error("no such directory: " + dir);
	}
	File castanetDir = new File(dir, ".castanet");
	Props props = new Props(new File(castanetDir, "properties.txt"));
	// Properties are loaded before .castanet is wiped, so existing values survive into the
	// rewritten file.
	props.load();
	if (castanetDir.exists() && !junk(castanetDir)) {
	    error("failed to remove: " + castanetDir);
	}
	if (!castanetDir.mkdir()) {
	    error("cannot create: " + castanetDir);
	}
	props.setProperty("transmitter", transmitter);
	props.setProperty("channel", channel);
	props.setProperty("id", url);
	props.setProperty("prepare.time", String.valueOf(System.currentTimeMillis()));
	props.setProperty("request.time", null);
	props.setProperty("update.time", null);
	if (!props.save()) {
	    error("can't save: " + new File(castanetDir, "properties.txt"));
	}
	Index index = makeIndex(dir, "");
	if (verbose > 0) {
	    System.out.println();
	}
	// The ".mrb" name matters because IndexStore replaces the last four characters to form .old
	// and .new.
	if (!IndexStore.save(new File(castanetDir, "index.mrb"), index)) {
	    error("can't save: " + new File(castanetDir, "index.mrb"));
	}
	if (verbose > 1) {
	    index.print();
	}
	if (verbose > 0) {
	    System.out.println("done");
	}
    }

    /**
     * Output a message and the correct usage of this app.
     */
    static void usage(String message) {
	System.err.println(message);
	System.err.println("use: Prepare [-v][-q] <dir> <transmitter> <channel>");
	System.exit(1);
    }

    /**
     * Main loop for command-line use.
     */
    public static void main(String args[]) {
	Prepare prepare = new Prepare();
	int i;
	// Flags are read until the first argument without a dash, and the last of -v or -q wins.
	for (i = 0; i < args.length && args[i].startsWith("-"); i++) {
	    if (args[i].equals("-v")) {
		prepare.verbose = 2;
	    } else if (args[i].equals("-q")) {
		prepare.verbose = 0;
	    } else {
		usage("invalid flag: " + args[i]);
	    }
	}
	if (args.length - i != 3) {
	    usage("invalid arguments");
	}
	prepare.prepare(new File(args[i++]), args[i++], args[i++], null);
	System.exit(0);
    }

    /** The verbose/quiet flag */
    int verbose = 1;
}
