/*
 * Walks the cache map's sorted entries in slot order, turning each into a MappedFileCacheFile with
 * total -1. The next element is fetched one step ahead, so hasMoreElements only checks it for
 * null.
 */
package marimba.castanet.tools;

import java.io.File;
import java.util.Enumeration;
import java.util.NoSuchElementException;

final class MappedFileCacheEnumeration implements Enumeration {
    MappedFileCache cache;
    File base;
    File dir;
    Object next;
    int slot;

    // MappedFileCacheEnumeration is only created by MappedFileCache.
    MappedFileCacheEnumeration(MappedFileCache cache) {
        this.cache = cache;
        dir = cache.dir;
        next = getNext();
    }

    Object getNext() {
        // cache.count is read on every step, so entries added or removed during the walk shift
        // which slots are seen.
        return slot < cache.count ?
            new MappedFileCacheFile(cache, dir, cache.makeName(cache.getName(slot)), 
                                    -1, cache.getChecksum(slot++)) : null;
    }

    public boolean hasMoreElements() {
        return (next == null) ? false : true;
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
