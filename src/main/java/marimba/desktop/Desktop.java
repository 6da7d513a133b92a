package marimba.desktop;

import java.io.File;
import java.io.PrintStream;

/**
 * The program's link to the desktop it runs on. getDesktop() gives the
 * one for this platform; this plain Desktop is used where none loads and
 * does only what plain Java can.
 */
public
class Desktop {

	static Desktop desktop;

	static PrintStream stdOut = System.out;
	static PrintStream stdErr = System.err;

	Object clipObject;

	Desktop() {
	}

	public static synchronized Desktop getDesktop() {
		if (desktop == null) {
			String os = System.getProperty("os.name");
			Desktop d = null;
			try {
				if (os.startsWith("Mac")) {
					d = new MacOSDesktop();
				} else if (!os.startsWith("Windows")) {
					d = new SolarisDesktop();
				}
				if (d != null && !d.init()) {
					d = null;
				}
			} catch (LinkageError e) {
				d = null;
			}
			desktop = (d != null) ? d : new Desktop();
		}
		return desktop;
	}

	/**
	 * 0 and 1 are the PC, 2 Solaris, 3 the Mac, -1 any other.
	 */
	public static int getOSID() {
		String os = System.getProperty("os.name");
		if (os.startsWith("Windows")) {
			return (os.indexOf("NT") >= 0) ? 1 : 0;
		}
		if (os.equals("Solaris") || os.equals("SunOS")) {
			return 2;
		}
		return os.startsWith("Mac") ? 3 : -1;
	}

	public static String getOSString() {
		int id = getOSID();
		return (id == 0 || id == 1) ? "Windows" : System.getProperty("os.name");
	}

	protected boolean init() {
		return true;
	}

	/**
	 * No service can be reached here: registering succeeds so that the
	 * program still starts, and sending fails.
	 */
	public boolean registerService(String key, String type, ServiceHandler handler) {
		return true;
	}

	public boolean unRegisterService(String key) {
		return true;
	}

	public boolean sendToService(String key, String method, String param) {
		return false;
	}

	public boolean supports(int feature) {
		return false;
	}

	/**
	 * A file is hidden when its name starts with a dot.
	 */
	public boolean hide(File f) {
		return f.getName().startsWith(".");
	}

	public void redirectOutput(PrintStream ps) {
		System.setOut((ps != null) ? ps : stdOut);
		System.setErr((ps != null) ? ps : stdErr);
	}

	public void showWindow(String title) {
	}

	public boolean showURL(String url) {
		return showNativeURL(url);
	}

	boolean showNativeURL(String url) {
		return false;
	}

	public void setClipboard(Object contents) {
		clipObject = contents;
	}

	public Object getClipboard() {
		return clipObject;
	}

	public String[] getLogicalDrives() {
		return null;
	}

	public int getDriveType(String path) {
		return 0;
	}

	public void dispose() {
	}

	public boolean addShortcut(String cmd, String name, String params, String icon) {
		return false;
	}

	public boolean addMenuShortcut(String cmd, String dir, String name, String params, String icon) {
		return false;
	}

	public boolean removeMenuShortcut(String dir, String name) {
		return false;
	}

	public boolean clearMenuShortcuts(String dir) {
		return false;
	}

	public boolean addTaskIcon(int id, String icon, String tip, String menu, TaskIconHandler handler) {
		return false;
	}

	public boolean changeTaskIcon(int id, String icon, String tip) {
		return false;
	}

	public boolean deleteTaskIcon(int id) {
		return false;
	}

	/**
	 * The network is always there without dial-up.
	 */
	public boolean EnableNetwork(String server) {
		return true;
	}

	public void DisableNetwork() {
	}

	public void setDialupWatcher(DialupWatcher watcher) {
	}

	public String[] getDialupServers() {
		return null;
	}

	public String getDialupServer() {
		return null;
	}

	public void setDialupServer(String server) {
	}

	public String getDialupUser(String server) {
		return null;
	}

	public String getDialupPassword(String server) {
		return null;
	}

	public void configureUser(String server, String user, String password) {
	}

	public void setIdleTimeout(int ms) {
	}

	public void abortDialup() {
	}
}
