package marimba.gui;

import java.awt.Font;

/**
 * Widgets hosting an AWT component share the font of their edit-mode message.
 */
public class ComponentWidget {
    public static Font msgFont = new Font("Dialog", Font.ITALIC, 12);
}
