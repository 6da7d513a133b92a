package marimba.gui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Graphics;
import java.awt.Rectangle;

import marimba.persist.Options;
import marimba.persist.PropertyList;
import marimba.util.Timer;
import marimba.util.TimerClient;

public class ScrollbarWidget extends ValueWidget implements TimerClient {
    /**
     * An Options object containing all of the possible 
     * orientation values for this widget.
     *
     * @see ScrollbarWidget#getOrientation
     * @see ScrollbarWidget#setOrientation
     */
    static protected Options orientationOptions = new Options();
    static {
        orientationOptions.add("vertical", VERTICAL);
        orientationOptions.add("horizontal", HORIZONTAL);
    }

    /**
     * Indicates if this scrollbar should allow new values to be defined,
     * or if it should constrain itself to those values - line, pages - within
     * its current range.
     *
     * Set to true by default, meaning that this scrollbar will stay
     * within its current bounds.
     */
    public boolean constrained;

    /**
     * This amount will be added to the maxValue before calculating
     * the available scroll area.
     *
     * By default, this value is set to 0, and will have no effect on the 
     * scroll bar.
     */
    public int scrollMore;

    /**
     * Indicates if this scrollbar should report new values while tracking,
     * or if it should only report new values once the tracking is done.
     *
     * Set to true by default, meaning that the scrollbar will update values
     * while tracking.
     *
     * @see ScrollbarWidget#setTrackAll
     */
    public boolean trackAll;
    
    // Attributes

    /**
     * Indicates the amount scrolled by one line step of this scrollbar.
     *
     * Default is set to 10.
     *
     * @see ScrollbarWidget#getLineSize
     * @see ScrollbarWidget#setLineSize
     */
    public int lineSize;

    /**
     * Indicates the page size of this scrollbar.
     *
     * Default is set to 10.
     *
     * @see ScrollbarWidget#getPageSize
     */
    public int pageSize;

    /**
     * Indicates the orientation of this scrollbar.
     * Can be either 20 (vertical) or 21 (horizontal).
     *
     * Default is horizontal.
     *
     * @see ScrollbarWidget#getOrientation
     * @see ScrollbarWidget#setOrientation
     */
    public int orientation;

    /**
     * Indicates if this scrollbar should autoset its value or not.
     *
     * Set to true by default, meaning it will set the value.
     */
    public boolean autoSetValue;

    /**
     * Indicates whether this scrollbar should be drawn proportionally
     * or not. Set to true if so.
     *
     * Default is true.
     *
     * @see ScrollbarWidget#isProportional
     * @see ScrollbarWidget#setProportional
     */
    public boolean proportional;
    
    /**
     * Repeat steps per second while tracking.
     * 
     * Default is 10.
     * 
     * @see ScrollbarWidget#getSpeed
     * @see ScrollbarWidget#setSpeed
     */
    public int speed;

    
    int buttonSize; // The amount of pixels in the buttons
    int pressed;    // Tracking part: 17 top/left arrow, 18 bottom/right arrow,
		    // 47 page up, 48 page down, 22 tracking box, 9 nothing
    float dragoff;    // Percentage into the Tracking Box the user clicked
    int changePagePos;	

    boolean pageScrolling;
    boolean down;
    int oldValue;
    int inputValue;

    // Constructors

    /**
     * Constructs a horizontal Scrollbar with line and page sizes of 10.
     */
    public ScrollbarWidget() {
	this(HORIZONTAL);
    }

    /**
     * Constructs a scrollbar with the specified orientation
     * and line and page sizes of 10.
     * 
     */
    public ScrollbarWidget(int orientation) {
	pageScrolling = false;
	down = false;
	proportional = true;
	lineSize = 10;
	pageSize = 10;
	speed = 10;
	autoSetValue = true;
	constrained = true;
	scrollMore = 0;
	trackAll = true;
	// 9 means no part is pressed.
	pressed = NONE;

	this.orientation = orientation;

	setHilite(new Color(232, 232, 232));
    }


    /**
     * Records Scrollbar specific properties.
     * 
     * @see marimba.gui.Widget#getProperties
     */
    public void getProperties(PropertyList props) {
	super.getProperties(props);

	props.setBoolean("disabled", disabled, false);
	props.setBoolean("filled", !transparent, false);
	props.setBoolean("proportional", proportional, true);
	props.setInteger("linesize", lineSize, 10);
	// The default matches setProperties, where a missing pagesize falls back to lineSize.
	props.setInteger("pagesize", pageSize, lineSize);
	props.setInteger("speed", speed, 10);
	props.setOption("orientation", orientationOptions, orientation, HORIZONTAL);
	props.setBoolean("constrained", constrained, true);
	props.setInteger("scrollMore", scrollMore, 0);
	props.setBoolean("trackAll", trackAll, true);
    }

    /**
     * Sets Scrollbar specific properties.
     * 
     * @see marimba.gui.Widget#setProperties
     * @see ScrollbarWidget#orientation
     */
    public void setProperties(PropertyList props) {
	super.setProperties(props);

	disabled = props.getBoolean("disabled", false);
	transparent = (!props.getBoolean("filled", false));
	proportional = props.getBoolean("proportional", true);
	lineSize = props.getInteger("linesize", 10);
	pageSize = props.getInteger("pagesize", lineSize);
	speed = props.getInteger("speed", 10);
	orientation = props.getOption("orientation", orientationOptions, HORIZONTAL);
	// Unlike the other keys, a missing "constrained" keeps the current setting.
	constrained = props.getBoolean("constrained", constrained);
	// This runs after pagesize is read, so the scrollMore floor uses the loaded page size.
	setScrollMore(props.getInteger("scrollMore", 0));
	trackAll = props.getBoolean("trackAll", true);
    }

    /**
     * Determines the preferred size of this widget.
     */
    public Dimension getPreferredSize() {
	return new Dimension(125, 20);
    }

    /**
     * Fill property of scroll bar.
     *
     * @see marimba.gui.Widget
     */
    public boolean isFilled() {
        if (transparent) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Setter for Fill property of scroll bar.
     */
    public void setFilled(boolean b) {
        // Filled and transparent are opposites, so b != transparent means nothing changes.
        if (b != transparent) {
            return;
        } else {
            transparent = !b;
            repaint();
        }   
    }

    /** 
     * Access to the orientation options.
     * 
     * @return Returns the Options object associated with this widget.
     */
    public static Options getOrientationOptions() {
	return orientationOptions;
    }

    /**
     * Gets the orientation of this widget.
     * Returns either 20 (vertical) or 21 (horizontal).
     */
    public int getOrientation() {
	return orientation;
    }

    /** 
     * Sets the orientation for this widget.
     * 
     * @param orientation One of 20 (vertical) or 21 (horizontal).
     */
    public void setOrientation(int orientation) {
	if (orientation == this.orientation) return;
	// Values other than 20 and 21 are ignored.
	if (orientation != HORIZONTAL && orientation != VERTICAL) return;
	this.orientation = orientation;
	repaint();
    }

    /**
     * True if widget is drawn proportionally.
     * 
     * @return Returns true if so.
     */
    public boolean isProportional() {
	return proportional;
    }

    /** 
     * Sets the proportionality of this widget.
     * 
     * @param proportional True if widget should draw proportionally.
     */
    public void setProportional(boolean proportional) {
	if (this.proportional != proportional) {
	    this.proportional = proportional;
	    repaintShaft();
	}
    }

    /**
     * Revalidate this scrollbar.
     */
    public void validate() {
	// Each arrow button is a square cut from the bar's thickness, capped at 20 pixels. For
	// example, a horizontal bar 20 pixels high gets 19.
	buttonSize = (orientation == VERTICAL) ? width - 1 : height - 1;
	if (buttonSize > 20) buttonSize = 20;
        
        // Re-clamps the current value against the new bounds.
        if (constrained) {
            setInputValue(super.value);
        }
    }

    /**
     * Returns whether a callback to self is made
     * or not on value changes
     */
    public boolean getAutoSetValue() {
	return autoSetValue;
    }


    /**
     * Sets whether a callback to self is made
     * or not on value changes.
     *
     * @see #getValue()
     */
    public void setAutoSetValue(boolean value) {
	autoSetValue = value;
    }

    /**
     * Indicates if this scrollbar should allow new values to be defined,
     * or if it should constrain itself to upper or lower bounds.
     */
    public boolean isConstrained() {
	return constrained;
    }
    
    /**
     * Sets whether or not this scrollbar should constrain itself
     * or allow new values to be defined.
     * 
     * @param constrained Set true if this scrollbar should constrain value.
     * @see ScrollbarWidget#scrollMore
     */
    public void setConstrained(boolean constrained) {
        if (this.constrained != constrained){
            this.constrained = constrained;
            repaintShaft();
        }
    }


    /** 
     * Get the amount that this scrollbar will allow
     * values to be over-shot by, due to the unconstrained property.
     * This is only used if this scrollbar is indeed unconstrained.
     * 
     * @see ScrollbarWidget#isConstrained
     * @see ScrollbarWidget#setConstrained
     * @see ScrollbarWidget#setScrollMore
     */
    public int getScrollMore() {
        return scrollMore;
    }

    /**
     * Set the amount this scrollbar will allow
     * values to be over-shot by.
     *
     * @see ScrollbarWidget#isConstrained
     * @see ScrollbarWidget#setConstrained
     * @see ScrollbarWidget#getScrollMore
     * 
     * @param scrollMore The amount that the scrollbar can
     *    be scrolled over the maxValue.
     * 
     * @see ScrollbarWidget#scrollMore
     */
    public void setScrollMore(int scrollMore) {
        // The floor of -pageSize keeps maxValue + scrollMore at or above getMaxScrollValue(). For
        // example, pageSize 10 turns a request of -15 into -10.
        if (scrollMore < -pageSize) {
            scrollMore = -pageSize;
        }
        this.scrollMore = scrollMore;
    }
        


    /**
     * Returns true if this scrollbar tracks values.
     */
    public boolean tracksAll() {
	return trackAll;
    }


    /**
     * Set a flag indicating if this scrollbar should be reporting new
     * values while tracking, or if it should wait until tracking is done.
     */
    public void setTrackAll(boolean value) {
        trackAll = value;
    }


    /**
     * Get the amount scrolled by one line step. 
     * Default is 10.
     *
     * @see ScrollbarWidget#setLineSize
     */
    public int getLineSize() {
	return lineSize;
    }

    /**
     * Set the amount scrolled by one line step. 
     * Default is 10.
     *
     * @see ScrollbarWidget#getLineSize
     */
    public synchronized void setLineSize(int lineSize) {
	if (lineSize < 1) lineSize = 1;
	if (lineSize != this.lineSize) {
	    this.lineSize = lineSize;
	}
    }

    /**
     * Returns the page size of this widget.
     */
    public int getPageSize() {
	return pageSize;
    }

    /**
     * Sets the the paging size of this scrollbar.
     *
     * @see ScrollbarWidget#getPageSize
     */
    public synchronized void setPageSize(int pageSize) {
	// pageSize is never below lineSize.
	if (pageSize < lineSize) pageSize = lineSize;
	if (pageSize != this.pageSize) {
	    this.pageSize = pageSize;
	    // Only a proportional box depends on pageSize, so a fixed box needs no repaint.
	    if (proportional) repaintShaft();
	}
    }

    /**
     * Set the parameters of this scrollbar.
     */
    public synchronized void setParam(int value, int minValue, int maxValue) {
        // This branch is taken when constrained or when value does not pass maxValue. The
        // unconstrained branch therefore only ever sees value > maxValue >= minValue and needs no
        // lower clamp.
        if (maxValue < minValue) maxValue = minValue;

        // If we're constrained or the value is within bounds, truncate the value.
        if (this.constrained || value <= maxValue) {
            
            if (maxValue < minValue) maxValue = minValue;
            
            // Check for proper value (> min, < max)
            if (value < minValue) {
                value = minValue;
            } else if (value > maxValue) {
                value = maxValue;
            }
            
            // repaintFor must see the old super.value, so it runs before the three fields are
            // assigned.
            boolean repaint = repaintFor(value, minValue, maxValue);
            super.value = value;
            super.minValue = minValue;
            super.maxValue = maxValue;
            if (repaint) repaintShaft();
        }

        // ...else if we're unconstrained, the value may overshoot
        // the maximum by up to scrollMore.
        else {
            // When unconstrained, an overshoot is allowed up to maxValue + scrollMore.
            if (value > maxValue + scrollMore) {
                value = maxValue + scrollMore;
            }
            
            boolean repaint = repaintFor(value, minValue, maxValue);
            super.value = value;
            super.minValue = minValue;
            super.maxValue = maxValue;
            if (repaint) repaintShaft();
        }

    }




  /**
   * Set the parameters of this scrollbar.
   */
  public synchronized void setParam(int value, 
                                    int minValue, int maxValue,
                                    int lineSize, int pageSize) {
    // Delegate to previous method for main work setting value
    setParam(value, minValue, maxValue);

    // Do this again for line, page sizes
    if (lineSize < 1) lineSize = 1;
    // This applies the same rule as setPageSize: page at least line, line at least 1.
    if (pageSize < lineSize) pageSize = lineSize;
    this.lineSize = lineSize;
    if (pageSize != this.pageSize) {
      this.pageSize = pageSize;
      if (proportional) repaintShaft();
    }
  }

    /**
     * Gets this widget's current tracking rate.
     * 
     * @return Returns tracking rate in steps per second.
     * @see ScrollbarWidget#speed
     */
    public int getSpeed() {
	return speed;
    }

    /**
     * Sets the tracking rate for this widget.
     * Default is 10, 0 or less disables repeating.
     * 
     * @param speed The desired tracking speed.
     * @see ScrollbarWidget#speed
     */
    public void setSpeed(int speed) {
	this.speed = speed;
    }

    /**
     * Returns the length in pixels of the shaft between the arrow buttons.
     */
    public int getShaftSize() {
	int shaftSize = ((orientation == VERTICAL) ?
		    height : width) - 2 * buttonSize;
	// A bar shorter than its two buttons has a shaft of zero.
	if (shaftSize < 0) shaftSize = 0;
	return shaftSize;
    }

    /**
     * Returns the number of pixels the tracking box occupies.
     */
    public int getBoxSize() {
      // In proportional mode a box exists only while the page is smaller than maxValue - minValue.
      // It is never shorter than buttonSize / 2. For example, a shaft of 85 pixels with getRange()
      // of 100 and a pageSize of 10 gives 8 pixels, which a buttonSize of 19 raises to 9.
      if (proportional) {
	if (((maxValue - minValue) > 0) && (pageSize > 0) && (pageSize < (maxValue - minValue))) {
	  int range = getRange();
	  if (range == 0) range = 1;
	  float perPixel = (float)getShaftSize() / range;
	  // Zero returned from here makes handleEvent ignore all mouse input and makes paintScrollBox
	  // draw an empty shaft.
	  int boxSize = Math.max(buttonSize / 2, (int)(perPixel * pageSize));
	  return boxSize;
	}
	return 0;
      } else {
	// A non-proportional box is as long as the bar is thick. It is dropped (0) when it would fill
	// the whole shaft.
	int boxSize = (orientation == HORIZONTAL ? height : width);
	if (boxSize >= getShaftSize()) {
	    boxSize = 0;
	}
	return boxSize;
      }
    }

    /*
     * Returns the maximum that value can be set to,
     * this takes the pageSize in mind.
     */
    public int getMaxScrollValue() {
	// The top of the box may go no further than one page below maxValue. For example, maxValue 100
	// with pageSize 10 gives 90.
	int result = (pageSize > 0) ? (maxValue - pageSize) : maxValue;
	return result;
    }


    /*
     * Returns the number of pixels the slider moves when
     * prompted to position under "value" within the max value.
     */
    public int valueToPixels(int value) {
	int pixels;

	int dMin = minValue;
	int dMax = getMaxScrollValue();

	if (value < dMin) 
	    value = dMin;
	else if (value > dMax) 
	    value = dMax;
	// The divisor is kept at least 1 so that an empty range maps every value to pixel 0.
	int range = dMax - dMin;
	if (range == 0) range = 1;
	// This maps [minValue, getMaxScrollValue()] onto the box's travel, which is shaft minus box.
	// For example, min 0, max 100, page 10, shaft 85 and box 9 give a travel of 76, and value 45
	// lands at 45 / 90 * 76 = 38.
	pixels = (int)((float)(value - dMin)
		       / range * (getShaftSize() - getBoxSize()));
	if (pixels < 0) pixels = 0;
	else if (pixels > getShaftSize() - getBoxSize()) pixels = 
	    getShaftSize() - getBoxSize();
	return pixels;
    }


    /**
     * Calculates the value the slider will have when
     * it is moved to position under "pixels".
     */
    public int pixelsToValue(int pixels) {
	int value;
	// Both ends are pinned first. So in the else branch 0 < pixels < shaftSize - boxSize, which
	// keeps the divisor positive.
	if (pixels <= 0) 
	    value = minValue;
	else if (pixels >= getShaftSize() - getBoxSize()) 
	    value = getMaxScrollValue();
	else {
	    int dMin = minValue;
	    int dMax = getMaxScrollValue();
	    int range = dMax - dMin;
	    float perPixel = (float)(range == 0 ? 1 : range)
		/ (getShaftSize() - getBoxSize());
            // This is the inverse of valueToPixels, truncated toward minValue. With the numbers
            // above, pixel 38 gives 38 * 90 / 76 = 45.
            value = (int)(pixels * perPixel + dMin); 
	}
	return value;
    }


    /**
     * Returns true if the given parameters would move the
     * tracking box, so that we have to redraw ourselves.
     */
    protected boolean repaintFor(int value, int minValue, int maxValue) {
	// lastPos is computed from the fields as they stand now, so callers must run this before
	// storing the new value, minValue and maxValue.
	int lastPos = valueToPixels(super.value);
	int dMax = maxValue;
	if (pageSize > 0) {
	  dMax -= pageSize;
	}
	int dMin = minValue;

	if (value < dMin) 
	    value = dMin;
	else if (value > dMax) 
	    value = dMax;
	int range = dMax - dMin;
	if (range == 0) range = 1;

	// This uses the same mapping as valueToPixels, but with the proposed min and max instead of
	// the stored ones.
	int newPos = (int)((float)(value - dMin)
		       / range * (getShaftSize() - getBoxSize()));
	if (newPos < 0) newPos = 0;
	else if (newPos > getShaftSize() - getBoxSize()) newPos = 
	    getShaftSize() - getBoxSize();
	return (lastPos != newPos);
    }

    /**
     * Repaint the area where the tracking box moves.
     */
    protected void repaintShaft() {
	if (orientation == VERTICAL) {
	    // This covers the shaft only, inside the 1-pixel border and between the buttons.
	    repaint(1, buttonSize, width - 2, height - buttonSize * 2);
	} else if (orientation == HORIZONTAL) {
	    repaint(buttonSize, 1, width - buttonSize * 2, height - 2);
	}
    }

    /**
     * Repaint an arrow specified by its pressed code.
     */
    protected void repaintArrow(int key) {
	if (orientation == VERTICAL) {
	    if (key == UP) {
              repaint(1, 1, width - 2, buttonSize - 1);
            } else if (key == DOWN) {
              repaint(1, height - buttonSize, width - 2, buttonSize - 1);
            }
	} else if (orientation == HORIZONTAL) {
	    if (key == UP) {
              repaint(1, 1, buttonSize - 1, height - 2);
            } else if (key == DOWN) {
              repaint(width - buttonSize, 1, buttonSize - 1, height - 2);
            }
	}
    }

    /**
     * Paint this scrollbar.
     */
    public void paint(Graphics offscreen, int x, int y, int w, int h) {

	super.paint(offscreen, x, y, w, h);
	offscreen.setColor(background);
	
	if (transparent) {
	    Bevel.drawRect(offscreen, 0, 0, width, height, false, 1);
	} else {
	    Bevel.fillRect(offscreen, 0, 0, width, height, false, 1);
	}

	Rectangle clip = new Rectangle(x, y, w, h);
	if (orientation == VERTICAL) {
	    Rectangle top = new Rectangle(1, 1, width - 2, buttonSize - 1);
	    if (clip.intersects(top)) {
		// An arrow is drawn pressed only while down is set and it is the one pressed.
		Bevel.drawArrowButton(offscreen, top.x, top.y, top.width, top.height,
			     !(down && pressed == UP),
                             UP, foreground, 2);
	    }

	    Rectangle bottom = new Rectangle(1, height - buttonSize, width - 2, buttonSize - 1);
	    if (clip.intersects(bottom)) {
		Bevel.drawArrowButton(offscreen, bottom.x, bottom.y, bottom.width, bottom.height, 
			     !(down && pressed == DOWN), DOWN, foreground, 2);
	    }
	    if (clip.intersects(new Rectangle(1, buttonSize, width - 2, height - buttonSize * 2))) {
		paintScrollBox(offscreen, 1, valueToPixels(super.value) + 
			       buttonSize, width - 2, getBoxSize());
	    }


	} else if (orientation == HORIZONTAL) {
	    Rectangle left = new Rectangle(1, 1, buttonSize - 1, height - 2);
	    if (clip.intersects(left)) {
		Bevel.drawArrowButton(offscreen, left.x, left.y, left.width, left.height, 
			     !(down && pressed == UP), LEFT, foreground, 2);
	    }

	    Rectangle right = new Rectangle(width - buttonSize, 1, buttonSize - 1, height - 2);
	    if (clip.intersects(right)) {
		Bevel.drawArrowButton(offscreen, right.x, right.y, right.width, right.height, 
			     !(down && pressed == DOWN), RIGHT, foreground, 2);
	    }
	    
	    if (clip.intersects(new Rectangle(buttonSize, 1, width - buttonSize * 2, height - 2))) {
		paintScrollBox(offscreen, 
                        valueToPixels(super.value) + buttonSize,
                        1, 
                        getBoxSize(), 
                        height - 2
                        );
	    }
	}
    }

    /**
     * Paint the scroll box.
     */
    protected void paintScrollBox(Graphics g, int x, int y, int width, int height) {
	g.setColor(background);
	// With no usable box (disabled, too small, no page, or a page covering the range), the whole
	// shaft is filled with hilite when filled, and no box is drawn.
	if (disabled || getBoxSize() < (buttonSize / 2) || (pageSize <= 0) || pageSize >= (maxValue - minValue)) {
	    if (!transparent) {
		g.setColor(hilite);
		if (orientation == VERTICAL) {
		    g.fillRect(x, buttonSize, 
			 width, this.height - buttonSize * 2);
		} else {
		    g.fillRect(buttonSize, y, this.width - 
			       buttonSize * 2, height);
		}
	    }
            return;
	}
	marimba.gui.Bevel.drawBorder(g, x, y, width, height, true);
	// The fill colour is chosen to contrast with whatever lies behind the shaft.
	Color fill = background.equals(Color.black) ?
	    Color.gray : Color.black;

	if (!transparent) {
	    fill = hilite.equals(Color.black) ?
		Color.gray : Color.black;
	    g.setColor(hilite);

	    if (orientation == VERTICAL) {
		g.fillRect(x, buttonSize, width, y - buttonSize);
		g.fillRect(x, y + height, width, this.height - (y + height) - buttonSize);
	    } else {
		g.fillRect(buttonSize, y, x - buttonSize, height);
		g.fillRect(x + width, y, this.width - (x + width) - buttonSize, height);
	    }
	}
	
	// While paging, the side of the shaft being paged is shown in the contrast colour.
	if (pageScrolling) {
	    if (pressed == PAGE_UP) {
		g.setColor(fill);
		if (orientation == VERTICAL) {
		    g.fillRect(x, buttonSize, width, y - buttonSize);
		} else {
		    g.fillRect(buttonSize, y, x - buttonSize, height);
		}
		return;
	    } else if (pressed == PAGE_DOWN) {
		g.setColor(fill);
		if (orientation == VERTICAL) {
		    g.fillRect(x, y + height, width, this.height - (y + height) - buttonSize);
		} else {
		    g.fillRect(x + width, y, this.width - (x + width) - buttonSize, height);
		}
		return;
	    }
	}
    }

    /**
     * tick scrolling at desired speed.
     */
    public long tick(long curTime, Object user) {
	int maxValue;
	switch (pressed) {
	case UP: 
	    setInputValue((super.value - lineSize) > minValue ? super.value - lineSize : minValue);
	    action(Event.SCROLL_LINE_UP, trackAll);
	    break;
	case DOWN:
            if (constrained) {
                maxValue = getMaxScrollValue();
            }
            else {
                maxValue = super.maxValue + scrollMore;
            }
	    setInputValue((super.value + lineSize) < maxValue ? super.value + lineSize : maxValue);
	    action(Event.SCROLL_LINE_DOWN, trackAll);
	    break;
	case PAGE_UP: 
	    // A page step is three quarters of a page but never less than one line. For example, a
	    // pageSize of 40 steps 30.
	    setInputValue(super.value - Math.max(lineSize, pageSize * 3 / 4));
	    action(Event.SCROLL_PAGE_UP, trackAll);
	    // Paging stops once the box has moved past the held point. changePagePos is the cursor
	    // position along the bar, and 1 is a point inside it across the bar.
	    int key1 = (orientation == HORIZONTAL) ?
		findTarget(changePagePos, 1) :
		findTarget(1, changePagePos);
	    if (key1 != PAGE_UP) {
	      pageScrolling = false;
	      repaintShaft();
	      return -1;
	    }
	  break;
	case PAGE_DOWN:
	  setInputValue(super.value + Math.max(lineSize, pageSize * 3 / 4));
	  action(Event.SCROLL_PAGE_DOWN, trackAll);
	  int key2 = (orientation == HORIZONTAL) ?
	    findTarget(changePagePos, 1) :
	    findTarget(1, changePagePos);
	  if (key2 != PAGE_DOWN) {
	    pageScrolling = false;
	    repaintShaft();
	    return -1;
	  }
	  break;
	}
	if (speed > 0) {
	    // Returns the next due time. The floor of 50 ms caps the rate at 20 steps per second. For
	    // example, speed 10 repeats every 100 ms. A speed of 0 or less returns -1 and ends the
	    // repeat.
	    return System.currentTimeMillis() + Math.max(50, 1000 / speed);
	} else {
	    return -1;
	}
    }


    protected synchronized void setInputValue(int n) {
        int maxValue;
        // The upper bound is one page below maxValue when constrained, and maxValue + scrollMore
        // otherwise.
        if (this.constrained) {
            maxValue = getMaxScrollValue();
        }
        else {
            maxValue = super.maxValue + scrollMore;
        }
        
	// The lower bound is checked last, so minValue wins when the upper bound falls below it. For
	// example, min 0, max 5 and page 10 give an upper bound of -5, and the result is 0.
	if (n > maxValue) {
	  n = maxValue;
	}
	if (n < minValue) {
	  n = minValue;
	}	    
	// inputValue always holds the clamped request, even when autoSetValue is off and value is left
	// unchanged.
	if (autoSetValue) setValue(n);
	this.inputValue = n;
    }


  /**
   * Start the repeated page scrolling.
   */
  protected void startPageScrolling(int key, int changePagePos) {
    if (key == PAGE_UP) {
	// The first page step happens at once. Repeats start after 500 ms through tick.
	setInputValue(super.value - Math.max(lineSize, pageSize * 3 / 4));
        action(Event.SCROLL_PAGE_UP, trackAll);
      
    } else {
	setInputValue(super.value + Math.max(lineSize, pageSize * 3 / 4));
        action(Event.SCROLL_PAGE_DOWN, trackAll);
    }
    // pressed and changePagePos must be set before the timer fires, because tick reads both.
    pressed = key;
    this.changePagePos = changePagePos;
    pageScrolling = true;
    Timer.master.add(this, 
		     System.currentTimeMillis() + 500, null);
    repaintShaft();
  }

  /**
   * Returns a code indicating the area under the cursor.
   */
  protected int findTarget(int x, int y) {
    // Returns 17 or 18 on the arrows, 47 or 48 on the shaft before or after the box, and -1
    // outside the bar or on the box. Edges are inclusive, so the arrow tests win on shared pixels.
    if (orientation == HORIZONTAL) {
      if (y < 0 || y > height) return -1;
      if (x >= 0 && x <= buttonSize) return UP;
      if (x >= width - buttonSize &&
          x <= width) return DOWN;
      int sp = valueToPixels(super.value) + buttonSize;

      if (x >= buttonSize && x <= sp) return PAGE_UP;
      if (x >= sp + getBoxSize() && x <= width - buttonSize) return PAGE_DOWN;
    } else {
      if (x < 0 || x > width) return -1;
      if (y >= 0 && y <= buttonSize) return UP;
      if (y >= height - buttonSize &&
	  y <= height) return DOWN;
      int sp = valueToPixels(super.value) + buttonSize;

      if (y >= buttonSize && y <= sp) return PAGE_UP;
      if (y >= sp + getBoxSize() && y <= height - buttonSize) return PAGE_DOWN;
    }
    return -1;
  }

  /**
   * Event handling for scrolling.
   */
  public boolean handleEvent(Event e) {
    if (disabled) return false;

    // Without a box there is nothing to scroll, so events are left to others.
    if (getBoxSize() <= 0) return false;

    switch (e.id) {
    case Event.MOUSE_DOWN:
      oldValue = super.value;
      int boxSize = getBoxSize();

      int pos = (orientation == HORIZONTAL) ? e.x : e.y;

      // pos is measured from the bar's own edge, including the leading arrow button.
      if (pos < buttonSize) {
	setInputValue(super.value - lineSize);        
	action(Event.SCROLL_LINE_UP, trackAll);
	pressed = UP;

	down = true;
	Timer.master.add(this, 
			 System.currentTimeMillis() + 500, null);
	repaint();

      } else if (pos > (getShaftSize() + buttonSize)) {
	setInputValue(super.value + lineSize);
	action(Event.SCROLL_LINE_DOWN, trackAll);
	pressed = DOWN;
	down = true;
	Timer.master.add(this, 
			 System.currentTimeMillis() + 500, null);
	repaint();
      } else {
	  int start = valueToPixels(super.value);
	  if (pos < buttonSize + start) {
	      startPageScrolling(PAGE_UP, (orientation == HORIZONTAL) ? e.x : e.y);

	  } else if (pos < buttonSize + start +  boxSize) {

	      pressed = DRAG;
	      // dragoff keeps the grabbed point under the cursor. A later drag to pos' yields pixel
	      // pos' - pos + start, so the box moves exactly as far as the mouse.
	      dragoff = (float)(pos - start) / boxSize;
              int maxScrollValue = getMaxScrollValue();
              // A value overshot while unconstrained is pulled back to the top of the box's travel
              // as soon as the box is grabbed.
              if (inputValue > maxScrollValue) 
              {
                  setInputValue(maxScrollValue);
                  action(Event.SCROLL_ABSOLUTE, trackAll);
              }
          } else {
	      startPageScrolling(PAGE_DOWN,
				 (orientation == HORIZONTAL) ? e.x : e.y
				 );
	  }
	}
        // Mouse-down is reported as not handled, so it still reaches the handlers behind this one.
        return false;

    case Event.MOUSE_DRAG:
        if (pressed == UP || pressed == DOWN) {
	// Leaving the pressed arrow pauses the repeat. Returning resumes it at once, with no 500 ms
	// delay.
	if (findTarget(e.x, e.y) != pressed) {
	  if (down) {
	    down = false;
	    Timer.master.remove(this);
	    repaint();
	  }
	} else if (!down) {
	  down = true;
	  Timer.master.add(this);
	  repaint();
	}

      } else if (pressed == DRAG) {
        setInputValue(pixelsToValue((int)(((orientation == HORIZONTAL) ? e.x : e.y)
				    - dragoff * getBoxSize())));
        action(Event.SCROLL_ABSOLUTE, trackAll);
	  
      } else if (pressed == PAGE_UP || pressed == PAGE_DOWN) {
	// The target point follows the cursor, so tick stops paging where the mouse now is.
	changePagePos = (orientation == HORIZONTAL) ? e.x : e.y;
	
	if (findTarget(e.x, e.y) != pressed) {
	  if (pageScrolling) {
	    pageScrolling = false;
	    Timer.master.remove(this);
	    repaintShaft();
	  }
	} else {
	  if (!pageScrolling) {
	    pageScrolling = true;
	    Timer.master.add(this);
	    repaintShaft();
	  }
	}
      }
      return true;

    case Event.MOUSE_UP:

        // if tracking all, we already sent the event.
        if (!trackAll) {
            
            if (super.value != oldValue) {
                action();
            }
            
        }
        
        Timer.master.remove(this);
        int oldPressed = pressed;
        // The pressed code is reset before repainting, so the arrow or shaft is drawn unpressed.
        pressed = NONE;
        if (oldPressed == UP || oldPressed == DOWN) {
            repaintArrow(oldPressed);
        } else {
            repaintShaft();
        }
        
        return true;
    }
    return super.handleEvent(e);
  }
  

    /**
     * Sends a noninterpreted action to parent.
     * 
     * @param id The event id.
     */
    public void action(int id) {
	// This form always sends the high level action, whatever trackAll is.
	Event evt = new Event(this, id, new Integer(inputValue));
	postEvent(evt);
        action();
    }

    /**
     * Sends a high level action to parent if the boolean passed is true.
     * 
     * @param id The event id.
     * @param sendAction True for a high level event, false for a low
     *                   level event.
     */
    protected void action(int id, boolean sendAction) {
	Event evt = new Event(this, id, new Integer(inputValue));
	postEvent(evt);

        if (sendAction) {
            action();
        }
    }


  /**
   * Scrollbar's implementation of paramString().
   *
   * @see Widget#paramString
   */
  public void paramString(StringBuffer buf) {
    super.paramString(buf);
    buf.append(",page=");
    buf.append(pageSize);
    buf.append(",line=");
    buf.append(lineSize);
    buf.append(",");
    buf.append(orientationOptions.get(orientation));
  }
}
