package marimba.channel;

import java.awt.Container;
import java.awt.Event;
import java.net.MalformedURLException;
import java.net.URL;

import marimba.gui.PlayerFrame;
import marimba.gui.PlayerUtil;

/**
 * Provides a generic "player frame" implementation for running the Channel
 * OM Application on the desktop.
 *
 */
public class ApplicationPlayerFrame extends PlayerFrame implements Application {
    protected ApplicationContext context;

    public ApplicationPlayerFrame() {
        // don't use menubar
        super(false);
    }

    public void setContext(ApplicationContext context) {
        // retain context
        this.context = context;

        // create player and util
        add("Center", player = createPlayerPanel(context));
        // The helper wraps the panel just added, so the initial presentation below is loaded into
        // that panel.
        util = new PlayerUtil(player);

        // set initial presentation from "presentation" parameter
        String initPres = context.getParameter("presentation");
        if (initPres != null) {
            try {
                // A relative value is resolved against the context base. A malformed value is only
                // printed, and the frame then opens with no initial presentation.
                util.setPresentation(new URL(context.getBase(), initPres));
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Get the application context.
     * @see ApplicationContext
     */
    public ApplicationContext getContext() {
        return context;
    }

    /**
     * Show this frame.
     */
    public void start() {
        show();
    }

    /**
     * Hide this frame.
     */
    public void stop() {
        hide();
        // Hiding alone would keep the window's native resources; dispose releases them.
        dispose();
    }

    /**
     * Check the "update.action" parameter to determine what to do when
     * new data is available.  Allowed values for this parameter are:
     * <ul>
     * <li>"install" - the installData() method is called from
     * notifyAvailable()</li>
     * <li>"restart" - the ApplicationContext.restart() method is called from
     * notifyAvailable()</li>
     * </ul>
     */
    public void notifyAvailable(String version) {
        // The parameter is read again on every event. If it is absent or has any other value, the
        // event is ignored.
        if ("restart".equals(context.getParameter("update.action"))) {
            context.restart();
        } else if ("install".equals(context.getParameter("update.action"))) {
            context.installData("");
        }
    }

    /** Called when an install event arrives. */
    public void notifyInstall(String version) {
    }

    /**
     * The notifyNoDataAvailable tells the desktop application that the data
     * is currently not available.
     * @param notify The flag carried by the no-data event.
     */
    public void notifyNoDataAvailable(boolean notify) {
    }

    /**
     * Provides default handling for the window destroy event and the
     * update available, install and no-data events.
     * @param e The event.
     */
    public boolean handleEvent(Event e) {
        switch (e.id) {
        // The argument is a version String for the available and install events and a Boolean for
        // the no-data event. Any other argument type throws ClassCastException.
        case 3285288: // update available
            notifyAvailable((String) e.arg);
            return true;
        case 3285289: // install
            notifyInstall((String) e.arg);
            return true;
        case 3285291: // no data available
            notifyNoDataAvailable(((Boolean) e.arg).booleanValue());
            return true;
        case Event.WINDOW_DESTROY:
            // Closing the window goes through the context rather than calling stop() on this frame
            // directly.
            context.stop();
            return true;
        }
        return super.handleEvent(e);
    }
}
