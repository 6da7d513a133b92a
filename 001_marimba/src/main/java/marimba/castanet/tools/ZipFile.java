package marimba.castanet.tools;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import sun.tools.zip.ZipEntry;

/**
 * Wraps java.util.zip.ZipFile and falls back to sun.tools.zip when the former class cannot be
 * loaded.
 */
class ZipFile {

    boolean old;
    Object zip;

    ZipFile(File file) throws IOException {
        try { 
            zip = new java.util.zip.ZipFile(file);
        } catch (NoClassDefFoundError e) {
            zip = new sun.tools.zip.ZipFile(file);
            old = true;
        }
    }

    /**
     * Returns -1 when no entry has this name.
     */
    long getSize(String name) {
        if (old) {
            ZipEntry entry = ((sun.tools.zip.ZipFile)zip).getEntry(name);
            return (entry != null) ? entry.length() : -1;
        } else {
            java.util.zip.ZipEntry entry = ((java.util.zip.ZipFile)zip).getEntry(name);
            return (entry != null) ? entry.getSize() : -1;
        }
    }

    /**
     * Returns null when no entry has this name.
     */
    InputStream getInputStream(String name) throws IOException {
        if (old) {
            sun.tools.zip.ZipFile z = (sun.tools.zip.ZipFile)zip;
            ZipEntry entry = z.getEntry(name);
            return (entry != null) ? z.getInputStream(entry) : null;
        } else {
            java.util.zip.ZipFile z = (java.util.zip.ZipFile)zip;
            java.util.zip.ZipEntry entry = z.getEntry(name);
            return (entry != null) ? z.getInputStream(entry) : null;
        }
    }
    
    void close() throws IOException {
        if (old) {
            ((sun.tools.zip.ZipFile)zip).close();
        } else {
            ((java.util.zip.ZipFile)zip).close();
        }
    }
}
