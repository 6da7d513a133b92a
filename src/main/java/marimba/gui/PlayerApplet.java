package marimba.gui;

import java.applet.Applet;
import java.awt.BorderLayout;
import java.net.MalformedURLException;
import java.net.URL;

import marimba.util.ThreadUtil;

/**
 * The PlayerApplet class provides a very simple Applet wrapper for the
 * player.
 *
 * Usage is simple.  The following HTML fragment instantiates the
 * applet with the example.html presentation.
 *
 * <pre>
 * &lt;Applet code="marimba.gui.PlayerApplet" width=20 height=20&gt;
 * &lt;param name="presentation" value="example.html"&gt;
 * &lt;/Applet&gt;
 * </pre>
 */

public
class PlayerApplet extends Applet {
    /**
     * The player panel.
     **/
    public PlayerPanel player;

    public void init() {
        // Set first, before the presentation or the player is created.
        ThreadUtil.systemGroup = Thread.currentThread().getThreadGroup();
        // Get the presentation.
        String ps = null;

        try {
            ps = getParameter("presentation");

            // Without the parameter no player is made, and start, stop and destroy then do
            // nothing.
            if (ps == null) {
                System.out.println("No Presentation specified");
                return;
            }

            System.out.println("Loading: " + ps);

            // Create a player.
            Presentation p = Presentation.getPresentation(new URL(getDocumentBase(), ps));

            // The layout is set before the player is added with the "Center" constraint.
            setLayout(new BorderLayout());

            player = new PlayerPanel(this);

            add("Center", player);

            player.setPresentation(p);
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return;
        }
    }

    /**
     * Called to return the player panel that we created.
     **/
    public PlayerPanel getPlayerPanel() {
        return player;
    }

    public void start() {
        if (player != null) {
            player.start();
        }
    }

    public void stop() {
        if (player != null) {
            player.stop();
        }
    }

    public void destroy() {
        if (player != null) {
            player.destroy();
        }
    }
}
