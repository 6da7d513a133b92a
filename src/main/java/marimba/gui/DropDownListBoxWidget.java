/*
 * Combines a read-only DropDownTextBoxWidget child with a DropDownMenu that is built on demand, so
 * the user can pick one entry from the inherited choice list. The widget holds the style, align
 * and fill settings and copies them into the text box when newTextBox builds it and again in each
 * setter. The setters null-check text because the four-argument constructor calls them before the
 * text box exists. The text box marks each mouse press with whether the arrow was hit; handleEvent
 * here then opens a new menu, and the menu reports a chosen item back through setValue and action.
 * Arrow keys step through the choices without opening the menu.
 */
package marimba.gui;

import java.awt.Dimension;
import java.awt.Event;

import marimba.persist.Options;
import marimba.persist.PropertyList;

/**
 * A DropDownListBoxWidget.  A ListBoxWidget consists of a TextBoxWidget
 * and a button next to it.  Pressing the button pops up a menu containing
 * a list of values. Choosing a value from this list sets the value in the
 * TextBox.
 */
public
class DropDownListBoxWidget extends ChoiceWidget {
    /* Align Options. */
    protected static Options alignOptions;
    /**
     * Maps the style property names to the style constants; getProperties and setProperties use
     * it.
     */
    protected static Options styleOptions;

    static {
        alignOptions = new Options();
        alignOptions.add("left",  LEFT);
        alignOptions.add("right", RIGHT);

        styleOptions= new Options();
        styleOptions.add("plain",     PLAIN);
        styleOptions.add("boxed",     BOXED);
        styleOptions.add("filled",    FILLED);
        styleOptions.add("underline", UNDERLINE);

    }

    /**
     * One of PLAIN, BOXED, FILLED or UNDERLINE, since setStyle ignores any other value.
     */
    public int style = FILLED;
    public int align = RIGHT;
    public DropDownTextBoxWidget text;
    /**
     * Handed to each new DropDownMenu; 0 is the default read and written by the property methods.
     */
    public int maxVisible;
    public boolean fillButton;
    /**
     * newDropDown passes !fixedWidth as autoSize, so when this is true the menu pops up exactly as
     * wide as this widget.
     */
    public boolean fixedWidth = true;

    /*
     * Constructor.
     */

    public
    DropDownListBoxWidget() {
        add(text = newTextBox());
    }

    public
    DropDownListBoxWidget(String value, int style, int align, String choices) {  		
        // Choices and value are set before the text box exists, so newTextBox below shows the
        // selected entry; setStyle and setAlign only store the fields here because text is still
        // null.
        setChoices(choices);
        setValue(value);
        setStyle(style);	
        setAlign(align);
        add(text = newTextBox());		
    }

    public void 
    getProperties(PropertyList p) {
        super.getProperties(p);
        p.setOption("align", alignOptions, align, RIGHT);
        p.setOption("style", styleOptions, style, FILLED); 
        p.setBoolean("fillButton", fillButton, false);
        p.setInteger("maxVisible", maxVisible, 0);
        p.setBoolean("fixedWidth", fixedWidth, true);
    }

    public void 
    setProperties(PropertyList p) {
        super.setProperties(p);
        align = p.getOption("align", alignOptions, RIGHT);
        style = p.getOption("style", styleOptions, FILLED);
        fillButton = p.getBoolean("fillButton", false);
        maxVisible = p.getInteger("maxVisible", 0);
        fixedWidth = p.getBoolean("fixedWidth", true);
        // A new text box is built so that it carries the align, style and fill values just read.
        add(text = newTextBox());
    }

    public Dimension
    getPreferredSize() {
        return text.getPreferredSize();
    }

    public static Options
    getAlignOptions() {
        return alignOptions;
    }

    public static Options
    getStyleOptions() {
        return styleOptions;
    }

    public int
    getAlign() {
        return align;
    }

    public void
    setAlign(int align) {
        if (this.align != align) {
            this.align = align;
            if (text != null) {
                text.setAlign(align);
            }
        }
    }

    public boolean
    getFillButton() {
        return fillButton;
    }

    public void 
    setFillButton(boolean b) {
        fillButton = b;
        if (text != null) {
            text.setFillButton(b);
        }
    }

    public boolean 
    hasFixedWidth() {
        return fixedWidth;
    }

    public void 
    setFixedWidth(boolean b) {
        fixedWidth = b;
    }

    public int 
    getMaxVisible() {
        return maxVisible;
    }

    public void
    setMaxVisible(int maxVisible) {
        this.maxVisible = maxVisible;
    }

    public int
    getStyle() {
        return style;
    }

    public void
    setStyle(int style) {
        if ((style == PLAIN) ||
            (style == BOXED) ||
            (style == FILLED) ||
            (style == UNDERLINE)) {
            if (this.style != style) {
                this.style = style;
                if (text != null) {
                    text.setStyle(style);
                }
            }
        }
    }

    public void
    setValue(int sel) {
        super.setValue(sel);
        if (text != null) {
            // With no selection (current below 0) the text is cleared to null rather than indexing
            // choices.
            text.setText((current < 0) ? null : getKey(choices[current]));
        }
    }

    protected DropDownTextBoxWidget
    newTextBox() {
        DropDownTextBoxWidget t = new DropDownTextBoxWidget();

        // Copies every display setting, the current entry and the disabled state, so a box built
        // at any time matches this widget.
        t.setAlign(align);
        t.setEditable(false);
        t.setStyle(style);
        t.setFillButton(fillButton);
        t.setText((current < 0) ? null : getKey(choices[current]));
        t.disable(disabled);
        return t;
    }

    public void
    disable(boolean b) {
        super.disable(b);	
        if (text != null) {
            text.disable(b);
        }
    }
    public void
    stop() {
        clearPopups();
    }

    public void
    layout() {
        text.reshape(0, 0, width, height);
    }

    /**
     * Create the popup menu.
     */
  
    protected DropDownMenu 
    newDropDown() {
        // The menu is built from the current choices each time it opens, so it reflects any change
        // to the list.
        DropDownMenu dropDownMenu = new DropDownMenu(this, getChoices(), !fixedWidth, maxVisible); 
        dropDownMenu.setBackground(hilite);
        dropDownMenu.setItemFocus(true);
        // DropDownMenu forwards MOUSE_UP and MOUSE_DRAG to its owner, so the text box gets the
        // release and can raise its button.
        dropDownMenu.setOwner(text);
        dropDownMenu.setMouseUpPopDown(false);
        return dropDownMenu;
    }

    public boolean 
    handleEvent(Event ev) {        
        switch(ev.id) {
        case Event.MOUSE_DOWN:
            if (!disabled) {
                // arg is set by DropDownTextBoxWidget to true when the press fell outside its text
                // area, that is on the arrow, so only then is the button drawn pressed.
                if (((Boolean) ev.arg).booleanValue()) {               
                    text.setDown(true);
                }   
                // The DropDownMenu constructor adds the choices and pops itself up below this
                // widget.
                newDropDown().requestFocus();
            }
            return false;
        case Event.MOUSE_UP:
            text.setDown(false);
            // Releasing the mouse here closes any open menu.
            clearPopups();
            return true;
        case Event.KEY_ACTION:
            // The entry kept when none can be chosen in the key's direction
            int prev = super.current;
            switch(ev.key) {
            case Event.UP:
                // Example: choices a, -, b with b selected; UP selects -, which the loop skips to
                // reach a, then action fires.
                setValue(Math.max(0, super.current - 1));
                while ((super.current >= 0) &&
                       (getStringValue().startsWith("*") ||
                        getStringValue().startsWith("-"))) {
                    // Still on a skipped entry at index 0 means nothing selectable lies above, so
                    // the starting entry is restored.
                    if (super.current == 0) {
                        setValue(prev);
                        break;
                    }
                    setValue(Math.max(0, super.current-1));
                }
                action();
                return true;
            // Step forward one entry, skipping "*" and "-" entries; setValue caps the index at
            // the last entry.
            case Event.DOWN:
                setValue(Math.min(getChoiceCount(), super.current + 1));
                while ((super.current < getChoiceCount()) &&
                       (getStringValue().startsWith("*") ||
                        getStringValue().startsWith("-"))) {
                    // Likewise, reaching the last entry while still on a skipped one restores the
                    // starting entry.
                    if (super.current == getChoiceCount() - 1) {
                        setValue(prev);
                        break;
                    }
                    setValue(Math.min(getChoiceCount(), super.current + 1));
                }

                action();
                return true;
            default:
                return super.handleEvent(ev);
            }
        case Event.ACTION_EVENT:
            // A menu item was chosen; DropDownMenu has already set the value, so only the action
            // remains.
            if (ev.target instanceof PopupMenuItemWidget) {
                action();
                return true;
            }
            break;
        case Event.MOUSE_DRAG:
            // Drags are consumed here and not passed to the superclass.
            return true;
        }
        return super.handleEvent(ev);
    }
}
