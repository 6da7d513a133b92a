package marimba.channel;

import java.util.Vector;

/**
 * The changes a pending update of a channel brings: the names of files updated, created, and
 * the names only the installed files have.
 */
public class Updates {
    Vector updated;
    Vector created;
    Vector pending;

    public Updates(Vector updated, Vector created, Vector pending) {
	this.updated = updated;
	this.created = created;
	this.pending = pending;
    }
}
