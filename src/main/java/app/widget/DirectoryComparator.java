/*
 * Orders picker lists. The mode picks the element type, ImageInfo for 1 and ImageItem otherwise,
 * and a mismatch throws ClassCastException.
 */
package app.widget;

import java.util.Comparator;

/**
 * Mode 0: ImageItem directories by name, ticked ones first. Mode 1: ImageInfo newest first by date.
 */
final public class DirectoryComparator implements Comparator {
    final public Object owner;
    final public int mode;

    public DirectoryComparator(Object owner, int mode) {
        this.owner = owner;
        this.mode = mode;
    }

    @Override
    public final int compare(Object p1, Object p2) {
        if (mode == 1) {
            final long d1 = ((ImageInfo)p1).date, d2 = ((ImageInfo)p2).date;
            // Compares the dates directly rather than subtracting, which would overflow in an int.
            return d1 > d2 ? -1 : (d1 < d2 ? 1 : 0);
        }
        final ImageItem i1 = (ImageItem)p1, i2 = (ImageItem)p2;
        if (i1.checked != i2.checked)
            return i1.checked ? -1 : 1;
        // String.compareTo is case-sensitive, so "B" sorts before "a".
        return i1.name.compareTo(i2.name);
    }
}
