package marimba.gui;

import java.awt.Color;
import java.awt.Event;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileWriter;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import static org.junit.Assert.*;

/**
 * The widgets of a loaded presentation answer the mouse and keys as their code says. What
 * the tests change themselves they change under the trees' lock, as the program's threads do.
 */
public class WidgetsTest {
    static final String GUI =
        "marimba.gui.Presentation {\n width = 600\n height = 400\n children = [\n" +
        " marimba.gui.CommandButtonWidget {\n name = cmd\n label = Go\n tip = Press me\n" +
        "  x = 10\n y = 10\n width = 80\n height = 25\n }\n" +
        " marimba.gui.MenuButtonWidget {\n name = menu\n items = Alpha,Beta\n" +
        "  x = 100\n y = 10\n width = 80\n height = 25\n }\n" +
        " marimba.gui.CheckBoxWidget {\n name = check\n x = 10\n y = 40\n width = 100\n height = 24\n }\n" +
        " marimba.gui.OptionWidget {\n name = opt1\n group = g\n value = true\n" +
        "  x = 120\n y = 40\n width = 80\n height = 24\n }\n" +
        " marimba.gui.OptionWidget {\n name = opt2\n group = g\n x = 200\n y = 40\n width = 80\n height = 24\n }\n" +
        " marimba.gui.TextBoxWidget {\n name = text\n editable = true\n style = boxed\n" +
        "  x = 10\n y = 70\n width = 150\n height = 24\n }\n" +
        " marimba.gui.DropDownListBoxWidget {\n name = drop\n choices = red,green,blue\n value = red\n" +
        "  x = 170\n y = 70\n width = 100\n height = 24\n }\n" +
        " marimba.gui.ListBoxWidget {\n name = list\n choices = a,b,c\n x = 10\n y = 100\n width = 100\n height = 80\n }\n" +
        " marimba.gui.SpinBoxWidget {\n name = spin\n value = 5\n max = 10\n x = 120\n y = 100\n width = 60\n height = 24\n }\n" +
        " marimba.gui.ScrollbarWidget {\n name = bar\n orientation = vertical\n" +
        "  x = 190\n y = 100\n width = 16\n height = 100\n }\n" +
        " marimba.gui.TreeWidget {\n name = tree\n x = 220\n y = 100\n width = 150\n height = 100\n }\n" +
        " marimba.gui.FolderWidget {\n name = folder\n x = 10\n y = 210\n width = 200\n height = 100\n children = [\n" +
        "  marimba.gui.PageWidget {\n name = p1\n title = One\n }\n" +
        "  marimba.gui.PageWidget {\n name = p2\n title = Two\n }\n ]\n }\n" +
        " marimba.gui.GroupBoxWidget {\n name = box\n label = Title\n x = 400\n y = 10\n width = 150\n height = 60\n }\n" +
        " marimba.gui.ProgressIndicatorWidget {\n name = progress\n x = 220\n y = 210\n width = 150\n height = 20\n }\n" +
        " marimba.gui.AnimatedTextWidget {\n name = anim\n text = hello\n fps = 50\n" +
        "  x = 220\n y = 240\n width = 150\n height = 20\n }\n" +
        " ]\n}\n";

    PlayerFrame frame;
    PlayerPanel player;
    PlayerUtil util;
    Vector actions = new Vector();

    @Before
    public void show() throws Exception {
        File f = File.createTempFile("widgets", ".gui");
        f.deleteOnExit();
        FileWriter w = new FileWriter(f);
        w.write(GUI);
        w.close();
        frame = new PlayerFrame() {
            public boolean handleEvent(Event evt) {
                if ((evt.id == Event.ACTION_EVENT) && (evt.target instanceof Widget)) {
                    Widget t = (Widget)evt.target;
                    actions.addElement((t.getName() != null) ? t.getName() : t.getText());
                    return true;
                }
                return super.handleEvent(evt);
            }
        };
        util = frame.util;
        player = frame.player;
        util.setPresentation(f.getPath());
        frame.pack();
        frame.show();
    }

    @After
    public void close() {
        frame.dispose();
    }

    Widget w(String name) {
        return util.getWidget(name);
    }

    /** The event at x, y of w, as the AWT hands it to the panel. */
    void mouse(int id, Widget w, int x, int y) {
        player.validateAll();
        x += w.x;
        y += w.y;
        for (Widget p = w.parent ; p != null ; p = p.parent) {
            x += p.x + p.tx;
            y += p.y + p.ty;
        }
        post(new Event(player, 0, id, x, y, 0, 0));
    }

    void click(Widget w, int x, int y) {
        mouse(Event.MOUSE_DOWN, w, x, y);
        mouse(Event.MOUSE_UP, w, x, y);
    }

    void key(int id, int key) {
        post(new Event(player, 0, id, 0, 0, key, 0));
    }

    void post(Event e) {
        synchronized (player.getBackingStore()) {
            player.postEvent(e);
        }
    }

    @Test
    public void buttonsActToggleAndChooseInTheirGroup() {
        click(w("cmd"), 40, 12);
        assertEquals("[cmd]", actions.toString());
        click(w("check"), 10, 12);
        assertTrue(util.getBoolean("check"));
        click(w("check"), 10, 12);
        assertFalse(util.getBoolean("check"));

        click(w("opt2"), 10, 12);
        assertEquals(Boolean.TRUE, util.getValue("opt2"));
        assertEquals(Boolean.FALSE, util.getValue("opt1"));
        key(Event.KEY_ACTION, Event.LEFT);
        assertEquals(Boolean.TRUE, util.getValue("opt1"));
        assertTrue(w("opt1").hasFocus());
        // a press dragged off the button does nothing
        mouse(Event.MOUSE_DOWN, w("cmd"), 40, 12);
        mouse(Event.MOUSE_DRAG, w("cmd"), 200, 12);
        mouse(Event.MOUSE_UP, w("cmd"), 200, 12);
        assertEquals("[cmd, check, check, opt2, opt1]", actions.toString());
    }

    @Test
    public void aMenuButtonPopsUpItsMenuAndAnItemActs() {
        MenuButtonWidget b = (MenuButtonWidget)w("menu");
        mouse(Event.MOUSE_DOWN, b, 10, 10);
        assertSame(b.menu, player.topPopup());
        PopupMenuItemWidget beta = b.menu.getItem(1);
        mouse(Event.MOUSE_DRAG, beta, 5, 5);
        assertSame(beta, b.menu.getCurrentItem());
        mouse(Event.MOUSE_UP, beta, 5, 5);
        assertEquals("[Beta]", actions.toString());
        assertNull(player.topPopup());

        // from the keyboard: space opens it, down and enter choose
        synchronized (player.getBackingStore()) {
            b.requestFocus();
        }
        key(Event.KEY_PRESS, ' ');
        key(Event.KEY_ACTION, Event.DOWN);
        key(Event.KEY_PRESS, '\n');
        assertEquals("[Beta, Beta]", actions.toString());
        // a click outside closes it
        mouse(Event.MOUSE_DOWN, b, 10, 10);
        mouse(Event.MOUSE_UP, b, 10, 10);
        mouse(Event.MOUSE_MOVE, w("cmd"), 5, 5);
        mouse(Event.MOUSE_DOWN, w("cmd"), 5, 5);
        assertNull(player.topPopup());
        assertEquals(2, actions.size());

        // an empty menu takes the arrows too
        synchronized (player.getBackingStore()) {
            b.setMenu(new PopupMenu());
            b.requestFocus();
        }
        key(Event.KEY_PRESS, ' ');
        assertSame(b.menu, player.topPopup());
        key(Event.KEY_ACTION, Event.DOWN);
        key(Event.KEY_ACTION, Event.UP);
        assertNull(b.menu.getCurrentItem());
    }

    @Test
    public void aTextBoxTakesTypingWhenClicked() {
        synchronized (player.getBackingStore()) {
            util.setText("text", "");
        }
        click(w("text"), 20, 10);
        assertTrue(w("text").hasFocus());
        key(Event.KEY_PRESS, 'h');
        key(Event.KEY_PRESS, 'i');
        key(Event.KEY_PRESS, 'p');
        key(Event.KEY_PRESS, 8);
        assertEquals("hi", util.getText("text"));
    }

    @Test(timeout = 20000)
    public void dropDownAndListBoxesChoose() {
        Widget drop = w("drop");
        mouse(Event.MOUSE_DOWN, drop, drop.width - 5, 10);
        mouse(Event.MOUSE_UP, drop, drop.width - 5, 10);
        assertTrue(player.topPopup() instanceof DropDownMenu);
        key(Event.KEY_ACTION, Event.DOWN);
        key(Event.KEY_ACTION, Event.DOWN);
        key(Event.KEY_PRESS, '\n');
        assertNull(player.topPopup());
        assertEquals("green", util.getChoice("drop"));
        // the arrows pass over "-" and "*" entries, and keep the entry where none is left that
        // way; handed to the box outside the lock, so that a key that never returns times out
        synchronized (player.getBackingStore()) {
            ((DropDownListBoxWidget)drop).setChoices("-,red,*green,blue,-");
            util.setValue("drop", "red");
        }
        drop.handleEvent(new Event(drop, 0, Event.KEY_ACTION, 0, 0, Event.UP, 0));
        assertEquals("red", util.getChoice("drop"));
        drop.handleEvent(new Event(drop, 0, Event.KEY_ACTION, 0, 0, Event.DOWN, 0));
        assertEquals("blue", util.getChoice("drop"));
        drop.handleEvent(new Event(drop, 0, Event.KEY_ACTION, 0, 0, Event.DOWN, 0));
        assertEquals("blue", util.getChoice("drop"));

        ListBoxWidget list = (ListBoxWidget)w("list");
        click(list.getList().getItem(1), 5, 5);
        assertEquals("b", util.getChoice("list"));
        key(Event.KEY_ACTION, Event.DOWN);
        assertEquals("c", util.getChoice("list"));
    }

    /** The names stay with their choices as unnamed ones come and go; a shorter list keeps the selection in it */
    @Test
    public void choicesKeepTheirNames() {
        DropDownListBoxWidget drop = (DropDownListBoxWidget)w("drop");
        synchronized (player.getBackingStore()) {
            drop.setChoices("red,green/g");
            drop.insertChoiceAt("blue", 0);
            assertEquals("blue,red,green/g", drop.getChoicesString());
            drop.removeChoiceAt(1);
            assertEquals("blue,green/g", drop.getChoicesString());
            drop.setValue(1);
            drop.setChoices("one");
            assertEquals("one", drop.getStringValue());
        }
    }

    @Test
    public void spinBoxAndScrollbarStep() {
        SpinBoxWidget spin = (SpinBoxWidget)w("spin");
        synchronized (player.getBackingStore()) {
            spin.getSpinBoxTextWidget().requestFocus();
        }
        key(Event.KEY_ACTION, Event.UP);
        key(Event.KEY_ACTION_RELEASE, Event.UP);
        assertEquals(6, spin.value);
        // emptied, Enter is ignored and the up arrow steps the value
        SpinBoxTextWidget text = spin.getSpinBoxTextWidget();
        synchronized (player.getBackingStore()) {
            text.setText("");
        }
        key(Event.KEY_PRESS, '\n');
        player.validateAll();
        click(text, text.width - text.getButtonWidth() / 2, 3);
        assertEquals(7, spin.value);
        // left with a lone minus, as a backspace after "-5" leaves it, it commits the minimum
        synchronized (player.getBackingStore()) {
            text.setText("-");
        }
        click(w("text"), 20, 10);
        assertEquals(0, spin.value);

        ScrollbarWidget bar = (ScrollbarWidget)w("bar");
        click(bar, 8, bar.height - 5);
        assertEquals(10, bar.value);
        assertEquals("bar", actions.lastElement());
        // a page wider than the range keeps a request at the minimum; a new line size is kept
        synchronized (player.getBackingStore()) {
            bar.setParam(0, 0, 5, 2, 10);
            bar.setParam(0, 0, 5, 3, 10);
            bar.setInputValue(3);
        }
        assertEquals(0, bar.inputValue);
        assertEquals(3, bar.getLineSize());
    }

    @Test
    public void treeFolderProgressAndAnimation() throws Exception {
        TreeWidget tree = (TreeWidget)w("tree");
        TreeNodeWidget root = new TreeNodeWidget("root"), leaf = new TreeNodeWidget("leaf");
        synchronized (player.getBackingStore()) {
            tree.add(root);
            root.add(leaf);
            tree.validate();
        }
        click(root, 30, 5);
        assertTrue(root.isSelected() && root.hasFocus());
        key(Event.KEY_ACTION, Event.LEFT);
        assertTrue(root.isCollapsed());
        key(Event.KEY_ACTION, Event.RIGHT);
        key(Event.KEY_ACTION, Event.RIGHT);
        assertTrue(leaf.hasFocus() && leaf.isSelected());

        // a node that widens itself as it lays out, as the tuner's listing entries do, expands
        // over a hidden text: the next row moves down at once
        TreeNodeWidget wide = new TreeNodeWidget("wide") {
            public void layout() {
                super.layout();
                resize(Math.max(getTreeWidget().width - 50, width), height);
            }
        }, next = new TreeNodeWidget("next");
        TextBoxWidget text = new TextBoxWidget();
        text.resize(100, 20);
        text.hide();
        synchronized (player.getBackingStore()) {
            wide.collapse(true);
            wide.add(text);
            root.add(wide);
            root.add(next);
        }
        click(wide, 30, 5);
        key(Event.KEY_ACTION, Event.RIGHT);
        assertTrue(text.isVisible());
        assertEquals(wide.y + wide.height, next.y);

        // a page that another thread brings up while the folder lays out, as the wizard's update
        // page is while its window first paints, is laid out too
        final FolderWidget folder = (FolderWidget)w("folder");
        Widget other = new Widget() {
            public void layout() {
                folder.gotoPage("p2");
            }
        };
        synchronized (player.getBackingStore()) {
            folder.getPage(0).add(other);
            folder.invalidate();
            player.validateAll();
            assertEquals(folder.width, folder.getPage(1).width);
            other.parent.remove(other);
            folder.gotoPage(0);
            util.gotoPage("p2");
            assertEquals("p2", util.currentPage("folder"));
            folder.requestFocus();
        }
        key(Event.KEY_ACTION, Event.LEFT);
        assertEquals("p1", util.currentPage("folder"));

        synchronized (player.getBackingStore()) {
            util.setValue("progress", new Integer(150));
        }
        assertEquals(new Integer(100), util.getValue("progress"));
        // blocks sized from the height, on a bar no wider than it is high
        synchronized (player.getBackingStore()) {
            ProgressIndicatorWidget p = (ProgressIndicatorWidget)w("progress");
            p.resize(20, 20);
            p.setBlockWidth(0);
            p.paint(new BufferedImage(20, 20, BufferedImage.TYPE_INT_RGB).getGraphics());
        }

        AnimatedTextWidget anim = (AnimatedTextWidget)w("anim");
        int frame = anim.getFrame();
        Thread.sleep(300);
        assertTrue(anim.getFrame() > frame);
    }

    /** A folder paints on a black background and with no page; deleting its first page shows the next */
    @Test
    public void foldersPaintAndLoseTheirFirstPage() {
        FolderWidget folder = (FolderWidget)w("folder");
        FolderWidget empty = new FolderWidget(0);
        synchronized (player.getBackingStore()) {
            folder.setBackground(Color.black);
            empty.reshape(220, 270, 100, 40);
            empty.setExtendMode(57);
            player.getPresentation().add(empty);
        }
        player.validateAll();
        synchronized (player.getBackingStore()) {
            Graphics g = new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB).getGraphics();
            folder.paint(g, 0, 0, 200, 100);
            empty.paint(g, 0, 0, 100, 40);
            folder.deletePage();
            assertEquals("p2", util.currentPage("folder"));
            assertTrue(folder.getPage(0).isVisible());
        }
    }

    /** The dark pixels of the area w by h at x, y of the painted presentation */
    int dark(int x, int y, int w, int h) {
        BufferedImage img = new BufferedImage(600, 400, BufferedImage.TYPE_INT_RGB);
        player.paint(img.getGraphics());
        int n = 0;
        for (int i = x ; i < x + w ; i++) {
            for (int j = y ; j < y + h ; j++) {
                int c = img.getRGB(i, j);
                n += (((c >> 16) & 255) + ((c >> 8) & 255) + (c & 255) < 150) ? 1 : 0;
            }
        }
        return n;
    }

    /**
     * The spin box's up button shows an arrow that fits it, and the group box's title shows whole,
     * below its top line too.
     */
    @Test
    public void arrowsAndTitlesShow() {
        player.validateAll();
        SpinBoxWidget spin = (SpinBoxWidget)w("spin");
        int bw = spin.getSpinBoxTextWidget().getButtonWidth();
        assertTrue(dark(spin.x + spin.width - bw, spin.y, bw, spin.height / 2) >= 9);

        GroupBoxWidget box = (GroupBoxWidget)w("box");
        int dy = (player.getFontMetrics(box.font).getHeight() / 2 + 4) / 5 * 5;
        assertTrue(dark(box.x + 9, box.y + dy + 2, 40, 4) > 0);

        // a label font of its own moves the content below the label set in it
        Font big = new Font("Dialog", Font.PLAIN, 40);
        synchronized (player.getBackingStore()) {
            box.setLabelFont(big);
        }
        player.validateAll();
        assertEquals((player.getFontMetrics(big).getHeight() / 2 + 4) / 5 * 5, box.content.y);
    }

    @Test
    public void aTipShowsWhenTheMouseRests() throws Exception {
        mouse(Event.MOUSE_MOVE, w("cmd"), 20, 10);
        Thread.sleep(PlayerPanel.TIP_DELAY + 400);
        assertNotNull(player.tip);
        assertEquals("Press me", player.tip.tip);
        mouse(Event.MOUSE_MOVE, w("check"), 20, 10);
        assertNull(player.tip);
    }
}
