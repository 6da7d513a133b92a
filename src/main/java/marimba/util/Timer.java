package marimba.util;

import java.util.Vector;

/**
 * One daemon thread that calls its clients at the times they ask for. A
 * client has one entry for each argument it is added with.
 */
public class Timer implements Runnable {
    public static Timer master = new Timer();

    Vector entries = new Vector();      // of Entry, earliest first
    Thread thread;

    static class Entry {
        TimerClient client;
        long time;
        Object arg;

        Entry(TimerClient client, long time, Object arg) {
            this.client = client;
            this.time = time;
            this.arg = arg;
        }
    }

    /**
     * Calls the client as soon as possible.
     */
    public void add(TimerClient client) {
        add(client, System.currentTimeMillis(), null);
    }

    /**
     * Calls the client at the given time with arg, in place of an entry it
     * has for the same arg.
     */
    public synchronized void add(TimerClient client, long time, Object arg) {
        remove(client, arg);
        int i = 0;
        while (i < entries.size() && ((Entry)entries.elementAt(i)).time <= time) {
            i++;
        }
        entries.insertElementAt(new Entry(client, time, arg), i);
        if (thread == null) {
            thread = new Thread(ThreadUtil.systemGroup, this, "Timer");
            thread.setDaemon(true);
            thread.start();
        }
        notify();
    }

    /**
     * Removes all entries of the client.
     */
    public synchronized void remove(TimerClient client) {
        for (int i = entries.size(); i-- > 0;) {
            if (((Entry)entries.elementAt(i)).client == client) {
                entries.removeElementAt(i);
            }
        }
    }

    /**
     * Removes the entry of the client for arg.
     */
    public synchronized void remove(TimerClient client, Object arg) {
        for (int i = entries.size(); i-- > 0;) {
            Entry e = (Entry)entries.elementAt(i);
            if (e.client == client && e.arg == arg) {
                entries.removeElementAt(i);
            }
        }
    }

    /**
     * Removes the clients whose class the loader defined.
     */
    public static void flush(ClassLoader loader) {
        synchronized (master) {
            for (int i = master.entries.size(); i-- > 0;) {
                Entry e = (Entry)master.entries.elementAt(i);
                if (e.client.getClass().getClassLoader() == loader) {
                    master.entries.removeElementAt(i);
                }
            }
        }
    }

    synchronized Entry next() throws InterruptedException {
        while (true) {
            if (entries.size() == 0) {
                wait();
                continue;
            }
            Entry e = (Entry)entries.elementAt(0);
            long delay = e.time - System.currentTimeMillis();
            if (delay <= 0) {
                entries.removeElementAt(0);
                return e;
            }
            wait(delay);
        }
    }

    public void run() {
        while (true) {
            Entry e;
            try {
                e = next();
            } catch (InterruptedException ex) {
                return;
            }
            try {
                long time = e.client.tick(System.currentTimeMillis(), e.arg);
                if (time > 0) {
                    add(e.client, time, e.arg);
                }
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }
}
