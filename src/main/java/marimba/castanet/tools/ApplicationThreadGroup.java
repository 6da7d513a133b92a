/*
 * Thread group bound to a channel's class loader; close runs the inherited close, then stops the
 * group's threads.
 */
package marimba.castanet.tools;

import marimba.persist.ClassLoaderThreadGroup;
import marimba.persist.URLClassLoader;

/**
 * thread group of the application.
 */
public final class ApplicationThreadGroup extends ClassLoaderThreadGroup { 
    ApplicationThreadGroup(URLClassLoader context, String name) {
	super(name, context);
    }

    public void close() {
	super.close();
	super.stop();
    }
}
