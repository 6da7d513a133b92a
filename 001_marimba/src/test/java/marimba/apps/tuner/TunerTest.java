package marimba.apps.tuner;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Menu;
import java.awt.MenuBar;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Vector;

import marimba.gui.FolderWidget;
import marimba.gui.PageWidget;
import marimba.gui.PlayerFrame;
import marimba.gui.Widget;

import transmitter.Transmitter;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import static org.junit.Assert.*;

/**
 * The tuner as a user runs it: bin/tuner of a copy of the install tree (its jar the built
 * classes) on the tests' display, with a home of its own; the transmitter stand-in serves two
 * channels. Windows are worked with the display's mouse and keyboard; the menus by keyboard
 * (F10, arrows, Enter), the wizard's buttons where install.gui puts them.
 */
public class TunerTest {
    static Transmitter tx;
    static String host;
    File dir, home;
    Vector runs = new Vector();
    Robot robot;

    static void write(File f, String text) throws Exception {
        f.getParentFile().mkdirs();
        FileWriter w = new FileWriter(f);
        w.write(text);
        w.close();
    }

    static String read(File f) throws Exception {
        return f.exists() ? new String(Files.readAllBytes(f.toPath())) : "";
    }

    @BeforeClass
    public static void serve() throws Exception {
        File chans = Files.createTempDirectory("chans").toFile();
        write(new File(chans, "one/properties.txt"), "name=One\n");
        write(new File(chans, "two/properties.txt"), "name=Two\n");
        write(new File(chans, "two/a.txt"), "a\n");
        tx = new Transmitter(0, chans);
        new Thread(tx).start();
        host = "127.0.0.1:" + tx.getPort();
    }

    @AfterClass
    public static void close() throws Exception {
        tx.close();
    }

    @Before
    public void install() throws Exception {
        dir = Files.createTempDirectory("tuner").toFile();
        home = new File(dir, "home");
        new ProcessBuilder("cp", "-R", "001_marimba/install/.", dir.getPath()).start().waitFor();
        Files.createSymbolicLink(new File(dir, "lib/tuner/tuner.jar").toPath(),
                                 new File("target/classes").getAbsoluteFile().toPath());
        Files.createSymbolicLink(new File(dir, "lib/tuner/libmarimba.so").toPath(),
                                 new File("target/libmarimba.so").getAbsoluteFile().toPath());
        // names resolve from this file only, so nothing leaves the machine
        write(new File(home, "hosts"), "127.0.0.1 localhost " +
              InetAddress.getLocalHost().getHostName() + "\n");
        write(new File(dir, "browser"), "#!/bin/sh\necho \"$1\" > " + dir + "/shown\n");
        new File(dir, "browser").setExecutable(true);
        robot = new Robot();
        robot.setAutoDelay(30);
    }

    @After
    public void end() throws Exception {
        for (int i = 0 ; i < runs.size() ; i++) {
            Process p = ((Run)runs.elementAt(i)).p;
            Object kids[] = p.descendants().toArray();
            for (int k = 0 ; k < kids.length ; k++) {
                ((ProcessHandle)kids[k]).destroy();
            }
            p.destroy();
            p.waitFor();
        }
    }

    /** A run of a program with its output */
    class Run extends Thread {
        Process p;
        StringBuffer out = new StringBuffer();

        Run(String cmd[]) throws Exception {
            ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true).directory(dir);
            pb.environment().put("JAVA", System.getProperty("java.home") + "/bin/java");
            pb.environment().put("JAVA_TOOL_OPTIONS", "-Duser.home=" + home +
                                 " -Djdk.net.hosts.file=" + home + "/hosts");
            pb.environment().put("BROWSER", dir + "/browser");
            p = pb.start();
            runs.addElement(this);
            start();
        }

        public void run() {
            try {
                InputStream in = p.getInputStream();
                for (int c ; (c = in.read()) >= 0 ; ) {
                    out.append((char)c);
                }
            } catch (Exception e) {
            }
        }

        void waitFor(String text) throws Exception {
            for (int i = 0 ; (out.indexOf(text) < 0) && (i < 200) ; i++) {
                Thread.sleep(100);
            }
            assertTrue(out.toString(), out.indexOf(text) >= 0);
        }

        int exit() throws Exception {
            for (int i = 0 ; p.isAlive() && (i < 200) ; i++) {
                Thread.sleep(100);
            }
            join(5000);
            return p.exitValue();
        }
    }

    Run tuner(String... args) throws Exception {
        String cmd[] = new String[args.length + 2];
        cmd[0] = "sh";
        cmd[1] = new File(dir, "bin/tuner").getPath();
        System.arraycopy(args, 0, cmd, 2, args.length);
        return new Run(cmd);
    }

    /** Waits until f is there, or gone */
    static void waitFor(File f, boolean there) throws Exception {
        for (int i = 0 ; (f.exists() != there) && (i < 200) ; i++) {
            Thread.sleep(100);
        }
        assertEquals(f.getPath(), there, f.exists());
    }

    /** Waits until f holds text */
    static void waitFor(File f, String text) throws Exception {
        for (int i = 0 ; (read(f).indexOf(text) < 0) && (i < 200) ; i++) {
            Thread.sleep(100);
        }
        assertTrue(f + ": " + read(f), read(f).indexOf(text) >= 0);
    }

    /** Waits until a window covers x, y of the (black) screen */
    void waitShown(int x, int y) throws Exception {
        for (int i = 0 ; robot.getPixelColor(x, y).equals(Color.black) && (i < 300) ; i++) {
            Thread.sleep(100);
        }
        Thread.sleep(1000);
    }

    void click(int x, int y) throws Exception {
        robot.mouseMove(x, y);
        robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
        robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
        Thread.sleep(800);
    }

    void keys(int... codes) throws Exception {
        for (int i = 0 ; i < codes.length ; i++) {
            if (codes[i] == KeyEvent.VK_CONTROL) {
                robot.keyPress(codes[i++]);
            }
            robot.keyPress(codes[i]);
            robot.keyRelease(codes[i]);
            robot.keyRelease(KeyEvent.VK_CONTROL);
            Thread.sleep(150);
        }
        Thread.sleep(600);
    }

    void type(String s) throws Exception {
        int codes[] = new int[s.length()];
        for (int i = 0 ; i < codes.length ; i++) {
            codes[i] = KeyEvent.getExtendedKeyCodeForChar(s.charAt(i));
        }
        keys(codes);
    }

    /** The wizard's window, centred on the screen: its top left corner */
    int[] wizard() throws Exception {
        Dimension s = Toolkit.getDefaultToolkit().getScreenSize();
        int at[] = {(s.width - 440) / 2, (s.height - 340) / 2};
        waitShown(at[0] + 220, at[1] + 170);
        return at;
    }

    /** The tuner's window, at 10,20: a free spot of it gets the pointer */
    void window() throws Exception {
        waitShown(400, 425);
        click(400, 425);
    }

    /**
     * Where the tuner's window (at 10,20, with its menu bar) shows the middle of a tab (a page
     * name) or widget of tuner.gui, the pages before it gone to: laid out here as there.
     */
    int[] spot(String... names) throws Exception {
        PlayerFrame f = new PlayerFrame();
        MenuBar mb = new MenuBar();
        mb.add(new Menu("Tuner"));
        f.setMenuBar(mb);
        f.util.setPresentation(dir + "/lib/tuner/tuner.gui");
        f.util.setText("tuner-update", "Updated: June 1, 1997");
        Widget w = null;
        int at[] = {10 + f.getInsets().left, 20 + f.getInsets().top};
        for (int i = 0 ; i < names.length ; i++) {
            w = f.util.getWidget(names[i]);
            if (w instanceof PageWidget) {
                f.util.gotoPage(names[i]);
            }
            f.util.getPresentation().validate();
        }
        Rectangle r = new Rectangle(w.x, w.y, w.width, w.height);
        if (w instanceof PageWidget) {
            r = ((FolderWidget)w.parent).getTabBounds(Arrays.asList(w.parent.widgets).indexOf(w));
        }
        for (w = w.parent ; w != null ; w = w.parent) {
            r.translate(w.x + w.tx, w.y + w.ty);
        }
        f.dispose();
        return new int[] {at[0] + r.x + r.width / 2, at[1] + r.y + r.height / 2};
    }

    void click(int at[]) throws Exception {
        click(at[0], at[1]);
    }

    /**
     * J1, J4, J23: the first start opens the update wizard; "later" then "start the tuner"
     * (exit 2) has the launcher start the tuner, whose window quits (Ctrl+Q) with status 0,
     * keeping its bounds.
     */
    @Test
    public void startsBehindTheUpdateCheck() throws Exception {
        Run r = tuner();
        int w[] = wizard();
        assertFalse(new File(home, ".marimba/ws").exists());
        click(w[0] + 55, w[1] + 246);
        waitFor(new File(dir, "properties.txt"), "marimba.tuner.update=");
        click(w[0] + 355, w[1] + 246);
        window();
        assertTrue(new File(home, ".marimba/ws").isDirectory());
        keys(KeyEvent.VK_CONTROL, KeyEvent.VK_Q);
        assertEquals(0, r.exit());
        assertTrue(read(new File(home, ".marimba/properties.txt")).indexOf("marimba.tuner.bounds=") >= 0);
    }

    /**
     * J3, J12: -start subscribes and starts a channel of the transmitter without the update
     * check; later starts hand their arguments to the running tuner: an invalid one, an invalid
     * channel file and a good one. The channel menu then acts on the channel selected.
     */
    @Test
    public void laterStartsHandTheirArgumentsOver() throws Exception {
        File ws = new File(home, ".marimba/ws/127.0.0.1@" + tx.getPort());
        Run r = tuner("-start", host, "one");
        r.waitFor("start " + host + " one");
        waitFor(new File(ws, "one/index.mrb"), true);

        Run r2 = tuner("-bogus");
        assertEquals(0, r2.exit());
        assertTrue(r2.out.toString(), r2.out.indexOf("Tuner is already running on this desktop.") >= 0);
        r.waitFor("Invalid argument: -bogus");

        write(new File(dir, "good"), "channel\nstart\n" + host + "\ntwo\n");
        assertEquals(0, tuner(new File(dir, "good").getPath()).exit());
        r.waitFor("start " + host + " two");
        waitFor(new File(ws, "two/index.mrb"), true);

        // two, selected and not running: Update, Start, Unsubscribe, Remove
        window();
        keys(KeyEvent.VK_F10, KeyEvent.VK_RIGHT, KeyEvent.VK_DOWN, KeyEvent.VK_DOWN,
             KeyEvent.VK_DOWN, KeyEvent.VK_ENTER);
        waitFor(new File(ws, "two/index.mrb"), false);
        assertTrue(new File(ws, "one/index.mrb").exists());

        // a channel name with '.' gets a warning, not a start
        write(new File(dir, "bad"), "channel\nstart\n" + host + "\nbad.chan\n");
        assertEquals(0, tuner(new File(dir, "bad").getPath()).exit());
        Thread.sleep(2000);
        assertTrue(r.out.toString(), r.out.indexOf("bad.chan") < 0);
        assertFalse(new File(ws, "bad.chan").exists());
    }

    /**
     * J20, J24, J22: from the Tuner menu the network goes off; Help's first page goes to the
     * desktop's browser; the console takes the program's output and keeps its bounds at quit.
     */
    @Test
    public void menusOfTheWindow() throws Exception {
        File props = new File(home, ".marimba/properties.txt");
        Run r = tuner("-start", host, "one");
        r.waitFor("start " + host + " one");
        window();
        keys(KeyEvent.VK_F10, KeyEvent.VK_DOWN, KeyEvent.VK_DOWN, KeyEvent.VK_DOWN,
             KeyEvent.VK_DOWN, KeyEvent.VK_DOWN, KeyEvent.VK_ENTER);
        waitFor(props, "marimba.network.enabled=false");

        keys(KeyEvent.VK_F10, KeyEvent.VK_RIGHT, KeyEvent.VK_RIGHT, KeyEvent.VK_ENTER);
        waitFor(new File(dir, "shown"), "http://127.0.0.1/tuner/index.html");

        keys(KeyEvent.VK_F10, KeyEvent.VK_DOWN, KeyEvent.VK_DOWN, KeyEvent.VK_DOWN,
             KeyEvent.VK_DOWN, KeyEvent.VK_DOWN, KeyEvent.VK_DOWN, KeyEvent.VK_ENTER);
        assertEquals(0, tuner("-bogus").exit());
        Thread.sleep(1000);
        assertTrue(r.out.toString(), r.out.indexOf("Invalid argument") < 0);
        window();
        keys(KeyEvent.VK_CONTROL, KeyEvent.VK_Q);
        assertEquals(0, r.exit());
        assertTrue(read(props), read(props).indexOf("marimba.console=true") >= 0);
        assertTrue(read(props), read(props).indexOf("marimba.console.bounds=") >= 0);
    }

    /**
     * J10: the development starts of the tuner's window and of the wizard, from their fixed
     * layouts; the wizard's first page keeps what is typed.
     */
    @Test
    public void developmentStarts() throws Exception {
        String java = System.getProperty("java.home") + "/bin/java";
        String cmd[] = {java, "--add-exports", "java.base/sun.net.www=ALL-UNNAMED",
                        "--add-exports", "java.base/sun.net.www.http=ALL-UNNAMED",
                        "-Djava.security.manager=allow", "-Djava.library.path=" + dir + "/lib/tuner",
                        "-cp", dir + "/lib/tuner/tuner.jar", "marimba.apps.tuner.TunerFrame"};
        Files.createDirectories(new File(dir, "rsrc/tuner").toPath());
        Files.copy(new File(dir, "lib/tuner/properties.txt").toPath(),
                   new File(dir, "rsrc/tuner/properties.txt").toPath());
        Files.createDirectories(new File(dir, "castanet/tuner").toPath());
        Files.createSymbolicLink(new File(dir, "castanet/tuner/lib").toPath(),
                                 new File(dir, "lib").toPath());
        Run r = new Run(cmd);
        window();
        assertTrue(new File(home, ".marimba/ws").isDirectory());
        keys(KeyEvent.VK_CONTROL, KeyEvent.VK_Q);
        assertEquals(0, r.exit());

        Files.createDirectories(new File(home, "work/rsrc").toPath());
        Files.createSymbolicLink(new File(home, "work/rsrc/tuner").toPath(),
                                 new File(dir, "rsrc/tuner").toPath());
        Files.createSymbolicLink(new File(home, "work/castanet").toPath(),
                                 new File(dir, "castanet").toPath());
        cmd[cmd.length - 1] = "marimba.apps.tuner.InstallerFrame";
        r = new Run(cmd);
        int w[] = wizard();
        click(w[0] + 250, w[1] + 51);
        type("ann");
        click(w[0] + 385, w[1] + 246);
        waitFor(new File(home, ".marimba/properties.txt"), "marimba.user.name=ann");
        click(w[0] + 395, w[1] + 320);
        assertEquals(0, r.exit());
    }

    /**
     * J21: the network options keep a proxy host that resolves, not one that does not.
     */
    @Test
    public void optionsKeepWhatIsApplied() throws Exception {
        File props = new File(home, ".marimba/properties.txt");
        int field[] = spot("configure", "network", "proxyHost");
        Run r = tuner("-start", host, "one");
        r.waitFor("start " + host + " one");
        window();
        click(spot("configure"));
        click(spot("configure", "network"));
        click(field);
        type("nosuch.invalid");
        click(spot("configure", "network", "applyNetworkConfig"));
        Thread.sleep(1000);
        assertTrue(read(props).indexOf("marimba.proxy.host") < 0);
        click(field[0] + 80, field[1]);
        type("\b\b\b\b\b\b\b\b\b\b\b\b\b\b127.0.0.1");
        click(spot("configure", "network", "applyNetworkConfig"));
        waitFor(props, "marimba.proxy.host=127.0.0.1");
    }

    /**
     * Without lib/tuner/properties.txt the tuner only says so.
     */
    @Test
    public void missingPropertiesFile() throws Exception {
        new File(dir, "lib/tuner/properties.txt").delete();
        Run r = tuner();
        assertEquals(0, r.exit());
        assertTrue(r.out.toString(), r.out.indexOf("Failed to load tuner properties: " + dir) >= 0);
    }
}
