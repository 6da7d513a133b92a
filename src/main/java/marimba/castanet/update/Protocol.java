package marimba.castanet.update;

import java.util.Hashtable;
import java.util.Vector;

/**
 * The Protocol class is the base class for the update protocol
 * implementation.
 */
abstract class Protocol {

    /**
     * Perform the update.
     */
    abstract boolean update();

    /**
     * Retrieve files.
     */
    abstract boolean getFiles(Vector files, Hashtable files2get, Hashtable checksumMap, boolean precise);

    /**
     * Get an instance of a protocol handler.
     */
    static Protocol getProtocol(int version) {
	try {
	    // The handler class is found by name. A missing class returns null quietly, while any
	    // other failure prints its trace and also returns null.
	    return (Protocol)Class.forName("marimba.castanet.update.Protocol_" + version).newInstance();
	} catch (ClassNotFoundException ex) {
	    return null;
	} catch (Throwable ex) {
	    ex.printStackTrace();
	    return null;
	}
    }

    /**
     * Get an instance of the current protocol handler.
     */
    static Protocol getProtocol() {
	// Version 12 loads Protocol_12.
	return getProtocol(PROTOCOL_VERSION);
    }

    /** Protocol version number */
    static final int PROTOCOL_VERSION = 12;

    /** The CastanetUpdate object */
    CastanetUpdate upd;
}
