package marimba.castanet.client;

import java.io.InputStream;

import marimba.castanet.util.Checksum;

/**
 * A channel file, possibly still downloading.
 */
public interface CastanetFile {
    InputStream getInputStream();
    Checksum getChecksum();
    long length();
    boolean waitFor();
}
