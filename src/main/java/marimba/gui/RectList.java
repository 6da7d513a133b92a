/*
 * Keeps Rect references in an array that doubles when full: nrects counts the used slots from
 * index 0, and delete and clear null out the slots they free.
 */
package marimba.gui;

/**
 * A growable array of Rects.
 */
class RectList {
    int nrects;
    Rect rects[] = new Rect[8];

    void add(Rect r) {
        if (nrects == rects.length) {
            Rect nr[] = new Rect[nrects * 2];
            System.arraycopy(rects, 0, nr, 0, nrects);
            rects = nr;
        }
        rects[nrects++] = r;
    }

    void delete(int index) {
        // Later entries shift down one place, so the order is kept.
        System.arraycopy(rects, index + 1, rects, index, nrects - index - 1);
        rects[--nrects] = null;
    }

    void clear() {
        while (nrects > 0) {
            rects[--nrects] = null;
        }
    }
}
