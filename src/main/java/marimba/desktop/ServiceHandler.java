package marimba.desktop;

/**
 * Receives the arguments sent to a service registered on the desktop.
 */
public
interface ServiceHandler {
	boolean invoke(String service, String[] args);
}
