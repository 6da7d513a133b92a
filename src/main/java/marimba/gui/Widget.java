package marimba.gui;

import java.applet.AudioClip;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.ImageObserver;

import marimba.persist.PersistentObject;
import marimba.persist.PropertyList;

/**
 * The base of every widget. A widget lives in a tree whose root is a Presentation shown by a
 * PlayerPanel. x and y place it in its parent; tx and ty shift its contents, so a point in its own
 * coordinates is at x + tx, y + ty in the parent's. Colours and the font are inherited from the
 * parent unless set. Events follow the 1.0 model: postEvent hands an event to handleEvent and,
 * when that returns false, on to the parent and finally to the player's AWT container.
 */
public class Widget implements ImageObserver, WidgetConstants, PersistentObject {
    public static Color defaultBackground = Color.lightGray;
    static Color defaultForeground = Color.black;
    static Font defaultFont = new Font("Dialog", Font.PLAIN, 12);

    public Widget parent;
    public Widget widgets[] = new Widget[4];
    public int nwidgets;

    public int x, y, width, height;
    public int tx, ty;

    /** The colours and font in use; w* hold the ones set on this widget (null: inherit) */
    public Color foreground = defaultForeground;
    public Color background = defaultBackground;
    public Color hilite = Color.white;
    public Color wForeground, wBackground;
    public Font font = defaultFont;
    Font wFont;

    public boolean disabled;
    public boolean transparent;
    public boolean visible = true;
    public boolean valid;
    /** Set while its own layout runs: a size that layout gives it leaves it laid out */
    boolean laying;
    /** Set at once by requestFocus: TextBoxWidget waits on it */
    public volatile boolean focus;

    /** The builder's editor; always null in a player */
    public Object editor;
    public String tip;
    String name;

    /** The panel showing this widget, set on the root only */
    PlayerPanel panel;

    public Widget() {
    }

    //
    // tree
    //

    public void add(Widget w) {
        add(nwidgets, w);
    }

    public void add(int index, Widget w) {
        if (w.parent != null) {
            w.parent.remove(w);
        }
        if (nwidgets == widgets.length) {
            Widget nw[] = new Widget[nwidgets * 2 + 1];
            System.arraycopy(widgets, 0, nw, 0, nwidgets);
            widgets = nw;
        }
        index = Math.max(0, Math.min(index, nwidgets));
        System.arraycopy(widgets, index, widgets, index + 1, nwidgets - index);
        widgets[index] = w;
        nwidgets++;
        w.parent = this;
        w.initAll();
        invalidate();
        w.repaint();
        PlayerPanel p = getPlayerPanel();
        if (p != null) {
            PlayerPanel.lifecycle(w, 0);
            if (p.started) {
                PlayerPanel.lifecycle(w, 1);
            }
        }
    }

    public void remove(Widget w) {
        for (int i = 0 ; i < nwidgets ; i++) {
            if (widgets[i] == w) {
                w.repaint();
                PlayerPanel p = getPlayerPanel();
                if (p != null) {
                    p.removing(w);
                }
                System.arraycopy(widgets, i + 1, widgets, i, nwidgets - i - 1);
                widgets[--nwidgets] = null;
                w.parent = null;
                invalidate();
                return;
            }
        }
    }

    public void removeAll() {
        while (nwidgets > 0) {
            remove(widgets[nwidgets - 1]);
        }
    }

    public Widget getParent() {
        return parent;
    }

    /**
     * A direct child by name.
     */
    public Widget findWidget(String name) {
        for (int i = 0 ; i < nwidgets ; i++) {
            if (name.equals(widgets[i].getName())) {
                return widgets[i];
            }
        }
        return null;
    }

    /**
     * A widget by name anywhere below this one, nearest level first.
     */
    public Widget getWidget(String name) {
        Widget w = findWidget(name);
        for (int i = 0 ; (w == null) && (i < nwidgets) ; i++) {
            w = widgets[i].getWidget(name);
        }
        return w;
    }

    /**
     * The deepest visible widget at x, y, given in the parent's coordinates.
     */
    public Widget locateWidget(int x, int y) {
        if (!visible || (x < this.x) || (y < this.y) ||
            (x >= this.x + width) || (y >= this.y + height)) {
            return null;
        }
        x -= this.x + tx;
        y -= this.y + ty;
        for (int i = nwidgets ; i-- > 0 ;) {
            Widget w = widgets[i].locateWidget(x, y);
            if (w != null) {
                return w;
            }
        }
        return this;
    }

    /**
     * Paint last and be found first among the siblings.
     */
    public void toFront() {
        Widget p = parent;
        if ((p != null) && (p.widgets[p.nwidgets - 1] != this)) {
            int i = 0;
            while (p.widgets[i] != this) {
                i++;
            }
            System.arraycopy(p.widgets, i + 1, p.widgets, i, p.nwidgets - i - 1);
            p.widgets[p.nwidgets - 1] = this;
            repaint();
        }
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    //
    // geometry and layout
    //

    public void move(int x, int y) {
        reshape(x, y, width, height);
    }

    public void resize(int width, int height) {
        reshape(x, y, width, height);
    }

    public void resize(Dimension d) {
        reshape(x, y, d.width, d.height);
    }

    public void reshape(int x, int y, int width, int height) {
        if ((x != this.x) || (y != this.y) || (width != this.width) || (height != this.height)) {
            repaint();
            if (((width != this.width) || (height != this.height)) && !laying) {
                valid = false;
            }
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            repaint();
        }
    }

    public Dimension getPreferredSize() {
        return new Dimension(width, height);
    }

    public Dimension preferredSize() {
        return getPreferredSize();
    }

    public void layout() {
    }

    /**
     * Lays this widget out if it is not valid, then its children. What its layout does to its own
     * size leaves it laid out; a change made on the way, by its children (a content size, say) or
     * by another thread, gets a second layout.
     */
    public void validate() {
        for (int n = 0 ; n < 2 ; n++) {
            if (!valid) {
                valid = true;
                laying = true;
                layout();
                laying = false;
            }
            for (int i = 0 ; i < nwidgets ; i++) {
                widgets[i].validate();
            }
            if (valid) {
                return;
            }
        }
    }

    public void invalidate() {
        valid = false;
        repaint();
    }

    //
    // visibility and state
    //

    public void show() {
        show(true);
    }

    public void hide() {
        show(false);
    }

    public void show(boolean b) {
        if (visible != b) {
            if (!b) {
                repaint();
                PlayerPanel p = getPlayerPanel();
                if (p != null) {
                    p.hiding(this);
                }
            }
            visible = b;
            if (parent != null) {
                parent.invalidate();
            }
            repaint();
        }
    }

    public boolean isVisible() {
        return visible;
    }

    /**
     * Visible up to the root, and the root shown by a showing player.
     */
    public boolean isShowing() {
        Widget w = this;
        for (; w.parent != null ; w = w.parent) {
            if (!w.visible) {
                return false;
            }
        }
        return w.visible && (w.panel != null) && w.panel.isShowing();
    }

    public void enable() {
        disable(false);
    }

    public void disable() {
        disable(true);
    }

    public void disable(boolean b) {
        if (disabled != b) {
            disabled = b;
            repaint();
        }
    }

    public boolean isDisabled() {
        return disabled;
    }

    //
    // painting
    //

    public void paint(Graphics g) {
    }

    /**
     * Paint the area x, y, w, h (in this widget's coordinates): the background unless
     * transparent, then paint(g). The player paints the children afterwards.
     */
    public void paint(Graphics g, int x, int y, int w, int h) {
        if (!transparent) {
            g.setColor(background);
            g.fillRect(x, y, w, h);
            g.setColor(foreground);
        }
        paint(g);
    }

    public void repaint() {
        repaint(-tx, -ty, width, height);
    }

    public void repaint(int tm) {
        repaint();
    }

    /**
     * Repaint an area given in this widget's coordinates.
     */
    public void repaint(int x, int y, int w, int h) {
        Widget r = this;
        for (; r.parent != null ; r = r.parent) {
            if (!r.visible) {
                return;
            }
            x += r.x + r.tx;
            y += r.y + r.ty;
        }
        if (r.panel != null) {
            r.panel.repaint(x + r.x + r.tx, y + r.y + r.ty, w, h);
        }
    }

    public FontMetrics getFontMetrics(Font f) {
        return Toolkit.getDefaultToolkit().getFontMetrics(f);
    }

    public Font getFont() {
        return font;
    }

    public void setFont(Font f) {
        wFont = f;
        initAll();
        invalidate();
    }

    public Image getImage(String url) {
        Presentation p = getPresentation();
        return (p == null) ? null : p.getImage(url);
    }

    public AudioClip getAudioClip(String url) {
        Presentation p = getPresentation();
        return (p == null) ? null : p.getAudioClip(url);
    }

    public boolean imageUpdate(Image img, int flags, int x, int y, int w, int h) {
        if ((flags & (ALLBITS | FRAMEBITS)) != 0) {
            repaint();
        }
        return (flags & (ALLBITS | ABORT | ERROR)) == 0;
    }

    //
    // colours
    //

    public Color getForeground() {
        return foreground;
    }

    public Color getBackground() {
        return background;
    }

    public void setForeground(Color c) {
        wForeground = c;
        inheritForeground();
        repaint();
    }

    public void setBackground(Color c) {
        wBackground = c;
        initAll();
        repaint();
    }

    public void setHilite(Color c) {
        hilite = c;
        repaint();
    }

    public Color getFocusColor() {
        return foreground;
    }

    public Color getSelForeground() {
        Presentation p = getPresentation();
        return (p == null) ? Presentation.defaultSelForeground : p.getSelForeground();
    }

    public Color getSelBackground() {
        Presentation p = getPresentation();
        return (p == null) ? Presentation.defaultSelBackground : p.getSelBackground();
    }

    public Color getSelFocusColor() {
        return getSelForeground();
    }

    /**
     * Take the foreground from the parent unless set here, and pass it on.
     */
    void inheritForeground() {
        foreground = (wForeground != null) ? wForeground :
            (parent != null) ? parent.foreground : defaultForeground;
        for (int i = 0 ; i < nwidgets ; i++) {
            if (widgets[i].wForeground == null) {
                widgets[i].inheritForeground();
            }
        }
    }

    /**
     * Take every colour and the font from the parent unless set here, for the whole subtree.
     */
    void initAll() {
        foreground = (wForeground != null) ? wForeground :
            (parent != null) ? parent.foreground : defaultForeground;
        background = (wBackground != null) ? wBackground :
            (parent != null) ? parent.background : defaultBackground;
        font = (wFont != null) ? wFont : (parent != null) ? parent.font : defaultFont;
        for (int i = 0 ; i < nwidgets ; i++) {
            widgets[i].initAll();
        }
    }

    //
    // events
    //

    public boolean handleEvent(Event evt) {
        return false;
    }

    /**
     * Deliver to handleEvent, then to the parent in its coordinates, then from the root to the
     * player.
     */
    public boolean postEvent(Event evt) {
        if (handleEvent(evt)) {
            return true;
        }
        if (parent != null) {
            evt.translate(x + tx, y + ty);
            return parent.postEvent(evt);
        }
        if (panel != null) {
            return panel.postEvent(evt);
        }
        return false;
    }

    public void action() {
        postEvent(new Event(this, Event.ACTION_EVENT, null));
    }

    //
    // focus
    //

    public void requestFocus() {
        PlayerPanel p = getPlayerPanel();
        if (p != null) {
            p.setFocus(this);
        } else {
            focus = true;
        }
    }

    public boolean hasFocus() {
        return focus;
    }

    public boolean focusInterest() {
        return false;
    }

    public Widget currentFocus() {
        PlayerPanel p = getPlayerPanel();
        if (p != null) {
            return p.focusWidget;
        }
        return focus ? this : null;
    }

    public void clearFocus() {
        PlayerPanel p = getPlayerPanel();
        if (p != null) {
            p.setFocus(null);
        }
        focus = false;
    }

    /**
     * Give the focus to the first widget of the presentation that wants it.
     */
    public void firstFocus() {
        Widget r = this;
        while (r.parent != null) {
            r = r.parent;
        }
        r.findFocus(null, false, true);
    }

    /**
     * Move the focus from this widget to the next (or previous) one that wants it.
     */
    void findFocus(boolean backward) {
        if (parent != null) {
            parent.findFocus(this, true, !backward);
        } else {
            findFocus(null, true, !backward);
        }
    }

    /**
     * Give the focus to a widget of this subtree after (forward) or before the subtree holding
     * from, or to the first (last) one when from is null. With next set the search goes on in the
     * parent and wraps at the root. Returns whether a widget took the focus.
     */
    boolean findFocus(Widget from, boolean next, boolean forward) {
        int i = -1;
        if (from != null) {
            // the child that holds from, which is searched first
            Widget c = from;
            while ((c != null) && (c.parent != this)) {
                c = c.parent;
            }
            if (c != null) {
                for (i = 0 ; widgets[i] != c ; i++);
                if ((c != from) && c.findFocus(from, false, forward)) {
                    return true;
                }
            }
        } else if (forward && takesFocus()) {
            requestFocus();
            return true;
        }
        if (forward) {
            for (int j = i + 1 ; j < nwidgets ; j++) {
                if (widgets[j].visible && widgets[j].findFocus(null, false, true)) {
                    return true;
                }
            }
        } else {
            for (int j = (i < 0) ? nwidgets - 1 : i - 1 ; j >= 0 ; j--) {
                if (widgets[j].visible && widgets[j].findFocus(null, false, false)) {
                    return true;
                }
            }
            if ((from != this) && takesFocus()) {
                requestFocus();
                return true;
            }
        }
        if (next) {
            if (parent != null) {
                return parent.findFocus(this, true, forward);
            }
            return findFocus(null, false, forward);
        }
        return false;
    }

    private boolean takesFocus() {
        return visible && !disabled && focusInterest();
    }

    /**
     * The presentation's default button.
     */
    public Widget getDefaultButton() {
        Presentation p = getPresentation();
        return (p == null) ? null : p.findDefault();
    }

    Widget findDefault() {
        if ((this instanceof CommandButtonWidget) && ((CommandButtonWidget)this).isDefault && visible) {
            return this;
        }
        for (int i = 0 ; i < nwidgets ; i++) {
            Widget w = widgets[i].findDefault();
            if (w != null) {
                return w;
            }
        }
        return null;
    }

    public void clearPopups() {
        PlayerPanel p = getPlayerPanel();
        if (p != null) {
            p.clearPopups();
        }
    }

    //
    // context
    //

    public Presentation getPresentation() {
        Widget r = this;
        while (r.parent != null) {
            r = r.parent;
        }
        return (r instanceof Presentation) ? r.getPresentation() : null;
    }

    public PlayerPanel getPlayerPanel() {
        Widget r = this;
        while (r.parent != null) {
            r = r.parent;
        }
        return r.panel;
    }

    public String getKey(String k) {
        Presentation p = getPresentation();
        return (p == null) ? k : p.findResourceKey(k);
    }

    public String getKey(String k, boolean editing) {
        Presentation p = getPresentation();
        return (p == null) ? k : p.findResourceKey(k, editing);
    }

    public void setCursor(int c) {
        Presentation p = getPresentation();
        if (p != null) {
            p.setCursor(c);
        }
    }

    public void resetCursor() {
        Presentation p = getPresentation();
        if (p != null) {
            p.resetCursor();
        }
    }

    //
    // values
    //

    public Object getValue() {
        return null;
    }

    public void setValue(Object value) {
    }

    public String getText() {
        return null;
    }

    public void setText(String text) {
    }

    //
    // lifecycle, called by the player on the whole tree
    //

    public void init() {
    }

    public void start() {
    }

    public void stop() {
    }

    public void destroy() {
    }

    //
    // properties
    //

    public void getProperties(PropertyList p) {
        p.setString("name", name, null);
        p.setInteger("x", x, 0);
        p.setInteger("y", y, 0);
        p.setInteger("width", width, 0);
        p.setInteger("height", height, 0);
        p.setColor("foreground", wForeground, null);
        p.setColor("background", wBackground, null);
        p.setColor("hilite", hilite, Color.white);
        p.setFont("font", wFont, null);
        p.setBoolean("visible", visible, true);
        p.setBoolean("disabled", disabled, false);
        p.setBoolean("transparent", transparent, false);
        p.setString("tip", tip, null);
        getChildProperties(p);
    }

    public void getChildProperties(PropertyList p) {
        if (nwidgets > 0) {
            p.setObjectArray("children", nwidgets, widgets);
        }
    }

    /**
     * The children read replace those made by the constructor.
     */
    public void setProperties(PropertyList p) {
        removeAll();
        name = p.getString("name", null);
        x = p.getInteger("x", 0);
        y = p.getInteger("y", 0);
        width = p.getInteger("width", 0);
        height = p.getInteger("height", 0);
        wForeground = p.getColor("foreground", null);
        wBackground = p.getColor("background", null);
        hilite = p.getColor("hilite", Color.white);
        wFont = p.getFont("font", null);
        visible = p.getBoolean("visible", true);
        disabled = p.getBoolean("disabled", false);
        transparent = p.getBoolean("transparent", false);
        tip = p.getString("tip", null);
        Object c[] = p.getObjectArray("children", null);
        for (int i = 0 ; (c != null) && (i < c.length) ; i++) {
            if (c[i] instanceof Widget) {
                add((Widget)c[i]);
            }
        }
        initAll();
        valid = false;
    }

    /**
     * Apply properties changed after loading.
     */
    public void applyProperties(PropertyList p) {
        invalidate();
    }

    //
    // tips, builder and debugging
    //

    public String getTip() {
        return tip;
    }

    public String getTip(int x, int y) {
        return getTip();
    }

    public String getEditor() {
        return null;
    }

    public void paramString(StringBuffer sb) {
        if (name != null) {
            sb.append(name);
            sb.append(',');
        }
        sb.append(x);
        sb.append(',');
        sb.append(y);
        sb.append(',');
        sb.append(width);
        sb.append('x');
        sb.append(height);
        if (!visible) {
            sb.append(",hidden");
        }
    }

    public String toString() {
        StringBuffer sb = new StringBuffer();
        paramString(sb);
        return getClass().getName() + "[" + sb + "]";
    }
}
