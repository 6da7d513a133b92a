/*
 * Lays out list box rows as one column with no headers. Every row gets the same width: the widest
 * label plus twice the item inset, or the visible content width less 4, whichever is larger. Each
 * row is one font line plus 2 pixels tall, stacked from y=2. ListBoxWidget creates this as its
 * list.
 */
package marimba.gui;

import java.awt.FontMetrics;

// ListBoxContent layout differs a little bit from ListContent.
// No columns.
class ListBoxContent extends ListWidget {

    /**
     * The parameter shadows the inherited content field, so the width bound below reads
     * this.content explicitly.
     */
    public void layout(Widget content) {
        // An empty list skips font measurement and reports a zero content size.
        if (content.nwidgets == 0) {
            setContentSize(0, 0);
            return;
        }

        FontMetrics ref = getFontMetrics(font);
        int maxwidth = 0;
        int i;

        for (i = 0; i < content.nwidgets; i++) {
            maxwidth = Math.max(maxwidth,
                                ref.stringWidth(getKey(((ListBoxItemWidget)
                                                        content.widgets[i]).label, false)));
        }
        // Allow for at least 5 pixel padded margin
        maxwidth = Math.max(this.content.width - 4,
                            maxwidth + ListBoxItemWidget.INSET + ListBoxItemWidget.INSET);

        // Adjust for the outside margin
        int y = 2;
        for (i = 0; i < content.nwidgets; i++) {
            Widget w = content.widgets[i];
            // With a 12-pixel font line, each row is 14 tall, so two rows end at y=30 and the
            // content height becomes 32.
            w.reshape(2, y, maxwidth, ref.getHeight() + 2);
            w.validate();
            y += w.height;
        }
        // Allow for outside margin
        setContentSize(maxwidth, y + 2);
    }

    public Widget newContent() {
        GroupWidget group = (GroupWidget) super.newContent();
        // Keeps the group built by ListWidget.newContent, with this object as its layout manager,
        // but turns editing off.
        group.setEditing(false);
        return group;
    }

    public void removeAllChoices() {
        // Uses ListWidget.clear, which scrolls back to the origin and removes every row.
        ListBoxContent.this.clear();
    }
}
