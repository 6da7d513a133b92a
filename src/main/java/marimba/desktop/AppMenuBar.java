package marimba.desktop;

import java.awt.CheckboxMenuItem;
import java.awt.Event;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.MenuBar;
import java.awt.MenuItem;
import java.awt.Toolkit;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * Like a MenuBar, but creates the specified menus and items from
 * a properties list, formats keyboard accelerators into the item
 * labels and maps key events to menu commands.
 *
 * @see MenuBar
 */
public class AppMenuBar extends MenuBar {

  Hashtable hash;

  public static final int MENU_EVENT = 160263;

  /**
   * Platform flags are fixed once per class load and decide fonts and accelerator formatting.
   */
  static final boolean pc = Desktop.getOSID()==0 ||
  			    Desktop.getOSID()==1;
  static final boolean mac = Desktop.getOSID()==3;
  static final boolean solaris = Desktop.getOSID()==2;

  static final Font menuFont = pc ? new Font("Dialog", Font.PLAIN, 10) :
				    new Font("Dialog", Font.PLAIN, 14);
  static final FontMetrics fm =
    Toolkit.getDefaultToolkit().getFontMetrics(menuFont);

  /**
   * Create an empty AppMenuBar
   *
   */
  public AppMenuBar() {
    hash = new Hashtable();
  }

  /**
   * Convenience routine:  Add menus based on a standard property in a
   * standard format to this AppMenuBar
   * @param propname the standard property name
   */
  public AppMenuBar(String propname) {
    this(null, propname);
  }

  /**
   * The property value is a comma-separated list of menu property names, each read from the same
   * source (pr, or system properties when pr is null).
   */
  public AppMenuBar(Properties pr, String propname) {
    hash = new Hashtable();
    StringTokenizer t = new StringTokenizer(
        pr!=null?pr.getProperty(propname):System.getProperty(propname),
        ",");
    while (t.hasMoreTokens()) {
      add(pr, t.nextToken());
    }
  }

  /**
   * Convenience routine:  Add menu to this AppMenuBar from a standard
   * property name
   * @param propname propertyname of standard format
   */
  public void add(String propname) {
    add((Properties)null, propname);
  }

  public void add(Properties pr, String propname) {
    add(pr, propname, pr!=null?pr.getProperty(propname):System.getProperty(propname));
  }

  /**
   * Add menu to this AppMenuBar (usually invoked by an appropriate
   * constructor, rather than by the user)
   * Create a "menu" with associated "items"
   *
   * @param line must be of the form:
   * menutitle|item1;itemcmd1;key1|item2;itemcmd2;key2|...
   * <BR> Note:  menutitle appears in the MenuBar; item names in the menu.
   * @param menuname internal name for this menu
   * @see #setLabel
   * @see #get
   */
  public void add(String menuname, String line) {
    add((Properties)null, menuname, line);
  }

  public void add(Properties pr, String menuname, String line) {
    add(AppMenu.create(pr, fm, hash, menuname, line));
  }

 
  /**
   * Find an AppMenuItem in this AppMenuBar
   * @param name the name of the item to find
   * @return AppMenuItem of name if found; null otherwise
   */
  public MenuItem get(String name) {
    // One table holds menu names, arm names and accelerator strings, so a key string can shadow an
    // item name.
    return (MenuItem)hash.get(name);
  }

  /**
   * Enable or disable an AppMenuItem in this AppMenuBar
   * @param name the name of the item to modify
   * @param enable true if it is to be enabled; false otherwise
   */
  public void enable(String name, boolean enable) {
    MenuItem item = get(name);
    if (item != null) {
      // Only calls enable when the state would actually change.
      if (item.isEnabled()!=enable)
	item.enable(enable);
    }
    else
      System.err.println("menu item not found: "+name);
  }

  /**
   * Set the state of an AppMenuItem in this AppMenuBar (any AppMenuItem
   * can be used, but meaningful setState operations apply only to
   * CheckboxMenuItems)
   * @param name name of the item to modify
   * @param b true if it is to be set; false if it is to be cleared
   */
  public void setState(String name, boolean b) {
    MenuItem item = get(name);
    // A missing item or a non-checkbox item is both reported as "not found".
    if (item instanceof CheckboxMenuItem) {
      CheckboxMenuItem box = (CheckboxMenuItem)item;
      if (box.getState()!=b)
	box.setState(b);
    }
    else
      System.err.println("menu item not found: "+name);
  }

  /**
   * Set the label for an AppMenuItem in this AppMenuBar
   * @param name name for the item to modify
   * @param label text for the new label
   */
  public void setLabel(String name, String label) {
    setLabel(name, label, null);
  }

  /**
   * Set the label for an AppMenuItem in this AppMenuBar and
   * specify a key accelerator, if applicable
   * @param name name for the item to modify
   * @param label text for the new label
   * @param key keyboard accelerator for the label (if applicable)
   */
  public void setLabel(String name, String label, String key) {
    // Only a warning; the label is still changed.
    if (pc)
      System.err.println("setLabel doesn't work on the PC: "+name+";"+label+";"+key);
    MenuItem item = (MenuItem)hash.get(name);
    if (item != null) {
      // A menu of the bar itself takes the label as it is.
      if (item.getParent() instanceof AppMenu)
	((AppMenu)item.getParent()).formatLabel(fm, item, label, key);
      else
	item.setLabel(label);

      // keep track of keyboard accelerators, if changed
      if (item instanceof AppMenuItem) {
	// The old accelerator is unmapped first so it no longer fires this item.
	AppMenuItem mi = (AppMenuItem)item;
	if (mi.key != null)
	  hash.remove(mi.key);
	mi.key = key;
	if (key != null)
	  hash.put(key, mi);
      }
      else if (item instanceof AppCheckboxMenuItem) {
	AppCheckboxMenuItem mi = (AppCheckboxMenuItem)item;
	if (mi.key != null)
	  hash.remove(mi.key);
	mi.key = key;
	if (key != null)
	  hash.put(key, mi);
      }
    }
    else
      System.err.println("menu item not found: "+name);
  }

  /**
   * A static method that may be invoked to remove mnemonic
   * characters on specified platforms (if applicable).
   * @param label label info to be formatted
   * @return the label formatted for the specified platform
   */
  public static String formatLabel(String label) {
    // Outside Windows every '&' is removed, e.g. "&File" becomes "File" and "A&&B" becomes "AB".
    // On Windows the label is returned unchanged.
    String l = label;
    if (!Desktop.getOSString().equalsIgnoreCase("Windows")) {
      StringBuffer nl = new StringBuffer();

      int n = l.indexOf("&");
      while (n>=0) {
        nl.setLength(0);
        nl.append(l.substring(0, n));
        if (n+1 < l.length())
	  nl.append(l.substring(n+1, l.length()));
        l = nl.toString();
        n = l.indexOf("&");
      }
      return l;
    }
    return l;
  }

  /**
   * Call this method in response to events so that AppMenu can
   * work as desired. Key events matching an accelerator and action
   * events from menu items are turned into a MENU_EVENT whose arg
   * field (Event.arg) holds the command of the menu item.
   * @param e the event to be responded to
   */
  public void menuEvent(Event e) {
    switch (e.id) {
    case Event.KEY_ACTION:
    case Event.KEY_PRESS:

      // keyboard accelerators
      String armname = null;

	  if (e.metaDown() || e.controlDown()) {
        // A control-modified letter may arrive as its control code 1–26 or as the letter itself.
        // Both map to "Ctrl+X", e.g. code 19 becomes "Ctrl+S".
        if (e.key<=26)
	  armname = "Ctrl+"+(char)('A'+e.key-1);
	else if (e.key>='a' && e.key<='z')
	  armname = "Ctrl+"+(char)(e.key-32);
	else if (e.key>='A' && e.key<='Z')
	  armname = "Ctrl+"+(char)(e.key);
      }
      else
        switch (e.key) {
        case Event.END:
	  armname = "End";
	  break;
        case Event.PGDN:
	  armname = "PgDn";
	  break;
        case Event.DOWN:
	  armname = "Down";
	  break;
        case Event.HOME:
	  armname = "Home";
	  break;
        case Event.PGUP:
	  armname = "PgUp";
	  break;
        case Event.LEFT:
	  armname = "Left";
	  break;
        case Event.RIGHT:
	  armname = "Right";
	  break;
        case Event.UP:
	  armname = "Up";
	  break;
        // Backspace and delete share the "Del" accelerator.
        case Event.BACK_SPACE: // backspace
        case Event.DELETE: // delete
	  armname = "Del";
	  break;
        case Event.ESCAPE:
	  armname = "Esc";
        }

      if (armname != null) {
        MenuItem item = (MenuItem)hash.get(armname);
	// For a disabled or unmapped key the event is left untouched.
	if (item!=null && item.isEnabled()) {
          e.target = item;
          if (item instanceof AppMenuItem) {
            e.id = MENU_EVENT;
            e.arg = ((AppMenuItem)item).cmd;
          }
          else if (item instanceof AppCheckboxMenuItem) {
            e.id = MENU_EVENT;
            e.arg = ((AppCheckboxMenuItem)item).cmd;
          }
        }
      }
      break;

    // Direct menu selections get the same MENU_EVENT rewrite as accelerators.
    case Event.ACTION_EVENT:
      if (e.target instanceof AppMenuItem) {
        e.id = MENU_EVENT;
        e.arg = ((AppMenuItem)e.target).cmd;
      }
      else if (e.target instanceof AppCheckboxMenuItem) {
        e.id = MENU_EVENT;
        e.arg = ((AppCheckboxMenuItem)e.target).cmd;
      }
    }
  }

}
