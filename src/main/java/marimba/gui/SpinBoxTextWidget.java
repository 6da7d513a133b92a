package marimba.gui;

import java.awt.Dimension;
import java.awt.Event;
import java.awt.Graphics;
import java.awt.Rectangle;

import marimba.persist.PropertyList;

/**
 * The text box used on a spin box.
 */


public 
class SpinBoxTextWidget extends TextBoxWidget {
	/** The arrow button being used: 17 up, 18 down, 9 none. */
	public int target = NONE;
	/** Is the arrow down? */
	public boolean down = false;
	/** Fill the arrow buttons? */
	public boolean fillButtons;

	public
	SpinBoxTextWidget() {
		super();
		style = BOXED;
	}

	
	public
	void getProperties(PropertyList paramList) {
		super.getProperties(paramList);
		paramList.setBoolean("fillButtons", fillButtons, false);
	}


	
	public
	void setProperties(PropertyList paramList) {
		super.setProperties(paramList);
		fillButtons = paramList.getBoolean("fillButtons", false);
		// The text box is opaque only when the style is 26 and the buttons are filled. setStyle
		// and setFillButtons recompute this in the same way.
		transparent = ( (style != FILLED)
			|| (!fillButtons) );
	}

	
	public
	Dimension getPreferredSize() {
		Dimension d = super.getPreferredSize();
		// Height is fixed at 22 whatever the superclass prefers; only the width is kept.
		return new Dimension(d.width, 22);
	}

	
	public
	boolean getFillButtons() {
		return fillButtons;
	}


	
	public
	void setFillButtons(boolean fillButtons) {
		if (this.fillButtons != fillButtons) {
			this.fillButtons = fillButtons;
			transparent = ( (!fillButtons)
				|| (style != FILLED) );
			repaint();
		}
	}

	
	public
	void setStyle(int style) {
		super.setStyle(style);
		transparent = ( (!fillButtons)
			|| (style != FILLED) );
	}


	
	public
	void insert(char c) {
		int r =  getSelEnd();
		String max = String.valueOf(getOwner().maxValue);
		String min = String.valueOf(getOwner().minValue);
		// Input stops once the caret sits at the digit count of the longer bound and nothing is
		// selected. For example, max 100 and min -50 both give 3, so a caret at 3 rejects the key.
		// The minus sign counts toward that length.
		if ( (r == Math.max(max.length(), min.length()))
		&& (selStart == selEnd) ) {
			return;
		}

		// Reject characters that would not leave a valid integer.
		try {
			// This builds the text as it would look after the key. At the end of the text the
			// character is appended; elsewhere it replaces the character at the caret. For
			// example, "123" with the caret at 1 and '9' typed gives "193".
			char raw [] = new char[( (r != len) ? (len) : (len + 1) )];
			System.arraycopy(text, 0, raw, 0, r);
			raw[r] = c;
			if (r != len) {
				System.arraycopy(text, (r + 1), raw,
						(r + 1), (len - r - 1) );
			}

			// The parse only validates the candidate; its result is dropped. A non-digit or a lone
			// "-" is rejected here.
			Integer.parseInt(new String(raw));
		} catch (NumberFormatException e) {
			return;
		}

		// When the caret is inside the number, the next character is deleted before inserting, so
		// typing overwrites instead of growing the text.
		if( (r < max.length()) && (selStart == selEnd)) {
			select(r, r + 1, 1);
			delete();
			focus(r - 1);
		}
		super.insert(c);
		// tell the owner that the text changed
		getOwner().postEvent(new Event(this, Event.KEY_PRESS, null));
	}

	public
	int rightMargin() {
		return getButtonWidth();
	}

	public
	int getButtonWidth() {
		// The button is twice its height wide, but anything over 25 is cut by half the excess. For
		// example, height 40 gives a button height of 17, and i becomes 34 - 4 = 30.
		int i = getButtonHeight() * 2;
		if (i > 25) {
			i -= (i - 25) / 2;
		}
		return i;
	}


	/**Return the height of an arrow button. */
	public
	int getButtonHeight() {
		// Each button takes half the height minus a 3-pixel border at top and bottom. For example,
		// height 22 gives 8.
		return (height-6)/2;
	}
	

	/** Return the parent SpinBoxWidget. */
	public
	SpinBoxWidget getOwner() {
		return (SpinBoxWidget)parent;
	}


	/**
	 * Find the button in which the point <i>(x,y)</i> occurs.
	 * @param x the x location
	 * @param y the y location
	 * @return 17 for the up button, 18 for the down button, or 9 if
	 *    <i>(x,y)</i> is outside the buttons
	 */
	public
	int findButton(int x, int y) {
		int hgt = getButtonHeight();
		int wdt = getButtonWidth();
		int r = width - 2;

		// Both buttons share the right-hand strip, and all bounds are inclusive. With height 22
		// the up band is y 2..10 and the down band is y 12..20.
		if ( (x >= (r - wdt)) && (x <= r) ) {
			if ( (y >= 2) && (y <= (hgt + 2)) ) {
				return UP;
			} else if ( (y >= (height - 2 - hgt))
			&& (y <= (height - 2)) ) {
				return DOWN;
			}
		}
		return NONE;
	}

	/* Repaints just the text area. */

	protected 
	void repaintText() {
		switch(style) {
		case BOXED:
		case FILLED:
			repaint(2, 2, width - getButtonWidth() - 4, height - 4);
			break;
		case PLAIN:
		case UNDERLINE:
			repaint(0, 0, width - getButtonWidth() - 2, height);
			break;
		default:
			break;
		}
	}


	/**
	 * Paint the background.
	 * @param g the <i>Graphics</i> context in which to paint
	 * @param x x coordinate of region
	 * @param y y coordinate of region
	 * @param width width of region
	 * @param height height of region
	 */
	public 
	void paintBackground(Graphics g, int x, int y, int width, int height) {
		Rectangle clip = new Rectangle(x, y, width, height);
		super.paintBackground(g, x, y, width, height);
		g.setColor(background);
		int hgt = getButtonHeight();
		int wdt = getButtonWidth();
		int r = this.width - 2;
		int m = 2;
		// A state of 5 marks the pressed button, and both painters draw it not raised.
		int s = ( (target == UP) && (down) ) ? LOWERED : RAISED;
		int t = ( (target == DOWN) && (down) ) ? LOWERED : RAISED;

		Rectangle up = new Rectangle( (r - wdt), m, (wdt + 1), 
					      (hgt + 1) );

		if (clip.intersects(up)) {
			if (fillButtons) {
				Bevel.fillArrowButton(g, up.x, up.y,
							up.width, up.height, (s != LOWERED),
							UP, foreground, 1);
			} else {
				paintButton(g, up.x, up.y, up.width, up.height,
						UP, s);
			}
		}

		// With an odd height one pixel row is left between the buttons. A line is drawn there when
		// filled, and the down button moves down by that pixel.
		int odd = this.height % 2;
		if ( (fillButtons) && (odd == 1) ) {
			// The last two fields are used as the line's end point for drawLine, not as a size.
			Rectangle line = new Rectangle( (r - wdt),
							(m + hgt + 1),
							(this.width - 2),
							(m + hgt + 1) );

			if (line.intersects(clip)) {
				g.drawLine(line.x, line.y,
						line.width, line.height);
			}
		}

		Rectangle down = new Rectangle( (r - wdt), (m + hgt + 1 + odd),
						(wdt + 1), (hgt + 1) );

		if (clip.intersects(down)) {
			if (fillButtons) {
				Bevel.fillArrowButton(g, down.x, down.y,
							down.width, down.height, (t != LOWERED),
							DOWN, foreground, 1);
			} else {
				paintButton(g, down.x, down.y, down.width, down.height,
						DOWN, t);
			}
		}
	}

	protected
	boolean eventInText(Event event) {
		// Points over the button strip never count as text.
		return ( (super.eventInText(event))
			&& (event.x < (width - getButtonWidth() - 2)) );
	}


	/**
	 * Handle the Enter key, the up and down arrow keys, lost focus and
	 * mouse use of the arrow buttons; everything else goes to the text box.
	 */
	public
	boolean handleEvent(Event event) {
		// A disabled box consumes every event, including focus loss.
		if (this.disabled) {
			return true;
		}

		SpinBoxWidget owner = getOwner();

		switch (event.id) {
		// There is no break here, so a KEY_PRESS other than Enter falls into the arrow handling
		// below.
		case Event.KEY_PRESS: {
				switch (event.key) {
				case Event.ENTER:
					action();
					return true;
				default:
					break;
				}
				// other keys are checked for the arrows below
			}
		case Event.KEY_ACTION: {
				switch (event.key) {
				case Event.UP:
					// The down flag keeps key auto-repeat from stepping again while held; only the
					// release clears it.
					if(!down) {
						target = UP;
						down = true;
						repaint();
						action();
					}
					return true;
				case Event.DOWN:
					if(!down) {
						target = DOWN;
						down = true;
						repaint();
						action();
					}
					return true;
				default:
					break;
				}
				break;
			}
		case Event.LOST_FOCUS: {
				parent.postEvent(event);
				break;
			}
		case Event.KEY_ACTION_RELEASE:
				{
				switch (event.key) {
				case Event.UP:
				case Event.DOWN:
					if(down) {
						target = NONE;
						down = false;
						repaint();
						// This MOUSE_UP tells the owner to stop its repeat timer and fire its
						// action.
						owner.postEvent(new Event(this,
										Event.MOUSE_UP, null));
					}
					return true;
				default:
					break;
				}
				break;
			}
		case Event.MOUSE_UP: {
				if(down) {
					down = false;
					target = NONE;
					repaint();
					owner.postEvent(new Event(this,
									Event.MOUSE_UP, null));
					return true;
				} else {
					// When no button is held, the release is passed on with its original position
					// and also reaches the text box below.
					owner.postEvent(new Event(this, event.when,
									Event.MOUSE_UP, event.x, event.y,
									event.key, event.modifiers, null));
				}
				break;
			}

		case Event.MOUSE_DRAG: {
				// Dragging off the pressed button releases it, and dragging back on presses it and
				// steps again.
				if(target != NONE) {
					int i = findButton(event.x, event.y);
					if(i == target) {
						if( (i != NONE) && (!down) ) {
							down = true;
							repaint();
							action();
						}
					} else {
						if(down) {
							down = false;
							repaint();
							owner.postEvent(new Event(this,
											Event.MOUSE_UP, null));
						}
					}
					return true;
				}
				break;
			}

		case Event.MOUSE_DOWN: {
				target = findButton(event.x, event.y);
				if(target != NONE) {
					// The typed text is committed first, so the step starts from it. Empty or
					// non-numeric text is skipped, and the step starts from the value.
					try {
						int j = Integer.parseInt(getText());
						if(j != owner.value) owner.setValue(j);
					} catch (NumberFormatException e) {
					}
					down = true;
					repaint();
					action();
					// Returning false lets the press go on up the AWT 1.0 event chain.
					return false;
				}
				break;
			}
		default: {
			break;
			}
		}

		return super.handleEvent(event);
	}


	/**
	 * Ask the owner to step for an arrow button, otherwise set the
	 * owner's value from the text.
	 */
	public
	void action() {
		int i;
		if (target == UP) {
			// 601 and 602 are the event ids the owner treats as step up and step down.
			i = Event.SCROLL_LINE_UP;
		} else if (target == DOWN) {
			i = Event.SCROLL_LINE_DOWN;
		} else {
			// Empty text or a lone "-" is no number, and is ignored.
			try {
				getOwner().setValue(Integer.parseInt(getText()));
			} catch (NumberFormatException e) {
				return;
			}
			super.action();
			return;
		}
		getOwner().postEvent(new Event(this, i, null));
	}


	/**
	 * Paint a button in this widget.
	 * @param g the <i>Graphics</i> in which to paint
	 * @param x x coordinate of region
	 * @param y y coordinate of region
	 * @param width width of region
	 * @param height height of region
	 * @param direction the orientation of the button
	 * @param state the button's state
	 */
	public 
	void paintButton(Graphics g, int x, int y, int width, int height, 
			int direction, int state) {
		Bevel.drawArrowButton(g, x, y, width, height,
				(state != LOWERED),
				direction, foreground, 1);
	}

}
