/*
 * Represents one row of a ListWidget, reached as the grandparent through the content widget
 * holding the items. Every selection change goes through select(boolean): in an exclusive list it
 * first deselects the sibling items, then repaints and posts the list event. paint fills the
 * selection background and gives each column's x and one shared baseline to the per-column paint
 * hook.
 */
package marimba.gui;

import java.awt.Event;
import java.awt.FontMetrics;
import java.awt.Graphics;

/**
 * An item of a ListWidget: a click selects it, a double click is the list's action. Selecting
 * posts LIST_SELECT (LIST_DESELECT) with the list as target.
 */
public class ListItemWidget extends Widget {
    public boolean selected;

    public String key() {
        return getText();
    }

    /**
     * The list: the parent of the content holding this item.
     */
    public ListWidget getListWidget() {
        if ((parent != null) && (parent.parent instanceof ListWidget)) {
            return (ListWidget)parent.parent;
        }
        return null;
    }

    public void select() {
        select(true);
    }

    public void select(boolean b) {
        // Returning on no change keeps the sibling deselects from posting events for items already
        // off.
        if (selected == b) {
            return;
        }
        ListWidget list = getListWidget();
        // Only a select clears siblings, so each sibling's LIST_DESELECT is posted before this
        // item's LIST_SELECT.
        if (b && (list != null) && list.exclusive) {
            for (int i = 0 ; i < parent.nwidgets ; i++) {
                Widget w = parent.widgets[i];
                if ((w != this) && (w instanceof ListItemWidget)) {
                    ((ListItemWidget)w).select(false);
                }
            }
        }
        selected = b;
        repaint();
        if (list != null) {
            list.postEvent(new Event(list, b ? Event.LIST_SELECT : Event.LIST_DESELECT, this));
        }
    }

    public void paint(Graphics g) {
        if (selected) {
            g.setColor(getSelBackground());
            g.fillRect(0, 0, width, height);
        }
        g.setFont(font);
        FontMetrics fm = g.getFontMetrics();
        // Centres one text line vertically: height 20, font height 14 and ascent 11 give (20 - 14)
        // / 2 + 11 = 14.
        int baseline = (height - fm.getHeight()) / 2 + fm.getAscent();
        ListWidget list = getListWidget();
        // Without a list or with no columns, the whole item is painted as column 0 at x 0.
        if ((list == null) || (list.ncols == 0)) {
            paint(g, 0, 0, baseline);
        } else {
            for (int i = 0 ; i < list.ncols ; i++) {
                paint(g, i, list.cols[i].x, baseline);
            }
        }
    }

    /**
     * Paint one column at x on the baseline y.
     */
    public void paint(Graphics g, int column, int x, int y) {
    }

    public boolean handleEvent(Event evt) {
        if ((evt.id == Event.MOUSE_DOWN) && !disabled) {
            select(true);
            ListWidget list = getListWidget();
            if ((evt.clickCount == 2) && (list != null)) {
                list.action();
            }
            // Reports the press as not handled even after selecting.
            return false;
        }
        return super.handleEvent(evt);
    }
}
