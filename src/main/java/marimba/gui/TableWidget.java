package marimba.gui;

import java.awt.Event;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.util.StringTokenizer;
import java.util.Vector;

import marimba.io.FastInputStream;
import marimba.io.FastOutputStream;
import marimba.persist.Options;
import marimba.persist.PropertyList;
import marimba.util.QuickSort;

/**
 *
 * Displays a table of cells arranged into rows and columns, with optional
 * column headers.  Cells may hold widgets.
 * TableWidget is scrollable.
 *
 * @see			marimba.gui.ScrollingContainerWidget
 * @see			marimba.gui.Widget
 */
public class TableWidget extends ScrollingContainerWidget {
	static final Font defaultHdrFont = new Font("Dialog", Font.PLAIN, 10);
	protected static Options headerStyleOptions = new Options();
	protected static Options sortModeOptions;
	protected static Options selectModeOptions;

	/**
	 * Sorting mode (q.v. getSortModeOptions()).  Default: both
	 */
	public int           sortMode = BOTH;

	/**
	 * If true, clicking the header of the sorted column can restore the unsorted order.
	 */
	public boolean       unsort = true;

	/**
	 * Specifies if the sort symbol should be painted.
	 */
	public boolean       sortSymbol = true;

	/**
	 * The font used for painting column headers.  Default: Dialog plain 10 point
	 */
	public Font          hdrFont = defaultHdrFont;

	/**
	 * Select mode (q.v. getSelectModeOptions()).  Default: exclusive
	 */
	public int           selectMode = EXCLUSIVE;

	/**
	 * If true, allows the user to drag columns around by the header so that
	 * they rearrange themselves.  (Default: true)
	 */
	public boolean       columnDrag = true;

	/**
	 * If true, draws horizontal and vertical lines to divide all columns
	 * and rows.  (Default: false)
	 */
	public boolean       columnLine = false;

	/**
	 * If true, allows the user to resize columns by dragging the dividers
	 * between them with the mouse.  (Default: true)
	 */
	public boolean       columnResize = true;

	/**
	 * Style of column headers (q.v. getHeaderStyleOptions).  Default: raised
	 */
	public int           headerStyle = RAISED;
	/**
	 * Last value both header style fields were synced to; see updateHeaderStyle.
	 */
	private int          oldHeaderStyle = headerStyle;

	 /**
	  * If true, filled column headers are dawed with a filled background.
	  * Default: false.
	  */
	public boolean       fillHeaders = false;

	/**
	 * If true, column is sized to fit cell.  (Default: false)
	 */
	public boolean       sizeToCell = false;

	/**
	 *  Vertical padding around each row.  Default: 4
	 */
	public int           rowPadding = 4;

	/**
	 *  Minimum width which can be used to display columns.  Default: 4
	 */
	public int           colPadding = 4;

	/**
	 * Specifies the display index of the current row.
	 * Default: -1
	 */
	public int           currentRowIndex = -1;

	/**
	 * Indexed by actual index. Each TableColumn's displayIndex is its display position and pos its
	 * pixel offset in display order.
	 */
	protected TableColumn[] columns = new TableColumn[4];
	protected TableRow[]    rows = new TableRow[4];
	/**
	 * Holds actual row indexes in selection order.
	 */
	protected int[]      selectedRows = new int[0];

	/**
	 * Mapping between displayed positions and the column positions they represent.
	 * Impt for cell and column indexes since column moving and sorting changes this.
	 * Index positions CHANGE and values do NOT.
	 * Explicit assumption is order of indexes cannot be disturbed and no maps skip index
	 * positions.
	 * default: key = anIndex, value = anIndex
	 */
	protected int[] columnMap = new int[4];

	/**
	 * Equivalent to columnMap, except that for mapping rows.
	 * default: key = anIndex, value = anIndex
	 */
	protected int[] rowMap = new int[4];
	/**
	 * rowCount and columnCount are the used lengths; rows, columns and both maps may be longer.
	 */
	protected int        rowCount;
	protected int		columnCount;

	/**
	 * Method used for sorting rows, one of 9, 49 or 50.  The default is 9, unsorted.
	 */
	protected int          sortMethod = NONE;

	/**
	 * Index to column on which rows are sorted.  If this is -1, no sorting.
	 */
	protected int          sortIndex = -1;

	/**
	 * Global variables and options for interaction
	 */
	boolean selectOnWidget;
	/**
	 * Header press state: a positive value is the 1-based display position of a pressed header, a
	 * negative value is a divider code from findColumn, and 0 is idle.
	 */
	int downButton;
	/**
	 * 0-based display position where a dragged header would be dropped, or -1 for none.
	 */
	int moveColumn = -1;
	/**
	 * True while the pressed header is drawn pressed; a release sorts only while it is set.
	 */
	boolean down = false;
	/**
	 * Pointer x that the next resize delta is measured from.
	 */
	int oldX;
	boolean addRemoveWidgets = true; //if true, addRemove child widgets to content when rows/cells are added/removed
	protected static Options colHeadersOptions;

/**
 * Creates a new TableWidget.
 */
public TableWidget() {
	//create scroll bars as floaters
	horzmode = OPTIONAL;
	vertmode = OPTIONAL;
}


//////////////////////////////////
//	Persistence
//////////////////////////////////
public void getProperties(PropertyList props) {
	super.getProperties(props);

	props.setFont("hdrfont", hdrFont, defaultHdrFont);
	props.setBoolean("fillHeaders", fillHeaders, false);
	props.setOption("headerStyle", headerStyleOptions, headerStyle, RAISED);
	props.setOption("selectMode", selectModeOptions, selectMode, EXCLUSIVE);
	props.setBoolean("selectOnWidget", selectOnWidget, false);

	props.setObjectArray("rowArray", rowCount, rows);
	props.setObjectArray("columnArray", columnCount, columns);
	// Both maps are written as consecutive ints in display order. setProperties reads back exactly
	// columnCount and rowCount ints, so the stored arrays and maps must agree in length.
	FastOutputStream os = new FastOutputStream();
	for (int z=0; z<columnCount; z++)
		os.writeInt(columnMap[z]);
	props.setByteArray("columnMap", os.getByteArray(), null);
	os = new FastOutputStream();
	for (int z=0; z<rowCount; z++)
		os.writeInt(rowMap[z]);
	props.setByteArray("rowMap", os.getByteArray(), null);

	props.setString("columns", getColumnHeaders(), "");
	props.setBoolean("columnDrag", columnDrag, true);
	props.setBoolean("columnLine", columnLine, false);
	props.setBoolean("columnResize", columnResize, true);
	props.setInteger("rowPadding", rowPadding, 4);
	props.setInteger("colPadding", colPadding, 4);
	props.setBoolean("sizeToCell", sizeToCell, false);
	props.setOption("sortMode", sortModeOptions, sortMode, BOTH);
	props.setBoolean("unsort", unsort, true);
	props.setBoolean("sortSymbol", sortSymbol, true);
}

public void setProperties(PropertyList props) {
	super.setProperties(props);

	hdrFont = props.getFont("hdrfont", defaultHdrFont);
	fillHeaders = props.getBoolean("fillHeaders", false);
	headerStyle = props.getOption("headerStyle", headerStyleOptions, RAISED);
	// colHeaders is an older key for the same setting. It is used only when headerStyle was absent
	// or set to raised.
	int colH = props.getOption("colHeaders", headerStyleOptions, RAISED);
	if (headerStyle == RAISED && colH != RAISED) //do not use old param if new param exists
		headerStyle = colH;
	// Syncing both fields and oldHeaderStyle leaves updateHeaderStyle with no pending change.
	oldHeaderStyle = colHeaders = headerStyle;
	Object[] rs = props.getObjectArray("rowArray", new TableRow[4]);
	rows = new TableRow[rs.length];
	rowCount = rs.length;
	// rows and columns are sized exactly to the stored counts, so the next insert grows them.
	System.arraycopy(rs, 0, rows, 0, rs.length);
	Object[] cs = props.getObjectArray("columnArray", new TableColumn[4]);
	columns = new TableColumn[cs.length];
	columnCount = cs.length;
	System.arraycopy(cs, 0, columns, 0, cs.length);
	columnMap = new int[columnCount];
	byte[] cm = props.getByteArray("columnMap", null);
	FastInputStream is = new FastInputStream(cm);
	for (int z=0; z<columnCount; z++)
		columnMap[z] = is.readInt();
	rowMap = new int[rowCount];
	byte[] rm = props.getByteArray("rowMap", null);
	is = new FastInputStream(rm);
	for (int z=0; z<rowCount; z++)
		rowMap[z] = is.readInt();

	//add all widgets in the table content
	if (addRemoveWidgets) {
		for (int r=0; r<rowCount; r++) {
			Vector rowData = rows[r].data;
			// Only cells within the restored column count are added as widgets.
			int colsInRow = Math.min(columnCount, rowData.size());
			for (int c=0; c<colsInRow; c++) {
				Object elem = rowData.elementAt(c);
				if (elem != null && elem instanceof Widget) {
					content.add((Widget)elem);
				}
			}
		}
	}

	// The older boolean key exclusive, when false, forces multiple selection and overrides
	// selectMode.
	if (!props.getBoolean("exclusive", true))
		setSelectMode(MULTIPLE);
	else
		setSelectMode(props.getOption("selectMode", selectModeOptions, EXCLUSIVE));
	selectOnWidget = props.getBoolean("selectOnWidget", false);
	// Applied after the columns are restored, so it relabels and resizes them. Extra entries add
	// columns, and missing entries remove columns.
	setColumnHeaders(props.getString("columns", ""));
	columnDrag = props.getBoolean("columnDrag", true);
	columnLine = props.getBoolean("columnLine", false);
	columnResize = props.getBoolean("columnResize", true);
	rowPadding = props.getInteger("rowPadding", 4);
	colPadding = props.getInteger("colPadding", 4);
	sizeToCell = props.getBoolean("sizeToCell", false);
	setSortMode(props.getOption("sortMode", sortModeOptions, BOTH));
	unsort = props.getBoolean("unsort", true);
	sortSymbol = props.getBoolean("sortSymbol", true);
	// Selects the first actual row while making display position 0 current.
	if (rowCount > 0) {
		selectRowAt(0);
		currentRowIndex = 0;
	}
	invalidate();
	repaint();
	content.repaint();
}


//////////////////////////////////
//	Property Get/Set Methods
//////////////////////////////////
/**
 * Gets the settable aspects of the listed columns as a sting.
 * Each column label and optional width is separated by a comma.
 * A literal forward slash in a label is coded as two successive slashes.
 */
public String getColumnHeaders() {
	// Produces the format setColumnHeaders reads back, in actual-index order. Slashes in labels
	// are doubled, and "/width" is added only when the width differs from the default of text
	// width plus 10. Example: label "a/b" at width 80 gives "a//b/80". The default depends on
	// hdrFont, so a font change alters which widths are written.
	FontMetrics fm = getFontMetrics(hdrFont);
	StringBuffer	result = new StringBuffer();
	int maxj = getColumnCount(); //j will give index into columns
	for (int j=0; j<maxj; j++) {
		if (j > 0)
			result.append(',');
		TableColumn colData = getColumn(j);
		int defaultSize = 10 + fm.stringWidth(colData.label); // plus left and right margins of 5
		String labelS = new String(colData.label);

		//escape literal slashes
		int slashPos = labelS.indexOf("/", 0);
		while (slashPos >= 0) {
			StringBuffer result2 = new StringBuffer();
			result2.append(labelS.substring(0, slashPos));
			result2.append("//"); //escaped literal slash
			result2.append(labelS.substring(slashPos + 1, labelS.length()));
			labelS = result2.toString();
			// Resumes after the two slashes just written so they are not escaped again.
			slashPos = labelS.indexOf("/", slashPos + 2);
		}
		result.append(labelS);
		if (colData.size != defaultSize) {
			result.append('/');
			result.append(colData.size);
		}
	}
	return result.toString();
}

public synchronized void setColumnHeaders(String headerString) {
	if (headerString == null) {
		paramError("setColumnHeaders(String)", "null string specified");
		return;
	}
	// An empty string removes all columns and, with them, all rows.
	if (headerString.length() > 0) {
		FontMetrics fm = getFontMetrics(hdrFont);
		// Labels are split on commas, so a label cannot contain a comma.
		StringTokenizer tokens = new StringTokenizer(headerString, ",");
		int maxi = columnCount; //i will give index into columns
		int i = 0;
		while (tokens.hasMoreTokens()) {
			TableColumn colData = null;

			if (i < maxi) {
				colData = getColumn(i);
			}
			String s = tokens.nextToken();
			int searchIndex = 0;
			// Unescapes "//" to "/". searchIndex ends just after the last slash produced here, so
			// only a later single slash is read as the width separator. Example: "a//b/80" becomes
			// label "a/b" with width 80.
			int slashPos = s.indexOf("//", searchIndex);
			while (slashPos >= 0) {
				StringBuffer result2 = new StringBuffer();
				result2.append(s.substring(0, slashPos));
				result2.append('/');
				result2.append(s.substring(slashPos + 2, s.length()));
				s = result2.toString();
				searchIndex = slashPos + 1;
				slashPos = s.indexOf("//", searchIndex);
			}
			int size = 10 + fm.stringWidth(s); //default width, plus left and right margins

			//reset default values if number and slash present
			int slashIndex = s.indexOf('/', searchIndex);
			if (slashIndex >= 0) {
				String sizeS = s.substring(slashIndex + 1);
				if (sizeS.length() > 0) {
					try {
						size = Integer.parseInt(sizeS);
					}
					catch (NumberFormatException e) {
						//something is wrong, use width of label instead of specified width
						size = fm.stringWidth(s.substring(0, slashIndex)) + 10;
					}
				}
				else
					size = fm.stringWidth(s.substring(0, slashIndex)) + 10;
				s = s.substring(0, slashIndex);
			}

			//add column to table, or reset if old column (to alter properties)
			if (colData != null) { //reset old column and change column width using delta
				colData.label = s;
				// Existing columns are reused in actual-index order. The width is applied as a
				// delta from the current size, with at least 1 requested; setColumnWidth then
				// raises it to 2.
				changeColumnWidth(i, Math.max(1, size) - colData.size);
			}
			else
				addColumn(s, size);
			i++;
		}

		// Surplus columns are removed from the highest actual index down, so lower indexes stay
		// valid while removing.
		for (int j = maxi - 1; j >= i; j--)
			removeColumnAt(j);

		invalidate();
		repaint();
		content.repaint();
	}
	else
		removeAllColumns();
}

/**
 * Can be overridden to introduce a custom container inside the scrollable area.
 * The default implementation returns a TableContent.
 * @return the container Widget.
 */
protected Widget newContent() {
	GroupWidget g = new TableContent();
	g.lineMode = LOWERED;
	return g;
}

public ScrollbarWidget newScrollbar(int orient) {
	ScrollbarWidget sb = super.newScrollbar(orient);
	sb.setFilled(fillMode == SCROLLBAR || fillMode == FILLED);
	return sb;
}

/**
 * Get the actual index of the first selected row.
 * @see #setValue
 */
public int getIntegerValue() {
	// Requires a selection: Vector.firstElement throws NoSuchElementException when nothing is
	// selected. Goes through displayIndex and back to report the actual index.
	return getRowIndex(((TableRow)getSelectedRows().firstElement()).displayIndex);
}

/**
 * Get the selected row's "actual" index as an Object (always an Integer object).
 * @see #setValue
 */
public Object getValue() {
	return new Integer(getIntegerValue());
}

/**
 * Selects the row at the given index accordingly: If given an Integer, set the row at that index.
 * Otherwise, if given a Number it get the int value and set the row at that index.
 * If given a String, get the int value using Integer.parseInt, and set the row at that index
 * If given a TableRow object, select that row,
 * otherwise, if given a null, clear selection, otherwise, do nothing.
 * @see #getValue
 */
public void setValue(Object v) {
	// Any Number, including Integer, is truncated with intValue. A String that is not an integer
	// makes parseInt throw NumberFormatException. Other types are ignored.
	if (v instanceof Number)
		setValue(((Number) v).intValue());
	else if (v instanceof String)
		setValue(Integer.parseInt((String) v));
	else if (v instanceof TableRow)
		selectRow((TableRow)v);
	else if (v == null)
		deselectAllRows();
}

/**
 * Selects the row at the given index.
 * @see #setValue
 */
public void setValue(int i) {
	selectRowAt(i);
}

/**
 * Gets header options,
 * none, plain, raised, outline
 */
public static Options getHeaderStyleOptions() {
	return headerStyleOptions;
}

/**
 * Gets sort mode options,
 * none, ascending, decending, both
 */
public static Options getSortModeOptions() {
	return sortModeOptions;
}

/**
 * Gets *sorting mode (q.v. getSortModeOptions()).
 */
public int getSortMode() {
	return sortMode;
}

/**
 * Sets *sorting mode (q.v. getSortModeOptions()).
 */
public void setSortMode(int mode) {
	if (sortMode != mode) {
		sortMode = mode;
		// Only the method is reset; sortIndex and the row order are left as they are.
		sortMethod = NONE; //unset current sort
	}
}

/**
 * Gets the *unsort option.
 */
public boolean getUnsort() {
	return unsort;
}

/**
 * Sets the *unsort option.
 */
public void setUnsort(boolean unsort) {
	this.unsort = unsort;
}

/**
 * Gets *option for sort symbol.
 */
public boolean getSortSymbol() {
	return sortSymbol;
}

/**
 *  Sets *option for sort symbol.
 */
public void setSortSymbol(boolean sortSymbol) {
	if (this.sortSymbol != sortSymbol) {
		this.sortSymbol = sortSymbol;
		repaint();
	}
}

/**
 * Gets select mode options,
 * none, exclusive, multiple
 */
public static Options getSelectModeOptions() {
	return selectModeOptions;
}

/**
 * Gets *selection mode.
 */
public int getSelectMode() {
	return selectMode;
}

/**
 * Sets *selection mode.
 */
public void setSelectMode(int value) {
	if (selectMode != value) {
		selectMode = value;
		switch (value) {
			case NONE:
				deselectAllRows();
				break;
			case EXCLUSIVE:
				// Switching to exclusive keeps only the current row selected.
				if (currentRowIndex >= 0)
					selectRowAt(getRowIndex(currentRowIndex));
				break;
			case MULTIPLE:
				//do nothing
				break;
		}
	}
}

/**
 * Gets *font for headers.
 */
public Font getHdrFont() {
	return hdrFont;
}

/**
 *  Set *font for headers.
 */
public void setHdrFont(Font f) {
	if (f != null && !f.equals(hdrFont)) {
		hdrFont = f;
		invalidate();
		repaint();
	}
}

/**
 * Gets *option to move columns around.
 */
public boolean getColumnDrag() {
	return columnDrag;
}

/**
 *  Sets *option to move columns around.
 */
public void setColumnDrag(boolean value) {
	columnDrag = value;
}

/**
 * Returns a value indicating wheter to draw lines in the TableWidget.
 */
public boolean getColumnLine() {
	return columnLine;
}

/**
 * Sets a value indicating wheter to draw an outline for each cell.
 * @param show If true, draw lines.
 */
public void setColumnLine(boolean show) {
	if (columnLine != show) {
		columnLine = show;
		content.repaint();
	}
}

/**
 * Gets *option to resize columns.
 */
public boolean getColumnResize() {
	return columnResize;
}

/**
 * Sets *option to resize columns.
 */
public void setColumnResize(boolean value) {
	columnResize = value;
}

/**
 *  Gets *style of column headers (q.v. getHeaderStyleOptions)
 */
public int getHeaderStyle() {
	updateHeaderStyle();
	return headerStyle;
}

/**
 * Sets * style of column headers (q.v. getHeaderStyleOptions)
 */
public void setHeaderStyle(int value) {
	if (value != headerStyle) {
		headerStyle = value;
		layout();
	}
}

/**
 *  Gets *fill column header option
 */
public boolean getFillHeaders() {
	return fillHeaders;
}

/**
 * Sets *fill column header option
 */
public void setFillHeaders(boolean fill) {
	if (fillHeaders != fill) {
		fillHeaders = fill;
		repaint();
	}
}

/**
 *  Gets *size to cell option
 */
public boolean getSizeToCell() {
	return sizeToCell;
}

/**
 *  Sets *size to cell option
 */
public void setSizeToCell(boolean resize) {
	if (sizeToCell != resize) {
		sizeToCell = resize;
		layout();
	}
}

/**
 * Gets *option to select row when its widget, such as a button cell, has been actioned.
 * (Default: false)
 */
public boolean getSelectOnWidget() {
	return selectOnWidget;
}

/**
 *  Sets *option to select row when its widget, such as a button cell, has been actioned.
 */
public void setSelectOnWidget(boolean flag) {
	selectOnWidget = flag;
}

/**
 * Returns the number of columns in the table.
 */
public int getColumnCount() {
	return columnCount;
}

/**
 * Returns the number of rows in the table.
 */
public int getRowCount() {
	return rowCount;
}

/**
 *  Returns *vertical padding around each row.
 */
public int getRowPadding() {
	return rowPadding;
}

/**
 * Sets *vertical padding around each row.
 */
public void setRowPadding(int value) {
	// Negative values are raised to 0.
	value = Math.max(0, value);
	if (value != rowPadding) {
		rowPadding = value;
		invalidate();
		repaint();
		content.repaint();
	}
}

/**
 * Returns *minimum column width used to display columns.
 */
public int getColPadding() {
	return colPadding;
}

/**
 * Sets *minimum column width used to displar columns.
 */
public void setColPadding(int value) {
	value = Math.max(0, value);
	if (value != colPadding) {
		colPadding = value;
		invalidate();
		repaint();
		content.repaint();
	}
}

//////////////////////////////////
//	Column Methods
//////////////////////////////////
/**
 * Set width of column at actual position given.
 * @param colIndex The position of the column.
 * @param width The new width.
 */
public void setColumnWidth(int colIndex, int width) {
	if (colIndex >= columnCount || colIndex < 0) {
		paramError("setColumnWidth(int,int)", "no column at position "+colIndex);
		return;
	}
	width = Math.max(2, width); //at least two pixels wide
	TableColumn col = getColumn(colIndex);
	// delta is old minus new width. Widening from 40 to 60 gives -20, so every later displayed
	// column moves right by 20.
	int delta = col.size - width;
	if (delta != 0) {
		col.size = width;
		int maxi = columnCount;
		for (int i=col.displayIndex+1; i<maxi; i++) {
			TableColumn c2 = getColumn(getColumnIndex(i));
			c2.pos -= delta; //shift the following columns
		}
		invalidate();
		repaint();
	}
}

/**
 * Change width of column at actual position given.
 * @param colIndex The position of the column.
 * @param delta The change.
 */
public void changeColumnWidth(int colIndex, int delta) {
	if (colIndex >= columnCount || colIndex < 0) {
		paramError("changeColumnWidth(int,int)", colIndex+" and "+delta);
		return;
	}
	TableColumn col = getColumn(colIndex);
	setColumnWidth(colIndex, col.size + delta);
}

/**
 * Returns the TableColumn object for the column given.
 * @param i The index of the TableColumn instance to return.
 * @return The column with the given index, or null if there is no column at the given position.
 */
public TableColumn getColumn(int i) {
	// Out-of-range indexes print an error and return null rather than throwing.
	if (i < 0 || i >= columnCount) {
		paramError("getColumn(int)", "column number "+i+" does not exist");
		return null;
	}
	else
		return columns[i];
}

/**
 *  Returns the TableRow object for the row given.
 */
public TableRow getRow(int i) {
	if (i < 0 || i >= rowCount) {
		paramError("getRow(int)", "row number "+i+" does not exist");
		return null;
	}
	else
		return rows[i];
}

/**
 *  Returns a vector of all cell objects in a column.
 *  This is created dynamically.
 */
public Vector getColumnData(int col) {
	if (col < 0 || col >= columnCount) {
		paramError("getColumnData(int)", "column number "+col+" does not exist");
		return null;
	}
	else {
		Vector v = new Vector();
		for (int i=0; i<rowCount; i++)
			v.addElement(getCell(col, i));
		return v;
	}
}

/**
 * Gets a vector of cell objects in an indexed row.
 * This is a reference, NOT a copy.
 */
public Vector getRowData(int row) {
	if (row < 0 || row >= rowCount) {
		paramError("getRowData(int)", "row number "+row+" does not exist");
		return null;
	}
	else
		return getRow(row).data;
}

/**
 * Gets the object in a cell.
 */
public Object getCell(int colIndex, int rowIndex) {
	if (colIndex < 0 || colIndex >= columnCount || rowIndex < 0 || rowIndex >= rowCount) {
		paramError("getCell(int,int)", "(colIndex, rowIndex) = (" + colIndex + "," + rowIndex + ") does not exist");
		return null;
	}
	else {
		Vector rowData = getRowData(rowIndex);
		return rowData.elementAt(colIndex);
	}
}

/**
 * Sets the object in a cell.
 */
public void setCell(Object obj, int colIndex, int rowIndex) {
	if (colIndex < 0 || colIndex >= columnCount || rowIndex < 0 || rowIndex >= rowCount) {
		paramError("setCell(int,int)", "(colIndex, rowIndex) = (" + colIndex + "," + rowIndex + ") does not exist");
		return;
	}
	Vector rowData = getRowData(rowIndex);

	//add objects to hole before inserting
	int rowSize = rowData.size();
	// Rows may be shorter than columnCount, so they are padded with nulls until setElementAt has a
	// slot.
	for (int i=rowSize; i<=colIndex; i++)
		rowData.addElement(null);

	if (addRemoveWidgets) {
		Object oldObj = rowData.elementAt(colIndex);
		if (oldObj != null && oldObj instanceof Widget)
			content.remove((Widget)oldObj);
		if (obj instanceof Widget) //add new one after removing old one
			content.add((Widget)obj);
	}

	rowData.setElementAt(obj, colIndex);
	invalidate();
	repaint();
	content.repaint();
}

//////////////////////////////////
//	Cell Attribute Methods
//////////////////////////////////
public String getColumnLabelAt(int col) {
	if (col >= columnCount || col < 0) {
		paramError("getColumnLabelAt(int)", "column index out of range");
		return null;
	}
	else
		return getColumn(col).label;
}

/**
 * Sets string label of column at actual position colIndex.
 * @param label The new label.
 * @param col Position of column to change.
 */
public void setColumnLabelAt(String label, int col) {
	if (col < columnCount && col >= 0) {
		if (label == null)
			label = "";
		if (!label.equals(getColumn(col).label)) {
			getColumn(col).label = label;
			repaint();
		}
	}
	else
		paramError("setColumnLabelAt(String,int)", "column index out of range");
}

/**
 *  Returns specified align of values in a column.
 */
public int getColumnAlignAt(int col) {
	if (col >= columnCount || col < 0) {
		paramError("getColumnAlignAt(int)", "column index out of range");
		return -1;
	}
	else
		return getColumn(col).align;
}

public void setColumnAlignAt(int align, int col) {
	if (align != LEFT && align != RIGHT && align != CENTER) {
		paramError("setColumnAlignAt(int,int)", "given alignment was not left, right or center");
		return;
	}
	else if (col < columnCount && col >= 0) {
		if (getColumn(col).align != align) {
			getColumn(col).align = align;
			repaint();
		}
	}
	else
		paramError("setColumnAlignAt(int,int)", "column index out of range");
}

/**
 * Adds a column with no label and the default width at the end of the table.
 */
public void addColumn() {
	addColumn(null);
}

public void addColumn(String label) {
	insertColumnAt(label, getColumnCount());
}

public void addColumn(String label, int width) {
	insertColumnAt(label, getColumnCount(), width);
}

/**
 * As insertColumnAt(String, int, int), except that the width is calculated automatically
 * according to the initial font (hdrfont).
 */
public void insertColumnAt(String label, int pos) {
	// A null label gets width 20; otherwise the width is text width plus 10 for the margins.
	int w = 20;
	if (label != null)
		w = 10 + getFontMetrics(hdrFont).stringWidth(label);
	insertColumnAt(label, pos, w);
}

/**
 * Insert a new column at actual position given, with the given parameters.
 * @param label The label of the new column.
 * @param pos Position of the new column, index starts at zero.  This method will only work on
 * positions between zero and columnCount.
 * @param size The width to display the column at.
 */
public void insertColumnAt(String label, int pos, int size) {
	if (pos > columnCount || pos < 0 || size < 0) {
		paramError("insertColumnAt(String,int,int)");
		return;
	}
	if (label == null)
		label = "";

	//set correct pixel position,
	//if being appended, pixel position = offset after last column,
	//and otherwise, pixel position = that of the column currently at pos
	int colPos = 0;
	for (int i=0; i<columnCount; i++)
		colPos += getColumn(i).size;
	int pixelPos;
	// pos serves here as a display position. The new column takes the pixel offset of the column
	// now displayed there, or the total width when appending.
	if (pos > getColumnCount()-1)
		pixelPos = colPos;
	else
		pixelPos = getColumn(getColumnIndex(pos)).pos;

	// Grows while fewer than two slots would be free. After the increment, the columnMap shift
	// below writes the entry at index columnCount.
	if (columnCount+1 >= columns.length) {
		TableColumn[] cs = new TableColumn[Math.max(columnCount*2,4)];
		System.arraycopy(columns, 0, cs, 0, columnCount);
		columns = cs;
		int[] ms = new int[Math.max(columnCount*2,4)];
		System.arraycopy(columnMap, 0, ms, 0, columnCount);
		columnMap = ms;
	}
	int max = columnCount - pos;
	System.arraycopy(columns, pos, columns, pos + 1, max);
	columns[pos] = new TableColumn(label, pixelPos, size, pos);
	columnCount++;
	// Shifts the display entries from pos one place right. The new column takes display position
	// pos and actual index pos. Example: map [1,0] with pos 1 becomes [1,1,0], then [2,1,0] after
	// the increments below, so display 0 still shows the former second column.
	System.arraycopy(columnMap, pos, columnMap, pos + 1, columnCount - pos);
	columnMap[pos] = pos;
	max = columnCount;
	for (int i=0; i<max; i++) { //update columnMap, if column index greater than pos, increment
		if (i != pos) { //do not increment the column just put in
			if (columnMap[i] >= pos) {
				columnMap[i] ++;
			}
		}
	}
	// Reads through the updated map, so it must run after the map has been fixed.
	for (int i=max-1; i>pos; i--) { //update column pos values
		TableColumn col = getColumn(getColumnIndex(i));
		col.pos += size; //add size of new col
		col.displayIndex++;
	}

	//update cells
	if (pos + 1 < columnCount) {
		for (int rowI = 0; rowI < rowCount; rowI ++) {
			Vector rowData = getRowData(rowI);
			int maxj = rowData.size();
			for (int j=maxj; j<pos; j++)
				rowData.insertElementAt(null, j);
			rowData.insertElementAt(null, pos);
		}
	}

	invalidate();
	repaint();
}

/**
 * Remove all columns in the table.
 */
public void removeAllColumns() {
	columns = new TableColumn[4];
	columnCount = 0;
	columnMap = new int[4];
	// Rows are cleared too, since their data is laid out by column.
	removeAllRows();
	repaint();
}

/**
 * Remove the column at the actual position colIndex.  Only reports an error if
 * colIndex is not in the range of existing columns (0 through columnCount-1).
 */
public void removeColumnAt(int colIndex) {
	if (colIndex < 0 || colIndex >= columnCount) {
		paramError("removeColumnAt(int)", "columnPosition " + colIndex + " does not exist");
		return;
	}
	TableColumn col = getColumn(colIndex);

	// colIndex is the actual index. The column's displayIndex decides which map slot closes and
	// which displayed columns shift left by its width.
	int max = columnCount - colIndex - 1;
	System.arraycopy(columns, colIndex + 1, columns, colIndex, max);
	columnCount -= 1;
	columns[columnCount] = null;
	if (col.displayIndex != columnCount) {
		System.arraycopy(columnMap, col.displayIndex + 1, columnMap, col.displayIndex, columnCount - col.displayIndex);
	}
	max = columnCount;
	for (int i=0; i<max; i++) { //update columnMap, if column index greater than pos, decrement
		// Actual indexes above the removed one drop by one, matching the compacted columns array.
		if (columnMap[i] > colIndex) {
			columnMap[i] --;
		}
	}
	for (int i=columnCount-1; i>=col.displayIndex; i--) { //update column pos values
		TableColumn c2 = getColumn(getColumnIndex(i));
		c2.pos -= col.size;
		c2.displayIndex--;
	}

	//remove elements from row data
	max = rowCount;
	for (int i=0; i<max; i++) {
		Vector rowData = getRowData(i);
		if (rowData.size() >= colIndex+1) {
			if (addRemoveWidgets) {
				Object o = rowData.elementAt(colIndex);
				if (o != null && o instanceof Widget) {
					content.remove((Widget)o);
				}
			}
			// Rows shorter than colIndex+1 never held a value for this column and are left as they
			// are.
			rowData.removeElementAt(colIndex);
		}
	}

	invalidate();
	repaint();
}

/**
 * Converts a display position to the actual column index.
 */
public int getColumnIndex(int displayPos) {
	return columnMap[displayPos];
}

/**
 * Move the column at the given display position to another display position.
 * Each column between, up to and including the second position,
 * gets switched with the moving column in turn.
*/
public void moveColumn(int firstColIndex, int secondColIndex) {
	if (firstColIndex < 0 || firstColIndex >= columnCount) {
		paramError("moveColumn(int,int)", "columnPosition " + firstColIndex + " does not exist");
		return;
	}
	if (secondColIndex < 0 || secondColIndex >= columnCount) {
		paramError("switchColumns(int,int)", "columnPosition " + secondColIndex + " does not exist");
		return;
	}

	getColumn(getColumnIndex(firstColIndex));
	getColumn(getColumnIndex(secondColIndex));
	int pos1 = firstColIndex;
	int pos2 = secondColIndex;
	// Moves by adjacent swaps, so the columns in between keep their relative order and shift one
	// place.
	if (pos1 < pos2) { //move right, switching with the next column as we go
		for (int i=pos1; i<=pos2-1; i++)
			switchColumns(i, i + 1);
	}
	else if (pos1 > pos2) { //move left, switching with the previous column as we go
		for (int i=pos1; i>pos2; i--)
			switchColumns(i, i - 1);
	}
}

/**
 * Switches positions of two columns.
 */
public void switchColumns(int firstColIndex, int secondColIndex) {
	if (firstColIndex < 0 || firstColIndex >= columnCount) {
		paramError("switchColumns(int,int)", "columnPosition " + firstColIndex + " does not exist");
		return;
	}
	if (secondColIndex < 0 || secondColIndex >= columnCount) {
		paramError("switchColumns(int,int)", "columnPosition " + secondColIndex + " does not exist");
		return;
	}

	// The arguments are display positions. firstIndex and secondIndex hold the actual
	// indexes shown there, which is what getColumn and columnMap need.
	int low = Math.min(firstColIndex, secondColIndex);
	int high = Math.max(firstColIndex, secondColIndex);
	int firstIndex = getColumnIndex(low);
	int secondIndex = getColumnIndex(high);

	//switch values
	TableColumn col1 = getColumn(firstIndex);
	TableColumn col2 = getColumn(secondIndex);
	int temp = col1.displayIndex;
	col1.displayIndex = col2.displayIndex;
	col2.displayIndex = temp;
	columnMap[col1.displayIndex] = firstIndex;
	columnMap[col2.displayIndex] = secondIndex;
	temp = col1.pos;
	col1.pos = col2.pos;
	col2.pos = temp;

	//reset pixel offsets for all columns between the two positions
	int delta = col2.size - col1.size; //width of second column minus width of first column
	for (int i=low+1; i<=high; i++) {
		TableColumn c2 = getColumn(getColumnIndex(i));
		c2.pos += delta;
	}

	invalidate();
	repaint();
}

/**
 * Sorts the rows in the table by the data in the specified column, using the given sort method.
 * @param col The column to sort on.
 * @param method The sort method.
 */
public void sortOnColumn(TableColumn col, int method) {
	if (col == null) {
		paramError("sortOnColumn(TableColumn)", "null column specified");
		return;
	}
	sortOnColumnAt(getColumnIndex(col.displayIndex), method);
}

/**
 * for actual position colIndex on which to sort the rows.
 */
public void sortOnColumnAt(int colIndex, int method) {
	if (colIndex < 0 || colIndex >= columnCount) {
		paramError("sortOnColumnAt(int)", "column position " + colIndex + " does not exist");
		return;
	}
	if (rowCount <= 0) //return without setting sortIndex, sortMethod
		return;

	int selectedRowIC = -1; //get old row so can find new location in the sorting step
	if (currentRowIndex >= 0)
		selectedRowIC = rowMap[currentRowIndex];

	// Sorting works on a copy. rows keeps its actual order and only rowMap and displayIndex
	// change, so selections held by actual index survive a sort.
	TableRow[] rowArray = new TableRow[rowCount];
	System.arraycopy(rows, 0, rowArray, 0, rowCount);
	Integer sortColumn = new Integer(colIndex);

	//sort
	QuickSort.sort(rowArray, 0, rowCount, sortColumn);

	int[] newMap = new int[rowMap.length];
	switch (method) {
		case ASCENDING: //ascending; sort is already correct
			for (int i=0; i<rowCount; i++) {
				TableRow row = rowArray[i];
				// getRowIndex resolves the old displayIndex through the old rowMap before
				// displayIndex is overwritten. rowMap itself is replaced only after the loop.
				newMap[i] = getRowIndex(row.displayIndex);
				row.displayIndex = i;
			}
			break;
		case DESCENDING: //descending; reverse current sort
			for (int i=0; i<rowCount; i++) {
				TableRow row = rowArray[rowCount-1-i];
				newMap[i] = getRowIndex(row.displayIndex);
				row.displayIndex = i;
			}
			break;
		// Any method other than ascending or descending restores the unsorted order.
		default: //unsort
			unSort();
			return;
	}
	rowMap = newMap;
	sortIndex = colIndex;
	sortMethod = method;

	if (currentRowIndex >= 0)
		currentRowIndex = getRow(selectedRowIC).displayIndex;
	invalidate();
	repaint();
	content.repaint();
}

/**
 * Removes the sorting done by the sortOnColumn method by restoring
 * the original row order.
 */
public void unSort() {
	if (sortMethod == NONE && sortIndex != -1)
		return;

	// After the reset, display and actual indexes coincide, so the current row's actual index
	// becomes its display index.
	if (currentRowIndex >= 0) {
		currentRowIndex = rowMap[currentRowIndex];
	}

	sortIndex = -1;
	sortMethod = NONE;
	for (int i=0; i<rowCount; i++) {
		rowMap[i] = i;
		rows[i].displayIndex = i;
	}

	invalidate();
	repaint();
	content.repaint();
}

/**
 * Returns a code describing the current sorting method.
 * One of 9, unsorted, 49, ascending, or 50, descending.
 * @see #sortOnColumn
 */
public int getSortMethod() {
	return sortMethod;
}

/**
 * Returns the index of the column on which the rows are sorted.
 * @see #sortOnColumn
 */
public int getSortIndex() {
	return sortIndex;
}

//////////////////////////////////
//	Row Methods
//////////////////////////////////
/**
 * Replace the rows of the table with the specified rows.
 * @param v Array where each item is the data Vector of one row.
 */
public void setRows(Vector[] v) {
	TableRow[] rowContainers = new TableRow[v.length];
	for (int i=0; i<v.length; i++) {
		TableRow r = new TableRow();
		r.data = v[i];
		rowContainers[i] = r;
	}
	setRows(rowContainers);
}

/**
 *  Inserts Vector of objects as specified rows.
 */
public void setRows(TableRow[] rowContainers) {
	removeAllRows();
	// The given array is used as is, sized exactly to its length, so the next insert grows it.
	rows = rowContainers;
	rowMap = new int[rowContainers.length];
	for (int i = 0; i < rowContainers.length; i++) {
		rowMap[i] = i;
		rowContainers[i].displayIndex = i;

		//update content
		if (addRemoveWidgets) {
			Vector rowData = rowContainers[i].data;
			for	(int j=0; j<rowData.size(); j++) {
				Object o = rowData.elementAt(j);
				if (o != null && o instanceof Widget)
					content.add((Widget)o);
			}
		}
	}
	rowCount = rowContainers.length;

	if (sortIndex >= 0)
		sortOnColumnAt(sortIndex, sortMethod); //set rows back so in same sort order
	invalidate();
	repaint();
}

/**
 * Adds a row at the end of the table.
 */
public void addRow() {
	addRow(new Vector());
}

/**
 * Adds a row at the end of the table.
 */
public void addRow(Vector rowData) {
	insertRowAt(rowData, getRowCount());
}

/**
 * Adds a row at the end of the table.
 */
public void addRow(TableRow tableRow) {
	insertRowAt(tableRow, getRowCount());
}

/**
 * Insert a new row at actual position given, with the given parameters.
 * @param rowData The row data, as a vector of objects to become cells.
 * @param startRow Position of the new row, index starts at zero.  This method will only work on
 * positions between zero and rowCount.
 */
public void insertRowAt(Vector rowData, int startRow) {
	insertRowAt(new TableRow("", 0, 0, startRow, rowData), startRow);
}

/**
 * Insert a new row at actual position given, with the given parameters.
 * @param rowContainer TableRow instance with information of the row.
 * @param startRow Position of the new row, index starts at zero.  This method will only work on
 * positions between zero and rowCount.
 */
public void insertRowAt(TableRow rowContainer, int startRow) {
	if (startRow < 0 || startRow > rowCount) {
		paramError("insertRowAt(TableRow,int)", "invalid rownumber specified");
		return;
	}
	// Same growth rule as for columns: the rowMap shift below writes one entry past the new last
	// row.
	if (rowCount+1 >= rows.length) {
		TableRow[] rs = new TableRow[Math.max(rowCount*2,4)];
		System.arraycopy(rows, 0, rs, 0, rowCount);
		rows = rs;
		int[] ms = new int[Math.max(rowCount*2,4)];
		System.arraycopy(rowMap, 0, ms, 0, rowCount);
		rowMap = ms;
	}
	int max = rowCount - startRow;
	System.arraycopy(rows, startRow, rows, startRow + 1, max);
	if (rowContainer == null)
		rowContainer = new TableRow("", 0, 0, startRow, null);
	else
		rowContainer.displayIndex = startRow;
	rows[startRow] = rowContainer;
	System.arraycopy(rowMap, startRow, rowMap, startRow + 1, rowCount - startRow);
	// The new row takes actual index startRow and display position startRow. Rows with an actual
	// index at or above startRow shift up by one.
	rowMap[startRow] = startRow;
	max = rowCount+1;
	for (int i=0; i<max; i++) { //update rowMap, if row index greater than pos, increment
		if (i != startRow) { //do not increment the new row being put in
			if (rowMap[i] >= startRow) {
				rowMap[i] ++;
			}
		}
	}
	for (int i=0; i<selectedRows.length; i++) //selectedRows holds actual indexes too
		if (selectedRows[i] >= startRow)
			selectedRows[i] ++;

	rowCount++;
	for (int i=rowCount-1; i>startRow; i--) { //update row pos values
		getRow(getRowIndex(i)).displayIndex++;
	}

	//re-sort if sorted
	if (sortIndex >= 0)
		sortOnColumnAt(sortIndex, sortMethod);

	if (addRemoveWidgets) {
		Vector rowData = rowContainer.data;
		for (int i=0; i<rowData.size(); i++) {
			Object o = rowData.elementAt(i);
			if (o != null && o instanceof Widget)
				content.add((Widget)o);
		}
	}

	invalidate();
	repaint();
	content.repaint();
}

/**
 * Remove all rows in the table.  Note that removing rows does not necessarily
 * remove all references to objects contained in the cells of those rows.
 * It will remove references to the row data vectors themselves.
 */
public void removeAllRows() {
	// Scrolls back to the origin before emptying. content.removeAll drops every child of the
	// content.
	focusContent(0, 0, 1, 1);
	rows = new TableRow[4];
	rowCount = 0;
	rowMap = new int[4];
	selectedRows = new int[0];
	if (addRemoveWidgets)
		content.removeAll();
	invalidate();
	repaint();
	content.repaint();
}

/**
 * Remove the specified row from the table.
 * @param rowContainer - The TableRow instance which should be removed.
 */
public void removeRow(TableRow rowContainer) {
	if (rowContainer == null) {
		paramError("removeRow(row)", "null row specified");
		return;
	}

	// Deselects while the row's displayIndex still maps to its actual index; the map is changed
	// below.
	if (rowIsSelected(rowContainer))
		deselectRow(rowContainer);

	//remove the rowData from rows
	int rowIndex = getRowIndex(rowContainer.displayIndex);
	// rowIndex is actual and displayIndex is display; both the rows array and rowMap are
	// compacted.
	int max = rowCount - rowIndex - 1;
	System.arraycopy(rows, rowIndex + 1, rows, rowIndex, max);
	rowCount -= 1;
	rows[rowCount] = null;
	if (rowContainer.displayIndex != rowCount) {
		System.arraycopy(rowMap, rowContainer.displayIndex + 1, rowMap, rowContainer.displayIndex, rowCount - rowContainer.displayIndex);
	}
	max = rowCount;
	for (int i=0; i<max; i++) { //update rowMap, if row index greater than pos, decrement
		if (rowMap[i] > rowIndex) {
			rowMap[i] --;
		}
	}
	for (int i=0; i<selectedRows.length; i++) //selectedRows holds actual indexes too
		if (selectedRows[i] > rowIndex)
			selectedRows[i] --;

	// Rows displayed after the removed one move up by its height and one display position.
	for (int i=rowCount-1; i>=rowContainer.displayIndex; i--) { //update row pos values
		TableRow r2 = getRow(getRowIndex(i));
		r2.pos -= rowContainer.size;
		r2.displayIndex--;
	}

	if (addRemoveWidgets) {
		Vector rowData = rowContainer.data;
		for (int i=0; i<rowData.size(); i++) {
			Object o = rowData.elementAt(i);
			if (o != null && o instanceof Widget)
				content.remove((Widget)o);
		}
	}

	invalidate();
	repaint();
	content.repaint();
}

/**
 * Remove the row at a actual position.  Only reports an error if
 * row is not in the range of existing rows (0 through rowCount-1).
 */
public void removeRowAt(int pos) {
	if (pos < 0 || pos >= rowCount) {
		paramError("removeRowAt(int)", "row index " + pos + " does not exist");
		return;
	}
	removeRow(getRow(pos));
}

/**
 * Converts a position to the actual row.
 */
public int getRowIndex(int displayPos) {
	if (displayPos < 0 || displayPos >= rowCount) {
		paramError("getRowIndex(int)", "displayIndex " + displayPos + " out of range");
		// When out of range, the input is returned unchanged after the error is printed.
		return displayPos;
	}
	return rowMap[displayPos];
}

/**
 * Selects the given row.
 * @param row The TableRow object refering to the row to be selected.
 */
public void selectRow(TableRow row) {
	if (row == null) {
		paramError("selectRow(TableRow)", "null object specified");
		return;
	}
	selectRowAt(getRowIndex(row.displayIndex));
}

/**
 * Selects the given row.
 * @param pos Index of the row to be selected.
 */
public void selectRowAt(int pos) {
	// pos is an actual index.
	if (pos < 0 || pos >= rowCount) {
		paramError("selectRow(int)", "row index " + pos + " out of range");
		return;
	}
	if (selectMode != MULTIPLE) //it is easier to ensure only one is selected when newly added
		deselectAllRows();
	// In select mode none, the clear above is the only effect.
	if (selectMode == NONE)
		return;

	if (!rowIsSelectedAt(pos)) {
		int[] newS = new int[selectedRows.length + 1];
		System.arraycopy(selectedRows, 0, newS, 0, selectedRows.length);
		newS[newS.length-1] = pos;
		selectedRows = newS;
		content.repaint();
	}
}

/**
 * Deselects the given row.
 * @param row TableRow instance with information of the row to be deselected.
 */
public void deselectRow(TableRow row) {
	if (row == null) {
		paramError("deselectRow(TableRow)", "null object specified");
		return;
	}
	deselectRowAt(getRowIndex(row.displayIndex));
}

/**
 * Deselects the row with the given index.
 */
public void deselectRowAt(int pos) {
	if (pos < 0 || pos >= rowCount) {
		paramError("deselectRow(int)","row index "+pos+" out of range");
		return;
	}
	int i;
	// Removes the first matching entry; the remaining order is kept.
	for (i=0; i<selectedRows.length; i++)
		if (selectedRows[i] == pos)
			break;
	if (i < selectedRows.length) {
		int[] newS = new int[selectedRows.length - 1];
		System.arraycopy(selectedRows, 0, newS, 0, i);
		System.arraycopy(selectedRows, i+1, newS, i, selectedRows.length-i-1);
		selectedRows = newS;
		content.repaint();
	}
}

/**
 * Deselects all selected rows (clears the selectedRows array).
 */
public void deselectAllRows() {
	if (selectedRows.length > 0) {
		selectedRows = new int[0];
		content.repaint();
	}
}

/**
 * Gets a vector of TableRow objects for all selected rows.
 */
public Vector getSelectedRows() {
	Vector v = new Vector();
	for (int i=0; i<selectedRows.length; i++)
		v.addElement(getRow(selectedRows[i]));
	return v;
}

/**
 * Gets the indexes of the selected rows.
 */
public int[] getSelectedRowIndexes() {
	// Returns a copy so callers cannot alter the selection.
	int[] s = new int[selectedRows.length];
	System.arraycopy(selectedRows, 0, s, 0, selectedRows.length);
	return s;
}

/**
 * Returns true if the specified row is selected.
 */
public boolean rowIsSelected(TableRow row) {
	if (row == null) {
		paramError("rowIsSelected(TableRow)", "null object specified");
		return false;
	}
	return rowIsSelectedAt(getRowIndex(row.displayIndex));
}

/**
 * Returns true if the specified row is selected.
 */
public boolean rowIsSelectedAt(int pos) {
	if (pos < 0 || pos >= rowCount) {
		paramError("rowIsSelectedAt(int)", "row index " + pos + " out of range");
		return false;
	}
	boolean selected = false;
	for (int i=0; i<selectedRows.length; i++) {
		if (selectedRows[i] == pos) {
			selected = true;
			break;
		}
	}
	return selected;
}

/**
 * Gets the current row.
 */
public TableRow getCurrentRow() {
	return getRow(getRowIndex(currentRowIndex));
}

public void setCurrentRow(TableRow row) {
	if (row == null) {
		paramError("setCurrentRow(TableRow)", "no row specified (null)");
		return;
	}
	if (currentRowIndex != row.displayIndex) {
		currentRowIndex = row.displayIndex;
		content.repaint();
	}
}

public int getCurrentRowIndex() {
	return currentRowIndex;
}

public void setCurrentRowIndex(int rowIndex) {
	if (rowIndex < 0 || rowIndex >= rowCount) {
		paramError("setCurrentRowIndex(int)", "invalid row index specified");
		return;
	}
	if (currentRowIndex != rowIndex) {
		currentRowIndex = rowIndex;
		content.repaint();
	}
}


//////////////////////////////////
//	Layout and Scrolling
//////////////////////////////////

/**
 * Scrolls the content to a specific position
 * (redefined to update position of headers).
 */
public void scrollContent(int dx, int dy) {
	// Headers follow horizontal scrolling, so the header strip is repainted too unless headers are
	// off.
	super.scrollContent(dx, dy);

	//if we are scrolling headers, they need updating
	if (headerStyle != NONE)
		repaint(0, 0, width, hdrHeight);
}

/**
 * Locates the rectangle being occupied inside this container.
 * @param widget the component to locate.
 * @return the descendant widget's location, or null if not contained
 */
public Cell locate(Widget widget) {
	// Only direct children of the content have a cell, found from the widget's top-left corner.
	if (widget.parent == getContent())
		return ((TableContent)content).findCell(widget.x, widget.y);
	else
		return null;
}

/**
 * headerStyle and the public colHeaders field describe the same setting. Whichever differs from
 * the last synced value oldHeaderStyle wins; if both changed, colHeaders wins. Runs before layout,
 * paint and getHeaderStyle.
 */
private void updateHeaderStyle() {
	if (headerStyle != colHeaders) {
		if (oldHeaderStyle == colHeaders)
			colHeaders = headerStyle;
		else
			headerStyle = colHeaders;
		oldHeaderStyle = headerStyle;
	}
}

/**
 * Lays out the content and the scrollbars.  Sets the value of hdrHeight to 0 if no
 * headers are shown, otherwise to the height of the header font plus four,
 * rounded down to a multiple of five.
 */
public void layout() {
	//update header style
	updateHeaderStyle();

	//layout content, which adjusts row/cell sizes (before row height setup below)
	content.layout();

	//get heights of column headers, and rows
	hdrHeight = (headerStyle == NONE ? 0 : (((getFontMetrics(hdrFont).getHeight() + 4) / 5) * 5));
	// hdrHeight above is the header font height rounded up to a multiple of 5: a height of 13
	// gives 15, and 16 gives 20. contHeight is read only after content.layout() has sized the
	// rows.
	contHeight = (((TableContent)content).getRowsHeight());

	//get width of table
	int maxi = columnCount;
	int sumCW = 0;
	for (int i = 0; i < maxi; i++)
		sumCW += getColumn(i).size;
	contWidth = sumCW;

	//layout scrollbars
	super.layout();

	// Unless headers are plain, the vertical scrollbar is stretched up over the header strip.
	if (headerStyle != PLAIN && vert != null)
		vert.reshape(vert.x, 0, vert.width, vert.height + vert.y); //extend vertical scrollbar up to the top
}

/**
 * Scrolls this TableWidget to the specified row.  (Remember scrolling for Widgets does not necessarily
 * mean movement in the on-screen coordinate system.)
 * @param row Index of the row.
 */
public void focusAtRow(int row) {
	if (row < 0 || row >= rowCount) {
		paramError("focusAtRow(int)", "invalid row index specified");
		return;
	}
	// row is an actual index. The horizontal scroll is kept and the row's height plus 2 is brought
	// into view.
	TableRow rowD = getRow(row);
	focusContent(-content.tx, rowD.pos, 1, rowD.size + 2);
}

/**
 * Scrolls this TableWidget to the specified row position.  (Remember scrolling for Widgets does not necessarily
 * mean movement in the on-screen coordinate system.)
 * @param rowD Index of the position.
 */
void focusAtRowDisplay(int rowD) {
	if (rowD < 0 || rowD >= rowCount) {
		paramError("focusAtRowDisplay(int)", "invalid row index specified");
		return;
	}
	// rowD is a display position.
	TableRow rowDisplay = getRow(getRowIndex(rowD));
	focusContent(-content.tx, rowDisplay.pos, 1, rowDisplay.size + 2);
}

/**
 * Paints the column headers.
 */
public void paint(Graphics g, int x, int y, int width, int height) {
	//update header style
	updateHeaderStyle();

	super.paint(g, x, y, width, height);
	// hs is the horizontal scroll offset; col.pos - hs is a column's x on screen.
	int hs = -content.tx;
	int maxj = columnCount; //j will give the index into the columns array.
	FontMetrics fm = g.getFontMetrics(hdrFont);

	//paint column headers, if within bounds
	if (headerStyle != NONE && y < hdrHeight) {
		int maxWidth = headerStyle == PLAIN ? this.width : content.width; //plain header draws headers across whole widget, regardless of content width
		if (fillHeaders) {
			g.setColor(background);
			g.fillRect(0, 0, maxWidth, hdrHeight);
		}
		g.setFont(hdrFont);

		//draw headers
		boolean done = false;
		int displayPos = 0;
		for (displayPos=0; displayPos<maxj; displayPos++) {
			//get column information
			TableColumn col = getColumn(getColumnIndex(displayPos));
			int size = col.size;
			// A column reaching the content's right edge has its clip stretched to maxWidth so its
			// header meets the widget edge.
			int pos = content.tx + col.pos;

			//cannot draw cell beyond display area available in content area
			if (pos + col.size >= content.width)
				size = maxWidth - col.pos - content.tx;

			if (pos < -col.size) //column not visible
				continue;
			Graphics canvas = g.create();
			try {
				//set clip rect
				canvas.clipRect(pos, 0, size + 1, hdrHeight);

				//draw border and fill behind column label text
				boolean filled = down && displayPos == downButton - 1;
				// The pressed header (downButton is 1-based) is drawn with a sunken bevel instead
				// of its outline or raised border.
				if (headerStyle == OUTLINE) {
					if (!filled) {
						canvas.setColor(foreground);
						canvas.drawRect(col.pos - hs, 0, col.size, hdrHeight + 1);
					}
				}
				if (headerStyle == RAISED || filled) {
					canvas.setColor(background);
					Bevel.drawBorder(canvas, col.pos - hs, 0, col.size, hdrHeight + 1, !filled);
				}
				if (columnDrag && !filled) {
					if (displayPos == moveColumn) { //if column move, draw border
						g.setColor(getFocusColor());
						Dash.drawFocusRect(g, col.pos - hs + 2, 2, col.size - 4, hdrHeight - 3);
					}
				}

				//draw header label
				canvas.setColor(foreground);
				int xOffset = filled ? 1 : 0;
				// 5 pixels of left margin, plus 1 when pressed so the label looks pushed in. The
				// 10 subtracted in the alignment cases is the two margins.
				int startX = col.pos + 5 - hs + xOffset;
				// Align 10 centres and 12 right-aligns; any other value draws left-aligned.
				switch (col.align) {
					case CENTER:
						startX += (col.size - 10 - fm.stringWidth(col.label)) / 2;
						break;
					case RIGHT:
						startX += (col.size - 10 - fm.stringWidth(col.label));
						break;
				}
				canvas.drawString(getKey(col.label), startX, fm.getAscent() + xOffset);

				//draw sort indicator
				if (sortSymbol) {
					if (getColumnIndex(displayPos) == sortIndex) {
						// The sort symbol sits 10 pixels past the end of the label. For right
						// alignment the offset is mirrored from the column's right edge.
						startX = col.pos + 15 - hs + fm.stringWidth(col.label);
						switch (col.align) {
							case CENTER:
								startX += (col.size - 10 - fm.stringWidth(col.label)) / 2;
								break;
							case RIGHT:
								startX = col.pos + col.size - (startX - col.pos);
								break;
						}

						// Keeps the symbol inside the border: 2 pixels for outline, 3 for raised.
						int marginsOffset = 0;
						if (headerStyle == OUTLINE)
							marginsOffset += 2;
						else if (headerStyle == RAISED)
							marginsOffset += 3;

						Graphics canvas2 = canvas.create();
						try {
							canvas2.clipRect(pos + marginsOffset, 0, size + 1 - (marginsOffset * 2), hdrHeight);
							paintSortSymbol(canvas2, startX + xOffset, fm.getAscent() - 1 + xOffset, (hdrHeight - 4) / 2, sortMethod);
						}
						finally {
							canvas2.dispose();
						}
					}
				}
			}
			finally {
				canvas.dispose();
			}
			// Stops after the first column that reaches the content's right edge.
			if (done)
				break;
			if (pos + col.size >= content.width)
				done = true;
		}

		//draw header outlines, if necessary
		if (headerStyle == RAISED || headerStyle == OUTLINE) {
			Graphics canvas = g.create();
			try {
				if (displayPos == 0) { //no columns to perform drawing operations on
					int w = content.width + (vert == null ? -1 : 10);
					canvas.clipRect(0, 0, content.width, hdrHeight);
					if (headerStyle == RAISED) {
						canvas.setColor(background);
						Bevel.drawBorder(canvas, 0, 0, w, hdrHeight + 1, true);
					}
					else if (headerStyle == OUTLINE) {
						canvas.setColor(foreground);
						canvas.drawRect(0, 0, w, hdrHeight + 1);
					}
				}
				else if (displayPos == columnCount) { //no more columns left to paint
					// Draws the header border from the end of the last column to the content's
					// right edge. w reaches 10 pixels further when a vertical scrollbar exists.
					TableColumn col = getColumn(getColumnIndex(displayPos - 1));
					int pos = content.tx + col.pos;
					int size = content.width - pos - col.size;
					int w = size + (vert == null ? -1 : 10);
					canvas.clipRect(pos + col.size, 0, size + 1, hdrHeight);
					if (headerStyle == RAISED) {
						canvas.setColor(background);
						Bevel.drawBorder(canvas, pos + col.size, 0, w, hdrHeight + 1, true);
					}
					else if (headerStyle == OUTLINE) {
						canvas.setColor(foreground);
						canvas.drawRect(pos + col.size, 0, w, hdrHeight + 1);
					}
				}
			}
			finally {
				canvas.dispose();
			}
		}
	}
}

/**
 * Ascending draws a triangle with its base at y-height and its point at y; descending draws the
 * reverse. The brighter and darker edges give a bevelled look, and other methods draw nothing.
 * Example: height 5 gives half 3, so the base runs from x-3 to x+2.
 */
protected void paintSortSymbol(Graphics g, int x, int y, int height, int method) {
	int half = height / 2 + 1;
	if (method == ASCENDING) {
		g.setColor(background.brighter());
		g.drawLine(x + half - 1, y - height, x, y);
		g.setColor(background.darker());
		g.drawLine(x - 1, y, x - half, y - height);
		g.drawLine(x - half, y - height, x + half - 1, y - height);
	}
	else if (method == DESCENDING) {
		g.setColor(background.brighter());
		g.drawLine(x - 1, y - height, x - half, y);
		g.setColor(background.darker());
		g.drawLine(x + half - 1, y, x, y - height);
		g.drawLine(x - half, y, x + half - 1, y);
	}
}

/**
 * Finds the position of a column on the display, x pixels from the start of visibility.
 * @param x The x coordinate to be found.
 * @return the position of the column.
 * This will be positive if the position is on top of a TableColumn object,
 * negative if position is on a divider between two TableColumn objects.
 */
protected int findColumn(int x) {
	// Result encoding: n > 0 means x is over the n-th displayed column (1-based). -n means x is
	// within 5 pixels of the divider at the right edge of the n-th displayed column. 0 means no
	// hit. Example with widths 50 and 40 and no scroll: x=20 gives 1, x=48 and x=52 both give -1,
	// and x=93 gives -2. A point within 5 pixels of the first column's left edge also gives 0.
	int pos = 0;
	if (x > content.width)
		return pos;
	int displayPos = 0;
	int hs = -content.tx;
	while ((displayPos < columnCount) && (x >= getColumn(getColumnIndex(displayPos)).pos - hs)) {
		TableColumn col = getColumn(getColumnIndex(displayPos));
		if ((x >= col.pos + 5 - hs) && (x <= col.pos + col.size - 5 - hs)) {
			pos = displayPos+1;
			break;
		}
		displayPos++;
	}
	if (pos == 0 && columnCount > 0) {
		TableColumn col = getColumn(getColumnIndex(displayPos-1));
		if (x >= col.pos - 5 - hs && x <= col.pos + 5 - hs)
			return -(displayPos-1);
		else
			col = getColumn(getColumnIndex(columnCount-1));
		if (x <= col.pos + col.size + 5 - hs)
			return -displayPos;
	}
	return pos;
}

protected boolean eventInHeader(Event evt) {
	if (getColumnCount() == 0)
		return false;
	TableColumn col = getColumn(getColumnIndex(columnCount-1));
	// y must be strictly positive. x may run 5 pixels past the last column's right edge so its
	// divider can be reached, but never past the content width.
	int finalX = Math.min(content.tx + col.pos + col.size + 5, content.width);
	if (evt.y > 0 && evt.y <= hdrHeight && evt.x >= 0 && evt.x <= finalX)
		return true;
	else
		return false;
}

/**
 * Handles events sent to this TableWidget: keyboard actions on the current row,
 * clicks on column headers for sorting, and dragging of columns and column dividers.
 */
public boolean handleEvent(Event evt) {
	switch (evt.id) {
		case Event.KEY_PRESS: //action row for keyboard event
			// Key 10 (line feed) actions the current row. The value passed on is its display
			// index, not its actual index.
			if (evt.key == '\n' && currentRowIndex >= 0) {
				action(-1, currentRowIndex);
				return true;
			}
			break;
		case Event.KEY_ACTION: //for arrowing around on rows, when selecting them
			switch (evt.key) {
				case Event.DOWN:
					// Arrow keys leave a single selection on the new current row. At either end
					// the current row is simply reselected.
					deselectAllRows();
					if (currentRowIndex < rowCount-1) {
						currentRowIndex++;
						focusAtRowDisplay(currentRowIndex);
						selectRowAt(getRowIndex(currentRowIndex));
						// The posted Integer is the new display index.
						postEvent(new Event(this, Event.LIST_SELECT, new Integer(currentRowIndex)));
					}
					else
						selectRowAt(getRowIndex(currentRowIndex)); //make sure is selected, but only that row
					break;
				case Event.UP:
					deselectAllRows();
					if (currentRowIndex > 0) {
						currentRowIndex--;
						focusAtRowDisplay(currentRowIndex);
						selectRowAt(getRowIndex(currentRowIndex));
						postEvent(new Event(this, Event.LIST_SELECT, new Integer(currentRowIndex)));
					}
					else
						selectRowAt(getRowIndex(currentRowIndex)); //make sure is selected, but only that row
					break;
			}
			if (downButton >= 0 && evt.target == this)
				resetCursor();
			break;

		case Event.MOUSE_UP:
			// A release sorts only while the header is still drawn pressed and no drop target is
			// set. Clicking the column already sorted ascending goes to descending in mode both,
			// otherwise to unsorted if unsort is set. Descending goes to unsorted if unsort is
			// set, otherwise to ascending in mode both. Any other column is sorted descending in
			// descending-only mode and ascending otherwise.
			if (downButton > 0 && down && moveColumn < 0 && sortMode != NONE) {
				if (getColumnIndex(downButton-1) == sortIndex) {
					if (sortMethod == ASCENDING) {
						if (sortMode == BOTH)
							sortOnColumnAt(getColumnIndex(downButton-1), DESCENDING);
						else if (unsort)
							unSort();
					}
					else if (sortMethod == DESCENDING) {
						if (unsort)
							unSort();
						else if (sortMode == BOTH)
							sortOnColumnAt(getColumnIndex(downButton-1), ASCENDING);
					}
					else if (sortMode == DESCENDING)
						sortOnColumnAt(getColumnIndex(downButton-1), DESCENDING);
					else
						sortOnColumnAt(getColumnIndex(downButton-1), ASCENDING);
				}
				else if (sortMode == DESCENDING)
					sortOnColumnAt(getColumnIndex(downButton-1), DESCENDING);
				else
					sortOnColumnAt(getColumnIndex(downButton-1), ASCENDING);
			}
			else if (columnDrag && downButton > 0 && moveColumn >= 0) {
				moveColumn(downButton-1, moveColumn);
			}
			if (downButton > 0) { //clear this state, to prevent other hits in TableWidget from causing problems
				downButton = 0;
				moveColumn = -1;
				repaint();
				break;
			}
			else if (downButton < 0) { //clear this state, to prevent other hits in TableWidget from causing problems
				// After a divider release, scrolls so the resized column's right edge is in view.
				TableColumn col = getColumn(getColumnIndex(-downButton-1));
				int winOffset = -content.tx;
				if (getContWidth() <= width) { //if fits in area, anchor at left
					focusContent(0, -content.ty, 1, 1);
				}
				else if (col.pos + col.size < winOffset) { //scroll just right of screen, if column is off to the left
					focusContent(col.pos + col.size - 1, -content.ty, col.pos + col.size, 1);
				}
				else if (col.pos + col.size > winOffset + width) {
					if (col.size <= width) //scroll just left of screen, if column is off to the right
						focusContent(col.pos, -content.ty, col.size, 1);
					else //snap to show whole column
						focusContent(col.pos + col.size - content.width, -content.ty, col.size, 1);
				}
				layout();
				downButton = 0;
				resetCursor();
	 		}
			break;
		case Event.MOUSE_DRAG:
			if (downButton > 0) { //column has been pressed
				//Start move column
				if (eventInHeader(evt) && (columnDrag || findColumn(evt.x)-1 == downButton-1)) {
					int pos = findColumn(evt.x);
					if (pos != downButton) {
						if (pos > 0) {
							if (!down || moveColumn != pos-1) {
								moveColumn = pos-1;
								down = true;
								repaint();
							}
							break;
						}
						else {
							if (moveColumn >= 0) {
								moveColumn = -1;
								repaint();
							}
							break;
						}
					}
					else {
						if (!down || moveColumn >= 0) {
							down = true;
							moveColumn = -1;
							repaint();
							break;
						}
					}
				}
				//End move column
				else if (down) {
					down = false;
					moveColumn = -1;
					repaint();
					break;
				}
			}
			else if (downButton < 0 && columnResize) { //column divider has been pressed
				setCursor(Frame.E_RESIZE_CURSOR);
				// downButton holds the negative divider code, so -downButton-1 is the 0-based
				// display position of the column left of the divider. getColumnIndex then turns it
				// into the actual index that changeColumnWidth expects.
				int columnIndex = -downButton - 1;
				changeColumnWidth(getColumnIndex(columnIndex), evt.x - oldX);
				TableColumn col = getColumn(getColumnIndex(columnIndex));
				// While the width is held at its minimum, the right edge is kept instead of the
				// pointer. Growth resumes only once the pointer passes back over that edge.
				oldX = Math.max(evt.x, content.tx + col.pos + col.size); //keep actual (not minimum) position of cursor
			}
			break;
		case Event.MOUSE_MOVE:
			if (!disabled && evt.target == this && !getPlayerPanel().editing() && eventInHeader(evt)) {
				if (findColumn(evt.x) < 0 && columnResize)
					setCursor(Frame.E_RESIZE_CURSOR);
				else
					resetCursor();
			}
			break;

		case Event.MOUSE_DOWN: //if mouse in header, and column is being pressed, save column number
			if (!disabled && eventInHeader(evt) && evt.target == this) {
				oldX = evt.x;
				int col = findColumn(evt.x);
				if (col > 0) { //col is from 1 to columnCount, use it that way to preserve sign of col
					downButton = col;
					down = true; //header is drawn pressed
					repaint();
				}
				else if (col < 0 && columnResize) {
					downButton = col;
				}
			}
			break;

		case Event.MOUSE_EXIT:
			if (downButton >= 0 && evt.target == this)
				resetCursor();
			break;
		case Event.GOT_FOCUS:
		case Event.LOST_FOCUS:
			content.repaint();
			break;
		default:
			break;
	}
	return super.handleEvent(evt);
}

/**
 * Action called in response to selection on a TableRow.  When this method is called,
 * an event carrying the row index is posted.  This should be overridden to catch the
 * selection of TableRow objects within a TableWidget.
 */
public void action(int pos, int row) {
	// Posts the row value as given; the keyboard path passes a display index.
	postEvent(new Event(this, Event.ACTION_EVENT, new Integer(row)));
	action();
}

public void action() {
}

/**
 * Appends a description of the state of this widget.
 * This method is intended to be customized.
 */
public void paramString(StringBuffer buf) {
	super.paramString(buf);
	buf.append(",columnCount=");
	buf.append(getColumnCount());
	buf.append(",rowCount=");
	buf.append(getRowCount());
}

/**
 * Shows interest in focus if rows can be selected, the widget is enabled, and
 * there are rows present.
 * @return True if interested, false otherwise.
 */
public boolean focusInterest() {
	if (selectMode != NONE && !disabled && getRowCount() > 0)
		return true;
	else
		return false;
}

/**
 * Errors are only printed to standard output; callers return a neutral value and carry on.
 */
void paramError(String message) {
	System.out.println("ERROR: " + message + " - incorrect parameters");
}

void paramError(String message, String extra) {
	System.out.print("ERROR: " + message + " - incorrect parameters");
	System.out.println(", " + extra);
}

String getColMappingString() {
	String s = "display: ";
	for (int i=0; i<columnCount; i++) {
		s += String.valueOf(i)+" ";
	}
	s += "\n actual: ";
	for (int i=0; i<columnCount; i++) {
		String num = String.valueOf(getColumnIndex(i));
		// "-" marks positions where display and actual index agree.
		if (Integer.parseInt(num) == i)
			num = "-";
		s += num+" ";
	}
	s += "\n";
	return s;
}

String getRowMappingString() {
	String s = "display: ";
	for (int i=0; i<rowCount; i++) {
		s += String.valueOf(i)+" ";
	}
	s += "\n actual: ";
	for (int i=0; i<rowCount; i++) {
		String num = String.valueOf(getRowIndex(i));
		if (Integer.parseInt(num) == i)
			num = "-";
		s += num+" ";
	}
	s += "\n";
	return s;
}

String getColString() {
	String s = "";
	for (int i=0; i<columnCount; i++) {
		s += getColumn(i).toString()+"\n";
	}
	return s;
}

void debugPrint(Object o) {
	System.out.println(o);
}

public int columnCount() {
	return columnCount;
}

public int rowCount() {
	return rowCount;
}

public int columnsWidth() {
	int r = 0;
	for (int i=0; i<columnCount; i++)
		r += getColumn(i).size;
	return r;
}

public int rowsHeight() {
	return ((TableContent)content).getRowsHeight();
}


/**
 * Returns the header style options; same as getHeaderStyleOptions.
 */
public static Options getColHeadersOptions() {
	return TableWidget.getHeaderStyleOptions();
}

/**
 * Init the colHeaders variable the same as the new headerStyle variable
 */
public int colHeaders = headerStyle;

/**
 * Returns *col header style; same as getHeaderStyle.
 */
public int getColHeaders() {
	return getHeaderStyle();
}

/**
 * Sets the header style; same as setHeaderStyle.
 */
public void setColHeaders(int value) {
	setHeaderStyle(value);
}

static {
	headerStyleOptions.add("none", NONE);
	headerStyleOptions.add("plain", PLAIN);
	headerStyleOptions.add("outline", OUTLINE);
	headerStyleOptions.add("raised", RAISED);
	sortModeOptions = new Options();
	sortModeOptions.add("none", NONE);
	sortModeOptions.add("ascending", ASCENDING);
	sortModeOptions.add("descending", DESCENDING);
	sortModeOptions.add("both", BOTH);
	selectModeOptions = new Options();
	selectModeOptions.add("none", NONE);
	selectModeOptions.add("exclusive", EXCLUSIVE);
	selectModeOptions.add("multiple", MULTIPLE);

	colHeadersOptions = headerStyleOptions;

}
}
