package marimba.util;

/**
 * A client of the Timer. tick returns the next absolute time to be called
 * at, or a value of 0 or less to be removed.
 */
public interface TimerClient {
    long tick(long time, Object arg);
}
