package marimba.apps.tuner;

import marimba.castanet.util.Password;
import marimba.castanet.util.Props;
import marimba.desktop.Desktop;
import marimba.gui.ChoiceWidget;
import marimba.gui.PlayerUtil;
import marimba.gui.SpinBoxWidget;
import marimba.gui.ValueWidget;
import marimba.gui.Widget;

/**
 * Configuration of dialup modem connections.
 */
final class ModemConfig
{
    static final int millisInOneMinute = 60 * 1000;

    static final String unsupported[] = {
        "AOL",
    };

    private static Desktop desktop = null;

    /**
     * Sets up the GUI state according to the props file.
     * @param primary
     *    Indicates whether or not the props file holds the primary settings.
     *    The primary settings are also applied to the Desktop.
     */
    static void resetConnectionOptions(Props p, PlayerUtil util, boolean primary)
    {
        if ( desktop == null )
        {
            desktop = Desktop.getDesktop();
        }

        String type = null;
        String server = null;
        if (primary)
        {
            type = p.getProperty("marimba.options.connect-type", "direct");
            server = p.getProperty("marimba.options.connect-server", "<none>");
        }
        else
        {
            type = "modem";
            server = util.getText("connect-server");
        }

        if ( "direct".equals(type) )
        {
            if ( primary )
            {
                desktop.setDialupServer(null);
            }
            return;
        }

        String timeOutString = null;
        if (primary)
        {
            timeOutString = p.getProperty("marimba.options.modem-idle-timeout", "60000");
        }

        // get the server, username and password.
        setupModemGroup(p, util, server, timeOutString, primary);
    }


    static void applyConnectionOptions(String connectionType, PlayerUtil util, Props p)
    {
        if ( TunerFrame.JAVAOS )
            return;

        p.setProperty("marimba.options.connect-type", connectionType);
        p.setProperty("marimba.options.connect-server", util.getText("connect-server"));
        Widget timeOutWidget = util.getWidget("modem-idle-timeout");
        Integer millis = new Integer(((ValueWidget ) timeOutWidget).getIntegerValue() *
                                      ModemConfig.millisInOneMinute);
        p.setProperty("marimba.options.modem-idle-timeout", millis.toString());
        p.save();
        resetConnectionOptions(p, util, true);
    }


    static boolean supported(String server)
    {
        for (int i = 0; i < unsupported.length; i++)
        {
            if ( server.equals(unsupported[i]) )
                return false;
        }
        return true;
    }


    /**
     * Sets up the modem widgets sensitivity and values.
     * @param timeOutString  The idle timeout in milliseconds, or null to take
     *                  it from the timeout widget.
     * @param primary   Whether this setting should actually make changes to
     *                  the Desktop or not.
     */
    static boolean setupModemGroup(Props p, PlayerUtil util, String server, String timeOutString, boolean primary)
    {
        boolean valid = true;

        if (desktop == null)
            desktop = Desktop.getDesktop();

        Widget w = util.getWidget("connect-server");
        String servers[] = desktop.getDialupServers();
        if (servers != null)
        {
            if ( "<none>".equals(server) || "none".equals(server) )
            {
                server = null;
            }

            try
            {
                ((ChoiceWidget) w).setChoices(servers);
            }
            catch (ClassCastException e1)
            {
                // not a choice widget
            }

            // choose first one if none
            if (server == null)
                server = servers[0];
        }

        // add unsupported servers as choices
        for (int i = 0; i < unsupported.length; i++)
        {
            if ( !(((ChoiceWidget) w).hasChoice(unsupported[i])) )
                ((ChoiceWidget) w).addChoice(unsupported[i]);
        }

        if (server != null)
            w.setText(server);

        w.enable();

        if (servers == null)
            util.setText("modem-error-text", "no dialup networking servers found");
        else
            util.setText("modem-error-text", "");

        Widget w1 = util.getWidget("modem-idle-timeout");
        int timeOut = millisInOneMinute;
        if ( timeOutString == null )
        {
            // modem idle timeout widget displays time in minutes.
            timeOut =
                ((ValueWidget) w1).getIntegerValue() * millisInOneMinute;
        }
        else
        {
            try
            {
                timeOut = Integer.parseInt(timeOutString);
            }
            catch (NumberFormatException nfe)
            {
                // keep the default for an invalid value in the props file
                timeOut = ModemConfig.millisInOneMinute;
            }
        }
        // always show time in minutes
        ((SpinBoxWidget) w1).setValue(timeOut / millisInOneMinute);

        if (primary)
        {
            desktop.setIdleTimeout(timeOut);
        }

        if (server==null) return valid;

        if ( ! supported(server) ) {
            // put up text based explanation.
            util.setText("modem-error-text",
                         "The tuner cannot dial directly to " + server +
                           ". Connect to " + server + " manually before using the tuner.");
            if (primary)
                desktop.setDialupServer(null);
            return valid;
        }

        resetUserInfo(p, server, util);

        // setup user name and password fields for servers we know about.
        String user = desktop.getDialupUser(server);
        util.setText("modem-user-field", user == null ? "" : user);

        String password = desktop.getDialupPassword(server);
        util.setText("modem-password-field", password == null ? "" : password);

        if (primary)
        {
            desktop.setDialupServer(server);
        }


        return valid;
    }


    /**
     * Configure the desktop with the stored user and password info.
     */
    static void resetUserInfo(Props p, String server, PlayerUtil util)
    {
        if ( server == null ) return;

        if ( desktop == null )
            desktop = marimba.desktop.Desktop.getDesktop();

        String key = marimba.castanet.util.Password.encode(server);
        int equalsPos = key.lastIndexOf('=');
        if (equalsPos != -1)
            key = key.substring(0, equalsPos - 1);

        String name = (String)p.get("r1" + key);
        String pass =  (String)p.get("r2" + key);
        if (name != null)
            name = marimba.castanet.util.Password.decode(name);
        if (pass != null)
            pass = marimba.castanet.util.Password.decode(pass);

        desktop.configureUser(server, name, pass);
    }


    /**
     * Store updated user and password info.
     */
    static void applyUserInfo(Props p, String server, PlayerUtil util)
    {
        if ( server == null ) return;

        if ( desktop == null )
            desktop = marimba.desktop.Desktop.getDesktop();

        String key = marimba.castanet.util.Password.encode(server);
        int equalsPos = key.lastIndexOf('=');
        if (equalsPos != -1)
            key = key.substring(0, equalsPos - 1);

        String user = util.getText("modem-user-field");
        String pass = util.getText("modem-password-field");

        if (user == null || user.length() == 0)
        {
            p.remove("r1" + key);
            p.remove("r2" + key);
        }
        else
        {
            p.setProperty("r1" + key, marimba.castanet.util.Password.encode(user));
            p.setProperty("r2" + key, marimba.castanet.util.Password.encode(pass));
        }
        p.save();
        desktop.configureUser(server, user, pass);
    }

}
