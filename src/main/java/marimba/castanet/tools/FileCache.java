/*
 * Stores downloaded files by checksum in a two-level directory tree and tracks the open files that
 * are waiting or reading so they can be woken. Each file lives at dir/XY/checksum, where X and Y
 * are hex digits taken from the two checksum parts. Pending and finished files share one path, so
 * create, getPending, get and delete all go through getPlainFile. FileCacheFile objects are linked
 * into the waiters and readers lists, and the cache, locked on itself, walks those lists to pass
 * on data, completion and error notices.
 */
package marimba.castanet.tools;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;

import marimba.castanet.client.CastanetCache;
import marimba.castanet.client.CastanetFile;
import marimba.castanet.util.Checksum;
import marimba.io.RAFOutputStream;

/**
 * The file cache.
 * <p>
 * Files are stored below <code>dir</code> in subdirectories
 * named after the checksum.
 */
public class FileCache implements CastanetCache {
    static final char[] HEX_CHARS = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };
    FileCacheFile waiters;
    FileCacheFile readers;
    File dir;

    /**
     * Creates a cache object in the given directory.
     */
    public FileCache(File dir) {
	this.dir = dir;
	if (!dir.exists()) {
	    dir.mkdirs();
	}
    }

    /**
     * The subdirectory name is the low four bits of each checksum part in hex: parts ending in 0xA
     * and 0x3 give A3, then the separator and the checksum string.
     */
    FileCacheFile getPlainFile(Checksum checksum, long len) {
	String checksumStr = checksum.toString();
	StringBuffer dirFile = new StringBuffer(checksumStr.length() + 3);
	dirFile.append(HEX_CHARS[(int)(checksum.getChecksum1() & 0xF)]);
	dirFile.append(HEX_CHARS[(int)(checksum.getChecksum2() & 0xF)]);
	dirFile.append(File.separatorChar);
	dirFile.append(checksumStr);
	return new FileCacheFile(this, dir, dirFile.toString(), len);
    }

    public synchronized RAFOutputStream create(Checksum checksum, long len) { 
	FileCacheFile dest = getPlainFile(checksum, len);

	// Try to create the pending file. If we get an exception, presume
	// it's because the parent directory does not exist yet, create it
	// and try again.
	try {
	    return new FileCacheOutputStream(dest); 
	} catch (IOException e1) {
	    // One retry only: if the parent exists or was just made, the stream is opened again, and
	    // null is returned if either attempt fails.
	    File parent = new File(dest.getParent());
	    if (!parent.exists() && !parent.mkdirs()) {
		return null;
	    } else {
		try {
		    return new FileCacheOutputStream(dest); 
		} catch (IOException e2) {
		}
	    }
	}
	return null;
    }
    
    public synchronized CastanetFile getPending(Checksum checksum, long len) {
	return getPlainFile(checksum, len); 
    }

    public synchronized CastanetFile get(Checksum checksum) {
	FileCacheFile f = getPlainFile(checksum, -2);
	// Only files already present on disk are returned; null otherwise.
	return f.exists() ? f : null;
    }

    public synchronized boolean delete(Checksum checksum) {
	return getPlainFile(checksum,-2).delete();
    }

    public Enumeration enumerate() {
	return new FileCacheEnumeration(this, dir);
    }

    /**
     * Counts only the 16 subdirectories whose two digits match, one in 16 of the 256 possible, and
     * scales up: 40 files found there give 40 * 256 / 16 = 640.
     */
    public int estimateFileCount() {
	String[] dirs = {
	    "00", "11", "22", "33", "44", "55", "66", "77", "88", "99", "AA", "BB", "CC", "DD", "EE", "FF"
	};
	int cnt = 0;
	for (int i = 0; i < dirs.length; i++) {
	    File top = new File(dir, dirs[i]); 
	    String list[] = top.list();
	    cnt += list != null ? list.length : 0;
	}
	return cnt * 256 / dirs.length;
    }

    /**
     * Handle an error for a checksum.
     */
    public synchronized void notifyError(Checksum checksum) {
	// Waiters and readers with this checksum are both told of the error, then every thread waiting
	// on the cache itself is woken.
	for (FileCacheFile f = waiters; f != null; f = f.next) {
	    if (checksum.equals(f.getChecksum())) {
		f.notifyError();
	    }
	}
	for (FileCacheFile f = readers; f != null; f = f.next) {
	    if (checksum.equals(f.getChecksum())) {
		f.notifyError();
	    }
	}
	notifyAll();
    }

    synchronized void notifyData(Checksum checksum) {
	for (FileCacheFile f = readers; f != null; f = f.next) {
	    if (checksum.equals(f.getChecksum())) {
		f.notifyData();
	    }
	}
    }
 
    synchronized void notifyComplete(Checksum checksum) {
	// Readers get the final data notice before waiters hear of completion.
	notifyData(checksum);
	for (FileCacheFile f = waiters; f != null; f = f.next) {
	    if (checksum.equals(f.getChecksum())) {
		f.notifyComplete();
	    }
	}
    }

    synchronized void addWaiter(FileCacheFile f) {
	// Both lists link through the single next field of each file; new entries go at the head.
	f.next = waiters;
	waiters = f;
    }

    synchronized void removeWaiter(FileCacheFile f) {
	// Unlinks by identity, checking the head first and then the first later node whose next is f.
	if (waiters == f) {
	    waiters = f.next;
	    return;
	}
	FileCacheFile p = waiters;
	while (p.next != null) {
	    if (p.next == f) {
		p.next = f.next;
		return;
	    }
	    p = p.next;
	}
    }

    synchronized void addReader(FileCacheFile f) {
	f.next = readers;
	readers = f;
    }


    synchronized void removeReader(FileCacheFile f) {
	if (readers == f) {
	    readers = f.next;
	    return;
	}
	FileCacheFile p = readers;
	while (p.next != null) {
	    if (p.next == f) {
		p.next = f.next;
		return;
	    }
	    p = p.next;
	}
    }

    public synchronized void close() {
	// Closing only sends error notices to every reader and waiter; the lists themselves are left
	// as they are.
	for (FileCacheFile f = readers; f != null; f = f.next) {
	    f.notifyError();
	}
	for (FileCacheFile f = waiters; f != null; f = f.next) {
	    f.notifyError();
	}
    }

    public void sync() {
    }
}
