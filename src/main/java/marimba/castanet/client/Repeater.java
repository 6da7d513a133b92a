package marimba.castanet.client;

import java.util.StringTokenizer;
import java.util.Vector;

/**
 * A mirror of a transmitter. A repeater that failed is left alone for an hour, and is no longer
 * offered to the transmitter once it has been down for a day.
 */
final class Repeater {
    static final long RETRY = 60 * 60 * 1000L;
    static final long EXPIRE = 24 * 60 * 60 * 1000L;

    String host;
    int port;
    int flag;
    long down;

    Repeater(String host, int port, int flag) {
	this.host = host;
	this.port = port;
	this.flag = flag;
    }

    boolean isUp() {
	return (down == 0) || (System.currentTimeMillis() - down > RETRY);
    }

    boolean isExpired() {
	return (down != 0) && (System.currentTimeMillis() - down > EXPIRE);
    }

    void markDown() {
	if (down == 0) {
	    down = System.currentTimeMillis();
	}
    }

    /**
     * Reads the form save writes: "[host:port:flag, ...]". Null or "[]" gives an empty list.
     */
    static Vector load(String str) {
	Vector v = new Vector();
	if (str != null) {
	    StringTokenizer st = new StringTokenizer(str, "[], ");
	    while (st.hasMoreTokens()) {
		String s = st.nextToken();
		int i = s.indexOf(':');
		int j = s.lastIndexOf(':');
		try {
		    v.addElement(new Repeater(s.substring(0, i), Integer.parseInt(s.substring(i + 1, j)),
					      Integer.parseInt(s.substring(j + 1))));
		} catch (RuntimeException e) {
		    // skip a malformed entry
		}
	    }
	}
	return v;
    }

    static String save(Vector repeaters) {
	return repeaters.toString();
    }

    public String toString() {
	return host + ":" + port + ":" + flag;
    }
}
