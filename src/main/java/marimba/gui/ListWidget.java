package marimba.gui;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.util.StringTokenizer;

import marimba.persist.PropertyList;

/**
 * The ListWidget class is a Widget that can contain column 
 * headers and a list of other Widgets.  This different from a 
 * ChoiceWidget because clicking on different Widgets in the 
 * list can generate different events other than the selection 
 * of just one item.  ListBox is a more specialized and less general
 * type of ListWidget.
 */
public class ListWidget extends ScrollingContainerWidget implements WidgetLayoutMgr {

    /**
     * Default header font. By default, we want it to look somewhat
     * different from the normal font because it's a header.
     */
    static final Font defaultHdrFont = new Font("Dialog", Font.PLAIN, 10);

    /**
     * Indicates whether the list is exclusive.
     */
    public boolean exclusive = true;

    /**
     * The font to use for column headers (defaults to defaultHdrFont)
     */
    public Font hdrFont = defaultHdrFont;

    /**
     * Number of active columns in the list header.
     */
    int ncols;

    /**
     * The column headers.
     */
    ListColumn cols[] = new ListColumn[4];
        
    /**
     * Constructs a list.
     */
    public ListWidget() {
        horzmode = NEVER;
    }
        
    public void getProperties(PropertyList pl) {
        super.getProperties(pl);
        pl.setBoolean("exclusive", exclusive, true);
        pl.setFont("hdrfont", hdrFont, defaultHdrFont);

        // Columns are saved as "label[/width]" joined by commas, and a width of 100 is left out to
        // match the default in setColumns. Columns "Name" at 100 and "Size" at 60 give
        // "Name,Size/60".
        StringBuffer buf = new StringBuffer();
        for (int i = 0 ; i < ncols ; i++) {
            if (i > 0) {
                buf.append(',');
            }
            buf.append(cols[i].lbl);
            if (cols[i].width != 100) {
                buf.append('/');
                buf.append(cols[i].width);
            }
        }
        pl.setString("columns", buf.toString(), "");
    }

    public void setProperties(PropertyList pl) {
        super.setProperties(pl);
        exclusive = pl.getBoolean("exclusive", true);
        hdrFont = pl.getFont("hdrfont", defaultHdrFont);
        setColumns(pl.getString("columns", ""));
    }
        
    /**
     * Get the exclusivity of the list.
     */
    public boolean isExclusive() {
        return exclusive;
    }

    /**
     * Set the exclusivity of the list.
     */
    public void setExclusive(boolean isex) {
        exclusive = isex;
    }

    /**
     * Get the font used for the header labels
     */
    public Font getHdrFont() {
        return hdrFont;
    }

    /**
     * Set the font used for the header labels
     */
    public void setHdrFont(Font f) {
        // A null font or an equal one causes no relayout.
        if ((f != null) && !(f.equals(hdrFont))) {
            hdrFont = f;
            layout();
            repaint();
        }
    }

    public Widget newContent() {
        GroupWidget content = new GroupWidget();
        content.lineMode = LOWERED;
        // This list is the content's layout manager, which is what makes layout(Widget) apply to
        // the content.
        content.layoutMgr = this;
        return content;
    }

    /*
     * Set the columns in the current list.
     */
    public synchronized void setColumns(String clist) {
        int width;
        int idx;
        
        // Columns are reset first, so a null or empty string leaves the list with none.
        ncols = 0;
        cols = new ListColumn[4];
        if ((clist != null) && (clist.length() > 0)) {
            StringTokenizer st = new StringTokenizer(clist, ",");
            while (st.hasMoreTokens()) {
                String tok = st.nextToken();
                width = 100;
                // The first '/' splits label from width, so a label containing ',' or '/' does not
                // read back as written.
                if ((idx = tok.indexOf('/')) >= 0) {
                    // A width that is not a number makes parseInt throw NumberFormatException
                    // after the old columns are gone.
                    width = Integer.parseInt(tok.substring(idx+1));
                    tok = tok.substring(0, idx);
                }
                addColumn(tok, width);
            }
        }
        layout();
        repaint();
    }
    
    /*
     * add a column to the list 
     */
    public synchronized void addColumn(String lbl, int width) {
        // The array doubles when full, and is never smaller than 4.
        if (ncols == cols.length) {
            ListColumn tmp[] = new ListColumn[Math.max(ncols * 2, 4)];
            System.arraycopy(cols, 0, tmp, 0, ncols);
            cols = tmp;
        }
        ListColumn col = new ListColumn();
        col.lbl = lbl;
        col.width = width;
        // Each column starts 4 pixels after the previous one ends: widths 100 and 60 put columns
        // at x 0 and 104.
        col.x = (ncols > 0) ? (cols[ncols-1].x + cols[ncols-1].width + 4) : 0;
        cols[ncols++] = col;
        repaint();
    }
    
    /**
     * Add a list item widget into the content widget thread-safely.
     */
    public void addItem(Widget item) {
        synchronized (content) {
            content.add(content.nwidgets, item);
        }
    }

    public void addItem(int place, Widget item) {
        content.add(place, item);
    }

    /*
     * add a list item keeping the list sorted into the content widget 
     * thread-safely.
     */
    public void addSorted(ListItemWidget item) {
        synchronized (content) {
            String key = item.key();
            int i = content.nwidgets;
            // The scan runs from the end and inserts after the last key that is strictly smaller,
            // so a new item lands before existing equal keys. Inserting "b" into a, b, b, c puts
            // it at index 1. The order is that of String.compareTo, which is case-sensitive.
            while (i-- > 0) {
                String itmKey = ((ListItemWidget)content.widgets[i]).key();
                if (key.compareTo(itmKey) > 0) {
                    content.add(i + 1, item);
                    return;
                }
            }
            // When no key is smaller, or the list is empty, the item goes first.
            content.add(0, item);
        }
    }

    /**
     * Remove the specified list item from the list.
     */
    public void deleteItem(Widget item) {
        content.remove(item);
    }

    /**
     * Remove the specified list item from the list.
     */
    public void deleteItem(int index) {
        synchronized (content) {
            // An index out of range is ignored.
            if ((index >= 0) && (index < content.nwidgets)) {
                content.remove(content.widgets[index]);
            }
        }
    }

    /**
     * Returns the index of the selected item.
     */
    public int getIntegerValue() {
        // This gives -1 when nothing is selected.
        return indexOf(selectedItem());
    }

    public Object getValue() {
        return new Integer(getIntegerValue());
    }

    public void setValue(Object val) {
        // A Number selects by index, a String by key, and null clears the selection. Values of any
        // other type are ignored.
        if (val instanceof Number) {
            setValue(getItem(((Number)val).intValue()));
        } else if (val instanceof String) {
            setValue((ListItemWidget)getWidget((String)val));
        } else if (val == null) {
            setValue((ListItemWidget)null);
        }
    }
        
    public void setValue(ListItemWidget item) {
        if (item == null) {
            clearSelection();
        } else {
            item.select();
        }
    }
        
    /**
     * Returns the last item in the list with the specified key.
     */
    public ListItemWidget getItem(String lbl) {
        synchronized (content) {

            int i = content.nwidgets;
            while (i-- > 0) {
                ListItemWidget item = (ListItemWidget)content.widgets[i];
                if (lbl.equals(item.key())) {
                    return item;
                }
            }
            return null;
        }
    }
        
    /**
     * Returns the item at position <idx> in the list.
     */
    public ListItemWidget getItem(int idx) {
        synchronized (content) {

            ListItemWidget item = null;
            
            if ((idx >= 0) && (idx < content.nwidgets)) {
                item = (ListItemWidget)content.widgets[idx];
            }
            return item;
        }
    }
        

    /**
     * Returns index of specified item, or -1 if item not found
     */
    public int indexOf(ListItemWidget item) {
        synchronized (content) {

            int i = content.nwidgets;
            // When no widget matches, the loop runs out with i at -1, which is the not-found
            // result.
            while (i-- > 0) {
                if (content.widgets[i] == item) {
                    break;
                }
            }
            return i;
        }
    }

    /**
     * Get currently selected list items representation.
     */
    public ListItemWidget selectedItem() {
        synchronized (content) {

            // This returns the first selected item in list order.
            for (int i = 0 ; i < content.nwidgets ; i++) {
                ListItemWidget item = (ListItemWidget)content.widgets[i];
                if (item.selected) {
                    return item;
                }
            }
            return null;
        }
    }
        
    /**
     * Get the number of items in the list.
     */
    public int countItems() {
        return content.nwidgets;
    }
        
    /**
     * Clear the currently selected item.
     */
    public void clearSelection() {
        synchronized (content) {

            for (int i = 0 ; i < content.nwidgets ; i++) {
                ListItemWidget item = (ListItemWidget)content.widgets[i];
                item.select(false);
            }
        }
    }

    /**
     * Clear the list.
     */
    public void clear() {
        synchronized (content) {
            // Items are removed from the end so the indices of the items still to remove stay
            // valid.
            scrollContent(0, 0);
            int i = content.nwidgets;
            while (i-- > 0) {
                content.remove(content.widgets[i]);
            }
        }
    }

    /**
     * Override layout to compute the header height.
     */
    public void layout() {
        // The header font height is rounded up to a multiple of 5, for example 13 becomes 15. It
        // is 0 when there are no columns.
        hdrHeight = (ncols == 0) ? 0 : (5 * ((getFontMetrics(hdrFont).getHeight()+4)/5));
        super.layout();
    }

    /**
     * Layout the group to fit with it's container.
     */
    public void layout(Widget content) {
        if (content.nwidgets == 0) {
            setContentSize(0, 0);
            return;
        }
            
        /*
         * Layout the items first
         */
        int y = 5;
        for (int i = 0 ; i < content.nwidgets ; i++) {
            Widget w = content.widgets[i];
            // Items get a 7-pixel margin on each side and keep their own height. A content width
            // of 200 puts them at x 7 with width 186.
            w.reshape(2+5, y, content.width-2-5-5-2, w.height);
            w.validate();
            y += w.height;
        }
        // The 5 added here matches the 5-pixel top margin.
        setContentSize(content.width, y+5);
    }

    /**
     * Draw the heading.
     */ 
    public void paint(Graphics g, int x, int y, int w, int h) {
        FontMetrics fm = g.getFontMetrics(hdrFont);

        // the header is always at the top.
        if (y < hdrHeight) {
            int baseline;

            baseline = fm.getAscent();
            g.setColor(foreground);
            g.setFont(hdrFont);
            for (int i = 0 ; i < ncols ; i++) {
                ListColumn col = cols[i];
                // Labels are drawn 5 pixels to the right of their column's x, on the header font's
                // ascent baseline.
                g.drawString(getKey(col.lbl), col.x+5, baseline);
            }
        }
    }
}
