package marimba.castanet.tools;

import marimba.castanet.client.CastanetEnvironment;

/**
 * Scheduler treats a frequency of -1 as off, and 1440 and 10080 specially.
 */
public
interface SchedulerEnvironment extends CastanetEnvironment  {

    /**
     * Returns what time of day to update.
     * @return The update time.
     */
    int getUpdateTimes();

    /**
     * Returns the update frequency, in minutes.
     * @return The update frequency.
     */
    int getUpdateFrequency();
}
