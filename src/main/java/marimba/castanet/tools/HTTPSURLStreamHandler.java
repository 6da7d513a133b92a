/*
 * Lets java.net.URL open connections through the given HTTP manager: each URL gets a request from
 * the manager, wrapped in an HTTPSURLConnection that sends the GET when its stream is first
 * requested.
 */
package marimba.castanet.tools;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

import marimba.castanet.http.HTTPManager;

public final class HTTPSURLStreamHandler extends URLStreamHandler {

    HTTPManager mgr;

    /**
     * Construct
     * @param mgr the HTTP manager used to create requests
     */
    public HTTPSURLStreamHandler(HTTPManager mgr) {
        this.mgr = mgr;
    }
    
    protected URLConnection openConnection(URL u) throws IOException {
        return new HTTPSURLConnection(mgr.create(u));
    }
}
