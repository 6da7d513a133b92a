/*
 * Displays dialup progress and lets the user cancel or retry. The watcher methods start,
 * statusChange, done and error update the status text; error blocks its caller for up to six
 * seconds waiting for a button, and handleEvent answers it through setRetry. Both error and
 * setRetry synchronize on the frame, so retryValue is written and read under the same lock.
 */
package marimba.apps.tuner;

import java.awt.Dimension;
import java.awt.Event;
import java.io.File;

import marimba.desktop.Desktop;
import marimba.desktop.DialupWatcher;
import marimba.gui.PlayerFrame;
import marimba.gui.Widget;

/*
 * Defines the dialup status frame.
 */
class DialupFrame extends PlayerFrame implements DialupWatcher {

    /**
     * The answer handed back by error; it stays false unless the retry button is pressed during
     * the wait.
     */
    boolean retryValue = false;
    String user;

    /**
     * Turns a slash-separated relative name into a platform path under dir, so
     * "lib/tuner/dialup.gui" under root becomes root\lib\tuner\dialup.gui on Windows.
     */
    String file(File dir, String name) {
        return new File(dir, name.replace('/', File.separatorChar)).getPath();
    }

    public DialupFrame(File root) {
        super();
        String pres = file(root, "lib/tuner/dialup.gui");
        util.setPresentation(pres);
        reset();
    }

    /**
     * Retry stays disabled until error enables it, so the button is only live while an error is
     * waiting for an answer.
     */
    public void reset() {
        util.getWidget("retry-dialup").disable();
        util.setText("dialup-info-text", "");
        util.setText("dialup-status-text", "");
    }

    public void start(String server) {
        reset();
        user = Desktop.getDesktop().getDialupUser(server);
        util.setText("dialup-info-text", "dialup server: " + server + "\n" + "user: " + user);

        // Center the frame
        Dimension s = getToolkit().getScreenSize();
        Dimension o = size();
        // On a 1024x768 screen a 300x200 frame moves to (362, 284).
        move((s.width-o.width)/2, (s.height-o.height)/2);

        show();
    }

    public void done() {
        try { Thread.sleep(1000); } catch (InterruptedException e) {}
        hide();
    }

    public synchronized boolean error() {
        util.setText("dialup-status-text", "dialup error");
        util.getWidget("retry-dialup").enable();
        // Cleared first so a true left over from an earlier round is not returned again.
        retryValue = false;
        // The wait releases the lock so setRetry can run on the event thread; with no button press
        // within six seconds the result is false.
        try { wait(6000); } catch (InterruptedException e) {}
        hide();
        return retryValue;
    }

    public void statusChange(int status) {
        String msg = null;
        // Codes without a message, such as 5 or 6, leave the status text unchanged.
        switch (status) {
        case 1: msg = "Connecting..."; break;
        case 2: msg = "Logging in..."; break;
        case 3: msg = "Login succesful"; break;
        case 4: msg = "Waiting..."; break;
        case 7: msg = "Login failed."; break;
        }
        if (msg != null)
            util.setText("dialup-status-text", msg);
    }

    private synchronized void setRetry(boolean value) {
        retryValue = value;
        // Wakes the error call that is waiting, if any.
        notify();
    }

    public boolean handleEvent(Event evt) {
        switch (evt.id) {
        case Event.ACTION_EVENT:
            if (evt.target instanceof Widget) {
                Widget w = (Widget)evt.target;
                String name = w.getName();
                if ("cancel-dialup".equals(name)) {
                    Desktop.getDesktop().abortDialup();
                    setRetry(false);
                    hide();
                    return true;
                } else if ("retry-dialup".equals(name)) {
                    setRetry(true);
                    return true;
                }
            }
            break;
        }
        return super.handleEvent(evt);
    }

}
