package marimba.castanet.client;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

import marimba.castanet.http.HTTPRequest;
import marimba.castanet.util.Checksum;
import marimba.castanet.util.MD5InputStream;
import marimba.castanet.util.ProgressInfo;
import marimba.castanet.util.Props;
import marimba.io.FastInputStream;
import marimba.io.RAFOutputStream;

/**
 * An asynchronous operation on a channel: update (700), unsubscribe (701), getfiles for
 * pending on-demand files (702), install of a received update (703) and repair of an
 * interrupted install (704). Network requests run on the workspace's network pool, installs
 * on its local pool. The request keeps the channel's request state current and calls back into
 * the channel when it ends.
 */
final class Request extends ProgressInfo implements Runnable {
    CastanetWorkspace ws;
    CastanetChannel channel;
    UnsubscribeData udata;
    int type;
    String extent;
    boolean auto;
    Index requestIndex;     /* index the request starts from */
    Index newIndex;         /* index the transmitter gave */
    boolean optimize = true;
    boolean canceled;
    boolean holdingRequired;
    boolean ended;
    Vector files;           /* GetfileCmd */
    HTTPRequest http;
    int protocolVersion;
    byte buf[];

    Request(CastanetChannel channel, int type, String extent, boolean auto) {
	this.ws = channel.ws;
	this.channel = channel;
	this.type = type;
	this.extent = extent;
	this.auto = auto;
	this.protocolVersion = channel.transmitter.protocolVersion;
	channel.request = this;
	requestState(500, null);
	switch (type) {
	case 703:
	case 704:
	    ws.addLocalTask(this, "Install " + channel.name, 4);
	    break;
	default:
	    ws.addConnection(1);
	    ws.gc.addDirty(1);
	    ws.addNetworkTask(this, "Update " + channel.name, auto ? 2 : 4);
	}
    }

    Request(UnsubscribeData udata) {
	this.ws = udata.ws;
	this.udata = udata;
	this.type = 701;
	this.protocolVersion = 11;
	udata.request = this;
	ws.addConnection(1);
	ws.addNetworkTask(this, "Unsubscribe " + udata.encname, 2);
    }

    public void run() {
	try {
	    switch (type) {
	    case 700:
		update();
		break;
	    case 701:
		send(701);
		break;
	    case 702:
		getfiles();
		break;
	    case 703:
		install();
		break;
	    case 704:
		repair();
		break;
	    }
	} catch (CastanetException e) {
	    requestError(e.getErrorCode(), e.getErrorDetail(), e.getArgument());
	} catch (RuntimeException e) {
	    e.printStackTrace();
	    requestError(607, 845, e.toString());
	} finally {
	    if (!ended) {
		// cancelled, or the protocol gave up without a word
		if (!canceled) {
		    requestError(607, 845, null);
		}
		end(0);
	    }
	}
    }

    /**
     * Sends the request through the transmitter's protocol.
     */
    void send(int type) {
	Protocol p = Protocol.getProtocol(protocolVersion);
	if (p == null) {
	    requestError(610, -1, new Integer(protocolVersion));
	    return;
	}
	p.sendRequest(this, type);
    }

    /**
     * 700: send the index, apply the reply, fetch what the cache lacks, then hand the new
     * index to the channel.
     */
    void update() throws CastanetException {
	channel.setProperty("requested", String.valueOf(System.currentTimeMillis()));
	synchronized (channel) {
	    Index ix = channel.getHoldingIndex();
	    if (ix == null && channel.onDemand) {
		ix = channel.getServerIndex();
	    }
	    requestIndex = (ix != null) ? ix : channel.getIndex();
	    requestIndex.validate();
	}
	Index sent = requestIndex;
	send(700);
	if (ended || canceled || newIndex == null) {
	    return;
	}
	channel.setProperty("checked", String.valueOf(System.currentTimeMillis()));
	// Nothing new, unless the channel has yet to be installed
	if (newIndex.equals(sent) && !holdingRequired && channel.getIndexFile().exists()) {
	    requestDone();
	    channel.noUpdates(auto ? Boolean.FALSE : Boolean.TRUE);
	    channel.next();
	    return;
	}
	if (!fetch()) {
	    return;
	}
	if (channel.onDemand) {
	    IndexStore.save(channel.getServerFile(), newIndex);
	    channel.server = newIndex;
	    commit(requestIndex);
	    return;
	}
	IndexStore.save(channel.getHoldingFile(), newIndex);
	synchronized (channel) {
	    channel.holding = newIndex;
	    requestDone();
	    channel.available();
	    // an install that available() started goes on to the goal when it ends
	    if (channel.request == null) {
		channel.next();
	    }
	}
    }

    /**
     * Called by the protocol with the index the reply gives. Works out the files the cache
     * lacks; an on-demand channel only keeps the files it had (and properties.txt).
     */
    void checkGetFiles(Index index) {
	index.validate();
	newIndex = index;
	files = new Vector();
	if (!channel.onDemand && "html".equalsIgnoreCase(getProperty(index, "type"))) {
	    channel.setOnDemand();
	}
	Index from = index;
	if (channel.onDemand) {
	    // The files to install: those the installed index has that the server still has.
	    Index old = channel.getIndex();
	    Index keep = new Index();
	    for (Enumeration e = new IndexEnumeration(index); e.hasMoreElements();) {
		String path = (String)e.nextElement();
		if (path.equals("properties.txt") || old.lookup(path) != null) {
		    Index n = index.lookup(path);
		    keep = keep.insert(path, new Index(n.size, n.getChecksum1(), n.getChecksum2(), n.exclude()));
		}
	    }
	    keep.validate();
	    requestIndex = from = keep;
	}
	addMissing(from);
    }

    /**
     * Adds a GetfileCmd for every leaf the cache has not got complete.
     */
    void addMissing(Index index) {
	Vector v = new Vector();
	for (Enumeration e = new IndexEnumeration(index); e.hasMoreElements();) {
	    Index n = index.lookup((String)e.nextElement());
	    CastanetFile f = ws.cache.get(n);
	    if ((f == null || f.length() != n.size) && !v.contains(n)) {
		v.addElement(n);
		files.addElement(new GetfileCmd(n, null, 0));
	    }
	}
    }

    /**
     * The property of the channel's properties.txt in an index, if the cache has it.
     */
    String getProperty(Index index, String key) {
	Index n = index.lookup("properties.txt");
	Props p = new Props(null);
	if (n != null && !n.isDirectory() && ws.loadProps(p, ws.cache.get(n))) {
	    return p.getProperty(key);
	}
	return null;
    }

    /**
     * Fetches the files in the files list with a getfiles request.
     */
    boolean fetch() {
	close();
	if (files.size() > 0) {
	    send(702);
	}
	return !ended && !canceled && files.size() == 0;
    }

    /**
     * 702: fetch the channel's pending files and install them.
     */
    void getfiles() throws CastanetException {
	synchronized (channel) {
	    requestIndex = channel.pending;
	    channel.pending = null;
	}
	if (requestIndex == null) {
	    requestDone();
	    return;
	}
	requestIndex.validate();
	files = new Vector();
	addMissing(requestIndex);
	if (fetch()) {
	    commit(requestIndex);
	}
    }

    /**
     * Makes an index current (on-demand channels): saves it, records the properties and tells
     * the channel.
     */
    void commit(Index index) throws CastanetException {
	IndexStore.save(channel.getIndexFile(), index);
	synchronized (channel) {
	    Index old = channel.index;
	    channel.index = index;
	    collect(old);
	    channel.uncacheFiles();
	    channel.updateProperties();
	    requestDone();
	    if (type == 702) {
		channel.notify(112);
		channel.transmitter.update();
		channel.next();
	    } else {
		channel.installed("");
	    }
	}
    }

    /**
     * Hands the files of a replaced index to the garbage collector.
     */
    void collect(Index old) {
	if (old != null) {
	    ws.gc.addCandidate(old, Boolean.TRUE);
	    ws.gc.start();
	}
    }

    /**
     * 703: make the holding index current. install.log marks the install, so an interrupted
     * one is repaired (704) at the next start.
     */
    void install() throws CastanetException {
	requestState(505, extent);
	File log = new File(channel.dir, "install.log");
	Index hx = channel.getHoldingIndex();
	if (hx == null) {
	    requestDone();
	    return;
	}
	try {
	    new FileOutputStream(log).close();
	} catch (IOException e) {
	    throw new CastanetException(604, 822, log);
	}
	IndexStore.save(channel.getIndexFile(), hx);
	synchronized (channel) {
	    Index old = channel.index;
	    channel.index = hx;
	    channel.holding = null;
	    channel.getHoldingFile().delete();
	    collect(old);
	    channel.uncacheFiles();
	    channel.updateProperties();
	    log.delete();
	    requestDone();
	    channel.installed(extent);
	}
    }

    /**
     * 704: an install was interrupted; the holding index, if any, is installed again.
     */
    void repair() {
	synchronized (channel) {
	    new File(channel.dir, "install.log").delete();
	    requestDone();
	    channel.repaired();
	}
    }

    /*
     * Protocol callbacks.
     */

    /**
     * Reads an immediate file of the update reply into the cache.
     */
    boolean transferImmediate(Index n, FastInputStream in) {
	return receive(n, n.size, 0, n.size, in);
    }

    /**
     * Starts a getfiles reply; returns the byte count for the progress.
     */
    int processFiles(int n, int nbytes) {
	if (nbytes < 0) {
	    nbytes = 0;
	    for (int i = files.size(); i-- > 0;) {
		nbytes += ((GetfileCmd)files.elementAt(i)).node.size;
	    }
	}
	return nbytes;
    }

    /**
     * Reads one file of a getfiles reply (int length, then the data) into the cache.
     */
    boolean processFile(FastInputStream in, Checksum n, Checksum o, int offset) {
	int len = in.readInt();
	for (int i = files.size(); i-- > 0;) {
	    GetfileCmd c = (GetfileCmd)files.elementAt(i);
	    if (n.equals(c.node)) {
		if (!receive(c.node, c.node.size, offset, len, in)) {
		    return false;
		}
		files.removeElementAt(i);
		return true;
	    }
	}
	requestError(608, 803, n);
	return false;
    }

    /**
     * Ends a getfiles reply; every requested file must have come.
     */
    boolean doneFiles() {
	if (files.size() > 0) {
	    requestError(608, 803, ((GetfileCmd)files.elementAt(0)).node);
	    return false;
	}
	return true;
    }

    /**
     * Copies len bytes at offset into the cache file of cs and checks its checksum.
     */
    boolean receive(Checksum cs, long total, int offset, int len, FastInputStream in) {
	RAFOutputStream out = ws.cache.create(cs, total);
	if (out == null) {
	    requestError(604, 828, cs);
	    return false;
	}
	if (buf == null) {
	    buf = new byte[4096];
	}
	try {
	    try {
		if (offset > 0) {
		    out.seek(offset);
		}
		while (len > 0) {
		    int n = in.read(buf, 0, Math.min(len, buf.length));
		    if (n < 0 || in.getError()) {
			ws.cache.notifyError(cs);
			requestError(608, 807, null);
			return false;
		    }
		    out.write(buf, 0, n);
		    len -= n;
		    add(n);
		}
	    } finally {
		out.close();
	    }
	    Checksum got = checksum(ws.cache.get(cs));
	    if (got == null || !got.equals(cs)) {
		ws.cache.notifyError(cs);
		ws.cache.delete(cs);
		requestError(608, 804, cs);
		return false;
	    }
	} catch (IOException e) {
	    ws.cache.notifyError(cs);
	    requestError(604, 828, cs);
	    return false;
	}
	return true;
    }

    Checksum checksum(CastanetFile f) throws IOException {
	InputStream fin = (f != null) ? f.getInputStream() : null;
	if (fin == null) {
	    return null;
	}
	synchronized (ws.md5) {
	    MD5InputStream in = new MD5InputStream(fin, ws.md5);
	    try {
		while (in.read(buf, 0, buf.length) > 0) {
		}
	    } finally {
		in.close();
	    }
	    return in.getChecksum();
	}
    }

    /**
     * A progress notice goes to the channel's observers.
     */
    public void notify(int code, Object arg) {
	if (channel != null) {
	    channel.notify(code, arg);
	}
    }

    void requestState(int state, Object arg) {
	if (channel != null && !canceled) {
	    synchronized (channel) {
		if (channel.request == this) {
		    channel.reqState = state;
		    channel.notify(state, arg);
		}
	    }
	}
    }

    void requestDone() {
	end(507);
	if (udata != null) {
	    udata.complete();
	}
    }

    /**
     * Ends the request with 508 and the error; nothing is reported once it was cancelled. A
     * channel that failed to subscribe stays where it is; pending on-demand readers are
     * released; an installed channel goes on to its goal.
     */
    void requestError(int code, int detail, Object arg) {
	if (ended || canceled) {
	    return;
	}
	CastanetException e = new CastanetException(code, detail, arg);
	if (udata != null) {
	    end(508);
	    udata.error();
	    return;
	}
	synchronized (channel) {
	    boolean mine = (channel.request == this);
	    end(0);
	    if (mine) {
		channel.reqState = 508;
		channel.notify(508, e);
	    }
	    switch (channel.chanState) {
	    case 401:
	    case 402:
		channel.goalState = channel.chanState;
		break;
	    }
	    if (type == 702) {
		channel.cancel(channel.chanState);
	    } else {
		channel.next();
	    }
	}
    }

    /**
     * Closes the connection, counts it off and clears the channel's request. The state is set
     * and sent unless it is 0.
     */
    void end(int state) {
	synchronized (this) {
	    if (ended) {
		return;
	    }
	    ended = true;
	}
	close();
	if (type != 703 && type != 704) {
	    ws.addConnection(-1);
	    // the collector is gone once the workspace stopped
	    if (udata == null && ws.gc != null) {
		ws.gc.addDirty(-1);
	    }
	}
	if (channel != null) {
	    synchronized (channel) {
		if (channel.request == this) {
		    channel.request = null;
		    if (state != 0 && !canceled) {
			channel.reqState = state;
			channel.notify(state);
		    }
		}
	    }
	}
    }

    void cancel() {
	canceled = true;
	HTTPRequest h = http;
	if (h != null) {
	    h.cancel();
	}
    }

    void close() {
	HTTPRequest h = http;
	http = null;
	if (h != null) {
	    h.close();
	}
    }
}
