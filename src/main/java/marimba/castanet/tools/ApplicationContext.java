package marimba.castanet.tools;

import java.applet.AudioClip;
import java.awt.Image;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Properties;

import marimba.castanet.client.CastanetChannel;
import marimba.castanet.client.CastanetConstants;
import marimba.castanet.client.CastanetEnvironment;
import marimba.castanet.client.CastanetFile;
import marimba.castanet.client.CastanetObject;
import marimba.channel.Updates;
import marimba.io.FastInputStream;
import marimba.util.Props;

/**
 * The class implements the ApplicationContext interface required to
 * communicate between the application and its channel environment.
 */
final class ApplicationContext implements marimba.channel.ApplicationContext, CastanetConstants {

    /*
     * Refs into the environment
     */
    CastanetChannel channel;
    CastanetEnvironment env;
    String dataDir;
    Props param;

    /**
     * Create the context for a channel.
     */
    ApplicationContext(CastanetChannel channel) {
        this.channel    = channel;
        // The environment is looked up once, at construction.
        this.env        = channel.getEnvironment();
    }

    /*************************************************************************
     * Public query methods for channel or file access
     ****************************************/

    /**
     * Get the base of this channel.
     */
    public URL getBase() {
        return channel.getBase();
    }

    /**
     * Get the code base of this channel.
     */
    public URL getCodeBase() {
        // A trailing slash makes the codebase act as a directory when resolved against the channel
        // base. An absolute codebase replaces the base entirely. A malformed one falls back to the
        // base.
        String codeBase = channel.getChannelProperty("codebase");
        if (codeBase != null) {
            if (!codeBase.endsWith("/")) codeBase = codeBase+"/";
            try {
                return new URL(channel.getBase(), codeBase);
            } catch (MalformedURLException e) {
            }
        }
        return channel.getBase();
    }

    /**
     * Get the data directory of this channel.
     */
    public URL getDataBase() {
        return channel.getDataBase();
    }

    /**
     * Return true if file exists in the channel tunings.
     */
    public boolean channelFileExists(String fileName) {
        return channel.fileExists(fileName);
    }

    /**
     * Return a listing of files in the tunings matching a the
     * indicated file specification.
     */
    public String[] listChannelDirectory(String spec) {
        return channel.listDirectory(spec);
    }

    /*************************************************************************
     * Public query methods for tunigns and command stream.
     ****************************************/

    /**
     * Get the directory where this channel store files.
     */
    public String getDataDirectory() {
        // Computed once and cached. It uses the creating lookup and ends with the platform
        // separator, so file names can be appended directly.
        if (dataDir == null)
            dataDir = (channel.getDataDirectoryCreate().getPath())+File.separatorChar;
        return dataDir;
    }

    /**
     * Get the pending updates for any active builds.
     */
    public Updates getPendingUpdates() {
        return channel.getPendingUpdates();
    }

    /**
     * Get the server name
     */
    public String getServerName() {
        return ((CastanetObject)channel.getTransmitter()).getName();
    }

    /**
     * Return the channel name.
     */
    public String getChannelName() {
        return channel.getName();
    }

    /**
     * Retrieve a parameter. The parameter is looked up in either the
     * optional "parameters.txt" file or the channel properties.
     */
    public synchronized String getParameter(String key) {
        // parameters.txt is read only on the first call, and later changes to it are not seen. A
        // read error keeps whatever was already loaded. Its values take precedence over channel
        // properties.
        if (param == null) {
            param = new Props(null, null);
            CastanetFile f = channel.getFile("parameters.txt");
            if (f != null) {
                InputStream is = f.getInputStream();
                try {
                    ((Properties)param).load(new FastInputStream(is));
                } catch (IOException e) {} finally {
                    try { is.close(); } catch (IOException e) {}
                }
            }
        }
        String value = param.getProperty(key);
        if (value != null) return value;
        return channel.getChannelProperty(key);
    }

    /**
     * Install data outside of the normal Castanet database.
     */
    public void installData(String fileSpec) {
        channel.install(fileSpec);
        return;
    }

    /*************************************************************************
     * Public query methods for channel or file access
     ****************************************/

    /**
     * Appen data to the channel log.
     */
    public boolean appendLog(byte[] data) {
        return channel.appendLog(data);
    }

    /**
     * Appen a string to the channel log.
     */
    public boolean appendLog(String line) {
        int len = line.length();
        byte[] data = new byte[len];
        // This String.getBytes overload keeps only the low eight bits of each char, so characters
        // above U+00FF are not preserved.
        line.getBytes(0, len, data, 0);
        return channel.appendLog(data);
    }

    /**
     * Get the profile serialized.
     */
    public byte[] getProfile() {
        return channel.getProfile();
    }

    /**
     * Set the profile serialized.
     */
    public boolean setProfile(byte[] data) {
        return channel.setProfile(data);
    }

    /*************************************************************************
     * Public query methods for channel or file access
     ****************************************/

    /**
     * The time at which this channel was published.
     */
    public long publishTime() {
        return channel.getPublishTime();
    }

    /**
     * Last update of the channel.
     */
    public long updateTime() {
        return channel.getUpdateTime();
    }

    /**
     * Restart the channel.
     */
    public void restart() {
        channel.restart();
    }

    /**
     * Stop the channel.
     */
    public void stop() {
        channel.stop();
    }

    /**
     * Force a refresh of this channel.
     */
    public void update() {
        // Without network access the request is ignored silently.
        if (env.networkEnabled())
            channel.update();
    }

    /**
     * Start a channel tuning.
     */
    public void startChannel(String server, String channel) {
        new TunerCommand(this.channel.getWorkspace(), TunerCommand.START, server, channel);
    }

    /**
     * Subscribe to a channel tuning.
     */
    public void subscribeChannel(String server, String channel) {
        new TunerCommand(this.channel.getWorkspace(), TunerCommand.SUBSCRIBE, server, channel);
    }

    /**
     * Unsubscribe to a channel tuning.
     */
    public void unsubscribeChannel(String channel) {
        // The server is always this channel's own transmitter.
        new TunerCommand(this.channel.getWorkspace(), TunerCommand.UNSUBSCRIBE, getServerName(), channel);
    }

    /**
     * Remove a channel tuning.
     */
    public void removeChannel(String channel) {
        new TunerCommand(this.channel.getWorkspace(), TunerCommand.REMOVE, getServerName(), channel);
    }

    /**
     * List subscribed channels.
     */
    public String[] listChannels() {
        // The code passed here is the one getChannelStatus() reports as "subscribed".
        CastanetChannel[] channels = this.channel.getTransmitter().getChannels(403);
        String[] names = new String[channels.length];
        // Names keep the order of the array returned by the transmitter.
        for (int i = channels.length; i-- > 0; ) {
            names[i] = channels[i].getName();
        }
        return names;
    }

    /**
     * Get status of channel
     */
    public String getChannelStatus(String name) {
        CastanetChannel chan = this.channel.getTransmitter().getChannel(name);
        // Unknown channel names and unlisted status codes both give null.
        if (chan == null) return null;
        switch (chan.getChannelStatus()) {
        case 401:
            return "listed";
        case 402:
            return "unsubscribed";
        case 403:
            return "subscribed";
        // Codes 404 through 408 are all reported as "running".
        case 404:
        case 405:
        case 406:
        case 407:
        case 408:
            return "running";
        }
        return null;
    }

    /**
     * Identify if this host can access the network.
     */
    public boolean networkEnabled() {
        return env.networkEnabled();
    }

    /**
     * Request access to the network.
     */
    public boolean enableNetwork() {
        return env.enableNetwork();
    }

    /*************************************************************************
     * App Context Method for application related functions
     ****************************************/

    /**
     * Get an audio clip.
     */
    public AudioClip getAudioClip(URL url) {
        return env.getAudioClip(url);
    }

    /**
     * Retrieve an image.
     */
    public Image getImage(URL url) {
        return env.getImage(url);
    }

    /**
     * Display another document.
     */
    public void showDocument(URL url) {
        // The URL is converted to its external form and shown with no target.
        env.showDocument(url.toExternalForm(), null);
    }

    /**
     * Display another document.
     */
    public void showDocument(URL url, String target) {
        env.showDocument(url.toExternalForm(), target);
    }

    /**
     * Display another document.
     */
    public void showDocument(String url) {
        env.showDocument(url, null);
    }

    /**
     * Display another document.
     */
    public void showDocument(String url, String target) {
        env.showDocument(url, target);
    }

    /**
     * Display a string in some place representing an application status.
     */
    public void showStatus(String message) {
        env.showStatus(message);
    }
}
