/*
 * Keeps the five user fields of the configuration pane in step with the tuner's marimba.user
 * properties. reset copies the properties into the fields, and apply stores the fields and then
 * resets, so the fields show what was stored.
 */
package marimba.apps.tuner;

import java.awt.Event;

import marimba.gui.PlayerUtil;
import marimba.gui.Widget;

/**
 * UserOptions implements the user configuration pane.
 */
final 
class UserOptions {

    TunerFrame tuner;
    PlayerUtil util;

    UserOptions(TunerFrame tuner) {
	this.tuner = tuner;
	util = tuner.util;
	// Filling the fields and applying them back at once means the properties end up as the text
	// the widgets return.
	reset();
	apply();
    }

    void reset() {
	util.setText("userName", tuner.getProperty("marimba.user.name"));
	util.setText("userEmail", tuner.getProperty("marimba.user.email"));
	util.setText("userCity", tuner.getProperty("marimba.user.city"));
	util.setText("userZip", tuner.getProperty("marimba.user.zip"));
	util.setText("userCountry", tuner.getProperty("marimba.user.country"));
    }
    
    void apply() {
	tuner.setProperty("marimba.user.name", util.getText("userName"));
	tuner.setProperty("marimba.user.email", util.getText("userEmail"));
	tuner.setProperty("marimba.user.city", util.getText("userCity"));
	tuner.setProperty("marimba.user.zip", util.getText("userZip"));
	tuner.setProperty("marimba.user.country", util.getText("userCountry"));
	reset();
    }

    /**
     * Returns true only for action events from the apply or reset widgets, leaving other events to
     * other handlers.
     */
    boolean handleEvent(Event e) {
	switch (e.id) {
	case Event.ACTION_EVENT:
	    if (e.target instanceof Widget) {
		String name = ((Widget)e.target).getName();
		if ("applyUserConfig".equals(name)) {
		    apply();
		    return true;
		} else if ("resetUserConfig".equals(name)) {
		    reset();
		    return true;
		}
	    }
	    break;
	}
	return false;
    }

}
