/*
 * Checks the plain Desktop's hiding of dot-named files and its redirection of both output streams,
 * relabelling a menu by key, and which Desktop and OS the current machine reports.
 */
package marimba.desktop;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import org.junit.Test;

import static org.junit.Assert.*;

public class DesktopTest {

	@Test
	public void plainDesktopHidesAndRedirects() {
		Desktop d = new Desktop();
		assertTrue(d.hide(new File("/tmp/x/.marimba")));
		// Only the file's own name counts: a dot on a parent folder is not enough.
		assertFalse(d.hide(new File("/tmp/.x/marimba")));

		PrintStream out = System.out;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Both System.out and System.err go to the one stream, and passing null restores the
		// original System.out.
		d.redirectOutput(new PrintStream(bytes, true));
		try {
			System.out.println("to console");
			System.err.println("error");
		} finally {
			d.redirectOutput(null);
		}
		assertSame(out, System.out);
		assertEquals("to console\nerror\n", bytes.toString());
	}

	@Test
	public void menuBarRelabelsAMenu() {
		AppMenuBar mb = new AppMenuBar();
		mb.add("file", "File|Open;open;Ctrl+O");
		mb.setLabel("file", "Files");
		assertEquals("Files", mb.get("file").getLabel());
	}

	@Test
	public void desktopOnThisMachine() {
		// These expectations hold only on a Linux machine, where SolarisDesktop is chosen and the
		// OS ID is -1.
		assertSame(SolarisDesktop.class, Desktop.getDesktop().getClass());
		assertEquals(-1, Desktop.getOSID());
		assertEquals("Linux", Desktop.getOSString());
	}
}
