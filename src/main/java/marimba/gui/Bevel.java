/*
 * Draws 3D borders, arrow buttons and engraved text in shades derived from the Graphics' current
 * colour or from a given fill. mix moves a colour part of the way toward white or black, the four
 * shade getters pick the fraction, and lines draws one ring with a light top-left and a dark
 * bottom-right. Each public method except fillWindowBorder sets the colour back to what it was on
 * entry.
 */
package marimba.gui;

import java.awt.Color;
import java.awt.Graphics;

/**
 * Three-dimensional borders. Each draws in shades of the Graphics' current colour.
 */
public class Bevel {
    /**
     * The light and dark shades of a colour. strong gives the outer, stronger shade.
     */
    public static Color getBrighter(Color c, boolean strong) {
        // Strong moves two thirds of the way to white and weak one third; getBright uses one third
        // and one sixth, so for either strength Bright lies between the base colour and Brighter.
        return strong ? mix(c, Color.white, 2, 3) : mix(c, Color.white, 1, 3);
    }

    public static Color getBright(Color c, boolean strong) {
        return strong ? mix(c, Color.white, 1, 3) : mix(c, Color.white, 1, 6);
    }

    public static Color getDarker(Color c, boolean strong) {
        return strong ? mix(c, Color.black, 2, 3) : mix(c, Color.black, 1, 3);
    }

    public static Color getDark(Color c, boolean strong) {
        return strong ? mix(c, Color.black, 1, 3) : mix(c, Color.black, 1, 6);
    }

    private static Color mix(Color c, Color to, int n, int d) {
        // Each channel moves n/d of the way toward to, with integer division truncating toward
        // zero. Grey 90 at 2/3 toward white gives 90 + 165*2/3 = 200, and toward black gives 90 -
        // 90*2/3 = 30.
        return new Color(c.getRed() + (to.getRed() - c.getRed()) * n / d,
                         c.getGreen() + (to.getGreen() - c.getGreen()) * n / d,
                         c.getBlue() + (to.getBlue() - c.getBlue()) * n / d);
    }

    /**
     * A button border two pixels wide, raised or pressed in.
     */
    public static void drawBorder(Graphics g, int x, int y, int w, int h, boolean raised) {
        Color c = g.getColor();
        // Raised puts the light shade top-left and the dark one bottom-right; pressed swaps them,
        // so the same rings read as sunken.
        Color hi = raised ? getBrighter(c, true) : getDarker(c, true);
        Color lo = raised ? getDarker(c, true) : getBrighter(c, true);
        lines(g, x, y, w, h, hi, lo);
        // The inner ring, one pixel in and two narrower, uses the weaker Bright and Dark shades,
        // so the edge softens toward the face.
        lines(g, x + 1, y + 1, w - 2, h - 2, raised ? getBright(c, true) : getDark(c, true),
              raised ? getDark(c, true) : getBright(c, true));
        g.setColor(c);
    }

    public static void fillBorder(Graphics g, int x, int y, int w, int h, boolean raised) {
        g.fillRect(x, y, w, h);
        drawBorder(g, x, y, w, h, raised);
    }

    /**
     * A rectangle thickness pixels wide, raised or lowered.
     */
    public static void drawRect(Graphics g, int x, int y, int w, int h, boolean raised, int thickness) {
        Color c = g.getColor();
        for (int i = 0 ; i < thickness ; i++) {
            // Every ring uses the same two shades, so the result is a uniform band thickness
            // pixels wide rather than a graded bevel.
            lines(g, x + i, y + i, w - 2*i, h - 2*i,
                  raised ? getBrighter(c, true) : getDarker(c, true),
                  raised ? getDarker(c, true) : getBrighter(c, true));
        }
        g.setColor(c);
    }

    public static void fillRect(Graphics g, int x, int y, int w, int h, boolean raised, int thickness) {
        g.fillRect(x, y, w, h);
        drawRect(g, x, y, w, h, raised, thickness);
    }

    /**
     * The sunken border of a text field or check box.
     */
    public static void drawFieldBorder(Graphics g, int x, int y, int w, int h) {
        drawBorder(g, x, y, w, h, false);
    }

    public static void fillFieldBorder(Graphics g, int x, int y, int w, int h, Color fill) {
        Color c = g.getColor();
        g.setColor(fill);
        g.fillRect(x + 2, y + 2, w - 4, h - 4);
        g.setColor(c);
        drawFieldBorder(g, x, y, w, h);
    }

    /**
     * The round sunken border of an option.
     */
    public static void drawOptionBorder(Graphics g, int x, int y, int w, int h) {
        Color c = g.getColor();
        g.setColor(getDarker(c, true));
        // The arc from 45 to 225 degrees covers the upper-left half in the dark shade and the
        // lower-right half in the light one, a sunken look; the inner arc darkens only the
        // upper-left.
        g.drawArc(x, y, w - 1, h - 1, 45, 180);
        g.setColor(getBrighter(c, true));
        g.drawArc(x, y, w - 1, h - 1, 225, 180);
        g.setColor(getDark(c, true));
        g.drawArc(x + 1, y + 1, w - 3, h - 3, 45, 180);
        g.setColor(c);
    }

    public static void fillOptionBorder(Graphics g, int x, int y, int w, int h, Color fill) {
        Color c = g.getColor();
        g.setColor(fill);
        g.fillOval(x + 1, y + 1, w - 2, h - 2);
        g.setColor(c);
        drawOptionBorder(g, x, y, w, h);
    }

    /**
     * A button with an arrow pointing UP, DOWN, LEFT or RIGHT, as large as the button leaves room
     * for inside its border and a margin of gap pixels.
     */
    public static void drawArrowButton(Graphics g, int x, int y, int w, int h, boolean raised,
                                       int direction, Color arrow, int gap) {
        Color c = g.getColor();
        drawBorder(g, x, y, w, h, raised);
        boolean vertical = (direction == WidgetConstants.UP) || (direction == WidgetConstants.DOWN);
        int across = (vertical ? w : h) - 4 - 2 * gap;
        int along = (vertical ? h : w) - 4 - 2 * gap;
        // The arrow is size rows whose widths are 1, 3, 5 and so on, so its base needs 2*size-1
        // pixels across. A 16x16 button with gap 2 gives across = along = 8 and size = min(4, 8) =
        // 4.
        int size = Math.max(1, Math.min((across + 1) / 2, along));
        // A pressed button shifts the arrow one pixel right and down, in step with the sunken
        // border.
        int cx = x + w / 2 + (raised ? 0 : 1);
        int cy = y + h / 2 + (raised ? 0 : 1);
        g.setColor(arrow);
        for (int i = 0 ; i < size ; i++) {
            switch (direction) {
              case WidgetConstants.UP:
                g.drawLine(cx - i, cy - size / 2 + i, cx + i, cy - size / 2 + i);
                break;
              case WidgetConstants.DOWN:
                g.drawLine(cx - i, cy + size / 2 - i, cx + i, cy + size / 2 - i);
                break;
              case WidgetConstants.LEFT:
                g.drawLine(cx - size / 2 + i, cy - i, cx - size / 2 + i, cy + i);
                break;
              // Any direction other than UP, DOWN or LEFT draws a right-pointing arrow.
              default:
                g.drawLine(cx + size / 2 - i, cy - i, cx + size / 2 - i, cy + i);
                break;
            }
        }
        g.setColor(c);
    }

    public static void fillArrowButton(Graphics g, int x, int y, int w, int h, boolean raised,
                                       int direction, Color arrow, int gap) {
        g.fillRect(x, y, w, h);
        drawArrowButton(g, x, y, w, h, raised, direction, arrow, gap);
    }

    /**
     * The frame of an inner window, filled with the colour.
     */
    public static void fillWindowBorder(Graphics g, int x, int y, int w, int h, Color fill) {
        g.setColor(fill);
        g.fillRect(x, y, w, h);
        // drawBorder restores the colour it found, which is fill here, so the caller's colour is
        // not brought back.
        drawBorder(g, x, y, w, h, true);
    }

    /**
     * Engraved text, for disabled labels.
     */
    public static void drawGreyString(Graphics g, String s, int x, int y) {
        Color c = g.getColor();
        // A light copy one pixel down and right, with the dark text drawn over it, gives the
        // engraved look.
        g.setColor(getBrighter(c, true));
        g.drawString(s, x + 1, y + 1);
        g.setColor(getDarker(c, true));
        g.drawString(s, x, y);
        g.setColor(c);
    }

    private static void lines(Graphics g, int x, int y, int w, int h, Color hi, Color lo) {
        g.setColor(hi);
        // Top and left edges stop one pixel short; the right and bottom edges, drawn afterwards in
        // lo, own both far corners.
        g.drawLine(x, y, x + w - 2, y);
        g.drawLine(x, y, x, y + h - 2);
        g.setColor(lo);
        g.drawLine(x + w - 1, y, x + w - 1, y + h - 1);
        g.drawLine(x, y + h - 1, x + w - 1, y + h - 1);
    }
}
