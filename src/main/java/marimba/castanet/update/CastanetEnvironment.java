package marimba.castanet.update;

import java.io.File;

import marimba.castanet.http.HTTPEnvironment;

/**
 * The CastanetEnvironment class allows Castanet updates to be installed into
 * places that java.io.File can not reach.
 *
 * @see java.io.File
 */
public interface CastanetEnvironment extends HTTPEnvironment {
    /**
     * Delete all of the files and subdirectories in the given directory.
     * Returns FALSE if anything goes wrong.
     */
    boolean rmdir(File dir);

    /**
     * Mark the file as 'hidden' in the operating system.
     */
    boolean hide(File file);

} // interface CastanetEnvironment
