/*
 * Destroys an application thread group in the background: the constructor queues itself as a
 * workspace local task, and run makes up to three close-then-destroy attempts 250 ms apart.
 */
package marimba.castanet.tools;

import marimba.castanet.client.CastanetConstants;
import marimba.castanet.client.CastanetWorkspace;

class ThreadGroupStopper implements Runnable, CastanetConstants {
    ApplicationThreadGroup group;


    ThreadGroupStopper(CastanetWorkspace ws, ApplicationThreadGroup group) {
        this.group = group;
        ws.addLocalTask(this, "Destroy-" + group.getName(), 8);
    }

    public void run() {
        try {
            // A destroy that throws IllegalThreadStateException leads to another round; after the
            // third failure the loop simply ends.
            for (int i = 0; i < 3; i++) {
                group.close();
                try {
                    Thread.sleep(250);
                } catch (InterruptedException ie) {
                }
                try {
                    group.destroy();
                    return;
                } catch (IllegalThreadStateException itse) {
                    // loop
                }
            }
        } finally {
            // Try to kill our references
            group = null;
            // Runs on every exit, whether or not destroy succeeded, so the group can be collected.
            Runtime.getRuntime().gc();
        }
    }
}
