/*
 * Checks AddressCache's main by capturing what it prints, and checks that fixup accepts only four
 * dot-separated numbers.
 */
package marimba.apps.tuner;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;
import static org.junit.Assert.*;

public class AddressCacheTest {
    static String main(String host) {
        // System.out is restored in the finally block, so a throwing main cannot leave later
        // output going into the buffer.
        PrintStream old = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true));
        try {
            AddressCache.main(new String[] {host});
        } finally {
            System.setOut(old);
        }
        return buf.toString().trim();
    }

    @Test
    public void printsLiteralsAndRejectsUnknownHosts() {
        assertEquals("/127.0.0.1", main("127.0.0.1"));
        // The .invalid top-level domain is reserved, so the lookup fails on any network.
        assertEquals("Unknown host: no-such-host.invalid", main("no-such-host.invalid"));
    }

    @Test
    public void fixupTakesOnlyFourDottedOctets() {
        assertTrue(AddressCache.fixup("127.0.0.2"));
        assertTrue(AddressCache.fixup("255.255.255.0"));
        assertFalse(AddressCache.fixup("127.0.0"));
        assertFalse(AddressCache.fixup("127.0.0.1.5"));
        assertFalse(AddressCache.fixup("localhost"));
    }
}
