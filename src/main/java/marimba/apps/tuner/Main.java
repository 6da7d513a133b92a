/*
 * Starts one tuner per desktop and turns command words into tuner actions. The constructor
 * registers this object as the desktop's TUNER/CMD service. A later launch fails to register and
 * forwards its arguments, which reach the running tuner through invoke and the same parseArguments
 * the first launch used. After loading the tuner, system and user properties, startup either hands
 * over to an InstallerFrame when updateRequired says so, or builds the TunerFrame that
 * parseArguments drives.
 */
package marimba.apps.tuner;

import java.awt.Frame;
import java.io.File;
import java.io.IOException;
import java.util.Vector;

import marimba.castanet.client.CastanetException;
import marimba.castanet.tools.WarningDialog;
import marimba.castanet.util.Props;
import marimba.io.FastInputStream;

public
class Main implements marimba.desktop.ServiceHandler {
    /**
     * Null until startup finishes without an update; parseArguments does nothing while it is null,
     * so commands forwarded before then have no effect.
     */
    TunerFrame tuner;
    /**
     * Rebuilds one command line for sendToService, with each argument preceded by a space:
     * {"-start", "a"} gives " -start a", and null gives an empty string.
     */
    private String argvToString(String[] argv) {
        String rv = "";
        if(argv != null) {
            for(int i = 0; i < argv.length; i++) {
                rv += " " + argv[i];
            }
        }
        return rv;
    }
    /**
     * Implements marimba.desktop.ServiceHandler.invoke
     */
    public boolean invoke(String serviceName, String[] args) {
        parseArguments(args, true);
        return true;
    }

    /**
     * Returns false only for a refused command file or a start without two operands; any other
     * word, even an unknown one, is acted on and gives true.
     */
    boolean parseArguments(String[] tunerArgs, boolean reregister) {
        if (tuner == null)
            return true;
        if (tunerArgs == null || tunerArgs.length == 0) {
            tunerArgs = new String[1];
            tunerArgs[0] = "-show";
        }
        String tunerCommand = null;
        for(int i = 0; i < tunerArgs.length; i++) {
            // Arguments with no option among them are joined with spaces into one path, so a file
            // name containing spaces still arrives whole; an empty or dash-prefixed argument
            // cancels the join.
            if(tunerArgs[i].length() <= 0 || tunerArgs[i].charAt(0) == '-') {
                tunerCommand = null;
                break;
            }
            if(tunerCommand == null) {
                tunerCommand = tunerArgs[i];
            } else {
                tunerCommand += " " + tunerArgs[i];
            }
        }
        if (tunerCommand != null && (new File(tunerCommand)).canRead()) {
            try {
                // read the arguments from the file
                FastInputStream in = new FastInputStream(tunerCommand);
                String tmp;
                try {
                    Vector v = new Vector();
                    in.readLine();    // skip first line
                    // The second line is the command word and is lowercased so "START" matches;
                    // the later lines are its operands, kept as written.
                    if ((tmp = in.readLine()) != null)
                        v.addElement(tmp.toLowerCase());
                    while ((tmp = in.readLine()) != null)
                        v.addElement(tmp);
                    tunerArgs = new String[v.size()];
                    for (int i = 0; i < tunerArgs.length; i++)
                        tunerArgs[i] = (String) v.elementAt(i);
                    // Index 2 is the file's fourth line, the second operand of start; a value
                    // holding '/' or '.' is refused before anything runs.
                    if(tunerArgs.length > 2 &&
                       (tunerArgs[2].indexOf('/') >= 0 ||
                        tunerArgs[2].indexOf('.') >= 0)) {
                       new WarningDialog(tuner,
                                         "Invalid channel",
                                         tunerArgs[2]);
                       return false;
                    }
                } finally {
                    in.close();
                }
            } catch (IOException e) {
            }
        }
        for(int i = 0; i < tunerArgs.length; i++) {
            if ("-start".equals(tunerArgs[i]) || "start".equals(tunerArgs[i])) {
                i++;
                // Needs two operands after the word: for {"start", "a", "b"}, i becomes 1, 1 > 3 -
                // 2 is false, and start gets "a" and "b"; {"start", "a"} returns false.
                if (i > tunerArgs.length - 2) return false;
                tuner.start(tunerArgs[i], tunerArgs[++i], false);
            } else if ("-show".equals(tunerArgs[i]) || "show".equals(tunerArgs[i])) {
                // While show-on-startup is off, the word turns it on instead of showing the frame.
                if (tuner.getShowOnStartup())
                    tuner.show();
                else
                    tuner.setShowOnStartup(true);
            } else if ("-nowin".equals(tunerArgs[i]) || "nowin".equals(tunerArgs[i])) {
            } else {
                // An unknown word acts like show and is then reported on standard output.
                if (tuner.getShowOnStartup())
                    tuner.show();
                else
                    tuner.setShowOnStartup(true);
                System.out.println("Invalid argument: "+tunerArgs[i]);
            }
        }
        return true;
    }

    /**
     * Decides whether to run the installer instead of the tuner, and if so creates the
     * InstallerFrame itself; the caller only has to stop when true comes back.
     */
    boolean updateRequired(String args[], TunerEnvironment env, File root, Props systemProps, Props userProps) {
       boolean update_flag = false;
        boolean init_flag = false;
        if (!root.canWrite()) return false;
        if (args != null && args.length > 0) {
            if ("-update".equals(args[0])) {
                update_flag = true;
                // A second argument that is not an option is stored as marimba.server in the
                // system properties before the installer gets them.
                if (args.length > 1 && args[1].charAt(0) != '-') {
                    systemProps.setProperty("marimba.server", args[1]);
                }
            } else {
                for (int i = 0; i < args.length; i++) {
                    if ("-start".equals(args[i])) {
                        return false;
                    }
                }
            }
        }
        // INIT.txt forces an update and sets the init flag passed to the installer; it is deleted
        // so the next start does not repeat it.
        File init = new File(root, "INIT.txt");
        if (init.exists()) {
            init.delete();
            update_flag = true;
            init_flag = true;
        }
        if (!update_flag) {
            // The next check time is in seconds since the epoch, and the user value is read only
            // when the system one is 0 or missing; with both missing, next is 0 and every start
            // updates.
            long next = Long.parseLong(systemProps.getProperty("marimba.tuner.update", "0"));
            if (next == 0) next = Long.parseLong(userProps.getProperty("marimba.tuner.update", "0"));
            if ((System.currentTimeMillis() / 1000) > next)
                update_flag = true;
        }
        if (update_flag)
            new InstallerFrame(env, root, systemProps, userProps, init_flag);
        return update_flag;
    }

    static final String months[] = { "January", "February", "March",
                                     "April", "May", "June", "July", "August",
                                     "September", "October", "November",
                                     "December" };

    /**
     * getMonth is zero-based and indexes months directly; getYear counts from 1900, so 1900 is
     * added back.
     */
    static String dateString(java.util.Date date) 
    {
        return months[date.getMonth()] + " " + date.getDate() + ", " + (1900+date.getYear());
    }

    Main(String args[]) {
        marimba.desktop.Desktop desktop = marimba.desktop.Desktop.getDesktop();
        // Registration fails when another tuner already owns the service; the arguments then go to
        // that tuner and this process exits, or, if sending fails too, the constructor returns
        // without a tuner.
        if (!desktop.registerService("TUNER", "CMD", this)) {
            if(desktop.sendToService("TUNER", "CMD",
                                     argvToString(args))) {
                System.out.println("Tuner is already running on this desktop.");
                System.exit(0);
            }
            return;
        }

        String home         = System.getProperty("marimba.dir");

        //
        // Load the startup properties
        String propsFile = home + File.separator + "lib" + File.separator +
                           "tuner" + File.separator + "properties.txt";
        Props tunerProps = new Props(new File(propsFile));
        if (!tunerProps.load()) {
            System.out.println("Failed to load tuner properties: "+propsFile);
            return;
        }

        Props systemProps = new Props(tunerProps, new File(home + File.separator + "properties.txt"));
        systemProps.load();     // ignore failure

        String user_path = System.getProperty("user.home") + File.separator + ".marimba";
        File user_root = new File(user_path);
        if (!user_root.exists()) {
            if (!user_root.mkdirs()) {
                System.out.println("Failed to create user directory: "+user_root);
                System.exit(0);
            }
        }
        desktop.hide(user_root);

        Props userProps   = new Props(new File(user_path, "properties.txt"));
        userProps.load();       // ignore failure

        // correct stays 0 when the update date is missing or cannot be parsed, so any parseable
        // release date then replaces it.
        long correct = 0;
        String correctString = systemProps.getProperty("marimba.tuner.update.date");
        if (correctString != null) {
            try {
                java.util.Date date = new java.util.Date(correctString);
                correct = date.getTime();
            } catch (IllegalArgumentException e) {}
        }
        correctString = systemProps.getProperty("marimba.tuner.release.date");
        if (correctString != null) {
            try {
                java.util.Date date = new java.util.Date(correctString);
                // A release date later than the recorded update date overwrites it, in the
                // month-day-year form that dateString writes.
                if (correct < date.getTime()) {
                    systemProps.setProperty("marimba.tuner.update.date", dateString(date));
                }
            } catch (IllegalArgumentException e) {}
        }

        TunerEnvironment env = new TunerEnvironment(systemProps);
        String proxyHost = userProps.getProperty("marimba.proxy.host", null);
        int    proxyPort = userProps.getInteger("marimba.proxy.port", 80);
        if (proxyHost != null)
           env.proxy = proxyHost+":"+proxyPort;

        if (desktop.supports(6))
            desktop.setDialupWatcher(new DialupFrame(new File(home)));

        try {
            if (updateRequired(args, env, new File(home), systemProps, userProps))
                return;
            tuner = new TunerFrame(env, new File(home), new File(user_path), systemProps, userProps);
            parseArguments(args, false);
        } catch (CastanetException e) {
            e.printStackTrace();
        }
    }

    public static
    void main(String args[]) {
        // Realize and dispose a throwaway frame before the tuner starts.
        Frame hack = new Frame("hello");
        hack.addNotify();
        hack.dispose();
        new Main(args);
    }
}
