package marimba.castanet.client;

import java.io.FileInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import marimba.castanet.util.Checksum;
import marimba.castanet.util.MD5;
import marimba.castanet.util.MD5InputStream;

/**
 * A file in a plain channel directory or in a channel's data area; it is always complete.
 */
final class PlainFile extends File implements CastanetFile {
    CastanetChannel channel;

    PlainFile(CastanetChannel channel, File dir, String path) {
	super(dir, path);
	this.channel = channel;
    }

    public InputStream getInputStream() {
	try {
	    return new FileInputStream(this);
	} catch (IOException e) {
	    return null;
	}
    }

    /**
     * The MD5 of the content, or null if the file cannot be read.
     */
    public Checksum getChecksum() {
	try {
	    MD5 md5 = (channel != null) ? channel.ws.md5 : new MD5();
	    synchronized (md5) {
		MD5InputStream in = new MD5InputStream(this, md5);
		try {
		    byte buf[] = new byte[4096];
		    while (in.read(buf, 0, buf.length) > 0) {
		    }
		} finally {
		    in.close();
		}
		return in.getChecksum();
	    }
	} catch (IOException e) {
	    return null;
	}
    }

    public boolean waitFor() {
	return true;
    }
}
