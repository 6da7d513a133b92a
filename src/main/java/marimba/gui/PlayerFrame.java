package marimba.gui;

import java.awt.Event;
import java.awt.Frame;

/**
 * A Frame showing a presentation in a PlayerPanel, with a PlayerUtil to drive it. Widget events
 * that no widget handles reach handleEvent here (and in subclasses) by the 1.0 event path.
 */
public class PlayerFrame extends Frame {
    public PlayerPanel player;
    public PlayerUtil util;

    public PlayerFrame() {
        this(null, true);
    }

    /**
     * A frame whose subclass makes the player itself. No menu bar is made.
     */
    public PlayerFrame(boolean menubar) {
    }

    public PlayerFrame(Object drawmethod, boolean menubar) {
        this(menubar);
        add("Center", player = createPlayerPanel(drawmethod));
        util = new PlayerUtil(player);
    }

    protected PlayerPanel createPlayerPanel(Object drawmethod) {
        return new PlayerPanel(drawmethod);
    }

    public void show() {
        super.show();
        if (player != null) {
            player.start();
            player.requestFocus();
            player.firstFocus();
        }
    }

    public void hide() {
        if (player != null) {
            player.stop();
        }
        super.hide();
    }

    /**
     * Closing the window hides and disposes it; iconifying stops the player.
     */
    public boolean handleEvent(Event evt) {
        if (evt.target == this) {
            switch (evt.id) {
              case Event.WINDOW_DESTROY:
                hide();
                dispose();
                if (player != null) {
                    player.destroy();
                }
                return true;
              case Event.WINDOW_ICONIFY:
                if (player != null) {
                    player.stop();
                }
                break;
              case Event.WINDOW_DEICONIFY:
                if (player != null) {
                    player.start();
                }
                break;
            }
        }
        return super.handleEvent(evt);
    }
}
