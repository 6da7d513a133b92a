package marimba.apps.tuner;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import static org.junit.Assert.*;

/**
 * The tuner's channel jobs, each from its window: the transmitter stand-in serves "app" (a
 * presentation run by ApplicationPlayerFrame), "web" (an HTML channel) and "new" (one that needs
 * a newer tuner). The tuner starts behind its update check and on the welcome page.
 */
public class ChannelJobsTest extends TunerRun {
    static File chans;
    File ws;
    boolean hostTyped;

    @BeforeClass
    public static void serve() throws Exception {
        chans = Files.createTempDirectory("chans").toFile();
        String app = "main=marimba.channel.ApplicationPlayerFrame\npresentation=app.gui\n";
        write(new File(chans, "app/properties.txt"), "name=App\n" + app +
              "description=Says hello\nauthor=Ann\nupdate.inactive=0min\nupdate.action=restart\n");
        write(new File(chans, "app/app.gui"), "marimba.gui.Presentation {\nwidth = 200\n" +
              "height = 100\n}\n");
        write(new File(chans, "app/data.txt"), "data 0\n");
        write(new File(chans, "web/properties.txt"), "name=Web\ntype=html\n");
        write(new File(chans, "web/index.html"), "<p>Web page</p>\n");
        write(new File(chans, "web/more.html"), "<p>More page</p>\n");
        write(new File(chans, "new/properties.txt"), "name=New\n" + app +
              "tuner.date=January 1, 2099\n");
        serve(chans);
    }

    @Before
    public void listedByHotButton() throws Exception {
        // the listing page's hot button lists this transmitter
        File gui = new File(dir, "lib/tuner/tuner.gui");
        write(gui, read(gui).replace("127.0.0.1:5282", host));
        ws = new File(home, ".marimba/ws/127.0.0.1@" + tx.getPort());
    }

    /** Starts the tuner and waits for its window (once the last one is gone) */
    Run start() throws Exception {
        waitBlack(400, 425, true);
        return tunerLater();
    }

    /** Fills in the new-channel page */
    void newChannel(String xmtr, String chan) throws Exception {
        keys(KeyEvent.VK_CONTROL, KeyEvent.VK_N);
        int at[] = spot("newChannel", "new-transmitter-name");
        click(at[0] + 100, at[1]);
        type(xmtr);
        click(spot("newChannel", "new-channel-name"));
        type(chan);
    }

    /** Subscribes to a channel by name on the new-channel page (which keeps the transmitter) */
    void subscribe(String chan) throws Exception {
        newChannel(hostTyped ? "" : host, chan);
        hostTyped = true;
        click(spot("newChannel", "subscribe-new-channel"));
    }

    /** The row'th row of the channels tree (0 the transmitter), or of the listing's; its left */
    int[] row(String page, String tree, int row) throws Exception {
        int at[] = spot(page, tree);
        return new int[] {at[2] + 70, at[3] + 12 + 18 * row, at[2]};
    }

    int[] row(int row) throws Exception {
        return row("channels", "channels.list", row);
    }

    void doubleClick(int at[]) throws Exception {
        robot.mouseMove(at[0], at[1]);
        for (int i = 0 ; i < 2 ; i++) {
            robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
            robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
        }
        Thread.sleep(300);
    }

    /** The i'th item of the channel menu, counted from the first one enabled */
    void channelMenu(int i) throws Exception {
        int codes[] = new int[i + 3];
        Arrays.fill(codes, KeyEvent.VK_DOWN);
        codes[0] = KeyEvent.VK_F10;
        codes[1] = KeyEvent.VK_RIGHT;
        codes[i + 2] = KeyEvent.VK_ENTER;
        keys(codes);
    }

    /** Waits until a file of the workspace's cache holds text */
    void waitCached(String text) throws Exception {
        for (int i = 0 ; i < 100 ; i++) {
            File dirs[] = new File(home, ".marimba/ws/files").listFiles();
            for (int d = 0 ; (dirs != null) && (d < dirs.length) ; d++) {
                File files[] = dirs[d].listFiles();
                for (int f = 0 ; (files != null) && (f < files.length) ; f++) {
                    if (read(files[f]).indexOf(text) >= 0) {
                        return;
                    }
                }
            }
            Thread.sleep(100);
        }
        fail("not cached: " + text);
    }

    /** Whether a widget (its spot) comes to show dark (text) pixels on its first 200 across */
    boolean shows(int at[]) throws Exception {
        for (int i = 0 ; i < 50 ; i++) {
            for (int x = at[2] ; x < at[2] + 200 ; x++) {
                Color c = robot.getPixelColor(x, at[1]);
                if (c.getRed() + c.getGreen() + c.getBlue() < 150) {
                    return true;
                }
            }
            Thread.sleep(200);
        }
        return false;
    }

    /** Waits until the screen at x, y is, or is not, black */
    void waitBlack(int x, int y, boolean black) throws Exception {
        for (int i = 0 ; robot.getPixelColor(x, y).equals(Color.black) != black && i < 100 ; i++) {
            Thread.sleep(100);
        }
        assertEquals(black, robot.getPixelColor(x, y).equals(Color.black));
    }

    /** The warning a channel using marimba.gui gets, centred on the screen: its Ok */
    void warned() throws Exception {
        Dimension s = Toolkit.getDefaultToolkit().getScreenSize();
        waitBlack(s.width / 2, s.height / 2, false);
        click(s.width / 2, s.height / 2 + 20);
        waitBlack(s.width / 2, s.height / 2, true);
    }

    /**
     * A transmitter typed on the new-channel page is listed, and kept among the recent
     * hosts; one that does not resolve is not. At the next start the listing page lists the most
     * recent host when it comes up. A channel the transmitter does not have, subscribed by name,
     * comes up selected on the channels page with the channel menu set for it: Remove.
     */
    @Test
    public void listsATransmitter() throws Exception {
        Run r = start();
        File props = new File(home, ".marimba/properties.txt");
        newChannel("nosuch", "");
        click(spot("newChannel", "list-new-transmitter"));
        assertTrue(shows(spot("listing", "list-error")));
        newChannel("\b\b\b\b\b\b" + host, "");
        click(spot("newChannel", "list-new-transmitter"));
        waitFor(new File(ws, "properties.txt"), "channels=app,new,web");
        waitFor(props, "marimba.tuner.recent=127.0.0.1\\:" + tx.getPort());
        assertTrue(read(props).indexOf("nosuch") < 0);

        newChannel("", "nosuch");
        click(spot("newChannel", "subscribe-new-channel"));
        assertTrue(shows(row(1)));
        channelMenu(2);
        window();
        assertFalse(shows(row(1)));

        keys(KeyEvent.VK_CONTROL, KeyEvent.VK_Q);
        assertEquals(0, r.exit());
        // with no window manager, AWT can miss the move to 10,20 made before the window shows and
        // keep 0,0; the next start places the window at 10,20 again, where the spots are
        write(props, read(props).replaceAll("marimba.tuner.bounds=.*\n", ""));
        start();
        click(spot("listing"));
        assertTrue(shows(row("listing", "channelTree", 1)));
    }

    /** Lists the transmitter with the listing page's hot button */
    void hotButton() throws Exception {
        click(spot("listing"));
        int at[] = spot("listing", "startMarimba");
        click(at[0] + 165, at[1]);
    }

    /**
     * The listing page's hot button lists its transmitter.
     */
    @Test
    public void hotButtonListsItsTransmitter() throws Exception {
        start();
        hotButton();
        waitFor(new File(ws, "properties.txt"), "channels=app,new,web");
    }

    /**
     * A listing entry is subscribed from the channel menu, a channel by name from the
     * new-channel page, where a missing channel name shows in new-channel-error.
     */
    @Test
    public void subscribesFromTheListingAndByName() throws Exception {
        start();
        hotButton();
        waitFor(new File(ws, "properties.txt"), "channels=app,new,web");
        click(row("listing", "channelTree", 1));
        channelMenu(0);
        waitFor(new File(ws, "app/index.mrb"), true);
        subscribe("web");
        waitFor(new File(ws, "web/index.mrb"), true);
        keys(KeyEvent.VK_CONTROL, KeyEvent.VK_N);
        click(spot("newChannel", "subscribe-new-channel"));
        assertTrue(shows(spot("newChannel", "new-channel-error")));
        assertFalse(new File(ws, "new").exists());
    }

    /**
     * The channel menu updates a channel and fills an HTML one; "update all channels"
     * updates a channel whose inactive update frequency is due.
     */
    @Test
    public void updatesAndFills() throws Exception {
        start();
        subscribe("app");
        waitFor(new File(ws, "app/index.mrb"), true);
        subscribe("web");
        waitFor(new File(ws, "web/index.mrb"), true);
        write(new File(chans, "app/data.txt"), "data 15a\n");
        click(row(1));
        channelMenu(0);
        waitCached("data 15a");
        click(row(2));
        channelMenu(1);
        waitCached("More page");
        write(new File(chans, "app/data.txt"), "data 15b\n");
        keys(KeyEvent.VK_F10, KeyEvent.VK_DOWN, KeyEvent.VK_DOWN, KeyEvent.VK_DOWN,
             KeyEvent.VK_ENTER);
        waitCached("data 15b");
    }

    /**
     * A double-click starts the channel (its window shows, after the warning about
     * marimba.gui) and stops it; an update of the running channel restarts it.
     */
    @Test
    public void startsStopsAndRestarts() throws Exception {
        start();
        subscribe("app");
        waitFor(new File(ws, "app/index.mrb"), true);
        doubleClick(row(1));
        warned();
        waitBlack(5, 10, false);
        doubleClick(row(1));
        waitBlack(5, 10, true);
        doubleClick(row(1));
        warned();
        waitBlack(5, 10, false);
        write(new File(chans, "app/data.txt"), "data 16\n");
        click(row(1));
        channelMenu(0);
        warned();
        waitBlack(5, 10, false);
    }

    /**
     * The channel menu unsubscribes a channel, removes it, then removes its transmitter.
     */
    @Test
    public void unsubscribesAndRemoves() throws Exception {
        start();
        subscribe("app");
        waitFor(new File(ws, "app/index.mrb"), true);
        click(row(1));
        channelMenu(2);
        waitFor(new File(ws, "app/index.mrb"), false);
        click(row(1));
        channelMenu(2);
        waitFor(new File(ws, "app"), false);
        click(row(0));
        channelMenu(5);
        waitFor(ws, false);
    }

    /**
     * The channels page's buttons show the selected channel's description and properties.
     */
    @Test
    public void descriptionAndInfo() throws Exception {
        start();
        subscribe("app");
        waitFor(new File(ws, "app/index.mrb"), true);
        click(row(1));
        click(spot("channels", "channelDescription"));
        assertTrue(shows(spot("channel-description", "description-text")));
        click(spot("channels"));
        click(spot("channels", "channelProperties"));
        assertTrue(shows(spot("channel-info", "info-author")));
    }

    /**
     * Starting the HTML channel shows its launch page, which hands the channel's page to the
     * browser; the local proxy serves it.
     */
    @Test
    public void htmlChannelThroughTheProxy() throws Exception {
        start();
        subscribe("web");
        waitFor(new File(ws, "web/index.mrb"), true);
        doubleClick(row(1));
        click(spot("html-channel", "launch-html-channel"));
        String url = "http://" + host + "/web/index.html";
        waitFor(new File(dir, "shown"), url);
        Socket s = new Socket("127.0.0.1", 5283);
        OutputStream out = s.getOutputStream();
        out.write(("GET " + url + " HTTP/1.0\r\n\r\n").getBytes());
        InputStream in = s.getInputStream();
        String reply = new String(in.readAllBytes());
        s.close();
        assertTrue(reply, reply.indexOf("Web page") > 0);
    }

    /**
     * A channel that needs a newer tuner, started from the listing (a double-click), shows
     * the tuner-update page, whose button has the launcher run the update wizard.
     */
    @Test
    public void channelNeedsANewerTuner() throws Exception {
        Run r = start();
        hotButton();
        waitFor(new File(ws, "properties.txt"), "channels=app,new,web");
        doubleClick(row("listing", "channelTree", 2));
        assertTrue(shows(spot("tuner-update", "tuner-version")));
        // subscribed, updated and installed on the way without an error
        assertTrue(r.out.toString(), r.out.indexOf("CastanetException") < 0);
        click(spot("tuner-update", "update-tuner"));
        // the channel stays starting, so the quit page asks first
        click(spot("quit", "reallyQuit"));
        int w[] = wizard();
        assertFalse(robot.getPixelColor(w[0] + 220, w[1] + 170).equals(Color.black));
    }
}
