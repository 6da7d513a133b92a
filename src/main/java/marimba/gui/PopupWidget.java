package marimba.gui;

import java.awt.Dimension;
import java.awt.Graphics;

/**
 * A widget shown above the presentation in the player's popup layer, in the player's
 * coordinates. While popped up it takes the mouse.
 */
public class PopupWidget extends Widget {
    public PlayerPanel player;
    /** The border: 0 a plain line, 4 raised, 9 none */
    public int lineMode = RAISED;

    /**
     * Pop up at x, y relative to the owner.
     */
    public void popup(Widget owner, int x, int y) {
        popup(owner, x, y, width, height);
    }

    public void popup(Widget owner, int x, int y, int w, int h) {
        player = owner.getPlayerPanel();
        if ((player == null) || (player.presentation == null)) {
            return;
        }
        x += owner.x;
        y += owner.y;
        for (Widget p = owner.parent ; p != null ; p = p.parent) {
            x += p.x + p.tx;
            y += p.y + p.ty;
        }
        parent = player.presentation;
        this.x = x;
        this.y = y;
        this.width = w;
        this.height = h;
        valid = false;
        visible = true;
        initAll();
        player.addPopup(this);
    }

    public void popdown() {
        if (player != null) {
            player.removePopup(this);
        }
    }

    public void paint(Graphics g, int x, int y, int w, int h) {
        g.setColor(background);
        g.fillRect(x, y, w, h);
        if (lineMode == 0) {
            g.setColor(foreground);
            g.drawRect(-tx, -ty, width - 1, height - 1);
        } else if (lineMode != NONE) {
            Bevel.drawRect(g, -tx, -ty, width, height, lineMode == RAISED, 1);
        }
        paint(g);
    }

    /**
     * Move, then shrink, to stay inside the player.
     */
    public void fit() {
        if (player == null) {
            return;
        }
        Dimension d = player.size();
        int nx = Math.max(0, Math.min(x, d.width - width));
        int ny = Math.max(0, Math.min(y, d.height - height));
        reshape(nx, ny, Math.min(width, d.width), Math.min(height, d.height));
    }
}
