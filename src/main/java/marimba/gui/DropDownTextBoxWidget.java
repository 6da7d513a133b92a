/*
 * Draws a text box with an arrow button SIZ pixels wide on the side given by align, and keeps
 * margins, repaints and hit tests of the text clear of that button. The down flag draws the button
 * pressed; the owning list box sets it on a press, and it is cleared by a mouse up from the menu,
 * by gaining focus or by a drag that leaves the button. Each mouse press is marked with whether it
 * missed the text, so the parent can tell an arrow press from a text click. Actions are passed on
 * to the parent, and the transparent flag is recomputed wherever style or fillButton change.
 */
package marimba.gui;

import java.awt.Dimension;
import java.awt.Event;
import java.awt.Graphics;
import java.awt.Rectangle;

import marimba.persist.PropertyList;

/**
 * A DropDownTextBoxWidget.  A TextBoxWidget with an arrow button
 * drawn on its left or right side.
 */
public
class DropDownTextBoxWidget extends TextBoxWidget {
    static final int SIZ = 17; // Space allotted for the button

    public int align = RIGHT;
    public boolean down;
    public boolean fillButton;

    public
    DropDownTextBoxWidget() {
        // A null background leaves background filling to the transparent flag.
        setBackground(null);
    }

    public void 
    getProperties(PropertyList p) {
        super.getProperties(p);
        p.setBoolean("fillButton", fillButton, false);
    }

    public void 
    setProperties(PropertyList p) {
        super.setProperties(p);
        fillButton = p.getBoolean("fillButton", false);
        // Drawn opaque only when the style is FILLED and the button is filled, matching
        // setFillButton and setStyle.
        transparent = ((style != FILLED) || !fillButton);
    }

    /**
     * Get the preferred size: a fixed width of 100 and the text box height.
     */
    public Dimension
    getPreferredSize() {
        Dimension d = super.getPreferredSize();
        return new Dimension(100, d.height);
    }

    public boolean
    isDown() {
        return down;
    }

    public void
    setDown(boolean b) {
        if (down != b) {
            down = b;
            repaint();
        }
    }

    public int
    getAlign() {
        return align;
    }

    public void
    setAlign(int align) {
        if (this.align != align) {
            this.align = align;
            repaint();
        }
    }

    public boolean
    getFillButton() {
        return fillButton;
    }

    public void 
    setFillButton(boolean b) {
        if (fillButton != b) {
            fillButton = b;
            transparent = !b || (style != FILLED);
            repaint();
        }
    }

    public void
    setStyle(int style) {
        super.setStyle(style);
        transparent = !this.fillButton || (style != FILLED);
    }


    public int
    leftMargin() {
        // SIZ-2, or 15 pixels, keeps the text off the button on its side.
        if (align == LEFT) { 
            return SIZ-2;
        }
        return 0;
    }

    public int 
    rightMargin() {
        if (align == RIGHT) {
            return SIZ-2;
        }
        return 0;
    }

    protected void
    repaintText() {
        switch (style) {
        case FILLED:
        case BOXED:
            if (align == LEFT) {
                // Redraws only the text area, leaving the button alone; FILLED and BOXED leave a
                // 2-pixel inset for the border. Example: width 100, right align, FILLED gives
                // repaint(2, 2, 81, height-4).
                repaint(SIZ, 2, width - SIZ - 2, height - 4);
            } else {
                repaint(2, 2, width - SIZ - 2, height - 4);
            }
            break;
        default:
            if (align == LEFT) {
                repaint(SIZ, 0, width - SIZ, height);
            } else {
                repaint(0, 0, width - SIZ, height);
            }
        }
    }

    public void
    paint(Graphics g, int x, int y, int width, int height) {
        // A focused, non-editable box shows its text in the selection foreground; textColor is
        // restored right after so other drawing is unaffected.
        if (hasFocus() && !editable) {
            textColor = getSelForeground();
            super.paint(g, x, y, width, height);
            textColor = foreground;
        } else {
            super.paint(g, x, y, width, height);
        }
    }

    public void
    paintBackground(Graphics g, int x, int y, int w, int h) {
        Rectangle r = new Rectangle(x, y, w, h);
        super.paintBackground(g, x, y, w, h);
        // The button sits 2 pixels from the left edge or SIZ from the right, and bordered styles
        // inset it 2 pixels vertically.
        int dx = (align == LEFT)? 2 : width - SIZ;
        int dy = (style == FILLED || style == BOXED) ? 2 : 0;
        g.setColor(background);
        Rectangle b = new Rectangle(dx, dy, SIZ - 2, height - dy * 2);
        // The arrow is drawn only when the area being repainted overlaps it; it appears raised
        // unless down is set.
        if (b.intersects(r)) {
            if (fillButton) {
                Bevel.fillArrowButton(g, dx, dy, SIZ - 2, b.height, !down, DOWN, foreground, 3);
            } else {
                Bevel.drawArrowButton(g, dx, dy, SIZ - 2, b.height, !down, DOWN, foreground, 3);
            }
        }
        if (hasFocus() && !editable) {
            // Example: width 100, right align, BOXED gives a highlight at x 3, y 3, width 77,
            // height height-6.
            dx = (align == LEFT)? SIZ + 1 : 3;
            dy = (style == PLAIN) ? 0 : 3;
            g.setColor(getSelBackground());
            g.fillRect(dx, dy, width - SIZ - 6, height - dy * 2);
            g.setColor(getSelFocusColor());
            Dash.drawFocusRect(g, dx, dy, width - SIZ - 6, height - dy * 2);
        }
        g.setColor(foreground);
    }

    protected boolean
    eventInText(Event ev) {
        boolean v = super.eventInText(ev);
        if (align == LEFT) {
            // Presses over the button column do not count as text.
            return v && (ev.x > SIZ);
        } else {
            return v && (ev.x < (width - SIZ));
        }
    }

    public boolean
    handleEvent(Event ev) {        		
        switch (ev.id) {
        case Event.KEY_PRESS:
            return super.handleEvent(ev);
        case Event.MOUSE_UP:
            if (!(ev.target instanceof DropDownMenu)) {
                break;
            }
            setDown(false);
            return true;
        case Event.MOUSE_DOWN:
        
            // Stored before the disabled check so the parent always receives it;
            // DropDownListBoxWidget reads it on MOUSE_DOWN.
            ev.arg = new Boolean(!eventInText(ev));

            if (disabled) {
                return false;
            }

            // Presses in the text go to the text box; presses on the arrow return false without
            // reaching TextBoxWidget.
            switch (align) {
            case LEFT:
                if (ev.x > SIZ) {
                    return super.handleEvent(ev);
                }
                break;
            case RIGHT:
                if (ev.x <= (width - SIZ)) {
                    return super.handleEvent(ev);
                }
                break;
            }
            return false;
        case Event.MOUSE_DRAG:
            if (down) {
                // Moving the pointer out of the button while it is pressed raises it. Example:
                // width 100, right align; any x outside 84 to 99 raises it.
                if ((ev.y < (-height - 1)) ||
                    (ev.y > 1)) {
                    setDown(false);
                    break;
                }
                switch (align) {
                case LEFT:
                    if ((ev.x < 1) || (ev.x > (SIZ - 1))) {
                        setDown(false);
                    }
                    break;
                case RIGHT:
                    if ((ev.x < (width - SIZ + 1)) ||
                        (ev.x > (width - 1))) {
                        setDown(false);
                    }
                    break;
                }
            }
            break;
        case Event.GOT_FOCUS:
            setDown(false);
        }	

        // Every case that breaks out of the switch, or falls through from GOT_FOCUS, still reaches
        // TextBoxWidget and then reports the event as not handled.
        super.handleEvent(ev);
        return false;
    }

    public void
    action() {
        super.action();
        // The parent also fires its action.
        parent.action();
    }

    public boolean
    focusInterest() {
        // Only an enabled box asks for keyboard focus.
        if (disabled) {
            return false;
        } else {
            return true;
        }
    }

}
