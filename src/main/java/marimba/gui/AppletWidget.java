/*
 * Hosts an applet as the AWT component of an AWTWidget and serves as both its stub and its
 * context. newComponent() instantiates the class named by code through the presentation; init(),
 * start(), stop() and destroy() forward the applet life cycle, rethrowing ThreadDeath and printing
 * any other failure. Parameters come from the parameters string parsed as a properties list, plus
 * width, height and code taken from the widget itself; changing code or parameters tears the
 * applet down and builds a new one. Document and code base both resolve to the presentation's base
 * URL.
 */
package marimba.gui;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Component;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.io.IOException;
import java.io.StringBufferInputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

import marimba.persist.PropertyList;
import marimba.util.Environment;
import marimba.util.Props;

/**
 * A widget that hosts an applet in the player.
 *
 */
public class AppletWidget extends AWTWidget implements AppletStub, AppletContext {
    /** This applet's parameters */
    public Properties param = new Props(null, null);

    /** The class name of the applet to instantiate */
    public String code = "java.applet.Applet";

    /** The raw parameters string */
    public String parameters = "";

    public void getProperties(PropertyList p) {
        super.getProperties(p);
        p.setString("code", code, "java.applet.Applet");
        p.setString("parameters", parameters, "");
    }

    public void setProperties(PropertyList p) {
        super.setProperties(p);
        parameters = p.getString("parameters", "");
        code = p.getString("code", "java.applet.Applet");
        // Reparses the raw parameters text in key=value properties format, replacing all earlier
        // entries; e.g. "speed=5" makes getParameter("speed") return "5". getParameter()
        // lowercases the requested name, so only lowercase keys can be found.
        param = new Properties();
        try {
            param.load(new StringBufferInputStream(parameters));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        if ((code != null) && !code.equals(this.code)) {
            this.code = code;
            // A full teardown and rebuild, since the applet's class is fixed when newComponent()
            // instantiates it.
            stop();
            destroy();
            init();
            start();
            repaint();
        }
    }

    public String getParameters() {
        return parameters;
    }

    public void setParameters(String s) {
        if (s == null) {
            s = "";
        }
        if (!parameters.equals(s)) {
            parameters = s;
            param = new Props(null, null);
            try {
                param.load(new StringBufferInputStream(parameters));
            } catch (IOException e) {
                e.printStackTrace();
            }
            // A hidden applet, or none (its class failed to load), is recreated but not started.
            if ((comp == null) || !comp.isVisible()) {
                destroy(); // destroy old applet
                init(); // create new one w/parms
            } else {
                stop();
                destroy(); // destroy old applet
                init(); // create new one w/parms
                start();
            }
        }
    }

    public String getEditor() {
        return "marimba.builder.AppletWidgetEditor";
    }

    public Component newComponent() {
        try {
            // Any failure, including a class that is no Component, yields null, so init() adds
            // nothing and the widget paints an instantiation error while editing.
            return (Component) getPresentation().newInstance(code);
        } catch (Throwable e) {
            e.printStackTrace();
            return null;
        }
    }

    public void init() {
        super.init();
        if (comp instanceof Applet) {
            // Sized before init() so the applet sees its dimensions; the stub is set first so
            // getParameter() and the context work inside the applet's init().
            comp.resize(width, height);
            try {
                Applet applet = (Applet) comp;
                applet.setStub(this);
                applet.init();
                applet.validate();
            } catch (ThreadDeath th) {
                throw th;
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    public void start() {
        super.start();
        if (comp instanceof Applet) {
            comp.resize(width, height);
            try {
                Applet applet = (Applet) comp;
                applet.start();
                applet.validate();
            } catch (ThreadDeath th) {
                throw th;
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    public void stop() {
        if (comp instanceof Applet) {
            try {
                ((Applet) comp).stop();
            } catch (ThreadDeath th) {
                throw th;
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        // The applet is stopped before the superclass hides its component; destroy() likewise ends
        // the applet before the component is removed.
        super.stop();
    }

    public void destroy() {
        if (comp instanceof Applet) {
            try {
                ((Applet) comp).destroy();
            } catch (ThreadDeath th) {
                throw th;
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        super.destroy();
    }

    public void paint(Graphics g) {
        // In edit mode the applet component is never shown, so a frame and label stand in for it;
        // the label is skipped when an editor is attached.
        if (getPlayerPanel().editing()) {
            FontMetrics fm = getFontMetrics(ComponentWidget.msgFont);
            g.drawRect(0, 0, width - 1, height - 1);
            if (editor == null) {
                String msg = null;
                if (comp == null) {
                    msg = "Instantiation Error";
                } else {
                    msg = "Applet: " + code;
                }
                g.setFont(ComponentWidget.msgFont);
                g.drawString(msg, 5, 5 + fm.getAscent());
            }
        }
    }

    /**
     * Applet method.
     */
    public boolean isActive() {
        return (getPlayerPanel() != null) && isShowing();
    }

    /**
     * Applet method.
     */
    public URL getDocumentBase() {
        return getPresentation().getBase();
    }

    /**
     * Applet method.
     */
    public URL getCodeBase() {
        return getPresentation().getBase();
    }

    /**
     * Applet method.
     */
    public String getParameter(String name) {
        // Names are matched case-insensitively; width, height and code always reflect the live
        // widget rather than the parameters text.
        name = name.toLowerCase();
        if ("width".equals(name)) {
            return String.valueOf(width);
        }
        if ("height".equals(name)) {
            return String.valueOf(height);
        }
        if ("code".equals(name)) {
            return code;
        }
        return param.getProperty(name);
    }

    /**
     * Applet method.
     */
    public AppletContext getAppletContext() {
        return this;
    }

    /**
     * Applet method.
     */
    public void appletResize(int width, int height) {
    }

    /**
     * Applet method.
     */
    public AudioClip getAudioClip(URL url) {
        return getAudioClip(url.toExternalForm());
    }

    /**
     * Applet method.
     */
    public Image getImage(URL url) {
        return getImage(url.toExternalForm());
    }

    /**
     * Applet method.
     */
    public Applet getApplet(String name) {
        // Compares the name parameter of every applet in the presentation case-insensitively; null
        // when none matches.
        name = name.toLowerCase();
        for (Enumeration e = getApplets(); e.hasMoreElements();) {
            Applet applet = (Applet) e.nextElement();
            String appName = applet.getParameter("name");
            if ((appName != null) && appName.toLowerCase().equals(name)) {
                return applet;
            }
        }
        return null;
    }

    /**
     * Applet method.
     */
    public Enumeration getApplets() {
        Vector v = new Vector();
        getApplets(getPresentation(), v);
        return v.elements();
    }

    void getApplets(Widget w, Vector v) {
        if ((w instanceof AppletWidget) && (((AppletWidget)w).comp instanceof Applet)) {
            // Walks the whole presentation tree depth-first, including this widget; a widget
            // with no applet (its class failed to load or is no applet) adds none.
            v.addElement(((AppletWidget)w).comp);
        }
        for(int i = 0; i < w.nwidgets; i++)
            getApplets(w.widgets[i], v);
    }

    /**
     * Applet method.
     *
     * Shows the URL via the environment
     */
    public void showDocument(URL url) {
        Environment.showURL(url);
    }

    /**
     * Applet method.
     *
     * Shows the URL via the environment; the target is ignored
     */
    public void showDocument(URL url, String frame) {
        Environment.showURL(url);
    }

    /**
     * Applet method.
     *
     * prints to console
     */
    public void showStatus(String status) {
        // Status text goes to standard error rather than to any visible status line.
        System.err.println(status);
    }

    /**
     * AppletContext methods of later JDKs: applets here keep no streams.
     */
    public void setStream(String key, java.io.InputStream stream) throws IOException {
    }

    public java.io.InputStream getStream(String key) {
        return null;
    }

    public java.util.Iterator getStreamKeys() {
        return new Vector().iterator();
    }
}
