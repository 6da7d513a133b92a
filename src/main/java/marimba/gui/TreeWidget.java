/*
 * Provides a scrolling tree view. Its content group holds the top-level TreeNodeWidgets and uses
 * this widget as its layout manager, stacking those nodes with 4-pixel margins and setting the
 * scrollable content size from their total. Nodes call back into it to find the root, to scroll
 * themselves into view through focus(node), and to post selection events. It can hide the root's
 * label while keeping its children, and when it receives focus it passes the focus and the
 * selection to the first visible top-level node.
 */
package marimba.gui;

import java.awt.Event;
import java.awt.Font;
import java.util.Vector;

import marimba.persist.PropertyList;

public class TreeWidget extends ScrollingContainerWidget
                        implements WidgetLayoutMgr {

    public static final Font    font1   = new Font("Dialog", Font.PLAIN, 12);
    public static final Font    font2   = new Font("Dialog", Font.ITALIC, 12);

    /**
     * When false, the root's label is removed and stored in rootLabel, so the root takes no row of
     * its own.
     */
    public boolean              showRoot = true;
    /**
     * Set on the first focus; afterwards focusInterest() stops asking for focus.
     */
    boolean                     hadFocus = false;
    String                      rootLabel = "Root";

    public TreeWidget() {
    }

    public void getProperties(PropertyList p) {
        super.getProperties(p);
        p.setBoolean("showRoot", showRoot, true);
    }

    public void setProperties(PropertyList p) {
        super.setProperties(p);
        setShowRoot(p.getBoolean("showRoot", true));
    }

    public boolean getShowRoot() {
        return showRoot;
    }

    /**
     * Hiding stores the root label and sets it to null, which makes the root's label height zero;
     * showing puts back the stored label. The flag is updated even when there is no root yet, so
     * the label is not touched then.
     */
    public void setShowRoot(boolean showRoot) {
        if (showRoot != this.showRoot) {
            TreeNodeWidget root = getRoot();
            if (root != null) {
                if (showRoot) {
                    // restore label
                    root.label = rootLabel;
                    root.layout();
                }
                else {
                    rootLabel = root.label;
                    root.label = null;
                    root.layout();
                }
            }
            this.showRoot = showRoot;
        }
    }

    public Widget newContent() {
        GroupWidget tree = new GroupWidget();
	tree.lineMode   = LOWERED;
        tree.layoutMgr  = this;
        return tree;
    }

    /**
     * Places each top-level node 4 pixels in from the left and stacks the nodes below a 4-pixel
     * top margin. For example, nodes 100x20 and 80x30 go to (4,4) and (4,24), and the content size
     * becomes 108x58. An empty tree gets a 0x0 content size.
     */
    public void layout(Widget tree) {
        if (tree.nwidgets == 0) {
            setContentSize(0, 0);
        }
        else {
            int     vmargin = 4;
            int     hmargin = 4;
            int     dh      = vmargin;
            int     dw      = 0;

            for (int i = 0 ; i < tree.nwidgets ; i++) {
                Widget w  = tree.widgets[i];
                w.move(hmargin, dh);
                w.validate();
                dh += w.height;
                dw = Math.max(w.width, dw);
            }

            setContentSize(dw + 2*hmargin, dh + vmargin);
        }
    }

    public void expandAll() {
        collapseAll(false);
    }

    public void collapseAll() {
	collapseAll(true);
    }

    public void collapseAll(boolean collapsed) {
	for (int i = content.nwidgets ; i-- > 0 ;) {
	    if (content.widgets[i] instanceof TreeNodeWidget) {
		((TreeNodeWidget)content.widgets[i]).collapseAll(collapsed);
	    }
	}
    }

    /**
     * Takes the last tree node in the content and climbs through any node parents to reach the
     * topmost one; returns null when the content holds no node.
     */
    public TreeNodeWidget getRoot() {
        TreeNodeWidget root = null;
	for (int i = content.nwidgets ; i-- > 0 ;) {
            Widget w = content.widgets[i];
            if (w instanceof TreeNodeWidget) {
                root = (TreeNodeWidget)w;
                while (root.parent instanceof TreeNodeWidget) {
                    root = (TreeNodeWidget)root.parent;
                }
                break;
            }
        }
        return root;
    }

    /**
     * Checks the top-level subtrees from the last to the first and returns the first selected node
     * found.
     */
    public TreeNodeWidget getSelected() {
	for (int i = content.nwidgets ; i-- > 0 ;) {
            Widget w = content.widgets[i];
            if (w instanceof TreeNodeWidget) {
                TreeNodeWidget selected = ((TreeNodeWidget)w).getSelected();
                if (selected != null) {
                    return selected;
                }
            }
        }
        return null;
    }

    /**
     * Adds up the position of each ancestor, including its tx and ty, until the content is
     * reached. A node not under the content is ignored.
     */
    public void focus(TreeNodeWidget node) {
        // compute absolute (x, y)
        int x = node.x;
        int y = node.y;
        Widget p = node.parent;
        while (p != content) {
            if (p == null) {
                return;
            }
            x += p.x + p.tx;
            y += p.y + p.ty;

            p = p.parent;
        }

        // ensure node is visible
        if (horzmode == NEVER) {
            x = 0;
        }

	focusContent(x, y, 1, 30);
    }

    /**
     * Visible nodes only, in on-screen pre-order across all top-level nodes.
     */
    public Vector getNodes() {
        Vector nodes = new Vector();
	for (int i = 0 ; i < content.nwidgets ; i++) {
            Widget w = content.widgets[i];
            if (w instanceof TreeNodeWidget && w.isVisible()) {
                ((TreeNodeWidget)w).getNodes(nodes);
            }
        }
        return nodes;
    }

    public Vector getAllNodes() {
        Vector nodes = new Vector();
	for (int i = 0 ; i < content.nwidgets ; i++) {
            Widget w = content.widgets[i];
            if (w instanceof TreeNodeWidget) {
                ((TreeNodeWidget)w).getAllNodes(nodes);
            }
        }
        return nodes;
    }

    /**
     * Sets the tree reference first so the node and its later children can reach this widget.
     */
    public void add(TreeNodeWidget node) {
        node.setTreeWidget(this);
	content.add(node);
    }

    public void clear() {
	for (int i = content.nwidgets ; i-- > 0 ;) {
            Widget w = content.widgets[i];
            if (w instanceof TreeNodeWidget) {
		content.remove(w);
            }
        }
    }

    /**
     * Gaining focus passes it, together with the selection, to the first visible top-level node,
     * and the event is consumed even if there is none.
     */
    public boolean handleEvent(Event e) {
        switch (e.id) {
          case Event.GOT_FOCUS:
            hadFocus = true;
            TreeNodeWidget node = null;
            for (int i = 0 ; i < content.nwidgets ; i++) {
                Widget w = content.widgets[i];
                if (w instanceof TreeNodeWidget && w.isVisible()) {
                    node = (TreeNodeWidget)w;
                    break;
                }
            }
            if (node != null) {
                node.focus();
                node.select();
                node.requestFocus();
            }
            return true;
        }
        return super.handleEvent(e);
    }

    /**
     * Asks for focus only until it has been focused once and only while nothing is selected.
     */
    public boolean focusInterest() {
        if (hadFocus) {
            return false;
        }
        if (getSelected() != null) {
            return false;
        }
        return true;
    }
}
