/*
 * Wraps a PlayerPanel so callers can load a presentation from a file path or URL and then read or
 * change its widgets by name. Every name lookup goes through getWidget, which caches hits in a
 * Hashtable keyed by the full dotted name. It throws that cache away whenever the panel's
 * presentation is no longer the one it last saw. On a miss it first tries under the parent of the
 * previous hit, then does a depth-first search from the presentation root. The typed helpers cast
 * the result and do nothing, or return null or false, when the name is not found, while clearText
 * and setText share the master Timer with this object as its callback target.
 */
package marimba.gui;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Hashtable;

import marimba.util.Timer;
import marimba.util.TimerClient;

public class PlayerUtil implements TimerClient {
    
    /**
     * getWidget compares this panel's presentation field on every call to decide whether the cache
     * is still valid.
     */
    public PlayerPanel player;
    
    public PlayerUtil(PlayerPanel player) {
	this.player = player;
    }
    
    /**
     * Return the current Player Panel
     */

    public PlayerPanel getPlayerPanel() {
	return player;
    }
    
    /**
     * Set the presentation to the one with this file path.
     */

    public synchronized void setPresentation(String path) {
	// An unreadable path is only reported on stderr, and the current presentation stays as it was.
	File f = new File(path);
	if (!f.canRead()) {
	    System.err.println("error: can't read: " + path);
	} else {
	    try {
		// Builds a file: URL from the absolute path with platform separators turned into slashes,
		// e.g. C:\a\b.pres on Windows becomes file:C:/a/b.pres.
		setPresentation(new URL("file:" +
				f.getAbsolutePath().replace(File.separatorChar, '/')));
	    } catch (MalformedURLException e) {
		e.printStackTrace();
	    }	    
	}
    }
    
    /**
     * Set the presentation to the one with this URI.
     */

    public synchronized void setPresentation(URL uri) {
	Presentation p = Presentation.getPresentation(uri);
	player.setPresentation(p);
	// Drop the cached lookups and remembered parent, which refer to widgets of the previous
	// presentation.
	widgetHash = null;
	widgetParent = null;
    }    

    /**
     * Get the presentation
     */

    public Presentation getPresentation() {
	return player.presentation;
    }

    //
    // widget lookup code
    //

    Hashtable widgetHash;
    /**
     * Presentation the cache was built for, compared by identity with the panel's current one.
     */
    Presentation presentation;
    /**
     * Widget under which the last searchWidget hit was found; getWidget tries it first on the next
     * cache miss.
     */
    Widget widgetParent;

    /**
     * Find a widget by name, following dotted child names.
     */

    Widget findWidget(Widget p, String name, int start, String fullname) {
	// Finds the first segment directly under p, then walks the rest of fullname one child at a
	// time; start is the index of the dot ending the first segment, or -1 when there is none.
	// Example: for "a.b.c" with start 1, it finds a, then end 3 gives "b", then end -1 gives "c"
	// and the loop stops. It returns null as soon as any segment is missing.
	Widget result = null;
	result = p.findWidget(name);

	while ((result != null) && (start >= 0)) {
	    int end = fullname.indexOf('.', start + 1);
	    if (end < 0) {
        	    name = fullname.substring(start + 1);
	    }
	    else {
        	    name = fullname.substring(start + 1, end);
	    }
	    result = result.findWidget(name);
	    start = end;
	}
    	return result;
    }

    /**
     * Recursiveley search for a widget all over the place.
     */

    Widget searchWidget(Widget p, String name, int start, String fullname) {
	// Depth-first: tries the dotted path under p, then recurses into each child in order, so the
	// first match in tree order wins; p is remembered as widgetParent on a hit.
	Widget res = findWidget(p, name, start, fullname);
	if (res != null) {
	    widgetParent = p;
	    return res;
	}

	for (int i = 0 ; i < p.nwidgets ; i++) { 
	    Widget w = p.widgets[i];
	    Widget r;
	    if ((r = searchWidget(w, name, start, fullname)) != null) {
		return r;
	    }
	}
	return null;
    }

    /**
     * Find a widget by name.
     * <pre>
     *   w = util.getWidget("foo");
     * </pre>
     */

    public synchronized Widget getWidget(String name) {
	return getWidget(name, true);
    }

    /**
     * Find a widget by name, optionally warning if it is not found.
     * <pre>
     *   w = util.getWidget("foo", false);
     * </pre>
     */

    public synchronized Widget getWidget(String name, boolean warning) {
	// A different presentation object invalidates the cache and the remembered parent.
	if (presentation != player.presentation) {
	    widgetHash = null;
	    widgetParent = null;

	    presentation = player.presentation;
	}

	// With no presentation loaded there is nothing to find, and no warning is printed.
	if (presentation == null) {
	    return null;
	}
	
	if (widgetHash == null) {
	    widgetHash = new Hashtable();	  
	}

	Widget w;
	w = (Widget) widgetHash.get(name);
	if (w != null) {
	    return w;
	}

	
	// For "panel.ok", start is 5 and shortname is "panel"; for "ok", start is -1 and the whole
	// name is used.
	int start = name.indexOf('.');
	String shortname = (start < 0 ? name : name.substring(0,start));

	if (widgetParent != null) {
	    if ((w = findWidget(widgetParent, shortname, start, name)) != null) {
		widgetHash.put(name, w);
		return w;
	    }
	}
	    
	// Only found widgets are cached, so a name that is missing repeats this full search on every
	// call.
	if ((w = searchWidget(player.presentation, shortname, start, name)) != null) {
	    widgetHash.put(name,w);
	    return w;
	}
	
	if (warning) {
	    System.err.println("warning: widget not found: '" + name + "'");
	}
	return null;
    }

    //
    // generic widget functions
    //
    
    public Object getValue(String name) {

	Widget w;
	if (((w = getWidget(name)) != null)) {
	    return w.getValue();
	}
	return null;
    }
    
    /**
     * Missing names are ignored here and in the other setters, apart from the warning getWidget
     * prints.
     */
    public void setValue(String name, Object value) {

	Widget w;
	if (((w = getWidget(name)) != null)) {
	    w.setValue(value);
	}
    }
    
    public String getText(String name) {
	Widget w;
	if (((w = getWidget(name)) != null)) {
	    return w.getText();
	}
	return null;
    }
    
    public void setText(String name, String value) {

	Widget w;
	if (((w = getWidget(name)) != null)) {
	    w.setText(value);
	    // Removes this widget's entry from the master timer, matching the add in clearText, so a
	    // clear requested earlier does not blank the new text.
	    Timer.master.remove(this, w);
	}
    }
    
    public void appendText(String name, String value) {
	
	Widget w;
	w = getWidget(name);
	// Text widgets append in place and then get focus called with the new length; other widgets
	// have their text rebuilt by concatenation, and a missing widget is skipped.
	if (w instanceof TextWidget) {
	    TextWidget tw = (TextWidget) w;
            tw.append(value);
            tw.focus(tw.getLength());
        } else if (w != null) {
	    w.setText(w.getText() + value);
        }
    }


    /**
     * Timer callback
     */

    public long tick(long tm, Object arg) {
	// Called by the master timer with the widget passed to add in clearText, and blanks its text.
	if (arg instanceof Widget){
	    Widget w = (Widget) arg;
	    w.setText("");
	}
        return -1;
    }

    /**
     * Set the delay to clear the widget.
     */

    public void clearText(String name, long timeout) {

	Widget w;
	if (((w = getWidget(name)) != null)) {
	    // Schedules tick at now plus timeout milliseconds, e.g. a timeout of 2000 blanks the
	    // widget about two seconds later unless setText runs first.
	    Timer.master.add(this,  System.currentTimeMillis() + timeout, w);
	}
    }

    //
    // choice widget functions
    //

    public String getChoice(String name) {

	// A missing widget returns null.
	ChoiceWidget w = (ChoiceWidget)getWidget(name);
        if(w != null) {
	    return w.getStringValue();
	}
        return null;
    }

    public void setChoice(String name, String value) {

	ChoiceWidget w = (ChoiceWidget) getWidget(name);
        if(w != null) {
	    w.setValue(value);
	}
    }

    //
    // checkbox widget functions
    //

    public boolean getBoolean(String name) {

	// Looked up as a CheckBoxWidget but used through ButtonWidget; a missing widget returns false,
	// which cannot be told apart from unchecked.
	ButtonWidget w = (CheckBoxWidget)getWidget(name);
        if(w != null) {
	    return w.getBooleanValue();
	}
        return false;
    }

    public void setBoolean(String name, boolean value) {

	ButtonWidget w = (CheckBoxWidget)getWidget(name);
        if(w != null) {
	    w.setValue(value);
	}
    }

    //
    // Page Widget functions
    //

    public void gotoPage(String name) {

	// The name refers to a page; its parent folder is asked to switch to it.
	PageWidget w = (PageWidget)getWidget(name);
        if (w != null) {
	    FolderWidget f = (FolderWidget) w.parent;
	    f.gotoPage(w);
	}
    }

    public String currentPage(String name) {

	// Here the name refers to the folder, and the result is the name of its current page.
	FolderWidget w = (FolderWidget)getWidget(name);
        if (w != null) {
	    return w.currentPage().getName();
	}
	return null;
    }

    //
    // generic show utilities
    //
    
    public void show(String name) {
	show(name, true);
    }
    
    /**
     * The flag is passed unchanged to the widget's show.
     */
    public void show(String name, boolean how) {
	Widget w;
	if (((w = getWidget(name)) != null)) {
	    w.show(how);
	}
    }

    //
    // List widget functions
    //

    public void clearList(String name) {

	ListWidget w = (ListWidget) getWidget(name);
        if(w != null) {
	    w.clear();
        }
    }

    public void addList(String name, ListItemWidget item) {

        ListWidget  w = (ListWidget) getWidget(name);
        if(w != null) {
            w.addItem(item);
        }
    }

    public void addSortedList(String name, ListItemWidget item) {

        ListWidget  w = (ListWidget) getWidget(name);
        if(w != null) {
            // Unlike addList, which calls addItem, this hands the item to the list's addSorted.
            w.addSorted(item);
        }
    }

    //
    // Animated widget functions
    //

    public void setFPS(String name, int fps) {

        AnimatedWidget  w = (AnimatedWidget) getWidget(name);
        if(w != null) {
            w.setFPS(fps);
        }
    }

}
