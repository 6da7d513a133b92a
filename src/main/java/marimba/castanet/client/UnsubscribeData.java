/*
 * Keeps a pending per-channel record on disk and decides when it is due again. The record holds
 * the transmitter host and port, an optional repeater, the tuner id, the encoded name, the
 * creation time, a failure count and log bytes. save() and load() share one field order. ready()
 * and error() use the count and the time to space retries further apart and to drop the record
 * after a week.
 */
package marimba.castanet.client;

import java.io.File;
import java.io.IOException;

import marimba.io.FastInputStream;
import marimba.io.FastOutputStream;

final
class UnsubscribeData 
{
    /**
     * 604,800,000 ms. Once this much time has passed since creation, error() deletes the record
     * instead of retrying.
     */
    static final int TIME_THRESH = 7 * 24 * 3600 * 1000; // 1 week

    CastanetWorkspace ws;
    File file;
    String encname;
    String trans;
    int port;
    long tunerid;
    Repeater repeater;
    byte log[];
    long time;
    short count;
    Request request;

    UnsubscribeData(CastanetWorkspace ws, File file) throws IOException 
    {
	this.ws = ws;
	this.file = file;
	// The log bytes are skipped here and read on demand by getLog().
	load(false);
    }

    UnsubscribeData(CastanetChannel c, byte log[]) throws IOException 
    {
	this.ws = c.ws;
	this.log = log;
	file = ws.getUnsubscribeFile();
	repeater = c.getRepeater();
	CastanetTransmitter t = c.transmitter;
	trans = t.host;
	port = t.port;
	tunerid = t.id;
	encname = c.encname;
	time = System.currentTimeMillis();
	// A count of -1 keeps ready() false until the first error() raises it to 0.
	count = -1;
	save();
    }
    
    void save() throws IOException 
    {
	FastOutputStream out = new FastOutputStream(file);
	try 
	{
	    // Format is: trans port haveRep rephost repport tunerid encname time count logLength logData
	    out.writeUTF(trans);
	    out.writeInt(port);
	    if (repeater != null) 
	    {
		out.write(1);
		out.writeUTF(repeater.host);
		out.writeInt(repeater.port);
	    } 
	    else 
	    {
		out.write(0);
	    }
	    out.writeLong(tunerid);
	    out.writeUTF(encname);
	    out.writeLong(time);
	    out.writeShort(count);
	    out.writeInt(log.length);
	    out.write(log, 0, log.length);
	} 
	finally 
	{
	    out.close();
	}
    }
    
    void load(boolean readlog) throws IOException 
    {
	FastInputStream in = new FastInputStream(file);
	try 
	{
	    trans = in.readUTF();
	    port = in.readInt();
	    // One flag byte says whether a repeater host and port follow, matching save().
	    if (in.read() != 0) 
	    {
		repeater = new Repeater(in.readUTF(), in.readInt(), -1);
	    }
	    tunerid = in.readLong();
	    encname = in.readUTF();
	    time = in.readLong();
	    count = in.readShort();
	    if (readlog) 
	    {
		log = new byte[in.readInt()];
		in.readFully(log, 0, log.length);
		System.out.println("Loaded log data from: " + file);
	    } 
	    else 
	    {
		System.out.println("Not loading log data");
	    }
	} 
	finally 
	{
	    in.close();
	}
    }
    
    byte[] getLog() throws IOException 
    {
	if (log == null) 
	{
	    load(true);
	}
	return log;
    }

    boolean ready() 
    {
	if (count < 0) 
	{
	    return false;
	}
	// The wait doubles with each failure and is measured from the creation time, which error()
	// never changes. Count 0 waits 3 hours, count 1 waits 6 and count 2 waits 12.
	long delay = (3 * (int) Math.pow(2, count)) * 3600 * 1000;
	long curr = System.currentTimeMillis();
	if (curr - time < delay) 
	{
	    return false;
	}
	return true;
    }
    
    void complete() 
    {
	file.delete();
    }
    
    void error() 
    {
	if (System.currentTimeMillis() - time >= TIME_THRESH) 
	{
	    file.delete();
	    return;
	}
	try 
	{
	    // The log is read before count changes, as load() sets count again.
	    getLog();
	    count++;
	    save();
	} 
	catch (IOException e) 
	{
	    // Some failure, just delete it
	    file.delete();
	}
    }

    File getFile() 
    {
	return file;
    }

    public String toString() 
    {
	return (getClass().getName() + "[" + file + ": count=" + count + "]");
    }
}
