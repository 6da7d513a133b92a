/*
 * Connects the generic desktop API to Mac OS native routines for the clipboard, service dispatch,
 * Finder file info and shortcut files in the Apple Menu and desktop folders. Services live in an
 * in-process Hashtable keyed by name. Registering the "TUNER" service with type "CMD" creates an
 * OpenDocumentThread, which polls native open-document requests and passes each one back through
 * sendToService. Clipboard text is cached in clipObject and re-read only when the native scrap
 * version changes. Most public methods call checkSecurity before they reach native code.
 */
package marimba.desktop;

import java.io.File;
import java.util.Hashtable;
import java.util.StringTokenizer;

import marimba.io.FastOutputStream;

public
class MacOSDesktop extends Desktop {

	static final boolean debug = false;

	Hashtable serviceList;
	OpenDocumentThread odthread;
	/**
	 * Native scrap version recorded the last time clipObject was synced. When getClipboard sees a
	 * different version, the clipboard was changed outside this object.
	 */
	int scrapVersion;

	public static void print(String s) {
	}
	
	/**
	 * The isAlive guard stops start being called on a thread that is already running, since
	 * OpenDocumentThread starts itself in its constructor.
	 */
	public void startOpenDocThread() {
		if (!odthread.isAlive()) odthread.start();
	}
	
	/**
	 * Feature numbers 0, 1, 3, 4 and 5 are reported as supported; 2 and every other value are not.
	 */
	public boolean supports(int feature) {
		switch (feature) {
		case 0:	return (true);
		case 1:	return (true);
		case 2:	return (false);
		case 3:	return (true);
		case 4:	return (true);
		case 5:	return (true);
		}
		return false;
	}

	public MacOSDesktop() {
		print("Creating MacOS desktop");
		// The version is read before the text, so getClipboard re-reads only if the scrap changes
		// after construction.
		scrapVersion = getScrapVersion_n();
		clipObject = getClipboardText_n();
	}

	public synchronized boolean registerService(String service,
					    String type,
					    ServiceHandler handler) {
		checkSecurity();

		if (serviceList == null) {
			serviceList = new Hashtable();
		}

		// Only the TUNER command service gets the open-document poller. The thread starts itself,
		// so polling begins as soon as this line runs.
		if (type.equals("CMD") && service.equals("TUNER")) {
			odthread = new OpenDocumentThread(this);
		}	

		// Registering a name that is already present replaces its earlier handler.
		serviceList.put(service, handler);
		return true;
	}

	public synchronized boolean unRegisterService(String service) {
		checkSecurity();

		serviceList.remove(service);
		return true;
	}

	public boolean sendToService(String service, String cmd, String info) {
		checkSecurity();

		// The lookup covers only handlers registered in this process. The info string is wrapped
		// as the single argument to invoke.
		ServiceHandler handler = (ServiceHandler) serviceList.get(service);
		if (handler == null) { 
			return false;
		}
		String args[] = new String[1];
		args[0] = info;
	
		handler.invoke(cmd, args);

		return true;
	}
	public boolean addMenuShortcut(String cmd, String dir, String name, String params, String icon) {
		checkSecurity();
		// The channel file goes under the Apple Menu directory plus the subfolder dir; cmd plays
		// no part.
		createChannelFile(getNativeAppleMenuDirectory() + File.separator + dir, name, params, icon);
		return true;
	}

	/**
	 * There is no direct checkSecurity here; getDesktopDirectory performs it before returning the
	 * path.
	 */
	public boolean addShortcut(String cmd, String name, String params, String icon) {

		createChannelFile(getDesktopDirectory(), name, params, icon);

		return true;
	}


	public boolean removeMenuShortcut(String dir, String name) {
		checkSecurity();
		String winDir = getNativeAppleMenuDirectory() + File.separator + dir;
		File f = new File(winDir, name);
		if (f.exists()) {
			FileSystem.remove(f.toString());
		}
		return true;
	}

	public boolean clearMenuShortcuts(String dir) {
		checkSecurity();
		String winDir = getNativeAppleMenuDirectory() + File.separator + dir ;
		File f = new File(winDir);
		if (f.exists()) {
			// The whole subfolder path is handed to FileSystem.remove, not individual shortcut
			// files.
			FileSystem.remove(f.toString());
		}
		return true;
	}

	public boolean macosRename(String sourceFile, String destFile) {
		checkSecurity();
		return macosRenameNative(sourceFile, destFile);
	}

	private native boolean macosRenameNative(String sourceFile, String destFile);

	public native boolean showNativeURL(String url);

	public void setClipboard(Object contents) {
		// The superclass records any contents, but only a String is written to the native
		// clipboard. The version is re-read afterwards so getClipboard does not treat this write
		// as an outside change.
		super.setClipboard(contents);
		if (contents instanceof String) {
			setClipboardText_n((String)contents);  
			scrapVersion = getScrapVersion_n();
		}
	}

        private native int getScrapVersion_n();
        private native void setClipboardText_n(String text);
        private native String getClipboardText_n();
	private native String getNextODOC_n();
	public String getNextODOC() {
		return (getNextODOC_n());
	}

	public Object getClipboard() {
		int sv = getScrapVersion_n();
		// Example: cached version 5 and native 6 means the text is re-read and 6 is stored. If the
		// versions are equal, the cached object is returned, which may be a non-String set by
		// setClipboard.
		if (sv != scrapVersion) {
			clipObject = getClipboardText_n();
			scrapVersion = sv;
		}
		return (clipObject);
	}
	/**
	 * With no security manager every call is allowed. Otherwise the manager must be a
	 * DesktopSecurity whose checkDesktopMethod decides; any other manager type raises
	 * SecurityException.
	 */
	private void checkSecurity()
	{
		SecurityManager s = System.getSecurityManager();

		if (s != null) {
			try {
				DesktopSecurity ds = (DesktopSecurity)s;
				ds.checkDesktopMethod();
			} catch (ClassCastException x) {
				throw new SecurityException("Invalid ClassLoader");
			}
		}
	}

        void createChannelFile(String dirName, String name, String params, String imgFile)
        {
                File dir  = new File(dirName);

                if (!dir.exists()) {
                        dir.mkdirs();
                }

                FastOutputStream fdos = null;
		File f = new File(dirName, name);
                try {
                        try {
                                fdos = new FastOutputStream(f);
				StringTokenizer st = new StringTokenizer(params, " ");
				if (st.countTokens() >= 3) {
					String cfa = (String) st.nextElement();
					String cfb = (String) st.nextElement();
					String cfc = (String) st.nextElement();
					if (cfa.startsWith("-")) cfa = cfa.substring(1);
					fdos.writeBytes("111brs" + "\n");
					fdos.writeBytes(cfa + "\n");
					fdos.writeBytes(cfb + "\n");
					fdos.writeBytes(cfc + "\n");
				} else {
					fdos.writeBytes("ERR" + "\n");
					fdos.writeBytes(params + "\n");
				}
			} finally {
                                if (fdos != null) {
					fdos.close();
                                }
				// The Finder creator and type are set in the finally block, so they are applied
				// even after a failed write. Any exception, including one from this call, is
				// printed and swallowed.
				setFinderFileInfo(f.toString(), TUNER_CREATOR, CHANNEL_TYPE);
			}
                } catch (Exception e) {
                        e.printStackTrace();
                }
        }

	protected native void setFileIcon_n(String fileName, int[] pixels);

	/**
	 * Nothing happens unless both files exist. The icon is loaded and applied on its own thread,
	 * so this returns before the icon is set.
	 */
	public void setFileIcon(String fileName, String iconName) {
		File f0 = new File(fileName);
		File f1 = new File(iconName);
		if (f0.exists() && f1.exists()) {
        		new SetFileIconThread(fileName, iconName).start();
		}
	}

	public String getMarimbaPrefsDirectory() {
        	checkSecurity();
		return getPrefsDirectory() + File.separator + "Marimba Prefs";
	}
	
	public String getAppleMenuDirectory() {
		checkSecurity();
		return getNativeAppleMenuDirectory();
	}

	public String getDesktopDirectory() {
		checkSecurity();
		return getDesktopDirectory_n();
	}

	public void createAlias(String source, String target) {
		checkSecurity();
		nativeCreateAlias(source, target);
	}

	public String getPrefsDirectory() {
		checkSecurity();
		return getNativePrefsDirectory();
	}

	private native String getNativePrefsDirectory();

	private native String getNativeAppleMenuDirectory();

	private native void nativeCreateAlias(String target, String alias);

	public static final int TUNER_CREATOR = 1951755944;
	public static final int CHANNEL_TYPE= 1130914158;

	private native int setFinderFileInfo_n(String fn, int creator, int type);
	public int setFinderFileInfo(String path, int creator, int type) {
		checkSecurity();
		return setFinderFileInfo_n(path, creator, type);
	}

	private native void installMenuPatchNative();
	public void InitToolBoxPatch() {
		checkSecurity();
		installMenuPatchNative();
	}
	
	private native String getDesktopDirectory_n();

	private native int getDriveType_n(String path);
        private native int getNumberOfDrives();
        private native String getDriveAt(int n);

        public String[] getLogicalDrives() {
                int count = getNumberOfDrives();
                // A drive count of zero gives null rather than an empty array.
                if (count == 0) return null;
                String[] tlist = new String[count];
                for (int i = 0; i < count; i++) {
                        tlist[i] = getDriveAt(i);
                }

		return tlist;
        }
 
        public int getDriveType(String path) {
                return getDriveType_n(path);
        }


}
