package marimba.castanet.tools;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import marimba.castanet.client.CastanetFile;
import marimba.castanet.util.Checksum;
import marimba.io.RAFInputStream;

/**
 * A cache file that may still be downloading. Readers and waiters block on this object's monitor
 * until the notify methods wake them.
 */
class FileCacheFile extends File implements CastanetFile {
    /**
     * The file cache.
     */
    FileCache cache;        

    /**
     * The total length.
     * <ul>
     * <li> >= 0 indicates the length is known
     * <li> == -1 indicates an exception has occured
     * <li> == -2 indicates the file is complete
     */
    long total;          

    /**
     * The checksum for this file.
     */
    Checksum cs;            

    /**
     * Link to the next file.
     */
    FileCacheFile next;     

    /**
     * Create a new file cache file.
     * @param cache the file cache
     * @param dir the parent directory
     * @param name the file name
     * @param total the total length
     */
    FileCacheFile(FileCache cache, File dir, String name, long total) {
        super(dir, name);
        this.cache = cache;
        this.total = total;
    }

    /**
     * Get an input stream for the file.
     */
    public RAFInputStream getInputStream() {
        try {
            // A complete file can be read directly with no waiting. Otherwise reads go through
            // FileCacheInputStream, which blocks until the writer has produced data.
            if (total == -2) {
                return new RAFInputStream(new RandomAccessFile(this, "r"));
            } else {
                try {
                    return new FileCacheInputStream(this);
                }
                catch (IOException ex) {
                    // The input stream opens the file "rw", so a missing parent directory makes
                    // the open fail. Create the directory and retry once. Returns null if the
                    // directory already existed or could not be made.
                    File parent = new File(getParent());
                    if (!parent.exists()) {
                        if (parent.mkdirs()) {
                            return new FileCacheInputStream(this);
                        }
                    }
                    return null;
                }
            }
        }
        catch (IOException ex) {
            return null;
        }
    }
    
    /**
     * Get the checksum for this file.
     */
    public Checksum getChecksum() {
        // Built lazily from the file name when no checksum was supplied.
        return (cs != null ? cs : (cs = new Checksum(getName())));
    }

    /**
     * Wait for the file to be completely downloaded.
     */
    public boolean waitFor() {
        boolean complete = true;

        if (!complete()) {
            try {
                cache.addWaiter(this);
                // An error (total -1) ends the wait too.
                while (total != -1 && !complete()) {
                    synchronized (this) {
                        // Rechecked while holding the monitor. The notify methods are synchronized
                        // too, so a notify cannot slip in between this check and wait().
                        if (total != -1 && !complete()) {
                            wait();
                        }
                    }
                }
                complete = (total >= 0);
            }
            catch (InterruptedException ex) {
                // Interrupted before the file was complete
                complete = false;
            }
            finally {
                cache.removeWaiter(this);
            }
        }
        return complete;
    }

    /**
     * Wait until data is available for the stream. Returns the number
     * of bytes that can be read, or -1 if there is nothing more to read.
     */
    int waitForData(FileCacheInputStream in) throws IOException {
        // Returns the bytes readable past the stream's offset, blocking while the offset has
        // caught up with the written length and total is not reached. With total 1000, 400 written
        // and offset 100, it returns 300.
        try {
            cache.addReader(this);
            while (true) {
                synchronized (this) {
                    if (total < 0) {
                        return -1;
                    } else {
                        long offset = in.getFilePointer();
                        if (offset < 0) {
                            return -1;
                        } else {
                            long completed = in.length();
                            if (completed < 0) {
                                return -1;
                            } else if (offset < completed) {
                                return (int)(completed - offset);
                            } else if (completed >= total) {
                                return -1;
                            } else {
                                wait();
                            }
                        }
                    }
                }
            }
        }
        catch (InterruptedException ex) {
            return -1;
        }
        finally {
            cache.removeReader(this);
        }
    }
    
    /**
     * Determine whether download of this file is complete.
     */        
    boolean complete() {
        // Complete when the on-disk length equals the expected total, or when total is -2.
        return (total >= 0 && (total == super.length())) ||
            (total == -2);
    }

    /**
     * Notify that the download is complete.
     */
    synchronized void notifyComplete() {
        // Wakes every thread blocked on this file.
        notifyAll();
    }

    /**
     * Notify that there is more data available.
     */
    synchronized void notifyData() {
        notifyAll();
    }

    /**
     * Notify that an error occured downloading the file.
     */
    synchronized void notifyError() {
        // A negative total makes waitForData return -1 to every reader that checks it.
        total = -1;
        notifyAll();
    }

    public long length() {
        // While downloading, the expected total is reported rather than the bytes on disk.
        return (total == -2) ? super.length() : total;
    }
}
