/*
 * Runs a paged installer and update wizard for the tuner. handleEvent maps button actions and
 * page-entry events to reset and apply methods, which copy widget values to and from the user
 * properties, save them and move to the next page. The forward order is user, connection, then
 * modem or (on Solaris) mailcap, then proxy, then update; back buttons retrace the same choices
 * using proxyOption and the connection widgets. Starting the update runs run on a separate thread,
 * which drives a CastanetUpdate whose progress and errors come back through notify. Tuner
 * properties hold the last and next update times, while user properties hold connection and
 * identity settings.
 */
package marimba.apps.tuner;

import java.awt.Dimension;
import java.awt.Event;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Date;

import marimba.castanet.update.CastanetException;
import marimba.castanet.update.CastanetObserver;
import marimba.castanet.update.CastanetUpdate;
import marimba.castanet.util.Password;
import marimba.castanet.util.ProgressInfo;
import marimba.castanet.util.Props;
import marimba.desktop.Desktop;
import marimba.gui.PlayerFrame;
import marimba.gui.Widget;
import marimba.gui.WidgetConstants;
import marimba.io.FastInputStream;
import marimba.io.FastOutputStream;

/**
 * Serves both as the observer handed to the CastanetUpdate built in run and as the Runnable for
 * the update thread.
 */
class InstallerFrame extends PlayerFrame implements CastanetObserver, Runnable {

  /**
   * Updater created by run; cancel-update cancels it and clears this field, while run keeps its
   * own local reference.
   */
  CastanetUpdate update;
  TunerEnvironment env;
  File installDir;
  Props tunerProps;
  Props userProps;
  ProgressWidget progress;
  /**
   * True on a first install: the change-connection button is hidden, and connection-back returns
   * to the user page instead of the update page.
   */
  boolean initialUpdate;
  /**
   * Set when NO_CHANGES arrives and cleared on CONNECTING, so a later DONE in the same run does
   * not redo the complete page.
   */
  boolean noChanges;

  InstallerFrame(TunerEnvironment env, File installDir, Props tunerProps, Props userProps, boolean initialUpdate) {
    super(null, true);

    this.env = env;
    this.installDir = installDir;
    this.tunerProps = tunerProps;
    this.userProps = userProps;
    this.initialUpdate = initialUpdate;

    // file turns the slash path into a platform path, e.g. lib\tuner\install.gui under installDir
    // on Windows.
    this.util.setPresentation(file(installDir, "lib/tuner/install.gui"));

    this.util.setText("tuner-version", "Version: " + tunerProps.getProperty("marimba.tuner.version"));

    // Pre-ticks the proxy option when a proxy host is already stored.
    if (userProps.getProperty("marimba.proxy.host") != null) {
      this.util.setBoolean("proxy-option", true);
    }

    // A repeat update skips the setup pages and opens directly on the update page.
    if (initialUpdate) {
      Widget w = this.util.getWidget("change-connection");
      if (w != null) {
	w.hide();
      }
    } else {
      this.util.gotoPage("update");
    }

    this.progress = (ProgressWidget)this.util.getWidget("progress.progress");

    // place in center of screen

    Dimension size = size();
    Dimension screen = getToolkit().getScreenSize();

    // Centers the frame; a 400x300 frame on a 1024x768 screen lands at (312, 234).
    move((screen.width-size.width)/2, (screen.height-size.height)/2);
    show();
    toFront();
  }

  /**
   * Joins a slash-separated relative name onto dir using the platform separator and returns the
   * resulting path string.
   */
  String file(File dir, String name) {
    name = name.replace('/', File.separatorChar);
    return new File(dir, name).getPath();
  }

  //
  // user-configuration page
  //

  void resetUserInfo() {
    // Refills the user page fields from the stored user properties each time that page is shown.
    this.util.setText("userName", userProps.getProperty("marimba.user.name"));
    this.util.setText("userEmail", userProps.getProperty("marimba.user.email"));
    this.util.setText("userCity", userProps.getProperty("marimba.user.city"));
    this.util.setText("userZip", userProps.getProperty("marimba.user.zip"));
    this.util.setText("userCountry", userProps.getProperty("marimba.user.country"));
  }

  void applyUserInfo() {
    String name = this.util.getText("userName").trim();
    String email = this.util.getText("userEmail").trim();

    // Stores the untrimmed field texts, saves the properties to disk, then advances to the
    // connection page.
    userProps.setProperty("marimba.user.name", this.util.getText("userName"));
    userProps.setProperty("marimba.user.email", this.util.getText("userEmail"));
    userProps.setProperty("marimba.user.city", this.util.getText("userCity"));
    userProps.setProperty("marimba.user.zip", this.util.getText("userZip"));
    userProps.setProperty("marimba.user.country", this.util.getText("userCountry"));
    userProps.save();

    this.util.gotoPage("connection");
  }


  //
  // connection options page
  //

  void resetConnectionInfo() {
    Desktop desktop = Desktop.getDesktop();
    // When the desktop supports the capability checked here, the stored connect type picks the
    // radio button, and anything other than modem selects direct; otherwise the modem choice is
    // disabled and direct is forced.
    if (desktop.supports(6)) {
      String type = userProps.getProperty("marimba.options.connect-type");
      boolean modem = "modem".equals(type);
      this.util.setValue(modem ? "connect-modem" : "connect-direct", "true");
    } else {
      Widget w = this.util.getWidget("connect-modem");
      if (w != null) {
        w.disable();
      }
      this.util.setValue("connect-direct", "true");
    }
  }

  /**
   * Remembers the proxy checkbox from the connection page so proxyNext and update-back know
   * whether the proxy page is on the path.
   */
  boolean proxyOption = false;

  void applyConnectionInfo() {
    Desktop desktop = Desktop.getDesktop();
    // Choosing no connection jumps to the internet page without saving anything.
    if (this.util.getBoolean("connect-none")) {
      this.util.gotoPage("internet");
      return;
    }

    boolean direct = this.util.getBoolean("connect-direct");
    proxyOption = this.util.getBoolean("proxy-option");

    userProps.setProperty("marimba.loading.times", "any");
    // Direct connections load every 15 minutes and modem ones hourly, at any time of day.
    userProps.setProperty("marimba.loading.frequency", direct ? "15min" : "hourly");
    if (desktop.supports(6)) {
      userProps.setProperty("marimba.options.connect-type", direct ? "direct" : "modem");
    } else {
      // must be direct
      userProps.setProperty("marimba.options.connect-type", "direct");
      this.util.setBoolean("connect-direct", true);
    }
    // A direct connection clears any dialup server set on the desktop.
    if (direct) {
      desktop.setDialupServer(null);
    }

    userProps.save();

    // Modem users go to the modem page before the mailcap or proxy step.
    if (desktop.supports(6)) {
      if (this.util.getBoolean("connect-modem")) {
        this.util.gotoPage("modem");
        return;
      }
    }

    // Continues to the mailcap page on Solaris, else as proxyNext: to the proxy page if the proxy
    // option is ticked; otherwise proxyNext clears the proxy.
    mailcapNext();
  }

  //
  // Modem configuration page
  //

  void applyModemConfig() {
    // Applies the modem settings from the warning page against the desktop's current dialup
    // server, then continues to the proxy step.
    ModemConfig.applyUserInfo(userProps, Desktop.getDesktop().getDialupServer(), this.util);
    proxyNext();
  }
  
  //
  // Modem connection page
  //

  void applyModemInfo() {
    boolean modem = this.util.getBoolean("connect-modem");
    ModemConfig.applyConnectionOptions(modem ? "modem" : "direct", this.util, userProps);
    // A server that ModemConfig reports as supported gets the modem-warning page first; otherwise
    // the flow goes straight to the proxy step.
    if (ModemConfig.supported(this.util.getText("connect-server"))) {
      this.util.gotoPage("modem-warning");
    } else {
      proxyNext();
    }
  }

  void resetModemInfo() {
    // Refills the modem page widgets from the stored connection options.
    ModemConfig.resetConnectionOptions(userProps, this.util, true);
  }

  //
  // HTTP proxy page
  //

  void resetProxyInfo() {
    this.util.setText("proxyHost", userProps.getProperty("marimba.proxy.host"));
    this.util.setText("proxyPort", userProps.getProperty("marimba.proxy.port"));

    // The stored value is the encoded form of user:password; after decoding it is split at the
    // first colon, so u:p:w gives user u and password p:w.
    String password = userProps.getProperty("marimba.proxy.password", null);
    if (password == null || password.length() <= 0) {
      this.util.setText("proxyUser", "");
      this.util.setText("proxyPassword", "");
    } else {
      password = Password.decode(password);
      int colon = password.indexOf(':');
      String proxyUser = password.substring(0, colon);
      password = password.substring(colon + 1);
      this.util.setText("proxyUser", proxyUser);
      this.util.setText("proxyPassword", password);
    }
  }

  void applyProxyInfo() {
    String host = this.util.getText("proxyHost");
    String port = this.util.getText("proxyPort");

    // An empty host removes the stored proxy and clears env.proxy, so the tuner connects directly.
    if (host.equals("")) {
      userProps.remove("marimba.proxy.host");
      userProps.remove("marimba.proxy.port");
      this.env.proxy = null;
    } else {
      try {
        int p;

        // An empty port defaults to 80, so host cache yields env.proxy cache:80 and stored port
        // 80.
        if (port.equals("")) {
          p = 80;
        } else {
          p = Integer.parseInt(port);
        }

        // preload address cache

        AddressCache.fixup(host);
        // A host that does not resolve shows a transient error and leaves the user on the proxy
        // page with nothing saved.
        if (env.DNSLookup(host) == null) {
          this.util.setText("proxy-error", "Unknown host: " + host);
          this.util.clearText("proxy-error", 2000);
          return;
        }

        userProps.setProperty("marimba.proxy.host", host);
        userProps.setProperty("marimba.proxy.port", String.valueOf(p));
        this.env.proxy = host + ":" + p;
      } catch (NumberFormatException e) {
        this.util.setText("proxy-error", "Invalid port number: " + port);
        this.util.clearText("proxy-error", 2000);
        return;
      }
    }

    String proxyUser = this.util.getText("proxyUser");
    // The port variable is reused for the user:password credential; two empty fields give exactly
    // a colon, which is stored as an empty password.
    port = proxyUser + ":" + this.util.getText("proxyPassword");

    if (port.equals(":")) {
      userProps.setProperty("marimba.proxy.password", "");
      env.password = null;
    } else {
      String enc = Password.encode(port);
      userProps.setProperty("marimba.proxy.password", enc);
      env.password = enc;
    }
    userProps.save();

    this.util.gotoPage("update");
  }

  //
  // Mailcap page
  //

  public void mailcapNext() {
    String osName = System.getProperty("os.name");
    // Only an os.name of exactly Solaris gets the mailcap page; every other system goes on to the
    // proxy step.
    if (osName.equals("Solaris")) {
      this.util.gotoPage("mailcap");
    } else {
      proxyNext();
    }
  }

  public void mailcapBack() {
    // Retraces the forward path: direct returns to connection, a supported modem server to
    // modem-warning, and other modem setups to the modem page.
    if (this.util.getBoolean("connect-direct")) {
      this.util.gotoPage("connection");
    } else if (ModemConfig.supported(this.util.getText("connect-server"))) {
      this.util.gotoPage("modem-warning");
    } else {
      this.util.gotoPage("modem");
    }
  }

  //
  // HTTP Proxy navigation
  //
  
  public void proxyNext() {
    // Without the proxy option the host field is emptied and applyProxyInfo runs, which removes
    // any stored proxy and stores the credential fields before going to the update page.
    if (proxyOption) {
      this.util.gotoPage("proxy");
    } else {
      this.util.setText("proxyHost","");
      applyProxyInfo();
      this.util.gotoPage("update");
    }
  }

  public void proxyBack() {
    String osName = System.getProperty("os.name");
    // Mirrors mailcapNext so the back button returns to whichever page came before the proxy step.
    if (osName.equals("Solaris")) {
      this.util.gotoPage("mailcap");
    } else {
      mailcapBack();
    }
  }

  //
  // Update handling
  //

  byte[] makeUserData() {
    // Builds the nine-field, pipe-separated identity string sent with the update; missing
    // properties become empty, and the last field is proxy or direct depending on a stored proxy
    // host, so with nothing stored it reads ||||||||direct.
    StringBuffer sb = new StringBuffer();

    Date now = new Date();

    sb.append(userProps.getProperty("marimba.user.name", ""));
    sb.append('|');
    sb.append(userProps.getProperty("marimba.user.email", ""));
    sb.append('|');
    sb.append(userProps.getProperty("marimba.user.city", ""));
    sb.append('|');
    sb.append(userProps.getProperty("marimba.user.zip", ""));
    sb.append('|');
    sb.append(userProps.getProperty("marimba.user.country", ""));
    sb.append('|');
    sb.append(userProps.getProperty("marimba.options.connect-type", ""));
    sb.append('|');
    sb.append(userProps.getProperty("marimba.loading.times", ""));
    sb.append('|');
    sb.append(userProps.getProperty("marimba.loading.frequency", ""));
    sb.append('|');
    sb.append(userProps.getProperty("marimba.proxy.host") == null ? "direct" : "proxy");

    String id = sb.toString();
    int idlen = id.length();
    byte[] idbytes = new byte[idlen];
    // This getBytes form keeps only the low eight bits of each char, so the array length equals
    // the string length.
    id.getBytes(0, idlen, idbytes, 0);

    return idbytes;
  }

  void updateMailcap() {
    // Registers the marimba MIME type in ~/.mailcap with a command that runs marimba.cmd on the
    // file and appends its output to ~/.marimba/log.
    final String home = System.getProperty("user.home");
    updateMailcap(home + File.separator + ".mailcap",
                  "application/marimba;",
                  System.getProperty("marimba.cmd") + " %s >> " + home +
                  File.separator + ".marimba" + File.separator +
                  "log 2>&1");
  }

  void updateMailcap(String mailcap, String mimeType, String cmd) {
    File f = new File(mailcap);

    // A missing mailcap is created holding a dated header line and the single entry.
    if (!f.exists()) {
      try {
        FastOutputStream out = new FastOutputStream(mailcap);
        try {
	  out.print("# generated mailcap file: ");
	  out.println(new java.util.Date());
	  out.print(mimeType);
	  out.print(' ');
	  out.println(cmd);
        } finally {
	  out.close();
        }
        System.out.println("Created: " + mailcap);
      } catch (IOException e) {
        System.out.println("Failed to create: " + mailcap);
      }
      return;
    }

    // An existing file is rebuilt in memory: lines for other types are copied, lines starting with
    // this type are dropped, and the entry is appended at the end.
    try {
      java.io.ByteArrayOutputStream bo = new java.io.ByteArrayOutputStream(1024);
      PrintStream out = new PrintStream(bo);
      FastInputStream in = new FastInputStream(mailcap);

      // stays false when the entry is already present
      boolean changed = true;

      try {
	String prefix = mimeType + ' ';
	for (String line = in.readLine(); line != null; line = in.readLine()) {
	  // Stops at an exact match; changed then stays false, so the file on disk is left untouched.
	  if (line.startsWith(mimeType)) {
	    if (line.equals(prefix + cmd)) {
	      changed = false;
	      break;
	    }
	  } else {
	    out.println(line);
	  }
	}
	out.println(prefix + cmd);
      } finally {
	in.close();
      }

      if (changed) {
	OutputStream fout = new FileOutputStream(mailcap);
	bo.writeTo(fout);
	fout.close();
	System.out.println("Updated: " + mailcap);
      }
    } catch (IOException e) {
      System.out.println("Failed to update: " + mailcap);
    }
  }

  public void run() {
    CastanetUpdate update;
    try {
      // Init the updator
      //
      update = this.update = new CastanetUpdate(env, this, new File(installDir, "lib"));
    } catch (CastanetException e) {
      e.printStackTrace();
      error(e.getMessage());
      return;
    }

    // The transmitter comes from the user properties, falling back to the tuner's own setting.
    update.setProperty("transmitter", userProps.getProperty("marimba.server", tunerProps.getProperty("marimba.server")));
    String osName = System.getProperty("os.name").toLowerCase();
    String osArch = System.getProperty("os.arch").toLowerCase();
    // Channel name uses the lowercased OS name and arch, e.g. Linux on amd64 gives
    // tuner-linux-amd64.
    update.setProperty("channel", "tuner-" + osName + "-" + osArch);
    // Sends the makeUserData identity string with the update request, then cleans up the updater.
    update.update(null, makeUserData());
    update.clean();
  }

  /**
   * Logs the message to standard output and shows it on the error page.
   */
  void error(String msg) {
    System.out.println(msg);
    this.util.setText("update-error", msg);
    this.util.gotoPage("error");
  }

  void setUpdateDate() {
    long then = System.currentTimeMillis();
    tunerProps.setProperty("marimba.tuner.update.date", Main.dateString(new Date(then)));
    tunerProps.save();
  }

  void setNextUpdateTime() {
    // Next check time is stored in seconds since the epoch, plus 604800 seconds.
    long then = System.currentTimeMillis()/1000;
    then += 60 * 60 * 24 * 7;  // one week from now
    tunerProps.setProperty("marimba.tuner.update", String.valueOf(then));
    tunerProps.save();
  }

  public void notify(CastanetUpdate info, int code, Object arg) {
    switch (code) {
      // Clears noChanges at the start of each connection.
      case CASTANET_UPDATE_CONNECTING:
        this.progress.setMessage("connecting: " + arg);
        noChanges = false;
        break;

      case CASTANET_UPDATE_SENDING:
        this.progress.setMessage("sending: " + arg);
        break;

      case CASTANET_UPDATE_WAITING:
        this.progress.setMessage("waiting: " + arg);
        break;

      case CASTANET_UPDATE_RECEIVING:
        // The update date is recorded when data starts arriving.
        setUpdateDate();
        this.progress.setMessage("receiving: " + arg);
        break;

      case CASTANET_UPDATE_TRANSFER:
        break;

      case CASTANET_UPDATE_INSTALLING:
        this.progress.setMessage("installing");
        try {
          // Sleeps 200 ms after showing the message; an interrupt just ends the pause.
          Thread.sleep(200);
        } catch (InterruptedException ignore) {
        }
        break;

      case CASTANET_UPDATE_INSTALL:
        break;

      case CASTANET_UPDATE_REPAIRING:
        this.progress.setMessage("repairing");
        break;

      // Shows the no-changes text on the complete page and schedules the next check a week out.
      case CASTANET_UPDATE_NO_CHANGES:
        this.progress.setMessage("no changes necessary");
        this.util.show("updateNoChanges", true);
        this.util.show("updateChanges", false);
        this.util.gotoPage("complete");
        noChanges = true;
        setNextUpdateTime();
        break;

      case CASTANET_UPDATE_DONE:
        // Shows the changes variant of the complete page unless NO_CHANGES already did so in this
        // run.
        if (!noChanges) {
          this.progress.setMessage("no changes necessary");
          this.util.show("updateNoChanges", false);
          this.util.show("updateChanges", true);
          this.util.gotoPage("complete");
          setNextUpdateTime();
        }
        break;

      case CASTANET_UPDATE_CREATE:
      case CASTANET_UPDATE_UPDATE:
      case CASTANET_UPDATE_MKDIR:
      case CASTANET_UPDATE_DELETE:
        break;


      // ERRORS

      case CASTANET_ERROR_HTTP:
        error("http error: " + arg);
        break;

      case CASTANET_ERROR_UNKNOWN_HOST:
        error("unknown host: " + arg);
        break;

      case CASTANET_ERROR_CONNECT_FAILED:
        error("connection failed: " + arg);
        break;

      case CASTANET_ERROR_MAGIC:
        error("bad magic number");
        break;

      case CASTANET_ERROR_PROTOCOL:
        error("protocol error");
        break;

      case CASTANET_ERROR_LATER:
        error("come back later");
        break;

      case CASTANET_ERROR_NO_SUCH_CHANNEL:
        error("no such channel: " + arg);
        break;

      case CASTANET_ERROR_UNEXPECTED_EOF:
        error("unexpected EOF");
        break;

      case CASTANET_ERROR_INVALID_COMMAND:
        error("invalid command");
        break;

      case CASTANET_ERROR_MESSAGE:
        error((String) arg);
        break;

      case CASTANET_ERROR_DISK_FULL:
        error("disk full");
        break;

      case CASTANET_ERROR_CANT_WRITE:
        error("can't write: " + arg);
        break;

      case CASTANET_ERROR_CANT_READ:
        error("can't read: " + arg);
        break;

      case CASTANET_ERROR_INVALID_REPLY:
        error("invalid reply: " + arg);
        break;

      case CASTANET_ERROR_CHECKSUM_MISMATCH:
        error("checksum mismatch");
        break;

      case CASTANET_ERROR_READ_ERROR:
        error("read error");
        break;

      case CASTANET_ERROR_WRITE_ERROR:
        error("write error");
        break;

      case CASTANET_ERROR_UNEXPECTED_FILE:
        error("unexpected file: " + arg);
        break;

      case CASTANET_ERROR_FILE_MISSING:
        error("file missing: " + arg);
        break;

      case CASTANET_ERROR_INSTALL_FAILED:
        error("install failed");
        break;

      case CASTANET_ERROR_COPY_FAILED:
        error("copy failed");
        break;

      case CASTANET_ERROR_RENAME_FAILED:
        error("rename failed: " + arg);
        break;

      case CASTANET_ERROR_MKDIR_FAILED:
        error("mkdir failed: " + arg);
        break;

      case CASTANET_ERROR_DELETE_FAILED:
        error("delete failed: " + arg);
        break;

      case CASTANET_ERROR_INDEX_MISSING:
        error("index missing");
        break;

      case CASTANET_ERROR_TRANS_MISSING:
        error("transmitter missing");
        break;

      case CASTANET_ERROR_CHAN_MISSING:
        error("channel missing");
        break;


      // Progress events carry a ProgressInfo whose text or percentage drives the progress widget.
      case CASTANET_PROGRESS_START:
      case CASTANET_PROGRESS_UPDATE:
      case CASTANET_PROGRESS_DONE:
        this.progress.setMessage(((ProgressInfo) arg).toString());
        break;

      case CASTANET_PROGRESS_PERCENT:
        this.progress.setPercent(((ProgressInfo) arg).getPercentage());
        break;

      // Any code not listed is reported as an error with its number and argument.
      default:
        error("Error=" + code + " " + (arg != null ? arg.toString() : ""));
    }
  }

  //
  // Event-Handler
  //

  public boolean handleEvent(Event event) {

    // Only events from widgets are dispatched by name here; other events and unmatched names go to
    // PlayerFrame.
    if (event.target instanceof Widget) {
      String name = ((Widget)event.target).getName();
      
      // For PAGE_EVENT, the widget name selects which page's
      // fields are refilled from stored properties.
      switch (event.id) {

      case Event.ACTION_EVENT:
        if ("main".equals(name)) {
        } else if ("connect-server".equals(name)) {
          System.out.println("connect-server changed " + this.util.getText("connect-server"));
          ModemConfig.setupModemGroup(userProps, this.util,
                                      this.util.getText("connect-server"), null, false);
          
          return true;

        } else if ("connection-back".equals(name)) {
	  // Back from the connection page goes to the user page on a first install, otherwise to the
	  // update page.
	  if (initialUpdate) {
	    this.util.gotoPage("user");
	  } else {
	    this.util.gotoPage("update");
	  }
          return true;

        } else if ("change-connection".equals(name)) {
          this.util.gotoPage("connection");
          return true;

        } else if ("user-config".equals(name)) {
          applyUserInfo();
          return true;

        } else if ("connection-config".equals(name)) {
          applyConnectionInfo();
          return true;

        } else if ("modem-config".equals(name)) {
          applyModemInfo();
          return true;
        } else if ("modem-warning-config".equals(name)) {
          applyModemConfig();
          return true;
        } else if ("modem-error-back".equals(name)) {
          this.util.gotoPage("modem");
          return true;
        } else if ("update-mailcap".equals(name)) {
          updateMailcap();
          proxyNext();
          return true;

        } else if ("mailcap-back".equals(name)) {
          mailcapBack();
          return true;

        } else if ("mailcap-next".equals(name)) {
          proxyNext();
          return true;

        } else if ("connection-error-back".equals(name)) {
          this.util.gotoPage("connection");
          return true;

        } else if ("proxy-config".equals(name)) {
          applyProxyInfo();          
          return true;

        } else if ("proxy-back".equals(name)) {
          proxyBack();
          return true;

        } else if ("update-later".equals(name)) {
          // Postpones the next update check by 86400 seconds.
          long then = System.currentTimeMillis()/1000; // secs UTC
          then += 60 * 60 * 24;  // 24 hours from now
          tunerProps.setProperty("marimba.tuner.update", String.valueOf(then));
          tunerProps.save();
          this.util.gotoPage("finish");
          return true;

        } else if ("update-back".equals(name)) {
	  if (proxyOption) {
	    this.util.gotoPage("proxy");
	  } else {
	    proxyBack();
	  }
          return true;

        } else if ("begin-update".equals(name)) {
          // Shows the progress page and refills the modem widgets before starting run on its own
          // thread.
          this.util.gotoPage("progress");
          resetModemInfo();
          (new Thread(this, "Update Thread")).start();
          return true;

        } else if ("cancel-update".equals(name)) {
          // Cancels and forgets the running updater, so a second press only returns to the update
          // page.
          if (update != null) update.cancel();
          update = null;
          this.util.gotoPage("update");
          return true;

        } else if ("launch-tuner".equals(name)) {
          System.exit(2);
          return true;

        } else if ("help".equals(name)) {
          // The help URL is the documentation root from the tuner properties plus this path, with
          // the main widget's current page name as the fragment.
          String docspec = "doc/Castanet_User_Docs/tuner/1.1/install-help.html#";
          String id = this.util.currentPage("main");
          String help = tunerProps.getProperty("marimba.tuner.doc") + docspec + id;
          env.showDocument(help, null);
          return true;

        } else if ("cancel".equals(name)) {
          System.exit(0);
          return true;
        }
        break;

      case WidgetConstants.PAGE_EVENT:
        if ("user".equals(name)) {
          resetUserInfo();
          return true;

        } else if ("connection".equals(name)) {
          resetConnectionInfo();
          return true;

        } else if ("proxy".equals(name)) {
          resetProxyInfo();
          return true;

        } else if ("modem".equals(name)) {
          resetModemInfo();
          return true;
        }
      }
    }

    return super.handleEvent(event);
  }
  
  /**
   * Starts the installer as a first install, using fixed resource, user and tuner directories
   * under the working or home directory depending on platform.
   */
  public static void main(String argv[]) {
    
    // Establish file locations
    //
    final String user = System.getProperty("user.dir");

    String rsrc, user_marimba, tuner;

    if (WidgetConstants.PC) {
      rsrc = user + "\\rsrc\\tuner\\";
      user_marimba = "\\windows\\.marimba\\";
      tuner = user + "\\install.win32\\Castanet Tuner\\";
    } else {
      final String home = System.getProperty("user.home");
      rsrc = home + "/work/rsrc/tuner/";
      user_marimba = home + "/.marimba/";
      tuner = home + "/work/castanet/tuner/";
    }

    Props tunerProps = new Props(new File(rsrc + "properties.txt"));
    tunerProps.load();

    Props userProps = new Props(new File(user_marimba + "properties.txt"));
    userProps.load();

    TunerEnvironment env = new TunerEnvironment(tunerProps);

    String host = userProps.getProperty("marimba.proxy.host", null);
    // A stored proxy host sets env.proxy, with port 80 when none is stored.
    int port = userProps.getInteger("marimba.proxy.port", 80);

    if ( host != null ) {
      env.proxy = host + ":" + port;
    }

    new InstallerFrame(env, new File(tuner), tunerProps, userProps, true);
  }
}
