package marimba.gui;

import java.awt.Color;
import java.awt.Event;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.util.Hashtable;
import java.util.Vector;

import marimba.persist.PropertyList;

/**
 * Container for a table's cell contents. Its parent is cast to TableWidget throughout, so it must
 * be a TableWidget. Rows and columns are walked in display order, mapped through getRowIndex and
 * getColumnIndex.
 */
public class TableContent extends GroupWidget {
    /**
     * The blank space inset for every table widget.  This creates a little
     * space on the top and bottom of the table.
     */
    public static final int INSET = 3;

    /**
     * The height of all these rows.
     */
    protected int rowsHeight;

    /**
     * Widgets waiting to be added, keyed by widget, each with its insert position. Adding the same
     * widget again replaces its queued position.
     */
    protected Hashtable newWidgets = new Hashtable();

    /**
     * Add the widgets held in the table rows as children.
     * @param props The property list.
     */
    public void setProperties(PropertyList props) {
        super.setProperties(props);

        if (parent != null) {
            TableWidget table = (TableWidget)parent;

            // Only widget cells become children; other cell values are drawn as strings by
            // paintItem.
            if (table.addRemoveWidgets) {
                for (int i = 0; i < table.rowCount; i++) {
                    Vector v = table.getRow(i).data;
                    int size = Math.min(table.columnCount, v.size());

                    for (int j = 0; j < size; j++) {
                        Object item = v.elementAt(j);

                        if ((item != null) && (item instanceof Widget)) {
                            add((Widget)item);
                        }
                    }
                }
            }
        }
    }

    /**
     * Get properties for children elements.
     */
    public void getChildProperties(PropertyList pl) {
    }

    /**
     * Override validation and invalidation.
     */
    public void validate() {
    }

    /**
     * Validation and invalidation do nothing here; placement happens only in layout.
     */
    public void invalidate() {
    }

    /**
     * Queue a widget; it is really added during the next layout.
     */
    public void add(int pos, Widget widget) {
        // Queued rather than added, so the widget joins the children only after layout has given
        // it its cell bounds.
        newWidgets.put(widget, new Integer(pos));
    }

    public void addReal(int pos, Widget widget) {
        super.add(pos, widget);
    }

    /**
     * Get the height of all the rows plus inset.
     * Technically returns the bottom position of the last row.
     */
    public int getRowsHeight() {
        return rowsHeight;
    }

    protected int tableFontHeight() {
        return getFontMetrics(((TableWidget)parent).font).getHeight();
    }

    protected int tableFontAscent() {
        return getFontMetrics(((TableWidget)parent).font).getAscent();
    }

    /**
     * Layout the table container, arranging the elements in the container.
     */
    public synchronized void layout() {
        super.layout();

        TableWidget tableW = (TableWidget)parent;

        if (tableW == null) {
            return;
        }

        int rowPad = tableW.rowPadding;
        int colPad = tableW.colPadding;

        int rowOffset = INSET;

        for (int i = 0; i < tableW.rowCount; i++) {
            // Rows are stacked in display order, starting INSET pixels from the top.
            TableRow r = tableW.getRow(tableW.getRowIndex(i));

            r.pos = rowOffset;

            // New target row height.
            int nrh = 0;

            Vector v = r.data;

            for (int rd = 0; (rd < tableW.columnCount) && (rd < v.size()); rd++) {
                Object item = v.elementAt(rd);

                if ((item != null) && (item instanceof Widget)) {
                    TableColumn c = tableW.getColumn(rd);
                    Widget w = (Widget)item;

                    // Row height is the tallest widget plus padding above and below, but never
                    // less than the font height plus padding. With rowPad 2, font height 15 and
                    // one 20 pixel widget, the row is max(24, 19) = 24.
                    nrh = Math.max(nrh, w.height + (rowPad * 2));

                    // Size data to fit the cell or column width, whichever is smaller.
                    int width;

                    if (tableW.sizeToCell) {
                        width = c.size - (colPad * 2);
                    } else {
                        // With colPad 4, a 100 pixel column and a 10 pixel wide widget, width is
                        // min(10, 92) = 10, raised to 20 below. In a 25 pixel column it stays
                        // min(w.width, 17).
                        width = Math.min(w.width, c.size - (colPad * 2));

                        // Always allocate at least 20 pixels
                        // if there's enough room.
                        if ((c.size >= (20 + (colPad * 2))) && (width < 20)) {
                            width = 20;
                        }
                    }

                    w.reshape(c.pos + colPad, rowOffset + rowPad, width, w.height);

                    // The widget is reshaped first, so a queued widget enters the children already
                    // at its cell position.
                    if (newWidgets.containsKey(w)) {
                        addReal(((Integer)newWidgets.get(w)).intValue(), w);
                    }
                }
            }

            // New row height
            nrh = Math.max(tableFontHeight() + (rowPad * 2), nrh);

            // Move to next row.
            r.size = nrh;
            rowOffset += nrh;
        }

        // Queued widgets not found in any cell are dropped here and never added.
        newWidgets.clear();

        // The inset applies at both ends: two rows of 19 give 3 + 38 + 3 = 44.
        rowsHeight = rowOffset + INSET;
    }

    /**
     * Paint should be called from the layered container.
     */
    public void paint(Graphics g) {
        paintColumnLines(g);

        TableWidget tableW = (TableWidget)parent;

        if (tableW == null) {
            return;
        }

        // When the child count equals the number of cells, every cell is taken to hold a widget
        // that paints itself, so no text or selection is drawn here.
        if (nwidgets == (tableW.columnCount * tableW.rowCount)) {
            return;
        }

        g.setColor(tableW.foreground);

        // Setup clipping for each of the columns.
        Graphics[] columnClips = new Graphics[tableW.columnCount];

        for (int i = 0; i < tableW.columnCount; i++) {
            TableColumn c = tableW.getColumn(i);
            // One clipped copy per column keeps long strings from drawing into the next column.
            // Each copy is disposed at the end of paint.
            Graphics newClip = g.create();

            int y = -ty;
            newClip.clipRect(c.pos, y, c.size, y + height);

            columnClips[i] = newClip;
        }

        for (int i = 0; i < tableW.rowCount; i++) {
            TableRow row = tableW.getRow(tableW.getRowIndex(i));
            int rowY = row.pos;

            // -ty is the top of the visible area; rows wholly above or below it are skipped.
            if (rowY < (-ty - row.size) || (rowY > (-ty + height))) {
                // Skip rows that are not visible.
                continue;
            }

            Vector v = row.data;

            // Filled in rectangle for selected items - paint first
            Color fg = paintSelection(g, i, rowY);

            for (int rd = 0; (rd < tableW.columnCount) && (rd < v.size()); rd++) {
                TableColumn c = tableW.getColumn(rd);
                Object item = v.elementAt(rd);

                columnClips[rd].setColor(fg);
                paintItem(columnClips[rd], c, rowY, item);
            }
        }

        for (int i = 0; i < tableW.columnCount; i++) {
            columnClips[i].dispose();
        }
    }

    /**
     * Paint the lines between each of the table pane columns.
     * @param g The Graphics context.
     */
    protected void paintColumnLines(Graphics g) {
        TableWidget tableW = (TableWidget)parent;

        if (tableW.columnLine) {
            g.setColor(foreground.brighter());

            // Lines go at the right edge of every column but the last. The loop stops at the first
            // edge past the visible right side, which relies on columns being in increasing x
            // order.
            for (int i = 0; i < tableW.columnCount - 1; i++) {
                TableColumn column = tableW.getColumn(tableW.getColumnIndex(i));
                int x = column.pos + column.size;

                if (x > -tx) {
                    if (x > (-tx + width)) {
                        break;
                    }

                    Dash.drawFocusLine(g, x, -ty, x, -ty + height);
                }
            }
        }
    }

    /**
     * Render the appearance of a selected cell. The cell is
     * filled in with the selection color.
     * This may optionally draw a dotted line around the cell.
     * @param g the Graphics context to paint into
     * @param row the row in the table
     * @param rowPos the y coordinate for the top of the row
     * @returns the color to paint text in
     */
    public Color paintSelection(Graphics g, int row, int rowPos) {
        TableWidget tableW = (TableWidget)parent;
        Color fg = foreground;
        TableRow tRow = tableW.getRow(tableW.getRowIndex(row));

        // A disabled table fills the row with the foreground color and draws its text in the
        // background color.
        if (tableW.rowIsSelected(tRow)) {
            if (!tableW.isDisabled()) {
                g.setColor(getSelBackground());
            } else {
                g.setColor(getForeground());
            }

            g.fillRect(-tx + INSET, rowPos, width - (INSET * 2), tRow.size);

            // currentRowIndex is a display index, compared with the display index passed in.
            if (tableW.hasFocus() && (row == tableW.currentRowIndex)) {
                g.setColor(getSelFocusColor());
                Dash.drawFocusRect(g, -tx + INSET, rowPos,
                    (width - (INSET * 2)), tRow.size);
            }

            fg = tableW.isDisabled() ? getBackground() : getSelForeground();
        }

        return fg;
    }

    /**
     * Render the appearance of a table item.
     * Widgets are skipped; only other items are drawn as strings.
     * @param c The Column we're painting.
     * @param pos The rowPos of this expose.
     * @param item the string or widget to draw
     */
    protected void paintItem(Graphics g, TableColumn c, int pos, Object item) {
        int colPad = ((TableWidget)parent).getColPadding();
        int rowPad = ((TableWidget)parent).getRowPadding();

        if ((item != null) && !(item instanceof Widget)) {
            String s = getKey(item.toString());

            FontMetrics fm = getFontMetrics(font);

            int sWidth = fm.stringWidth(s);
            int x = c.pos + colPad; // Default to left justification

            switch (c.align) {
            case CENTER: // center
                // With c.size 100, colPad 4 and a 40 pixel string, x = c.pos + 4 + (92 - 40) / 2 =
                // c.pos + 30; right alignment gives c.pos + 56. A string wider than the cell gives
                // a negative shift, left of the padding.
                x += ((c.size - (colPad * 2)) - sWidth) / 2;

                break;

            case RIGHT: // right
                x += (c.size - (colPad * 2)) - sWidth;

                break;

            default:
                break;
            }

            // The baseline sits rowPad below the row top plus the font ascent, matching the
            // padding used in layout.
            g.drawString(s, x, pos + tableFontAscent() + rowPad);
        }
    }

    protected int findColumn(int x) {
        int column = -1;
        TableWidget tableW = (TableWidget)parent;

        for (int i = 0; i < tableW.columnCount; i++) {
            TableColumn c = tableW.getColumn(i);

            // Comparisons are strict, so an x exactly on a column edge matches no column and gives
            // -1.
            if ((x > c.pos) && (x < (c.pos + c.size))) {
                column = i;

                break;
            }
        }

        return column;
    }

    protected int findRow(int y) {
        TableWidget tableW = (TableWidget)parent;

        // Test for bounds.
        if ((y < INSET) || (y > tableW.contHeight)) {
            return -1;
        }

        int row = -1;

        for (int i = 0; i < tableW.rowCount; i++) {
            TableRow r = tableW.getRow(tableW.getRowIndex(i));
            int pos = r.pos;

            // Returns the display index i, not the underlying row index. A y on a row boundary
            // matches no row.
            if ((y > pos) && (y < (pos + r.size))) {
                row = i;

                break;
            }
        }

        return row;
    }

    protected Cell findCell(int x, int y) {
        TableWidget tableW = (TableWidget)parent;

        // Test for bounds.
        if ((x < 0) || (x > tableW.contWidth) || (y < 0) || (y > tableW.contHeight)) {
            return null;
        }

        int column = findColumn(x);

        if (column == -1) {
            return null;
        }

        int row = findRow(y);

        if (row == -1) {
            return null;
        }

        return new Cell(column, row);
    }

    /**
     * Handle row selection on mouse down; mouse up events are consumed.
     */
    public boolean handleEvent(Event event) {
        TableWidget tableW = (TableWidget)parent;

        switch (event.id) {
        case Event.MOUSE_DOWN: {
            if (tableW.isDisabled()) {
                break;
            }

            boolean onChildWidget = false;

            // A click on a child widget selects the row when selectOnWidget is set. Otherwise a
            // child that wants focus keeps the click, and one that does not still selects the row.
            if (event.target != this) {
                if (event.target instanceof Widget) {
                    Widget target = (Widget)event.target;

                    if (tableW.selectOnWidget) {
                        onChildWidget = true;
                    } else {
                        if (target.focusInterest()) {
                            // Let a sub-widget that wants focus handle the click.
                            break;
                        }

                        onChildWidget = true;
                    }
                }
            }

            Cell cell = findCell(event.x, event.y);

            if (cell != null) {
                // Focus moves to the table unless the click hit a child widget that wants focus.
                if (!onChildWidget || !((Widget)event.target).focusInterest()) {
                    tableW.requestFocus();
                }

                // cell.row is a display index. Selection works on the underlying index, while
                // currentRowIndex and the posted events carry the display index.
                int row = tableW.getRowIndex(cell.row);
                boolean unselected = !tableW.rowIsSelectedAt(row);

                if (unselected) {
                    tableW.selectRowAt(row);
                    tableW.currentRowIndex = cell.row;

                    tableW.postEvent(new Event(tableW, Event.LIST_SELECT, new Integer(cell.row)));
                } else {
                    // A double click not on a child widget
                    // triggers the action.
                    if (event.clickCount > 1) {
                        if (!onChildWidget) {
                            tableW.action(cell.column, cell.row);
                        }
                    } else {
                        // 9: no-selection mode, 55: constant selection mode
                        if (tableW.selectMode != NONE) {
                            if (tableW.selectMode != EXCLUSIVE) {
                                tableW.deselectRowAt(row);
                                tableW.currentRowIndex = -1;
                            }

                            tableW.postEvent(new Event(tableW, Event.LIST_DESELECT, new Integer(cell.row)));
                        }
                    }
                }

                repaint();

                return true;
            }
        }

        break;

        case Event.MOUSE_UP:
            // Mouse up is always consumed, so it never reaches the superclass.
            return true;
        }

        return super.handleEvent(event);
    }

    protected int[] findCell(Event event) {
        Cell cell = findCell(event.x, event.y);

        return (cell != null) ? new int[] { cell.column, cell.row } : null;
    }

    protected int findColumn(Event event) {
        return findColumn(event.x);
    }

    protected int findRow(Event event) {
        return findRow(event.y);
    }
}
