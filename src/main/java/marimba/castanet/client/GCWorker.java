package marimba.castanet.client;

import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;

import marimba.castanet.util.Checksum;

/**
 * One run of the cache garbage collector. It deletes the cache files that no channel's index,
 * holding, server (on demand) or pending index, nor a running request, refers to: the given
 * candidates, or on a full run every cache file older than the age limit. It takes no channel
 * locks, so a channel may wait for it while it runs.
 */
final class GCWorker implements Runnable {
    FileCollector fc;
    int ageLimit;
    Hashtable known;
    boolean done;
    boolean abort;

    GCWorker(FileCollector fc, int ageLimit, Hashtable known) {
	this.fc = fc;
	this.ageLimit = ageLimit;
	this.known = known;
    }

    public void run() {
	try {
	    CastanetWorkspace ws = fc.ws;
	    Hashtable refs = new Hashtable();
	    Object trans[] = new Object[ws.list.size()];
	    ws.list.copyInto(trans);
	    for (int i = 0; i < trans.length && !abort; i++) {
		Object chans[] = new Object[((CastanetTransmitter)trans[i]).list.size()];
		((CastanetTransmitter)trans[i]).list.copyInto(chans);
		for (int j = 0; j < chans.length; j++) {
		    reference((CastanetChannel)chans[j], refs);
		}
	    }
	    if (abort) {
		return;
	    }
	    if (known == null) {
		long limit = System.currentTimeMillis() - ageLimit;
		for (Enumeration e = ws.cache.enumerate(); e.hasMoreElements() && !abort;) {
		    CastanetFile f = (CastanetFile)e.nextElement();
		    Checksum cs = f.getChecksum();
		    if (refs.get(cs) == null && (!(f instanceof File) || ((File)f).lastModified() < limit)) {
			ws.cache.delete(cs);
		    }
		}
	    } else {
		for (Enumeration e = known.keys(); e.hasMoreElements() && !abort;) {
		    Checksum cs = (Checksum)e.nextElement();
		    if (refs.get(cs) == null) {
			ws.cache.delete(cs);
		    }
		}
	    }
	    done = !abort;
	} finally {
	    fc.finished(this);
	}
    }

    void reference(CastanetChannel c, Hashtable refs) {
	add(c.index, c.getIndexFile(), refs);
	add(c.holding, c.getHoldingFile(), refs);
	if (c.onDemand) {
	    add(c.server, c.getServerFile(), refs);
	}
	add(c.pending, null, refs);
	Request r = c.request;
	if (r != null) {
	    add(r.requestIndex, null, refs);
	    add(r.newIndex, null, refs);
	}
    }

    void add(Index ix, File file, Hashtable refs) {
	if (ix == null && file != null && file.exists()) {
	    ix = IndexStore.load(file);
	}
	if (ix != null) {
	    ix.add(refs);
	}
    }
}
