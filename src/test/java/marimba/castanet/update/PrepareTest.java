/*
 * Runs Prepare in a separate JVM on a small folder and checks what it leaves in .castanet: a
 * properties file naming the transmitter and channel, and an index of the folder's files that
 * leaves .castanet itself out. A bad flag must exit with status 1 and print the usage. run is also
 * what UpdateNowTest uses to launch UpdateNow.
 */
package marimba.castanet.update;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import marimba.castanet.client.Index;
import marimba.castanet.util.Props;
import org.junit.Test;
import static org.junit.Assert.*;

public class PrepareTest {
    /**
     * Run a class's main in a new JVM; returns the exit status and the output.
     */
    static Object[] run(String main, String[] args) throws Exception {
        // The command is the running JVM's java binary, its classpath, the main class and then the
        // arguments, so args.length + 4 slots.
        String[] cmd = new String[args.length + 4];
        cmd[0] = System.getProperty("java.home") + "/bin/java";
        cmd[1] = "-cp";
        cmd[2] = System.getProperty("java.class.path");
        cmd[3] = main;
        System.arraycopy(args, 0, cmd, 4, args.length);
        // Stderr is merged into stdout, so one stream carries all output and the child cannot
        // block on a full, unread error pipe.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        InputStream in = p.getInputStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // All output is read before waitFor, so the child never stalls writing to a pipe nobody
        // drains.
        for (int c; (c = in.read()) >= 0; ) {
            out.write(c);
        }
        return new Object[] {new Integer(p.waitFor()), out.toString()};
    }

    static void write(File f, String text) throws Exception {
        f.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(f);
        out.write(text.getBytes());
        out.close();
    }

    @Test
    public void preparesDirectory() throws Exception {
        File dir = File.createTempFile("prep", "");
        dir.delete();
        write(new File(dir, "a.txt"), "hello\n");
        write(new File(dir, "sub/b"), "x");
        // -q keeps the run silent, so the expected output is the empty string.
        Object[] r = run("marimba.castanet.update.Prepare", new String[] {"-q", dir.getPath(), "tx:5282", "chan"});
        assertEquals(new Integer(0), r[0]);
        assertEquals("", r[1]);
        Props p = new Props(new File(dir, ".castanet/properties.txt"));
        assertTrue(p.load());
        assertEquals("tx:5282", p.getProperty("transmitter"));
        assertEquals("chan", p.getProperty("channel"));
        assertNotNull(p.getProperty("prepare.time"));
        Index ix = IndexStore.load(new File(dir, ".castanet/index.mrb"));
        // The two children are a.txt and sub. .castanet is left out of the index even though it
        // now sits in the folder.
        assertEquals(2, ix.nchildren);
        Index a = ix.lookup("a.txt");
        // the MD5 of "hello\n"
        assertEquals("b1946ac92492d2347c6235b4d2611184", String.format("%016x%016x", a.getChecksum1(), a.getChecksum2()));
        assertNull(ix.lookup(".castanet"));

        r = run("marimba.castanet.update.Prepare", new String[] {"-x", dir.getPath()});
        assertEquals(new Integer(1), r[0]);
        assertTrue(((String)r[1]).startsWith("invalid flag: -x\nuse: Prepare [-v][-q] <dir> <transmitter> <channel>"));
    }
}
