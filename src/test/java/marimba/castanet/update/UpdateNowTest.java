/*
 * Mirrors a channel folder served by a local transmitter into a local directory by running
 * UpdateNow in a separate JVM. It checks the mirror against the channel, the repair of an
 * interrupted install, local edits kept in the undo area, and a cancel that installs nothing. Each
 * test makes its own temporary root holding the transmitter's chans folder and the mirrors, and
 * closes the transmitter in a finally.
 */
package marimba.castanet.update;

import java.io.File;
import java.io.FileInputStream;

import org.junit.Test;
import static org.junit.Assert.*;

import transmitter.Transmitter;

public class UpdateNowTest {
    static File tmp() throws Exception {
        // The temporary file is replaced by a directory of the same unique name.
        File dir = File.createTempFile("upd", "");
        dir.delete();
        dir.mkdir();
        return dir;
    }

    static Transmitter start(File chans) throws Exception {
        Transmitter t = new Transmitter(0, chans);
        Thread th = new Thread(t);
        // A daemon thread does not keep the JVM alive if a test ends without closing the
        // transmitter.
        th.setDaemon(true);
        th.start();
        return t;
    }

    static Object[] run(File dir, String args) throws Exception {
        // The arguments are split on single spaces, so neither the directory path nor any argument
        // may contain a space.
        return PrepareTest.run("marimba.castanet.update.UpdateNow", ("-d " + dir + " " + args).split(" "));
    }

    static void ok(Object[] r) {
        // The output is the assertion message, so a failed run shows what UpdateNow printed.
        assertEquals((String)r[1], new Integer(0), r[0]);
    }

    static String read(File f) throws Exception {
        byte[] b = new byte[(int)f.length()];
        FileInputStream in = new FileInputStream(f);
        in.read(b);
        in.close();
        return new String(b);
    }

    /**
     * Compare a mirror with its channel, .castanet left out.
     */
    static void same(File chan, File mirror) throws Exception {
        String[] list = chan.list();
        if (list == null) {
            // list is null when chan is a file, and then the two contents are compared.
            assertEquals(mirror.getPath(), read(chan), read(mirror));
            return;
        }
        String[] mlist = mirror.list();
        // The mirror may hold exactly one extra entry, its .castanet folder. Otherwise both
        // folders must list the same number of names, and each of chan's names is compared in
        // turn.
        assertEquals(mirror.getPath(), list.length, mlist.length - (new File(mirror, ".castanet").exists() ? 1 : 0));
        for (int i = 0; i < list.length; i++) {
            same(new File(chan, list[i]), new File(mirror, list[i]));
        }
    }

    static String big(String mark) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < 400; i++) {
            sb.append(i == 200 ? mark : "line " + i + "\n");
        }
        return sb.toString();
    }

    @Test
    public void followsChannelFolder() throws Exception {
        File root = tmp();
        File chan = new File(root, "chans/demo");
        PrepareTest.write(new File(chan, "properties.txt"), "name=demo\n");
        PrepareTest.write(new File(chan, "a.txt"), "small");
        PrepareTest.write(new File(chan, "sub/big.txt"), big("first\n"));
        Transmitter t = start(new File(root, "chans"));
        try {
            String tx = "-tx 127.0.0.1:" + t.getPort() + " demo";
            File m = new File(root, "m");
            m.mkdir();
            Object[] r = run(m, "-update " + tx);
            assertEquals(new Integer(1), r[0]);
            // Updating a folder that was never prepared exits with status 1 and error 1024.
            assertTrue((String)r[1], ((String)r[1]).indexOf("error 1024 ") >= 0);

            ok(run(m, "-q -prepare"));
            ok(run(m, "-q -update " + tx));
            same(chan, m);
            new File(chan, "a.txt").delete();
            PrepareTest.write(new File(chan, "sub/big.txt"), big("changed\n"));
            PrepareTest.write(new File(chan, "sub/new/c.txt"), "new");
            // No -tx is given, yet the update reaches demo, so the mirror keeps the transmitter
            // and channel from the earlier update.
            r = run(m, "-v -update");
            ok(r);
            assertTrue(((String)r[1]).indexOf("delete: \ta.txt") >= 0);
            same(chan, m);
            ok(run(m, "-verify"));

            // an install stopped after the files: index.mrb is the old index
            File cd = new File(m, ".castanet");
            // Swapping the files leaves holding.mrb as the new index and the undo index as
            // index.mrb, as after an install that stopped once the files were in place.
            new File(cd, "index.mrb").renameTo(new File(cd, "holding.mrb"));
            new File(cd, "undo.mrb").renameTo(new File(cd, "index.mrb"));
            r = run(m, "-verify");
            assertEquals("error: repair needed: " + m + "\n", r[1]);
            ok(run(m, "-repair"));
            assertFalse(new File(cd, "holding.mrb").exists());
            ok(run(m, "-verify"));
            ok(run(m, "-clean"));
            // -clean removes both the undo folder and its index.
            assertFalse(new File(cd, "undo").exists() || new File(cd, "undo.mrb").exists());

            // through a proxy (the transmitter itself) to a transmitter that is not contacted
            File p = new File(root, "p");
            p.mkdir();
            ok(run(p, "-q -prepare"));
            // The credentials follow the proxy address. The transmitter doubles as the proxy, so
            // the mirror matches even though the named transmitter is never reached.
            ok(run(p, "-q -update -tx tx.invalid:5282 demo -proxy 127.0.0.1:" + t.getPort() + " user:pw"));
            same(chan, p);

            r = run(m, "-update -channel nosuch");
            // An unknown channel is reported with error 1006 and its name.
            assertTrue((String)r[1], ((String)r[1]).indexOf("error 1006 nosuch") >= 0);
        } finally {
            t.close();
        }
        // The transmitter is closed by now, so this update fails to connect and exits with status
        // 1. The earlier r was scoped to the try block.
        Object[] r = run(new File(root, "m"), "-update");
        assertEquals(new Integer(1), r[0]);
        assertTrue((String)r[1], ((String)r[1]).indexOf("error 1002 java.net.ConnectException") >= 0);
    }

    static boolean holds(File dir, String text) throws Exception {
        File[] list = dir.listFiles();
        for (int i = 0; list != null && i < list.length; i++) {
            // Searches the folder tree for any file whose whole content equals text.
            if (list[i].isDirectory() ? holds(list[i], text) : read(list[i]).equals(text)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void installsOverLocalChanges() throws Exception {
        File root = tmp();
        File chan = new File(root, "chans/demo");
        PrepareTest.write(new File(chan, "a.txt"), big("a\n"));
        Transmitter t = start(new File(root, "chans"));
        try {
            File m = new File(root, "m");
            m.mkdir();
            ok(run(m, "-q -prepare"));
            ok(run(m, "-q -update -tx 127.0.0.1:" + t.getPort() + " demo"));
            // a new file with the content a.txt had before it was edited here is downloaded, and
            // the edited a.txt, now one of two copies, is set aside in the undo area
            PrepareTest.write(new File(m, "a.txt"), "edited");
            PrepareTest.write(new File(chan, "b.txt"), big("a\n"));
            ok(run(m, "-q -update"));
            same(chan, m);
            File cd = new File(m, ".castanet");
            assertTrue(holds(new File(cd, "undo"), "edited"));

            // a replay that cannot finish (b.txt is neither cached nor in place) fails the repair
            new File(cd, "undo.mrb").delete();
            // With undo.mrb gone and holding.mrb a copy of index.mrb, -repair has an install to
            // replay with no undo to fall back on.
            java.nio.file.Files.copy(new File(cd, "index.mrb").toPath(), new File(cd, "holding.mrb").toPath());
            new File(m, "b.txt").delete();
            Object[] r = run(m, "-repair");
            assertEquals(new Integer(1), r[0]);
            assertTrue((String)r[1], ((String)r[1]).indexOf("error: repair failed") >= 0);
        } finally {
            t.close();
        }
    }

    @Test
    public void canceledUpdateInstallsNothing() throws Exception {
        File root = tmp();
        PrepareTest.write(new File(root, "chans/demo/a.txt"), "small");
        Transmitter t = start(new File(root, "chans"));
        try {
            File m = new File(root, "m");
            m.mkdir();
            ok(run(m, "-q -prepare"));
            // UpdateNow is run in-process here and acts as both environments the CastanetUpdate
            // needs; its upd field is set to the same update.
            UpdateNow env = new UpdateNow();
            CastanetUpdate u = env.upd = new CastanetUpdate(env, env, m);
            u.setProperty("transmitter", "127.0.0.1:" + t.getPort());
            u.setProperty("channel", "demo");
            // cancel comes before update, so update returns false and writes neither a file nor
            // holding.mrb.
            u.cancel();
            assertFalse(u.update());
            assertFalse(new File(m, "a.txt").exists() || new File(m, ".castanet/holding.mrb").exists());
        } finally {
            t.close();
        }
    }
}
