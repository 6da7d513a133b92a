/*
 * Shows a modal warning with two centered lines of text and an Ok button. Each constructor builds
 * the layout, packs it, centers the dialog and shows it. One constructor centers on the screen
 * under a new hidden Frame that it owns; the other centers on a given parent frame. handleEvent
 * closes the dialog on window close or Ok.
 */
package marimba.castanet.tools;

import java.awt.Button;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Frame;
import java.awt.Label;
import java.awt.Panel;
import java.awt.Rectangle;

public final 
class WarningDialog extends Dialog {
    
    /**
     * Set only by the constructor that creates its own Frame, so that Frame is disposed along with
     * the dialog.
     */
    boolean orphan;
    Button ok;

    /**
     * Creates a simple two line warning dialog with an Ok button.
     */
    public
    WarningDialog(String line1, String line2) {
        super(new Frame(), true);
        orphan = true;
        setTitle("Warning");

        add("North",  new Label(line1, Label.CENTER));
        add("Center", new Label(line2, Label.CENTER));
        Container panel = new Panel();
        panel.add(ok = new Button("  Ok  "));
        add("South", panel);

        hide();
        pack();
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {}
        Dimension size = preferredSize();
        Dimension parsize = getToolkit().getScreenSize();
        // Centers on the screen: for a 1024x768 screen and a 200x100 dialog, the origin is (412,
        // 334).
        reshape(  (parsize.width  - size.width )/2,
                  (parsize.height - size.height)/2,
                  size.width, 
                  size.height );
        show();
    }

    /**
     * Creates a simple two line warning dialog with an Ok button.
     */
    public
    WarningDialog(Frame parent, String line1, String line2) {
        super(parent, true);
        setTitle("Warning");
        add("North",  new Label(line1, Label.CENTER));
        add("Center", new Label(line2, Label.CENTER));
        Container panel = new Panel();
        panel.add(ok = new Button("  Ok  "));
        add("South", panel);

        hide();
        pack();
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {}
        Dimension size = preferredSize();
        Rectangle parrect = getParent().bounds();
        // Adds the parent's own position so the dialog is centered over the parent rather than
        // over the screen.
        reshape(parrect.x + (parrect.width  - size.width )/2,
                parrect.y + (parrect.height - size.height)/2,
                size.width, 
                size.height );
        show();
    }

    /**
     *  Handle Delete and Ok events.
     */
    public 
    boolean handleEvent(Event event) {
        // Window close and Ok both hide and dispose, with the hidden owner of an orphan. All other
        // events go to Dialog.
        switch(event.id) {
        case Event.WINDOW_DESTROY:
            hide();
            dispose();
            // The parent of an orphan is the Frame created in the first constructor; it is
            // disposed here so it does not outlive its dialog.
            if (orphan) {
                ((Frame)getParent()).dispose();
            }
            return true;

        case Event.ACTION_EVENT:
            if (event.target == ok) {
                hide();
                dispose();
                if (orphan) {
                    ((Frame)getParent()).dispose();
                }
                return true;
            }
            break;

        }
        return super.handleEvent(event);
    }
}
