package marimba.castanet.update;

import marimba.castanet.client.Index;
import marimba.castanet.util.Checksum;

/**
 * The TransferFile object represents a file to be transferred.
 */
final class TransferFile {

    /**
     * Create a TransferFile.
     */
    TransferFile(String path, Checksum checksum, int length) {
	// The original field starts null and offset starts at 0.
	this.path = path;
	this.checksum = checksum;
	this.length = length;
    }

    /**
     * Get the path name of the file
     */
    public String toString() {
	// Returns the path, so a TransferFile prints as its path.
	return path;
    }
    
    /** File path name */
    String path;
    /** The checksums for this transfer file */
    Checksum checksum;
    /** The original index for this file */
    Index original;
    /** File length */
    int length;
    /** Transfer offset */
    int offset;
}
