/*
 * Runs deferred collection of workspace files as timer-driven GCWorker tasks on the workspace's
 * local pool. A "gc" marker file under the workspace files directory records that a collection is
 * pending, so a full pass is forced when it is found at construction. Callers feed leaf indexes
 * through addCandidate and mark pending work with addDirty. The worker reports back through
 * finished(), which wakes stop().
 */
package marimba.castanet.client;

import java.io.File;
import java.io.IOException;
import java.util.Hashtable;

import marimba.util.Timer;
import marimba.util.TimerClient;

//
// Garbage collector
//

final class FileCollector implements TimerClient, CastanetConstants {
    static final boolean debug = false;

    static final int GC_DELAY = 4000;

    CastanetWorkspace ws;
    GCWorker current;
    Hashtable known;
    boolean dirty;
    boolean fullRequired;
    /**
     * Starts at -1, so the workspace's first enable() brings it to 0; collection runs only while
     * it is exactly 0.
     */
    int enableCount = -1;
    int dirtyCount;
    int ageLimit;

    FileCollector(CastanetWorkspace ws, int ageMinutes) {
	this.ws = ws;
	this.fullRequired = gcFile().exists();
	// The workspace passes 10 minutes, giving 600000 ms.
	this.ageLimit = ageMinutes * 60 * 1000;
    }

    final File gcFile() {
	return new File(ws.files, "gc");
    }

    final void makeFile() {
	try {
	    ws.createFile(gcFile()).close();
        }
	catch (IOException e) {
	}
    }

    private void nukeFile() {
	if (!fullRequired && current == null && dirtyCount == 0) {
	    gcFile().delete();
	}
    }

    synchronized void addDirty(int delta) {
	// Only the sign of delta matters: 3 or -7 each move the count by one.
	dirtyCount += (delta > 0 ? 1 : -1);
	if (dirtyCount == 0) {
	    nukeFile();
	}
	else if (dirtyCount == 1 && delta > 0 && current == null) {
	    makeFile();
	}
    }

    synchronized void start() {
	if (current != null) {
	    stop();
	}
	dirty = true;
	schedule();
    }

    synchronized void addCandidate(Index index, Boolean cached) {
	if (!fullRequired && index != null) {
	    if (current != null) {
		stop();
	    }
	    dirty = true;
	    if (index.isDirectory()) {
		Index kids[] = index.children;
		int l = index.nchildren;
		while (--l >= 0) {
		    addCandidate(kids[l], cached);
		}
	    }
	    else {
		if (known == null) {
		    known = new Hashtable();
		}
		known.put(index, cached);
	    }
	}
    }

    synchronized void stop() {
	// Waits on this monitor until finished() clears current and calls notifyAll; an interrupt
	// leaves with current possibly still set.
	while (current != null) {
	    if (!current.done) {
		current.abort = true;
	    }
	    try {
		wait();
	    }
	    catch (InterruptedException e) {
		break;
	    }
	}
    }

    synchronized void restart() {
	if (dirty) {
	    schedule();
	}
    }

    synchronized void enable() {
	if (++enableCount == 0) {
	    if (dirty) {
		schedule();
	    }
	    else if (fullRequired) {
		// Full pass pending but nothing dirty: the first tick comes after one minute instead of
		// GC_DELAY.
		Timer.master.add(this, System.currentTimeMillis() + 60 * 1000, null);
	    }
	}
    }

    synchronized void disable() {
	if (enableCount-- == 0) {
	    stop();
	    unschedule();
	}
    }

    boolean enabled() {
	if (enableCount == 0) {
	    return true;
	}
	else {
	    return false;
	}
    }

    synchronized void finished(GCWorker gc) {
	if (gc == current) {
	    current = null;
	    // Only a completed worker clears the marker and state; an aborted one leaves dirty and
	    // known so restart() can reschedule.
	    if (gc.done) {
		if (dirtyCount == 0) {
		    gcFile().delete();
		}
		fullRequired = false;
		dirty = false;
		known = null;
	    }
	}
	notifyAll();
    }

    private void schedule() {
	Timer.master.add(this, System.currentTimeMillis() + GC_DELAY, null);
    }

    private void unschedule() {
	Timer.master.remove(this);
    }

    public synchronized long tick(long now, Object info) {
	if ((known == null || known.size() == 0) && !fullRequired) {
	    return -1;
	}
	if (enabled()) {
	    // A null candidate map is passed when a full collection is required.
	    current = new GCWorker(this, ageLimit, fullRequired ? null : known);
	    ws.addLocalTask(current, "Workspace GC", 2);
	    return -1;
	}
	else {
	    return now + GC_DELAY;
	}
    }
}
