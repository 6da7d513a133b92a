/*
 * Rewrites the bin/tuner launch script under the marimba.dir install root so that it hands off to
 * lib/tuner/tuner.sh. It then runs that script with this program's arguments and exits with the
 * script's status. Any failure prints a message and exits with status 1.
 */
package marimba.tuner;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import marimba.io.FastOutputStream;

public class Main
{
    public static void main(String argv[])
    {
        System.out.println("NOTICE: upgrading launch script from 1.0 to 1.1");

        String home = System.getProperty("marimba.dir");
        if (home == null)
        {
            System.out.println("ERROR: marimba.dir property not set.");
            System.exit(1);
        }

        File homedir = new File(home);
        File bindir = new File(homedir, "bin");
        File libdir = new File(homedir, "lib" + File.separator + "tuner");

        File launcher = new File(bindir, "tuner");
        // The script must already exist; a missing one ends the run here.
        if (!launcher.exists())
        {
            System.out.println("ERROR: cannot find launch script: " + launcher);
            System.exit(1);
        }

        try
        {
            FastOutputStream fos = new FastOutputStream(launcher);
            fos.println("#!/bin/sh");
            // The script derives the install root from its own location.
            fos.println("DIR=`dirname $0`");
            fos.println("INSTALLDIR=`cd $DIR/..;pwd`");
            fos.println();
            // exec replaces the shell with tuner.sh, forwarding every argument.
            fos.println("exec sh ${INSTALLDIR}/lib/tuner/tuner.sh $*");
            fos.close();
        }
        catch (IOException ioe)
        {
            System.out.println("ERROR: cannot overwrite launch script: " + launcher);
            System.exit(1);
        }

        // For example, argv {"-x"} gives {".../bin/tuner", "-x"}.
        String[] cmd = new String[argv.length + 1];
        cmd[0] = launcher.toString();
        System.arraycopy(argv, 0, cmd, 1, argv.length);

        try
        {
            // The child shares this process's console, and its exit code becomes ours.
            Process p = new ProcessBuilder(cmd).inheritIO().start();
            System.exit(p.waitFor());
        }
        catch (IOException ioe)
        {
            System.out.println("ERROR: failed to launch: " + Arrays.toString(cmd));
        }
        catch (InterruptedException ie)
        {
            System.out.println("WARNING: wait interrupted, exiting ...");
        }
        catch (Throwable err)
        {
            System.out.println("THROWABLE: " + err);
            err.printStackTrace();
        }

        // Reached only after a launch failure, an interrupt or another Throwable.
        System.exit(1);
    }
}
