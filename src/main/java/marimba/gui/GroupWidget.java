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
        lineOptions.add("none", NONE);
        lineOptions.add("raised", RAISED);
        lineOptions.add("lowered", LOWERED);
        lineOptions.add("outline", OUTLINE);
        fillOptions.add("solid", SOLID);
        fillOptions.add("none", NONE);
    }

    public int lineMode = NONE;
    public int fillMode = SOLID;
    public int north, south, east, west;
    public WidgetLayoutMgr layoutMgr;

    public void getProperties(PropertyList p) {
        super.getProperties(p);
        p.setOption("line", lineOptions, lineMode, NONE);
        p.setOption("fill", fillOptions, fillMode, SOLID);
    }

    public void setProperties(PropertyList p) {
        super.setProperties(p);
        lineMode = p.getOption("line", lineOptions, NONE);
        fillMode = p.getOption("fill", fillOptions, SOLID);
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
        if (fillMode != NONE) {
            g.setColor(background);
            g.fillRect(x, y, w, h);
        }
        int bx = -tx, by = -ty;
        switch (lineMode) {
          case RAISED:
          case LOWERED:
            g.setColor(background);
            Bevel.drawRect(g, bx, by, width, height, lineMode == RAISED, 1);
            break;
          case OUTLINE:
            g.setColor(foreground);
            g.drawRect(bx, by, width - 1, height - 1);
            break;
        }
        paint(g);
    }
}
