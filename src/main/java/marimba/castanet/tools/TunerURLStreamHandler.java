/*
 * Resolves URLs of the form host:port/channel/path against the workspace's transmitters and
 * channels. openConnection finds the transmitter by host and port and splits the file part into a
 * channel name and a path. For a recognized query path it issues a tuner command; otherwise it
 * wraps the channel file in a TunerURLConnection. Any lookup that fails ends in
 * FileNotFoundException.
 */
package marimba.castanet.tools;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

import marimba.castanet.client.CastanetChannel;
import marimba.castanet.client.CastanetFile;
import marimba.castanet.client.CastanetObject;
import marimba.castanet.client.CastanetTransmitter;
import marimba.castanet.client.CastanetWorkspace;

/**
 * This is a URLStreamHandler for accessing
 * Castanet files.
 */

public final 
class TunerURLStreamHandler extends URLStreamHandler 
{

    CastanetWorkspace ws;

    /**
     * Creates a URLStreamHandler for accessing
     * Castanet files.
     * @param ws The Castanet workspace that is managing the
     * transmitters and channels.
     */
    public
    TunerURLStreamHandler(CastanetWorkspace ws) {
        this.ws = ws;
    }

    protected
    URLConnection openConnection(URL url) throws IOException {
        // A URL without an explicit port (getPort returns -1) is treated as port 80, so host and
        // host:80 map to the same transmitter key.
        int port = url.getPort();
        if (port < 0) {
            port = 80;
        }

        String name = url.getHost() + ":" + port;
        // The connect permission check runs before the transmitter lookup, so a denied caller gets
        // a SecurityException rather than learning whether the transmitter exists.
        SecurityManager sm = System.getSecurityManager();
        if (sm != null) {
            sm.checkConnect(url.getHost(), port);
        }
        
        CastanetTransmitter transmitter = ws.getTransmitter(name);
        if (transmitter == null) {
            throw new FileNotFoundException("server not found: " + name);
        }

        String file = url.getFile();
        // A file part without a leading slash, or one with no second slash such as /news, names no
        // channel path and is rejected.
        if (!file.startsWith("/")) {
            throw new FileNotFoundException(file);
        }
        // The channel name runs from just after the leading slash to the next slash; for
        // /news/sports/ the channel is news and the path is sports/, which becomes
        // sports/index.html below.
        int n = file.indexOf('/', 1);
        if (n < 0) {
            throw new FileNotFoundException(file);
        }
        String channelName = file.substring(1, n);
        String path = file.substring(n+1);
        if (path.length() == 0) {
            path = "index.html";
        } else if (path.endsWith("/")) {
            path += "index.html";
        }

        CastanetChannel channel = transmitter.getChannel(channelName);
        if (channel != null) {
            // A recognized command is handed to a new TunerCommand and null is returned instead of
            // a connection; an unrecognized query falls through and is looked up as a file name.
            if (path.startsWith("?")) {
                if (path.equals("?start")) { // stopped -> running
                    new TunerCommand(ws, TunerCommand.START, transmitter.getName(), channel.getName());
                    return null;
                } else if (path.equals("?restart")) { // stopped -> running || running -> running
                    new TunerCommand(ws, TunerCommand.RESTART, transmitter.getName(), channel.getName());
                    return null;
                } else if (path.equals("?subscribe")) { // tuned -> subscribed
                    new TunerCommand(ws, TunerCommand.SUBSCRIBE, transmitter.getName(), channel.getName());
                    return null;
                } else if (path.equals("?update")) { // tuned || subscribed -> update
                    new TunerCommand(ws, TunerCommand.UPDATE, transmitter.getName(), channel.getName());
                    return null;
                } else if (path.equals("?unsubscribe")) { // subscribed || updated -> unsubscribed
                    new TunerCommand(ws, TunerCommand.UNSUBSCRIBE, transmitter.getName(), channel.getName());
                    return null;
                } else if (path.equals("?stop")) { // running -> stopped
                    new TunerCommand(ws, TunerCommand.STOP, transmitter.getName(), channel.getName());
                    return null;
                }
            }

            CastanetFile resource = channel.getFile(path);
            if (resource == null) {
                // retry with backslashes turned into slashes
                resource = channel.getFile(path.replace('\\', '/'));
            }
            if (resource != null) {
                return new TunerURLConnection(url, resource, path);
            }
        }

        throw new FileNotFoundException(url.toExternalForm());
    }

}
