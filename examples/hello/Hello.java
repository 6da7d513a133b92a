/*
 * Shows a presentation (the first argument, else hello.gui) in a frame, and when the widget named
 * "ok" fires an action, builds a greeting from the "name" text and writes it into "message".
 */
import java.awt.Event;

import marimba.gui.PlayerFrame;
import marimba.gui.Widget;

/**
 * The widget toolkit example: hello.gui in a PlayerFrame, driven by name through PlayerUtil.
 */
public class Hello extends PlayerFrame {
    public boolean handleEvent(Event evt) {
        if ((evt.id == Event.ACTION_EVENT) && (evt.target instanceof Widget) &&
            "ok".equals(((Widget)evt.target).getName())) {
            String s = "Hello, " + util.getText("name");
            // With "loud" set, "Hello, World" becomes "HELLO, WORLD!".
            util.setText("message", util.getBoolean("loud") ? s.toUpperCase() + "!" : s);
            return true;
        }
        return super.handleEvent(evt);
    }

    public static void main(String args[]) {
        Hello f = new Hello();
        f.util.setPresentation((args.length > 0) ? args[0] : "hello.gui");
        f.pack();
        f.show();
    }
}
