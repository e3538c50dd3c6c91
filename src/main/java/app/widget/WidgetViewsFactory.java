/*
 * Feeds the collection widget's grid. The host calls onDataSetChanged before asking for views.
 * That call rebuilds the image manager for widget class 7, reloads the items and trims them to
 * limitImages. getViewAt then renders one item's thumbnail, an optional name and a fill-in intent
 * for that cell. context and appWidgetId must be set before the host calls in, and items,
 * imageManager and checksum are shared between these calls.
 */
package app.widget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.meltara.gallerywidget.R;

import java.io.File;
import java.util.ArrayList;

/**
 * The adaptive grid's cells: one thumbnail of the widget's items per cell, with a fill-in intent
 * for the provider's click template.
 */
public final class WidgetViewsFactory implements RemoteViewsService.RemoteViewsFactory {
    public Context context;
    public ArrayList items;
    public int appWidgetId;
    public WidgetImageManager imageManager;
    /**
     * -1 stands for no checksum and is still sent in every cell's fill-in.
     */
    private long checksum = -1;

    @Override
    public final void onCreate() {
    }

    @Override
    public final void onDataSetChanged() {
        // Preferences saves the settings before it notifies the grid, so they are read again.
        imageManager = new WidgetImageManager(context, appWidgetId, -1, 7);
        items = imageManager.queryItems(context, appWidgetId, true, false);
        // A checksum is only computed when the refresh interval is 0 and click-to-change is off;
        // otherwise it is -1. It is taken over the full list, before the limit trims it.
        checksum = (imageManager.getIntervalMinutes() == 0 && !imageManager.clickChange) ? imageManager.computeChecksum(context, items) : -1;
        if (imageManager.limitImages > 0 && items.size() > imageManager.limitImages)
            items = new ArrayList(items.subList(0, imageManager.limitImages));
    }

    @Override
    public final void onDestroy() {
        items.clear();
    }

    @Override
    public final int getCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public final RemoteViews getViewAt(int position) {
        final RemoteViews cell = new RemoteViews(context.getPackageName(), R.layout.widgetitemwithaspect);
        final ImageInfo item = (ImageInfo) items.get(position);
        // Cells are square, using the manager's big thumbnail size on both sides.
        final int size = imageManager.bigThumbnailSize;
        final Bitmap bitmap = imageManager.createThumbnail(context, item, null, false, size, size, 1, 0, 0);
        // When no thumbnail can be made, the cell keeps whatever image its layout has.
        if (bitmap != null)
            cell.setImageViewBitmap(R.id.image, bitmap);
        if (imageManager.nameBelowImage && imageManager.showName && item.path != null) {
            String name = new File(item.path).getName();
            // Example: "beach.jpg" becomes "beach" and "a.b.jpg" becomes "a.b". ".hidden" is kept
            // whole because its only dot is at index 0.
            if (name.indexOf(".") > 0)
                name = name.substring(0, name.lastIndexOf("."));
            cell.setTextViewText(android.R.id.text1, name);
            cell.setViewVisibility(android.R.id.text1, View.VISIBLE);
        }
        // These extras are merged into the provider's click template intent when the cell is
        // tapped.
        final Intent fillIn = new Intent();
        fillIn.putExtra("ID", item.id);
        fillIn.putExtra("TYPE", item.type);
        fillIn.putExtra("CHECKSUM", checksum);
        fillIn.putExtra("NOCHANGE", false);
        fillIn.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        fillIn.putExtra("WIDGETCLASS", 7);
        // The action depends on both the item and its position, so later cells can get a different
        // action.
        fillIn.putExtra("action", imageManager.getClickAction(item.id, item.type, position, false));
        cell.setOnClickFillInIntent(R.id.image, fillIn);
        return cell;
    }

    @Override
    public final RemoteViews getLoadingView() {
        // Null lets the host show its default loading view.
        return null;
    }

    @Override
    public final int getViewTypeCount() {
        return 1;
    }

    @Override
    public final long getItemId(int position) {
        return position;
    }

    @Override
    public final boolean hasStableIds() {
        // Ids are positions, so they are not stable across reloads.
        return false;
    }
}
