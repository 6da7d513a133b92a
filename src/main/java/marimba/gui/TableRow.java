package marimba.gui;

import java.util.Enumeration;
import java.util.Vector;

import marimba.persist.PersistentObject;
import marimba.persist.PropertyList;
import marimba.util.Sortable;

/**
 * A row of a TableWidget: its cells by column (widgets, or other objects drawn as strings), its
 * place in the display order and its pixel offset and height there.
 */
public class TableRow implements Sortable, PersistentObject {
    public String label;
    public Vector data;
    public int displayIndex;
    public int pos, size;

    public TableRow() {
        this("", 0, 0, 0, null);
    }

    public TableRow(String label, int pos, int size, int index, Vector data) {
        this.label = label;
        this.pos = pos;
        this.size = size;
        this.displayIndex = index;
        this.data = (data != null) ? data : new Vector();
    }

    /**
     * The cells are stored under their column numbers, each a string or an object; a missing
     * one is null.
     */
    public void setProperties(PropertyList p) {
        label = p.getString("label", "");
        displayIndex = p.getInteger("index", 0);
        data = new Vector();
        for (Enumeration e = p.keys() ; e.hasMoreElements() ;) {
            String k = (String)e.nextElement();
            if (Character.isDigit(k.charAt(0))) {
                int i = Integer.parseInt(k);
                if (i >= data.size()) {
                    data.setSize(i + 1);
                }
                data.setElementAt(p.get(k), i);
            }
        }
    }

    /**
     * Order by the cell in the column given as an Integer: empty cells first, numbers by value,
     * anything else by its text. A widget counts by its value.
     */
    public int compareTo(Sortable other, Object context) {
        int col = ((Integer)context).intValue();
        Object a = cell(col), b = ((TableRow)other).cell(col);
        if ((a == null) || (b == null)) {
            return ((a == null) ? 0 : 1) - ((b == null) ? 0 : 1);
        }
        if ((a instanceof Number) && (b instanceof Number)) {
            double d = ((Number)a).doubleValue() - ((Number)b).doubleValue();
            return (d < 0) ? -1 : (d > 0) ? 1 : 0;
        }
        return a.toString().compareTo(b.toString());
    }

    Object cell(int col) {
        Object o = (col < data.size()) ? data.elementAt(col) : null;
        return (o instanceof Widget) ? ((Widget)o).getValue() : o;
    }
}
