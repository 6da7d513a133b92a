/*
 * Shows a console window that collects program output. The constructor loads the presentation,
 * restores saved bounds from the marimba.console.bounds user property, clears the console text box
 * and wraps it in an auto-flushing print stream. Showing the frame hands that stream to the
 * desktop's redirectOutput, and hiding it passes null instead.
 */
package marimba.apps.tuner;

import java.awt.Color;
import java.awt.Font;
import java.io.PrintStream;
import java.util.Date;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

import marimba.desktop.Desktop;
import marimba.gui.PlayerFrame;
import marimba.gui.RichTextBoxWidget;
import marimba.gui.TextOutputStream;
import marimba.io.FastOutputStream;

class ConsoleFrame extends PlayerFrame {

    TunerFrame tuner;
    PrintStream out;

    ConsoleFrame(TunerFrame tuner, String pres) {
        this.tuner = tuner;

        // Setup frame presentation
        util.setPresentation(pres);

        // Setup frame bounds
        String bounds = tuner.userProps.getProperty("marimba.console.bounds");
        if (bounds != null) {
            // The value is read as x,y,width,height, so "10,20,400,300" gives
            // reshape(10,20,400,300); fewer than four tokens or a non-number prints the stack
            // trace and keeps the default bounds, and extra tokens are ignored.
            try {
                StringTokenizer st = new StringTokenizer(bounds, ",");
                int x = Integer.parseInt(st.nextToken());
                int y = Integer.parseInt(st.nextToken());
                int w = Integer.parseInt(st.nextToken());
                int h = Integer.parseInt(st.nextToken());
                reshape(x, y, w, h);
            } catch(NoSuchElementException e) {
                e.printStackTrace();
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }

        // Redirect output
        RichTextBoxWidget log =
            (RichTextBoxWidget)util.getWidget("console");
        log.setText("");
        String msg = "Console started: " + new Date() + "\n";
        log.appendStyle(msg, Font.BOLD, Color.red);
        // Auto-flush is on, so each println is pushed through to the text box without waiting for
        // a later write.
        out = new PrintStream(new FastOutputStream(new TextOutputStream(log)), true);
    }

    public void show() {
        Desktop.getDesktop().redirectOutput(out);
	super.show();
    }

    public void hide() {
        super.hide();
        Desktop.getDesktop().redirectOutput(null);
    }

}
