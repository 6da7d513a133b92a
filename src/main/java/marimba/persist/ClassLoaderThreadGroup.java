package marimba.persist;

/**
 * A thread group whose threads run code of one class loader.
 */
public class ClassLoaderThreadGroup extends ThreadGroup {
    URLClassLoader loader;

    public ClassLoaderThreadGroup(String name, URLClassLoader loader) {
        super(name);
        this.loader = loader;
    }
    public URLClassLoader getURLClassLoader() {
        return loader;
    }
    /**
     * The loader of the nearest ClassLoaderThreadGroup around the current thread, or null.
     */
    public static URLClassLoader getCurrentURLClassLoader() {
        for (ThreadGroup g = Thread.currentThread().getThreadGroup() ; g != null ; g = g.getParent()) {
            if (g instanceof ClassLoaderThreadGroup) {
                return ((ClassLoaderThreadGroup)g).loader;
            }
        }
        return null;
    }
    /**
     * Drops the loader, so that it can be collected once the group's threads are gone.
     */
    public void close() {
        loader = null;
    }
}
