/*
 * Holds an integer that setValue(int) clamps into minValue..maxValue, repainting only on change;
 * properties store value, min and max with the defaults 0, 0 and 100, and getValue returns it
 * boxed.
 */
package marimba.gui;

import marimba.persist.PropertyList;

/**
 * A widget showing an integer value between minValue and maxValue.
 */
public class ValueWidget extends Widget {
    public int value;
    public int minValue;
    public int maxValue = 100;

    public void getProperties(PropertyList p) {
        super.getProperties(p);
        p.setInteger("value", value, 0);
        p.setInteger("min", minValue, 0);
        p.setInteger("max", maxValue, 100);
    }

    public void setProperties(PropertyList p) {
        super.setProperties(p);
        value = p.getInteger("value", 0);
        minValue = p.getInteger("min", 0);
        maxValue = p.getInteger("max", 100);
    }

    public int getRange() {
        // With min 10 and max 60 the range is 50.
        return maxValue - minValue;
    }

    public int getIntegerValue() {
        return value;
    }

    public Object getValue() {
        return new Integer(value);
    }

    /**
     * A Number or a numeric String sets the value.
     */
    public void setValue(Object v) {
        if (v instanceof Number) {
            setValue(((Number)v).intValue());
        } else if (v != null) {
            // Integer.parseInt throws NumberFormatException for text that is not an integer; null
            // leaves the value alone.
            setValue(Integer.parseInt(v.toString().trim()));
        }
    }

    /**
     * Clamp to the range, store and repaint.
     */
    public void setValue(int v) {
        // With the range 0..100, 150 becomes 100 and -5 becomes 0.
        v = Math.max(minValue, Math.min(maxValue, v));
        if (v != value) {
            value = v;
            repaint();
        }
    }

    public void paramString(StringBuffer sb) {
        super.paramString(sb);
        sb.append(",value=");
        sb.append(value);
    }
}
