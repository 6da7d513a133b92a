package marimba.persist;

import java.awt.Color;
import java.awt.Font;
import java.util.Hashtable;

/**
 * The properties of one persistent object, by name. A get returns the default when the key is
 * missing, a set leaves the key out when the value equals the default. Values read from a state
 * are strings, turned into the kind the get asks for, or objects and object arrays.
 */
public class PropertyList extends Hashtable implements PersistentObject {

    public boolean getBoolean(String key, boolean def) {
        Object v = get(key);
        if (v instanceof String) {
            return Boolean.valueOf((String)v).booleanValue();
        }
        return (v == null) ? def : ((Boolean)v).booleanValue();
    }
    public void setBoolean(String key, boolean value, boolean def) {
        set(key, (value == def) ? null : new Boolean(value));
    }

    public int getInteger(String key, int def) {
        Object v = get(key);
        if (v instanceof String) {
            return Integer.parseInt((String)v);
        }
        return (v == null) ? def : ((Number)v).intValue();
    }
    public void setInteger(String key, int value, int def) {
        set(key, (value == def) ? null : new Integer(value));
    }

    public String getString(String key, String def) {
        Object v = get(key);
        return (v == null) ? def : (String)v;
    }
    public void setString(String key, String value, String def) {
        set(key, same(value, def) ? null : value);
    }

    /** A URL is kept as its string; it is resolved where it is used. */
    public String getURL(String key, String def) {
        return getString(key, def);
    }
    public void setURL(String key, String value, String def) {
        setString(key, value, def);
    }

    /** A colour is written as #rrggbb. */
    public Color getColor(String key, Color def) {
        Object v = get(key);
        if (v instanceof String) {
            return Color.decode((String)v);
        }
        return (v == null) ? def : (Color)v;
    }
    public void setColor(String key, Color value, Color def) {
        set(key, same(value, def) ? null : value);
    }

    /** A font is written as name-style-size, e.g. Dialog-bold-12. */
    public Font getFont(String key, Font def) {
        Object v = get(key);
        if (v instanceof String) {
            return Font.decode((String)v);
        }
        return (v == null) ? def : (Font)v;
    }
    public void setFont(String key, Font value, Font def) {
        set(key, same(value, def) ? null : value);
    }

    /** An option is stored by its name in the table; an unknown name gives the default. */
    public int getOption(String key, Options options, int def) {
        String name = getString(key, null);
        return (name == null) ? def : options.get(name, def);
    }
    public void setOption(String key, Options options, int value, int def) {
        set(key, (value == def) ? null : options.get(value));
    }

    public Object getObject(String key, Object def) {
        Object v = get(key);
        return (v == null) ? def : v;
    }
    public void setObject(String key, Object value, Object def) {
        set(key, same(value, def) ? null : value);
    }

    /** The array holds exactly the elements stored. */
    public Object[] getObjectArray(String key, Object[] def) {
        Object v = get(key);
        return (v == null) ? def : (Object[])v;
    }
    public void setObjectArray(String key, int count, Object[] value) {
        Object[] a = new Object[count];
        System.arraycopy(value, 0, a, 0, count);
        put(key, a);
    }

    /** A byte array is written as hex digits, two for each byte. */
    public byte[] getByteArray(String key, byte[] def) {
        Object v = get(key);
        if (v instanceof String) {
            String s = (String)v;
            byte[] b = new byte[s.length() / 2];
            for (int i = 0 ; i < b.length ; i++) {
                b[i] = (byte)Integer.parseInt(s.substring(2*i, 2*i + 2), 16);
            }
            return b;
        }
        return (v == null) ? def : (byte[])v;
    }
    public void setByteArray(String key, byte[] value, byte[] def) {
        set(key, same(value, def) ? null : value);
    }

    /** A list made as a persistent object takes the properties read for it. */
    public void setProperties(PropertyList props) {
        putAll(props);
    }

    void set(String key, Object value) {
        if (value == null) {
            remove(key);
        } else {
            put(key, value);
        }
    }
    static boolean same(Object a, Object b) {
        return (a == null) ? (b == null) : a.equals(b);
    }
}
