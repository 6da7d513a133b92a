package marimba.gui;

import java.awt.Event;

import org.junit.Test;
import static org.junit.Assert.*;

/**
 * The README example, a PlayerFrame showing hello.gui, driven by name through PlayerUtil.
 */
public class PlayerFrameTest {
    /** A click on the middle of w, through the panel as the AWT delivers it. */
    static void click(PlayerPanel player, Widget w) {
        int x = w.width / 2, y = w.height / 2;
        x += w.x;
        y += w.y;
        for (Widget p = w.parent ; p != null ; p = p.parent) {
            x += p.x + p.tx;
            y += p.y + p.ty;
        }
        post(player, Event.MOUSE_DOWN, x, y, 0);
        post(player, Event.MOUSE_UP, x, y, 0);
    }

    static void key(PlayerPanel player, int id, int key, int mods) {
        post(player, id, 0, 0, key);
    }

    /** An event as the AWT hands it to the panel, holding the tree's lock as other threads do. */
    static void post(PlayerPanel player, int id, int x, int y, int key) {
        synchronized (player.getBackingStore()) {
            player.postEvent(new Event(player, 0, id, x, y, key, 0));
        }
    }

    @Test
    public void exampleShowsItsPresentationAndAnswersByName() throws Exception {
        // the example's class, in the unnamed package
        PlayerFrame f = (PlayerFrame)Class.forName("Hello").getDeclaredConstructor().newInstance();
        try {
            f.util.setPresentation("examples/hello/hello.gui");
            f.pack();
            f.show();
            assertEquals("Hello", f.getTitle());
            assertEquals(320, f.player.preferredSize().width);

            // typed into the focused text box, then the button clicked
            click(f.player, f.util.getWidget("name"));
            key(f.player, Event.KEY_ACTION, Event.END, 0);
            key(f.player, Event.KEY_PRESS, '!', 0);
            click(f.player, f.util.getWidget("ok"));
            assertEquals("Hello, World!", f.util.getText("message"));

            // the check box by name, the button from the keyboard: tab to it, then space
            synchronized (f.player.getBackingStore()) {
                f.util.setBoolean("loud", true);
                f.util.setText("name", "you");
                f.util.getWidget("name").requestFocus();
                // a name that no widget has changes nothing
                f.util.appendText("nosuch", "!");
            }
            key(f.player, Event.KEY_PRESS, '\t', 0);
            assertTrue(f.util.getWidget("ok").hasFocus());
            key(f.player, Event.KEY_PRESS, ' ', 0);
            key(f.player, Event.KEY_RELEASE, ' ', 0);
            assertEquals("HELLO, YOU!", f.util.getText("message"));
        } finally {
            f.dispose();
        }
    }
}
