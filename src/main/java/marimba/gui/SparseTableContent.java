package marimba.gui;

import java.awt.Graphics;
import java.util.Vector;

/**
 * The content of a SparseTableWidget. Every row has the table's fixed rowHeight plus padding, so
 * rows need no measuring, and only the widgets of the cells in view are children.
 */
public class SparseTableContent extends TableContent {
    /** The view the children were laid out for */
    int view[];

    /**
     * The cells in view: first and last row, first and last column, display indexes, inclusive.
     */
    public int[] getView() {
        SparseTableWidget t = (SparseTableWidget)parent;
        int v[] = {0, -1, 0, -1};
        if (t == null) {
            return v;
        }
        int pitch = t.rowHeight + 2 * t.rowPadding;
        if (t.rowCount > 0) {
            v[0] = Math.min(t.rowCount - 1, Math.max(0, (-ty - INSET) / pitch));
            v[1] = Math.min(t.rowCount - 1, Math.max(0, (-ty + height - INSET - 1) / pitch));
        }
        v[2] = t.columnCount;
        for (int i = 0 ; i < t.columnCount ; i++) {
            TableColumn c = t.getColumn(t.getColumnIndex(i));
            if ((c.pos + c.size > -tx) && (c.pos < -tx + width)) {
                v[2] = Math.min(v[2], i);
                v[3] = i;
            }
        }
        if (v[3] < 0) {
            v[2] = 0;
        }
        return v;
    }

    /**
     * Forget the cell widgets.
     */
    public void flush() {
        removeAll();
        view = null;
    }

    public synchronized void layout() {
        SparseTableWidget t = (SparseTableWidget)parent;
        if (t == null) {
            return;
        }
        int rowPad = t.rowPadding, colPad = t.colPadding;
        int pitch = t.rowHeight + 2 * rowPad;
        for (int i = 0 ; i < t.rowCount ; i++) {
            TableRow r = t.getRow(t.getRowIndex(i));
            r.pos = INSET + i * pitch;
            r.size = pitch;
        }
        rowsHeight = INSET + t.rowCount * pitch + INSET;

        // the widgets in view take their cells, the others leave
        view = getView();
        Vector in = new Vector();
        for (int i = view[0] ; i <= view[1] ; i++) {
            TableRow r = t.getRow(t.getRowIndex(i));
            for (int j = view[2] ; j <= view[3] ; j++) {
                int col = t.getColumnIndex(j);
                Object o = (col < r.data.size()) ? r.data.elementAt(col) : null;
                if (o instanceof Widget) {
                    Widget w = (Widget)o;
                    TableColumn c = t.getColumn(col);
                    int width = c.size - 2 * colPad;
                    if (!t.sizeToCell) {
                        width = Math.min(w.width, width);
                    }
                    w.reshape(c.pos + colPad, r.pos + rowPad, width, t.rowHeight);
                    in.addElement(w);
                    if (w.parent != this) {
                        addReal(nwidgets, w);
                    }
                }
            }
        }
        for (int i = nwidgets ; i-- > 0 ;) {
            if (!in.contains(widgets[i])) {
                remove(widgets[i]);
            }
        }
    }

    /**
     * Scrolling moves the view without a layout, so the cell widgets follow here.
     */
    public void paint(Graphics g) {
        int v[] = getView();
        if ((view == null) || (v[0] != view[0]) || (v[1] != view[1]) ||
            (v[2] != view[2]) || (v[3] != view[3])) {
            layout();
        }
        super.paint(g);
    }
}
