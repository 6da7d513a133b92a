package marimba.gui;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Toolkit;

/**
 * Backing store management.
 *
 */
public final class BackingStore {
    /** The default toolkit */
    static Toolkit tk = Toolkit.getDefaultToolkit();

    /** The Component being backed */
    Component owner;

    /** The width of the image */
    int width = 1;

    /** The height of the image */
    int height = 1;

    /** The offscreen image */
    Image img;

    /** The list of rectangles which have been allocated to widgets */
    RectList rects = new RectList();

    void clearArea(int x, int y, int w, int h) {
        for (int i = rects.nrects; --i >= 0;){
            // Any overlapping rectangle is dropped whole, not trimmed.
            if (rects.rects[i].intersects(x, y, w, h)) {
                rects.delete(i);
            }
        }
    }

    void addArea(Widget widget, int x, int y, int w, int h) {
        // Overlapping older entries are invalidated before the new area is recorded.
        clearArea(x, y, w, h);
        rects.add(new Rect(widget, x, y, w, h));
    }

    boolean validArea(Widget widget, int x, int y, int w, int h) {
        // An area reaching outside the current image is never valid.
        if ((x < 0) || (y < 0) || ((x + w) > width) || ((y + h) > height)) {
            return false;
        }
        for (int i = rects.nrects; --i >= 0;){
            Rect r = rects.rects[i];
            // Both the widget and the exact bounds must match. The same widget shifted by one
            // pixel is invalid.
            if ((r.w == widget) && (r.x == x) && (r.y == y) && (r.width == w) && (r.height == h)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Get an offscreen Graphics context for painting backing store. The
     * area that will be painted should be cleared and added to the
     * rectangle list with the <code>addArea</code> method.
     */
    public synchronized Graphics getGraphics(Component owner) {
        this.owner = owner;
        Dimension size = owner.size();
        // The image only grows. For example, owner sizes 200x100 then 150x300 give a 200x300
        // image.
        if ((img == null) || (width < size.width) || (height < size.height)) {
            img = null;
            width = Math.max(width, size.width);
            height = Math.max(height, size.height);
            try {
                img = owner.createImage(width, height);
            } catch (OutOfMemoryError e) {
                // When memory runs out, img stays null and painting goes straight to the screen.
                return owner.getGraphics();
            }
        }
        return (img == null) ? owner.getGraphics() : img.getGraphics();
    }

    /**
     * Paints this backing store's image to the specified graphics object.
     */
    public synchronized void paint(Graphics g) {
        if (img != null) {
            g.drawImage(img, 0, 0, null);
        }
        tk.sync();
    }

    public String toString() {
        return getClass().getName() + "[" + width + "x" + height + ((img != null) ? ",allocated]" : ",free]");
    }

    /**
     * Flush any backing stores allocated by this BackingStore
     */
    public synchronized void flush() {
        // Resetting to 1x1 makes the next getGraphics allocate an image at the owner's size.
        width = 1;
        height = 1;
        img = null;
        rects.clear();
    }
}
