/*
 * Scrolls a line of text across the widget, or centres it on any axis whose delta is zero. Each
 * timer tick from AnimatedWidget calls advance(), which moves the text by dx/fps and dy/fps
 * pixels; once the text has fully left one edge it re-enters from the opposite edge and takes
 * nextText, so setNextText() changes the message only at wrap-around. The text goes through
 * getKey() both when measured and when painted.
 */
package marimba.gui;

import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;

import marimba.persist.PropertyList;

/**
 * A widget for displaying an animated text.
 *
 */
public class AnimatedTextWidget extends AnimatedWidget {
    /** The text to animate */
    public String text = "Message";

    /** The replacement text */
    public String nextText = "Message";

    /** The x location of the text */
    public float strx;

    /** The y location of the text */
    public float stry;

    /** The x delta */
    public int dx = -10;

    /** The y delta */
    public int dy;

    /**
     * Creates a new animation in the player.
     */
    public AnimatedTextWidget() {
        // The constructor overrides the field's -10, so new widgets scroll rightwards, matching
        // the persisted default of 10.
        dx = 10;
    }

    public void getProperties(PropertyList p) {
        super.getProperties(p);
        p.setInteger("dx", dx, 10);
        p.setInteger("dy", dy, 0);
        p.setString("text", text, "");
    }

    public void setProperties(PropertyList p) {
        super.setProperties(p);
        dx = p.getInteger("dx", 10);
        dy = p.getInteger("dy", 0);
        text = nextText = p.getString("text", "");
    }

    public Dimension getPreferredSize() {
        FontMetrics fm = getFontMetrics(getFont());
        int w = fm.stringWidth(getText()), h = fm.getHeight();
        // Leaves 60 pixels of horizontal and 10 of vertical room beyond the text's own size.
        return new Dimension(w + 50 + 10, h + 10);
    }

    public String getText() {
        return getKey(text);
    }

    public void setText(String s) {
        if (s != null) {
            text = s;
            nextText = s;
        }
    }

    public String getNextText() {
        return nextText;
    }

    public int getDx() {
        return dx;
    }

    public void setDx(int d) {
        dx = d;
    }

    public int getDy() {
        return dy;
    }

    public void setDy(int d) {
        dy = d;
    }

    public void setDirection(int dx, int dy) {
        this.dx = dx;
        this.dy = dy;
    }

    public void setNextText(String s) {
        nextText = (s == null) ? "" : s;
    }

    public void advance() {
        FontMetrics fontMetrics = getFontMetrics(font);
        frame++;
        if (dx != 0) {
            // With dx 10 at 10 fps the text moves 1 pixel per tick; wrapping shifts by width plus
            // the string width so it re-enters just off the far edge.
            strx += ((float) dx) / fps;
            int sw = fontMetrics.stringWidth(getKey(text));
            if (sw > 0) {
                if ((strx + sw) < 0) {
                    strx += (width + sw);
                    text = nextText;
                } else if (strx > width) {
                    strx -= (width + sw);
                    text = nextText;
                }
            }
        } else {
            // Center
            strx = (width - fontMetrics.stringWidth(getKey(text))) / 2;
        }
        if (dy != 0) {
            stry += ((float) dy) / fps;
            int height = fontMetrics.getHeight();
            if (height > 0) {
                if ((stry + height) < 0) {
                    stry += (this.height + height);
                    text = nextText;
                } else if (stry > this.height) {
                    stry -= (this.height + height);
                    text = nextText;
                }
            }
        } else {
            // Center
            stry = (this.height - fontMetrics.getHeight()) / 2 + fontMetrics.getAscent() - fontMetrics.getHeight();
        }
        repaint();
    }

    public synchronized void paint(Graphics g) {
        FontMetrics fontMetrics = getFontMetrics(font);
        g.drawString(getKey(text), (int) strx, (int) stry + fontMetrics.getHeight());
    }
}
