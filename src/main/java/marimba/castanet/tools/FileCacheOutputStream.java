/*
 * Writes a cache file and, after each write call, tells the owning cache that more data exists for
 * the file's checksum. Closing reports completion, which wakes threads waiting on that file.
 */
package marimba.castanet.tools;

import java.io.IOException;
import java.io.RandomAccessFile;

import marimba.io.RAFOutputStream;

final class FileCacheOutputStream extends RAFOutputStream {
    FileCacheFile file;
    
    FileCacheOutputStream(FileCacheFile file) throws IOException {
        super(new RandomAccessFile(file, "rw"));
        this.file = file;
    }

    public void write(int b) throws IOException {
        super.write(b);
        file.cache.notifyData(file.getChecksum());
    }
    
    public void write(byte b[]) throws IOException {
        // Delegating means one notification per array write.
        write(b, 0, b.length);
    }

    public void write(byte b[], int off, int len) throws IOException {
        super.write(b, off, len);
        file.cache.notifyData(file.getChecksum());
    }

    public void close() throws IOException {
        super.close();
        file.cache.notifyComplete(file.getChecksum());
    }
}
