/*
 * Runs channels in the same JVM the way the tuner runs them, against a real transmitter and
 * workspace. setUp starts a transmitter serving the temporary tx folder, opens a workspace that
 * subscribes through it, installs Env as the URL handler factory and then the application security
 * manager. All tests share these statics, so setUp must run before any of them. publish writes a
 * channel's files into tx. channel subscribes to a channel once and clears its report file, which
 * await then polls. Each wait on a status, window or file gives up after ten seconds.
 */
package marimba.castanet.tools;

import java.applet.AudioClip;
import java.awt.Dialog;
import java.awt.Event;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Window;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import marimba.apps.tuner.CastanetChannelResourceHandler;
import marimba.castanet.client.CastanetChannel;
import marimba.castanet.client.CastanetEnvironment;
import marimba.castanet.client.CastanetObject;
import marimba.castanet.client.CastanetObserver;
import marimba.castanet.client.CastanetTransmitter;
import marimba.castanet.client.CastanetWorkspace;
import marimba.channel.ApplicationPlayerFrame;

import transmitter.Transmitter;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import static org.junit.Assert.*;

/**
 * Channels subscribed from the transmitter in stubs/ run as the tuner runs
 * them, under the security manager; their code is chan.App.
 */
public class RunChannelTest {
    /**
     * tmp is a fresh temporary root; tx under it is the transmitter's folder, which publish and
     * write fill by relative path.
     */
    static File tmp, tx;
    static Transmitter server;
    static CastanetWorkspace ws;
    static CastanetTransmitter trans;
    /**
     * One object acts as the workspace's environment, as the channel observer and as the URL
     * handler factory.
     */
    static Env env = new Env();

    @BeforeClass
    public static void setUp() throws Exception {
	// The temporary file is deleted at once, so its unique name is used as the root folder
	// instead.
	tmp = File.createTempFile("run", "");
	tmp.delete();
	tx = new File(tmp, "tx");
	// The transmitter is built with port 0, so later code reads the port back through getPort
	// rather than assuming one.
	server = new Transmitter(0, tx);
	new Thread(server).start();
	ws = new CastanetWorkspace(env, new FileCache(new File(tmp, "files")), new File(tmp, "ws"));
	ws.start();
	// The address uses the port the transmitter reported, on the loopback host.
	trans = ws.getTransmitterCreate("127.0.0.1:" + server.getPort());
	try {
	    // A JVM accepts only one URL handler factory and throws an Error on a second call, so
	    // tuner: URLs reach Env only if this class's factory is the one that was installed.
	    URL.setURLStreamHandlerFactory(env);
	} catch (Error e) {
	    // set before by another test
	}
	// the tuner's window has brought up the toolkit before any channel runs
	Frame f = new Frame();
	f.addNotify();
	f.dispose();
	// The security manager goes in last, so none of the setup above is checked by it.
	System.setSecurityManager(new ApplicationSecurityManager(env));
    }

    @AfterClass
    public static void tearDown() throws IOException {
	// The security manager is JVM-wide, so it is cleared first to keep it from applying to
	// whatever runs after this class.
	System.setSecurityManager(null);
	ws.close();
	server.close();
    }

    /**
     * Publish a channel of chan.App with these parameters.
     */
    static void publish(String name, String params) throws Exception {
	// The properties name chan.App as the main class and lib.jar as its classpath.
	write(name + "/properties.txt", "main=chan.App\nclasspath=lib.jar\n");
	write(name + "/data.txt", "channel data");
	write(name + "/parameters.txt", params);
	// chan.App and its two inner classes are copied from the test classpath into the channel's
	// chan folder.
	String cls[] = {"App", "App$1", "App$2"};
	for (int i = 0; i < cls.length; i++) {
	    InputStream in = RunChannelTest.class.getResourceAsStream("/chan/" + cls[i] + ".class");
	    byte b[] = new byte[in.available()];
	    in.read(b);
	    in.close();
	    // Each byte becomes one ISO-8859-1 char, and write encodes with the same charset, so the
	    // class bytes reach the file unchanged.
	    write(name + "/chan/" + cls[i] + ".class", new String(b, "8859_1"));
	}
	// lib.jar holds only chan/res.txt, which channelURLs expects the channel to read back as a
	// resource. Its folder already exists because the earlier writes created it.
	ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(tx, name + "/lib.jar")));
	zip.putNextEntry(new ZipEntry("chan/res.txt"));
	zip.write("from the archive".getBytes());
	zip.close();
    }

    /**
     * Subscribe to a channel of chan.App that reports to a file of its data
     * directory.
     */
    static CastanetChannel channel(String name, String params) throws Exception {
	// An existing channel is reused as it is, so a later call with the same name keeps the
	// parameters of the first publish.
	CastanetChannel c = trans.getChannel(name);
	if (c == null) {
	    c = trans.getChannelCreate(name);
	    // The report path is passed to the channel as a parameter, so it has to be known before
	    // subscribing.
	    publish(name, params + "report=" + report(c) + "\n");
	    ((CastanetObject)c).addObserver(env);
	    c.subscribe();
	    // The test waits for status 403 before touching the data directory. This is the same
	    // status a stopped channel returns to.
	    awaitState(c, 403);
	    // The data directory is created here so the channel has somewhere to write its report.
	    c.getDataDirectoryCreate();
	}
	// The old report is removed on every call, so await sees only what this run writes.
	report(c).delete();
	return c;
    }

    static File report(CastanetChannel c) {
	return new File(c.getDataDirectory(), "report");
    }

    /**
     * The main class runs in its own class loader and thread group with
     * its context; it may not exit (which stops it), and kill ends a
     * channel that does not stop, with its windows.
     */
    @Test
    public void startStopAndKill() throws Exception {
	CastanetChannel c = channel("app1", "greeting=hello\n");
	c.start();
	// The channel calls exit and then stops itself, so its report ends with "stopped ".
	String r = await(report(c), "stopped ");
	// The report begins with the class names of the channel's loader and thread group, then the
	// greeting parameter.
	assertTrue(r, r.startsWith("marimba.castanet.tools.ApplicationClassLoader marimba.castanet.tools.ApplicationThreadGroup hello "));
	// The exit attempt comes back as "ex.exit: 3" instead of ending the JVM.
	assertTrue(r, r.endsWith(" ex.exit: 3 stopped "));
	awaitState(c, 403);

	// With hang=true the channel stays running and opens a frame titled chan.App.
	c = channel("app2", "hang=true\n");
	c.start();
	awaitState(c, 406);
	Window w = window(Frame.class, "chan.App");
	// stop makes the application report that its window stopped, but the channel still does not
	// end and stays at status 407. Only kill returns it to 403 and disposes the frame.
	c.stop();
	await(report(c), "window stopped ");
	assertEquals(407, c.getChannelStatus());
	c.kill();
	awaitState(c, 403);
	assertFalse(w.isDisplayable());
    }

    /**
     * ApplicationPlayerFrame as main class shows the channel's
     * presentation, after the warning any channel on marimba.gui gets; an
     * update restarts it.
     */
    @Test
    public void playerFrame() throws Exception {
	// No chan.App is published here: the properties point straight at ApplicationPlayerFrame and
	// main.gui, and an update restarts the channel.
	write("pres1/properties.txt", "main=marimba.channel.ApplicationPlayerFrame\npresentation=main.gui\nupdate.action=restart\n");
	presentation("Pres");
	CastanetChannel c = trans.getChannelCreate("pres1");
	((CastanetObject)c).addObserver(env);
	c.subscribe();
	awaitState(c, 403);
	c.start();
	ApplicationPlayerFrame f = shown(c, "Pres");
	// util reads the text box named in main.gui, showing the presentation came from the channel's
	// own files.
	assertEquals("from the channel", f.util.getText("message"));
	presentation("Pres2");
	c.update();
	// The restart brings up a new frame with the new title, and the first frame must be gone.
	ApplicationPlayerFrame f2 = shown(c, "Pres2");
	assertFalse(f.isDisplayable());
	c.stop();
	awaitState(c, 403);
	assertFalse(f2.isDisplayable());
    }

    static void presentation(String title) throws IOException {
	// A presentation with the given title and one text box named message.
	write("pres1/main.gui", "marimba.gui.Presentation {\ntitle = " + title + "\nchildren = [\n" +
	      "marimba.gui.TextBoxWidget {\nname = message\ntext = from the channel\n}\n]\n}\n");
    }

    /** The frame of a starting channel, once its warning is answered */
    static ApplicationPlayerFrame shown(CastanetChannel c, String title) throws Exception {
	// The warning dialog has to be showing before its Ok can be sent.
	WarningDialog d = (WarningDialog)window(WarningDialog.class, "Warning");
	// Ok, as often as it takes the dialog to be up
	long end = System.currentTimeMillis() + 10000;
	while (c.getChannelStatus() != 406 && System.currentTimeMillis() < end) {
	    // The ACTION_EVENT is given to the dialog's handleEvent directly, without going through
	    // the event queue.
	    d.handleEvent(new Event(d.ok, Event.ACTION_EVENT, null));
	    Thread.sleep(100);
	}
	awaitState(c, 406);
	// The returned frame is the one carrying the presentation's title.
	return (ApplicationPlayerFrame)window(ApplicationPlayerFrame.class, title);
    }

    /** A window of this class and title, once it shows */
    static Window window(Class cls, String title) throws InterruptedException {
	// Polls every 50 ms across all windows for a showing instance of cls whose title matches. The
	// title comes from a Frame or, failing that, a Dialog.
	long end = System.currentTimeMillis() + 10000;
	while (System.currentTimeMillis() < end) {
	    Window all[] = Window.getWindows();
	    for (int i = 0; i < all.length; i++) {
		if (cls.isInstance(all[i]) && all[i].isShowing() && title.equals(all[i] instanceof Frame ? ((Frame)all[i]).getTitle() : ((Dialog)all[i]).getTitle())) {
		    return all[i];
		}
	    }
	    Thread.sleep(50);
	}
	// fail throws, so the return after it only satisfies the compiler.
	fail("no window " + title);
	return null;
    }

    /**
     * Channel code reads its files by tuner: URLs, and resources of its
     * archives by castanetChannelResource: URLs.
     */
    @Test
    public void channelURLs() throws Exception {
	CastanetChannel c = channel("app1", "greeting=hello\n");
	c.start();
	String r = await(report(c), "stopped ");
	// The report must hold the greeting and then the text of data.txt read by a tuner: URL and of
	// res.txt read from lib.jar. The lower-case scheme shows that URL normalised
	// castanetChannelResource. indexOf above 0 lets other words come before it.
	assertTrue(r, r.indexOf(" hello tuner:channel data castanetchannelresource:from the archive ") > 0);
    }

    /**
     * The sandbox: what channel code is refused and what it is let do.
     */
    @Test
    public void sandbox() throws Exception {
	CastanetChannel c = channel("app1", "greeting=hello\n");
	// chan.App is loaded in a fresh loader and its op method is called directly, without starting
	// the channel, so each check runs in the test's own thread under the installed security
	// manager.
	ApplicationClassLoader loader = new ApplicationClassLoader(c);
	Class app = loader.loadClass("chan.App");
	Method op = app.getMethod("op", new Class[] {String.class, String.class});
	Object o = app.newInstance();
	String data = c.getDataDirectory().getPath() + File.separator;
	String other = new File(tmp, "other").getPath();
	String txDir = ((CastanetObject)trans).getDirectory().getPath() + File.separator;
	int port = server.getPort();
	// Each rule is an operation, its argument and the string op must return, "ok" where the
	// operation is allowed. A path that climbs out of the transmitter folder with ".." is refused
	// like any other outside path, while files in the data folder may be written and deleted.
	String rules[][] = {
	    {"exit", "", "ex.exit: 3"},
	    {"exec", "", "ex.exec: true"},
	    {"loader", "", "ex.classloader"},
	    {"thread", "main", "ex.threadgroup: main"},
	    {"thread", "own", "ok"},
	    {"link", "nosuch", "ex.link: nosuch"},
	    {"fd", "", "ex.fd"},
	    {"read", other, "access denied: " + other},
	    {"read", txDir + "x/../../other", "access denied: " + txDir + "x/../../other"},
	    {"write", txDir + "x", "access denied: " + txDir + "x"},
	    {"write", data + "x", "ok"},
	    {"delete", data + "x", "ok"},
	    {"delete", other, "access denied: " + other},
	    {"connect", "127.0.0.2:" + port, "ex.host: 127.0.0.2:" + port},
	    {"connect", "127.0.0.1:" + port, "ok"},
	    {"listen", "", "ex.listen: 0"},
	    {"properties", "", "ex.props"},
	    {"property", "user.dir", "ex.prop: user.dir"},
	    {"property", "java.version", "ok"},
	    {"class", "marimba.castanet.util.Props", "java.lang.ClassNotFoundException: marimba.castanet.util.Props"},
	    {"class", "marimba.persist.PropertyList", "ok"},
	    {"setSecurityManager", "", "ex.perm: (\"java.lang.RuntimePermission\" \"setSecurityManager\")"},
	    {"clipboard", "", null},
	    {"window", "chan", "ok"},
	};
	for (int i = 0; i < rules.length; i++) {
	    // The assertion message names the operation and argument, so a failure shows which rule
	    // broke.
	    assertEquals(rules[i][0] + " " + rules[i][1], rules[i][2], op.invoke(o, new Object[] {rules[i][0], rules[i][1]}));
	}
	// it may read in its transmitter's directory
	assertEquals("ok", op.invoke(o, new Object[] {"read", new File(c.getDirectory(), "properties.txt").getPath()}));
	// its windows go when it ends
	Window w = (Window)loader.windows.elementAt(0);
	loader.close();
	assertFalse(w.isDisplayable());
    }

    /**
     * The local proxy serves a subscribed channel's files, takes its
     * commands and tunes in from application/marimba replies.
     */
    @Test
    public void proxy() throws Exception {
	// Port 0 lets the proxy's server socket pick its port, which is read back from server.
	HTTPProxy proxy = new HTTPProxy(ws, 0);
	int port = proxy.server.getLocalPort();
	String base = "http://127.0.0.1:" + server.getPort() + "/app3";
	publish("app3", "");
	// a web page that tunes in to app3
	final ServerSocket web = new ServerSocket(0, 5, java.net.InetAddress.getByName("127.0.0.1"));
	new Thread() {
	    public void run() {
		try {
		    Socket s = web.accept();
		    OutputStream out = s.getOutputStream();
		    out.write(("HTTP/1.0 200 OK\r\nContent-type: application/marimba\r\n\r\n" +
			       "x\ny\n127.0.0.1:" + server.getPort() + "\napp3\n").getBytes());
		    s.close();
		    web.close();
		} catch (IOException e) {
		}
	    }
	}.start();
	// The request goes through the proxy to the web server. The marimba reply makes the proxy tune
	// in and answer with a redirect.
	assertTrue(get(port, "http://127.0.0.1:" + web.getLocalPort() + "/tunein").startsWith("HTTP/1.0 302"));
	// The proxy subscribed app3 in the shared workspace, so the test can fetch it from there and
	// watch it start.
	CastanetChannel c = trans.getChannel("app3");
	((CastanetObject)c).addObserver(env);
	awaitState(c, 406);
	// Stopping through the proxy redirects to the channel's controls page.
	assertTrue(get(port, base + "?stop").indexOf("Location: " + base + "?controls") > 0);
	awaitState(c, 403);
	// The file is served after the blank line that ends the headers.
	assertTrue(get(port, base + "/data.txt").endsWith("\r\n\r\nchannel data"));
	get(port, base + "?start");
	awaitState(c, 406);
	get(port, base + "?stop");
	awaitState(c, 403);
	get(port, base + "?unsubscribe");
	awaitState(c, 402);
	// An unsubscribed channel's files are refused with HTTP 403, which is unrelated to the channel
	// status of the same number.
	assertTrue(get(port, base + "/data.txt").startsWith("HTTP/1.0 403"));
	write("app3/data.txt", "new data");
	get(port, base + "?subscribe");
	awaitState(c, 403);
	write("app3/data.txt", "newer data");
	get(port, base + "?update");
	long end = System.currentTimeMillis() + 10000;
	// An update is not finished when the request returns, so the file is fetched again every 100
	// ms for up to ten seconds.
	while (!get(port, base + "/data.txt").endsWith("newer data") && System.currentTimeMillis() < end) {
	    Thread.sleep(100);
	}
	assertTrue(get(port, base + "/data.txt").endsWith("newer data"));
	proxy.server.close();
    }

    /** A request from a browser through the proxy, and its whole answer */
    static String get(int port, String url) throws IOException {
	Socket s = new Socket("127.0.0.1", port);
	// A browser sends the full URL to a proxy, so the request line carries it whole. HTTP/1.0 lets
	// the reply end by closing the connection.
	s.getOutputStream().write(("GET " + url + " HTTP/1.0\r\n\r\n").getBytes());
	InputStream in = s.getInputStream();
	StringBuffer sb = new StringBuffer();
	// The answer is read until the proxy closes the socket, one byte per char.
	for (int ch; (ch = in.read()) >= 0; ) {
	    sb.append((char)ch);
	}
	s.close();
	return sb.toString();
    }

    static void write(String path, String s) throws IOException {
	File f = new File(tx, path);
	f.getParentFile().mkdirs();
	FileOutputStream out = new FileOutputStream(f);
	// ISO-8859-1 maps each char to one byte, so the class bytes that publish passes through a
	// String are written back unchanged.
	out.write(s.getBytes("8859_1"));
	out.close();
    }

    static String await(File f, String end) throws Exception {
	long until = System.currentTimeMillis() + 10000;
	String s = "";
	// The file is re-read in full every 50 ms, because the channel appends to it while running.
	// The loop stops once its content ends with end, or after ten seconds.
	while (!s.endsWith(end) && System.currentTimeMillis() < until) {
	    Thread.sleep(50);
	    if (f.exists()) {
		byte b[] = new byte[(int)f.length()];
		InputStream in = new java.io.FileInputStream(f);
		in.read(b);
		in.close();
		s = new String(b);
	    }
	}
	// The message shows what was read last, so a timeout reports the partial report.
	assertTrue(s, s.endsWith(end));
	return s;
    }

    static void awaitState(CastanetChannel c, int state) throws InterruptedException {
	long end = System.currentTimeMillis() + 10000;
	// Besides the status, getRequestStatus must have reached 507. The final assertion checks only
	// the status, so that condition only delays the check until then.
	while (!(c.getChannelStatus() == state && c.getRequestStatus() >= 507) && System.currentTimeMillis() < end) {
	    Thread.sleep(50);
	}
	assertEquals(state, c.getChannelStatus());
    }

    /**
     * The tuner's part: the environment, its URL handlers, and the channel
     * observer that runs a channel's application when it starts.
     */
    static class Env implements CastanetEnvironment, CastanetObserver, URLStreamHandlerFactory {
	public void notify(CastanetObject src, int code, Object arg) {
	    if (code == 404 || code == 405) {
		// A channel that reports 404 or 405 has its application handed to an ApplicationThread,
		// with the code and argument.
		new ApplicationThread((CastanetChannel)src, code, arg);
	    }
	}
	public URLStreamHandler createURLStreamHandler(String protocol) {
	    if (protocol.equals("tuner")) {
		return new TunerURLStreamHandler(ws);
	    } else if (protocol.equalsIgnoreCase("castanetChannelResource")) {
		return new CastanetChannelResourceHandler();
	    }
	    // null leaves the JDK's own handlers in place for every other protocol.
	    return null;
	}
	public boolean enableNetwork() { return true; }
	public boolean networkEnabled() { return true; }
	public boolean cookiesEnabled() { return true; }
	public boolean loggingEnabled() { return false; }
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
	public String getHTTPUserAgent() { return "RunChannelTest"; }
	public String getHTTPCookie(String host, String url) { return null; }
    }
}
