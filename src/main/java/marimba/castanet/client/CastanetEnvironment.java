package marimba.castanet.client;

import java.applet.AudioClip;
import java.awt.Image;
import java.io.File;
import java.net.URL;

import marimba.castanet.http.HTTPEnvironment;

/**
 * The <CODE>CastanetEnvironment</CODE> is an interface that must be
 * implemented in order to use Castanet on the client.
 * Since Castanet runs in whatever environment it is given,
 * the environment provides the resources used by Castanet.
 * This makes Castanet independent of the graphics and network
 * support it is deployed in.
 */
public interface CastanetEnvironment extends HTTPEnvironment {

    /**
     * Enables network access.
     * @return true if network access enabled; false otherwise
     */
    public boolean enableNetwork();

    /**
     * Determines if network access is enabled.
     * @return true if network access is enabled; false otherwise
     */
    public boolean networkEnabled();

    /**
     * Determines if cookies are allowed to be stored.
     * @return true if cookies are enabled; false otherwise
     */
    public boolean cookiesEnabled();

    /**
     * Determines if events are to be logged.
     * @return true if events are to be logged; false otherwise
     */
    public boolean loggingEnabled();

    /**
     * Determines if profiling is enabled.
     * @return true if profiling is enabled; false otherwise
     */
    public boolean profileEnabled();

    /**
     * The environment provides a mechanism to translate a hostname
     * into an IP address.  When DNS is used, normally no special action
     * is necesary.  However, the environment may provide it's own mechanism
     * that does not involve DNS.
     * @param hostname the hostname to translate
     * @return the IP address or null if the hostname is invalid.
     */
    public String DNSLookup(String hostname);

    /**
     * Removes a directory and its contents.
     * @param directory The directory to be removed.
     * @return true if the directory was removed successfully; false otherwise
     */
    public boolean rmdir(File directory);

    /**
     * Returns an AudioClip that can be played, looped etc.
     * @param audio the URL of the audio
     * @return the audio clip
     */
    public AudioClip getAudioClip(URL audio);

    /**
     * Returns an image that is to be displayed by the Frame.
     * @param image the URL of the image
     * @return the image
     */
    public Image getImage(URL image);

    /**
     * Transfers a control from Castanet to the environment,
     * so it can use the URL.
     * @param url the URL of the resource
     * @param target the target of the URL
     * @return true if the document is shown successfully; false otherwise
     */
    public boolean showDocument(String url, String target);

    /**
     * Displays a line of status to the user.  Used primarily for notifying
     * the user what is going on.
     * @param message the status
     */
    public void showStatus(String message);

    /**
     * Flushes the property settings.
     * @param url the URL of the property file
     */
    public void flush(URL url);
}
