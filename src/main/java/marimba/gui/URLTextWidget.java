package marimba.gui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Toolkit;

import marimba.persist.Options;
import marimba.persist.PropertyList;
import marimba.util.Environment;

/**
* A Text Widget that represents a hyperlink.  It does not have a border but 
* does have a foreground color.
*/
public class URLTextWidget extends TextWidget {
  /**
   * Three colours override the foreground in paint: selColor while pressed, focusColor while the
   * pointer is over the text, followColor once the link counts as followed.
   */
  static final Color defaultSelColor = Color.red;
  static final Color defaultFollowColor = new Color(200, 10, 200);
  static final Color defaultFocusColor = Color.yellow;

  public Color selColor = defaultSelColor;
  public Color followColor = defaultFollowColor;
  public Color focusColor = defaultFocusColor;

  public String url;

  /**
   * Maps the property names "left", "right" and "center" to the alignment constants, so persisted
   * alignment reads and writes by name.
   */
  protected static Options alignOptions = new Options();

  static {
    alignOptions.add("left", LEFT);
    alignOptions.add("right", RIGHT);
    alignOptions.add("center", CENTER);
  }

  public int align = LEFT;

  public boolean detectFollow = false;
  public boolean followed = false;
  public boolean underlined = true;
  public boolean changeCursor = true;

  protected String text;

  int textLeft, textRight, textTop, textBottom;
  boolean down = false;
  boolean pressed = false;
  boolean focused = false;

  public URLTextWidget() {
    this("URL");
  }

  public URLTextWidget(String value) {
    this(value, null);
  }

  public URLTextWidget(String value, String url) {
    setValue(value);
    setURL(url);
    // A link is not editable and starts out drawn in blue.
    editable = false;
    wBackground = defaultBackground;
    wForeground = Color.blue;
  }
  public void getProperties(PropertyList plist) {
    super.getProperties(plist);
    plist.setColor("selcolor", selColor, defaultSelColor);
    plist.setColor("followcolor", followColor, defaultFollowColor);
    plist.setColor("focuscolor", focusColor, defaultFocusColor);
    plist.setBoolean("underlined", underlined, true);
    plist.setOption("align", alignOptions, align, LEFT);
    plist.setString("text", text, null);
    plist.setURL("URL", url, null);
    plist.setBoolean("changeCursor", changeCursor, true);
    plist.setBoolean("detectFollow", detectFollow, false);
    plist.setBoolean("followed", followed, false);
  }

  public void setProperties(PropertyList plist) {
    super.setProperties(plist);
    selColor = plist.getColor("selcolor", defaultSelColor);
    followColor = plist.getColor("followcolor", defaultFollowColor);
    focusColor = plist.getColor("focuscolor", defaultFocusColor);
    underlined = plist.getBoolean("underlined", true);
    align = plist.getOption("align", alignOptions, LEFT);
    text = plist.getString("text", "");
    url = plist.getURL("URL", null);
    changeCursor = plist.getBoolean("changeCursor", true);
    detectFollow = plist.getBoolean("detectFollow", false);
    followed = plist.getBoolean("followed", false);
    // Whatever the property list holds, a widget loaded from properties always ends up
    // transparent.
    transparent = true;
  }

  public Dimension getPreferredSize() {
    FontMetrics fm = getFontMetrics(getFont());
    int w = fm.stringWidth(getText());
    int h = fm.getHeight();
    // Pads the text by 30 pixels across and 6 down; a 70 by 14 pixel string prefers 100 by 20.
    return new Dimension(w + 30, h + 6);
  }

  public int getLength() { return text.length(); }
  public String getText() { return getKey(text); }
  public void setText(String value) {
    // A null value is stored as the empty string.
    if (value == null) {
      value = "";
    }
    if (!value.equals(text)) {
      text = value;
      repaint();
    } else {
      // Setting the same text again repaints nothing and only selects to the end.
      select(getLength());
    }
    focus(0);
  }
  public char[] getTextChars() { return getText().toCharArray(); }

  public void setValue(String value, String url) {
    setValue(value);
    setURL(url);
  }

  /**
  * Get available options for text alignment.
  */
  public static Options getAlignOptions() {
    return alignOptions;
  }

  /**
  * Returns one of <code>LEFT</code>, <code>RIGHT</code>,
  * <code>CENTER</code>.
  * @see #setAlign
  */
  public int getAlign() {
    return align;
  }

  /**
  * Sets the alignment.
  * Valid options are <code>LEFT</code>, <code>RIGHT</code>,
  * and <code>CENTER</code>.  The default alignment is LEFT.
  * @see #getAlign
  */
  public void setAlign(int value) {
    if ((value == LEFT || value == RIGHT || value == CENTER) && align != value) {
      align = value;
      repaint();
    }
  }

  /**
  * Returns true if the widget will do detection if the URL has 
  * been followed, false otherwise.
  * @see #setDetectFollow
  */
  public boolean getDetectFollow() {
    return detectFollow;
  }

  /**
  * Set this if you want the URL to determine from the cache of 
  * viewed URLs if the URL has been followed. if the URL has been followed
  * the followcolor will be used instead of the foreground color.
  * @see #getDetectFollow
  */
  public void setDetectFollow(boolean value) {
    if (value != detectFollow) {
      detectFollow = value;
      // Turning detection off also clears the followed state so the normal colour comes back.
      if (!detectFollow)
      followed = false;
      repaint();
    }
  }

  /**
  * Returns true if the widget believes the url has been visited
  * @see #setFollowed
  */
  public boolean isFollowed() {
    return followed;
  }

  /**
  * Set this if you want the URL text to be followed color.
  * @see #isFollowed
  */
  public void setFollowed(boolean value) {
    if (value != followed) {
      followed = value;
      repaint();
    }
  }

  /**
  * Returns true if the text is underlined.
  * @see #setUnderlined
  */
  public boolean isUnderlined() {
    return underlined;
  }

  /**
  * Set this if you want to turn on underline.
  * @see #isUnderlined
  */
  public void setUnderlined(boolean value) {
    if (underlined != value) {
      underlined = value;
      repaint();
    }
  }

  /**
  * Returns true if the widget will change the cursor, false otherwise.
  * @see #setChangeCursor
  */
  public boolean getChangeCursor() {
    return changeCursor;
  }

  /**
  * Set this if you want the cursor to change when the cursor passes
  * over this text.
  * @see #getChangeCursor
  */
  public void setChangeCursor(boolean value) {
    changeCursor = value;
  }

  /**
 * Return the left margin for this text widget.
 */
  public int leftMargin() {
    return 0;
  }

  /**
   * Return the right margin for this text widget.
   */
  public int rightMargin() {
    return 0;
  }

  /**
  * Returns the URL string. Might be null.
  */
  public String getURL() {
    return url;
  }

  /**
  * Set URL string.
  */
  public void setURL(String url) {
    this.url = url;
  }

  /**
 * Adjust the size of the text field to fit the text.
 */
  public void adjustSize() {
    Toolkit tk = Toolkit.getDefaultToolkit();
    FontMetrics fm = tk.getFontMetrics(font);
    int left = leftMargin();
    int right = rightMargin();
    int h = fm.getHeight() + fm.getAscent();
    // Measures the raw text field rather than the string getText returns, and makes the height the
    // font height plus the ascent.
    resize(left + right + fm.stringWidth(text), h);
  }

  public void paint(Graphics g) {
    int h = height ;
    String p = getText();
    FontMetrics fm = g.getFontMetrics(font);
    int left = leftMargin();
    int right = rightMargin();
    int m = left + right;
    // This x remains only if align matches none of the cases below.
    int x = left+5;
    // Centres the line vertically on the baseline: height 20, font height 14 and ascent 11 give y
    // = 3 + 11 = 14.
    int y = (h - (fm.getHeight())) / 2 + fm.getAscent();
    int width = fm.stringWidth(p);
    switch (align) {
    case CENTER:
      // Width 100, text width 40 and no margins give x = 30.
      x = left + (this.width - m - width) / 2;
      break;
    case LEFT:
      x = left;
      break;
    case RIGHT:
      x = this.width - right - width -5;
      break;
  }
    // These bounds come from the last paint and drive eventInText; before the first paint they are
    // all zero.
    textLeft = x;
    textRight = x + width;
    textTop = y - fm.getAscent();
    textBottom = textTop + fm.getHeight();
    // Pressed beats hovered, and hovered beats followed.
    if (down)
      g.setColor(selColor);
    else if (focused)
      g.setColor(focusColor);
    else
      g.setColor(followed ? followColor : foreground);
    g.drawString(p, x, y);
    if (underlined)
      g.drawLine(textLeft, y + 2, textRight, y + 2);
      
  }
  public void setCursor(int cursor) {
    if (changeCursor) {
      super.setCursor(cursor);
    }
  }

  void setFocused(boolean focus) {
    if (focus != focused) {
      focused = focus;
      repaint();
    }
  }

  protected boolean eventInText(Event evt) {
    if (evt.x >= textLeft && evt.x <= textRight && evt.y >= textTop &&
    evt.y <= textBottom) {
      return true;
    } else {
      return false;
    }
  }
  public boolean handleEvent(Event evt) {
    // A disabled link consumes every event without reacting.
    if (disabled) {
      return true;
    }

    switch (evt.id) {
    case Event.MOUSE_DOWN:
      pressed = eventInText(evt);
      if (pressed) {
        down = true;
        repaint();
      }
      // Returns false so the press still reaches other handlers after arming the link.
      return false;
    case Event.MOUSE_UP:
      // action fires only if the press began on the text and no drag left it since.
      if (down) {
        down = false;
        action();
        repaint();
        return true;
      }
      return true;
    case Event.MOUSE_MOVE:
      if (eventInText(evt)) {
        setFocused(true);
        setCursor(Frame.HAND_CURSOR);
      } else {
        setFocused(false);
        resetCursor();
      }
      return true;

    case Event.MOUSE_ENTER:
      // Enter and exit events meant for other components go to the superclass.
      if (evt.target == this) {
        if (eventInText(evt)) {
          setFocused(true);
          setCursor(Frame.HAND_CURSOR);
        } else {
          setFocused(false);
          resetCursor();
        }
        return true;
      }
      break;

    case Event.MOUSE_EXIT:
      if (evt.target == this) {
        setFocused(false);
        resetCursor();
        return true;
      }
      break;

    case Event.MOUSE_DRAG:
      if (eventInText(evt)) {
        setFocused(true);
        // Dragging back onto the text re-arms a press that began on it; dragging off it cancels
        // the press.
        if (!down && pressed) {
          down = true;
          repaint();
        }
      } else {
        setFocused(false);
        down = false;
        repaint();
      }
      return true;
    }
    return super.handleEvent(evt);
  }

  /**
   * Every outcome posts an ACTION_EVENT whose Boolean argument says if showURL succeeded; no
   * presentation or a null or empty URL counts as a failure.
   */
  public void action() {
    Presentation pres = getPresentation();
    if (pres == null || url == null || url.length() == 0) {
      postEvent(new Event(this, Event.ACTION_EVENT, new Boolean(false)));
      return;
    } 

    // Only mailto, ftp and https URLs go to showURL unchanged; all others, http included, first
    // pass through the presentation's getURL.
    if (url.toLowerCase().startsWith("mailto:")
        || url.toLowerCase().startsWith("ftp:")
        || url.toLowerCase().startsWith("https:")) {
      if (!Environment.showURL(url)) {
        postEvent(new Event(this, Event.ACTION_EVENT, new Boolean(false)));
        return;
      }
    } else {
      if (!Environment.showURL(pres.getURL(url))) {
        postEvent(new Event(this, Event.ACTION_EVENT, new Boolean(false)));
        return;
      }
    }
    postEvent(new Event(this, Event.ACTION_EVENT, new Boolean(true)));
  }
}
