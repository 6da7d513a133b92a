/*
 * Boot sequence for the tuner on a Mac OS desktop. setup trims trailing "/" from user.dir and
 * user.home, derives the marimba.dir, tuner.dir and marimba.root properties, loads the native
 * "marimba" library and installs a toolbox patch. main exits with status 1 if setup fails, and
 * otherwise passes its arguments to Main.main. openFile sends a file path to the "TUNER" service
 * when the desktop supports capability 4, and otherwise reads the file's lines into an argument
 * array.
 */
package marimba.apps.tuner;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.Properties;
import java.util.Vector;

import marimba.desktop.Desktop;
import marimba.desktop.MacOSDesktop;
import marimba.io.FastInputStream;

/**
  * Boot entry point for the tuner.
  */
public
class TunerBoot {

    /**
     * While this is false, print writes nothing.
     */
    public static final boolean debug = false;

    public static void print(String msg) {
		if (debug) {
			System.out.println(msg);
		}
    }

    
    public static void openFile(String filepath) {

	Desktop d = Desktop.getDesktop();
	if (d.supports(4)) {
	    d.sendToService("TUNER", "CMD", filepath);
	    return;
	}
		
	Vector list = new Vector();
	
	String line;
	
	try {
	    FastInputStream in = new FastInputStream(new File(filepath));
		    
	    try {
		// The first line is skipped and the second is lowercased, e.g. "-URL" becomes "-url". Any
		// later lines are kept as they are.
		in.readLine();		// Skip first line

		// Process second line specially, because it can be a command
		String command = in.readLine();
		if (command != null) {
		    list.addElement(command.toLowerCase());
		}
		
		while ((line = in.readLine()) != null) {
		    list.addElement(line);
		}
	    } finally {
		in.close();
	    } 
	} catch (IOException e) {
	    // On a read error, the list keeps whatever lines were read before the failure.
	    e.printStackTrace();
	}
	
	String[] argv = new String[list.size()];
	
	for (int i = 0; i < argv.length; i++) {
	    argv[i] = (String)list.elementAt(i);
	}

	// If the first argument contains '-' anywhere, its first character is removed, so "-url"
	// becomes "url".
	if (argv.length > 0 && argv[0].indexOf('-') != -1) {
	    argv[0] = argv[0].substring(1);
	}
    }

    public static boolean setup() {

	Properties sysprops = System.getProperties();

	print("class path = " + sysprops.getProperty("java.class.path"));
	print(" os.name = " + sysprops.getProperty("os.name"));

	String str = sysprops.getProperty("user.dir");

	print(" user.dir = " + str);

	// strip a trailing separator from user.dir

	if (str.endsWith("/")) {
	    print(" fixing user.dir path ");
	    str = str.substring(0, str.length() - 1);
	    sysprops.put("user.dir", str);
	}
	
	// Both directory properties get the trimmed path, e.g. "/apps/tuner/" becomes "/apps/tuner".
	sysprops.put("marimba.dir", str);
	sysprops.put("tuner.dir", str);

	// strip a trailing separator from user.home and derive marimba.root from it

	str = sysprops.getProperty("user.home");
	if (str.endsWith("/")) {
	    print(" fixing user.dir path ");
	    str = str.substring(0, str.length() - 1);
	    sysprops.put("user.home", str);
	    print("new home = " + str);
	}
	
	// With home "/u/x", marimba.root becomes "/u/x" + File.separator + ".marimba".
	sysprops.put("marimba.root", str + File.separator + ".marimba");

	print(" loading marimba.cfm ");

	try {
		String LIB = (new StringBuffer(System.getProperty("user.dir")).append(":lib:marimba.cfm").toString()).replace('/', ':');
		if (LIB.startsWith(":")) {
			LIB.substring(1);
		}

	    // If the native library is missing, setup returns false before the toolbox patch runs, and
	    // main then exits.
	    System.loadLibrary("marimba");
	} catch (UnsatisfiedLinkError e) {
	    e.printStackTrace();
	    print("could not load marimba library!");
	    return(false);
	}

	// The cast needs the desktop to be a MacOSDesktop; on any other desktop it throws
	// ClassCastException.
	print(" patching menu code ");
	((MacOSDesktop)Desktop.getDesktop()).InitToolBoxPatch();
	print(" patched menu code ");
	
	return(true);
    }
    
    public static void main(String args[]) {
	print("TunerTime = " + new Date().toString());

	if(!setup()) {
	    System.exit(1);
	}

	print("args:");
	for (int i=0; i<args.length; i++) {
	    print(i	+ ": " + args[i]);
	}
		
	print("tuner launch");
	Main.main(args);
    }
}
