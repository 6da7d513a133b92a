/*
 * Each launch copies the launcher scripts into a fresh directory and points JAVA at a shell stub.
 * The stub appends its arguments to a log and exits with the status on the line matching the
 * current call's number. The test then checks the launcher's final status and the command lines it
 * passed on each call.
 */
package marimba.apps.tuner;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import static org.junit.Assert.*;

/**
 * bin/tuner and lib/tuner/tuner.sh of the install tree, run with a stand-in for java that
 * logs its arguments and exits with the next status of a list.
 */
public class TunerLauncherTest {
    /**
     * Set by each launch and read afterwards by the test to build the expected paths.
     */
    File dir;

    /** Runs a copy of the launcher; returns its status and the stand-in's log. */
    String[] launch(String statuses, String... args) throws Exception {
        dir = Files.createTempDirectory("tuner").toFile();
        for (String s : new String[] {"bin/tuner", "lib/tuner/tuner.sh"}) {
            File to = new File(dir, s);
            to.getParentFile().mkdirs();
            Files.copy(new File("install/" + s).toPath(), to.toPath());
        }
        File log = new File(dir, "log");
        // "3,2,0" becomes three lines, one status per stub call in order.
        TunerRun.write(new File(dir, "status"), statuses.replace(',', '\n') + "\n");
        File java = new File(dir, "java");
        // After appending, wc -l gives the call number n, and sed prints line n of status. For
        // example, the second call finds two log lines and exits with 2.
        TunerRun.write(java, "#!/bin/sh\necho \"$*\" >> " + log + "\n" +
                       "exit `sed -n \\`wc -l < " + log + "\\`p " + dir + "/status`\n");
        java.setExecutable(true);

        String[] cmd = new String[args.length + 2];
        cmd[0] = "sh";
        cmd[1] = new File(dir, "bin/tuner").getPath();
        System.arraycopy(args, 0, cmd, 2, args.length);
        ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true);
        pb.environment().put("JAVA", java.getPath());
        Process p = pb.start();
        // Draining the merged output keeps the launcher from blocking on a full pipe before
        // waitFor.
        p.getInputStream().readAllBytes();
        return new String[] {String.valueOf(p.waitFor()),
                             new String(Files.readAllBytes(log.toPath()))};
    }

    @Test
    public void updateThenTunerThenEnd() throws Exception {
        String[] r = launch("3,2,0", "-show");
        assertEquals("0", r[0]);
        String[] runs = r[1].split("\n");
        // Statuses 3, 2, 0 are expected to yield exactly three java calls: the first run, the
        // update run, then a plain tuner run.
        assertEquals(3, runs.length);
        assertTrue(runs[0], runs[0].endsWith(" marimba.apps.tuner.Main -show"));
        assertTrue(runs[1], runs[1].endsWith(" marimba.apps.tuner.Main -update"));
        assertTrue(runs[2], runs[2].endsWith(" marimba.apps.tuner.Main"));
        String lib = dir.getPath() + "/lib/tuner";
        assertTrue(runs[0], runs[0].startsWith("--add-exports java.base/sun.net.www=ALL-UNNAMED " +
                   "--add-exports java.base/sun.net.www.http=ALL-UNNAMED -Djava.security.manager=allow"));
        assertTrue(runs[0], runs[0].contains(" -Dmarimba.dir=" + dir.getPath() + " "));
        assertTrue(runs[0], runs[0].contains(" -cp " + lib + "/tuner.jar "));
    }
}
