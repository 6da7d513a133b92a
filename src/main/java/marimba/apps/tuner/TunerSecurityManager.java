/*
 * Restricts applications run by the tuner, on top of the Castanet application security manager.
 * Two tuner properties switch on drive reads and printing. AWT event queue, security and multicast
 * checks always throw, and member access is limited to public members. file: URLs are refused to
 * loaded code and application threads, and desktop methods are refused to code in a class loader.
 */
package marimba.apps.tuner;

import java.net.InetAddress;

import marimba.castanet.client.CastanetEnvironment;
import marimba.castanet.tools.ApplicationSecurityManager;
import marimba.castanet.tools.ApplicationThreadGroup;
import marimba.castanet.util.Props;
import marimba.desktop.Desktop;
import marimba.desktop.DesktopSecurity;

final class TunerSecurityManager extends ApplicationSecurityManager
                                 implements DesktopSecurity {

    private Props props;

    /**
     * Logical drive names, fetched from the desktop on first use and then kept for the life of the
     * manager.
     */
    private String[] drives;

    TunerSecurityManager(CastanetEnvironment env, Props props) {
        super(env);
        this.props = props;
    }

    protected boolean checkCDROMAccess(String path) {
        /* Check if CDROM access is allowed. If not allowed, flatly deny
         * access to any drive.
         */
        if (!"true".equals(props.getProperty("marimba.options.readCDROMOption", "false")))
            return false;
        // Reached only when the option is exactly "true"; after that, only drives whose type code
        // is 2 can match.
        Desktop desktop = Desktop.getDesktop();
        if (drives == null)
            drives = desktop.getLogicalDrives();
        if (drives == null)
            return false;
        else
            for (int i = 0; i < drives.length; i++) {
                String drive = drives[i];
                // Drops the last character of the drive name, e.g. "D:\" gives "D:"; the path
                // matches that root either as given or lowercased.
                String root = drive.substring(0, drive.length() - 1);
                if (2 == desktop.getDriveType(drives[i])) {
                    if (path.startsWith(root)
                     || path.startsWith(root.toLowerCase()))
                        return true;
                }
            }
        return false;
    }

    /**
     * Clipboard access is always permitted.
     */
    public void checkSystemClipboardAccess() {}

    public void checkMemberAccess(Class clazz, int which) {
        // Any other member kind, such as DECLARED, is refused.
        if (which != java.lang.reflect.Member.PUBLIC)
            throw new SecurityException("Illegal member access");
    }

    public void checkPrintJobAccess() {
        if (!"true".equals(props.getProperty("marimba.options.allowPrinting", "false")))
            throw new SecurityException();
    }

    public void checkAwtEventQueueAccess() {
        throw new SecurityException();
    }

    public void checkSecurityAccess(String perm) {
        throw new SecurityException();
    }

    public void checkMulticast(InetAddress inetaddress) {
        throw new SecurityException();
    }

    /**
     * The test ignores case and surrounding spaces, so " FILE:/x" is refused too; other threads,
     * outside a class loader, may use any URL.
     */
    public void checkURL(String url) {
        /* Deny file: URLs requested from loaded classes or application threads.
         */
        if (inClassLoader() ||
          (Thread.currentThread().getThreadGroup() instanceof ApplicationThreadGroup))
            if (url.trim().toLowerCase().startsWith("file:"))
                throw new SecurityException("Invalid URL: " + url);
    }

    /**
     * @exception  SecurityException if called from a class loader
     */
    public void checkDesktopMethod() {
        if (inClassLoader())
            throw new SecurityException("Desktop access exception");
    }
}
