/*
 * Draws one row of a PopupMenu: either label text, or a separator when the label is "-". A leading
 * "*" in the constructor label marks the item disabled, and disabled items ignore select. On mouse
 * enter the item makes itself the menu's current item, and on exit it clears that. getMenu assumes
 * the item sits three parent levels below its PopupMenu.
 */
package marimba.gui;

import java.awt.Dimension;
import java.awt.Event;
import java.awt.FontMetrics;
import java.awt.Graphics;

public class PopupMenuItemWidget extends Widget {
       
    public boolean selected;
    public String label; 

    public PopupMenuItemWidget(String label) {
	// For example "*Open" becomes a disabled "Open"; "-" and "*-" both become disabled separators.
	if (label.startsWith("*")) {
	    label = label.substring(1);
	    disable();
	}
	this.label = label;
	if ("-".equals(label)) {
	    disable();
	}
    }

    public PopupMenuItemWidget(String name, String label) {
	this(label);
	setName(name);
    }

    /**
     * Return the menu this widget belongs in.
     */

    public PopupMenu getMenu() {
 	// Assumes exactly three parent levels between the item and its menu; another nesting makes the
 	// cast fail.
 	return (PopupMenu)super.parent.parent.parent;
    }

    /**
     * Return the prefered size of this widget.
     */

    public Dimension getPreferredSize() {
	// Separators are a fixed 4 pixels tall. Text rows are the getKey text width plus 20, and the
	// font height plus 3.
	if ("-".equals(label)) {
            return new Dimension(0, 4);
	} else {  
            FontMetrics fm = getFontMetrics(super.font);
	    return new Dimension(fm.stringWidth(getKey(label)) + 20,
				 fm.getHeight() + 3);
	}
    }

    /**
     * Select or deselect this widget.
     */

    public void select(boolean selected) {
	// Disabled items never change selection, and repaint happens only on an actual change.
	if (selected != this.selected && !super.disabled) {
	    this.selected = selected;
	    repaint();
     	}
    }

    /**
     * Get the value of this object
     */

    public Object getValue() {
	return getText();
    }

    /**
     * Set the text value of the object
     */

    public void setValue(Object newvalue) {
	// null is passed on and setText turns it into an empty label.
	setText((newvalue != null) ? newvalue.toString() : null);
    }


    /**
     * Get the text value of the menu item
     */

    public String getText() {
	// Returns the label passed through getKey, the same string paint draws and getPreferredSize
	// measures.
	return getKey(label);
    }

    /**
     * Set the text value of the menu item
     */

    public void setText(String label) {

	if (label == null) {
	    label = "";
	}
	// A real change invalidates the whole menu so its size is recomputed; setting the same text
	// does nothing.
	if (!this.label.equals(label)) {
	    this.label = label;
	    getMenu().invalidate();
	    repaint();
	}
    }

    /**
     * Draw the menu item, or a separator line.
     */

    public void paint(Graphics g) {

	String key = getKey(label);

	if ("-".equals(key)) {
	    g.setColor(super.background);
            // A separator is a two-pixel bevelled line at half the item's height.
            Bevel.drawRect(g, 1, super.height / 2, super.width - 2, 2, false, 1);
        } else {
	    FontMetrics fm = getFontMetrics(super.font);
	    
	    if (super.disabled) {
		// Disabled text is drawn twice, a brighter copy one pixel down and right under darker
		// text, giving an embossed look.
		g.setColor(Bevel.getBrighter(super.background, true));
		g.drawString(key, 11, fm.getAscent() + 2);
		g.setColor(Bevel.getDarker(super.background, true));
		g.drawString(key, 10, fm.getAscent() + 1);
	    } else {
		if (selected) {
		    g.setColor(getSelBackground());
		    g.fillRect(0, 0, super.width, super.height);
		    // The focus rectangle appears only when the owning menu has itemFocus set.
		    if (getMenu().itemFocus) {
			g.setColor(getSelFocusColor());
  			Dash.drawFocusRect(g, 0, 0, super.width, super.height);
		    }
		    g.setColor(getSelForeground());
		} else {
		    g.setColor(super.foreground);
		}
		g.drawString(key, 10, fm.getAscent() + 1);
	    }
	}
    }

    /**
     * Handle mouse event.
     */

    public boolean handleEvent(Event evt) {
	PopupMenu menu = getMenu();
	if (menu != null) {
	    switch (evt.id) {
	    case Event.MOUSE_ENTER:
		// Only events aimed at this item are handled; others fall through to the superclass.
		if (evt.target == this) {
		    menu.select(this);
		    return true;
		}
		break;
	
	    case Event.MOUSE_EXIT:
		if (evt.target == this) {
		    // Leaving an item deselects it and also clears whatever the menu holds as current.
		    select(false);
		    if (menu.current != null) {
			menu.current.select(false);
			menu.current = null;
		    }		    
		    return true;
		}
		break;
	    }
	}
	return super.handleEvent(evt);
    }

    /**
     * Debugging aid.
     */

    public void paramString(StringBuffer sb) {
	super.paramString(sb);
	sb.append(",label=");
	sb.append(this.label);
	if (super.disabled) {
	    sb.append(",disabled");
	}
    }

    public Dimension preferredSize() {
	return getPreferredSize();
    }


}
