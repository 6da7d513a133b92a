/*
 * Starts the tuner on JavaOS: the constructor runs launch and prints any Throwable; launch loads
 * system properties from /ROM/lib/tuner and user properties from .marimba in the home directory,
 * sets the environment proxy from the stored host, and opens a TunerFrame.
 */
package marimba.apps.tuner;

import java.io.File;

import marimba.castanet.client.CastanetException;
import marimba.castanet.util.Props;

/**
 * JavaOS tuner loader.
 */
public class JavaOSMain {
  public JavaOSMain()
  {
    try {
      launch();
    } catch (Throwable t) {
      t.printStackTrace();
    }
  }

  void launch()
  {
    String rsrc, user, base;
    rsrc = "/ROM";
    base = rsrc;
    rsrc += "/lib/tuner";
    user = System.getProperty("user.home") + "/.marimba";

    System.out.println("RSRC: "+rsrc);
    System.out.println("USER: "+user);
    System.out.println("BASE: "+base);

    Props sysProps;
    Props userProps;

    try {
      sysProps = new Props(new File(rsrc + "/properties.txt"));
      sysProps.load();

      userProps = new Props(new File(user + "/properties.txt"));
      userProps.load();

      TunerEnvironment env = new TunerEnvironment(sysProps);

      String host = userProps.getProperty("marimba.proxy.host", null);
      // The port defaults to 80, so a stored host cache alone gives proxy cache:80.
      int port = userProps.getInteger("marimba.proxy.port", 80);

      if ( host != null ) {
        env.proxy = host + ":" + port;
      }
      TunerFrame.showOnStartup = true;
      TunerFrame tuner = new TunerFrame(env,
				       new File(base),
				       new File(user),
				       sysProps,
				       userProps);
      } catch (CastanetException e) {
	e.printStackTrace();
      }
  }
}
