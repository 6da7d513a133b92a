package marimba.castanet.http;

/**
 * The settings an HTTPManager takes from its user.
 */
public interface HTTPEnvironment {
    /**
     * Return false to refuse all connections.
     */
    boolean enableNetwork();

    /**
     * The proxy ("host:port") to use for a host, or null for none.
     */
    String getHTTPProxy(String host);

    /**
     * The Basic authentication token, or null.
     */
    String getHTTPPassword(boolean isProxy);

    String getHTTPUserAgent();

    String getHTTPCookie(String host, String url);
}
