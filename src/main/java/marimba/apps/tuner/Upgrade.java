/*
 * Moves tuner data from the old directory layout into a "ws" workspace directory under the same
 * root. upgrade runs the stages in order, reporting each on the StartupFrame. First it relocates
 * checksum-named cache files, then it upgrades each host@port transmitter, and last it deletes the
 * old cache root. For each transmitter, the channel index files are copied first, so the
 * serialized .srv state can then be turned into transmitter and channel properties. The tuner id
 * is recorded in the workspace properties.
 */
package marimba.apps.tuner;

import java.io.File;
import java.io.IOException;
import java.util.Hashtable;

import marimba.castanet.client.CastanetException;
import marimba.castanet.client.Index;
import marimba.castanet.client.IndexStore;
import marimba.castanet.util.Checksum;
import marimba.castanet.util.Props;
import marimba.desktop.FileSystem;
import marimba.io.FastInputStream;
import marimba.io.FastOutputStream;
import marimba.persist.BinaryPersistentState;
import marimba.persist.PersistentObject;

/**
 * Upgrades the data in the old directory layout to the workspace layout.
 */
final
class Upgrade {

    /**
     * Indexed by a 4-bit value, these digits name the cache subdirectory in cacheFile.
     */
    static final char[] HEX_CHARS = {
	'0', '1', '2', '3', '4', '5', '6', '7', 
	'8', '9', 'A', 'B', 'C', 'D', 'E', 'F',
    };

    /**
     * Builds dir/XY/<checksum text>, where X and Y are the low four bits of the two checksum
     * halves as hex digits. For example, halves ending in 0x3 and 0xA give dir/3A/<checksum text>,
     * which spreads files over at most 256 subdirectories.
     */
    static
    File cacheFile(File dir, Checksum checksum, String filename) {
        String str = checksum.toString();
        StringBuffer sb = new StringBuffer(str.length() + 3);
        sb.append(HEX_CHARS[(int)(checksum.getChecksum1()&0xF)]);
        sb.append(HEX_CHARS[(int)(checksum.getChecksum2()&0xF)]);
        sb.append(File.separatorChar);
        sb.append(str);
        return new File(dir, sb.toString());
    }

    /**
     * Replaces each character outside A-Z, a-z, 0-9 and '_' with '_' and keeps the length, so "my
     * chan.1" becomes "my_chan_1". The backward scan returns the original string unchanged when
     * nothing needs replacing; a copy is made only at the first bad character.
     */
    static
    String encodeName(String name) {
	int len = name.length();
	int i = len;
	char ch;
	while (i-- > 0) {
	    if (((ch = name.charAt(i)) >= 'a' && ch <= 'z') || 
		(ch >= 'A' && ch <= 'Z') || 
		(ch >= '0' && ch <= '9') || ch == '_') {
		continue;
	    }
	    char[] out = new char[len];
	    name.getChars(0, len, out, 0);
	    out[i] = '_';
	    // Resumes left of the first replaced character, since everything to its right has already
	    // passed the test.
	    while (i-- > 0) {
		if (((ch = out[i]) >= 'a' && ch <= 'z') || 
		    (ch >= 'A' && ch <= 'Z') || 
		    (ch >= '0' && ch <= '9') || ch == '_') {
		    continue;
		}
		out[i] = '_';
	    }
	    name = new String(out);
	    return name;
	}
	return name;
    }

    /**
     * For each subdirectory of the old cache, moves checksum-named files to their cacheFile
     * location under newdir and then removes the subdirectory. The progress message shows the
     * subdirectory index out of the total.
     */
    static
    void upgradeCache(StartupFrame frame, File olddir, File newdir) {
	String[] list = olddir.list();
	if (list != null) {
	    for (int i = 0, len = list.length ; i < len ; i++) {
		frame.setMessage("upgrade disk cache (" + i + "/" + len + ")");
		File dir = new File(olddir, list[i]);
		String[] files = dir.list();
		if (files != null) {
		    for (int j = files.length ; j-- > 0 ; ) {
			String file = files[j];
			// Only checksum-named cache files are moved
			if (file.length() == 27 && 
			    file.charAt(13) == 'x') {
			    File cache1 = new File(dir, file);
			    File cache2 = cacheFile(newdir, new Checksum(file), file);
			    // When a file of that name already exists, the longer copy is kept: the new file
			    // is replaced only if it is shorter than the old one.
			    if (cache2.exists()) {
				if (cache2.length() < cache1.length()) {
				    cache2.delete();
				    cache1.renameTo(cache2);
				}
			    } else if (!cache1.renameTo(cache2)) {
				// The first rename fails when the XY subdirectory does not exist yet, so it is
				// created and the rename is tried again.
				new File(cache2.getParent()).mkdirs();
				cache1.renameTo(cache2);
			    }
			}
 		    }
		}
		FileSystem.remove(dir, false);
	    }
	}
    }

    /**
     * Saves the old channel.dir/index.mrb as both index.mrb and server.mrb, then moves the old
     * data directory into newChan/data or creates an empty one. If the index is missing or a save
     * fails, the method returns before any data is moved.
     */
    static
    void upgradeChannel(File oldChan, File oldData, File newChan) {
	newChan.mkdirs();
	Index index = IndexStore.load(new File(new File(oldChan, "channel.dir"), "index.mrb"));
	if (index == null) {
	    return;
	}
	try {
	    IndexStore.save(new File(newChan, "index.mrb"), index);
	    IndexStore.save(new File(newChan, "server.mrb"), index);
	} catch (CastanetException e) {
	    return;
	}
	File newData = new File(newChan, "data");
	if (oldData.exists()) {
	    oldData.renameTo(newData);
	} else {
	    newData.mkdir();
	}
    }

    static
    void upgradeTransmitter(Props wsProps, File stateFile, File oldTunerDir,
                            String host, int port, File newTxDir) {
        File oldChanDir = new File(oldTunerDir, "channels");
        File oldDataDir = new File(oldTunerDir, "data");
	String name = host.toLowerCase();
	newTxDir.mkdirs();
	// Upgrade channels
	String[] files = oldChanDir.list();
	if (files != null) {
	    // Each entry name is used for both the old data directory and the new channel directory.
	    for (int k = files.length ; k-- > 0 ; ) {
		String nm = files[k];
		upgradeChannel(new File(oldChanDir, nm), 
			       new File(oldDataDir, nm),
			       new File(newTxDir, nm));
	    }
	}
	// Upgrade state file
	if (stateFile.exists()) {
	    // An IOException abandons the rest of the property rebuild, but the old state file and
	    // directory are still removed below.
	    try {
		FastInputStream fis = new FastInputStream(stateFile);
		BinaryPersistentState bps = new BinaryPersistentState();
		Hashtable treeState = (Hashtable)bps.loadPersistentObject(fis);
		StringBuffer list = new StringBuffer();
		fis.close();
		// Save the state
		long newest = -1;
		// total sums the sizes of channels whose index loads. newest starts at -1, so a
		// transmitter without any updateTime records -1.
		long total = 0;
		Props txProps = new Props(new File(newTxDir, "properties.txt"));
		txProps.load();
		PersistentObject[] channels = (PersistentObject[])treeState.get("channels");
		// Each channel directory is found by the encoded form of its saved name.
		for (int i = channels.length ; i-- > 0 ; ) {
		    Hashtable chanState = (Hashtable)channels[i];
		    String chname = (String)chanState.get("name");
		    String encoded = encodeName(chname);
		    File newChan = new File(newTxDir, encoded);
		    Props chanProps = new Props(new File(newChan, "properties.txt"));
		    chanProps.load();
		    txProps.setProperty(encoded + ".name", chname);
		    // update.inactive is set to 60 on every upgraded channel.
		    chanProps.setProperty("update.inactive", "60");
		    Long updated = (Long)chanState.get("updateTime");
		    if (updated != null) {
			newest = Math.max(updated.longValue(), newest);
			chanProps.setProperty("updated", updated.toString());
		    }
		    Long requested = (Long)chanState.get("requestTime");
		    if (requested != null) {
			chanProps.setProperty("requested", requested.toString());
		    }
		    String desc = chanProps.getProperty("description");
		    if (desc != null) {
			txProps.setProperty(encoded + ".description", desc);
		    }
		    Index index = IndexStore.load(new File(newChan, "index.mrb"));
		    if (index != null) {
			long size = index.getSize();
			total += size;
			chanProps.setProperty("size", String.valueOf(size));
			txProps.setProperty(encoded + ".size", String.valueOf(size));
			// When the index has a properties.txt entry, that entry is written to files.txt as
			// properties.txt=<entry>.
			Index file = index.lookup("properties.txt");
			if (file != null) {
			    // Make sure there is a properties.txt in
			    // the channel data directory
			    FastOutputStream out = new FastOutputStream(new File(newChan, "files.txt"));
			    out.print("properties.txt=");
			    out.print(file);
			    out.println();
			    out.close();
			}
		    }
		    chanProps.save();
		    // Builds the comma-separated channels value, such as "c,b,a", in reverse order of the
		    // saved array.
		    if (list.length() > 0) {
			list.append(',');
		    }
		    list.append(encoded);
		}
                txProps.setProperty("collapsed", (String)treeState.get("collapsed"));
		// The saved address plus the port, for example <addr>:80, is both the ipname property and
		// the key of the tuner id in the workspace properties.
		String ipname =  treeState.get("addr") + ":" + port;
		txProps.setProperty("ipname", ipname);
		txProps.setProperty("name", name + ":" + port);
		txProps.setProperty("updated", String.valueOf(newest));
		txProps.setProperty("size", String.valueOf(total));
		txProps.setProperty("channels", list.toString());
		txProps.save();
                // Stored in base 36, the radix CastanetTransmitter parses it with.
                wsProps.setProperty(ipname, Long.toString(((Long)treeState.get("tunerid")).longValue(), 36));
	    } catch (IOException e) {
	    }
        }
        // Runs whether or not the state file existed or loaded.
        FileSystem.remove(stateFile, false);
        FileSystem.remove(oldTunerDir, false);
    }

    static
    void upgradeTransmitters(File olddir, File wsdir) {
        Props wsProps = new Props(new File(wsdir, "properties.txt"));
        wsProps.load();
	String[] list = olddir.list();
	if (list != null) {
	    for (int i = list.length ; i-- > 0 ; ) {
		String name = list[i];
		int sep = name.indexOf('@');
		if (sep >= 0 && !name.endsWith(".srv")) {
		    try {
			String host = name.substring(0, sep);
			int port = Integer.parseInt(name.substring(sep+1));
			File stateFile = new File(olddir, name + ".srv");
			File oldTunerDir = new File(olddir, name);
			File newTunerDir = new File(wsdir, name);
			upgradeTransmitter(wsProps, stateFile, oldTunerDir, 
                                           host, port, newTunerDir);
		    } catch (NumberFormatException e) {
		    }
		}
	    }
	}
        wsProps.save();
    }

    /**
     * newcache is created before the cache walk so moves have a target. The "files" and "ws"
     * entries contain no '@', so upgradeTransmitters skips them.
     */
    static
    void upgrade(StartupFrame frame, File olddir) {
	File wsdir = new File(olddir, "ws");
	File oldcache = new File(olddir, "files");
	File newcache = new File(wsdir, "files");
	newcache.mkdirs();
	frame.setMessage("upgrading disk cache");
	upgradeCache(frame, oldcache, newcache);
	frame.setMessage("upgrading channels");
	upgradeTransmitters(olddir, wsdir);
	frame.setMessage("removing old files");
	FileSystem.remove(oldcache, false);
	frame.setMessage("upgrade complete");
    }

}
