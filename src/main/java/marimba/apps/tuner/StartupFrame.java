/*
 * Shows a startup splash window that plays a presentation loaded from a file. The window is sized
 * to the presentation plus insets and placed horizontally centred, one third of the way down the
 * screen. setMessage writes to the presentation's "message" text widget, or to the console if it
 * has none. done hides and disposes the window.
 */
package marimba.apps.tuner;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.Window;

import marimba.castanet.client.CastanetConstants;
import marimba.gui.PlayerPanel;
import marimba.gui.Presentation;
import marimba.gui.TextWidget;

class StartupFrame extends Window
  implements CastanetConstants
{
    PlayerPanel panel;
    Presentation presentation;

    StartupFrame(String filename) {
        // A Window needs an owner Frame, so a new hidden Frame is supplied.
        super(new Frame());

        panel = new PlayerPanel();

        add("Center", panel);

        presentation = Presentation.getPresentation(filename);
        panel.setPresentation(presentation);

        Toolkit toolkit = getToolkit();
        Dimension screen = toolkit.getScreenSize();
        Insets ins = insets();

        // With a 300×200 presentation, zero insets and a 1024×768 screen, the window goes to
        // ((1024−300)/2, (768−200)/3) = (362, 189).
        int width = presentation.width + ins.left + ins.right;
        int height = presentation.height + ins.top + ins.bottom;

        resize(width, height);

        panel.start();

        move((screen.width - width) / 2, (screen.height - height) / 3);

        show();

        move((screen.width - width) / 2, (screen.height - height) / 3);
    }

    /**
     * Holds the time the window was created.
     */
    long tm = System.currentTimeMillis();

    void setMessage(String message) {
        TextWidget w = (TextWidget) presentation.getWidget("message");

        if (w != null)
            w.setText(message);
        else
            System.out.println("MESSAGE: " + message);
    }

    void done() {
        hide();
        dispose();
    }
}
