package marimba.gui;

import java.awt.Dimension;
import java.awt.Event;

import marimba.persist.Options;
import marimba.persist.PropertyList;
import marimba.util.Timer;
import marimba.util.TimerClient;

/**
 * Spinbox.<p>
 * 
 * The SpinBoxWidget allows a user to pick an integer value from within
 * a range, by typing it or by using the up and down arrow buttons.
 * @see marimba.gui.TextWidget
 * @see marimba.gui.ValueWidget
 */

public 
class SpinBoxWidget extends ValueWidget implements TimerClient {
		/**
		 * Text alignment of the text box.
		 */
	public int align = LEFT;
		/**
		 * Standard text alignment <i>Options</i>. Default is <i>left</i>.<br>
		 * <li><b>left</b>   - left alignment
		 * <li><b>center</b> - centered alignment
		 * <li><b>right</b>  - right alignment
		 */
	protected static Options alignOptions = new Options();
	/**
	 * 39 is the "content" fill option.
	 */
	public int fillMode = CONTENT;
	protected static Options fillOptions;
	public boolean trackAll;
	public SpinBoxTextWidget spin;
	public int pressedButton = NONE;

	static {
		alignOptions.add("left", LEFT);
		alignOptions.add("right", RIGHT);
		alignOptions.add("center", CENTER);
		fillOptions = new Options();
		fillOptions.add("none", NONE);
		fillOptions.add("content", CONTENT);
		fillOptions.add("buttons", BUTTON);
		fillOptions.add("both", FILLED);
	}

	/** Perform general SpinBoxWidget initialization. */
	public SpinBoxWidget() {
		newTextBox();
	}

		/**
	 * Get the properties for this widget.
	 * <p>
	 * Properties:<br>
	 * <li><b>disabled</b>  - whether the widget is disabled
	 * <li><b>fillmode</b>  - what is filled (none, content, buttons, both)
	 * <li><b>align</b>     - text alignment (left, right, center)
	 * <li><b>trackAll</b>  - whether every repeated step fires an action
	 * <p>
	 *
	 * @param paramList a <i>PropertyList</i> from which the parameters are accessed
	 */
	public
	void getProperties(PropertyList paramList) {
		super.getProperties(paramList);
    
		paramList.setBoolean("disabled", disabled, false);
		paramList.setOption("fillmode", fillOptions, fillMode,
					CONTENT);
		paramList.setOption("align", alignOptions, align, LEFT);
		paramList.setBoolean("trackAll", trackAll, false);
	}


	/**
	 * Children have no properties of their own.
	 * @param paramList a <i>PropertyList</i> from which the parameters are accessed
	 */
	public
	void getChildProperties(PropertyList paramList) { }


	/**
	 * Set the properties for this widget.  Reads <i>disabled</i>, <i>fillmode</i>,
	 * <i>align</i>, and <i>trackAll</i>.
	 * @see #getProperties
	 * @param paramList a <i>PropertyList</i> from which the parameters are accessed
	 */
	public
	void setProperties(PropertyList paramList) {
		super.setProperties(paramList);
    
		disabled = paramList.getBoolean("disabled", false);
		fillMode = paramList.getOption("fillmode", fillOptions,
					CONTENT);
		// Only the "both" fill (26) makes the spin box opaque.
		transparent = (fillMode != FILLED);
		align = paramList.getOption("align", alignOptions, 
							LEFT);
		trackAll = paramList.getBoolean("trackAll", false);
  
		// Rebuilt after the fields are read, so the new text box gets the loaded fill mode,
		// alignment and disabled state.
		newTextBox();
	}


	/** Use the preferred size of the text box. */
	public
	Dimension getPreferredSize() {
		return spin.getPreferredSize();
	}


	/** Return the standard text alignment <i>Options</i>. */
	public static
	Options getAlignOptions() {
		return alignOptions;
	}


	/** Return the text alignment. */
	public 
	int getAlign() { 
		return align; 
	}


	/**
	 * Set the text alignment.  Must be one of the standard
	 * text alignment <i>Options</i>.
	 * @param newAlign the new text alignment
	 * @see #getAlignOptions
	 */
	public
	void setAlign(int newAlign) {
		if(align != newAlign) {
			align = newAlign;
			if (spin != null) {
				spin.setAlign(newAlign);
			}
		}
	}


	/**
	 * Return a list of options for the fills. Here are they:<br>
	 * <li><b>none</b>     - fills nothing.
	 * <li><b>content</b>  - fills the text content area.
	 * <li><b>buttons</b>  - fills the up and down buttons.
	 * <li><b>both</b>     - fills the buttons and the text area.
	 */
	public static
	Options getFillOptions() {
		return fillOptions;
	}


	/** Accessor to <i>fill</i>. */
	public
	int getFillMode() {
		return fillMode;
	}


	/** Set the new <i>fillMode</i>. */
	public 
	void setFillMode(int newMode) {
		if (fillMode != newMode) {
			// This uses the same mapping as newTextBox: "none" and "buttons" use style 23, the
			// others style 26. Only "buttons" and "both" fill the buttons.
			int style = FILLED;
			boolean fillButtons = false;
    
			switch (newMode) {
				case NONE:
					fillMode = newMode;
					style = BOXED;
					break;
    
				case FILLED:
					fillMode = newMode;
					fillButtons = true;
					transparent = false;
					break;
    
				case CONTENT:
					fillMode = newMode;
					break;
    
				case BUTTON:
					fillMode = newMode;
					style = BOXED;
					fillButtons = true;
					break;
			}
    
			if (spin != null) {
				spin.setStyle(style);
				spin.setFillButtons(fillButtons);
				spin.repaint();
			}
		}
	}


	/** Return <i>trackAll</i>. */
	public
	boolean tracksAll() {
		return trackAll;
	}


	/** Set whether every repeated step should fire an action. */
	public
	void setTrackAll(boolean value) {
		trackAll = value;
	}


	/** Disable this button. */
	public
	void disable(boolean condition) {
		spin.disable(condition);
	}


	/** Set the value for this widget. */
	public
	void setValue(int newValue) {
		// The value is clamped into [minValue, maxValue]. For example, with range 0..10,
		// setValue(15) stores 10.
		if (newValue < minValue) {
			newValue = minValue;
		} else if (newValue > maxValue) {
			newValue = maxValue;
		}
		if (newValue != value) {
			value = newValue;
			spin.repaintText();
		}
		// The text is rewritten even when the value did not change, so typed text that was
		// clamped, such as "150" with max 100, is replaced by "100".
		if ( (spin != null)
		&& (value == newValue) ) {
			spin.setText(String.valueOf(newValue));
		}
	}


	/** Return the <i>TextBoxWidget</i> this widget uses. */
	public
	SpinBoxTextWidget getSpinBoxTextWidget() {
		return spin;
	}


	/** This widget uses a <i>SpinBoxTextWidget</i> to perform almost all of its work. */
	protected
	void newTextBox() {
		spin = new SpinBoxTextWidget();
		spin.setBackground(background);
		spin.setAlign(align);
		spin.setEditable(true);
  
		// Fill "content" and "both" get style 26, so the text area is filled only for those two.
		if ( (fillMode == CONTENT)
		|| (fillMode == FILLED) ) {
			spin.setStyle(FILLED);
		} else {
			spin.setStyle(BOXED);
		}
  
		if ( (fillMode == BUTTON)
		|| (fillMode == FILLED) ) {
			spin.setFillButtons(true);
		} else {
			spin.setFillButtons(false);
		}
  
		spin.setText(String.valueOf(value));
		spin.disable(disabled);
		add(spin);
	}

  
	/** Layout the SpinBoxWidget. */
	public
	void layout() {
		spin.reshape(0, 0, width, height);
	}


	/**
	 * Handle the events posted by the text box: 601 and 602 step up or
	 * down and start repeating through the Timer, a mouse up stops the
	 * repeat, and losing focus commits the typed value.
	 */
	public
	boolean handleEvent(Event event) {

		switch(event.id) {
		   case Event.SCROLL_LINE_UP: {
				// Stepping wraps around. With range 1..12, up from 12 goes to 1.
				if(value >= maxValue) {
					setValue(minValue);
				} else {
					setValue(value + 1);
				}
				pressedButton = UP;
				// start repeating after half a second
				Timer.master.add(this, (System.currentTimeMillis() +
							500L), null);
				return true;
			}
		   case Event.SCROLL_LINE_DOWN: {
				// Down from minValue wraps to maxValue.
				if(value <= minValue) {
					setValue(maxValue);
				} else {
					setValue(value - 1);
				}
				pressedButton = DOWN;
				Timer.master.add(this, (System.currentTimeMillis() +
							500L), null);
				return true;
			}
		   case Event.MOUSE_UP: {
				// The action fires once on release, whether or not repeats happened.
				action();
				Timer.master.remove(this);
				return true;
			}
		   case Event.LOST_FOCUS: {
				int typed;
				// An empty text box, or one left with no number such as a lone "-", commits minValue.
				if(spin.getLength() > 0) {
					try {
						typed = Integer.parseInt(spin.getText());
					} catch (NumberFormatException e) {
						typed = minValue;
					}
				} else {
					typed = minValue;
				}

				// setValue clamps on its own, so every branch stores the clamped value and then
				// fires the action.
				if (typed > maxValue) {
					setValue(maxValue);
					action();
				} else if(typed < minValue) {
					setValue(minValue);
					action();
				} else {
					setValue(typed);
					action();
				}
				break;
			}
		   case Event.KEY_PRESS: {
				// posted by the text box after a character is typed
				if(spin.getLength() > 0) {
					spin.repaintText();
				}
				return true;
			}

		   case Event.ACTION_EVENT: {
				// Action events from the text box stop here; this widget reports its own action.
				if(event.target == spin) {
					return true;
				}
				break;
			}
		   default:
			break;
		}

		return super.handleEvent(event);
	}


	/** Called as a Timer event; steps again every 50 milliseconds. */
	public
	long tick(long now, Object matter) {
		if(pressedButton == UP) {
			if(this.value >= this.maxValue) {
				setValue(this.minValue);
			} else {
				setValue(this.value + 1);
			}
			// Without trackAll, repeated steps only change the value, and the action waits for the
			// release.
			if (trackAll) {
				action();
			}
		} else if(pressedButton == DOWN) {
			if(this.value <= this.minValue) {
				setValue(this.maxValue);
			} else {
				setValue(this.value - 1);
			}
			if (trackAll) {
				action();
			}
		}
		return System.currentTimeMillis() + 50L;
	}

} // class SpinBoxWidget
