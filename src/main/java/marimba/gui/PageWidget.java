package marimba.gui;

import java.awt.Event;

import marimba.persist.PropertyList;

/**
 * A PageWidget defines the contents of a page.<p>
 *
 * A PageWidget is used to hold a set of other widgets on a particular page.
 **/
public
class PageWidget extends GroupWidget {
    /**
     * The title associated with this page.
     **/
    public String title;

    public PageWidget() {
    }

    public void getProperties(PropertyList lst) {
        super.getProperties(lst);
        // null is both the default written and the default read, so an unset title stays null.
        lst.setString("title", title, null);
    }

    public void setProperties(PropertyList lst) {
        super.setProperties(lst);
        title = lst.getString("title", null);
    }

    /**
     * Repaints the parent so that property changes become visible.
     **/
    public void applyProperties(PropertyList lst) {
        super.applyProperties(lst);
        Widget p = parent;
        if (p != null) {
            p.repaint();
        }
    }

    public String getText() {
        // Returns getKey of the title, while setText stores the text unchanged.
        return getKey(title);
    }

    public void setText(String text) {
        // under the lock painting lays out with, so no paint sees a tab without its bounds
        synchronized (PlayerPanel.backing) {
            this.title = text;
            Widget p = parent;
            if (p != null) {
                p.invalidate();
            }
        }
    }

    /**
     * Posts event 3285285 to this widget when started.
     **/
    public void start() {
        // Posted on every start call, with this widget as the target.
        postEvent(new Event(this, PAGE_EVENT, null));
    }
}
