/*
 * Represents one node of a tree view. Each node is a group widget holding a text label, an icon
 * and child nodes, and it tracks whether it is selected and whether it is collapsed. layout()
 * stacks the label row and then the visible children, with each child indented. paint() draws the
 * label, the dashed connector lines and the expand boxes. Keyboard and mouse events move the
 * selection, expand or collapse nodes, and post events through the enclosing TreeWidget. That
 * TreeWidget is found by walking up the parent chain and is then cached, and it is used to find
 * the root, to scroll a node into view and to receive selection events.
 */
package marimba.gui;

import java.awt.Color;
import java.awt.Event;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.ImageObserver;
import java.util.Vector;

import marimba.persist.PropertyList;

public class TreeNodeWidget extends GroupWidget {
    /**
     * X position of the vertical connector line and of each child's expand box, measured from this
     * node's left edge.
     */
    protected static final int INDENT1 = 8;
    /**
     * Horizontal offset of every child widget, which is also the end of each horizontal connector;
     * mouse clicks left of it hit a child's expand box.
     */
    protected static final int INDENT2 = 16;

    /**
     * Cached owning tree, set by add() or found lazily by getTreeWidget(); null while the node is
     * detached from any tree.
     */
    protected TreeWidget tree;

    /**
     * Image path loaded by start(); cleared when an Image is set directly so that start() does not
     * load over it.
     */
    public String    src;
    public String    label;
    /**
     * Loaded icon; null until start() or imageUpdate() supplies it, and reset whenever src
     * changes.
     */
    protected Image  img;

    /**
     * At most one node per root is selected: select(true) deselects the previous one.
     */
    public boolean   selected;

    /**
     * When true, every child is hidden and layout() sizes the node to its label row only.
     */
    public boolean   collapsed;

    public TreeNodeWidget() {
        this("node");
    }

    public TreeNodeWidget(String label) {
        this(label, "~builder/archiv_small.gif");
    }

    public TreeNodeWidget(String label, String src) {
        this.label  = label;
        this.src    = src;
        lineMode    = NONE;
        fillMode    = NONE;
        collapsed   = false;
        invalidate();
    }

    public void getProperties(PropertyList p) {
        super.getProperties(p);
        p.setBoolean("collapsed", collapsed, false);
        p.setString("label", label, null);
        p.setString("src", src, null);
    }

    public void setProperties(PropertyList p) {
        super.setProperties(p);
        // collapse() runs before label is replaced, so any relayout or focus it triggers still
        // sees the old label.
        collapse(p.getBoolean("collapsed", false));
        label = p.getString("label", null);
        src = p.getString("src", null);
        // Drops the old image so that the next start() loads the new src.
        img = null;
    }

    /**
     * Walks up the parents to the first TreeWidget ancestor and caches it; returns null if there
     * is none, and a cached value is never re-checked.
     */
    public TreeWidget getTreeWidget() {
        if (tree == null) {
            Widget p = this.parent;
            while (p != null) {
                if (p instanceof TreeWidget) {
                    tree = (TreeWidget)p;
                    break;
                }
                p = p.parent;
            }
        }
        return tree;
    }

    public void setTreeWidget(TreeWidget t) {
        tree = t;
    }

    public TreeNodeWidget getRoot() {
        return getTreeWidget().getRoot();
    }

    public boolean isRoot() {
        return getRoot() == this;
    }

    /**
     * Removes only child nodes and leaves other child widgets in place; the backward loop keeps
     * the indices of entries not yet visited stable while removing.
     */
    public void clear() {
        for (int i = nwidgets ; i-- > 0 ;) {
            Widget w = widgets[i];
            if (w instanceof TreeNodeWidget) {
                remove(w);
            }
        }
    }

    public Vector getNodes() {
        Vector nodes = new Vector();
        getNodes(nodes);
        return nodes;
    }

    /**
     * Pre-order walk that always adds this node but descends only into visible child nodes, so
     * children of a collapsed node are left out; the order matches the on-screen top-to-bottom
     * order used by keyboard navigation.
     */
    void getNodes(Vector nodes) {
        nodes.addElement(this);
        for (int i = 0 ; i < nwidgets ; i++) {
            Widget w = widgets[i];
            if (w instanceof TreeNodeWidget && w.isVisible()) {
                ((TreeNodeWidget)w).getNodes(nodes);
            }
        }
    }

    public Vector getAllNodes() {
        Vector nodes = new Vector();
        getAllNodes(nodes);
        return nodes;
    }

    /**
     * Same pre-order walk as getNodes, but it includes hidden nodes inside collapsed subtrees.
     */
    protected void getAllNodes(Vector nodes) {
        nodes.addElement(this);
        for (int i = 0 ; i < nwidgets ; i++) {
            Widget w = widgets[i];
            if (w instanceof TreeNodeWidget) {
                ((TreeNodeWidget)w).getAllNodes(nodes);
            }
        }
    }

    /**
     * Counts every child widget, not only tree nodes.
     */
    public boolean hasChildren() {
        return nwidgets > 0;
    }

    public Vector getChildren() {
        Vector children = new Vector();
        for (int i = 0 ; i < nwidgets ; i++) {
            Widget w = widgets[i];
            if (w instanceof TreeNodeWidget) {
                children.addElement(w);
            }
        }
        return children;
    }

    public boolean isCollapsed() {
        return collapsed;
    }

    /**
     * If the current selection sits among this subtree's visible nodes, it would become hidden, so
     * it is moved here before the children are hidden. A selection elsewhere in the tree is left
     * alone.
     */
    public void collapse() {
        Vector v = getNodes();
        TreeNodeWidget last = getSelected();
        if (v != null && last != null && v.contains(last)) {
            // the selection is about to be hidden, move it to this node
            select();
            focus();
            requestFocus();
        }
        collapse(true);
    }

    /**
     * A call with the current state does nothing. Otherwise the children are shown or hidden, the
     * parent is repainted, and the view scrolls first to the last visible node of this subtree and
     * then to this node. After a collapse that last node is this node itself.
     */
    public void collapse(boolean collapsed) {
        if (this.collapsed != collapsed) {
            this.collapsed = collapsed;
            // toggle visibility of children
            for (int i = nwidgets ; i-- > 0 ;) {
                widgets[i].show(!collapsed);
            }
            Widget p = parent;
            TreeNodeWidget n = null;
            if (p != null) {
                p = parent;
                p.repaint();
                Vector v = getNodes();
                if (v.size() > 0) {
                    n = (TreeNodeWidget)v.lastElement();
                }
                if (n != null) {
                    getTreeWidget().focus(n);
                }
                focus();
            }
        }
    }

    /**
     * Expands this node and every ancestor node, so the node ends up on screen even if it sat
     * inside a collapsed branch.
     */
    public void expand() {
        collapse(false);
        Widget p = parent;
        while (p instanceof TreeNodeWidget) {
            ((TreeNodeWidget)p).collapse(false);
            p = p.parent;
        }
    }

    public void expandAll() {
        collapseAll(false);
    }

    public void collapseAll() {
	collapseAll(true);
    }

    /**
     * Applies the state recursively to all descendants, but never to this node itself, so a
     * collapsed node keeps its own state.
     */
    public void collapseAll(boolean collapsed) {
	for (int i = nwidgets ; i-- > 0 ;) {
	    if (widgets[i] instanceof TreeNodeWidget) {
		TreeNodeWidget node = (TreeNodeWidget)widgets[i];
		node.collapse(collapsed);
		node.collapseAll(collapsed);
	    }
	}
    }

    public void focus() {
        // ensure this node and enclosed tree are valid
        TreeWidget tree = getTreeWidget();
        if (tree != null) {
            // under the lock painting lays out with, as other threads change the tree
            synchronized (PlayerPanel.backing) {
                // Layout must be current so that the node coordinates used by tree.focus() to
                // compute the scroll position are up to date.
                tree.validate();
                Widget p = parent;
                if (p != null) {
                    p.validate();
                }
            }
            tree.focus(this);
        }
    }

    /**
     * Scans from the last child back to the first and inserts the new node right after the first
     * node whose key is smaller. For example, with keys "a" and "c", adding "b" fails against "c",
     * succeeds against "a" at index 0, and is inserted at index 1. If no key is smaller it goes
     * first; a null key is simply appended.
     */
    public void addSorted(TreeNodeWidget node) {
        String key = node.key();
        if (key != null) {
            int i = nwidgets;
            while (i-- > 0) {
                if (widgets[i] instanceof TreeNodeWidget) {
                    TreeNodeWidget n = (TreeNodeWidget)widgets[i];
                    if (key.compareTo(n.key()) > 0) {
                        content.add(i+1, node);
                        return;
                    }
                }
            }
            add(0, node);
            return;
        }
        add(node);
    }

    /**
     * Matches the child's visibility to this node's collapsed state and gives it the cached tree
     * before adding it.
     */
    public void add(TreeNodeWidget child) {
        child.show(!isCollapsed());
        child.setTreeWidget(getTreeWidget());
        super.add(child);
    }

    public boolean isSelected() {
        return selected;
    }

    public void select() {
	select(true);
    }

    /**
     * Selecting first clears any other selected node found from the root, keeping a single
     * selection. Each real change posts LIST_SELECT or LIST_DESELECT with the node text, to the
     * tree if there is one and otherwise to this node.
     */
    public void select(boolean flag) {
        if (selected != flag) {
            if (flag) {
                TreeNodeWidget l = getRoot().getSelected();
                if (l != null && l != this) {
                    l.select(false);
                }
            }
            selected = flag;
            repaint();
            Widget w = getTreeWidget();
            if (w != null) {
                w.postEvent(new Event(w, flag ? Event.LIST_SELECT : Event.LIST_DESELECT, getText()));
            } else {
                postEvent(new Event(this, flag ? Event.LIST_SELECT : Event.LIST_DESELECT, getText()));
            }
        }
    }

    /**
     * Depth-first search: this node first, then each child subtree from the last child to the
     * first; hidden nodes are searched too.
     */
    public TreeNodeWidget getSelected() {
        if (isSelected()) {
            return this;
        } else {
            for (int i = nwidgets ; i-- > 0 ;) {
                Widget w = widgets[i];
                if (w instanceof TreeNodeWidget) {
                    TreeNodeWidget l = ((TreeNodeWidget)w).getSelected();
                    if (l != null) {
                        return l;
                    }
                }
            }
        }
        return null;
    }

    public String getText() {
        return getKey(label);
    }

    /**
     * Relayout and repaint happen only when the label actually changes, and null is handled
     * without calling equals on it.
     */
    public void setText(String text) {
        if (text == null) {
            if (label != null) {
                label = null;
                invalidate();
                repaint();
            }
        }
        else if (!text.equals(label)) {
            label = text;
            invalidate();
            repaint();
        }
    }

    public String getImage() {
        return src;
    }

    /**
     * Loads the new image at once only while the node is on screen; otherwise the load waits for a
     * later start().
     */
    public void setImage(String src) {
        this.src = src;
        this.img = null;
	if (isShowing()) {
	    start();
	    repaint();
	}
    }

    public void setImage(Image img) {
        src = null;
        this.img = img;
	if (isShowing()) {
	    repaint();
	}
    }

    /**
     * Sort key used by addSorted.
     */
    public String key() {
        return getText();
    }

    /**
     * The valid check stops the call from repeating once the node is already invalid; the call is
     * passed to a parent node so that every ancestor re-lays out its child positions.
     */
    public void invalidate() {
        if (valid) {
            super.invalidate();
            // invalidate parent for layout
            Widget p = parent;
            if (p instanceof TreeNodeWidget) {
                p.invalidate();
            }
        }
    }

    /**
     * Height starts at the label row, and each visible child is placed below the one before it at
     * x = INDENT2. For example, a 20-pixel label row with children 20 and 44 pixels tall puts the
     * children at y = 20 and y = 40 and gives a height of 84. Width is the larger of the label
     * width and the widest child plus 16.
     */
    public void layout() {
        FontMetrics fm      = getFontMetrics(font);

        int         dw      = getLabelWidth();
        int         dh      = getLabelHeight();

        if (collapsed) {
            for (int i = 0 ; i < nwidgets ; i++) {
                widgets[i].hide();
            }
        }
        else {
            for (int i = 0 ; i < nwidgets ; i++) {
                Widget w = widgets[i];
                w.validate();
                w.move(INDENT2, dh);
                dh += w.height;
                dw = Math.max(dw, w.width + INDENT2);
            }
        }

        resize(dw, dh);
    }

    public void start() {
        if (img == null && src != null) {
            Image tmp = getImage(src);
            // With -1 sizes the image is prepared at its natural size. A true result means it is
            // already complete; otherwise imageUpdate() receives it later.
            if (Toolkit.getDefaultToolkit().prepareImage(tmp, -1, -1, this)) {
                img = tmp;
                repaint();
            }
        }
    }

    /**
     * Returning false stops further notifications: once all bits have arrived the image is stored
     * and repainted, and on an error it is left unset.
     */
    public boolean imageUpdate(Image img, int infoflags, int x, int y, int width, int height)  {
        if ((infoflags & ImageObserver.ALLBITS) != 0) {
            this.img = img;
            repaint();
            return false;
        }
        if ((infoflags & ImageObserver.ERROR) != 0) {
            return false;
        }
        return true;
    }

    /**
     * A fixed 25 pixels plus the text width; a null label gives 25.
     */
    public int getLabelWidth() {
        String lbl = getKey(label, false);
        return 25 + ((lbl != null) ? getFontMetrics(font).stringWidth(lbl) : 0);
    }

    /**
     * Zero when there is no label, as with a root hidden by TreeWidget.setShowRoot, so that the
     * children start at the node's top.
     */
    public int getLabelHeight() {
        if (label != null) {
            FontMetrics fm  = getFontMetrics(font);
            return fm.getHeight() + 4;
        }
        else {
            return 0;
        }
    }

    public void paintIcon(Graphics g) {
        if (img != null) {
            int     w   = img.getWidth(this);
            int     h   = img.getHeight(this);
            // The size is unknown (negative) until loading has progressed far enough, so nothing
            // is drawn before then; the icon is centred vertically in the label row.
            if (w > 0 && h > 0) {
                g.drawImage(img, 0, (getLabelHeight() - h)/2, this);
            }
        }
    }

    public void paintLabel(Graphics g) {
        String s = getKey(label);
        if (s != null) {
            FontMetrics fm  = getFontMetrics(font);
            int         dh = getLabelHeight();
            // The text moves right by 20 pixels whenever there is an icon path or image, even if
            // it has not loaded yet.
            int         tx = ((src == null) && (img == null)) ? 0 : 20;
            int         sw = fm.stringWidth(s);
            if (selected) {
                g.setColor(getSelBackground());
                g.fillRect(tx-1, 1, sw+3, dh-2);
                g.setColor(getSelForeground());
            }
            else {
                g.setColor(foreground);
            }
            g.setFont(font);
            g.drawString(s, tx, fm.getAscent() + 1);
            if (hasFocus()) {
                g.setColor(getSelFocusColor());
                Dash.drawFocusRect(g, tx-1, 1, sw+3, dh-2);
            }
        }
    }

    public void paint(Graphics g, int X, int Y, int W, int H) {
        int dy = getLabelHeight();
        // The label row is painted only when the clip area reaches into it.
        if (Y < dy) {
            paintIcon(g);
            paintLabel(g);
        }
        if (!collapsed) {
            final int   dx = INDENT2;
            // Child label-row height, assuming the child uses the same font; fh/2 gives the
            // vertical middle of each child's label row, where the connector and box are drawn.
            final int   fh  = getFontMetrics(font).getHeight() + 4;
            final int   ix = INDENT1;   // indent
            final int   H2 = Y+H;
            final Dash  dv = Dash.getDash(2, 1, null, Color.gray);

            // Nothing below the label row lies within the clip.
            if (dy > H2) {
                return;
            }
            if (nwidgets > 0) {
                dv.dashLine(g, ix, dy, ix, widgets[nwidgets-1].y + fh/2);
            }
            for (int i = 0 ; i < nwidgets ; i++) {
                Widget w  = widgets[i];
                int  y    = w.y + fh/2;
                // A 5-pixel margin covers the 8x8 box drawn 4 pixels around y; children are in
                // top-to-bottom order, so the loop can stop at the first one past the bottom.
                if (y + 5 < Y) {
                    continue;
                }
                if (y > H2+5) {
                    return;
                }
                dv.dashLine(g, ix, y, dx, y);
                if (w instanceof TreeNodeWidget) {
                    TreeNodeWidget n = (TreeNodeWidget)w;
                    // Draws a boxed minus for an expanded child and adds the vertical stroke,
                    // forming a plus, for a collapsed one.
                    if (n.hasChildren()) {
                        g.setColor(Color.gray);
                        g.drawRect(ix-4, y-4, 8, 8);
                        g.setColor(hilite);
                        g.fillRect(ix-3, y-3, 7, 7);
                        g.setColor(foreground);
                        g.drawLine(ix-2, y, ix+2, y);
                        if (n.isCollapsed()) {
                            g.drawLine(ix, y-2, ix, y+2);
                        }
                    }
                }
            }
        }
    }

    /**
     * Moves to the next node in the root's visible pre-order list, which is the next row on
     * screen; nothing happens at the last node.
     */
    protected void gotoNextNode() {
        Vector nodes = getRoot().getNodes();
        int i = nodes.indexOf(this);
        if (i >= 0 && i < nodes.size()-1) {
            TreeNodeWidget node = (TreeNodeWidget)nodes.elementAt(i+1);
            node.focus();
            node.select();
            node.requestFocus();
        }
    }

    /**
     * Moves to the previous visible row; nothing happens at the first node.
     */
    protected void gotoPreviousNode() {
        Vector nodes = getRoot().getNodes();
        int i = nodes.indexOf(this);
        if (i > 0) {
            TreeNodeWidget node = (TreeNodeWidget)nodes.elementAt(i-1);
            node.focus();
            node.select();
            node.requestFocus();
        }
    }

    public boolean handleEvent(Event e) {
        switch (e.id) {
          case Event.KEY_PRESS:
            switch (e.key) {
              case '\n':
                if (selected) {
                    action();
                }
                return true;
            }
            break;
          case Event.KEY_ACTION:
            switch (e.key) {
              case Event.UP:
                gotoPreviousNode();
                return true;
              case Event.DOWN:
                gotoNextNode();
                return true;
              // Collapses an expanded node that has children and posts COLLAPSE_EVENT; otherwise
              // it moves the selection up to the parent node.
              case Event.LEFT:
                if (!isCollapsed() && hasChildren()) {
                    collapse();
                    // node collapsed
                    postEvent(new Event(this, COLLAPSE_EVENT, null));
                }
                else if (parent instanceof TreeNodeWidget) {
                    TreeNodeWidget node = (TreeNodeWidget)parent;
                    node.focus();
                    node.select();
                    node.requestFocus();
                }
                return true;
              // On an expanded node this moves to the first child node; on a collapsed one it
              // expands the node and posts EXPAND_EVENT. Nodes without children ignore the key.
              case Event.RIGHT:
                if (hasChildren()) {
                    if (!isCollapsed()) {
                        for (int i = 0 ; i < nwidgets ; i++) {
                            if (widgets[i] instanceof TreeNodeWidget) {
                                TreeNodeWidget node = (TreeNodeWidget)widgets[i];
                                node.focus();
                                node.select();
                                node.requestFocus();
                                break;
                            }
                        }
                    }
                    else {
                        expand();
                        // node expanded
                        postEvent(new Event(this, EXPAND_EVENT, null));
                    }
                }
                return true;
            }
            break;
          case Event.MOUSE_DOWN : {
                FontMetrics fm = getFontMetrics(font);
                // A click in the label row selects this node, and a double click also runs
                // action(); false lets the event continue to be handled.
                if (e.y < getLabelHeight()) {
                    select();
                    requestFocus();
                    if (e.clickCount > 1) {
                        action();
                    }
                    return false;
                }
                // A click in the indent column hits the expand box of the child whose row contains
                // e.y, toggling that child and posting the matching event.
                if (e.x < INDENT2) {
                    for (int i = 0 ; i < nwidgets ; i++) {
                        Widget w = widgets[i];
                        if (e.y >= w.y && e.y < w.y+w.height) {
                            if (w instanceof TreeNodeWidget) {
                                TreeNodeWidget n = (TreeNodeWidget)w;
                                if (n.hasChildren()) {
                                    if (n.isCollapsed()) {
                                        n.expand();
                                        postEvent(new Event(n, EXPAND_EVENT, null));
                                    }
                                    else {
                                        n.collapse();
                                        postEvent(new Event(n, COLLAPSE_EVENT, null));
                                    }
                                }
                            }
                            return false;
                        }
                    }
                }
                return false;
            }
          case Event.GOT_FOCUS:
            // When the root is hidden it cannot sit on screen, so focus moves on to the first
            // visible node below it.
            if (isRoot() && !getTreeWidget().showRoot) {
                gotoNextNode();
                return true;
            }
            break;
        }
        return super.handleEvent(e);
    }

    /**
     * A node with children toggles between expanded and collapsed; a leaf falls back to the
     * inherited action.
     */
    public void action() {
        if (hasChildren()) {
            collapse(!collapsed);
        }
        else {
            super.action();
        }
    }

    /**
     * Only the selected node asks for keyboard focus.
     */
    public boolean focusInterest() {
        return selected;
    }

    public void paramString(StringBuffer sb) {
        super.paramString(sb);
        if (label != null) {
            sb.append(",label=");
            sb.append(label);
        }
        if (src != null) {
            sb.append(",src=");
            sb.append(src);
        }
        if (hasChildren()) {
            sb.append(",children");
        }
        if (isCollapsed()) {
            sb.append(",collapsed");
        }
    }
}
