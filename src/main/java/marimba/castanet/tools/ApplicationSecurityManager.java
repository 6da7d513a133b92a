/*
 * Restricts what code loaded by a marimba URLClassLoader, called channel code here, may do, while
 * letting other code through. The stack helpers at the bottom scan getClassContext for the first
 * frame whose class came from a URLClassLoader, stopping at AccessController so that privileged
 * JDK code acts for itself. Most checks test only whether such a frame exists or at what depth it
 * sits. The channel's ApplicationClassLoader, found from that loader's topmost parent or from the
 * current thread group, supplies the read and write roots, the host, the thread group and the
 * channel to stop. File access is confined to those roots and network access to the loader's host.
 */
package marimba.castanet.tools;

import java.awt.AWTPermission;
import java.awt.Window;
import java.io.File;
import java.io.FileDescriptor;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.AccessController;
import java.security.Permission;
import java.util.Hashtable;

import marimba.castanet.client.CastanetChannel;
import marimba.castanet.client.CastanetEnvironment;
import marimba.persist.ClassLoaderThreadGroup;
import marimba.persist.URLClassLoader;

public class ApplicationSecurityManager extends SecurityManager {
    protected CastanetEnvironment env;
    public ApplicationSecurityManager(CastanetEnvironment env) {
	this.env = env;
    }

    /**
     * Climbs the parent chain from the nearest channel loader on the stack to its root. Returns
     * null when no channel frame is found, and throws ex.loader when the nearest loader is not a
     * URLClassLoader.
     */
    protected URLClassLoader getTopmostClassLoader() {
	ClassLoader loader = currentClassLoader();
	if (loader == null) {
	    return null;
	} 
	URLClassLoader c = null;
	if (loader instanceof URLClassLoader) {
	    c = (URLClassLoader) loader;
	} 
	while (c != null && c.getParentLoader() != null) {
	    c = c.getParentLoader();
	}
	if (c == null) {
	    throw new SecurityException("ex.loader");
	} 
	return c;
    }

    /**
     * Prefers the loader found on the stack, and only when no channel frame is there falls back to
     * the loader held by a ClassLoaderThreadGroup, so threads started by channel code are still
     * tied to it. Anything other than an ApplicationClassLoader yields null, and most callers then
     * let the request through.
     */
    protected ApplicationClassLoader getApplicationClassLoader() {
	URLClassLoader c = getTopmostClassLoader();
	if (c == null) {
	    ThreadGroup group = Thread.currentThread().getThreadGroup();
	    if (group instanceof ClassLoaderThreadGroup) {
		c = ((ClassLoaderThreadGroup) group).getURLClassLoader();
	    } 
	} 
	if (c instanceof ApplicationClassLoader) {
	    return (ApplicationClassLoader) c;
	} 
	return null;
    }
    // the depths below are those of Java 17's stacks
    public void checkCreateClassLoader() {
	// Refuses only when the first channel frame sits exactly four frames below the check method;
	// channel code at other depths, or none at all, passes.
	if (classLoaderDepth() == 4) {
	    throw new SecurityException("ex.classloader");
	} 
    }
    public void checkAccess(Thread t) {
	// Only when the first channel frame is at depth 2 must the target thread belong to an
	// ApplicationThreadGroup; otherwise any thread may be modified.
	if (classLoaderDepth() == 2) {
	    ThreadGroup group = t.getThreadGroup();
	    if (!(group instanceof ApplicationThreadGroup)) {
		throw new SecurityException("ex.thread: " + t.getName());
	    } 
	} 
    }
    public void checkAccess(ThreadGroup tg) {
	// Same rule as for threads, applied at depth 5 and to the group itself rather than to a
	// thread's group.
	if (classLoaderDepth() == 5) {
	    ThreadGroup group = tg;
	    if (!(group instanceof ApplicationThreadGroup)) {
		throw new SecurityException("ex.threadgroup: " + group.getName());
	    } 
	} 
    }

    public ThreadGroup getThreadGroup() {
	// The JDK asks this when a thread is created without an explicit group, so threads made under
	// a channel land in its loader's group; null is returned when no application loader is found.
	ApplicationClassLoader c = getApplicationClassLoader();
	if (c != null) {
	    return c.group;
	} 
	return null;
    }

    public void checkExit(int status) {
	// Channel code may never exit the VM: its channel is stopped first, then the exit is refused
	// with the status in the message. Other code exits normally.
	if (inClassLoader()) {
	    ApplicationClassLoader c = getApplicationClassLoader();
	    if (c != null) {
		CastanetChannel channel = c.channel;
		if (channel != null) {
		    channel.stop();
		} 
	    } 
	    throw new SecurityException("ex.exit: " + status);
	} 
    }
    public void checkExec(String cmd) {
	// Unlike most checks this also refuses when the loader was found only through the current
	// thread group, so a thread with no channel frame on its stack still cannot run commands.
	ApplicationClassLoader c = getApplicationClassLoader();
	if (c != null) {
	    throw new SecurityException("ex.exec: " + cmd);
	} 
    }
    public void checkLink(String lib) {
	// Native libraries may not be linked when the first channel frame is at depth 2 or 3; deeper
	// or absent channel frames pass.
	switch (classLoaderDepth()) {
	case 2: 
	case 3: 
	    throw new SecurityException("ex.link: " + lib);
	} 
    }

    /**
     * Channel code may read a raw descriptor only when a socket input stream class is also on the
     * stack; an invalid descriptor is refused for every caller, channel or not.
     */
    public void checkRead(FileDescriptor fd) {
	// socket streams may read from their descriptors
	if ((inClassLoader() && !inClass("java.net.SocketInputStream") && !inClass("java.net.JavaOSSocketInputStream")) || !fd.valid()) {
	    throw new SecurityException("ex.fd");
	} 
    }


    /**
     * Hook for subclasses to allow read access to paths
     * outside the read path.
     */
    protected boolean checkCDROMAccess(String filepath) {
	return false;
    }

    /**
     * Check security of a cache file access.
     * SECURITY NOTE: This method is security critical.
     */
    private void checkFileAccess(String filepath,
	    boolean readcheck) {
	// The early returns below exempt, in order: callers with no application loader, any stack
	// holding java.security.Security, loaders without a root path, ApplicationContext, and for
	// reads only the tuner URL handler and connection classes.
	ApplicationClassLoader c = getApplicationClassLoader();
	if (c == null) {
	    return;
	} 
	// allow the java security package to carry out it's imperative 
	if (inClass("java.security.Security")) {
	    return;
	} 
	if (((URLClassLoader) c).getRootPath() == null) {   
	    return;
	} 
	// grant this particular class the right to perform file 
	// operations
	if (inClass("marimba.castanet.tools.ApplicationContext")) {
	    return;
	} 
	// and certain interesting interactions like this..      
	if (readcheck) {
	    if (inClass("marimba.castanet.tools.TunerURLStreamHandler")) {
		return;
	    } 
	    if (inClass("marimba.castanet.tools.TunerURLConnection")) {
		return;
	    } 
	} 
	// paths are hierarchical
	String rootpath = readcheck ? c.readPath : c.writePath;
	// A path under the read or write root is checked further; any other path is refused unless it
	// is a read that checkCDROMAccess allows, so writes and deletes never reach that hook.
	if (filepath.startsWith(rootpath)) {
	    // ensure this is not going somewhere bad  
	    // and changing '/'s to '\'s
	    if (File.separatorChar == '\\' && filepath.indexOf('/')
		    != -1) {
		// On Windows, forward slashes become backslashes so that .. segments written with either
		// separator are counted by the scan below.
		filepath = filepath.replace('/', '\\');
	    } 
	    // Scans the rest of the path one segment at a time, counting directory depth: empty and .
	    // segments are skipped, .. subtracts one, and a negative depth throws. For root /cache/r
	    // and path /cache/r/a/../../x the leading separator is skipped, a gives depth 1, the first
	    // .. gives 0, and the second gives -1, so access is denied.
	    int sdepth = 0;
	    int start = rootpath.length();
	    int end = filepath.length();
	    while (start < end) {
		int next = filepath.indexOf(File.separatorChar, start);
		if (next < 0) {
		    next = end;
		} 
		if (start == next) {
		    start++;
		} else if (start + 1 == next && filepath.charAt(start)
			== File.separatorChar) {
		    start += 2;
		} else if (start + 1 == next && filepath.charAt(start)
			== '.') {
		    start += 2;
		} else if (start + 2 == next && filepath.charAt(start)
			== '.' && filepath.charAt(start + 1) == '.') {
		    if (--sdepth < 0) {
			throw new SecurityException("access denied: " + filepath); 
		    } 
		    start += 3;
		} else {
		    sdepth++;
		    start = next + 1;
		} 
	    } 
	} else {
	    // cd-rom support is read only
	    if (!(readcheck && checkCDROMAccess(filepath))) {
		throw new SecurityException("access denied: " + filepath);
	    } 
	} 
    } 

    public void checkRead(String file) {
	// Only channel code is confined; with no channel frame on the stack any file may be read.
	if (inClassLoader()) {
	    checkFileAccess(file, true);
	} 
    }
    public void checkRead(String file, Object context) {
	if (inClassLoader()) {
	    checkFileAccess(file, true);
	} 
    }
    /**
     * Mirror of the descriptor read check, admitting socket output stream classes instead.
     */
    public void checkWrite(FileDescriptor fd) {
	// socket streams may write to their descriptors
	if ((inClassLoader() && !inClass("java.net.SocketOutputStream") && !inClass("java.net.JavaOSSocketOutputStream")) || !fd.valid()) {
	    throw new SecurityException("fd.write");
	} 
    }
    public Object getSecurityContext() {
	// The channel's URL serves as the context object; null when no application loader is found.
	ApplicationClassLoader c = getApplicationClassLoader();
	if (c != null) {
	    return c.getUrl();
	} 
	return null;
    }

    public void checkWrite(String file) {
	// Writes and deletes are both checked against the write root.
	if (inClassLoader()) {
	    checkFileAccess(file, false);
	} 
    }
    public void checkDelete(String file) {
	if (inClassLoader()) {
	    checkFileAccess(file, false);
	} 
    }

    private byte[] StringToIPaddr(String host) {
	byte[] addr = new byte[4];
	String hoststring = host + ".";
	for (int x = 0; x < 4; x++) {
	    int index;
	    String component;
	    if ((index = hoststring.indexOf('.')) != -1) {
		component = hoststring.substring(0, index);
		hoststring = hoststring.substring(index + 1);
		try {
		    int comp = Integer.parseInt(component);
		    if (comp < 0 || comp >= 255) {
			return null;
		    } 
		    addr[x] = (byte) comp;
		} catch (NumberFormatException err) {
		    return null;
		} 
	    } else {
		return null;
	    } 
	} 
	if (hoststring.length() != 0) {
	    return null;
	} 
	return addr;
    }

    /**
     * Lets channel code reach only the host its loader's URL names. A case-insensitive name match
     * passes at once; otherwise both names are resolved and any shared address passes. Every other
     * outcome, including any unexpected exception, ends in the final throw.
     */
    private void checkHost(String host, int port) {
	ApplicationClassLoader c = getApplicationClassLoader();
	if (c == null) {
	    return;
	} 
	String h = c.getUrl().getHost();
	if (h.equalsIgnoreCase(host)) {
	    return;
	} 
	try {
	    Class context[] = getClassContext();
	    if (context != null) {
		// allow nested calls through this security manager
		int count = 0;
		// A plain call already puts checkHost and checkConnect frames on the stack, so reaching
		// four frames of this class needs this manager to be re-entered; the request then passes
		// before any name lookup.
		for (int x = 0; x < context.length; x++) {
		    if (context[x].getName().equals("marimba.castanet.tools.ApplicationSecurityManager")) {
			count++;
		    } 
		    if (count == 4) {
			return;
		    } 
		} 
	    } 
	    InetAddress ihs[] = InetAddress.getAllByName(h);
	    InetAddress io[] = InetAddress.getAllByName(host);
	    for (int x = 0; x < ihs.length; x++) {
		for (int y = 0; y < io.length; y++) {
		    if (ihs[x].equals(io[y])) {
			return;
		    } 
		} 
	    } 
	} catch (UnknownHostException err) { // fall back to comparing numeric addresses
	    // When either name cannot be resolved, literal addresses are used: two numeric strings are
	    // compared byte by byte, and if only one is numeric the other name is resolved and each of
	    // its addresses is compared with it.
	    byte[] a1 = StringToIPaddr(h);
	    byte[] a2 = StringToIPaddr(host);
	    try {
		if ((a1 != null) && (a2 != null)) {
		    if ((a1[0] == a2[0]) && (a1[1] == a2[1]) && (a1[2] == a2[2]) && (a1[3] == a2[3])) {
			return;
		    } 
		} else if (a1 == null) {
		    if (a2 != null) {
			InetAddress ihs[] = InetAddress.getAllByName(h);
			for (int i = 0; i < ihs.length; i++) {
			    byte[] ih = ihs[i].getAddress();
			    if ((ih[0] == a2[0]) && (ih[1] == a2[1]) && (ih[2] == a2[2]) && (ih[3] == a2[3])) {
				return;
			    } 
			} 
		    } 
		} else if (a2 == null) {
		    if (a1 != null) {
			InetAddress io[] = InetAddress.getAllByName(host);
			for (int i = 0; i < io.length; i++) {
			    byte[] ih = io[i].getAddress();
			    if ((a1[0] == ih[0]) && (a1[1] == ih[1]) && (a1[2] == ih[2]) && (a1[3] == ih[3])) {
				return;
			    } 
			} 
		    } 
		} 
	    } catch (UnknownHostException err2) {}
	} catch (Exception ex) {}
	throw new SecurityException("ex.host: " + host + ":" + port); 
    }
    public void checkConnect(String host, int port) {
	if (inClassLoader()) {
	    // Connections made from inside the JDK HTTP client, found deeper than depth 1, skip the
	    // host check.
	    if (classDepth("sun.net.www.http.HttpClient") > 1) {
		return;
	    } 
	    checkHost(host, port);
	} 
    }
    /**
     * This overload has no HTTP client exemption.
     */
    public void checkConnect(String host, int port, Object context) {
	if (inClassLoader()) {
	    checkHost(host, port);
	} 
    }
    /**
     * Channel code may neither listen nor accept; other code is unrestricted.
     */
    public void checkListen(int port) {
	if (inClassLoader()) {
	    throw new SecurityException("ex.listen: " + port);
	} 
    }
    public void checkAccept(String host, int port) {
	if (inClassLoader()) {
	    throw new SecurityException("ex.accept: " + host + ":" + port); 
	} 
    }

    // properties
    public void checkPropertiesAccess() {
	// Reading or replacing the whole property set is refused to channel code.
	if (inClassLoader()) {
	    throw new SecurityException("ex.props");
	} 
    }
    // the properties any applet may read
    final static String readable = " java.version java.vendor java.vendor.url java.class.version os.name os.version os.arch file.separator path.separator line.separator ";
    public void checkPropertyAccess(String key) {
	// Restricted only when the first channel frame is at depth 2; keys missing from the readable
	// list are refused there.
	if (classLoaderDepth() == 2 && readable.indexOf(" " + key + " ") < 0) {
	    throw new SecurityException("ex.prop: " + key);
	} 
    }

    public void checkPropertyAccess(String key, String def) {
	checkPropertyAccess(key);
    }

    public boolean checkTopLevelWindow(Object window) {
	// Records the window in the channel loader's windows list when a loader is found, and allows
	// every window.
	ApplicationClassLoader c = getApplicationClassLoader(); 
	if (c instanceof ApplicationClassLoader) {
	    (c).windows.addElement(window);
	} 
	return true;
    }

    public void checkPackageAccess(String pkg) {
	// Java 17's own class loaders ask too; only the channel loader's
	// asking (URLClassLoader.findSysClass) counts
	ApplicationClassLoader c = getApplicationClassLoader();
	if (c != null && classDepth("marimba.persist.URLClassLoader") == 1) {
	    if (pkg.startsWith("marimba.")) {
		// Strips the eight characters of "marimba.". A gui package raises a warning dialog once
		// per loader, guarded by its warned flag and lock, while castanet. and app. packages are
		// refused.
		String sub = pkg.substring(8);
		if (sub.startsWith("gui")) {
		    synchronized (c) {
			if (!c.warned) {
			    c.warned = true;
			    new WarningDialog("This Bongo channel may not work correctly in all Castanet Environments.", "see http://www.vendor.example/developer/bongo-unbundle.html");
			} 
		    } 
		} else if (sub.startsWith("castanet.")) {
		    throw new SecurityException("ex.pkg: " + pkg);
		} else if (sub.startsWith("app.")) {
		    throw new SecurityException("ex.pkg: " + pkg);
		} 
	    } 
	} 
    }

    /**
     * Package prefixes in which channel code may not define classes. Each key maps to the table
     * itself, so only presence matters.
     */
    final static Hashtable exclude = new Hashtable(10, 1.0f);
    static {
	exclude.put("sun", exclude);
	exclude.put("java.lang", exclude);
	exclude.put("java.io", exclude);
	exclude.put("java.net", exclude);
	exclude.put("java.applet", exclude);
	exclude.put("java.awt", exclude);
	exclude.put("java.util", exclude);
	exclude.put("java.security", exclude);
	exclude.put("marimba.persist", exclude);
	exclude.put("marimba.castanet", exclude);
    }
    public void checkPackageDefinition(String pkg) {
	if (inClassLoader()) {
	    // Looks up each prefix that ends before a dot: for java.util.zip it checks java and then
	    // java.util, which is excluded.
	    int x = pkg.indexOf('.');
	    while (x > 0) {
		if (exclude.get(pkg.substring(0, x)) != null) {
		    throw new SecurityException("ex.def: " + pkg.substring(0, x)); 
		} 
		x = pkg.indexOf('.', x + 1);
	    } 
	} 
    }

    /**
     * Java 17 asks here what the checks above do not cover: the program's
     * own code may do it, channel code may show its windows and use the
     * clipboard as those checks allow.
     */
    public void checkPermission(Permission perm) {
	// A banner request passes the newest window to checkTopLevelWindow, which records it. For
	// every other permission, code with no channel frame passes, and channel code may only ask for
	// the clipboard, which checkSystemClipboardAccess then refuses.
	if (perm instanceof AWTPermission && perm.getName().equals("showWindowWithoutWarningBanner")) {
	    // the window being built is the newest one
	    Window w[] = Window.getWindows();
	    if (w.length > 0 && !checkTopLevelWindow(w[w.length - 1])) {
		throw new SecurityException("ex.window");
	    }
	} else if (inClassLoader()) {
	    if (perm instanceof AWTPermission && perm.getName().equals("accessClipboard")) {
		checkSystemClipboardAccess();
	    } else {
		throw new SecurityException("ex.perm: " + perm);
	    }
	}
    }

    /*
     * Java 17 no longer has these; depth 0 is the check method that asks.
     * The JDK's privileged code acts for itself: the search for channel
     * code stops at AccessController.doPrivileged.
     */
    protected ClassLoader currentClassLoader() {
	// Index 0 is this helper's own class and index 1 the check method, which is depth 0. The first
	// class loaded by a URLClassLoader wins, and reaching AccessController ends the search with
	// null.
	Class context[] = getClassContext();
	for (int x = 1; x < context.length && context[x] != AccessController.class; x++) {
	    if (context[x].getClassLoader() instanceof URLClassLoader) {
		return context[x].getClassLoader();
	    }
	}
	return null;
    }
    /**
     * Same scan, returning x minus one: a channel class calling the check method directly is depth
     * 1, and -1 means none was found.
     */
    protected int classLoaderDepth() {
	Class context[] = getClassContext();
	for (int x = 1; x < context.length && context[x] != AccessController.class; x++) {
	    if (context[x].getClassLoader() instanceof URLClassLoader) {
		return x - 1;
	    }
	}
	return -1;
    }
    protected boolean inClassLoader() {
	return classLoaderDepth() >= 0;
    }
    /**
     * Finds the named class at any depth with no AccessController stop, so inClass also sees
     * frames behind privileged calls.
     */
    protected int classDepth(String name) {
	Class context[] = getClassContext();
	for (int x = 1; x < context.length; x++) {
	    if (context[x].getName().equals(name)) {
		return x - 1;
	    }
	}
	return -1;
    }
    protected boolean inClass(String name) {
	return classDepth(name) >= 0;
    }

    // punted
    public void checkPrintJobAccess() {
	// These checks refuse every caller, channel code or not.
	throw new SecurityException();
    }
    public void checkMemberAccess(Class clazz, int which) {
	throw new SecurityException();
    }
    public void checkSystemClipboardAccess() {
	throw new SecurityException();
    }

    public void checkAwtEventQueueAccess() {
	throw new SecurityException();
    }

    public void checkSecurityAccess(String target) {
	throw new SecurityException();
    }

    public void checkMulticast(InetAddress ia) {
	throw new SecurityException();
    }
    public void checkMulticast(InetAddress ia, byte ttl) {
	throw new SecurityException();
    }
}
