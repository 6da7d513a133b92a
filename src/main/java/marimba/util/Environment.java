package marimba.util;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.net.URL;

import marimba.desktop.Desktop;

/**
 * The program's surroundings: the clipboard and the browser.
 */
public class Environment {
    /**
     * The text on the clipboard, or null.
     */
    public static Object getClipboard() {
        try {
            Clipboard clip = Toolkit.getDefaultToolkit().getSystemClipboard();
            return clip.getData(DataFlavor.stringFlavor);
        } catch (Exception e) {
            return null;
        }
    }

    public static void setClipboard(String text) {
        StringSelection sel = new StringSelection(text);
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(sel, sel);
    }

    /**
     * Shows a URL in the browser; false if that fails.
     */
    public static boolean showURL(String url) {
        return Desktop.getDesktop().showURL(url);
    }

    public static boolean showURL(URL url) {
        return showURL(url.toString());
    }
}
