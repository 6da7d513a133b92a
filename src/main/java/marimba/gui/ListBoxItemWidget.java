/*
 * One list box row holding a label string. key() exposes the raw label for lookups, while getText
 * and painting pass it through getKey. The row draws only in column 0, inset by INSET pixels. It
 * adds a dashed focus rectangle when selected and the owning ListBoxWidget, reached as the parent
 * of its list, allows selections and has focus.
 */
package marimba.gui;

import java.awt.Event;
import java.awt.Graphics;

/**
 * ListBoxItemWidget implementation. 
 */
public 
class ListBoxItemWidget extends ListItemWidget {

    /**
     * ListBoxContent adds this inset on both sides, so each row is 10 pixels wider than its widest
     * label.
     */
    public static final int INSET = 5;
    public String label;

    public ListBoxItemWidget(String label) {
	this.label = label;
    }

    public String getText() {
	return getKey(label);
    }

    public void setText(String s) {
	label = s;
	// Only redraws; row sizes change only when the list is laid out again.
	repaint();
    }

    protected ListBoxWidget getListBoxWidget() {
        Widget list = getListWidget();
        if (list != null) {
            // Assumes the list is a direct child of a ListBoxWidget, as ListBoxWidget.updateList
            // arranges by adding it to itself.
            return (ListBoxWidget) list.getParent();
        }
        return null;
    }
    
    /**
     * Raw label used by ListWidget.getItem(String) and addSorted for matching and ordering.
     */
    public String key() {
	return label;
    }

    public void paint(Graphics g, int column, int x, int y) {
	if (column == 0) {
	    g.setColor(selected ? getSelForeground() : foreground);
	    g.drawString(getKey(label), x + INSET, y);
	}
    }

    public void paint(Graphics g) {
	super.paint(g);

        ListBoxWidget listBoxWidget = getListBoxWidget();
	// All three must hold, so a selected row loses its focus rectangle when the box loses focus or
	// stops allowing selections.
	if (selected && listBoxWidget.getSelections() && listBoxWidget.hasFocus()) {
	    g.setColor(getSelFocusColor());
	    Dash.drawFocusRect(g, 0, 0, width, height);
	}
    }

    /**
     * Events are only handled when the owning list box allows selections.
     */
    public boolean handleEvent(Event evt) {
        if (getListBoxWidget().getSelections()) {
            return super.handleEvent(evt);
        } else {
            // Reports the event as handled so it does nothing further when selections are off.
            return true;
        }
    }
}
