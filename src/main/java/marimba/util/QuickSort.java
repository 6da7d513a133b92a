/*
 * Sorts String or Sortable arrays in place by quicksort. Each call takes the middle element as
 * pivot and swaps elements from both ends until i passes j, then recurses on the left part and the
 * right part. The Sortable form hands context to every compareTo.
 */
package marimba.util;

/**
 * Sorts part of an array, from the first index up to but not including the
 * second.
 */
public class QuickSort {
    public static void sort(String a[], int from, int to) {
        if (to - from < 2) {
            return;
        }
        // The unsigned shift keeps the midpoint right even when from + to overflows int.
        String pivot = a[(from + to) >>> 1];
        int i = from, j = to - 1;
        while (i <= j) {
            while (a[i].compareTo(pivot) < 0) i++;
            while (a[j].compareTo(pivot) > 0) j--;
            if (i <= j) {
                String t = a[i]; a[i] = a[j]; a[j] = t;
                i++;
                j--;
            }
        }
        // For {"b","a"} with from 0 and to 2, the pivot is "a", i stops at 0 and j at 1, and the
        // swap gives {"a","b"} with i 1 and j 0, so each recursion gets one element.
        sort(a, from, j + 1);
        sort(a, i, to);
    }

    public static void sort(Sortable a[], int from, int to, Object context) {
        if (to - from < 2) {
            return;
        }
        Sortable pivot = a[(from + to) >>> 1];
        int i = from, j = to - 1;
        while (i <= j) {
            while (a[i].compareTo(pivot, context) < 0) i++;
            while (a[j].compareTo(pivot, context) > 0) j--;
            if (i <= j) {
                Sortable t = a[i]; a[i] = a[j]; a[j] = t;
                i++;
                j--;
            }
        }
        sort(a, from, j + 1, context);
        sort(a, i, to, context);
    }
}
