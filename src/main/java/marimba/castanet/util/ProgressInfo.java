package marimba.castanet.util;

import marimba.castanet.update.CastanetConstants;

/**
 * Progress of a transfer. Each change is reported to notify with this
 * object as the argument: 5009 at start, 5010 when the message changes
 * (every 10 percent), 5011 when the percentage changes, 5012 when done.
 */
public abstract class ProgressInfo {
    int total;
    int count;
    int percent;

    public void start(int total) {
        this.total = total;
        count = 0;
        percent = 0;
        notify(CastanetConstants.CASTANET_PROGRESS_START, this);
    }

    public void add(int n) {
        count += n;
        int p = getPercentage();
        if (p != percent) {
            boolean msg = (p / 10) != (percent / 10);
            percent = p;
            if (msg) {
                notify(CastanetConstants.CASTANET_PROGRESS_UPDATE, this);
            }
            notify(CastanetConstants.CASTANET_PROGRESS_PERCENT, this);
        }
    }

    public void done() {
        notify(CastanetConstants.CASTANET_PROGRESS_DONE, this);
    }

    protected abstract void notify(int code, Object arg);

    public int getPercentage() {
        return (total > 0) ? (int)Math.min(100, count * 100L / total) : 0;
    }

    public int getTotal() {
        return total;
    }

    public String toString() {
        return getPercentage() + "% of " + total + " bytes";
    }
}
