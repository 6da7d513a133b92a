package marimba.castanet.client;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import marimba.castanet.util.Checksum;
import marimba.castanet.util.Props;
import marimba.channel.Updates;
import marimba.io.FastInputStream;
import marimba.io.FastOutputStream;

/**
 * A CastanetChannel is used to control the access to a single Channel.
 */

public final class CastanetChannel extends CastanetObject {
    CastanetTransmitter transmitter;
    File chanDir;
    URL base;
    Props chprops;
    Props files;
    String encname;
    Index index;           /* Current index.mrb */
    Index holding;         /* Index received from host, but not yet made current */
    Index server;          /* Current server index received from host */
    Index pending;         /* Index containing a set of files pending installation */
    Vector immediate;      /* Set of files immediately required */
    Vector pendingFiles;   /* Set of files handed out by getFile() */
    boolean plain;         /* true if files live in a plain channel directory */
    int activeFreq = -2;   /* Default active update frequency */
    int inactiveFreq = -2; /* Default inactive update frequency */
    int chanState;         /* Channel state */
    int goalState;         /* Goal channel state (while in transition) */
    int reqState;          /* Request state */
    Request request;       /* Request object for async operations */
    boolean onDemand;      /* true if channel files are fetched on demand */
    Vector repeaters;      /* List of known Repeaters */
    String ipname;         /* Current ipname */
    String newipname;      /* Pending new ipname */
    boolean optimize = true;
    FastOutputStream logStream;
    int logLength;

    /* Extents queued for installation */
    Vector extents;

    /**
     * Package-private constructor.
     *
     * @param trans  the transmitter on which the channel is located.
     *
     * @param name   the name of the channel.
     *
     * @param encname the encoded name of the channel.
     */
    CastanetChannel(CastanetTransmitter trans, String name, String encname) throws CastanetException {

        // Inherit workspace and set storage location
        ws = trans.ws;
        dir = new File(trans.dir, encname);
        this.chanDir = new File(dir, "files");
        transmitter = trans;
        this.encname = encname;
        ipname = trans.ipname;

        // Save user specific information
        name = trans.getProperty(encname + ".name", name);
        this.name = name;
        trans.setProperty(encname + ".name", name);

        props = new Props(new File(dir, "properties.txt"));

        // If properties.txt is missing, plain and onDemand stay false and the transmitter's ipname
        // is used.
        if (props.load()) {
            plain = props.getProperty("plain", "false").equals("true");
            onDemand = props.getProperty("ondemand", "false").equals("true");
            ipname = props.getProperty("ipname", ipname);
        }

        // reqState gets its value before initChannelState, which may create a Request.
        reqState = 507;
        initChannelState();

        // The channel is registered under both names before observers are notified, so handlers
        // can look it up.
        trans.list.addElement(this);
        trans.hash.put(encname, this);
        trans.hash.put(name, this);

        trans.notify(110, this);
        trans.notify(chanState, this);
    }

    /**
     * Return the channel's encoded name.
     *
     * @return the encoded name
     */
    public String getEncodedName() {
        return encname;
    }

    /*---------------------------------------------*/
    /* Query the status of a channel, request, etc */
    /*---------------------------------------------*/

    /**
     * Get the current channel state.
     */
    public int getChannelStatus() {
        return chanState;
    }

    /**
     * Get the current request state.
     */
    public int getRequestStatus() {
        return reqState;
    }

    /**
     * Tell if channel in plain mode.
     *
     * @return       true is in plain mode.
     */
    public boolean isPlain() {
        return plain;
    }

    /**
     * Get the transmitter with the channel.
     *
     * @return    the transmitter
     */
    public CastanetTransmitter getTransmitter() {
        return transmitter;
    }

    /**
     * Get a property of the channel.
     *
     * @param key      the channel property's name.
     */
    public String getChannelProperty(String key) {
        Props p = chprops;

        if (p == null) {
            synchronized (this) {
                if (p == null) {
                    // mayInit is false, so reading properties.txt never starts an on-demand fetch.
                    CastanetFile cf = getFile("properties.txt", false);

                    if (cf == null) {
                        return null;
                    }

                    p = new Props(null);
                    if (!ws.loadProps(p, cf)) {
                        chprops = null;
                        return null;
                    }
                    chprops = p;
                }
            }
        }

        return p.getProperty(key);
    }

    /**
     * Get a property of the channel, providing a default if it is not found.
     *
     * @param key      the channel property's name.
     * @param def      the default value.
     */
    public String getChannelProperty(String key, String def) {
        String ret = getChannelProperty(key);

        return ((ret != null) ? ret : def);
    }

    /**
     * Get the current size of the channel files and data.
     */
    public long getSize() {
        // -1 means the size is unknown and counts as 0 here.
        return Math.max(getChannelSize(),0) + Math.max(getDataSize(),0);
    }

    /**
     * Get the current size of the channel files.
     */
    public long getChannelSize() {
        return this.getLong("size", -1);
    }

    /**
     * Get the current size of the channel persistent data.
     */
    public long getDataSize() {
        return this.getLong("datasize", -1);
    }

    /**
     * Get the size of the channel that was reported in the channel listing.
     */
    public long getListSize() {
        return transmitter.getLong(encname + ".size", getSize());
    }

    /**
     * Get the description of channel that was reported in the channel listing.
     */
    public String getDescription() {
        return transmitter.getProperty(encname + ".description");
    }

    /**
     * Get the current percentage complete (0-100) of the channel when it is
     * on-demand.
     */
    public int getPercentage() {
        // A channel that is not on demand is always reported as 100 percent complete.
        return onDemand ? this.getInteger("percentage", 0) : 100;
    }

    /**
     * Return the time the properties.txt file was last published.
     *
     * @return The time the file was published as a long (ms).
     */
    public long getPublishTime() {
        return this.getLong("published", -1);
    }

    /**
     * Return the last time the channel updater checked for updates.
     *
     * @return The time the update was done as a long (ms).
     */
    public long getCheckedTime() {
        return this.getLong("checked", -1);
    }

    /**
     * Return the last time the channel was updated.
     *
     * @return The time the update was done as a long (ms).
     */
    public long getUpdateTime() {
        return this.getLong("updated", -1);
    }

    /**
     * Get the time of the last request for a file from the channel.
     *
     * @return The time of the last request.
     */
    public long getRequestTime() {
        return this.getLong("requested", -1);
    }

    /**
     * Return the inactive update frequency for the channel.
     *
     * @return The update interval in minutes.
     */
    public int getInactiveFrequency() {
        // -2 marks a frequency not yet read. getFrequency returns -2 for an absent property, so a
        // missing setting is looked up again on every call.
        if (inactiveFreq == -2) {
            inactiveFreq = getFrequency(getChannelProperty("update.inactive"));
        }
        // A partly filled on-demand channel with no file request in the last 15 minutes (15 * 60 *
        // 1000 = 900000 ms) reports an inactive frequency of 0.
        if (getPercentage() < 100 && getRequestTime() < System.currentTimeMillis() - 15 * 60 * 1000) {
            return 0;
        }
        return inactiveFreq;
    }

    /**
     * Return the active update frequency for the channel.
     *
     * @return The update interval in minutes.
     */
    public int getActiveFrequency() {
        if (activeFreq == -2) {
            activeFreq = getFrequency(getChannelProperty("update.active"));
        }
        return activeFreq;
    }

    /**
     * Return the update frequency for this channel.
     *
     * @return The current update frequency.
     */
    public int getUpdateFrequency() {
        // States 401, 402 and 409 report -1, the same value getFrequency uses for "never".
        switch (chanState) {
        case 401:
        case 402:
        case 409:
            return -1;
        case 403:
            return getInactiveFrequency();
        default:
            return getActiveFrequency();
        }
    }

    /*----------------------*/
    /* Get various Indexes  */
    /*----------------------*/

    void setOnDemand() {
        if (!onDemand) {
            setProperty("ondemand", "true");
            onDemand = true;
        }
    }

    public boolean getOnDemand() {
        return onDemand;
    }

    /**
     * Get index.mrb file.
     */
    File getIndexFile() {
        return new File(dir, "index.mrb");
    }

    /**
     * Get holding.mrb file.
     */
    File getHoldingFile() {
        return new File(dir, "holding.mrb");
    }

    /**
     * Get server.mrb file.
     */
    File getServerFile() {
        return new File(dir, "server.mrb");
    }

    /**
     * Get the on-disk index.
     */
    synchronized Index getIndex() {
        Index ix = index;

        if (ix == null) {
            ix = IndexStore.load(getIndexFile());
            if (ix == null) {
                ix = new Index();
            }
            index = ix;
        }
        return ix;
    }

    /**
     * Get the host's index (holding.mrb in normal mode)
     */
    synchronized Index getHoldingIndex() {
        // In on-demand mode there is never a holding index.
        if (onDemand) {
            // By invariant, host's index is returned in load-ahead mode,
            // null is returned in on-demand mode.
            return null;
        }
        Index ix = holding;

        if (ix == null) {
            ix = IndexStore.load(getHoldingFile());
            holding = ix;
        }
        return ix;
    }

    /**
     * Get the host's index (server.mrb).
     */
    synchronized Index getServerIndex() {
        Index ix = server;

        if (ix == null) {
            // Only kept in memory in on-demand mode.
            ix = IndexStore.load(getServerFile());
            // The server index is cached only in on-demand mode. Otherwise it is loaded from disk
            // on every call, and the result may be null.
            if (onDemand) {
                server = ix;
            }
        }
        return ix;
    }

    /*-------------------------------------*/
    /* Interpret user requests on channels */
    /*-------------------------------------*/

    /**
     * Subscribe to a channel:
     * Signal the intent to receive new channel files from a channel.
     */
    public synchronized void subscribe() {
        switch (chanState) {
        case 401:
        case 402:
            subscribe(403);
            return;

        case 409:
            notifyException(606);
            return;

        default:
            switch (goalState) {
            case 401:
            case 402:
            case 409:
                goalState = 403;
                return;
            }
            return;
        }
    }

    void subscribe(int newGoal) {
        switch (chanState) {
        case 400:
        case 404:
        case 405:
        case 407:
        case 408:
            goalState = newGoal;
            return;

        case 401:
        case 402:
            update(newGoal, false);
            return;

        case 406:
            stop(407, newGoal);
            return;

        default:
            notifyException(607);
            return;
        }
    }

    public synchronized void autoUpdate() {
        switch (chanState) {
        case 403:
            update(403, true);
            break;
        case 406:
            notify(3285287);
            break;
        case 409:
            notifyException(606);
            break;
        default:
            break;
        }
    }

    /**
     * Update a channel:
     * Requests an update of the channel files.
     */
    public synchronized void update() {
        switch (chanState) {
        case 400:
            goalState = 410;
            return;

        case 401:
        case 402:
        case 403:
            update(403, false);
            return;

        case 405:
        case 407:
        case 408:
            update(goalState, false);
            return;

        case 406:
            notify(3285287);
            return;

        case 409:
            notifyException(606);
            return;

        default:
            return;
        }
    }

    /**
     * Update a started channel after it was notified.
     */
    public synchronized void notifiedUpdate() {
        switch (chanState) {
        case 406:
            update(406, false);
            return;
           
        default:
            return;
        }
    }

    void update(int newGoal, boolean auto) {
        switch (reqState) {
        case 507:
        case 508:
        case 509:
            switch (chanState) {
            case 401:
                // The channel directory is created on the first update; on failure a 604 exception
                // is raised and nothing is requested.
                if (!dir.exists()) {
                    if (!dir.mkdir()) {
                        notifyException(604, 822, dir);
                        return;
                    }
                }
                transmitter.updateChannels();
                chanState = 402;
                notify(chanState);
                // Fall through...
            case 402:
                // The channel adopts the transmitter's current ipname and persists it when the
                // update starts.
                setProperty("ipname", ipname = transmitter.ipname);
                break;

            case 404:
                goalState = newGoal;
                return;

            case 409:
                notifyException(606);
                return;

            default:
                break;
            }
            goalState = newGoal;
            // A new request is made only when none is running (507–509); otherwise only the goal
            // is recorded.
            request = new Request(this, 700, null, auto);
            return;
            
        default:
            goalState = newGoal;
            return;
        }
    }

    /**
     * Update a channel, then start it.
     */
    public synchronized void updateStart() {
        switch (chanState) {
        case 400:
        case 405:
        case 407:
        case 408:
            goalState = 411;
            return;

        case 409:
            notifyException(606);
            return;

        case 401:
        case 402:
        case 403:
            update(406, false);
            return;

        case 404:
            goalState = 406;
            return;

        case 406:
            stop(407, 411);
            return;

        default:
            return;
        }
    }

    /**
     * Start a channel.
     * Start monitoring channel for changes in its files. Implies subscription
     * and channel updating.
     */
    public synchronized void start() {
        switch (chanState) {
        case 400:
        case 404:
        case 405:
        case 407:
        case 408:
            goalState = 406;
            return;

        case 401:
        case 402:
            update(406, false);
            return;

        case 403:
        case 411:
            start(406);
            return;
        }
    }

    void start(int newGoal) {
        switch (chanState) {
        case 400:
        case 404:
        case 405:
        case 407:
        case 408:
            goalState = newGoal;
            return;

        case 403:
            switch (reqState) {
            case 505:
                goalState = newGoal;
                break;
            default:
                goalState = newGoal;
                // While an ipname remap is pending, the channel does not move to 405; it only
                // records the goal.
                if (!remapped()) {
                    chanState = 405;
                    notify(chanState);
                }
                break;
            }
            return;

        default:
            notifyException(607);
            return;
        }

    }

    /**
     * Move an installed channel into the notifying state for an extent.
     */
    void notify(String extent) {
        switch (chanState) {
        case 403:
            switch (reqState) {
            default:
                // The goal is set to 406 so the channel starts once notifying finishes.
                goalState = 406; // ensure eventual start
                chanState = 404;
                notify(chanState, extent);
                break;
            case 505:
                notifyException(607);
            }
            return;
        default:
            notifyException(607);
            return;
        }
    }

    /**
     * Restart a channel:
     * Restart monitoring channel for changes in its files.
     */
    public synchronized void restart() {
        switch (chanState) {
        case 400:
        case 404:
        case 405:
        case 407:
        case 408:
            goalState = 406;
            return;

        case 401:
        case 402:
        case 403:
            start(406);
            return;

        case 406:
            stop(407, 406);
            return;

        case 409:
            notifyException(606);
            return;

        default:
            return;
        }
    }

    /**
     * Stop a channel.
     * Stop monitoring channel for changes in its files.
     */
    public synchronized void stop() {
        switch (chanState) {
        case 400:
        case 401:
        case 402:
        case 403:
        case 404:
        case 405:
        case 407:
        case 408:
            goalState = 403;
            return;

        case 406:
            stop(407, 403);
            return;

        case 409:
            notifyException(606);
            return;

        default:
            return;
        }
    }

    void stop(int newState, int newGoal) {
        switch (chanState) {
        case 406:
        case 407:
            switch (reqState) {
            // While the request is in state 505, only the goal is recorded; the state change
            // happens later through next().
            case 505:
                goalState = newGoal;
                return;
            default:
                goalState = newGoal;
                chanState = newState;
                notify(chanState);
                return;
            }
        default:
            notifyException(607);
            return;
        }
    }

    /**
     * Kill a channel.
     * Stops the channel immediately. Implies stop()
     */
    public synchronized void kill() {
        switch (chanState) {
        case 400:
        case 401:
        case 402:
        case 403:
        case 404:
        case 405:
        case 408:
            goalState = 403;
            return;

        case 406:
            stop(407, 403);
            return;

        // Killing an already stopping channel (407) moves it on to 408.
        case 407:
            stop(408, 403);
            return;

        case 409:
            notifyException(606);
            return;

        default:
            return;
        }
    }

    /**
     * Unsubscribe from a channel:
     * Signal the intent to no longer get channel-related information.
     * In undoing subscription, the channel files are removed.
     */
    public synchronized void unsubscribe() {
        switch (chanState) {
        case 400:
        case 404:
        case 405:
        case 407:
        case 408:
            goalState = 402;
            return;

        case 403:
            unsubscribe(402);
            return;

        case 406:
            stop(407, 402);
            return;

        case 409:
            notifyException(606);
            return;

        default:
            return;
        }
    }

    void unsubscribe(int newGoal) {
        switch (chanState) {
        case 400:
        case 404:
        case 405:
        case 407:
        case 408:
            goalState = newGoal;
            return;

        case 403:
            switch (reqState) {
            case 507:
            case 508:
            case 509:
                byte[] b;
                UnsubscribeData ud;

                // Logged statistics are attached to the unsubscribe packet. The local log is
                // cleared even when the network is off and the packet is not sent.
                if ((b = getLogData()) != null) {
                    try {
                        ud = new UnsubscribeData(this, b);
                        clearLog();
                        if (ws.env.networkEnabled()) {
                            request = new Request(ud);
                        }
                    } catch (IOException e) {
                        notifyException(604, 825);
                        return;
                    }
                }

                // In plain mode the files belong to the channel directory and are not in the
                // cache, so no indexes are handed to the collector.
                if (!plain) {
                    ws.gc.addCandidate(getIndex(), Boolean.TRUE);
                    ws.gc.addCandidate(getHoldingIndex(), Boolean.TRUE);
                }
                // The indexes are handed to the collector before the fields are cleared, and the
                // collector runs before the index files are deleted.
                index = holding = server = pending = null;

                ws.gc.start();

                /*
                 * Do a final cleanup sweep of files:
                 *
                 */
                getIndexFile().delete();
                getHoldingFile().delete();
                if (plain) {
                    // If the plain directory cannot be removed, the goal is reset to the current
                    // state so that next() does not retry the unsubscribe.
                    if (!ws.jc.junk(getChannelDirectory())) {
                        goalState = chanState;
                        notifyException(604, 829,
                                        getChannelDirectory());
                        return;
                    }
                }
                new File(dir, "files.txt").delete();

                chprops = null;
                files = null;
                props.remove("properties");
                props.remove("published");
                props.remove("requested");
                props.remove("checked");
                props.remove("updated");
                props.remove("plain");
                props.remove("size");
                props.remove("ondemand");
                // The data size is recomputed after the files are removed so the saved value
                // reflects what remains.
                props.setProperty("datasize", String.valueOf(computeDataSize()));
                onDemand = false;
                plain = false;

                goalState = newGoal;
                chanState = 402;
                transmitter.update();

                notify(112);
                notify(chanState);
                ws.save(props);
                next();
                break;

            default:
                cancel(402);
            }
            return;

        default:
            notifyException(607);
            return;
        }
    }

    /**
     * List a channel:
     * Remove all pending requests and all files associated with the channel.
     */
    public synchronized void list() {
        switch (chanState) {
        case 400:
        case 404:
        case 405:
        case 407:
        case 408:
            goalState = 401;
            return;

        case 403:
            unsubscribe(401);
            return;

        case 402:
            list(401);
            return;

        case 406:
            stop(407, 401);
            return;

        case 409:
            notifyException(606);
            return;

        default:
            return;
        }
    }

    void list(int newGoal) {
        switch (chanState) {
        case 400:
        case 404:
        case 405:
        case 407:
        case 408:
            goalState = newGoal;     // ensure eventual listing
            return;

        case 402: {
            /*
             * Remove everything except properties.txt.
             */
            String[] files = dir.list();
            int i = files.length;

            while (i-- > 0) {
                String file = files[i];

                if (!file.equals("properties.txt")) {
                    ws.jc.junk(new File(dir, file));
                }
            }
            props.remove("datasize");
            ws.save(props);
            ws.gc.start();
            goalState = newGoal;
            chanState = 401;
            notify(chanState);
            transmitter.update();
            onDemand = false;
            plain = false;
            break;
        }
        
        case 403:
            unsubscribe(401);
            return;

        case 401:
            return;

        default:
            notifyException(607);
            return;
        }
        // Only the 402 path reaches next(); the other cases return early.
        next();
    }

    /**
     * Remove the channel:
     * Remove all channel properties and files from the tuning subsystem.
     * All channel attributes (such as logs) are lost.
     */
    public synchronized void remove() {
        switch (chanState) {
        case 400:
        case 404:
        case 405:
        case 407:
        case 408:
            goalState = 409;
            return;

        case 401:
        case 402:
        case 403:
            remove(409);
            return;

        case 406:
            stop(407, 409);
            return;

        case 409:
            notifyException(606);
            return;

        default:
            return;
        }
    }

    void remove(int newGoal) {
        switch (chanState) {
        case 400:
        case 404:
        case 405:
        case 407:
        case 408:
            goalState = newGoal;
            return;

        case 401:
        case 402:
        case 403:
            switch (reqState) {
            case 507:
            case 508:
            case 509:
                byte[] b;
                UnsubscribeData ud;

                if ((b = getLogData()) != null) {
                    try {
                        ud = new UnsubscribeData(this, b);
                        clearLog();
                        if (ws.env.networkEnabled()) {
                            request = new Request(ud);
                        }
                    } catch (IOException e) {
                        notifyException(604, 825);
                        return;
                    }
                }

                // The log is sent and the indexes collected before the channel directory is
                // deleted, because both read from it.
                ws.gc.addCandidate(getIndex(), Boolean.TRUE);
                ws.gc.addCandidate(getHoldingIndex(), Boolean.TRUE);
                server = holding = index = null;

                ws.gc.start();

                /*
                 * Remove all persistent data in file system.
                 */
                ws.jc.junk(dir);

                // After removal the channel is in state 409, and most operations then only report
                // 606.
                props = null;
                chprops = null;
                files = null;
                goalState = chanState = 409;

                Props tp = transmitter.props;

                if (tp != null) {
                    // The transmitter-side entries are removed under both the encoded name and the
                    // display name, matching how the constructor registered them.
                    tp.remove(encname + ".name");
                    tp.remove(encname + ".size");
                    tp.remove(encname + ".description");
                    transmitter.updateChannels();
                }
                transmitter.list.removeElement(this);
                transmitter.hash.remove(encname);
                transmitter.hash.remove(name);
                transmitter.setProperty("listed", null);
                transmitter.notify(111, this);
                transmitter.update();
                // Observers are cleared last so that the state notifications above still reach
                // them.
                clearObservers();
                break;

            default:
                cancel(409);
            }
            return;

        default:
            notifyException(607);
            return;
        }
    }

    /**
     * Cancel current action. This attempts to cancel any ongoing actions.
     * Unlike stop(), the channel actually goes to a resting state based upon
     * where it is.
     */
    public synchronized void cancel() {
        // When the request state is idle (507–509) there is nothing to cancel.
        switch (reqState) {
        case 507:
        case 508:
        case 509:
            return;

        default:
            switch (chanState) {
            case 400:
            case 404:
            case 405:
            case 406:
            case 407:
            case 408:
                return;

            // A pending update-only goal settles at 401 and a pending update-then-start goal at
            // 403. Any other state keeps its current state as the goal.
            case 410:
                goalState = 401;
                break;

            case 411:
                goalState = 403;
                break;

            default:
                goalState = chanState;
                break;
            }
            cancel(goalState);
            return;
        }
    }

    void cancel(int newGoal) {
        // Unblock any blocked file requests
        if (pendingFiles != null) {
            Enumeration en = pendingFiles.elements();
            while (en.hasMoreElements()) {
                ws.cache.notifyError((Checksum) en.nextElement());
            }
            pendingFiles = null;
        }

        switch (reqState) {
        case 500:
        case 501:
        case 502:
        case 503:
        case 504:
            // An active request (500–504) is marked 509 and cancelled. The partly received holding
            // index is dropped, and control falls through to act on the new goal.
            reqState = 509;
            notify(509);
            if (request != null) {
                request.cancel();
                holding = null;
            }
            // Fall through...
        case 507:
        case 508:
        case 509:
            goalState = newGoal;
            next();
            return;

        // While the request is in state 505, only the goal is recorded; it is acted on when next()
        // runs later.
        case 505:
            goalState = newGoal;
            return;

        default:
            return;
        }
    }

    /**
     * Install after download is complete.
     * If app, start it. if data, copy.
     * @param extent the extent to install.
     */
    public synchronized void install(String extent) {
        switch (chanState) {
        case 400:
        case 404:
        case 405:
        case 407:
        case 408:
            // In these transitional states the extent is queued; next() installs it once the
            // channel is started.
            if (extents == null) {
                extents = new Vector(2);
            }
            extents.addElement(extent);
            return;

        case 401:
        case 402:
        case 403:
        case 406:
            switch (reqState) {
            case 507:
            case 508:
            case 509:
                // A new install request is created only when no request is running; otherwise the
                // extent waits in the queue.
                request = new Request(this, 703, extent, false);
                break;
            default:
                // Defer action
                if (extents == null) {
                    extents = new Vector(2);
                }
                extents.addElement(extent);
            }
            return;

        case 409:
            notifyException(606);
            return;

        default:
            return;
        }
    }

    /**
     * Update wrt available channel files.
     * Will also handle applet notify when available.
     */
    synchronized void available() {
        switch (chanState) {
        case 401:
        case 402:
        case 403:
            // An empty extent name installs the received content as a whole.
            install("");
            break;
        case 406:
            // Notify to handle new content.
            notify(3285288);
            break;
        default:
            return;
        }
    }

    /**
     * notify that update didn't happen
     */
    synchronized void noUpdates(Boolean informUser) {
        switch (chanState) {
        case 406:
            // Notify not to handle new content.
            notify(3285291, informUser);
            break;
        default:
            return;
        }

    }

    /*------------------------------*/
    /* Callbacks to report progress */
    /*------------------------------*/

    /**
     * Called with channel information from the channel listing.
     */
    synchronized void info(String name, int size, String desc) {
        boolean save = false;

        switch (chanState) {
        case 401:           // just created
            // A size below 0 means none was reported. Only a change is stored.
            if (size >= 0 && getListSize() != size) {
                transmitter.setProperty(encname + ".size", String.valueOf(size));
                save = true;
            }
            // flow through
        case 402:        // has subscribed
            // The old name is removed before the new one is added. encname is put back because the
            // old name may have been the same string as encname, and removing it would have
            // dropped that key.
            if (!this.name.equals(name)) {
                transmitter.hash.remove(this.name);
                transmitter.setProperty(encname + ".name", this.name = name);
                transmitter.hash.put(this.name, this);
                transmitter.hash.put(encname, this);
                save = true;
            }
            if (desc != null && !desc.equals(getProperty("description"))) {
                transmitter.setProperty(encname + ".description", desc);
                save = true;
            }
            break;
        default:
            break;
        }

        if (save) {
            notify(112);
        }
        return;
    }

    /**
     * Called when properties are storable in new state.
     */
    synchronized boolean updateProperties() {
        chprops = null;
        files = new Props(new File(dir, "files.txt"));
        props.setProperty("size", String.valueOf(getIndex().getSize()));

        // Cache a copy of properties.txt

        cacheFile("properties.txt");

        CastanetFile cf = getFile("properties.txt", false);
        boolean found = false;

        if (cf != null) {
            String oldSum = props.getProperty("properties");
            String newSum = cf.getChecksum().toString();

            // properties.txt is reparsed only when its checksum differs from the one saved, so an
            // unchanged file keeps the parsed defaults.
            found = newSum.equals(oldSum);
            if (!found) {
                props.setProperty("properties", newSum);
            }
        }

        if (!found) {
            chprops = null;

            Props p = new Props(null);

            chprops = p;
            if (ws.loadProps(p, cf)) {
                /* invalidate defaults that are dependent upon properties.txt */
                activeFreq = inactiveFreq = -2;

                // Probe for new channel name

                String cpName = p.getProperty("name");

                if (cpName != null) {
                    transmitter.hash.remove(this.name);
                    transmitter.setProperty(encname + ".name", this.name = cpName);
                    transmitter.hash.put(this.name, this);
                    transmitter.hash.put(encname, this);
                }

                // Probe for publication time and record when found.

                long publish = p.getLong("publish.time", -1);

                if (publish >= 0) {
                    props.setProperty("published", String.valueOf(publish - CastanetConstants.TIMEZONE_OFFSET));
                }

                String cpDescri = p.getProperty("description");

                if (cpDescri != null) {
                    props.setProperty("description", cpDescri);
                }

            } else {
                chprops = null;
            }
        }

        String timeString = String.valueOf(System.currentTimeMillis());

        props.setProperty("updated", timeString);
        props.setProperty("datasize", String.valueOf(computeDataSize()));
        if (onDemand) {
            Index ix = getIndex();
            Index sx = getServerIndex();

            if (ix != null && sx != null) {
                // Integer percentage of installed bytes against server bytes, truncated: 300 of
                // 1200 gives 25.
                long pct = (ix.getSize() * 100) / sx.getSize();

                props.setProperty("percentage", String.valueOf(pct));
            } else {
                props.remove("percentage");
            }
        } else {
            props.remove("percentage");
        }
        // files.txt is saved only when properties.txt saves first, and true is returned only when
        // both succeed.
        if (props.save() && files.save()) {
            return true;
        }
        return false;
    }

    /**
     * Called when a channel is started.
     */
    public synchronized void started() {
        switch (chanState) {
        case 404:
        case 405:
            chanState = 406;
            notify(420);
            notify(chanState);
            // Content received while the channel was not running is handled now that it has
            // started.
            if (getHoldingIndex() != null) {
                available();
            }
            switch (reqState) {
            case 507:
            case 508:
            case 509:
                next();
            }
            return;

        default:
            notifyException(606);
            return;
        }
    }

    /**
     * Called when a channel is stopped.
     */
    public synchronized void stopped() {
        switch (chanState) {
        case 404:
        case 405:
        case 406:
            // A stop that is not requested through 407/408 resets the goal to 403, so next() does
            // not restart the channel.
            goalState = 403;
            // Fall through...
        case 407:
        case 408:
            long csize = getDataSize();
            long csize2 = computeDataSize();

            // The transmitter is told about the data size only when it actually changed.
            if (csize != csize2) {
                setProperty("datasize", String.valueOf(csize2));
                transmitter.update();
            }
            chanState = 403;
            notify(421);
            notify(chanState);
            if (logStream != null) {
                try {
                    logStream.close();
                } catch (IOException e) {
                }
                logStream = null;
            }
            extents = null;
            if (getHoldingIndex() != null) {
                available();
            } else {
                // Without new content the cached indexes are dropped and are reloaded from disk
                // when next needed.
                index = server = null;
            }

            switch (reqState) {
            case 507:
            case 508:
            case 509:
                next();
                break;
            }
            break;

        default:
            notifyException(606);
            return;
        }
    }

    /**
     * Zip install done or data available
     */
    synchronized void installed(String error) {
        switch (chanState) {
        case 400:
            break;
        case 401:
        case 402:
            chanState = 403;
            notify(112);
            notify(chanState);
            next();
            break;
        case 406:
            notify(112);
            notify(3285289);
            next();
            break;
        case 403:
            // apply any pending ipname remap
            remap();
            notify(112);
            // With no further goal, install.inactive chooses between starting the channel and
            // notifying it about the extent.
            if (goalState == 403) {
                String inactive = getChannelProperty("install.inactive");

                if ("start".equals(inactive)) {
                    start(406);
                } else if ("notify".equals(inactive)) {
                    notify(error);
                }
            } else {
                next();
            }
            break;
        default:
            // error
            notify(112);
            notifyException(607);
            break;
        }
        transmitter.update();
    }

    synchronized void repaired() {
        // The state is rebuilt from the disk files alone: 403 if an index exists, otherwise 401.
        chanState = (getIndexFile().exists() ? 403 : 401);

        if (getHoldingFile().exists()) {
            available();
        }
    }

    /**
     * Do next thing in queue
     */
    synchronized void next() {
        // Check to see if multiextent apps need be installed
        if (chanState == 406 && extents != null) {
            String extent = (String) extents.elementAt(0);

            extents.removeElementAt(0);
            if (extents.size() == 0) {
                extents = null; // free space
            }
            install(extent);
            return;
        }

        // The goal state drives the transitions. Each public operation either acts directly or
        // only records a goal, and next() resumes toward that goal once the channel is out of a
        // transitional state.
        if (chanState != goalState) {
            switch (goalState) {
            case 403:
                subscribe(goalState);
                break;
            case 401:
                list(goalState);
                break;
            case 409:
                remove(goalState);
                break;
            // Goal 410 means update only, ending in state 403.
            case 410:
                update(403, false);
                break;
            case 406:
                start(goalState);
                break;
            case 411:
                updateStart();
                break;
            case 402:
                unsubscribe(goalState);
            }
        }
        // Pending on-demand files are requested after any transition, but only if the channel is
        // in 403 and no request is running.
        requestPendingFiles();
    }

    /**
     * Request any pending files.
     */
    void requestPendingFiles() {
        if (pending != null && chanState == 403) {
            switch (reqState) {
            case 507:
            case 508:
            case 509:
                request = new Request(this, 702, null, false);
                break;
            }
        }
    }

    /**
     * Handle request for file not locally available.
     */
    synchronized void addPendingFile(Index pe, String name) {
        boolean dup = false;

        // A name already covered by the running pending-file request (type 702) is not queued
        // again.
        if (request != null 
            && request.type == 702
            && request.requestIndex != null) {
            dup = (request.requestIndex.lookup(name) != null);
        }
        if (dup) {
            // already handled
            return;              
        }

        Index sx;

        // The first pending file seeds the pending index from the running request's index, if any,
        // or else from the installed index. Later files are added with insert, which returns the
        // index to keep.
        if (pending == null) {
            // On first time through, figure correct index and bootstrap
            // pending to point at it.
            sx = (request != null 
                  && request.type == 702
                  && request.requestIndex != null) ? request.requestIndex : getIndex();
            pending = sx;
            pending.validate();
        } else if (pe.equals(pending.lookup(name))) {
            return;
        }
        pending = pending.insert(name, pe);
        requestPendingFiles();
    }

    /* fill an on-demand channel */
    public synchronized void fill() {
        if (onDemand) {
            Index sx = getServerIndex();

            // Filling makes the whole server index pending. It does nothing when the installed
            // index already equals it.
            if (sx != null && !sx.equals(getIndex())) {
                pending = sx;
                requestPendingFiles();
            }
        }
    }

    /*-----------------------*/
    /* Local Helper routines */
    /*-----------------------*/

    /**
     * Get logged data. This is to be appended to an unsubscribe packet.
     * This is called both by request packet construction and unsubscribe
     * processing.
     */
    synchronized byte[] getLogData() {
        if (!ws.env.loggingEnabled()) {
            return null;
        }
        // An open append stream is closed first so that the file length and contents include every
        // record written so far.
        if (logStream != null) {
            try {
                logStream.close();
            } catch (IOException e) {
            } finally {
                logStream = null;
            }
        }
        try {
            byte[] log;
            File fl = new File(dir, "log.bin");

            if (!fl.exists()) {
                return null;
            }
            FastInputStream in = new FastInputStream(fl);

            try {
                // logLength records how many bytes were handed out, so clearLog later removes only
                // that prefix. Records appended after this read are kept.
                logLength = (int) fl.length();
                log = new byte[logLength];
                in.readFully(log, 0, log.length);
            } finally {
                in.close();
            }
            return log;
        } catch (IOException e) {
            logLength = 0;
            return null;
        }
    }

    /**
     * Remove front of log of length build by getLogData();
     */
    synchronized boolean clearLog() {
        // A logLength of 0 means nothing was handed out since the last clear, so there is nothing
        // to remove.
        if (logLength == 0) {
            return true;
        }
        if (logStream != null) {
            try {
                logStream.close();
            } catch (IOException e) {
            } finally {
                logStream = null;
            }
        }
        try {
            File fl = new File(dir, "log.bin");

            // If nothing was appended since getLogData, the whole file is dropped. Otherwise only
            // the unread tail is kept: read 500 bytes from a file now 620 long and the remaining
            // 120 bytes are rewritten.
            if (fl.length() == logLength) {
                fl.delete();
                logLength = 0;
                return true;
            }

            RandomAccessFile f = new RandomAccessFile(fl.getPath(), "rw");
            byte[] log;

            try {
                log = new byte[(int) f.length() - logLength];
                f.seek(logLength);
                f.readFully(log, 0, log.length);
            } finally {
                f.close();
            }

            FastOutputStream out = new FastOutputStream(fl);

            try {
                out.write(log, 0, log.length);
            } finally {
                out.close();
            }
            logLength = 0;
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Log subscription statistics locally.
     *
     * @param data subscription information for host.
     */
    public synchronized boolean appendLog(byte[] data) {
        if (!ws.env.loggingEnabled()) {
            return false;
        }
        
        if (logStream == null) {
            try {
                RandomAccessFile f = new RandomAccessFile(new File(dir, "log.bin").getPath(), "rw");

                logStream = new FastOutputStream(f);
                logStream.seek(f.length());
            } catch (IOException e) {
                return false;
            }
        }
        try {
            // Each record costs 10 bytes beyond its data: an 8-byte time and a 2-byte length. At
            // 74900 bytes, a 100-byte record gives 74900 + 100 + 10 = 75010, which is over the
            // 75000 cap, so it is rejected.
            if (logStream.getFilePointer() + data.length + 10 > 75000) {
                // Too long
                return false;
            }
            // Record layout is an 8-byte time with TIMEZONE_OFFSET added, a 2-byte data length,
            // then the data. updateProperties subtracts the same offset from the published time.
            logStream.writeLong(System.currentTimeMillis() + CastanetConstants.TIMEZONE_OFFSET);
            logStream.writeShort(data.length);
            logStream.write(data, 0, data.length);
            logStream.flush();
            // The stream stays open only while the channel is in state 406; stopped() closes it
            // when leaving that state. In every other state each record is closed right away.
            if (chanState != 406) {
                logStream.close();
                logStream = null;
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Get the profile data to be serialized to the host.
     * Returns null if profiles are disabled.
     *
     * @return archive of profile data.
     *
     * @see marimba.channel.Updates
     */
    public synchronized byte[] getProfile() {

        if (!ws.env.profileEnabled()) {
            return null;
        }

        File fl = new File(dir, "profile.bin");

        try {
            FastInputStream in = new FastInputStream(fl);

            try {
                int len = (int) fl.length();
                byte[] result = new byte[len];

                in.readFully(result, 0, result.length);
                return result;
            } finally {
                in.close();
            }
        } catch (FileNotFoundException e) {
            // A crash during setProfile could result in a lost profile,
            // as the target file is moved temporarily to a backup file.
            // Repair if possible
            File tmp = new File(dir, "profile.bak");

            // A missing profile.bin with a leftover profile.bak is restored and read again. With
            // no backup, an empty profile is returned.
            if (!tmp.exists()) {
                // If there is no file to repair, return an empty profile
                return new byte[0];
            }
            if (!tmp.renameTo(fl)) {
                return new byte[0];
            }
            return getProfile();
        } catch (IOException e) {
        }
        // Other read errors return null, as does a disabled profile.
        return null;
    }

    /**
     * Set the profile, usually called on behalf of some UI.
     *
     * @param profile Profile data.
     *
     * @see marimba.channel.Updates
     */
    public synchronized boolean setProfile(byte[] profile) {
        File fl = new File(dir, "profile.bin");

        // With profiles disabled, any stored profile is deleted. A null profile deletes the stored
        // one.
        if (!ws.env.profileEnabled()) {
            fl.delete();
            return false;
        }
        if (profile == null) {
            return fl.delete();
        }

        final int MAX_PROFILE = 10000;

        // Profiles over 10000 bytes are refused and the stored one is kept.
        if (profile.length > MAX_PROFILE) {
            return false;
        }

        /*
         * A crash could result in a lost profile, because the
         * target is moved temporarily to a backup.  We can't have
         * a crash window in which to loose a previously stored profile
         */

        File tmp = new File(dir, "profile.bak");
        // The old profile is moved to profile.bak before writing, so getProfile can restore it if
        // writing does not complete.
        boolean fl2tmp = fl.renameTo(tmp);

        try {
            FastOutputStream out = new FastOutputStream(fl);

            try {
                out.write(profile, 0, profile.length);
            } finally {
                out.close();
            }
            tmp.delete(); // ok to fail
            return true;
        } catch (IOException e) {
            if (fl2tmp) { // reverse move if possible
                tmp.renameTo(fl);
            }
            return false;
        }
    }


    /**
     * Get the base URL for the tuner's files.
     *
     * @return            the base URL built from the ipname and encoded name.
     */

    public URL getBase() {
        try {
            return new URL("tuner://" + ipname + "/" + encname + "/");
        } catch (MalformedURLException e) {
            notifyException(607, -1, "tuner URLStreamHandler not defined");
            return null;
        }
    }

    /**
     * Get the base URL for the tuner's persistent data area.
     *
     * @return            the base URL built from the ipname and encoded name.
     */
    public URL getDataBase() {
        try {
            return new URL("tuner://" + ipname + "/" + encname + "/" + "_data_/");
        } catch (MalformedURLException e) {
            notifyException(607, -1, "tuner URLStreamHandler not defined");
            return null;
        }
    }

    /**
     * Get the location of the tuner's persistent data area.
     *
     * @return            the data directory.
     */
    public File getDataDirectory() {
        return new File(dir, "data");
    }

    /**
     * Get the location of the tuner's persistent data area. Create it if not present.
     *
     * @return            the data directory.
     */
    public File getDataDirectoryCreate() {
        File df = new File(dir, "data");

        if (!df.exists()) {
            df.mkdir();
        }
        return df;
    }

    /**
     * Get the root of the channel directory structure.
     *
     * @return the root directory of the channel.
     */
    public File getChannelDirectory() {
        return chanDir;
    }

    /**
     * Set the root of the channel directory structure.
     *
     * @param dir the root directory of the channel.
     *
     * @return true if succeeded.
     */
    public synchronized boolean setChannelDirectory(File dir) {
        if (dir == null || !dir.exists()) {
            notifyException(605, 826, dir);
            return false;
        }
        chanDir = dir;
        // Setting a directory switches the channel to plain mode. The state then follows whether
        // index.mrb exists.
        plain = true;

        int newState = (getIndexFile().exists() ? 403 : 401);

        if (newState != chanState) {
            chanState = newState;
            notify(newState);
        }
        return true;
    }

    /**
     * Get the list of channel file names.
     *
     * @return an enumeration of file names.
     */
    public synchronized Enumeration getFileNames() {
        return new IndexEnumeration(getIndex());
    }

    /**
     * Get a CastanetFile object associated with a channel file name.
     *
     * @param name name of channel file.
     *
     * @return the CastanetFile for the channel file.
     */
    public synchronized CastanetFile getFile(String name) {
        return getFile(name, true);
    }

    /*
     * Package entry. See if request can be serviced.
     */
    CastanetFile getFile(String name, boolean mayInit) {
        CastanetFile cf;

        if (plain) {
            String path = name.replace('/', File.separatorChar);
            if (!hasParentReference(path)) {
                PlainFile pf = new PlainFile(this, getChannelDirectory(), path);
                if (pf.exists()) {
                    return pf;
                }
            }
        } else {
            // files.txt is loaded lazily and pins each name to the checksum first seen for it.
            // updateProperties and uncacheFiles reset it.
            if (files == null) {
                files = new Props(new File(dir, "files.txt"));
                files.load();
            }
            String v = (String) files.get(name);

            if (v != null) {
                // A files.txt entry whose length is not 27 is treated as a final miss and yields
                // null without consulting the index. This includes the "not found" marker that
                // cacheFile writes.
                return ((v.length() == 27) ? ws.cache.get(new Checksum(v)) : null);
            }

            if (index == null) {
                getIndex();
            }

            Index ix = marimba.castanet.client.Index.lookup(index, name);

            if (ix != null && !ix.isDirectory()) {
                cf = ws.cache.get(ix);
                // A cached entry is used only if its length matches the index size, so a partially
                // stored file is not returned.
                if (cf != null && cf.length() == ix.size) {
                    return cf;
                }
            }

            // Is it a request for a pending file (soon to be obtainable)?

            if (mayInit && onDemand && ws.env.networkEnabled()) {
                // A name missing from the installed index is looked up in the server index,
                // falling back to the installed index when no server index exists.
                if (ix == null) {
                    // Failed in installed index.  Try the server index.
                    Index sx = getServerIndex();
                    if (sx == null) {
                        sx = getIndex();
                    }
                    ix = marimba.castanet.client.Index.lookup(sx, name);
                }
                if (ix != null) {
                    addPendingFile(ix, name);
                    if (pendingFiles == null) {
                        pendingFiles = new Vector();
                    }
                    // The entry is remembered so that cancel() can report an error to any reader
                    // blocked on the pending file.
                    pendingFiles.addElement(ix);
                    return ws.cache.getPending(ix, ix.size);
                }
            }
        }
        // Names under "_data_/" map into the data directory. "_data_/x/y" becomes "x/y" because
        // the prefix is 7 characters long.
        if (name.startsWith("_data_/")) {
            String dataPath = name.substring(7).replace('/', File.separatorChar);
            // Parent references are refused so a name cannot leave the data directory. The same
            // check guards the plain channel directory.
            if (hasParentReference(dataPath)) {
                return null;
            }
            return new PlainFile(null, getDataDirectory(), dataPath);
        }
        return null;
    }

    /*
     * Tell whether a relative path contains a ".." segment.
     */
    private static boolean hasParentReference(String path) {
        int start = 0;
        int len = path.length();

        // The loop runs to i == len so the last segment is tested too. "a/../b" and ".." both
        // match, while "a..b" and "..." do not. Both '/' and the platform separator split
        // segments.
        for (int i = 0; i <= len; i++) {
            if (i == len || path.charAt(i) == '/' || path.charAt(i) == File.separatorChar) {
                if (path.substring(start, i).equals("..")) {
                    return true;
                }
                start = i + 1;
            }
        }
        return false;
    }

    /*
     * Drop current files.txt
     */
    synchronized void uncacheFiles() {
        files = null;
        new File(this.dir, "files.txt").delete();
    }

    /*
     * Record the checksum of a channel file in files.txt.
     */
    public synchronized void cacheFile(String name) {

        // Plain channels read files directly and keep no files.txt.
        if (plain) {
            return;
        }

        if (files == null) {
            files = new Props(new File(dir, "files.txt"));
            files.load();
        }

        String v = (String) files.get(name);

        if (v != null) {
            return;
        }

        if (index == null) {
            getIndex();
        }

        Checksum vc = marimba.castanet.client.Index.lookup(index, name);

        // A name missing from the index is recorded as "not found" so later lookups return null
        // without searching again.
        files.setProperty(name, (vc != null) ? vc.toString() : "not found");
        ws.save(files);
        return;
    }

    /**
     * Tell whether a channel file exists.
     *
     * @param name       name of channel file.
     *
     * @return true if file exists in index.
     */

    public synchronized boolean fileExists(String name) {
        if (plain) {
            name = name.replace('/', File.separatorChar);
            if (hasParentReference(name)) {
                return false;
            }
            return new File(getChannelDirectory(), name).exists();
        }
        Index ix = marimba.castanet.client.Index.lookup(getIndex(), name);

        if (ix != null && !ix.isDirectory()) {
            return true;
        }
        return false;
    }

    /**
     * Get dir listing for sub-channel directory.
     */
    public synchronized String[] listDirectory(String name) {
        if (plain) {
            name = name.replace('/', File.separatorChar);
            if (hasParentReference(name)) {
                return null;
            }
            return new File(getChannelDirectory(), name).list();
        }
        Index ix = marimba.castanet.client.Index.lookup(getIndex(), name);

        if (ix != null && ix.isDirectory()) {
            // Names come from the index children in stored order.
            String[] names = new String[ix.nchildren];
            int i = ix.nchildren;

            while (i-- > 0) {
                names[i] = ix.children[i].name;
            }
            return names;
        }
        return null;
    }

    /**
     * Get storage used by a file or directory in bytes.
     */
    long computeSize(File f) {
        String[] kids = null;

        if (f.isDirectory() && (kids = f.list()) != null) {
            int i = kids.length;
            long size = 0;

            while (i-- > 0) {
                size += computeSize(new File(f, kids[i]));
            }
            return size;
        }

        long l = f.length();

        // A negative length is counted as 0.
        return (l < 0) ? 0 : l;
    }

    /**
     * Get storage used by everything in the channel directory except
     * "files". This is rounded down to nearest 1024 bytes, so trivial
     * file changes don't cause file updates to be broadcast.
     */
    long computeDataSize() {
        String[] list = dir.list();
        int i = list.length;
        long size = 0;

        while (i-- > 0) {
            String f = list[i];

            // "files" is excluded, so only data, logs, indexes and properties count toward the
            // data size.
            if (!f.equals("files")) {
                size += computeSize(new File(dir, f));
            }
        }

        // Round down to nearest 1024 byte boundary
        return (size / 1024) * 1024;
    }

    /**
     * Changes in files which require a remote fetch of a file - i.e.,
     * less a set of changes records which identify local files.
     */
    public Updates getPendingUpdates() {
        Index hx = getHoldingIndex();

        if (hx == null) {
            return null;
        }

        Vector created = new Vector();
        Vector pending = new Vector();
        Vector updated = new Vector();

        // Names only in the installed index land in "pending" and names only in the holding index
        // land in "created", in the order compareIndexes takes them.
        compareIndexes(getIndex(), hx, pending, created, updated, "");
        return new Updates(updated, created, pending);
    }

    /**
     * Accumulate files for pending updates description.
     */
    static void pendingCreate(Index dir, Vector receive, String prefix) {
        // The entry itself is added before its descendants.
        receive.addElement(prefix);
        if (dir.isDirectory()) {
            for (int i = 0; i < dir.nchildren; i++) {
                Index ix = dir.children[i];

                pendingCreate(ix, receive, prefix + '/' + ix.name);
            }
        }
    }

    
    /**
     * Compare local index wrt new index, accumulating changes of interest.
     */
    static void compareIndexes(Index cur, Index nxt, Vector removed, Vector receive, Vector update, String prefix) {
        int curI = 0;
        int nxtI = 0;

        // Both child lists are walked in name order as a merge, so they must be sorted by name.
        // Equal directories recurse, and other differing entries are recorded by full name.
        while (curI < cur.nchildren && nxtI < nxt.nchildren) {
            Index curC = cur.children[curI];
            Index nxtC = nxt.children[nxtI];
            int cmp = curC.name.compareTo(nxtC.name);

            if (cmp == 0) {
                if (!curC.equals(nxtC)) {
                    if (curC.isDirectory() && nxtC.isDirectory()) {
                        compareIndexes(curC, nxtC, removed, receive, update, prefix + nxtC.name + '/');
                    } else {
                        update.addElement(prefix + nxtC.name);
                    }
                }
                curI++;
                nxtI++;
            } else {
                if (cmp < 0) {
                    // Entries only in the current index go to the first vector. Entries only in
                    // the new index go to the second vector, together with their whole subtree.
                    removed.addElement(prefix + curC.name);
                    curI++;
                } else {
                    pendingCreate(nxtC, receive, prefix + nxtC.name);
                    nxtI++;
                }
            }
        }
        while (curI < cur.nchildren) {
            removed.addElement(prefix + cur.children[curI].name);
            curI++;
        }

        while (nxtI < nxt.nchildren) {
            pendingCreate(nxt.children[nxtI], receive, prefix + nxt.children[nxtI].name);
            nxtI++;
        }
    }

    /*------------------------*/
    /* Local helper routines */
    /*-----------------------*/

    void initChannelState() {
        // Check order matters. A leftover install.log is checked before index.mrb, so an
        // interrupted install resumes (state 400 with a 704 request) even when an index exists.
        if (!dir.exists()) {
            chanState = 401;
            return;
        }

        if (new File(dir, "install.log").exists()) {
            chanState = 400;
            request = new Request(this, 704, null, false);
            return;
        }
        
        if (getIndexFile().exists()) {
            chanState = 403;
            return;
        }

        if (new File(dir, "server.mrb").exists()) {
            chanState = 402;
            return;
        }

        chanState = 401;
    }

    static Hashtable freq;

    static {
        freq = new Hashtable(10);
        freq.put("-", new Integer(-1));
        freq.put("never", new Integer(-1));
        freq.put("frequently", new Integer(1));
        freq.put("hourly", new Integer(60));
        freq.put("daily", new Integer(24 * 60));
        freq.put("weekly", new Integer(7 * 24 * 60));
    }

    int getFrequency(String string) {
        if (string == null) {
            return -2;
        }

        // A "min" suffix gives minutes directly ("30min" gives 30) and is matched
        // case-sensitively. A value that does not parse, like "xmin", falls through to the name
        // table.
        if (string.endsWith("min")) {
            try {
                return Integer.parseInt(string.substring(0, string.length() - 3));
            } catch (NumberFormatException e) {
            }
        }

        // Names are matched case-insensitively. "daily" is 1440 and "weekly" is 10080; an unknown
        // name gives -1.
        Integer freqI = (Integer)freq.get(string.toLowerCase());

        return (freqI != null) ? freqI.intValue() : -1;
    }

    /**
     * Tell whether a new ipname is pending.
     */
    boolean remapped() {
        return (newipname == null ? false : true);
    }

    synchronized boolean checkRemap() {
        switch (chanState) {
        case 401:
        case 402:
        case 403:
            // Only one remap can be pending, and none is started with the network off.
            if (newipname != null) {
                return false;
            }
            if (!ws.env.networkEnabled()) {
                return false;
            }
            String remoteIP = ws.env.DNSLookup(transmitter.host);
            if (remoteIP == null) {
                return false;
            }
            // The candidate name is the resolved host address plus ":" and the transmitter port.
            // It becomes pending only when it differs from the current ipname.
            remoteIP += ":" + transmitter.port;
            
            if (remoteIP.equals(ipname)) {
                return false;
            }
            newipname = remoteIP;
            return true;
        default:
            break;
        }
        return false;
    }

    /**
     * Remap for request given current state of channel.
     */
    synchronized void remap() {
        if (remapped()) {
            props.setProperty("ipname", newipname);
            // ipname changes only after the new value is saved, and the transmitter is re-keyed
            // only when its own ipname differs.
            if (props.save()) {
                ipname = newipname;
                newipname = null;
                if (!transmitter.ipname.equals(ipname)) {
                    transmitter.ipname = ipname;
                    ws.hash.remove(ipname);
                    ws.hash.put(ipname, transmitter);
                    ws.hash.put(transmitter.name, transmitter);
                    transmitter.props.put("ipname", ipname);
                    transmitter.props.save();
                }
            }
        }
    }

    /* repeater support */

    Vector getRepeaters() {
        if (repeaters == null) {
            // Repeaters are loaded lazily from the "repeaters" property on first use.
            repeaters = Repeater.load(props.getProperty("repeaters"));
        }
        return repeaters;
    }
            
    /**
     * Return first known to be accessible repeater, or null.
     */
    Repeater getRepeater() {
        if (repeaters == null) {
            repeaters = Repeater.load(props.getProperty("repeaters"));
        }
        Enumeration e = repeaters.elements();

        while (e.hasMoreElements()) {
            Repeater rep = (Repeater) e.nextElement();

            // The first repeater that reports itself up is chosen, in list order.
            if (rep.isUp()) {
                return rep;
            }
        }
        return null;
    }

    void clearRepeaters() {
        if (repeaters == null) {
            repeaters = new Vector();
        } else {
            repeaters.removeAllElements();
        }
        props.setProperty("repeaters", repeaters.toString());
        props.save();
    }

    void addRepeater(Repeater rep) {
        if (repeaters == null) {
            repeaters = Repeater.load(props.getProperty("repeaters"));
        }
        repeaters.addElement(rep);
        props.setProperty("repeaters", Repeater.save(repeaters));
        props.save();
    }
}
