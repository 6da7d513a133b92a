/*
 * Runs one channel's application on its own thread, in a thread group owned by a class loader
 * built for that channel. The constructor and the channel's observer callback put events on a
 * linked queue with sendEvent, and the run loop takes them off with getNextEvent and passes them
 * to the loaded Application. The first event loads the class named by the channel's main property,
 * gives it the context, then starts it. A later stop event or a kill call ends the thread. Either
 * way the loader is closed, every field is cleared and a ThreadGroupStopper is handed the group.
 */
package marimba.castanet.tools;

import java.awt.Event;

import marimba.castanet.client.CastanetChannel;
import marimba.castanet.client.CastanetConstants;
import marimba.castanet.client.CastanetEnvironment;
import marimba.castanet.client.CastanetException;
import marimba.castanet.client.CastanetObject;
import marimba.castanet.client.CastanetObserver;
import marimba.castanet.client.CastanetWorkspace;
import marimba.channel.Application;

final
public
class ApplicationThread 
implements CastanetObserver,
           CastanetConstants,
           Runnable
{
    CastanetEnvironment env;
    CastanetChannel channel;
    Application application;
    ApplicationClassLoader loader;
    ApplicationThreadGroup group;
    ApplicationContext context;
    Thread thread;
    /**
     * Head of a singly linked queue of pending events, chained through each Event's evt field; it
     * is read and changed only under this object's monitor.
     */
    Event queue;

    public
    ApplicationThread(CastanetChannel ch, int event, Object arg)
    {
	env = ch.getEnvironment();
	channel = ch;
	context = new ApplicationContext(channel);
	
	/* Only the two known run events get an observer and a thread */
	switch (event) {
	  case 404:
	  case 405:
	    // The start event is queued before the observer is added and before the thread exists, so
	    // it is always the first event the run loop sees.
	    sendEvent(ch, event, arg);
	    channel.addObserver(this);
	    break;

	  default:
	    // Any other event only reports an error and returns before a loader or thread is made,
	    // which leaves loader, group and thread null.
	    channel.notify(106, new CastanetException(605, 846, new Integer(event)));
	    return;
	}

	/* Build the application's class loader and thread group */
	loader    = new ApplicationClassLoader(ch);
	group     = loader.group;

	/* Allocate a thread in that thread group, and run */
	thread    = new Thread(loader.group, this, channel.getName() + "-Thread");
	thread.start();
    }

    long tm = System.currentTimeMillis();

    synchronized void
    sendEvent(Object target, int id, Object arg)
    {
	Event evt = new Event(target, id, arg);
	
	// Waking the consumer only when the queue goes from empty to non-empty is enough, because
	// getNextEvent waits only while the queue is null.
	if (queue == null) {
	    queue = evt;
	    notify();
	}

	else {
	    Event e = queue;

	    // Walks to the tail so events are handled in the order they arrived.
	    while (e.evt != null) {
		e = e.evt;
	    }
	    
	    e.evt = evt;	    
	}
    }

    synchronized Event
    getNextEvent()
	throws InterruptedException
    {
	// Blocks until an event arrives, so this method never returns null.
	while (queue == null) {
	    wait();
	}

	Event e = queue;
	queue   = e.evt;

	// Unlinks the taken event so it no longer holds a reference to the rest of the queue.
	e.evt   = null;
	return e;
    }

    void
    kill()
    {	
	try {
	    if (thread != null) {
		try {
		    thread.stop();
		}

		catch (IllegalThreadStateException ilse) {}
	    }

	    if (loader != null) {
		loader.close();
	    }

	    if (channel != null) {
		channel.stopped();
	    }
	}

	catch (Throwable tx) {
	    /* errors while shutting down are ignored */
	}

	application = null;
	loader = null;
	thread = null;
	queue = null;
	context = null;
	
	CastanetObject ch = (CastanetObject) channel;
	ApplicationThreadGroup gp = group;

	// The stopper is built, and channel and group cleared, only when both are present.
	if (ch != null && gp != null) {
	    new ThreadGroupStopper(ch.getWorkspace(), gp);
	    channel = null;
	    group = null;
	}
    }

    public void
    notify(CastanetObject channel,
	   int type,
	   Object arg)
    {
	switch (type) {
	  // Event 408 tears down at once on the caller's thread; the listed ids are queued and handled
	  // later, in order, on the application thread.
	  case 408:
	    kill();
	    break;

	  case 407:
	  case 3285287:
	  case 3285288:
	  case 3285289:
	  case 3285291:
	    sendEvent(channel, type, arg);
	    break;
	}
    }

    public void
    run()
    {
	try {
	    // The null test never fails, so the loop ends only by return or exception, and each such
	    // exit runs the finally cleanup.
	    for (Event evt = getNextEvent(); evt != null ; evt = getNextEvent()) {
		
		switch (evt.id) {
		  case 404:
		  case 405:
		    String app = channel.getChannelProperty("main");

		    if (app == null) {
			channel.notifyException(602, 862, null);
			return;
		    }

		    app = app.trim();

		    try {
			application = (Application) loader.loadClass(app).newInstance();
		    }

		    catch (NoSuchMethodError nsme) {
			nsme.printStackTrace();
			channel.notifyException(602, 863, nsme);
			return;
		    }

		    catch (ClassNotFoundException cnfe) {
			cnfe.printStackTrace();
			channel.notifyException(602, 864, cnfe);
			return;
		    }
		    
		    catch (InstantiationException ie) {
			ie.printStackTrace();
			channel.notifyException(602, 865, ie);
			return;
		    }
		    
		    catch (IllegalAccessException iae) {
			iae.printStackTrace();
			channel.notifyException(602, 866, iae);
			return;
		    }
		    
		    catch (ClassCastException cce) {
			cce.printStackTrace();
			channel.notifyException(602, 867, cce);
			return;
		    }

		    catch (ThreadDeath td) {
			// ThreadDeath is rethrown here and at each later try so that thread.stop() in kill
			// really ends the thread instead of being reported as an application error.
			throw td;
		    }

		    catch (Throwable otherErrors) {
			otherErrors.printStackTrace();
			channel.notifyException(602, 845, otherErrors);
			return;
		    }

		    try {
			application.setContext(context);
		    }

		    catch (ThreadDeath td) {
			throw td;
		    }
		    
		    catch (Throwable otherErrors) {
			otherErrors.printStackTrace();
			channel.notifyException(602, 868, otherErrors);
			return;
		    }
		    
		    /* The application may decline the first event; the thread then ends */
		    if (evt.id == 404) {
			try {
			    evt.target = application;
			    evt.id     = 3285290;
			    
			    if (!application.handleEvent(evt)) {
				return;
			    }
			}
			
			catch (ThreadDeath td) {
			    throw td;
			}
			
			catch (Throwable otherErrors) {
			    otherErrors.printStackTrace();
			    channel.notifyException(602, 869, otherErrors);
			    return;
			}
		    }
		    
		    try {
			application.start();
		    }
			    
		    catch (ThreadDeath td) {
			throw td;
		    }
			
		    catch (Throwable otherErrors) {
			otherErrors.printStackTrace();
			channel.notifyException(602, 870, otherErrors);
			return;
		    }
			
		    channel.started();
		    break;
		    
		  case 407:
		    if (application != null) {
			try {
			    // Stop errors are reported, but the return always follows, so 407 ends the thread
			    // either way.
			    application.stop();
			}
			
			catch (ThreadDeath td) {
			    throw td;
			}
			
			catch (Throwable otherErrors) {
			    otherErrors.printStackTrace();
			    channel.notifyException(602, 872, otherErrors);
			}
		    }
		    
		    return;
		    
		  case 3285287:
		    if (application != null) {
			try {
			    evt.target = application;
			    application.handleEvent(evt);
			    // notifiedUpdate is sent only when handleEvent returns without throwing.
			    channel.notifiedUpdate();
			}
			
			catch (ThreadDeath td) {
			    throw td;
			}
    
			catch (Throwable otherErrors) {
			    otherErrors.printStackTrace();
			    channel.notifyException(602, 871, otherErrors);
			}
		    }
		    
		    break;
		    
		  case 3285291:
		    if (application != null) {
			try {
			    evt.target = application;
			    application.handleEvent(evt);
			}
			
			catch (ThreadDeath td) {
			    throw td;
			}
		    
			catch (Throwable otherErrors) {
			    otherErrors.printStackTrace();
			    channel.notifyException(602, 871, otherErrors);
			}
		    }
		    
		    break;
		    
		  case 3285289:
		    // Clears the context parameter and then falls through into the 3285288 handling below.
		    context.param = null;

		  case 3285288:
		    if (application != null) {
			try {
			    evt.target = application;
			    application.handleEvent(evt);
			}
			
			catch (ThreadDeath td) {
			    throw td;
			}
			
			catch (Throwable otherErrors) {
			    otherErrors.printStackTrace();
			    channel.notifyException(602, 871, otherErrors);
			}	
		    }
		    
		    break;
		}
	    }
	}
	
	catch (InterruptedException ie) {
	    ie.printStackTrace();
	}
	
	finally {
	    // Skipped when channel is already null.
	    if (channel != null) {
		env.flush(channel.getBase());
		channel.stopped();
		channel.removeObserver(this);
	    }
     	    if (loader != null) {
		loader.close();
	    }			

	    /* Nullify all fields */
	    ApplicationThreadGroup g = group;
	    // The workspace is read here while channel is still set, because channel is cleared a few
	    // lines below.
	    CastanetWorkspace ws = (channel != null) ? channel.getWorkspace() : null;
	    application = null;
	    loader = null;
	    channel = null;
	    thread = null;
	    group = null;
	    queue = null;
	    context = null;

	    if (g != null && ws != null) {
		new ThreadGroupStopper(ws, g);
	    }	
	}
    }
}
