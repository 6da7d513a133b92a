/*
 * Opens a zip archive and answers size and stream requests by entry name, returning -1 or null
 * when no entry has that name. The archive is kept as an Object and cast back at each use.
 */
package marimba.castanet.tools;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Wraps java.util.zip.ZipFile.
 */
class ZipFile {

    Object zip;

    ZipFile(File file) throws IOException {
        zip = new java.util.zip.ZipFile(file);
    }

    long getSize(String name) {
        java.util.zip.ZipEntry entry = ((java.util.zip.ZipFile)zip).getEntry(name);
        return (entry != null) ? entry.getSize() : -1;
    }

    InputStream getInputStream(String name) throws IOException {
        java.util.zip.ZipFile z = (java.util.zip.ZipFile)zip;
        java.util.zip.ZipEntry entry = z.getEntry(name);
        return (entry != null) ? z.getInputStream(entry) : null;
    }
    
    void close() throws IOException {
        ((java.util.zip.ZipFile)zip).close();
    }
}
