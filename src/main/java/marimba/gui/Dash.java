package marimba.gui;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.MemoryImageSource;
import java.util.Hashtable;

/**
 * The Dash class creates and caches a dash pattern.
 * Used mainly for drawing dotted focus rectangles.
 */
public final class Dash {
    static Hashtable	hash;
    static Dash focus;

    int linewidth;
    int dashlen; // length of dash and blank space
    int imglen;  // length of image
    Color c1;
    Color c2;
    Image hDash;
    Image vDash;

    /**
     * Creates a dash pattern
     *
     * @param dashlen length of dash and blank space
     * @param linewidth line thickness
     * @param c1 dash color
     * @param c2 blank space color
     */
    public Dash(int dashlen, int linewidth, Color c1, Color c2) {
	int minlen = 200;
	// Keeps dashlen even and within 0..62, so each dash and each gap is dashlen/2 pixels. A value
	// of 3 becomes 2.
	dashlen &= 0x3e;
	// Line width is limited to 0..7.
	linewidth &= 7;
	this.dashlen = dashlen;
	this.linewidth = linewidth;
	// The image length is a whole multiple of dashlen close to 200, so tiles join without breaking
	// the pattern. Dashlen 2 gives 200; dashlen 6 gives 198.
	this.imglen = Math.max(dashlen, (minlen/dashlen) * dashlen);
	this.c1 = c1;
	this.c2 = c2;
    }

    synchronized void init() {
	Toolkit toolkit = Toolkit.getDefaultToolkit(); 
	int w,h;
	int p,size;
	// A null colour becomes pixel 0, which is fully transparent in the default RGB model.
	int r1 = (c1==null) ? 0 : c1.getRGB();
	int r2 = (c2==null) ? 0 : c2.getRGB();

	w = imglen;
	h = linewidth;
	size = w*h;
	int pix[] = new int[size];
	
	p = 0;
	// Fills the buffer row by row. Because imglen is a multiple of dashlen, every row starts on a
	// dash.
	for (int i = (size / dashlen); i>0; i--) {
	    for (int j = dashlen/2; j>0; j--) {
		pix[p++] = r1;
	    }
	    for (int j = dashlen/2; j>0; j--) {
		pix[p++] = r2;
	    }
	}

	hDash = toolkit.createImage(new MemoryImageSource(w, h, pix, 0, w));
	toolkit.prepareImage(hDash, -1, -1, null);

	w = linewidth;
	h = imglen;
	size = w*h;
	pix = new int[size];
	p = 0;
	for (int i = (imglen / dashlen); i>0; i--) {
	    // Vertically, each dash covers dashlen/2 rows of linewidth pixels.
	    for (int j = linewidth*dashlen/2; j>0; j--) {
		pix[p++] = r1;
	    }
	    for (int j = linewidth*dashlen/2; j>0; j--) {
		pix[p++] = r2;
	    }
	}
	vDash = toolkit.createImage(new MemoryImageSource(w, h, pix, 0, w));
	toolkit.prepareImage(vDash, -1, -1, null);
    }


    void dashHorz(Graphics g, int x, int y, int width, int start) {
	// A negative start begins the first tile before x, which shifts the phase. The clip trims the
	// overhang.
	width -= start;
	x += start;
	for (int i = x; i < width; i += imglen) {
	    g.drawImage(hDash, i, y, null);
	}
    }

    void dashVert(Graphics g, int x, int y, int height, int start) {
	height -= start;
	y += start;
	for (int i = y; i < height; i += imglen) {
	    g.drawImage(vDash, x, i, null);
	}
    }

    /**
     * Draws a horizontal or vertical dashed line
     *
     * @param g a graphics to draw in
     */
    public void dashLine(Graphics g, int x1, int y1, int x2, int y2) {
	int width = x2 - x1;
	int height = y2 - y1;

	if (hDash == null) {
	    init();
	}
	// A zero or negative width is drawn as a vertical line.
	if (width > 0) {
	    // Horizontal line. y1 = y2
	    g = g.create(x1, y1, width, linewidth);
	    try {
		dashHorz(g, 0, 0, width, 0);
	    } finally {
		g.dispose();
	    }
	} else {
	    g = g.create(x1, y1, linewidth, height);
	    try {
		dashVert(g, 0, 0, height, 0);
	    } finally {
		g.dispose();
	    }
	}
    }

    /**
     * Draws a dashed rectangle
     *
     * @param g a graphics to draw
     * @param x x-coord
     * @param y y-coord
     * @param width rectangle width
     * @param height rectangle height
     */
    public void dashRect(Graphics g, int x, int y, int width, int height) {
	int dist;

	if (hDash == null) {
	    init();
	}
	g = g.create(x, y, width, height);
	try {
	    dashHorz(g, 0, 0, width, -dashlen/2);

	    // Horizontal bottom
	    dist = (height-2*linewidth) / dashlen;
	    dist *= dashlen;
	    dist -= (height-2*linewidth);
	    dashHorz(g, 0, height - linewidth, width, dist);
	    // Vertical left - right
	    g.clipRect(0, linewidth, width, height - linewidth*2);
	    dashVert(g, 0, linewidth, height - 2*linewidth, 0);
	    dist = width / dashlen * dashlen;
	    dist -= width;
	    dashVert(g, width - linewidth, linewidth, height - 2*linewidth, dist-dashlen/2);
	} finally {
	    g.dispose();
	}
    }

    /**
     * Built from the same fields as equals, so instances can serve as keys in the cache.
     */
    public int hashCode() {
	int h;
	h = linewidth * 7;
	h ^= dashlen * 63;
        if (c1 != null) {
            h ^= c1.hashCode() * 13;
        }
        if (c2 != null) {
            h ^= c2.hashCode() * 47;
        }
	return h;
    }

    public boolean equals(Object o) {
        if (o instanceof Dash) {
            Dash d = (Dash)o;
            return linewidth == d.linewidth && dashlen == d.dashlen &&
                (c1 == d.c1 || (c1 != null && c1.equals(d.c1))) &&
                (c2 == d.c2 || (c2 != null && c2.equals(d.c2)));
	}
        return false;
    }

    public String toString() {
        return getClass().getName() + "[" + dashlen + "x" + linewidth + "," + c1 + "," + c2 + "]";
    }

    /**
     * Retrieves a cached dash pattern object.
     * Creates it if none exists.
     */
    public static synchronized Dash getDash(int dashlen, int linewidth, Color c1, Color c2) {
	if (hash == null) {
	    hash = new Hashtable();
	}
	// Normalised in the constructor, so requests that differ only in masked bits share one cache
	// entry.
	Dash dash1 = new Dash(dashlen, linewidth, c1, c2);
	Dash dash2 = (Dash)hash.get(dash1);
	if (dash2 == null) {
	    hash.put(dash1, dash1);
	    return dash1;
	} else {
	    return dash2;
	}
    }

    public synchronized void flush() {
	hash = null;
	focus = null;
    }

    /**
     * Draws a dash focus rectangle.
     *
     * @param g a graphics to draw in
     * @param x x position of the rectangle
     * @param y y position of the rectangle
     * @param width width of the rectangle
     * @param height height of the rectangle
     */
    public static synchronized void drawFocusRect(Graphics g, int x, int y, int width, int height) {
	// Dashes are transparent and gaps use the current colour. The pattern is rebuilt whenever that
	// colour changes.
	if (focus == null || !focus.c2.equals(g.getColor())) {
	    focus = Dash.getDash(2, 1, null, g.getColor());
	}
	focus.dashRect(g,x,y,width,height);
    }


    /**
     * Draws a dash focus line.
     *
     * @param g a graphics to draw in
     * @param x1 x position of the first point
     * @param y1 y position of the first point
     * @param x2 x position of the second point
     * @param y2 y position of the second point
     */
    public static synchronized void drawFocusLine(Graphics g, int x1, int y1, int x2, int y2) {
	if (focus == null || !focus.c2.equals(g.getColor())) {
	    focus = Dash.getDash(2, 1, null, g.getColor());
	}
	focus.dashLine(g,x1,y1,x2,y2);
    }
}
