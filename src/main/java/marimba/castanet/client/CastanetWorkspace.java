package marimba.castanet.client;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import marimba.castanet.http.HTTPManager;
import marimba.castanet.util.MD5;
import marimba.castanet.util.Props;
import marimba.castanet.util.ThreadPool;
import marimba.io.FastInputStream;
import marimba.util.QuickSort;

/**
 * A workspace represents a directory where channels data is saved.
 * Workspace objects are also used to maintain information (in
 * the form of properties) about the current state.<P>
 *
 * The workspace contains one instance of a CastanetTransmitter object
 * for every host:port which is mirroring channels.
 */

public final class CastanetWorkspace extends CastanetObject {
    // The CastanetEnvironment
    CastanetEnvironment env;

    // The MD5 hashing object
    MD5 md5;

    // The file roots (internal purposes only)
    File files;

    // Status
    boolean	scanned;
    Notifier	notifier;
    JunkCollector jc;
    FileCollector gc;
    int		connections;

    // Thread Pools
    ThreadPool	networkPool;
    ThreadPool	localPool;

    // Helpers
    HTTPManager http;

    //
    // List and hash table used to maintain transmitter objects.
    //

    Vector   list = new Vector();
    Hashtable hash = new Hashtable(10);

    //
    // Where we are in unsubscribe list.
    //
    int unext;
    int ulast = -1;

    // Caching.
    CastanetCache cache;

    /**
     * Constructs a workspace object.
     * @exception CastanetException if there was an error.
     */

    public CastanetWorkspace (CastanetEnvironment env, CastanetCache cache, File dir) throws CastanetException {
	// Defaults to four network threads and two local threads.
	this(env, cache, dir, new MD5(), new ThreadPool("Castanet Network", 4),
	     new ThreadPool("Castanet Local", 2));
    }

    public CastanetWorkspace (CastanetEnvironment env, CastanetCache cache, File dir, MD5 md5,
			      ThreadPool net, ThreadPool loc) throws CastanetException {
	// The workspace acts as its own CastanetObject, so ws refers back to this object.
	super.ws = this;
	super.dir = dir;
	this.env = env;
	super.name = "Castanet";
 	this.cache = cache;
	this.md5 = md5;
	this.networkPool = net;
	this.localPool = loc;

	//
	// Check to see that the diretory actually exists.
	// Create it if necessary.
	//
	if (!dir.exists() && !dir.mkdirs()) {
	    throw new CastanetException(604, 820, dir);
	}

	//
	// Get files directory.
	//
	files = new File(dir, "files");
 	// Any failure to create the data directories is reported as the same 604/820 error, carrying
 	// the offending path.
 	if (!files.exists() && !files.mkdir()) {
 	    throw new CastanetException(604, 820, files);
 	}

	//
	// Load properties.
	//
	super.props = new Props(new File(dir, "properties.txt"));
	super.props.load();

	//
	// Save to initialize
	//
	if (!super.props.save()) {
	    // Saving right after loading writes properties.txt immediately, so an unwritable directory
	    // fails the constructor instead of a later background save.
	    throw new CastanetException(604, 820, super.props.getFile());
	}

	//
	// Get other services
	//
	jc	 = new JunkCollector(this, new File(dir, "junk"));
	notifier = new Notifier(this);
	http     = new HTTPManager(env);
	// The file collector uses an age limit of 10 minutes.
	gc = new FileCollector(this, 10);
    }

    /**
     * This method scans the contents of the workspace and instantiates
     * an CastanetTransmitter object for every host:port which is mirroring
     * channels in the workspace.
     * @return true if successful, false otherwise.
     */

    boolean scan () {
	// Only entries containing '@' are treated as transmitter directories, named host@port. Sorting
	// makes the order of creation the same on every scan.
	String list[] = super.dir.list();
	if (list == null) {
	    return false;
	}
	QuickSort.sort(list, 0, list.length);
	for (int i = 0 ; i < list.length ; i++) {
	    String name = list[i];
	    if (0 <= name.indexOf('@')) {
		getTransmitterCreate(name.replace('@', ':'));
	    }
	}
	scanned = true;
	return true;
    }

    /**
     * Gets a CastanetTransmitter object corresponding to the specified
     * "host:port" string. If no such object exists, null is returned.
     */

    public synchronized CastanetTransmitter getTransmitter (String name) {
	int i = name.indexOf(':');
	if (i < 0) {
	    i = name.length();
	    // A name without a port defaults to port 80, so "host" and "host:80" find the same entry.
	    name = name + ":80";
	}

	//
	// Look for transmitter with exact name.
	//
	CastanetTransmitter trans = (CastanetTransmitter)hash.get(name);
	if (trans != null) {
	    return trans;
	}

	//
	// Look for transmitter with lowercase name
	//
	String lower = name.toLowerCase();
	if (lower != name) {
	    trans = (CastanetTransmitter)hash.get(lower);
	    if (trans != null) {
		return trans;
	    }
	}

	//
	// Check if the transmitter has been scanned yet.
	//
	if (!scanned) {
	    // Before the first scan, an existing host@port directory yields a transmitter without
	    // touching the network. Otherwise the full scan runs and the lookup is retried.
	    if (!new File(super.dir, name.replace(':', '@')).isDirectory()) {
		scan();
		return getTransmitter(name);
	    }
	    else {
		try {
		    // Only the host part is lowercased. A port that is not a number gives null.
		    String host = lower.substring(0, i);
		    int port = Integer.parseInt(name.substring(i + 1));
		    return new CastanetTransmitter(this, host, port);
		}
		catch (NumberFormatException e) {
		}
		catch (CastanetException e) {
		    notifyException(e);
		}
	    }
	    return null;
	}

	//
	// Check if we can do network communication.
	//
	if (!env.networkEnabled()) {
	    return null;
	}

	//
	// Attempt to resolve the host name
	//
	String host = lower.substring(0, i);
	String ip = env.DNSLookup(host);

	//
	// Give up if the host could not be resolved.
	//
	if (ip == null) {
	    return null;
	}
		
	//
	// Attempt to see if the ports/ip match up.
	//
	String match = ip + lower.substring(i);
	trans = (CastanetTransmitter)hash.get(match);
	if (trans != null) {
	    return trans;
	}
	return null;
    }

    /**
     * Gets a CastanetTransmitter object corresponding to the specified
     * "host:port" string. If no such object exists, it is created and
     * returned.
     */

    public synchronized CastanetTransmitter getTransmitterCreate (String name) {
	CastanetTransmitter trans = getTransmitter(name);
	if (trans != null) {
	    return trans;
	}
	//
	// We could not find the transmitter, and can't create one.
	//
	if (!env.networkEnabled()) {
	    return null;
	}
	int i = name.indexOf(':');
	if (i < 0) {
	    // Unlike getTransmitter, the host keeps its original case here.
	    i = name.length();
	    name = name + ":80";
	}
	try {
	    String host = name.substring(0, i);
	    int port = Integer.parseInt(name.substring(i + 1));
	    return new CastanetTransmitter(this, host, port);
	}
	catch (NumberFormatException e) {
	}
	catch (CastanetException e) {
	    notifyException(e);
	}
	return null;
    }

    /**
     * Enumerate the currently active CastanetTransmitter objects.
     * @return a CastanetTransmitter array. Beware-this can be a zero
     * length array!
     */

    public synchronized CastanetTransmitter[] getTransmitters () {
	if (!scanned) {
	    scan();
	}
	CastanetTransmitter transmitters[] = new CastanetTransmitter[list.size()];
	list.copyInto(transmitters);

	// Returns a sorted copy, so callers may change the array without affecting the workspace's
	// list.
	QuickSort.sort(transmitters, 0, transmitters.length, null);
	return transmitters;
    }

    /**
     * Cancel all tasks running on this workspace and immediately return.
     */

    public synchronized void cancel () {
	// Traverses from the end, the same way as update().
	for (int i = list.size() ; i-- > 0 ;) {
	    CastanetTransmitter trans = (CastanetTransmitter)list.elementAt(i);
	    trans.cancel();
	}
    }

    /**
     * Starts up the workspace.
     */

    public synchronized void start() {
	gc.enable();
	notify(100);
    }

    /**
     * Stops the workspace.
     */

    public synchronized void stop() {
	gc.disable();
	notify(101);
    }
	    

    /**
     * Close the workspace and immediately return. If
     * there are any actions in progress, they are canceled.
     */

    public synchronized void close() {
	// Tasks are cancelled and the collector is stopped before the fields are cleared, so running
	// work does not see nulls mid-shutdown.
	cancel();
	stop();
	notify(102);
	super.dir = null;
	super.props = null;
	jc = null;
	gc = null;
	env = null;
	super.ws = null;
	cache = null;
 	md5 = null;
 	files = null;
 	notifier = null;
 	networkPool = null;
 	localPool = null;
 	http = null;
 	list = null;
 	hash = null;
    }
	
    /**
     * Returns the HTTP manager for this workspace.
     */

    public HTTPManager getHTTPManager() {
	return http;
    }

    /**
     * Gets the total number of threads working.
     */

    public int getConnections() {
	return connections;
    }

    /**
     * Add or subtract to the number of connections.
     */

    public synchronized void addConnection(int conn) {
	if (conn == 0) {
	    return;
	}
	// A decrement below zero is reported and clamped. For example, with 2 connections and conn =
	// -3, 605/805 is raised and the count becomes 0.
	if (connections + conn < 0) {
	    notifyException(605, 805);
	    conn = -connections;
	}
	if (connections == 0) {
	    //
	    // This is the transition from non-working to working
	    //
	    connections += conn;
	    // When work starts, 103 is sent before the first 105 count.
	    notify(103, null);
	    notify(105, new Integer(this.connections));
	}
	else {
	    //
	    // Already working; this may be the transition to non-working
	    //
	    connections += conn;
	    if (connections == 0) {
		// When work stops, the final 105 count of 0 is sent before 104.
		notify(105, new Integer(this.connections));
		notify(104, null);
	    }
	    else {
		//
		// No state change, simply send notification
		//
		notify(105, new Integer(this.connections));
	    }
	}
    }

    /**
     * Save properties.
     */

    void save (Props props) {
	if (props.touched()) {
	    // Saving is queued on the local pool at priority 2 rather than written inline, and only
	    // when something changed.
	    addLocalTask(props, "Save Properties", 2);
	}
    }

    /**
     * Get the size of all channels in the workspace.
     */

    public long getSize() {
	return getLong("size", -1L);
    }

    /**
     * Get the requested date of the latest subscribed channel.
     */

    public long getRequestTime() {
	return getLong("requested", -1L);
    }

    /**
     * Get the updated date for the last updated channel in this workspace.
     */

    public long getUpdateTime() {
	return getLong("updated", -1L);
    }

    /**
     * Update all channels and the workspace properties.
     */

    synchronized void update() {
	long size = 0;
	long date = 0;
	for (int i = list.size() ; i-- > 0 ;) {
	    CastanetTransmitter trans = (CastanetTransmitter)list.elementAt(i);
	    long size0 = trans.getSize();
	    // Unknown sizes (non-positive) are left out of the total. The date kept is the latest
	    // update time of any transmitter.
	    if (size0 > 0) {
		size += size0;
	    }
	    long date0 = trans.getUpdateTime();
	    if (date0 > date) {
		date = date0;
	    }
	}
	super.props.setProperty("size", String.valueOf(size));
	super.props.setProperty("updated", String.valueOf(date));
	// Notification 112 is sent only when the recomputed values differ.
	if (super.props.touched()) {
	    super.ws.save(super.props);
	    notify(112);
	}
    }

    /**
     * Add a task to the local pool.
     */

    public void addLocalTask(Runnable task, String name, int priority) {
	localPool.add(task, null, name, priority);
    }

    /**
     * Add a task to the network pool.
     */

    public void addNetworkTask(Runnable task, String name, int priority) {
	networkPool.add(task, null, name, priority);
    }

    /**
     * Encode filename.
     */

    public String encodeName(String name) {
	int l = name.length();
	// Scans from the end. The buffer is copied only at the first disallowed character, and the
	// remaining prefix is cleaned in place. For example, "a.b-c" becomes "a_b_c". A name that is
	// already clean is returned as the same instance.
	for (int i = l ; i-- > 0 ;) {
	    char ch = name.charAt(i);
	    if (!((ch >= 'a') && (ch <= 'z') ||
		  (ch >= 'A') && (ch <= 'Z') ||
		  (ch >= '0') && (ch <= '9') ||
		  (ch == '_'))) {
		char buf[] = new char[l];
		name.getChars(0, l, buf, 0);
		buf[i] = '_';
		while (i-- > 0) {
		    char ch2 = buf[i];
		    if (!((ch2 >= 'a') && (ch2 <= 'z') ||
			  (ch2 >= 'A') && (ch2 <= 'Z') ||
			  (ch2 >= '0') && (ch2 <= '9') ||
			  (ch2 == '_'))) {
			buf[i] = '_';
		    }
		}
		return new String(buf);
	    }
	}
	return name;
    }

    /**
     * Create a file and create parent directories if necessary.
     */

    FileOutputStream createFile (File file) throws IOException {
	try {
	    //
	    // This should work in all cases right above
	    // the top level directory.
	    //
	    return new FileOutputStream(file);
	}
	catch (IOException e) {
	    //
	    // Create directories and try again.
	    //
	    File parent = new File(file.getParent());
	    if (!parent.exists() && parent.mkdirs()) {
		return new FileOutputStream(file);
	    }
	    throw e;
	}
    }

    /**
     * Load a properties file into a Props object.
     */

    public boolean loadProps (Props props, CastanetFile file) {
	if (file != null) {
	    InputStream in = file.getInputStream();
	    if (in != null) {
		try {
		    try {
			// The stream is closed even if loading fails. An IOException results in false.
			return props.load(new FastInputStream(in));
		    }
		    finally {
			in.close();
		    }
		}
		catch (IOException e) {
		}
	    }
	}
	return false;
    }

    /**
     * Creates a file in the unsubscribe directory and use that
     * for storing data.
     */

    synchronized File getUnsubscribeFile() {
	File dir = new File(super.dir, "unsubscribe");
	// The next number is found by looking at the directory only on the first call. After that the
	// in-memory counter is incremented. For example, entries "3", "7" and "x" give 8, then 9.
	if (unext == 0) {
	    //
	    // Get contents of the current directory.
	    //
	    String junk[] = dir.list();
	    if (junk == null) {
		//
		// Try to make the directory if necessary.
		//
		unext = 1;
		dir.mkdirs();
		junk = null;
	    }
	    //
	    // Look through the directory.
	    //
	    else if (junk.length == 0) {
		//
		// Easy case.
		//
		unext = 1;
		junk = null;
	    }
	    else {
		//
		// Loop and find a new unused number that has not
		// already been used. Remember what the highest
		// number is.
		//
		int max = 0;
		for (int i = junk.length ; --i >= 0 ;) {
		    try {
			int n = Integer.parseInt(junk[i]);
			if (n > max) {
			    max = n;
			}
		    }
		    catch (NumberFormatException e) {
			//
			// Ignore.
			//
		    }
		}
		junk = null;
		unext = max + 1;
	    }
	}
	return new File(dir, String.valueOf(unext++));
    }

    /**
     * Transmit all unsubscription requests in the unsubscribe directory.
     */

    public synchronized void unsubscribe() {
	//
	// Get unsubscription list.
	//
	File dir = new File(super.dir, "unsubscribe");

	//
	// Check to see if logging is enabled.
	//
	if (!env.loggingEnabled()) {
	    //
	    // Logging is disabled; discard all.
	    //
	    jc.junk(dir);
	    return;
	}

	//
	// Get list.
	//
	String fnames[] = dir.list();
	if (fnames == null || fnames.length == 0) {
	    return;
	}

	//
	// Initialize seed; also when the list shrank since the last call.
	//
	int unsubscribes = Math.min(10, fnames.length);
	if (ulast == -1 || ulast >= fnames.length) {
	    ulast = (int)(Math.random() * fnames.length);
	}

	//
	// Loop and attempt to read unsubscription requests.
	//
 	int npos = ulast;
	// One full circle through the names, ending with the one at ulast, ends the pass, even if
	// fewer than 10 requests were ready.
	int left = fnames.length;
	while (unsubscribes > 0 && left-- > 0) {
 	    npos++;
 	    if (npos >= fnames.length) {
 		npos = 0;
 	    }
	    try {
		UnsubscribeData data = new UnsubscribeData(ws, new File(dir, fnames[npos]));
		if (data.ready()) {
		    new Request(data);
		    unsubscribes--;
		}
	    }
	    catch (IOException e) {
	    }
	}
 	// Remembered so that the next call continues from this point.
 	ulast = npos;
    }

}
