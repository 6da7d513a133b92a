/*
 * Fits the content widget to the area below the header, decides per the horizontal and vertical
 * modes which scrollbars to show, and scrolls the content by setting its tx and ty. layout sizes
 * and validates the content, creates or hides the bars through bar() and re-clamps the current
 * offset. scrollContent is where tx and ty change: it clamps the offset and keeps the visible
 * bars' values in step. Bar events and focusContent both scroll through it.
 */
package marimba.gui;

import java.awt.Event;
import java.awt.Graphics;

import marimba.persist.Options;
import marimba.persist.PropertyList;

/**
 * A viewport: the content widget, contWidth by contHeight in size, is scrolled by a vertical and
 * a horizontal scrollbar below a header strip hdrHeight high. The content keeps the size of the
 * view and is scrolled through its tx and ty.
 */
public class ScrollingContainerWidget extends ContainerWidget {
    /**
     * These tables map the property names to the mode constants for getProperties and
     * setProperties.
     */
    public static Options horzOptions = new Options();
    public static Options vertOptions = new Options();

    static {
        horzOptions.add("never", NEVER);
        horzOptions.add("optional", OPTIONAL);
        horzOptions.add("always", ALWAYS);
        vertOptions.add("never", NEVER);
        vertOptions.add("optional", OPTIONAL);
        vertOptions.add("always", ALWAYS);
    }

    static final int SBSIZE = 16;

    /**
     * The full size of the scrolled content, set through setContentSize; hdrHeight pixels at the
     * top are kept clear of the content and the bars.
     */
    public int contWidth, contHeight;
    public int hdrHeight;
    public int horzmode = OPTIONAL;
    public int vertmode = OPTIONAL;
    /**
     * The only value checked here is SCROLLBAR, which makes the bars filled.
     */
    public int fillMode = NONE;
    /**
     * When set, the square where the two visible bars meet is painted in the background colour.
     */
    public boolean corner;
    public ScrollbarWidget vert, horz;

    public ScrollingContainerWidget() {
        transparent = true;
    }

    public void getProperties(PropertyList p) {
        super.getProperties(p);
        p.setOption("horizontal", horzOptions, horzmode, OPTIONAL);
        p.setOption("vertical", vertOptions, vertmode, OPTIONAL);
    }

    public void setProperties(PropertyList p) {
        super.setProperties(p);
        horzmode = p.getOption("horizontal", horzOptions, OPTIONAL);
        vertmode = p.getOption("vertical", vertOptions, OPTIONAL);
        // The old bars are dropped, so the next layout makes new ones with bar().
        vert = horz = null;
    }

    protected Widget newContent() {
        return new GroupWidget();
    }

    public ScrollbarWidget newScrollbar(int orientation) {
        ScrollbarWidget sb = new ScrollbarWidget(orientation);
        sb.setFilled(fillMode == SCROLLBAR);
        return sb;
    }

    public void setContentSize(int w, int h) {
        // Only a real change in size invalidates.
        if ((w != contWidth) || (h != contHeight)) {
            contWidth = w;
            contHeight = h;
            invalidate();
        }
    }

    public void setContWidth(int w) {
        setContentSize(w, contHeight);
    }

    public void setContHeight(int h) {
        setContentSize(contWidth, h);
    }

    public int getContWidth() {
        return contWidth;
    }

    public void setHorzmode(int mode) {
        horzmode = mode;
        invalidate();
    }

    public void setVertmode(int mode) {
        vertmode = mode;
        invalidate();
    }

    public void setCorner(boolean corner) {
        this.corner = corner;
        repaint();
    }

    public void setFillMode(int mode) {
        fillMode = mode;
        if (vert != null) {
            vert.setFilled(mode == SCROLLBAR);
        }
        if (horz != null) {
            horz.setFilled(mode == SCROLLBAR);
        }
    }

    public void disable(boolean b) {
        super.disable(b);
        if (vert != null) {
            vert.disable(b);
        }
        if (horz != null) {
            horz.disable(b);
        }
    }

    /**
     * Show or hide a bar as its mode and the content size ask.
     */
    private ScrollbarWidget bar(ScrollbarWidget sb, int orientation, boolean on) {
        // A bar is made only when first needed and takes the current disabled state; after that it
        // is only shown or hidden.
        if (on && (sb == null)) {
            sb = newScrollbar(orientation);
            sb.disable(disabled);
            add(sb);
        }
        if (sb != null) {
            sb.show(on);
        }
        return sb;
    }

    /**
     * The content follows a new size at once, since owners lay out their items by it.
     */
    public void reshape(int x, int y, int w, int h) {
        // Computed before super.reshape stores the new width and height.
        boolean resized = (w != width) || (h != height);
        super.reshape(x, y, w, h);
        if (resized) {
            layout();
        }
    }

    public void layout() {
        // Without a separate content widget there is nothing to fit or scroll.
        if (content == this) {
            return;
        }
        boolean hon = false, von = false;
        // Each pass tests the content size against the view left by the previous pass's bars, the
        // full size on the first. A further pass runs, up to three in all, only when laying out
        // the content changed contWidth or contHeight.
        for (int i = 0 ; i < 3 ; i++) {
            int w = contWidth, h = contHeight;
            int vw = width - (von ? SBSIZE : 0);
            int vh = height - hdrHeight - (hon ? SBSIZE : 0);
            boolean v = (vertmode == ALWAYS) || ((vertmode == OPTIONAL) && (contHeight > vh));
            boolean hz = (horzmode == ALWAYS) || ((horzmode == OPTIONAL) && (contWidth > vw));
            von = v;
            hon = hz;
            vw = width - (von ? SBSIZE : 0);
            vh = height - hdrHeight - (hon ? SBSIZE : 0);
            content.reshape(0, hdrHeight, Math.max(0, vw), Math.max(0, vh));
            // Lays the content out now, so a content-size change it makes is seen by the check
            // below.
            content.validate();
            if ((w == contWidth) && (h == contHeight) && (v == von)) {
                break;
            }
        }
        vert = bar(vert, VERTICAL, von);
        horz = bar(horz, HORIZONTAL, hon);
        if (von) {
            vert.reshape(content.width, hdrHeight, SBSIZE, content.height);
            vert.setLineSize(10);
            vert.setPageSize(content.height);
            // A bar's value is the scroll offset, the negated tx or ty, and its maximum is the
            // content size or the view size if larger.
            vert.setParam(-content.ty, 0, Math.max(contHeight, content.height));
        }
        if (hon) {
            horz.reshape(0, hdrHeight + content.height, content.width, SBSIZE);
            horz.setLineSize(10);
            horz.setPageSize(content.width);
            horz.setParam(-content.tx, 0, Math.max(contWidth, content.width));
        }
        // Clamps the current offset again, since the view may now be larger.
        scrollContent(-content.tx, -content.ty);
    }

    /**
     * Scroll the content so that x, y of it is at the top left of the view.
     */
    public void scrollContent(int x, int y) {
        // With contHeight 300 and a view 100 high, y 250 clamps to 200; content smaller than the
        // view clamps to 0.
        x = Math.max(0, Math.min(x, contWidth - content.width));
        y = Math.max(0, Math.min(y, contHeight - content.height));
        if ((vert != null) && vert.visible) {
            vert.setParam(y, 0, Math.max(contHeight, content.height));
        }
        if ((horz != null) && horz.visible) {
            horz.setParam(x, 0, Math.max(contWidth, content.width));
        }
        // The content moves and repaints only when the offset really changes.
        if ((content.tx != -x) || (content.ty != -y)) {
            content.tx = -x;
            content.ty = -y;
            content.repaint();
        }
    }

    /**
     * Scroll the least needed to show the area x, y, w, h of the content.
     */
    public void focusContent(int x, int y, int w, int h) {
        // With a view 100 high at offset 0, an area at y 150, 20 high gives sy = 70, which brings
        // its bottom to the view's bottom edge; an area above the view gives sy = y.
        int sx = -content.tx, sy = -content.ty;
        if (x + w > sx + content.width) {
            sx = x + w - content.width;
        }
        if (x < sx) {
            sx = x;
        }
        if (y + h > sy + content.height) {
            sy = y + h - content.height;
        }
        if (y < sy) {
            sy = y;
        }
        scrollContent(sx, sy);
    }

    public void paint(Graphics g, int x, int y, int w, int h) {
        super.paint(g, x, y, w, h);
        // The corner is filled only when both bars exist and are shown.
        if (corner && (vert != null) && vert.visible && (horz != null) && horz.visible) {
            g.setColor(background);
            g.fillRect(vert.x, horz.y, SBSIZE, SBSIZE);
        }
    }

    public boolean handleEvent(Event evt) {
        // Events from a bar stop here; those other than ACTION_EVENT scroll that axis to the bar's
        // value and keep the other.
        if ((evt.target == vert) && (vert != null)) {
            if (evt.id != Event.ACTION_EVENT) {
                scrollContent(-content.tx, vert.value);
            }
            return true;
        }
        if ((evt.target == horz) && (horz != null)) {
            if (evt.id != Event.ACTION_EVENT) {
                scrollContent(horz.value, -content.ty);
            }
            return true;
        }
        return super.handleEvent(evt);
    }
}
