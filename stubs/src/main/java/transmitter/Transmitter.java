/*
 * Stands for the transmitter, the server program that publishes channels
 * (it is not part of the project). This small replacement serves channel
 * folders over HTTP as the client code (marimba.castanet.update.Protocol_12,
 * marimba.castanet.client.Protocol_11 and ListingRequest) speaks it: the
 * listing, update, getfiles, unsubscribe and redirect requests, directly or
 * in the form a client sends through a proxy. Each answer is computed from
 * the folder when it is asked for.
 *
 *   java transmitter.Transmitter <port> <folder>
 *
 * Every sub-folder of <folder> is a channel (with its properties.txt). It
 * listens on 127.0.0.1 only; port 0 takes a free port.
 */
package transmitter;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Hashtable;

import marimba.castanet.client.Index;
import marimba.castanet.util.Checksum;
import marimba.castanet.util.EncoderStream;
import marimba.castanet.util.MD5;
import marimba.castanet.util.MD5InputStream;
import marimba.castanet.util.Props;
import marimba.io.FastInputStream;
import marimba.io.FastOutputStream;
import marimba.util.QuickSort;

/**
 * Accepts connections in run, one thread each, and serve parses one HTTP/1.0 request line and its
 * headers, strips the proxy form of the path, and either returns the HTML listing or hands a POST
 * body to post. post checks the magic number and version, skips the client's fixed fields, and
 * switches on the request type. Update and checksum requests rebuild the channel's Index from disk
 * through makeIndex, which also stores each file's bytes in the shared versions table by checksum.
 * diff then merges the client's tree against that index, and getfiles finds file contents only in
 * versions, so it needs an earlier index build in the same process.
 */
public class Transmitter implements Runnable {
    static final int MAGIC = 0xcafebeef;
    /** Files up to this size go with the update reply, larger ones by getfiles */
    static final int IMMEDIATE_LIMIT = 1024;

    File root;
    ServerSocket server;
    MD5 md5 = new MD5();
    /** The content of every file version seen, by checksum (for getfiles and diffs) */
    Hashtable versions = new Hashtable();

    public Transmitter(int port, File root) throws IOException {
        this.root = root;
        server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
    }

    public int getPort() {
        return server.getLocalPort();
    }

    public void close() throws IOException {
        server.close();
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 2 || !new File(args[1]).isDirectory()) {
            System.err.println("use: Transmitter <port> <folder of channels>");
            System.exit(1);
        }
        Transmitter t = new Transmitter(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("transmitter: 127.0.0.1:" + t.getPort() + " serves " + args[1]);
        t.run();
    }

    /**
     * Accept connections until closed; one thread per connection.
     */
    public void run() {
        try {
            while (true) {
                final Socket s = server.accept();
                new Thread("transmitter " + s.getPort()) {
                    public void run() {
                        serve(s);
                    }
                }.start();
            }
        } catch (IOException e) {
        }
    }

    /**
     * Read one HTTP/1.0 request and answer it; the connection is then closed.
     */
    void serve(Socket s) {
        try {
            s.setSoTimeout(30000);
            FastInputStream in = new FastInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            String line = in.readLine();
            java.util.StringTokenizer st = new java.util.StringTokenizer((line == null) ? "" : line, " ");
            String[] req = new String[st.countTokens()];
            for (int i = 0; i < req.length; i++) {
                req[i] = st.nextToken();
            }
            Hashtable fields = new Hashtable();
            for (String l = in.readLine(); l != null && l.length() > 0; l = in.readLine()) {
                int i = l.indexOf(':');
                if (i > 0) {
                    fields.put(l.substring(0, i).trim().toLowerCase(), l.substring(i + 1).trim());
                }
            }
            if (req.length != 3) {
                reply(out, 400, "Bad Request", "text/plain", new FastOutputStream());
                return;
            }
            String path = req[1];
            // the proxy form: http://host:port/path
            if (path.startsWith("http://")) {
                int i = path.indexOf('/', 7);
                path = (i < 0) ? "/" : path.substring(i);
            }
            if (req[0].equals("GET") && path.equals("/channels?listing")) {
                reply(out, 200, "OK", "text/html", listing());
            } else if (req[0].equals("POST") && fields.get("content-length") != null) {
                int len = Integer.parseInt((String)fields.get("content-length"));
                byte[] body = new byte[len];
                in.readFully(body, 0, len);
                if (in.getError()) {
                    return;
                }
                if ("true".equals(fields.get("content-encoding"))) {
                    body = EncoderStream.encode(body, len);
                }
                reply(out, 200, "OK", "application/marimba", post(path.substring(1), new FastInputStream(body)));
            } else {
                reply(out, 404, "Not Found", "text/plain", new FastOutputStream());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                s.close();
            } catch (IOException e) {
            }
        }
    }

    void reply(OutputStream out, int code, String reason, String type, FastOutputStream body) throws IOException {
        FastOutputStream o = new FastOutputStream(out);
        o.print("HTTP/1.0 " + code + " " + reason + "\r\n");
        o.print("Content-type: " + type + "\r\n");
        o.print("Content-Length: " + body.size() + "\r\n\r\n");
        o.write(body.getByteArray(), 0, body.size());
        o.flush();
    }

    //
    // Channels
    //

    static String encodeName(String name) {
        StringBuffer sb = new StringBuffer(name);
        for (int i = 0; i < sb.length(); i++) {
            char c = sb.charAt(i);
            if (!((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9'))) {
                sb.setCharAt(i, '_');
            }
        }
        return sb.toString();
    }

    Props properties(File chan) {
        Props p = new Props(new File(chan, "properties.txt"));
        p.load();
        return p;
    }

    /**
     * The channel folder for a name: the folder's name, the name in its
     * properties, or the encoded form of either.
     */
    File channel(String name) {
        String[] list = root.list();
        for (int i = 0; list != null && i < list.length; i++) {
            File f = new File(root, list[i]);
            String title = properties(f).getProperty("name", list[i]);
            if (f.isDirectory() && (name.equals(list[i]) || name.equals(encodeName(list[i])) ||
                                    name.equals(title) || name.equals(encodeName(title)))) {
                return f;
            }
        }
        return null;
    }

    /**
     * The index of a folder: MD5 leaves with their sizes, sorted children,
     * directory checksums as Index.validate computes them.
     */
    Index makeIndex(File f) throws IOException {
        String[] list = f.list();
        if (list == null) {
            byte[] data = new byte[(int)f.length()];
            MD5InputStream in = new MD5InputStream(new FileInputStream(f), md5);
            try {
                for (int n = 0, r; n < data.length; n += r) {
                    if ((r = in.read(data, n, data.length - n)) < 0) {
                        throw new IOException("read error: " + f);
                    }
                }
            } finally {
                in.close();
            }
            Checksum cs = in.getChecksum();
            versions.put(cs, data);
            return new Index(data.length, cs.getChecksum1(), cs.getChecksum2(), false);
        }
        QuickSort.sort(list, 0, list.length);
        Index index = new Index(list.length);
        for (int i = 0; i < list.length; i++) {
            Index child = makeIndex(new File(f, list[i]));
            index.children[index.nchildren++] = child;
            child.name = list[i];
            child.parent = index;
        }
        return index;
    }

    FastOutputStream listing() throws IOException {
        FastOutputStream out = new FastOutputStream();
        out.print("<html><body>\n");
        String[] list = root.list();
        QuickSort.sort(list, 0, list.length);
        for (int i = 0; i < list.length; i++) {
            File f = new File(root, list[i]);
            if (f.isDirectory()) {
                Props p = properties(f);
                out.print("<!--info\n" + encodeName(list[i]) + "\n" + p.getProperty("name", list[i]) + "\n" +
                          makeIndex(f).getSize() + "\n" + p.getProperty("description", "") + "\n-->\n");
            }
        }
        out.print("</body></html>\n");
        return out;
    }

    //
    // The protocol
    //

    FastOutputStream header(int mode) {
        FastOutputStream out = new FastOutputStream();
        out.writeInt(MAGIC);
        out.writeShort(0);
        out.writeInt(0);
        out.write(mode);
        return out;
    }

    static byte[] read(FastInputStream in) {
        byte[] b = new byte[in.readInt()];
        in.readFully(b, 0, b.length);
        return b;
    }

    /**
     * Answer a posted request.
     */
    FastOutputStream post(String chan, FastInputStream in) throws IOException {
        if (in.readInt() != MAGIC) {
            return error(1, "bad magic number");
        }
        int version = in.readShort();
        if (version != 11 && version != 12) {
            FastOutputStream out = header(1);
            out.writeShort(12);
            return out;
        }
        in.readLong();
        in.readUTF();
        in.readInt();
        in.readShort();
        read(in);
        int type = in.read();
        switch (type) {
          case 1:
          case 2: {
            in.readUTF();
            in.readUTF();
            in.readUTF();
            in.readShort();
            File dir = channel(in.readUTF());
            read(in);
            read(in);
            if (dir == null) {
                return header(4);
            }
            Index index = makeIndex(dir);
            index.validate();
            if (type == 2) {
                return header(index.equals(new Checksum(in)) ? 3 : 5);
            }
            in.readShort();
            Index client = readIndex(in);
            client.validate();
            FastOutputStream records = new FastOutputStream();
            int[] counts = new int[2];
            diff(client, index, "", records, counts);
            if (counts[0] == 0) {
                return header(3);
            }
            FastOutputStream out = header(2);
            out.writeInt(counts[1]);
            out.writeInt(counts[0]);
            out.write(records.getByteArray(), 0, records.size());
            return out;
          }
          case 3:
            in.readUTF();
            read(in);
            return header(8);
          case 4:
            return getfiles(in);
          case 5: {
            FastOutputStream out = header(7);
            out.writeShort(1);
            out.writeShort(0);
            return out;
          }
          default:
            return error(2, "bad request type " + type);
        }
    }

    FastOutputStream error(int code, String msg) {
        FastOutputStream out = header(10);
        out.writeInt(code);
        out.writeUTF(msg);
        return out;
    }

    /**
     * Read an index as a client sends it (no excluded leaves).
     */
    Index readIndex(FastInputStream in) {
        int n = in.readShort();
        if (n < 0) {
            return new Index(in.readLong(), in.readLong(), false);
        }
        Index index = new Index(n);
        while (n-- > 0) {
            String name = in.readUTF();
            Index child = readIndex(in);
            index.children[index.nchildren++] = child;
            child.name = name;
            child.parent = index;
        }
        return index;
    }

    /**
     * Merge the client's and the channel's sorted trees into the records
     * that turn the one into the other; counts[0] counts the records,
     * counts[1] the bytes of immediate data.
     */
    void diff(Index cli, Index srv, String prefix, FastOutputStream out, int[] counts) {
        int i = 0, j = 0;
        while (i < cli.nchildren || j < srv.nchildren) {
            Index c = (i < cli.nchildren) ? cli.children[i] : null;
            Index s = (j < srv.nchildren) ? srv.children[j] : null;
            int cmp = (c == null) ? 1 : (s == null) ? -1 : c.name.compareTo(s.name);
            if (cmp < 0 || (cmp == 0 && c.isDirectory() != s.isDirectory())) {
                out.write(4);
                out.writeUTF(prefix + c.name);
                counts[0]++;
                i++;
                continue;
            }
            if (s.isDirectory()) {
                if (cmp > 0) {
                    out.write(2);
                    out.writeUTF(prefix + s.name);
                    counts[0]++;
                    diff(new Index(), s, prefix + s.name + "/", out, counts);
                } else if (!c.equals(s)) {
                    diff(c, s, prefix + s.name + "/", out, counts);
                }
            } else if (cmp > 0 || !c.equals(s)) {
                byte[] data = (byte[])versions.get(s);
                boolean now = data.length <= IMMEDIATE_LIMIT;
                out.write((cmp > 0) ? 1 : 3);
                out.writeUTF(prefix + s.name);
                s.writeChecksum(out);
                out.writeInt(data.length);
                out.write(now ? 1 : 0);
                if (now) {
                    out.write(data, 0, data.length);
                    counts[1] += data.length;
                }
                counts[0]++;
            }
            if (cmp >= 0) {
                j++;
            }
            if (cmp == 0) {
                i++;
            }
        }
    }

    /**
     * Answer a getfiles request: whole files from the asked offset, or a
     * delta against the old version when it is asked for and known.
     */
    FastOutputStream getfiles(FastInputStream in) {
        in.readUTF();
        int n = in.readInt();
        FastOutputStream files = new FastOutputStream();
        int total = 0;
        for (int i = 0; i < n; i++) {
            int kind = in.read();
            Checksum cs = new Checksum(in);
            Checksum old = (kind == 2) ? new Checksum(in) : null;
            int offset = (kind == 1) ? in.readInt() : 0;
            byte[] data = (byte[])versions.get(cs);
            byte[] orig = (old != null) ? (byte[])versions.get(old) : null;
            if (data == null) {
                return error(3, "no such file: " + cs);
            }
            if (offset < 0 || offset > data.length) {
                offset = 0;
            }
            files.write((orig != null) ? 2 : 1);
            files.writeShort(0);
            cs.writeChecksum(files);
            if (orig != null) {
                old.writeChecksum(files);
                data = delta(orig, data);
                offset = 0;
            } else {
                files.writeInt(offset);
            }
            files.writeInt(data.length - offset);
            files.write(data, offset, data.length - offset);
            total += data.length - offset;
        }
        FastOutputStream out = header(9);
        out.writeInt(n);
        out.writeInt(total);
        out.write(files.getByteArray(), 0, files.size());
        return out;
    }

    /**
     * A delta for DiffReader: the common head and tail are copied from the
     * old version, the middle is inserted.
     */
    static byte[] delta(byte[] orig, byte[] data) {
        int head = 0;
        int max = Math.min(orig.length, data.length);
        while (head < max && orig[head] == data[head]) {
            head++;
        }
        int tail = 0;
        while (tail < max - head && orig[orig.length - 1 - tail] == data[data.length - 1 - tail]) {
            tail++;
        }
        FastOutputStream out = new FastOutputStream();
        out.write(1);
        out.writeInt(0);
        out.writeInt(head);
        out.write(2);
        out.writeInt(data.length - head - tail);
        out.write(data, head, data.length - head - tail);
        out.write(1);
        out.writeInt(orig.length - tail);
        out.writeInt(tail);
        out.write(0);
        byte[] b = new byte[out.size()];
        System.arraycopy(out.getByteArray(), 0, b, 0, b.length);
        return b;
    }
}
