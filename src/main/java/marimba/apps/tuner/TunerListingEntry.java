/*
 * Builds the tree node for one channel in a transmitter listing. The label is the channel's name
 * and list size, and the channel's description is held as a hidden child text widget. The node
 * observes the channel between init and destroy, and rebuilds its label and child on event 112.
 * Activating the node enables the network and starts the channel.
 */
package marimba.apps.tuner;

import java.awt.Font;

import marimba.castanet.client.CastanetChannel;
import marimba.castanet.client.CastanetObject;
import marimba.castanet.client.CastanetObserver;
import marimba.gui.TreeNodeWidget;
import marimba.gui.Widget;

class TunerListingEntry extends TreeNodeWidget implements CastanetObserver {
    static final Font font1 = new Font("Helvetica", Font.PLAIN, 11);
    static final Font font2 = new Font("Helvetica", Font.ITALIC, 11);

    TunerListing     listing;
    CastanetChannel  channel;

    /**
     * Starts collapsed with the disabled channel image; update fills in the label and description
     * straight away.
     */
    TunerListingEntry (TunerListing listing, CastanetChannel channel) {
        this.listing = listing;
        this.channel = channel;
        collapse(true);
        setFont(font1);
        setImage("images/channel-disabled.gif");
        update();
    }

    public void init() {
        channel.addObserver(this);
    }

    public void destroy() {
        channel.removeObserver(this);
    }

    /**
     * Rebuilds from scratch, since removeAll drops any earlier description child, so repeated
     * updates never stack children. The label is the name alone when the list size is zero or
     * less, otherwise the name followed by the tuner's size string in parentheses.
     */
    synchronized void update() {
        Object backing = listing.tuner.player.getBackingStore();
        synchronized (backing) {
            removeAll();

            String desc = channel.getDescription();

            if (desc != null) {
                Widget descWidget = new TunerListingText(desc, PLAIN, false);
                descWidget.setFont(font2);
                add(descWidget);
            }

            String name = channel.getName();
            long size = channel.getListSize();

            if (size > 0) {
                name = name + " (" + listing.tuner.getSizeString(size) + ")";
            }
            setText(name);
        }
    }

    public void notify (CastanetObject o, int event, Object arg) {
        switch (event) {

          case 112:
            update();
            break;
        }
    }

    public String key () {
        return channel.getName();
    }

    public void layout () {
        super.layout();

        Widget treeWidget = getTreeWidget();
        if (treeWidget != null) {
            // Stretches the node to at least the tree's width minus 50, e.g. tree 400 and node 300
            // give 350; a wider node keeps its width.
            int w = Math.max(treeWidget.width - 50, width);
            resize(w, height);
        }
    }

    public void action () {
        listing.tuner.enableNetwork(true);

        listing.tuner.start(channel.getTransmitter().getAddress(),
                            channel.getName(), true);
    }
}
