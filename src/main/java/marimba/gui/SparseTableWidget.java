package marimba.gui;

import java.util.Vector;

import marimba.persist.PropertyList;

/**
 * A scrolling table widget in which only cells in the visible area
 * are paired with a widget.
 */

public
class SparseTableWidget extends TableWidget {

	/**
	 * Used when the "rowHeight" property is absent, and as the default that getProperties compares
	 * against.
	 */
	static final int defaultRowHeight = 25;

	public int rowHeight;

	public
	SparseTableWidget() {

		super();

		rowHeight = defaultRowHeight;

		addRemoveWidgets = false;
	}

	
	public
	void getProperties(PropertyList paramList) {
		super.getProperties(paramList);
		paramList.setInteger("rowHeight", rowHeight, defaultRowHeight);
	}


	
	public
	void setProperties(PropertyList paramList) {
		// Cleared before super.setProperties runs, so the superclass already sees false while it
		// applies the loaded properties.
		addRemoveWidgets = false;
		super.setProperties(paramList);
		rowHeight = paramList.getInteger("rowHeight", defaultRowHeight);
		// Any stored value below 1 is raised to 1; for example, 0 or -5 becomes 1.
		rowHeight = Math.max(1, rowHeight);
	}

	
	
	public
	int getRowHeight() {
		return rowHeight;
	}

	
	
	public
	void setRowHeight(int newHeight) {
		if (newHeight < 1) {
			paramError("setRowHeight(int)", "rowHeight must be > 0");
		} else {
			rowHeight = newHeight;
		}
	}

	
	
	protected
	Widget newContent() {
		GroupWidget w = new SparseTableContent();
		w.lineMode = LOWERED;
		return w;
	}


	
	public
	int[] getView() {
		return ((SparseTableContent) content).getView();
	}

	
	
	public
	boolean inView(int column, int row) {
		int [] view = getView();
		// The view holds inclusive bounds: view[0] and view[1] are the first and last rows,
		// view[2] and view[3] the first and last columns.
		if ((row >= view[0]) && (row <= view[1])) {
			if ((column >= view[2]) && (column <= view[3])) {
				return true;
			}
		}
		return false;
	}
  
  
	
	public
	void flush() {
		((SparseTableContent) content).flush();
	}

	
	/**
	 * Return the cells of a rectangular area of the table.
	 * @param startRow start row index, inclusive
	 * @param endRow end row index, inclusive
	 * @param firstColumn start column index, inclusive
	 * @param lastColumn last column index, inclusive
	 * @return an array of rows; each row is in turn represented as a vector
	 * of column cells
	 */
	
	public synchronized 
	Vector [] getData(int startRow, int endRow, 
		      int firstColumn, int lastColumn) {
    
		int rowIndex;
		Vector rowData;
		Vector cellVector;

		// Upper bounds are checked against rowCount and columnCount only when those counts are
		// positive.
		if ( (startRow < 0) || (startRow > endRow) || 
		     ( (rowCount > 0) && (endRow >= rowCount)) ||
		     (firstColumn < 0) || (firstColumn > lastColumn) || 
		     ( (columnCount > 0) && (lastColumn >= columnCount))) {
			// paramError is followed by a return value rather than a throw, so callers still get
			// one vector per requested row.
			paramError("getData(int,int,int,int)", "invalid row and " +
				   "column area specified: " + "(" + startRow + "," + endRow + "," +
				   firstColumn + "," + lastColumn + ")");
			// Each placeholder row holds columnCount marker strings, whatever column range was
			// asked for.
			Vector[] rv = new Vector[endRow-startRow+1];
			for (int row=startRow; row<=endRow; row++) {
				Vector col = new Vector();
				rv[row-startRow] = col;
				for (int column=0; column<columnCount; column++) {
					col.addElement("getData ERROR");
				}
			}
			return rv;
		}
		Vector[] v = new Vector[endRow - startRow + 1];
		for(int row = startRow; row <= endRow; row++) {
			rowIndex = getRowIndex(row);
			rowData = getRowData(rowIndex);
			cellVector = new Vector();
			// A row shorter than lastColumn gives a shorter vector, because the loop also stops at
			// rowData.size().
			for(int cellIndex, column = firstColumn;
			(column < rowData.size()) && (column <= lastColumn); column++) {
				cellIndex = getColumnIndex(column);
				cellVector.addElement(rowData.elementAt(cellIndex));
			} // for
			v[row - startRow] = cellVector;
		} // for
		
		return v;
	}
	
	
	
	public
	void setCell(Object newValue, int column, int row) {
		// The old value is read before the superclass stores the new one. The comparison is by
		// reference, so an equal but distinct object still causes a redraw.
		Object oldValue = getCell(column, row);
		super.setCell(newValue, column, row);
		int displayColumn = getColumn(column).displayIndex;
		int displayRow = getRow(row).displayIndex;
		if ((oldValue != newValue) && inView(displayColumn, displayRow)) {
			flush();
			layout();
			content.repaint();
		}
	}

	
	
	public
	void insertColumnAt(String title, int displayIndex, int width) {
		int oldCount = super.columnCount;
		// The view is captured before the change. A redraw happens only if the count actually
		// changed and the new column lies at or left of the last visible column.
		int [] view = getView();
		super.insertColumnAt(title, displayIndex, width);
		if ((oldCount != super.columnCount) && (displayIndex <= view[3])) {
			flush();
			layout();
			content.repaint();
		}
	}

	
	/**
	 * Remove column "displayIndex" from the table
	 * @param displayIndex index of displayed column to remove
	 */
	
	public
	void removeColumnAt(int displayIndex) {
		int oldCount = super.columnCount;
		// The display index is read before removal, while the column is still in the table.
		int shownAt = getColumn(displayIndex).displayIndex;
		int [] view = getView();
		super.removeColumnAt(displayIndex);
		if ((oldCount != super.columnCount) && (shownAt <= view[3])) {
			flush();
			layout();
			content.repaint();
		}
	}


	
	/**
	 * Switch the columns at index positions first and second
	 * @param first first column index
	 * @param second second column index
	 */
	public
	void switchColumns(int first, int second) {
		// flush runs before the superclass reorders the columns.
		flush();
		super.switchColumns(first, second);
	}


	
	public
	void sortOnColumnAt(int columnIndex, int sort) {
		flush();
		super.sortOnColumnAt(columnIndex, sort);
	}

  
	
	public
	void unSort() {
		flush();
		super.unSort();
	}

  
	
	public
	void insertRowAt(TableRow row, int index) {
		int oldCount = super.rowCount;
		int [] view = getView();
		super.insertRowAt(row, index);
		if ((oldCount != super.rowCount) && (index <= view[1])) {
			flush();
			layout();
			content.repaint();
		}
	}

	
	public
	void removeRow(TableRow row) {
		int oldCount = super.rowCount;
		int shownAt = row.displayIndex;
		int [] view = getView();
		super.removeRow(row);
		if ((oldCount != super.rowCount) && (shownAt <= view[1])) {
			flush();
			layout();
			content.repaint();
		}
	}

  
	
	public
	void removeAllRows() {
		super.removeAllRows();
		flush();
	}

  
	
	void focusAtRowDisplay(int rownum) {
		if( (rownum < 0) || (rownum >= rowCount) ) {
			paramError("focusAtRowDisplay(int)", "invalid row index specified");
		} else {
			// Row pitch is rowHeight plus padding on both sides. For example, rowHeight 25 and
			// rowPadding 2 give a pitch of 29, so row 3 starts at y 87.
			int rowY = rownum * (rowHeight + 2*rowPadding);
			TableContent c = (TableContent) content;
			focusContent(-content.tx, rowY+3, 1, rowHeight + 2*rowPadding+2);
		}
	}

} // class SparseTableWidget
