package marimba.util;

/**
 * An object that QuickSort can order.
 */
public interface Sortable {
    int compareTo(Sortable other, Object context);
}
