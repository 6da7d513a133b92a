/*
 * Declares the checksum-keyed file store: Request writes each download through create and then
 * checks it via get, and the garbage collector enumerates and deletes entries.
 */
package marimba.castanet.client;

import java.util.Enumeration;

import marimba.castanet.util.Checksum;
import marimba.io.RAFOutputStream;

/**
 * A store of channel files addressed by checksum.
 */
public interface CastanetCache {
    CastanetFile get(Checksum checksum);
    CastanetFile getPending(Checksum checksum, long total);
    RAFOutputStream create(Checksum checksum, long total);
    boolean delete(Checksum checksum);
    Enumeration enumerate();
    int estimateFileCount();
    void notifyError(Checksum checksum);
    void close();
    void sync();
}
