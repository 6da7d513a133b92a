/*
 * Draws a button from up, down and over images instead of a normal face, and carries a transmitter
 * and channel name with it. Image sources, transmitter and channel are saved and restored through
 * getProperties and setProperties; changing sources clears the loaded images, and start loads
 * whichever ones are missing. Mouse enter and exit toggle the over flag to swap the image, and the
 * widget declines keyboard focus.
 */
package marimba.apps.tuner;

import java.awt.Event;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Toolkit;

import marimba.gui.ButtonWidget;
import marimba.gui.Widget;
import marimba.persist.PropertyList;

public class HotButtonWidget extends ButtonWidget {

    Image upImg, downImg, overImg;
    String upSrc, overSrc, downSrc;
    String transmitter;
    String channel;
    /**
     * True while the pointer is inside the widget; set and cleared only by handleEvent.
     */
    boolean over;

    public HotButtonWidget() {}

    public void getProperties(PropertyList props) {
        super.getProperties(props);
        props.setString("up", upSrc, null);
        props.setString("down", downSrc, null);
        props.setString("over", overSrc, null);
        props.setString("transmitter", transmitter, null);
        props.setString("channel", channel, null);
    }

    public void setProperties(PropertyList props) {
        super.setProperties(props);
	upSrc = props.getString("up", null);
	downSrc = props.getString("down", null);
	overSrc = props.getString("over", null);
	transmitter = props.getString("transmitter", null);
	channel = props.getString("channel", null);
        // Loaded images are dropped so the next start call loads them from the new sources.
        upImg = downImg = overImg = null;
    }

    public String getTransmitter() { return transmitter; }
    public String getChannel() { return channel; }

    public void start() {
	Toolkit tk = Toolkit.getDefaultToolkit();
	if (upImg == null && upSrc != null)
            tk.prepareImage(upImg  = getImage(upSrc), -1, -1, this);
	if (downImg == null && downSrc != null)
            tk.prepareImage(downImg = getImage(downSrc), -1, -1, null);
	if (overImg == null && overSrc != null)
            tk.prepareImage(overImg = getImage(overSrc), -1, -1, null);
    }

    public void setSrc(String up, String down, String over) {
	upSrc = up;
	downSrc = down;
	overSrc = over;
	upImg = downImg = overImg = null;
	start();
	repaint();
    }

    public void setTransmitter(String transmitter, String channel) {
	this.transmitter = transmitter;
        // A blank channel is stored as null, so "  " becomes null, while a non-blank one is kept
        // untrimmed, so " news " stays " news ".
        if (channel == null)
            this.channel = null;
        else
            this.channel = (channel.trim().length() == 0) ? null : channel;
    }

    public void paint(Graphics g) {
	// Nothing is drawn until the up image exists; a missing down image falls back to up, and the
	// over image is used only while not pressed.
	if (upImg != null) {
	    if (down)
		g.drawImage(downImg != null ? downImg : upImg, 0, 0, this);
	    else
		g.drawImage((over && overImg != null) ? overImg : upImg, 0, 0, this);
	}
    }

    public boolean handleEvent(Event evt) {
	switch (evt.id) {
	// Enter and exit are consumed here and never reach the superclass handler.
	case Event.MOUSE_ENTER:
            over = true;
            repaint();
	    return true;
	case Event.MOUSE_EXIT:
            over = false;
            repaint();
	    return true;
	}
	return super.handleEvent(evt);
    }

    public void requestFocus() { /* hot buttons never take the focus */ }

    public boolean focusInterest() { return false; }

    public void paramString(StringBuffer str) {
	super.paramString(str);
	// The up source is always written, as "null" when unset, while down and over appear only when
	// set.
	str.append(",up=");
	str.append(upSrc);
	if (downSrc != null) {
	    str.append(",down=");
	    str.append(downSrc);
	}
	if (overSrc != null) {
	    str.append(",over=");
	    str.append(overSrc);
	}
    }

}
