/*
 * Maps URL protocol names to stream handlers: "tuner" gets a handler bound to the workspace passed
 * at construction, while "file" and "castanetChannelResource" (matched case-insensitively) each
 * get a new handler.
 */
package marimba.apps.tuner;

import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;

import marimba.castanet.client.CastanetWorkspace;
import marimba.castanet.tools.TunerURLStreamHandler;

/**
 * Takes care of all the StreamHandler creation.  Interfaces with CastanetWorkspace to get
 * any necessary parameters.
 **/

class TunerURLStreamHandlerFactory implements URLStreamHandlerFactory {
    CastanetWorkspace ws;

    TunerURLStreamHandlerFactory(CastanetWorkspace workspace) {
	this.ws = workspace;
    }

    // URLStreamHandlerFactory interface
    public URLStreamHandler createURLStreamHandler(String protocol) {
	if ( protocol.equals("tuner") ) {
	    return new TunerURLStreamHandler(ws);
	} else if ( protocol.equals("file") ) {
	    return new FileURLStreamHandler();
	} else if ( protocol.equalsIgnoreCase("castanetChannelResource") ) {
	    return new CastanetChannelResourceHandler();
	}
	// For any other protocol, returning null makes java.net.URL fall back to its default handler
	// lookup.
	return null;
    }
}
