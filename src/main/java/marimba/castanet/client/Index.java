package marimba.castanet.client;

import java.io.File;
import java.io.PrintStream;
import java.util.Hashtable;

import marimba.castanet.util.Checksum;

/**
 * The index is a hierarchical data structure that encodes checksums
 * for files and directories in a transmitter.
 */
public final class Index extends Checksum {

    /**
     * Default constructor.
     */
    public Index() {
	// The default directory capacity is 8 slots; insert grows the array when it is full.
	children = new Index[8];
    }

    /**
     * Constructor with a given child capacity.
     */
    public Index(int nchildren) {
	children = new Index[nchildren];
    }

    /**
     * The constructor used for directories.
     */
    Index(String name) {
	this.name = name;
	children = new Index[4];
    }

    /**
     * The constructor used for leaves.
     */
    public Index(Checksum c, boolean exclude) {
	this(c.getChecksum1(), c.getChecksum2(), exclude);
    }

    /**
     * The constructor used for leaves, optionally excluded.
     */
    public Index(long c1, long c2, boolean exclude) {
	checksum1 = c1;
	checksum2 = c2;
	// A count of -1 marks a leaf; isDirectory treats any count of 0 or more as a directory.
	nchildren = -1;
	// Excluded leaves hold the shared EXCLUDE array, which exclude() checks by identity, so
	// another empty array would not count as excluded.
	children = exclude ? EXCLUDE : null;
    }

    /**
     * The constructor used for leaves of a known size.
     */
    public Index(int size, long c1, long c2, boolean exclude) {
	this(c1, c2, exclude);
	this.size = size;
    }

    /**
     * Copy constructor with a minimum child capacity.
     */
    Index(Index index, int size) {
	name = index.name;
	nchildren = index.nchildren;
	// The capacity is at least the source count so the arraycopy fits. The child nodes are shared
	// with the source, and their parent links are left unchanged.
	children = new Index[Math.max(size, nchildren)];
	System.arraycopy(index.children, 0, children, 0, nchildren);
    }

    /**
     * Test for a directory.
     */
    public boolean isDirectory() {
	return nchildren >= 0;
    }

    /**
     * Test for an exclusion.
     */
    public boolean exclude() {
	return children == EXCLUDE;
    }

    /**
     * Compute the checksum for a directory node from the
     * checksums of its children, unless it is already valid.
     */
    public void validate() {
	if (valid()) {
	    return;
	}
	int nchildren = this.nchildren;
	// An empty directory gets a fixed value. The int 0xdeadbeef is negative, so widening
	// sign-extends it to 0xffffffffdeadbeef in each long.
	if (nchildren == 0) {
	    checksum1 = 0xdeadbeef;
	    checksum2 = 0xdeadbeef;
	    return;
	}
	Index[] children = this.children;
	short[] primes = Index.primes;
	int primesLen = primes.length;
	long checksum1 = 0;
	long checksum2 = 0;
	int j = 0;
	// Excluded children add nothing and do not advance j, so the result is the same as if they
	// were absent. The int product and the long sums wrap on overflow. The result depends on both
	// child names and child order.
	for (int i = 0; i < nchildren; i++) {
	    Index child = children[i];
	    // Children are validated first, so the tree is computed bottom-up.
	    child.validate();
	    if (child.children != EXCLUDE) {
		int hash = child.name.hashCode() * primes[j % primesLen];
		// Past the end of the table a second factor is used. For example, j = primesLen + 5
		// multiplies by primes[5] and then by primes[1].
		if (j > primes.length) {
		    hash *= primes[j / primesLen];
		}
		checksum1 += child.checksum1 * hash;
		checksum2 += child.checksum2 * hash;
		j++;
	    }
	}
	this.checksum1 = checksum1;
	this.checksum2 = checksum2;
    }

    /**
     * Lookup a node in an index that may be null.
     */
    public static Index lookup(Index index, String name) {
	return (index != null) ? index.lookup(name) : null;
    }

    /**
     * The size of a leaf, or the total size of the leaves of a directory.
     */
    public long getSize() {
	if (nchildren < 0) {
	    return size;
	}
	long total = 0;
	for (int i = 0; i < nchildren; i++) {
	    total += children[i].getSize();
	}
	return total;
    }

    /**
     * Lookup a node.
     */
    public Index lookup(String name) {
	Index parent = this;
	int nameLen = name.length();
	int npar = 0;
	int i = 0;
    outer:
	while (i < nameLen) {
	    // extract the next component
	    int j = name.indexOf('/', i);
	    // Leading and repeated slashes are skipped. A trailing slash returns the directory, and an
	    // empty name returns this node.
	    if (j == i) {
		i++;
		continue;
	    }
	    String comp = (j < 0) ? name.substring(i) : name.substring(i, j);
	    // scan the children
	    int j0 = 0;
	    int j1 = parent.nchildren;
	    // The binary search relies on children being sorted by String.compareTo.
	    while (j0 < j1) {
		// get the tag
		int j2 = (j0 + j1) / 2;
		Index child = parent.children[j2];
		// compare it
		int delta = child.name.compareTo(comp);
		// generate the next set of indices
		if (delta == 0) {
		    if (j < 0) {
			return child;
		    }
		    i = j + 1;
		    parent = child;
		    npar++;
		    continue outer;
		}
		if (delta < 0) {
		    j0 = j2 + 1;
		} else {
		    j1 = j2;
		}
	    }
	    if (comp.equals(".")) {
		// treat as current directory; a last component ends the lookup here
		i = (j < 0) ? nameLen : j + 1;
	    } else if (comp.equals("..") && npar > 0) {
		// treat as parent directory
		parent = parent.parent;
		npar--;
		i = (j < 0) ? nameLen : j + 1;
	    } else {
		// A missing component ends the lookup with null.
		return null;
	    }
	}
	return parent;
    }

    /**
     * Insert a node.
     */
    public Index insert(String name, Index nchild) {
	for (;;) {
	    // The name must contain a non-slash character, because charAt(0) throws on an empty
	    // string.
	    if (name.charAt(0) == '/') {
		name = name.substring(1);
	    } else {
		break;
	    }
	}
	// extract the next component
	int i = name.indexOf('/');
	String comp = (i < 0) ? name : name.substring(0, i);
	// scan the children
	int j0 = 0;
	int j1 = nchildren;
	// When valid() holds, the change goes into a copy with two spare slots and this node is left
	// as it is. Callers must use the returned node in place of this one.
	Index parent = valid() ? new Index(this, nchildren + 2) : this;
	while (j0 < j1) {
	    // get the tag
	    int j2 = (j0 + j1) / 2;
	    Index child = children[j2];
	    // compare it
	    int delta = child.name.compareTo(comp);
	    // generate the rest of the recursion
	    if (delta == 0) {
		if (i < 0) {
		    nchild.name = comp;
		} else if (child.isDirectory()) {
		    nchild = child.insert(name.substring(i + 1), nchild);
		} else {
		    // A leaf standing where a directory is needed is replaced by a new directory.
		    nchild = new Index(comp).insert(name.substring(i + 1), nchild);
		}
		parent.children[j2] = nchild;
		nchild.parent = parent;
		return parent;
	    }
	    if (delta < 0) {
		j0 = j2 + 1;
	    } else {
		j1 = j2;
	    }
	}
	if (parent.children.length == parent.nchildren) {
	    // Math.max covers a zero-capacity array, for example from new Index(0): its first insert
	    // gets 4 slots.
	    Index[] children = new Index[Math.max(4, parent.nchildren * 2)];
	    System.arraycopy(parent.children, 0, children, 0, parent.nchildren);
	    parent.children = children;
	}
	// Shifts the tail up one place to open slot j0, keeping the order sorted. The count is
	// incremented within the same expression.
	System.arraycopy(parent.children, j0, parent.children, j0 + 1, parent.nchildren++ - j0);
	if (i < 0) {
	    nchild.name = comp;
	} else {
	    // Missing intermediate directories are created on the way down.
	    nchild = new Index(comp).insert(name.substring(i + 1), nchild);
	}
	parent.children[j0] = nchild;
	nchild.parent = parent;
	return parent;     
    }

    /**
     * Delete a node.
     */
    public Index delete(String name) {
	for (;;) {
	    if (name.charAt(0) == '/') {
		name = name.substring(1);
	    } else {
		break;
	    }
	}
	// extract the next component
	int i = name.indexOf('/');
	String comp = (i < 0) ? name : name.substring(0, i);
	// scan the children
	int j0 = 0;
	int j1 = nchildren;
	while (j0 < j1) {
	    // get the tag
	    int j2 = (j0 + j1) / 2;
	    Index nchild = children[j2];
	    // compare it
	    int delta = nchild.name.compareTo(comp);
	    // generate the rest of the recursion
	    if (delta == 0) {
		// The copy has the same size, since deletion only removes children.
		Index parent = valid() ? new Index(this, nchildren) : this;
		if (i < 0) {
		    // remove this child from the parent
		    System.arraycopy(parent.children, j2 + 1, parent.children, j2, --parent.nchildren - j2);
		    // Clears the freed slot so the array no longer references the removed node.
		    parent.children[parent.nchildren] = null;
		} else {
		    // If an intermediate component is a leaf, the recursive call finds no children and
		    // returns that leaf unchanged.
		    nchild = nchild.delete(name.substring(i + 1));
		    parent.children[j2] = nchild;
		    nchild.parent = parent;
		}
		return parent;
	    }
	    if (delta < 0) {
		j0 = j2 + 1;
	    } else {
		j1 = j2;
	    }
	}
	// A name that is not found leaves the tree as it is.
	return this;
    }

    /**
     * Get the fully qualified path name for a node.
     */
    public String getPath() {
	StringBuffer sb = new StringBuffer();
	getPath(sb);
	return sb.toString();
    }

    /**
     * Append the fully qualified path name for a node to a StringBuffer.
     */
    void getPath(StringBuffer sb) {
	// The root contributes no name, so root→"a"→"b" gives "a/b" with no leading slash.
	if (parent != null) {
	    if (parent.parent != null) {
		parent.getPath(sb);
		sb.append('/');
	    }
	    sb.append(name);
	}
    }

    /**
     * Traverse the index and add elements to a Hashtable.
     * The leaves are placed in the Hashtable.
     */
    public void add(Hashtable hash) {
	if (nchildren < 0) {
	    // Only leaves are added, and each node is its own key, so equality comes from Checksum's
	    // equals and hashCode.
	    hash.put(this, this);
	} else {
	    int i = nchildren;
	    while (i-- > 0) {
		children[i].add(hash);
	    }
	}
    }

    /**
     * Traverse the index and return a Hashtable containing
     * nodes that appear more than once.
     */
    public Hashtable multiples() {
	Hashtable h1 = new Hashtable();
	Hashtable h2 = new Hashtable();
	multiples(h1, h2);
	return h2;
    }

    /**
     * Traverse the index and add entries to the multiples Hashtable
     * if an index element is present in the Hashtable of seen elements.
     */
    void multiples(Hashtable h1, Hashtable h2) {
	// The first sighting goes into h1 and later sightings go into h2. Directories are counted as
	// well as leaves.
	if (h1.get(this) == null) {
	    h1.put(this, this);
	} else {
	    h2.put(this, this);
	}
	int i = nchildren;
	while (i-- > 0) {
	    children[i].multiples(h1, h2);
	}
    }

    /**
     * Print this index.
     */
    public void print() {
	// Validates first so that directory checksums are computed before printing.
	validate();
	print(System.out, 0);
    }

    /**
     * Traverse the index and output the elements.
     */
    void print(PrintStream out, int indent) {
	for (int i = 0; i < indent; i++) {
	    out.print("    ");
	}
	if (name != null) {
	    out.print('"');
	    out.print(name);
	    out.print('"');
	    out.print(' ');
	}
	// Prints the low four bits of each checksum as a hex digit.
	out.print(HEX_CHARS[(int) (getChecksum1() & 0xf)]);
	out.print(HEX_CHARS[(int) (getChecksum2() & 0xf)]);
	out.print(File.separatorChar);
	out.println(super.toString());
	for (int i = 0; i < nchildren; i++) {
	    children[i].print(out, indent + 1);
	}
    }

    /** Node name */
    public String name;
    /** Number of children */
    public int nchildren;
    /** The children */
    public Index[] children;
    /** Leaf size */
    public int size;
    /** Parent Node */
    public Index parent;
    /** Zero length array used to denote excluded leaf */
    static final Index[] EXCLUDE = new Index[0];
    /** Hex characters for printing */
    public static final char[] HEX_CHARS = new char[] {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};
    /** Random primes */
    static final short[] primes = { 8803, 7159, 7121, 7127, 7129, 8093, 8389, 8647, 8819, 7699, 7829, 7723, 7687, 
        8123, 8291, 7237, 8677, 7213, 8537, 7573, 7789, 7307, 8563, 7349, 8243, 7907, 7951, 8287, 8179, 8741, 
        7411, 7499, 7433, 7151, 7457, 8599, 8429, 8443, 8753, 7489, 7933, 7297, 8353, 8329, 7529, 8431, 7901, 
        7243, 8837, 7559, 7517, 8147, 7577, 7877, 7589, 8597, 7193, 8011, 7351, 7459, 7643, 7477, 8513, 7247, 
        7681, 7649, 7369, 7207, 8221, 7211, 8171, 7867, 8377, 8543, 8527, 8317, 7321, 7793, 7741, 8521, 7759, 
        8101, 7103, 7823, 8311, 7607, 7883, 7757, 7541, 8681, 7487, 8783, 7451, 8237, 8447, 8039, 7963, 7109, 
        7537, 7187, 8293, 8009, 8629, 8363, 8663, 8849, 8087, 8689, 7481, 8059, 8839, 8737, 8609, 7549, 8467,
        7603, 8501, 7691, 7177, 8053, 8831, 8269, 8017, 8779, 8273, 7283, 7937, 8231, 8369, 8707, 8461, 8731,
        8297, 7873, 7523, 7841, 7309, 8233, 8713, 7927, 7817, 7507, 8419, 7703, 8887, 7673, 8219, 8627, 8573,
        7229, 7639, 8623, 8641, 8747, 7669, 7591, 8581, 8669, 8111, 8387, 8167, 8807, 7993, 7717, 8867, 8263,
        8539, 8191, 7219, 8161, 7561, 8423, 7393, 8693, 7583, 7417, 7621, 8719, 7333, 7949, 8069, 7753, 8209,
        8761, 7727, 7331, 8117, 7919, 7253, 8821, 7547, 7853, 8699, 7879, 8861, 8863, 8089, 8081};
}
