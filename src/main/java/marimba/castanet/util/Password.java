package marimba.castanet.util;

import java.util.Base64;

/**
 * Passwords are kept as the token of HTTP Basic authentication (base 64).
 */
public class Password {
    public static String encode(String str) {
        return Base64.getEncoder().encodeToString(str.getBytes());
    }

    public static String decode(String str) {
        return new String(Base64.getDecoder().decode(str));
    }
}
