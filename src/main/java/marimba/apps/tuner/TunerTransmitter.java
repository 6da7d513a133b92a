/*
 * Builds the tree node for one subscribed transmitter. It shows the transmitter's name, with its
 * size and update time in right-hand columns, and holds a child node for its channels. The node
 * becomes the transmitter's owner and observes it and its channels, adding and removing channel
 * nodes as events arrive and passing some channel events on to the tuner desktop. The collapsed
 * state is stored back on the transmitter, and activating the node lists the transmitter in the
 * tuner's listing view.
 */
package marimba.apps.tuner;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Toolkit;

import marimba.castanet.client.CastanetChannel;
import marimba.castanet.client.CastanetObject;
import marimba.castanet.client.CastanetObserver;
import marimba.castanet.client.CastanetTransmitter;
import marimba.gui.TreeNodeWidget;
import marimba.gui.Widget;

class TunerTransmitter extends TreeNodeWidget implements CastanetObserver {
    static final Font font1 = new Font("Helvetica", Font.BOLD, 11);
    static final Font font2 = new Font("Helvetica", Font.PLAIN, 11);

    TunerFrame              tuner;
    CastanetTransmitter     transmitter;
    String                  sizeStr, updateStr;

    TunerTransmitter(TunerFrame tuner, CastanetTransmitter transmitter) {
        this.tuner = tuner;
        this.transmitter = transmitter;

        transmitter.setOwner(this);
        transmitter.addObserver(this);
        transmitter.addObserver(tuner.tunerDesktop);

        setFont(font1);
        setText(transmitter.getName());
        // Any value other than "false", including none, starts the node collapsed; the collapse
        // override also writes the property back and picks the beacon image.
        collapse(!"false".equals(transmitter.getProperty("collapsed")));

        transmitter.getChannels();

        update();
    }

    /**
     * Strips a trailing ":80" and shows "-" when the size is zero or less; the date text comes
     * from the tuner's when-string.
     */
    void update() {
        String name = transmitter.getName();

        if (name.endsWith(":80")) {
            name = name.substring(0, name.length() - 3);
        }

        setText(name);

        long size = transmitter.getSize();

        if (size <= 0) {
            sizeStr = "-";
        } else {
            sizeStr = tuner.getSizeString(size);
        }

        updateStr = tuner.getWhenString(transmitter.getUpdateTime());

        repaint(100);
    }

    void add (CastanetChannel channel) {
        synchronized (tuner.player.getBackingStore()) {
            // A channel that already has an owner is skipped.
            if (channel.getOwner() == null) {
                addSorted(new TunerChannel(tuner, channel));

                Widget parent = this.parent;
                if (parent != null) {
                    parent.repaint(100);
                }
            }
        }
    }

    void remove (CastanetChannel channel) {
        synchronized (tuner.player.getBackingStore()) {
            // The channel's owner is taken to be its node; its error is cleared before the node is
            // removed.
            TunerChannel tc = (TunerChannel)channel.getOwner();

            if (tc != null) {
                tc.setError(null);
                remove(tc);
            }
        }
    }

    public void notify (CastanetObject o, int event, Object arg) {
        // For channel events the channel in arg replaces o, so the cases below act on the channel
        // rather than on the transmitter.
        if (arg instanceof CastanetChannel) {
            o = (CastanetObject)arg;
        }

        switch (event) {

          case 112:
            update();
            break;

          // A newly added channel is only observed here; its node is added when a later 402 or 403
          // event arrives.
          case 110:
            ((CastanetChannel)o).addObserver(this);
            break;

          case 111:
            remove((CastanetChannel)o);
            break;

          case 401:
            remove((CastanetChannel)o);
            break;

          // These events add the node if it is missing and pass the channel to the tuner desktop
          // as both source and argument.
          case 402:
          case 403:
            add((CastanetChannel)o);
            tuner.tunerDesktop.notify(o, event, o);
            break;

          case 407:
            tuner.tunerDesktop.notify(o, event, o);
            break;

          // Progress events are accepted and ignored.
          case CASTANET_PROGRESS_START:
          case CASTANET_PROGRESS_UPDATE:
          case CASTANET_PROGRESS_PERCENT:
          case CASTANET_PROGRESS_DONE:
            break;
        }
    }

    public void collapse(boolean flag) {
        super.collapse(flag);
        transmitter.setProperty("collapsed", flag ? "true" : "false");
        setImage(flag ? tuner.beaconInactive : tuner.beaconActive);
    }

    public void action() {
        tuner.listing.list(transmitter.getAddress());
    }

    public String key() {
        return transmitter.getName();
    }

    /**
     * A very wide label; paintLabel clips the name itself so the size and date columns have room.
     */
    public int getLabelWidth() {
        return 5000;
    }

    public void paintLabel(Graphics g) {
        Widget treeWidget = getTreeWidget();

        if (treeWidget == null) {
            return;
        }

        int w = treeWidget.width;

        // Columns are measured from the tree's right edge, e.g. at width 500 the name is clipped
        // to 333, the size ends at 370 and the date starts at 415.
        int sx = w - 165;
        int sw = w - 100;
        int dx = w - 85;

        Graphics g2 = g.create(0, 0, sx - 2, height);
        try {
            super.paintLabel(g2);
        } finally {
            g2.dispose();
        }

        FontMetrics fm = g.getFontMetrics(font);
        int y = fm.getAscent() + 1;
        g.setColor(foreground);
        g.setFont(font2);

        if (sizeStr != null) {
            g.drawString(sizeStr, sw - 30 - g.getFontMetrics().stringWidth(sizeStr), y);
        }

        if (updateStr != null) {
            g.drawString(updateStr, dx, y);
        }
    }

    public boolean imageUpdate(Image image, int flags, int x, int y, int width, int height) {
        // Once the image's size is known, prepareImage with -1 sizes requests the full image and
        // reports loading progress to this node.
        if ((flags & (WIDTH | HEIGHT)) != 0) {
            Toolkit.getDefaultToolkit().prepareImage(image, -1, -1, this);
        }

        return super.imageUpdate(image, flags, x, y, width, height);
    }
}
