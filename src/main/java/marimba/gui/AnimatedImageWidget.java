/*
 * Animates a numbered sequence of images, or one still image, optionally sliding it across the
 * widget with wrap-around. init() builds the image array from src and the frame range, and start()
 * asks the toolkit to prepare every image with this widget as observer. The timer inherited from
 * AnimatedWidget calls advance(), which steps the frame index and moves the drawing offset.
 * imageUpdate() repaints when the image now on screen finishes loading. Changing the source or the
 * frame range rebuilds the array through init().
 */
package marimba.gui;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.ImageObserver;

import marimba.persist.PropertyList;

/**
 * A widget for displaying an image animation.
 *
 */
public class AnimatedImageWidget extends AnimatedWidget {
    /** The starting image frame */
    public int startframe = 1;

    /** The ending image frame */
    public int endframe = 8;

    /** The x location of the next image */
    public float imgx;

    /** The y location of the next image */
    public float imgy;

    /** The image source */
    public String src = "~builder/jon";

    /** The x delta */
    public int dx;

    /** The y delta */
    public int dy;

    /** If true, images are preloaded */
    public boolean preload;

    /** The image buffer */
    Image imgs[];

    /**
     * Creates a new animation in the player.
     */
    public AnimatedImageWidget() {
        this("~builder/jon", 7, 1, 8);
    }

    /**
     * Creates a new animation in the player.
     * @param src The image source
     * @param fps The number of frames per second
     * @param startframe The starting frame
     * @param endframe The ending frame
     */
    public AnimatedImageWidget(String src, int fps, int startframe, int endframe) {
        this.src = src;
        this.fps = fps;
        this.startframe = startframe;
        this.endframe = endframe;
    }

    public void getProperties(PropertyList p) {
        super.getProperties(p);
        p.setBoolean("preload", preload, false);
        p.setInteger("dx", dx, 0);
        p.setInteger("dy", dy, 0);
        p.setInteger("startframe", startframe, 1);
        // The persisted default endframe is 0, so a stored widget with startframe 1 and no
        // endframe has startframe > endframe and init() leaves the array as it was.
        p.setInteger("endframe", endframe, 0);
        p.setURL("src", src, null);
    }

    public void setProperties(PropertyList p) {
        super.setProperties(p);
        preload = p.getBoolean("preload", false);
        dx = p.getInteger("dx", 0);
        dy = p.getInteger("dy", 0);
        startframe = p.getInteger("startframe", 1);
        endframe = p.getInteger("endframe", 0);
        src = p.getURL("src", null);
        // Resets the slide offset so a reloaded widget starts drawing at its top-left corner.
        imgy = 0;
        imgx = 0;
    }

    public Dimension getPreferredSize() {
        return new Dimension(75, 75);
    }

    public int getStartframe() {
        return startframe;
    }

    public void setStartframe(int f) {
        if (startframe != f) {
            startframe = f;
            init();
        }
    }

    public int getEndframe() {
        return endframe;
    }

    public void setEndframe(int f) {
        if (endframe != f) {
            endframe = f;
            init();
        }
    }

    public String getSource() {
        return src;
    }

    public void setSource(String s) {
        if ((s != null) && !s.equals(src)) {
            src = s;
            init();
        }
    }

    public void init() {
        // A frame range of 0..0 means a single still image at src itself rather than a numbered
        // sequence.
        if ((startframe == 0) && (endframe == 0)) {
            imgs = new Image[1];
            imgs[0] = getImage(src);
        } else if (startframe <= endframe) {
            Toolkit tk = Toolkit.getDefaultToolkit();
            // Frames are src/T<n>.gif for n from startframe to endframe inclusive; e.g. 1..8 gives
            // eight entries, T1.gif to T8.gif.
            int len = endframe - startframe + 1;
            imgs = new Image[len];
            for (int i = 0; i < len; i++) {
                imgs[i] = getImage(src + "/T" + (startframe + i) + ".gif");
                // With preload set, loading begins here instead of waiting for start().
                if (preload) {
                    tk.prepareImage(imgs[i], -1, -1, this);
                }
            }
        }
    }

    public void start() {
        super.start();
        if ((src != null) && (imgs != null)) {
            Toolkit tk = Toolkit.getDefaultToolkit();
            for (int i = 0; i < imgs.length; i++) {
                tk.prepareImage(imgs[i], -1, -1, this);
            }
        }
    }

    public int getDx() {
        return dx;
    }

    public void setDx(int d) {
        dx = d;
    }

    public int getDy() {
        return dy;
    }

    public void setDy(int d) {
        dy = d;
    }

    public void setDirection(int dx, int dy) {
        this.dx = dx;
        this.dy = dy;
    }

    public void advance() {
        if (null != imgs) {
            // Wraps the frame index to 0 after the last image; e.g. with 8 images frame goes 6, 7,
            // 0.
            frame = ((frame + 1) < imgs.length) ? (frame + 1) : 0;
            if (dx != 0) {
                // dx is pixels per second, so each tick moves dx/fps pixels; e.g. dx 20 at 10 fps
                // moves 2 pixels. Once the image has fully left one side it is shifted by width
                // plus image width to reappear just beyond the other.
                imgx += ((float) dx) / fps;
                // The first image's width stands for every frame; while it is not yet known
                // getWidth() is not positive and wrap-around is skipped.
                int w = imgs[0].getWidth(null);
                if (w > 0) {
                    if ((imgx + w) < 0) {
                        imgx += (width + w);
                    } else if (imgx > width) {
                        imgx -= (width + w);
                    }
                }
            }
            if (dy != 0) {
                imgy += ((float) dy) / fps;
                int h = imgs[0].getHeight(null);
                if (h > 0) {
                    if ((imgy + h) < 0) {
                        imgy += (height + h);
                    } else if (imgy > height) {
                        imgy -= (height + h);
                    }
                }
            }
            repaint();
        }
    }

    public boolean imageUpdate(Image img, int flags, int x, int y, int width, int height) {
        // Returning false once all bits or an error arrive tells the toolkit to stop sending
        // updates for that image; only the image currently on screen causes a repaint.
        if ((flags & ImageObserver.ALLBITS) != 0) {
            if ((imgs != null) && ((imgs.length > 0) && (imgs[(frame % imgs.length)] == img))) {
                repaint();
            }
            return false;
        }
        if ((flags & ImageObserver.ERROR) != 0) {
            return false;
        }
        return true;
    }

    public synchronized void paint(Graphics g) {
        if ((null != imgs) && (imgs.length > 0)) {
            // When fps is 0 or below no timer repaints, so this widget is passed as observer to
            // hear when the image finishes; with a running timer each tick repaints.
            g.drawImage(imgs[(frame % imgs.length)], (int) imgx, (int) imgy, (fps > 0) ? null : this);
        }
    }
}
