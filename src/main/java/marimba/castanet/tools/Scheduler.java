package marimba.castanet.tools;

import java.util.Date;

import marimba.castanet.client.CastanetChannel;
import marimba.castanet.client.CastanetConstants;
import marimba.castanet.client.CastanetObject;
import marimba.castanet.client.CastanetObserver;
import marimba.castanet.client.CastanetTransmitter;
import marimba.castanet.client.CastanetWorkspace;
import marimba.util.Timer;
import marimba.util.TimerClient;

/**
 * Drives automatic channel updates from the master Timer. tick works out the next wakeup, runs
 * update when due and fires the date change notices.
 */
public
class Scheduler implements TimerClient, CastanetConstants, CastanetObserver {

    static final boolean verbose = "true".equals(System.getProperty("verbose"));

    static final int PRIORITY = 1;


    // Random offset used to spread the daily updates
    static final int daily = (int)(8.0*60*60*Math.random());

    // Random offset used to spread the weekly updates
    static final int weekly = (int)(2.0*24*60*60*Math.random());


    CastanetWorkspace ws;
    SchedulerEnvironment env;

    /**
     * Time to force a new task
     */
    long lastTime;
    /**
     * Earliest time update may next call ws.unsubscribe; it is then moved one hour past each call.
     */
    long hourTime;

    Date date = new Date();
    int lastDate;

    public
    Scheduler(CastanetWorkspace ws, SchedulerEnvironment env) {
        this.ws = ws;
        this.env = env;

	long now = System.currentTimeMillis();

	// First update check happens 5 minutes from now
	this.hourTime = now + 1000*60*17;
	// lastTime is both the time of the last run and the earliest allowed next run. reset pushes it
	// at least 2 minutes ahead.
	this.lastTime = now + 1000*60*5;

	// Datechange notifier
	date.setTime(now);
	// Day of month at start, so the first date change notice fires on the first tick after
	// midnight.
	lastDate = date.getDate();
        ws.addObserver(this);

	// Set wakeups
        reset();
    }

    /**
     * Reset's the scheduler's wakeup time
     */
    public synchronized
    void reset() {
	lastTime = Math.max(lastTime, System.currentTimeMillis()+1000*60*2);
	// The Timer calls tick at lastTime. tick's return value sets each later wakeup.
	Timer.master.add(this, lastTime, null);
    }


    /**
     * Computes the next wakeup time
     */
    long nextTime(long now) {
	// Local midnight starting tomorrow, e.g. 14:30 on the 31st gives 00:00 on the 1st, since Date
	// rolls the month. It is the latest wakeup ever returned.
	date.setTime(now);
	date.setDate(date.getDate() + 1);
	date.setHours(0);
	date.setMinutes(0);
	long wakeup = date.getTime();

	int updateFrequency = env.getUpdateFrequency();


	// If updates are turned off default to midnight
	if (updateFrequency == -1) {
	    return wakeup;
	}

	// If network is disabled default to midnight
	if (!env.networkEnabled()) {
	    return wakeup;
	}

	date.setTime(now);
	int thehour = date.getHours();

	// If our update time gets reset later than now
	if (now < lastTime) { return lastTime; }

	// 7 allows 5pm to 9am, 6 allows 9am to 5pm and 5 allows any time. Any other value waits for
	// midnight.
	int updateTimes = env.getUpdateTimes();

	switch (updateTimes) {
	case 7: // 5pm to 9am
	    // night has 2 distinct time periods
	    if (thehour >= 9 && thehour < 17) {
		date.setHours(17);
		date.setMinutes(0);
		return date.getTime();
	    }
	    break;
	case 6: // 9am to 5pm
	    // day has 2 distinct time periods
	    if (thehour < 9) {
		date.setHours(9);
		date.setMinutes(0);
		return date.getTime();
	    }
	    else if (thehour >= 17) {
		return wakeup;
	    }
	    break;
	case 5: // any time
	    break;
	default:
	    return wakeup;
	}

	switch (updateFrequency) { // MINUTES
	case 1440: // daily
	    // 2x daily max
	    if (lastTime + 1000*60*60*8*2 > now) {
		// Runs at least 16 hours apart, capped at midnight: a last run at 10:00 gives 02:00 next
		// day, cut to 00:00.
		return Math.min(lastTime + 1000*60*60*8*2, wakeup);
	    }


	    // daily
	    switch (updateTimes) {
	    case 7:
	    case 5:
		// 11pm
		// Note that we can't track the time in minutes and add
		// minues 'daily' to that because if we take into account DST
		// we might underflow a day
		date.setDate(date.getDate() - (thehour < 7 ? 1 : 0));
		// Before 7am the slot belongs to the night that began yesterday.
		date.setHours(23);
		date.setMinutes(daily);
		if (date.getTime() > now) {
		    return Math.min(date.getTime(), wakeup);
		}
		else {
		    // Returning now or earlier makes tick run update at once.
		    return now;
		}
	    case 6:
		// 9am
		// Note that we can't track the time in minutes and add
		// minues 'daily' to that because if we take into account DST
		// we might underflow a day
		date.setDate(date.getDate() + (thehour < 17 ? 0 : 1));
		date.setHours(9);
		date.setMinutes(daily);
		if (date.getTime() > now) {
		    return Math.min(date.getTime(), wakeup);
		}
		else {
		    return now;
		}
	    default:
		// Pray there is no such value
		return wakeup;
	    }

	case 10080: // weekly
	    // At most once every 5 days, this serves as a safety guard
	    // against the time going back

	    if (lastTime + 1000L*60*60*24*5 > now) {
		// 5 days after the last run, e.g. a run Monday 08:00 blocks until Saturday 08:00.
		return lastTime + 1000L*60*60*24*5;
	    }

	    // weekly update time
	    int day = date.getDay();
	    // Move to Saturday: Sunday (0) steps back one day, and Wednesday (3) steps forward 6 - 3 =
	    // 3 days.
	    date.setDate(date.getDate() + (day == 0 ? -1 : 6 - day));
	    date.setHours(0);
	    date.setMinutes(weekly);
	    if (date.getTime() > now) {
		return Math.min(date.getTime(), wakeup);
	    }
	    break;
	default:
	    // Don't update more often than the prescribed period

	    if (lastTime + updateFrequency*60*1000L > now) {
		return Math.min(lastTime + updateFrequency*60*1000L, wakeup);
	    }

	    break;
	}
	// Due now, so tick runs update.
	return now;
    }

    /**
     * TimerClient tick method.
     * Call update and return the desired time
     */
    public synchronized
    long tick(long time, Object arg) {
	long now = System.currentTimeMillis();

	long nextTime = nextTime(now);

	// Analyze for datechanges
	// Make sure that today is the lowest event type (ie:'nextTime'
	// doesn't preempt it)
	date.setTime(now);
	if (date.getDate() != lastDate) {
	    lastDate = date.getDate();
	    dateChanged();
	}

	// Not yet due: only reschedule.
	if (nextTime <= now) {
	    // Recorded before update, so the minimum gaps in nextTime count from this run.
	    lastTime = now;

	    // If its time to update do so
	    // Updates are skipped when the scheduled time was missed
	    // by five minutes or more

	    if (now - nextTime < 5*60*1000 &&
	        ws.getEnvironment().enableNetwork()) {
		// Runs only if the due time passed less than 5 minutes ago and the workspace network can
		// be enabled. A later wakeup skips this run but still records lastTime.
		update();
	    }

	    // Recomputed with a fresh clock because update may take a while and lastTime has changed.
	    nextTime = nextTime(System.currentTimeMillis());

	    /*
	       Note that 'nextTime' may be in the past
	       in which case 'tick' will be called immediately
	    */

	}


	return nextTime;
    }

    /**
     * Loops through the channels in all of the transmitters and
     * determines whether or not to autoupdate them
     */
    public synchronized
    void update() {
	int updateTimes = env.getUpdateTimes();
	long now = System.currentTimeMillis();

	CastanetTransmitter[] transmitters = ws.getTransmitters();
	for (int n = 0; n < transmitters.length; n++) {
	    CastanetChannel[] channels = transmitters[n].getChannels();
	    for (int i = 0; i < channels.length; i++) {
		update(now, channels[i]);
	    }
	}

	// ws.unsubscribe runs at most once an hour, first at least 17 minutes after construction.
	if (now >= hourTime) {
	    hourTime = now+1000*60*60;
	    ws.unsubscribe();
	}
    }

    /**
     * determines whether or not to autoupdate a particular channel
     */
    void update(long now, CastanetChannel channel) {
	synchronized (channel) {
	    // Only the two channel statuses listed are considered. A channel in any other status is
	    // never updated here.
	    switch (channel.getChannelStatus()) {
	    case 403:
	    case 406:

		switch (channel.getRequestStatus()) {
		// Request status 508 waits an hour after the last request, then falls through to the 507
		// rules.
		case 508:
		    // No attempts to update more than once an hour
		    if (channel.getRequestTime() + 1000*60*60 > now) {
			break;
		    }
		    // fallthrough
		case 507:
		    int updateFrequency = channel.getUpdateFrequency();
		    switch (updateFrequency) {
		    case -1:
		    case -2:
			// no automatic updates
			return;
		    case 1440: // daily

			// No attempts to update more than 16 hours
			if (channel.getRequestTime()+1000*60*60*8*2 > now) {
			    break;
			}

			switch (env.getUpdateTimes()) {
			case 7:
			case 5:
			    // 11pm
			    // Note that we can't track the time in minutes and add
			    // minues 'daily' to that because if we take into account DST
			    // we might underflow a day
			    date.setTime(now);
			    // Before 7am the slot belongs to the night that began yesterday.
			    date.setDate(date.getDate() - (date.getHours() < 7 ? 1 : 0));
			    date.setHours(23);
			    date.setMinutes(daily);
			    if (date.getTime() > now) {
				break;
			    }
			    channel.autoUpdate();
			    break;
			case 6:
			    // 9am
			    // Note that we can't track the time in minutes and add
			    // minues 'daily' to that because if we take into account DST
			    // we might underflow a day
			    date.setTime(now);
			    date.setDate(date.getDate() + (date.getHours() < 17 ? 0 : 1));
			    date.setHours(9);
			    date.setMinutes(daily);
			    if (date.getTime() > now) {
				break;
			    }

			    channel.autoUpdate();
			    break;
			default:
			    // Pray there is no such value
			    break;
			}
			break;
		    case 10080: // weekly
			// No attempts to update more than every 48 minutes
			if (channel.getRequestTime()+1000*60*48 > now) {
			    break;
			}

			// weekly update time
			date.setTime(now);
			int day = date.getDay();
			date.setDate(date.getDate() + (day == 0 ? -1 : 6 - day));
			date.setHours(0);
			date.setMinutes(weekly);
			if (date.getTime() > now) {
			    break;
			}
			channel.autoUpdate();

			break;
		    default:
			// Doesn't update to often
			if (channel.getRequestTime()+updateFrequency*60*1000L > now) {
			    break;
			}

			channel.autoUpdate();
			break;
		    }
		}
	    }
	}
    }

    // Fire off a date change event
    // Normally we would make this a separate thread and tie it onto
    // the tick in the Timer.  But if this code is in, eg.  an applet,
    // then most of the workspace calls (and thus the date change
    // observers) are made within the applet's ThreadGroup and we
    // can't easily get access to that ThreadGroup in our Timer.
    // So we do it here.  The tick runs frequently enough that
    // the latency introduced here is negligable.
    synchronized
    void dateChanged() {
	// Counts down, so channels hear event 112 before their transmitter and transmitters before the
	// workspace.
	CastanetTransmitter[] transmitters = ws.getTransmitters();
	for (int i = transmitters.length; i-- > 0;) {
	    CastanetTransmitter transmitter = transmitters[i];
	    CastanetChannel[] channels = transmitter.getChannels();
	    for (int n = channels.length; n-- > 0;) {
		channels[n].notify(112);
	    }
	    transmitter.notify(112);
	}
	ws.notify(112);
    }

    public synchronized
    void stop() {
        Timer.master.remove(this);
    }

    /**
     * Event 102 from an observed object takes this scheduler off the master timer. Other events
     * are ignored.
     */
    public void notify(CastanetObject obj, int event, Object arg) {
        switch (event) {
          case 102:
            stop();
        }
    }
}
