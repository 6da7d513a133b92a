/*
 * Serves one registered service on a listening socket from a daemon thread that the constructor
 * starts at once. Each accepted connection supplies one UTF string, which is split on whitespace
 * and passed to the handler with a null service name. Closing the socket through stopService makes
 * accept fail, which ends the loop.
 */
package marimba.desktop;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.StringTokenizer;

import marimba.io.FastInputStream;

/**
 * Accepts the connections made to a service: each brings one UTF string,
 * handed to the handler split into arguments.
 */
class ServiceThread extends Thread {

	ServerSocket serverSocket;
	SolarisDesktop desktop;
	ServiceHandler handler;

	ServiceThread(ServerSocket serverSocket, SolarisDesktop desktop, ServiceHandler handler) {
		this.serverSocket = serverSocket;
		this.desktop = desktop;
		this.handler = handler;
		setDaemon(true);
		start();
	}

	public void run() {
		while (true) {
			String line;
			try {
				Socket sock = serverSocket.accept();
				try {
					FastInputStream in = new FastInputStream(sock.getInputStream());
					line = in.readUTF();
					// When the stream reports an error, that connection's message is skipped.
					if (in.getError()) {
						line = null;
					}
				} finally {
					sock.close();
				}
			} catch (IOException e) {
				return;
			}
			if (line == null) {
				continue;
			}
			StringTokenizer st = new StringTokenizer(line);
			String args[] = new String[st.countTokens()];
			for (int i = 0; i < args.length; i++) {
				args[i] = st.nextToken();
			}
			handler.invoke(null, args);
		}
	}

	void stopService() {
		try {
			serverSocket.close();
		} catch (IOException e) {
		}
	}
}
