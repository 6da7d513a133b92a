package marimba.castanet.client;

import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.Vector;

import marimba.castanet.util.Props;
import marimba.util.QuickSort;

/**
 * The <CODE>CastanetTransmitter</CODE> is the representation of
 * a Castanet Transmitter on the client side.
 * <P>
 * A <CODE>CastanetTransmitter</CODE> is represented by the
 * hostname of the server from which it is to be obtained and
 * the IP address of that server.
 * Channels are then represented by their names as on the server.
 * <P>
 * The transmitter is registered with the workspace under both its
 * host name and its IP address, and the host name is used to name
 * the directories and files.
 **/

public final
class CastanetTransmitter extends CastanetObject
  implements CastanetConstants 
{

    String host;
    int port;
    String ipname;
    boolean scanned;
    long id;
    ListingRequest request;
    int protocolVersion = 12;
    Vector list;
    Hashtable hash;
  
    CastanetTransmitter(CastanetWorkspace ws, String host, int port)
	throws CastanetException
    {
        list = new Vector();
        hash = new Hashtable(10);
	this.ws = ws;
	// Lowercased before the directory is named, so "Host" and "host" on one port share host@port.
	this.host = host = host.toLowerCase();
	this.port = port;
	dir = new File(ws.dir, host+"@"+port);
	Props props = this.props = new Props(new File(dir, "properties.txt"));
	// With stored properties, no DNS lookup is made; the saved name and ipname are reused.
	if ( props.load() ) {
	    ipname = props.getProperty("ipname");
	    name = props.getProperty("name");
	} else { 
	    String ipname = ws.env.DNSLookup(host);
	    if ( ipname == null ) {
		throw new CastanetException(609, -1, host);
	    }
	    if ( !dir.exists() && !dir.mkdir() ) {
		throw new CastanetException(604, 821, dir);
	    }
	    name = host + ":" + port;
	    // name is "host:port" and ipname is "ip:port". The transmitter is registered in the
	    // workspace under both.
	    this.ipname = ipname + ":" + port;
	    props.setProperty("name", name);
	    props.setProperty("ipname", this.ipname);
	}
	// The id is keyed by ipname in the workspace properties, in base 36. Two host names that
	// resolve to the same ip:port share one id.
	String idstr = ws.getProperty(this.ipname);
	if ( idstr != null ) {
	    try {
		id = Long.parseLong(idstr, 36);
	    } catch ( NumberFormatException e ) {
		throw new CastanetException(607, 844, idstr);
	    }
	} else {
	    // Generate an id based on this manager
	    Random rand = new Random();
	    id = rand.nextLong();
	    // Incorporate the system (assuming username,home,dir,os are the same)
	    id ^= System.getProperty("user.name").hashCode()*8117L;
	    id ^= (System.getProperty("user.home").hashCode()*3491L)<<8;
	    id ^= (System.getProperty("user.dir").hashCode()*2897L)<<16;
	    id ^= (System.getProperty("os.name").hashCode()*5351L)<<24;
	    id ^= (System.getProperty("os.arch").hashCode()*5867L)<<32;
	    id ^= (dir.hashCode()*7331L)<<48;
	    id ^= (System.currentTimeMillis()*8081L);
	    // The random value is mixed with user, home, dir, OS and time values.
	    id = Math.abs(id);
	    ws.setProperty(this.ipname, Long.toString(id, 36));
	}
	// The properties are saved even when they were just loaded. Registration and the 110
	// notification happen only after that save succeeds.
	if ( !props.save() ) {
	    throw new CastanetException(604, 821, props.getFile());
	}
        ws.list.addElement(this);
        ws.hash.put(name, this);
        ws.hash.put(this.ipname, this);
        ws.notify(110, this);
    }

    /**
     * Returns the channel with the specified name
     * for this transmitter.
     * @param name the name of the channel
     * @return the channel or null
     * @see #getChannelCreate
     **/

    public synchronized CastanetChannel getChannel(String name) {
	// Looks up the raw name, then its encoded form. If both miss, the "channels" list is scanned
	// once and the lookup retried. The retry cannot recurse again because scan sets scanned first.
	// Still returns null when the name is absent; it never creates a channel.
	CastanetChannel chan = (CastanetChannel)hash.get(name);
	if ( chan == null ) {
	    String encoded = ws.encodeName(name);
	    if ( (chan = (CastanetChannel)hash.get(encoded)) == null ) {
		if ( !scanned ) {
		    scan();
		    return getChannel(name);
		}
	    }
	}
	return chan;
    }

    /**
     * Returns the channel with the specified name
     * for this transmitter, creating the CastanetChannel
     * object if needed.
     * @param name the name of the channel
     * @return the channel
     * @see #getChannel
     **/

    public synchronized CastanetChannel getChannelCreate(String name) {
	CastanetChannel chan = (CastanetChannel)hash.get(name);
	if ( chan == null ) {
	    String encoded = ws.encodeName(name);
	    if ( (chan = (CastanetChannel)hash.get(encoded)) == null ) {
		try {
		    // A failed creation is reported to observers and gives null.
		    chan = new CastanetChannel(this, name, encoded);
		} catch ( CastanetException e ) {
		    notifyException(e);
		    return null;
		}
	    }
	}
	return chan;
    }

    /**
     * Returns the hostname of the transmitter.
     * @return the hostname
     **/

    public String getHost() {
	return host;
    }

    /**
     * Returns the port on which the transmitter resides.
     * @return the port
     **/
    
    public int getPort() {
	return port;
    }

    /**
     * Returns the host and port of the transmitter as
     * a string.
     * @return the host and port string
     **/
    
    public String getAddress() {
	StringBuffer addr = new StringBuffer();
	addr.append(host);
	addr.append(':');
	addr.append(port);
	return addr.toString();
    }

    /**
     * Returns true if the transmitter does not have any channels
     * for this transmitter.
     * @return boolean - true if the transmitter does not have any channels
     **/

    public synchronized boolean empty() {
	if ( !scanned ) {
	    scan();
	}
 	return ((list.size() == 0) ? true : false);
    }

    void scan() {
	// Set before the loop so getChannel's retry ends even if creation fails.
	scanned = true;
	String channels = getProperty("channels");
	if ( channels != null ) {
	    StringTokenizer tokens = new StringTokenizer(channels, ",");
	    while ( tokens.hasMoreTokens() ) {
		getChannelCreate(tokens.nextToken());
	    }
	}
    }

    /**
     * Returns all the channel objects of this transmitter.
     * @return array of channels
     **/

    public CastanetChannel[] getChannels() {
	return getChannels(401);
    }

    /**
     * Returns all the channel objects of this transmitter.
     * Packages only those CastanetChannel objects whose
     * channel status is equal to or greater than the
     * input q.
     * @param q The required state of the channels packed in the array.
     * @return array of channels
     **/

    public synchronized CastanetChannel[] getChannels(int q) {
	// list is null after a successful remove.
	if ( list == null ) {
	    return new CastanetChannel[0];
	}
	if ( !scanned ) {
	    scan();
	}
	Vector channels = new Vector();
	for ( Enumeration e = list.elements(); e.hasMoreElements(); ) {
	    CastanetChannel chan = (CastanetChannel)e.nextElement();
	    int s = chan.chanState;
	    // Keeps channels whose state is at least q and below 409. The result is sorted by name
	    // through compareTo.
	    if ( s >= q && s < 409 ) {
		channels.addElement(chan);
	    }
	}
	CastanetChannel[] chanArr = new CastanetChannel[channels.size()];
	channels.copyInto(chanArr);
        QuickSort.sort(chanArr, 0, chanArr.length, null);
	return chanArr;
    }

    /**
     * Returns the machine ID .
     * @return long, a unique identifier
     **/
    
    public long getIdentifier() { 
	// With cookies disabled, Long.MAX_VALUE is returned instead of the stored id.
	if ( ws.env.cookiesEnabled() ) {
	    return id; 
	}
	return Long.MAX_VALUE;
    }

    /**
     * Returns the size for this transmitter or -1
     * if it is not available.
     * @return the size or -1
     **/
    
    public long getSize() {
	return getLong("size", -1);
    }

    /**
     * Returns the last time a request was made for this
     * transmitter or -1 if it is not yet known.
     * @return the time in milliseconds
     **/
    
    public long getRequestTime() {
	return getLong("requested", -1);
    }

    /**
     * Returns the last time a request was made to get the listing
     * of channels for this transmitter or -1 if it is not yet known.
     * @return the time in milliseconds
     **/
    
    public long getListingRequestTime() {
	return getLong("listing", -1);
    }

    /**
     * Returns the last time the listing of channels was updated
     * for this transmitter or -1 if it is not yet known.
     * @return the time in milliseconds
     **/
    
    public long getListingTime() {
	return getLong("listed", -1);
    }

    /**
     * Returns the last time the data for this transmitter
     * was updated or -1 if it is not yet known.
     * @return the time in milliseconds
     **/
    
    public long getUpdateTime() {
	return getLong("updated", -1);
    }

    /**
     * Cancels all the requests being made.
     **/
    
    public void cancel() {
	cancelListing();
	int i = list.size();
	while ( i-- > 0 ) {
	    ((CastanetChannel)list.elementAt(i)).cancel();
	}
    }

    /**
     * Cancels the request being made for the listing of channels
     * for this transmitter.
     **/
    
    public void cancelListing() {
	// The unlocked check skips locking when nothing is pending; the check is repeated under the
	// lock.
	if ( request != null ) {
	    synchronized ( this ) {
		if ( request != null ) {
		    request.cancel();
		    request = null;
		}
	    }
	}
    }

    /**
     * Removes this transmitter completely, including the
     * channels and their associated data, and the files
     * that hold the information.  Fails if any of the
     * channels could not be removed.
     * @return true if the Transmitter was removed successfully,
     * otherwise false.
     **/
    
    public synchronized boolean remove() {
	Props props = this.props;
	// While channels are removed, props is null, so setProperty and update on this transmitter do
	// nothing. props is restored if any channel is still listed or the directory cannot be junked.
	this.props = null;
	for ( int i = list.size() ; i-- > 0 ; ) {
	    ((CastanetChannel)list.elementAt(i)).remove();
	}
	if ( list.size() > 0 ) {
	    this.props = props;
	    return false;
	}
	// Clear all the files if it is okay to do the removal
	if ( !ws.jc.junk(dir) ) {
	    this.props = props;
	    notifyException(604, 829, dir);
	    return false;
	}
	// Clear all the state - notify the observers.
	dir = null;
	list = null;
	hash = null;
        ws.list.removeElement(this);
        ws.hash.remove(name);
        ws.hash.remove(ipname);
        ws.notify(111, this);
	clearObservers();
	return true;
    }

    synchronized void update() {
	// Update information associated with this transmitter
	// based on the state of the channels.
	if ( props == null ) {
	    return;
	}
	// Starts at 0, so a transmitter with no timed channels records "updated" as 0.
	long updateTime = 0;
	long size = 0;
	for ( int i = list.size() ; i-- > 0 ; ) {
	    CastanetChannel chan = (CastanetChannel)list.elementAt(i);
	    switch ( chan.chanState ) {
	    // Channels in state 401 or 409 add no size but still count toward the update time.
	    // Non-positive sizes are also skipped.
	    case 401:
	    case 409:
		// Doesn't count for the size
		break;

	    default:
		long tmp = chan.getSize();
		if ( tmp > 0 ) {
		    size += tmp;
		}
		break;
	    }
	    long tmp = chan.getUpdateTime();
	    if ( tmp > updateTime ) {
		updateTime = tmp;
	    }
	}
        props.setProperty("size", String.valueOf(size));
        props.setProperty("updated", String.valueOf(updateTime));
	// Saves, notifies 112 and updates the workspace only when a value actually changed.
	if ( props.touched() ) {
	    ws.save(props);
	    notify(112);
	    ws.update();
	}
    }

    /**
     * Writes the names getChannels returns, sorted and comma-separated, in their encoded form for
     * scan to read back.
     */
    synchronized void updateChannels() {
	// Record the encoded names of the current channels.
	StringBuffer buf = new StringBuffer();
	CastanetChannel[] list = getChannels();
	for ( int i = 0 ; i < list.length ; i++ ) {
	    if ( i > 0 ) {
		buf.append(',');
	    }
	    buf.append(list[i].encname);
	}
	props.setProperty("channels", buf.toString());
	ws.save(props);
    }

    /**
     * Starts the request to get the listing of
     * channels for this transmitter, unless one
     * is already pending.
     **/
    
    public synchronized void listing() {
        // Only one listing request runs at a time; cancelListing clears it.
        if ( request == null ) {
            request = new ListingRequest(this);
	}
    }
    
}
