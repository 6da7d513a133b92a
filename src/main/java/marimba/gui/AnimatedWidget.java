/*
 * Drives frame-based animation for widget subclasses through the shared Timer.master: start()
 * records the player panel and registers when fps is positive and the widget is enabled, stop()
 * unregisters, and each tick() calls advance() and returns the next wake-up time, 1000/fps
 * milliseconds later. setValue() and setFrame() both set the frame and repaint only on a real
 * change.
 */
package marimba.gui;

import java.awt.Event;

import marimba.persist.PropertyList;
import marimba.util.Timer;
import marimba.util.TimerClient;

/**
 * The abstract superclass for all animated widgets.
 *
 */
public abstract class AnimatedWidget extends Widget implements TimerClient {
    /** The default number of frames per second */
    public int fps = 10;

    /** The current frame number */
    public int frame;

    /** The PlayerPanel, set in start() */
    PlayerPanel player;

    public void getProperties(PropertyList p) {
        super.getProperties(p);
        p.setBoolean("disabled", disabled, false);
        p.setInteger("fps", fps, 10);
    }

    public void setProperties(PropertyList p) {
        super.setProperties(p);
        disabled = p.getBoolean("disabled", false);
        fps = p.getInteger("fps", 10);
    }

    public int getIntegerValue() {
        return fps;
    }

    public Object getValue() {
        return new Integer(getIntegerValue());
    }

    /**
     * Accepts any Number or a numeric String; other types and unparsable strings leave the frame
     * untouched.
     */
    public void setValue(Object val) {
        if (val instanceof Number) {
            setValue(((Number) val).intValue());
        } else if (val instanceof String) {
            try {
                setValue(Integer.parseInt((String) val));
            } catch (NumberFormatException e) {
                // ignore non-numeric strings
            }
        }
    }

    public void setValue(int val) {
        if (frame != val) {
            frame = val;
            repaint();
        }
    }

    public int getFps() {
        return getIntegerValue();
    }

    public void setFps(int fps) {
        if (this.fps != fps) {
            // Removed first so a changed rate re-registers cleanly; a rate of 0 or below leaves
            // the widget off the timer.
            Timer.master.remove(this);
            this.fps = fps;
            if (fps > 0) {
                Timer.master.add(this);
            }
        }
    }

    public void setFPS(int fps) {
        setFps(fps);
    }

    public void disable(boolean disable) {
        super.disable(disable);
        // Runs after the superclass has set the disabled flag, so enabling re-registers with the
        // timer and disabling unregisters.
        if (disabled) {
            stop();
        } else {
            start();
        }
    }

    /**
     * Get the current frame number.
     */
    public int getFrame() {
        return frame;
    }

    /**
     * Set the current frame.
     */
    public void setFrame(int f) {
        setValue(f);
    }

    /**
     * Registers with the master timer when animation is enabled.
     */
    public void start() {
        player = getPlayerPanel();
        if ((fps > 0) && !disabled) {
            Timer.master.add(this);
        }
    }

    /**
     * Unregisters from the master timer.
     */
    public void stop() {
        Timer.master.remove(this);
        player = null;
    }

    /** Move to the next frame */
    public void advance() {
        setValue(frame + 1);
    }

    /** Called by Timer */
    public long tick(long tm, Object arg) {
        if (!disabled) {
            // Frames advance only while a player panel is known and not editing, yet the timer
            // keeps running so animation resumes after editing.
            if ((player != null) && !player.editing()) {
                advance();
            }
            // E.g. fps 10 schedules the next tick 100 ms after tm; 0 is returned when fps is 0 or
            // below or the widget is disabled.
            return (fps > 0) ? (tm + 1000 / fps) : 0;
        }
        return 0;
    }

    /**
     * Calls <code>action</code> when mouse is clicked.
     */
    public boolean handleEvent(Event evt) {
        switch (evt.id) {
            case Event.MOUSE_DOWN:
                if (!disabled) {
                    action();
                }
                // Mouse events return false even after firing action(), so they are not reported
                // as consumed.
                return false;
            case Event.MOUSE_UP:
            case Event.MOUSE_DRAG:
                return false;
        }
        return super.handleEvent(evt);
    }

    public void paramString(StringBuffer buf) {
        super.paramString(buf);
        buf.append(",fps=");
        buf.append(fps);
        buf.append(",frame=");
        buf.append(frame);
    }
}
