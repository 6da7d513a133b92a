/*
 * Reads a cache file that may still be downloading: each read first blocks in the file's
 * waitForData until bytes exist past the current position, then reads at most that many. It
 * returns -1 on error, at the end of the download or on interrupt.
 */
package marimba.castanet.tools;

import java.io.IOException;
import java.io.RandomAccessFile;

import marimba.io.RAFInputStream;

final class FileCacheInputStream extends RAFInputStream {
    FileCacheFile file;
    
    FileCacheInputStream(FileCacheFile file) throws IOException {
        super(new RandomAccessFile(file, "rw"));
        this.file = file;
    }

    public int read() throws IOException {
        return (file.waitForData(this) > 0) ? super.read() : -1;
    }
    
    public int read(byte b[]) throws IOException {
        return read(b, 0, b.length);
    }

    public int read(byte b[], int off, int len) throws IOException {
        int amount = file.waitForData(this);
        if (amount > 0) {
            amount = super.read(b, off, Math.min(amount, len));
            // A short underlying read when len is above zero is reported as end of stream.
            if (amount <= 0 && len > 0) {
                amount = -1;
            }
        } else {
            amount = -1;
        }
        return amount;
    }
}
