/*
 * Orders ImageInfo items by where each item's id sits within keys, as given by
 * widgetConfig.indexOfId, so that sorted items follow the keys' order.
 */
package app.widget;

import java.util.Comparator;

final public class ItemComparator implements Comparator {
    final public WidgetImageManager widgetConfig;
    final public String[] keys;

    public ItemComparator(WidgetImageManager widgetConfig, String[] keys) {
        this.widgetConfig = widgetConfig;
        this.keys = keys;
    }

    @Override
    public final int compare(Object p1, Object p2) {
        return widgetConfig.indexOfId(((ImageInfo)p1).id, keys) - widgetConfig.indexOfId(((ImageInfo)p2).id, keys);
    }
}
