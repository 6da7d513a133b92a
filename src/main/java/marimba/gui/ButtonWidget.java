/*
 * Holds the state and input handling shared by push, check and option buttons; the drawing hooks
 * paintButton and paintLabel are empty here. Mouse and space-key events move down, and a completed
 * press goes through click, which sets or toggles value according to the concrete class and then
 * calls action. A group is made of sibling widgets under one parent that have exactly the same
 * class and group string, and setValue, getNext, getPrevious and groupCount all scan the parent's
 * widgets for them.
 */
package marimba.gui;

import java.awt.Event;
import java.awt.Graphics;

import marimba.persist.PropertyList;

/**
 * What push, check and option buttons share. A press inside the button sets down; a release
 * still inside toggles a check box or sticky button, sets an option (clearing the others of its
 * group) and fires the action. The space key does the same.
 */
public class ButtonWidget extends Widget {
    public String label = "";
    /**
     * The on state of a check box, option or sticky button; it is saved as the value property.
     */
    public boolean value;
    /**
     * Drawn-pressed state; it follows the pointer during a drag and decides at release whether a
     * click happens.
     */
    public boolean down;
    /**
     * Buttons of one class with equal group strings under the same parent form a group; the empty
     * string is a group too.
     */
    public String group = "";

    /** A press began on this button */
    boolean pressed;

    public void getProperties(PropertyList p) {
        super.getProperties(p);
        p.setString("label", label, "");
        p.setBoolean("value", value, false);
        p.setString("group", group, "");
    }

    public void setProperties(PropertyList p) {
        super.setProperties(p);
        label = p.getString("label", "");
        value = p.getBoolean("value", false);
        group = p.getString("group", "");
    }

    public boolean getBooleanValue() {
        return value;
    }

    public Object getValue() {
        return new Boolean(value);
    }

    public void setValue(Object v) {
        if (v != null) {
            // A Boolean is used directly, and anything else counts as true only when its string is
            // exactly true; null leaves the value unchanged.
            setValue((v instanceof Boolean) ? ((Boolean)v).booleanValue() :
                     "true".equals(v.toString()));
        }
    }

    /**
     * Turning an option on turns the others of its group off.
     */
    public void setValue(boolean b) {
        // The other options of the group are cleared before this one is set, so at most one of
        // them is on after the call.
        if (b && (this instanceof OptionWidget) && (parent != null)) {
            for (int i = 0 ; i < parent.nwidgets ; i++) {
                Widget w = parent.widgets[i];
                if ((w != this) && peer(w)) {
                    ((ButtonWidget)w).setValue(false);
                }
            }
        }
        if (value != b) {
            value = b;
            repaint();
        }
    }

    public String getText() {
        return getKey(label);
    }

    public void setText(String s) {
        label = (s == null) ? "" : s;
        repaint();
    }

    private boolean peer(Widget w) {
        // Uses class equality rather than instanceof, so a subclass never joins a group of its
        // parent class.
        return (w.getClass() == getClass()) && group.equals(((ButtonWidget)w).group);
    }

    /**
     * The next button of the same group among the siblings, or null.
     */
    public ButtonWidget getNext() {
        for (int i = index() + 1 ; (parent != null) && (i < parent.nwidgets) ; i++) {
            if (peer(parent.widgets[i])) {
                return (ButtonWidget)parent.widgets[i];
            }
        }
        return null;
    }

    public ButtonWidget getPrevious() {
        for (int i = index() - 1 ; i >= 0 ; i--) {
            if (peer(parent.widgets[i])) {
                return (ButtonWidget)parent.widgets[i];
            }
        }
        return null;
    }

    public int groupCount() {
        if (parent == null) {
            return 1;
        }
        int n = 0;
        // The count includes this button itself when it sits among the parent's widgets.
        for (int i = 0 ; i < parent.nwidgets ; i++) {
            if (peer(parent.widgets[i])) {
                n++;
            }
        }
        return n;
    }

    private int index() {
        // With no parent the loop ends at once and gives -1, which is also the result when this
        // widget is not among the parent's widgets.
        int i = (parent == null) ? 0 : parent.nwidgets;
        while ((--i >= 0) && (parent.widgets[i] != this));
        return i;
    }

    public void paint(Graphics g, int x, int y, int w, int h) {
        if (!transparent) {
            g.setColor(background);
            g.fillRect(x, y, w, h);
        }
        g.setFont(font);
        paintButton(g, x, y, w, h);
        paintLabel(g, x, y, w, h);
        // The one-argument paint runs last, after the background, the button and the label.
        paint(g);
    }

    public void paintButton(Graphics g, int x, int y, int w, int h) {
    }

    public void paintLabel(Graphics g, int x, int y, int w, int h) {
    }

    protected boolean insideButton(int x, int y) {
        return (x >= 0) && (y >= 0) && (x < width) && (y < height);
    }

    /**
     * A completed press.
     */
    void click() {
        if (this instanceof OptionWidget) {
            setValue(true);
        } else if ((this instanceof CheckBoxWidget) ||
                   ((this instanceof CommandButtonWidget) && ((CommandButtonWidget)this).sticky)) {
            // A plain command button keeps its value; only the action fires.
            setValue(!value);
        }
        action();
    }

    public boolean handleEvent(Event evt) {
        if (disabled) {
            return false;
        }
        switch (evt.id) {
          case Event.MOUSE_DOWN:
            // A press outside the button area falls through to the superclass handler.
            if (insideButton(evt.x, evt.y)) {
                pressed = down = true;
                requestFocus();
                repaint();
                return true;
            }
            break;
          case Event.MOUSE_DRAG:
            if (pressed) {
                boolean in = insideButton(evt.x, evt.y);
                // Dragging off the button draws it raised again, so releasing outside cancels the
                // click.
                if (in != down) {
                    down = in;
                    repaint();
                }
                return true;
            }
            break;
          case Event.MOUSE_UP:
            if (pressed) {
                // pressed is cleared even when the release is outside, so later drags are ignored
                // until the next press.
                pressed = false;
                if (down) {
                    down = false;
                    repaint();
                    click();
                }
                return true;
            }
            break;
          case Event.KEY_PRESS:
            if (evt.key == ' ') {
                down = true;
                repaint();
                return true;
            }
            break;
          case Event.KEY_RELEASE:
            // Requiring down ignores a release whose press never reached this button.
            if ((evt.key == ' ') && down) {
                down = false;
                repaint();
                click();
                return true;
            }
            break;
        }
        return super.handleEvent(evt);
    }

    public boolean focusInterest() {
        return !disabled;
    }

    public void paramString(StringBuffer sb) {
        super.paramString(sb);
        sb.append(",label=");
        sb.append(label);
        if (value) {
            sb.append(",on");
        }
    }
}
