/*
 * Edits the HTTP proxy host, port and credentials, keeping tuner properties, the environment's
 * proxy and password fields, and the JVM's http.proxyHost and http.proxyPort system properties in
 * step. reset loads stored values into the text widgets, decoding the password property as
 * "user:password". apply validates the input, saves it, asks the JDK HTTP client to reload its
 * proxy properties, stores encoded credentials, then calls reset and shows a status message. The
 * constructor runs reset then apply so stored settings take effect at startup.
 */
package marimba.apps.tuner;

import java.awt.Event;
import java.util.Hashtable;

import marimba.castanet.util.Password;
import marimba.gui.PlayerUtil;
import marimba.gui.Widget;

final
class NetworkOptions {
  TunerFrame tuner;
  PlayerUtil util;

  NetworkOptions(TunerFrame tuner) {
    this.tuner = tuner;
    this.util = tuner.util;
    reset();
    apply();
  }

  void reset() {
    util.setText("proxyHost", tuner.getProperty("marimba.proxy.host"));
    util.setText("proxyPort", tuner.getProperty("marimba.proxy.port"));
    String password = tuner.getProperty("marimba.proxy.password", null);
    if (password != null && password.length() > 0) {
      password = Password.decode(password);
      // Splits at the first colon, so "user1:pa:ss" gives user "user1" and password "pa:ss".
      int colon = password.indexOf(':');
      util.setText("proxyUser", password.substring(0, colon));
      util.setText("proxyPassword", password.substring(colon+1));
    } else {
      util.setText("proxyUser", "");
      util.setText("proxyPassword", "");
    }
    util.setText("proxyError", "");
  }

  void apply() {
    util.setText("proxyError", "Setting proxy information");
    String proxyHost = util.getText("proxyHost");
    String proxyPort = util.getText("proxyPort");
    // An empty host removes the proxy everywhere instead of validating anything.
    if (proxyHost.equals("")) {
      tuner.setProperty("marimba.proxy.host", null);
      tuner.setProperty("marimba.proxy.port", null);
      tuner.env.proxy = null;
      Hashtable props = System.getProperties();
      props.remove("http.proxyHost");
      props.remove("http.proxyPort");
      try {
        // NoSuchMethodError is swallowed so a runtime without this internal JDK method still
        // works.
        sun.net.www.http.HttpClient.resetProperties();
      } catch (NoSuchMethodError e) {}
    } else {
      try {
        // A blank port defaults to 80; a non-numeric port throws and is reported below without
        // saving anything.
        int port = proxyPort.equals("") ? 80 : Integer.parseInt(proxyPort);
        // The host must resolve before any property is written; otherwise the earlier settings
        // stay in place.
        if (tuner.env.DNSLookup(proxyHost) == null) {
          util.setText("proxyError", "Unknown proxy host: "+proxyHost);
          util.clearText("proxyError", 7500);
          return;
        }
        tuner.setProperty("marimba.proxy.host", proxyHost);
        tuner.setProperty("marimba.proxy.port", String.valueOf(port));
        tuner.env.proxy = proxyHost+":"+port;
        Hashtable props = System.getProperties();
        props.put("http.proxyHost", proxyHost);
        props.put("http.proxyPort", String.valueOf(port));
        try {
          sun.net.www.http.HttpClient.resetProperties();
        } catch (NoSuchMethodError e) {}
      } catch (NumberFormatException e) {
        util.setText("proxyError", "Invalid proxy port number: "+proxyPort);
        util.clearText("proxyError", 7500);
        return;
      }
    }
    String proxyUser = util.getText("proxyUser");
    // With an empty user the joined value starts with ":", so stored credentials are cleared even
    // if a password was typed.
    String proxyPassword = proxyUser+":"+util.getText("proxyPassword");
    if (proxyPassword.startsWith(":")) {
      tuner.setProperty("marimba.proxy.password", "");
      tuner.env.password = null;
    } else {
      String passwordcrypt = Password.encode(proxyPassword);
      tuner.setProperty("marimba.proxy.password", passwordcrypt);
      tuner.env.password = passwordcrypt;
    }
    // Reloads the widgets from the saved properties, so a blank port now shows 80.
    reset();
    util.setText("proxyError", "Proxy information changed");
    util.clearText("proxyError", 1000);
  }

  boolean handleEvent(Event e) {
    switch (e.id) {
      case Event.ACTION_EVENT:
        if (e.target instanceof marimba.gui.Widget) {
          String targetName = ((Widget)e.target).getName();
          if ("applyNetworkConfig".equals(targetName)) {
            apply();
            return true;
          } else if ("resetNetworkConfig".equals(targetName)) {
            reset();
            return true;
          }
        }
        break;
    }
    return false;
  }
}
