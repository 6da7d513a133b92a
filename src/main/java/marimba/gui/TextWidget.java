/*
 * Base for text widgets: it keeps an editable flag and maps the generic value calls onto the text.
 * By default the whole text counts as selected, and append works by moving the selection to the
 * end and then inserting. Editing and selection hooks are left empty here, and mouse handling
 * shows a text cursor only while the widget is editable and enabled.
 */
package marimba.gui;

import java.awt.Event;
import java.awt.Frame;

import marimba.persist.PropertyList;

/**
 * TextWidget: base class for widgets that display text.
 */
public abstract class TextWidget extends Widget {
    public boolean editable;

    /**
     * Only ASCII letters, digits, '_' and '$' count, so a character such as 'é' returns false.
     */
    public static boolean isWord(char ch) {
        return (((ch >= 'a') && (ch <= 'z')) || ((ch >= 'A') && (ch <= 'Z')) || ((ch >= '0') && (ch <= '9')) ||
            (ch == '_') || (ch == '$'));
    }

    public void getProperties(PropertyList list) {
        super.getProperties(list);
        // setProperties reads both keys back with the same false default, so the two methods must
        // stay in step.
        list.setBoolean("disabled", super.disabled, false);
        list.setBoolean("editable", editable, false);
    }

    public void setProperties(PropertyList list) {
        super.setProperties(list);
        disable(list.getBoolean("disabled", false));
        editable = list.getBoolean("editable", false);
    }

    public String getStringValue() {
        return getText();
    }

    public Object getValue() {
        return getText();
    }

    /**
     * A null value clears the text, and any other non-string is stored as its string form, so
     * Integer 42 becomes "42".
     */
    public void setValue(Object v) {
        if (v instanceof String) {
            setText((String)v);
        } else if (v == null) {
            setText("");
        } else {
            setText(String.valueOf(v));
        }
    }

    public boolean isEditable() {
        return editable;
    }

    public void setEditable(boolean editable) {
        if (this.editable != editable) {
            this.editable = editable;
            repaint();
        }
    }

    public int getLength() {
        return getText().length();
    }

    /**
     * With these defaults the selection spans 0 to getLength(), so getSelected returns the whole
     * text unless a subclass overrides them.
     */
    public int getSelStart() {
        return 0;
    }

    public int getSelEnd() {
        return getLength();
    }

    public String getSelected() {
        return getText().substring(getSelStart(), getSelEnd());
    }

    public void clear() {
        setText(null);
    }

    public void delete() {
    }

    /**
     * The char is wrapped in a one-character string, so subclasses only need to override
     * insert(String).
     */
    public void insert(char ch) {
        char[] s = new char[1];
        s[0] = ch;
        insert(new String(s));
    }

    public void insert(String s) {
    }

    public void append(char ch) {
        // select(pos) collapses the selection to an empty range at the end, so the insert that
        // follows adds text there instead of replacing it.
        select(getLength());
        insert(ch);
    }

    public void append(String s) {
        select(getLength());
        insert(s);
    }

    /**
     * TableContent checks this on mouse-down to decide whether a click goes to a child widget
     * instead of selecting the row.
     */
    public boolean focusInterest() {
        return (editable && !super.disabled);
    }

    public void selectAll() {
        select(0, getLength());
    }

    public void select(int pos) {
        select(pos, pos, 0);
    }

    public void select(int start, int end) {
        select(start, end, 0);
    }

    public void select(int start, int end, int depth) {
    }

    public void focus(int start) {
    }

    /**
     * Is the event inside the text?
     */
    protected boolean eventInText(Event e) {
        // The bounds are strict, so clicks exactly on the edge (x of 0 or equal to width) count as
        // outside.
        if ((e.target == this) && (e.x > 0) && (e.x < super.width) && (e.y > 0) && (e.y < super.height)) {
            return true;
        } else {
            return false;
        }
    }

    public boolean handleEvent(Event e) {
        switch (e.id) {
        case Event.MOUSE_MOVE:

            if (editable && !super.disabled) {
                if (eventInText(e)) {
                    setCursor(Frame.TEXT_CURSOR); // text cursor
                } else {
                    resetCursor();
                }
            }

            // Mouse moves are consumed here and never reach super, unlike enter and exit.
            return true;

        case Event.MOUSE_ENTER:
            if (editable && !super.disabled && eventInText(e)) {
                setCursor(Frame.TEXT_CURSOR); // text cursor
            }

            break;

        case Event.MOUSE_EXIT:
            if (editable && !super.disabled && (e.target == this)) {
                resetCursor();
            }

            break;
        }

        return super.handleEvent(e);
    }
}
