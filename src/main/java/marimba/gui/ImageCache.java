/*
 * Keeps one Image per URL string, made by the default Toolkit on first request, so later requests
 * for the same URL share it; flush drops and flushes each entry whose key starts with a root URL's
 * string. Both methods lock the class, so the table is never changed while being walked.
 */
package marimba.gui;

import java.awt.Image;
import java.awt.Toolkit;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Images shared by URL.
 */
public class ImageCache {
    static Hashtable images = new Hashtable();

    public static synchronized Image get(URL url) {
        // Keyed by the external form, so distinct URL objects with the same text share one entry.
        String key = url.toExternalForm();
        Image img = (Image)images.get(key);
        if (img == null) {
            images.put(key, img = Toolkit.getDefaultToolkit().getImage(url));
        }
        return img;
    }

    /**
     * Drop the images under a root URL.
     */
    public static synchronized void flush(URL root) {
        String prefix = root.toExternalForm();
        // collected first, since the keys are walked while removing
        Vector v = new Vector();
        for (Enumeration e = images.keys() ; e.hasMoreElements() ;) {
            String key = (String)e.nextElement();
            if (key.startsWith(prefix)) {
                v.addElement(key);
            }
        }
        for (int i = 0 ; i < v.size() ; i++) {
            ((Image)images.remove(v.elementAt(i))).flush();
        }
    }
}
