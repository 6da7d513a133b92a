/*
 * ProgressIndicatorWidget draws the value of a ValueWidget as a horizontal bar inside a bevelled
 * frame, either as separate blocks or as one continuous bar. valueToPixels and repaintFor compute
 * the bar length with the same formulas as paint, so callers can tell whether a new value would
 * change what is drawn. An optional percentage label is drawn twice with complementary clips so it
 * stays readable over the bar and over the empty track. Setters repaint only when the value really
 * changes, and the filled flag also drives the inherited transparent flag.
 */
package marimba.gui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;

import marimba.persist.PropertyList;

public class ProgressIndicatorWidget extends ValueWidget {
    static final Color defaultBarColor = new Color(0x00007c);

    public boolean blockMode = true;
    public int blockWidth = 15;
    public Color barColor = defaultBarColor;
    public boolean showPercent = false;
    public boolean filled = false;

    public ProgressIndicatorWidget() {
        this(0, 100, 50);
    }

    public ProgressIndicatorWidget(int minValue, int maxValue, int value) {
        super.minValue = minValue;
        super.maxValue = maxValue;
        super.value = value;
    }
    
    public void getProperties(PropertyList l) {
        super.getProperties(l);
        l.setColor("barColor", barColor, defaultBarColor);
        l.setBoolean("filled", filled, false);
        l.setBoolean("blockMode", blockMode, true);
        l.setInteger("blockWidth", blockWidth, 15);
        l.setBoolean("showPercent", showPercent, false);
    }

    public void setProperties(PropertyList l) {
        super.setProperties(l);
        barColor = l.getColor("barColor", defaultBarColor);
        filled = l.getBoolean("filled", false);
        blockMode = l.getBoolean("blockMode", true);
        setBlockWidth(l.getInteger("blockWidth", 15));
        showPercent = l.getBoolean("showPercent", false);
        // Keeps transparency tied to filled, as setFilled does, so an unfilled bar shows its
        // background through.
        transparent = !filled;
    }
    
    public Dimension getPreferredSize() {
    	return new Dimension(122, 25);
    }

    public boolean isFilled() {
        return filled;
    }

    public void setFilled(boolean b) {
        if (b != filled) {
            filled = b;
            transparent = !b;
            repaint();
        }
    }

    public boolean getBlockMode() {
        return blockMode;
    }

    public void setBlockMode(boolean blockMode) {
        if (this.blockMode != blockMode) {
            this.blockMode = blockMode;
            repaint();
        }
    }

    public int getBlockWidth() {
        return blockWidth;
    }

    /**
     * Negative widths are ignored; 0 means blocks are sized automatically by squareBlockWidth.
     */
    public void setBlockWidth(int width) {
        if ((width >= 0) && (blockWidth != width)) {
            blockWidth = width;
            repaint();
        }
    }

    public Color getBarColor() {
        return barColor;
    }

    /**
     * Null resets to the default color rather than storing null, so paint always has a color.
     */
    public void setBarColor(Color c) {
        if (c == null) {
            barColor = defaultBarColor;
            repaint();
        } else if (!c.equals(barColor)) {
            barColor = c;
            repaint();
        }
    }

    public boolean getShowPercent() {
        return showPercent;
    }

    public void setShowPercent(boolean showPercent) {
        if (showPercent != this.showPercent) {
            this.showPercent = showPercent;
            repaint();
        }
    }

    /**
     * Integer division truncates. Example: min 0, max 100, value 50 gives 50; a zero range is
     * treated as 1 to avoid division by zero.
     */
    public int getPercentage() {
        return ((value - minValue) * 100) / ((getRange() == 0) ? 1 : getRange());
    }
    
    public String getStringPercentage() {
    	return getPercentage() + "%"; 
    }

    public int squareBlockWidth() {
        // Sizes blocks to be about as wide as the widget is high. Width 122 and height 25 give 4
        // blocks of 30 pixels. A widget no wider than it is high gets one block.
        int cnt = Math.max(1, (width - 2) / height);
        return (width - 2) / cnt;
    }
    
    /**
     * In block mode only whole blocks count. Example: width 122, blockWidth 15, range 0 to 100,
     * value 50: 120/15 = 8 blocks, 8*50/100 = 4, 4*15 = 60 pixels. Otherwise the percent is scaled
     * to width - 5: 50*117/100 = 58.
     */
    public int valueToPixels(int value) {
        if (blockMode) {
            int x = value - minValue;
            int r = maxValue - minValue;
            r = (r == 0) ? 1 : r;
            int w = (blockWidth > 0) ? blockWidth : squareBlockWidth();
            return Math.max(0, ((width - 2) / w) * x / r * w);
        } else {
            return ((((value - minValue) * 100) / ((getRange() == 0) ? 1 : getRange())) * (width - 5)) / 100;
        }
    }
    
    /**
     * Compares the bar length for the current value with the one for v over min..max, and in
     * percent mode also the label text; true means the picture would change.
     */
    protected boolean repaintFor(int v, int min, int max) {
        boolean doPaint = false;
    	int newPixels;
    	int oldPer = getPercentage();
    	int pos = valueToPixels(value); 
    	int x = v - min;
        int r = max - min;
        r = (r == 0) ? 1 : r;
        int per = x*100/r;
        if (blockMode) {
            int w = (blockWidth > 0) ? blockWidth : squareBlockWidth();
            newPixels = Math.max(0, ((width - 2) / w) * x / r * w);
        } else {
            newPixels = (per * (width - 5)) / 100;
        }
        if (pos != newPixels || (showPercent && oldPer != per)) {
            doPaint = true;
        }
        return doPaint;
    }
    
    public void paint(Graphics g) {
        int range = maxValue - minValue;
        range = (range == 0) ? 1 : range;

        g.setColor(background);
        Bevel.drawRect(g, 0, 0, width, height, false, 1);
        // The fill inset is 1 pixel in block mode and 2 in bar mode, matching the inner frame
        // lines drawn only for the bar.
        if (filled) {
            g.setColor(hilite);
            int v = 1;
            if (!blockMode) { v += 1; };
            g.fillRect(v, v, width - (v*2), height - (v*2));
        }
        int pos = 0;
        int i = value - minValue;
        int pixelw = 0;
        
        g.setColor(barColor);
        if (blockMode) {
            int w = (blockWidth > 0) ? blockWidth : squareBlockWidth();
            // Number of whole blocks to draw; with the numbers above, 4 blocks at x = 2, 17, 32,
            // 47, each 13 pixels wide, leaving a 2-pixel gap.
            int x = ((width - 2) / w) * i / range;
            for (int j = 0; j < x; j++) {
                pos += w;
                g.fillRect(j * w + 2, 2, w - 2, height - 4);
            }
            // The last block's trailing gap is dropped, so pixelw marks where the bar's visible
            // edge ends (60 - 2 = 58).
            pixelw = Math.max(0, pos - 2);
        } else {  
            int per = getPercentage();
            pixelw = (per * (width - 5)) / 100;
            g.fillRect(2, 2, pixelw, height - 4);
            g.setColor(Color.black);
            g.drawLine(1, 1, width - 2, 1);
            g.drawLine(1, 2, 1, height - 2);
            g.setColor(background);
            g.drawLine(1, height - 2, width - 2, height - 2);
            g.drawLine(width - 2, height - 2, width - 2, 1);
        }
        
        if (showPercent) {
        	FontMetrics fm = getFontMetrics(getFont());
        	String str = getStringPercentage();
        	int x = (width - fm.stringWidth(str))/2;
        	// Approximately centres the text vertically using half the font height, with one pixel
        	// of offset.
        	int y = (height + (fm.getHeight()/2))/2 + 1;
        	
        	Graphics g1 = g.create();
        	try {
        		// The part of the label over the bar is drawn in the fill or background color so
        		// it contrasts with barColor.
        		g1.clipRect(0, 0, pixelw+2, height);
        	    g1.setColor(isFilled() ? hilite : background);
        		g1.drawString(str, x, y);
        	} finally {
        	    g1.dispose();
        	}
        	Graphics g2 = g.create();
        	try {
        		// The remaining part, over the empty track, is drawn in barColor.
        		g2.clipRect(pixelw+2, 0, width-pixelw-3, height);
        		g2.setColor(barColor);
        		g2.drawString(str, x, y);
        	} finally {
        	    g2.dispose();
        	}
        }
    }
    
    public void paramString(StringBuffer sb) {
        super.paramString(sb);
        sb.append(",blockWidth=");
        sb.append(blockWidth);
        sb.append(",color=");
        sb.append(barColor);
    }

    public boolean showsPercent() {
    	return getShowPercent();
    }
    
    public void showPercent(boolean b) {
    	setShowPercent(b);
    }
}
