/*
 * Parses command-line flags into an operation mode, a target directory, a transmitter, a channel
 * and proxy settings, then builds a CastanetUpdate over that directory and runs the chosen
 * operation. The same object serves as both the environment and the observer. Events reported
 * through notify are printed to standard output, filtered by the verbosity level. Errors go to
 * standard error and exit with status 1, and a successful run exits with 0. main sets the upd
 * field right after construction; the proxy and password callbacks read their values from it.
 */
package marimba.castanet.update;

import java.io.File;

import marimba.castanet.util.Password;
import marimba.castanet.util.Props;
import marimba.desktop.Desktop;
import marimba.desktop.FileSystem;

/**
 * The user interface to the Updater. This is the command-line version.
 */ 
public final class UpdateNow implements CastanetEnvironment, CastanetObserver {

  /**
   * Mode codes chosen by the flags and switched on in main; UPDATE is the default.
   */
  static final int UPDATE = 0;
  static final int UNDO = 1;
  static final int CLEAN = 2;
  static final int REPAIR = 3;
  static final int VERIFY = 4;
  static final int PREPARE = 5;

  CastanetUpdate upd;
  /**
   * 0 with -q, 1 by default, 2 with -v, 3 with -V; status prints a message only when its level is
   * at most this value.
   */
  int verbose;

  static {
    // Any failure to load the native library, errors included, is caught and ignored, so startup
    // continues without it.
    try {
      Runtime.getRuntime().loadLibrary("marimba");
    } catch (Throwable e) {
    }
  }

//
// CastanetEnvironment methods
//

  public boolean enableNetwork() { 
    return true;
  }

  public String getHTTPProxy(String reason) {
    // Read from the update's stored properties, which main fills from -proxy before calling
    // saveProperties.
    return upd.getProperty("http.proxy");
  }

  public String getHTTPPassword(boolean isProxy) {
    return upd.getProperty("http.password");
  }

  public String getHTTPUserAgent() {
    return "UpdateNow/0.2J";
  }

  public String getHTTPCookie(String host, String url) {
    return null;
  }

  public boolean rmdir(File dir) {
    return FileSystem.remove(dir, false);
  }

  public boolean hide(File file) {
    return Desktop.getDesktop().hide(file);
  }

//
// CastanetObserver methods
//

  void status(int level, String s) {
    // For example, a level-2 message such as "create:" appears only with -v or -V, while level-0
    // messages still appear under -q.
    if (level<=verbose)
      System.out.println(s);
  }

  /**
   * Verification problems and unknown codes use level 0, so they show even when quiet; per-file
   * events use level 2.
   */
  public void notify(CastanetUpdate update, int msg, Object arg) {
    switch (msg) {
    case CASTANET_UPDATE_CONNECTING: 
      status(1, "connecting: "+"\t"+arg); return;
    case CASTANET_UPDATE_SENDING: 
      status(1, "sending: "+"\t"+arg); return;
    case CASTANET_UPDATE_WAITING: 
      status(1, "waiting: "+"\t"+arg); return;
    case CASTANET_UPDATE_RECEIVING: 
      status(1, "receiving: "+"\t"+arg); return;

    case CASTANET_UPDATE_TRANSFER: 
      status(2, "transfer: \t"+arg);
      return;

    case CASTANET_UPDATE_INSTALLING: 
      status(1, "installing"); 
      return;
    case CASTANET_UPDATE_INSTALL: 
      status(2, "instal: \t"+arg);
      return;

    case CASTANET_UPDATE_REPAIRING: 
      status(1, "repairing"); 
      return;
    case CASTANET_UPDATE_NO_CHANGES: 
      status(1, "no changes necessary"); 
      return;
    case CASTANET_UPDATE_DONE: 
      status(1, "update complete");
      return;

    case CASTANET_UPDATE_CREATE:
      status(2, "create: \t"+arg);
      return;
			
    case CASTANET_UPDATE_UPDATE:
      status(2, "update: \t"+arg);
      return;
			
    case CASTANET_UPDATE_MKDIR:
      status(2, "mkdir: \t\t"+arg);
      return;

    case CASTANET_UPDATE_DELETE:
      status(2, "delete: \t"+arg);
      return;

    case CASTANET_UPDATE_BUILD:
      // Each build event prints a dot with no newline, which is why main prints an empty line
      // after the update finishes.
      if (verbose > 0) {
        System.out.print(".");
	System.out.flush();
      }
      return;

    case CASTANET_VERIFY_MISSING:
      status(0, "missing:\t"+arg);
      return;
    case CASTANET_VERIFY_CANT_READ:
      status(0, "can't read:\t"+arg);
      return;
    case CASTANET_VERIFY_CANT_WRITE:
      status(1, "can't write:\t"+arg);
      return;
    case CASTANET_VERIFY_NOT_DIRECTORY:
      status(0, "not directory:\t"+arg);
      return;
    case CASTANET_VERIFY_NOT_FILE:
      status(0, "not file:\t"+arg);
      return;
    case CASTANET_VERIFY_READ_ERROR:
      status(0, "read error:\t"+arg);
      return;
    case CASTANET_VERIFY_MODIFIED:
      status(0, "modified:\t"+arg);
      return;

    case CASTANET_PROGRESS_START:
    case CASTANET_PROGRESS_UPDATE:
    case CASTANET_PROGRESS_DONE:
      status(1, "progress:\t"+arg);
      return;

    // Percent events are dropped at every verbosity level.
    case CASTANET_PROGRESS_PERCENT:
      return;

    default:
      // An unknown code is printed with its number and its argument, or with nothing after the
      // code when the argument is null.
      status(0, "error "+msg+" "+(arg!=null?arg.toString():""));
      return;
    }
  }

//
// Main
//

  static void usage(String s) {
    System.err.println("error: "+s);
    System.err.println("use: UpdateNow [-q] [-v] [-d <dir>] [-proxy [host[:port] [passwd]]]");
    System.err.println("               [-update] [-undo] [-clean] [-repair] [-verify] [-prepare]");
    System.err.println("               [-transmitter [host[:port]]] [-channel name]");
    System.exit(1);
  }

  static void error(String error) {
    System.err.println("error: "+error);
    System.exit(1);
  }

  public static void main(String argv[]) {
    File dir = null;
    String chan = null;
    String tx = null;
    String proxy = null;
    String passwd = null;
    int verbose = 1;
    int mode = UPDATE;
    int i;
    // Flags are read left to right, and a later mode flag overrides an earlier one. The first bare
    // argument becomes the directory; a second one is rejected.
    for (i = 0; i < argv.length; i++) {
      String s = argv[i];
      if (s.equals("-q"))
	verbose = 0;
      else if (s.equals("-v"))
	verbose = 2;
      else if (s.equals("-V"))
	verbose = 3;
      else if (s.equals("-d"))
	if (i+1 < argv.length) {
	  dir = new File(argv[++i]);
	} else {
	  error("argument missing: -d");
	}
      else if (s.equals("-proxy")) {
	proxy = "";
	passwd = "";
	// Takes up to two following arguments that don't start with "-". For example, "-proxy
	// host:8080 pw -update" sets the proxy and an encoded password. A bare "-proxy" leaves both as
	// empty strings, which are still stored in update mode.
	if (i+1 < argv.length && !argv[i+1].startsWith("-"))
	  proxy = argv[++i];
	if (i+1 < argv.length && !argv[i+1].startsWith("-"))
	  passwd = Password.encode(argv[++i]);
      }
      else if (s.equals("-tx") && i+2 < argv.length) {
	tx = argv[++i];
	chan = argv[++i];
      }
      else if (s.equals("-transmitter") && i+1 < argv.length)
	tx = argv[++i];
      else if (s.equals("-channel") && i+1 < argv.length)
	chan = argv[++i];
      else if (s.equals("-update"))
	mode = UPDATE;
      else if (s.equals("-undo"))
	mode = UNDO;
      else if (s.equals("-clean"))
	mode = CLEAN;
      else if (s.equals("-repair"))
	mode = REPAIR;
      else if (s.equals("-verify"))
          mode = VERIFY;
      else if (s.equals("-prepare"))
	mode = PREPARE;
      else if (s.startsWith("-"))
	usage("invalid flag: "+s);
      else if (dir == null) {
        dir = new File(s);
      }
      else
	usage("invalid argument: "+s);
    }

    // With no directory given, the current working directory is used.
    if (dir == null)
      dir = new File(System.getProperty("user.dir"));

    if (!dir.exists())
        error("no such directory: "+dir);
    if (!dir.isDirectory())
        error("not a directory: "+dir);
   
    UpdateNow sampleClient = new UpdateNow();
    sampleClient.verbose = verbose;
    CastanetUpdate upd;
    try {
      upd = new CastanetUpdate(sampleClient, sampleClient, dir);
    } catch (CastanetException e) {
      // The return only satisfies definite assignment of upd, because error exits.
      error("exception: "+e); return;
    }
    sampleClient.upd = upd;

    switch (mode) {
    case UPDATE: {
      if (tx == null) {
	tx = upd.getProperty("transmitter");
        if (tx == null) {
          error("transmitter missing");
        }
      }
      // A transmitter with no port gets port 80, so "host" becomes "host:80".
      if (tx.indexOf(':')<0)
	tx = tx+":80";
      upd.setProperty("transmitter", tx);
      // The channel comes from -channel or -tx first, then from "name" in the directory's
      // properties.txt, then from the stored "channel" property.
      if (chan == null) {
        // get the channel name or alias from the properties
        File propsfile = new File(dir, "properties.txt");
        Props props = new Props(propsfile);
        props.load();
        chan = props.getProperty("name");
        if (chan == null) {
          chan = upd.getProperty("channel");
          if (chan == null) {
            error("channel missing");
          }
        }
      }
      upd.setProperty("channel", chan);
      if (proxy!=null) {
	upd.setProperty("http.proxy", proxy);
	upd.setProperty("http.password", passwd);
      }
      // Settings are saved before the update runs, so the chosen transmitter, channel and proxy
      // persist even if the update fails.
      upd.saveProperties();
      if (!upd.update()) {
        error("update failed: "+dir);
      }
      System.out.println();
      // The index is printed only with -V.
      if (verbose>2)
	upd.index.print();
      if (verbose>0)
        System.out.println("done");
      break;
    }

    case UNDO: {
      // usage exits with status 1, so the break is never reached.
      usage("undo not implemented"); 
      break; 
    }

    case CLEAN: {
      // Clean repairs the directory first when a repair is needed; a failed repair exits before
      // any cleanup.
      if (upd.repairNeeded()) {
        if (!upd.repair()) {
          error("repair failed: "+dir);
        }
      }
      if (!upd.clean()) {
        error("cleanup failed: "+dir);
      }
      if (verbose>0)
        System.out.println("done");
      break;
    }

    case REPAIR: {
      if (upd.repairNeeded()) {
        if (!upd.repair()) {
          error("repair failed: "+dir);
        }
      } else {
        if (verbose>0)
          System.out.println("no repair needed: "+dir);
      }
      break;
    }

    case VERIFY: {
      if (upd.repairNeeded()) {
        // Verification refuses to run on a directory that needs repair.
        error("repair needed: "+dir);
      }
      if (!upd.verify()) {
        error("verify failed: "+dir);
      }
      break;
    }

    case PREPARE: {
      if (!upd.prepare()) {
        error("Failed to prepare directory: "+dir);
      }
      if (verbose>0)
        System.out.println();
      if (verbose>1)
        upd.index.print();
      break;
    }

    default:
      break;
    }

    System.exit(0);
  }
}
