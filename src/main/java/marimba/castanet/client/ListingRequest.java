/*
 * Fetches a transmitter's channel listing over HTTP as a workspace network task and applies it to
 * that transmitter's channels. The constructor builds the connection, either to a stored redirect
 * URL or to the default listing URL, and registers the task. run() sends the request, follows
 * 301/302 redirects by rebuilding the connection and storing the new URL, then parses the listing
 * body and removes unlisted channels. run(), close() and cancel() share the http field, and a null
 * http is how a cancel reaches the loop.
 */
package marimba.castanet.client;

import java.io.IOException;
import java.net.ConnectException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Vector;

import marimba.castanet.http.HTTPRequest;
import marimba.io.FastInputStream;

final
class ListingRequest implements Runnable, CastanetConstants {
    /**
     * Sent in the Request-type header, giving "listing/1".
     */
    static final int LISTING_VERSION = 1;

    CastanetWorkspace ws;
    CastanetTransmitter transmitter;
    HTTPRequest http;
    URL url;

    ListingRequest(CastanetTransmitter transmitter) {
	this.ws = transmitter.ws;
	this.transmitter = transmitter;
	initConnection(null);
    }

    /**
     * Removes any stored redirect information for the listing.
     */
    void nukeRedirect()
    {
	transmitter.props.remove("listing-redirect");
	ws.save(transmitter.props);
    }

    void initConnection(URL url)
    {	
	if (url == null)
	{
	    String urlstr = transmitter.getProperty("listing-redirect");
	    if (urlstr != null)
	    {
		try
		{
		    url = new URL(urlstr);
		}
		catch (MalformedURLException e)
		{
		    nukeRedirect();
		}
	    }
	}
	try
	{
	    if (url == null)
	    {
		url = new URL("http://" + transmitter.host + ":" +
			      transmitter.port + "/channels?" +
			      "listing");
	    }
	}
	catch (MalformedURLException e)
	{
	    requestError(605, 842, e.getMessage());
	    return;
	}
	// An existing request means this call follows a redirect, so the old request is closed and
	// replaced. The connection count and network task are added only on the first call, so the
	// single decrement in close() or cancel() balances them.
	boolean active = http != null;
	if (active)
	{
	    http.close();
	}
	http = ws.getHTTPManager().create(url);
	this.url = url;
	if (!active)
	{
	    ws.addConnection(1);
	    ws.addNetworkTask(this, "Listing " + url.getHost() + ":" + url.getPort(), 4);
	}
    }

    void requestError(int status, int error, Object arg) {
	// Once close() or cancel() has set http to null, errors are no longer reported.
	if (http != null) {
	    transmitter.notify(508, new CastanetException(status, error, arg));
	}
    }

    public void run() 
    {
	try 
	{
	    transmitter.setProperty("listing", String.valueOf(System.currentTimeMillis()));
	    requestLoop:
	    while (true) 
	    {
		// Local copy, because cancel() may null the field while this pass is still using the
		// request.
		HTTPRequest http = this.http;
		if (http == null)
		{
		    break;
		}
		String host = url.getHost();
		transmitter.notify(501, host);
		http.connect();		
		http.addField("Request-type", "listing/" + LISTING_VERSION);
		http.addField("Host", transmitter.host + ":" +
			      transmitter.port);
		http.get();
		transmitter.notify(503, host);
		switch (http.reply()) 
		{
		// A reply of -1 repeats the request on the same connection.
		case -1:
		    continue requestLoop;
		case 200:
		    // Normal response
		    break;
		case 301:
		case 302:
		    String urlstr = http.getField("Location");
		    if (urlstr != null) {
			try {
			    URL redirect = new URL(url, urlstr);
			    if (redirect.equals(url))
			    {
				requestError(608, 803, urlstr);
				nukeRedirect();
				break requestLoop;
			    }
			    initConnection(redirect);
			    // url now holds the redirect target, so later instances for this transmitter start
			    // from it.
			    transmitter.setProperty("listing-redirect",
						    url.toExternalForm());
			    continue requestLoop;
			} catch (MalformedURLException e) {
			    requestError(608, 803, e.getMessage());
			    nukeRedirect();
			    break requestLoop;
			}
		    }
		    // With no Location header, the body is parsed as a normal listing.
		    break;
		default:
		    requestError(608, 806, String.valueOf(http.getResult()) + " " + http.getMessage());
		    break requestLoop;
		}
		if (this.http == null)
		{
		    break;
		}
		FastInputStream in = new FastInputStream(http.getInputStream());
		String line = in.readLine();
		Vector listed = new Vector();
		transmitter.notify(504, host);
		while (this.http != null && line != null) 
		{
		    // Each entry is this marker line, then the encoded name, the display name and a count
		    // (left at -1 if it is not a number). Optional blank lines follow, then lines up to
		    // "-->", which are joined and trimmed into the identifier (null if empty).
		    if (line.equals("<!--info")) 
		    {
			String encname = in.readLine();
			String name = in.readLine();
			int subs = -1;
			try 
			{
			    subs = Integer.parseInt(in.readLine());
			}
			catch (NumberFormatException e) 
			{
			}
			// Read in subscription identifier
			StringBuffer info = new StringBuffer();
			String cid = in.readLine();
			while (cid != null && cid.equals("")) 
			{
			    cid = in.readLine();
			}
			while (cid != null && ! cid.equals("-->")) 
			{
			    info.append(cid);
			    cid = in.readLine();
			}
			String ident = info.toString().trim();
			if (ident.length() == 0) 
			{
			    ident = null;
			}
			CastanetChannel chan = transmitter.getChannelCreate(encname);
			if (chan != null) 
			{
			    chan.info(name, subs, ident);
			    listed.addElement(encname);
			}
		    }
		    
		    line = in.readLine();
		}
		transmitter.setProperty("listed", String.valueOf(System.currentTimeMillis()));
		transmitter.notify(112, transmitter);
		// http is null here only if cancel() ran during parsing. The listing may then be partial,
		// so no channels are removed.
		if (this.http == null) 
		{
		    transmitter.notify(509, host);
		}
		else 
		{
		    transmitter.notify(507, host);
		    // Remove any channels that were not listed
		    synchronized (transmitter) 
		    {
			CastanetChannel lst[] = transmitter.getChannels();
			// Removes channels with status 401 whose encoded names were absent from this listing,
			// holding the transmitter's lock while scanning.
			for (int i = lst.length; i-- > 0;) 
			{
			    CastanetChannel c = lst[i];
			    if (c.getChannelStatus() == 401 && listed.indexOf(c.encname) < 0) 
			    {
				c.remove();
			    }
			}
		    }
		}
		break;
	    }
	} 
	catch (java.net.UnknownHostException e) 
	{
	    requestError(609, -1, e.getMessage());
	} 
	catch (java.net.ConnectException e) 
	{
	    requestError(603, -1, "Connection failed: " + transmitter.host + ':' + transmitter.port);
	} 
	catch (IOException e) 
	{
	    requestError(608, -1, e.getMessage());
	} finally {
	    // Runs on every exit, including errors and cancellation, so the connection count is
	    // released exactly once.
	    transmitter.updateChannels();
	    close();
	}
    }

    synchronized void close() 
    {
	if (http != null) 
	{
	    transmitter.request = null;
	    http.close();
	    http = null;
	    ws.addConnection(-1);
	}
    }

    synchronized void cancel() 
    {
	if (http != null) 
	{
	    transmitter.request = null;
	    http.cancel();
	    http = null;
	    ws.addConnection(-1);
	    transmitter.notify(509, url);
	}
    }
}
