package marimba.castanet.http;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.net.UnknownHostException;

/**
 * HTTPManager creates HTTPRequest objects that may then be accessed to
 * send a query to an HTTP server.
 */
public class HTTPManager implements HTTPConstants {
    HTTPEnvironment env;
    HTTPConnection first;

    /**
     * Create an HTTPManager.
     */
    public HTTPManager(HTTPEnvironment env) {
        this.env = env;
    }

    /**
     * Create an HTTPRequest object for the specified URL.
     */
    public HTTPRequest create(URL url) {
        return new HTTPRequest(this, url);
    }

    /**
     * Create an HTTPRequest object for the specified file.
     */
    public HTTPRequest create(String host, int port, String file) {
        try {
            while(file.startsWith("/"))
                file = file.substring(1);
            // Port 80 is left out of the URL. A malformed result is printed and null is returned.
            if (port == 80)
                return new HTTPRequest(this, new URL(new StringBuffer("http://").append(host).append("/").append(file).toString()));
            else
                return new HTTPRequest(this, new URL(new StringBuffer("http://").append(host).append(":").append(port).append("/").append(file).toString()));
        }
        catch (MalformedURLException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Connect to the specified host/port pair, reusing a kept-alive
     * connection when one is available.
     */
    synchronized HTTPConnection connect(String host, int port, boolean secure) throws UnknownHostException, IOException {
        if (!env.enableNetwork())
            throw new HTTPException(1000);
        HTTPConnection prev, con;
        // Secure connections are never reused, and keep() never lists them.
        if (!secure && (prev = first) != null) {
            // A match is unlinked before the stale check. Each recursive call therefore removes
            // one entry, and the search ends when the list runs out.
            if ((prev.host.equals(host)) && (prev.port == port)) {
                first = prev.next;
                if (prev.stale()) {
                    return connect(host, port, secure);
                }
                return prev;
            }
            for (con = prev.next; con != null; con = con.next) {
                if ((con.host.equals(host)) && (con.port == port)) {
                    prev.next = con.next;
                    if (con.stale()) {
                        return connect(host, port, secure);
                    }
                    return con;
                }
                prev = con;
            }
        }
        con = new HTTPConnection(host, port, secure);
        openConnection(con, secure);
        return con;
    }

    /**
     * Actually open the  connection (with dependent security).
     */
    protected void openConnection(HTTPConnection conn, boolean secure) throws UnknownHostException, IOException {
        // Secure connections always fail here.
        if (secure)
            throw new IOException("secure sockets not supported");
        conn.socket = new Socket(conn.host, conn.port);
        conn.in  = conn.socket.getInputStream();
        conn.out = conn.socket.getOutputStream();
    }

    /**
     * Place a connection on the keep-alive list.
     */
    synchronized void keep(HTTPConnection conn) {
        // The newest connection goes to the head, so connect() reuses the most recently kept one
        // for a host and port first. time records when it was kept.
        if (!conn.secure) {
            conn.next = first;
            conn.time = System.currentTimeMillis();
            first = conn;
        }
    }
}
