package marimba.persist;

import java.io.IOException;
import java.util.Vector;

import marimba.io.FastInputStream;
import marimba.io.SyntaxError;

/**
 * Reads a persistent state: a text of objects, one item a line (see the README).
 * Each object is made by its class name through the class loader and handed its
 * properties; nested objects are made first. An object that can't be made is
 * skipped and error is set.
 */
public class BinaryPersistentState {
    /** Set when the load skipped objects that could not be made. */
    public boolean error;
    URLClassLoader loader = ClassLoaderThreadGroup.getCurrentURLClassLoader();
    // make every object as a PropertyList of its properties
    boolean persistent;
    FastInputStream in;
    int line;

    public URLClassLoader getClassLoader() {
        return loader;
    }
    public void setClassLoader(URLClassLoader loader) {
        this.loader = loader;
    }

    /** Reads one object and all it holds. */
    public Object loadObject(FastInputStream in) throws IOException {
        this.in = in;
        line = 0;
        Object obj = readObject(expect());
        if (next() != null) {
            throw syntax("text after the object");
        }
        if (obj == null) {
            throw new IOException("object could not be made");
        }
        return obj;
    }

    /** Reads a state as tables: each object becomes a PropertyList of its properties. */
    public Object loadPersistentObject(FastInputStream in) throws IOException {
        persistent = true;
        return loadObject(in);
    }

    /** Reads an object from its first line "class {" up to its "}". */
    Object readObject(String s) throws IOException {
        String name = s.substring(0, s.length() - 1).trim();
        if (!s.endsWith("{") || name.length() == 0 || name.indexOf(' ') >= 0) {
            throw syntax("class {  expected");
        }
        PropertyList props = new PropertyList();
        while (!(s = expect()).equals("}")) {
            int i = s.indexOf('=');
            if (i <= 0) {
                throw syntax("key = value  expected");
            }
            String value = s.substring(i + 1).trim();
            Object v;
            if (value.equals("[")) {
                v = readArray();
            } else if (value.endsWith("{") && !value.endsWith("\\{")) {
                v = readObject(value);
            } else {
                v = scalar(value);
            }
            if (v != null) {
                props.put(s.substring(0, i).trim(), v);
            }
        }
        return make(name, props);
    }

    /** Reads objects up to a "]" line. */
    PersistentObject[] readArray() throws IOException {
        Vector v = new Vector();
        String s;
        while (!(s = expect()).equals("]")) {
            Object obj = readObject(s);
            if (obj != null) {
                v.addElement(obj);
            }
        }
        PersistentObject[] a = new PersistentObject[v.size()];
        v.copyInto(a);
        return a;
    }

    /** A value ending in L after digits is a Long; otherwise a string, with \n, \t and \x escapes. */
    static Object scalar(String s) {
        int n = s.length();
        if (n > 1 && s.charAt(n - 1) == 'L') {
            try {
                return new Long(Long.parseLong(s.substring(0, n - 1)));
            } catch (NumberFormatException e) {
            }
        }
        StringBuffer buf = new StringBuffer();
        for (int i = 0 ; i < n ; i++) {
            char c = s.charAt(i);
            if (c == '\\' && i + 1 < n) {
                c = s.charAt(++i);
                c = (c == 'n') ? '\n' : (c == 't') ? '\t' : c;
            }
            buf.append(c);
        }
        return buf.toString();
    }

    /** Makes the object and hands it its properties, or null when that fails. */
    Object make(String name, PropertyList props) {
        try {
            PersistentObject obj;
            if (persistent) {
                obj = new PropertyList();
            } else {
                Class c = (loader != null) ? loader.loadPersistentClass(name) : Class.forName(name);
                obj = (PersistentObject)c.newInstance();
            }
            obj.setProperties(props);
            return obj;
        } catch (ThreadDeath e) {
            throw e;
        } catch (Throwable t) {
            System.out.println("line " + line + ": can't load " + name + ": " + t);
            error = true;
            return null;
        }
    }

    /** The next line that is not blank or a # comment, trimmed, or null at the end. */
    String next() throws IOException {
        String s;
        while ((s = in.readLine()) != null) {
            line++;
            s = s.trim();
            if (s.length() > 0 && !s.startsWith("#")) {
                return s;
            }
        }
        return null;
    }
    String expect() throws IOException {
        String s = next();
        if (s == null) {
            throw syntax("unexpected end");
        }
        return s;
    }
    SyntaxError syntax(String msg) {
        return new SyntaxError("line " + line + ": " + msg);
    }
}
