/*
 * Each listed presentation file of the install tree is loaded from its binary persistent form,
 * checked for a clean load and a positive root size, then flattened by collect into one table of
 * widget names. The test then looks up every expected name of that file's row in the table.
 * collect walks the widget tree depth-first and adds two kinds of key: a widget's own name, and
 * "parent.child" for a named widget directly under a named parent. Only presence is checked, so a
 * duplicate name simply overwrites the earlier entry.
 */
package marimba.apps.tuner;

import java.io.FileInputStream;
import java.util.Hashtable;

import marimba.io.FastInputStream;
import marimba.persist.BinaryPersistentState;
import marimba.persist.PropertyList;

import org.junit.Test;
import static org.junit.Assert.*;

/**
 * The install tree's presentations read without error and hold every name the tuner's code
 * looks up or acts on; "a.b" is a widget b held directly by a widget a (a folder's page, a
 * page's widget).
 */
public class PresentationFilesTest {
    /**
     * A relative path, so the files are found only when the tests run from the project root.
     */
    static final String DIR = "install/lib/tuner/";

    /**
     * Each row pairs a file under DIR with its expected names. The names are split on single
     * spaces, so a name may not contain a space.
     */
    static final String[][] NAMES = {
        {"startup.gui", "message"},
        {"console.gui", "console"},
        {"dialup.gui", "retry-dialup cancel-dialup dialup-info-text dialup-status-text"},
        {"install.gui", "main.user main.connection main.internet main.modem main.modem-warning " +
         "main.mailcap main.proxy main.update main.progress main.complete main.error main.finish " +
         "progress.progress tuner-version proxy-option change-connection userName userEmail " +
         "userCity userZip userCountry connect-direct connect-modem connect-none connect-server " +
         "modem-idle-timeout modem-error-text modem-user-field modem-password-field proxyHost " +
         "proxyPort proxyUser proxyPassword proxy-error update-error updateNoChanges updateChanges " +
         "connection-back user-config connection-config modem-config modem-warning-config " +
         "modem-error-back update-mailcap mailcap-back mailcap-next connection-error-back " +
         "proxy-config proxy-back update-later update-back begin-update cancel-update " +
         "launch-tuner help cancel"},
        {"tuner.gui", "main.channels main.listing main.newChannel main.quit main.html-channel " +
         "main.channel-description main.channel-info main.tuner-update main.configure " +
         "configure.book book.loading book.user book.network book.options " +
         "options-settings-pg modem-config-page channels.progress channels.list channelTree " +
         "listServerName list-error antenna disabled-antenna tuner-version tuner-release " +
         "html-channel-name description-transmitter description-channel description-text " +
         "info-transmitter info-channel info-published info-updated info-requested info-size " +
         "info-type info-update-active info-update-inactive info-author info-admin info-copyright " +
         "new-transmitter-name new-channel-name new-channel-error loadingTimes loadingFrequency " +
         "loadingFrequencyPanel userName userEmail userCity userZip userCountry proxyHost " +
         "proxyPort proxyUser proxyPassword proxyError startMenuOption readCDROMOption " +
         "allowPrinting allowCookies allowLogging allowProfile showTips applyOptions resetOptions " +
         "connect-type modem-group connect-server modem-idle-timeout modem-error-text " +
         "modem-user-field modem-password-field startMarimba launch-html-channel " +
         "list-new-transmitter subscribe-new-channel reallyQuit update-tuner cancel " +
         "channelDescription channelProperties browse-channels applyLoadingConfig " +
         "resetLoadingConfig applyUserConfig resetUserConfig applyNetworkConfig " +
         "resetNetworkConfig modem-configure modem-cancel-config modem-warning-config"},
    };

    /** Every widget by name, and each widget's children by name under "parent.child". */
    static void collect(PropertyList p, Hashtable names) {
        // An unnamed widget adds no key of its own, but its children are still walked.
        String name = p.getString("name", null);
        // The empty default ends the loop at a leaf widget, which has no children list.
        Object[] c = p.getObjectArray("children", new Object[0]);
        for (int i = 0 ; i < c.length ; i++) {
            PropertyList k = (PropertyList)c[i];
            // Only direct children pair up. A folder "main" holding page "user" gives "main.user",
            // but a widget inside that page never gives a "main.x" key.
            if (name != null && k.getString("name", null) != null) {
                names.put(name + "." + k.getString("name", null), k);
            }
            // Recursion happens before this widget's own name is stored, so every depth is covered
            // in one pass.
            collect(k, names);
        }
        if (name != null) {
            names.put(name, p);
        }
    }

    @Test
    public void everyNameIsThere() throws Exception {
        for (int i = 0 ; i < NAMES.length ; i++) {
            // A fresh state for each file, so the error flag checked below reflects only this
            // file's load.
            BinaryPersistentState st = new BinaryPersistentState();
            PropertyList root = (PropertyList)st.loadPersistentObject(
                new FastInputStream(new FileInputStream(DIR + NAMES[i][0])));
            assertFalse(NAMES[i][0], st.error);
            // A missing width or height defaults to 0 and fails the check, as does an empty root.
            assertTrue(NAMES[i][0], root.getInteger("width", 0) > 0 && root.getInteger("height", 0) > 0);
            Hashtable names = new Hashtable();
            collect(root, names);
            String[] want = NAMES[i][1].split(" ");
            for (int j = 0 ; j < want.length ; j++) {
                // The message names the file and the missing name, e.g. "install.gui: main.user",
                // so one failure shows exactly what is absent.
                assertTrue(NAMES[i][0] + ": " + want[j], names.containsKey(want[j]));
            }
        }
    }
}
