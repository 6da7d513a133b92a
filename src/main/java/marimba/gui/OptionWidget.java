/*
 * Draws one member of a group of options as a bevelled box holding a filled dot while selected.
 * Arrow keys select, focus and fire the previous or next option of the same group.
 */
package marimba.gui;

import java.awt.Color;
import java.awt.Event;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Rectangle;

public
class OptionWidget extends CheckBoxWidget {
    {
        label = "Option";
    }

    public OptionWidget() {
    }

    public void paintButton(Graphics g, int x, int y, int w, int h) {
        Rectangle r = new Rectangle(x, y, w, h);
        FontMetrics fm = g.getFontMetrics();
        // The box side is the font ascent clamped to 12..20: ascent 10 gives 12, ascent 25 gives
        // 20.
        int bs = Math.max(12, Math.min(20, fm.getAscent()));

        int cx = (align == RIGHT) ? width - (bs + 5) : 5;
        int cy = (height - fm.getHeight()) / 2 + fm.getAscent() - (bs - 2);

        Rectangle r2 = new Rectangle(cx, cy, bs, bs);
        // Skips all painting when the box lies outside the area being painted.
        if (!r.intersects(r2)) {
            return;
        }

        // Draw the box.
        g.setColor(parent.background);
        if (disabled) {
            Bevel.drawOptionBorder(g, cx, cy, bs + 1, bs + 1);
        } else {
            Bevel.fillOptionBorder(g, cx, cy, bs + 1, bs + 1,
                                   (down) ? background : hilite);
        }

        // Draw the inside check.
        if (value) {
            g.setColor(Color.black);
            g.fillArc(cx + 4, cy + 4, bs - 7, bs - 7, 0, 360);
        }

        // Draw the focus rect.
        if (hasFocus() && label.length() == 0) {
            g.setColor(getFocusColor());
            Dash.drawFocusRect(g, cx - 1, cy - 1, bs + 2, bs + 2);
        }
    }

    public void gotoOption(OptionWidget w) {
        // Ignores null, this option and options of another group.
        if (w != null && w != this && group.equals(w.group)) {
            w.setValue(true);
            w.requestFocus();
            w.action();
        }
    }

    public boolean handleEvent(Event evt) {
        switch (evt.id) {
            case Event.KEY_ACTION:
                switch (evt.key) {
                    case Event.LEFT:
                    case Event.UP:
                        gotoOption((OptionWidget) getPrevious());
                        return true;
                    case Event.RIGHT:
                    case Event.DOWN:
                        gotoOption((OptionWidget) getNext());
                        return true;
                }
                break;
        }
        return super.handleEvent(evt);
    }

    public boolean focusInterest() {
        // Refuses focus when disabled, and in a group of more than one also while unselected, so
        // only the selected option of such a group accepts focus.
        if (disabled || !value && groupCount() != 1) {
            return false;
        } else {
            return true;
        }
    }
}
