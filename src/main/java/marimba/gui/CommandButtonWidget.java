package marimba.gui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.image.ImageObserver;

import marimba.persist.Options;
import marimba.persist.PropertyList;

/**
 * A Button widget allows user to trigger action by clicking on the button
 * or with the keyboard.  The following modes are supported:
 *
 * <ul>
 * <li>Invisible
 * <li>Raised
 * <li>Filled
 * <li>Square
 * <li>Rounded
 * <li>Picture
 * </ul>
 *
 * @see         marimba.gui.ButtonWidget
 */
public class CommandButtonWidget extends ButtonWidget {
    /**
     * Mode
     */
    public int mode;
    /**
     * Mode options
     */
    protected static Options modeOptions;
    /**
     * Sticky mode
     */
    public boolean sticky;
    /**
     * Image source, valid for the picture mode
     */
    public String src;
    /**
     * Default button mode
     */
    public boolean isDefault;
    /**
     * The image displayed on the button in picture mode
     */
    public Image img;
    /**
     * If false, cannot be traversed with the keyboard
     */
    public boolean focusable = true;

    static {
	// Mode codes used throughout this class: invisible 8, raised 4, filled 26, square 7, rounded
	// 6, picture 33. Raised (4) is the default in the constructors and in the property list.
	modeOptions = new Options();
	modeOptions.add("invisible", INVISIBLE);
	modeOptions.add("raised", RAISED);
	modeOptions.add("filled", FILLED);
	modeOptions.add("square", SQUARE);
	modeOptions.add("rounded", ROUNDED);
	modeOptions.add("picture", PICTURE);
    }

    /**
     * Creates a raised, default button with the "Button" label
     */
    public CommandButtonWidget() {
	this("Button");
    }

    /**
     * Creates a raised, default button with a given label
     *
     * @param label a button caption
     */
    public CommandButtonWidget(String label) {
	this(label, RAISED);
    }

    /**
     * Creates a button with a given label and mode
     *
     * @param label a button caption
     * @param mode button mode
     */
    public CommandButtonWidget(String label, int mode) {
	super.label = label;
	this.mode = mode;
    }

    /**
     * The last arguments repeat the defaults read back in setProperties. Keep both in step.
     */
    public void getProperties(PropertyList p) {
	super.getProperties(p);
	p.setBoolean("default", isDefault, false);
	p.setBoolean("sticky", sticky, false);
	p.setBoolean("focusable", focusable, true);
	p.setOption("mode", modeOptions, mode, RAISED);
	p.setURL("src", src, null);
    }

    public void setProperties(PropertyList p) {
	// super runs first so that disabled is already loaded when setDefault checks it.
	super.setProperties(p);
	setDefault(p.getBoolean("default", false));
	setSticky(p.getBoolean("sticky", false));
	setFocusable(p.getBoolean("focusable", true));
	mode = p.getOption("mode", modeOptions, RAISED);
	src = p.getURL("src", null);
	// Invisible, raised and picture buttons are transparent
	transparent = (mode == INVISIBLE || mode == RAISED || mode == PICTURE);
    }

    public static Options getModeOptions() {
	return modeOptions;
    }

    /**
     * Checks the default property
     *
     * @return true if the button is default
     */
    public boolean isDefault() {
	return isDefault;
    }

    /**
     * Toggles the default property.
     * The property stays off if the button is sticky or disabled.
     *
     * @param isDefault true to set default property
     */
    public void setDefault(boolean isDefault) {
	this.isDefault = isDefault && !sticky && !disabled;
	repaint();
    }

    /**
     * @return 75x25
     */
    public Dimension getPreferredSize() {
	return new Dimension(75,25);
    }

    public String getEditor() {
        return "marimba.builder.CommandButtonWidgetEditor";
    }	

    /**
     * Checks sticky mode
     *
     * @return true if the button is sticky
     */
    public boolean isSticky() {
	return sticky;
    }

    /**
     * Sets sticky mode, where the button acts more like a check box
     *
     * @param sticky turns sticky mode on
     */
    public void setSticky(boolean sticky) {
	if (this.sticky != sticky) {
	    this.sticky = sticky;
	    if (!sticky) {
		// Clearing both flags stops a button that was left on from staying drawn as pressed.
		down = value = false;
	    } else {
		// A sticky button can never be the default.
		isDefault = false;
	    }
	    // Sticky buttons refuse focus (see requestFocus and focusInterest), so any focus they hold
	    // is handed on.
	    if (hasFocus() && sticky) {
		firstFocus();
	    }
	    repaint();
	}
    }

    /**
     * Source of the image displayed in the picture mode
     *
     * @return an URL of the image
     */
    public String getSource() {
	return src;
    }

    /**
     * @see #getSource
     */
    public void setSource(String src) {
	this.src = src;
	// Dropping the old picture keeps it from showing while the new source loads. The load starts
	// here only while showing; otherwise it waits for start.
	img = null;
	if (isShowing()) {
	    start();
	}
	repaint();
    }

    /**
     * Image displayed in the picture mode
     *
     * @return an image used for button display
     */
    public Image getImage() {
	return img;
    }

    /**
     * @see #getImage
     */
    public void setImage(Image img) {
	this.img = img;
	if (img == null) {
	    // With no source left, start will not load a picture again.
	    src = null;
	}
	repaint();
    }

    /**
     * Focus mode
     *
     * @return if true, can be traversed by keyboard
     */
    public boolean isFocusable() {
	return focusable;
    }

    /**
     * Sets the focus mode. If false and the button has focus,
     * gives the focus to the first focusable object
     *
     * @see #isFocusable
     */
    public void setFocusable(boolean focusable) {
	if (this.focusable != focusable) {
	    this.focusable = focusable;
	    if (hasFocus() && !focusable) {
		firstFocus();
	    }
	    repaint();
	}
    }

    /**
     * Button display mode
     *
     * @return a type of buttons
     */
    public int getMode() {
	return mode;
    }

    /**
     * @see #getMode
     */
    public void setMode(int mode) {
	this.mode = mode;
	if (mode == PICTURE) {
	    // Reloads the picture for the current source now that picture mode is on.
	    setSource(src);
	}
	repaint();
    }

    public void start() {
	img = null;
	if (mode == PICTURE && src != null) {
	    // If prepareImage returns false, loading continues and imageUpdate reports back, because
	    // this is the observer.
	    Image img = getImage(src);
	    if (Toolkit.getDefaultToolkit().prepareImage(img, -1, -1, this)) {
		// Already loaded
		this.img = img;
		repaint();
	    }
	}
    }

    public boolean imageUpdate(Image img, int flags, int x, int y, int w, int h) {
	if ((flags & ImageObserver.ALLBITS) != 0) {
	    // Loaded
	    this.img = img;
	    repaint();
	    // Returning false ends further updates. On ERROR img stays null and picture mode draws
	    // nothing.
	    return false;
	} else if ((flags & ImageObserver.ERROR) != 0) {
	    // Failed
	    return false;
	}
	return true; // Not done yet
    }

    public void requestFocus() {
	if (focusable && !sticky) {
	    super.requestFocus();
	}
    }

    /**
     * Returns the bounding rectangle of the label
     */
    protected Rectangle getLabelBounds() {
	String str = getKey(label);
	Rectangle r = new Rectangle();
	FontMetrics metrics = getFontMetrics(getFont());
	r.width = metrics.stringWidth(str);
	r.height = metrics.getHeight();
	// Centres the label. A 75x25 button with a 41-pixel string and a 15-pixel font height gives x
	// 17, y 5.
	r.x = (width - r.width) / 2;
	r.y = (height - r.height) / 2;
	if (disabled) {
	    // A disabled label is drawn twice with a one-pixel offset, so the bounds grow by one.
	    r.width++;
	    r.height++;
	}
	// value XOR down is the pressed look: a sticky button that is on looks pressed, and pressing
	// it again makes it look raised. Pressed labels shift one pixel down and right.
	if (value ^ down) {
	    r.x++;
	    r.y++;
	}
	return r;
    }

    public void paintLabel(Graphics g, String str, int x, int y) {
	g.drawString(str, x, y);
    }

    public void paintLabel(Graphics g, int x, int y, int w, int h) {
	Rectangle r = new Rectangle(x, y, w, h);
	int dx, dy;
	String str = getKey(label);
	// While editor is set, no label is painted.
	if (editor == null) {
	    switch (mode) {
	    case INVISIBLE:
		break;

	    case PICTURE:
		if (img != null) {
		    int imgw = img.getWidth(this);
		    int imgh = img.getHeight(this);
		    // Width and height stay -1 until known, so a picture that is still loading is skipped.
		    if (imgw > 0 && imgh > 0) {
			int x1 = 1;
			int y1 = 1;
			int xw = (width - 3);
			int xh = (height - 3);
			// Centres the picture. A 32x16 image on a 75x25 button gives dx 21, dy 4.
			dx = (width - imgw) / 2;
			dy = (height - imgh) / 2;
			if (value ^ down) {
			    x1++;
			    y1++;
			    dx++;
			    dy++;
			}
			if (new Rectangle(x1, y1, xw, xh).intersects(r)) {
			    // Works on a copy so the clip does not leak into later painting. It is disposed
			    // even if drawing throws.
			    g = g.create();
			    try {
				g.clipRect(x1, y1, xw, xh);
				g.drawImage(img, dx, dy, this);
			    } finally {
				g.dispose();
			    }
			    return;
			}
		    }
		}
		break;

	    default:
		Rectangle d = getLabelBounds();
		if (d.intersects(r)) {
		    FontMetrics f = g.getFontMetrics();
		    // drawString takes a baseline, not a top edge.
		    d.y += f.getAscent();
		    if (disabled) {
			// Raised buttons are transparent, so the engraved colours come from the parent's
			// background.
			Color bg = (mode == RAISED) ? parent.background : background;
			g.setColor(Bevel.getBrighter(bg, true));
			paintLabel(g, str, d.x + 1, d.y + 1);
			g.setColor(Bevel.getDarker(bg, true));
			paintLabel(g, str, d.x, d.y);
		    } else {
			g.setColor(foreground);
			paintLabel(g, str, d.x, d.y);
		    }
		}
		break;
	    }
	}
    }

    public void paintButton(Graphics g, int x, int y, int w, int h) {
	Rectangle r = new Rectangle(x, y, w, h);
	int x0 = 0, y0 = 0;
	int dx = width;
	int dy = height;
	boolean pressed;
	// A default button also gets the black frame, unless some command button holds the focus.
	boolean focus = !sticky && (this.focus || (isDefault && !(this.currentFocus() instanceof CommandButtonWidget)));
	if (focus) {
	    // Leave room for the focus border
	    x0++; y0++;
	    // Shrinks the body by one pixel on each side to make room for the frame.
	    dx -= 2;
	    dy -= 2;
	}
	switch (mode) {
	case SQUARE:
	    if (focus) {
		g.setColor(Color.black);
		g.drawRect(0, 0, width - 1, height - 1);
	    }
	    pressed = (value ^ down);
	    g.setColor(pressed ? hilite : background);
	    // Only the part inside the repaint area is filled.
	    Rectangle d = r.intersection(new Rectangle(x0 + 1, y0 + 1, dx - 2, dy - 2));
	    g.fillRect(d.x, d.y, d.width, d.height);
	    g.setColor(foreground);
	    g.drawRect(x0, y0, dx - 1, dy - 1);
	    break;

	case ROUNDED:
	    if (focus) {
		g.setColor(Color.black);
		g.drawRoundRect(0, 0, width - 1, height - 1, 14, 14);
	    }
	    pressed = (value ^ down);
	    g.setColor(pressed ? hilite : background);
	    g.fillRoundRect(x0, y0, dx - 1, dy - 1, 14, 14);
	    g.setColor(foreground);
	    g.drawRoundRect(x0, y0, dx - 1, dy - 1, 14, 14);
	    break;

	case FILLED:
	    if (focus) {
		g.setColor(Color.black);
		g.drawRect(0, 0, width - 1, height - 1);
	    }
	    pressed = (value ^ down);
	    g.setColor(background);
	    d = r.intersection(new Rectangle(x0 + 1, y0 + 1, dx - 2, dy - 2));
	    g.fillRect(d.x, d.y, d.width, d.height);
	    draw3DBorder(g, x0, y0, dx, dy, !pressed);
	    break;

	case INVISIBLE:
	    // Invisible buttons draw nothing, not even the focus dashes.
	    return;

	default:
	    // Draw the focus border
	    if (focus) {
		g.setColor(Color.black);
		g.drawRect(0, 0, width - 1, height - 1);
	    }
	    // Draw the button
	    pressed = (value ^ down);
	    g.setColor(background);
	    draw3DBorder(g, x0, y0, dx, dy, !pressed);
	    break;
	}
	// Dashes mark real focus only, not default status.
	if (!sticky && this.focus && !disabled) {
	    paintFocus(g);
	}
    }

    /**
     * Draws a button border in a 3D style
     *
     * @param raised if true, paints a 3D border,
     * otherwise a simple line border when focused
     */
    protected void draw3DBorder(Graphics g, int x, int y, int width, int height, boolean raised) {
	// A pressed button that has focus gets a flat darker outline instead of a sunken bevel.
	if (!raised && hasFocus()) {
	    g.setColor(Bevel.getDarker(background, true));
	    g.drawRect(x, y, width - 1, height - 1);
	} else {
	    Bevel.drawBorder(g, x, y, width, height, raised);
	}
    }

    /**
     * Draws a focus border
     */
    public void paintFocus(Graphics g) {
	g.setColor(getFocusColor());
	// Inset by 4 pixels: a 75x25 button gets a 67x17 dashed rectangle at (4,4).
	Dash.drawFocusRect(g, 4, 4, width - 8, height - 8);
    }

    /**
     * Responds to user events
     */
    public boolean handleEvent(Event evt) {
	if (!disabled) {
	    switch (evt.id) {
	    case Event.KEY_PRESS:
		switch (evt.key) {
		case Event.ENTER:
		    // Clears any mouse press state before the action runs.
		    down = false;
		    repaint();
		    action();
		    return true;
		}
		break;

	    case Event.GOT_FOCUS:
	    case Event.LOST_FOCUS:
		// The default button's frame depends on whether a command button has focus, so it is
		// repainted too.
		repaint();
		Widget b = getDefaultButton();
		if (b != null) {
		    b.repaint();
		}
		return true;
	    }
	}
	return super.handleEvent(evt);
    }

    /**
     * Not focusable, sticky or invisible buttons don't take focus
     */
    public boolean focusInterest() {
	// Invisible buttons are also skipped during keyboard traversal.
	if (!focusable || isSticky() || mode == INVISIBLE) {
	    return false;
	} else {
	    return super.focusInterest();
	}
    }

    public void paramString(StringBuffer str) {
	super.paramString(str);
	str.append(",mode=");
	// Appends the mode name, not the number.
	str.append(modeOptions.get(mode));
    }
}
