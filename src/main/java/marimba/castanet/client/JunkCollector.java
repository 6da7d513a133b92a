package marimba.castanet.client;

import java.io.File;

/**
 * Throws files and directories away: they are renamed into the junk directory at once and
 * deleted there by a background task.
 */
final class JunkCollector implements Runnable {
    CastanetWorkspace ws;
    File dir;
    int count;

    JunkCollector(CastanetWorkspace ws, File dir) {
	this.ws = ws;
	this.dir = dir;
	// Junk left by an earlier run
	if (dir.exists()) {
	    ws.addLocalTask(this, "Junk Collector", 2);
	}
    }

    /**
     * Returns true if the file is gone from its place (or was not there).
     */
    synchronized boolean junk(File file) {
	if (!file.exists()) {
	    return true;
	}
	if (!dir.exists()) {
	    dir.mkdirs();
	}
	File dest = new File(dir, System.currentTimeMillis() + "." + (count++));
	if (!file.renameTo(dest)) {
	    return remove(file);
	}
	ws.addLocalTask(this, "Junk Collector", 2);
	return true;
    }

    boolean remove(File file) {
	String list[] = file.isDirectory() ? file.list() : null;
	if (list != null) {
	    for (int i = list.length; i-- > 0;) {
		remove(new File(file, list[i]));
	    }
	}
	return file.delete() || !file.exists();
    }

    public synchronized void run() {
	String list[] = dir.list();
	if (list != null) {
	    for (int i = list.length; i-- > 0;) {
		remove(new File(dir, list[i]));
	    }
	}
    }
}
