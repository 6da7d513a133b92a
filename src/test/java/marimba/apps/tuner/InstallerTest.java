package marimba.apps.tuner;

import java.awt.Event;
import java.awt.event.KeyEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.Date;
import java.util.Enumeration;

import marimba.castanet.client.Index;
import marimba.castanet.client.IndexStore;
import marimba.castanet.util.Password;
import marimba.castanet.util.Props;
import marimba.gui.PlayerFrame;
import marimba.gui.ValueWidget;
import marimba.gui.Widget;

import transmitter.Transmitter;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import static org.junit.Assert.*;

/**
 * The update wizard, the upgrade of an old saved state, dial-up and modem settings; the tuner
 * run as TunerTest runs it (its install copy, home and helpers), against a transmitter stand-in
 * of its own.
 */
public class InstallerTest {
    static Transmitter tx;
    static File chans;
    TunerTest t = new TunerTest();

    @BeforeClass
    public static void serve() throws Exception {
        chans = Files.createTempDirectory("chans").toFile();
        TunerTest.write(new File(chans, "one/properties.txt"), "name=One\n");
        TunerTest.write(new File(chans, "one/a.txt"), "hello\n");
        tx = new Transmitter(0, chans);
        new Thread(tx).start();
    }

    @AfterClass
    public static void close() throws Exception {
        tx.close();
    }

    @Before
    public void install() throws Exception {
        t.install();
    }

    @After
    public void end() throws Exception {
        t.end();
    }

    /** The next check saved in the install's properties, less now, in seconds */
    long nextCheck() throws Exception {
        String s = TunerTest.read(new File(t.dir, "properties.txt"));
        s = s.substring(s.indexOf("marimba.tuner.update=") + 21);
        return Long.parseLong(s.substring(0, s.indexOf('\n')).trim()) - System.currentTimeMillis() / 1000;
    }

    /**
     * -update with a server: Update brings lib/ (indexed as an install ships it) up to the
     * channel tuner-<os.name>-<os.arch>, saves the update date and the next check a week on;
     * "start the tuner" (exit 2) has the launcher start the tuner.
     */
    @Test
    public void updatesTheInstall() throws Exception {
        File lib = new File(t.dir, "lib");
        File links[] = {new File(lib, "tuner/tuner.jar"), new File(lib, "tuner/libmarimba.so")};
        File to[] = new File[2];
        for (int i = 0 ; i < 2 ; i++) {
            to[i] = Files.readSymbolicLink(links[i].toPath()).toFile();
            links[i].delete();
        }
        new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", "target/classes",
                           "marimba.castanet.update.Prepare", "-q", lib.getPath(), "x", "y").start().waitFor();
        for (int i = 0 ; i < 2 ; i++) {
            Files.createSymbolicLink(links[i].toPath(), to[i].toPath());
        }
        File chan = new File(chans, "tuner-" + System.getProperty("os.name").toLowerCase() + "-" +
                             System.getProperty("os.arch").toLowerCase());
        new ProcessBuilder("cp", "-R", "install/lib/.", chan.getPath()).start().waitFor();
        TunerTest.write(new File(chan, "properties.txt"), "name=Tuner\n");
        TunerTest.write(new File(chan, "tuner/news.txt"), new String(new char[3000]).replace('\0', 'n'));

        TunerTest.Run r = t.tuner("-update", "127.0.0.1:" + tx.getPort());
        int w[] = t.wizard();
        t.click(w[0] + 385, w[1] + 246);
        TunerTest.waitFor(new File(lib, "tuner/news.txt"), true);
        TunerTest.waitFor(new File(t.dir, "properties.txt"), "marimba.tuner.update=");
        assertEquals(7 * 24 * 3600, nextCheck(), 60);
        assertTrue(TunerTest.read(new File(t.dir, "properties.txt")).indexOf(
                       "marimba.tuner.update.date=" + Main.dateString(new Date())) >= 0);
        t.click(w[0] + 370, w[1] + 246);
        t.window();
        t.keys(KeyEvent.VK_CONTROL, KeyEvent.VK_Q);
        assertEquals(0, r.exit());
    }

    /**
     * The first run (INIT.txt, once) starts at the user page; the proxy page saves neither a host
     * that does not resolve nor a port that is no number, then host, port and the encoded user
     * and password; "later" puts the next check a day on; cancel ends with 0.
     */
    @Test
    public void firstRunPages() throws Exception {
        File init = new File(t.dir, "INIT.txt");
        File props = new File(t.home, ".marimba/properties.txt");
        TunerTest.write(init, "");
        TunerTest.Run r = t.tuner();
        int w[] = t.wizard();
        assertFalse(init.exists());
        t.click(w[0] + 250, w[1] + 51);
        t.type("ann");
        t.click(w[0] + 385, w[1] + 246);
        t.click(w[0] + 40, w[1] + 134);
        t.click(w[0] + 385, w[1] + 246);
        TunerTest.waitFor(props, "marimba.options.connect-type=direct");
        t.click(w[0] + 300, w[1] + 51);
        t.type("no.invalid");
        t.click(w[0] + 385, w[1] + 246);
        t.click(w[0] + 300, w[1] + 51);
        t.type("\b\b\b\b\b\b\b\b\b\b127.0.0.1");
        t.click(w[0] + 300, w[1] + 79);
        t.type("x");
        t.click(w[0] + 385, w[1] + 246);
        assertTrue(TunerTest.read(props).indexOf("marimba.proxy.host") < 0);
        t.click(w[0] + 300, w[1] + 79);
        t.type("\b8080");
        t.click(w[0] + 300, w[1] + 107);
        t.type("bob");
        t.click(w[0] + 300, w[1] + 135);
        t.type("pw");
        t.click(w[0] + 385, w[1] + 246);
        TunerTest.waitFor(props, "marimba.proxy.password=" + Password.encode("bob:pw"));
        assertTrue(TunerTest.read(props).indexOf("marimba.proxy.host=127.0.0.1") >= 0);
        assertTrue(TunerTest.read(props).indexOf("marimba.proxy.port=8080") >= 0);
        t.click(w[0] + 55, w[1] + 246);
        TunerTest.waitFor(new File(t.dir, "properties.txt"), "marimba.tuner.update=");
        assertEquals(24 * 3600, nextCheck(), 60);
        t.click(w[0] + 395, w[1] + 320);
        assertEquals(0, r.exit());
    }

    /**
     * No connection leads to its own page; cancel before the update has begun goes back to the
     * update page; an update whose install has no lib/ shows the error page.
     */
    @Test
    public void noConnectionCancelAndFailedUpdate() throws Exception {
        Props p = new Props(new File(t.home, "properties.txt"));
        InstallerFrame f = new InstallerFrame(new TunerEnvironment(p), t.dir, p, p, true);
        f.util.setValue("connect-none", "true");
        f.handleEvent(new Event(f.util.getWidget("connection-config"), Event.ACTION_EVENT, null));
        assertEquals("internet", f.util.currentPage("main"));
        f.handleEvent(new Event(f.util.getWidget("cancel-update"), Event.ACTION_EVENT, null));
        assertEquals("update", f.util.currentPage("main"));
        f.installDir = new File(t.dir, "none");
        f.run();
        assertEquals("error", f.util.currentPage("main"));
        f.dispose();
    }

    /**
     * An old layout (cache in files/, a host@port folder with a channel's index and data,
     * its .srv state) becomes the workspace at the start; its channel then shows in the window,
     * where the Channel menu unsubscribes the transmitter's channels.
     */
    @Test
    public void upgradesAnOldState() throws Exception {
        File root = new File(t.home, ".marimba");
        File old = new File(root, "127.0.0.1@" + tx.getPort());
        Index index = new Index();
        Index file = new Index(6, 0x123456789L, 0x2aL, false);
        index.insert("a.txt", file);
        new File(old, "channels/one/channel.dir").mkdirs();
        IndexStore.save(new File(old, "channels/one/channel.dir/index.mrb"), index);
        TunerTest.write(new File(old, "data/one/state.txt"), "kept\n");
        TunerTest.write(new File(root, "files/a1/" + file), "hello\n");
        TunerTest.write(new File(old + ".srv"), "state {\n addr = 127.0.0.1\n tunerid = 99L\n" +
                        " channels = [\n  channel {\n   name = one\n   updateTime = 880000000000L\n" +
                        "  }\n ]\n}\n");
        TunerTest.Run r = t.tunerLater();
        File ws = new File(root, "ws/127.0.0.1@" + tx.getPort());
        assertTrue(new File(ws, "one/index.mrb").exists());
        assertEquals("kept\n", TunerTest.read(new File(ws, "one/data/state.txt")));
        assertTrue(new File(root, "ws/files/9A/" + file).exists());
        assertFalse(old.exists() || new File(old + ".srv").exists() || new File(root, "files").exists());
        assertTrue(TunerTest.read(new File(ws, "one/properties.txt")).indexOf("updated=880000000000") >= 0);

        PlayerFrame f = new PlayerFrame();
        f.util.setPresentation(t.dir + "/lib/tuner/tuner.gui");
        Widget list = f.util.getWidget("channels.list");
        f.dispose();
        int at[] = t.spot("channels", "channels.list");
        t.click(at[0] - list.width / 2 + 80, at[1] - list.height / 2 + 11);
        // Subscribe, Update, Fill, Stop, Unsubscribe
        t.keys(KeyEvent.VK_F10, KeyEvent.VK_RIGHT, KeyEvent.VK_DOWN, KeyEvent.VK_DOWN, KeyEvent.VK_DOWN,
               KeyEvent.VK_DOWN, KeyEvent.VK_ENTER);
        TunerTest.waitFor(new File(ws, "one/index.mrb"), false);
        assertTrue(ws.isDirectory());
        t.keys(KeyEvent.VK_CONTROL, KeyEvent.VK_Q);
        assertEquals(0, r.exit());
    }

    /**
     * The dial-up window as a desktop with dial-up drives it: server and user, status, and
     * error() answered within its wait by Retry (true) or by Cancel (false).
     */
    @Test
    public void dialupWindow() throws Exception {
        final DialupFrame d = new DialupFrame(new File("install"));
        d.start("Work");
        assertEquals("dialup server: Work\nuser: null", d.util.getText("dialup-info-text"));
        d.statusChange(2);
        assertEquals("Logging in...", d.util.getText("dialup-status-text"));
        String answers[] = {"retry-dialup", "cancel-dialup"};
        for (int i = 0 ; i < 2 ; i++) {
            final Event e = new Event(d.util.getWidget(answers[i]), Event.ACTION_EVENT, null);
            new Thread() {
                public void run() {
                    try {
                        Thread.sleep(300);
                    } catch (InterruptedException x) {
                    }
                    d.handleEvent(e);
                }
            }.start();
            long then = System.currentTimeMillis();
            assertEquals(i == 0, d.error());
            assertTrue(System.currentTimeMillis() - then < 5000);
        }
        d.dispose();
    }

    /**
     * The modem rules of the wizard and the options: no dial-up servers on this desktop, a server
     * the tuner can't dial, the idle timeout kept in ms and shown in minutes, a server's user and
     * password kept encoded in the user's properties.
     */
    @Test
    public void modemRules() throws Exception {
        PlayerFrame f = new PlayerFrame();
        f.util.setPresentation("install/lib/tuner/install.gui");
        Props p = new Props(new File(t.home, "properties.txt"));
        p.setProperty("marimba.options.connect-type", "modem");
        p.setProperty("marimba.options.connect-server", "Work");
        p.setProperty("marimba.options.modem-idle-timeout", "180000");
        ModemConfig.resetConnectionOptions(p, f.util, true);
        assertEquals("no dialup networking servers found", f.util.getText("modem-error-text"));
        assertEquals(3, ((ValueWidget)f.util.getWidget("modem-idle-timeout")).getIntegerValue());
        f.util.setText("modem-user-field", "ann");
        f.util.setText("modem-password-field", "pw");
        ModemConfig.applyUserInfo(p, "Work", f.util);
        String kept = "";
        for (Enumeration e = p.keys() ; e.hasMoreElements() ; ) {
            String key = (String)e.nextElement();
            if (key.startsWith("r")) {
                kept += key.substring(0, 2) + Password.decode(p.getProperty(key));
            }
        }
        assertTrue(kept, kept.equals("r1annr2pw") || kept.equals("r2pwr1ann"));
        ((ValueWidget)f.util.getWidget("modem-idle-timeout")).setValue(5);
        ModemConfig.applyConnectionOptions("modem", f.util, p);
        assertEquals("300000", p.getProperty("marimba.options.modem-idle-timeout"));
        ModemConfig.setupModemGroup(p, f.util, "AOL", null, false);
        assertTrue(f.util.getText("modem-error-text").startsWith("The tuner cannot dial directly to AOL."));
        f.dispose();
    }
}
