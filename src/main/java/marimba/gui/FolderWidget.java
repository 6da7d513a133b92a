package marimba.gui;

import java.awt.Color;
import java.awt.Event;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Rectangle;

import marimba.persist.Options;
import marimba.persist.PropertyList;

/**
 * FolderWidget is a composite widget which implements a <i>stack</i>
 * of pages.
 *
 * <p>
 * Only the <code>current</code> page (also known as the
 * <i>current index</i>) is shown at any given time.  Note the various
 * operations such as "<code>firstPage</code>", "<code>nextPage</code>"
 * etc. which allow different pages to be brought to the front.
 * All other pages are hidden.
 *
 * <p>
 * When <code>tabMode</code> is set to "top", the FolderWidget provides
 * tabs for the user to navigate through the titled pages.
 *
 * <ul>
 * <b>Various modes are available:</b>
 *
 * <dl><code>autoFocus</code>
 *<dd>	<ul><li>"none" No auto-focus
 *      <li>"anywhere" focus on the first focusable widget
 *      <li>"folder" focus on the first widget of the current page
 *	</ul>
 *</dl><code>tabMode</code>
 *<dd>	<ul><li>"none" No tabs
 *      <li>"top" tabs are located at the top of the FolderWidget
 *	</ul>
 *</dl><code>extendMode</code>
 *<dd>	<ul><li>"none" All tabs are placed in one row.
 *      <li>"layers" Extra layers are added to allow all tabs to be 
 *      visible.
 *      <li>"scrolling" If the tabs are too long to fit, scroll arrows
 *	are shown to move through the tabs.
 *	</ul>
 *</dl>
 *</ul>
 *
 * @see	marimba.gui.Widget
 */
public class FolderWidget extends ContainerWidget implements marimba.util.TimerClient{
    public static final Font defaultTabFont = new Font("Dialog", Font.PLAIN, 10);
    public static final Font defaultSelectFont = new Font("Dialog", Font.PLAIN, 10);
    static final int TAB_ARROW_SPACE = 6;

    public Font tabFont = defaultTabFont;       // Font used for tabs.
    public Font selectFont = defaultSelectFont; // Font used for selected tab.

    // The following properties determine layout and behavior of folder:
    public int focusMode = INSIDE;
    protected static Options focusOptions = new Options();
    public int tabMode = TOP;
    protected static Options tabOptions;
    public int extendMode = NONE;
    protected static Options extendOptions;

    public int current = -1;
    protected int scrollSpeed = 5;

    protected Rectangle tabBounds[] = new Rectangle[0];
    protected Rectangle arrowBounds[];
    protected int layerEnd[];
    protected int layerOrder[];
    protected int layerSpace[];
    protected int scrollPos;
    protected int pressed;
    protected boolean down;
    protected int breakLine = RIGHT;

    //  ------------------------------------------------------------

    // Constructors:

    static {
	focusOptions.add("none", NONE);
	focusOptions.add("anywhere", ANYWHERE);
	focusOptions.add("folder", INSIDE);

	tabOptions = new Options();
	tabOptions.add("none", NONE);
	tabOptions.add("top", TOP);

	extendOptions = new Options();
	extendOptions.add("none", NONE);
	extendOptions.add("layers", LAYERS);
	extendOptions.add("scrolling", SCROLLING);
    }

    /**
     * Construct a new FolderWidget() with one page.
     *
     */
    public FolderWidget () {
	newPage();
	currentPage().setText("page");
    }

    /**
     * Construct a FolderWidget() with numbered pages.
     *
     */
    public FolderWidget (int pages) {
	// A count of 0 leaves the folder empty with current at -1.
	for (int i = 0; i < pages; i++) {
	    newPage();
	    currentPage().setText("page " + (i+1));
	}
    }

    /**
     * Construct a FolderWidget() with labeled pages.
     *
     */
    public FolderWidget (int pages, String labels[]) {
	// labels must hold at least pages entries.
	for (int i = 0; i < pages; i++) {
	    newPage();
	    currentPage().setText(labels[i]);
	}
    }

    //  ------------------------------------------------------------

    /**
     * Get the current properties for this widget.
     *
     * @param l the PropertyList receiving the properties.
     * @see marimba.persist.PropertyList
     */
    public void getProperties (PropertyList l) {
	super.getProperties(l);
	l.setBoolean("disabled", disabled, false);
	l.setOption("autoFocus", focusOptions, focusMode, INSIDE);
	l.setOption("tabmode", tabOptions, tabMode, TOP);
	l.setOption("extendmode", extendOptions, extendMode, NONE);
	l.setInteger("scrollSpeed", scrollSpeed, 10);

	l.setFont("tabfont", tabFont, defaultTabFont);
	l.setFont("selectfont", selectFont, defaultSelectFont);
    }

    /**
     * Setup up the properties for this widget.
     *
     * @param l the PropertyList from which the properties are taken.
     * @see marimba.persist.PropertyList
     */
    public void setProperties (PropertyList l) {
	super.setProperties(l);
	disabled = l.getBoolean("disabled", false);
	setFocusMode(l.getOption("autoFocus", focusOptions, INSIDE));
	setTabMode(l.getOption("tabmode", tabOptions, TOP));
	setExtendMode(l.getOption("extendmode", extendOptions, NONE));
	scrollSpeed = l.getInteger("scrollSpeed", 10);
	tabFont = l.getFont("tabfont", defaultTabFont);
	selectFont = l.getFont("selectfont", defaultSelectFont);

	// Hide all pages.
	for (int i = nwidgets; i-- > 0; ) {
	    // All pages are hidden so that only the page chosen below ends up visible.
	    widgets[i].hide();
	}
	// Resetting current to -1 makes the following gotoPage see a change, so it shows the first
	// titled page. gotoPage does nothing when the target is already current.
	current = -1;
	scrollPos = 0;
	firstTitledPage();
    }

    /**
     * Get the tab font.
     * @see #setTabFont(Font font)
     */
    public Font getTabFont () {
	return tabFont;
    }

    /**
     * Set the tab font.
     * @param font the new tab font.
     * @see #getTabFont()
     */
    public void setTabFont (Font font) {
	// A null font is ignored. Tab sizes depend on the fonts, so the layout is recomputed.
	if (font != null && !font.equals(this.tabFont)) {
	    this.tabFont = font;
	    layout();
	    repaint();
	}
    }

    /**
     * Get the select font.
     * @see #setSelectFont(Font font)
     */
    public Font getSelectFont () {
	return selectFont;
    }

    /**
     * Set the select font.
     * @param font the new select font.
     * @see #getSelectFont()
     */
    public void setSelectFont (Font font) {
	if (font != null && !font.equals(this.selectFont)) {
	    this.selectFont = font;
	    layout();
	    repaint();
	}
    }

    //  ------------------------------------------------------------

    /**
     * Get the current page.
     */
    public Widget getContent () {
	return currentPage();
    }

    /**
     * Get the number of pages.
     */
    public int getPageCount () {
	return nwidgets;
    }

    /**
     * Get a page.
     * @param index the page index.
     */
    public PageWidget getPage (int index) {
	return (PageWidget) widgets[index];
    }

    /**
     * Get the page with given name.
     * @param tab the page name.
     */
    public PageWidget getPage (String tab) {
	return (PageWidget) getWidget(tab);
    }

    //  ------------------------------------------------------------

    /**
     * Query the autofocus options.
     */
    public static Options getFocusOptions () {
	return focusOptions;
    }

    /**
     * Get the current event focus mode.
     * @see #setFocusMode(int mode)
     */
    public int getFocusMode () {
	return focusMode;
    }

    /**
     * Set the event focus mode.
     * @see #getFocusMode()
     */
    public void setFocusMode (int mode) {
	if (focusMode != mode) {
	    focusMode = mode;
	}
    }

    /**
     * Query the tab options.
     */
    public static Options getTabOptions () {
	return tabOptions;
    }

    /**
     * Get the current tab mode.
     * @see #setTabMode(int tabMode)
     */
    public int getTabMode () {
	return tabMode;
    }

    /**
     * Set the tab mode.
     * @see #getTabMode()
     */
    public void setTabMode (int mode) {
	if (tabMode != mode) {
	    tabMode = mode;
	    invalidate();
	    repaint();
	}
    }

    /**
     * Query the extend options.
     */
    public static Options getExtendOptions () {
	return extendOptions;
    }

    /**
     * Get the current extend mode.
     * @see #setExtendMode(int extendMode)
     */
    public int getExtendMode () {
	return extendMode;
    }

    /**
     * Set the extend mode.
     * @see #getExtendMode()
     */
    public void setExtendMode (int mode) {
	if (extendMode != mode) {
	    extendMode = mode;
	    invalidate();
	    repaint();
	}
    }

    //  ------------------------------------------------------------
    //  Query about current page:
    //  ------------------------------------------------------------

    /**
     * Get the current page number,
     */
    public int getIntegerValue () {
	return current;
    }

    /**
     * Get the current page index.
     */
    public int currentPageNumber () {
	return current;
    }

    /**
     * Get the current page name.
     */
    public String getStringValue () {
	if (current < 0) {
	    return null;
	}
	return widgets[current].getName();
    }

    /**
     * Get the current page number as a Number.
     */
    public Object getValue () {
	return new Integer(getIntegerValue());
    }

    /**
     * Go to a specified page by title or number.
     *
     */
    public void setValue (Object value) {
	if (value instanceof String) {
	    gotoPage((String) value);
	} else if (value instanceof Number) {
	    gotoPage(((Number) value).intValue());
	} else if (value instanceof Widget) {
	    gotoPage((Widget) value);
	}
    }

    /**
     * Get the current page.
     */
    public PageWidget currentPage () {
	return (current >= 0) ? getPage(current) : null;
    }

    //  ------------------------------------------------------------

    // Specify some layout parameters.
    // Update layout coordinates.
    protected synchronized void calculateLayers () {
	if (extendMode != LAYERS) {
	    layerEnd = null;
	    layerOrder = null;
	    layerSpace = null;
	    return;	// Single layer.
	}

	int nTabs = getPageCount();
	int ends[] = new int[0];
	int spaces[] = new int[0];
	int tabWidth;
	int totTabWidth = 0;
	int layerTabs = 0;

	for (int i = 0; i < nTabs; i++) {
	    tabWidth = getTabWidth(i);
	    totTabWidth += tabWidth;

	    // End this layer at i-th tab.
	    if (totTabWidth > width - 4 && i > 0) {
		int newEnds[] = new int[ends.length + 1];
		System.arraycopy(ends, 0, newEnds, 0, ends.length);
		newEnds[ends.length] = i - 1;
		ends = newEnds;

		int newSpaces[] = new int[spaces.length+1];
		System.arraycopy(spaces, 0, newSpaces, 0, spaces.length);
		// Spare width of the finished layer (tabs 0..i-1), shared among its tabs that have a
		// width. For example, width 200, tabs before i totalling 150, three of them titled: (200 -
		// 2 - 150) / 3 = 16 extra pixels per tab. Math.max avoids a division by zero on a layer of
		// untitled pages only.
		newSpaces[spaces.length]= (width - 2 - totTabWidth + tabWidth)/Math.max(1,layerTabs);
		spaces = newSpaces;

		// The tab that overflowed opens the new layer. Its width is counted again here, and it is
		// added to layerTabs just below.
		totTabWidth = tabWidth;
		layerTabs = 0;
	    }

	    if (tabWidth > 0) {
		layerTabs++;
	    }
	}

	// Copy ends of all layers:
	layerEnd = new int[ends.length + 1];
	System.arraycopy(ends, 0, layerEnd, 0, ends.length);
	layerEnd[ends.length] = nTabs - 1;

	layerSpace = new int[spaces.length+1];
	System.arraycopy(spaces, 0, layerSpace, 0, spaces.length);
	layerSpace[spaces.length] = (width - 2 - totTabWidth)/Math.max(1,layerTabs);

	// Calculate layer order. Normally 0,1,...:
	if (layerOrder == null || layerOrder.length != layerEnd.length) {
	    layerOrder = new int[layerEnd.length];
	    for (int i = 0; i < layerEnd.length; i++) {
		layerOrder[i] = i;
	    }
	}
	if (current >= 0) {
	    int i, start;
	    for (i = 0, start = 0; i < layerEnd.length; i++) {
		if (current >= start && current <= layerEnd[i]) {
		    break;
		}
		start = layerEnd[i] + 1;
	    }

	    // Bring current layer to top;
	    if (i < layerEnd.length) {
		// Move the layer holding the current page to position 0 and keep the others in their
		// relative order. For example, [0, 1, 2] with current on layer 2 becomes [2, 0, 1].
		int newOrder[] = new int[layerOrder.length];
		newOrder[0] = i;
		for (int j = 0, j2 = 1; j < layerOrder.length; j++) {
		    if (layerOrder[j] != i) {
			newOrder[j2++] = layerOrder[j];
		    }
		}
		layerOrder = newOrder;
	    }
	}
    }

    protected synchronized void calculateTabBounds () {
	tabBounds = new Rectangle[getPageCount()];

	switch (tabMode) {

	// Tabs at the top:
	case TOP: 
	    int height = getTabHeight();
	    int x;
	    int y = getTabSpace() - height;
	    int lastHeight = 0;
	    int layers = getLayerCount();

	    // Precalculate tabBounds
	    for (int i = layers - 1; i >= 0; i--, y += lastHeight - 3) {
		int firstTab = 0;
		int lastTab = 0;

		// Layer starts & ends.
		if (layers > 1) {
		    int orig = layerOrder[i];
		    if (orig ==0 ) {
			lastTab = layerEnd[0] + 1;
		    } else {
			firstTab = layerEnd[orig - 1] + 1;
			lastTab = layerEnd[orig] - firstTab + 1;
		    }
		} else {
		    lastTab = getPageCount();
		}

		// Only row 0, which holds the selected tab, is sized for selectFont.
		lastHeight = getTabHeight(i);
		x = 2;
		for (int tab = firstTab; tab < firstTab + lastTab; tab++) {
		    // Non-label do not have tabs. 
		    if (getKey(getPage(tab).title) == null) {
			tabBounds[tab] = null;	
		    } else {
			// Tab bounds.
			int tabWidth = getTabWidth(tab);
			// Try to reshape the last tab on the layer so it will be longer.
			// But one pixel space should be reserved for "bright" color.
			if (layers > 1) {
			    if (tab < firstTab + lastTab -1) {
				tabWidth += layerSpace[layerOrder[i]];
			    } else {
				tabWidth = width - 2 - x;
			    }
			}
			tabBounds[tab] = new Rectangle(x, y, tabWidth, lastHeight);
			x += tabWidth;
		    } 
		}	// end for
	    }	// end for
	}
    }

    public void layout () {
	calculateLayers();
	calculateTabBounds();

	if (current >= 0) {
	    Widget pageWidget = widgets[current];
	    Rectangle bounds = null;
	    int y = getTabSpace();

	    switch (tabMode) {
	    default:
	    case NONE:
		// The page fills everything below the tab strip. getTabSpace is 0 when no tabs are shown,
		// so modes 9 and 13 produce the same bounds here.
		bounds = new Rectangle(0, y, width, height - y);
		break;

	    case TOP:
		bounds = new Rectangle(0, y, width, height - y);
		break;
	    }
	    pageWidget.reshape(bounds.x, bounds.y, bounds.width, bounds.height);
	    pageWidget.validate();
	}
    }

    //  ------------------------------------------------------------

    /**
     * Add a new page after the current page.
     */
    public void newPage () {
	PageWidget page = new PageWidget();
	page.fillMode = NONE;
	page.lineMode = NONE;
	if (tabMode != NONE) {
	    page.setText("page");
	}
	addPage(page);
    }

    /**
     * Add a page after the current page.
     */
    public void addPage (PageWidget page) {
	// Insert right after the current page. In an empty folder current is -1, so the page goes to
	// index 0, and nextPage then shows it.
	add(current + 1, page);
	nextPage();	// This shows new page and hides previous one.
    }

    /**
     * Remove the current page.
     */
    public void deletePage () {
	if (nwidgets > 0) {
	    // Requires current >= 0 whenever pages exist. The page is hidden by moving away from it
	    // before it is removed.
	    Widget page = widgets[current];
	    previousPage();	// Goto previous page and hide current one.
	    remove(page);	// Remove hidden page.
	    // Removing the page can leave current one past the end, so it is clamped back.
	    if (current >= nwidgets) {
		current = nwidgets - 1;
	    }
	    // The first page has no previous one and stayed current: the page now first is shown.
	    else if (page.isVisible()) {
		current = -1;
		gotoPage(0);
	    }
	}
	// The folder always keeps at least one page.
	if (nwidgets == 0) {	// This cannot be empty!
	    newPage();
	    current = 0;
	}
    }

    /**
     * Go to specified page.
     *
     */
    public void gotoPage (String title) {
	gotoPage(title, true);
    }

    /**
     * Go to specified page.
     *
     */
    void gotoPage (String title, boolean userEvent) {
	Widget dst = findWidget(title);
	if (dst != null) {
	    gotoPage(dst, userEvent);
	} else {
	    System.err.println("gotoPage: no page called '" + title + "'");
	}
    }

    /**
     * Go to specified page.
     *
     */
    public void gotoPage (Widget dst) {
	gotoPage(dst, true);
    }

    /**
     * Go to specified page.
     *
     */
    void gotoPage (Widget dst, boolean userEvent) {
	if (dst != null) {
	    // Linear search of destination:
	    for (int i = 0; i < nwidgets; i++) {
		if (widgets[i] == dst) {
		    gotoPage(i, userEvent);
		    return;
		}
	    }
	}
    }

    /**
     * Go to page with given number.
     *
     */
    public void gotoPage (int n) {
	gotoPage(n, true);
    }

    /**
     * Go to page with given number.
     *
     */
    void gotoPage (int n, boolean userEvent) {

	// Check n in range:
	if (n < 0) {
	    n = 0;
	} else if (n >= nwidgets) {
	    n = nwidgets - 1;
	}

	// If not already current page, do stuff:
	if (n != current) {
	    // Hide the old page before showing the new one, so only one page is visible at a time.
	    if (current >= 0) {
		widgets[current].hide();
	    }
	    current = n;
	    widgets[current].show();
	    // A page brought up while the player runs is started, so its handlers see it come up.
	    PlayerPanel p = getPlayerPanel();
	    if ((p != null) && p.started) {
		widgets[current].start();
	    }
	    // Only calls made through the public methods move the focus. Event handlers pass false and
	    // manage focus themselves.
	    if (userEvent) {
		focusFolder();
	    }
	    repaint();
	    // Scroll tabs if necessary.
	    scrollTo(current);
	}
    }

    /**
     * Go to the next page.
     *
     */
    public void nextPage () {
	nextPage(true);
    }

    /**
     * Go to the next page.
     *
     */
    void nextPage (boolean userEvent) {
	// Stays on the last page and does not wrap, unlike the "next" name in findWidget.
	gotoPage(((current + 1) >= nwidgets) ? current : current + 1, userEvent);
    }

    /**
     * Go to the previous page.
     *
     */
    public void previousPage () {
	previousPage(true);
    }

    /**
     * Go to the previous page.
     *
     */
    void previousPage (boolean userEvent) {
	gotoPage((current == 0) ? 0 : current - 1, userEvent);
    }

    /**
     * Go to the first page.
     *
     */
    public void firstPage () {
	firstPage(true);
    }

    /**
     * Go to the first page.
     *
     */
    void firstPage (boolean userEvent) {
	gotoPage(0, userEvent);
    }

    /**
     * Go to the last page.
     *
     */
    public void lastPage () {
	lastPage(true);
    }

    /**
     * Go to the last page.
     *
     */
    void lastPage (boolean userEvent) {
	gotoPage(nwidgets - 1, userEvent);
    }

    /**
     * Go to the next page with a label that is not <code>null</code>.
     *
     */
    public void nextTitledPage () {
	nextTitledPage(true);
    }

    /**
     * Go to the next page with a label that is not <code>null</code>.
     *
     */
    void nextTitledPage (boolean userEvent) {
	// hasTitels guarantees that a titled page exists, so the loops below end. If the forward
	// search stops on an untitled last page, the search continues backwards.
	if (hasTitels()) {
	    nextPage(userEvent);
	    int numberOfPages = getPageCount();
	    while (current < numberOfPages - 1 && currentPage().title == null) {
		nextPage(userEvent);
	    }
	    if (currentPage().title == null) {
		previousTitledPage(userEvent);
	    }
	}
    }

    /**
     * Go to the previous page with a label that is not <code>null</code>.
     *
     */
    public void previousTitledPage () {
	previousTitledPage(true);
    }

    /**
     * Go to the previous page with a label that is not <code>null</code>.
     *
     */
    void previousTitledPage (boolean userEvent) {
	if (hasTitels()) {
	    previousPage(userEvent);
	    while (current > 0 && currentPage().title == null) {
		previousPage(userEvent);
	    }
	    if (currentPage().title == null) {
		nextTitledPage(userEvent);
	    }
	}
    }

    /**
     * Go to the first page with a label that is not <code>null</code>.
     *
     */
    public void firstTitledPage () {
	firstTitledPage(true);
    }

    /**
     * Go to the first page with a label that is not <code>null</code>.
     *
     */
    void firstTitledPage (boolean userEvent) {
	if (hasTitels()) {
	    firstPage(userEvent);
	    // This loop relies on hasTitels to find a titled page before running past the end.
	    while (currentPage().title == null) {
		nextPage(userEvent);
	    }
	} else {
	    gotoPage(0);
	}
    }

    /**
     * Go to the last page with a label that is not <code>null</code>.
     *
     */
    public void lastTitledPage () {
	lastTitledPage(true);
    }

    /**
     * Go to the last page with a label that is not <code>null</code>.
     *
     */
    void lastTitledPage (boolean userEvent) {
	if (hasTitels()) {
	    lastPage(userEvent);
	    while (currentPage().title == null) {
		previousPage(userEvent);
	    }
	} else {
	    gotoPage(getPageCount() - 1);
	}
    }

    //  ------------------------------------------------------------

    // EVENT INTEREST:

    // Handle focus:
    void focusFolder () {
	switch (focusMode) {

	// "anywhere": focus on the first focusable widget.
	case ANYWHERE: 
	    firstFocus();
	    break;

	    // "folder": focus on the first widget of the current page.
	case INSIDE: 
	    currentPage().firstInFocus();
	    break;

	default:
	    break;
	}
	// If neither mode placed the focus anywhere, the folder takes it itself.
	if (currentFocus() == null) {
	    requestFocus();
	}
    }

    // Override findFocus. When moving backwards,
    // need first focus on component in current
    // page and then on Folder...
    void findFocus (boolean backward) {
	// When moving backwards, the current page is offered the focus before the folder.
	if (backward) {
	    if (currentPage().findFocus(null, false, true)) {
		return;
	    }
	}
	super.findFocus(backward);
    }

    // Process widget in the Folder. If the current page is requested and we are focusable,
    // force our own focus to get triggered.
    boolean findFocus (Widget w, boolean next, boolean test) {
	// With test set the call only asks and changes nothing. Otherwise, reaching the current page
	// gives the focus to the folder itself.
	if (!test && (w == currentPage()) && focusInterest()) {
	    requestFocus();
	    return true;
	}
	return super.findFocus(w, next, test);
    }

    /**
     * Find a widget by name in this folder.
     */
    public Widget findWidget (String name) {
	Widget w = super.findWidget(name);
	// The keywords apply only when no child has that name. "next" and "previous" wrap around the
	// ends, unlike nextPage and previousPage.
	if (w == null) {
	    if (name.equals("next")) {
		if (nwidgets <= 0) {
		    return null;
		}
		return widgets[(current + 1) >= nwidgets ? 0 : current + 1];
	    }
	    else if (name.equals("previous")) {
		if (nwidgets <= 0) {
		    return null;
		}
		return widgets[(current == 0) ? nwidgets - 1 : current - 1];
	    }
	    else if (name.equals("first")) {
		if (nwidgets <= 0) {
		    return null;
		}
		return widgets[0];
	    }
	    else if (name.equals("last")) {
		if (nwidgets <= 0) {
		    return null;
		}
		return widgets[nwidgets - 1];
	    }
	    else if (name.equals("current")) {
		if (current < 0) {
		    return null;
		}
		return widgets[current];
	    }
	}
	return w;
    }

    public int getLayerCount () {
	return (layerEnd == null) ? 1 : layerEnd.length;
    }

    public Rectangle getTabBounds (int index) {
	// Null when the index is out of range or the page is untitled.
	return (index >= 0 && index < tabBounds.length) ? tabBounds[index] : null;
    }

    //  ------------------------------------------------------------

    public void scrollToLeft () {
	int tab;
	if (extendMode != SCROLLING) {
	    return;
	}

	int nTabs = getPageCount();
	// The tab under the left edge of the visible strip is in unscrolled coordinates, just above
	// the page top. If none is found, tab is -1, which scrollTo maps to the first titled page.
	int x = scrollPos;
	int y = getTabSpace() - 2;

	for (tab = nTabs - 1; tab >= 0; tab--) {
	    Rectangle bounds = getTabBounds(tab);
	    if (bounds != null && bounds.inside(x, y)) {
		break;
	    }
	}
	scrollTo(tab);
    }

    public void scrollToRight () {
	int tab = 0;
	if (extendMode != SCROLLING) {
	    return;
	}

	int nTabs = getPageCount();
	// Probe just left of the arrow area. If no tab is hit, tab equals nTabs, which scrollTo maps
	// to the last titled page.
	int x = scrollPos + arrowBounds[0].x - 6 + 1;
	int y = getTabSpace() - 2;

	for (tab = 0; tab < nTabs; tab++) {
	    Rectangle bounds = getTabBounds(tab);
	    if (bounds != null && bounds.inside(x, y)) {
		break;
	    }
	}
	scrollTo(tab);
    }

    //  Scroll so that tab n is fully visible.
    public synchronized void scrollTo (int n) {

	if (extendMode != SCROLLING) {
	    return;
	}
    
	int nTabs = getPageCount();

	// An index below or above the range maps to the first or last titled page. These loops end
	// only if some page has a title.
	if (n < 0) {
	    for (n = 0; getPage(n).title == null; n++);
	}
	if (n > nTabs - 1) {
	    for (n = nTabs - 1; getPage(n).title == null; n--);
	}

	Rectangle bounds = getTabBounds(n);
    
	if (bounds != null) {
	    if (arrowBounds == null) {
		return;
	    }

	    int arrposx = arrowBounds[0].x;
	    int arrwidth2 = TAB_ARROW_SPACE;
	    int arrposx1  = arrposx - 2- arrwidth2+1;
	    int savePos = scrollPos;
	    int min = bounds.x - scrollPos;
	    int max = min + bounds.width;	// Out of displaying area if width is too big.
	    if (max > arrposx1) {
		// Shift so the tab's right edge clears the arrows. For example, arrows at x 180 and a tab
		// at 150 with width 40 give 190 > 173, so scrollPos grows by 150 + 40 - 180 + 6 - 1 = 15.
		scrollPos += min + bounds.width - arrowBounds[0].x + arrwidth2 - 1;
		// Tabs are now hidden on the left, so paint draws the dashed break line at the left edge.
		// Value 12 below marks the right edge instead.
		breakLine = LEFT;
	    } else if (min < 0) {
		// Bring the tab's left edge back to x 2.
		scrollPos += min - 2;
		breakLine = RIGHT;
	    }
	    if (scrollPos != savePos) {
		repaint();
	    }
	}
    }

    public int getScrollSpeed() { 
	return scrollSpeed; 
    }

    public void setScrollSpeed(int speed) { 
	this.scrollSpeed = speed; 
    }

    public int getTabSpace () {
	int space = 0;

	switch (tabMode) {
	case TOP: 
	    int tabHeight = getFontMetrics(tabFont).getHeight() + 8;
	    int selectHeight = getFontMetrics(selectFont).getHeight() + 8;
	    space = Math.max(selectHeight, tabHeight);
	    if (extendMode == LAYERS) {
		// Each extra layer adds one row height, minus the 3 pixels by which rows overlap.
		space += (getLayerCount() - 1) * (tabHeight  - 3);
	    }
	    // Round up to a multiple of 5. For example, a 13-pixel font gives 21, which rounds to 25.
	    space = (space + 4) / 5 * 5;
	    break;

	default:
	    break;
	}
	return space;
    }

    protected int getTabHeight () {
	return getTabHeight(0) + (getLayerCount() - 1) * (getTabHeight(1) - 3);
    }

    protected int getTabHeight (int index) {
	int n = getLayerCount();
	// Rows 1 and up are always sized for tabFont, because the selected tab is always on row 0.
	if (index > n) {
	    return 0;
	}
	int height = 0;
	switch (tabMode) {
	case TOP: 
	    height = getFontMetrics(tabFont).getHeight() + 8;
	    if ((n > 1 && index == 0) || n == 1) {
		height = Math.max(height, getFontMetrics(selectFont).getHeight() + 8);
	    }
	    break;
	}
	return height;
    }

    protected int getTabWidth (int tab) {
	String label = getKey(getPage(tab).title, false);
	int width = 0;

	if (label != null) {
	    FontMetrics tabMetrics = getFontMetrics(tabFont);
	    FontMetrics selectMetrics = getFontMetrics(selectFont);
	    int labelWidth;

	    if (tab == current) {
		labelWidth = selectMetrics.stringWidth(label);
	    } else {
		labelWidth = tabMetrics.stringWidth(label);
	    }
	    // 14 pixels of padding around the label. For example, a 40-pixel label gives a 54-pixel
	    // tab. Untitled pages have width 0, and the current page is measured with selectFont.
	    width += labelWidth + 14;
	}
	return width;
    }

    protected boolean hasTitels () {
	for (int tab = 0; tab < nwidgets; tab++) {
	    if (getPage(tab).title != null) {
		return true;
	    }
	}
	return false;
    }

    protected int nullTitlesRightOf (int tab) {
	int nullTitles = 0;
	// Counts the run of untitled pages directly after tab, stopping at the first titled page or
	// the end.
	for (int i = 1; tab + i < nwidgets && getPage(tab + i).title == null; i++) {
	    nullTitles++;
	}
	return nullTitles;
    }

    protected int nullTitlesLeftOf (int tab) {
	int nullTitles = 0;
	for (int i = 1; tab - i >= 0 && getPage(tab -i).title == null; i++) {
	    nullTitles++;    
	}
	return nullTitles;
    }

    //  ------------------------------------------------------------

    // GRAPHICS:

    public void paint (Graphics g2, int x, int y, int w, int h) {
	// The copy keeps clips and colours from reaching the caller's Graphics, and it is disposed in
	// the finally block.
	Graphics g = g2.create();
	try {
	    synchronized (this) {

	    switch (tabMode) {

	    // Tabs at the top:
	    case TOP: 
		int tabHeight = getTabHeight();
		int tabSpace = getTabSpace();
		int tabY = tabSpace - tabHeight;
		int layers = getLayerCount();
		int tabX;
		Color bright = Bevel.getBrighter(background, true);
		Color select = Bevel.getBright(background, true);
		Color overlap = Bevel.getDarker(background, true);
		Bevel.getDark(background, true);
		int arrposx1, arrposx2, layerheight, layerheight2;
		Graphics clipG = null;

		g.setColor(Color.black);
		g.drawLine(0, height-1, width, height-1);
		g.drawLine(width-1, tabSpace + 1, width - 1, height);
		g.setColor(overlap);
		g.drawLine(1, height - 2, width - 2, height - 2);
		g.drawLine(width - 2, tabSpace + 1, width - 2, height - 2);
		g.setColor(bright);
		g.drawLine(0, tabSpace + 1, 0, height - 2);
		g.setColor(select);
		g.drawLine(1, tabSpace + 1, 1, height - 3);

		// The tab strip is repainted only when the damaged area reaches into it.
		if (y < tabSpace + 2) {
		    /* Scroll arrows: */
		    if (extendMode == SCROLLING) {
			arrowBounds = new Rectangle[2];
			// For example, a 21-pixel tab row gives 19, less a third (6), so the arrows are 13
			// wide and 15 high, placed at the right edge.
			layerheight = tabHeight - 2; // Adjust arrows to fit in the tabs.
			layerheight2 = layerheight / 3;
			layerheight -= layerheight2;
			int arrwidth = layerheight;
			int arrheight = layerheight + 2;
			int arrposy = tabSpace - arrheight + 1;
			arrposx1 = width - 2 * arrwidth;
			arrposx2 = width - arrwidth;

			int nTabs = this.getPageCount();
			int i = nTabs - 1;
			while (i >= 0 && this.getPage(i).title == null) {
			    i--;
			}
			Rectangle r = getTabBounds(i);
			// Arrows are shown only when the last titled tab, if any, runs past the right edge.
			if ((r != null) && (r.x + r.width > width)) {
			    Color arrowc = (scrollPos == 0) ? overlap : this.foreground;

			    // Left arrow.
			    Bevel.drawArrowButton(g, arrposx1, arrposy, arrwidth, arrheight, 
						  (pressed != LEFT || !down), LEFT, arrowc, 2);
			    arrowBounds[0] = new Rectangle(arrposx1, arrposy, arrwidth, arrheight);
			    // Right arrow.
			    arrowc = (scrollPos == getMaxScrollPos()) ? overlap : this.foreground;
			    Bevel.drawArrowButton(g, arrposx2, arrposy, arrwidth, arrheight, 
						  (pressed != RIGHT || !down), RIGHT, arrowc, 2);
			    arrowBounds[1] = new Rectangle(arrposx2, arrposy, arrwidth, arrheight);

			    // Draw the page's top border under the arrows.
			    g.setColor(bright);
			    g.drawLine(arrposx1 - 6 - 1, tabSpace + 1, 
				       width - 2, tabSpace + 1);
			    g.setColor(select);
			    g.drawLine(arrposx1 - 6 - 1, tabSpace + 2, 
				       width - 3, tabSpace + 2);

			    int breakLine = this.breakLine; // Local copy; only the copy is changed below.
			    int clx1=0, clx2=0;

			    if (breakLine == LEFT) {
				int lineLeft = 0, tab;
				clx1=1;
			    	clx2=0;
				// Find the left edge of the first visible tab:
				for (tab = 0; tab < getPageCount(); tab++) {
				    r = getTabBounds(tab);
				    if (r!=null) {
					if (r.x + r.width > scrollPos) {
					    lineLeft = r.x;
					    break;
					}
				    }
				}
				// No break line if that tab starts at the left edge:
				if (lineLeft == scrollPos + 2) {
				    // 9 means no break line is drawn.
				    breakLine = NONE;
				}
			    }
			    if (breakLine == RIGHT) {
				int rightLineRight = scrollPos + arrposx1 - 6 - 1, tab;
				int lineRight = 0;
				clx1=arrposx1 - 6 - 1;
				clx2=arrposx1 - 6;

				// Find the right edge of the last visible tab:
				for (tab = getPageCount() - 1; tab >= 0; tab--) {
				    r = getTabBounds(tab);
				    if (r != null && r.x < rightLineRight) {
					lineRight = r.x + r.width;
					break;
				    }
				}
				// No break line if that tab ends at the right edge:
				if (lineRight == rightLineRight + 2) {
				    breakLine = NONE;
				}
			    }
			    if (breakLine != NONE) {
				g.setColor(overlap);
				try {
				    clipG = g.create();
				    // The clip keeps the dashes inside the tab strip, clear of the page border.
				    clipG.clipRect(0, 0, width, tabSpace+1);
				    for (int dy = tabY + 4; dy < tabSpace; dy += 11) { // Dashed break line, repeated every 11 pixels.
					clipG.drawLine (clx1, dy, clx1, dy+3);
					clipG.drawLine (clx2, dy+3, clx2, dy+6);
					clipG.drawLine (clx1, dy+6, clx1, dy+9);
				    }
				} finally {
				    if (clipG != null) {
					clipG.dispose();
					clipG = null;
				    }
				}

				if (breakLine == LEFT) {
				    g.setColor(bright);
				    g.drawLine(0, tabSpace + 1, 2, tabSpace + 1);
				    g.setColor(select);
				    g.drawLine(1, tabSpace + 2, 1, tabSpace + 2);
				    // Later tab painting is clipped short of the arrow area.
				    g.clipRect(2, 0, (arrposx1-6-1), height);
				} else {
				    g.clipRect(0, 0, (arrposx1-6-1), height);
				}
			    } else {
				g.clipRect(0, 0, (arrposx1-6+1), height);
			    }
			} else {
			    // Place the scroll buttons outside the visible area.
			    arrowBounds[0] = new Rectangle(width, arrposy, arrwidth, arrheight);
			    arrowBounds[1] = new Rectangle(width + arrwidth, arrposy, arrwidth, arrheight);
			    scrollPos = 0;
			}
		    } else {
			arrowBounds = null;
			scrollPos = 0;
		    }
		    /* end of scroll arrows */

		    for (int layer = layers - 1; layer >= 0; layer--) {
			int firstTab = 0;
			int lastTab = 0;

			// Layer starts & ends.
			if (layers > 1) {
			    int orig = layerOrder[layer];
			    if (orig == 0) {
				lastTab = layerEnd[0] + 1;
			    } else {
				firstTab = layerEnd[orig - 1] + 1;
				lastTab = layerEnd[orig] - firstTab + 1;
			    }
			} else {
			    lastTab = getPageCount();
			}

    			// nullCount counts the untitled pages skipped since the last drawn tab, so the
    			// test for the tab right of current can step over them.
    			int nullCount = 0;
			Rectangle r = new Rectangle(2, 0, 0, 0);

			// Paint each tab on this layer:
			for (int tab = firstTab; tab < firstTab + lastTab; tab++) {
			    String label = getKey(this.getPage(tab).title);
			    if (label == null) {
				nullCount++;
				continue;
			    }
			    r = getTabBounds(tab);

			    int state = NONE;
			    tabX = r.x - scrollPos;

			    if (tab == current) {
				state = 39;
				// The page's top border is drawn up to the selected tab and resumes after it,
				// leaving a gap so the selected tab joins the page.
				if (tab > firstTab) {
				    g.setColor(bright);
				    g.drawLine(0, tabSpace + 1, tabX - 2, tabSpace + 1);
				    g.setColor(select);
				    g.drawLine(1, tabSpace + 2, tabX - 3, tabSpace + 2);
				}
			    } else if ((current < firstTab + lastTab) && tab + nullTitlesRightOf(tab) + 1 == current) {
				state = RIGHT;
			    } else if ((current >= firstTab) && tab - nullCount - 1 == current) {
				state = LEFT;
				g.setColor(bright);
				g.drawLine(tabX, tabSpace + 1, width - 2, tabSpace + 1);
				g.setColor(select);
				g.drawLine(tabX, tabSpace + 2, width - 3, tabSpace + 2);
			    } 
			    paintTab(g, label, tabX, r.y, r.width, r.height, state, (tab == firstTab));
			    nullCount = 0;	
			}

			// When there is no current page or it is untitled no tab is selected, and the top border
			// runs the full width.
			if ((current < 0) || (getPage(current).title == null)) {
			    g.setColor(bright);
			    g.drawLine(1, tabSpace + 1, width - 2, tabSpace + 1);
			    g.setColor(select);
			    g.drawLine(2, tabSpace + 2, width - 3, tabSpace + 2);
			} else if (current == (firstTab + lastTab - 1) - nullTitlesRightOf(current)) {		
			    int x1 = r.x + r.width - scrollPos;
			    g.setColor(bright);
			    g.drawLine(x1, tabSpace + 1, width - 2, tabSpace + 1);
			    g.setColor(select);
			    g.drawLine(x1, tabSpace + 2, width - 3, tabSpace + 2);
			}
		    }
		}
		/* Bevel page border: */
		g.clipRect(2, tabSpace + 2, width - 4, height - (tabSpace + 4));
		break;

	    // No tabs:
	    case NONE: 
	    default:

		break;
	    }
	    }
	} finally {
	    g.dispose();
	}
    }

    protected void paintTab (Graphics g, String text, int x1, int y1, int width, int height, int state, boolean first) {
	Color bright = this.background.brighter();
	// For example, a background of (192, 192, 192) brightens to (255, 255, 255), giving a select
	// colour of (229, 229, 229); no part goes below 0.
	Color select = new Color(Math.max(0, bright.getRed() - 26), Math.max(0, bright.getGreen() - 26), Math.max(0, bright.getBlue() - 26));
	Color overlap = this.background.darker();

	// The selected tab's outline starts 2 pixels higher than the others, and its text sits 2
	// pixels higher.
	if (state == 39) {
	    FontMetrics metrics = getFontMetrics(selectFont);
	    int textWidth = metrics.stringWidth(text);
	    g.setColor(Color.black);
	    g.drawLine(x1 + width - 1, y1 + 4, x1 + width - 1, y1 + height + 1);
	    g.drawLine(x1 + width - 2, y1 + 3, x1 + width - 2, y1 + height + 1);
	    g.setColor(overlap);
	    g.drawLine(x1 + width - 2, y1 + 4, x1 + width - 2, y1 + height + 1);
	    g.setColor(bright);
	    g.drawLine(x1 - 2, y1 + 4, x1 - 2, y1 + height + 1);
	    g.drawLine(x1 - 1, y1 + 3, x1 - 1, y1 + 3);
	    g.drawLine(x1, y1 + 2, x1 + width - 3, y1 + 2);
	    g.setColor(select);
	    g.drawLine(x1 - 1, y1 + 4, x1 - 1, y1 + height + 1);
	    g.drawLine(x1, y1 + 3, x1 + width - 3, y1 + 3);

	    Graphics ig = null;
	    try {
		ig = g.create();
		ig.clipRect(x1 + 1, y1 + 5, width - 4, height - 5);
		ig.setColor(foreground);
		ig.setFont(selectFont);
		ig.drawString(text, x1 + (width - textWidth)/2 - 1, y1 + height - (metrics.getDescent() + 3));  
	    } finally {
		if (ig != null) {
		    ig.dispose();
		}
	    }

	    // Focus rectangle around the selected tab's label.
	    if (hasFocus()) {
		g.setColor(getFocusColor());
		Dash.drawFocusRect(g, x1+1, y1+5, width-4, height-5);
	    }
	} else {
	    FontMetrics metrics = getFontMetrics(tabFont);
	    int textWidth = metrics.stringWidth(text); 

	    // The tab left of the selected one gets no right-hand shadow, since the selected tab
	    // overlaps it.
	    if (state != RIGHT) {
		g.setColor(Color.black);
		g.drawLine(x1 + width - 2, y1 + 6, x1 + width - 2, y1 + height);
		g.drawLine(x1 + width - 3, y1 + 5, x1 + width - 3, y1 + 5);
		g.setColor(overlap);
		g.drawLine(x1 + width - 3, y1 + 6, x1 + width - 3, y1 + height);
	    }

	    Graphics ig = null;
	    try {
		ig = g.create();
		ig.clipRect(x1 + 1, y1 + 5, width - 4, height - 5);
		ig.setColor(foreground);
		ig.setFont(tabFont);
		ig.drawString(text, x1 + (width - textWidth)/2 - 1, y1 + height - (metrics.getDescent() + 1));  
	    } finally {
		if (ig != null) {
		    ig.dispose();
		}
	    }

	    g.setColor(bright);
	    if (first) {
		// The first tab's left edge follows the scroll offset rather than x1.
		int lineStart = 2 - scrollPos;
		g.drawLine(lineStart + 1, y1 + 5, lineStart + 1, y1 + 5);
		g.drawLine(lineStart, y1 + 6, lineStart, y1 + height);
		if (state != RIGHT) {
		    g.drawLine(lineStart + 2, y1 + 4, x1 + width - 4, y1 + 4);
		    g.setColor(select);
		    g.drawLine(lineStart + 2, y1 + 5, x1 + width - 4, y1 + 5);
		} else {
		    g.drawLine(lineStart + 2, y1 + 4, x1 + width - 3, y1 + 4);
		    g.setColor(select);
		    g.drawLine(lineStart + 2, y1 + 5, x1 + width - 3, y1 + 5);
		}
		g.drawLine(lineStart + 1, y1 + 6, lineStart + 1, y1 + height);
	    } else {
		// The tab right of the selected one gets no left edge.
		if (state != LEFT) {
		    g.drawLine(x1, y1 + 5, x1, y1 + 5);
		    g.drawLine(x1 - 1, y1 + 6, x1 - 1, y1 + height);
		    if (state != RIGHT) {
			g.drawLine(x1 + 1, y1 + 4, x1 + width - 4, y1 + 4);
			g.setColor(select);
			g.drawLine(x1 + 1, y1 + 5, x1 + width - 4, y1 + 5);
		    } else {
			g.drawLine(x1 + 1, y1 + 4, x1 + width - 3, y1 + 4);
			g.setColor(select);
			g.drawLine(x1 + 1, y1 + 5, x1 + width - 3, y1 + 5);
		    }
		    g.drawLine(x1, y1 + 6, x1, y1 + height);
		} else {
		    g.drawLine(x1, y1 + 4, x1 + width - 4, y1 + 4);
		    g.setColor(select);
		    g.drawLine(x1, y1 + 5, x1 + width - 4, y1 + 5);
		}
	    }
	}
    }

    //  ------------------------------------------------------------

    // EVENTS:

    // Handle time.
    public long tick (long when, Object arg) {
	switch (pressed) {
	case LEFT:
	    scrollToLeft();
	    break;
	case RIGHT:
	    scrollToRight();
	    break;
	}
	// Returns -1 instead of a next time once scrolling reaches either end, or when the speed is 0
	// or less.
	if (scrollPos == 0 || scrollPos == getMaxScrollPos()) {
	    return -1;
	}
	if (scrollSpeed <= 0) {
	    return -1;
	}
	// The delay is at least 50 ms. For example, speed 5 gives 200 ms, and speed 30 gives 33, which
	// is raised to 50.
	return System.currentTimeMillis() + Math.max(50, 1000/scrollSpeed);
    }

    protected synchronized int getMaxScrollPos () {
	int right = 0;
	if (extendMode == SCROLLING) {
	    int i = this.getPageCount() - 1;
	    while (this.getPage(i).title == null && i >= 0) {
		i--;
	    }
	    Rectangle r = this.getTabBounds(i);
	    // The scroll position that brings the last titled tab's right edge up to the arrows, with
	    // TAB_ARROW_SPACE as a margin. Requires arrowBounds in scrolling mode.
	    right = (r.x + r.width)  - arrowBounds[0].x + TAB_ARROW_SPACE - 1;
	}
	return right;
    }

    public int findTarget (int x, int y) {
	Rectangle bounds;

	switch (tabMode) {

	// See if (x, y) is on tabs:
	case TOP: 
	    if (extendMode == SCROLLING) {
		if (arrowBounds[0].inside(x, y)) {
		    // The arrow codes are the negated press codes and are returned only when scrolling
		    // that way is possible. Otherwise the result is -1.
		    return (scrollPos > 0) ? -LEFT : -1;
		}
		if (arrowBounds[1].inside(x, y)) {
		    return (scrollPos < getMaxScrollPos()) ? -RIGHT : -1;
		}
	    }
	    int nTabs = getPageCount();
	    for (int tab = 0; tab < nTabs; tab++) {
		bounds = getTabBounds(tab);
		if (bounds!=null) {
		    // tabBounds are in unscrolled coordinates, so the point is shifted by scrollPos.
		    if (bounds.inside(x + scrollPos, y - 2)) {
			// Return the tab target
			return tab;
		    }
		}
	    }
	    break;
	} 
	return -1;
    }

    // Let page tip over-ride own tip
    // if it has one, otherwise use Folder tip.
    public String getTip (int x, int y) {
	int tab = findTarget(x, y);
	if (tab >= 0) {
	    String tip = getPage(tab).getTip();
	    if (tip != null) {
		return tip;
	    }
	}
	return super.getTip(x, y);
    }

    // Handle events in FolderWidget.
    public boolean handleEvent (Event event) {
	if (disabled) {
	    return super.handleEvent(event);
	}
	switch (event.id) {
	case Event.KEY_PRESS:

	    switch (event.key) {

	    case Event.TAB: 
		if (event.controlDown()) {	// Move between tabs.
		    if (event.shiftDown()) {	// Move backwards.
			action();
			previousTitledPage(false);
		    } else {
			action();
			nextTitledPage(false);
		    }
		    if (!hasFocus()) {
			focusFolder();
		    }
		    repaint();
		    return true;
	    } else {
		return super.handleEvent(event);
	    }

	default:
	    break;
	}
	break;
    
	case Event.KEY_ACTION: 
	    // Arrow keys, Home and End change pages only while the folder has the focus.
	    if (focus) {
		switch (event.key) {
		case Event.RIGHT:
		case Event.DOWN: 
		    action();
		    nextTitledPage(false);
		    return true;
		case Event.LEFT:
		case Event.UP: 
		    action();
		    previousTitledPage(false);
		    return true;

		case Event.HOME: 
		    action();
		    firstTitledPage(false);
		    return true;
		case Event.END: 
		    action();
		    lastTitledPage(false);
		    return true;
		}
	    }
	    break;

	case Event.MOUSE_DOWN: {
	    int target = findTarget(event.x, event.y);
	    if (target >= 0) {
		if (target != current) {
		    action();
		    gotoPage(target, false);
		    if (!hasFocus()) {
			focusFolder();
		    } else {
			requestFocus();
		    }
		    repaint();
		    return true;
		} else {
		    requestFocus();
		}
	    } else if (extendMode == SCROLLING) {
		if (target == -LEFT) {
		    pressed = LEFT;
		    down = true;
		    scrollToLeft();
		    // Scroll once at once, then auto-repeat after 500 ms while the button is held.
		    marimba.util.Timer.master.add(this, System.currentTimeMillis() + 500, null);
		    invalidate();
		    repaint();
		} else if (target == -RIGHT) {
		    pressed = RIGHT;
		    down = true;
		    scrollToRight();
		    marimba.util.Timer.master.add(this, System.currentTimeMillis() + 500, null);
		    invalidate();
		    repaint();
		}
	    }
	    return false;
	}

	case Event.MOUSE_UP: 
	    if (pressed == LEFT || pressed == RIGHT) {
		if (down) {
		    down = false;
		    marimba.util.Timer.master.remove(this);
		    repaint();
		}
		pressed = -1;
	    }
	    break;

	case Event.MOUSE_DRAG: 
	    if (pressed == LEFT || pressed == RIGHT) {
		int target = findTarget(event.x, event.y);
		// Dragging off the pressed arrow pauses the repeat, and dragging back onto it resumes it.
		// For example, pressed 11 matches target -11.
		if (target != -pressed) {
		    if (down) {
			marimba.util.Timer.master.remove(this);
			down = false;
			repaint();
		    }
		} else if (!down) {
		    marimba.util.Timer.master.add(this);
		    down = true;
		    repaint();
		}
	    } 
	    break;
	} 

	return super.handleEvent(event);
    }

    // NOTIFICATION

    /**
     * The action method is invoked every time the current
     * page changes. The <i>target</i> value is the current page.
     */
    public void action () {
	postEvent(new Event(this, Event.ACTION_EVENT, currentPage()));
    }

    /**
     * Only advertise event focus interest if the folder is not disabled,
     * has titled pages and shows tabs.
     */
    public boolean focusInterest () {
	// The folder takes focus only when it is enabled, has a titled page and shows tabs.
	return (disabled || !hasTitels() || tabMode == NONE) ? false : true;
    }

    public int findTab (int x, int y) {
	return findTarget(x, y);
    }
}
