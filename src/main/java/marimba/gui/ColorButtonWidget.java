/*
 * A button that shows a color swatch; pressing and releasing the mouse inside it opens a
 * ColorPaletteWidget for this button. The `color` field is the widget's value, and a null color is
 * drawn as diagonal hatching. `mode` chooses the look: RAISED is a bevelled button with a swatch,
 * an etched divider and a small down arrow; FILLED is the same on a solid background; SQUARE is a
 * plain outlined square swatch. `handleEvent` sets `down` from mouse down, drag and up, and
 * `paint` shifts the drawing by one pixel while it is set.
 */
package marimba.gui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Graphics;

import marimba.persist.Options;
import marimba.persist.PropertyList;

//|---------------------------------------------------------------------|
//| ColorButtonWidget                                                   |
//|---------------------------------------------------------------------|


public class
 ColorButtonWidget
    extends Widget
{

    //---------------------------------------------------------------------
    // Properties
    //---------------------------------------------------------------------
    
    public int                  mode=RAISED;
    /**
     * Null means no color is chosen.
     */
    public Color                color;

    /**
     * Maps the saved mode names to the RAISED, FILLED and SQUARE constants for saving and loading.
     */
    protected static Options    modeOptions=new Options();

    
    static {
        modeOptions.add("raised", RAISED);
        modeOptions.add("filled", FILLED);
        modeOptions.add("square", SQUARE);
    }

    /**
     * True while the mouse is pressed with the pointer inside the button.
     */
    protected boolean           down=false;
    
    
    //---------------------------------------------------------------------
    // Construction
    //---------------------------------------------------------------------
    
    public
    ColorButtonWidget()
    {
    }

    public
    ColorButtonWidget(
        Color   color)
    {
        this.color = color;
    }
    

    //---------------------------------------------------------------------
    // Properties
    //---------------------------------------------------------------------
    
    public void
    getProperties(
        PropertyList    list)
    {
        super.getProperties(list);
        
        list.setBoolean("disabled", super.disabled, false);
        list.setOption("mode", modeOptions, mode, RAISED);
        // The color is saved as a property, with null as the default.
        list.setColor("color", color, null);
    }

    public void
    setProperties(
        PropertyList    list)
    {
        super.setProperties(list);
        
        super.disabled = list.getBoolean("disabled", false);
        mode = list.getOption("mode", modeOptions, RAISED);
        color = list.getColor("color", null);
        
        // Only FILLED paints the whole background, so the other modes are marked transparent.
        super.transparent = (mode != FILLED);
    }
    
    public Dimension
    getPreferredSize()
    {
        // The preferred size does not depend on font, color or mode.
        return new Dimension(42, 21);
    }

    public static Options
    getModeOptions()
    {
        return(modeOptions);
    }
    
    public int
    getMode()
    {
        return(mode);
    }

    public void
    setMode(
        int     mode)
    {
        if (this.mode != mode) {
            this.mode = mode;
            repaint();
        }
    }

    public void
    setValue(
        Object  value)
    {
        if (value instanceof Color) {
            setValue((Color)value);
        }
        else if (value == null) {
            setValue((Color)null);
        }
    }
    
    public void
    setValue(
        Color   color)
    {
        if (color != null) {
            // The reference test comes first; an equal color causes no repaint. A null color
            // always repaints.
            if (color != this.color && !color.equals(this.color)) {
                this.color = color;
                repaint();
            }
        }
        else {
            this.color = null;
            repaint();
        }
    }

    public Color
    getColorValue()
    {
        return(color);
    }
    
    public Object
    getValue()
    {
        return(getColorValue());
    }
    

    //---------------------------------------------------------------------
    // Rendering
    //---------------------------------------------------------------------

    public void
    paint(
        Graphics    g)
    {
        // While pressed, everything is drawn one pixel down and to the right.
        int     inc=(down ? 1 : 0);
        
        
        switch (mode) {
        case RAISED:
            break;
            
        case SQUARE:
            {
                // The square's side is the smaller dimension, anchored at the top left. A 42 by 21
                // widget gets a 21-pixel outline with a 19-pixel swatch inside it.
                int     size=Math.min(super.width, super.height);
                
                g.setColor(super.foreground);
                g.drawRect(inc, inc, size-1-inc*2, size-1-inc*2);
                
                if (color != null) {
                    g.setColor(color);
                    g.fillRect(inc+1, inc+1, size-2-inc*2, size-2-inc*2);
                }
                else {
                    paintNullColor(g, inc+1, inc+1, size-2-inc*2, size-2-inc*2);
                }
            }
            // SQUARE mode draws no bevel, arrow or divider.
            return;
            
        case FILLED:
            g.setColor(super.background);
            g.fillRect(0, 0, super.width, super.height);
            break;
            
        default:
            // Any other mode value draws nothing.
            return;
        }
        
        g.setColor(super.background);
        // The bevel is raised while up and sunken while pressed.
        Bevel.drawBorder(g, 0, 0, super.width, super.height, !down);
        
        g.setColor(super.foreground);
        
        // The arrow begins 9 pixels from the right edge; for a width of 42, x is 33. Its three
        // rows span 5, 3 and 1 pixels, forming a small downward triangle.
        int     y=inc+super.height/2-1,
                x=inc+super.width-9;
        
        for (int ii=0; ii < 3; ii++) {
            g.drawLine(x+ii, y+ii, x+ii+(4-ii*2), y+ii);
        }
        
        // A dark line next to a bright one draws an etched divider 3 pixels left of the arrow.
        g.setColor(super.background.darker());
        g.drawLine(x-3, inc+3, x-3, inc+super.height-5);
        
        g.setColor(super.background.brighter());
        g.drawLine(x-2, inc+3, x-2, inc+super.height-5);
        
        g.setColor(super.foreground);
        // The swatch fills the area inside its outline. For 42 by 21 unpressed, the outline is 22
        // by 13 at (4,3) and the fill is 21 by 12 at (5,4).
        g.drawRect(inc+4, inc+3, super.width-20, super.height-8);
        if (color != null) {
            g.setColor(color);
            g.fillRect(inc+5, inc+4, super.width-21, super.height-9);
        }
        else {
            paintNullColor(g, inc+5, inc+4, super.width-21, super.height-9);
        }
    }
    
    protected void
    paintNullColor(
        Graphics    g,
        int         x,
        int         y,
        int         w,
        int         h)
    {
        // Draws on a child Graphics clipped to the box, so the diagonals cannot spill out. It is
        // disposed in `finally`, even if drawing throws.
        Graphics    cg=null;
        
        try {
            cg = g.create();
            cg.clipRect(x, y, w, h);
        
            int     max=Math.max(w, h);
            
            // fill with background color
            cg.setColor(super.background);
            cg.fillRect(x, y, w, h);
            
            // draw background lines
            cg.setColor(super.foreground);
            // Lines run down and to the right, 4 pixels apart, starting at -max so the box is
            // covered from corner to corner. For a box of 21 by 12, `ii` goes from -21 to 42.
            for (int ii=-max; ii <= max*2; ii+=4) {
                cg.drawLine(x+ii, y, x+ii+max, y+max);
            }
        }
        finally {
            if (cg != null) {
                cg.dispose();
            }
        }
    }

    protected boolean
    eventInButton(
        Event   ev)
    {
        // In SQUARE mode, the hit width is the widget's height.
        int     w=(mode == SQUARE) ? super.height : super.width;
        
        // The edges count as inside, because the tests use > and < rather than >= and <=.
        if ((ev.x < 0) || (ev.x > w) ||
            (ev.y < 0) || (ev.y > super.height)
           ) {
            return(false);
        }
    
        return(true);
    }
    
    public boolean
    handleEvent(
        Event   ev)
    {
        // A disabled button consumes every event without reacting.
        if (isDisabled()) {
            return(true);
        }
    
        switch (ev.id) {
        case Event.MOUSE_DOWN:
        case Event.MOUSE_DRAG:
            // `down` follows whether the pointer is inside. Dragging out releases the pressed look
            // and dragging back in restores it. These events are not passed to the superclass.
            if (down != eventInButton(ev)) {
                down = !down;
                repaint();
            }
            return(false);
            
        case Event.MOUSE_UP:
            // The palette opens only if the mouse is released while still pressed inside the
            // button.
            if (down) {
                // Open the color palette for this button
                new ColorPaletteWidget(this);
                
                down = false;
                repaint();
            }
            break;
        }
        
        // Mouse-up and all other events go on to Widget's handler.
        return super.handleEvent(ev);
    }


} // ColorButtonWidget
