/*
 * Keeps the tuner's content-loading schedule consistent across two tuner properties, two choice
 * widgets and the environment's updateTimes and updateFrequency fields. reset reads the properties
 * into the widgets and the environment. apply writes the widget choices back to the properties,
 * resets the scheduler if one exists, then calls reset so the environment matches what was stored.
 * The constructor runs reset then apply, so stored values are pushed through on startup.
 */
package marimba.apps.tuner;

import java.awt.Event;

import marimba.castanet.client.CastanetConstants;
import marimba.gui.PlayerUtil;
import marimba.gui.Widget;

final class LoadingOptions implements CastanetConstants {
  TunerFrame tuner;
  PlayerUtil util;

  LoadingOptions(TunerFrame tuner) {
    this.tuner = tuner;
    this.util = tuner.util;
    reset();
    apply();
  }

  void reset() {
    String choice = tuner.getProperty("marimba.loading.times");
    if (choice != null) {
      boolean enable = true;
      if (choice.startsWith("Never")) {
        enable = false;
      }
      util.show("loadingFrequencyPanel", enable);
    }
    util.setChoice("loadingTimes", choice);
    // Maps the times choice to an update-times code: exact matches of "925" and "not925", ignoring
    // case, give 6 and 7, a "Never" prefix gives 4, and anything else, including a missing
    // property, gives 5.
    if ("925".equalsIgnoreCase(choice)) {
      tuner.env.updateTimes = 6;
    } else if ("not925".equalsIgnoreCase(choice)) {
      tuner.env.updateTimes = 7;
    } else if (choice != null && choice.startsWith("Never")) {
      tuner.env.updateTimes = 4;
    } else {
      tuner.env.updateTimes = 5;
    }

    choice = tuner.getProperty("marimba.loading.frequency");
    util.setChoice("loadingFrequency", choice);
    // A value such as "15min" loses its last three characters and parses to 15; a non-numeric
    // prefix leaves updateFrequency unchanged.
    if (choice != null && choice.endsWith("min")) {
      try {
        tuner.env.updateFrequency = Integer.parseInt(choice.substring(0, choice.length() - 3));
      } catch (NumberFormatException e) {
      }
      return;
    } else if ("hourly".equalsIgnoreCase(choice)) {
      // Frequencies are counted in minutes, so hourly is 60 and daily is 1440.
      tuner.env.updateFrequency = 60;
    } else if ("daily".equalsIgnoreCase(choice)) {
      tuner.env.updateFrequency = 60*24;
    } else {
      // A missing or unrecognised frequency falls back to 1.
      tuner.env.updateFrequency = 1;
    }
  }

  void apply() {
    tuner.setProperty("marimba.loading.times", util.getChoice("loadingTimes"));
    tuner.setProperty("marimba.loading.frequency", util.getChoice("loadingFrequency"));
    if (tuner.scheduler != null) {
      tuner.scheduler.reset();
    }
    // Rerunning reset derives the environment fields from the values just stored.
    reset();
  }

  boolean handleEvent(Event e) {
    switch (e.id) {
      case Event.ACTION_EVENT:
        if (e.target instanceof marimba.gui.Widget) {
          String targetName = ((Widget)e.target).getName();
          if ("applyLoadingConfig".equals(targetName)) {
            apply();
            return true;
          } else if ("resetLoadingConfig".equals(targetName)) {
            reset();
            return true;
          } else if ("loadingTimes".equals(targetName)) {
            // Hides the frequency panel as soon as a "Never" times choice is picked, before apply
            // is pressed.
            boolean enable = true;
            if (util.getChoice("loadingTimes").startsWith("Never")) {
              enable = false;
            }
            util.show("loadingFrequencyPanel", enable);
            return true;
          }
        }
        break;
    }
    return false;
  }
}
