/*
 * A single-selection list box built on ChoiceWidget. The superclass's choice strings and current
 * index are mirrored into a ListBoxContent child whose rows are ListBoxItemWidgets. newList
 * creates that child and updateList copies the scroll modes, corner, colours, fill mode and
 * selection into it. makeItems then rebuilds the rows from choices, so the list must exist before
 * rows are made. Selection flows both ways: setValue pushes current into the list, and a
 * LIST_SELECT from the list pulls its index back. Arrow, Home and End keys move the list selection
 * and scroll it into view through focus.
 */
package marimba.gui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Event;

import marimba.persist.Options;
import marimba.persist.PropertyList;

public class ListBoxWidget extends ChoiceWidget {

    /**
     * Maps the persisted "fillmode" names to the fill constants for getProperties and
     * setProperties.
     */
    protected static Options fillOptions = new Options();

    static {
	fillOptions.add("none",        NONE);
	fillOptions.add("content",     CONTENT);
	fillOptions.add("scrollbar",   SCROLLBAR);
	fillOptions.add("both",        FILLED);
    }

    public int fillMode = NONE;
    public ListWidget list;
    public int horzmode = OPTIONAL;
    public int vertmode = ALWAYS;
    public boolean corner = true;
    /**
     * When false, handleEvent consumes every event and focusInterest declines focus.
     */
    public boolean selections = true;

    /**
     * Constructs an empty ListBoxWidget
     */
    public ListBoxWidget() {
	// newList must run first because makeItems reads and fills list.
	newList();
	makeItems();
	setHilite(new Color(232, 232, 232));
    }

    /**
     * Constructs a ListBoxWidget with initial strings and values, and 
     * selects initial item.
     * @param initval Index of choice to be selected initially.
     * @param choices Array of choice strings.
     */
    public ListBoxWidget(int initval, String[] choices ) {
	super(initval, choices);
	newList();
	makeItems();
	setHilite(new Color(232, 232, 232));
    }

    public void getProperties(PropertyList pl) {
	super.getProperties(pl);
	pl.setBoolean("selections", selections, true);
	pl.setOption("fillmode", fillOptions, fillMode, NONE);
	pl.setOption("horizontal", ScrollingContainerWidget.horzOptions, horzmode, OPTIONAL);
	pl.setOption("vertical", ScrollingContainerWidget.vertOptions, vertmode, ALWAYS);
	pl.setBoolean("corner", corner, false);
    }

    public void setProperties(PropertyList pl) {
	super.setProperties(pl);
	// Passing false here also clears the current value.
	setSelections(pl.getBoolean("selections", true));
	fillMode = pl.getOption("fillmode", fillOptions, NONE);
	horzmode = pl.getOption("horizontal",ScrollingContainerWidget.horzOptions, OPTIONAL);
	vertmode = pl.getOption("vertical", ScrollingContainerWidget.vertOptions, ALWAYS);
	corner   = pl.getBoolean("corner", false);
	// Opaque only for FILLED with no corner; for example, FILLED with corner true stays
	// transparent.
	transparent = fillMode != FILLED || corner;
	// Builds a new list from the modes just read, then refills its rows.
	newList();
	makeItems();
    }

    /**
     * Returns a small default size.
     */
    public Dimension getPreferredSize() {
        return new Dimension(100,100);
    }
    
    public boolean getSelections() {
	return selections;
    }

    public void setSelections(boolean sel) {
	selections = sel;
	if (!sel) {
	    // -1 becomes getItem(-1), which is null, so the list clears its selection, but only if
	    // current actually changed.
	    setValue(-1);
	} 
    }    
    
    public static Options getFillOptions() { 
        return fillOptions;
    }
    
    public int getHorzmode() {
	return horzmode;
    }
    public void setHorzmode(int horzmode) {
	// Values other than these three are ignored without changing anything.
	if (horzmode == NEVER || 
	    horzmode == OPTIONAL ||
	    horzmode == ALWAYS
	    ){
	    this.horzmode = horzmode;
	    
	    if (list != null) 
		list.setHorzmode(horzmode);
	}
    }

    public int getVertmode() {
	return vertmode;
    }
    public void setVertmode(int vertmode) {
	if (vertmode == NEVER || 
	    vertmode == OPTIONAL ||
	    vertmode == ALWAYS
	    ){
	    this.vertmode = vertmode;
	
	    if (list != null) 
		list.setVertmode(vertmode);
	}
    }

    public boolean hasCorner() {
	return corner;
    }
    public void setCorner(boolean corner) {
	this.corner = corner;
	// transparent is recomputed only once the list exists.
	if ( list != null ) {
	    transparent = fillMode != FILLED || corner;
	    list.setCorner(corner);
	}
    }

    /**
     * Sets strings (and values for this multi-value widget).
     */
    public void setChoices(String[] vals, String[] keys){
	super.setChoices(vals, keys);
	makeItems();
    }

    public int getFillMode() {return fillMode;}
    public void setFillMode(int mode) {
	// The content is fetched before the equality check, so list must already exist.
	GroupWidget content = (GroupWidget)list.getContent();
	// Setting the same mode again does nothing; a value outside the four cases changes neither
	// child but is still stored.
	if (fillMode != mode) {
	    switch (mode) {
	    case NONE:
		content.setFillMode(NONE);
		list.setFillMode(NONE);
		break;
	    case FILLED:
		content.setFillMode(SOLID);
		list.setFillMode(SCROLLBAR);
		break;
	    case CONTENT:
		content.setFillMode(SOLID);
		list.setFillMode(NONE);
		break;
	    case SCROLLBAR:
		content.setFillMode(NONE);
		list.setFillMode(SCROLLBAR);
		break;
	    }
	    fillMode = mode;
	    transparent = fillMode != FILLED || corner;
	    repaint();
	}
    }
    public ListWidget getList() { return list;}

    protected void newList() {
	list = new ListBoxContent();
	updateList();
    }
    
    public void updateList() {
	if (list != null) {
	    // Assigned directly, unlike setHorzmode, so no validation happens here.
	    list.horzmode = horzmode;
	    list.vertmode = vertmode;
	    list.setCorner(corner);
	    list.disable(disabled);
	    list.setBackground(background);
	    list.setHilite(hilite);
	    // When current is -1, getItem returns null and the list's selection is cleared.
	    list.setValue(list.getItem(current));
	    
	    if ( fillMode == CONTENT || fillMode == FILLED) {
		((GroupWidget)list.getContent()).setFillMode(SOLID);
	    }
	    if ( fillMode == SCROLLBAR || fillMode == FILLED) {
		list.setFillMode(SCROLLBAR);
	    }
	    add(list);
	}
    }
    
    public void makeItems() {
	int i;

	// Only clears when rows exist, then makes one row per choice in order.
	if (list.countItems() > 0) {
	    list.clear();
	}
	for (i = 0; i < choices.length; i ++) {
	    ListItemWidget item = new ListBoxItemWidget(choices[i]);
	    list.addItem(item);
	    // Selects the row whose index equals current, so at most one row starts selected.
	    if ( current == i ) {
		item.select();
	    } 
	}
	// Refits the list to the whole widget.
	layout();
    }

    /**
     * Disable/enable ListBoxWidget.
     */
    public void disable(boolean b) {
	if (disabled != b) {
	    disabled = b;
	    list.disable(b);
	}
    }

    public void setValue(int index) {
	// The list is updated only when the index really changed, for example from 2 to 5, not from 5
	// to 5.
	int prevalue = current;
	super.setValue(index);
	if (prevalue != current) {
	    if (list != null) {
		list.setValue(list.getItem(current));
	    }
	}
    }

    public void insertChoiceAt(String choice, int index) {
	super.insertChoiceAt(choice, index);
	// The row is inserted at the same index as the choice, then the row at current is selected
	// again.
	list.addItem(index, new ListBoxItemWidget(choice));
	list.setValue(list.getItem(current));
    }

    public void removeChoiceAt(int index) {
	super.removeChoiceAt(index);
	list.deleteItem(index);
	list.setValue(list.getItem(current));
    }

    public void clear() {
	// Empties the choices, drops the selection, then removes every list row.
	setChoices("");
	setValue(-1);
	list.clear();
    }

    /**
     * Scrolls to item at position index.
     */
    public void focus(int index) {
        // Matches ListBoxContent's row height of one font line plus 2, with a 2-pixel top margin.
        // With a 12-pixel line and index 3 of 10, itmpos = 3*14+2 = 44.
        int itemHeight = getFontMetrics(font).getHeight() + 2;
        int itmpos = Math.max(0, index);
        itmpos = 
	    Math.min(getChoiceCount() - 1, itmpos) * itemHeight
	    + 2;
	        
        // When the row's bottom plus 5 pixels lies within the content height, the requested area
        // extends 5 pixels below the row; otherwise it extends only 2.
        if (itmpos+itemHeight+5 < ((ScrollingContainerWidget)list).contHeight) {
            ((ScrollingContainerWidget)list).focusContent(list.tx, 
                                                          itmpos, 
                                                          ((ScrollingContainerWidget)list).getContWidth(), 
                                                          itemHeight+5);
        } else {
            ((ScrollingContainerWidget)list).focusContent(list.tx, 
                                                          itmpos, 
                                                          ((ScrollingContainerWidget)list).getContWidth(), 
                                                          itemHeight+2);
        }
    }
    
    public void layout() {
	list.reshape(0, 0, width, height);
    }

    public boolean handleEvent(Event evt) {
	// When disabled or not selectable, every event is consumed here and never reaches the
	// superclass.
	if ( !disabled && selections ) {
	    int index;
	    
	    switch (evt.id) {
	    case Event.MOUSE_DOWN:
                requestFocus();
                super.handleEvent(evt);
                // Returning false lets the mouse press continue to the parent after focus is
                // requested.
                return false;
	    case Event.KEY_ACTION:
		switch (evt.key) {
		    
		case Event.DOWN:
		case Event.RIGHT:
		    // Clamped at the last row, so the last of 5 stays 4; a current of -1 moves to 0.
		    index = Math.min(getChoiceCount()-1, current + 1);
		    // Changes the list's selection and scrolls to it; current itself is not assigned here.
		    list.setValue(list.getItem(index));
		    focus(index);
		    return true;
		case Event.UP:
		case Event.LEFT:
		    // Clamped at 0, so both 0 and -1 go to row 0.
		    index = Math.max(0, current - 1);
		    list.setValue(list.getItem(index));
		    focus(index);
		    return true;
		case Event.HOME:
		    list.setValue(list.getItem(0));
		    focus(0);
		    return true;
		case Event.END:
		    // On an empty list this is -1, so getItem returns null and the selection is cleared.
		    index = list.countItems() - 1;
		    list.setValue(list.getItem(index));
		    focus(index);
		    return true;
		}
		break;
	    case Event.GOT_FOCUS:
		// Repainting lets the selected row draw its focus rectangle now that the box has focus.
		Widget item = list.selectedItem();
		if (item != null) {
		    item.repaint();
		    focus(getIntegerValue());
		}
		return true;
	    }

            if (evt.target == list) {
                switch (evt.id) {
                case Event.LIST_SELECT:
                    // Copies the list's index into current and returns false so the event still
                    // propagates.
                    setValue(list.getIntegerValue());
                    return false;
                case Event.ACTION_EVENT:
                    action();
                    return true;
                }
            }

            return super.handleEvent(evt);
        }
	return true;
    }

    public boolean focusInterest() {
	
	// Takes focus only when enabled, selectable and holding at least one row.
	if ( !disabled && selections && list.countItems() > 0 ) {
	    return true;
	} 
	return false;
    }
}
