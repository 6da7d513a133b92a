/*
 * Rect is a mutable rectangle tied to an optional widget; add grows it to the smallest box holding
 * itself and another rectangle, and intersects tests overlap with another box.
 */
package marimba.gui;

/**
 * This flyer class is used to hold the smallest bounding rectangle
 * around a set of rectangles.
 */
class Rect {
    Widget w;
    boolean optimize;
    int x, y, width, height;
    
    Rect(Widget w, int x, int y, int width, int height) {
        this.w = w;
        // optimize starts true exactly when a widget is given.
        this.optimize = (w != null);
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }
    
    boolean intersects(int x, int y, int width, int height) {
        // Strict comparisons: boxes that only touch do not intersect, e.g. (0,0,10,10) and
        // (10,0,5,5).
        if (x + width > this.x && y + height > this.y &&
            x < this.x + this.width && y < this.y + this.height) {
            return true;
        }
        return false;
    }
    
    /**
     * Union of the two boxes: (0,0,10,10) plus (5,5,10,10) gives (0,0,15,15).
     */
    void add(int x, int y, int width, int height) {
        int x0 = Math.min(this.x, x);
        int x1 = Math.max(this.x + this.width, x + width);
        int y0 = Math.min(this.y, y);
        int y1 = Math.max(this.y + this.height, y + height);
        this.x = x0;
        this.y = y0;
        this.width = x1 - x0;
        this.height = y1 - y0;
    }

    public String toString() {
        return "Rect[" + 
            ((w != null) ? w.getClass().getName() : "null") + "," +
            optimize + "," +
            x + "," +
            y + "," +
            width + "x" +
            height + "]";
    }
}
