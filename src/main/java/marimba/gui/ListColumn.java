package marimba.gui;

/**
 * A column header of a ListWidget.
 */
class ListColumn {
    String lbl;
    int width;
    int x;
}
