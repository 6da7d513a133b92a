/*
 * Tests that the native-backed Desktop lets only one program hold a named service on a display,
 * and that other programs pass their arguments to it. The test object registers itself as the TEST
 * handler. It then starts a second JVM running this class's main, which finds TEST taken and sends
 * its arguments back. invoke queues what arrives and next takes it from the queue. In -hold mode
 * the child keeps the service itself, so the test can send to it and watch the service disappear
 * when that process dies.
 */
package marimba.desktop;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.Vector;

import org.junit.Test;

import static org.junit.Assert.*;

/**
 * The X11 desktop with the native library: one program per service on a
 * display, the others send it their arguments.
 */
public class SolarisDesktopTest implements ServiceHandler {

	/**
	 * Argument arrays received by invoke, oldest first; guarded by this object's monitor, which
	 * both invoke and next hold.
	 */
	Vector got = new Vector();

	/**
	 * Runs on whatever thread delivers the service call; notifyAll wakes a waiting next.
	 */
	public synchronized boolean invoke(String service, String[] args) {
		got.addElement(args);
		notifyAll();
		return true;
	}

	/**
	 * Waits at most 10 seconds in 500 ms slices, rechecking the queue because wait can return
	 * early; fails the test if nothing arrived, else removes and returns the oldest entry.
	 */
	synchronized String[] next() throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (got.size() == 0 && System.currentTimeMillis() < end) {
			wait(500);
		}
		assertTrue("nothing sent", got.size() > 0);
		String args[] = (String[]) got.elementAt(0);
		got.removeElementAt(0);
		return args;
	}

	/**
	 * Run in a second JVM: the start of a program as its Main does it.
	 * With -hold it keeps the service and echoes what it gets.
	 */
	public static void main(String[] args) throws Exception {
		Desktop d = Desktop.getDesktop();
		if (args[0].equals("-hold")) {
			d.registerService("TEST", "CMD", new ServiceHandler() {
				public boolean invoke(String service, String[] argv) {
					System.out.println("got " + argv[0]);
					return true;
				}
			});
			System.out.println("ready");
			Thread.sleep(20000);
		} else if (!d.registerService("TEST", "CMD", null)) {
			System.out.println(d.sendToService("TEST", "CMD", " -start x:5282 chan")
					   ? "Tuner is already running on this desktop." : "not sent");
		} else {
			// Here this JVM owns the service, so it opens args[0] through showURL and prints what
			// that returned.
			System.out.println("registered " + d.showURL(args[0]));
		}
		// Ends the JVM once its one line is printed, so run's waitFor returns.
		System.exit(0);
	}

	/**
	 * The child uses this JVM's java, class path and library path, so it loads the same classes
	 * and native library; BROWSER is cleared so the child sees only the value passed here.
	 */
	static Process start(String arg, String browser) throws Exception {
		ProcessBuilder pb = new ProcessBuilder(new String[] {
			System.getProperty("java.home") + "/bin/java",
			"-cp", System.getProperty("java.class.path"),
			"-Djava.library.path=" + System.getProperty("java.library.path"),
			SolarisDesktopTest.class.getName(), arg });
		pb.environment().remove("BROWSER");
		if (browser != null) {
			pb.environment().put("BROWSER", browser);
		}
		// stderr is merged in, so an exception becomes the first line that run reads.
		return pb.redirectErrorStream(true).start();
	}

	/**
	 * Returns only the child's first output line, and only after the child has exited.
	 */
	static String run(String arg, String browser) throws Exception {
		Process p = start(arg, browser);
		String line = new BufferedReader(new InputStreamReader(p.getInputStream())).readLine();
		p.waitFor();
		return line;
	}

	@Test
	public void secondStartSendsItsArguments() throws Exception {
		Desktop d = Desktop.getDesktop();
		assertTrue(d.registerService("TEST", "CMD", this));
		try {
			assertTrue(d.registerService("TEST2", "CMD", this));
			d.unRegisterService("TEST2");
			// The child finds TEST held by this test and forwards its arguments to invoke instead
			// of registering.
			assertEquals("Tuner is already running on this desktop.", run("-", null));
			String args[] = next();
			assertEquals(3, args.length);
			assertEquals("-start", args[0]);
			assertEquals("chan", args[2]);
		} finally {
			d.unRegisterService("TEST");
		}
		// After unregistering, nobody holds TEST, so a send reports failure.
		assertFalse(d.sendToService("TEST", "CMD", " -show"));

		// The path is freed so that its reappearance shows the child's showURL acted on it; the
		// loop polls up to 50 × 100 ms = 5 seconds.
		File f = File.createTempFile("url", null);
		f.delete();
		assertEquals("registered true", run(f.getPath(), "nothere:touch"));
		for (int i = 0; i < 50 && !f.exists(); i++) {
			Thread.sleep(100);
		}
		assertTrue(f.delete());
	}

	@Test
	public void serviceGoesWithItsProgram() throws Exception {
		// Reading ready first ensures the child has registered before anything is sent to it.
		Process p = start("-hold", null);
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
			assertEquals("ready", in.readLine());
			Desktop d = Desktop.getDesktop();
			assertTrue(d.sendToService("TEST", "CMD", " -show"));
			assertEquals("got -show", in.readLine());
			// While the child lives, this JVM cannot take the service.
			assertFalse(d.registerService("TEST", "CMD", this));
		} finally {
			// Waiting for the forced exit ensures the service is gone before the checks below.
			p.destroyForcibly().waitFor();
		}
		assertFalse(Desktop.getDesktop().sendToService("TEST", "CMD", " -show"));
		// Registration now succeeds in the child, and showURL returns false for the missing path
		// when BROWSER is unset.
		assertEquals("registered false", run("/tmp/nothere", null));
	}
}
