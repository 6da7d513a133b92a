/*
 * Draws a check box as a square box with a text label beside it, on the left or right as `align`
 * says, on top of the label, on/off `value`, `down` and `disabled` state inherited from
 * ButtonWidget. `paintButton` draws the box and checkmark, `paintLabel` draws the text, and
 * `insideButton` gives the mouse hit area over both. All of them size the box the same way, from
 * the font ascent clamped to 13..20 pixels, and place it 5 pixels in from the aligned edge, so a
 * layout change must be made in every one of them. `align` is saved and restored by name through
 * `alignOptions`.
 */
package marimba.gui;

import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Rectangle;

import marimba.persist.Options;
import marimba.persist.PropertyList;

//|---------------------------------------------------------------------|
//| CheckBoxWidget                                                      |
//|---------------------------------------------------------------------|

public class
 CheckBoxWidget
    extends ButtonWidget
{

    //-----------------------------------------------------------------------------------------------------------------
    // Properties
    //-----------------------------------------------------------------------------------------------------------------
    
    public int                  align       =LEFT;      // left, right justify type
    
    /**
     * Maps the saved names "left" and "right" to LEFT and RIGHT; it is shared by every instance
     * and used for saving, loading and `paramString`.
     */
    protected static Options    alignOptions=new Options();
    
    
    static {
        alignOptions.add("left", LEFT);
        alignOptions.add("right", RIGHT);
    }

    
    //-----------------------------------------------------------------------------------------------------------------
    // Construction
    //-----------------------------------------------------------------------------------------------------------------
    
    public
    CheckBoxWidget()
    {
        // Default values
        super.label = "CheckBox";
    }

    /**
     * Sets the label text and checked state directly, with no repaint.
     */
    public
    CheckBoxWidget(
        String      label,
        boolean     on)
    {
        super.label = label;
        super.value = on;
    }
    
    
    //-----------------------------------------------------------------------------------------------------------------
    // Properties
    //-----------------------------------------------------------------------------------------------------------------
    
    public void
    getProperties(
        PropertyList    list)
    {
        super.getProperties(list);
        
        // Saves `align` by its option name, passing LEFT as the default.
        list.setOption("align", alignOptions, align, LEFT);
    }

    public void
    setProperties(
        PropertyList    list)
    {
        super.setProperties(list);
        
        // LEFT is passed as the fallback for the stored option.
        align = list.getOption("align", alignOptions, LEFT);
    }
    
    public Dimension
    getPreferredSize()
    {
        FontMetrics     fm=getFontMetrics(getFont());
        // The 20 is the fixed padding and `h` is the box size. For an ascent of 11, `h` becomes
        // 13; for an ascent of 25, it becomes 20.
        int             w=20,
                        h=Math.max(13, Math.min(20, fm.getAscent()));
        
        // The label is measured after `getKey`, the same text that `paintLabel` draws. For a label
        // 40 pixels wide and `h` of 13, the result is 73 by 19.
        w += fm.stringWidth(getKey(super.label));
        
        return new Dimension(w + h, h + 6);
    }
    
    public static Options
    getAlignOptions()
    {
        return(alignOptions);
    }
    
    public String
    getEditor()
    {
        return("marimba.builder.CheckBoxWidgetEditor");
    }
    
    public int
    getAlign()
    {
        return(align);
    }

    public void
    setAlign(
        int     align)
    {
        // Repaints only when the alignment really changes.
        if (this.align != align) {
            this.align = align;
            repaint();
        }
    }
    
    
    //-----------------------------------------------------------------------------------------------------------------
    // Rendering
    //-----------------------------------------------------------------------------------------------------------------
    
    public void
    paintLabel(
        Graphics    g,
        int         x,
        int         y,
        int         w,
        int         h)
    {
        Rectangle   dirty=new Rectangle(x, y, w, h);
    
        // No text is drawn while an `editor` is set or when there is no label.
        if (editor == null && super.label != null) {
            Rectangle   text=new Rectangle();
            String      label=getKey(super.label);
            FontMetrics fm=g.getFontMetrics();
            int         buttonSize=Math.max(13, Math.min(20, fm.getAscent()));
            
            text.height = fm.getHeight();
            // These two steps cancel out, leaving the text top centred vertically. For a height of
            // 24 and a text height of 15, the top is 4.
            text.y = (height-text.height)/2-(buttonSize-2);
            text.y += (buttonSize-2);
            text.width = fm.stringWidth(label);
            // The start is the box's left edge: 5 for left alignment, or `width-(buttonSize+5)`
            // for right alignment.
            text.x = (align == RIGHT) ? (width-(buttonSize+5)) : (5);
            
            // Left alignment puts the text 10 pixels after the box; with a box of 13 the text
            // starts at x 28. Right alignment ends the text 10 pixels before the box.
            switch (align) {
            case RIGHT:
                text.x -= (text.width+10);
                break;
            default:
                text.x += (buttonSize+10);
                break;
            }
            
            // One pixel larger than the text on each side. It serves both as the repaint test and
            // as the focus frame.
            Rectangle focus=new Rectangle(text.x-1, text.y-1, text.width+3, text.height+2);
            
            if (!focus.intersects(dirty)) {
                return;
            }
            
            // The intersection test above uses the text top, but `drawString` takes the baseline,
            // so the ascent is added only now.
            text.y += fm.getAscent();
            
            // Disabled text is drawn grey against the parent's background and never gets a focus
            // frame.
            if (disabled) {
                g.setColor(parent.getBackground());
                Bevel.drawGreyString(g, label, text.x, text.y);
            }
            else {
                g.setColor(foreground);
                g.drawString(label, text.x, text.y);
            
                // The frame goes around the label only if the label has text. With an empty label,
                // `paintButton` frames the box instead.
                if (hasFocus() && label.length() > 0) {
                    g.setColor(getFocusColor());
                    Dash.drawFocusRect(
                        g,
                        focus.x, focus.y, focus.width, focus.height);
                }
            }
        }
    
    }   
    
    public void
    paintButton(
        Graphics    g,
        int         x,
        int         y,
        int         w,
        int         h)
    {
        Rectangle   dirty=new Rectangle(x, y, w, h);
    
        FontMetrics fm=g.getFontMetrics();
        int         buttonSize=Math.max(13, Math.min(20, fm.getAscent()));
        // `by` puts the box bottom 2 pixels below the text baseline. For a height of 24, a font
        // height of 15, an ascent of 12 and a box of 13: `by` = 4+12-11 = 5, the box spans 5..18
        // and the baseline is 16.
        int         bx=(align == RIGHT) ? width-(buttonSize+5) : (5),
                    by=(height-fm.getHeight())/2+fm.getAscent()-(buttonSize-2);
    
        
        // Skips all box drawing when the repaint region misses the box.
        if (!dirty.intersects(new Rectangle(bx, by, buttonSize, buttonSize))) {
            return;
        }
        
        // Makes the parent's background the current color for the bevel calls. A pressed box is
        // filled with `background` instead of `hilite`.
        g.setColor(parent.background);
        if (disabled) {
            Bevel.drawFieldBorder(g, bx, by, buttonSize, buttonSize);
        }
        else {
            // Check box
            Bevel.fillFieldBorder(g, bx, by, buttonSize, buttonSize, down ? background : hilite);
        }

        if (super.value == true) {
            // For a box of 13 at (5,5), this gives x1=8, x3=10, x2=14, y3=12, y2=14, y4=10. The
            // short stroke runs (8,12)-(10,14) and the long one runs (10,14)-(14,10).
            int     x1=bx+3,
                    x2=bx+buttonSize-4,
                    x3=x1+(x2-x1)/3,
                    y2=by+buttonSize-4,
                    y3=y2-(x3-x1),
                    y4=y2-(x2-x3);
            
            // The loop draws (buttonSize-1)/4 copies, each 1 pixel higher, which thickens the
            // stroke. A box of 13 gives 3 copies.
            g.setColor(foreground);
            
            // Checkmark
            for (int ii=0, iiCount=(buttonSize-1)/4; ii < iiCount; ii++) {
                g.drawLine(x1, y3-ii, x3, y2-ii);
                g.drawLine(x3, y2-ii, x2, y4-ii);
            }
        }
            
        // Focus is shown on the box only when the label is empty, complementing `paintLabel`.
        if (hasFocus() && getKey(super.label).length() == 0) {
            g.setColor(getFocusColor());
            Dash.drawFocusRect(g, bx-1, by-1, buttonSize+2, buttonSize+2);
        }
    
    }
    
    protected boolean
    insideButton(
        int     mx,
        int     my)
    {
        // Measures with the component's own font, not a Graphics, because no painting is in
        // progress here.
        FontMetrics     fm=getFontMetrics(getFont());
        int             buttonSize=Math.max(13, Math.min(20, fm.getAscent())),
                        labelWidth=fm.stringWidth(getKey(super.label)),
                        
                        bx=(align == RIGHT) ? width-(buttonSize+5) : (5),
                        by=(height-fm.getHeight())/2+fm.getAscent()-(buttonSize-2);
    
        // For right alignment, the hit area starts at the label, which lies left of the box.
        if (align == RIGHT) {
            bx -= (labelWidth + 10);
        }
        
        // The area starts 2 pixels before the box and covers the box, the 10-pixel gap and the
        // label with a small margin. Its height is the box plus 2 pixels above and below.
        return new Rectangle(bx-2, by-2, buttonSize+14+labelWidth, buttonSize+4).inside(mx, my);
    }

    //-----------------------------------------------------------------------------------------------------------------
    // Debug
    //-----------------------------------------------------------------------------------------------------------------
    
    public void
    paramString(
        StringBuffer    buf)
    {
        super.paramString(buf);
        
        buf.append(",align=");
        // Writes the alignment by name, such as "left".
        buf.append(alignOptions.get(align));
    }

} // CheckBoxWidget
