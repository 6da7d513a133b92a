package marimba.desktop;

import java.awt.MenuItem;

/**
 * Like a MenuItem, but also supports the arming and
 * disabling hacks in AppMenuBar.
 *
 * @see		AppMenuBar
 */
public class AppMenuItem extends MenuItem {

  public String label;
  public String name;
  public String cmd;
  public String key;

  /**
   * The superclass gets the raw label, while the stored label has '&' removed outside Windows.
   * Only the stored label is used when accelerators are formatted.
   */
  public AppMenuItem(String label, String name, 
		     String cmd, String key) {
    super(label);
    if (AppMenuBar.pc) 
      setFont(AppMenuBar.menuFont);
    this.label = AppMenuBar.formatLabel(label);
    this.name = name;
    this.cmd = cmd;
    this.key = key;
  }
}
