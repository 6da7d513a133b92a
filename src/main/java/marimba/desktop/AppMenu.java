package marimba.desktop;

import java.awt.FontMetrics;
import java.awt.Menu;
import java.awt.MenuItem;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * Like a Menu, but also supports formatting menu items with
 * keyboard accelerators.
 *
 * @see		AppMenuBar
 */
public class AppMenu extends Menu {

  String label;		// application label
  String name;		// application name
  int width;

  AppMenu(String label, String name) {
    super(label);
    if (AppMenuBar.pc)
      setFont(AppMenuBar.menuFont);
    this.label = label;
    this.name = name;
  }

  /**
   * On the Mac the character after '+' is appended, e.g. "Save" with "Ctrl+S" becomes "Save/S". On
   * PC or Solaris the key is padded to the menu width. Elsewhere the key is not shown.
   */
  void formatLabel(FontMetrics fm, MenuItem item, String label, String key) {
    if (key != null) {
      StringBuffer sb = new StringBuffer();
      sb.append(label);
      if (AppMenuBar.mac) {
	int pos = key.indexOf("+");
	if (pos != -1) {
          sb.append('/');
          sb.append(key.charAt(pos+1));
	}
      }
      else if (AppMenuBar.pc || AppMenuBar.solaris) {
        int labelwidth = fm.stringWidth(label)+fm.stringWidth(key);
	int spacewidth = fm.stringWidth(" ");
	// Padding counts whole spaces, e.g. width 120, text 70 and space 4 give 12 spaces. If the text
	// is wider than the menu, no padding is added.
	int diff = (width-labelwidth)/spacewidth;
	while (diff-- > 0)
	  sb.append(" ");
	sb.append(key);
      }
      label = sb.toString();	// add key accelerator info to label
    }
    item.setLabel(label);
  }

  /**
   * The line has the form title|label;cmd;key|..., registered under name. Items go into hash under
   * their arm name and key; a later duplicate replaces an earlier entry.
   */
  static AppMenu create(Properties pr, FontMetrics fm, Hashtable hash,
			String name, String line) {
    StringTokenizer st = new StringTokenizer(line, "|");
    String menulabel = st.nextToken().trim();
    AppMenu menu = new AppMenu(menulabel, name);
    hash.put(name, menu);

    int max1 = 0;
    int max2 = 0;

    while (st.hasMoreTokens()) {
      String line2 = st.nextToken();
      StringTokenizer st2 = new StringTokenizer(line2, ";");
      String itemlabel = st2.nextToken().trim();
      if (itemlabel.equals("-")) // any menu item '-' is a separator
	menu.add(new MenuItem("-"));
      else if (st2.hasMoreTokens()) {
	// rest of line contains the command (or a submenu reference)
        // and an optional key accelerator
        String cmd = st2.nextToken().trim();
        String armname = cmd;
        String key = st2.hasMoreTokens() ? st2.nextToken().trim() : null;
	// arm name is either command until first whitespace
        // or whole string, if no whitespace found
	int pos = cmd.indexOf(' ');
	if (pos >= 0)
	  armname = cmd.substring(0, pos);
        boolean disabled = false;
	// A leading '*' marks the item disabled and is stripped before the label is measured.
	if (itemlabel.startsWith("*")) {
	  disabled = true;
          itemlabel = itemlabel.substring(1);
        }
	MenuItem item;
	// An arm name ending in '?' makes a checkbox item. A leading '@' names a property holding a
	// nested menu line, which is built recursively.
	if (armname.endsWith("?"))
	  item = new AppCheckboxMenuItem(itemlabel, armname, cmd, key);
        else if (armname.startsWith("@")) { // this is a submenu title
	  armname = armname.substring(1);
          String ln = pr!=null ? pr.getProperty(armname) : System.getProperty(armname);
          item = create(pr, fm, hash, armname, ln);
        }
	else
	  item = new AppMenuItem(itemlabel, armname, cmd, key);
        if (disabled)
          item.disable();
	menu.add(item);
        hash.put(armname, item);
	if (key != null)
	  hash.put(key, item);
        // remember max widths
	int w1 = fm.stringWidth(itemlabel);
	if (w1 > max1)
	  max1 = w1;
	if (key != null) {
	  int w2 = fm.stringWidth(key);
	  if (w2 > max2)
	    max2 = w2;
	}        
      }
      else
	System.err.println("menu cmd missing: menu="+name+",item="+itemlabel);
    }

    // Five spaces separate the widest label from the widest key.
    menu.width = max1+fm.stringWidth("     ")+max2;

    // format menu label
    int nb = menu.countItems();
    // Labels are formatted only after every item has been measured, since padding depends on the
    // final width. Submenus and separators are left as they are.
    while (nb-- > 0) {
      MenuItem item = menu.getItem(nb);
      if (item instanceof AppMenuItem) {
        menu.formatLabel(fm, item, ((AppMenuItem)item).label, 
			 ((AppMenuItem)item).key);
      }
      else if (item instanceof AppCheckboxMenuItem) {
        menu.formatLabel(fm, item, ((AppCheckboxMenuItem)item).label, 
			 ((AppCheckboxMenuItem)item).key);
      }
    }

    return menu;
  }
}
