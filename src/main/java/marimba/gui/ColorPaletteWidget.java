package marimba.gui;

import java.awt.Color;
import java.awt.Event;
import java.awt.Graphics;

/**
 * The palette of a ColorButtonWidget: a grid of colours, the last cell meaning no colour, popped
 * up below the button. Releasing the mouse on a cell sets the button's colour and actions it; a
 * press outside closes the palette.
 */
class ColorPaletteWidget extends PopupWidget {
    static final int COLS = 8, CELL = 14, INSET = 3;
    static final int LEVELS[] = {0, 128, 255};
    static Color colors[] = new Color[31];

    static {
        int n = 0;
        for (int r = 0 ; r < 3 ; r++) {
            for (int g = 0 ; g < 3 ; g++) {
                for (int b = 0 ; b < 3 ; b++) {
                    colors[n++] = new Color(LEVELS[r], LEVELS[g], LEVELS[b]);
                }
            }
        }
        colors[n++] = Color.lightGray;
        colors[n++] = Color.darkGray;
        colors[n++] = Color.orange;
        colors[n++] = Color.pink;
    }

    ColorButtonWidget owner;
    /** The cell under the mouse, or -1 */
    int current = -1;

    ColorPaletteWidget(ColorButtonWidget owner) {
        this.owner = owner;
        int rows = (colors.length + COLS) / COLS;
        popup(owner, 0, owner.height, COLS * CELL + 2 * INSET, rows * CELL + 2 * INSET);
        fit();
    }

    /**
     * The cell at x, y: an index into colors, colors.length for no colour, or -1.
     */
    int cellAt(int x, int y) {
        x -= INSET;
        y -= INSET;
        if ((x < 0) || (y < 0) || (x >= COLS * CELL)) {
            return -1;
        }
        int i = (y / CELL) * COLS + x / CELL;
        return (i <= colors.length) ? i : -1;
    }

    public void paint(Graphics g) {
        g.setColor(background);
        Bevel.fillBorder(g, 0, 0, width, height, true);
        for (int i = 0 ; i <= colors.length ; i++) {
            int x = INSET + (i % COLS) * CELL, y = INSET + (i / COLS) * CELL;
            if (i < colors.length) {
                g.setColor(colors[i]);
                g.fillRect(x + 2, y + 2, CELL - 4, CELL - 4);
            } else {
                owner.paintNullColor(g, x + 2, y + 2, CELL - 4, CELL - 4);
            }
            g.setColor((i == current) ? getSelBackground() : foreground);
            g.drawRect(x + 1, y + 1, CELL - 3, CELL - 3);
        }
    }

    public boolean handleEvent(Event evt) {
        switch (evt.id) {
          case Event.MOUSE_MOVE:
          case Event.MOUSE_DRAG:
            int i = cellAt(evt.x, evt.y);
            if (i != current) {
                current = i;
                repaint();
            }
            return true;

          case Event.MOUSE_DOWN:
            if (cellAt(evt.x, evt.y) < 0) {
                popdown();
            }
            return true;

          case Event.MOUSE_UP:
            i = cellAt(evt.x, evt.y);
            if (i >= 0) {
                popdown();
                owner.setValue((i < colors.length) ? colors[i] : null);
                owner.action();
            }
            return true;
        }
        return super.handleEvent(evt);
    }
}
