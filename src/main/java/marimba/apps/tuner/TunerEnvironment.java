/*
 * Gives the Castanet client, scheduler and updater one object for the tuner's runtime services. It
 * covers the network, cookie, logging and profile switches, update counts, HTTP proxy, password
 * and user agent, DNS lookups, file hiding and removal, cached images and audio, and opening URLs
 * in a browser. Settings are answered from plain fields, while actions are passed to the platform
 * Desktop, FileSystem and GUI caches. The property set comes in through the constructor; the tuner
 * field is read only when showing a URL on JAVAOS.
 */
package marimba.apps.tuner;

import java.applet.AudioClip;
import java.awt.Image;
import java.awt.Toolkit;
import java.io.File;
import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;

import marimba.castanet.client.CastanetConstants;
import marimba.castanet.client.CastanetEnvironment;
import marimba.castanet.tools.SchedulerEnvironment;
import marimba.castanet.tools.WarningDialog;
import marimba.castanet.util.Props;
import marimba.desktop.Desktop;
import marimba.desktop.FileSystem;
import marimba.gui.AudioCache;
import marimba.gui.ImageCache;
import marimba.gui.Pattern;
import marimba.gui.PlayerPanel;

class TunerEnvironment implements CastanetEnvironment, CastanetConstants, SchedulerEnvironment, marimba.castanet.update.CastanetEnvironment {
    static {
        // Any failure to load the native library is swallowed, so the class still initialises
        // without it.
        try {
            Runtime.getRuntime().loadLibrary("marimba");
        } catch (Throwable t) {
        }
    }

    static final Toolkit tk = Toolkit.getDefaultToolkit();
    static final boolean debug = false;

    TunerFrame  tuner;
    Props tunerProps;

    String proxy, password;

    boolean allowNetwork = true;
    boolean allowCookies = true;
    boolean allowLogging = true;
    boolean allowProfile = true;

    int updateTimes = 5, updateFrequency = 1;

    String HTTPUserAgent;

    TunerEnvironment(Props tunerProps) {
        this.tunerProps = tunerProps;
    }

    /**
     * Returns false without asking the desktop when the allowNetwork switch is off; otherwise the
     * desktop's answer is returned.
     */
    public boolean enableNetwork() { 
        if (allowNetwork) {
            return Desktop.getDesktop().EnableNetwork(null);
        } else {
            return false;
        }
    }
    
    public boolean networkEnabled()  { 
        return allowNetwork;
    }

    public boolean cookiesEnabled()  { 
        return allowCookies;
    }

    public boolean loggingEnabled()  { 
        return allowLogging;
    }

    public boolean profileEnabled()  { 
        return allowProfile;
    }

    public int getUpdateTimes() {
        return updateTimes;
    }

    public int getUpdateFrequency() {
        return updateFrequency;
    }

    /**
     * The same proxy is returned whatever site is asked about.
     */
    public String getHTTPProxy (String site) {
        return proxy;
    }
    
    /**
     * The same password is returned whether or not it is asked for a proxy.
     */
    public String getHTTPPassword (boolean proxy) {
        return password;
    }

    public String getHTTPUserAgent () {
        // Built once and cached as "Tuner/" followed by the version property, so later changes to
        // that property are not seen; a missing property is appended by StringBuffer as "null".
        if (HTTPUserAgent == null) {
            HTTPUserAgent = new StringBuffer("Tuner/").append(tunerProps.getProperty("marimba.tuner.version")).toString();
        }
        return HTTPUserAgent;
    }

    public String getHTTPCookie (String url, String header) {
        return null;
    }
    
    public String DNSLookup (String name) {
        // The network is enabled only when the address cache's fixup returns false; if enabling
        // then fails, no lookup is tried and null is returned.
        if (!AddressCache.fixup(name) && !enableNetwork())
            return null;
        try {
            return InetAddress.getByName(name).getHostAddress();
        }
        catch (UnknownHostException e) {
            // Unresolvable names give null rather than an exception.
            return null;
        }
    }

    public boolean hide(File f) {
        return Desktop.getDesktop().hide(f);
    }

    public boolean rmdir(File f) {
        return FileSystem.remove(f, false);
    }

    public AudioClip getAudioClip(URL url) {
        return url == null ? null : AudioCache.get(url);
    }
    
    public Image getImage(URL url) {
        return url == null ? null : ImageCache.get(url);
    }

    public boolean showDocument(String url, String target) {
        if (url == null)
            return false;
        // On JAVAOS no local browser is used: the user gets a warning dialog owned by the tuner
        // frame, and the caller sees false.
        if (TunerFrame.JAVAOS) {
            new WarningDialog(tuner,
                              "Failed to show this URL in your local browser:",
                              url);
            return false;
        }
        return Desktop.getDesktop().showURL(url);
    }

    public void showStatus (String status) {
        System.out.println("STATUS: "+status);
    }
        
    public void flush (URL url) {
        // Drops entries for the URL from the image, audio and pattern caches; PlayerPanel.flush
        // takes no URL and is called for every flush.
        ImageCache.flush(url);
        AudioCache.flush(url);
        Pattern.flush(url);
        PlayerPanel.flush();
    }
}
