/*
 * Shows one transmitter's channel list as a subtree of the tuner's channel tree, and keeps a
 * stored list of the ten most recently listed hosts. list queues a local task, and run then clears
 * the previous subtree and builds a root node from the channels the transmitter already knows. run
 * then observes the transmitter and, when needed, asks it for a fresh listing. Later events from
 * the transmitter add, remove or relabel nodes through notify. handleEvent turns page changes,
 * actions and menu commands into listing, subscribe and start calls, and nodes are added and
 * removed only while the player's backing store lock is held.
 */
package marimba.apps.tuner;

import java.awt.Event;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

import marimba.castanet.client.CastanetChannel;
import marimba.castanet.client.CastanetException;
import marimba.castanet.client.CastanetObject;
import marimba.castanet.client.CastanetObserver;
import marimba.castanet.client.CastanetTransmitter;
import marimba.desktop.AppMenuBar;
import marimba.gui.ChoiceWidget;
import marimba.gui.PlayerUtil;
import marimba.gui.TreeNodeWidget;
import marimba.gui.TreeWidget;
import marimba.gui.Widget;
import marimba.gui.WidgetConstants;

class TunerListing implements CastanetObserver, Runnable {
    TunerFrame          tuner;
    
    TreeWidget          tree;
    PlayerUtil          util;
    ChoiceWidget        host;

    /**
     * Most recent host first, at most ten entries; stored in the marimba.tuner.recent property
     * joined with '|'.
     */
    Vector              recent;

    CastanetTransmitter transmitter;
    TreeNodeWidget      root;

    /**
     * True until the first run, so the first visit to the listing page can list the most recent
     * host automatically.
     */
    boolean             empty = true;

    TunerListing (TunerFrame tuner) {
        this.tuner = tuner;
        util = tuner.util;
        tree = (TreeWidget) util.getWidget("channelTree");

        host = (ChoiceWidget)util.getWidget("listServerName");

        this.recent = new Vector();

        // A stored value of "a|b|c" gives the choices a, b and c in that order.
        String str = tuner.getProperty("marimba.tuner.recent", null);
        
        if (str != null) {
            StringTokenizer st = new StringTokenizer(str, "|");
            
            while (st.hasMoreElements()) {
                recent.addElement(st.nextToken());
            }
        }

        host.setChoices(recent);
    }

    /**
     * Shows the tuner's message for the failure for five seconds, then cancels any listing in
     * progress.
     */
    void setError (CastanetException e) {
        String msg = tuner.getError(e);
        util.setText("list-error", msg);
        util.clearText("list-error", 5000);
        cancel();
    }

    public void notify (CastanetObject o, int event, Object arg) {
        switch (event) {

          // The arg is the added channel; it is skipped if an entry for the same channel object
          // already sits under the root.
          case 110: {
              Object backing = tuner.player.getBackingStore();
              synchronized (backing) {
                  CastanetChannel channel = (CastanetChannel)arg;

                  // Do not add a channel twice
                  for (int i = root.nwidgets; i-- > 0;) {
                      if (((TunerListingEntry) root.widgets[i]).channel == channel) {
                          return;
                      }
                  }

                  root.addSorted(new TunerListingEntry(this, (CastanetChannel)arg));
                  return;
              }
          }

          case 111: {
              Object backing = tuner.player.getBackingStore();
              synchronized (backing) {
                  // Scans from the last entry and removes the first one whose channel is the arg;
                  // nothing happens if none matches.
                  for (int i = root.nwidgets; i-- > 0;) {
                      TunerListingEntry entry = (TunerListingEntry) root.widgets[i];
                      if (entry.channel == arg) {
                          root.remove(entry);
                          return;
                      }
                  }
                  return;
              }
          }

          case 112: {
              // Relabels the root from the transmitter, e.g. "host:80" becomes "host", with the
              // tuner's when-string added in parentheses once a listing time exists.
              long lastUpdate = transmitter.getListingTime();
              String name = transmitter.getName();

              if (name.endsWith(":80")) {
                  name = name.substring(0, name.length()-3);
              }

              if (lastUpdate > 0) {
                  name = name + " (" + tuner.getWhenString(lastUpdate) + ")";
              }
              root.setText(name);
              return;
          }

          // Only a CastanetException argument is reported; any other argument is ignored.
          case 106:
            if (arg instanceof CastanetException) {
                setError((CastanetException)arg);
            }
            return;

          // These events only set status text in list-error; the "done" text is cleared after five
          // seconds, and case 509 clears the text after three.
          case 501:
            util.setText("list-error", "connecting: " + arg);
            break;

          case 503:
            util.setText("list-error", "waiting: " + arg);
            break;

          case 504:
            util.setText("list-error", "reading: " + arg);
            break;

          case 507:
            util.setText("list-error", "done: " + arg);
            util.clearText("list-error", 5000);
            break;

          case 508:
            setError((CastanetException)arg);
            break;

          case 509:
            util.clearText("list-error", 3000);
            break;
        }
    }

    /**
     * Detaches from the current transmitter and removes its subtree. cancel runs first, while
     * transmitter is still set, so its pending listing is cancelled too. The menu is rebuilt
     * afterwards.
     */
    void clear () {
        Object backing = tuner.player.getBackingStore();
        synchronized (backing) {
            cancel();
        
            if (transmitter != null) {
                transmitter.removeObserver(this);
                transmitter = null;
            }

            if (root != null) {
                tree.getContent().remove(root);
                tree.repaint(100);
                root = null;
            }

            tuner.prepareMenu();
        }
    }

    void cancel () {
        Object backing = tuner.player.getBackingStore();
        synchronized (backing) {
            if (transmitter != null) {
                transmitter.cancelListing();
            }
        }
    }

    /**
     * Moves host to the front of recent, e.g. [a,b,c] plus b gives [b,a,c], and an eleventh host
     * pushes the oldest out. The choice widget and the stored property are then rewritten to
     * match.
     */
    private void add (String host) {
        int n = recent.indexOf(host);

        if (n >= 0) {
            recent.removeElementAt(n);
        }

        recent.insertElementAt(host, 0);

        if (recent.size() > 10) {
            recent.setSize(10);
        }

        this.host.setChoices(recent);

        StringBuffer buf = new StringBuffer();

        for (Enumeration e = recent.elements(); e.hasMoreElements();) {
            if (buf.length() > 0) {
                buf.append('|');
            }

            buf.append(e.nextElement());
        }
        tuner.setProperty("marimba.tuner.recent", buf.toString());
    }

    void list (String host) {
        list(host, false);
    }

    /**
     * Holds the pending request between list and run; non-null means a task is already queued, and
     * run resets it in its finally block.
     */
    String listHost;
    boolean listRefresh;

    /**
     * A request made while another is still pending is dropped, not queued.
     */
    void list (String host, boolean refresh) {
        if (listHost == null) {
            listHost = host;
            listRefresh = refresh;
            tuner.ws.addLocalTask(this, "Channel Listing: " + host, 5);
        }
    }

    public void run () {
        String host;
        boolean refresh;

        try {
            host = listHost;
            refresh = listRefresh;

            // clear runs even for an empty host, so an empty request simply removes the current
            // listing.
            clear();
            empty = false;

            host = host.trim();

            // e.g. " host:80 " is trimmed to "host:80" and then cut to "host", so the default port
            // never reaches recent.
            if (host.endsWith(":80")) {
                host = host.substring(0, host.length() - 3);
            }

            if (host.equals("")) {
                util.setText("list-error", "listing cleared");
                util.clearText("list-error", 1000);
                return;
            }

            util.setText("listServerName", host);
            util.gotoPage("listing");
            util.setText("list-error", "listing: " + host);

            // Null means no transmitter could be had for the host, which the else branch reports.
            transmitter = tuner.ws.getTransmitterCreate(host);

            if (transmitter != null) {
                synchronized (transmitter) {
                    /* Request a new listing if asked to, if there was none yet,
                     * or if the last one is older than 12 hours.
                     */
                    long lastUpdateTime = transmitter.getListingTime();
                    // Twelve hours is 43,200,000 ms; while the network switch is off, no request
                    // is made at all, even with refresh set.
                    boolean list = tuner.env.networkEnabled() && 
                        (refresh || (lastUpdateTime <= 0) || 
                         ((System.currentTimeMillis() - lastUpdateTime) > (12 * 60 * 60 * 1000)));
                    String name = transmitter.getName();

                    if (lastUpdateTime > 0) {
                        name = name + " (" + tuner.getWhenString(lastUpdateTime) +")";
                    }

                    // The root is filled from the channels the transmitter already has, so a
                    // stored list shows at once; the observer is added before listing() so the new
                    // results reach notify.
                    Object backing = tuner.player.getBackingStore();
                    synchronized (backing) {
                        root = new TreeNodeWidget(name);
                        root.setName("list-channels");
                        root.setImage(tuner.beaconInactive);
                        tree.getContent().add(root);

                        CastanetChannel channels[] = transmitter.getChannels();

                        for (int i = 0 ; i < channels.length ; i++) {
                            CastanetChannel channel = channels[i];
                            root.add(new TunerListingEntry(this, channel));
                        }

                        transmitter.addObserver(this);

                        if (list) {
                            transmitter.listing();
                        }

                        // Only hosts that produced a transmitter are remembered.
                        add(host);
                    }
                }
            } else {
                util.setText("list-error", "unknown host: " + host);
                util.clearText("list-error", 5000);
            }
        } finally {
            // Reset even on an early return or an exception, so the next list call can queue a
            // task.
            listHost = null;
        }
    }

    public boolean handleEvent (Event e) {
        Object backing = tuner.player.getBackingStore();
        synchronized (backing) {
            TreeNodeWidget node = tree.getSelected();
            TunerListingEntry entry = (node instanceof TunerListingEntry) ? (TunerListingEntry)node : null;

            switch (e.id) {

              // On arriving at the listing page, the most recent host is listed if nothing has
              // been listed yet; otherwise the current transmitter is re-listed if it has never
              // had a listing requested.
              case WidgetConstants.PAGE_EVENT:
                if ("listing".equals(util.currentPage("main"))) {
                    if (empty && recent.size() > 0) {
                        list((String)recent.elementAt(0));
                    } else if (transmitter != null && transmitter.getListingRequestTime() <= 0) {
                        list(transmitter.getAddress());
                    }
                }
                break;
                
              case Event.ACTION_EVENT:
                if (e.target instanceof Widget) {
                    String name = ((Widget)e.target).getName();

                    // Confirming the host field lists without forcing a refresh; the list-channels
                    // action below forces one.
                    if ("listServerName".equals(name)) {
                        tuner.enableNetwork(true);
                        list(util.getText("listServerName"));
                        return true;
                    }

                    if ("list-channels".equals(name)) {
                        tuner.enableNetwork(true);
                        list(util.getText("listServerName"), true);
                        return true;
                    }

                    if ("browse-channels".equals(name)) {
                        // Opens the host's channel listing page in the desktop browser; if that
                        // fails, a notice stays for 7.5 seconds.
                        String url = "http://" + util.getText("listServerName") + "/channels?listing";
                        if (!tuner.env.showDocument(url, null)) {
                            util.setText("list-error", "Failed to start browser.");
                            util.clearText("list-error", 7500);
                        }
                        return true;
                    }
                }
                break;

              case AppMenuBar.MENU_EVENT:
                // Menu commands apply only when the selected node is a listing entry; subscribe
                // and start both use the channel's transmitter address and name.
                if (entry != null) {
                    CastanetChannel channel = entry.channel;

                    String cmd = (String)e.arg;

                    if ("subchan".equals(cmd)) {
                        tuner.subscribe(channel.getTransmitter().getAddress(), 
                                        channel.getName());
                        return true;
                    }

                    if ("startchan".equals(cmd)) {
                        tuner.start(channel.getTransmitter().getAddress(), 
                                    channel.getName(), true);
                        return true;
                    }
                }
                break;

            }
            // False lets other handlers see events not consumed here.
            return false;
        }
    }
}
