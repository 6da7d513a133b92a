/*
 * A single-line text field widget that keeps its characters in a growable char array along with a
 * selection range, a caret index and a horizontal scroll offset, and draws them in one of four
 * border styles and three alignments. The editing methods (insert, delete, select) change the
 * buffer or the selection, then call focus to place the caret and adjust scrollx, then call
 * repaintText. handleEvent turns key and mouse events into those calls, and the timer callback
 * tick flips caretVisible every 500 ms while the field holds focus. paint switches the buffer
 * between the raw text (keyString) and getKey's result as the player panel enters or leaves
 * editing, and keyDisplay records which of the two the buffer holds. getProperties and
 * setProperties persist the text, style, alignment, shadow and echo character.
 */
package marimba.gui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Rectangle;

import marimba.persist.Options;
import marimba.persist.PropertyList;
import marimba.util.Environment;
import marimba.util.Timer;
import marimba.util.TimerClient;

/**
 * Implements TimerClient so it can be registered with Timer.master on key presses and on gaining
 * focus; the timer's tick callback then blinks the caret.
 */
public class TextBoxWidget extends TextWidget implements TimerClient {
    /**
     * Alignment codes. setAlign accepts only these three values, and paint, focus and x2pos switch
     * on them.
     */
    public static final int LEFT = 11;
    public static final int RIGHT = 12;
    public static final int CENTER = 10;
    /**
     * Only LEFT alignment uses scrollx; focus and paint reset the scroll offset to 0 for the other
     * two.
     */
    public int align = LEFT;
    /**
     * Maps persisted names to alignment codes. getProperties and setProperties go through it with
     * setOption and getOption.
     */
    protected static Options alignOptions = new Options();

    static {
        // The static initializer runs once when the class loads, so every instance shares the same
        // table.
        alignOptions.add("left", LEFT);
        alignOptions.add("right", RIGHT);
        alignOptions.add("center", CENTER);
    }

    /** 
     * Get the set of align options
     */
    public static Options getAlignOptions() {
        return alignOptions;
    }

    /**
     * Style codes. repaintText, paintBackground and paint switch on these values.
     */
    public static final int PLAIN = 24;
    public static final int BOXED = 23;
    public static final int FILLED = 26;
    public static final int UNDERLINE = 25;

    /**
     * The field initializer gives PLAIN, but the no-argument and one-argument constructors pass
     * FILLED.
     */
    public int style = PLAIN;
    protected static Options styleOptions = new Options();

    static {
        styleOptions.add("plain", PLAIN);
        styleOptions.add("boxed", BOXED);
        styleOptions.add("filled", FILLED);
        styleOptions.add("underline", UNDERLINE);
    }

    /** 
     * Get the set of style options
     */
    public static Options getStyleOptions() {
        return styleOptions;
    }


    /**
     * Toggled by tick and forced on by key presses; paint draws the caret bar only while this is
     * true.
     */
    public boolean caretVisible;
    /**
     * When false, getProperties writes null for "text", which is the same as the default it
     * passes.
     */
    public boolean savetext = true;

    /**
     * When null, no shadow is drawn. Otherwise paint draws the text a second time in this color,
     * offset down and right by 1 or 2 pixels.
     */
    public Color shadowColor;

    /**
     * Writes each value together with its default. The text written depends on keyDisplay: when it
     * is false the buffer holds getKey's result, so the saved raw keyString is written instead of
     * the buffer.
     */
    public void getProperties(PropertyList props) {
        super.getProperties(props);
        props.setBoolean("savetext", savetext, true);
        props.setColor("shadowcolor", shadowColor, null);
        props.setOption("style", styleOptions, style, PLAIN);
        props.setOption("align", alignOptions, align, LEFT);
        if (!keyDisplay) {
            props.setString("text", (savetext ? keyString : null), null);
        } else {
            props.setString("text", (savetext ? getText() : null), null);
        }

        // The echo character is stored as a one-character string; setProperties reads back only
        // its first character.
        props.setString("echoChar", echoCharacter != null ? echoCharacter.toString() : null, null);
    }

    /**
     * Rebuilds the buffer from the "text" property, so after loading the buffer holds the raw text
     * and the selection is collapsed at its end.
     */
    public void setProperties(PropertyList props) {
        super.setProperties(props);
        savetext = props.getBoolean("savetext", true);
        style = props.getOption("style", styleOptions, PLAIN);
        shadowColor = props.getColor("shadowcolor", null);
        align = props.getOption("align", alignOptions, LEFT);
        String txt = props.getString("text", "");
        // len is assigned inline, so the array is sized exactly. insert grows it when more room is
        // needed.
        text = new char[len = txt.length()];
        txt.getChars(0, len, text, 0);
        // keyString mirrors the loaded text so that paint can restore it when the panel returns to
        // editing.
        keyString = txt != null ? txt : "";
        keyDisplay = true;
        // focus(0) scrolls the start into view and sets caretPos to 0; the next line then
        // collapses the selection at the end of the text.
        focus(0);
        selStart = selEnd = len;

        String echoChar = props.getString("echoChar", null);
        // A missing or empty value clears the echo character. Otherwise only the first character
        // is kept.
        if (echoChar != null && echoChar.length() > 0) {
            echoCharacter = new Character(echoChar.charAt(0));
        } else {
            echoCharacter = null;
        }

        // Only FILLED paints its own inner fill, so every other style is marked transparent.
        // setStyle keeps this flag in step with the style.
        this.transparent = (style != FILLED);
    }

    public void applyProperties(PropertyList props) {
        super.applyProperties(props);
        // textColor is re-read from the foreground in each override in this group
        // (applyProperties, setForeground, inheritForeground, initAll), so text follows any
        // foreground change.
        textColor = getForeground();
    }

    public void setForeground(Color c) {
        super.setForeground(c);
        textColor = getForeground();
    }

    void inheritForeground() {
        super.inheritForeground();
        textColor = getForeground();
    }

    void initAll() {
        super.initAll();
        textColor = getForeground();
    }

    /**
     * The preferred size is the text width plus 60 and the font height plus 10. For example, 100
     * px of text in a 15 px font gives 160 x 25.
     */
    public Dimension getPreferredSize() {
        FontMetrics fontMetrics = getFontMetrics(getFont());
        int sw = fontMetrics.stringWidth(getText());
        int h = fontMetrics.getHeight();
        return new Dimension(sw + 60, h + 10);
    }

    /**
     * The builder editor is named by class-name string.
     */
    public String getEditor() {
        return "marimba.builder.TextBoxWidgetEditor";
    }

    /**
     * Starts as the foreground and is refreshed by the foreground-related overrides above. paint
     * uses it for unselected text.
     */
    protected Color textColor = foreground;  // foreground color of the text
    /**
     * The initial capacity is 4. Only the first len characters are meaningful; anything past len
     * is left stale after deletions.
     */
    public char[] text = new char[4];  // the text (NOT persistent)
    public int len;  // length of text
    /**
     * select keeps 0 <= selStart <= selEnd <= len. When the two are equal there is no selection,
     * and they mark the insertion point.
     */
    public int selStart, selEnd;  // position of the selection
    int scrollx;  // scroll position of the text
    public int caretPos;  // position of the caret
    /**
     * Set from the mouse click count in MOUSE_DOWN and passed to select while dragging: 1 selects
     * characters, 2 whole words, 3 or more the whole text.
     */
    int selDepth;  // the "selection depth" (characters, words, or whole field)
    /**
     * The anchor of a mouse selection. Drags select from here to the position under the pointer.
     */
    int selPos;  // initial pos for selection
    /**
     * True while the buffer holds the raw editable text, false while it holds the getKey form
     * shown outside editing.
     */
    protected boolean keyDisplay = true;
    /**
     * Saved raw text, used while the buffer holds the getKey form.
     */
    protected String keyString = "";

    public TextBoxWidget() {
        this("TextBox");
    }

    public TextBoxWidget(String text) {
        // The one-argument constructor makes an editable FILLED field.
        this(text, true, FILLED);
    }

    public TextBoxWidget(String text, boolean editable, int style) {
        // setText runs before editable and style are assigned, so its focus and repaintText calls
        // see the field defaults (LEFT, PLAIN). Unlike setStyle, the style assignment below does
        // not update transparent or repaint.
        setText(text);
        this.editable = editable;
        this.style = style;
    }

    public int getLength() {
        return len;
    }

    public int getSelStart() {
        return selStart;
    }

    public int getSelEnd() {
        return selEnd;
    }

    public Character echoCharacter;

    public Character getEchoCharacter() {
        if (echoCharacter != null) {
            return echoCharacter;
        } else {
            return null;
        }
    }

    public void setEchoCharacter(Character k) {
        // Compares Character references, so the text repaints only when a different object is
        // passed in.
        if (echoCharacter != k) {
            echoCharacter = k;
            repaintText();
        }
    }

    public String getText() {
        // Returns the real characters whether or not an echo character is set.
        return new String(text, 0, len);
    }

    /**
     * Returns a fresh copy of what is shown. When an echo character is set, every position holds
     * that character. paint, x2pos, focus and the clipboard handlers all read this, so copy and
     * cut put echo characters on the clipboard.
     */
    public char[] getTextChars() {
        char[] ctext = new char[len];
        if (echoCharacter != null) {
            for (int i = 0; i < len; i++) {
                ctext[i] = echoCharacter;
            }
            return ctext;
        } else {
            System.arraycopy(text, 0, ctext, 0, len);
            return ctext;
        }

    }

    public void setText(String newtext) {
        // Null is treated as an empty string.
        if (newtext == null) {
            newtext = "";
        }
        // A different text replaces the buffer with an exact-size array and collapses the
        // selection at the end. An identical text only calls select(len). Either way focus(0)
        // follows.
        if (!newtext.equals(getText())) {
            text = new char[len = newtext.length()];
            newtext.getChars(0, len, text, 0);
            selStart = selEnd = len;
            repaintText();
        } else {
            select(len);
        }
        focus(0);
    }

    public int getStyle() {
        return style;
    }

    public void setStyle(int s) {
        // Repaints only when the style actually changes, and recomputes transparent so that only
        // FILLED is opaque.
        if (style != s) {
            style = s;
            transparent = (style != FILLED);
            repaint();
        }
    }

    public int getAlign() {
        return align;
    }

    public void setAlign(int a) {
        // Values other than the three alignment codes are ignored silently.
        if ((a == LEFT || a == RIGHT || a == CENTER) && align != a) {
            align = a;
            repaintText();
        }
    }

    public boolean getSavetext() {
        return savetext;
    }

    public void setSavetext(boolean b) {
        savetext = b;
    }

    public Color getShadowColor() {
        return shadowColor;
    }

    public void setShadowColor(Color s) {
        // Passing null always reassigns and repaints; a non-null color repaints only when it
        // differs by equals.
        if ((s == null) || !s.equals(shadowColor)) {
            shadowColor = s;
            repaintText();
        }
    }

    public void delete() {
        // With an empty selection nothing happens. Otherwise the tail slides left over the range.
        // For example, "abcdef" with selection 1..3 copies "def" to index 1, giving "adef" with
        // len 4.
        if (selStart < selEnd) {
            // delete the text between selStart and selEnd
            System.arraycopy(text, selEnd, text, selStart, len - selEnd);
            len -= selEnd - selStart;
            selEnd = selStart;
            // The caret lands where the removed range began.
            focus(selStart);
            repaintText();
        }
    }

    public void insert(char c) {
        // Typing replaces any selection, so the selection is deleted first.
        delete();
        // The buffer grows while one spare slot remains (len + 1 >= capacity), doubling with a
        // minimum of 4. For example, len 4 with capacity 4 grows to 8.
        if (len + 1 >= text.length) {
            int newlen = Math.max(len * 2, 4);
            char[] newtext = new char[newlen];
            System.arraycopy(text, 0, newtext, 0, len);
            text = newtext;
        }
        // Shifts the tail right by one to open a gap at selStart.
        System.arraycopy(text, selStart, text, selStart + 1, len - selStart);
        // Writes the character and advances selStart, so the caret ends just after it.
        text[selStart++] = c;
        len++;
        selEnd = selStart;
        focus(selStart);
        repaintText();
    }

    public void insert(String str) {
        // Pasting replaces the selection; even an empty string still deletes it.
        delete();
        int strLen = str.length();
        if (strLen > 0) {
            if (len + strLen >= text.length) {
                // Grows to whichever is larger, double the length or exactly enough. For example,
                // len 3 with capacity 4 and a 10-character paste gives max(6, 13) = 13.
                int newlen = Math.max(len * 2, len + strLen);
                char[] newtext = new char[newlen];
                System.arraycopy(text, 0, newtext, 0, len);
                text = newtext;
            }
            // Opens a gap of strLen characters at selStart, and getChars fills it.
            System.arraycopy(text, selStart, text, selStart + strLen, len - selStart);
            str.getChars(0, strLen, text, selStart);
            selStart += strLen;
            selEnd = selStart;
            len += strLen;
            repaintText();
        }
        // focus runs even when nothing was inserted, so the caret moves to the insertion point.
        focus(selStart);
    }

    public String getSelected() {
        return new String(text, selStart, selEnd - selStart);
    }

    /**
     * Normalizes a range and applies a selection depth. Endpoints are swapped if reversed and
     * clamped into 0..len, then widened by depth. It repaints only when the resulting range
     * differs from the current one.
     */
    public void select(int start, int stop, int depth) {
        if (start > stop) {
            // XOR swap: it exchanges start and stop without a temporary.
            stop ^= start; start ^= stop; stop ^= start;
        }

        if (start < 0) {
            start = 0;
        } else if (start > len) {
            start = len;
        }

        if (stop < start) {
            stop = start;
        } else if (stop > len) {
            stop = len;
        }

        // Depth values:
        //  0, 1 : as given
        //  2    : extend to whole word
        //  else : whole text
        switch (depth) {
        case 0:
        case 1:
            break;

        case 2:
            // Depth 2 widens outward while isWord holds. For example, "foo bar" with start = stop
            // = 5 becomes 4..7.
            while (start > 0 && isWord(text[start-1])) {
                start--;
            }
            while (stop < len && isWord(text[stop])) {
                stop++;
            }
            break;

        // Any depth other than 0, 1 or 2 selects everything, which is why a triple click selects
        // the whole text.
        default:
            start = 0;
            stop = len;
            break;
        }
        if (start != selStart || stop != selEnd) {
            selStart = start;
            selEnd = stop;
            repaintText();
        }
    }

    //−−−−−−−−−−−−−−−−−−−−−−−−− Timer Interface −−−−−−−−−−−−−−−−−−−−−−−−−−

    // Timer callback entry point
    public long tick(long tm, Object client) {
        // Each tick flips the caret and returns the time for the next call, 500 ms later.
        caretVisible = !caretVisible;
        repaintText();
        return tm + 500;
    }

    //−−−−−−−−−−−−−−−−−−−−−−−−−−−−−−− Drawing −−−−−−−−−−−−−−−−−−−−−−−−−−−−

    // Return widget's margins
    public int leftMargin() {
        // Both margins are 0 here. focus, paint, paintBackground and x2pos all add them, so
        // overriding them in a subclass shifts the text area.
        return 0;
    }

    public int rightMargin() {
        return 0;
    }

    // Adjust the scrollx value to focus on the indicated position (caretPos)
    //   according to the chosen text alignment mode
    public void focus(int pos) {
        // The position is clamped into 0..len, and caretPos receives the clamped value at the end.
        if (pos < 0) {
            pos = 0;
        } else if (pos >= len) {
            pos = len;
        }

        if (align == TextBoxWidget.LEFT) {
            char[] ctext = getTextChars();
            FontMetrics fontMetrics = getFontMetrics(font);
            int lmargin = leftMargin();
            int rmargin = rightMargin();
            // In the builder a non-editable field is widened to fit its text instead of scrolling.
            if (editor != null && !editable) {
                // inside the Builder, constrain minimum size to text size
                int tw = lmargin + 5 +
                                   fontMetrics.charsWidth(ctext, 0, len) + 5 + rmargin;
                // round down to a multiple of 5, plus 5
                tw = 5 * (tw / 5) + 5;
                if (width < tw) {
                    // The parent repaints a rectangle 4 px larger on each side, so the outline
                    // drawn outside the old bounds is refreshed too.
                    resize(tw, height);
                    Widget parent = this.parent;
                    if (parent != null) {
                        parent.repaint(x - 4, y - 4, width + 8, height + 8);
                    }
                }
            } else {
                // On the player, constrain the text to the visible bounds
                int posx = lmargin + 5 + scrollx + fontMetrics.charsWidth(ctext, 0, pos);
                if (posx < lmargin + 5) {  // Too far left
                    // Moves the caret to x = 5 + width / 3. For example, with width 150 it lands
                    // at 55. Capping scrollx at 0 keeps the text from moving right of its home
                    // position.
                    scrollx = Math.min(0, scrollx + 5 + width / 3 - posx);
                    repaintText();
                } else if (posx > width - (rmargin + 5)) {  // Too far right
                    // Moves the caret to max(lmargin + 5, 2 * width / 3). For example, with width
                    // 150 it lands at 100.
                    scrollx += Math.max(lmargin + 5, 2 * width / 3) - posx;
                    repaintText();
                }
            }
        } else if (scrollx != 0) {
            // Centered and right-aligned text never scrolls.
            scrollx = 0;
            repaintText();
        }

        caretPos = pos;
    } // focus()

    /**
     * Skips left over spaces and tabs, then over word characters, then over commas and periods,
     * and returns the first index of what it skipped. For example, in "ab cd" with pos 5 it
     * returns 3. If nothing was skipped it returns pos - 1, so pos 0 gives -1; callers add 1 and
     * later subtract 1.
     */
    public int previousWordPos(int pos) {
        int opos = pos - 1;
        while (opos >= 0 && (text[opos] == ' ' || text[opos] == '\t')) {
            opos--;
        }
        while (opos >= 0 && isWord(text[opos])) {
            opos--;
        }
        while (opos >= 0 && (text[opos] == ',' || text[opos] == '.')) {
            opos--;
        }
        if (opos == pos - 1) {
            return opos;
        }
        return opos + 1;
    }

    public int nextWordPos(int pos) {
        // Starts one past pos and skips word characters, then a run of commas or periods if the
        // last skipped character was one, then a single space. For example, in "ab cd" with pos 0
        // it returns 3.
        int opos = pos + 1;
        while (opos < len && isWord(text[opos])) {
            opos++;
        }
        if (opos < len && (text[opos - 1] == ',' || text[opos - 1] == '.')) {
            while (opos < len && (text[opos] == ',' || text[opos] == '.')) {
                opos++;
            }
        }
        if (opos < len && text[opos] == ' ') {
            opos++;
        }
        return opos;
    }

    protected void repaintText() {
        // BOXED and FILLED repaint only the inside, 2 px in from each edge, leaving the border
        // alone. PLAIN and UNDERLINE repaint everything. Any other style value repaints nothing.
        switch (style) {
        case BOXED:
        case FILLED:
            repaint(2, 2, width - 4, height - 4);
            break;

        case PLAIN:
        case UNDERLINE:
            repaint();
            break;
        }
    }


    /**
     * This overload is empty. paint calls it and then the region overload below.
     */
    public void paintBackground(Graphics g) {}
    
    // Paint the background border
    public void paintBackground(Graphics g, int x, int y, int w, int h) {
        Rectangle rect = new Rectangle(x, y, w, h);
        FontMetrics fm = g.getFontMetrics();
        int lwidth = leftMargin();
        int margins = lwidth + rightMargin();
        int ypad = (height - fm.getHeight()) / 2;
        g.setColor(background);
        switch (style) {
        case BOXED:
            rect.intersection(new Rectangle(0, 0, width, height));
            // The border is redrawn only when the damaged area reaches into the outer 2-pixel rim.
            if (x < 2 || y < 2 || x + w > width - 2 || y + h > height - 2) {
                if (disabled) {
                    Bevel.drawRect(g, 0, 0, width, height, false, 1);
                } else {
                    Bevel.drawFieldBorder(g, 0, 0, width, height);
                }
            }
            break;

        case UNDERLINE:
            int uheight = 2;
            // The underline is a 2-pixel bevelled bar starting at the text baseline and running
            // between the margins.
            int top = ypad + fm.getAscent();
            Rectangle r = new Rectangle(lwidth + 1, top,
                                        width - (margins + 2), uheight);
            if (rect.intersects(r)) {
                Bevel.drawRect(g, r.x, top, r.width, r.height, true, 1);
            }
            break;

        case FILLED:
            // A disabled field uses a 1-pixel flat rim; an enabled one uses the field border with
            // a 2-pixel inset. Both fill their inside with hilite.
            int pad = 2;
            // True when the damaged area reaches the rim, which is the only case where the border
            // is redrawn.
            boolean outside = (x < pad || y < pad || x + w > width - pad ||
                                y + h > height - pad);
            if (disabled) {
                pad = 1;
                if (outside) {
                    Bevel.drawRect(g, 0, 0, width, height, false, pad);
                }
                // The fill is limited to the inner area clipped by the damaged rectangle, so an
                // empty intersection skips the fill.
                rect = rect.intersection(new Rectangle(lwidth + pad, pad, 
                        width - (margins + pad + pad), height - pad - pad));
                if (!rect.isEmpty()) {
                    g.setColor(hilite);
                    g.fillRect(rect.x, rect.y, rect.width, rect.height);
                }
                // Enabled
            } else {
                if (outside) {
                    Bevel.drawFieldBorder(g, 0, 0, width, height);
                }
                rect = rect.intersection(new Rectangle(lwidth + pad, pad, 
                        width - (margins + pad + pad), height - pad - pad));
                if (!rect.isEmpty()) {
                    g.setColor(hilite);
                    g.fillRect(rect.x, rect.y, rect.width, rect.height);
                }
            }
            break;
        }
    }

    public void paint(Graphics g, int x, int y, int w, int h) {
        super.paint(g, x, y, w, h);
        // Without a player panel nothing beyond the superclass painting is drawn.
        PlayerPanel playerPanel = getPlayerPanel();
        if (playerPanel == null) {
            return;
        }
        Rectangle rect = new Rectangle(x, y, w, h);
        // Entering editing restores the raw keyString into the buffer. Leaving editing saves the
        // buffer into keyString and shows getKey's result instead. Both collapse the selection at
        // the end.
        if (playerPanel.editing() && !keyDisplay) {
            keyDisplay = true;
            text = keyString.toCharArray();
            len = keyString.length();
            selStart = selEnd = len;
        } else if (!playerPanel.editing() && keyDisplay) {
            keyDisplay = false;
            // Keeps only the first len characters, since the array can hold stale characters past
            // len.
            keyString = new String(text).substring(0, len);
            text = getKey(keyString).toCharArray();
            len = text.length;
            selStart = selEnd = len;
        }
        paintBackground(g);
        paintBackground(g, x, y, w, h);
        char[] ctext = getTextChars();
        FontMetrics fm = g.getFontMetrics(font);
        int lwidth = leftMargin();
        int rwidth = rightMargin();
        int margins = lwidth + rwidth;
        // ypad centers the font height vertically and is reused for the caret and selection bars.
        int ypad = (height - fm.getHeight()) / 2;

        // Calculate horizontal position of text, and see whether we need
        //   to paint it at all (it might all be clipped)
        int tx = lwidth + 5;
        int ty = (height - fm.getHeight()) / 2;
        // The width of the shown characters, echo characters included.
        int tw = fm.charsWidth(ctext, 0, ctext.length);
        switch (align) {
        case TextBoxWidget.CENTER:
            // For example, with width 200, no margins and 80 px of text, tx = 60.
            tx = lwidth + (width - margins - tw) / 2;
            break;

        case TextBoxWidget.LEFT:
            // The scroll offset applies only to editable fields; a non-editable field has it reset
            // to 0.
            if (super.editable) {
                tx += scrollx;
            } else {
                scrollx = 0;
            }
            break;

        case TextBoxWidget.RIGHT:
            // Right alignment leaves a 5 px gap before the right margin. For example, width 200
            // with 80 px of text gives tx = 115.
            tx = width - rwidth - (tw + 5);
            break;
        }
        // Returns early when the damaged area misses the text box. The clip below is applied only
        // after this check.
        if (!rect.intersects(new Rectangle(tx, ty, tw, fm.getHeight()))) {
            return;
        }

        int base = ty + fm.getAscent();

        int wpad = 1;
        int hpad = 0;
        switch (style) {
        case BOXED:
        case FILLED:
        default:
            // BOXED, FILLED and any unlisted style clip 2 px inside the border so the text cannot
            // draw over it.
            wpad = hpad = 3;
            g.clipRect(lwidth + wpad - 1, 2, width - (margins + wpad + 1), 
                       height - 4);
            break;

        case UNDERLINE:
            hpad = 1;
            g.clipRect(lwidth + hpad, 0, width - (margins + hpad + hpad), 
                       height);
            break;

        case PLAIN:
            g.clipRect(lwidth, 0, width - margins, height);
            break;
        }

        // Records whether the focused-field branch has already drawn the text, so the plain
        // drawing below does not repeat it.
        boolean bgDone = false;

        // Paint the selection, if any
        if ((super.editable && !disabled) || editor != null) {
            if (hasFocus()) {
                int selStartPos = tx + fm.charsWidth(ctext, 0, selStart);
                int selWidth = fm.charsWidth(ctext, selStart, selEnd - selStart);

                // The caret sits at the selection start when caretPos equals selStart, and at the
                // selection end otherwise.
                int caretPosX = (selStart == caretPos) ? selStartPos : selStartPos + selWidth;
                // The caret contrasts with the background: white on black, black on anything else.
                Color caretColor = background.equals(Color.black) ? Color.white : Color.black;

                if (caretVisible) {
                    // The shadow offset is 2 px for fonts taller than 18 px and 1 px otherwise, or
                    // 0 when there is no shadow.
                    int dp = (shadowColor == null) ? 0 : (fm.getHeight() > 18 ? 2 : 1);
                    if (shadowColor != null) {
                        g.setColor(shadowColor);
                        g.drawChars(ctext, 0, ctext.length, tx + dp, base + dp);
                    }
                    g.setColor(caretColor);
                    g.fillRect(caretPosX, ypad, 2, height - ypad * 2);
                    g.setColor(textColor);
                    g.drawChars(ctext, 0, ctext.length, tx, base);
                    bgDone = true;
                    // A copy of the graphics clipped to the 2-pixel caret bar redraws the text in
                    // the selection foreground, so the glyph under the caret stays readable.
                    // create and dispose keep that clip off g.
                    Graphics g2 = g.create();
                    try {
                        g2.clipRect(caretPosX, ypad, 2, height - ypad * 2);
                        g2.setColor(getSelForeground());
                        g2.drawChars(ctext, 0, ctext.length, tx, base);
                    } finally {
                        g2.dispose();
                    }
                }
                // The selection is filled with the selection background. When the caret is visible
                // at the start, the first 2 px are skipped so the caret is not covered.
                if (selStart != selEnd) {
                    int h2 = height - ypad * 2;
                    g.setColor(getSelBackground());
                    if (caretVisible && selStart == caretPos) {
                        g.fillRect(selStartPos + 2, ypad, selWidth - 2, h2);
                    } else {
                        g.fillRect(selStartPos, ypad, selWidth, h2);
                    }
                    // This offset is computed whether or not a shadow color is set, because it is
                    // also used to draw the selected text's offset copy below.
                    int dp = fm.getHeight() > 18 ? 2 : 1;
                    if (shadowColor != null) {
                        g.setColor(shadowColor);
                        g.drawChars(ctext, 0, ctext.length, tx + dp, base + dp);
                    }
                    bgDone = true;
                    g.setColor(textColor);
                    g.drawChars(ctext, 0, ctext.length, tx, base);
                    // Clipped to the selection, the text is redrawn as an offset copy in the
                    // selection background and then in the selection foreground.
                    Graphics g2 = g.create();
                    try {
                        if (!caretVisible) {
                            // During the caret's hidden phase, a 2-pixel marker in a fixed color
                            // (red when hilite equals that color) still marks the start when the
                            // caret is there.
                            if (selStart == caretPos) {
                                Color col = new Color(255, 255, 100);
                                g2.setColor(hilite.equals(col) ? Color.red : col);
                                g2.fillRect(caretPosX, ypad, 2, h2);
                                g2.clipRect(caretPosX + 2, ypad, selWidth - 2, h2);
                            } else {
                                g2.clipRect(selStartPos, ypad, selWidth, h2);
                            }
                        } else {
                            if (selStart == caretPos) {
                                g2.clipRect(selStartPos + 2, ypad, selWidth - 2, h2);
                            } else {
                                g2.clipRect(selStartPos, ypad, selWidth, h2);
                            }
                        }
                        g2.setColor(getSelBackground());
                        g2.drawChars(ctext, 0, ctext.length, tx + dp, base + dp);
                        g2.setColor(getSelForeground());
                        g2.drawChars(ctext, 0, ctext.length, tx, base);
                    } finally {
                        g2.dispose();
                    }
                    // With the caret visible inside a selection, the caret strip's text is redrawn
                    // over the selection fill.
                    if (caretVisible) {
                        Graphics g3 = g.create();
                        try {
                            g3.clipRect(caretPosX, ypad, 2, h2);
                            g3.setColor(caretColor);
                            g3.drawChars(ctext, 0, ctext.length, tx + dp, base + dp);
                            g3.setColor(getSelForeground());
                            g3.drawChars(ctext, 0, ctext.length, tx, base);
                        } finally {
                            g3.dispose();
                        }
                    }
                }
            }
        }

        // Unfocused, disabled or unselected fields fall through to here: the shadow first, then
        // the text on top.
        if (!bgDone) {
            // Paint the shadow
            if (shadowColor != null) {
                int dp = fm.getHeight() > 18 ? 2 : 1;
                g.setColor(shadowColor);
                g.drawChars(ctext, 0, ctext.length, tx + dp, base + dp);
            }
            // Paint the text
            g.setColor(textColor);
            g.drawChars(ctext, 0, ctext.length, tx, base);
        }
    }

    // Get caret position corresponding to X position of the mouse
    public int x2pos(int mouseX) {
        char[] ctext = getTextChars();
        FontMetrics fontMetrics = getFontMetrics(font);
        int lmargin = leftMargin();
        int rmargin = rightMargin();
        int x;
        switch (align) {
        case TextBoxWidget.CENTER:
            x = mouseX - (lmargin + 
                                  (width - (fontMetrics.charsWidth(ctext, 0, len) + lmargin + rmargin)) / 2);
            break;

        case TextBoxWidget.RIGHT:
            x = mouseX - (width - (fontMetrics.charsWidth(ctext, 0, len) + 5 + rmargin));
            break;

        default:  // Left
            x = mouseX - (lmargin + 5 + scrollx);
            break;
        }
        for (int i = 0; i < len; i++) {
            int cw = fontMetrics.charWidth(ctext[i]);
            if (x < cw / 2) {
                return i;
            }
            x -= cw;
        }
        // A point past the last character maps to len, and a point left of the text maps to 0.
        return len;
    }

    public boolean handleEvent(Event ev) {
        // Events are handled here only for an enabled editable field or in the builder; everything
        // else goes to the superclass.
        if ((super.editable && !disabled) || editor != null) {
            switch (ev.id) {
            case Event.KEY_PRESS:
                // Each key press reschedules the blink 500 ms ahead and shows the caret, so it
                // stays lit while typing.
                Timer.master.add(this, System.currentTimeMillis() + 500, null);
                if (!caretVisible) {
                    caretVisible = true;
                    repaintText();
                }
                // On the Mac, copy, paste and cut use the meta key; elsewhere they arrive as the
                // control codes 3, 22 and 24.
                if (WidgetConstants.MAC) {
                    if (ev.metaDown()) {
                        switch (ev.key) {
                        case 'c':  // meta-c
                            Environment.setClipboard(new String(getTextChars(), selStart,
                                                                selEnd - selStart));
                            return true;

                        case 'v':
                            Object clip = Environment.getClipboard();
                            // Only String clipboard contents are pasted, through insert, which
                            // replaces the selection.
                            if (clip != null && clip instanceof String) {
                                insert((String) clip);
                            }
                            return true;

                        case 'x':  // meta-x
                            Environment.setClipboard(new String(getTextChars(), selStart,
                                                                selEnd - selStart));
                            delete();
                            return true;
                        }
                    }
                } else {
                    switch (ev.key) {
                    case 3: // control-c
                        Environment.setClipboard(new String(getTextChars(), selStart,
                                                            selEnd - selStart));
                        return true;

                    case 22: // control-v
                        Object clip = Environment.getClipboard();
                        if (clip != null && clip instanceof String) {
                            insert((String) clip);
                        }
                        return true;

                    case 24: // control-x
                        Environment.setClipboard(new String(getTextChars(), selStart,
                                                            selEnd - selStart));
                        delete();
                        return true;
                    }
                }

                // Other control codes: 1, 2, 5 and 6 move the caret; 4 and 127 delete forward; 11
                // and 21 clear text. Any code of 32 or more is inserted as a character.
                switch (ev.key) {
                case 1:  // home
                    select(0);
                    focus(0);
                    return true;

                case 2: // left
                    select(getSelStart() - 1);
                    focus(getSelStart());
                    return true;

                case 4: // delete
                case 127: // rubout
                    // With no selection, the selection is widened one character to the right and
                    // then deleted. select clamps at len, so at the end of the text nothing is
                    // removed.
                    if (getSelStart() == getSelEnd()) {
                        select(getSelStart(), getSelEnd() + 1);
                    }
                    delete();
                    return true;

                case 5: // end
                    select(getLength());
                    focus(getSelEnd());
                    return true;

                case 6: // right
                    select(getSelEnd() + 1);
                    focus(getSelEnd());
                    return true;

                case '\b': { // backspace
                    // Control-backspace, tab and unlisted codes below 32 leave the switch and are
                    // passed to the superclass.
                    if (ev.controlDown()) {
                        // ignore
                    } else {
                        if (getSelStart() == getSelEnd()) {
                            // Widens the selection one character to the left; select clamps at 0,
                            // so at the start nothing is deleted.
                            select(getSelStart() - 1, getSelEnd());
                        }
                        delete();
                        return true;
                    }
                    break;
                }

                case '\t':
                    break;

                case '\n':
                    // Both '\n' and '\r' fire action.
                    action();
                    return true;

                case 11: // clear-line (erase to end-of-line)
                    select(getSelStart(), getLength());
                    delete();
                    return true;
                case '\r': // enter
                    action();
                    return true;

                case 21: // clear-line (entire line)
                    select(0, getLength());
                    delete();
                    return true;

                default:
                    if (ev.key >= 32) {
                        insert((char)ev.key);
                        return true;
                    }
                }
                break;

            case Event.KEY_ACTION:
                Timer.master.add(this, System.currentTimeMillis() + 500, null);
                if (!caretVisible) {
                    caretVisible = true;
                    repaintText();
                }
                int n, cpos;
                // Unlisted action keys reach the default case and are consumed without effect.
                switch (ev.key) {
                case Event.HOME:
                    // Shift-Home extends to the start while keeping the anchor: when the caret is
                    // after selStart, selStart becomes the new end, otherwise selEnd stays the
                    // end.
                    if (ev.shiftDown()) {
                        if (selStart != selEnd && caretPos > selStart) {
                            select(0, selStart, 1);
                        } else {
                            select(0, selEnd, 1);
                        }
                    } else {
                        select(0);
                    }
                    focus(0);
                    return true;

                case Event.END:
                    if (ev.shiftDown()) {
                        // Shift-End mirrors Shift-Home: the end of the text becomes the far end,
                        // and the anchor is whichever end the caret is not at.
                        if (selStart != selEnd && caretPos < selEnd) {
                            select(selEnd, len, 1);
                        } else {
                            select(selStart, len, 1);
                        }
                    } else {
                        select(len);
                    }
                    focus(len);
                    return true;

                case Event.LEFT:
                case Event.UP:
                    // Shift moves the end of the selection where the caret is. If the caret is
                    // after selStart, the end moves left; otherwise the start does. The clamped
                    // caretPos is then read back as the new edge.
                    if (ev.shiftDown()) {
                        int s = getSelStart();
                        int e = getSelEnd();
                        if (caretPos > s) {
                            if (ev.controlDown()) {
                                // The + 1 here and the - 1 in focus land on the word start. For
                                // example, in "ab cd" with e = 5, previousWordPos gives 3, e
                                // becomes 4, and focus(3) puts the caret at 3.
                                e = previousWordPos(e);
                                e++;
                            }
                            focus(Math.max(0, e - 1));
                            e = caretPos;
                        } else {
                            if (ev.controlDown()) {
                                s = previousWordPos(s);
                                s++;
                            }
                            focus(Math.max(0, s - 1));
                            s = caretPos;
                        }
                        select(s, e, 1);
                    } else if (selStart != selEnd) {
                        cpos = caretPos;
                        if (ev.controlDown()) {
                            cpos = previousWordPos(cpos);
                            cpos++;
                        }
                        select(cpos - 1);
                        focus(cpos - 1);
                    } else {
                        cpos = getSelStart();
                        if (ev.controlDown()) {
                            cpos = previousWordPos(cpos);
                            cpos++;
                        }
                        select(cpos - 1);
                        focus(cpos - 1);
                    }
                    return true;

                case Event.RIGHT:
                case Event.DOWN:
                    // The mirror of the left case: shift moves the selection edge under the caret
                    // one character, or to the next word boundary with control, to the right.
                    if (ev.shiftDown()) {
                        int s = getSelStart();
                        int e = getSelEnd();
                        if (caretPos < e) {
                            if (ev.controlDown()) {
                                s = nextWordPos(s);
                                s--;
                            }
                            focus(Math.min(len, s + 1));
                            s = caretPos;
                        } else {
                            if (ev.controlDown()) {
                                e = nextWordPos(e);
                                e--;
                            }
                            focus(Math.min(len, e + 1));
                            e = caretPos;
                        }
                        select(s, e, 1);
                    } else if (selStart != selEnd) {
                        // With a selection, the caret collapses one right of caretPos, or to the
                        // next word position with control, which cancels the - 1 and + 1.
                        cpos = caretPos;
                        if (ev.controlDown()) {
                            cpos = nextWordPos(cpos);
                            cpos--;
                        }
                        select(cpos + 1);
                        focus(cpos + 1);
                    } else {
                        cpos = getSelEnd();
                        if (ev.controlDown()) {
                            cpos = nextWordPos(cpos);
                            cpos--;
                        }
                        select(cpos + 1);
                        focus(cpos + 1);
                    }
                    return true;

                default:
                    return true;
                }

            case Event.MOUSE_UP:
            case Event.MOUSE_DRAG:
                // Dragging more than 5 px above the field selects from the anchor to the start,
                // more than 5 px below selects to the end, and otherwise selects up to the
                // character under the pointer. Meta-button events are reported as not handled.
                if (!ev.metaDown()) {
                    if (ev.y < -5) {
                        select(0, selPos, selDepth);
                        focus(selStart);
                    } else if (ev.y > height + 5) {
                        select(selPos, len, selDepth);
                        focus(selEnd);
                    } else {
                        n = x2pos(ev.x);
                        select(selPos, n, selDepth);
                        focus(n);
                    }
                    return true;
                }
                return false;


            case Event.MOUSE_DOWN:
                if (!ev.metaDown()) {
                    // The handler blocks until the focus flag is set so the selection below is not
                    // overwritten by GOT_FOCUS's select-all.
                    requestFocus();
                    while (!focus) ;    // waits for the FOCUS event
                    // The click count becomes the selection depth: 1 selects characters, 2 words,
                    // and 3 or more the whole text.
                    selDepth = ev.clickCount;

                    if (ev.shiftDown()) {
                        n = x2pos(ev.x);
                        // A shift-click keeps the far end of the current selection as the anchor
                        // and extends to the click.
                        if (n < selStart) {
                            selPos = selEnd;
                        } else {
                            selPos = selStart;
                        }
                        select(selPos, n, selDepth);
                        focus(n);
                    } else {
                        selPos = x2pos(ev.x);
                        select(selPos, selPos, selDepth);
                        focus(selPos);
                    }
                }
                // Returns false, so mouse-down is reported as not handled even after the selection
                // has been set.
                return false;

            case Event.GOT_FOCUS:
                // Gaining focus while the focus flag is clear selects the whole text and puts the
                // caret at the end.
                if (!focus) {
                    selStart = 0;
                    selEnd = len;
                    selPos = len;
                    caretPos = len;
                    repaintText();
                }
                // make the caret blink
                Timer.master.add(this);
                return true;

            case Event.LOST_FOCUS:
                // Stops the blink and hides the caret. The repaint then erases the caret and,
                // since paint draws the selection only while focused, the selection highlight too.
                Timer.master.remove(this);
                if (caretVisible) {
                    caretVisible = false;
                }
                repaintText();
                return true;
            }

        }
        return super.handleEvent(ev);
    }

    public void action() {
        // Enter gives the default button focus and fires it when one exists; otherwise it falls
        // back to the superclass action.
        Widget db = getDefaultButton();
        if (db != null) {
            db.requestFocus();
            db.action();
        } else {
            super.action();
        }
    }

}
