package marimba.gui;

import java.awt.Graphics;

import marimba.persist.Options;
import marimba.persist.PropertyList;

/**
 * A plain group of widgets: its own content, with a border drawn by lineMode and a background
 * filled unless fillMode is 9 (none). A layout manager, when set, places the children.
 */
public class GroupWidget extends ContainerWidget {
    protected static Options lineOptions = new Options();
    protected static Options fillOptions = new Options();

    static {
        lineOptions.add("none", 9);
        lineOptions.add("raised", 4);
        lineOptions.add("lowered", 5);
        lineOptions.add("outline", 3);
        fillOptions.add("solid", 0);
        fillOptions.add("none", 9);
    }

    public int lineMode = 9;
    public int fillMode = 0;
    public int north, south, east, west;
    public WidgetLayoutMgr layoutMgr;

    public void getProperties(PropertyList p) {
        super.getProperties(p);
        p.setOption("line", lineOptions, lineMode, 9);
        p.setOption("fill", fillOptions, fillMode, 0);
    }

    public void setProperties(PropertyList p) {
        super.setProperties(p);
        lineMode = p.getOption("line", lineOptions, 9);
        fillMode = p.getOption("fill", fillOptions, 0);
    }

    public void setLineMode(int mode) {
        lineMode = mode;
        repaint();
    }

    public void setFillMode(int mode) {
        fillMode = mode;
        repaint();
    }

    /**
     * Whether the builder may pick the children; nothing is edited in a player.
     */
    public void setEditing(boolean editing) {
    }

    public void layout() {
        if (layoutMgr != null) {
            layoutMgr.layout(this);
        } else {
            super.layout();
        }
    }

    public void paint(Graphics g, int x, int y, int w, int h) {
        if (fillMode != 9) {
            g.setColor(background);
            g.fillRect(x, y, w, h);
        }
        int bx = -tx, by = -ty;
        switch (lineMode) {
          case 4:
          case 5:
            g.setColor(background);
            Bevel.drawRect(g, bx, by, width, height, lineMode == 4, 1);
            break;
          case 3:
            g.setColor(foreground);
            g.drawRect(bx, by, width - 1, height - 1);
            break;
        }
        paint(g);
    }
}
