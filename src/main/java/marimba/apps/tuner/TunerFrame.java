/*
 * Builds and runs the main tuner window. The constructor wires up browser system properties, a
 * startup splash, a channel workspace with its file cache, URL handling, security, menus, option
 * pages and a scheduler, and registers this frame as a workspace observer. Workspace changes
 * arrive in notify, which updates the channel tree and the antenna animation. User input arrives
 * in handleEvent, which sends menu messages and widget actions to channel, listing, network and
 * option handlers. Quitting goes through exit, which asks for confirmation while a channel is
 * active, and then abort, which saves bounds and properties before System.exit.
 */
package marimba.apps.tuner;

import java.awt.Event;
import java.awt.Image;
import java.awt.Rectangle;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Date;
import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

import marimba.castanet.client.CastanetChannel;
import marimba.castanet.client.CastanetException;
import marimba.castanet.client.CastanetObject;
import marimba.castanet.client.CastanetObserver;
import marimba.castanet.client.CastanetTransmitter;
import marimba.castanet.client.CastanetWorkspace;
import marimba.castanet.tools.FileCache;
import marimba.castanet.tools.HTTPProxy;
import marimba.castanet.tools.MappedFileCache;
import marimba.castanet.tools.Scheduler;
import marimba.castanet.tools.WarningDialog;
import marimba.castanet.util.Props;
import marimba.desktop.AppMenuBar;
import marimba.desktop.Desktop;
import marimba.gui.PlayerFrame;
import marimba.gui.Presentation;
import marimba.gui.TreeNodeWidget;
import marimba.gui.TreeWidget;
import marimba.gui.Widget;
import marimba.gui.WidgetConstants;

/**
 * The top-level tuner frame.
 *
 */

class TunerFrame extends PlayerFrame implements CastanetObserver, Runnable {

    /**
     * True when the os.name system property equals JavaOS, ignoring case. It adds a suffix to the
     * startup version text, refuses HTML channels, and disables tuner update and the help menu.
     */
    static final boolean JAVAOS = "JavaOS".equalsIgnoreCase(System.getProperty("os.name")); 

    /**
     * Channel workspace created in the constructor. This frame is registered as its owner and
     * observer, and it runs local tasks such as property saves and subscriptions.
     */
    CastanetWorkspace ws;
    /**
     * Shared environment. The constructor points env.tuner back at this frame, and
     * env.allowNetwork is the network flag that enableNetwork toggles.
     */
    TunerEnvironment env;

    /**
     * Installation directory. GUI files are resolved under lib/tuner here, and its writability
     * decides whether the tuner update command is enabled.
     */
    File installDir;
    /**
     * Per-user directory, used as the workspace root when the marimba.root system property is
     * absent.
     */
    File userDir;

    /**
     * Properties shipped with the tuner: version, release and update dates, menu definitions and
     * documentation prefix. They are only read in this class.
     */
    Props tunerProps;
    /**
     * User settings, read through getProperty and written through setProperty or directly by
     * abort, which saves them before the JVM exits.
     */
    Props userProps;

    /**
     * Local HTTP proxy on port 5283, or null if opening it threw IOException; showHTMLChannel
     * refuses to run while it is null.
     */
    HTTPProxy proxy;
    /**
     * Status from the last exit call, kept so that the quit dialog's reallyQuit button can pass
     * the same code to abort.
     */
    int exitCode;
    PlayerFrame console;
    StartupFrame startup;
    /**
     * Milliseconds of the update date text, or 0 if it could not be parsed.
     */
    long updateDate;

    Scheduler scheduler;
    TunerListing listing;
    TreeNodeWidget channelTree;
    ProgressWidget progress;
    Presentation presentation;

    AppMenuBar mb;

    // tuner desktop

    long htmlChannelTime;
    /**
     * URL waiting on the html-channel page, opened by the launch-html-channel button.
     * htmlChannelTime holds the end of the one-second window during which showHTMLChannel uses the
     * launch page instead of the browser.
     */
    String htmlChannelURL;
    TunerDesktop tunerDesktop;

    /**
     * Static flag read by notify for item 114. When it is false, that notification leaves the
     * frame hidden and then sets the flag to true. main sets it to true before constructing, so
     * the frame appears at once.
     */
    static boolean showOnStartup = false;

    LoadingOptions loadingOptions;
    UserOptions userOptions;
    NetworkOptions networkOptions;
    OptionOptions optionOptions;

    /**
     * Status icons loaded from the presentation in the constructor, after the presentation is set.
     */
    Image channelInactive;
    Image channelActive;
    Image channelDisabled;
    Image beaconActive;
    Image beaconInactive;

    TunerFrame(TunerEnvironment env, File installDir, File userDir, Props tunerProps, Props userProps) throws CastanetException {

        this.installDir = installDir;
        this.userDir = userDir;

        this.tunerProps = tunerProps;
        this.userProps = userProps;

        this.env = env;
        env.tuner = this;

        Hashtable props = System.getProperties();
        props.put("browser", tunerProps.getProperty("browser"));
        props.put("browser.version", tunerProps.getProperty("browser.version"));
        props.put("browser.vendor", tunerProps.getProperty("browser.vendor"));

        // The splash frame is created first so that Upgrade and the version message have somewhere
        // to report while the workspace loads.
        startup = new StartupFrame(file(installDir, "lib/tuner/startup.gui"));

        // The workspace root is the marimba.root system property when it is set, and userDir
        // otherwise; the workspace itself lives in its ws subdirectory.
        String inidir = System.getProperty("marimba.root");
        File initdirfile, wsDir;
	FileCache fc;

	if (inidir != null) {
	    initdirfile = new File(inidir);
	} else {
	    initdirfile = userDir;
	}

	wsDir = new File(initdirfile, "ws");

	// A files directory at the root with no ws directory marks the older layout, which Upgrade
	// converts before the workspace is opened. Once ws exists this step is skipped.
	boolean old_ws = new File(initdirfile, "files").exists();
	if (old_ws && !wsDir.exists()) {
            Upgrade.upgrade(startup, initdirfile);
	}

        String version = tunerProps.getProperty("marimba.tuner.version");
        if (JAVAOS) {
	    version += " for JavaOS";
	}
        startup.setMessage(version);

	// The system property mapped set to exactly true selects MappedFileCache; any other value, or
	// none, selects FileCache. Either way the cache lives in ws/files.
	if ("true".equals( System.getProperty("mapped"))) {
	    fc =  new MappedFileCache(new File(wsDir, "files"));
	} else {
	    fc =  new FileCache(new File(wsDir, "files"));
	}

        // The frame becomes owner and observer of the workspace, so workspace events reach notify.
        ws = new CastanetWorkspace(env, fc, wsDir);
        ws.setOwner(this);
        ws.addObserver(this);

        // Installs a process-wide URL handler factory bound to the workspace. The JDK allows this
        // only once per JVM and throws an Error on a second call, so only one TunerFrame can be
        // constructed per process.
        URL.setURLStreamHandlerFactory(new TunerURLStreamHandlerFactory(ws));

        // A security manager is installed unless the user property marimba.tuner.security is
        // exactly totally-unsafe, in which case only a warning is printed.
        if ("totally-unsafe".equals(userProps.getProperty("marimba.tuner.security"))) {
        System.out.println("Warning! This tuner running without security enabled.");
        } else {
        System.setSecurityManager(new TunerSecurityManager(env, userProps));
        }

        // The three menus are built from definitions held in the tuner properties.
        setMenuBar(mb = new AppMenuBar());
        mb.add("tuner.menu", tunerProps.getProperty("tuner.menu"));
        mb.add("channel.menu", tunerProps.getProperty("channel.menu"));
        mb.add("help.menu", tunerProps.getProperty("help.menu"));

        // Loads the main presentation. Every later util.setText, getWidget and gotoPage call
        // refers to widgets defined in it, so this must come before them.
        util.setPresentation(file(installDir, "lib/tuner/tuner.gui"));
        presentation = util.getPresentation();

        String release = tunerProps.getProperty("marimba.tuner.release.date");
        util.setText("tuner-version", "Version: " + tunerProps.getProperty("marimba.tuner.version"));
        util.setText("tuner-release", "Released: " + release);

        // The update date defaults to the release date when no update date property exists.
        String update = tunerProps.getProperty("marimba.tuner.update.date", release);
        util.setText("tuner-update", "Updated: " + update);

        // Parses with the Date(String) constructor. Any failure is swallowed and leaves updateDate
        // at 0.
        try {
            updateDate = new Date(update).getTime();
        } catch (Throwable t) {
        }

        channelInactive = util.getPresentation().getImage("images/channel-inactive.gif");
        channelActive = util.getPresentation().getImage("images/channel-active.gif");
        channelDisabled = util.getPresentation().getImage("images/channel-disabled.gif");
        beaconActive = util.getPresentation().getImage("images/beacon-active.gif");
        beaconInactive = util.getPresentation().getImage("images/beacon-inactive.gif");

        // Cancel starts disabled; notify turns it on for item 103 and off for item 104.
        mb.enable("cancel", false);
        // Stores the inverse of the saved setting, so enableNetwork, which does nothing unless the
        // flag changes, always sees a change and refreshes antenna, menu state and property.
        // Example: a saved true stores false, then enableNetwork(true) flips it back and shows the
        // antenna.
        env.allowNetwork = !userProps.getBoolean("marimba.network.enabled", true);
        enableNetwork(!env.allowNetwork);
        mb.setState("networked?", env.allowNetwork);

        // The progress widget is looked up by name in the presentation.
        progress = (ProgressWidget) util.getWidget("channels.progress");

        // Creates an empty root node in the channels tree; notify later adds and removes
        // transmitter nodes under it.
        TreeWidget channelTreeWidget = (TreeWidget) util.getWidget("channels.list");
        channelTree = new TreeNodeWidget(null);
        channelTreeWidget.getContent().add(channelTree);
        channelTreeWidget.repaint(500);

        // Each option page is built with a reference to this frame; handleEvent routes
        // configure-page events to them by book page.
        loadingOptions = new LoadingOptions(this);
        userOptions = new UserOptions(this);
        networkOptions = new NetworkOptions(this);

        // create tuner desktop
        tunerDesktop = new TunerDesktop(this);

        optionOptions = new OptionOptions(this);

        ws.addObserver(tunerDesktop);

        // start channel loading from disk
        CastanetTransmitter[] xmtrs = ws.getTransmitters();
        for (int i = 0; i < xmtrs.length; i++) {
            xmtrs[i].getChannels();
        }

        if (!env.allowNetwork) {
            startup.setMessage("Network is disabled");
        }

        // With at least one known transmitter, the channels page is shown instead of the
        // presentation's starting page.
        if (xmtrs.length > 0) {
            util.gotoPage("channels");
        }

        // create listing frame
        listing = new TunerListing(this);

        // layout this frame
        String bounds = getProperty("marimba.tuner.bounds", null);
        // Saved bounds are x,y,width,height as written by abort, with width raised to at least 350
        // and height to at least 400. Example: 130,40,300,500 reshapes to 130,40,350,500. Too few
        // fields or a non-number only prints the trace, leaving the frame unreshaped.
        if (bounds != null) {
            try {
                StringTokenizer st = new StringTokenizer(bounds, ",");
                reshape(Integer.parseInt(st.nextToken()),
                        Integer.parseInt(st.nextToken()),
                        Math.max(350, Integer.parseInt(st.nextToken())),
                        Math.max(400, Integer.parseInt(st.nextToken())));
            } catch (NoSuchElementException e) {
                e.printStackTrace();
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        } else {
            // Without saved bounds, the frame is only moved to 10,20.
            move(10, 20);
        }

        // create scheduler
        scheduler = new Scheduler(ws, env);

        // The workspace is started only after the tree, listing and scheduler exist.
        ws.start();

        try {
           // Opens the local HTTP proxy on port 5283. On IOException, proxy stays null and HTML
           // channels are refused later.
           proxy = new HTTPProxy(ws, 5283);
        } catch (IOException e) {
           System.out.println("proxy not started: " + e);
        }

        // The console is reopened if abort recorded it as visible at the last exit.
        if (userProps.getBoolean("marimba.console", false)) {
            showConsole();
        }

        // Tuner self-update needs a writable install directory and is never offered on JavaOS; the
        // help menu is also disabled there.
        mb.enable("updatetuner", !JAVAOS && installDir.canWrite());
        mb.enable("help.menu", !JAVAOS); 

        tunerDesktop.startUI();
        // Item 114 is the code that notify handles by closing the startup frame and, when
        // showOnStartup is set, showing the tuner.
        ws.notify(114, this);

    }

    /**
     * Builds a platform path from a slash-separated relative path. Example: lib/tuner/tuner.gui
     * becomes lib\tuner\tuner.gui under the parent on Windows.
     */
    String file(File parent, String localPath) {
        return (new File(parent, localPath.replace('/',File.separatorChar))).getPath();
    }

    /**
     * Three-letter month names indexed by Date.getMonth, which counts from 0.
     */
    static final String month[] = {
        "Jan", "Feb", "Mar", "Apr", "May", "Jun",
        "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"};

    /**
     * Formats a time for display using local time. It returns null for zero or negative values,
     * h:mm with am or pm when the date is today, and month and day otherwise. Examples: 13:05
     * today gives 1:05pm, 9:07 gives 9:07am, 12:30 gives 12:30pm, and a time on another day gives
     * Mar 7.
     */
    String getWhenString(long dateValue) {
        if (dateValue <= 0) {
            return null;
        }
        long current = System.currentTimeMillis();
        Date date = new Date(dateValue);
        Date now = new Date(current);
        if ((date.getDate() == now.getDate()) &&
            (date.getMonth() == now.getMonth()) &&
            (date.getYear() == now.getYear())) {
            int hours = date.getHours();
            int min = date.getMinutes();
            return (hours >= 13 ? (hours-12) : hours) + ":" +
                   (min < 10 ? "0" : "") + min +
                   (hours < 12 ? "am" : "pm");
        }
        return month[date.getMonth()] +" "+ date.getDate();
    }

    /**
     * Formats a byte count using 1024000 bytes per M and 1024 per K. One decimal is shown only
     * between 1 and 2 M or between 1 and 25 K, and a trailing .0 is dropped; negative input gives
     * null. Examples: 3000000 gives 2M, 1536000 gives 1.5M, 30000 gives 29K, 1536 gives 1.5K and
     * 1024 gives 1024.
     */
    String getSizeString(long l) {
        if (l < 0) {
            return null;
        }
        if (l > 2048000) {
            return (l / 1024000) + "M";
        } else if (l > 1024000) {
            // Multiplying by 10 before dividing keeps one truncated decimal digit: s of 15 becomes
            // 1.5M and s of 20 becomes 2M.
            long s = (l * 10) / 1024000;
            return s % 10 == 0 ? (s / 10) + "M"
                               : ((s / 10) + "." + (s % 10) + "M");
        } else if (l > 25 * 1024) {
            return (l / 1024) + "K";
        } else if (l > 1024) {
            long s = (l * 10) / 1024;
            return s % 10 == 0 ? (s / 10) + "K"
                               : ((s / 10) + "." + (s % 10) + "K");
        } else {
            return String.valueOf(l);
        }
    }

    /**
     * Both getters read the user properties only, never the tuner properties.
     */
    public String getProperty(String key) {
        return userProps.getProperty(key, null);
    }

    public String getProperty(String key, String def) {
        return userProps.getProperty(key, def);
    }

    /**
     * Writes a user property and, when userProps.touched() reports true, queues a workspace local
     * task to save the properties instead of writing the file immediately.
     */
    public void setProperty(String key, String value) {
        userProps.setProperty(key, value);
        if (userProps.touched()) {
            ws.addLocalTask(userProps, "Save Properties", 2);
        }
    }

    /**
     * Enables channel commands from the current main page and tree selection. A selected channel
     * gates each command on its status code. A selected transmitter enables every group command
     * except start, description, info and shortcut. Otherwise all are disabled, and the listing
     * page re-enables subscribe and start when a listing entry is selected.
     */
    void prepareMenu() {

        String cp = util.currentPage("main");
        // Cancel follows the live connection count on every page.
        mb.enable("cancel", ws.getConnections() > 0);

        if ("channels".equals(cp)) {

            if (channelTree.getSelected() instanceof TunerChannel) {
                TunerChannel cn = (TunerChannel) channelTree.getSelected();
                int status = cn.channel.getChannelStatus();

                // Example: status 402 enables subscribe and leaves unsubscribe off; 403 flips both
                // and enables update; 406 swaps start for stop.
                mb.enable("subchan", status < 403);
                mb.enable("updchan", status >= 403);
                // Fill needs both an on-demand channel and a percentage below 100.
                mb.enable("fillchan", cn.channel.getPercentage() < 100 && cn.channel.getOnDemand());
                mb.enable("startchan", status != 406);
                mb.enable("stopchan", status == 406);
                mb.enable("unsubchan", status > 402);
                mb.enable("remchan", true);
                mb.enable("descrchan", status != 401);
                mb.enable("infochan", status != 401);
                // A shortcut also requires Desktop.supports(0) to return true.
                mb.enable("makeshortcut", (status != 401 && Desktop.getDesktop().supports(0)));
                return;

            } else if (channelTree.getSelected() instanceof TunerTransmitter) {
                mb.enable("subchan", true);
                mb.enable("updchan", true);
                mb.enable("fillchan", true);
                mb.enable("startchan", false);
                mb.enable("stopchan", true);
                mb.enable("unsubchan", true);
                mb.enable("remchan", true);
                mb.enable("descrchan", false);
                mb.enable("infochan", false);
                mb.enable("makeshortcut", false);
                return;
            }
        }

        mb.enable("subchan", false);
        mb.enable("updchan", false);
        mb.enable("fillchan", false);
        mb.enable("startchan", false);
        mb.enable("stopchan", false);
        mb.enable("unsubchan", false);
        mb.enable("remchan", false);
        mb.enable("descrchan", false);
        mb.enable("infochan", false);
        mb.enable("makeshortcut", false);

        // The null check on listing.root keeps the selection test from failing when the listing
        // has no root.
        if ("listing".equals(cp) && listing.root != null &&
            listing.root.getSelected() instanceof TunerListingEntry) {
            mb.enable("subchan", true);
            mb.enable("startchan", true);
        }

    }

    /**
     * Opens an HTML channel. If the proxy reports use and the one-second window has passed, the
     * URL goes straight to the desktop browser and a new window is set; otherwise the launch page
     * shows the URL. Example: two calls 300 ms apart with the proxy in use open the browser first,
     * then the launch page.
     */
    void showHTMLChannel(String url) {

        if (JAVAOS) {
          new WarningDialog(this, "Can't show HTML Channels on this OS", url);
          return;
        }

        long now = System.currentTimeMillis();
	if (proxy == null) {
	    System.out.println("Could not start HTML channel because port 5283 is already in use.");
	    return;
	}

        if (proxy.used() && htmlChannelTime < now) {

            // if the proxy is already in use, just show the page version
            htmlChannelTime = now + 1000;
            if (!Desktop.getDesktop().showURL(url)) {
               new WarningDialog(this, "Failed to show this URL in your local browser:", url);
            }

        } else {

            // show the launch window
            htmlChannelURL = url;
            util.setText("html-channel-name", url);
            util.gotoPage("html-channel");
            show();
        }
    }

    /**
     * Acts only when the flag actually changes. It then updates the antenna icons, the menu check,
     * the saved property and the scheduler, and recomputes the menu.
     */
    synchronized void enableNetwork(boolean enable) {
        if (env.allowNetwork != enable) {
            env.allowNetwork = enable;
            util.show("antenna", enable);
            util.show("disabled-antenna", !enable);
            mb.setState("networked?", enable);
            setProperty("marimba.network.enabled", enable ? "true" : "false");
            // The constructor's first call comes before the scheduler exists, hence the null
            // check.
            if (scheduler != null) {
                scheduler.reset();
            }
            prepareMenu();
        }
    }

    /**
     * The console frame is created on first request and reused afterwards.
     */
    synchronized void showConsole() {
        if (console == null) {
            console = new ConsoleFrame(this, file(installDir, "lib/tuner/console.gui"));
        }
        console.show();
    }

    /**
     * Also asks the desktop to show the window, identified by its title.
     */
    public void show() {
        super.show();
        Desktop.getDesktop().showWindow(getTitle());
    }

    void channelDescription(CastanetChannel channel) {
        util.setText("description-transmitter", channel.getTransmitter().getName());
        util.setText("description-channel", channel.getName());
        util.setText("description-text", channel.getProperty("description"));
        util.gotoPage("channel-description");
    }

    /**
     * Times of zero or less show unknown for the publish time and blank for the update and request
     * times. The size is shown in raw bytes, not through getSizeString.
     */
    void channelInfo(CastanetChannel channel) {
        util.setText("info-transmitter", channel.getTransmitter().getName());
        util.setText("info-channel", channel.getName());

        long time = channel.getPublishTime();
        util.setText("info-published", (time > 0 ? (new Date(time).toString()) : "unknown"));

        time = channel.getUpdateTime();
        util.setText("info-updated", (time > 0 ? (new Date(time).toString()) : ""));

        time = channel.getRequestTime();
        util.setText("info-requested", (time > 0 ? (new Date(time).toString()) : ""));

        util.setText("info-size", channel.getSize() + " bytes");
        util.setText("info-type", channel.getChannelProperty("type"));
        util.setText("info-update-active", channel.getChannelProperty("update.active", "-"));
        util.setText("info-update-inactive", channel.getChannelProperty("update.inactive", "-"));
        util.setText("info-author", channel.getChannelProperty("author"));
        util.setText("info-admin", channel.getChannelProperty("admin"));
        util.setText("info-copyright", channel.getChannelProperty("copyright"));
        util.gotoPage("channel-info");
    }

    /**
     * Maps an exception's error code and detail to a message. Codes 602 and 604 look at the
     * detail, and a detail not listed there leaves the result null. Code 608 falls back to Network
     * error, and any unlisted code gives Unknown error with the code.
     */
    String getError(CastanetException e) {

        Object arg = e.getArgument();
        int category = e.getErrorCode();
        int subcategory = e.getErrorDetail();
        String msg = null;

        switch (category) {
        case 601:
            msg = "Cache Inconsistency";
            break;

        case 602:
            switch (subcategory) {
            case 872:
                msg = "Error in stop: " + arg;
                break;
            case 868:
                msg = "Error in setContext: " + arg;
                break;
            case 865:
                msg = "Cannot instantiate main: " + arg;
                break;
            case 863:
                msg = "No null constructor in class: " + arg;
                break;
            case 862:
                msg = "No 'main' property defined";
                break;
            case 867:
                msg = "Main class doesn't implement Application: " + arg;
                break;
            case 864:
                msg = "Class not found: " + arg;
                break;
            case 866:
                msg = "No access to class: " + arg;
                break;
            }
            break;

        case 603:
            // Connection failures show the exception argument when there is one.
            msg = (arg != null)?arg.toString():"Connection failed";
            break;

        case 604:
           switch (subcategory) {
           case 820:
           case 821:
           case 822:
           case 824:
           case 825:
                // For these details, the console is also opened and the workspace directory is
                // printed, so the user can see which disk needs space.
                msg = "File creation error. Check disk" +
                    " space.";
                showConsole();
                System.out.println("Error creating a channel file.  " +
                                   "Allow disk space for" +
                                   " the channel directory: " +
                    ws.getDirectory());
                break;
           case 828:
                msg = "Error reading " + arg;
                break;
           case 829:
           case 830:
                msg = "No permission to delete " + arg;
                break;
           }
           break;

        case 605:
        case 606:
        case 607:
            msg = "Internal error: " + e.getErrorCode() + ": " +
                e.getErrorDetail();
            break;


        case 608:
            switch (e.getErrorDetail()) {
            case 804:
                msg = "Network error: checksum mismatch";
                break;
            case 806:
                msg = "HTTP error: " + arg;
                break;
            case 807:
                msg = "Network connection dropped";
                break;
            default:
                msg = "Network error";
                break;
            }
            break;

        case 609:
            msg = "Unknown host";
            break;

        case 610:
            msg = "Protocol not supported";
            break;

        case 611:
            msg = "No such channel";
            break;

        case 612:
            msg = "Transmitter busy";
            break;

        case 613:
            msg = "Authentication required";
            break;

        case 614:
            msg = "Transmitter expired";
            break;

        case 615:
            msg = "Transmitter error: " + arg;
            break;

        case 616:
            msg = "Transmitter user limit exceeded";
            break;

        default:
            msg = "Unknown error: " + e.getErrorCode();
            break;
        }
        return msg;
    }

    /**
     * Workspace observer callback. Item 114 ends startup, 103 and 104 set the antenna frame rate
     * to 3 or 0 and toggle cancel, 106 may log an exception, and 110 and 111 add or remove
     * transmitter nodes. Any other item is ignored.
     */
    public void notify(CastanetObject obj, int item, Object value) {
        switch (item) {
        case 114:
            // The first 114 leaves the frame hidden unless showOnStartup was already true; since
            // the flag is then set to true, any later 114 shows the frame.
            if (showOnStartup) {
                show();
            }
            // startup is cleared after done(), so repeated notifications don't touch the splash
            // again.
            if (startup != null) {
                startup.done();
                startup = null;
            }
            showOnStartup = true;
            break;

        case 100:
        case 101:
        case 112:
            break;

        case 103:
            util.setFPS("antenna", 3);
            mb.enable("cancel", true);
            break;

        case 104:
            util.setFPS("antenna", 0);
            util.setValue("antenna", new Integer(0));
            mb.enable("cancel", false);
            break;

        case 105:
            break;

        case 106:
            CastanetException error = (CastanetException) value;
            // Codes 609 through 616 are not printed; every other code prints a stack trace.
            switch (error.getErrorCode()) {
                case 609:
                case 610:
                case 611:
                case 612:
                case 613:
                case 614:
                case 615:
                case 616:
                    break;

                default:
                    error.printStackTrace();
                    break;
            }
            break;

        case 110:
            // Wraps the new transmitter in a tree node and inserts it in sorted order, holding the
            // player's backing store lock while the tree changes.
            TunerTransmitter tx = new TunerTransmitter(this, (CastanetTransmitter) value);
            synchronized (player.getBackingStore()) {
                channelTree.addSorted(tx);
                channelTree.parent.repaint(100);
            }
            break;

        case 111:
            // The node is found through the transmitter's owner; a null owner means nothing is
            // removed.
            tx = (TunerTransmitter) (((CastanetTransmitter) value).getOwner());
            synchronized (player.getBackingStore()) {
                if (tx != null) {
                    channelTree.remove(tx);
                    channelTree.repaint(100);
                }
            }
            break;
        }
    }

    void setShowOnStartup(boolean on) {
        showOnStartup = on;
    }

    boolean getShowOnStartup() {
        return showOnStartup;
    }

    /**
     * Records the status and shows the quit confirmation page if any channel has a status from 404
     * to 407; otherwise it aborts at once. The quit page's reallyQuit action later calls abort
     * with the stored exitCode.
     */
    synchronized void exit(int status) {
        exitCode = status;
        CastanetTransmitter[] xmtrs = ws.getTransmitters();
        for (int i = xmtrs.length; i-- > 0; ) {
            CastanetChannel[] chans = xmtrs[i].getChannels();
            for (int j = chans.length; j-- > 0; ) {
                switch (chans[j].getChannelStatus()) {
                  case 404:
                  case 405:
                  case 406:
                  case 407:
                    // there's an active channel; show the dialog
                    util.gotoPage("quit");
                    return;
                }
            }
        }
        abort(status);
    }

    /**
     * Saves the frame and console bounds, each rounded down to a multiple of 10 (x of 137 becomes
     * 130), plus the console's visibility. It then saves the user properties, stops the desktop UI
     * and exits the JVM with the given status.
     */
    void abort(int status) {

        Rectangle r = bounds();
        r.x = (r.x / 10) * 10;
        r.y = (r.y / 10) * 10;
        r.width = (r.width / 10) * 10;
        r.height = (r.height / 10) * 10;

        userProps.setProperty("marimba.tuner.bounds", r.x + "," + r.y + "," + r.width + "," + r.height);

        if (console != null) {
            r = console.bounds();
            r.x = (r.x / 10) * 10;
            r.y = (r.y / 10) * 10;
            r.width = (r.width / 10) * 10;
            r.height = (r.height / 10) * 10;

            userProps.setProperty("marimba.console.bounds", r.x + "," + r.y + "," + r.width + "," + r.height);
            userProps.setProperty("marimba.console", console.isVisible()?"true":"false");
        }

        // Saved synchronously here, since System.exit follows within this method.
        userProps.save();

        tunerDesktop.stopUI();
        System.exit(status);
    }

    /**
     * Runnable body queued as the Subscribe Channel local task. It reads the names from the
     * new-channel page, splits an optional :port (default 80), checks host, DNS lookup and channel
     * name in that order, then subscribes. Example: host:8080 with channel news calls
     * subscribe("host:8080", "news"), and host alone uses host:80.
     */
    public void run() {
        String xname = util.getText("new-transmitter-name").trim();
        String cname = util.getText("new-channel-name").trim();
        try {
            int rport = 80;
            int colon = xname.indexOf(':');
            if (colon >= 0) {
                // A non-numeric or empty port throws NumberFormatException, which the catch below
                // turns into a bad port message.
                rport = Integer.parseInt(xname.substring(colon + 1));
                xname = xname.substring(0, colon);
            }

            if (xname.length() == 0) {
                util.setText("new-channel-error", "Enter Transmitter Host Name");
                util.clearText("new-channel-error", 7500);
                return;

            } else if (env.DNSLookup(xname) == null) {
                util.setText("new-channel-error", "unknown host: " + xname);
                util.clearText("new-channel-error", 7500);
                return;

            } else if (cname.length() == 0) {
                util.setText("new-channel-error", "Enter Channel Name");
                util.clearText("new-channel-error", 7500);
                return;
            }

            subscribe((xname + ":" + rport), cname);

        } catch (NumberFormatException e) {
            util.setText("new-channel-error", "Bad Port Number: " + xname);
            util.clearText("new-channel-error", 7500);
        }
    }

    /**
     * Dispatch order: the menu bar sees every event first, and the listing handles events while
     * its page is current. Then the window, selection, menu and action cases run, and finally the
     * active configure sub-page and the superclass get whatever remains.
     */
    public boolean handleEvent(Event event) {
        String cp = util.currentPage("main");

        mb.menuEvent(event);

        if ("listing".equals(cp) && listing.handleEvent(event)) {
            return true;
        }

        switch (event.id) {
          case Event.WINDOW_DESTROY:
            // Closing the window exits only when tunerDesktop.hideUI() returns true; the event is
            // consumed either way.
            if (tunerDesktop.hideUI()) {
                exit(0);
            }
            return true;

          case Event.LIST_SELECT:
          case Event.LIST_DESELECT:
            prepareMenu();
            return true;

          case AppMenuBar.MENU_EVENT:
            String message = (String) event.arg;

            if ("listpage".equals(message)) {
                util.gotoPage("listing");
                return true;
            }

            if ("chanpage".equals(message)) {
                util.gotoPage("channels");
                return true;
            }

            if ("newchan".equals(message)) {
                util.setText("new-channel-name", "");
                util.setText("new-channel-error", "");
                util.gotoPage("newChannel");
                return true;
            }

            // Menu commands that need the network turn it on before acting.
            if ("updatechannels".equals(message)) {
                enableNetwork(true);
                scheduler.update();
                return true;
            }

            if ("updatetuner".equals(message)) {
                enableNetwork(true);
                // Exit status 3 is used for tuner update, both here and for the update-tuner
                // button.
                exit(3);
                return true;
            }

            if (message.startsWith("golocal")) {
                String localName = (System.getProperty("marimba.dir") + File.separator +
                    message.substring("golocal".length()+1)).replace(':', '|').replace(File.separatorChar, '/');

                String localURL = "file://" + localName;
                if (!env.showDocument(localURL, null)) {
                   new WarningDialog(this, "Failed to show this URL in your local browser:", localName);
                }
                return true;
            }

            // goto followed by a page opens it in the browser. A page with no ':' is treated as
            // relative and prefixed with marimba.tuner.doc from the tuner properties when that is
            // set. Example: goto help.html with prefix P opens P followed by help.html.
            if (message.startsWith("goto")) {
                String page = message.substring("goto".length() + 1);
                String prefix = tunerProps.getProperty("marimba.tuner.doc", null);
                if (page.indexOf(':') < 0 && prefix != null) {
                    page = prefix + page;
                }
                if (!env.showDocument(page, null)) {
                    new WarningDialog(this, "Failed to show this URL in your local browser:", page);
                }
                return true;
            }

            if ("quit".equals(message)) {
                exit(0);
                return true;
            }

            // Returns to the channels page and cancels the workspace's connections.
            if ("cancel".equals(message)) {
                util.gotoPage("channels");
                ws.cancel();
                return true;
            }

            if ("console".equals(message)) {
                showConsole();
                return true;
            }

            if ("networked?".equals(message)) {
                enableNetwork(!env.allowNetwork);
                return true;
            }

            if (message.startsWith("golocal ")) {
                File lf = new File(installDir, message.substring("golocal".length() + 1));
                String uri = "file://" + lf.getAbsolutePath().replace(':', '|').replace(File.separatorChar, '/');
                if (env.showDocument(uri, null)) {
                    return true;
                }

                System.out.println("Failed to show: " + uri);
                new WarningDialog(this, "Failed to show this URL in your local browser:", uri);
                return true;
            }

            if (message.startsWith("goto ")) {
                String page = message.substring("goto".length() + 1);

                if (page.indexOf(':') < 0) {
                    String doc = System.getProperty("marimba.tuner.doc");
                    page = doc + page;
                }
                if (env.showDocument(page, null)) {
                    return true;
                }
                System.out.println("Failed to show: " + page);
                new WarningDialog(this, "Failed to show this URL in your local browser:", page);
                return true;
            }

            // A selected transmitter applies the command to each channel returned by
            // getChannels(402), except remchan, which removes the transmitter. A selected channel
            // applies the command to that channel alone.
            if ("channels".equals(cp)) {
                TreeNodeWidget sn = channelTree.getSelected();

                if (sn instanceof TunerTransmitter) {
                    TunerTransmitter tx = (TunerTransmitter) sn;
                    CastanetTransmitter xmtr = tx.transmitter;
                    CastanetChannel[] chans = xmtr.getChannels(402);
                    if ("updchan".equals(message)) {
                        enableNetwork(true);
                        for (int i = 0; i < chans.length; i++) {
                            chans[i].update();
                        }
                        return true;
                    }
                    if ("fillchan".equals(message)) {
                        enableNetwork(true);
                        for (int i = 0; i < chans.length; i++) {
                            chans[i].fill();
                        }
                        return true;
                    }
                    if ("stopchan".equals(message)) {
                        for (int i = 0; i < chans.length; i++) {
                            chans[i].stop();
                        }
                        return true;
                    }
                    if ("subchan".equals(message)) {
                        enableNetwork(true);
                        for (int i = 0; i < chans.length; i++) {
                            chans[i].subscribe();
                        }
                        return true;
                    }
                    if ("unsubchan".equals(message)) {
                        for (int i = 0; i < chans.length; i++) {
                            chans[i].unsubscribe();
                        }
                        return true;
                    }
                    if ("remchan".equals(message)) {
                        xmtr.remove();
                        return true;
                    }
                }

                if (sn instanceof TunerChannel) {
                    TunerChannel cn = (TunerChannel) sn;
                    CastanetChannel channel = cn.channel;

                    if ("subchan".equals(message)) {
                        enableNetwork(true);
                        channel.subscribe();
                        return true;
                    }
                    if ("startchan".equals(message)) {
                        channel.start();
                        return true;
                    }
                    if ("stopchan".equals(message)) {
                        channel.stop();
                        return true;
                    }
                    if ("updchan".equals(message)) {
                        enableNetwork(true);
                        channel.update();
                        return true;
                    }
                    if ("fillchan".equals(message)) {
                        enableNetwork(true);
                        channel.fill();
                        return true;
                    }
                    if ("unsubchan".equals(message)) {
                        channel.unsubscribe();
                        return true;
                    }
                    if ("remchan".equals(message)) {
                        channel.remove();
                        return true;
                    }
                    if ("descrchan".equals(message)) {
                        channelDescription(channel);
                        return true;
                    }
                    if ("infochan".equals(message)) {
                        channelInfo(channel);
                        return true;
                    }
                    if ("makeshortcut".equals(message)) {
                        tunerDesktop.addChannel(channel, 0);
                        return true;
                    }
                }

                break;
            }

            // unhandled messages outside the channels page are treated as actions

          case Event.ACTION_EVENT:
            if (event.target instanceof Widget) {
                String id = ((Widget) event.target).getName();

                // Lists the index named by the marimba.index system property, with listing.example
                // as the default.
                if ("startMarimba".equals(id)) {
                    enableNetwork(true);
                    listing.list(System.getProperty("marimba.index", "listing.example"));
                    return true;
                }

                // A hot button with a channel starts that channel with an update. With only a
                // transmitter, it opens that transmitter's listing. Without a transmitter, the
                // event is consumed with no action.
                if (event.target instanceof HotButtonWidget) {
                    HotButtonWidget hb = (HotButtonWidget) event.target;
                    if (hb.getTransmitter() != null) {
                        enableNetwork(true);
                        if (hb.getChannel() != null) {
                            start(hb.getTransmitter(), hb.getChannel(), true);
                        } else {
                            listing.list(hb.getTransmitter());
                        }
                    }
                    return true;
                }

                if ("launch-html-channel".equals(id)) {
                    // Opens the URL stored by showHTMLChannel and returns to the channels page.
                    if (!env.showDocument(htmlChannelURL, null)) {
                        new WarningDialog(this, "Failed to show this URL in your local browser:", htmlChannelURL);
                    }
                    util.gotoPage("channels");
                    return true;
                }

                // Lists the transmitter typed on the new-channel page and shows its name on the
                // listing page.
                if ("list-new-transmitter".equals(id)) {
                    enableNetwork(true);
                    String server = util.getText("new-transmitter-name");
                    listing.list(server);
                    util.setText("listServerName", server);
                    util.gotoPage("listing");
                    return true;
                }

                if ("subscribe-new-channel".equals(id)) {
                    enableNetwork(true);
                    // Subscription runs through run() as a workspace local task rather than
                    // directly in this handler.
                    ws.addLocalTask(this, "Subscribe Channel", 5);
                    return true;
                }

                if ("reallyQuit".equals(id)) {
                    // Uses the status saved by the exit call that opened the quit page.
                    abort(exitCode);
                    return true;
                }

                if ("update-tuner".equals(id)) {
                    exit(3);
                    return true;
                }

                if ("antenna".equals(id)) {
                    // Locked on the workspace so that reading the connection count and choosing an
                    // action happen together. With no connections the antenna turns the network
                    // off; otherwise it cancels transfers.
                    synchronized (ws) {
                        if (ws.getConnections() <= 0) {
                            enableNetwork(false);
                            return true;
                        } else {
                            ws.cancel();
                            return true;
                        }
                    }
                }

                if ("cancel".equals(id)) {
                    util.gotoPage("channels");
                    return true;
                }

                if ("disabled-antenna".equals(id)) {
                    enableNetwork(true);
                    return true;
                }

                // The remaining widget actions show the description or info for the selected
                // channel.
                TreeNodeWidget sn = channelTree.getSelected();
                if (sn instanceof TunerChannel) {
                    TunerChannel tn = (TunerChannel) sn;
                    CastanetChannel channel = tn.channel;

                    if ("channelDescription".equals(id)) {
                        channelDescription(channel);
                        return true;

                    } else if ("channelProperties".equals(id)) {
                        channelInfo(channel);
                        return true;
                    }
                }
            }
            break;

          // Page changes recompute which menu commands are enabled.
          case WidgetConstants.PAGE_EVENT:
            prepareMenu();
            break;
        }

        // On the configure page, events go to the handler for the current book page; a false
        // return falls through to the superclass.
        if ("configure".equals(util.currentPage("main"))) {
            String cb = util.currentPage("book");

            if ("loading".equals(cb)) {
                if (loadingOptions.handleEvent(event)) {
                    return true;
                }

            } else if ("user".equals(cb)) {
                if (userOptions.handleEvent(event)) {
                    return true;
                }

            } else if ("network".equals(cb)) {
                if (networkOptions.handleEvent(event)) {
                    return true;
                }

            } else if ("options".equals(cb)) {
                if (optionOptions.handleEvent(event)) {
                    return true;
                }
            }
        }

        return super.handleEvent(event);
    }

    /**
     * Gets the transmitter and channel through getTransmitterCreate and getChannelCreate. It then
     * starts the channel, with an update first when update is true, and sends item 113 on it. A
     * null at either step skips this, but the channels page is still shown.
     */
    void start(String xname, String cname, boolean update) {
        CastanetTransmitter xmtr = listing.tuner.ws.getTransmitterCreate(xname);

        if (xmtr != null) {
            CastanetChannel chan = xmtr.getChannelCreate(cname);
            if (chan != null) {
                System.out.println("start " + xname + " " + cname);
                if (update) {
                    chan.updateStart();
                } else {
                    chan.start();
                }
                chan.notify(113);
            }
        }
        listing.util.gotoPage("channels");
    }

    /**
     * Same lookup as start, but subscribes the channel before sending item 113.
     */
    void subscribe(String xname, String cname) {
        CastanetTransmitter xmtr = listing.tuner.ws.getTransmitterCreate(xname);

        if (xmtr != null) {
            CastanetChannel chan = xmtr.getChannelCreate(cname);

            if (chan != null) {
                chan.subscribe();
                chan.notify(113);
            }
        }
        listing.util.gotoPage("channels");
    }

    /**
     * Picks resource and home directories by platform, loads tuner and user properties, sets an
     * optional proxy as host:port with the port defaulting to 80, and builds the frame. On a PC,
     * home is under winnt or windows depending on whether os.name contains NT. Elsewhere, home is
     * .marimba under user.home and resources come from rsrc/tuner under the working directory.
     */
    public static void main(String[] argv) {
        String home, tunerDir, workingDir;
        File conf = null;

        if (WidgetConstants.PC) {

            if (System.getProperty("os.name", "").indexOf("NT") >= 0) {
                workingDir = "winnt";
            } else {
                workingDir = "windows"; 
            }

            String cwd = System.getProperty("user.dir");
            tunerDir = cwd + "\\install.win32\\Castanet Tuner\\lib\\tuner\\";
            home = "c:\\" + workingDir + "\\.marimba\\";
            conf = new File(cwd + "\\install.win32\\Castanet Tuner\\");
        } else {
            home = System.getProperty("user.home") + "/.marimba/";
            tunerDir = System.getProperty("user.dir");
            tunerDir += "/rsrc/tuner/";
            conf = new File( System.getProperty("user.dir") + 
                             "/castanet/tuner/");
        }

        try {
            Props tProps = new Props(new File(tunerDir + "properties.txt"));
            tProps.load();

            Props uProps = new Props(new File(home + "properties.txt"));
            uProps.load();
            TunerEnvironment env = new TunerEnvironment(tProps);

            String proxyHost = uProps.getProperty("marimba.proxy.host", null);
            int proxyPort = uProps.getInteger("marimba.proxy.port", 80);

            if (proxyHost != null) {
                env.proxy = proxyHost + ":" + proxyPort;
            }

            // Set before construction so that the first 114 notification shows the frame.
            showOnStartup = true;
            new TunerFrame(env, 
                           conf, 
                           new File(home), 
                           tProps, uProps);
        } catch (CastanetException e) {
            e.printStackTrace();
        }

    }
}
