/*
 * Walks the cache directory one subdirectory at a time, yielding a FileCacheFile with length -1
 * for each file found. One element is fetched ahead into next, so hasMoreElements is a null test
 * and nextElement throws NoSuchElementException once next is null.
 */
package marimba.castanet.tools;

import java.io.File;
import java.util.Enumeration;
import java.util.NoSuchElementException;

final class FileCacheEnumeration implements Enumeration {
    FileCache cache;
    File base;
    File dir;
    int dirIndex;
    int fileIndex;
    String[] dirs;
    String[] files;
    Object next;

    FileCacheEnumeration(FileCache cache, File base) {
	this.cache = cache;
	this.base = base;
	dirs = base.list();
	next = getNext();
    }

    Object getNext() {
	// Each call returns the next file of the current subdirectory or moves on to the next entry;
	// entries whose list is null, such as plain files, yield nothing.
	while (dirs != null && (dirIndex < dirs.length || (files != null && fileIndex < files.length))) {
	    while (files != null && fileIndex < files.length) {
		return new FileCacheFile(cache, dir, files[fileIndex++], -1L);
	    }
	    dir = new File(base, dirs[dirIndex++]);
	    files = dir.list();
	    fileIndex = 0;
	}
	return null;
    }

    public boolean hasMoreElements() {
	return next == null ? false : true;
    }

    public Object nextElement() {
	Object n = next;
	if (n == null) {
	    throw new NoSuchElementException();
	}
	next = getNext();
	return n;
    }
}
