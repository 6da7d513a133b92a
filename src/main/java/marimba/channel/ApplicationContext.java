package marimba.channel;

import java.net.URL;

/**
 * What a running channel's application asks of its channel environment.
 */
public interface ApplicationContext {
    URL getBase();
    String getParameter(String key);
    void installData(String fileSpec);
    void restart();
    void stop();
}
