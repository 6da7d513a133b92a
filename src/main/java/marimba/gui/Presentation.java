/*
 * Presentation is the top-level widget of a loaded screen: it holds the base URL and class loader
 * that its child widgets use to resolve images, audio, other URLs and classes. Static
 * getPresentation reads a binary persistent file, sets base and loader on the result, and records
 * failure in the shared static error flag; for a broken local file it swaps in a ".bak" copy and
 * retries. Property get/set pairs round-trip the title, icon, selection colors, cursor and
 * key-resource file. Text surrounded by "@" can be swapped for a value from the key-resource table
 * while the player is not editing. Several setters take effect on screen only when a player panel
 * is showing this presentation inside a Frame.
 */
package marimba.gui;

import java.applet.Applet;
import java.applet.AudioClip;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Event;
import java.awt.Frame;
import java.awt.Image;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Hashtable;

import marimba.io.FastInputStream;
import marimba.io.SyntaxError;
import marimba.persist.BinaryPersistentState;
import marimba.persist.ClassLoaderThreadGroup;
import marimba.persist.Options;
import marimba.persist.PropertyList;
import marimba.persist.URLClassLoader;

public class Presentation extends GroupWidget {
    public boolean saved = false;
    public static boolean error = false;

    /**
     * Both tables are static, so they are shared by every presentation in the process: audioHash
     * caches clips by URL, and baseHash maps lower-cased "~name" prefixes to base URLs.
     */
    static Hashtable audioHash = new Hashtable();
    static Hashtable baseHash = new Hashtable();

    static final Color defaultSelForeground = Color.white;
    static final Color defaultSelBackground = new Color(0x00007c);
    
    /**
     * Maps cursor names used in saved properties to Frame cursor constants; it is filled once in
     * the static block below.
     */
    protected static Options cursorOptions = new Options();

    public URL base;
    public String title;
    public String icon;
    public int defaultCursor;
    public int cursor;
    public boolean resizable = true;
    public Color selForeground;
    public Color selBackground;

    public URLClassLoader loader;
    
    protected String keyResourceFile;
    private StringResources keyResources;
    

    static {
        cursorOptions.add("default", Frame.DEFAULT_CURSOR);
        cursorOptions.add("cross", Frame.CROSSHAIR_CURSOR);
        cursorOptions.add("text", Frame.TEXT_CURSOR);
        cursorOptions.add("wait", Frame.WAIT_CURSOR);
        cursorOptions.add("hand", Frame.HAND_CURSOR);
        cursorOptions.add("move", Frame.MOVE_CURSOR);
    }

    
    /**
     * Starts hidden, with no line mode and the default selection colors; the four inset fields are
     * zeroed so child widgets start at the edge.
     */
    public Presentation() {
        super();
        selForeground = defaultSelForeground;
        selBackground = defaultSelBackground;
        visible = false;
        lineMode = NONE;
        
        // Presentations never have an internal border
        west = 0;
        south = 0;
        east = 0;
        north = 0;
    }

    /**
     * The 400x300 size applies only to presentations built here, not to those loaded from a
     * stream.
     */
    public Presentation(URL url) {
        this();
        setBase(url);
        resize(400, 300);
    }

    /**
     * Each key is written with the same default that setProperties reads back, so the two methods
     * round-trip the same state.
     */
    public void getProperties(PropertyList l) {
        super.getProperties(l);
        l.setBoolean("saved", saved, false);
        l.setBoolean("resizable", resizable, true);
        l.setString("icon", icon, null);
        l.setString("title", title, null);
        l.setColor("selFore", selForeground, defaultSelForeground);
        l.setColor("selBack", selBackground, defaultSelBackground);
        l.setOption("cursor", cursorOptions, defaultCursor, Frame.DEFAULT_CURSOR);
        l.setString("keyResource", keyResourceFile, null);
    }

    public void setProperties(PropertyList l) {
        super.setProperties(l);
        saved = l.getBoolean("saved", false);
        resizable = l.getBoolean("resizable", true);
        icon = l.getString("icon", null);
        title = l.getString("title", null);
        selForeground = l.getColor("selFore", defaultSelForeground);
        selBackground = l.getColor("selBack", defaultSelBackground);
        defaultCursor = l.getOption("cursor", cursorOptions, Frame.DEFAULT_CURSOR);
        // Loading the file name through setKeyResources also builds or clears the string table,
        // rather than storing the name alone.
        setKeyResources(l.getString("keyResource", null));
                
        // Applies the just-loaded defaultCursor to the enclosing Frame, if one is showing this
        // presentation.
        resetCursor();
        
        // Presentations never have an internal border
        west = 0;
        south = 0;
        east = 0;
        north = 0;
    }

    public StringResources getKeyResources() {
    	return keyResources;
    }
    
    /**
     * Null or "" clears both the name and the table. Otherwise the name is kept even when the
     * table fails to load; outside JDK10 a failure prints a warning and leaves the table null,
     * while in the JDK10 branch any exception is not caught here.
     */
    public void setKeyResources(String keyResourceFile) {
    	if ((keyResourceFile == null) || (keyResourceFile.length() == 0)) {
    		keyResources = null;
    		this.keyResourceFile = null;
    	} else {
    		this.keyResourceFile = keyResourceFile;
    		
    		if (!WidgetConstants.JDK10) {
	    		try {
	    			keyResources = new StringResources(keyResourceFile);
	    		} catch (Exception e) {
	    			System.err.println("warning: " + e.getMessage());
	    			keyResources = null;
	    		}
	            
    		} else {
    			keyResources = new StringResources(keyResourceFile);
    		}
    	}    			    		
    }

    /**
     * With no player panel the key is returned as given, since editing mode can't be known.
     */
    public String findResourceKey(String k) {
    	PlayerPanel panel = getPlayerPanel();
    	
    	if (panel != null)
    		return findResourceKey(k, panel.editing());
    	else
    		return k;
    }
    
    public String findResourceKey(String k, boolean editing) {
    	if (editing || !isKey(k))
    		return k;
    	else {
            if (keyResources != null) {
        		String key = k.substring(k.indexOf("@") + 1, k.lastIndexOf("@"));
        		String value = keyResources.getString(key);
    			
        		if (value != null)
        			return value;
            }

    		return k;           	
    	}
    }

    public boolean isKey(String k) {
    	if ((k != null) && (k.length() > 2) && k.startsWith("@") && 
    			k.endsWith("@"))
    		return true;
    	else
    		return false;
    }
    
    public void setSelForeground(Color c) {
        selForeground = c;
    }

    public void setSelBackground(Color c) {
        selBackground = c;
    }

    public void setSelColors(Color fg, Color bg) {
        setSelForeground(fg);
        setSelBackground(bg);
    }

    public Color getSelForeground() {
        return selForeground;
    }

    public Color getSelBackground() {
        return selBackground;
    }
    
    /**
     * Only acts when the player panel is currently showing this presentation; w must be a
     * Presentation or the cast fails.
     */
    public void replace(Widget w) {
        PlayerPanel p = getPlayerPanel();
        if ((p != null) && p.presentation == this)
            p.replacePresentation((Presentation)w);
    }

    public Presentation getPresentation() {
        return this;
    }

    public URLClassLoader getURLClassLoader() {
        return loader;
    }
    
    public URL getBase() {
        return base;
    }

    /**
     * Builds a loader for url whose parent is the current thread group's loader; if that fails
     * nothing changes, leaving base and loader as they were.
     */
    public void setBase(URL url) {
        try {
            URLClassLoader cl = ClassLoaderThreadGroup.getCurrentURLClassLoader();
            setBase(url, new URLClassLoader(cl, url));
        } catch (Throwable e) {}
    }

    public void setBase(URL url, URLClassLoader cl) {
        base = url;
        loader = cl;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Null and unchanged titles are ignored. The Frame title changes only when the panel shows
     * this presentation and the panel's direct parent is a Frame.
     */
    public void setTitle(String s) {
        if ((s != null) && !s.equals(title)) {
            title = s;
            PlayerPanel panel = getPlayerPanel();
            if ((panel != null) && (panel.getPresentation() == this)) {
                Container parent = panel.getParent();
                if (parent instanceof Frame) {
                    ((Frame)parent).setTitle(title);
                }
            }            
        }
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }
    
    /**
     * Returns a clone, so callers can't change the shared static table.
     */
    public static Options getCursorOptions() {
        return (Options)cursorOptions.clone();
    }

    public int getDefaultCursor() {
        return defaultCursor;
    }

    public void setDefaultCursor(int c) {
        defaultCursor = c;
    }
    
    public int getCursor() {
        return cursor;
    }

    /**
     * The field is always updated; the Frame cursor changes only for the first Frame found walking
     * up the parents of the player panel, and with no panel the loop does nothing.
     */
    public void setCursor(int c) {
        cursor = c;
        for (Component comp = getPlayerPanel(); comp != null; comp = comp.getParent()) {
            if (comp instanceof Frame) {
                ((Frame)comp).setCursor(c);
                return;
            }
        }
    }
    
    public void resetCursor() {
        setCursor(defaultCursor);
    }
    
    public boolean isResizable() {
        return resizable;
    }

    public void setResizable(boolean b) {
        resizable = b;
    }

    /**
     * Names are lower-cased so lookups in getURL are not case-sensitive; a null url is ignored.
     */
    public static void addBase(String name, URL url) {
        if (url != null)
            baseHash.put(name.toLowerCase(), url);
    }

    public static void addBase(String name, String urlString) {
        if (urlString != null) {
            try {
                addBase(name, new URL(urlString));
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Resolves three forms. "~/img/a.gif" becomes a file URL under the user.dir property, with "/"
     * turned into the platform separator. "~lib/a.gif" looks up base "lib" in baseHash, else the
     * system property "marimba.lib", which is cached through addBase on first use. Anything else,
     * including "~" with no "/" or an unknown name, resolves against base. A malformed result
     * prints a trace and returns null.
     */
    public static URL getURL(URL base, String urlString) {
        try {
            if (urlString.startsWith("~/")) {
                return new URL("file:" + System.getProperty("user.dir") +
                               urlString.substring(1).replace('/', File.separatorChar));
            } else if (urlString.startsWith("~")) {                
                int i = urlString.indexOf('/');
                if (i > 0) {
                    String name = urlString.substring(1, i).toLowerCase();
                    URL dbase = (URL)baseHash.get(name);
                    if (dbase != null) {
                        return new URL(dbase, urlString.substring(i+1));
                    } else {
                        String prop = System.getProperty("marimba." + name);
                        if (prop != null) {
                            dbase = new URL(prop);
                            addBase(name, dbase);
                            return new URL(dbase, urlString.substring(i+1));
                        }
                    }
                }
            }
            return new URL(base, urlString);
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return null;
        }
    }

    public URL getURL(String urlString) {
        return getURL(base, urlString);
    }
    
    public Image getImage(String urlString) {
        URL url = getURL(base, urlString);
        // ImageCache is only consulted for a URL that resolved; a bad string gives null.
        return (url == null) ? null : ImageCache.get(url);
    }

    public AudioClip getAudioClip(String urlString) {
        return getAudioClipAt(getURL(base, urlString));
    }

    /**
     * Clips are cached per URL. If the applet context is not an Applet, or there is no player,
     * nothing is cached, so the next call tries again.
     */
    public AudioClip getAudioClipAt(URL url) {
        if (url == null) {
            return null;
        }
        AudioClip clip = (AudioClip)audioHash.get(url);
        if (clip == null) {
            try {
                // Applet.newAudioClip needs no applet context; if it throws, the player's applet
                // context is tried instead.
                audioHash.put(url, clip = Applet.newAudioClip(url));
            } catch (Throwable t) {
                if ((getPlayerPanel() != null) && (getPlayerPanel().getContext() instanceof Applet)) {
                    audioHash.put(url, clip = ((Applet)getPlayerPanel().getContext()).getAudioClip(url));
                }
            }
        }
        return clip;
    }

    public Widget findWidget(String name) {
        Widget w = super.findWidget(name);
        // Lets child widgets reach the presentation itself by the name "presentation" when no
        // child has that name.
        return ((w == null) && (name.equals("presentation"))) ? this : w;
    }

    /**
     * The presentation's loader is tried first so classes found at its base URL win; ThreadDeath
     * is rethrown, any other failure is ignored and the system Class.forName is used.
     */
    public synchronized Object newInstance(String name) throws ClassNotFoundException, IllegalAccessException, InstantiationException {
        Class c = null;
        try {
            if (loader != null) {
                c = loader.loadPersistentClass(name);
            }
        } catch (ThreadDeath death) {
            throw death;
        }
        catch (Throwable t) {}
        if (c == null) {
            c = Class.forName(name);
        }
        return c.newInstance();
    }

    public static synchronized Presentation getPresentation(URL url) {
        // The flag is reset first, so after a call it reflects only this load; the method is
        // synchronized so concurrent loads don't overwrite each other's result.
        error = false;

        try {
            FastInputStream in = new FastInputStream(url.openStream());
            try {
                BinaryPersistentState st = new BinaryPersistentState();
                try {
                    // use a temporary class loader
                    URLClassLoader cl = st.getClassLoader();
                    // A temporary loader based at url is used while the object graph is read; if
                    // it can't be set up, the state's existing loader is kept.
                    st.setClassLoader(new URLClassLoader(cl, url));
                } catch (ThreadDeath death) {
                    throw death;
                }
                catch (Throwable t) {}
                Presentation presentation = (Presentation)st.loadObject(in);
                presentation.base = url;
                try {
                    // use the real class loader
                    presentation.loader = st.getClassLoader();
                } catch (Throwable t) {}
                // A load can succeed yet report errors: st.error carries them to the static flag.
                error = st.error;
                return presentation;
            } finally {
                in.close();
            }
        } catch (SyntaxError e) {
            error = true;
            e.printStackTrace();
        } catch (IOException e) {
            error = true;
            e.printStackTrace();
        }

        // Error loading the presentation!
        //
        // See if this is a local file; and if so scan for .bak for a previously
        // saved copy of the presentation.
        //
        if (!"file".equals(url.getProtocol())) {
            return null;
        }
        String filename = url.getFile();
        File bakfile = new File(filename + ".bak");
        if (!bakfile.exists()) {
            return null;
        }
        // we found a .bak file; swap the files and try again.
        File presfile = new File(filename);
        File junkfile = new File(filename + ".junk");
        // Order matters: the old ".junk" is cleared, the bad file moved to ".junk", then ".bak"
        // moved into place, so the bad copy is kept rather than lost.
        junkfile.delete();
        if (!presfile.renameTo(junkfile)) {
            // can't even rename the presentation file!
            return null;
        }
        if (!bakfile.renameTo(presfile)) {
            // put the original presentation file back
            junkfile.renameTo(presfile);
            return null;
        }
        // The retry ends the recovery: the ".bak" file has been renamed away, so a second failure
        // finds none and returns null.
        return getPresentation(url);
    }

    public static Presentation getPresentation(String path) {
        try {
            // Separator characters are turned into "/" so a Windows path such as "C:\a\b.pres"
            // becomes "file:C:/a/b.pres".
            return getPresentation(new URL("file:" + path.replace(File.separatorChar, '/')));
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return null;
        }
    }

    public void paramString(StringBuffer sb) {
        super.paramString(sb);
        if (base != null) {
            sb.append(",base=");
            sb.append(base.toExternalForm());
        }
        if (title != null) {
            sb.append(",title=");
            sb.append(title);
        }
        if (icon != null) {
            sb.append(",icon=");
            sb.append(icon);
        }
        if (resizable) {
            sb.append(",resizable");
        }
    }

    public boolean handleEvent(Event e) {
        return super.handleEvent(e);
    }
}
