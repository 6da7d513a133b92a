/*
 * Checks FastOutputStream and FastInputStream against each other. Values written big-endian into
 * memory are read back, and lines split on both LF and CRLF. A failing source sets a latched error
 * flag instead of throwing, while a failing sink shows up as an IOException from flush. Seek works
 * on arrays and files but throws on an input built from a plain stream.
 */
package marimba.io;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Test;
import static org.junit.Assert.*;

public class FastStreamsTest {
    @Test
    public void bigEndianRoundTrip() {
        FastOutputStream out = new FastOutputStream(2);
        out.writeInt(0xCAFEBEEF);
        out.writeShort(-2);
        out.writeLong(0x0102030405060708L);
        out.writeUTF("a\u00e9\u4e00");
        byte b[] = out.getByteArray();
        assertEquals(0xCA, b[0] & 0xFF);
        assertEquals(0xEF, b[3] & 0xFF);
        // The numbers take 4 + 2 + 8 = 14 bytes. writeUTF adds a 2-byte length, then 1, 2 and 3
        // bytes for its three characters, giving 22 in all.
        assertEquals(14 + 2 + 6, out.size());

        // Only out.size() bytes are passed on, so nothing the array holds past the written data is
        // ever read.
        FastInputStream in = new FastInputStream(new ByteArrayInputStream(b, 0, out.size()), 3);
        assertEquals(0xCAFEBEEF, in.readInt());
        assertEquals(-2, in.readShort());
        assertEquals(0x0102030405060708L, in.readLong());
        assertEquals("a\u00e9\u4e00", in.readUTF());
        // Reaching the end with read() gives -1 without setting the error flag; only the readInt
        // past the end latches it.
        assertFalse(in.getError());
        assertEquals(-1, in.read());
        in.readInt();
        assertTrue(in.getError());
    }

    @Test
    public void readLineTakesLfAndCrlf() {
        FastInputStream in = new FastInputStream("one\r\ntwo\nthree".getBytes());
        assertEquals("one", in.readLine());
        assertEquals("two", in.readLine());
        assertEquals("three", in.readLine());
        assertNull(in.readLine());
    }

    @Test
    public void failingStreamLatchesError() throws IOException {
        InputStream bad = new InputStream() {
            public int read() throws IOException {
                throw new IOException("down");
            }
        };
        FastInputStream in = new FastInputStream(bad);
        // The source's IOException is swallowed: read gives -1 and the error flag is set.
        assertEquals(-1, in.read());
        assertTrue(in.getError());

        FastOutputStream out = new FastOutputStream(new java.io.OutputStream() {
            public void write(int b) throws IOException {
                throw new IOException("down");
            }
        }, 1);
        // writeInt through the failing sink reports nothing itself; the failure has to come out of
        // flush as an IOException.
        out.writeInt(1);
        try {
            out.flush();
            fail();
        } catch (IOException e) {
        }
    }

    @Test
    public void seekInPlaceAndInFiles() throws IOException {
        byte data[] = new byte[8];
        FastOutputStream out = new FastOutputStream(data);
        out.seek(4);
        out.writeInt(42);
        FastInputStream in = new FastInputStream(data);
        in.seek(4);
        assertEquals(42, in.readInt());
        try {
            // An input built on a plain stream can't seek, even to 0, and throws IOException.
            new FastInputStream(new ByteArrayInputStream(data)).seek(0);
            fail();
        } catch (IOException e) {
        }

        // A file is rewritten from its start and ends where the writing ends;
        // a seek to its end appends.
        File f = File.createTempFile("fast", ".txt");
        Files.write(f.toPath(), "a much longer old content".getBytes());
        out = new FastOutputStream(f);
        out.print("new");
        out.close();
        out = new FastOutputStream(f);
        out.seek(f.length());
        out.println(" line");
        // The 3 bytes of "new" plus the 6 of " line\n" put the pointer at 9.
        assertEquals(9, out.getFilePointer());
        out.close();
        assertEquals("new line\n", new String(Files.readAllBytes(f.toPath())));
    }
}
