/*
 * Checks the rules the widgets rest on, using presentations built by hand and AWT events posted
 * straight to a PlayerPanel. The covered rules are coordinate translation, bubbling up to the
 * frame, Tab traversal, scroll bars and inheritance of colours and fonts. Probe, a ButtonWidget,
 * records each event it sees as id@x,y:target. It handles only the event id stored in handle, so
 * tests can read delivery order and stop propagation at will. player() sizes a presentation to 200
 * by 200 and attaches it to a fresh panel.
 */
package marimba.gui;

import java.awt.Color;
import java.awt.Event;
import java.awt.Font;
import java.util.Vector;

import org.junit.Test;
import static org.junit.Assert.*;

/**
 * The rules the widgets rest on: event delivery and action, focus traversal, layout and
 * scrolling, colours and fonts inherited from the parent.
 */
public class WidgetTest {
    /** Records what reaches it; handles what it is told to. */
    static class Probe extends ButtonWidget {
        /**
         * One entry per event: its id, its coordinates as this widget received them, and the name
         * of the event's target.
         */
        Vector seen = new Vector();
        /**
         * -1 matches no event id, so by default nothing is handled and every event keeps going up
         * the tree.
         */
        int handle = -1;

        public boolean handleEvent(Event e) {
            seen.addElement(e.id + "@" + e.x + "," + e.y + ":" + ((Widget)e.target).getName());
            return e.id == handle;
        }
    }

    /**
     * Every probe is 20 by 20 at the given position.
     */
    static Probe probe(String name, int x, int y) {
        Probe p = new Probe();
        p.setName(name);
        p.reshape(x, y, 20, 20);
        return p;
    }

    static PlayerPanel player(Presentation p) {
        PlayerPanel player = new PlayerPanel();
        // Sized before being attached to the panel.
        p.reshape(0, 0, 200, 200);
        player.setPresentation(p);
        return player;
    }

    @Test
    public void eventsGoToTheWidgetInItsCoordinatesThenUpTheTreeToTheFrame() {
        final Vector out = new Vector();
        java.awt.Frame frame = new java.awt.Frame() {
            public boolean handleEvent(Event e) {
                out.addElement(e.id + ":" + ((Widget)e.target).getName());
                return true;
            }
        };
        Presentation p = new Presentation();
        Probe outer = probe("outer", 10, 10);
        outer.resize(100, 100);
        outer.tx = 5;
        Probe inner = probe("inner", 20, 20);
        outer.add(inner);
        p.add(outer);
        PlayerPanel player = player(p);
        frame.add(player);

        // Traced for panel point 40,40: outer sits at 10,10 with tx 5, so inner gets 40-10-5-20 =
        // 5 and 40-10-20 = 10. Outer then gets 40-10-5 = 25 and 40-10 = 30. The target stays inner
        // all the way to the frame.
        player.postEvent(new Event(player, 0, Event.MOUSE_DOWN, 40, 40, 0, 0));
        assertEquals("[501@5,10:inner]", inner.seen.toString());
        assertEquals("[501@25,30:inner]", outer.seen.toString());
        assertEquals("[501:inner]", out.toString());

        // a handled event stops; action() posts ACTION_EVENT from the widget
        inner.handle = Event.MOUSE_UP;
        // inner now returns true for MOUSE_UP (502), so outer's record never gets a 502 entry.
        player.postEvent(new Event(player, 0, Event.MOUSE_UP, 40, 40, 0, 0));
        assertFalse(outer.seen.toString().indexOf("502@") >= 0);
        inner.action();
        // 1001 is ACTION_EVENT, delivered to the frame with inner as its target.
        assertEquals("1001:inner", out.lastElement());
        frame.dispose();
    }

    @Test
    public void tabMovesTheFocusInTreeOrderSkippingWhatCannotTakeIt() {
        Presentation p = new Presentation();
        // b is hidden and d is disabled, so from a the Tab order is c (inside g), e, and then back
        // round to a.
        Probe a = probe("a", 0, 0), b = probe("b", 0, 30), c = probe("c", 0, 0),
            d = probe("d", 0, 30), e = probe("e", 0, 120);
        GroupWidget g = new GroupWidget();
        g.reshape(0, 60, 100, 60);
        b.hide();
        d.disable();
        p.add(a);
        p.add(b);
        g.add(c);
        g.add(d);
        p.add(g);
        p.add(e);
        PlayerPanel player = player(p);

        player.firstFocus();
        assertTrue(a.hasFocus());
        String order = "";
        for (int i = 0 ; i < 3 ; i++) {
            player.postEvent(new Event(player, 0, Event.KEY_PRESS, 0, 0, '\t', 0));
            order += player.focusWidget.getName();
        }
        assertEquals("cea", order);
        // Shift-Tab goes backwards, from a to e.
        player.postEvent(new Event(player, 0, Event.KEY_PRESS, 0, 0, '\t', Event.SHIFT_MASK));
        assertSame(e, player.focusWidget);
        // c received 1004 (GOT_FOCUS) and 1005 (LOST_FOCUS) at 0,0 while the focus moved past it.
        assertTrue(c.seen.contains("1004@0,0:c") && c.seen.contains("1005@0,0:c"));
        assertFalse(c.hasFocus());

        // a container's own traversal stays inside it
        c.requestFocus();
        // Inside g, only d follows c and d is disabled, so the focus stays on c instead of leaving
        // the group.
        g.nextInFocus();
        assertSame(c, player.focusWidget);

        // keys go to the focus widget
        c.handle = Event.KEY_PRESS;
        player.postEvent(new Event(player, 0, Event.KEY_PRESS, 0, 0, 'x', 0));
        assertSame(c, player.focusWidget);
    }

    @Test
    public void aScrollingListShowsItsBarWhenTheContentOutgrowsIt() {
        String items[] = new String[30];
        for (int i = 0 ; i < items.length ; i++) {
            items[i] = "item " + i;
        }
        Presentation p = new Presentation();
        ListBoxWidget box = new ListBoxWidget(items.length, items);
        box.reshape(0, 0, 100, 100);
        box.setVertmode(31);
        p.add(box);
        player(p);
        // Layout decides whether the bar shows and computes contHeight.
        p.validate();

        ScrollingContainerWidget list = (ScrollingContainerWidget)box.getList();
        assertTrue(list.vert.isVisible());
        assertEquals(list.width - list.vert.width, list.content.width);
        assertTrue(list.contHeight > list.content.height);

        // focusing the last item scrolls it just into view, the bar following
        box.focus(29);
        // Focusing item 29 scrolls by exactly the overflow, contHeight minus the visible height,
        // so ty is negative.
        assertEquals(list.contHeight - list.content.height, -list.content.ty);
        assertEquals(-list.content.ty, list.vert.value);
        // the bar scrolls the content back
        list.vert.setValue(0);
        // Setting the bar's value alone does not move the content; the SCROLL_ABSOLUTE event from
        // the bar does.
        list.postEvent(new Event(list.vert, Event.SCROLL_ABSOLUTE, null));
        assertEquals(0, list.content.ty);
        // scrolling is clamped to the content
        list.scrollContent(-5, 10000);
        assertEquals(list.contHeight - list.content.height, -list.content.ty);
        assertEquals(0, list.content.tx);

        // Two items fit in the box, so after validation the bar hides again.
        box.setChoices("one,two");
        p.validate();
        assertFalse(list.vert.isVisible());
    }

    @Test
    public void coloursAndFontsComeFromTheParentUnlessSet() {
        Presentation p = new Presentation();
        GroupWidget g = new GroupWidget();
        Probe a = probe("a", 0, 0), b = probe("b", 0, 0);
        b.setForeground(Color.blue);
        g.add(a);
        g.add(b);
        p.add(g);
        // Set on the presentation after the children were added, yet a and g still pick them up.
        p.setForeground(Color.red);
        p.setFont(new Font("Serif", Font.BOLD, 14));
        assertEquals(Color.red, a.getForeground());
        assertEquals(Color.blue, b.getForeground());
        assertEquals(14, a.getFont().getSize());

        g.setBackground(Color.green);
        assertEquals(Color.green, a.background);
        // Clearing its own colour makes b fall back to the inherited red.
        b.setForeground(null);
        assertEquals(Color.red, b.getForeground());

        // a widget added later takes them too
        Probe c = probe("c", 0, 0);
        // A child added later copies the inherited values into its fields on add.
        g.add(c);
        assertEquals(Color.red, c.foreground);
        assertEquals(Color.green, c.background);
        assertEquals(Font.BOLD, c.font.getStyle());
    }
}
