package marimba.castanet.tools;

import java.io.IOException;
import java.net.ServerSocket;

import marimba.castanet.client.CastanetConstants;
import marimba.castanet.client.CastanetObject;
import marimba.castanet.client.CastanetWorkspace;
import marimba.castanet.util.ThreadPool;

/**
 * HTTPProxy -- accepts incoming HTTP requests from MRMs and handles them
 * using the same caches and thread group used by Castanet for publishing.
 */
public class HTTPProxy extends Thread implements CastanetConstants {

        CastanetWorkspace ws;
        ThreadPool pool;
        int port;
        ServerSocket server;
        /**
         * In-progress requests, adjusted through addRequest; count is the number of accepted
         * connections.
         */
        int nrequests;
        int count;

        /**
         * HTTPProxy -- accepts incoming HTTP requests from MRMs and
         * handles them using the same caches and thread group used by
         * Castanet for publishing.
         *
         * @param ws the workspace
         * @param port the port number
         * @exception IOException if the port is already taken
         */
        public HTTPProxy(CastanetWorkspace ws, int port)
                throws IOException
        {
                super("HTTPProxy-"+port);
                this.ws = ws;
                this.port = port;
                this.server = new ServerSocket(port);
                // Handlers run on a pool of 8 threads.
                pool = new ThreadPool("HTTP Proxy", 8);
                // The accept loop starts as soon as the proxy is constructed.
                start();
        }

        /**
         * add a new request
         */
        synchronized void addRequest(int delta) {
                // Wakes the accept loop once fewer than 4 requests are in progress.
                nrequests += delta;
                if (nrequests < 4) {
                        notify();
                }
        }

        // METHOD: run -- the accept loop for the proxy thread
        public void run() {
                ws.notify(701, new Integer(port));
                try {
                        while (true) {
                                synchronized (this) {
                                        // Accepting pauses while 4 or more requests are in
                                        // progress.
                                        while (nrequests >= 4) {
                                                wait();
                                        }
                                }
                                new HTTPRequestHandler(this, server.accept());
                                ++count;
                        }
                } catch (IOException e) {
                } catch (ThreadDeath e) {
                        // Rethrown so that stopping the thread still terminates it.
                        throw e;
                } catch (Throwable t) {
                        t.printStackTrace();
                } finally {
                        ws.notify(702);
                }
        }

        /**
         * verifies that the proxy was, in fact, used.
         */
        public boolean used() {
                // Only the accept loop increments count.
                return count > 0;
        }
}
