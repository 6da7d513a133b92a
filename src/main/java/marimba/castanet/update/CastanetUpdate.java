/*
 * Keeps a local directory tree in step with a channel, using a hidden ".castanet" subdirectory
 * that holds properties.txt, the index files index.mrb, holding.mrb and undo.mrb, a download cache
 * and an undo area. prepare() scans the tree into index.mrb, and update() loads that index and
 * hands this object to the protocol object from Protocol.getProtocol(). install() diffs the
 * current index against a new one, moving or copying cached files into place while each replaced
 * file is renamed into the undo area, then renames index.mrb to undo.mrb and holding.mrb to
 * index.mrb. repairNeeded() and repair() detect an install stopped partway through that sequence
 * and run it again, and clean() clears the cache and undo area once no repair is pending. The byte
 * buffer, the MD5 object and the step counter are shared by every call, so calls on one instance
 * must not overlap.
 */
package marimba.castanet.update;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;

import marimba.castanet.client.Index;
import marimba.castanet.http.HTTPManager;
import marimba.castanet.util.Checksum;
import marimba.castanet.util.MD5;
import marimba.castanet.util.MD5InputStream;
import marimba.castanet.util.ProgressInfo;
import marimba.castanet.util.Props;
import marimba.util.QuickSort;

public class CastanetUpdate extends ProgressInfo implements CastanetConstants {
    CastanetEnvironment env;
    CastanetObserver observer;
    boolean canceled;
    File base;
    File dir;
    File cache;
    File undo;
    Props props;
    HTTPManager http;
    MD5 md5;

    String transmitter;
    String channel;
    String encChannel;
    String transmitterHost;
    int transmitterPort;
    String repeaterHost;
    int repeaterPort;
    long id;
    byte log[];
    byte profile[];

    Index index;
    /**
     * Step counter bumped by each copy, move, mkdir and deleteNode call, giving every install step
     * its own undo slot number for undoFile.
     */
    int count;
    /**
     * Shared by checksumFile and copyFile, which both read through it in chunks of at most 8192
     * bytes.
     */
    byte[] buf = new byte[8192];

    /**
     * Fails if base is not a directory, creates .castanet when it is missing, asks the environment
     * to hide it, and loads properties.txt before any other method runs.
     */
    public CastanetUpdate(CastanetEnvironment env, CastanetObserver observer, File base) throws CastanetException {
        this.env = env;
        this.observer = observer;
        this.base = base;
        this.dir = new File(base, ".castanet");
        this.cache = new File(dir, "cache");
        this.undo = new File(dir, "undo");
        if (!base.isDirectory())
            throw new CastanetException("no such directory: " + base);
        if (!dir.exists() && !dir.mkdir())
            throw new CastanetException("cannot create: " + dir);
        env.hide(dir);
        props = new Props(new File(dir, "properties.txt"));
        props.load();
        http = new HTTPManager(env);
        md5 = new MD5();
    }

    public String getProperty(String key)
    {
        return props.getProperty(key, null);
    }

    public String getProperty(String key, String def)
    {
        return props.getProperty(key, def);
    }

    public void setProperty(String key, String value)
    {
        props.setProperty(key, value);
    }

    public boolean saveProperties()
    {
        return props.save();
    }

    public void notify(int code, Object detail)
    {
        if (observer != null)
            observer.notify(this, code, detail);
    }

    /**
     * Reads the install state from which index files exist. undo.mrb present means the diff
     * finished and index.mrb was moved aside; if index.mrb also exists both renames completed,
     * otherwise the second rename is finished here (a side effect), and repair is needed only if
     * that rename fails. Without undo.mrb, index.mrb and holding.mrb together mean the diff may
     * have been cut short.
     */
    public boolean repairNeeded() {
        File undoidx = new File(dir, "undo.mrb");
        File index = new File(dir, "index.mrb");
        File holding = new File(dir, "holding.mrb");

        if (undoidx.exists()) {
            if (index.exists())
                return false;
            if (holding.renameTo(index))
                return false;
            return true;
        }

        if (index.exists() && holding.exists())
            return true;
        return false;
    }

    /**
     * Rebuilds the old and new trees from index.mrb and holding.mrb and replays install; copy and
     * move treat a source already gone but a target present as done, so steps finished before the
     * stop are accepted.
     */
    public boolean repair() {
        if (repairNeeded()) {
            File indexFile = new File(dir, "index.mrb");
            File holdingFile = new File(dir, "holding.mrb");

            index = IndexStore.load(indexFile);
            if (index == null) {
                notify(CASTANET_ERROR_INDEX_MISSING, indexFile);
                return false;
            }

            Index holding = IndexStore.load(holdingFile);
            if (holding == null) {
                notify(CASTANET_ERROR_INDEX_MISSING, holdingFile);
                return false;
            }

            notify(CASTANET_UPDATE_REPAIRING, null);
            if (!install(holding))
                return false;
        }
        return true;
    }

    /**
     * Refuses while a repair is pending, since the cache and undo area are still needed then. A
     * cache that cannot be removed is an error, but the result of removing the undo area is not
     * checked.
     */
    public boolean clean() {
        if (repairNeeded())
            return false;
        if (cache.exists() && !junk(cache)) {
            notify(CASTANET_ERROR_DELETE_FAILED, cache);
            return false;
        }
        File undoidx = new File(dir, "undo.mrb");
        if (undoidx.exists() && !undoidx.delete()) {
            notify(CASTANET_ERROR_DELETE_FAILED, undoidx);
            return false;
        }
        if (undo.exists())
            junk(undo);
        return true;
    }

    public boolean update()
    {
        return update(null, null);
    }

    /**
     * Finishes any interrupted install first, then discards the previous undo data, so only the
     * latest install can be rolled back.
     */
    public boolean update(byte[] log, byte[] profile) {
        if (repairNeeded() && !repair())
            return false;

        File undoidx = new File(dir, "undo.mrb");
        if (undoidx.exists() && !undoidx.delete()) {
            notify(CASTANET_ERROR_DELETE_FAILED, undoidx);
            return false;
        }
        if (undo.exists())
            junk(undo);

        transmitter = getProperty("transmitter", null);
        channel = getProperty("channel", null);
        id = props.getLong("id", 0);
        this.log = log;
        this.profile = profile;

        if (transmitter == null) {
            notify(CASTANET_ERROR_TRANS_MISSING, "transmitter");
            return false;
        }

        // Splits "host:port" at the first colon, defaulting to port 80; "myhost:8080" gives host
        // "myhost" and port 8080, while a non-numeric port is reported as an unknown host.
        try {
            transmitterHost = transmitter;
            transmitterPort = 80;
            int i = transmitter.indexOf(':');
            if (i >= 0) {
                transmitterPort = Integer.parseInt(transmitter.substring(i + 1));
                transmitterHost = transmitter.substring(0, i);
            }
        } catch (NumberFormatException e) {
            notify(CASTANET_ERROR_UNKNOWN_HOST, transmitter);
            return false;
        }

        // The repeater starts out as the transmitter itself.
        repeaterHost = transmitterHost;
        repeaterPort = transmitterPort;

        if (channel == null) {
            notify(CASTANET_ERROR_CHAN_MISSING, "channel");
            return false;
        }
        // The encoded channel name keeps only letters, digits and underscores.
        encChannel = encodeName(channel);

        File indexFile = new File(dir, "index.mrb");
        index = IndexStore.load(indexFile);
        if (index == null) {
            notify(CASTANET_ERROR_INDEX_MISSING, indexFile);
            return false;
        }

        // The request time is saved before the protocol runs, so it is recorded even when the
        // protocol fails.
        index.validate();

        setProperty("request.time", String.valueOf(System.currentTimeMillis()));
        saveProperties();

        Protocol p = Protocol.getProtocol();
        p.upd = this;
        if (!p.update()) {
            return false;
        }

        // The cache is removed only after the protocol reports success.
        if (cache.exists() && !junk(cache)) {
            notify(CASTANET_ERROR_DELETE_FAILED, cache);
            return false;
        }

        return true;
    }

    File dataFile(Index index)
    {
        return dataFile(index.getPath());
    }

    File dataFile(String path)
    {
        return new File(base, path.replace('/', File.separatorChar));
    }

    /**
     * Rejects any path segment equal to "..", so installs and deletes stay under base. The loop
     * runs while start <= length so the last segment is checked too; "a/../b" throws, while
     * "a/..b" passes.
     */
    private File checkedDataFile(Index index) throws CastanetException
    {
        String path = index.getPath();
        String p = path.replace('/', File.separatorChar);
        int start = 0;
        while (start <= p.length()) {
            int end = p.indexOf(File.separatorChar, start);
            if (end < 0)
                end = p.length();
            if (p.substring(start, end).equals(".."))
                throw new CastanetException("invalid path: " + path);
            start = end + 1;
        }
        return dataFile(path);
    }

    File cacheFile(Checksum sum)
    {
        // Spreads cached files over subdirectories named by two characters from Index.HEX_CHARS,
        // chosen by the low four bits (0 to 15) of each checksum half; the file itself is named by
        // the full checksum. The mkdir result is ignored because the directory may already exist.
        char name[] = { Index.HEX_CHARS[(int)(sum.getChecksum1() & 15)], Index.HEX_CHARS[(int)(sum.getChecksum2() & 15)] };
        File file = new File(cache, new String(name));
        file.mkdir();

        return new File(file, sum.toString());
    }

    File undoFile(int count)
    {
        // Bits 6 to 8 and 9 to 11 of the counter pick the directory characters, each from 0 to 7.
        // For count 200, 200 >> 6 is 3 and 200 >> 9 is 0, so the file "200" goes under
        // HEX_CHARS[3] then HEX_CHARS[0]; counts 0 to 63 all share one directory.
        char name[] = { Index.HEX_CHARS[(count >> 6) & 7], Index.HEX_CHARS[(count >> 9) & 7] };
        File file = new File(undo, new String(name));
        file.mkdir();

        return new File(file, String.valueOf(count));
    }

    /**
     * Scans from the end for the last character outside [a-zA-Z0-9_]; if there is none the name
     * comes back unchanged, otherwise that character and every such earlier one become '_'.
     * "my-chan.1" becomes "my_chan_1".
     */
    String encodeName(String name) {
        int len = name.length();
        int i = len;

        while (i-- > 0) {
            char ch = name.charAt(i);
            if ((ch < 'a' || ch > 'z') &&
                (ch < 'A' || ch > 'Z') &&
                (ch < '0' || ch > '9') &&
                ch != '_')
                break;
        }

        if (i < 0)
            return name;

        char str[] = new char[len];
        name.getChars(0, len, str, 0);

        str[i] = '_';
        while (i-- > 0) {
            char ch = str[i];
            if ((ch < 'a' || ch > 'z') &&
                (ch < 'A' || ch > 'Z') &&
                (ch < '0' || ch > '9') &&
                ch != '_')
                str[i] = '_';
        }
        return new String(str);
    }

    /**
     * Reads exactly the file's length through the MD5 stream and returns null on an early end of
     * file or any IOException, so callers treat null as unreadable.
     */
    Checksum checksumFile(File f) {
        try {
            MD5InputStream in = new MD5InputStream(f, md5);
            try {
                for (int rem = (int)f.length(); rem > 0; ) {
                    int nread = in.read(buf, 0, Math.min(buf.length, rem));
                    if (nread < 0)
                        return null;
                    rem -= nread;
                }
                return in.getChecksum();
            } finally {
                in.close();
            }
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Each failure point notifies its own error code, and both streams are closed on every path; a
     * failing close of the output is reported as disk full.
     */
    boolean copyFile(File src, File dst) {
        InputStream in;
        try {
            in = new FileInputStream(src);
        } catch (IOException e) {
            notify(CASTANET_ERROR_CANT_READ, src);
            return false;
        }

        OutputStream out;
        try {
            out = new FileOutputStream(dst);
        } catch (IOException e) {
            notify(CASTANET_ERROR_CANT_WRITE, dst);
            closeInput(in, src);
            return false;
        }

        boolean ok = true;

        try {
            for (int rem = (int)src.length(); rem > 0; ) {
                int nread = in.read(buf, 0, Math.min(rem, buf.length));
                if (nread < 0) {
                    notify(CASTANET_ERROR_UNEXPECTED_EOF, src);
                    ok = false;
                    break;
                }

                try {
                    out.write(buf, 0, nread);
                } catch (IOException e) {
                    notify(CASTANET_ERROR_WRITE_ERROR, dst);
                    ok = false;
                    break;
                }

                rem -= nread;
            }
        } catch (IOException e) {
            notify(CASTANET_ERROR_READ_ERROR, src);
            ok = false;
        }

        try {
            out.close();
        } catch (IOException e2) {
            notify(CASTANET_ERROR_DISK_FULL, dst);
            ok = false;
        }

        if (!closeInput(in, src))
            ok = false;
        return ok;
    }

    private boolean closeInput(InputStream in, File src)
    {
        try {
            in.close();
            return true;
        } catch (IOException e) {
            notify(CASTANET_ERROR_READ_ERROR, src);
            return false;
        }
    }

    /**
     * A backup slot that already exists means this step ran before; equal source and target
     * lengths are then taken as already copied. Otherwise the old target is renamed into its undo
     * slot before being overwritten. A missing source with an existing target counts as done.
     */
    void copy(File src, File dst) throws CastanetException {
        count++;

        if (src.exists()) {
            File backup = undoFile(count);

            if (backup.exists()) {
                if (src.length() == dst.length())
                    return;
            } else if (dst.exists() && !dst.renameTo(backup)) {
                notify(CASTANET_ERROR_RENAME_FAILED, dst);
                throw new CastanetException("rename failed: " + dst);
            }

            if (!copyFile(src, dst)) {
                notify(CASTANET_ERROR_COPY_FAILED, dst);
                throw new CastanetException("copy failed: " + src);
            }
        } else if (!dst.exists()) {
            notify(CASTANET_ERROR_COPY_FAILED, dst);
            throw new CastanetException("file missing: " + dst);
        }
    }

    /**
     * Renames the old target into the undo slot, then renames the source over it. As in copy, a
     * missing source is fine only if the target exists.
     */
    void move(File src, File dst) throws CastanetException {
        count++;

        if (src.exists()) {
            if (dst.exists() && !dst.renameTo(undoFile(count))) {
                notify(CASTANET_ERROR_RENAME_FAILED, dst);
                throw new CastanetException("rename failed: " + dst);
            }
            if (!src.renameTo(dst)) {
                notify(CASTANET_ERROR_RENAME_FAILED, src);
                throw new CastanetException("rename failed: " + src);
            }
        } else if (!dst.exists()) {
            notify(CASTANET_ERROR_RENAME_FAILED, dst);
            throw new CastanetException("file missing: " + dst);
        }
    }

    /**
     * A non-directory already at the path is moved into the undo area before the directory is
     * created; an existing directory is left as is.
     */
    void mkdir(Index index) throws CastanetException {
        count++;

        File file = checkedDataFile(index);
        if (!file.isDirectory()) {
            if (file.exists() && !file.renameTo(undoFile(count))) {
                notify(CASTANET_ERROR_RENAME_FAILED, file);
                throw new CastanetException("rename failed: " + file);
            }
            if (!file.mkdir()) {
                notify(CASTANET_ERROR_MKDIR_FAILED, file);
                throw new CastanetException("mkdir failed: " + file);
            }
        }
    }

    /**
     * Deletion is a rename into the undo area, so the old contents stay until clean or the next
     * update removes them.
     */
    void deleteNode(Index index) throws CastanetException {
        count++;

        File file = checkedDataFile(index);
        if (file.exists() && !file.renameTo(undoFile(count))) {
            notify(CASTANET_ERROR_RENAME_FAILED, file);
            throw new CastanetException("rename failed: " + file);
        }
    }

    /**
     * Directories are created before their children are installed, so each child's parent already
     * exists.
     */
    void installNode(Index index, Hashtable multiples) throws CastanetException {
        if (index.isDirectory()) {
            mkdir(index);
            for (int i = 0; i < index.nchildren; i++)
                installNode(index.children[i], multiples);
            return;
        }

        notify(CASTANET_UPDATE_INSTALL, index.getPath());

        // files that occur more than once must stay in the cache, so they are copied
        if (multiples.get(index) == null)
            move(cacheFile(index), checkedDataFile(index));
        else
            copy(cacheFile(index), checkedDataFile(index));
    }

    /**
     * Merge walk over two child lists sorted by name: the smaller name is deleted if it is only in
     * the old list or installed if it is only in the new one. A name in both is recursed into when
     * both are directories and reinstalled otherwise. Old [a, c] against new [b, c] deletes a,
     * installs b, then handles c.
     */
    void diff(Index oldidx, Index newidx, Hashtable multiples) throws CastanetException {
        int oldi = 0;
        int newi = 0;

        while (oldi < oldidx.nchildren && newi < newidx.nchildren) {
            Index oldidx2 = oldidx.children[oldi];
            Index newidx2 = newidx.children[newi];

            int cmp = oldidx2.name.compareTo(newidx2.name);

            if (cmp == 0) {
                if (oldidx2.isDirectory() && newidx2.isDirectory())
                    diff(oldidx2, newidx2, multiples);
                else
                    installNode(newidx2, multiples);
                oldi++;
                newi++;
            } else if (cmp < 0) {
                deleteNode(oldidx2);
                oldi++;
            } else {
                installNode(newidx2, multiples);
                newi++;
            }
        }

        while (oldi < oldidx.nchildren)
            deleteNode(oldidx.children[oldi++]);

        while (newi < newidx.nchildren)
            installNode(newidx.children[newi++], multiples);
    }

    /**
     * A null listing is treated as a plain file. Children are removed depth-first, carrying on
     * past failures, and the directory itself goes through the environment's rmdir.
     */
    boolean junk(File f) {
        String list[] = f.list();
        if (list == null)
            return f.delete();

        boolean ok = true;
        for (int i = list.length; i-- > 0; )
            ok &= junk(new File(f, list[i]));
        return env.rmdir(f) && ok;
    }

    /**
     * The diff must finish before the index renames, because repairNeeded reads the install state
     * from which index files exist. A stop before the first rename leaves index.mrb and
     * holding.mrb, and a stop between the renames leaves undo.mrb without index.mrb.
     */
    boolean install(Index index) {
        try {
            if (!undo.exists() && !undo.mkdir()) {
                notify(CASTANET_ERROR_MKDIR_FAILED, undo);
                return false;
            }

            Index oldIndex = this.index;

            diff(oldIndex, index, index.multiples());

            File indexFile = new File(dir, "index.mrb");
            File undoFile = new File(dir, "undo.mrb");

            if (!indexFile.renameTo(undoFile)) {
                notify(CASTANET_ERROR_RENAME_FAILED, indexFile);
                return false;
            }

            File holdingFile = new File(dir, "holding.mrb");
            if (!holdingFile.renameTo(indexFile)) {
                notify(CASTANET_ERROR_RENAME_FAILED, holdingFile);
                return false;
            }

            this.index = index;
            setProperty("update.time", String.valueOf(System.currentTimeMillis()));
            saveProperties();

            return true;
        } catch (CastanetException e) {
            notify(CASTANET_ERROR_INSTALL_FAILED, e.getMessage());
            return false;
        }
    }

    /**
     * Stops the update before it installs anything; the observer hears no more of it.
     */
    public void cancel() {
        canceled = true;
        observer = null;
    }

    /**
     * Receives the full relative path, so only the top-level .castanet and plugin entries are left
     * out of the index.
     */
    boolean accept(String name)
    {
        if (name.equals(".castanet"))
            return false;

        if (name.equals("plugin"))
            return false;
        return true;
    }

    /**
     * An empty name stands for base itself; other names get a trailing "/" so the children's paths
     * are built as "dir/child". A plain file becomes a leaf holding its checksum, and an
     * unreadable one aborts the whole scan. Directory entries are sorted, as diff requires, and
     * rejected entries are skipped, so nchildren can be less than the listing length.
     */
    Index makeIndex(File base, String name) throws CastanetException
    {
        if (!accept(name))
            return null;

        File f = base;

        if (name.length() > 0) {
            f = new File(f, name.replace('/', File.separatorChar));
            name = new StringBuffer().append(name).append("/").toString();
        }

        notify(CASTANET_UPDATE_BUILD, name);

        String list[] = f.list();
        if (list == null) {
            Checksum sum = checksumFile(f);
            if (sum == null) {
                notify(CASTANET_ERROR_READ_ERROR, f);
                throw new CastanetException("i/o exception");
            }

            return new Index(sum, false);
        }

        QuickSort.sort(list, 0, list.length);
        Index index = new Index(list.length);

        for (int i = 0; i < list.length; i++) {
            Index child = makeIndex(base, new StringBuffer().append(name).append(list[i]).toString());
            if (child != null) {
                index.children[index.nchildren++] = child;
                child.name = list[i];
                child.parent = index;
            }
        }

        return index;
    }

    /**
     * Deletes the whole .castanet directory, including properties.txt, then writes the in-memory
     * properties back with a new prepare time and without the request and update times. A failed
     * scan returns false without another notice, since makeIndex has already sent one.
     */
    public boolean prepare() {
        if (!junk(dir)) {
            notify(CASTANET_ERROR_DELETE_FAILED, dir);
            return false;
        }

        if (!dir.mkdir()) {
            notify(CASTANET_ERROR_MKDIR_FAILED, dir);
            return false;
        }

        props.setProperty("prepare.time", String.valueOf(System.currentTimeMillis()));
        props.remove("request.time");
        props.remove("update.time");

        if (!props.save()) {
            notify(CASTANET_ERROR_WRITE_ERROR, props);
            return false;
        }

        try {
            index = makeIndex(base, "");
            File file = new File(dir, "index.mrb");

            if (!IndexStore.save(file, index)) {
                notify(CASTANET_ERROR_WRITE_ERROR, file);
                return false;
            }
            return true;
        } catch (CastanetException e) {
            return false;
        }
    }

    /**
     * An unwritable entry is reported but still passes. A directory keeps checking its children
     * even after it fails itself, so every problem below it is reported; a file must exist, be
     * readable, not be a directory and match its stored checksum.
     */
    boolean verify(Index index) {
        boolean ok = true;

        File f = dataFile(index);

        if (!f.exists()) {
            notify(CASTANET_VERIFY_MISSING, f);
            ok = false;
        } else if (!f.canRead()) {
            notify(CASTANET_VERIFY_CANT_READ, f);
            ok = false;
        } else if (!f.canWrite()) {
            notify(CASTANET_VERIFY_CANT_WRITE, f);
        }

        if (index.isDirectory()) {
            if (ok && !f.isDirectory()) {
                notify(CASTANET_VERIFY_NOT_DIRECTORY, f);
                ok = false;
            }

            for (int i = 0; i < index.nchildren; i++)
                ok &= verify(index.children[i]);
            return ok;
        }

        if (!ok)
            return false;

        if (f.isDirectory()) {
            notify(CASTANET_VERIFY_NOT_FILE, f);
            return false;
        }

        Checksum sum = checksumFile(f);
        if (sum == null) {
            notify(CASTANET_VERIFY_READ_ERROR, f);
            return false;
        }

        if (!index.equals(sum)) {
            notify(CASTANET_VERIFY_MODIFIED, f);
            return false;
        }

        return ok;
    }

    /**
     * Checks the tree against the index saved by the last prepare or install.
     */
    public boolean verify() {
        File indexFile = new File(dir, "index.mrb");
        Index oldidx = IndexStore.load(indexFile);
        if (oldidx == null) {
            notify(CASTANET_ERROR_CANT_READ, indexFile);
            return false;
        }

        return verify(oldidx);
    }
}
