/*
 * Shows one Castanet channel as a row in the tuner's tree widget. The row draws the channel's name
 * and icon, plus columns for size, progress and status. The constructor registers the row as the
 * channel's owner and observer. notify() then refreshes the cached strings through update(), sends
 * progress and error text to the tuner's shared progress display while the row is selected, and
 * opens or launches the channel when it starts. paintLabel() reads only those cached strings, the
 * percent field and the live channel status, so update() or notify() must refresh them before a
 * repaint.
 */
package marimba.apps.tuner;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.ImageObserver;
import java.util.Date;

import marimba.castanet.client.CastanetChannel;
import marimba.castanet.client.CastanetException;
import marimba.castanet.client.CastanetObject;
import marimba.castanet.client.CastanetObserver;
import marimba.castanet.tools.ApplicationThread;
import marimba.castanet.util.ProgressInfo;
import marimba.gui.TreeNodeWidget;
import marimba.gui.Widget;

class TunerChannel extends TreeNodeWidget implements CastanetObserver {
  static final Font font1 = new Font("Helvetica", Font.PLAIN, 11);
  static final Font font2 = new Font("Helvetica", Font.PLAIN, 11);

  TunerFrame tuner;
  CastanetChannel channel;
  CastanetException error;
  String errstring;
  String sizeStr;
  String percentStr;
  String updateStr;
  /**
   * Download progress from 0 to 100, taken from progress events; -1 means no transfer is running,
   * which makes paintLabel() draw text instead of the progress bar.
   */
  int percent = -1;

  /**
   * These icons are resolved once from the channel's thumbnail properties and then reused by
   * update(), so each thumbnail is fetched and cached only the first time the row enters that
   * state.
   */
  Image inactiveImage;
  Image activeImage;

  TunerChannel(TunerFrame tuner, CastanetChannel channel) {
    this.tuner = tuner;
    this.channel = channel;
    // destroy() must undo this registration; update() runs last so the label text and icon exist
    // before the first paint.
    channel.setOwner(this);
    channel.addObserver(this);
    setFont(font1);
    update();
  }

  /**
   * Detaches the row from the channel; call it when the row is discarded, or the channel keeps
   * notifying it.
   */
  public void destroy() {
    channel.removeObserver(this);
    channel.setOwner(null);
  }

  /**
   * Recomputes the name, icon and cached column strings from the channel's current state; notify()
   * calls it on several events and again after progress is done.
   */
  void update() {
    setText(channel.getName());
    
    Image image = tuner.channelInactive;

    long size = channel.getSize();
    // A size of zero or less shows as a dash.
    sizeStr = (size > 0) ? tuner.getSizeString(size) : "-";

    updateStr = tuner.getWhenString(channel.getUpdateTime());

    percentStr = null;
    // Only on-demand channels show a percentage, and only below 100: 42 becomes "42%", while 100
    // leaves percentStr null so the column stays blank.
    if (channel.getOnDemand()) {
      int percentage = channel.getPercentage();
      if (percentage < 100) {
        percentStr = new StringBuffer(String.valueOf(percentage)).append("%").toString();
      }
    }

    switch (channel.getChannelStatus()) {
    // starting, running, stopping, killing
    case 405:
    case 406:
    case 407:
    case 408:
      if (activeImage != null) {
        image = activeImage;
        break;
      }

      // type based icon
      String running = channel.getChannelProperty("thumbnail.running");
      if (running != null) {
        // The thumbnail path is relative to the channel base, and cacheFile keeps the referenced
        // file for later loads.
        image = activeImage = tuner.presentation.getImage(new StringBuffer(String.valueOf(channel.getBase())).append(running).toString());
        channel.cacheFile(running);
      }
      else {
        String normal = channel.getChannelProperty("thumbnail");
        if (normal != null) {
          image = activeImage = tuner.presentation.getImage(new StringBuffer(String.valueOf(channel.getBase())).append(normal).toString());
          channel.cacheFile(normal);
        }
        else {
          image = activeImage = tuner.channelActive;
        }
      }
      break;

    // disabled
    case 401:
    case 402:
      // The disabled icon is not kept in a field, so it always follows the tuner's current image.
      image = tuner.channelDisabled;
      break;

    // Every other status uses the inactive thumbnail; with no thumbnail property, the tuner's
    // default inactive icon chosen at the top stays in place.
    default:
      if (inactiveImage != null) {
        image = inactiveImage;
        break;
      }

      // type based icon
      String normal = channel.getChannelProperty("thumbnail");
      if (normal != null) {
        image = inactiveImage = tuner.presentation.getImage(new StringBuffer(String.valueOf(channel.getBase())).append(normal).toString());
        channel.cacheFile(normal);
      }
      break;
    }

    //
    // set image
    //

    setImage(image);
  }

  /**
   * Two cases fall through on purpose, so reordering cases changes behavior.
   */
  public void notify(CastanetObject object, int event, Object arg) {
    switch (event) {
    case 112:
    case 420:
    case 421:
    case 509:
      update();
      break;

    case 113:
      select(true);
      break;
 
    case CASTANET_PROGRESS_START:
    case CASTANET_PROGRESS_UPDATE:
      ProgressInfo pi = (ProgressInfo) arg;
      if (super.selected) {
        tuner.progress.setMessage(pi.toString());
      }
      // While transferring, the size shown is the current size plus the progress total: 200000
      // bytes on disk and a 50000 byte download show the string for 250000.
      sizeStr = tuner.getSizeString(channel.getSize() + pi.getTotal());
      // fall through

    case CASTANET_PROGRESS_PERCENT:
      // START and UPDATE reach this line by falling through, as PERCENT does directly;
      // repaint(100) asks for a repaint within 100 ms.
      percent = ((ProgressInfo) arg).getPercentage();
      repaint(100);
      if (super.selected) {
        tuner.progress.setPercent(percent);
      }
      break;

    case CASTANET_PROGRESS_DONE:
      // Setting -1 switches paintLabel() from the bar back to text; an error message already on
      // the progress display is kept.
      percent = -1;
      update();
      if (super.selected) {
        if (error == null) {
          tuner.progress.setMessage("");
        }
        tuner.progress.setPercent(0);
      }
      break;

    case 400:
    case 403:
    case 407:
    case 408:
      repaint(100);
      tuner.prepareMenu();
      break;

    case 401:
    case 402:
    case 406:
      setError(null);
      repaint(100);
      tuner.prepareMenu();
      break;

    case 405:
      // on-demand and html channels are shown in the browser
      if (channel.getOnDemand() ||
          "html".equalsIgnoreCase(channel.getChannelProperty("type"))) {
        String page = channel.getChannelProperty("index.page");
        if (page == null) {
          page = "index.html";
        }
        tuner.showHTMLChannel("http://" + channel.getTransmitter().getAddress() + "/" + channel.getEncodedName() +"/" + page);
        channel.stopped();
        break;
      }
      // fall through

    case 404:
      // If the tuner has an update date and the channel's tuner.date property is later than it,
      // the update page is shown and nothing is launched; an unparsable date is ignored and
      // launching goes ahead.
      if (tuner.updateDate > 0) {
        String strDate = channel.getChannelProperty("tuner.date");
        if (strDate != null) {
          try {
            long date = (new Date(strDate)).getTime();
            if (tuner.updateDate < date) {
              tuner.util.gotoPage("tuner-update");
              break;
            }
          }
          catch (Throwable t) {
            // cannot parse date string
          }
        }
      }

      update();
      // The application thread gets the same event and argument.
      new ApplicationThread(channel, event, arg);
      tuner.prepareMenu();
      break;

    case 106:
      // Only exception arguments set an error.
      if (arg instanceof CastanetException) {
        setError((CastanetException) arg);
      }
      break;

    case 500:
    case 501:
    case 502:
    case 503:
    case 504:
    case 505:
    case 507:
      setError(null);
      repaint(100);
      break;

    case 508:
      setError((CastanetException) arg);
      break;
    }
  }

  /**
   * Stores the error and its display text from tuner.getError(); the shared progress display is
   * changed only while this row is selected. Clearing wipes the message only if an error was set
   * before, so other progress text survives.
   */
  void setError(CastanetException error) {
    CastanetException old = this.error;

    this.error = error;

    if (error == null) {
      errstring = null;
      repaint(100);
      synchronized (this) {
        if (super.selected && old != null) {
          tuner.progress.setMessage("");
          tuner.progress.setPercent(0);
        }
      }
    }
    else {
      errstring = tuner.getError(error);
      repaint(100);

      synchronized (this) {
        if (super.selected) {
          // getError() may return null; the old message then stays, but the percent is still
          // reset.
          if (errstring != null) {
            tuner.progress.setMessage(errstring);
          }
          tuner.progress.setPercent(0);
        }
      }
    }
  }

  /**
   * Deselecting clears the shared progress display before the superclass flag changes; selecting
   * expands the row, focuses it and shows any error text again.
   */
  public synchronized void select(boolean selection) {
    if (super.selected && !selection) {
      tuner.progress.setMessage("");
      tuner.progress.setPercent(0);

    }
    
    super.select(selection);

    if (super.selected) {
      expand();
      focus();

      if (errstring != null) {
        tuner.progress.setMessage(errstring);
      }
    }
  }

  /**
   * Statuses 401 to 403 start the channel, the status painted as running stops it, and the one
   * painted as stopping kills it; other statuses do nothing.
   */
  public void action() {
    switch (channel.getChannelStatus()) {
    case 401:
    case 402:
    case 403:
      channel.start();
      break;

    // running
    case 406:
      channel.stop();
      break;

    // stopping
    case 407:
      channel.kill();
      break;
    }
  }

  public String key() {
    return channel.getName();
  }

  public int getLabelWidth() {
    return 5000;
  }

  public void paintLabel(Graphics g) {
    Widget tree = getTreeWidget();

    if (tree == null) {
      return;
    }

    int status = channel.getChannelStatus();

    // Columns are anchored to the tree's right edge: a width of 600 gives edit 420, size 455
    // (right-aligned), percent 485 and status 500.
    int editX = tree.width - 180;
    int percentX = tree.width - 115;
    int sizeX = tree.width - 115 - 30;
    int statusX = tree.width - 100;

    foreground = (status == 401) ? Color.gray : Color.black;

    // The name is clipped to the space left of editX so it cannot run into the columns.
    Graphics label = g.create(0, 0, editX - 2, height);
    try {
      super.paintLabel(label);
    }
    finally {
      label.dispose();
    }

    // Status 401 is already drawn in gray and shows only the name.
    if (status == 401) {
      return;
    }

    g.setFont(font2);
    FontMetrics fontMetrics = g.getFontMetrics();
    int y = fontMetrics.getAscent() + 1;

    g.setColor(foreground);

    String size = sizeStr;
    if (size == null) {
      size = "-";
    }
    g.drawString(size, sizeX - fontMetrics.stringWidth(size), y);

    switch (status) {
    case 405:
      g.drawString("starting...", statusX, y);
      return;

    case 407:
      g.drawString("stopping...", statusX, y);
      return;

    case 406:
      g.setColor(Color.red);
      g.drawString("running", statusX, y);
      return;
 
    case 402:
      switch (channel.getRequestStatus()) {
      case 501:
        g.drawString("connecting...", statusX, y);
        return;

      case 508:
        g.drawString("error", statusX, y);
        return;

      case 502:
        g.drawString("sending...", statusX, y);
        return;

      case 504:
        // The bar is 75 pixels wide, with a fill of (74 * percent) / 100 pixels; 50 percent fills
        // 37.
        if (percent >= 0) {
          int width = 75;
          g.drawRect(sizeX + 10, y - 6, width, 4);
          g.setColor(Color.red);
          g.fillRect(sizeX + 11, y - 5, ((width - 1) * percent) / 100, 3);
        }
        else {
          g.drawString("receiving...", statusX, y);
        }
        return;

      case 503:
        g.drawString("waiting...", statusX, y);
        return;

      case 505:
        g.drawString("installing...", statusX, y);
        return;

      case 500:
        g.drawString("queued...", statusX, y);
        return;

      default:
        return;
      }

    case 403:
      switch (channel.getRequestStatus()) {
      case 501:
        g.drawString("connecting...", statusX, y);
        return;

      case 508:
        g.drawString("error", statusX, y);
        return;

      case 502:
        g.drawString("sending...", statusX, y);
        return;

      case 504:
        if (percent >= 0) {
          int width = 75;
          g.drawRect(sizeX + 10, y - 6, width, 4);
          g.setColor(Color.red);
          g.fillRect(sizeX + 11, y - 5, ((width - 1) * percent) / 100, 3);
        }
        else {
          g.drawString("receiving...", statusX, y);
        }
        return;

      case 503:
        g.drawString("waiting...", statusX, y);
        return;

      case 505:
        g.drawString("installing...", statusX, y);
        return;

      case 500:
        g.drawString("queued...", statusX, y);
        return;

      default:
        // An idle row shows the on-demand percentage, then either "error" or the last update time.
        if (percentStr != null) {
          g.drawString(percentStr, percentX - fontMetrics.stringWidth(percentStr), y);
        }
        if (errstring != null) {
          g.drawString("error", statusX, y);
        }
        else {
          g.drawString((updateStr == null) ? "-" : updateStr, statusX, y);
        }
        return;
      }

    case 408:
      g.drawString("killing...", statusX, y);
      return;

    case 400:
      g.drawString("repairing...", statusX, y);
      return;

    case 404:
      g.drawString("notifying...", statusX, y);
      return;
    }
  }

  /**
   * When width or height information arrives, the image is prepared again so loading continues; on
   * a load error the tuner's built-in icon is used, grouped by status the same way update() groups
   * it.
   */
  public boolean imageUpdate(Image img, int flags, int x, int y, int w, int h) {
    if ((flags & (ImageObserver.WIDTH | ImageObserver.HEIGHT)) != 0) {
      Toolkit.getDefaultToolkit().prepareImage(img, -1, -1, this);
    }

    // the thumbnail failed to load, fall back to the default images
    if ((flags & ImageObserver.ERROR) != 0) {
      switch (channel.getChannelStatus()) {
      case 401:
      case 402:
        setImage(tuner.channelDisabled);
        break;

      case 405:
      case 406:
      case 407:
      case 408:
        setImage(tuner.channelActive);
        break;

      default:
        setImage(tuner.channelInactive);
        break;
      }
    }

    return super.imageUpdate(img, flags, x, y, w, h);
  }
}
