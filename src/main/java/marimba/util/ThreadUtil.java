package marimba.util;

/**
 * Threads that belong to the system rather than to a channel.
 */
public class ThreadUtil {
    public static ThreadGroup systemGroup;
    static {
        ThreadGroup g = Thread.currentThread().getThreadGroup();
        while (g.getParent() != null) {
            g = g.getParent();
        }
        systemGroup = g;
    }

    /**
     * Starts a thread in the system group.
     */
    public static Thread forkSystem(String name, Runnable r) {
        Thread t = new Thread(systemGroup, r, name);
        t.start();
        return t;
    }
}
