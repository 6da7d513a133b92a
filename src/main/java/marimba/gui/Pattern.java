package marimba.gui;

import java.awt.Color;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.ImageObserver;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import marimba.util.ThreadUtil;

/**
 * Images used to fill large areas are wasteful because they force
 * images to be repeatedly resampled at runtime.  Instead, we
 * generate larger images by replicating the main image in as compact
 * a fashion as possible which is still efficient.<p>
 *
 * The width of the generated images has to be a multiple of the
 * width of the source image for clipping and repeated invocations of
 * Graphics.copyArea to work.  The height has to satisfy the same
 * condition.
 **/
public
class Pattern
    implements ImageObserver, Runnable
{
    /**
     * Cache of Pattern objects, keyed by color and URL.
     **/
    static Hashtable patHash = new Hashtable();

    /**
     * Minimum pattern width.
     **/
    static final int PATWIDTH = 300;

    /**
     * Minimum pattern height.
     **/
    static final int PATHEIGHT = 200;

    /**
     * A Component creates offscreen images only once it has a peer. This hidden frame gets one
     * through addNotify when the class loads, and all patterns share it.
     */
    static final Frame frm;

    static {
        frm = new Frame();
        frm.addNotify();
    }

    /**
     * Fill color.
     **/
    Color col;

    /**
     * Image URL.
     **/
    URL url;

    /**
     * Pattern image, possibly null.
     **/
    Image patImg;

    /**
     * Pattern width.
     **/
    int patWidth;

    /**
     * Pattern height.
     **/
    int patHeight;

    /**
     * Initialized?
     **/
    boolean initialized;

    /**
     * Complete?
     **/
    boolean done;

    /**
     * Observers.
     **/
    Vector observers;

    /**
     * Package-private; use getPattern() to obtain shared instances.
     **/
    Pattern(Color col, URL url)
    {
        this.col = col;
        this.url = url;
    }

    /**
     * Initialize pattern.
     **/
    void init() {
        initialized = true;
        Image img = ImageCache.get(url);
        // prepareImage returns true only when the image is already loaded. Otherwise imageUpdate
        // calls initPattern once all bits arrive.
        if (Toolkit.getDefaultToolkit().prepareImage(img, -1, -1, this)) {
            initPattern(img);
        }
    }

    /**
     * Initialize pattern.
     **/
    synchronized void initPattern(Image img) {
        int width = img.getWidth(this);
        int height = img.getHeight(this);

        // The size is not known yet; imageUpdate calls back again later.
        if (width < 0 || height < 0) {
            return;
        }

        // The background is filled with col only when the pattern image is first made. Later calls
        // draw over the same image.
        if (patImg == null) {
            // width is multiple of image width and at least PATWIDTH
            patWidth = ((PATWIDTH + width - 1) / width) * width;

            // height is multiple of image height and at least PATHEIGHT
            patHeight = ((PATHEIGHT + height - 1) / height) * height;

            // Sizes are rounded up to whole tiles. A 64x48 image gives 320x240, since (300+63)/64
            // is 5 and (200+47)/48 is 5.
            patImg = frm.createImage(patWidth, patHeight);
            Graphics g = patImg.getGraphics();
            try {
                g.setColor(col);
                g.fillRect(0, 0, patWidth, patHeight);
            } finally {
                g.dispose();
            }
        }

        Graphics g = patImg.getGraphics();
        try {
            // done is false while the image is incomplete. The later ALLBITS update then repeats
            // this drawing.
            done = g.drawImage(img, 0, 0, this);

            int len;

            // Each pass copies the filled span onto the next one, doubling it. With width 64 and
            // patWidth 320, copies land at 64, 128 and 256, and the last is clipped at the image
            // edge. The seams line up only because patWidth is a multiple of width.
            for (len = width; len < patWidth; len += len) {
                g.copyArea(0, 0, len, height, len, 0);
            }
            for (len = height; len < patHeight; len += len) {
                g.copyArea(0, 0, patWidth, len, 0, len);
            }
        } finally {
            g.dispose();
        }
        if (done) {
            notifyAll();
            if (observers != null) {
                // Observers are notified on a separate thread. run clears the list afterwards, so
                // each observer is notified once.
                ThreadUtil.forkSystem("Pattern Notification", this);
            }
        }
    }

    public void run() {
        int size = observers.size();
        for (int i = 0; i < size; i++) {
            ImageObserver o = (ImageObserver) observers.elementAt(i);

            o.imageUpdate(patImg, ImageObserver.ALLBITS,
                          0, 0, patWidth, patHeight);
        }
        observers = null;
    }

    /**
     * Image observer interface.
     **/
    public synchronized boolean imageUpdate(Image img, int infoFlags,
                                            int x, int y, int w, int h) {
        // Once the image is complete, build the pattern.
        if ((infoFlags & ImageObserver.ALLBITS) != 0) {
            initPattern(img);
            return false;
        } else if ((infoFlags & ImageObserver.ERROR) != 0) {
            // On error, done is set so waitFor returns. patImg may stay null, and fillRect then
            // paints solid col.
            done = true;
            notifyAll();
            return false;
        }
        return true;
    }

    /**
     * Fill a rectangle with the pattern represented by this object.
     **/
    public void fillRect(Graphics g, int boundrect_x, int boundrect_y,
                         int boundrect_w, int boundrect_h,
                         ImageObserver observer) {
        fillRect(g,
                 boundrect_x, boundrect_y, boundrect_w, boundrect_h, // bound rect
                 boundrect_x, boundrect_y, boundrect_w, boundrect_h, // fill rect
                 observer);
    }

    /**
     * Fill a rectangle with the pattern represented by this object.
     **/
    public synchronized void fillRect(Graphics g,
                                      int boundrect_x, int boundrect_y,
                                      int boundrect_w, int boundrect_h,
                                      int fillrect_x, int fillrect_y,
                                      int fillrect_w, int fillrect_h,
                                      ImageObserver observer) {
        // Clip the rectangle if necessary.
        int x = fillrect_x;
        int y = fillrect_y;
        int w = fillrect_w;
        int h = fillrect_h;

        // Clips the fill rectangle to the bound rectangle. A width of zero or less returns early,
        // but a zero height goes on and paints nothing.
        if (x < boundrect_x) {
            w -= boundrect_x - x;
            x = boundrect_x;
        }
        if (x + w > boundrect_x + boundrect_w) {
            w = boundrect_x + boundrect_w - x;
        }
        if (w <= 0) {
            return;
        }
        if (y < boundrect_y) {
            h -= boundrect_y - y;
            y = boundrect_y;
        }
        if (y + h > boundrect_y + boundrect_h) {
            h = boundrect_y + boundrect_h - y;
        }
        if (h < 0) {        // h == 0 is okay: 0 pixels will be painted.
            return;
        }

        // If this pattern has not been initialized, do it.
        if (!initialized) {
            init();
        }

        if (patImg == null) {
            // If no image available, fill a solid color.
            g.setColor(col);
            g.fillRect(x, y, w, h);
        } else {
            // Fill it using drawImage.
            Graphics g2 = g.create(x, y, w, h);

            try {
                // Start at a predetermined offset within the pattern
                // so that patterns line up on scroll-able component
                // regardless of where they're drawn.
                int xPatStart = boundrect_x +
                    ((x - boundrect_x) / patWidth) * patWidth;
                int yPatStart = boundrect_y +
                    ((y - boundrect_y) / patHeight) * patHeight;

                // Offsets relative to the created graphics.
                x = xPatStart - x;
                y = yPatStart - y;

                // Now draw.
                for (; y < h; y += patHeight) {
                    for (int xx = x; xx < w; xx += patWidth) {
                        g2.drawImage(patImg, xx, y, null);
                    }
                }
            } finally {
                g2.dispose();
            }
        }

        // If the image is not complete, but we have an observer, note it.
        if (observer != null && !done) {
            // Observers are recorded only while the image is incomplete, and each one only once.
            if (observers == null) {
                observers = new Vector();
                observers.addElement(observer);
            } else if (observers.indexOf(observer) < 0) {
                observers.addElement(observer);
            }
        }
    }

    /**
     * Wait for initialization to complete.
     **/
    public synchronized void waitFor() {
        if (!initialized) {
            init();
        }
        // An interrupt ends the wait, possibly before done is set, and stays set for the caller.
        try {
            while (!done) {
                wait();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * For Hashtable.
     **/
    public int hashCode() {
        // col and url must both be non-null.
        return col.hashCode() ^ url.hashCode();
    }

    /**
     * For Hashtable.
     **/
    public boolean equals(Object o) {
        if (o instanceof Pattern) {
            Pattern dp = (Pattern) o;

            return col.equals(dp.col) && url.equals(dp.url);
        } else {
            return false;
        }
    }

    /**
     * For debugging.
     **/
    public String toString() {
        StringBuffer sb = new StringBuffer(getClass().getName());
        sb.append("[url=");
        sb.append(url.toExternalForm());
        sb.append(',');
        sb.append(patWidth);
        sb.append('x');
        sb.append(patHeight);
        if (done) {
            sb.append(",done");
        }
        sb.append(']');
        return sb.toString();
    }

    /**
     * Get the Pattern with a given color and URL.
     **/
    public static synchronized Pattern getPattern(Color col, URL url) {
        // A throwaway instance serves as the lookup key, so an equal color and URL always return
        // the first cached instance.
        Pattern dp = new Pattern(col, url);
        Pattern dp2 = (Pattern) patHash.get(dp);

        if (dp2 != null) {
            return dp2;
        } else {
            patHash.put(dp, dp);
            return dp;
        }
    }

    /**
     * Returns true when the second URL's file starts with the first URL's file and the protocol,
     * host and port all match. flush passes the root as the first argument.
     */
    static boolean prefixURL(URL prefix, URL url) {
        if (!prefix.getProtocol().equals(url.getProtocol())
            || !prefix.getHost().equals(url.getHost())
            || prefix.getPort() != url.getPort()) {
            return false;
        }

        return url.getFile().startsWith(prefix.getFile());
    }

    /**
     * Flush all patterns in the cache that use a URL rooted at
     * a given root.
     **/
    public static synchronized void flush(URL root) {
        // Matching patterns are collected first and removed only after the key enumeration ends.
        Vector v = null;
        Enumeration e = patHash.keys();

        while (e.hasMoreElements()) {
            Pattern dp = (Pattern) e.nextElement();

            if (prefixURL(root, dp.url)) {
                if (v == null) {
                    v = new Vector();
                }
                v.addElement(dp);
            }
        }

        if (v != null) {
            e = v.elements();
            while (e.hasMoreElements()) {
                patHash.remove(e.nextElement());
            }
        }
    }
}
