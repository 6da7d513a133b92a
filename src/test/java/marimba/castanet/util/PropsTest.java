/*
 * Checks that Props tracks unsaved changes, fails to save into a missing folder, saves through
 * run, drops a property set to null, and falls back to a defaults Props and to an integer default.
 */
package marimba.castanet.util;

import java.io.File;

import org.junit.Test;
import static org.junit.Assert.*;

public class PropsTest {
    @Test
    public void loadSaveDefaultsAndRemoval() throws Exception {
        // The ".d" folder does not exist yet, so load finds no file and returns false.
        File f = new File(File.createTempFile("props", "").getPath() + ".d", "p.txt");
        Props p = new Props(f);
        assertFalse(p.load());
        p.setProperty("a", "1");
        p.setProperty("b", "two words");
        assertTrue(p.touched());
        assertFalse(p.save());              // its folder does not exist

        f.getParentFile().mkdirs();
        // run saves the properties, since touched is false afterwards and q later loads "b" from
        // the file.
        p.run();
        assertFalse(p.touched());
        p.setProperty("a", null);
        assertTrue(p.touched());
        assertTrue(p.save());

        Props defaults = new Props(null);
        defaults.setProperty("a", "default");
        Props q = new Props(defaults, f);
        assertTrue(q.load());
        assertFalse(q.touched());
        assertEquals("two words", q.getProperty("b"));
        // "a" was removed before saving, so q takes it from defaults.
        assertEquals("default", q.getProperty("a"));
        assertEquals(5, q.getInteger("c", 5));
    }
}
