package marimba.gui;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Frame;
import java.net.URL;

/**
 * A PlayerDialog uses a PlayerPanel in a Dialog by itself.
 */
public
class PlayerDialog extends Dialog implements WidgetConstants {
    /**
     * Cleared at the end of each constructor. On the JDK10 path, show sets it when the peer is
     * shown, and hide checks it.
     */
    private boolean isVisibleNow = true;

    /**
     * The player shown in this dialog.
     **/
    public PlayerPanel player;

    /**
     * The utility class
     **/
    public PlayerUtil util;

    /**
     * Constructor.
     **/
    public PlayerDialog(Frame parent) {
        this(parent, true);
    }

    public PlayerDialog(Frame parent, boolean modal) {
        this(parent, (Object) null, (URL) null, modal);
    }

    public PlayerDialog(Frame parent, URL presentation) {
        this(parent, presentation, true);
    }

    public PlayerDialog(Frame parent, URL presentation, boolean modal) {
        this(parent, null, presentation, modal);
    }

    public PlayerDialog(Frame parent, Object drawmethod, URL presentation) {
        this(parent, drawmethod, presentation, true);
    }

    public PlayerDialog(Frame parent, Object drawmethod, URL presentation,
                        boolean modal) {
        super(parent, modal);
        // createPlayerPanel runs inside the constructor, before subclass field initializers, so an
        // override cannot rely on its own fields.
        add("Center", player = createPlayerPanel(drawmethod));
        util = new PlayerUtil(player);
        // Without a URL, no presentation is set here.
        if (presentation != null) {
            util.setPresentation(presentation);
        }

        // Not shown yet.
        isVisibleNow = false;
    }

    public PlayerDialog(Frame parent, Object drawmethod, Presentation p) {
        this(parent, drawmethod, p, true);
    }

    public PlayerDialog(Frame parent, Object drawmethod, Presentation p,
                        boolean modal) {
        super(parent, modal);
        add("Center", player = createPlayerPanel(drawmethod));
        player.setPresentation(p);
        util = new PlayerUtil(player);

        // Not shown yet.
        isVisibleNow = false;
    }

    /**
     * Gets the player utilities
     **/
    public PlayerUtil getPlayerUtil() {
        return util;
    }

    /**
     * Return the PlayerPanel.
     *
     * @return the PlayerPanel
     **/
    public PlayerPanel getPlayerPanel() {
        return player;
    }

    /**
     * Create the player panel.  Subclasses can override this to
     * create their own extended player panels.
     *
     * @param drawobj the draw method object
     **/
    protected PlayerPanel createPlayerPanel(Object drawobj) {
        return new PlayerPanel(drawobj);
    }

    public void show() {
        if (!isVisible() && PC) {
            // On PC, the dialog is centered on screen before it is shown. dialogSize holds this
            // dialog's own size.
            Dimension dialogSize = size();
            Dimension screenSize = getToolkit().getScreenSize();
            move((screenSize.width - dialogSize.width) / 2,
                 (screenSize.height - dialogSize.height) / 2);
        }

        // On JDK10 outside the Mac, the parent and dialog peers are created and the peer is shown
        // directly instead of calling super.show().
        if (JDK10 && !MAC) {
            synchronized (this) {
                if (getParent() != null && !getParent().isDisplayable()) {
                    getParent().addNotify();
                }
                if (!isDisplayable()) {
                    addNotify();
                }

                validate();
            }

            // An already visible dialog is only raised, yet the focus event, start and firstFocus
            // below still run.
            if (isVisible()) {
                toFront();
            } else {
                synchronized (this) {
                    isVisibleNow = true;
                }

                super.show();
            }
        } else {
            super.show();
        }

        // Send the focus event, start the player and focus the first widget.
        player.postEvent(new Event(player, Event.GOT_FOCUS, null));
        player.start();
        player.firstFocus();
    }

    public void hide() {
        // The player is stopped before hiding, on every path.
        player.stop();
        if (JDK10 && !MAC) {
            // Only hide the peer if the window is shown and still
            // has a peer instance (e.g., not after dispose).
            if (isVisibleNow && isDisplayable()) {
                super.hide();
                if (getParent() != null) {
                    getParent().invalidate();
                }
            }
        } else {
            super.hide();
        }

        // On PC, focus goes back to the parent.
        if (PC) {
            Component parent = getParent();

            if (parent != null) {
                parent.requestFocus();
            }
        }
    }

    public void dispose() {
        // On JDK10 the dialog is hidden and its peer removed before the player is destroyed;
        // otherwise the player is destroyed first. In both cases hide stops the player again.
        super.dispose();
        if (!JDK10) {
            player.destroy();
            hide();
        } else {
            hide();
            removeNotify();

            player.destroy();
        }
    }

    public void close() {
        // dispose calls hide again, so the player is stopped twice.
        hide();
        dispose();

        if (!PC) {
            // Collect garbage and pause briefly.
            try {
                System.gc();
                Thread.currentThread().sleep(200);
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * Forwards widget events to the parent and handles closing
     * and iconifying.
     **/
    public boolean handleEvent(Event evt) {
        // Events aimed at a Widget go to the parent and are never handled here.
        if (evt.target instanceof Widget) {
            return getParent().handleEvent(evt);
        }

        switch (evt.id) {
            case Event.WINDOW_DESTROY: {
                // Closing the window becomes an action event from the "dialog-cancel" widget, sent
                // to the parent. Without that widget, default handling applies.
                Widget w = util.getWidget("dialog-cancel", false);
                if (w != null) {
                    evt.id = Event.ACTION_EVENT;
                    evt.target = w;
                    return getParent().handleEvent(evt);
                }
                break;
            }
            case Event.WINDOW_ICONIFY: {
                // Iconifying stops the player and deiconifying restarts it. Both events still
                // reach super.handleEvent.
                player.stop();
                break;
            }
            case Event.WINDOW_DEICONIFY: {
                player.start();
                break;
            }
        }
        return super.handleEvent(evt);
    }
}
