/*
 * Walks an index depth-first with an explicit stack, kept as two parallel vectors of nodes and
 * their paths, and always holds the next leaf path ready, so hasMoreElements is just a null check.
 */
package marimba.castanet.client;

import java.util.Enumeration;
import java.util.NoSuchElementException;
import java.util.Vector;

/**
 * Enumerates the path names ("a/b/c") of the leaves of an index.
 */
final class IndexEnumeration implements Enumeration {
    Vector nodes = new Vector();
    Vector paths = new Vector();
    String next;

    IndexEnumeration(Index index) {
	if (index != null) {
	    nodes.addElement(index);
	    paths.addElement("");
	}
	// A null index leaves the stacks empty, giving an empty enumeration.
	next = getNext();
    }

    String getNext() {
	while (nodes.size() > 0) {
	    int last = nodes.size() - 1;
	    Index ix = (Index)nodes.elementAt(last);
	    String path = (String)paths.elementAt(last);
	    nodes.removeElementAt(last);
	    paths.removeElementAt(last);
	    if (!ix.isDirectory()) {
		return path;
	    }
	    // Pushed in reverse so the names come out in index order.
	    for (int i = ix.nchildren; i-- > 0;) {
		nodes.addElement(ix.children[i]);
		// Children of the root get no leading slash: "a" under the root gives "a", and "x" under
		// "a" gives "a/x".
		paths.addElement((path.length() == 0) ? ix.children[i].name : path + '/' + ix.children[i].name);
	    }
	}
	return null;
    }

    public boolean hasMoreElements() {
	return next != null;
    }

    public Object nextElement() {
	String n = next;
	if (n == null) {
	    throw new NoSuchElementException();
	}
	next = getNext();
	return n;
    }
}
