package marimba.gui;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;

import marimba.persist.Options;
import marimba.persist.PropertyList;

/**
 * A Container widget drawn with an etched border and an optional
 * label in the top edge of the border.
 */
public
class GroupBoxWidget extends ContainerWidget {
    protected static Options alignOptions;

    static {
        // The codes are left (11), right (12) and center (10). paramString prints them through
        // this table.
        Options o = new Options();
        o.add("left",   LEFT);
        o.add("right",  RIGHT);
        o.add("center", CENTER);
        alignOptions = o;
    }

    /**
     * The text content of the container.
     */
    public String label; 

    /**
     * The alignment of the text.
     */
    public int align = LEFT;

    /** The font in which the text is set. */
    public Font labelFont;

    public GroupBoxWidget() {}

    public void 
    getProperties(PropertyList p) {
        super.getProperties(p);
        p.setOption("align", alignOptions, align, LEFT);
        p.setString("label", label, null); 
        p.setFont("labelfont", labelFont, null);
    }

    public void 
    setProperties(PropertyList p) {
        super.setProperties(p);
        align = p.getOption("align", alignOptions, LEFT);
        label = p.getString("label", null);
        labelFont= p.getFont("labelfont", null);
    }

    /**
     * The align options.
     */
    public static Options
    getAlignOptions() {
        return alignOptions;
    }

    /**
     * Get the align.
     */
    public int
    getAlign() {
        return align;
    }


    /**
     * Set the align.
     * @param align the align: left (11), right (12) or center (10).
     * @see #align
     */
    public void
    setAlign(int align) {
        if (align != this.align) {
            this.align = align;
            repaint();
        }
    }

    /**
     * Create the content group, drawn with no line and not filled, so the lower half of the
     * label above it shows.
     */
    public Widget
    newContent() {
        GroupWidget group = new GroupWidget();
        group.lineMode = NONE;	
        group.fillMode = NONE;
        return group;
    }

    /**
     * Get the text.
     */
    public String
    getText() {
        return getKey(label);
    }

    /**
     * Set the text. An empty string clears the label.
     * @param text the text, drawn on a single line.
     */
    public void
    setText(String text) {
        // null and unchanged text are ignored. invalidate is needed because layout depends on
        // whether label is null.
        if ((text != null) && !text.equals(label)) {
            if (text.length() == 0) {
                label = null;
            } else {
                label = text;
            }
            invalidate(); 
            repaint();
        }
    }

    /**
     * Get the label. (This is a synonym for getText())
     */
    public String
    getLabel() {
        return getText();
    }

    /**
     * Set the label. (This is a synonym for setText(String)).
     * @see #label
     */
    public void
    setLabel(String label) {
        setText(label);
    }
	
    /**
     * Get the labelFont.
     */
    public Font
    getLabelFont() {
        return labelFont;
    }

    /**
     * Set the labelFont.
     * @see #labelFont
     */
    public void
    setLabelFont(Font labelFont) {
        // null is ignored, so this setter cannot clear labelFont. invalidate is needed because
        // layout places the content below the label.
        if ((labelFont != null) && !labelFont.equals(this.labelFont)) {
            this.labelFont = labelFont;
            invalidate();
            repaint();
        }
    }

    public void 
    layout() {
        if (label == null) {
            content.reshape(0, 0, width, height);
        } else {
            FontMetrics fm = getFontMetrics((labelFont != null) ? labelFont : font);
            // This matches the line offset used in paint, which sets the label in labelFont when
            // there is one. For example, a font height of 15 gives 4 + 7 = 11, which rounds down
            // to 10.
            int dy = 4 + fm.getHeight()/2;
            dy = dy/5*5;
            content.reshape(0, dy, width, height-dy);
        }
    }

    /* Renders as an etched border with a bright/dark line pair.
       Text is placed into a gap in the top edge */

    public void
    paint(Graphics g, int x, int y, int w, int h) {		
        String s = getKey(label);
        if (null == s) {
            // The border is redrawn only when the damaged area touches the 2-pixel edge.
            // Afterwards, g is left clipped to the inside.
            if (x < 2 || y < 2 || x+w > width-2 || y+h > height-2){
                g.setColor(background);
                Bevel.drawRect(g, 0, 0, width, height, 
                               true, 1);
                Bevel.drawRect(g, 1, 1, width - 2, height - 2,
                               false, 1);
            }
            g.clipRect(2, 2, width - 4, height - 4); /* Subtract 2 because of border... */ 
            return;
        }
        if (labelFont != null) {
            g.setFont(labelFont);	
        }
        FontMetrics fm = g.getFontMetrics();
        int dy = (fm.getHeight()/2 + 4);
        dy = dy/5 * 5; // Round down to a multiple of 5

        // The gap is the text width plus 8. For a 40-pixel text in a width of 200, it spans 5 to
        // 53 for left, 147 to 195 for right, and 76 to 124 for center.
        int dtw = fm.stringWidth(s);
        dtw = dtw + 8; /* For tracing it out */
        int dtx1, dtx2;
        switch(align) {
        case LEFT:
            dtx1 = 5;
            dtx2 = dtw+dtx1;
            break;
        case RIGHT:
            dtx1 = (width-5) - dtw;
            dtx2 = (width-5);
            break;
        case CENTER:
            dtx1 = (width - dtw) /2;
            dtx2 = (width + dtw) / 2;
            break;
        default:
            dtx1 = 0;
            dtx2 = dtw;
        }
	
        // dtx1s keeps the unclamped start for placing the text, while the gap itself is held
        // within 5 to width-5.
        int dtx1s = dtx1;
        if (dtx1 < 5) {
            dtx1 = 5;
        } 
        if (dtx2 > (width-5)) {
            dtx2 = (width-5);
        }

        /* Clamp to the inner area, or beyond */
        if (x < 2 || y < 2+dy || x+w > width-2 || y+h > height-2) {

            /*draw to the left of the label */
            g.setColor(Bevel.getBrighter(background, true));
            g.drawLine(0, dy, 0, height - 1); 
            g.drawLine(0, height - 2, width - 2, height - 2);
            g.drawLine(width - 2, dy, width - 2, height - 2);
            g.drawLine(0, dy, dtx1, dy);  
            //draw to the right of the label
            g.drawLine(dtx2, dy, width - 1, dy);

            g.setColor(Bevel.getDarker(background, true));
            g.drawLine(1, dy + 1, 1, height - 3);
            g.drawLine(0, height - 1, width - 1, height - 1);
            g.drawLine(width - 1, dy, width - 1, height - 1);
            //draw to the left and right of the label
            g.drawLine(1, dy + 1, dtx1, dy + 1);  
            g.drawLine(dtx2, dy + 1, width - 3, dy + 1);

            g.setColor(foreground);
            // The text is clipped on a copy of g so that g's own clip is left untouched; the copy
            // is disposed even if drawing throws.
            Graphics cg = g.create();
            try {			
                cg.clipRect(dtx1 + 4, 0, dtx2 - dtx1 - 8, height);
                // The text is centred vertically on the top border line at dy.
                cg.drawString(s, dtx1s + 4, dy - fm.getHeight()/2 + fm.getAscent());
            } finally { 
                cg.dispose();
            }
        }
        // This leaves g clipped to the area inside the border, below the label line.
        g.clipRect(2, dy + 2, width - 4, height - (dy+4)); /* Subtract 2 because of border... */ 

    }

    public void
    paramString(StringBuffer buf) {
        super.paramString(buf);
        buf.append(",label=");
        buf.append(label);
        buf.append(",align=");
        buf.append(alignOptions.get(align));
    }

}
