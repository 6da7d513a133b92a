/*
 * Keeps the tuner's option widgets and its stored tuner properties in step, through the shared
 * PlayerUtil that reads and writes widget state by name. reset pushes property values into the
 * widgets and applies their effects: the start-menu channels, the environment flags, tips and the
 * connection page. apply writes the widget values back as "true"/"false" properties and then
 * reruns the channel reset so those effects follow the new values. Connection and modem settings
 * are handed to ModemConfig. handleEvent maps button and page events onto these methods.
 */
package marimba.apps.tuner;

import java.awt.Event;

import marimba.desktop.Desktop;
import marimba.gui.ChoiceWidget;
import marimba.gui.PlayerUtil;
import marimba.gui.Widget;
import marimba.gui.WidgetConstants;

final
class OptionOptions {

    final static int millisInOneMinute = 60 * 1000;

    /**
     * Both keys are used for reading in resetChannelOptions and for writing in
     * applyChannelOptions, so the widget state and the stored property stay tied to the same name.
     */
    final String startMenuProperty = "marimba.options.startMenuOption";
    final String cdromProperty = "marimba.options.readCDROMOption";
    TunerFrame tuner;
    PlayerUtil util;
    Desktop desktop;

    /**
     * tuner.util must already be set, because reset at the end immediately fills every option
     * widget from the tuner's properties.
     */
    OptionOptions(TunerFrame tuner) {
	this.tuner = tuner;
	util = tuner.util;
	desktop = Desktop.getDesktop();
	reset();
    }

    //
    // Channel Options Setup
    //

    void resetChannelOptions() {
	// When the desktop reports support for capability 1, the start-menu property defaults to
	// "true" and also decides whether the tuner desktop adds or clears its channels. Otherwise the
	// option is forced off and its widget is disabled.
	if (desktop.supports(1)) {
	    String startMenu = tuner.getProperty(startMenuProperty, "true");
	    util.setBoolean("startMenuOption", "true".equals(startMenu));
	    if ("true".equals(startMenu)) {
		tuner.tunerDesktop.addChannels();
	    } else {
		tuner.tunerDesktop.clearChannels();
	    }
	} else {
	    util.setBoolean("startMenuOption", false);
	    Widget w = util.getWidget("startMenuOption");
	    if (w != null) {
		w.disable();
	    }
	}
	// The CD-ROM option defaults to "false". Under JAVAOS the value is still loaded, but its
	// widget is disabled so it can't be changed.
	util.setBoolean("readCDROMOption", "true".equals(tuner.getProperty(cdromProperty, "false")));
	if (TunerFrame.JAVAOS) {
	    Widget w =  util.getWidget("readCDROMOption");
	    if (w != null) {
		w.disable();
	    }
	}
	// Only the exact string "true" enables a flag, so a value such as "yes" counts as false, while
	// a missing property defaults to true.
	tuner.env.allowCookies =
	    "true".equals(tuner.getProperty("marimba.options.cookies", "true"));
	tuner.env.allowLogging =
	    "true".equals(tuner.getProperty("marimba.options.logging", "true"));
	tuner.env.allowProfile =
	    "true".equals(tuner.getProperty("marimba.options.profile", "true"));
        tuner.player.enableTips("true".equals(tuner.getProperty("marimba.options.tips", "true")));

	if ("true".equals(tuner.getProperty("marimba.options.allowPrinting", "false"))) {
	    util.setBoolean("allowPrinting", true);
	} else {
	    util.setBoolean("allowPrinting", false);
	}

	// These checkboxes are filled after env and player are updated, so they show the values now in
	// effect. showTips is read back from the player rather than from the property.
	util.setBoolean("allowCookies", tuner.env.allowCookies);
	util.setBoolean("allowLogging", tuner.env.allowLogging);
	util.setBoolean("allowProfile", tuner.env.allowProfile);
	util.setBoolean("showTips", tuner.player.getTipsEnabled());
    }

    /**
     * Every boolean is stored as "true" or "false", the form the "true".equals tests in
     * resetChannelOptions expect. The closing reset reapplies the new values to env, the tips and
     * the start menu.
     */
    void applyChannelOptions() {
	boolean startMenuOption = util.getBoolean("startMenuOption");
	boolean readCDROMOption = util.getBoolean("readCDROMOption");
	tuner.setProperty(startMenuProperty, startMenuOption? "true" : "false");
	tuner.setProperty(cdromProperty, readCDROMOption? "true" : "false");
	tuner.setProperty("marimba.options.cookies", 
			  util.getBoolean("allowCookies")? "true" : "false");
	tuner.setProperty("marimba.options.logging", 
			  util.getBoolean("allowLogging")? "true" : "false");
	tuner.setProperty("marimba.options.profile", 
			  util.getBoolean("allowProfile")? "true" : "false");
	tuner.setProperty("marimba.options.tips", 
			  util.getBoolean("showTips")? "true" : "false");
	tuner.setProperty("marimba.options.allowPrinting", 
			  util.getBoolean("allowPrinting")? "true" : "false");
	resetChannelOptions();
    }

    //
    // High Level Options
    //


    void reset() {
	// Order matters: channel options first, then ModemConfig's connection reset, then the local
	// connection reset with init true, which rereads the stored connect type.
	resetChannelOptions();
	ModemConfig.resetConnectionOptions(tuner.userProps, util, true);
	resetConnectionOptions(true);
    }

    void apply() {
	applyChannelOptions();
	ModemConfig.applyConnectionOptions(util.getText("connect-type"), util,
					   tuner.userProps);
    }

    //
    // Connect Options Setup
    //

    void resetConnectionOptions(boolean init) {
	// The Apply and Reset buttons are made visible again here, because the modem configuration
	// page hides them.
	setupModemConfigPage(true);
	// With init, type and server come from stored properties. Without it, they come from the
	// current widgets, which lets a user's choice redraw the page before it is applied.
	if (init) {
	    ModemConfig.setupModemGroup(tuner.userProps, util, null, null, init);
	}
	Widget w1 = util.getWidget("connect-type");
	Widget w2 = util.getWidget("modem-group");
	// Under JAVAOS the connect-type choice is blanked and disabled, and the modem group is always
	// hidden.
	if (TunerFrame.JAVAOS) {
	    if (w1 != null) {
		w1.setText("");
		w1.disable();
	    }
	    w2.hide();
	} else {
	    String type = null;
	    String modem = null;
	    if (init) {
		type = tuner.getProperty("marimba.options.connect-type", "direct");
		modem = tuner.getProperty("marimba.options.connect-server", "<none>");
	    } else {
		type = w1.getText();
		modem = util.getText("connect-server");
	    }
	    if (w1 != null) {
		w1.setText(type);

		// Without desktop support for capability 6, the choice list is cut down to "direct" alone,
		// which sends the code below into the direct branch.
		if (!desktop.supports(6)) {
		    String[] choices = new String[] { "direct" };
		    ((ChoiceWidget)w1).setChoices(choices);
		    w1.setText("direct");
		}
	    }
	    // For a direct connection the modem group is hidden, and on init the desktop's dial-up
	    // server is cleared.
	    if ("direct".equals(w1.getText())) {
		w2.hide();
		if (init) {
		    desktop.setDialupServer(null);
		}
	    } else {
		// The idle timeout is only read on init, defaulting to "60000" ms (60 × 1000, one minute).
		// Otherwise null is passed to ModemConfig.
		String timeoutString = null;
		if (init) {
		    timeoutString = tuner.getProperty("marimba.options.modem-idle-timeout", "60000");
		}

		ModemConfig.setupModemGroup(tuner.userProps, util, modem, 
					    timeoutString, init);
		w2.show();
	    }
	}
    }

    //
    // Modem Config Setup
    //

    void setupModemConfigPage(boolean showit) {
	// Both Apply and Reset are shown or hidden together.
	Widget apply = util.getWidget("applyOptions");
	if (showit) {
	    apply.show();
	} else {
	    apply.hide();
	}
	apply = util.getWidget("resetOptions");
	if (showit) {
	    apply.show();
	} else {
	    apply.hide();
	}
    }

    //
    // Events
    //

    boolean handleEvent(Event e) {
	// Action events are matched by widget name. Only Apply and Reset return true; all other
	// handled names, and the page event that restores the buttons on the settings page, fall
	// through to false.
	switch (e.id) {
	case Event.ACTION_EVENT:
	    if (e.target instanceof Widget) {
		String name = ((Widget) e.target).getName();
		if ("connect-type".equals(name) || "connect-server".equals(name)) {
		    resetConnectionOptions(false);
		}
		
		// The Apply and Reset buttons are hidden before the modem configuration page opens.
		if ("modem-configure".equals(name)) {
		    setupModemConfigPage(false);
		    util.gotoPage("modem-config-page");
		}
		
		if ("modem-cancel-config".equals(name)) {
		    resetConnectionOptions(false);
		    util.gotoPage("options-settings-pg");
		}

		// The user's modem details are saved for the selected server before the settings page is
		// redrawn from the widgets.
		if ("modem-warning-config".equals(name)) {
		    ModemConfig.applyUserInfo(tuner.userProps, util.getText("connect-server"), util);
		    resetConnectionOptions(false);
		    util.gotoPage("options-settings-pg");
		}

		if ("applyOptions".equals(name)) {
		    apply();
		    return true;
		}

		if ("resetOptions".equals(name)) {
		    reset();
		    return true;
		}
	    }
	    break;
	case WidgetConstants.PAGE_EVENT:
	    if (e.target instanceof Widget && "options-settings-pg".equals(((Widget) e.target).getName())) {
		setupModemConfigPage(true);
	    }
	    break;
	}

	return false;
    }
}
