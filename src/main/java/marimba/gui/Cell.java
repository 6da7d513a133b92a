package marimba.gui;

/**
 * A cell of a table: its column and its row, a display index.
 */
public class Cell {
    public int column, row;

    public Cell(int column, int row) {
        this.column = column;
        this.row = row;
    }
}
