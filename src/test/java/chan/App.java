package chan;

import java.awt.Event;
import java.awt.Frame;
import java.awt.Toolkit;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;

import marimba.channel.Application;
import marimba.channel.ApplicationContext;

/**
 * The code of a test channel. As the channel's application it writes to
 * the file its parameter "report" names, if any, what it saw and what it
 * was let do; op() tries one thing channel code may ask for.
 */
public class App implements Application {
    ApplicationContext context;
    boolean hang;

    public void setContext(ApplicationContext context) {
	this.context = context;
    }

    public boolean handleEvent(Event evt) {
	return false;
    }

    public void start() {
	String report = context.getParameter("report");
	if (report == null) {
	    return;
	}
	hang = context.getParameter("hang") != null;
	StringBuffer sb = new StringBuffer();
	if (hang) {
	    // it shows a window and does not end when asked
	    new Frame("chan.App").show();
	    sb.append("window ");
	} else {
	    sb.append(getClass().getClassLoader().getClass().getName()).append(' ');
	    sb.append(Thread.currentThread().getThreadGroup().getClass().getName()).append(' ');
	    sb.append(context.getParameter("greeting")).append(' ');
	    sb.append(read("tuner")).append(' ');
	    sb.append(read("resource")).append(' ');
	    sb.append(op("exit")).append(' ');
	}
	write(report, sb.toString());
    }

    public void stop() {
	String report = context.getParameter("report");
	if (report != null) {
	    write(report, "stopped ");
	}
	while (hang) {
	    try {
		Thread.sleep(1000);
	    } catch (InterruptedException e) {
	    }
	}
    }

    /** A file of the channel, by a tuner: URL or from an archive on its classpath */
    String read(String how) {
	try {
	    URL url = how.equals("tuner") ? new URL(context.getBase(), "data.txt") : getClass().getResource("res.txt");
	    InputStream in = url.openStream();
	    byte b[] = new byte[100];
	    int n = in.read(b, 0, b.length);
	    in.close();
	    return new StringBuffer(url.getProtocol()).append(':').append(new String(b, 0, n)).toString();
	} catch (Exception e) {
	    return e.toString();
	}
    }

    static void write(String f, String s) {
	try {
	    FileOutputStream out = new FileOutputStream(f, true);
	    out.write(s.getBytes());
	    out.close();
	} catch (Exception e) {
	    e.printStackTrace();
	}
    }

    /**
     * Try one thing: "ok", or the message of its refusal.
     */
    public String op(String what, String arg) {
	try {
	    if (what.equals("exit")) {
		System.exit(3);
	    } else if (what.equals("exec")) {
		Runtime.getRuntime().exec("true");
	    } else if (what.equals("loader")) {
		new ClassLoader() {};
	    } else if (what.equals("thread")) {
		// in the given group, or in the channel's own
		ThreadGroup g = arg.equals("own") ? null : Thread.currentThread().getThreadGroup();
		new Thread(g, (Runnable)null);
	    } else if (what.equals("link")) {
		System.loadLibrary(arg);
	    } else if (what.equals("fd")) {
		new FileInputStream(FileDescriptor.in);
	    } else if (what.equals("read")) {
		new FileInputStream(arg).close();
	    } else if (what.equals("write")) {
		new FileOutputStream(arg).close();
	    } else if (what.equals("delete")) {
		new File(arg).delete();
	    } else if (what.equals("connect")) {
		int i = arg.indexOf(':');
		new Socket(arg.substring(0, i), Integer.parseInt(arg.substring(i + 1))).close();
	    } else if (what.equals("listen")) {
		new ServerSocket(0).close();
	    } else if (what.equals("properties")) {
		System.getProperties();
	    } else if (what.equals("property")) {
		System.getProperty(arg);
	    } else if (what.equals("class")) {
		Class.forName(arg);
	    } else if (what.equals("setSecurityManager")) {
		System.setSecurityManager(null);
	    } else if (what.equals("clipboard")) {
		Toolkit.getDefaultToolkit().getSystemClipboard();
	    } else if (what.equals("window")) {
		new Frame(arg) {};
	    }
	    return "ok";
	} catch (SecurityException e) {
	    return e.getMessage();
	} catch (Throwable e) {
	    return e.toString();
	}
    }

    String op(String what) {
	return op(what, "");
    }
}
