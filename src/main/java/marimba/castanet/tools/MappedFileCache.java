package marimba.castanet.tools;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;

import marimba.castanet.client.CastanetFile;
import marimba.castanet.util.Checksum;
import marimba.castanet.util.MD5;
import marimba.castanet.util.MD5InputStream;
import marimba.io.FastInputStream;
import marimba.io.FastOutputStream;
import marimba.io.RAFOutputStream;
import marimba.util.Timer;
import marimba.util.TimerClient;

/**
 * The file cache. A file cache is a mapping between a Checksum and a 
 * CastanetFile. The CastanetFile returned will point to an object in 
 * the cache, or may be a pending CastanetFile which is currently being 
 * transferred.
 * 
 * @see Checksum
 * @see CastanetFile
 * @see MappedFileCacheEnumeration
 */
public final
class MappedFileCache extends FileCache implements TimerClient {

    //---------------------------------------------------------------
    // BEGIN: Begin cache format constants
    //---------------------------------------------------------------
    static final int FILES_PER_DIRECTORY = 256;
    /**
     * Milliseconds between a change and the save of the map. A tick finding the map clean writes
     * nothing.
     */
    static final int WRITE_DELAY = 3000; // delay before the map is written
    /**
     * 16 checksum bytes followed by a 4-byte file name.
     */
    static final int ENTRY_SIZE = 20;
    //---------------------------------------------------------------
    // END: Begin cache format constants
    //---------------------------------------------------------------

    File mapFile;           // MAP FILE
    FastInputStream in;     // MAP ACCESS
    FastOutputStream out;   // MAP UPDATE STREAM
    byte data[];            // MAP IN MEMORY
    int len;                // Amount of map in use (excluding 4 bytes for nextFile)
    int count;              // number of entries in cache map
    int nextFile;           // next file name
    int currentDirectory;   // current directory
    boolean dirty;          // set when data has changed

    public MappedFileCache(File dir) {
        super(dir);
        mapFile = new File(dir, "cache.map");
        load();
    }

    /**
     * Returns 1 when loaded, 0 when there is no map, -1 when corrupt. Entries are kept sorted by
     * checksum, and nextFile follows them. A 204-byte map holds 10 entries with nextFile at offset
     * 200. The extra 1000 bytes leave room for inserts.
     */
    int load(File mapFile) {
        if (mapFile.exists()) {
            len = (int)this.mapFile.length();
            data = new byte[len + 1000];
            try {
                FileInputStream in = new FileInputStream(mapFile);
                try {
                    in.read(data, 0, len);
                } finally {
                    in.close();
                }
                len -= 4; // Skip next file name
                if (len % ENTRY_SIZE != 0) {
                    return -1;
                }
                count = len / ENTRY_SIZE;
                // 600 entries give directory 2.
                currentDirectory = count / FILES_PER_DIRECTORY;
                this.in = new FastInputStream(data);
                out = new FastOutputStream(data);
                this.in.seek(len);
                // A nextFile below the entry count is treated as corruption.
                if ((nextFile = this.in.readInt()) < count) {
                    return -1;
                }
                return 1;
            } catch (ArrayIndexOutOfBoundsException e) {
                return -1;
            } catch (IOException e) {
                return -1;
            }
        }
        return 0;
    }

    /**
     * A corrupt map falls back to cache.old, left by an interrupted save, and is rebuilt from the
     * files if that fails too. A missing map is taken from cache.new, which a save stopped
     * between its two renames leaves whole; with neither an empty cache starts.
     */
    synchronized void load() {
        nextFile = -1;
        switch (load(mapFile)) {
        case -1: // The map is corrupted
            File old = new File(dir, "cache.old");
            if (old.exists()) {
                mapFile.delete();
                old.renameTo(mapFile);
                if (load(mapFile) > 0) {
                    return;
                }
            }
            handleCorruptCache();
            break;

        case 0:
            if (new File(dir, "cache.new").renameTo(mapFile)) {
                load();
            } else {
                newCache();
            }
            break;
        }
    }

    void newCache() {
        len = 0;
        count = 0;
        currentDirectory = 0;
        // File names start at 1.
        nextFile = 1;
        data = new byte[1000];
        in = new FastInputStream(data);
        out = new FastOutputStream(data);
    }

    /**
     * Hashes every cached file to rebuild the map. The MD5 buffers exist only during the rebuild.
     */
    void handleCorruptCache() {
        System.out.println("Cache is corrupt: rebuilding ... ");
        md5data = new byte[4096];
        md5 = new MD5();
        newCache();
        buildCache(dir, null);
        dirty = true;
        // buildCache leaves nextFile at the highest name found, so a highest name of 700 gives
        // 701.
        nextFile++;
        save();
        md5data = null;
        md5 = null;
        System.out.println("Done rebuilding cache.");
    }

    private byte[] md5data;
    private MD5 md5;

    /**
     * Only leaf names that parse as base-36 integers become entries. Other names and unreadable
     * files are skipped.
     */
    void buildCache(File what, String name) {
        if (what.isDirectory()) {
            String files[] = what.list();
            if (files != null) {
                for (int i = 0 ; i < files.length ; i++) {
                    buildCache(new File(what, files[i]), files[i]);
                }
            }
        } else {
            try {
                int nextfile = Integer.parseInt(name, 36);
                FileInputStream in = new FileInputStream(what);
                try {
                    MD5InputStream min = new MD5InputStream(in, md5);
                    while (min.read(md5data, 0, md5data.length) > 0) {
                    } 
                    insert(min.getChecksum(), nextfile);
                    if (nextfile > this.nextFile) {
                        this.nextFile = nextfile;
                    }
                } finally {
                    in.close();
                }
            } catch (NumberFormatException e) {
            } catch (IOException e) {
            }
        }
    }

    /**
     * Writes cache.new, moves the current map to cache.old, then renames cache.new to cache.map. A
     * crash at any step leaves cache.old or cache.new for load to fall back on.
     */
    synchronized boolean save() {
        boolean success;

        if (dirty) {
            try {
                // insert always keeps 4 spare bytes after the entries for this int.
                out.seek(len);
                out.writeInt(nextFile);

                // Always create and write the new map first
                File newMap = new File(dir, "cache.new");
                FileOutputStream fos = new FileOutputStream(newMap);
                long timer = System.currentTimeMillis();

                try {
                    fos.write(data, 0, len + 4);
                } finally {
                    fos.close();
                }
                timer = System.currentTimeMillis() - timer;
                
                // Delete .old file so that we can rename the current map file
                // to be .old -- it is removed again once the new map is in place
                File oldMap = new File(dir, "cache.old");
                
                oldMap.delete(); // ok if it fails since it might not exist 
                // Also proceeds when no map exists yet, as on the first save.
                if (mapFile.renameTo(oldMap) || !mapFile.exists()) {
                    if (newMap.renameTo(mapFile)) {
                        oldMap.delete(); // ok if it fails since file may not exist
                        dirty = false;
                        success = true;
                    } else {
                        success = false;
                    }
                } else {
                    success = false;
                }
            } catch (IOException e) {
                success = false;
            }
        } else {
            success = true;
        }

        return success;
    }

    void modify() {
        dirty = true;
        Timer.master.add(this, System.currentTimeMillis() + WRITE_DELAY, null);
    }

    public long tick(long now, Object arg) {
        if (!save()) 
            System.out.println("[Couldn't save cache map!]");
        return -1;
    }

    Checksum getChecksum(int n) {
        try {
            // Entry n holds its checksum at n*20 and its name at n*20+16.
            in.seek(n * ENTRY_SIZE);
            return new Checksum(in);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    int getName(int n) {
        try {
            in.seek(n * ENTRY_SIZE + 16);
            return in.readInt();
        } catch (IOException e) {
            return -1;
        }
    }

    /**
     * Compares the key with entry n as 16 unsigned bytes, most significant first. Returns -1 when
     * the key sorts before the entry. A key byte 0x80 against a stored 0x7F returns 1.
     */
    int compare(long c1, long c2, int n) {
        long c;
        int i = n * ENTRY_SIZE;
        byte ca[] = data;
        for (int bb = 56 ; bb >= 0 ; bb -= 8) {
            c = (c1 >> bb) & 0xFF;
            c -= ca[i++] & 0xFF;
            if (c < 0) {
                return -1;
            } else if (c > 0) {
                return 1;
            }
        }
        for (int bb = 56 ; bb >= 0 ; bb -= 8) {
            c = (c2 >> bb) & 0xFF;
            c -= ca[i++] & 0xFF;
            if (c < 0) {
                return -1;
            } else if (c > 0) {
                return 1;
            }
        }
        return 0;
    }

    /**
     * Binary search over the sorted entries; returns the file name or -1.
     */
    int lookup(Checksum cs) {
        long c1, c2;
        int left = 0;
        int middle;
        int right = count;
        c1 = cs.getChecksum1();
        c2 = cs.getChecksum2();
        while (left < right) {
            middle = (left + right) / 2;
            switch (compare(c1, c2, middle)) {
                case -1:
                    right = middle;
                    break;
                case 1:
                    left = middle + 1;
                    break;
                case 0:
                    return getName(middle);
            }
        }
        return -1;
    }

    /**
     * The directory is name/256 and the file is the name, both in base 36. Name 1000 gives "3" and
     * "rs".
     */
    String makeName(int nextfile) {
        StringBuffer name = new StringBuffer();
        name.append(Integer.toString(nextfile / FILES_PER_DIRECTORY, 36));
        name.append(File.separatorChar);
        name.append(Integer.toString(nextfile, 36));
        return name.toString();
    }

    /**
     * Names only increase, so currentDirectory is the directory of the newest name.
     */
    int nextFile() {
        currentDirectory = nextFile / FILES_PER_DIRECTORY;
        return nextFile++;
    }

    void insert(Checksum cs) {
        insert(cs, nextFile());
    }

    void insert(Checksum cs, int name) {
        long c1, c2;
        int left = 0;
        int middle;
        int right = count;
        
        c1 = cs.getChecksum1();
        c2 = cs.getChecksum2();

        while (left < right) {
            middle = (left + right) / 2;
            switch (compare(c1, c2, middle)) {
                case -1:
                    right = middle;
                    break;
                case 1:
                    left = middle + 1;
                    break;
                case 0:
                    // A duplicate checksum leaves the map unchanged.
                    System.out.println("Cache error: already in cache");
                    return;
            }
        }

        middle = left;

        // Grows by half when fewer than 24 bytes remain: 20 for the entry and 4 for nextFile. 1000
        // becomes 1500. The streams are recreated because they wrap the old array.
        if (len + ENTRY_SIZE >= data.length - 4) {
            byte old[] = data;
            data = new byte[data.length * 3 / 2];
            System.arraycopy(old, 0, data, 0, old.length);
            
            in = new FastInputStream(data);
            out = new FastOutputStream(data);
        }

        int o = middle * ENTRY_SIZE;
        if (middle < count) {
            // Shifts the later entries up one slot to keep the order.
            System.arraycopy(data, o, data, o + ENTRY_SIZE, len - o);
        }
        try {
            out.seek(o);
            cs.writeChecksum(out);
            out.writeInt(name);
            // insert does not mark the map dirty; it is written after a later modify().
            count++;
            len += ENTRY_SIZE;
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
    }

    /**
     * Shifts the later entries down one slot. With 5 entries and a match at slot 1, 3 entries
     * move.
     */
    int remove(Checksum cs) {
        long c1, c2;
        int left = 0;
        int middle;
        int right = count;

        c1 = cs.getChecksum1();
        c2 = cs.getChecksum2();

        while (left < right) {
            middle = (left + right) / 2;
            switch (compare(c1, c2, middle)) {
                case -1:
                    right = middle;
                    break;
                case 1:
                    left = middle + 1;
                    break;
                case 0:
                    int name = getName(middle);
                    count--;
                    len -= ENTRY_SIZE;
                    System.arraycopy(data, (middle + 1) * ENTRY_SIZE, data, middle * ENTRY_SIZE, 
                                     (count - middle) * ENTRY_SIZE);
                    modify();
                    return name;
            }
        }
        return -1;
    }

    /**
     * returns the complete CastanetFile associated with the file checksum,
     * or null if it is not in the cache.
     *
     * @param cs the file checksum.
     */
    public synchronized CastanetFile get(Checksum cs) {
        MappedFileCacheFile file;
        int name = lookup(cs);
        if (name != -1) {
            // -2 marks the file as complete. A map entry whose file is gone yields null.
            file = new MappedFileCacheFile(this, dir, makeName(name), -2, cs);
            if (!file.exists()) {
                file = null;    // return null if file does not exist
            }
        } else {
            file = null;
        }
        return file;
    }

    /**
     * returns a CastanetFile associated with the file checksum.  The
     * file itself may only include a portion of the final source file
     * depending on the amount of data entered into the cache.
     *
     * @param cs the file checksum.
     * @param total the total length of the file.
     */
    public synchronized CastanetFile getPending(Checksum cs, long total) {
        CastanetFile file;
        int name = lookup(cs);
        if (name != -1) {
            // The entry and name are reserved before any data exists; total makes readers wait for
            // the download.
            file = new MappedFileCacheFile(this, dir, makeName(name), total, cs);
        } else {
            name = nextFile();
            insert(cs, name);
            file = new MappedFileCacheFile(this, dir, makeName(name), total, cs);
        }
        return file;
    }

    /**
     * deletes a CastanetFile from the cache.
     *
     * @param cs the file checksum.
     */
    public synchronized boolean delete(Checksum cs) {
        int name = lookup(cs);
        if (name != -1) {
            File file = new File(dir, makeName(name));
            // The map entry is removed only if the file itself was deleted.
            if (file.delete()) {
                remove(cs);
                // Only directories older than the current one are removed, and a directory that
                // still holds files is not deleted.
                if ((name / FILES_PER_DIRECTORY) < currentDirectory) {
                    (new File(file.getParent())).delete();
                }
                return true;
            }
        }
        return false;
    }

    /**
     * removes the entry of a deleted CastanetFile from the cache map.
     */
    void deleted(MappedFileCacheFile file) {
        Checksum cs = file.getChecksum();
        remove(cs);
    }

    /**
     * creates a CastanetFile at the corresponding record location in
     * the cache.
     */
    public synchronized RAFOutputStream create(Checksum cs, long total) {
        // A new name is taken before the open, but the entry is inserted only if a stream was
        // opened.
        boolean nextId;
        int name = lookup(cs);
        if (name != -1) {
            nextId = false;
        } else {
            nextId = true;
            name = nextFile();
        }
        MappedFileCacheFile file = 
            new MappedFileCacheFile(this, dir, makeName(name), total, cs);
        
        FileCacheOutputStream out;
        try {
            out = new FileCacheOutputStream(file);
        } catch (IOException e) {
            // Opening "rw" fails when the directory does not exist, so create it and retry once.
            File parent = new File(file.getParent());
            if (!parent.exists() && !parent.mkdirs()) {
                out = null;
            } else {
                try {
                    out = new FileCacheOutputStream(file);
                } catch (IOException ex) {
                    out = null;
                }
            }
        }
        if ((out != null) && nextId) {
            insert(cs, name);
        }
        return out;
    }

    /**
     * Return an enumeration of all the cache files
     */
    public Enumeration enumerate() {
        return new MappedFileCacheEnumeration(this);
    }

    /**
     * get number of entries in cache.
     */
    public int estimateFileCount() {
        // Entries may refer to incomplete or missing files.
        return count;
    }

    /**
     * close the cache so that its files are no longer in use.  This is
     * recommended, if nothing else, in the case where cache.dir needs
     * to be removed.
     */
    public synchronized void close() {
        if (dirty)  {
            if (!save()) {
                System.out.println("Couldn't close cache!");
            }
        }
    }

    public synchronized void notifyComplete(Checksum cs) {
        // Completion wakes the waiters and schedules a save of the map after WRITE_DELAY.
        super.notifyComplete(cs);
        modify();
    }

    /**
     * Force the cache to get synced to the disk.
     */
    public void sync() {
        save();
    }
}
