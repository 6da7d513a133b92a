/*
 * Shows listing descriptions in a non-scrolling rich text box that starts hidden. Once it has a
 * parent, it lays out at width 325 and then resizes to its preferred size.
 */
package marimba.apps.tuner;

import marimba.gui.RichTextBoxWidget;
import marimba.gui.Widget;

class TunerListingText extends RichTextBoxWidget {
    TunerListingText(String text, int style, boolean editable) {
        hide();
        setText(text);
        setStyle(style);
        setEditable(editable);
        setScrolling(false);
    }

    public void layout() {
        if (parent != null) {
            resize(325,height);
            super.layout();
            resize(preferredSize());
        }
        super.layout();
    }
}
