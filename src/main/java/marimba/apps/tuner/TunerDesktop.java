/*
 * Connects the tuner to the host desktop through a task icon with Show, Hide and Exit commands, an
 * icon animation, and menu or desktop shortcuts for channels. notify() reacts to Castanet events
 * by starting or stopping the animation and by adding or removing channel menu shortcuts. tick()
 * drives the animation from the master timer. Each shortcut uses a copied channel icon whose
 * checksum is stored beside the channel data, so an unchanged icon is not copied again. stopUI()
 * releases the desktop, after which tick() stops rescheduling.
 */
package marimba.apps.tuner;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import marimba.castanet.client.CastanetChannel;
import marimba.castanet.client.CastanetFile;
import marimba.castanet.client.CastanetObject;
import marimba.castanet.client.CastanetObserver;
import marimba.castanet.client.CastanetTransmitter;
import marimba.desktop.Desktop;
import marimba.desktop.TaskIconHandler;
import marimba.io.FastInputStream;
import marimba.io.FastOutputStream;
import marimba.util.Timer;
import marimba.util.TimerClient;

class TunerDesktop implements TimerClient, TaskIconHandler, CastanetObserver {
  static final int TASK_ICON_NUMBER = 5282;
  static final boolean debug = false;

  TunerFrame tunerFrame;

  Desktop desktop;

  String iconDir = "/lib/tuner/dish/";

  /**
   * Frame number of the animated task icon, cycling from 1 to 4.
   */
  int current = 1;
  boolean animate = false;

  /**
   * Object whose next add event is skipped; event 407 sets it.
   */
  Object ignore;

  TunerDesktop(TunerFrame tunerFrame) {
    this.tunerFrame = tunerFrame;
    desktop = Desktop.getDesktop();
    clearChannels();
  }

  public void notify(CastanetObject o, int code, Object arg) {
    switch(code) {
      case 103:
        startAnimation();
        break;

      case 104:
        desktop.DisableNetwork();
        stopAnimation();
        break;

      case 111:
      case 402:
        if (arg instanceof CastanetChannel) {
          removeChannel((CastanetChannel) arg);
        }
        break;

      case 403:
        // do not add channel that is ignored
        if ((ignore != null && ignore == arg) || !(arg instanceof CastanetChannel)) {
          if (ignore != null) {
            ignore = null;
          }
          break;
        }

        addChannel((CastanetChannel) arg);
        break;

      case 407:
        ignore = arg;
        break;
    }
  }

  void startUI() {
    if (desktop.supports(2)) {
      // set iconDir here
      iconDir = System.getProperty("marimba.dir") + iconDir.replace('/', File.separatorChar);
      desktop.addTaskIcon(TASK_ICON_NUMBER, iconDir + "T1.ico", 
              "Marimba Tuner",
              "Show Tuner;Hide Tuner;Exit", this);
    }
    else {
      // When supports(2) is false there is no task icon, so the frame is shown at startup instead.
      tunerFrame.setShowOnStartup(true);
    }
  }
 
  void stopUI() {
    if (desktop.supports(2)) {
      desktop.deleteTaskIcon(TASK_ICON_NUMBER);
      animate = false;
    }
    // Setting desktop to null makes the next tick() return -1.
    desktop.dispose();
    desktop = null;
  }

  // Task Icon Handler methods

  public void iconNotify(int id, String command) {
    if (tunerFrame != null) {
      if (command == null) {
        tunerFrame.show();
      }
      else if (command.equals("Exit")) {
        tunerFrame.show();
        tunerFrame.exit(0);
      }
      else if (command.equals("Show Tuner")) {
        tunerFrame.show();
      }
      else if (command.equals("Hide Tuner")) {
        tunerFrame.hide();
      }
    }
  } 

  // Timer Client method

  public long tick(long time, Object arg) {
    // While animating, it shows frames T1 to T4 in turn and returns a time 500 ms ahead, as
    // startAnimation() uses when scheduling; current 4 draws T4 and wraps to 1. Otherwise,
    // including after stopUI(), it resets the icon to T1 and returns -1.
    if (desktop == null) {
      return -1;
    }

    if (animate) {
      desktop.changeTaskIcon(TASK_ICON_NUMBER, iconDir + "T" + current + ".ico", "Marimba Tuner receiving...");
      current++;
      if (current > 4)
        current = 1;
      return System.currentTimeMillis() + 500;
    }

    current = 1;
    desktop.changeTaskIcon(TASK_ICON_NUMBER, iconDir + "T1.ico", "Marimba Tuner");
    return -1;
  }

  public void startAnimation() {
    if (desktop.supports(2)) {
      animate = true;
      Timer.master.add(this, System.currentTimeMillis() + 500, null);
    }
  }

  public void stopAnimation() {
    // Only clears the flag; the next tick resets the icon.
    animate = false;
  }

  void showUI() {
    if (!desktop.supports(2)) {
      tunerFrame.show();
    }
  }

  /**
   * Hides the frame and returns false when supports(2) holds; otherwise it returns true without
   * hiding.
   */
  boolean hideUI() {
    if (desktop.supports(2)) {
      tunerFrame.hide();
      return false;
    }
    return true;
  }

  //
  // shortcut/menu handling
  //

  void addChannels() {
    CastanetTransmitter[] transmitters = tunerFrame.ws.getTransmitters();

    if (transmitters != null) {
      for (int i = 0; i < transmitters.length; i++) {
        // Only channels listed by getChannels(403) get shortcuts, the same code whose event adds a
        // channel in notify().
        CastanetChannel[] channels = transmitters[i].getChannels(403);

        if (channels != null) {
          for (int j = 0; j < channels.length; j++) {
            addChannel(channels[j]);
          }
        }
      }
    }
  }

  boolean addChannel(CastanetChannel channel) {
    return addChannel(channel, 1);
  }

  String getIconCheckPath(CastanetChannel channel) {
    // The checksum record sits one level above the channel's data directory.
    return channel.getDataDirectory() + File.separator + ".." + File.separator + "_iconDesc";
  }
  
  void writeIconCheckFile(CastanetChannel chan, CastanetFile sourceIcon) {
    try {
      FastOutputStream ostream = new FastOutputStream(getIconCheckPath(chan));
      try {
        ostream.writeUTF(sourceIcon.getChecksum().toString());
      }
      finally {
        ostream.close();
      }
    }
    catch(IOException ioe) {
    }
  }

  /**
   * A copy is needed unless the recorded checksum matches the source; a missing or unreadable
   * record counts as needing one.
   */
  boolean copyIconRequired(CastanetChannel chan, CastanetFile sourceIcon) {
    try {
      FastInputStream istream = new FastInputStream(getIconCheckPath(chan));
      try {
        if (istream.readUTF().equals(sourceIcon.getChecksum().toString())) {
          return false;
        }
      }
      finally {
        istream.close();
      }
    }
    catch(IOException ioe) {
    }
    return true;
  }
  
  String copyIconFile(CastanetChannel chan, String iconName, boolean bmpFallback) {
    chan.cacheFile(iconName);
    CastanetFile sourceIcon = chan.getFile(iconName);

    if (sourceIcon == null) {
      return null;
    }

    // The destination is "_icon" plus the encoded channel name, with ".bmp" added when the
    // OS-specific icon property supplied the name.
    String destPath = chan.getDataDirectory() + File.separator + ".." + File.separator +
      "_icon" + chan.getEncodedName();
    if (bmpFallback) {
      destPath += ".bmp";
    }

    // If the checksum is unchanged, the existing path is returned without copying.
    if (!copyIconRequired(chan, sourceIcon)) {
      return destPath;
    }
    
    boolean ioError = false;
    try {
      // do file copy
      InputStream istream = sourceIcon.getInputStream();
      try {
        FastOutputStream ostream = new FastOutputStream(destPath);
        try {
          byte[] buf = new byte[512];
          int c;
          while ((c = istream.read(buf)) != -1) {
            ostream.write(buf, 0, c);
          }
        }
        finally {
          ostream.close();
        }
      }
      finally {
        istream.close();
      }
    }
    catch(IOException ioe) {
      ioError = true;
    }
    
    // A failed copy deletes the partial file and records no checksum, so the next call tries
    // again.
    if (ioError) {
      new File(destPath).delete();
      return null;
    }
    writeIconCheckFile(chan, sourceIcon);
    return destPath;
  }
  
  /**
   * Type 1 makes a menu shortcut under Channels/<host>; if the startMenuOption property is
   * "false", it reports success and does nothing. Otherwise it falls through to the shared code
   * also used by type 0, a desktop shortcut. Any other type returns false.
   */
  boolean addChannel(CastanetChannel chan, int type) {
    switch (type) {
    case 1:
      if ("false".equals(tunerFrame.getProperty("marimba.options.startMenuOption", "true"))) {
        return true;
      }

    case 0:
      break;

    default:
      return false;
    }

    if (!desktop.supports(type)) {
      return false;
    }

    String iconfile = null;
    // The OS-specific icon property is preferred and allows the .bmp name; otherwise the generic
    // icon property is used without it.
    String iconName = chan.getChannelProperty(Desktop.getOSString().toLowerCase() + ".icon");

    boolean bmpAllowed = true;
    if (iconName == null) {
      iconName = chan.getChannelProperty("icon");
      bmpAllowed = false;
    }
    
    if (iconName != null) {
      iconfile = copyIconFile(chan, iconName, bmpAllowed);
    }

    // command and parameters
    String command = System.getProperty("tuner.program");
    CastanetTransmitter t = chan.getTransmitter();

    // The shortcut runs the tuner.program command with "-start <host>:<port> <encoded name>".
    String parameter = " -start " + t.getHost() + ":" + t.getPort() + " " + chan.getEncodedName();

    switch (type) {
    case 0:
      return desktop.addShortcut(command, chan.getEncodedName(), parameter, iconfile);

    case 1:
      return desktop.addMenuShortcut(command, "Channels" + File.separator + t.getHost(), 
                                     chan.getEncodedName(), parameter, iconfile);
    }

    return false;
  }

  boolean removeChannel(CastanetChannel chan) {
    // Only menu shortcuts are removed; shortcuts made with type 0 stay.
    if (!desktop.supports(1)) {
      return false;
    }

    CastanetTransmitter t = chan.getTransmitter();
    return desktop.removeMenuShortcut("Channels" + File.separator + t.getHost(), chan.getEncodedName());
  }

  boolean clearChannels() {
    if (!desktop.supports(1)) {
      return false;
    }
    // Called from the constructor, so the Channels menu is emptied at each start and can then be
    // refilled by addChannels().
    return desktop.clearMenuShortcuts("Channels");
  }
}
