package marimba.gui;

import java.applet.Applet;
import java.awt.Color;
import java.awt.Event;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.PrintStream;
import java.util.Vector;

import marimba.io.FastOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import static org.junit.Assert.*;
import static marimba.gui.TableWidgetTest.*;

/**
 * The colour button and its palette, the rich text box written through a
 * TextOutputStream, the window widget, an applet in an AppletWidget (an AWTWidget), a list with
 * columns and a sparse table, all in widgets.gui.
 */
public class MoreWidgetsTest {
    /** The applet of widgets.gui */
    public static class Probe extends Applet {
        String greeting;

        public void init() {
            greeting = getParameter("greeting");
        }
    }

    static class Item extends ListItemWidget {
        String s;

        Item(String s) {
            this.s = s;
        }

        public String getText() {
            return s;
        }
    }

    Shown f;

    @Before
    public void show() {
        f = TableWidgetTest.show("widgets.gui");
    }

    @After
    public void dispose() {
        f.dispose();
    }

    Widget w(String name) {
        return f.util.getWidget(name);
    }

    @Test
    public void colourButtonPicksFromItsPalette() {
        ColorButtonWidget b = (ColorButtonWidget)w("color");
        click(f, b, 10, 10);
        ColorPaletteWidget p = (ColorPaletteWidget)f.player.topPopup();
        assertSame(b, p.owner);
        // the third row and column: red
        int c = ColorPaletteWidget.INSET + 2 * ColorPaletteWidget.CELL + 5;
        click(f, p, c, c);
        assertEquals(Color.red, b.getValue());
        assertNull(f.player.topPopup());
        assertEquals(Event.ACTION_EVENT, f.last().id);
        assertSame(b, f.last().target);

        // the last cell is no colour; a press outside closes the palette
        click(f, b, 10, 10);
        p = (ColorPaletteWidget)f.player.topPopup();
        click(f, p, c + 5 * ColorPaletteWidget.CELL, c + ColorPaletteWidget.CELL);
        assertNull(b.getValue());
        click(f, b, 10, 10);
        mouse(f, Event.MOUSE_DOWN, b, 300, 300);
        assertNull(f.player.topPopup());
    }

    @Test
    public void richTextTakesStyledTextAndAStream() {
        // changed and read under the lock painting lays out with, as the program does
        synchronized (f.player.getBackingStore()) {
            RichTextBoxWidget log = (RichTextBoxWidget)w("log");
            log.setText("");
            log.appendStyle("Started\n", Font.BOLD, Color.red);
            PrintStream out = new PrintStream(new FastOutputStream(new TextOutputStream(log)), true);
            for (int i = 0 ; i < 20 ; i++) {
                out.println("line " + i);
            }
            assertTrue(log.getText().startsWith("Started\nline 0\nline 1\n"));
            paint(f);
            assertEquals(22, log.nlines);
            assertEquals(Font.BOLD, log.metrics(6).getFont().getStyle());
            assertEquals(Font.PLAIN, log.metrics(8).getFont().getStyle());
            // the end is in view, and the scrollbar shows it
            assertEquals(22 * log.lineHeight - (log.height - 8), log.vert.value);

            // typed text moves the run after it
            log.select(0);
            log.insert("> ");
            assertEquals(Font.PLAIN, log.metrics(1).getFont().getStyle());
            assertEquals(Font.BOLD, log.metrics(2).getFont().getStyle());
            assertEquals(Font.PLAIN, log.metrics(10).getFont().getStyle());

            // without scrolling, words wrap at the width and the height follows
            log.setScrolling(false);
            log.setText("one two three four five six seven");
            log.resize(70, 20);
            log.layout();
            assertTrue(log.nlines > 2);
            assertEquals(' ', log.text[log.lines[1] - 1]);
            assertEquals(log.nlines * log.lineHeight + 8, log.preferredSize().height);
        }
    }

    @Test
    public void windowMovesResizesAndCloses() {
        WindowWidget win = (WindowWidget)w("win");
        // painted, its content stays inside the window's border
        BufferedImage img = new BufferedImage(500, 400, BufferedImage.TYPE_INT_RGB);
        f.player.paint(img.getGraphics());
        assertEquals(Bevel.getDarker(win.background, true).getRGB(), img.getRGB(399, 300));
        int y = win.getTitleHeight() / 2;
        mouse(f, Event.MOUSE_DOWN, win, 30, y);
        mouse(f, Event.MOUSE_DRAG, win, 50, y + 10);
        mouse(f, Event.MOUSE_UP, win, 50, y + 10);
        assertEquals(new Rectangle(270, 260, 150, 100), new Rectangle(win.x, win.y, win.width, win.height));
        mouse(f, Event.MOUSE_DOWN, win, 145, 95);
        mouse(f, Event.MOUSE_DRAG, win, 175, 115);
        mouse(f, Event.MOUSE_UP, win, 175, 115);
        assertEquals(new Rectangle(270, 260, 180, 120), new Rectangle(win.x, win.y, win.width, win.height));
        // the left and top edges dragged past the smallest size stop there
        mouse(f, Event.MOUSE_DOWN, win, 3, 60);
        mouse(f, Event.MOUSE_DRAG, win, 170, 60);
        mouse(f, Event.MOUSE_UP, win, 170, 60);
        mouse(f, Event.MOUSE_DOWN, win, 25, 3);
        mouse(f, Event.MOUSE_DRAG, win, 25, 110);
        mouse(f, Event.MOUSE_UP, win, 25, 110);
        assertEquals(new Rectangle(400, 340, 50, 40), new Rectangle(win.x, win.y, win.width, win.height));
        click(f, win, win.width - 8, y);
        assertFalse(win.isVisible());
    }

    @Test
    public void appletRunsInItsWidget() {
        AppletWidget aw = (AppletWidget)w("applet");
        Probe a = (Probe)aw.getComponent();
        assertEquals("hi", a.greeting);
        assertSame(f.player, a.getParent());
        assertEquals(new Rectangle(10, 180, 100, 50), a.getBounds());
        assertTrue(a.isVisible() && a.isActive());
        f.player.stop();
        assertFalse(a.isVisible());

        // a class that fails to load leaves no applet: the parameters still change, and
        // getApplet looks past the widget
        aw.setCode("NoSuchApplet");
        assertNull(aw.getComponent());
        aw.setParameters("greeting=bye");
        assertNull(aw.getApplet("probe"));
    }

    @Test
    public void listWithColumnsSortsAndSelects() {
        ListWidget list = (ListWidget)w("list");
        assertEquals(2, list.ncols);
        assertEquals(104, list.cols[1].x);
        assertTrue(list.hdrHeight > 0);
        String names[] = {"pear", "apple", "fig"};
        ListItemWidget fig;
        synchronized (f.player.getBackingStore()) {
            for (int i = 0 ; i < names.length ; i++) {
                ListItemWidget item = new Item(names[i]);
                item.resize(100, 20);
                f.util.addSortedList("list", item);
            }
            paint(f);
            fig = list.getItem(1);
            assertEquals("fig", fig.key());
            assertEquals(list.hdrHeight, fig.parent.y);
        }
        click(f, fig, 5, 5);
        assertEquals(new Integer(1), list.getValue());
        assertEquals(Event.LIST_SELECT, f.last().id);
    }

    @Test
    public void sparseTableGivesWidgetsToTheCellsInView() {
        SparseTableWidget t = (SparseTableWidget)w("sparse");
        synchronized (f.player.getBackingStore()) {
            for (int i = 0 ; i < 30 ; i++) {
                t.addRow(row(new CheckBoxWidget(), "row " + i));
            }
            paint(f);
            inView(t, 0);
            t.scrollContent(0, 20 * (t.rowHeight + 2 * t.rowPadding) + TableContent.INSET);
            paint(f);
            inView(t, 20);
        }
    }

    /** The children of the content are the check boxes of the rows in view, from row first, and
     * the rows sit one fixed pitch apart */
    static void inView(SparseTableWidget t, int first) {
        int v[] = t.getView();
        assertEquals(first, v[0]);
        assertTrue(v[1] > first);
        assertEquals(v[1] - v[0] + 1, t.content.nwidgets);
        // every row has the same height, rowHeight and its padding
        assertEquals(TableContent.INSET + first * (t.rowHeight + 2 * t.rowPadding), t.getRow(first).pos);
        for (int i = 0 ; i < t.content.nwidgets ; i++) {
            assertSame(t.getCell(0, first + i), t.content.widgets[i]);
        }
    }
}
