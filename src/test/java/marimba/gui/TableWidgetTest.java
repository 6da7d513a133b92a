package marimba.gui;

import java.awt.Event;
import java.util.Vector;

import org.junit.Test;
import static org.junit.Assert.*;

/**
 * A table loaded from a .gui file, driven with the mouse; the rules of sorting and
 * of the column map; a sparse table giving widgets only to the cells in view.
 */
public class TableWidgetTest {
    /** A frame keeping the actions and selections that reach it */
    static class Shown extends PlayerFrame {
        Vector events = new Vector();

        public boolean handleEvent(Event evt) {
            if ((evt.id == Event.ACTION_EVENT) || (evt.id == Event.LIST_SELECT)) {
                events.addElement(evt);
                return true;
            }
            return super.handleEvent(evt);
        }

        Event last() {
            return (Event)events.lastElement();
        }
    }

    static Shown show(String gui) {
        Shown f = new Shown();
        f.util.setPresentation("src/test/resources/marimba/gui/" + gui);
        f.pack();
        f.show();
        paint(f);
        return f;
    }

    /** Lay out and paint, as the AWT would */
    static void paint(Shown f) {
        f.player.paint(f.player.getGraphics());
    }

    /** A mouse event at x, y of w, as the AWT hands it to the panel */
    static void mouse(Shown f, int id, Widget w, int x, int y) {
        for (Widget p = w ; p != null ; p = p.parent) {
            x += p.x + p.tx;
            y += p.y + p.ty;
        }
        PlayerFrameTest.post(f.player, id, x, y, 0);
    }

    static void click(Shown f, Widget w, int x, int y) {
        mouse(f, Event.MOUSE_DOWN, w, x, y);
        mouse(f, Event.MOUSE_UP, w, x, y);
    }

    static void drag(Shown f, Widget w, int x0, int x1, int y) {
        mouse(f, Event.MOUSE_DOWN, w, x0, y);
        mouse(f, Event.MOUSE_DRAG, w, x1, y);
        mouse(f, Event.MOUSE_UP, w, x1, y);
    }

    /** The cells of column c in display order */
    static String column(TableWidget t, int c) {
        String s = "";
        for (int i = 0 ; i < t.getRowCount() ; i++) {
            s += " " + t.getCell(c, t.getRowIndex(i));
        }
        return s.trim();
    }

    @Test
    public void tableSortsResizesMovesColumnsAndSelects() {
        Shown f = show("table.gui");
        try {
            TableWidget t = (TableWidget)f.util.getWidget("table");
            assertEquals(160, t.getColumn(2).pos);
            // the check box of the last row sits in its cell
            Widget ok = (Widget)t.getCell(2, 2);
            assertSame(t.content, ok.parent);
            assertEquals(160 + t.colPadding, ok.x);
            assertEquals(t.getRow(2).pos + t.rowPadding, ok.y);

            // the Name header sorts up, then down
            int y = t.hdrHeight / 2;
            click(f, t, 50, y);
            assertEquals("apple fig pear", column(t, 0));
            click(f, t, 50, y);
            assertEquals("pear fig apple", column(t, 0));

            // the divider after Name widens it, and Size moves along
            drag(f, t, 100, 120, y);
            assertEquals(120, t.getColumn(0).size);
            assertEquals(120, t.getColumn(1).pos);

            // Name dragged onto Size: they change places
            drag(f, t, 50, 150, y);
            assertEquals(1, t.getColumnIndex(0));
            assertEquals(0, t.getColumn(1).pos);
            assertEquals(60, t.getColumn(0).pos);

            // a click on the second row shown (fig) selects it and tells the frame
            paint(f);
            TableRow fig = t.getRow(2);
            click(f, t.content, 10, fig.pos + fig.size / 2);
            assertEquals(2, t.getIntegerValue());
            assertEquals(1, t.getSelectedRowIndexes().length);
            assertEquals(Event.LIST_SELECT, f.last().id);
            assertEquals(new Integer(1), f.last().arg);
        } finally {
            f.dispose();
        }
    }

    static Vector row(Object a, Object b) {
        Vector v = new Vector();
        v.addElement(a);
        v.addElement(b);
        return v;
    }

    @Test
    public void rowsSortByValueAndColumnsKeepTheirCells() {
        TableWidget t = new TableWidget();
        t.addColumn("n", 50);
        t.addColumn("s", 50);
        t.addRow(row(new Integer(10), "b"));
        t.addRow(row(new Integer(9), "a"));
        t.addRow(row(null, "c"));
        t.addRow(row(new Integer(100), null));

        // numbers by value, empty cells first; strings by text
        t.sortOnColumnAt(0, 49);
        assertEquals("null 9 10 100", column(t, 0));
        t.sortOnColumnAt(1, 50);
        assertEquals("c b a null", column(t, 1));
        // a row added to a sorted table takes its place
        t.sortOnColumnAt(0, 49);
        t.addRow(row(new Integer(50), "d"));
        assertEquals("null 9 10 50 100", column(t, 0));
        t.unSort();
        assertEquals("10 9 null 100 50", column(t, 0));

        // a column put first moves the cells right; display and actual indexes stay one
        t.insertColumnAt("new", 0, 30);
        assertEquals("null null null null null", column(t, 0));
        assertEquals("10 9 null 100 50", column(t, 1));
        assertEquals(30, t.getColumn(1).pos);
        assertEquals(2, t.getColumnIndex(2));
        t.moveColumn(2, 0);
        t.removeColumnAt(0);
        assertEquals(1, t.getColumnIndex(0));
        assertEquals(0, t.getColumn(1).pos);
        assertEquals(50, t.getColumn(0).pos);
        assertEquals("b a c null d", column(t, 1));

        // a column put in past the end of a short row, or of an empty one, leaves its cells in place
        t.addRow(new Vector());
        t.getRowData(0).setSize(1);
        t.addColumn("t", 20);
        t.insertColumnAt("u", 2, 20);
        assertEquals(new Integer(10), t.getCell(0, 0));
        assertEquals(3, t.getRowData(5).size());
    }

    @Test
    public void aHeaderStyleSetStaysAndSelectedRowsStayWhenRowsComeAndGo() {
        TableWidget t = new TableWidget();
        t.setHeaderStyle(9);
        assertEquals(9, t.getHeaderStyle());

        t.addColumn("n", 50);
        t.addRow(row("a", null));
        t.addRow(row("b", null));
        t.addRow(row("c", null));
        t.selectRowAt(2);
        t.removeRowAt(0);
        assertEquals("c", ((TableRow)t.getSelectedRows().elementAt(0)).data.elementAt(0));
        t.insertRowAt(row("z", null), 0);
        assertEquals("c", ((TableRow)t.getSelectedRows().elementAt(0)).data.elementAt(0));
    }
}
