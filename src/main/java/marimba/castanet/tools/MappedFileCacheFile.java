/*
 * A cache file that carries its checksum from creation. A successful delete also removes its entry
 * from the mapped cache's map, and a failed delete leaves the map untouched.
 */
package marimba.castanet.tools;

import java.io.File;

import marimba.castanet.util.Checksum;

final class MappedFileCacheFile extends FileCacheFile {

    MappedFileCacheFile(FileCache cache, File dir, String name, long total, Checksum cs) {
        super(cache, dir, name, total);
        this.cs = cs;
    }

    /**
     * Delete the file.
     */
    public boolean delete() {
        if (super.delete()) {
            ((MappedFileCache)cache).deleted(this);
            return true;
        } else {
            return false;
        }
    }
}
