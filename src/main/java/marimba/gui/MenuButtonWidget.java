/*
 * Implements a button that pops up a PopupMenu below itself, or above it when there is less room
 * below, and draws a small down-pointing triangle after its label. The menu's items persist as one
 * comma-separated "items" property. Mouse down, space or Enter, and action() all mark the button
 * down and open the menu, while mouse up and regaining focus release it.
 */
package marimba.gui;

import java.awt.Event;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.util.StringTokenizer;

import marimba.persist.PropertyList;

/**
 * A Widget that pops up a menu.
 **/
public
class MenuButtonWidget extends CommandButtonWidget {
    /**
     * The menu popped up by this widget.
     **/
    public PopupMenu menu = new PopupMenu();

    public MenuButtonWidget() {
        menu.setOwner(this);
        menu.add("One");
        menu.add("Two");
        menu.add("-");
        menu.add("*Three");
        menu.add("Four");
    }

    /**
     * Reads only the first nitems entries, so labels must hold at least that many.
     */
    public MenuButtonWidget(int nitems, String[] labels) {
        menu.setOwner(this);
        for (int i = 0; i < nitems; i++) {
            menu.add(labels[i]);
        }
    }

    /**
     * Joins labels in menu order with commas and prefixes '*' to each disabled item except the "-"
     * separator; enabled "A" and disabled "B" give "A,*B".
     */
    public void getProperties(PropertyList lst) {
        super.getProperties(lst);
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < menu.getItemCount(); i++) {
            if (i > 0) {
                sb.append(',');
            }
            PopupMenuItemWidget w = (PopupMenuItemWidget) menu.getItem(i);
            if (w.disabled && !w.label.equals("-")) {
                sb.append("*");
            }
            sb.append(w.label);
        }
        lst.setString("items", sb.toString(), "");
    }

    /**
     * Replaces the menu outright, dropping one set through setMenu, and hands each token unchanged
     * to add; an empty property yields an empty menu, and a label containing a comma comes back as
     * two items.
     */
    public void setProperties(PropertyList lst) {
        super.setProperties(lst);
        String items = lst.getString("items", "");
        menu = new PopupMenu();
        menu.setOwner(this);
        StringTokenizer toks = new StringTokenizer(items, ",");
        while (toks.hasMoreTokens()) {
            String item = toks.nextToken();
            menu.add(item);
        }
    }

    /**
     * Returns the popup menu.
     **/
    public PopupMenu getMenu() {
        return menu;
    }

    /**
     * Sets the popup menu.
     **/
    public void setMenu(PopupMenu menu) {
        this.menu = menu;
        menu.setOwner(this);
    }

    /**
     * Moves the left edge 6 pixels left and the right edge 4 right to make room for the triangle.
     */
    protected Rectangle getLabelBounds() {
        Rectangle r = super.getLabelBounds();
        r.x -= 6;
        r.width += 10;
        return r;
    }

    public void paintLabel(Graphics g, String s, int x, int y) {
        FontMetrics fm = g.getFontMetrics();
        g.drawString(s, x, y);
        // The triangle starts 3 pixels past the text and 7 above the baseline; its four rows span
        // 7, 5, 3 and 1 pixels.
        x += fm.stringWidth(s) + 3;
        y -= 7;
        for (int i = 0; i < 4; i++) {
            g.drawLine(x + i, y + i, x + 6 - i, y + i);
        }
    }

    public void popupMenu() {
        down = true;
        repaint();
        menu.setBackground(background);
        menu.setForeground(foreground);
        menu.setMouseUpPopDown(false);
        menu.popup(this, 0, height);
        int menuH = menu.getPopupHeight();
        // Adds each ancestor's y and ty up to and including the nearest PopupWidget, giving the
        // button's top in that widget's coordinates.
        int y = this.y;
        Widget w = parent;
        while (w != null) {
            y += w.y + w.ty;
            if (w instanceof PopupWidget) {
                break;
            }
            w = w.parent;
        }
        // Sums, level by level, the gap between each widget's bottom and its parent's bottom: the
        // room below the button.
        int h = 0;
        w = this;
        while (w != null) {
            if (w.parent != null) {
                h += w.parent.height - (w.y + w.ty + w.height);
            }
            if (w instanceof PopupWidget) {
                break;
            }
            w = w.parent;
        }
        // Example: y=300, h=100 and menuH=350 put the top at -50, so it is clamped to 0 and the
        // height cut to 300; the width loses 15 only when the full height fits.
        if (menuH > h && y > h) {
            // Not enough room below: place the menu above the button.
            int newH = menuH;
            int menuY = y - newH;
            if (menuY < 0) {
                newH += menuY;
                menuY = 0;
            }
            if (menuH <= newH) {
                menu.reshape(menu.x, menuY, menu.width - 15, newH);
            } else {
                menu.reshape(menu.x, menuY, menu.width, newH);
            }
        }

        menu.requestFocus();
    }

    public boolean handleEvent(Event evt) {
        if (!disabled) {
            switch (evt.id) {
            case Event.KEY_PRESS: {
                switch (evt.key) {
                case ' ':
                case '\n':
                    // Only keys aimed at the button open the menu, and the first item is then
                    // selected for keyboard use.
                    if (evt.target == this) {
                        popupMenu();
                        menu.select(0);
                        return true;
                    }
                    break;
                }
                break;
            }

            case Event.KEY_RELEASE: {
                switch (evt.key) {
                case ' ':
                    return true;
                }
                break;
            }
            case Event.MOUSE_DOWN:
                popupMenu();
                return false;

            case Event.MOUSE_UP:
                down = false;
                repaint();
                return true;

            case Event.MOUSE_DRAG:
                requestFocus();
                return true;

            case Event.GOT_FOCUS:
                down = false;
                break;
            }
        }
        return super.handleEvent(evt);
    }

    /**
     * Unlike popupMenu, skips the colour setup and the move above the button.
     */
    public void action() {
        down = true;
        repaint();
        menu.popup(this, 0, height);
        menu.select(0);
        menu.requestFocus();
    }
}
