/*
 * Draws a movable, resizable window inside its parent: a border, a coloured title bar with an
 * optional close box, a corner size grip, and a content area laid out below the title. A mouse
 * press records in mwhere which part was hit and in mx/my an anchor offset. Later drag events read
 * both to compute new bounds or track the close box. Mouse-up clears mwhere, and hides the window
 * if the close box is still shown pressed. The property methods save and restore the title, its
 * font and colour, and the move, resize, close-box and size-box flags.
 */
package marimba.gui;

import java.awt.Color;
import java.awt.Event;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Rectangle;

import marimba.persist.PropertyList;

public class WindowWidget extends ContainerWidget {

    static final Font defaultTitleFont = new Font("Dialog", Font.BOLD, 10);
    static final Color defaultTitleColor = new Color(0, 0, 0x7c);

    public String title = "Floating";

    public Font titleFont = defaultTitleFont;
    public Color titleColor = defaultTitleColor;

    public boolean moveable = true;
    public boolean closeBox = true;
    public boolean sizeBox = true;
    public boolean resizable = true;

    /**
     * Values stored in mwhere during a press; INSIZE is also returned by findResizeArea, and
     * mwhere may instead hold its edge codes or 0 for nothing.
     */
    public static final int INDRAG = 1;
    public static final int INCLOSE = 2;
    public static final int INSIZE = 3;

    /**
     * On a title press these hold the press point; on a resize press they hold the distance from
     * the pointer to the right and bottom edges.
     */
    protected int mx, my;
    protected int mwhere;
    /**
     * True while the close box is drawn pressed, meaning the pointer is held down inside it.
     */
    protected boolean closeDown;
    /**
     * Lets resetCursor reach the superclass once per setCursor, not on every mouse move over a
     * non-edge area.
     */
    protected boolean resetCursorDone;

    public void getProperties(PropertyList props) {
        super.getProperties(props);
        props.setBoolean("disabled", disabled, false);
        props.setBoolean("moveable", moveable, true);
        props.setBoolean("resizable", resizable, true);
        props.setBoolean("closebox", closeBox, true);
        props.setBoolean("sizebox", sizeBox, true);
        props.setString("title", title, null);
        props.setFont("titlefont", titleFont, defaultTitleFont);
        props.setColor("titlecolor", titleColor, defaultTitleColor);
    }

    public void setProperties(PropertyList props) {
        super.setProperties(props);
        disabled = props.getBoolean("disabled", false);
        moveable = props.getBoolean("moveable", true);
        resizable = props.getBoolean("resizable", true);
        closeBox = props.getBoolean("closebox", true);
        sizeBox = props.getBoolean("sizebox", true);
        // A missing title property yields null here, not the field's initial value.
        title = props.getString("title", null);
        titleFont = props.getFont("titlefont", defaultTitleFont);
        titleColor = props.getColor("titlecolor", defaultTitleColor);
        // Forces the window opaque whatever the stored properties say.
        transparent = false;
    }

    public Widget newContent() {
        GroupWidget gw = new GroupWidget();
        gw.lineMode = NONE;
        return gw;
    }

    public String getText() {
        return getKey(title);
    }

    public void setText(String label) {
        // Passing the same String instance, or null when title is already null, does nothing; any
        // other reference triggers a relayout and repaint.
        if ((label != title) || ((label != null) && !label.equals(title))) {
            title = label;
            invalidate();
            repaint();
        }
    }

    public String getTitle() {
        return getText();
    }

    public void setTitle(String title) {
        setText(title);
    }

    public Font getTitleFont() {
        return titleFont;
    }

    public void setTitleFont(Font font) {
        // Null resets to the default font and always relays out, since the title height depends on
        // the font.
        if (font == null) {
            titleFont = defaultTitleFont;
            invalidate();
            repaint();
        } else if (!font.equals(titleFont)) {
            titleFont = font;
            invalidate();
            repaint();
        }
    }

    public Color getTitleColor() {
        return titleColor;
    }

    public void setTitleColor(Color color) {
        // Colour changes only repaint, because they do not affect layout.
        if (color == null) {
            titleColor = defaultTitleColor;
            repaint();
        } else if (!color.equals(titleColor)) {
            titleColor = color;
            repaint();
        }
    }

    public boolean isMoveable() {
        return moveable;
    }

    public void setMoveable(boolean moveable) {
        this.moveable = moveable;
    }

    public boolean isResizable() {
        return resizable;
    }

    public void setResizable(boolean resizable) {
        this.resizable = resizable;
    }

    public boolean hasCloseBox() {
        return closeBox;
    }

    public void setCloseBox(boolean closeBox) {
        if (this.closeBox != closeBox) {
            this.closeBox = closeBox;
            repaint();
        }
    }

    public boolean hasSizeBox() {
        return sizeBox;
    }

    public void setSizeBox(boolean sizeBox) {
        if (sizeBox != this.sizeBox) {
            this.sizeBox = sizeBox;
            repaint();
        }
    }

    public int getTitleHeight() {
        // Font height plus 6 pixels of padding; for example a 13-pixel font gives 19.
        // handleEvent's hit tests use height plus 5 instead.
        return (getFontMetrics(titleFont).getHeight() + 6);
    }

    public void layout() {
        int titleHeight = getTitleHeight();
        // Leaves a 2-pixel border on the left, right and bottom. With titleHeight 19 and a 200x150
        // window, content gets (2, 19, 196, 129).
        content.reshape(2, titleHeight, width - 4, height - (titleHeight + 2));
    }

    protected void repaintTitleBar() {
        repaint(0, 0, width, getTitleHeight());
    }

    public void paint(Graphics g, int x, int y, int w, int h) {

        Rectangle mc = new Rectangle(x, y, w, h);
        Rectangle r;

        int titleHeight = getTitleHeight();

        g.setColor(background);

        Bevel.fillWindowBorder(g, 0, 0, width, height, background);

        // The title bar is repainted only when the dirty region's top lies inside it.
        if (y < titleHeight) {
            g.setColor(titleColor);
            g.setFont(titleFont);
            g.fillRect(3, 3, width - 6, titleHeight - 4);
            if (title != null) {
                g.setColor(Color.white);
                Graphics ig = null;
                try {
                    ig = g.create();
                    // The clip keeps the title text out of the close-box area, or out of the right
                    // border when there is no box.
                    if (closeBox)
                        ig.clipRect(0, 0, width - titleHeight - 2, height);
                    else
                        ig.clipRect(0, 0, width - 5, height);
                    FontMetrics fm = getFontMetrics(titleFont);
                    ig.drawString(getKey(title), 8, fm.getAscent() + 4);
                } finally {
                    if (ig != null)
                        ig.dispose();
                }
            }
            if (closeBox) {
                // Shrinks the box relative to the bar. With titleHeight 19 and width 200: size 12,
                // box at x=182, y=5, 12 wide and 10 high, and cs=11.
                titleHeight -= 7;
                int bx = width - (titleHeight + 6);
                int by = 5;
                int bw = titleHeight;
                int bh = titleHeight - 2;
                int cs = bw - 1;
                r = new Rectangle(bx, by, bw + 1, bh + 1);
                if (mc.intersects(r)) {
                    int lw = 3;
                    int lh = 3;
                    // A pressed box draws its cross one pixel further down and right, and its
                    // bevel inverted.
                    if (closeDown) {
                        lw += 1;
                        lh += 1;
                    }
                    g.setColor(background);
                    Bevel.fillBorder(g, bx, by, bw + 1, bh + 1, !closeDown);
                    g.setColor(Color.black);
                    // The cross is two diagonals, each drawn as two adjacent lines to make it 2
                    // pixels wide, spanning cs-7 pixels (4 for cs=11).
                    g.drawLine(bx + lw, by + lh,
                               bx + lw + cs - 7, by + lh + cs - 7);
                    g.drawLine(bx + lw + 1, by + lh,
                               bx + lw + cs - 6, by + lh + cs - 7);
                    g.drawLine(bx + lw + cs - 7, by + lh,
                               bx + lw, by + lh + cs - 7);
                    g.drawLine(bx + lw + cs - 6, by + lh,
                               bx + lw + 1, by + lh + cs - 7);
                }
            }
        }

        // The grip is drawn only when the dirty region reaches the bottom 20 pixels. It is
        // alternating dark and white diagonals at offsets 2, 6, 10, 14 and 3, 7, 11, 15 from the
        // corner.
        if (sizeBox && (y + h) > (height - 20)) {
            int ix = width - 5;
            int iy = height - 5;
            g.setColor(Bevel.getDarker(background, true));
            for (int i = 2; i < 16; i += 4)
                g.drawLine(ix - i, iy, ix, iy - i);
            g.setColor(Color.white);
            for (int i = 3; i < 16; i += 4)
                g.drawLine(ix - i, iy, ix, iy - i);
        }

    }

    public void setCursor(int cursorType) {
        super.setCursor(cursorType);
        resetCursorDone = false;
    }

    public void resetCursor() {
        if (!resetCursorDone) {
            super.resetCursor();
            resetCursorDone = true;
        }
    }

    // Returns INSIZE, 11 (left edge), 12 (right edge), 13 (top edge),
    // 14 (bottom edge) or 9 (no resize area).
    protected int findResizeArea(Event evt) {
        // The outermost pixel ring is excluded. The size-box corner, the last 14 pixels each way,
        // is tested first, so it wins over the right and bottom edges. With width 200, LEFT covers
        // x 1..5 and RIGHT covers x 194..198.
        int border = 6;
        if (evt.x >= 1 && evt.x <= width - 2 && evt.y >= 1 && evt.y <= height - 2) {
            if (sizeBox &&
                evt.x > (width - 15) &&
                evt.y > (height - 15))
                return INSIZE;
            else if (evt.x < border)
                return LEFT;
            else if (evt.x > width - border - 1)
                return RIGHT;
            else if (evt.y < border)
                return TOP;
            else if (evt.y > height - border - 1)
                return BOTTOM;
        }
        return NONE;
    }

    public boolean handleEvent(Event evt) {
        if (!disabled) {
            int titleHeight = getFontMetrics(titleFont).getHeight() + 5;
            switch (evt.id) {
                case Event.MOUSE_DOWN:
                    // The window is raised on every press, even when nothing is hit.
                    toFront();
                    mwhere = 0;
                    mx = evt.x;
                    my = evt.y;
                    // Resize areas take priority over the title bar. mx/my become offsets to the
                    // far edges, so the size-box drag keeps the grab point under the pointer.
                    if (resizable &&
                        findResizeArea(evt) != NONE) {
                        mwhere = findResizeArea(evt);
                        mx = width - evt.x;
                        my = height - evt.y;
                    } else if (evt.y <= titleHeight) {
                        // The close box counts as the rightmost titleHeight pixels of the title
                        // band.
                        if (closeBox &&
                            evt.x > (width - titleHeight)) {
                            mwhere = INCLOSE;
                            closeDown = true;
                            repaintTitleBar();
                        } else if (moveable)
                            mwhere = INDRAG;
                    }
                    // The press is reported as unhandled even when recorded.
                    return false;

                case Event.MOUSE_MOVE:
                    // When not resizable, the move falls through to the superclass.
                    if (resizable) {
                        switch (findResizeArea(evt)) {
                            case LEFT:
                                setCursor(Frame.W_RESIZE_CURSOR);
                                break;
                            case RIGHT:
                                setCursor(Frame.E_RESIZE_CURSOR);
                                break;
                            case TOP:
                                setCursor(Frame.N_RESIZE_CURSOR);
                                break;
                            case BOTTOM:
                                setCursor(Frame.S_RESIZE_CURSOR);
                                break;
                            case INSIZE:
                                setCursor(Frame.SE_RESIZE_CURSOR);
                                break;
                            case NONE:
                                resetCursor();
                                break;
                        }
                        return true;
                    }
                    break;

                case Event.MOUSE_EXIT:
                    if (findResizeArea(evt) == NONE)
                        resetCursor();
                    break;

                case Event.MOUSE_UP:
                    switch (mwhere) {
                        case INCLOSE:
                            // The window closes only if the button is released while the box still
                            // shows pressed, that is, over the box.
                            if (closeDown) {
                                closeDown = false;
                                repaintTitleBar();
                                hide();
                            }
                            break;
                    }
                    // Clearing mwhere makes later drags without a press do nothing.
                    mwhere = 0;
                    return true;

                case Event.MOUSE_DRAG:
                    switch (mwhere) {
                        case INDRAG:
                            // Pointer coordinates are widget-relative, so x + evt.x - mx is the
                            // new left. The clamp keeps at least 10 pixels inside the parent. With
                            // parent width 400 and width 200, left stays in -190..390; top stays
                            // in -5..parent.height-10.
                            move(
                                Math.max(10 - width, Math.min(parent.width - 10, x + evt.x - mx)),
                                Math.max(-5, Math.min(parent.height - 10, y + evt.y - my))
                            );
                            break;
                        case INCLOSE:
                            // The box tracks the pointer entering and leaving the close area,
                            // repainting only when the pressed state flips.
                            boolean close = (evt.y > 0) && (evt.y < titleHeight) && (evt.x < width) && (evt.x > width - titleHeight);
                            if (closeDown != close) {
                                closeDown = !closeDown;
                                repaintTitleBar();
                            }
                            break;
                        case INSIZE:
                            // A minimum size of 50x40 applies. Example: width 200, press at x=195
                            // gives mx=5; dragging to x=250 gives width 255.
                            reshape(x, y,
                                    Math.max(50, evt.x + mx),
                                    Math.max(40, evt.y + my));
                            break;
                        // evt.x is relative to the current left edge, so the left edge follows the
                        // pointer while the right edge stays put; at the minimum width it stops.
                        case LEFT:
                            reshape(x + Math.min(evt.x, width - 50), y,
                                    Math.max(50, width - evt.x),
                                    height);
                            break;
                        case RIGHT:
                            // Pointer x is the new width, and the left edge stays fixed.
                            reshape(x, y,
                                    Math.max(50, evt.x),
                                    height);
                            break;
                        case TOP:
                            // Mirrors LEFT vertically, with a minimum height of 40.
                            reshape(x, y + Math.min(evt.y, height - 40),
                                    width,
                                    Math.max(40, height - evt.y));
                            break;
                        case BOTTOM:
                            reshape(x, y,
                                    width,
                                    Math.max(40, evt.y));
                            break;
                    }
                    // Drags are consumed whatever mwhere holds.
                    return true;
            }
        }
        // Disabled windows, and events not returned above, go to the superclass.
        return super.handleEvent(evt);
    }

    public void paramString(StringBuffer sb) {
        super.paramString(sb);
        sb.append(",title=");
        sb.append(title);
    }

    /**
     * Alias for setText, like setTitle.
     */
    public void setLabel(String title) {
        setText(title);
    }

}
