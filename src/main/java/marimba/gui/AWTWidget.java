/*
 * Bridges a real AWT component into the widget tree: init() takes the component from
 * newComponent(), keeps it hidden and adds it to the player panel, start() marks it started unless
 * the panel is editing, and validate() then positions and shows it. stop() hides it again and
 * destroy() detaches and drops it.
 */
package marimba.gui;

import java.awt.Component;
import java.awt.Container;

/**
 * Abstract class for components implemented with AWT.
 *
 */
public abstract class AWTWidget extends Widget {
    /** The AWT component */
    public Component comp;

    /** The containing PlayerPanel */
    PlayerPanel player;

    /** This is true when start() called */
    boolean started;

    public abstract Component newComponent();

    public Component getComponent() {
        return comp;
    }

    public void init() {
        if ((comp = newComponent()) != null) {
            comp.hide();
            comp.setBackground(background);
            comp.setForeground(foreground);
            comp.setFont(font);
            Container c = getPlayerPanel();
            if (c != null) {
                c.add(comp);
            }
        }
    }

    public void start() {
        if ((comp != null) && !getPlayerPanel().editing()) {
            comp.setBackground(background);
            comp.setForeground(foreground);
            comp.setFont(font);
            started = true;
            player = getPlayerPanel();
        }
    }

    public void stop() {
        started = false;
        if (comp != null) {
            comp.hide();
        }
    }

    public void destroy() {
        if (comp != null) {
            comp.getParent().remove(comp);
            comp = null;
        }
    }

    public void validate() {
        super.validate();
        Widget w;
        int x = 0, y = 0;
        if (started && (comp != null) && (player != null) && !player.editing()) {
            // Sums each ancestor's position plus its tx/ty offset; e.g. a widget at (10,5) inside
            // one at (100,50), both with zero offsets, lands at (110,55) in panel coordinates.
            for (w = this; w != null; w = w.parent) {
                x += w.x + w.tx;
                y += w.y + w.ty;
            }
            comp.reshape(x, y, width, height);
            comp.show();
        }
    }
}
