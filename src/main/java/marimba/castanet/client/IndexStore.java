package marimba.castanet.client;

import java.io.File;

/**
 * Loads and saves index files (see marimba.castanet.update.IndexStore).
 */
public class IndexStore {
    public static Index load(File file) {
	return marimba.castanet.update.IndexStore.load(file);
    }

    /**
     * Save an index; a failure is a file system error (604).
     */
    public static boolean save(File file, Index index) throws CastanetException {
	if (!marimba.castanet.update.IndexStore.save(file, index)) {
	    throw new CastanetException(604, 0, file);
	}
	return true;
    }
}
