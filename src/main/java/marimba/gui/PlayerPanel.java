package marimba.gui;

import java.awt.Dimension;
import java.awt.Event;
import java.awt.Graphics;
import java.awt.Panel;
import java.awt.Rectangle;
import java.awt.Window;
import java.util.Vector;

import marimba.util.Timer;
import marimba.util.TimerClient;

/**
 * An AWT Panel that shows and runs one Presentation. It paints the widget tree through the shared
 * BackingStore, turns AWT mouse and key events into widget events (the mouse goes to the widget
 * under it, to the widget pressed while dragging, and to the top popup while one is up; keys go to
 * the focus widget), keeps the focus, the popups and the tip, and starts and stops the widgets.
 */
public class PlayerPanel extends Panel {
    /** One backing store serves every panel; it is also the lock of the widget trees */
    static BackingStore backing = new BackingStore();

    static final int TIP_DELAY = 750;

    public Presentation presentation;
    Object context;
    boolean started;
    boolean tips = true;

    /** The widget with the focus, the one pressed, the one under the mouse */
    Widget focusWidget, capture, hover;
    /** The popups, the top one last, and the tip */
    Vector popups = new Vector();
    PopupWidget tip;
    int mouseX, mouseY;

    TimerClient tipper = new TimerClient() {
        public long tick(long tm, Object arg) {
            showTip();
            return -1;
        }
    };

    public PlayerPanel() {
        this(null);
    }

    public PlayerPanel(Object context) {
        this.context = context;
        setLayout(null);
        // the tab key is a widget key, not the AWT focus traversal key
        setFocusTraversalKeysEnabled(false);
    }

    public Object getContext() {
        return context;
    }

    public BackingStore getBackingStore() {
        return backing;
    }

    public static void flush() {
        backing.flush();
    }

    public boolean editing() {
        return false;
    }

    public void enableTips(boolean b) {
        tips = b;
        if (!b) {
            hideTip();
        }
    }

    public boolean getTipsEnabled() {
        return tips;
    }

    //
    // presentation and lifecycle
    //

    public Presentation getPresentation() {
        return presentation;
    }

    /**
     * Show p (null shows nothing): the old one is stopped and destroyed, the new one initialised
     * and, when this panel runs, started.
     */
    public void setPresentation(Presentation p) {
        synchronized (backing) {
            Presentation old = presentation;
            if (old != null) {
                clearPopups();
                setFocus(null);
                if (started) {
                    lifecycle(old, 2);
                }
                lifecycle(old, 3);
                old.panel = null;
            }
            capture = hover = null;
            presentation = p;
            if (p != null) {
                p.panel = this;
                p.initAll();
                Dimension d = size();
                if (p.isResizable() && (d.width > 0) && (d.height > 0)) {
                    p.reshape(0, 0, d.width, d.height);
                } else {
                    p.move(0, 0);
                }
                lifecycle(p, 0);
                p.visible = true;
                // the window takes the presentation's title
                String t = p.title;
                if (t != null) {
                    p.title = null;
                    p.setTitle(p.getKey(t));
                }
                if (started) {
                    lifecycle(p, 1);
                }
            }
        }
        // a window not sized yet takes the presentation's size
        if ((p != null) && (getParent() instanceof Window) && (getParent().size().width == 0)) {
            ((Window)getParent()).pack();
        }
        repaint();
    }

    public void replacePresentation(Presentation p) {
        setPresentation(p);
    }

    public void start() {
        if (!started) {
            started = true;
            if (presentation != null) {
                lifecycle(presentation, 1);
            }
        }
    }

    public void stop() {
        if (started) {
            started = false;
            clearPopups();
            hideTip();
            if (presentation != null) {
                lifecycle(presentation, 2);
            }
        }
    }

    public void destroy() {
        stop();
        if (presentation != null) {
            lifecycle(presentation, 3);
        }
    }

    /**
     * Call init (0), start (1), stop (2) or destroy (3) on a widget tree.
     */
    static void lifecycle(Widget w, int op) {
        switch (op) {
          case 0: w.init(); break;
          case 1: w.start(); break;
          case 2: w.stop(); break;
          case 3: w.destroy(); break;
        }
        for (int i = 0 ; i < w.nwidgets ; i++) {
            lifecycle(w.widgets[i], op);
        }
    }

    /**
     * w leaves the tree: it loses the focus, the mouse, and is stopped.
     */
    void removing(Widget w) {
        hiding(w);
        if (inside(capture, w)) {
            capture = null;
        }
        if (inside(hover, w)) {
            hover = null;
        }
        if (started) {
            lifecycle(w, 2);
        }
        lifecycle(w, 3);
    }

    void hiding(Widget w) {
        if (inside(focusWidget, w)) {
            setFocus(null);
        }
    }

    static boolean inside(Widget w, Widget p) {
        for (; w != null ; w = w.parent) {
            if (w == p) {
                return true;
            }
        }
        return false;
    }

    //
    // focus
    //

    public void firstFocus() {
        if (presentation != null) {
            presentation.firstFocus();
        }
    }

    /**
     * Move the focus to w, or nowhere. focus is set at once; LOST_FOCUS and GOT_FOCUS follow,
     * to the two widgets only (a TreeWidget takes a GOT_FOCUS as its own).
     */
    void setFocus(Widget w) {
        Widget old = focusWidget;
        if (old == w) {
            if (w != null) {
                w.focus = true;
            }
            return;
        }
        focusWidget = w;
        if (w != null) {
            w.focus = true;
        }
        if (old != null) {
            old.focus = false;
            old.handleEvent(new Event(old, Event.LOST_FOCUS, null));
            old.repaint();
        }
        if ((w != null) && (focusWidget == w)) {
            w.handleEvent(new Event(w, Event.GOT_FOCUS, null));
            w.repaint();
        }
    }

    //
    // popups and tips
    //

    void addPopup(PopupWidget p) {
        if (p instanceof Tip) {
            hideTip();
            tip = p;
        } else {
            hideTip();
            popups.removeElement(p);
            popups.addElement(p);
        }
        p.repaint();
    }

    void removePopup(PopupWidget p) {
        if (p == tip) {
            tip = null;
        } else if (popups.removeElement(p)) {
            if (inside(focusWidget, p)) {
                setFocus(null);
            }
            if (inside(capture, p)) {
                capture = null;
            }
            if (inside(hover, p)) {
                hover = null;
            }
        } else {
            return;
        }
        repaint(p.x, p.y, p.width, p.height);
    }

    public void clearPopups() {
        while (popups.size() > 0) {
            PopupWidget p = (PopupWidget)popups.lastElement();
            p.popdown();
            popups.removeElement(p);
        }
    }

    PopupWidget topPopup() {
        return (popups.size() > 0) ? (PopupWidget)popups.lastElement() : null;
    }

    void hideTip() {
        Timer.master.remove(tipper);
        if (tip != null) {
            tip.popdown();
        }
    }

    /**
     * The tip of the widget under the mouse, after the mouse rested.
     */
    void showTip() {
        synchronized (backing) {
            Widget w = hover;
            if (!tips || (w == null) || (tip != null) || (popups.size() > 0)) {
                return;
            }
            int x = mouseX, y = mouseY;
            for (Widget p = w ; p != null ; p = p.parent) {
                x -= p.x + p.tx;
                y -= p.y + p.ty;
            }
            String s = w.getTip(x, y);
            if ((s != null) && (s.length() > 0)) {
                new Tip(w, s, x, y);
            }
        }
    }

    //
    // painting
    //

    public Dimension preferredSize() {
        Presentation p = presentation;
        if (p != null) {
            return new Dimension(p.width, p.height);
        }
        return new Dimension(100, 100);
    }

    public Dimension minimumSize() {
        return preferredSize();
    }

    public void update(Graphics g) {
        paint(g);
    }

    public void paint(Graphics g) {
        Dimension d = size();
        Rectangle r = g.getClipBounds();
        if (r == null) {
            r = new Rectangle(0, 0, d.width, d.height);
        }
        synchronized (backing) {
            Presentation p = presentation;
            validateAll();
            Graphics og = backing.getGraphics(this);
            og.clipRect(r.x, r.y, r.width, r.height);
            og.setColor(getBackground());
            og.fillRect(r.x, r.y, r.width, r.height);
            if ((p != null) && p.visible) {
                paintWidget(og, p, r.x, r.y, r.width, r.height);
                for (int i = 0 ; i < popups.size() ; i++) {
                    paintWidget(og, (Widget)popups.elementAt(i), r.x, r.y, r.width, r.height);
                }
                if (tip != null) {
                    paintWidget(og, tip, r.x, r.y, r.width, r.height);
                }
            }
            og.dispose();
            backing.paint(g);
        }
    }

    /**
     * Size the presentation to the panel and lay out what is not valid.
     */
    void validateAll() {
        synchronized (backing) {
            Presentation p = presentation;
            Dimension d = size();
            if ((p != null) && p.isResizable() && (d.width > 0) &&
                ((p.width != d.width) || (p.height != d.height))) {
                p.resize(d.width, d.height);
            }
            if (p != null) {
                p.validate();
            }
            for (int i = 0 ; i < popups.size() ; i++) {
                ((Widget)popups.elementAt(i)).validate();
            }
        }
    }

    /**
     * Paint w and its children where they meet the area x, y, w, h of w's parent.
     */
    static void paintWidget(Graphics g, Widget w, int x, int y, int width, int height) {
        int x0 = Math.max(x, w.x), y0 = Math.max(y, w.y);
        int x1 = Math.min(x + width, w.x + w.width), y1 = Math.min(y + height, w.y + w.height);
        if ((x1 <= x0) || (y1 <= y0)) {
            return;
        }
        Graphics wg = g.create();
        try {
            wg.translate(w.x + w.tx, w.y + w.ty);
            x0 -= w.x + w.tx;
            y0 -= w.y + w.ty;
            x1 -= w.x + w.tx;
            y1 -= w.y + w.ty;
            wg.clipRect(x0, y0, x1 - x0, y1 - y0);
            wg.setFont(w.font);
            wg.setColor(w.foreground);
            try {
                w.paint(wg, x0, y0, x1 - x0, y1 - y0);
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
            for (int i = 0 ; i < w.nwidgets ; i++) {
                if (w.widgets[i].visible) {
                    paintWidget(wg, w.widgets[i], x0, y0, x1 - x0, y1 - y0);
                }
            }
        } finally {
            wg.dispose();
        }
    }

    //
    // events
    //

    /**
     * The widget the mouse is on: in the top popup while one is up (the popup itself when the
     * mouse is outside it), otherwise in the presentation.
     */
    Widget widgetAt(int x, int y) {
        validateAll();
        PopupWidget top = topPopup();
        if (top != null) {
            Widget w = top.locateWidget(x, y);
            return (w != null) ? w : top;
        }
        Presentation p = presentation;
        return (p == null) ? null : p.locateWidget(x, y);
    }

    /**
     * Hand an AWT event to a widget in its own coordinates.
     */
    boolean deliver(Widget w, Event evt, int id) {
        if (w == null) {
            return false;
        }
        int x = evt.x, y = evt.y;
        for (Widget p = w ; p != null ; p = p.parent) {
            x -= p.x + p.tx;
            y -= p.y + p.ty;
        }
        Event e = new Event(w, evt.when, id, x, y, evt.key, evt.modifiers, evt.arg);
        e.clickCount = evt.clickCount;
        return w.postEvent(e);
    }

    /**
     * Move the mouse over w: MOUSE_EXIT to the old widget, MOUSE_ENTER to the new.
     */
    void hover(Widget w, Event evt) {
        if (w != hover) {
            Widget old = hover;
            hover = w;
            deliver(old, evt, Event.MOUSE_EXIT);
            deliver(w, evt, Event.MOUSE_ENTER);
        }
    }

    public boolean handleEvent(Event evt) {
        if (evt.target != this) {
            // a widget event on its way out to the AWT parents
            return false;
        }
        {
            PopupWidget top = topPopup();
            Widget w;
            switch (evt.id) {
              case Event.MOUSE_DOWN:
                requestFocus();
                hideTip();
                w = widgetAt(evt.x, evt.y);
                // in a popup the popup takes the mouse, but for its scrollbars
                if ((top != null) && !(w instanceof ScrollbarWidget)) {
                    w = top;
                }
                capture = w;
                deliver(w, evt, evt.id);
                return true;

              case Event.MOUSE_DRAG:
              case Event.MOUSE_UP:
                mouseX = evt.x;
                mouseY = evt.y;
                w = capture;
                if ((top != null) && !inside(w, top)) {
                    w = top;
                }
                if (evt.id == Event.MOUSE_UP) {
                    capture = null;
                }
                deliver(w, evt, evt.id);
                if (evt.id == Event.MOUSE_UP) {
                    hover(widgetAt(evt.x, evt.y), evt);
                }
                return true;

              case Event.MOUSE_MOVE:
                mouseX = evt.x;
                mouseY = evt.y;
                hideTip();
                w = widgetAt(evt.x, evt.y);
                hover(w, evt);
                deliver((top != null) ? top : w, evt, evt.id);
                if (tips && (top == null)) {
                    Timer.master.add(tipper, System.currentTimeMillis() + TIP_DELAY, null);
                }
                return true;

              case Event.MOUSE_EXIT:
                hideTip();
                hover(null, evt);
                return true;

              case Event.MOUSE_ENTER:
                return true;

              case Event.KEY_PRESS:
              case Event.KEY_RELEASE:
              case Event.KEY_ACTION:
              case Event.KEY_ACTION_RELEASE:
                hideTip();
                w = focusWidget;
                if (w == null) {
                    w = (top != null) ? top : presentation;
                }
                if (deliver(w, evt, evt.id)) {
                    return true;
                }
                if ((evt.id == Event.KEY_PRESS) && (evt.key == '\t') && (presentation != null)) {
                    if (focusWidget != null) {
                        focusWidget.findFocus(evt.shiftDown());
                    } else {
                        presentation.findFocus(null, false, !evt.shiftDown());
                    }
                    return true;
                }
                return false;

              case Event.GOT_FOCUS:
              case Event.LOST_FOCUS:
                return true;
            }
        }
        return false;
    }
}
