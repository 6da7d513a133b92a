package marimba.desktop;

/**
 * Told by the desktop how a dial-up connection goes.
 */
public
interface DialupWatcher {
	void reset();
	void start(String server);
	void done();
	boolean error();
	void statusChange(int status);
}
