package marimba.gui;

import marimba.persist.PersistentObject;
import marimba.persist.PropertyList;

/**
 * A column of a TableWidget: its header label and alignment, its place in the display order and
 * its pixel offset and width there.
 */
public class TableColumn implements PersistentObject {
    public String label = "";
    public int align = WidgetConstants.LEFT;
    public int displayIndex;
    public int pos, size;

    public TableColumn() {
    }

    public TableColumn(String label, int pos, int size, int index) {
        this.label = label;
        this.pos = pos;
        this.size = size;
        this.displayIndex = index;
    }

    public void setProperties(PropertyList p) {
        label = p.getString("label", "");
        align = p.getInteger("align", WidgetConstants.LEFT);
        displayIndex = p.getInteger("index", 0);
        pos = p.getInteger("pos", 0);
        size = p.getInteger("size", 0);
    }
}
