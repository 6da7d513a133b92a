package marimba.castanet.update;

/**
 * Protocol handler for version 11.
 */
public class Protocol_11 extends Protocol_12 {

    /**
     * Get the protocol version.
     */
    int getVersion() {
	// All behaviour comes from Protocol_12; only the reported version differs.
	return 11;
    }
}
