package marimba.castanet.util;

import java.util.Vector;

/**
 * A fixed set of daemon threads that run queued tasks, the highest
 * priority first and in order of arrival within a priority. A task runs
 * under its own name and at its priority.
 */
public class ThreadPool {
    String name;
    /** Queued tasks; each is an array of task, name and priority */
    Vector queue = new Vector();

    public ThreadPool(String name, int nthreads) {
        this.name = name;
        for (int i = 0; i < nthreads; i++) {
            Thread t = new Thread(name) {
                public void run() {
                    work();
                }
            };
            t.setDaemon(true);
            t.start();
        }
    }

    /**
     * Queue a task.
     */
    public synchronized void add(Runnable task, Object arg, String name, int priority) {
        int i = queue.size();
        while (i > 0 && ((Integer)((Object[])queue.elementAt(i - 1))[2]).intValue() < priority) {
            i--;
        }
        queue.insertElementAt(new Object[] {task, name, new Integer(priority)}, i);
        notify();
    }

    synchronized Object[] next() throws InterruptedException {
        while (queue.size() == 0) {
            wait();
        }
        Object[] task = (Object[])queue.elementAt(0);
        queue.removeElementAt(0);
        return task;
    }

    /**
     * The body of each thread.
     */
    void work() {
        Thread t = Thread.currentThread();
        try {
            while (true) {
                Object[] task = next();
                t.setName((String)task[1]);
                t.setPriority(((Integer)task[2]).intValue());
                try {
                    ((Runnable)task[0]).run();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
                t.setName(name);
                t.setPriority(Thread.NORM_PRIORITY);
            }
        } catch (InterruptedException e) {
        }
    }
}
