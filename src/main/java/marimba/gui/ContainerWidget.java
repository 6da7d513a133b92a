package marimba.gui;

import java.awt.Dimension;

import marimba.persist.PropertyList;

/**
 * ContainerWidget is a composite widget that contains other widgets as children.
 */
public class ContainerWidget extends Widget {
    /**
     * The child widget
     */
    public Widget content;

    /**
     * Creates a new container
     */
    public ContainerWidget() {
	// Use ourselves as the default
	if ((content = newContent()) != this) {
	    // When content is this, the container holds its own children. Otherwise one content child
	    // fills it.
	    add(content);
	}
    }

    public void getChildProperties(PropertyList p) {
	if (content == this) {
	    super.getChildProperties(p);
	} else {
	    // Only the separate content widget is saved. Its own children travel with it.
	    p.setObject("content", content, null);
	}
    }

    public void setProperties(PropertyList p) {
	super.setProperties(p);
	content = (Widget) p.getObject("content", null);
	if (content == null) {
	    // Use ourselves as the default
	    content = newContent();
	}
	// A container is never added as a child of itself.
	if (content != this) {
	    add(content);
	}
    }

    /**
     * @return 150x75
     */
    public Dimension getPreferredSize() {
	return new Dimension(150,75);
    }

    /**
     * @return the content of a container
     */
    public Widget getContent() {
	return content;
    }

    /**
     * Creates a new content widget for panels with no content
     * specified in the property list
     */
    protected Widget newContent() {
	return this;
    }

    public void layout() {
	if (content == this) {
	    super.layout();
	} else {
	    // The content always fills the whole container.
	    content.reshape(0, 0, width, height);
	}
    }

    public void firstInFocus() {
	if (!getContent().findFocus(null, false, true)) {
	    // Nothing in the content can take focus.
	    clearFocus();
	} else if (currentFocus() instanceof CommandButtonWidget) {
	    Widget d = getDefaultButton();
	    if (d != null && d.isVisible() && d.focusInterest()) {
		// Make sure the default button is in the content
		for (Widget parent = d.parent; parent != null; parent = parent.parent) {
		    if (parent == content) {
			d.requestFocus();
			break;
		    }
		}
	    }
	}
    }

    public void nextInFocus() {
        findInFocus(true);
    }

    public void previousInFocus() {
	findInFocus(false);
    }

    void findInFocus(boolean direction) {
	getContent().findFocus(currentFocus(), false, direction);
    }

    public Widget findWidget(String name) {
	Widget c = super.findWidget(name);
	// Falls back to searching the separate content's subtree.
	if (c == null && content != null && content != this) {
	    return content.findWidget(name);
	} else {
	    return c;
	}
    }
}
