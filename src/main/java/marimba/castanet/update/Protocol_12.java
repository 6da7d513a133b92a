/*
 * Implements version 12 of a binary update exchange carried in HTTP POST bodies. update() sends
 * the client's index, either as a checksum or as a full tree, then reads back create, update,
 * mkdir, delete and set-directory instructions and builds a new Index from them. Files whose bytes
 * are not sent inline are queued as TransferFile objects and fetched by getFiles(), which may
 * resume a partial cache file or apply a delta against a local copy. Both methods share the upd
 * environment for host, port, index, cache, buffers and progress, and either may follow a redirect
 * or hand off to another Protocol version by recursing. Only after every queued file is in the
 * cache is the new index saved to holding.mrb and installed.
 */
package marimba.castanet.update;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import marimba.castanet.client.Index;
import marimba.castanet.http.HTTPConstants;
import marimba.castanet.http.HTTPRequest;
import marimba.castanet.util.Checksum;
import marimba.castanet.util.DiffReader;
import marimba.castanet.util.EncoderStream;
import marimba.castanet.util.MD5InputStream;
import marimba.castanet.util.MD5OutputStream;
import marimba.io.FastInputStream;
import marimba.io.FastOutputStream;
import marimba.io.RAFInputStream;
import marimba.io.RAFOutputStream;

/* Castanet version 12 protocol. */


public class Protocol_12 extends Protocol implements CastanetConstants, HTTPConstants {

    /**
     * Written as the first int of every request and compared against the first int of every reply;
     * a mismatch ends the call with CASTANET_ERROR_MAGIC.
     */
    static final int MAGIC_NUMBER = 0xcafebeef;

    /**
     * Sent as a short in each request header; the flags in a reply are read and ignored.
     */
    static final int FLAGS              = 0x00000001;
    /**
     * Chunk size used by writeData; each chunk is flushed and reported to upd.add before the next
     * one is written.
     */
    static final int BUFFER_SIZE        = 4096;

    /**
     * Request type byte written after the header: update() sends REQUEST_UPDATE or
     * REQUEST_OPT_UPDATE depending on precise, and getFiles() sends REQUEST_GETFILES.
     */
    static final int REQUEST_UPDATE     = 1;
    static final int REQUEST_OPT_UPDATE = 2;
    static final int REQUEST_UNSUBSCRIBE = 3;
    static final int REQUEST_GETFILES   = 4;
    static final int REQUEST_REDIRECT   = 5;

    /**
     * Reply codes, read as the single mode byte after the reply header; update() and getFiles()
     * each accept only some of them and report the rest as invalid replies.
     */
    static final int PROTOCOL_UNSUPPORTED = 1;
    static final int UPDATES_FOLLOW       = 2;
    static final int NO_UPDATES_NEEDED    = 3;
    static final int NO_SUCH_CHANNEL      = 4;
    static final int INDEX_REQUIRED       = 5;
    static final int TRY_AGAIN_LATER      = 6;
    static final int REDIRECT_TO          = 7;
    static final int UNSUBSCRIBE_OK       = 8;
    static final int FILES_FOLLOW         = 9;
    static final int ERROR_OCCURRED       = 10;

    /**
     * Instruction bytes inside an UPDATES_FOLLOW reply; SET_DIR_CMD changes the path prefix and is
     * not counted against the instruction total.
     */
    static final int CREATE_FILE_CMD      = 1;
    static final int CREATE_DIR_CMD       = 2;
    static final int UPDATE_FILE_CMD      = 3;
    static final int DELETE_PATH_CMD      = 4;
    static final int SET_DIR_CMD          = 5;

    /**
     * Data mode byte after each create or update instruction. NO_DATA means the bytes must be
     * found locally or fetched by getFiles; the other two modes mean the bytes follow inline.
     */
    static final int NO_DATA              = 0;
    static final int IMMEDIATE_DATA       = 1;
    static final int IMMEDIATE_DATA_NO_INDEX = 2;

    /**
     * Per-file request kind in a getfiles request: either a complete file, optionally from an
     * offset, or a delta against an original identified by its checksum.
     */
    static final int COMPLETE_FILE_REQUEST = 1;
    static final int FILE_DIFF_REQUEST     = 2;

    /**
     * Per-file encoding byte in a FILES_FOLLOW reply; COMPLETE_FILE_CMD carries a start offset and
     * FILE_DIFF_CMD carries the checksum of the original.
     */
    static final int COMPLETE_FILE_CMD     = 1;
    static final int FILE_DIFF_CMD         = 2;

    /**
     * Sent only in the getfiles Request-type header, as "getfiles/2", while update requests carry
     * "update/12".
     */
    static final int GETFILES_VERSION = 2;

    /**
     * Written into every request header and into the update Request-type field; a reply naming
     * another version is handed to Protocol.getProtocol.
     */
    int getVersion() {
        return 12;
    }

    /**
     * Serializes the index tree depth-first. A directory is a short child count followed by each
     * child's UTF name and subtree; a file is a short -1 followed by its two checksum longs.
     * Excluded children are left out of both the count and the listing, so the count must be
     * computed first. For example, three children with one excluded writes 2 and then two entries.
     */
    void writeIndex(FastOutputStream os, Index index) {
        if (index.isDirectory()) {
            Index[] children = index.children;
            int nchildren = index.nchildren;

            // Counts down from nchildren, subtracting each excluded child, so the written count
            // matches the entries emitted below.
            for (int i = nchildren; --i >= 0; ) {
                if (children[i].exclude()) {
                    nchildren--;
                }
            }

            os.writeShort(nchildren);

            // Reset to the full child total because the second pass must visit every slot and skip
            // the excluded ones itself.
            nchildren = index.nchildren;

            for (int i = 0; i < nchildren; i++) {
                Index child = children[i];

                if (!child.exclude()) {
                    os.writeUTF(child.name);
                    writeIndex(os, child);
                }
            }
        }
        else {
            // The -1 marker tells a reader this entry is a file, since a directory count is never
            // negative.
            os.writeShort(-1);
            os.writeLong(index.getChecksum1());
            os.writeLong(index.getChecksum2());
        }
    }

    /**
     * Builds the update body: fixed header, request type, platform strings, channel name, two
     * length-prefixed byte blocks, and then either the index checksum (precise) or the full index
     * tree.
     */
    void writeUpdateRequest(FastOutputStream os, boolean precise) {
        os.writeInt(MAGIC_NUMBER);
        os.writeShort(getVersion());
        os.writeLong(upd.id);
        os.writeUTF(upd.transmitterHost);
        os.writeInt(upd.transmitterPort);
        os.writeShort(FLAGS);
        // Zero sits in the header slot where replies carry the length of extra header bytes that
        // the reader skips.
        os.writeInt(0);
        os.write(precise ? REQUEST_OPT_UPDATE : REQUEST_UPDATE);
        os.writeUTF(OS_NAME);
        os.writeUTF(OS_ARCH);
        os.writeUTF(OS_VERSION);
        // Integer division, then narrowed to a short; an offset of 3600000 is sent as 60.
        os.writeShort((int)(TIMEZONE_OFFSET / 60000L));
        os.writeUTF(upd.channel);

        // A null log is sent as length 0, so the receiver sees it exactly as an empty array;
        // profile below follows the same rule.
        if (upd.log != null) {
            os.writeInt(upd.log.length);
            os.write(upd.log, 0, upd.log.length);

        }
        else {
            os.writeInt(0);

        }

        if (upd.profile != null) {
            os.writeInt(upd.profile.length);
            os.write(upd.profile, 0, upd.profile.length);

        }
        else {
            os.writeInt(0);

        }

        // The precise form sends only the index checksum; if the server answers INDEX_REQUIRED,
        // update(false) resends with the whole tree instead.
        if (precise) {
            upd.index.writeChecksum(os);
        }
        else {
            // NO_DATA here precedes the tree written by writeIndex.
            os.writeShort(NO_DATA);

            writeIndex(os, upd.index);
        }
    }

    /**
     * Builds the getfiles body with the same header as an update request but with the encoded
     * channel name, then writes one entry per TransferFile in list order.
     */
    void writeGetFilesRequest(FastOutputStream os, Vector files,
        boolean precise)
    {
        os.writeInt(MAGIC_NUMBER);
        os.writeShort(getVersion());
        os.writeLong(upd.id);
        os.writeUTF(upd.transmitterHost);
        os.writeInt(upd.transmitterPort);
        os.writeShort(FLAGS);
        os.writeInt(0);
        os.write(REQUEST_GETFILES);
        os.writeUTF(upd.encChannel);
        os.writeInt(files.size());

        Enumeration e = files.elements();

        while (e.hasMoreElements()) {
            TransferFile tf = (TransferFile)e.nextElement();

            // A non-precise pass always asks for whole files from offset 0, ignoring any resume
            // offset or delta original; getFiles uses this for its retry of entries that did not
            // complete.
            if (!precise) {
                os.write(COMPLETE_FILE_REQUEST);
                tf.checksum.writeChecksum(os);
                os.writeInt(0);
            }
            else if (tf.offset == 0 && tf.original != null) {
                os.write(FILE_DIFF_REQUEST);
                tf.checksum.writeChecksum(os);
                tf.original.writeChecksum(os);
            }
            else {
                // The file is requested from tf.offset, which is 0 for a fresh download or a
                // 64-byte-aligned resume point.
                os.write(COMPLETE_FILE_REQUEST);
                tf.checksum.writeChecksum(os);
                os.writeInt(tf.offset);
            }
        }
    }

    /**
     * Writes the body in BUFFER_SIZE chunks, flushing each one before reporting it to upd.add;
     * 10000 bytes go out as 4096, 4096 and 1808.
     */
    void writeData(OutputStream os, byte[] data, int datalen)
        throws IOException
    {
        upd.start(datalen);

        try {
            int offset = 0;

            while (offset < datalen) {
                int len = Math.min(BUFFER_SIZE, datalen - offset);

                os.write(data, offset, len);
                os.flush();

                offset += len;

                upd.add(len);
            }
        }
        finally {
            // Runs in finally so every upd.start is matched by upd.done even if a write throws.
            upd.done();
        }
    }

    /**
     * The default entry point uses the precise form, sending only the index checksum.
     */
    boolean update() {
        return update(true);
    }

    /**
     * Sends one update request and acts on the reply. Returns true only when the new index is
     * installed, when the server reports no changes, or when a redirect, protocol handoff or index
     * resend triggered here succeeds.
     */
    boolean update(boolean precise) {
        boolean status = false;
        // The body is built once in memory so its length is known for post() and the same bytes
        // can be resent on each connection attempt.
        FastOutputStream rfous = new FastOutputStream();

        writeUpdateRequest(rfous, precise);

        int rflen = rfous.size();
        byte[] rf = rfous.getByteArray();
        HTTPRequest request = upd.http.create(upd.repeaterHost,
            upd.repeaterPort, upd.encChannel);

        // Through a proxy the body is passed through EncoderStream and marked by the
        // Content-Encoding field added below; rflen must be updated to the encoded length.
        if (request.proxy()) {
            rf = EncoderStream.encode(rf, rflen);
            rflen = rf.length;
        }

        try {
            // Repeats connect, post and write until reply() returns something other than -1; there
            // is no attempt limit.
            while (true) {
                upd.notify(CASTANET_UPDATE_CONNECTING, request.getHost());

                request.connect();

                if (request.proxy()) {
                    request.addField("Content-Encoding", "true");
                }

                request.addField("Pragma", "no-cache");
                request.addField("Content-type", "application/marimba");
                request.addField("Request-type", "update/" + getVersion());

                upd.notify(CASTANET_UPDATE_SENDING, request.getHost());

                request.post(rflen);

                writeData(request.getOutputStream(), rf, rflen);

                upd.notify(CASTANET_UPDATE_WAITING, request.getHost());

                if (request.reply() != -1) {
                    break;
                }
            }

            // Any HTTP status other than 200 is reported and the body is not read.
            if (request.getResult() != 200) {
                upd.notify(CASTANET_ERROR_HTTP, new Integer(request.getResult()));
            }
            else {
                upd.notify(CASTANET_UPDATE_RECEIVING, request.getHost());

                FastInputStream is = new FastInputStream(request.getInputStream());

                int magicnum = is.readInt();

                if (magicnum == MAGIC_NUMBER) {
                    // In the reply header the flags are discarded, and the following int counts
                    // extra header bytes, which are read and dropped one at a time.
                    is.readShort();  // flags

                    // Skip any extended header bytes.

                    int len = is.readInt();

                    while (len-- > 0) {
                        is.read();
                    }

                    // The reply code selects the kind of response.

                    int mode = is.read();

                    // A mode of -1 means the stream ended right after the header.
                    switch (mode) {
                        case -1:
                            upd.notify(CASTANET_ERROR_UNEXPECTED_EOF, "http reply");
                            break;

                        // Two shorts are read and discarded, then upd.repeaterHost and
                        // upd.repeaterPort are replaced, so later requests in this run, including
                        // getFiles, go to the new repeater. The retry goes through update(), which
                        // always uses the precise form.
                        case REDIRECT_TO:
                            // Collect the repeater info from the response.

                            is.readShort();
                            is.readShort();

                            // Update the repeater host and port.

                            upd.repeaterHost = is.readUTF();
                            upd.repeaterPort = is.readInt();

                            // Close the current connection and start a new
                            // one down where the repeater suggested.

                            request.close();

                            // Re-issue the update request.

                            status = update();
                            break;

                        // The reply names a version; the matching Protocol takes over upd and
                        // repeats the whole update, and its result becomes this call's result.
                        case PROTOCOL_UNSUPPORTED:
                            // Collect the version from the response.

                            int version = is.readShort();

                            // Create a protocol class instance.

                            Protocol protocol = Protocol.getProtocol(version);

                            if (protocol != null) {
                                // Close the current connection before
                                // handing over to the other protocol.

                                request.close();

                                // Handoff our upd environment to protocol.

                                protocol.upd = upd;

                                // Defer to protocol to do real work.

                                status = protocol.update();
                            }
                            else {
                                upd.notify(CASTANET_ERROR_PROTOCOL, new Integer(version));
                            }

                            break;

                        case TRY_AGAIN_LATER:
                            // The short after the mode is passed on as the error detail.
                            upd.notify(CASTANET_ERROR_LATER, new Integer(is.readShort()));
                            break;

                        case ERROR_OCCURRED:
                            // The detail is formatted as the int code followed by the UTF message
                            // in parentheses, e.g. "42 (text)".
                            upd.notify(CASTANET_ERROR_MESSAGE, new StringBuffer().
                                append(is.readInt()).
                                append(" (").
                                append(is.readUTF()).
                                append(")").
                                toString());
                            break;

                        case NO_SUCH_CHANNEL:
                            upd.notify(CASTANET_ERROR_NO_SUCH_CHANNEL, upd.channel);
                            break;

                        // FILES_FOLLOW only answers a getfiles request, so here it is an invalid
                        // reply.
                        case FILES_FOLLOW:
                            upd.notify(CASTANET_ERROR_INVALID_REPLY, new Integer(mode));
                            break;

                        case UPDATES_FOLLOW:
                            // checksumMap is filled from the current index by upd.index.add, and
                            // is later read as a map from Checksum to the Index entry holding that
                            // content; the NO_DATA branch, getFiles and readFile use it to find
                            // local copies.
                            Hashtable checksumMap = new Hashtable();

                            upd.index.add(checksumMap);

                            // fileMap keys queued transfers by checksum, so identical content
                            // under several paths is fetched only once; files keeps the transfers
                            // in request order.
                            Hashtable fileMap = new Hashtable();
                            Vector files = new Vector();

                            // Create the cache directory.

                            upd.cache.mkdir();

                            // Validate the current index before modifying it.

                            upd.index.validate();

                            // Read and process all the instructions that
                            // modify the current index.

                            Index updatedIndex = upd.index;
                            // The total byte count is given to upd.start; the variable is then
                            // reused for each entry's length.
                            int length = is.readInt();

                            upd.start(length);

                            // This prefix is joined to every path in the instructions; it stays
                            // empty until a SET_DIR_CMD arrives.
                            String currentdir = "";                  // current directory
                            int count = is.readInt();                // # of instructions

                            // Each iteration consumes one instruction byte and its operands in
                            // stream order; every branch must read exactly its own fields or the
                            // rest of the stream is misread.
                            while (count > 0) {             // process each instruction
                                int cmd;

                                switch (cmd = is.read()) {
                                    case CREATE_FILE_CMD:
                                    case UPDATE_FILE_CMD:
                                    {
                                        // Paths are checked with isChannelRelative before use, so
                                        // an absolute path or a .. segment ends the update before
                                        // the index or cache is changed for that entry.
                                        String path = currentdir + is.readUTF();

                                        if (!isChannelRelative(path)) {
                                            upd.notify(CASTANET_ERROR_UNEXPECTED_EOF, path);
                                            return false;
                                        }

                                        // The checksum read from the stream names both the index
                                        // entry and the cache file the content is stored under.
                                        Checksum cs = new Checksum(is);
                                        // This is the entry's own byte count, replacing the total
                                        // that was passed to upd.start.
                                        length = is.readInt();

                                        // Read the data mode of the entry.

                                        int dataMode = is.read();

                                        // Update the user.

                                        upd.notify(cmd == CREATE_FILE_CMD ? CASTANET_UPDATE_CREATE : CASTANET_UPDATE_UPDATE, path);

                                        // Augment existing index with the instruction.

                                        updatedIndex = updatedIndex.insert(path, new Index(cs, dataMode == IMMEDIATE_DATA_NO_INDEX));

                                        // The entry has already been inserted into updatedIndex
                                        // with a flag that is true only for
                                        // IMMEDIATE_DATA_NO_INDEX. For NO_DATA the bytes are not
                                        // in the reply, and each break below leaves the
                                        // instruction switch, so the instruction still counts.
                                        if (dataMode == NO_DATA) {
                                            // A local copy that no longer matches cs is
                                            // downloaded like any other file.
                                            if (checksumMap.get(cs) != null && cs.equals(upd.checksumFile(upd.dataFile((Index)checksumMap.get(cs))))) {
                                                // The local data file becomes the cache copy;
                                                // copyFile is skipped when the cache already holds a
                                                // file of the same length.
                                                File file = upd.dataFile((Index)checksumMap.get(cs));
                                                File cached = upd.cacheFile(cs);

                                                // The update stops here only when both tests fail,
                                                // i.e. no same-length cached copy exists and
                                                // copying the local file into the cache fails.
                                                if ((cached.exists() && cached.length() == file.length()) || upd.copyFile(file, cached)) {
                                                    break;
                                                }

                                                return false;
                                            }
                                            else if (fileMap.get(cs) == null) {
                                                // A new transfer is queued only when this checksum
                                                // is not queued yet; a second path with the same
                                                // content relies on the first transfer's cache file.
                                                TransferFile tf = new TransferFile(path, cs, length);
                                                File cached = upd.cacheFile(cs);

                                                // Query the cache to see if a partial copy has been downloaded.

                                                if (cached.exists()) {
                                                    // If the file exists and is of the appropriate length then
                                                    // we are ready to install it without reading any data.

                                                    if (cached.length() == length) {
                                                        break;
                                                    }

                                                    // Calculate the offset, ensuring it is 64 byte aligned.

                                                    tf.offset = (int)(cached.length() & 0xffffffc0);
                                                }
                                                else {
                                                    // Attempt to find a file in the existing index that may be
                                                    // used as the basis of a delta.

                                                    tf.original = upd.index.lookup(path);
                                                }

                                                // The mask above rounds the resume point down to a
                                                // multiple of 64: a 1000-byte partial file resumes
                                                // at 960, and one under 64 bytes resumes at 0. The
                                                // int mask is sign-extended to long, so only the low
                                                // six bits are cleared.
                                                fileMap.put(cs, tf);
                                                files.addElement(tf);
                                            }

                                            // A checksum that is already queued reaches here
                                            // without adding anything.
                                            break;
                                        }

                                        // Read the immediate file data into the cache.

                                        if (!readFile(is, length, cs, path)) {
                                            // Inline data is written straight into the cache file
                                            // for cs without a checksum check, and any read or
                                            // write failure abandons the update.
                                            return false;
                                        }

                                        break;
                                    }

                                    // Directories are inserted as empty Index entries after the
                                    // same path check as files.
                                    case CREATE_DIR_CMD: {
                                        String path = currentdir + is.readUTF();

                                        if (!isChannelRelative(path)) {
                                            upd.notify(CASTANET_ERROR_UNEXPECTED_EOF, path);
                                            return false;
                                        }

                                        //insert dirs immediately
                                        upd.notify(CASTANET_UPDATE_MKDIR, path);
                                        updatedIndex = updatedIndex.insert(path, new Index());
                                        break;
                                    }

                                    // Removes the path from the new index being built, after the
                                    // same path check as the other commands.
                                    case DELETE_PATH_CMD: {
                                        String path = currentdir + is.readUTF();

                                        if (!isChannelRelative(path)) {
                                            upd.notify(CASTANET_ERROR_UNEXPECTED_EOF, path);
                                            return false;
                                        }

                                        //delete paths immediately
                                        upd.notify(CASTANET_UPDATE_DELETE, path);
                                        updatedIndex = updatedIndex.delete(path);
                                        break;
                                    }

                                    // The directory is replaced, not nested: "lib" turns a later
                                    // name "x.jar" into "lib/x.jar", and an empty string returns
                                    // to the channel root.
                                    case SET_DIR_CMD:
                                        currentdir = is.readUTF();

                                        if (currentdir.length() > 0) {
                                            currentdir += "/";
                                        }

                                        // Setting the directory is not counted as an instruction.
                                        continue;

                                    // An unrecognised instruction byte reads no operands and still
                                    // counts as one instruction.
                                    default:
                                        break;
                                }

                                count--;
                            }

                            upd.done();

                            // The update reply has been fully read, so the connection is closed
                            // before getFiles opens its own request.
                            request.close();

                            // Fetch the files that were not sent inline.

                            if (!getFiles(files, fileMap, checksumMap, true) || upd.canceled) {
                                // Nothing is saved or installed if a transfer failed or the run
                                // was cancelled; status stays false.
                                break;
                            }

                            // Save the new index to disk.

                            File newindex = new File(upd.dir, "holding.mrb");

                            // The new index is written to holding.mrb in upd.dir only after all
                            // file data is in the cache, and before install.
                            if (!IndexStore.save(newindex, updatedIndex)) {
                                upd.notify(CASTANET_ERROR_WRITE_ERROR, newindex);
                                break;
                            }

                            upd.notify(CASTANET_UPDATE_INSTALLING, null);

                            // Install the new index.

                            if (!upd.install(updatedIndex)) {
                                // status stays false if installation fails.
                                break;
                            }

                            // Notify that we finished.

                            upd.notify(CASTANET_UPDATE_DONE, null);

                            status = true;

                            break;

                        // The server found nothing to change; both notifications are sent and the
                        // call succeeds.
                        case NO_UPDATES_NEEDED:
                            upd.notify(CASTANET_UPDATE_NO_CHANGES, null);
                            upd.notify(CASTANET_UPDATE_DONE, null);

                            status = true;

                            break;

                        // The server could not use the checksum-only request; resending with
                        // precise false includes the full index tree.
                        case INDEX_REQUIRED:
                            // Resend the request with the full index.
                            status = update(false);
                            break;

                        default:
                            upd.notify(CASTANET_ERROR_INVALID_COMMAND, new Integer(mode));
                            break;
                    }
                }
                else {
                    upd.notify(CASTANET_ERROR_MAGIC, new Integer(magicnum));
                }
            }
        }
        catch (UnknownHostException e) {
            // Connection problems are reported and turned into a false result instead of an
            // exception.
            upd.notify(CASTANET_ERROR_UNKNOWN_HOST, e.getMessage());
        }
        catch (IOException e) {
            upd.notify(CASTANET_ERROR_CONNECT_FAILED, e);
        }
        finally {
            // Closing here also covers the paths that return early from inside the instruction
            // loop.
            request.close();
        }

        return status;
    }

    /**
     * Requests the queued files and stores each one in the cache. files and files2get both lose
     * each entry that succeeds, so after a pass only entries still needing work remain. Returns
     * true when the list is empty at the start or after all passes succeed.
     */
    boolean getFiles(Vector files, Hashtable files2get, Hashtable checksumMap, boolean precise)
    {
        boolean status = false;
        int size = files.size();

        // With nothing to fetch, no request is sent and the caller goes on to save the index.
        if (size == 0) {
            upd.notify(CASTANET_UPDATE_NO_CHANGES, null);

            return true;
        }

        // Built and sent the same way as the update request, including proxy encoding and the
        // retry loop, but with a getfiles Request-type.
        FastOutputStream rfous = new FastOutputStream();

        writeGetFilesRequest(rfous, files, precise);

        int rflen = rfous.size();
        byte[] rf = rfous.getByteArray();
        HTTPRequest request = upd.http.create(upd.repeaterHost,
            upd.repeaterPort, upd.encChannel);

        if (request.proxy()) {
            rf = EncoderStream.encode(rf, rflen);
            rflen = rf.length;
        }

        try {
            while (true) {
                upd.notify(CASTANET_UPDATE_CONNECTING, request.getHost());

                request.connect();

                if (request.proxy()) {
                    request.addField("Content-Encoding", "true");
                }

                request.addField("Pragma", "no-cache");
                request.addField("Content-type", "application/marimba");
                request.addField("Request-type", "getfiles/" +
                    GETFILES_VERSION);

                upd.notify(CASTANET_UPDATE_SENDING, request.getHost());

                request.post(rflen);

                writeData(request.getOutputStream(), rf, rflen);

                upd.notify(CASTANET_UPDATE_WAITING, request.getHost());

                if (request.reply() != -1) {
                    break;
                }
            }

            if (request.getResult() != 200) {
                upd.notify(CASTANET_ERROR_HTTP, new Integer(request.getResult()));
            }
            else {
                upd.notify(CASTANET_UPDATE_RECEIVING, request.getHost());

                FastInputStream is = new FastInputStream(request.getInputStream());

                int magicnum = is.readInt();

                if (magicnum == MAGIC_NUMBER) {
                    is.readShort();  // flags

                    // Skip any extended header bytes.

                    int len = is.readInt();

                    while (len-- > 0) {
                        is.read();
                    }

                    int mode = is.read();

                    switch (mode) {
                        case -1:
                            upd.notify(CASTANET_ERROR_UNEXPECTED_EOF, "http reply");
                            break;

                        // Moves to the new repeater and repeats the same request with the same
                        // lists and precise setting.
                        case REDIRECT_TO:
                            // Collect the repeater info from the response.

                            is.readShort();
                            is.readShort();

                            // Update the repeater host and port.

                            upd.repeaterHost = is.readUTF();
                            upd.repeaterPort = is.readInt();

                            // Close the current connection and start a new
                            // one down where the repeater suggested.

                            request.close();

                            // Re-issue the getfiles request.

                            status = getFiles(files, files2get, checksumMap, precise);
                            break;

                        // Hands the same lists, maps and precise flag to the Protocol for the
                        // version named in the reply.
                        case PROTOCOL_UNSUPPORTED:
                            // Collect the version from the response.

                            int version = is.readShort();

                            // Create a protocol class instance.

                            Protocol protocol = Protocol.getProtocol(version);

                            if (protocol != null) {
                                // Close the current connection before
                                // handing over to the other protocol.

                                request.close();

                                // Handoff our upd environment to protocol.

                                protocol.upd = upd;

                                // Defer to protocol to do real work.

                                status = protocol.getFiles(files, files2get, checksumMap, precise);
                            }
                            else {
                                upd.notify(CASTANET_ERROR_PROTOCOL, new Integer(version));
                            }

                            break;

                        case TRY_AGAIN_LATER:
                            upd.notify(CASTANET_ERROR_LATER, new Integer(is.readShort()));
                            break;

                        case ERROR_OCCURRED:
                            upd.notify(CASTANET_ERROR_MESSAGE, new StringBuffer().
                                append(is.readInt()).
                                append(" (").
                                append(is.readUTF()).
                                append(")").
                                toString());
                            break;

                        case NO_SUCH_CHANNEL:
                            upd.notify(CASTANET_ERROR_NO_SUCH_CHANNEL, upd.channel);
                            break;

                        // UPDATES_FOLLOW only answers an update request.
                        case UPDATES_FOLLOW:
                            upd.notify(CASTANET_ERROR_INVALID_REPLY, new Integer(mode));
                            break;

                        // The payload header gives the number of file entries and a total byte
                        // count used for progress.
                        case FILES_FOLLOW:
                            // File Payload(s)

                            int count = is.readInt();
                            int length = is.readInt();

                            // Create the cache directory.

                            upd.cache.mkdir();

                            // A negative total is replaced by the bytes still needed per queued
                            // file: files of 5000 bytes resuming at 960 and 2000 bytes from 0 give
                            // 4040 + 2000 = 6040.
                            if (length < 0) {
                                length = 0;

                                Enumeration e = files.elements();

                                while (e.hasMoreElements()) {
                                    TransferFile tf = (TransferFile)e.nextElement();

                                    length += (tf.length - tf.offset);
                                }
                            }

                            upd.start(length);

                            // Each entry is an encoding byte, a flags short and the new file
                            // checksum, then fields that depend on the encoding, then a data
                            // length.
                            while (count-- > 0) {

                                int encoding = is.read();
                                short flags = is.readShort();
                                Checksum newcs = new Checksum(is);
                                Checksum oldcs = null;

                                // An invalid checksum is reported as unexpected end of input and
                                // ends the whole call.
                                if (!newcs.valid()) {
                                    upd.notify(CASTANET_ERROR_UNEXPECTED_EOF, "input");
                                    return false;
                                }

                                // Entries are matched to requests by checksum, not by order; a
                                // checksum that was not requested is fatal.
                                TransferFile tf = (TransferFile)files2get.get(newcs);

                                if (tf == null) {
                                    upd.notify(CASTANET_ERROR_UNEXPECTED_FILE, newcs);
                                    return false;
                                }

                                // An unknown encoding reads no extra field and is treated as a
                                // complete file from offset 0.
                                int offset = 0;
                                int datalen = tf.length;

                                switch (encoding) {
                                    case COMPLETE_FILE_CMD:
                                        offset = is.readInt();
                                        break;

                                    case FILE_DIFF_CMD:
                                        oldcs = new Checksum(is);
                                        break;

                                    default:
                                        break;
                                }

                                // The data length on the wire replaces tf.length.
                                datalen = is.readInt();

                                upd.notify(CASTANET_UPDATE_TRANSFER, tf.path);

                                // readFile returns 0 on success, 1 on an error it has already
                                // reported, and 2 when the entry should only be retried; the int
                                // len is reused to hold that code.
                                len = readFile(is, tf, flags, newcs, oldcs, offset, datalen, checksumMap);

                                // Result 2 leaves the entry queued for the next pass.
                                switch (len) {
                                    case 0:
                                        files2get.remove(newcs);
                                        files.removeElement(tf);
                                        break;

                                    case 1:
                                        return false;

                                    default:
                                        break;

                                }
                            }

                            upd.done();

                            // Entries that returned 2 or were not in this reply are requested
                            // again with precise false, so the retry asks for whole files from
                            // offset 0.
                            if (files.size() > 0) {
                                status = getFiles(files, files2get, checksumMap, false);
                            }
                            else {
                                status = true;
                            }

                            break;

                        // NO_UPDATES_NEEDED and INDEX_REQUIRED only make sense as answers to an
                        // update request.
                        case NO_UPDATES_NEEDED:
                            upd.notify(CASTANET_ERROR_INVALID_REPLY, new Integer(mode));
                            break;

                        case INDEX_REQUIRED:
                            upd.notify(CASTANET_ERROR_INVALID_REPLY, new Integer(mode));
                            break;

                        default:
                            upd.notify(CASTANET_ERROR_INVALID_COMMAND, new Integer(mode));
                            break;
                    }
                }
                else {
                    upd.notify(CASTANET_ERROR_MAGIC, new Integer(magicnum));
                }
            }
        }
        catch (UnknownHostException e) {
            upd.notify(CASTANET_ERROR_UNKNOWN_HOST, e.getMessage());
        }
        catch (IOException e) {
            upd.notify(CASTANET_ERROR_CONNECT_FAILED, e);
        }
        finally {
            request.close();
        }

        return status;
    }

    /**
     * Writes exactly length inline bytes from the update stream into the cache file named by cs,
     * using upd.buf as scratch, without verifying the checksum. Returns false after reporting the
     * first open, end-of-stream, read, write or close failure.
     */
    boolean readFile(FastInputStream is, int length, Checksum cs, String path)
    {
        File dest = upd.cacheFile(cs);

        byte[] buffer = upd.buf;

        int size = length;
        OutputStream os;

        // Open the destination file.

        try {
            os = new FileOutputStream(dest);
        }
        catch (IOException e) {
            upd.notify(CASTANET_ERROR_CANT_WRITE, dest);

            return false;
        }

        try {
            while (size > 0) {
                // figure out the max number of bytes we can read
                int bufcount = Math.min(size, buffer.length);

                // read up to size bytes
                bufcount = is.read(buffer, 0, bufcount);

                // read may return fewer bytes than asked, so the loop continues until length bytes
                // are written; only -1 counts as truncation.
                if (bufcount < 0) {
                    upd.notify(CASTANET_ERROR_UNEXPECTED_EOF, path);

                    return false;
                }

                // check the stream for errors
                if (is.getError()) {
                    // The input stream's error flag is checked after each read, before those bytes
                    // are written.
                    upd.notify(CASTANET_ERROR_READ_ERROR, path);

                    return false;
                }

                try {
                    os.write(buffer, 0, bufcount);
                }
                catch (IOException e) {
                    upd.notify(CASTANET_ERROR_WRITE_ERROR, dest);

                    return false;
                }

                size -= bufcount;

                upd.add(bufcount);
            }

            return true;
        }
        finally {
            // A close failure is reported as a full disk and overrides the true result with false.
            try {
                os.close();
            }
            catch (IOException e) {
                upd.notify(CASTANET_ERROR_DISK_FULL, dest);

                return false;
            }
        }
    }

    /**
     * Stores one FILES_FOLLOW entry in the cache file for cs and verifies its MD5 checksum. The
     * result tells getFiles what to do: 0 means stored and verified, 1 means fatal with an error
     * already reported, and 2 means discard and retry as a complete file.
     */
    int readFile(FastInputStream is, TransferFile tf, int flags,
        Checksum cs, Checksum oldcs, int offset, int datalen,
        Hashtable cs2f)
    {
        File dest = upd.cacheFile(cs);
        byte[] buffer = upd.buf;
        int size = datalen;

        // Open the destination file.

        MD5OutputStream os;

        try {
            // When resuming, the first offset bytes already in the cache are hashed again so the
            // digest can continue over the new bytes, and the file is written from offset rather
            // than truncated.
            if (offset > 0) {
                int[] spread = computeDigest(dest, offset);

                // If the existing prefix cannot be read in full, the entry is retried without a
                // notification.
                if (spread == null) {
                    return 2;
                }

                RAFOutputStream raos = new RAFOutputStream(dest);

                raos.seek(offset);

                // spread and offset seed the digest so the final checksum covers the prefix and
                // the appended bytes together; with offset 960 the stream writes from byte 960
                // while hashing as if from byte 0.
                os = new MD5OutputStream(raos, upd.md5, spread, offset);
            }
            else {
                // At offset 0 the file is written from the start.
                os = new MD5OutputStream(dest, upd.md5);
            }
        }
        catch (IOException e) {
            upd.notify(CASTANET_ERROR_CANT_WRITE, dest);

            return 1;
        }

        try {

            // A delta needs the original content, looked up by checksum in cs2f, the checksumMap
            // built from the current index; a missing entry is fatal.
            if (oldcs != null) {
                Index index = (Index)cs2f.get(oldcs);

                if (index == null) {
                    upd.notify(CASTANET_ERROR_FILE_MISSING, oldcs);

                    return 1;
                }

                // Apply the delta to the original.

                RAFInputStream originalIn = null;
                File file = upd.dataFile(index);

                try {
                    originalIn = new RAFInputStream(new RandomAccessFile(file, "r"));
                }
                catch (IOException e) {
                    // An unreadable original is not fatal; the entry falls back to a whole-file
                    // retry.
                    return 2;
                }

                try {
                    // DiffReader.apply reads the original and the delta from the reply stream and
                    // writes the result through os, so the checksum is computed over the rebuilt
                    // file; datalen is not used on this path.
                    if (DiffReader.apply(new FastInputStream(originalIn), is, new FastOutputStream(os))) {
                        // Progress is credited in one step with the full file length.
                        upd.add(tf.length);
                    }
                    else {
                        return 2;
                    }
                }
                catch (IOException e) {
                    return 2;
                }
                finally {
                    try {
                        originalIn.close();
                    }
                    catch (IOException e) {
                        return 2;
                    }
                }
            }
            else {
                // For plain data, exactly datalen bytes are copied from the reply, with the same
                // short-read and error-flag handling as the inline readFile.
                while (size > 0) {
                    // Figure out the max number of bytes to read.

                    int len = Math.min(size, buffer.length);

                    // Read up to 'size'.

                    len = is.read(buffer, 0, len);

                    if (len < 0) {
                        upd.notify(CASTANET_ERROR_UNEXPECTED_EOF, tf.path);

                        return 1;
                    }

                    // Check the stream for errors.

                    if (is.getError()) {
                        upd.notify(CASTANET_ERROR_READ_ERROR, tf.path);

                        return 1;
                    }

                    try {
                        os.write(buffer, 0, len);
                    }
                    catch (IOException e) {
                        upd.notify(CASTANET_ERROR_WRITE_ERROR, dest);

                        return 1;
                    }

                    size -= len;

                    upd.add(len);
                }
            }
        }
        finally {
            try {
                // A close failure deletes the partial file and returns 1, overriding any earlier
                // result.
                os.close();
            }
            catch (IOException e) {
                upd.notify(CASTANET_ERROR_DISK_FULL, dest);

                dest.delete();

                return 1;
            }
        }

        // Compare file checksums.

        if (!cs.equals(os.getChecksum())) {
            // A file that fails the check is removed from the cache.
            dest.delete();

            // Only a full download from byte 0 is a hard failure; a mismatch after a resume or a
            // delta returns 2 so getFiles requests the whole file again.
            if ((offset == 0) && (oldcs == null)) {
                upd.notify(CASTANET_ERROR_CHECKSUM_MISMATCH, dest);

                return 1;
            }
            else {
                return 2;
            }
        }

        return 0;
    }

    /**
     * Accepts only paths inside the channel. It rejects a leading slash or backslash, anything
     * java.io.File treats as absolute on this platform, and any segment equal to ".." with either
     * separator. For example, "a/../b" fails on its middle segment, while "a/..b" and "a\b" pass.
     */
    private static boolean isChannelRelative(String path) {
        if (path.startsWith("/") || path.startsWith("\\") || new File(path).isAbsolute()) {
            return false;
        }

        int start = 0;
        int n = path.length();

        // i runs to n inclusive so the segment after the last separator is also checked; "a/.."
        // fails when i reaches 4.
        for (int i = 0; i <= n; i++) {
            if (i == n || path.charAt(i) == '/' || path.charAt(i) == '\\') {
                if (path.substring(start, i).equals("..")) {
                    return false;
                }
                start = i + 1;
            }
        }

        return true;
    }

    /**
     * Reads the first length bytes of file through an MD5InputStream and returns its digest state
     * for MD5OutputStream to continue from. Returns null if the file cannot be opened or read, is
     * shorter than length, or fails to close, so readFile falls back to a complete transfer.
     */
    int[] computeDigest(File file, int length)
    {
        byte[] buffer = upd.buf;
        MD5InputStream is;

        try {
            is = new MD5InputStream(file, upd.md5);
        }
        catch (IOException e) {
            return null;
        }

        try {
            int size = length;

            // Bytes are read into upd.buf only to feed the digest; their contents are discarded.
            while (size > 0) {
                // Figure out the max number of bytes to read.

                int len = Math.min(size, buffer.length);

                // Read up to 'size'.

                len = is.read(buffer, 0, len);

                if (len < 0) {
                    return null;
                }

                size -= len;
            }
        }
        catch (IOException e) {
            return null;
        }
        finally {
            try {
                is.close();
            }
            catch (IOException e) {
                return null;
            }
        }

        return is.getDigest();
    }
}
