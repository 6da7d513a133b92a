package marimba.gui;

import java.awt.Dimension;
import java.awt.Event;

/**
 * This is a PopupMenu that has a dropdown list specialization.
 */
public 
class DropDownMenu extends PopupMenu {
    /**
     * The widget the menu drops from; it anchors the position and receives the chosen index.
     */
    public Widget user;
    public boolean autoSize;

    public 
    DropDownMenu(Widget user, boolean autoSize) {
        this(user, autoSize, 0);
    }

    public
    DropDownMenu(Widget user, boolean autoSize, int maxVisible) {
        this.lineMode = 0;
        this.user = user;
        this.autoSize = autoSize;
        this.maxVisible = maxVisible;
    }

    public 
    DropDownMenu(Widget user, String[] items , boolean autoSize) {
    	this(user, items, autoSize, 0);
    }
    
    /**
     * items must not be null. Unlike the other constructors, this one shows the menu as soon as it
     * is built.
     */
    public
    DropDownMenu(Widget user, String[] items , boolean autoSize, int maxVisible) {
    	this.user = user;
    	this.lineMode = 0;
      	this.autoSize = autoSize;          
      	this.maxVisible = maxVisible;
     	
     	int k;
    	int len = items.length;

    	for (k = 0; k < len; k++) {
            add(items[k]);
    	}

    	popup();
    }

    /**
     * The menu opens directly below user. Unless autoSize is set, it is forced to user's width.
     */
    public void
    popup() {
        if (autoSize) {
            super.popup(user, 0, user.height);
        } else {
            super.popup(user, 0, user.height, user.width);
        }
        this.layout();
    }

    public void
    fit() {

        // dy is user's top edge plus the offsets (y + ty) of its ancestors, up to and including
        // the first PopupWidget. dh is the free space below at each of those levels. For example,
        // with user.y 10 in a PopupWidget parent at y 50 and ty 0, dy is 60.
        int popupHeight = getPopupHeight();
        int dy = user.y;
        Widget p = user.parent; 	
        // Compute how far down on the screen the popup-source is.
        while (p != null) {
            dy += p.y + p.ty;
            if (p instanceof PopupWidget) {
                break;
            }
            p = p.parent;
        }
        // Compute how much space is below the popup-source.
        int dh = 0;
        p = user;
        while (p != null) {
            if (p.parent != null) {
                dh += (p.parent.height - (p.y + p.ty + p.height));
            }
            if (p instanceof PopupWidget) {
                break;
            }
            p = p.parent;
        }		
        // If the popup is larger than the available space below the
        // popup-source, and there is more space above than below,
        // open it above the popup-source, shrinking it to fit the
        // space up to the top of the screen.
        if (popupHeight > dh && dy > dh) {
            int x = this.x;
            int y = this.y;
            Dimension screen = player.size();
            if (x + width > screen.width) {
                x = screen.width - width;
            }
            if (x < 0) {
                x = 0;
            }
            // The bottom edge is kept at dy, so the menu ends where the source begins. For
            // example, with height 150 and dy 100, y comes out at -50; it is then clamped to 0 and
            // nh becomes 100.
            if (y + height > dy) {
                y = dy - height;
            }
            int nh = height;
            if (y < 0) {
                nh += y; // decrease the height by the same amount
                y = 0;
            }
            reshape(x, y, width, nh);
		
        } else {  // That didn't work. Leave it opened below.
            super.fit();
        }

    }
    public void
    selectNextItem() {
        // This stops at the last item instead of moving past it.
        if (indexOf(super.current) < getItemCount() - 1) {
            super.selectNextItem();
        }
    }

    public void
    selectPreviousItem() {
        // This stops at the first item.
        if (indexOf(super.current) > 0) {
            super.selectPreviousItem();
        }
    }

    public boolean
    handleEvent(Event ev) {
        switch (ev.id) {
        // Mouse up and drag are also posted to the owner so it can update its pressed state; the
        // break still lets super see them.
        case Event.MOUSE_UP:
            owner.postEvent(ev);
            break;
        case Event.MOUSE_DRAG:
            owner.postEvent(ev);
            break;
        case Event.ACTION_EVENT:		

            if (ev.target instanceof PopupMenuItemWidget) {
                // The chosen index is reported to user as an Integer. The event is then consumed.
                user.setValue(new Integer(indexOf((PopupMenuItemWidget) ev.target)));
                user.action();
            }
            return true; // It's not going anywhere else.	
        }
        return super.handleEvent(ev);
    }
}
