package marimba.apps.tuner;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Hashtable;

/**
 * AddressCache.
 */
public class AddressCache {
    // The addresses fixup has made; Java has no cache of its own to put them in.
    static Hashtable addressCache = new Hashtable();

    public static byte[] StringToIPaddr(String addr)
    {
        int num;
        byte[] bytes;
        int n = 0;

        bytes = new byte[4];
        addr = new StringBuffer(String.valueOf(addr)).append(".").toString();
        for (int i = 0; i < 4; i++) {
            num = addr.indexOf('.');
            if (num == -1)
                return null;
            String str = addr.substring(0, num);
            addr = addr.substring(num + 1);
            try {
                num = Integer.parseInt(str);
            }
            catch (NumberFormatException x) {
                return null;
            }
            if (num < 0 || num > 255)
                return null;
            bytes[n++] = (byte)num;
        }
        // Anything left after four octets rejects the string, so "1.2.3.4.5" returns null.
        if (addr.length() != 0)
            return null;
        return bytes;
    }


    /**
     * Puts a one-entry address array for a dotted literal into the address cache and
     * returns true if the cache holds a usable entry.
     */
    public static boolean fixup(String host) {
        Object cached = addressCache.get(host);
        // A cached entry is kept as is.
        if (cached != null)
            return true;
        byte[] mybytes = StringToIPaddr(host);
        if (mybytes == null) {
            return false;
        }
        InetAddress[] myaddresses = new InetAddress[1];
        try {
            myaddresses[0] = InetAddress.getByAddress(host, mybytes);
        } catch (UnknownHostException e) {
            return false;
        }
        addressCache.put(host, myaddresses);
        return true;
    }

    public static void main(String[] args) {
        try {
            // fixup runs first so the cache entry is in place before getByName.
            fixup(args[0]);
            InetAddress a = InetAddress.getByName(args[0]);
            System.out.println(a);
        } catch (UnknownHostException e) {
            System.out.println("Unknown host: " + args[0]);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
