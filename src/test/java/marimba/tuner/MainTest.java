/*
 * Runs marimba.tuner.Main in a separate JVM against a temporary install folder named by the
 * marimba.dir property. Each run returns the exit status and merged output. One test gives Main an
 * old, longer bin/tuner script and a lib/tuner/tuner.sh to launch. The other checks the errors for
 * an unset property and for a missing launch script.
 */
package marimba.tuner;

import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Test;
import static org.junit.Assert.*;

public class MainTest {
    static String run(File dir, String... args) throws Exception {
        String[] cmd = new String[args.length + 4];
        cmd[0] = System.getProperty("java.home") + "/bin/java";
        cmd[1] = "-cp";
        cmd[2] = new File("target/classes").getAbsolutePath();
        // Without a dir, a harmless -Dx=y fills the fixed fourth slot, so the command keeps its
        // shape and marimba.dir stays unset.
        cmd[3] = dir == null ? "-Dx=y" : "-Dmarimba.dir=" + dir;
        System.arraycopy(args, 0, cmd, 4, args.length);
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        InputStream in = p.getInputStream();
        // All output is read before waitFor. The child writes more than a pipe holds and would
        // block if nothing drained it.
        String out = new String(in.readAllBytes());
        // The result is the status, a colon, then the output, for example "1:ERROR: ...".
        return p.waitFor() + ":" + out;
    }

    static void write(File f, String text) throws Exception {
        f.getParentFile().mkdirs();
        FileWriter w = new FileWriter(f);
        w.write(text);
        w.close();
    }

    @Test(timeout = 60000)
    public void rewritesOldScriptAndRunsIt() throws Exception {
        File dir = Files.createTempDirectory("install").toFile();
        File script = new File(dir, "bin/tuner");
        // A 1.0 script, longer than the new one.
        StringBuffer old = new StringBuffer("#!/bin/sh\nexit 9\n");
        for (int i = 0; i < 40; i++) {
            old.append("# 1.0 launcher line that goes away\n");
        }
        write(script, old.toString());
        script.setExecutable(true);
        File args = new File(dir, "args");
        // more output than a pipe holds
        write(new File(dir, "lib/tuner/tuner.sh"), "yes x | head -c 200000\n" +
              "echo launched $1 $2 > " + args + "\nexit 7\n");

        String out = run(dir, "marimba.tuner.Main", "-show", "x");
        // 7 is tuner.sh's own exit status, passed back by Main. The output ends with the last
        // lines of yes x cut by head.
        assertTrue(out.startsWith("7:"));
        assertTrue(out.endsWith("x\nx\n"));
        assertEquals("launched -show x\n", new String(Files.readAllBytes(args.toPath())));
        String text = new String(Files.readAllBytes(script.toPath()));
        assertTrue(text.endsWith("exec sh ${INSTALLDIR}/lib/tuner/tuner.sh $*\n"));
        assertFalse(text.contains("1.0 launcher"));
    }

    @Test
    public void missingDirOrScriptIsAnError() throws Exception {
        String out = run(null, "marimba.tuner.Main");
        assertTrue(out, out.startsWith("1:") && out.contains("ERROR: marimba.dir property not set."));
        File dir = Files.createTempDirectory("install").toFile();
        out = run(dir, "marimba.tuner.Main");
        assertTrue(out, out.startsWith("1:") && out.contains("ERROR: cannot find launch script"));
        // The failed run leaves no script behind.
        assertFalse(new File(dir, "bin/tuner").exists());
    }
}
