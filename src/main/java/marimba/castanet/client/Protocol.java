package marimba.castanet.client;

/**
 * A version of the client protocol; Protocol_<version> implements it.
 */
abstract class Protocol implements CastanetConstants {

    /**
     * Returns the protocol for a version, or null. Version 12 is spoken as 11.
     */
    static Protocol getProtocol(int version) {
	if (version == 12) {
	    version = 11;
	}
	try {
	    return (Protocol)Class.forName("marimba.castanet.client.Protocol_" + version).newInstance();
	} catch (Exception e) {
	    return null;
	}
    }

    abstract void sendRequest(Request req, int type);
}
