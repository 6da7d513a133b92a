package marimba.castanet.client;

import java.io.File;

import marimba.castanet.util.Props;
import marimba.util.Sortable;

/**
 * The base class representing an object in the Castanet
 * namespace.  All namespace objects have an {@link #getEnvironment environment} 
 * and a {@link #getWorkspace workspace} associated with them.  Additionally, 
 * they have a name, a set of properties and an owner.
 * <P>
 * The Castanet class implements methods for dealing with the properties 
 * (which are kept in a {@link Props}), and to manage 
 * observers of any notifications that the object fires.
 **/

public abstract
class CastanetObject
  implements CastanetConstants, InternalConstants, Sortable
{
    CastanetWorkspace ws;
    File dir;
    Object owner;
    int nobservers;
    CastanetObserver[] observers;
    String name;
    Props props;
    /**
     * Index of the next observer nextObserver hands out; removeObserver keeps it in step.
     */
    int current;

    CastanetObject() {
    }

    /**
     * Returns the workspace of the given object, or the object itself 
     * if the object is the workspace.
     * @return the workspace
     **/

    public CastanetWorkspace getWorkspace() {
	return ws;
    }

    /**
     * Returns the environment of the given object.
     * @return the environment
     **/

    public CastanetEnvironment getEnvironment() {
	return ws.env;
    }

    /**
     * Returns the directory where all the information for the object
     * is stored.
     * @return the directory
     **/

    public File getDirectory() {
	return dir;
    }

    /**
     * Returns the owner of the object.
     * @return the owner
     * @see #setOwner
     **/
    
    public Object getOwner() {
	return owner;
    }

    /**
     * Sets the owner of an object.
     * @param object the owner object
     * @return true if the owner of the object was set; false otherwise
     * @see #getOwner
     **/
    
    public synchronized boolean setOwner(Object object) {
	// An owner can be set when there is none, cleared with null, or set again to the same object.
	// Going straight from one non-null owner to another fails with 605/840 and leaves the owner
	// unchanged.
	if ( owner != object ) {
	    if ( owner != null && object != null ) {
		notifyException(605, 840);
		return false;
	    }
	    owner = object;
	}
	return true;
    }

    /**
     * Returns the name of this object.
     * @return the name
     **/

    public String getName() {
	return name;
    }

    /**
     * Returns the property of this object.
     * @param key the key of the property
     * @return the property value
     * @see #setProperty
     **/

    public String getProperty(String key) {
	return ((props != null) ? props.getProperty(key) : null);
    }

    /**
     * Returns the property of this object or a default value if the
     * property is not set.
     * @param key the key of the property
     * @param def the default value
     * @return the property or the default
     * @see #setProperty
     **/

    public String getProperty(String key, String def) {
	return ((props != null) ? props.getProperty(key, def) : def);
    }

    /**
     * Returns the property as a long or a default value if the property
     * is not set.
     * @param key the key of the property
     * @param def the default value
     * @return a long or the default
     * @see #getProperty
     **/

    public long getLong(String key, long def) {
	return ((props != null) ? props.getLong(key, def) : def);
    }

    /**
     * Returns the property as a int or a default value if the property
     * is not set.
     * @param key the key of the property
     * @param def the default value
     * @return an integer or the default
     * @see #getProperty
     **/

    public int getInteger(String key, int def) {
	return ((props != null) ? props.getInteger(key, def) : def);
    }

    /**
     * Sets the value of the property for this object and saves it.
     * @param key the key of the property
     * @param value the value of the property
     * @see #getProperty
     **/

    public void setProperty(String key, String value) {
	// Silently ignored while props is null. Otherwise every call saves the whole property file.
	if ( props != null ) {
	    props.setProperty(key, value);
	    ws.save(props);
	}
    }

    /**
     * Adds the specified observer to the list of observers for this
     * object.
     * @param observer the observer to be added to the list
     * @see #notifyException
     **/

    public synchronized void addObserver(CastanetObserver observer) {
	// Null and an observer already present are ignored. The array starts at one slot and doubles
	// when full: 1, 2, 4, 8.
	if ( observer == null ) {
	    return;
	}
	for ( int i = 0; i < nobservers; i++ ) {
	    if ( observers[i] == observer ) {
		return;
	    }
	}
	if ( observers == null ) {
	    observers = new CastanetObserver[1];
	} else if ( observers.length == nobservers ) {
	    CastanetObserver[] newobservers = new CastanetObserver[nobservers*2];
	    System.arraycopy(observers, 0, newobservers, 0, nobservers);
	    observers = newobservers;
	}
	observers[nobservers++] = observer;
    }

    /**
     * Removes the given observer from the list of Observers of
     * this Observable object.
     * @param observer the observer to be deleted from the list
     * @see #addObserver
     **/

    public synchronized void removeObserver(CastanetObserver observer) {
	for ( int i = 0; i < nobservers; i++ ) {
	    if ( observers[i] == observer ) {
		// If the removed entry was already handed out, current moves back so that the next
		// observer is not skipped. With current 3, removing index 1 shifts index 3 to 2, and
		// current becomes 2.
		if ( i < current ) {
		    current--;
		}
		// The count is taken after decrementing. With 5 observers, removing index 1 copies 3
		// entries down and nulls slot 4.
		System.arraycopy(observers, i+1, observers, i, --nobservers-i);
		observers[nobservers] = null;
		return;
	    }
	}
    }

    /**
     * Each call is synchronized but the walk is not, and there is one cursor per object, so two
     * overlapping walks disturb each other.
     */
    synchronized CastanetObserver firstObserver() {
	current = 0;
	return nextObserver();
    }

    synchronized CastanetObserver nextObserver() {
	return (( current < nobservers ) ? observers[current++] : null);
    }

    synchronized void clearObservers() {
	nobservers = 0;
	observers = null;
    }

    /**
     * Notifies observers that an exception has occured.
     * @param code the exception code
     **/
    
    public void notifyException(int code) {
	notifyException(code, -1, null);
    }

    /**
     * Notifies observers that an exception has occured.
     * @param code the exception code
     * @param subcode the subcode
     **/
    
    public void notifyException(int code, int subcode) {
	notifyException(code, subcode, null);
    }

    /**
     * Notifies observers that an exception has occured.
     * @param code the exception code
     * @param subcode the subcode
     * @param info the extra information
     **/

    public void notifyException(int code, int subcode, Object info) {
	notifyException(new CastanetException(code, subcode, info));
    }

    /**
     * Notifies observers that an exception has occured.
     * @param exception the CastanetException
     **/
    
    public void notifyException(CastanetException exception) {
	// Notify the observers added to this specific object
	notify(106, exception);
	// Notify all the observers added to the workspace
	if ( ws != this ) {
	    ws.notify(106, exception);
	}
    }

    /**
     * Notifies an observer that a change has occurred in the
     * state of the internal data structures.
     * @param code the notifier code
     **/

    public void notify(int code) {
	notify(code, null);
    }

    /**
     * Notifies an observer that a change has occurred in the
     * state of the internal data structures.
     * @param code the notifier code
     * @param info the extra information for the notifier
     **/

    public synchronized void notify(int code, Object info) {
	// Delivery goes through the workspace notifier with this object as the source.
	ws.notifier.notify(this, code, info);
    }

    // Sortable interface

    /**
     * Overrides the <CODE>compare</CODE> method of Sortable
     * interface.  Compares its object with the specified
     * <CODE>Sortable</CODE> object context for order.  Returns
     * a negative integer, zero,or a positive integer as this
     * Sortable object is less than, equal to, or greater
     * than the specified Sortable object.
     * @param object the Sortable object to be compared
     * @param context the context
     **/

    public int compareTo(Sortable object, Object context) {
	if ( object instanceof CastanetObject ) {
	    // CastanetObjects sort by name, case-sensitive. Both names must be non-null.
	    return name.compareTo(((CastanetObject)object).name);
	} else {
	    return this.hashCode() - object.hashCode();
	}
    }

    /**
     * A String representation of the name-value pairs
     * that represents this object as a StringBuffer.
     * @param s the StringBuffer where the string is copied into
     * @see #toString
     **/

    public void paramString(StringBuffer s) {
	s.append("name="); s.append(name);
    }

    /**
     * A String representation of this object.
     * @return a string
     **/

    public String toString() {
        // Produces ClassName[name=...]; subclasses add fields through paramString.
        StringBuffer sb = new StringBuffer();
	sb.append(getClass().getName());
	sb.append('[');
	paramString(sb);
	sb.append(']');
	return sb.toString();
    }

}
