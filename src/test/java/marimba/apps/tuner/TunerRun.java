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
import java.util.Hashtable;
import java.util.Vector;

import marimba.gui.FolderWidget;
import marimba.gui.PageWidget;
import marimba.gui.PlayerFrame;
import marimba.gui.Widget;

import transmitter.Transmitter;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import static org.junit.Assert.*;

/**
 * The tuner as a user runs it, for the tests of its window: bin/tuner of a copy of the install
 * tree (its jar the built classes) on the tests' display, with a home of its own. Windows are
 * worked with the display's mouse and keyboard; the menus by keyboard (F10, arrows, Enter), the
 * buttons where the presentations put them.
 */
public abstract class TunerRun {
    /** The spots found, by their names */
    static Hashtable spots = new Hashtable();
    /** The transmitter stand-in of the test class, and its host:port */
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

    /** Starts the transmitter stand-in on the channels of a folder (one sub-folder each) */
    static void serve(File chans) throws Exception {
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
        new ProcessBuilder("cp", "-R", "install/.", dir.getPath()).start().waitFor();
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
            // gone, with the service they held on the display
            for (int k = 0 ; k < kids.length ; k++) {
                ((ProcessHandle)kids[k]).onExit().get();
            }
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
        Thread.sleep(300);
    }

    void keys(int... codes) throws Exception {
        for (int i = 0 ; i < codes.length ; i++) {
            int mod = codes[i];
            if ((mod == KeyEvent.VK_CONTROL) || (mod == KeyEvent.VK_SHIFT)) {
                robot.keyPress(codes[i++]);
            }
            robot.keyPress(codes[i]);
            robot.keyRelease(codes[i]);
            if ((mod == KeyEvent.VK_CONTROL) || (mod == KeyEvent.VK_SHIFT)) {
                robot.keyRelease(mod);
            }
            Thread.sleep(60);
        }
        Thread.sleep(300);
    }

    void type(String s) throws Exception {
        // a ':' is Shift+';'
        s = s.replace(":", "\u0010;");
        int codes[] = new int[s.length()];
        for (int i = 0 ; i < codes.length ; i++) {
            codes[i] = (s.charAt(i) == '\u0010') ? KeyEvent.VK_SHIFT
                : KeyEvent.getExtendedKeyCodeForChar(s.charAt(i));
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

    /**
     * Starts the tuner as a user does: behind its update check, which the first start of an
     * install meets and passes by the wizard's "later" and "start the tuner".
     */
    Run tunerLater() throws Exception {
        boolean checked = read(new File(dir, "properties.txt")).indexOf("marimba.tuner.update=") >= 0;
        Run r = tuner();
        if (!checked) {
            int w[] = wizard();
            click(w[0] + 55, w[1] + 246);
            waitFor(new File(dir, "properties.txt"), "marimba.tuner.update=");
            click(w[0] + 355, w[1] + 246);
        }
        window();
        return r;
    }

    /** The tuner's window, at 10,20: a free spot of it gets the pointer */
    void window() throws Exception {
        waitShown(400, 425);
        click(400, 425);
    }

    /**
     * Where the tuner's window (at 10,20, with its menu bar) shows the middle of a tab (a page
     * name) or widget of tuner.gui, the pages before it gone to: laid out here as there. Its
     * top left corner follows.
     */
    int[] spot(String... names) throws Exception {
        String key = String.join("/", names);
        if (spots.get(key) != null) {
            return (int[])spots.get(key);
        }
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
        // the middle, then the top left corner
        int spot[] = {at[0] + r.x + r.width / 2, at[1] + r.y + r.height / 2,
                      at[0] + r.x, at[1] + r.y};
        spots.put(key, spot);
        return spot;
    }

    void click(int at[]) throws Exception {
        click(at[0], at[1]);
    }
}
