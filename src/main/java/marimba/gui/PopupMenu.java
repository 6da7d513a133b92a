/*
 * Shows a popup list of PopupMenuItemWidget entries held in the content of a
 * ScrollingContainerWidget, which is attached only while the menu is up: popup adds and sizes it,
 * popdown removes it and hands focus back to the owner. Its height can be capped at maxVisible
 * items, with a vertical scrollbar when the items need more room. The up and down arrows move a
 * wrapping selection, Enter runs the current item's action and Escape closes. With the mouse,
 * moving inside the menu arms it, dragging highlights the item under the pointer and releasing
 * runs it. current is the single selected item, and the items themselves also set and clear it.
 */
package marimba.gui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Graphics;

public class PopupMenu extends PopupWidget {
    
    /**
     * Read by each item's paint to draw a focus rectangle around the selected item.
     */
    public boolean itemFocus = false;
    /**
     * Items live in this container's content, not directly in the menu.
     */
    protected ScrollingContainerWidget container = new ScrollingContainerWidget();
    /**
     * True once the pointer has moved or dragged inside the menu; it decides whether a press
     * closes the menu and whether a release runs the current item.
     */
    protected boolean dragged;
    public Widget owner;
    public PopupMenuItemWidget current;
    /**
     * When true, a release without a drag closes the menu. popdown sets it false, so after the
     * menu is reopened the first such release keeps it open and sets this flag again.
     */
    protected boolean mouseUpPopDown = true;

    /**
     * Set by popdown so a LOST_FOCUS arriving afterwards does not call popdown a second time; that
     * event clears it.
     */
    boolean poppingDown;
    /**
     * Zero or less means no cap on the number of visible items.
     */
    public int maxVisible;

    public Widget getOwner() {
	return owner;
    }
    
    public void setOwner(Widget owner) {
	this.owner = owner;
    }

    public boolean getItemFocus() {
	return itemFocus;
    }

    public void setItemFocus(boolean val) {
	itemFocus = val;
    }

    public int getMaxVisible() {
	return maxVisible;
    }
    
    public void setMaxVisible(int lines) {
	maxVisible = lines;
    }    

    protected int getPopupHeight() {
	// With a cap, sums the preferred heights of the first maxVisible items plus 2 for the border,
	// e.g. three 17-pixel items give 53; otherwise it uses the full preferred height.
	int popHeight = 0;
	if (maxVisible > 0) {
	    for (int i = 0; i < getItemCount() && i < maxVisible; i++) {
		popHeight += getItem(i).getPreferredSize().height;
	    }
	    popHeight += 2;
	} else {
	    popHeight = getPreferredSize().height;
	}
	return popHeight;
    }

    public void popup(Widget w, int x, int y) {
	// The container must be attached before sizing and layout, since every item query goes through
	// its content.
	add(container);
	dragged  = false;
	invalidate();
	

	super.popup(w, x, y);
	resize(getPreferredSize().width, getPopupHeight());
	fit();
	if (container.vert != null) {
	  container.vert.setHilite(new Color(232, 232, 232));
	}
	layoutContainer();
	// Layout has just set contHeight, so content taller than the popup widens it by 15 pixels.
	if (container.contHeight > height) {
	    resize(width+15, height);
	}
    }

    /**
     * popup with a preferred width
     */

    public void popup(Widget w, int x, int y, int prefWidth) {
	// Same as the other popup, but the width is fixed to prefWidth, and there is no layout or
	// widening afterwards.
	add(container);
	dragged  = false;
	invalidate();

	super.popup(w, x, y);
	resize(prefWidth, getPopupHeight());
	fit();
	if (container.vert != null) {
	  container.vert.setHilite(new Color(232, 232, 232));
	}
    }

    public void fit() {
	int oy = y;

	// If super.fit moved the menu up, this restores the original top and shrinks the height by the
	// same amount, e.g. a move from y 300 to 250 takes 50 off the height.
	super.fit();

	if (y < oy) {
	    int dy = oy - y;
	    resize(width, height - dy);
	    move(x, oy);
	}
    }


    // Items
    public void addSeparator() {
	// A separator is just an item labelled "-", which the item constructor disables.
	add("-");
    }

    public void addSeparator(int index) {
	insert("-", index);
    }

    public void add(String label) {
	add(new PopupMenuItemWidget(label));
    }

    public void add(PopupMenuItemWidget item) {
	if (item == null) {
	    System.err.println("ERROR: add(PopupMenuItemWidget), null item specified");
	    return;
	}
	container.content.add(item);
    }

    public void insert(String label, int index) {
	insert(new PopupMenuItemWidget(label), index);
    }

    public void insert(PopupMenuItemWidget menuItem, int index) {
	if (menuItem == null) {
	    return;
	}
	// The index is clamped to the range 0 to count, so -3 inserts at the front and 99 appends.
	index = Math.max(Math.min(getItemCount(), index), 0);
	container.content.add(index, menuItem);
    }

    public void remove(String label) {
	if (label == null) {
	    return;
	}

	// Only the first item whose text equals label is removed.
	Widget gw = container.content;
	for (int i = 0; i < gw.nwidgets; i++) {
	    if (label.equals(gw.widgets[i].getText())) {
		container.content.remove(gw.widgets[i]);
		break;
	    }
	}
    }

    public void remove(PopupMenuItemWidget menuItem) {
	if (menuItem != null) {
	    container.content.remove(menuItem);
	}
    }

    public void remove(int index) {
	// The index is clamped to the range 0 to count - 1, so 99 removes the last item.
	index = Math.max(Math.min(getItemCount() - 1, index), 0);
	container.content.remove(container.content.widgets[index]);
    }    

    public void clear() {
	container.content.removeAll();
    }

    public Dimension getPreferredSize() {
	int w = 0;
	int h = 0;
	Dimension d;

	for (int i = 0; i < getItemCount(); i++) {
	    d = getItem(i).getPreferredSize();
	    w = Math.max(w, d.width);
	    h += d.height;
	}

	// Widest item and the sum of heights, plus 2 for the one-pixel margin that layout leaves on
	// each side.
	return new Dimension(w + 2, h + 2);
    }
    
    public int getItemCount() {
	return container.content.nwidgets;
    }

    public PopupMenuItemWidget getItem(int index) {
	// Only the upper bound is checked; an index at or past the count gives null.
	if (index < getItemCount()) {
	    return (PopupMenuItemWidget)container.content.widgets[index];
	} else {
	    return null;
	}
    }

    public PopupMenuItemWidget getCurrentItem() {
	return current;
    }

    public void selectNextItem() {
	// With nothing selected the index is -1, so the first item is chosen; from the last item it
	// wraps to 0, and a disabled next item triggers another step.
	int currentIndex = indexOf(current);
	
	if (currentIndex >= getItemCount() - 1) {
	    select(0);
	} else {	  
	    select(currentIndex + 1);
	    if (getItem(currentIndex + 1).disabled) {
		selectNextItem();
	    }
	}
    }

    public void selectPreviousItem() {
	int currentIndex = indexOf(current);

	// From no selection or the first item it wraps to the last item.
	if (currentIndex <= 0) {
	    select(getItemCount() - 1);
	} else {	
	    select(currentIndex - 1);
	    if (getItem(currentIndex - 1).disabled) {
		selectPreviousItem();
	    }
	}
    }

    public int indexOf(PopupMenuItemWidget item) {
	for (int i = 0; i < getItemCount(); i++) {
	    if (getItem(i) == item) {
		return i;
	    }
	}
	return -1;
    }

    public void select(int index) {
	// An empty menu has no item to select.
	if (getItemCount() > 0) {
	    select(getItem(Math.max(0, Math.min(index, getItemCount() - 1))));
	}
    }

    /**
     * Deselects the old item before selecting the new one, then scrolls the container so the
     * item's bounds are visible; item must not be null, since it is dereferenced.
     */
    public void select(PopupMenuItemWidget item) {
	
	if (current != null) {
	    current.select(false);            
	    current = null;
	}
	current = item;
	current.select(true);
	container.focusContent(current.x, current.y, current.width, current.height);
    }

    public void setMouseUpPopDown(boolean b) {
	mouseUpPopDown = b;
    }

    public void popdown() {
	// Set before super.popdown so the focus loss it may cause is not treated as a request to
	// close.
	poppingDown = true;
	super.popdown();
	remove(container);
	dragged  = false;
	mouseUpPopDown = false;
	if (owner != null) {
	    owner.requestFocus();
	}
    }

    protected void layoutContainer() {
	((GroupWidget)container.content).setLineMode(NONE);

	int ph = height;
	int pw = width;
	if (player != null) {
	  // The container is clipped to the player area to the right of and below the menu's origin,
	  // e.g. a height of 400 at y 300 in a 600-high player becomes 300.
	  if (ph > player.size().height - y) {
	    ph = player.size().height - y;
	  }
	  if (pw > player.size().width - x) {
	    pw = player.size().width - x;
	  }
	}
	
	container.reshape(0, 0, pw, ph);    
	container.setFillMode(SCROLLBAR);
	container.setHorzmode(NEVER);
	container.setVertmode(OPTIONAL);

	Dimension psize = getPreferredSize();
	// The scrolled content is given the menu's full preferred size, so the scrollbar covers every
	// item, not just the visible ones.
	container.setContHeight(psize.height);
        container.setContWidth(psize.width);
    }


    public void layout() {
	layoutContainer();

	// Items are stacked from y 1 at the content width minus 2. The scroll line size is the last
	// item's height, so with equal heights one line step moves one item.
	int h = 1;
	Dimension psize = null;

	for (int i = 0; i < getItemCount(); i++) {
	    PopupMenuItemWidget m = getItem(i);
	    psize = m.getPreferredSize();
	    m.reshape(1, h, container.content.width - 2, psize.height);	 
	    h += psize.height;
	}

	if ((container.vert != null) && (psize != null)) {
	    container.vert.setLineSize(psize.height);
	}
    }

    public void paint(Graphics g, int x, int y, int w, int h) {

	Graphics cg = null;
	try {
	    // Clips a copy of the graphics to exclude the scrollbar strip, and disposes of the copy in
	    // finally even if painting throws.
	    cg = g.create();
	    if (container.vert != null) {
		cg.clipRect(-tx, -ty, width - container.vert.width, height);
	    }
	    super.paint(cg, x, y, w, h);
	} finally {
	    if (cg != null) cg.dispose();
	}
    }

    public boolean handleEvent(Event evt) {
	
	switch (evt.id) {

	case Event.KEY_PRESS:
	    switch(evt.key) {
	    
	    case Event.ENTER:
		// Enter runs the current item, if any, and always closes the menu.
		if (current != null) {
                    current.action();
                    current.select(false);
                    current = null;
		}
		popdown();
		return true;
		
	      case Event.ESCAPE:
		popdown();
		return true;

	      // Tab is swallowed so focus stays in the menu.
	      case Event.TAB:
		return true;

	      default:
		return super.handleEvent(evt);
	    }

	case Event.KEY_ACTION:
	    switch(evt.key) {
		
	    case Event.UP:
	    {
		PopupMenuItemWidget pre = getCurrentItem();
		selectPreviousItem();
		// A scroll event is posted only when the selection actually changed.
		if (pre != getCurrentItem()) {
		    postEvent(new Event(this, Event.SCROLL_LINE_UP, null));
		}
	    }
	    return true;
	    
	    case Event.DOWN:
	    {
		PopupMenuItemWidget pre = getCurrentItem();
		selectNextItem();
		if (pre != getCurrentItem()) {
		    postEvent(new Event(this, Event.SCROLL_LINE_DOWN, null));
		}
	    }
	    return true;

	      default:
		return super.handleEvent(evt);
	    }

	case Event.MOUSE_ENTER:
	    break;

	case Event.MOUSE_EXIT:
	    break;

	case Event.MOUSE_MOVE:
	    // Movement only records whether the pointer is inside the menu's bounds.
	    if ((evt.x >= 0) && (evt.x <= width - 1) &&
		(evt.y >= 0) && (evt.y <= height - 1)) {
		dragged = true;
	    } else {
		dragged = false;
	    }
	    break;

	case Event.MOUSE_DOWN:
	    // A press before any movement inside the menu, or while the pointer is outside, closes it.
	    if (!dragged) {
		popdown();
	    }
	    return true;

	case Event.MOUSE_DRAG:
	    if ((evt.x >= 0) && (evt.x <= width - 1) &&
		(evt.y >= 0) && (evt.y <= height - 1))	{

		// locateWidget is given event coordinates shifted by the menu's x and y, and only an item
		// under the pointer becomes current.
		Widget contains = locateWidget(evt.x + x, evt.y + y);
		PopupMenuItemWidget item = null;

		if (contains instanceof PopupMenuItemWidget) {
		    item = (PopupMenuItemWidget) contains;
		}
		
		if (item != current) {
		    if (current != null) {
			current.select(false);
		    }
		    current = item;
		    if (current != null) {
			current.select(true);
		    }
		}

		dragged = true;
	    } else {
		// Dragging outside the menu clears the selection, so releasing there runs nothing.
		if (current != null) {
		    current.select(false);
		    current = null;
		}
		dragged = false;
	    }
	    return true;

	case Event.MOUSE_UP:
	    // After a drag, only an enabled current item is run, then the menu closes; returning false
	    // lets the release keep propagating.
	    if (dragged) {
		if (current != null && !current.isDisabled()) {
		    current.action();
		    current.select(false);
		    current = null;
		}
		popdown();
		return false; 
	    } else if (mouseUpPopDown) {
	        popdown();
	    } else {
	        dragged = true;
		mouseUpPopDown = true;
	    }
	    return true;

      case Event.LOST_FOCUS:
	  // Losing focus closes the menu unless popdown is already under way.
	  if (!poppingDown) {
	      popdown();
	  }
	  poppingDown = false;
	  break;
	
	}
	return super.handleEvent(evt);
    }


    public boolean focusInterest() {
	if (disabled) return false;
	return true;
    }

    public Dimension preferredSize() {
	return getPreferredSize();
    }

    public void nextItem() {
        selectNextItem();
    }

    public void previousItem() {
        selectPreviousItem();
    }

}
