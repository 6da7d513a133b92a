/*
 * Loads classes from the directory of a URL, chaining each loader to an optional parent of the
 * same type. A request goes to loadClass, which checks the per-loader cache and sends "java."
 * names to the system loader. A loader whose directory equals its parent's hands the whole request
 * to the parent; otherwise findClassInternal tries the parent and system first, then fetches
 * "<name>.class" bytes over the URL and defines them. Class bodies passed in as byte arrays are
 * kept in a second cache, the flush methods empty the caches, close disables the loader, and
 * resource lookups walk up to the topmost loader.
 */
package marimba.persist;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class URLClassLoader extends ClassLoader implements PersistentStateClassLoader {
    /**
     * Classes defined or found by this loader, keyed by fully qualified name; set to null by
     * close, after which every loadClass call throws.
     */
    private Hashtable classes = new Hashtable();
    /**
     * Created lazily by loadScriptClass and dropped by flushScripts, keyed by the byte array's
     * hash code.
     */
    private Hashtable scriptClasses;
    protected URLClassLoader parent;
    protected URL url;
    /**
     * When true, findClassInternal asks the parent and system loaders before reading this loader's
     * own URL.
     */
    protected boolean parentFirst = true;
    private String rootPath;

    /** Construct a new class loader for the directory of the given URL,
        with an optional parent loader. */
    public URLClassLoader(URLClassLoader parent, URL url) {
        this(parent, url, null);
    }

    /** Construct a new class loader for the directory of the given URL,
        with an optional parent loader.
        Also record the original 'root' path name. */
    public URLClassLoader(URLClassLoader parent, URL url, String rootPath) {
        String s = url.toExternalForm();
        int last = s.lastIndexOf('/');
        if (last >= 0 && last < s.length()) s = s.substring(0, last+1);
        this.parent = parent;
        this.rootPath = rootPath;
        try {
            this.url = new URL(s);
        } catch (MalformedURLException ex) {
            ex.printStackTrace();
        }
    }
    public URL getUrl() {
        return url;
    }
    public String getRootPath() {
        return rootPath;
    }
    public URLClassLoader getParentLoader() {
        return parent;
    }
    protected void report(String s) {
        System.out.println("  ["+s+"]");
    }
    protected Class load(String name) throws IOException, ClassNotFoundException {
        try {
            // The dotted name is resolved relative to the directory URL, so "a.b.C" becomes
            // "<dir>/a/b/C.class".
            URL url = new URL(this.url, name.replace('.', '/') + ".class");
            URLConnection conn = url.openConnection();
            InputStream in = conn.getInputStream();
            try {
                return load(in, conn.getContentLength());
            } finally {
                if (in != null) {
                    in.close();
                }
            }
        } catch (MalformedURLException ex) {
            ex.printStackTrace();
            return null;
        } catch (FileNotFoundException ex) {
            // A missing class file yields null rather than an error, which lets findClassInternal
            // fall back to the parent or system loader.
            return null;
        }
    }
    protected Class load(InputStream in, int length) throws IOException {
        // The buffer starts at the reported content length, or at 4096 when the length is unknown
        // (-1) or zero.
        byte[] buf = new byte[length > 0 ? length : 4096];
        int read;
        int total = 0;
        while ((read = in.read(buf, total, buf.length - total)) >= 0) {
            // A full buffer ends the read when a length was reported; otherwise it doubles, e.g.
            // 4096 bytes read with length -1 grows the buffer to 8192 and reading continues at
            // offset 4096.
            if ((total += read) == buf.length) {
                // stop at a known length, otherwise grow the buffer
                if (length >= 0) {
                    break;
                }
                byte[] tmp = new byte[total*2];
                System.arraycopy(buf, 0, tmp, 0, total);
                buf = tmp;
            }
        }
        return defineClass(buf, 0, total);
    }
    public Class loadClass(String name) throws ClassNotFoundException {
        return loadClass(name, true);
    }
    /**
     * Delegates fully to the parent when both loaders share the same directory URL, so the two
     * share one set of class definitions; url is null when the constructor could not parse the
     * directory string.
     */
    protected Class loadClass(String name, boolean doResolve) throws ClassNotFoundException {
        Hashtable table = classes;
        if (table == null) {
            throw new ClassNotFoundException(name);
        }
        Class cl = (Class)table.get(name);
        if (cl == null) {
            if (name.startsWith("java.")) {
                return findSysClass(name);
            } else if (parent == null || url == null || !url.equals((parent).url)) {
                cl = findClassInternal(name);
            } else {
                cl = parent.loadClass(name, false);
            }
        }
        if (cl == null) {
            throw new ClassNotFoundException(name);
        }
        if (doResolve) {
            resolveClass(cl);
        }
        return cl;
    }
    /**
     * Synchronized and rechecks the cache, so two threads asking for the same name define it only
     * once. Failures are reported and give null, which loadClass turns into
     * ClassNotFoundException.
     */
    private synchronized Class findClassInternal(String name) {
        Class cl = (Class)classes.get(name);
        if (cl != null) {
            return cl;
        }
        try {
            if (parentFirst) {
                try {
                    if (parent != null) {
                        cl = parent.loadClass(name, false);
                    }
                    if (cl == null) {
                        cl = findSysClass(name);
                    }
                } catch (ClassNotFoundException ex) {
                }
            }
            if (cl == null) {
                cl = load(name);
                if (cl != null) {
                    SecurityManager security = System.getSecurityManager();
                    if (security != null) {
                        int k = name.lastIndexOf('.');
                        if (k >= 0) {
                            security.checkPackageDefinition(name.substring(0, k));
                                // make sure we have permission to define this package.
                        }
                    }
                } else if (parent != null) {
                    cl = parent.loadClass(name, false);
                } else {
                    cl = findSysClass(name);
                    if (cl == null) {
                        cl = null;
                        throw new ClassNotFoundException(name);
                    }
                }
            }
            // Rejects bytes whose class name differs from the requested name, such as a file
            // stored under the wrong path, and caches only a matching class.
            if (name.equals(cl.getName())) {
                classes.put(name, cl);
            } else {
                Class found = cl;
                cl = null;
                throw new ClassFormatError(name + " != " + found.getName());
            }
        } catch (ClassNotFoundException ex) {
            report("Class "+ex.getMessage()+" not found while loading: "+name);
        } catch (ClassFormatError ex) {
            report("Class format exception while loading: "+name);
        } catch (Exception ex) {
            ex.printStackTrace();
            report(ex + " exception while loading: "+name);
        } catch (ThreadDeath ex) {
            report(ex + " killed while loading: "+name);
            // ThreadDeath is rethrown so the thread can still stop; every other throwable is only
            // reported.
            throw ex;
        } catch (Throwable th) {
            report(th + " error while loading: "+name);
        }
        return cl;
    }
    Class findSysClass(String name) throws ClassNotFoundException {
        SecurityManager security = System.getSecurityManager();
        if (security != null) {
            int k = name.lastIndexOf('.');
            if (k >= 0) {
                security.checkPackageAccess(name.substring(0, k));
                    // make sure we have permission to access this package.
            }
        }
        return findSystemClass(name);
    }
    public Class loadPersistentClass(String name) throws ClassNotFoundException {
        return loadClass(name);
    }
    public Class loadScriptClass(String name, byte[] buf) {
        synchronized (this) {
            if (scriptClasses == null) {
                scriptClasses = new Hashtable();
            }
        }
        // Arrays inherit identity hashing, so only the same array instance finds its cached class
        // again; a new array holding the same bytes defines another class.
        Integer key = new Integer(buf.hashCode());
        Class cl = (Class)scriptClasses.get(key);
        if (cl == null) {
            cl = defineClass(buf, 0, buf.length);
            resolveClass(cl);
            scriptClasses.put(key, cl);
        }
        return cl;
    }
    public synchronized void flushScripts() {
        scriptClasses = null;
    }
    protected synchronized void flush() {
        flushScripts();
        classes.clear();
    }
    /**
     * Removes matching names from this loader and then from each ancestor in turn.
     */
    public void flush(String prefix) {
        flushPrefix(prefix);
        if (parent != null) parent.flush(prefix);
    }
    synchronized void flushPrefix(String prefix) {
        // Matching names are collected first and removed afterwards, so the table is not changed
        // while its keys are being enumerated.
        Vector vec = new Vector();
        Enumeration en = classes.keys();
        while (en.hasMoreElements()) {
            String name = (String)en.nextElement();
            if (name.startsWith(prefix)) {
                vec.addElement(name);
            }
        }
        en = vec.elements();
        while (en.hasMoreElements()) {
            classes.remove(en.nextElement());
        }
    }
    public synchronized void close() {
        // With the table gone, loadClass throws ClassNotFoundException for every name.
        classes = null;
        parent = null;
        url = null;
        rootPath = "bogus";
    }
    public String toString() {
        // Includes the parent's toString, so the output lists the whole chain of loaders.
        return getClass().getName() + "[" +
            "url=" + url + "," +
            "parent=" + parent + "," +
            "rootPath=" + rootPath +
            "]";
    }

    /**
     * Reads a resource from an archive by delegating to the topmost parent loader.
     */
    public InputStream getResourceInArchive(String classPath, String resourceName) throws IOException {
        // Walks up to the loader that has no parent and asks it; that loader, in this class,
        // answers null.
        if (parent == null) {
            return null;
        } else {
            URLClassLoader top = parent;
            while (top.getParentLoader() != null) {
                top = top.getParentLoader();
            }
            return top.getResourceInArchive(classPath, resourceName);
        }
    }
    
    /**
     * Resources come only from the topmost loader reached through the parent chain; a loader with
     * no parent returns null.
     */
    public InputStream getResourceAsStream(String uri) {
        if (parent == null) {
            return null;
        } else {
            URLClassLoader top = parent;
            while (top.getParentLoader() != null) {
                top = top.getParentLoader();
            }
            return top.getResourceAsStream(uri);
        }
    }
    
    /**
     * Same upward walk as getResourceAsStream, returning the topmost loader's URL for the
     * resource.
     */
    public URL getResource(String uri) {
        if (parent == null) {
            return null;
        } else {
            URLClassLoader top = parent;
            while (top.getParentLoader() != null) {
                top = top.getParentLoader();
            }
            return top.getResource(uri);
        }
    }
    
}
