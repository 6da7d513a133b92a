import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Event;
import java.awt.Frame;
import java.io.File;
import java.net.URL;

import marimba.gui.PlayerApplet;

/**
 * Plays a presentation in a PlayerApplet. Java 17 has no applet viewer, so this frame does the
 * host's part and no more: it gives the applet its page (the current directory) and its
 * "presentation" parameter, and runs init, start, stop and destroy.
 */
public class AppletHost extends Frame implements AppletStub {
    PlayerApplet applet = new PlayerApplet();
    String presentation;
    URL base;

    AppletHost(String presentation) throws Exception {
        super("PlayerApplet");
        this.presentation = presentation;
        base = new File(".").getCanonicalFile().toURI().toURL();
        applet.setStub(this);
        add("Center", applet);
        applet.init();
        pack();
        show();
        applet.start();
    }

    public boolean handleEvent(Event evt) {
        if (evt.id == Event.WINDOW_DESTROY) {
            applet.stop();
            applet.destroy();
            dispose();
            return true;
        }
        return super.handleEvent(evt);
    }

    public boolean isActive() {
        return true;
    }

    public URL getDocumentBase() {
        return base;
    }

    public URL getCodeBase() {
        return base;
    }

    public String getParameter(String name) {
        return "presentation".equals(name) ? presentation : null;
    }

    public AppletContext getAppletContext() {
        return null;
    }

    public void appletResize(int width, int height) {
    }

    public static void main(String args[]) throws Exception {
        new AppletHost((args.length > 0) ? args[0] : "hello.gui");
    }
}
