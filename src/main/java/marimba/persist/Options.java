package marimba.persist;

import java.util.Hashtable;

/**
 * A table of named int values; a property list stores such a value by its name.
 */
public class Options implements Cloneable {
    Hashtable values = new Hashtable();
    Hashtable names = new Hashtable();

    public void add(String name, int value) {
        values.put(name, new Integer(value));
        names.put(new Integer(value), name);
    }
    /** The name of a value, or null. */
    public String get(int value) {
        return (String)names.get(new Integer(value));
    }
    /** The value of a name, or def when the name is not in the table. */
    int get(String name, int def) {
        Integer v = (Integer)values.get(name);
        return (v == null) ? def : v.intValue();
    }
    public Object clone() {
        try {
            Options o = (Options)super.clone();
            o.values = (Hashtable)values.clone();
            o.names = (Hashtable)names.clone();
            return o;
        } catch (CloneNotSupportedException e) {
            throw new InternalError();
        }
    }
}
