package marimba.desktop;

import java.awt.CheckboxMenuItem;

/**
 * Like a CheckboxMenuItem, but also supports the arming and
 * disabling hacks in AppMenuBar.
 *
 * @see		AppMenuBar
 */
public class AppCheckboxMenuItem extends CheckboxMenuItem {

  String label;
  String name;
  String cmd;
  String key;

  /**
   * The superclass gets the raw label, while the stored label has '&' removed outside Windows.
   * Only the stored label is used later when accelerators are formatted.
   */
  public AppCheckboxMenuItem(String label, String name, 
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
