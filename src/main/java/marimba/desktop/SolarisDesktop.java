/*
 * Implements desktop services on Solaris by publishing each service's address as a native property
 * and talking to it over TCP. registerService opens a server socket on a free port, stores
 * "host:port" under "MARIMBA_" plus the name, and hands the socket and handler to a ServiceThread.
 * A PropServer thread is created on the first registration. sendToService looks up the property,
 * connects to that address and writes the parameter as one UTF string.
 */
package marimba.desktop;

import java.awt.Button;
import java.awt.Toolkit;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Hashtable;

import marimba.io.FastOutputStream;

/**
 * Solaris concrete implementation of the Desktop class.
 *
 */
class SolarisDesktop extends Desktop
{

	static final boolean debug = false;

	Hashtable serviceHandlers = new Hashtable();


	Toolkit awtToolkit;
	
	static PrintStream stdOut = System.out;
	static PrintStream stdErr = System.err;

        /**
         * Null restores the streams captured when the class loaded; otherwise both standard out
         * and standard err go to ps.
         */
        public void redirectOutput(PrintStream ps) {
		if (ps != null) {
                	System.setOut(ps);
                	System.setErr(ps);
		} else {
                	System.setOut(stdOut);
                	System.setErr(stdErr);
		}
        }

	native boolean initProps_n();
	native void runProps();
	private native String getProperty_n(String key);
	private native boolean setProperty_n(String key, String val);
	private native boolean deleteProperty_n(String key);
	/**
	 * Native property setup runs while holding the monitor of the AWT toolkit, which is obtained
	 * from a throwaway Button.
	 */
	boolean initProps() {
		awtToolkit = new Button("").getToolkit();
		synchronized (awtToolkit) { 
			return initProps_n();
		}
	}
	private String getProperty(String key) {
		return getProperty_n(key);
	}
	private boolean setProperty(String key, String val) {
		return setProperty_n(key, val);
	}
	private boolean deleteProperty(String key) {
		return deleteProperty_n(key);
	}

	/**
	 * Returns false rather than throwing when the "marimba" native library cannot be loaded.
	 */
	protected boolean init()
	{
		try {
			Runtime.getRuntime().loadLibrary("marimba");
		} catch (Throwable t) {
			return false;
		}
		return true;
	}


	/**
	 * Only feature numbers 3 and 4 are supported.
	 */
	public boolean supports(int feature)
	{
		switch (feature) {
		case 3:
			return true;
		case 4:
			return true;
		default:
			return false;
		}
	}

	private native boolean showURL_n(String url);

	synchronized boolean showNativeURL(String url) {
		return showURL_n(url);
	}

	public native boolean MD5Add(byte[] bytes,int len,int state[]);

	Thread propThread = null;
	Hashtable serviceThreads = new Hashtable(13);

	private String makeServiceName(String service) {
		return 	"MARIMBA_" + service;
	}
	private String makeServiceAddress(String host, int port) {
		return host + ":" + port;
	}

	public boolean registerService(String key, String type,
				       ServiceHandler handler) {

		if (propThread == null) propThread = new PropServer(this);

		ServerSocket serverSocket;
		try {
			// Port 0 lets the system choose a free port, with a backlog of 5 pending connections.
			serverSocket = new ServerSocket(0,5);
		} catch (IOException ex) {
			return false;
		}

		String host;
		try {
			host = InetAddress.getLocalHost().getHostAddress();
		} catch (UnknownHostException e) {
			host = serverSocket.getInetAddress().getHostName();
		}
		int port = serverSocket.getLocalPort();
		key = makeServiceName(key);
		// If publishing the address fails, the socket is closed and propThread cleared, so the
		// next registration creates a fresh PropServer.
		if (!setProperty(key, makeServiceAddress(host, port))) {
			try {
				propThread = null;
				serverSocket.close();
			} catch (IOException e) { }
			return false;
		}

		serviceThreads.put(key,
				   new ServiceThread(serverSocket,
						     this,
						     handler));
		// The PropServer is started once and reused by later registrations.
		if (!propThread.isAlive()) propThread.start();
		return true;
	}

	public boolean unRegisterService(String key) {
		key = makeServiceName(key);
		// The property is deleted first so that senders stop finding the address; the service
		// thread is stopped afterwards.
		deleteProperty(key);
		ServiceThread st = (ServiceThread)serviceThreads.get(key);
		st.stopService();
		st.stop();
		serviceThreads.remove(key);
		return true;
	}

	public boolean sendToService(String key,
				     String method, String param)
	{
		Object value = getProperty(makeServiceName(key));

		if (value == null) return false;
		key = (String) value;

		int c = key.indexOf(':');
		if (c == -1) return false;

		int port;
		try {
			port = Integer.parseInt(key.substring(c+1));
		} catch (NumberFormatException e) {
			return false;
		}

		Socket sock = null;
		FastOutputStream fos = null;
		try {

			try {
				sock = new Socket(key.substring(0, c),
						  port);
				fos = new FastOutputStream(sock.getOutputStream());
				fos.writeUTF(param);
			} finally {

				try {
					if (fos != null) fos.close();
					if (sock != null) sock.close();
				} catch (IOException e) { }
			}
		} catch (IOException e) {
			return false;
		}
		return true;
	}
}
