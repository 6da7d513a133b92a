package marimba.castanet.client;

/**
 * Delivers the notifications of the workspace's objects to their observers, in the caller's
 * thread.
 */
final class Notifier {
    CastanetWorkspace ws;

    Notifier(CastanetWorkspace ws) {
	this.ws = ws;
    }

    void notify(CastanetObject src, int code, Object arg) {
	for (CastanetObserver o = src.firstObserver(); o != null; o = src.nextObserver()) {
	    try {
		o.notify(src, code, arg);
	    } catch (RuntimeException e) {
		// An observer's fault does not stop the engine.
		e.printStackTrace();
	    }
	}
    }
}
