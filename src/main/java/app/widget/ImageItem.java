/*
 * Holds one media entry's paths, name, ids and flags; two items count as equal when their path
 * strings compare equal.
 */
package app.widget;

public final class ImageItem {
    public String path;
    public String name;
    public String filePath;

    public int orientation;
    public int id;
    public int type;
    public boolean checked;

    @Override
    public final boolean equals(Object other) {
        return ((ImageItem) other).path.compareTo(path) == 0;
    }
}
