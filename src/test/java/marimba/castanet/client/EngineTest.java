/*
 * Starts a transmitter over a temporary tree with two channels, opens a CastanetWorkspace over a
 * FileCache or MappedFileCache, and checks what the engine does from the events it reports. The
 * test object is both the workspace's SchedulerEnvironment and the observer of the workspace,
 * transmitter and channels: notify appends each (source, code, argument) to events and wakes
 * waiters, while await, seen and inOrder search that list. setUp must run before open, because
 * open needs the server's port; tearDown closes the workspace, if one is left, before the server.
 */
package marimba.castanet.client;

import java.applet.AudioClip;
import java.awt.Image;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.URL;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.Vector;

import marimba.castanet.tools.FileCache;
import marimba.castanet.tools.MappedFileCache;
import marimba.castanet.tools.Scheduler;
import marimba.castanet.tools.SchedulerEnvironment;
import marimba.castanet.util.Checksum;
import marimba.castanet.util.Props;
import marimba.io.FastInputStream;
import marimba.io.RAFOutputStream;

import transmitter.Transmitter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import static org.junit.Assert.*;

/**
 * The channel engine's jobs through CastanetWorkspace, against the transmitter in stubs/ on
 * 127.0.0.1.
 */
public class EngineTest implements SchedulerEnvironment, CastanetObserver {
    /**
     * tmp is a unique path made into a directory by the first write; tx, under it, is the tree the
     * transmitter serves.
     */
    File tmp, tx;
    Transmitter server;
    int port;
    CastanetCache cache;
    CastanetWorkspace ws;
    CastanetTransmitter trans;
    /**
     * Each element is an Object[] of source, Integer code and argument, read and written only
     * under this object's lock.
     */
    Vector events = new Vector();
    /**
     * Returned as the environment's update times and frequency; schedulerWakeupsAndDateChange
     * changes both.
     */
    int updateTimes = 5, updateFrequency = 1;
    /**
     * Returned by loggingEnabled; only unsubscribeRequestsOnDisk turns it on.
     */
    boolean logging;

    @Before
    public void setUp() throws Exception {
	tmp = File.createTempFile("engine", "");
	// Deleting the temporary file frees its unique name for the directory that write's mkdirs
	// creates.
	tmp.delete();
	tx = new File(tmp, "tx");
	write("chan1/properties.txt", "name=Chan One\nupdate.inactive=hourly\n");
	write("chan1/a/b.txt", "hello");
	write("chan1/old.txt", "old");
	// A new char array is all '\0', so replacing that gives 3000 'x' characters.
	write("chan1/big.txt", new String(new char[3000]).replace('\0', 'x'));
	write("html1/properties.txt", "type=html\n");
	write("html1/index.html", "<html>1</html>");
	write("html1/page2.html", "<html>page two</html>");
	server = new Transmitter(0, tx);
	new Thread(server).start();
	// The port is read back from the server so open can address it.
	port = server.getPort();
    }

    @After
    public void tearDown() throws IOException {
	// ws is null when open never ran or when a test closed the workspace itself and cleared it.
	if (ws != null) {
	    ws.close();
	}
	server.close();
    }

    void open(CastanetCache cache) throws Exception {
	this.cache = cache;
	ws = new CastanetWorkspace(this, cache, new File(tmp, "ws"));
	// The observer goes on before start so that events from the start are recorded too.
	ws.addObserver(this);
	ws.start();
	trans = ws.getTransmitterCreate("127.0.0.1:" + port);
	trans.addObserver(this);
    }

    CastanetChannel subscribe(String name) {
	CastanetChannel c = trans.getChannelCreate(name);
	c.addObserver(this);
	c.subscribe();
	// Waits until the channel rests at status 403 with its request finished, so callers can read
	// its files at once.
	awaitState(c, 403);
	return c;
    }

    @Test
    public void listing() throws Exception {
	open(new FileCache(new File(tmp, "files")));
	trans.listing();
	await(trans, 507);
	CastanetChannel c[] = trans.getChannels();
	assertEquals(2, c.length);
	// Both channels are listed but not subscribed, so the first one reports 401.
	assertEquals(401, c[0].getChannelStatus());
	assertNull(ws.getTransmitterCreate("no.such.host:80"));
	// Error code 609 is checked on the workspace's 106 event from the lookup of the host that does
	// not resolve.
	assertTrue(seen(ws, 106, 609));
    }

    @Test
    public void subscribeUpdateAndSchedule() throws Exception {
	open(new FileCache(new File(tmp, "files")));
	CastanetChannel c = subscribe("chan1");
	// request states: queued, ..., receiving, done; then the install runs as its own request
	assertTrue(inOrder(c, new int[] {402, 500, 504, 507, 500, 505, 507, 403}));
	assertEquals("Chan One", c.getName());
	assertEquals(3000, read(c, "big.txt").length());
	assertEquals("hello", read(c, "a/b.txt"));
	assertTrue(c.getIndexFile().exists());
	assertTrue(c.getSize() > 0);
	Props p = new Props(new File(c.dir, "properties.txt"));
	assertTrue(p.load() && p.getProperty("size") != null);

	// the update records: a changed, a new and a deleted file
	write("chan1/a/b.txt", "changed");
	write("chan1/new.txt", "new");
	new File(tx, "chan1/old.txt").delete();
	c.update();
	awaitFile(c, "a/b.txt", "changed");
	assertEquals("new", read(c, "new.txt"));
	assertFalse(c.fileExists("old.txt"));

	// the scheduler updates a channel whose last request is older than its frequency
	write("chan1/a/b.txt", "scheduled");
	// With updateFrequency at its default of 1, a requested time of 0 is older than the frequency,
	// so the scheduler picks the channel.
	c.setProperty("requested", "0");
	new Scheduler(ws, this).update();
	awaitFile(c, "a/b.txt", "scheduled");
    }

    /**
     * The scheduler's daily wakeup in the night hours is the channels' slot
     * (from 11pm), and the date change notice comes also with updates off.
     */
    @Test
    public void schedulerWakeupsAndDateChange() throws Exception {
	open(new FileCache(new File(tmp, "files")));
	TimeZone zone = TimeZone.getDefault();
	long now = System.currentTimeMillis();
	try {
	    // 8pm here, daily updates in the night hours, none for a day
	    TimeZone.setDefault(new SimpleTimeZone((int)((20 * 3600000L - now % 86400000L + 36 * 3600000L) % 86400000L) - 12 * 3600000, "8pm"));
	    updateTimes = 7;
	    updateFrequency = 1440;
	    Scheduler s = new Scheduler(ws, this);
	    s.stop();
	    java.lang.reflect.Field last = Scheduler.class.getDeclaredField("lastTime");
	    last.setAccessible(true);
	    // lastTime and nextTime are reached by reflection so that a wakeup can be computed for a
	    // given instant.
	    last.setLong(s, 0);
	    java.lang.reflect.Method next = Scheduler.class.getDeclaredMethod("nextTime", new Class[] {long.class});
	    next.setAccessible(true);
	    assertTrue(((Long)next.invoke(s, new Object[] {new Long(now)})).longValue() > now);

	    // midnight passes (here, a day's shift of the clock) with updates off
	    updateFrequency = -1;
	    TimeZone.setDefault(new SimpleTimeZone(-12 * 3600000, "-12"));
	    // Made under UTC-12 and ticked under UTC+12, the same instant falls on the next local
	    // date, so the tick sees a date change while updates are off.
	    s = new Scheduler(ws, this);
	    s.stop();
	    TimeZone.setDefault(new SimpleTimeZone(12 * 3600000, "+12"));
	    s.tick(now, null);
	    assertTrue(seen(ws, 112, 0));
	} finally {
	    // The default zone is shared by the whole JVM, so it is put back even when an assertion
	    // fails.
	    TimeZone.setDefault(zone);
	}
    }

    @Test
    public void mappedCacheReloadAndRepair() throws Exception {
	open(new MappedFileCache(new File(tmp, "files")));
	CastanetChannel c = subscribe("chan1");
	// an install cut short: install.log and holding.mrb are left
	IndexStore.save(c.getHoldingFile(), c.getIndex());
	new FileOutputStream(new File(c.dir, "install.log")).close();
	ws.close();
	// Both workspace and cache are closed so that the reopen reads their state back from disk.
	cache.close();
	open(new MappedFileCache(new File(tmp, "files")));
	c = trans.getChannel("chan1");
	awaitState(c, 403);
	assertFalse(c.getHoldingFile().exists() || new File(c.dir, "install.log").exists());
	assertEquals("hello", read(c, "a/b.txt"));

	// a reader waiting for a file still to come is woken when it is complete
	final CastanetFile f = cache.getPending(cs("late"), 4);
	Thread t = new Thread() {
	    public void run() {
		f.waitFor();
	    }
	};
	t.start();
	// The pause lets the thread block in waitFor before the file is written; join is bounded so a
	// missed wakeup fails rather than hangs.
	Thread.sleep(200);
	put("late", false);
	t.join(5000);
	assertFalse(t.isAlive());

	// a save stopped between its renames leaves no cache.map, but a whole cache.new
	cache.close();
	File files = new File(tmp, "files");
	// Renaming leaves only cache.new, as a save stopped between its renames would, and the new
	// cache must still find the file.
	assertTrue(new File(files, "cache.map").renameTo(new File(files, "cache.new")));
	assertNotNull(new MappedFileCache(files).get(cs("late")));
    }

    /**
     * A file still to come: its waiter and its reader both wake as its data
     * comes, and a waiter wakes when its download fails.
     */
    @Test
    public void pendingFileWakesWaitersAndReaders() throws Exception {
	open(new FileCache(new File(tmp, "files")));
	// The size 6 is the length of "shared"; done is written by the threads and read only after
	// join.
	final CastanetFile f = cache.getPending(cs("shared"), 6);
	final boolean done[] = new boolean[2];
	Thread waiter = new Thread() {
	    public void run() {
		done[0] = f.waitFor();
	    }
	};
	waiter.start();
	Thread.sleep(200);
	final InputStream in = f.getInputStream();
	Thread reader = new Thread() {
	    public void run() {
		try {
		    done[1] = in.read() == 's';
		} catch (IOException e) {
		}
	    }
	};
	reader.start();
	Thread.sleep(200);
	RAFOutputStream out = cache.create(cs("shared"), 6);
	out.write("sha".getBytes("8859_1"), 0, 3);
	// After only "sha" is written the reader already has its first byte, while the waiter must go
	// on waiting until close.
	reader.join(5000);
	assertTrue(done[1]);
	out.write("red".getBytes("8859_1"), 0, 3);
	out.close();
	waiter.join(5000);
	assertTrue(done[0]);

	final CastanetFile g = cache.getPending(cs("failed"), 6);
	Thread t = new Thread() {
	    public void run() {
		g.waitFor();
	    }
	};
	t.start();
	Thread.sleep(200);
	// The failure alone must wake the waiter, since nothing is ever written for this checksum.
	cache.notifyError(cs("failed"));
	t.join(5000);
	assertFalse(t.isAlive());
    }

    @Test
    public void onDemandAndFill() throws Exception {
	open(new FileCache(new File(tmp, "files")));
	CastanetChannel c = subscribe("html1");
	// html1 is an html channel; it comes on demand, so after subscribing not all of its files are
	// present.
	assertTrue(c.getOnDemand());
	assertTrue(c.getPercentage() < 100);
	CastanetFile f = c.getFile("page2.html");
	assertTrue(f.waitFor());
	assertEquals("<html>page two</html>", read(c, "page2.html"));
	// fill fetches the rest; the loop polls for up to ten seconds before asserting 100.
	c.fill();
	long end = System.currentTimeMillis() + 10000;
	while (c.getPercentage() < 100 && System.currentTimeMillis() < end) {
	    Thread.sleep(50);
	}
	assertEquals(100, c.getPercentage());
    }

    @Test
    public void unsubscribeCollectsAndRemove() throws Exception {
	open(new FileCache(new File(tmp, "files")));
	CastanetChannel c = subscribe("chan1");
	// The checksum is taken before unsubscribing, since getFile gives null afterwards.
	Checksum cs = c.getFile("a/b.txt").getChecksum();
	c.unsubscribe();
	assertEquals(402, c.getChannelStatus());
	assertNull(c.getFile("a/b.txt"));
	long end = System.currentTimeMillis() + 15000;
	// The loop gives the cache up to fifteen seconds to drop the file before the assertion.
	while (cache.get(cs) != null && System.currentTimeMillis() < end) {
	    Thread.sleep(100);
	}
	assertNull(cache.get(cs));
	c.remove();
	assertEquals(409, c.getChannelStatus());
	assertFalse(c.dir.exists() && new File(c.dir, "properties.txt").exists());
	assertTrue(trans.remove());
	assertEquals(0, ws.getTransmitters().length);
    }

    @Test
    public void unsubscribeRequestsOnDisk() throws Exception {
	open(new FileCache(new File(tmp, "files")));
	CastanetChannel c = subscribe("chan1");
	// a record read back without its log keeps the log when a failure rewrites it
	UnsubscribeData d = new UnsubscribeData(c, "log".getBytes("8859_1"));
	new UnsubscribeData(ws, d.getFile()).error();
	d = new UnsubscribeData(ws, d.getFile());
	assertEquals(0, d.count);
	assertEquals("log", new String(d.getLog(), "8859_1"));

	// the only request waiting, once due, is sent and its record dropped
	d.time -= 4 * 3600 * 1000;
	d.save();
	logging = true;
	ws.unsubscribe();
	long end = System.currentTimeMillis() + 10000;
	while (d.getFile().exists() && System.currentTimeMillis() < end) {
	    sleep();
	}
	assertFalse(d.getFile().exists());
    }

    @Test
    public void errorsAsObserversSeeThem() throws Exception {
	open(new FileCache(new File(tmp, "files")));
	CastanetChannel c = trans.getChannelCreate("nochan");
	c.addObserver(this);
	c.subscribe();
	await(c, 508);
	assertTrue(seen(c, 508, 611));

	ServerSocket s = new ServerSocket(0);
	int down = s.getLocalPort();
	// Closing the socket leaves a port that nothing listens on, so the subscribe fails to connect
	// with error 603.
	s.close();
	CastanetTransmitter t = ws.getTransmitterCreate("127.0.0.1:" + down);
	c = t.getChannelCreate("chan1");
	c.addObserver(this);
	c.subscribe();
	await(c, 508);
	assertTrue(seen(c, 508, 603));
	// a failed subscribe rests, it is not retried
	Thread.sleep(300);
	assertEquals(402, c.getChannelStatus());
	assertEquals(508, c.getRequestStatus());
    }

    @Test
    public void collectorKeepsReferencedAndYoungFiles() throws Exception {
	open(new FileCache(new File(tmp, "files")));
	CastanetChannel c = subscribe("chan1");
	Checksum used = c.getFile("a/b.txt").getChecksum();
	// The aged file's modification time is set an hour back; the young one keeps the present time.
	Checksum old = put("unreferenced", true);
	Checksum young = put("young", false);
	// The collector is disabled and its worker run directly in this thread, so the checks follow a
	// finished pass.
	ws.gc.disable();
	new GCWorker(ws.gc, 60000, null).run();
	assertNotNull(cache.get(used));
	assertNull(cache.get(old));
	assertNotNull(cache.get(young));

	// the files of the cache's last directory are listed too
	FileCache one = new FileCache(new File(tmp, "one"));
	RAFOutputStream out = one.create(cs("only"), 4);
	out.write("only".getBytes("8859_1"), 0, 4);
	out.close();
	assertTrue(one.enumerate().hasMoreElements());
	// the workspace starts again after a stop, and closes after one
	ws.stop();
	ws.start();
	ws.stop();
	ws.close();
	// Cleared so tearDown does not close the workspace again.
	ws = null;
    }

    /**
     * The same string always gives the same bytes and so the same checksum, letting a later call
     * find what an earlier one stored.
     */
    static Checksum cs(String s) throws IOException {
	return new Checksum(new FastInputStream((s + "0123456789abcdef").getBytes("8859_1")));
    }

    /**
     * Stores s in the cache under cs(s); the cast to File holds for the caches these tests open.
     */
    Checksum put(String s, boolean aged) throws IOException {
	Checksum cs = cs(s);
	RAFOutputStream out = cache.create(cs, s.length());
	out.write(s.getBytes("8859_1"), 0, s.length());
	out.close();
	if (aged) {
	    ((File)cache.get(cs)).setLastModified(System.currentTimeMillis() - 3600000);
	}
	return cs;
    }

    void write(String path, String s) throws IOException {
	File f = new File(tx, path);
	f.getParentFile().mkdirs();
	FileOutputStream out = new FileOutputStream(f);
	// ISO 8859-1 writes one byte per character, so a file's length equals its string's length.
	out.write(s.getBytes("8859_1"));
	out.close();
    }

    static String read(CastanetChannel c, String name) throws IOException {
	CastanetFile f = c.getFile(name);
	if (f == null) {
	    return null;
	}
	InputStream in = f.getInputStream();
	byte b[] = new byte[(int)f.length()];
	int n = 0;
	// A read may return fewer bytes than asked, so it repeats until the whole length is in.
	while (n < b.length) {
	    n += in.read(b, n, b.length - n);
	}
	in.close();
	return new String(b, "8859_1");
    }

    void awaitFile(CastanetChannel c, String name, String s) throws Exception {
	long end = System.currentTimeMillis() + 10000;
	while (!s.equals(read(c, name)) && System.currentTimeMillis() < end) {
	    Thread.sleep(50);
	}
	assertEquals(s, read(c, name));
    }

    void awaitState(CastanetChannel c, int state) {
	long end = System.currentTimeMillis() + 10000;
	while (!resting(c, state) && System.currentTimeMillis() < end) {
	    sleep();
	}
	assertEquals(state, c.getChannelStatus());
    }

    /**
     * Both statuses are read under the channel's lock so they form a matching pair; request codes
     * from 507 up are the finished ones (507 done, 508 failed).
     */
    static boolean resting(CastanetChannel c, int state) {
	synchronized (c) {
	    return c.getChannelStatus() == state && c.getRequestStatus() >= 507;
	}
    }

    synchronized void await(CastanetObject src, int code) throws InterruptedException {
	long end = System.currentTimeMillis() + 10000;
	while (!seen(src, code, 0) && System.currentTimeMillis() < end) {
	    // wait releases this object's lock so notify can add events, and returns on notifyAll or
	    // after 100 ms to check the deadline.
	    wait(100);
	}
	assertTrue("no " + code + " from " + src, seen(src, code, 0));
    }

    /**
     * An error of 0 matches any argument; otherwise the argument must be a CastanetException with
     * that code.
     */
    synchronized boolean seen(CastanetObject src, int code, int error) {
	for (int i = 0; i < events.size(); i++) {
	    Object e[] = (Object[])events.elementAt(i);
	    if (e[0] == src && ((Integer)e[1]).intValue() == code
		&& (error == 0 || ((CastanetException)e[2]).getErrorCode() == error)) {
		return true;
	    }
	}
	return false;
    }

    synchronized boolean inOrder(CastanetObject src, int codes[]) {
	int j = 0;
	for (int i = 0; i < events.size() && j < codes.length; i++) {
	    Object e[] = (Object[])events.elementAt(i);
	    if (e[0] == src && ((Integer)e[1]).intValue() == codes[j]) {
		j++;
	    }
	}
	return j == codes.length;
    }

    static void sleep() {
	try {
	    Thread.sleep(50);
	} catch (InterruptedException e) {
	}
    }

    /**
     * Called by the engine's threads; notifyAll wakes any test blocked in await.
     */
    public synchronized void notify(CastanetObject src, int code, Object arg) {
	events.addElement(new Object[] {src, new Integer(code), arg});
	notifyAll();
    }

    // The environment: network on, profiles off, logging off unless a test turns it on, names
    // resolve on 127.0.0.1 only.
    public boolean enableNetwork() { return true; }
    public boolean networkEnabled() { return true; }
    public boolean cookiesEnabled() { return true; }
    public boolean loggingEnabled() { return logging; }
    public boolean profileEnabled() { return false; }
    public String DNSLookup(String host) { return host.equals("127.0.0.1") ? host : null; }
    public boolean rmdir(File dir) { return false; }
    public AudioClip getAudioClip(URL url) { return null; }
    public Image getImage(URL url) { return null; }
    public boolean showDocument(String url, String target) { return false; }
    public void showStatus(String message) { }
    public void flush(URL url) { }
    public String getHTTPProxy(String host) { return null; }
    public String getHTTPPassword(boolean proxy) { return null; }
    public String getHTTPUserAgent() { return "EngineTest"; }
    public String getHTTPCookie(String host, String url) { return null; }
    /**
     * Read by the Scheduler; the tests set the fields before making one.
     */
    public int getUpdateTimes() { return updateTimes; }
    public int getUpdateFrequency() { return updateFrequency; }
}
