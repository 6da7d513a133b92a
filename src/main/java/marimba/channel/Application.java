package marimba.channel;

import java.awt.Event;

/**
 * The main class of a channel. The tuner gives it its context, then
 * starts it, passes it the channel's events and stops it.
 */
public interface Application {
    void setContext(ApplicationContext context);
    boolean handleEvent(Event evt);
    void start();
    void stop();
}
