/*
 * Runs one tuner command against a channel named by transmitter and channel names. The constructor
 * stores the command and names and hands the object to the workspace with addLocalTask, so
 * creating it is enough to queue it and callers keep no reference. When run executes, getChannel
 * resolves the names at that moment and run calls the one channel method that matches cmd.
 */
package marimba.castanet.tools;

import marimba.castanet.client.CastanetChannel;
import marimba.castanet.client.CastanetObject;
import marimba.castanet.client.CastanetTransmitter;
import marimba.castanet.client.CastanetWorkspace;

/**
 * Issue a non-blocking command.
 * Primarily used to issue commands from within the local tuner, e.g.
 * http://local/channel/?stop.
 */
class TunerCommand implements Runnable {

    /**
     * Command codes matched by the cases in run; each calls the channel method of the same name.
     */
    static final int START = 0;
    static final int RESTART = 1;
    static final int STOP = 2;
    static final int SUBSCRIBE = 3;
    static final int UNSUBSCRIBE = 4;
    static final int UPDATE = 5;
    static final int REMOVE = 6;


    /**
     * Set once in the constructor and only read in run, so a channel removed between construction
     * and run is not found.
     */
    CastanetWorkspace ws;
    int cmd;
    String transmitterName;
    String channelName;

    TunerCommand(CastanetWorkspace ws, int cmd, String transmitterName, String channelName) {
        this.ws = ws;
        this.cmd = cmd;
        this.transmitterName = transmitterName;
        this.channelName = channelName;
        // Comes after the field assignments, so the task handed to the workspace already holds its
        // command and names.
        ws.addLocalTask(this, "Tuner Command", 5);
    }

    /** Get a channel.
     * @param create Create a remote transmitter and keep local ones.*/
    CastanetChannel getChannel(boolean create) {
        // With create true but the network disabled, this falls through to the lookup of existing
        // transmitters and channels, so START or SUBSCRIBE while offline never creates anything.
        if (create && ws.getEnvironment().networkEnabled()) {
            // create remote channel if the network is up
            CastanetTransmitter transmitter = ws.getTransmitterCreate(transmitterName);
            if (transmitter != null) {
                return transmitter.getChannelCreate(channelName);
            }
            // A null transmitter from getTransmitterCreate ends here without trying the
            // existing-only lookup below.
            return null;
        }
        // otherwise return local
        CastanetTransmitter transmitter = ws.getTransmitter(transmitterName);
        if (transmitter != null) {
            return transmitter.getChannel(channelName);
        }
        return null;
    }

    /**
     * START, RESTART and SUBSCRIBE may create the channel. STOP, UNSUBSCRIBE, UPDATE and REMOVE
     * act only on existing ones. A missing channel or unknown cmd does nothing.
     */
    public void run() {
        // Each case returns right after acting on a found channel; its break is reached only when
        // getChannel gave null.
        switch (cmd) {
          case START:
            {
                CastanetChannel channel = getChannel(true);
                if (channel != null) {
                    channel.start();
                    return;
                }
            }
            break;
          case RESTART:
            {
                CastanetChannel channel = getChannel(true);
                if (channel != null) {
                    channel.restart();
                    return;
                }
            }
            break;
          case STOP:
            {
                CastanetChannel channel = getChannel(false);
                if (channel != null) {
                    channel.stop();
                    return;
                }
            }
            break;
          case SUBSCRIBE:
            {
                CastanetChannel channel = getChannel(true);
                if (channel != null) {
                    channel.subscribe();
                    return;
                }
            }
            break;
          case UNSUBSCRIBE:
            {
                CastanetChannel channel = getChannel(false);
                if (channel != null) {
                    channel.unsubscribe();
                    return;
                }
            }
            break;
          case UPDATE:
            {
                CastanetChannel channel = getChannel(false);
                if (channel != null) {
                    channel.update();
                    return;
                }
            }
            break;

          case REMOVE:
            {
                CastanetChannel channel = getChannel(false);
                if (channel != null) {
                    channel.remove();
                    return;
                }
            }
            break;
        }
    }

}
