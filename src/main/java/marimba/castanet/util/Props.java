/*
 * Keeps key=value settings read from and written to one file, and tracks whether they have
 * changed. Every put and remove, including those made through setProperty, sets a dirty flag; a
 * successful load or save clears it, and touched reports it. As a Runnable it can be handed to any
 * thread, whose run simply saves. Lookups fall back to the defaults given to the constructor, and
 * the typed getters turn missing or malformed values into the caller's default.
 */
package marimba.castanet.util;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

import marimba.io.FastInputStream;
import marimba.io.FastOutputStream;

/**
 * A key=value properties file bound to a path, with defaults. touched tells
 * whether it changed since it was last loaded or saved; run saves it.
 */
public class Props extends Properties implements Runnable {
    File file;
    /**
     * Set by put and remove; cleared only after a successful load or save.
     */
    boolean dirty;

    public Props(File file) {
        this.file = file;
    }

    public Props(Props defaults, File file) {
        super(defaults);
        this.file = file;
    }

    public File getFile() {
        return file;
    }

    /**
     * Loads the file; false if it is missing or unreadable.
     */
    public boolean load() {
        // A missing file gives false without opening anything, and the table keeps what it had.
        if (file == null || !file.exists()) {
            return false;
        }
        try {
            FastInputStream in = new FastInputStream(file);
            try {
                return load(in);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            return false;
        }
    }

    public boolean load(FastInputStream in) {
        try {
            super.load(in);
        } catch (IOException e) {
            return false;
        } catch (IllegalArgumentException e) {
            return false;
        }
        dirty = false;
        return true;
    }

    /**
     * Writes the file; false if it can't be written.
     */
    public synchronized boolean save() {
        if (file == null) {
            return false;
        }
        try {
            FastOutputStream out = new FastOutputStream(file);
            try {
                store(out, null);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            return false;
        }
        dirty = false;
        return true;
    }

    public boolean touched() {
        return dirty;
    }

    public void run() {
        save();
    }

    /**
     * Sets a property; a null value removes it.
     */
    public synchronized Object setProperty(String key, String value) {
        if (value == null) {
            return remove(key);
        }
        return put(key, value);
    }

    public synchronized Object put(Object key, Object value) {
        dirty = true;
        return super.put(key, value);
    }

    public synchronized Object remove(Object key) {
        dirty = true;
        return super.remove(key);
    }

    public long getLong(String key, long def) {
        try {
            // A missing key passes null to parseLong, which throws, so absent and unparsable
            // values both give def.
            return Long.parseLong(getProperty(key));
        } catch (RuntimeException e) {
            return def;
        }
    }

    public int getInteger(String key, int def) {
        try {
            return Integer.parseInt(getProperty(key));
        } catch (RuntimeException e) {
            return def;
        }
    }

    public boolean getBoolean(String key, boolean def) {
        String v = getProperty(key);
        // Only the exact string true gives true; any other present value, such as TRUE or yes,
        // gives false.
        return (v == null) ? def : v.equals("true");
    }
}
