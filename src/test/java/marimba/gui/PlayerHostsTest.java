/*
 * Plays a presentation outside a PlayerFrame in two hosts. A PlayerDialog owned by a Shown frame
 * passes its widgets' actions, and its own window close, up to that frame's recorded events. A
 * PlayerApplet gets a hand-written AppletStub and sits inside a plain Frame. It is driven through
 * init, start, stop and destroy in the order a browser uses, and the test checks that its panel
 * starts and stops with it.
 */
package marimba.gui;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Event;
import java.awt.Frame;
import java.io.File;
import java.net.URL;

import org.junit.Test;
import static org.junit.Assert.*;
import static marimba.gui.TableWidgetTest.*;

/**
 * A presentation in a PlayerDialog, and in a PlayerApplet whose host is played here.
 */
public class PlayerHostsTest {
    /**
     * Relative to the working directory, so the tests must run from the project root.
     */
    static final String DIR = "src/test/resources/marimba/gui/";

    @Test
    public void dialogSendsWidgetEventsAndItsCloseToTheFrame() throws Exception {
        Shown parent = new Shown();
        PlayerDialog d = new PlayerDialog(parent, new File(DIR + "widgets.gui").toURI().toURL(), false);
        try {
            d.pack();
            d.show();
            assertTrue(d.player.started);
            Widget cancel = d.util.getWidget("dialog-cancel");
            PlayerFrameTest.click(d.player, cancel);
            assertSame(cancel, parent.last().target);
            // Cleared so that last() below can only return an event produced by the window close.
            parent.events.removeAllElements();
            // Closing the dialog's window reaches the frame as an ACTION_EVENT whose target is the
            // cancel widget.
            d.postEvent(new Event(d, Event.WINDOW_DESTROY, null));
            assertEquals(Event.ACTION_EVENT, parent.last().id);
            assertSame(cancel, parent.last().target);
        } finally {
            d.dispose();
            parent.dispose();
        }
    }

    @Test
    public void appletPlaysThePresentationItsPageNames() throws Exception {
        final URL base = new File(DIR).toURI().toURL();
        PlayerApplet a = new PlayerApplet();
        // The stub gives DIR as both document and code base and answers only the presentation
        // parameter, so the applet loads DIR/table.gui; its context is null.
        a.setStub(new AppletStub() {
            public boolean isActive() {
                return true;
            }
            public URL getDocumentBase() {
                return base;
            }
            public URL getCodeBase() {
                return base;
            }
            public String getParameter(String name) {
                return "presentation".equals(name) ? "table.gui" : null;
            }
            public AppletContext getAppletContext() {
                return null;
            }
            public void appletResize(int w, int h) {
            }
        });
        Frame host = new Frame();
        try {
            // The applet is placed in a shown frame before start, so it has a parent and a size
            // when its panel starts.
            host.add("Center", a);
            a.init();
            host.pack();
            host.show();
            a.start();
            assertTrue(a.getPlayerPanel().started);
            assertTrue(a.getPlayerPanel().getPresentation().getWidget("table") instanceof TableWidget);
            a.stop();
            assertFalse(a.getPlayerPanel().started);
            a.destroy();
        } finally {
            host.dispose();
        }
    }
}
