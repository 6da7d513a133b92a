/*
 * Builds version-11 client requests (update, unsubscribe, getfiles, redirect), posts them over
 * HTTP and acts on the binary reply. sendRequest picks the URL (a repeater or the transmitter
 * itself), has writeRequest serialize a header, optional attributes and a type-specific body,
 * encodes the bytes when a proxy is used, and posts them in 4096-byte chunks until a reply arrives
 * or the request is cancelled. The reply's status byte then sends control to processCommands
 * (index edits), processFiles (file data) or back into sendRequest to switch protocol, follow a
 * redirect, resend a full index, remap or skip a failed repeater. The Request object carries all
 * shared state: channel, index, optimize flag, progress counters and cancellation.
 */
package marimba.castanet.client;

import java.io.IOException;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import marimba.castanet.http.HTTPException;
import marimba.castanet.http.HTTPRequest;
import marimba.castanet.util.Checksum;
import marimba.castanet.util.EncoderStream;
import marimba.io.FastInputStream;
import marimba.io.FastOutputStream;

/**
 * Version 11 of the client protocol. Requests are posted over HTTP,
 * either to the transmitter or to one of its repeaters.
 */
class Protocol_11 extends Protocol
{
    static final boolean debug = false;

    // Request types
    static final int REQUEST_UPDATE = 1;
    static final int REQUEST_OPT_UPDATE = 2;
    static final int REQUEST_UNSUBSCRIBE = 3;
    static final int REQUEST_GETFILES = 4;
    static final int REQUEST_REDIRECT = 5;

    // Update responses
    static final int UPDATES_FOLLOW = 2;
    static final int NO_UPDATES_NEEDED = 3;
    static final int NO_SUCH_CHANNEL = 4;
    static final int INDEX_REQUIRED = 5;
    static final int TRY_AGAIN_LATER = 6;
    static final int REDIRECT_TO = 7;
    static final int UNSUBSCRIBE_OK = 8;
    static final int FILES_FOLLOW = 9;
    static final int ERROR_OCCURRED = 10;

    // Update commands
    static final int CREATE_FILE_CMD = 1;
    static final int CREATE_DIR_CMD = 2;
    static final int UPDATE_FILE_CMD = 3;
    static final int DELETE_PATH_CMD = 4;
    static final int SET_DIR_CMD = 5;

    // File transfer requests
    static final int COMPLETE_FILE_REQUEST = 1;
    static final int FILE_DIFF_REQUEST = 2;

    // File transfer responses
    static final int COMPLETE_FILE_CMD = 1;
    static final int FILE_DIFF_CMD = 2;

    // Index values
    static final int NO_DATA = 0;
    static final int IMMEDIATE_DATA = 1;
    static final int IMMEDIATE_DATA_NO_INDEX = 2;

    /**
     * Sent as the version suffix of the Request-type header for both getfiles and redirect
     * requests, in place of getVersion().
     */
    static final int GETFILES_VERSION = 2;
    static final int GETFILES_NOT_ORDERED = 1;

    /**
     * The default attributes sent with each request.
     */
    protected Hashtable defaultAttributes;

    /**
     * The version of the protocol.
     */
    protected int getVersion() { return 11; }
    
    /**
     * The leading short 0 comes before the recursive tree written by writeIndex0.
     */
    void writeIndex(Index idx, FastOutputStream out) {
	out.writeShort(0);
	writeIndex0(idx, out);
    }

    /**
     * A directory is written as its count of non-excluded children, then each such child's name
     * followed by its own subtree; a file is written as -1 plus its two checksums. For example a
     * directory with 3 children, one excluded, writes 2 and then two name/subtree pairs.
     */
    void writeIndex0(Index idx, FastOutputStream out) {
	if (idx.isDirectory()) {
	    Index[] list = idx.children;
	    int count = idx.nchildren, i = count;
	    while (--i >= 0) {
		if (list[i].exclude()) {
		    count--;
		}
	    }
	    out.writeShort(count);
	    // count was reduced by the exclusions above, so it is reset to walk every child slot.
	    count = idx.nchildren;
	    for (i = 0 ; i < count ; i++) {
		Index n = list[i];
		if (!n.exclude()) {
		    out.writeUTF(n.name);
		    writeIndex0(n, out);
		}
	    }
	} else {
	    // Directory counts are never negative, so -1 marks a file entry.
	    out.writeShort(-1);
	    out.writeLong(idx.getChecksum1());
	    out.writeLong(idx.getChecksum2());
	}
    }

    /**
     * Reads a total length (0 means no attributes, giving null), a one-byte entry count, then per
     * entry a UTF key, an int length and that many value bytes. Values are stored as byte arrays,
     * and null is returned once a value length is negative or larger than the part of the declared
     * total still unused.
     */
    Object readAttributes(FastInputStream in) {
	int remaining = in.readInt();
	if (remaining == 0) {
	    return null;
	}
	int len = in.read() & 0xff;
	// The count comes from one unsigned byte, so it lies in 0..255.
	Hashtable h = new Hashtable(len / 3, 3.0f);
	while (--len >= 0) {
	    String key = in.readUTF();
	    int attrlen = in.readInt();
	    if (attrlen < 0 || attrlen > remaining) {
		return null;
	    }
	    remaining -= attrlen;
	    byte[] attrval = new byte[attrlen];
	    in.readFully(attrval, 0, attrlen);
	    h.put(key, attrval);
	}
	return h;
    }

    /**
     * Entries are first written to a side buffer so the total byte length can be written ahead of
     * them, matching what readAttributes expects. Null writes only a zero length.
     */
    void writeAttributes(Object attributes, FastOutputStream out) {
	if (attributes == null) {
	    out.writeInt(0);
	    return;
	}
	FastOutputStream attrib = new FastOutputStream(128);
	Hashtable h = (Hashtable)attributes;
	int n = h.size();
	// The count is sent as a single byte, so more than 255 entries cannot be encoded.
	if (n > 255) {
	    throw new RuntimeException("Too many attributes: " + n);
	}
	attrib.write(n);
	Enumeration keys = h.keys();
	while (--n >= 0) {
	    String key = (String) keys.nextElement();
	    String value = (String) h.get(key);
	    attrib.writeUTF(key);
	    // Each value is written as its character count followed by print of the string.
	    attrib.writeInt(value.length());
	    attrib.print(value);
	}
	out.writeInt(attrib.bufCount());
	out.write(attrib.getByteArray(), 0, attrib.bufCount());
    }

    /**
     * Writes the common header (magic 0xCAFEBEEF, version, target identity, a short 1, attributes)
     * and then the body for the given type. Returns false after reporting an error when the
     * unsubscribe log can't be read or the type is unknown, and the caller then sends nothing.
     */
    boolean writeRequest(Request req, int type, FastOutputStream out) {
	CastanetChannel channel = req.channel;
	UnsubscribeData udata = null;

	out.writeInt(0xCAFEBEEF);
	out.writeShort(getVersion());
	// Unsubscribe takes its tuner id, host and port from the request's UnsubscribeData instead of
	// the channel's transmitter.
	if (type == 701) { // unsubscribe
	    udata = req.udata;
	    out.writeLong(udata.tunerid);
	    out.writeUTF(udata.trans);
	    out.writeInt(udata.port);
	} else {
	    out.writeLong(channel.transmitter.getIdentifier());
	    out.writeUTF(channel.transmitter.host);
	    out.writeInt(channel.transmitter.port);
	}

	out.writeShort(1);

	// Only send the request attributes if profiling is enabled.
	if (req.ws.env.profileEnabled()) {
	    writeAttributes(defaultAttributes, out);
	} else {
	    writeAttributes(null, out);
	}

	switch (type) {
	case 700: { // update
	    Index idx = req.requestIndex;

	    // Client settings
	    if (req.optimize) {
		// Optimization is switched off on the request itself when the channel doesn't allow it or
		// the index has no children, so the body below and any later resend use the full index.
		if (!channel.optimize || idx.nchildren == 0) {
		    req.optimize = false;
		}
	    }
	    int optValue = (req.optimize) ? REQUEST_OPT_UPDATE : REQUEST_UPDATE;
	    out.write(optValue);
	    out.writeUTF(OS_NAME);
	    out.writeUTF(OS_ARCH);
	    out.writeUTF(OS_VERSION);
	    // The time zone offset is sent in minutes; for example -28800000 ms becomes -480.
	    out.writeShort((int)(CastanetConstants.TIMEZONE_OFFSET/60000));
	    out.writeUTF(channel.encname);
	    // Log and profile data are each length-prefixed, with a length of 0 when absent.
	    byte[] logData = channel.getLogData();

	    // Load the log data
	    if (logData != null) {
		out.writeInt(logData.length);
		out.write(logData, 0, logData.length);
	    } else {
		out.writeInt(0);
	    }

	    // Load the profile data
	    byte[] pdata = null;
	    if ((pdata = channel.getProfile()) != null) {
		out.writeInt(pdata.length);
		out.write(pdata, 0, pdata.length);
	    } else {
		out.writeInt(0);
	    }

	    // Load the index of files
	    if (req.optimize) {
		// only send the checksums
		idx.writeChecksum(out);
	    } else {
		// send the full index
		writeIndex(idx, out);
	    }
	    break;
	}
	case 702: { // getfiles
	    out.write(REQUEST_GETFILES);
	    out.writeUTF(channel.encname);
	    Vector files = req.files;
	    int size = files.size();
	    out.writeInt(size);
	    for (int i = 0 ; i < size ; i++) {
		GetfileCmd c = (GetfileCmd)files.elementAt(i);
		// A diff against the original is asked for only when the transfer starts at offset 0 and
		// an original exists; otherwise the whole file is requested from the given offset, for
		// example 5000 to resume part way.
		if (c.offset == 0 && c.orig != null) {
		    out.write(FILE_DIFF_REQUEST);
		    c.node.writeChecksum(out);
		    c.orig.writeChecksum(out);
		} else {
		    out.write(COMPLETE_FILE_REQUEST);
		    c.node.writeChecksum(out);
		    out.writeInt(c.offset);
		}
	    }
	    break;
	}
	case 701: { // unsubscribe
	    out.write(REQUEST_UNSUBSCRIBE);
	    out.writeUTF(udata.encname);

	    try {
		byte[] arr = udata.getLog();
		out.writeInt(arr.length);
		out.write(arr, 0, arr.length);
	    } catch (IOException e) {
		// A failed log read is reported with the log file and stops the request.
		req.requestError(604, 828, udata.getFile());
		return false;
	    }
	    break;
	}
	case 705: { // redirect
	    out.write(REQUEST_REDIRECT);
	    out.writeUTF(OS_NAME);
	    out.writeUTF(OS_ARCH);
	    out.writeUTF(OS_VERSION);
	    out.writeShort((int)(CastanetConstants.TIMEZONE_OFFSET/60000));
	    out.writeUTF(channel.encname);
	    byte[] pdata = null;
	    if ((pdata = channel.getProfile()) != null) {
		out.writeInt(pdata.length);
		out.write(pdata, 0, pdata.length);
	    } else {
		out.writeInt(0);
	    }
	    // Only repeaters that have not expired are listed, each as host and port.
	    Vector fullRepeaters = channel.getRepeaters();
	    Vector repeaters = new Vector();
	    Enumeration e = fullRepeaters.elements();
	    while (e.hasMoreElements()) {
		Repeater r = (Repeater) e.nextElement();
		if (!r.isExpired()) {
		    repeaters.addElement(r);
		}
	    }
	    out.writeShort(repeaters.size());
	    e = repeaters.elements();
	    while (e.hasMoreElements()) {
		Repeater r = (Repeater) e.nextElement();
		out.writeUTF(r.host);
		out.writeShort(r.port);
	    }
	    break;
	}
	default:		
	    // Any type other than 700, 701, 702 or 705 is rejected.
	    req.requestError(607, 832, new Integer(type));
	    return false;
	}
	return true;
    }
    
    void sendRequest(Request req, int type) {
	CastanetChannel channel = req.channel;
	UnsubscribeData udata = null;
	URL url = null;
	Repeater repeater;

	// a redirect may change the request type, keep the original one
	int origType = type;
	String s = null, host = null, origHost = null;
	try {
	    if (type == 701) { // unsubscribe
		udata = req.udata;
		repeater = udata.repeater;
		host = udata.trans;
		// Unsubscribe targets host:port from its stored data; other requests use the channel's
		// ipname, or newipname once the channel has been remapped.
		origHost = udata.trans + ":" + udata.port;
		s = udata.encname;
	    } else{
		repeater = channel.getRepeater();
		host = channel.transmitter.host;
		if (channel.remapped()) {
		    origHost = channel.newipname;
		} else {
		    origHost = channel.ipname;
		}
		
		s = channel.encname;
	    }
	    
	    // set up the url
	    if (repeater != null) {
		// With a repeater the request goes straight to it, keeping the encoded channel name as the
		// path.
		s = "http://" + repeater.host + ':' + repeater.port + '/' + s;
		url = new URL(s);
	    } else {
		s = "http://" + origHost + '/' + s;
		url = new URL(s);
		if (type != 701) {
		    Vector repeaters = channel.getRepeaters();
		    if (repeaters != null) {
			if (repeaters.size() > 0) {
			    // When talking to the transmitter while repeaters are known, the request is sent
			    // as a redirect so the reply can supply a repeater list; origType keeps the
			    // request to resend afterwards.
			    type = 705; // redirect
			}
		    }
		}
	    }
	} catch (MalformedURLException ee) {
	    req.requestError(607, 842, s);
	    return;
	}
	// A cancel seen before the HTTP request exists only ends progress.
	if (req.canceled) {
	    req.done();
	    return;
	}

	HTTPRequest httpReq = req.ws.getHTTPManager().create(url);
	req.http = httpReq;

	// Create the request
	FastOutputStream out = new FastOutputStream(1024);
	// writeRequest has already reported the error.
	if (!writeRequest(req, type, out)) {	
	    return;
	}

	int len = out.size();
	byte[] arr = out.getByteArray();

	// encode the request data when going through a proxy
	if (httpReq.proxy()) {
	    // Through a proxy the body is encoded and the new length used; each attempt then adds the
	    // Content-Encoding field.
	    arr = EncoderStream.encode(arr, len);
	    len = arr.length;
	}

	// send the request
	try {
	    // Each pass reconnects and reposts the whole body; it repeats while reply() returns -1 and
	    // the request is not cancelled.
	    do { // repeat until there is a reply or the request is cancelled

		// connect
		req.requestState(501, host);
		httpReq.connect();
		if (httpReq.proxy()) {
		    httpReq.addField("Content-Encoding", "true");
		}
		httpReq.addField("Pragma", "no-cache");
		httpReq.addField("Content-type", "application/marimba");
		switch (type) {
		case 700:
		    httpReq.addField("Request-type", "update/" + getVersion());
		    break;
		case 701:
		    httpReq.addField("Request-type", "unsubscribe/" + getVersion());
		    break;
		case 702:
		    httpReq.addField("Request-type", "getfiles/" + GETFILES_VERSION);
		    break;
		case 705:
		    httpReq.addField("Request-type", "redirect/" + GETFILES_VERSION);
		    break;
		}

		// post the request
		req.requestState(502, host);
		httpReq.post(len);
		OutputStream _out = httpReq.getOutputStream();
		req.start(len);
		try {
		    // The body goes out in chunks with progress after each; a length of 10000 is sent as
		    // 4096, 4096 and 1808 bytes.
		    for (int i = 0 ; i < len ; i += 4096) {
			int count = Math.min(4096, len - i);
			_out.write(arr, i, count);
			_out.flush();
			req.add(count);
		    }
		} finally {
		    // Progress is closed even when a write throws.
		    req.done();
		}

		// get the reply
		req.requestState(503, host);
	    } while (httpReq.reply() == -1 && !req.canceled);

	    // ok go...
	    switch (httpReq.getResult()) {
	    case 200: { // ok, process the data

		if (req.canceled) {
		    req.done();
		    break;
		}
		FastInputStream in = new FastInputStream(httpReq.getInputStream());
		int b = in.read();

		// 202 (0xCA) is the first byte of the magic number of a response header
		if (b == 202) {
		    // The byte is pushed back so the whole magic number can be read as an int.
		    in.backup(1);

		    int magic = in.readInt();
		    if (magic != 0xCAFEBEEF) {
			req.requestError(608, 802, new Integer(magic));
			break;
		    }

		    // The version short and the response attributes are read only to move past them.
		    in.readShort();

		    readAttributes(in);

		    b = in.read();
		} else { // otherwise, it had better be a version reply

		    // Without a header the first byte must be a version reply (1) or end of stream (-1),
		    // which is handled below.
		    if (b != 1 && b != -1) {
			req.requestError(607, -1, null);
			break;
		    }
		}

		// do the update
		switch (b) {
		case 1: { // the transmitter asks for another protocol version
		    short version = in.readShort();
		    // A request for version 12 is served by protocol 11. A known version is stored on the
		    // transmitter and the request, the current connection closed, and the same type
		    // re-sent through that protocol object.
		    if (version == 12) {
			version = 11;
		    }
		    Protocol protocol = Protocol.getProtocol(version);
		    if (protocol != null) {
			if (channel != null) {
			    channel.transmitter.protocolVersion = version;
			}
			req.protocolVersion = version;
			req.close();
			protocol.sendRequest(req, type);
		    } else {
			req.requestError(610, -1, new Integer(version));
		    }
		    break;
		}
		case UPDATES_FOLLOW: {
		    req.channel.clearLog();
		    processCommands(req, in);
		    break;
		}
		case UNSUBSCRIBE_OK: {
		    req.requestDone();
		    break;
		}
		case REDIRECT_TO: {
		    // The repeater list replaces the channel's old one, every entry sharing the same flag,
		    // and then the original request type is sent again.
		    short same = in.readShort();
		    int n = in.readShort();
		    channel.clearRepeaters();
		    for (int i = n ; --i >= 0 ;) {
			String h = in.readUTF();
			int p = in.readInt();
			Repeater r = new Repeater(h, p, same);
			channel.addRepeater(r);
		    }
		    sendRequest(req, origType);
		    break;
		}
		case NO_UPDATES_NEEDED: {
		    req.channel.clearLog();
		    // No index changes are needed, so the pending file check runs against the request's
		    // current index.
		    req.checkGetFiles(req.requestIndex);
		    break;
		}
		case TRY_AGAIN_LATER: {
		    short seconds = in.readShort();
		    // A wait of 0 seconds is reported as a different error from a positive wait.
		    if (seconds == 0) {
			req.requestError(616, -1, null);
		    } else {
			req.requestError(612, -1, new Integer(seconds));
		    }
		    break;
		}
		case NO_SUCH_CHANNEL: {
		    req.requestError(611, -1, null);
		    break;
		}
		case INDEX_REQUIRED: {
		    // resend with the full index
		    req.optimize = false;
		    req.close();
		    sendRequest(req, type);
		    break;
		}
		case FILES_FOLLOW: {
		    processFiles(req, in);
		    break;
		}
		case ERROR_OCCURRED: {
		    req.requestError(615, in.readInt(), in.readUTF());
		    break;
		}
		case -1: {
		    req.requestError(608, 807, null);
		    break;
		}
		default: {
		    // The rest of the stream is read and dropped before the unknown status is reported.
		    while (in.read() != -1) {
			// Eat the stream
		    }
		    req.requestError(608, 803, new Integer(b));
		    break;
		}
		}
		break; // done with the request (other might have started a new one)
	    }
	    case 555: {
		req.requestError(614, -1, null);
		break;
	    }
	    default : {
		// For other HTTP results a remappable channel retries the original request type before an
		// error is reported.
		if (type != 701 && channel.checkRemap()) {
		    sendRequest(req, origType);
		    break;
		}
		// The error detail joins the HTTP result code and message, for example "404 Not Found".
		req.requestError(608, 806, new StringBuffer().append(httpReq.getResult()).append(" ").append(httpReq.getMessage()).toString());
		break;
	    }
	    }
	}
	catch (UnknownHostException e) {
	    // A repeater whose host can't be resolved is marked down and the request is sent again;
	    // with no repeater the failure is reported.
	    if (repeater != null) {
		repeater.markDown();
		sendRequest(req, type);
	    } else {
		req.requestError(609, -1, e.getMessage());
	    }
	} catch (IOException e) {

	    // Unless cancelled, a failed repeater is marked down and the request retried, or with no
	    // repeater a remap is tried; these paths return before reporting, though the finally block
	    // still closes this request.
	    if (!req.canceled) {
		if (repeater != null) {
		    repeater.markDown();
		    sendRequest(req, type);
		    return;
		} else {
		    if (type != 701 && channel.checkRemap()) {
			sendRequest(req, origType);
			return;
		    }
		}
	    }
	    if (e instanceof HTTPException) {
		int error = -1;
		// HTTP error codes 1000, 1001 and 1002 map to 800, 807 and 806; any other code reports -1.
		switch (((HTTPException) e).getErrorCode()) {
		case 1000:
		    error = 800;
		    break;
		case 1001:
		    error = 807;
		    break;
		case 1002:
		    error = 806;
		    break;
		}
		req.requestError(608, error, e.getMessage());
		
	    } else {
		String reason = e.getMessage();
		if (httpReq.proxy()) {
		    // Through a proxy the message is prefixed, so "Connection refused" becomes "Proxy
		    // connection refused".
		    reason = "Proxy " + reason.toLowerCase();
		}
		req.requestError(603, -1, reason);
	    }
	} finally {
	    // Runs on every path, including after a nested sendRequest has returned.
	    req.close();
	}
    }

    /**
     * Reads a byte total for progress and a record count, then applies each create, update or
     * delete command to the request index, which insert and delete return in updated form. Names
     * are relative to the directory set by the last SET_DIR_CMD.
     */
    void processCommands(Request req, FastInputStream in) {
	int nbytes = in.readInt();
	int nrecords = in.readInt();

	req.requestState(504, null);
	req.start(nbytes);
	Index idx = req.requestIndex;
	try {
	    String pfx = "";
	    // SET_DIR_CMD uses continue, so it does not count against nrecords.
	    while (nrecords > 0) {
		int cmd = in.read();
		switch (cmd) {
		case CREATE_FILE_CMD:
		case UPDATE_FILE_CMD: {
		    String name = in.readUTF();
		    // With prefix "lib" and name "a.jar" the path becomes "lib/a.jar".
		    if (pfx.length() > 0) {
			name = pfx + '/' + name;
		    }
		    int x = name.length();
		    long c1 = in.readLong();
		    long c2 = in.readLong();
		    int len = in.readInt();
		    int opt = in.read();
		    boolean indexType = opt == IMMEDIATE_DATA_NO_INDEX;
		    Index n = new Index(len, c1, c2, indexType);
		    // Immediate data sent without an index entry that differs from the current entry for
		    // that name marks the request as needing holding.
		    if (indexType && !n.equals(idx.lookup(name))) {
			req.holdingRequired = true;
		    }
		    idx = idx.insert(name, n);
		    if (opt != NO_DATA) {
			// File data that follows inline is passed to the request; on failure processing stops,
			// and the finally block still ends progress.
			if (!req.transferImmediate(n, in)) {
			    return;
			}
		    } else {
			// Entries without data count their name length toward progress, as directory and
			// delete commands do.
			req.add(x);
		    }
		    break;
		}
		case CREATE_DIR_CMD: {
		    String name = in.readUTF();
		    if (pfx.length() > 0) {
			name = pfx + '/' + name;
		    }
		    req.add(name.length());
		    idx = idx.insert(name, new Index());
		    break;
		}
		case SET_DIR_CMD: {
		    pfx = in.readUTF();
		    continue;
		}
		case DELETE_PATH_CMD: {
		    String name = in.readUTF();
		    if (pfx.length() > 0) {
			name = pfx + '/' + name;
		    }
		    req.add(name.length());
		    idx = idx.delete(name);
		    break;
		}
		case -1: // end of stream
		    req.requestError(608, 807, null);
		    return;
		default:
		    req.requestError(608, 801, new Integer(cmd));
		    return;
		}
		nrecords--;
	    }
	    // Once every record is applied, the updated index is checked for files still to fetch.
	    req.done();
	    req.checkGetFiles(idx);
	} catch (Throwable e) {
	    req.requestError(607, 845, e.toString());
	    return;
	} finally {
	    req.done();
	}
    }

    /**
     * Reads a file count and byte total, starts progress with the value req.processFiles derives
     * from them, then hands each complete-file or diff record to req.processFile. Returns false at
     * the first failed or unknown record, otherwise the result of doneFiles.
     */
    boolean processFiles(Request req, FastInputStream in) {
	int files = in.readInt();
	int nbytes = in.readInt();
	req.requestState(504, null);
	try {
	    req.start(req.processFiles(files, nbytes));	
	    for (int i = 0 ; i < files ; i++) {
		int cmd = in.read();
		switch (cmd) {
		case COMPLETE_FILE_CMD: {
		    // A short before each checksum is read and discarded.
		    in.readShort();
		    Checksum n = new Checksum(in);
		    int offset = in.readInt();
		    if (req.processFile(in, n, null, offset)) {
			break;
		    }
		    return false;
		}
		case FILE_DIFF_CMD:  {
		    in.readShort();
		    Checksum n = new Checksum(in);
		    Checksum o = new Checksum(in);
		    // Diffs are always applied from offset 0, using both the new and original checksums.
		    if (req.processFile(in, n, o, 0)) {
			break;
		    }
		    return false;
		}
		default: {
		    req.requestError(608, 801, new Integer(cmd));
		    return false;
		}
		}
	    }
	} finally {
	    req.done();
	}
	return req.doneFiles();
    }
}
