package marimba.apps.tuner;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;

import marimba.gui.Bevel;
import marimba.gui.Widget;
import marimba.persist.PropertyList;

/**
 *  A compound widget for a label and a progress bar.
 */

public
class ProgressWidget extends Widget {

    /**
     *  String to show.
     */

    String msg;

    /**
     *  Percent complete (if needed).
     */

    int percent;

    /**
     *  Width of the bar.
     */

    int barwidth;

    public void
    getProperties(PropertyList p) {
        super.getProperties(p);
        // Stored with default 2, the same default setProperties reads back.
        p.setInteger("barwidth", barwidth, 2);
    }

    public void
    setProperties(PropertyList p) {
        super.setProperties(p);
        barwidth = p.getInteger("barwidth", 2);
    }

    /**
     *  Set the message.
     */

    synchronized public void
    setMessage(String msg) {

        // Empty or whitespace-only messages become null, so nothing is drawn and getTip falls back
        // to the widget's own tip.
        if (msg != null) {
            msg = msg.trim();
            if (msg.length() == 0) {
                msg = null;
            }
        }

        this.msg = msg;
        repaint(100);
    }

    /**
     *  Set the progress percentage.
     */

    synchronized public void
    setPercent(int percent) {
        // Repaints only when the value changes.
        if (this.percent != percent) {
            this.percent = percent;
            repaint(100);
        }
    }

    /**
     *  Paint the message part of the compound component.
     */

    void
    paintMessage(Graphics g) {

        if (msg != null) {

            Color foreground = getForeground();

            g.setColor(foreground);

            // The baseline sits above the bar by the bar width, the font descent and a 2 pixel
            // gap.
            FontMetrics fm = g.getFontMetrics();

            // Center the string in the panel.

            g.drawString(
                msg,
                (width - fm.stringWidth(msg)) / 2,
                height - (barwidth + fm.getDescent() + 2)
            );
        }
    }

    /**
     *  Paint the progress bar.
     */

    void
    paintProgress(Graphics g) {

        // Paint the progress bar.

        int extra = 2;
        int full = width - 2 * extra;
        // Multiplies before dividing to keep integer precision: width 104 gives full 100, and 37
        // percent gives a 37 pixel gauge with 63 pixels filled white.
        int gauge = full * percent / 100;
        int y = height - (barwidth + 1);

        g.setColor(hilite);
        g.fillRect(extra, y, gauge, barwidth);
        g.setColor(Color.white);
        g.fillRect(extra + gauge, y, full - gauge, barwidth);
    }

    /**
     *  Paint it.
     */

    synchronized public void
    paint(Graphics g) {

        if (msg != null) {
            paintMessage(g);
        }

        // Same geometry as paintProgress; the outline is drawn one pixel outside the bar on every
        // side.
        int y = height - (barwidth + 1);
        int extra = 2;
        int full = width - 2 * extra;

        // Draw outline.

        g.setColor(background);
        Bevel.drawRect(g, extra - 1, y - 1, full + 2, barwidth + 2, false, 1);

        // At zero or negative percent only the outline is drawn.
        if (percent > 0) {
            paintProgress(g);
        }
    }

    /**
     *  Returns the message if set, otherwise the tip.
     */

    public String
    getTip() {
        if (msg != null) {
            return msg;
        }
        return super.getTip();
    }
}
