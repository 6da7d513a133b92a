package marimba.apps.tuner;

import java.awt.event.KeyEvent;
import java.io.File;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;
import static org.junit.Assert.*;

/**
 * The tuner as a user runs it: bin/tuner of a copy of the install tree (its jar the built
 * classes) on the tests' display, with a home of its own; the transmitter stand-in serves two
 * channels. Windows are worked with the display's mouse and keyboard; the menus by keyboard
 * (F10, arrows, Enter), the wizard's buttons where install.gui puts them.
 */
public class TunerTest extends TunerRun {
    @BeforeClass
    public static void serve() throws Exception {
        File chans = Files.createTempDirectory("chans").toFile();
        write(new File(chans, "one/properties.txt"), "name=One\n");
        write(new File(chans, "two/properties.txt"), "name=Two\n");
        write(new File(chans, "two/a.txt"), "a\n");
        serve(chans);
    }

    /**
     * The first start opens the update wizard; "later" then "start the tuner"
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
     * -start subscribes and starts a channel of the transmitter without the update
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
     * From the Tuner menu the network goes off; Help's first page goes to the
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
     * The development starts of the tuner's window and of the wizard, from their fixed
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
     * The network options keep a proxy host that resolves, not one that does not.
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
