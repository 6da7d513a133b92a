/*
 * Builds a class and resource search path from the channel's "codebase" and "classpath" properties
 * and serves classes and resources from it. Each path entry becomes either a directory URL
 * resolved against the channel base or an opened zip/jar archive. load defers to the superclass
 * first and then walks the entries in property order, trying the URL before the archive at each
 * index; the resource methods use the same walk. close releases archives, windows and timers, then
 * drops its references and closes the superclass.
 */
package marimba.castanet.tools;

import java.awt.Window;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.StringTokenizer;
import java.util.Vector;

import marimba.castanet.client.CastanetChannel;
import marimba.castanet.client.CastanetConstants;
import marimba.castanet.client.CastanetFile;
import marimba.castanet.client.CastanetObject;
import marimba.persist.URLClassLoader;
import marimba.util.Timer;

/**
 * This ClassLoader uses the Persist URLClassLoader but parses the
 * classpath and codebase attributes to figure out
 * where the class files live.
 */
final class ApplicationClassLoader extends URLClassLoader implements CastanetConstants {

    /*
     * Codebase and classpath
     */
    int pathlen;
    /**
     * Parallel arrays of length pathlen: entry i fills either urls[i] or zips[i] together with
     * zipPaths[i], and all stay null when that entry could not be resolved.
     */
    URL[] urls;
    ZipFile[] zips;
    String[] zipPaths;
    boolean warned;

    /*
     * Internal data
     */
    CastanetChannel channel;
    Vector windows = new Vector();
    String readPath;
    String writePath;
    ApplicationThreadGroup group;

    /**
     * ClassLoader instantiated by channel.
     */
    ApplicationClassLoader(CastanetChannel channel) {
        super (null, channel.getBase(), channel.getChannelDirectory().getPath());
        super.parentFirst = false;
        this.channel = channel;
        // Both paths end with a separator so callers can append file names directly.
        this.readPath = (((CastanetObject)channel.getTransmitter()).getDirectory().getPath())+File.separator;
        this.writePath = (channel.getDataDirectory().getPath())+File.separator;
        this.group = new ApplicationThreadGroup(this, channel.getName()+"-Group");
        // Caps threads in the channel's group at priority 8 (NORM_PRIORITY 5 plus 3).
        this.group.setMaxPriority(Thread.NORM_PRIORITY+3);
        /*
         * Compute the codebase and classpath from
         * the "codebase" and "classpath" properties
         */
        Vector v = new Vector();
        String codebase = channel.getChannelProperty("codebase");
        // The codebase is added before any classpath entries, so it is searched first; a value
        // containing ':' is dropped.
        if (codebase != null && codebase.indexOf(':') < 0)
            v.addElement(codebase);
        String cp = channel.getChannelProperty("classpath");
        if (cp != null) {
            // Splits on ':', so "classes:lib/a.jar" yields the two entries "classes" and
            // "lib/a.jar".
            StringTokenizer s = new StringTokenizer(cp, ":");
            while (s.hasMoreElements()) {
                String path = s.nextToken();
                if (path.indexOf(':') < 0)
                    v.addElement(path);
            }
        }
        // With no entries the arrays stay null and pathlen is 0; every lookup method tests pathlen
        // first, so it never indexes the null arrays.
        if ((this.pathlen = v.size()) > 0) {
            this.urls = new URL[pathlen];
            this.zips = new ZipFile[pathlen];
            this.zipPaths = new String[pathlen];
            for (int i = 0; i < pathlen; i++) {
                String path = ((String)v.elementAt(i)).trim();

                // Codebase
                if (path.equals(".")) {
                    // "." means the channel base itself.
                    this.urls[i] = channel.getBase();
                } else if (path.endsWith(".zip") || path.endsWith(".jar")) {
                    CastanetFile file = channel.getFile(path);
                    if (file == null) {
                        // Reports the missing archive and leaves both slots null, so the entry is
                        // skipped during lookups.
                        channel.notifyException(602, 860, file);
                    } else if (file instanceof File) {
                        try {
                            zips[i] = new ZipFile((File)file);
                            zipPaths[i] = path;
                        } catch (IOException e) {
                            channel.notifyException(604, 861, file);
                        }
                    } else {
                        channel.notifyException(607, 861, file);
                    }
                } else {
                    try {
                        // The trailing slash makes relative resolution treat the path as a
                        // directory: with "classes/" a later "a/B.class" resolves beneath it,
                        // whereas "classes" would have its last segment replaced.
                        if (!path.endsWith("/")) path = path+"/";
                        this.urls[i] = new URL(super.url, path);
                    } catch (MalformedURLException e) {
                        channel.notifyException(602, 860, path);
                    }
                }
            }
        }
    }

    /*************************************************************************
     * Resource and class resolution
     ****************************************/

    /**
     * load a class.
     */
    protected Class load(String className) throws IOException, ClassNotFoundException {
        // A null result means the superclass did not find the class, so the channel path is
        // searched next.
        Class c = super.load(className);

        // Maybe we found it
        if (c != null) return c;

        if (pathlen == 0) return null;

        // Get the name of the entry within channel area
        String zipName = className.replace('.', '/')+".class";
        for (int i = 0; i <pathlen; i++) {
            // Try to load from channel first
            if (urls[i] != null) {
                // A malformed URL or a missing file moves on to this index's archive and then to
                // later entries; any other IOException propagates out of load.
                try {
                    URL resURL = new URL(urls[i], zipName);
                    URLConnection resCon = resURL.openConnection();
                    InputStream is = resCon.getInputStream();
                    try {
                        // Passes the connection's content length unchanged, which is -1 when the
                        // length is unknown.
                        c = super.load(is, resCon.getContentLength());
                        return c;
                    } finally {
                        if (is!=null)
                            is.close();
                    }
                } catch (MalformedURLException e) {
                    // This is ok
                } catch (FileNotFoundException e) {
                    // This is ok
                }
            }

            // Then try zip archive
            if (zips[i] != null) {
                // A negative size is treated as the entry being absent, so the search continues
                // with the next index.
                int size = (int) zips[i].getSize(zipName);
                if (size >= 0) {
                    try {
                        InputStream is = zips[i].getInputStream(zipName);
                        try {
                            c = super.load(is, size);
                            return c;
                        } finally {
                            is.close();
                        }
                    } catch (IOException e) {
                        // A read failure on a present archive entry ends the whole search with
                        // null instead of trying later entries.
                        return null;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Close all references to the channel, kill the window list, kill
     * timers.
     */
    public void close() {
        // The finally block drops the references and closes the superclass even when ThreadDeath
        // escapes from a window.
        try {
            for (int i = 0; i <pathlen; i++) {
                if (zips[i] != null) {
                    try {
                        zips[i].close();
                    } catch (IOException e) {}
                }
            }
            // Disposes windows from last to first.
            for (int i = windows.size(); i-- > 0; ) {
                Window w = (Window)windows.elementAt(i);
                try {
                    w.hide();
                    w.dispose();
                } catch (ThreadDeath ex1) {
                    // ThreadDeath is rethrown so a thread stop is not swallowed; any other failure
                    // is ignored so that one bad window does not keep the rest open.
                    throw ex1;
                } catch (Throwable ex2) {}
            }
            Timer.flush(this);
        } finally {
            this.zips          = null;
            this.channel       = null;
            this.windows       = null;
            this.group         = null;
            super.close();
        }
    }


    /*************************************************************************
     * Public query methods for resources
     ****************************************/


    /**
     * Load a resource from the specified jar
     */

    public InputStream getResourceInArchive(String classPath, String resourceName) throws IOException {
        // Unlike the other lookups, this one signals "not found" by throwing an IOException
        // instead of returning null.
        if (pathlen == 0 || classPath == null)
            throw new IOException(resourceName+" not found in "+classPath);
        for (int i = 0; i < pathlen; i++) {
            // The archive is chosen by exact comparison with the trimmed path as written in the
            // classpath property, for example "lib/a.jar".
            if (zipPaths[i] != null && classPath.equals(zipPaths[i])) {
                if (zips[i] == null || (int)zips[i].getSize(resourceName) < 0)
                    throw new IOException(resourceName+" not found in "+classPath);
                return zips[i].getInputStream(resourceName);
            }
        }
        throw new IOException(resourceName+" not found in "+classPath);
    }

    /**
     * Load a resource from the channel.
     */
    public InputStream getResourceAsStream(String name) {
        if (pathlen == 0) return null;
        // Returns the first stream found in search order; every exception from the URL side is
        // swallowed so the lookup continues.
        for (int i = 0; i
                 < pathlen; i++) {
            if (urls[i] != null) {
                try {
                    URL resURL = new URL(urls[i], name);
                    URLConnection resCon = resURL.openConnection();
                    return resCon.getInputStream();
                } catch (MalformedURLException e) {
                    // This is ok
                } catch (FileNotFoundException e) {
                    // This is ok
                } catch (IOException e) {
                    // odd case
                }
            }

            if (zips[i] != null) {
                int size = (int) zips[i].getSize(name);
                if (size >= 0) {
                    try {
                        return zips[i].getInputStream(name);
                    } catch (IOException e) {
                        return null;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Load a resource from the channel.
     */
    public URL getResource(String name) {
        if (pathlen == 0) return null;
        for (int i = 0; i < pathlen; i++) {
            if (urls[i] != null) {
                try {
                    URL url = new URL(urls[i], name);
                    URLConnection resCon = url.openConnection();
                    // The URL is returned as soon as openConnection succeeds, without reading from
                    // it.
                    return url;
                } catch (MalformedURLException e) {
                    // This is ok
                } catch (FileNotFoundException e) {
                    // This is ok
                } catch (IOException e) {
                    // odd case
                }
            }

            if (zips[i] != null) {
                int size = (int)zips[i].getSize(name);
                if (size >= 0) {
                    try {
                        URL base = channel.getBase();
                        // Archive hits are encoded as a URL whose file part is "/" + archive path
                        // + "," + entry, for example "/lib/a.jar,img/x.gif"; if no handler exists
                        // for this protocol, the URL constructor throws MalformedURLException and
                        // null is returned.
                        return new URL("castanetChannelResource", base.getHost(), "/"+zipPaths[i]+","+name);
                    } catch (MalformedURLException e) {
                        return null;
                    }
                }
            }
        }
        return null;
    }

}
