/*
 * Caches audio clips in a static table keyed by each URL's external form, so repeated requests for
 * one URL return the same clip until flush drops it.
 */
package marimba.gui;

import java.applet.Applet;
import java.applet.AudioClip;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Audio clips shared by URL.
 */
public class AudioCache {
    static Hashtable clips = new Hashtable();

    public static synchronized AudioClip get(URL url) {
        String key = url.toExternalForm();
        AudioClip clip = (AudioClip)clips.get(key);
        if (clip == null) {
            clip = Applet.newAudioClip(url);
            // A null clip is not stored, so a later get tries to load it again.
            if (clip != null) {
                clips.put(key, clip);
            }
        }
        return clip;
    }

    /**
     * Drop the clips under a root URL.
     */
    public static synchronized void flush(URL root) {
        String prefix = root.toExternalForm();
        // collected first, since the keys are walked while removing
        Vector v = new Vector();
        for (Enumeration e = clips.keys() ; e.hasMoreElements() ;) {
            String key = (String)e.nextElement();
            // A plain string prefix test on the external forms of root and of each cached URL.
            if (key.startsWith(prefix)) {
                v.addElement(key);
            }
        }
        for (int i = 0 ; i < v.size() ; i++) {
            clips.remove(v.elementAt(i));
        }
    }
}
