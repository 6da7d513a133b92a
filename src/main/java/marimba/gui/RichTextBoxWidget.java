/*
 * Wraps the text buffer into the lines array and paints it with a font style and colour per
 * character range, with an optional vertical scrollbar. layout fills the per-style FontMetrics,
 * rewraps the text, sizes the scrollbar and then scrolls the caret into view. lines, nlines and
 * lineHeight are only meaningful after layout, which is why focus, x2pos and paint check valid.
 * Edits through insert, delete and setText move or drop the style runs and invalidate, so the next
 * layout rewraps. handleEvent records the mouse y before passing the event on, because x2pos is
 * given only an x.
 */
package marimba.gui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;

/**
 * A text box of many lines: the text wraps at the width, parts of it can have their own font
 * style and colour, and with scrolling on a scrollbar moves it and the caret stays in view.
 */
public class RichTextBoxWidget extends TextBoxWidget {
    /**
     * M is the gap kept between the box edge and the text on each side, in wrapping and in every
     * painted x and y; SBSIZE is the width kept for the scrollbar.
     */
    static final int M = 4, SBSIZE = 16;

    /** Style runs: the text from runStart up to runEnd has runStyle and runColor */
    int runStart[] = new int[4], runEnd[] = new int[4], runStyle[] = new int[4];
    Color runColor[] = new Color[4];
    /**
     * Runs may overlap; run() searches from the last one, so a later run wins.
     */
    int nruns;

    boolean scrolling = true;
    ScrollbarWidget vert;
    /**
     * Pixels of wrapped text scrolled above the view; focus and scrollbar events set it.
     */
    int scrolly;

    /** The first character of each wrapped line; lines[nlines] is the end */
    int lines[] = new int[8];
    int nlines;
    /**
     * lineWidth is the widest line of the last wrap, for getPreferredSize; lineHeight starts at 1,
     * so the divisions in x2pos and paint are never by zero before metrics sets it.
     */
    int lineWidth, lineHeight = 1;
    /** The fonts of the four styles, made from metricsFont */
    FontMetrics metrics[] = new FontMetrics[4];
    /**
     * Compared by reference with font, so only a new Font object rebuilds the metrics.
     */
    Font metricsFont;
    /** The y of the mouse event being handled, for x2pos */
    int mouseY;

    public void setScrolling(boolean scrolling) {
        // Turning scrolling off removes the bar, and invalidate makes the next layout wrap to the
        // width without it.
        this.scrolling = scrolling;
        if (!scrolling && (vert != null)) {
            remove(vert);
            vert = null;
        }
        scrolly = 0;
        invalidate();
    }

    /**
     * Append text in a font style (Font.BOLD, ...) and a colour (null: the text colour).
     */
    public void appendStyle(String s, int fontStyle, Color color) {
        // The start of the appended text, so the new run covers exactly that text.
        int p = len;
        append(s);
        // The four run arrays are parallel and double together.
        if (nruns == runStart.length) {
            int n = nruns * 2;
            int rs[] = new int[n], re[] = new int[n], st[] = new int[n];
            Color rc[] = new Color[n];
            System.arraycopy(runStart, 0, rs, 0, nruns);
            System.arraycopy(runEnd, 0, re, 0, nruns);
            System.arraycopy(runStyle, 0, st, 0, nruns);
            System.arraycopy(runColor, 0, rc, 0, nruns);
            runStart = rs;
            runEnd = re;
            runStyle = st;
            runColor = rc;
        }
        runStart[nruns] = p;
        runEnd[nruns] = len;
        runStyle[nruns] = fontStyle;
        runColor[nruns++] = color;
        repaint();
    }

    public void setText(String s) {
        // The runs index the old text, so they are dropped.
        nruns = 0;
        super.setText(s);
        invalidate();
    }

    /**
     * Text typed at the end of a run stays outside it.
     */
    public void insert(String s) {
        // Deleting the selection first makes p the caret position where the text goes. A run 5..10
        // becomes 7..12 for "ab" inserted at 5 and stays 5..10 for "ab" inserted at 10, so the new
        // text is outside the run at either end.
        delete();
        int p = selStart;
        super.insert(s);
        for (int i = 0 ; i < nruns ; i++) {
            if (runStart[i] >= p) {
                runStart[i] += s.length();
            }
            if (runEnd[i] > p) {
                runEnd[i] += s.length();
            }
        }
        invalidate();
    }

    public void insert(char c) {
        insert(String.valueOf(c));
    }

    public void delete() {
        // The selection is read before super.delete changes it.
        int s = selStart, e = selEnd;
        super.delete();
        if (s < e) {
            int j = 0;
            for (int i = 0 ; i < nruns ; i++) {
                // Positions after the deleted range e..s move back by e - s, and positions inside
                // it clamp to s. Deleting 5..7 turns a run 3..8 into 3..6 and a run 5..7 into
                // 5..5.
                runStart[j] = (runStart[i] <= s) ? runStart[i] : Math.max(s, runStart[i] - (e - s));
                runEnd[j] = (runEnd[i] <= s) ? runEnd[i] : Math.max(s, runEnd[i] - (e - s));
                runStyle[j] = runStyle[i];
                runColor[j] = runColor[i];
                // Empty runs are not kept; j packs the others down in place.
                if (runStart[j] < runEnd[j]) {
                    j++;
                }
            }
            nruns = j;
            invalidate();
        }
    }

    int run(int pos) {
        for (int i = nruns ; i-- > 0 ;) {
            if ((pos >= runStart[i]) && (pos < runEnd[i])) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Rebuilds the four metrics when the font changes. Index i is the style PLAIN, BOLD, ITALIC or
     * BOLD|ITALIC, and & 3 keeps a run's style to those bits.
     */
    FontMetrics metrics(int pos) {
        if (metricsFont != font) {
            metricsFont = font;
            for (int i = 0 ; i < 4 ; i++) {
                metrics[i] = getFontMetrics(new Font(font.getName(), i, font.getSize()));
            }
            lineHeight = metrics[0].getHeight();
        }
        int r = run(pos);
        return metrics[(r < 0) ? 0 : runStyle[r] & 3];
    }

    /**
     * The next place after pos, before end, where the run or the selection changes.
     */
    int nextChange(int pos, int end) {
        // Each boundary strictly after pos that is closer than end becomes the new end. With a run
        // 2..6 and the selection 4..9, nextChange(0, 10) gives 2.
        for (int i = 0 ; i < nruns ; i++) {
            if ((runStart[i] > pos) && (runStart[i] < end)) {
                end = runStart[i];
            }
            if ((runEnd[i] > pos) && (runEnd[i] < end)) {
                end = runEnd[i];
            }
        }
        if ((selStart > pos) && (selStart < end)) {
            end = selStart;
        }
        if ((selEnd > pos) && (selEnd < end)) {
            end = selEnd;
        }
        return end;
    }

    int lineEnd(int l) {
        int e = lines[l + 1];
        // A trailing newline is neither measured nor drawn; the e > lines[l] test keeps an empty
        // line from reading before its start.
        return ((e > lines[l]) && (text[e - 1] == '\n')) ? e - 1 : e;
    }

    int lineOf(int pos) {
        int l = 0;
        // A pos at or past the end of the text falls on the last line.
        while ((l < nlines - 1) && (lines[l + 1] <= pos)) {
            l++;
        }
        return l;
    }

    void addLine(int start, int w) {
        // nlines + 1 leaves room for the end entry that wrap writes after the last addLine.
        if (nlines + 1 >= lines.length) {
            int nl[] = new int[lines.length * 2];
            System.arraycopy(lines, 0, nl, 0, nlines);
            lines = nl;
        }
        lines[nlines++] = start;
        lineWidth = Math.max(lineWidth, w);
    }

    /**
     * Break the text into lines no wider than avail, after a space where there is one.
     */
    void wrap(int avail) {
        nlines = lineWidth = 0;
        // brk is the index just after the last space on the current line, and brkw the width up to
        // and including that space.
        int start = 0, w = 0, brk = -1, brkw = 0;
        for (int i = 0 ; i < len ; i++) {
            char c = text[i];
            if (c == '\n') {
                addLine(start, w);
                start = i + 1;
                w = 0;
                brk = -1;
                continue;
            }
            int cw = metrics(i).charWidth(c);
            // i > start puts at least one character on each line, so a character wider than avail
            // still moves on.
            if ((w + cw > avail) && (i > start)) {
                if (brk > start) {
                    // Breaks after the space; the characters already past it start the new line
                    // with width w - brkw. With avail 50 and 10-pixel characters, "ab cde"
                    // overflows at 'e', the first line is "ab " at 30, and w becomes 20, then 30
                    // with 'e'.
                    addLine(start, brkw);
                    start = brk;
                    w -= brkw;
                } else {
                    addLine(start, w);
                    start = i;
                    w = 0;
                }
                brk = -1;
            }
            w += cw;
            if (c == ' ') {
                brk = i + 1;
                brkw = w;
            }
        }
        // The last line is added even for empty text, so nlines is at least 1.
        addLine(start, w);
        lines[nlines] = len;
    }

    public void layout() {
        // Brings lineHeight and the metrics up to date before wrap measures with them.
        metrics(0);
        wrap(width - 2 * M - (scrolling ? SBSIZE : 0));
        if (scrolling) {
            if (vert == null) {
                vert = new ScrollbarWidget(VERTICAL);
                add(vert);
            }
            vert.reshape(width - SBSIZE - 2, 2, SBSIZE, Math.max(0, height - 4));
            vert.setLineSize(lineHeight);
            vert.setPageSize(height - 2 * M);
        }
        // Set before focus, which does nothing until valid is set.
        valid = true;
        focus(caretPos);
    }

    public Dimension getPreferredSize() {
        return new Dimension(lineWidth + 2 * M + (scrolling ? SBSIZE : 0), nlines * lineHeight + 2 * M);
    }

    /**
     * Scroll the least that shows the line of pos.
     */
    public void focus(int pos) {
        caretPos = Math.max(0, Math.min(pos, len));
        if (scrolling && valid && (nlines > 0)) {
            int ly = lineOf(caretPos) * lineHeight;
            int vh = height - 2 * M;
            int sy = scrolly;
            if (ly + lineHeight > sy + vh) {
                sy = ly + lineHeight - vh;
            }
            if (ly < sy) {
                sy = ly;
            }
            scrolly = Math.max(0, sy);
            if (vert != null) {
                // The scrollbar's maximum is the text height, or the view height when the text is
                // shorter.
                vert.setParam(scrolly, 0, Math.max(nlines * lineHeight, vh));
            }
            repaint();
        }
    }

    /**
     * The position nearest to mouseX on the line at mouseY.
     */
    public int x2pos(int mouseX) {
        if (!valid || (nlines == 0)) {
            return 0;
        }
        int l = Math.max(0, Math.min(nlines - 1, (mouseY - M + scrolly) / lineHeight));
        int x = mouseX - M;
        int e = lineEnd(l);
        for (int i = lines[l] ; i < e ; i++) {
            int cw = metrics(i).charWidth(text[i]);
            // A character is chosen when x falls in its left half; otherwise x moves past it.
            if (x < cw / 2) {
                return i;
            }
            x -= cw;
        }
        return e;
    }

    public boolean handleEvent(Event evt) {
        if ((vert != null) && (evt.target == vert)) {
            // Scrollbar events stop here; those other than ACTION_EVENT take the bar's value as
            // the scroll offset.
            if (evt.id != Event.ACTION_EVENT) {
                scrolly = vert.value;
                repaint();
            }
            return true;
        }
        mouseY = evt.y;
        return super.handleEvent(evt);
    }

    public void paint(Graphics g, int x, int y, int w, int h) {
        if (!transparent) {
            g.setColor(background);
            g.fillRect(x, y, w, h);
        }
        paintBackground(g, x, y, w, h);
        if (!valid) {
            return;
        }
        // Selection highlighting and the caret are drawn only in an editable, enabled box that has
        // the focus.
        boolean sel = (editable && !disabled && hasFocus());
        int ascent = metrics[0].getAscent();
        Graphics cg = g.create();
        try {
            // The clip keeps the text off the 2-pixel border and the scrollbar.
            cg.clipRect(2, 2, width - 4 - ((vert != null) ? SBSIZE : 0), height - 4);
            // Starts at the first line that reaches the repaint area and stops at the first line
            // below it.
            for (int l = Math.max(0, (y + scrolly - M) / lineHeight) ; l < nlines ; l++) {
                int ly = M - scrolly + l * lineHeight;
                if (ly > y + h) {
                    break;
                }
                int px = M, e = lineEnd(l);
                for (int p = lines[l] ; p < e ;) {
                    // Each segment has one font, one colour and one selection state.
                    int q = nextChange(p, e);
                    FontMetrics fm = metrics(p);
                    int sw = fm.charsWidth(text, p, q - p);
                    boolean in = sel && (p >= selStart) && (p < selEnd);
                    if (in) {
                        cg.setColor(getSelBackground());
                        cg.fillRect(px, ly, sw, lineHeight);
                    }
                    int r = run(p);
                    Color c = ((r < 0) || (runColor[r] == null)) ? textColor : runColor[r];
                    cg.setColor(in ? getSelForeground() : c);
                    cg.setFont(fm.getFont());
                    cg.drawChars(text, p, q - p, px, ly + ascent);
                    px += sw;
                    p = q;
                }
            }
            if (sel && caretVisible) {
                int l = lineOf(caretPos);
                int px = M;
                for (int p = lines[l] ; p < caretPos ; p++) {
                    px += metrics(p).charWidth(text[p]);
                }
                // The caret is white on a black background and black on any other.
                cg.setColor(background.equals(Color.black) ? Color.white : Color.black);
                cg.fillRect(px, M - scrolly + l * lineHeight, 2, lineHeight);
            }
        } finally {
            cg.dispose();
        }
    }
}
