/*
 * Checks that Timer calls a TimerClient in time order and reschedules it at the time tick returns,
 * with -1 ending it. It also checks that one entry is kept per client and argument, and that
 * entries are removed by argument or all at once.
 */
package marimba.util;

import java.util.Vector;

import org.junit.Test;
import static org.junit.Assert.*;

public class TimerTest {
    @Test
    public void ticksInTimeOrderAndRemovesByArgument() throws Exception {
        final Vector seen = new Vector();
        TimerClient c = new TimerClient() {
            public long tick(long time, Object arg) {
                seen.addElement(arg);
                // == compares with the interned literal. The first "again" tick asks again 10 ms
                // later, and the second (size 2) returns -1, so it runs twice.
                return (arg == "again" && seen.size() < 2) ? time + 10 : -1;
            }
        };
        Timer t = new Timer();
        long now = System.currentTimeMillis();
        t.add(c, now + 250, "late");
        t.add(c, now + 150, "early");
        t.add(c, now + 100, "gone");
        t.add(c, now + 20, "again");
        t.add(c, now + 20, "again");      // replaces the entry for the same arg
        t.remove(c, "gone");
        Thread.sleep(500);
        assertEquals("[again, again, early, late]", seen.toString());

        seen.removeAllElements();
        t.add(c, System.currentTimeMillis() + 50, "a");
        t.add(c, System.currentTimeMillis() + 50, "b");
        t.remove(c);
        Thread.sleep(150);
        assertEquals(0, seen.size());
    }
}
