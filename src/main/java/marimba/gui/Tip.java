package marimba.gui;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;

/**
 * Popup tool-tips. This is as simple as it can get.
 */
public class Tip extends PopupWidget {
    public static final Font tipFont = new Font("Dialog", Font.PLAIN, 12);
    public static final Color tipBackground = new Color(255, 255, 235);
    public static final Color tipForeground = Color.black;

    /**
     * Create a tool-tip popup widget near the given position.
     */
    public Tip(Widget parent, String tip, int x, int y) {
        this.tip = tip;
        setFont(tipFont);
        setForeground(tipForeground);
        setBackground(tipBackground);

        FontMetrics fm = getFontMetrics(tipFont);

        // Leave 4 pixels of padding on each side of the text.
        int width = fm.stringWidth(parent.getKey(tip)) + 8;
        // Placed 10 pixels left of and 14 below the given point. The extra 2 pixels of height
        // leave room for the one pixel border.
        popup(parent, x - 10, y + 14, width, fm.getHeight() + 2);
        fit();
    }

    public void paint(Graphics g) {
        g.setColor(foreground);
        // x 4 matches the 4 pixel padding; the baseline sits one pixel below the top border plus
        // the ascent.
        g.drawString(parent.getKey(tip), 4, g.getFontMetrics().getAscent() + 1);
    }

    public void paint(Graphics g, int x, int y, int w, int h) {
        g.setColor(foreground);
        // Draws a one pixel border, fills inside it, then paints the text.
        g.drawRect(0, 0, width - 1, height - 1);
        g.setColor(background);
        g.fillRect(1, 1, width - 2, height - 2);

        paint(g);
    }
}
