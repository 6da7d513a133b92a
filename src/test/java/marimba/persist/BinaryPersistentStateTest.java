/*
 * Exercises BinaryPersistentState, which parses a text form of objects and hands each object a
 * PropertyList through setProperties. The text form is a class name, a brace block of key = value
 * lines, nested objects and bracketed arrays of objects. Item writes into the shared made vector,
 * so tests can see the order in which objects receive their properties. The tests cover value
 * conversions and PropertyList setters, creation order and syntax errors. They also cover objects
 * whose class can't be made, unknown classes read as tables through loadPersistentObject, and the
 * loader that ClassLoaderThreadGroup gives threads under it.
 */
package marimba.persist;

import java.awt.Color;
import java.awt.Font;
import java.io.File;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import marimba.io.FastInputStream;
import marimba.io.SyntaxError;
import org.junit.Test;
import static org.junit.Assert.*;

public class BinaryPersistentStateTest {
    /**
     * The binary name with $, because this text is what the parser is given as the class to make
     * for the nested Item.
     */
    static final String ITEM = "marimba.persist.BinaryPersistentStateTest$Item";
    /**
     * Static and shared by every test; only nestedObjectsAreMadeBeforeTheirHolder clears it before
     * checking its order.
     */
    static Vector made = new Vector();

    public static class Item implements PersistentObject {
        PropertyList props;
        public void setProperties(PropertyList p) {
            props = p;
            // Records the name, or "?" for an item without one, at the moment the object gets its
            // properties.
            made.addElement(p.getString("name", "?"));
        }
    }

    static FastInputStream in(String text) {
        return new FastInputStream(text.getBytes());
    }

    @Test
    public void readsEachValueKindThroughTheLoader() throws Exception {
        BinaryPersistentState st = new BinaryPersistentState();
        // Item must still load with this loader set; the loader's parent is the state's previous
        // loader.
        st.setClassLoader(new URLClassLoader(st.getClassLoader(), new File("x.gui").toURI().toURL()));
        Item item = (Item)st.loadObject(in(
            "# a comment\n" +
            ITEM + " {\n" +
            "  on = true\n" +
            "  count = -12\n" +
            "  label =   two words\\n\\{  \n" +
            "  src = ~/images/a.gif\n" +
            "  fore = #ff8000\n" +
            "  font = Dialog-bold-14\n" +
            "  align = right\n" +
            "  map = 000000010a\n" +
            "}\n"));
        PropertyList p = item.props;
        Options align = new Options();
        align.add("left", 11);
        align.add("right", 12);
        assertFalse(st.error);
        assertTrue(p.getBoolean("on", false));
        assertFalse(p.getBoolean("off", false));
        assertEquals(-12, p.getInteger("count", 0));
        // Blanks around the value are dropped, and the escapes \n and \{ become a newline and a
        // plain brace.
        assertEquals("two words\n{", p.getString("label", null));
        // A value starting with ~ comes back from getURL unchanged.
        assertEquals("~/images/a.gif", p.getURL("src", null));
        // #ff8000 is 255, 128, 0. Dialog-bold-14 gives name, style and point size. "right" maps to
        // 12 through the Options table. The hex 000000010a gives five bytes, the last 0x0a = 10.
        assertEquals(new Color(255, 128, 0), p.getColor("fore", null));
        assertEquals(new Font("Dialog", Font.BOLD, 14), p.getFont("font", null));
        assertEquals(12, p.getOption("align", align, 11));
        assertArrayEquals(new byte[] {0, 0, 0, 1, 10}, p.getByteArray("map", null));
        assertEquals(7, p.getInteger("missing", 7));

        // set leaves a default out; an option is kept by its name, an unknown name reads as default
        p.setOption("align", align, 11, 11);
        p.setInteger("count", 3, 0);
        // Setting the default removes the "right" entry the key held before, rather than storing
        // 11.
        assertFalse(p.containsKey("align"));
        assertEquals(3, p.getInteger("count", 0));
        p.put("align", "middle");
        assertEquals(11, p.getOption("align", align, 11));
        p.setOption("align", align, 12, 11);
        assertEquals("right", p.get("align"));
    }

    @Test
    public void nestedObjectsAreMadeBeforeTheirHolder() throws Exception {
        made.removeAllElements();
        Item root = (Item)new BinaryPersistentState().loadObject(in(
            ITEM + " {\n name = root\n content = " + ITEM + " {\n  name = inner\n }\n" +
            " rows = [\n  " + ITEM + " {\n   name = r1\n  }\n  " + ITEM + " {\n   name = r2\n  }\n ]\n" +
            " none = [\n ]\n}\n"));
        // Each nested object, whether under a key or in an array, gets its properties before the
        // object holding it, so root comes last.
        assertEquals("[inner, r1, r2, root]", made.toString());
        assertEquals("inner", ((Item)root.props.getObject("content", null)).props.getString("name", null));
        Object[] rows = root.props.getObjectArray("rows", null);
        assertEquals(2, rows.length);
        assertEquals("r2", ((Item)rows[1]).props.getString("name", null));
        // An empty bracket pair yields a zero-length array, not the null default.
        assertEquals(0, root.props.getObjectArray("none", null).length);
    }

    @Test
    public void malformedInputRaisesSyntaxError() throws Exception {
        String[] bad = {
            "",                                         // no object
            ITEM + " {\n name = a\n",                   // no closing brace
            ITEM + " {\n just words\n}\n",              // not key = value
            "{\n}\n",                                   // no class name
            ITEM + " {\n}\n" + ITEM + " {\n}\n",        // text after the object
            ITEM + " {\n rows = [\n  x = 1\n ]\n}\n",   // an array holds objects only
        };
        // The index in the failure message names which case parsed without error.
        for (int i = 0 ; i < bad.length ; i++) {
            try {
                new BinaryPersistentState().loadObject(in(bad[i]));
                fail("no SyntaxError for input " + i);
            } catch (SyntaxError e) {
            }
        }
    }

    @Test
    public void objectsThatCannotBeMadeAreSkipped() throws Exception {
        BinaryPersistentState st = new BinaryPersistentState();
        Item root = (Item)st.loadObject(in(
            ITEM + " {\n content = no.such.Widget {\n  name = gone\n }\n" +
            " rows = [\n  java.lang.Object {\n  }\n  " + ITEM + " {\n   name = kept\n  }\n ]\n}\n"));
        // A nested object of an unknown class is dropped, leaving content unset. It sets the error
        // flag while the load carries on.
        assertTrue(st.error);
        assertNull(root.props.getObject("content", null));
        // The java.lang.Object element is left out too, so rows keeps only the Item named kept.
        assertEquals(1, root.props.getObjectArray("rows", null).length);
        try {
            new BinaryPersistentState().loadObject(in("no.such.Root {\n}\n"));
            fail("a root that can't be made gave no IOException");
        } catch (IOException e) {
            // A root that can't be made fails the whole load, with an IOException distinct from
            // the SyntaxError of malformed text.
            assertFalse(e instanceof SyntaxError);
        }
    }

    @Test
    public void savedStateReadsAsTablesTheWayUpgradeUsesThem() throws Exception {
        BinaryPersistentState bps = new BinaryPersistentState();
        // Unlike loadObject, loadPersistentObject turns objects of unknown classes into Hashtables
        // of their values. These tables don't set the error flag.
        Hashtable treeState = (Hashtable)bps.loadPersistentObject(in(
            "old.tuner.State {\n collapsed = a,b\n addr = 127.0.0.1\n tunerid = 123456789012L\n" +
            " channels = [\n  old.tuner.Channel {\n   name = News\n   updateTime = 874000000000L\n  }\n" +
            "  old.tuner.Channel {\n   name = 42L Weather\n  }\n ]\n}\n"));
        // An array comes back as a PersistentObject[] whose elements are those tables.
        PersistentObject[] channels = (PersistentObject[])treeState.get("channels");
        assertEquals(2, channels.length);
        Hashtable ch0 = (Hashtable)channels[0];
        assertEquals("News", ch0.get("name"));
        // Digits followed by L read as a Long. "42L Weather" is not all digits and stays a String,
        // as does "a,b".
        assertEquals(new Long(874000000000L), ch0.get("updateTime"));
        // A key absent from the text gives null.
        assertNull(ch0.get("requestTime"));
        assertEquals("42L Weather", ((Hashtable)channels[1]).get("name"));
        assertEquals("a,b", treeState.get("collapsed"));
        assertEquals(123456789012L, ((Long)treeState.get("tunerid")).longValue());
        assertFalse(bps.error);
    }

    @Test
    public void threadsOfALoaderGroupLoadWithItsLoader() throws Exception {
        final URLClassLoader loader = new URLClassLoader(null, new File("x.gui").toURI().toURL());
        final ClassLoaderThreadGroup group = new ClassLoaderThreadGroup("app", loader);
        final Object[] seen = new Object[2];
        // The thread runs in a sub-group, so its loader has to be found through a group above its
        // own.
        Thread t = new Thread(new ThreadGroup(group, "sub"), new Runnable() {
            public void run() {
                seen[0] = new BinaryPersistentState().getClassLoader();
                // Closing the group drops its loader, so the next lookup on the same thread gives
                // null.
                group.close();
                seen[1] = ClassLoaderThreadGroup.getCurrentURLClassLoader();
            }
        });
        t.start();
        // The wait is bounded at 5 seconds; once joined, seen holds what the thread stored.
        t.join(5000);
        assertSame(loader, seen[0]);
        assertNull(seen[1]);
        // The test thread is outside the group and sees no loader.
        assertNull(ClassLoaderThreadGroup.getCurrentURLClassLoader());
    }
}
