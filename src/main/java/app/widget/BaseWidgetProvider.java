/*
 * Builds and pushes the home-screen views for gallery widgets, where each subclass supplies a
 * widget type that also sets the number of image cells per row. onUpdate makes a
 * WidgetImageManager for each widget id and queries its images. It sizes thumbnails from the
 * host's reported options and lays them out in one or more rows with padding and click intents,
 * padding a short last row with transparent cells, then may schedule the next update. onReceive
 * registers for configuration changes once (type 1 only) and redraws on orientation change; other
 * intents pass through WidgetUtil.dispatchAction and then default handling. The static fields
 * lastOrientation and widgetRegistered are shared by all instances.
 */
package app.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.RemoteViews;

import com.meltara.gallerywidget.R;

import java.util.ArrayList;

public abstract class BaseWidgetProvider extends AppWidgetProvider {
    /**
     * -1 means no orientation recorded yet, so the first configuration broadcast always triggers a
     * redraw.
     */
    public static int lastOrientation = -1;
    /**
     * The returned type doubles as the cell count per row: onUpdate stores it as numThumbnails,
     * divides the widget width by it and multiplies it by numRows to get maxIcons.
     */
    public abstract int getWidgetType();

    /** Each broadcast reaches a new provider instance, so the one registration is kept for all of them. */
    public static boolean widgetRegistered = false;

    /**
     * A resize asks for an immediate redraw by broadcasting to this type's provider class, with an
     * action that ends in the widget id and carries CHECKSUM 0, the id and the type.
     */
    @Override
    public final void onAppWidgetOptionsChanged(Context ctx, AppWidgetManager mgr, int appWidgetId, Bundle newOptions) {
        int widgetType = getWidgetType();
        Intent i = new Intent(ctx, WidgetImageManager.getWidgetClass(widgetType));
        i.setAction("WIDGET_UPDATE_NOW_" + appWidgetId);
        i.putExtra("CHECKSUM", 0);
        i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        i.putExtra("WIDGETCLASS", widgetType);
        ctx.sendBroadcast(i);
        super.onAppWidgetOptionsChanged(ctx, mgr, appWidgetId, newOptions);
    }

    @Override
    public final void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
        for (int i = 0; i < appWidgetIds.length; i++) {
            // Each deleted widget's own preference file, named "WIDGETPREFS-" plus its id, is
            // emptied; commit writes synchronously.
            SharedPreferences prefs = context.getSharedPreferences("WIDGETPREFS-" + appWidgetIds[i], Context.MODE_PRIVATE);
            prefs.edit().clear().commit();
        }
    }

    @Override
    public final void onEnabled(Context context) {
        super.onEnabled(context);
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        // Widgets of type 1 listen for configuration changes to redraw on rotation
        if (!widgetRegistered && getWidgetType() == 1) {
            try {
                // Registering on the application context keeps the receiver alive past this
                // broadcast; a failure is swallowed, but the flag is still set, so registration is
                // tried only once while the flag stays set.
                context.getApplicationContext().registerReceiver(this, new IntentFilter(Intent.ACTION_CONFIGURATION_CHANGED));
            } catch (Exception e) {
            }
            widgetRegistered = true;
        }
        // Configuration broadcasts return here, so they never reach dispatchAction or the default
        // routing.
        if (Intent.ACTION_CONFIGURATION_CHANGED.equals(intent.getAction())) {
            Configuration newConfig = context.getResources().getConfiguration();
            if (newConfig.orientation != lastOrientation || lastOrientation == -1) {
                WidgetImageManager.startWidgetClass(context, getWidgetType(), -1);
                lastOrientation = newConfig.orientation;
            }
            return;
        }
        // Other intents go to WidgetUtil.dispatchAction first; super.onReceive then routes the
        // standard widget broadcasts to onUpdate, onDeleted and the rest.
        WidgetUtil.dispatchAction(context, intent);
        super.onReceive(context, intent);
    }

    @Override
    public final void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        if (appWidgetIds != null && appWidgetIds.length != 0) {
            // Taken before any work so that the check against lastAlarm at the end sees whether
            // the stored alarm time already lies in the past.
            long now = System.currentTimeMillis();

            int length = appWidgetIds.length;
            for (int i = 0; i < length; i++) {
                int appWidgetId = appWidgetIds[i];
                int widgetType = getWidgetType();
                WidgetImageManager mgr = new WidgetImageManager(context, appWidgetId, widgetType, widgetType);
                mgr.lastFullBitmap = null;

                mgr.numThumbnails = widgetType;

                int widgetLayout = mgr.numRows > 1 ? R.layout.widgetrow : R.layout.widget;
                // Example: type 3 with 2 rows allows 6 images, while a single row allows 3.
                int maxIcons = mgr.numRows > 1 ? widgetType * mgr.numRows : widgetType;

                RemoteViews views = new RemoteViews(context.getPackageName(), widgetLayout);
                views.removeAllViews(R.id.mainlayout);

                if (mgr.ownBackgroundColor) {
                    views.setInt(R.id.mainbackground, "setBackgroundColor", mgr.backgroundColor);
                    // Padding is 4 times the integer density on every side; without an own color
                    // it is 0.
                    int padding = mgr.density * 4;
                    views.setViewPadding(R.id.mainbackground, padding, padding, padding, padding);
                } else {
                    views.setViewPadding(R.id.mainbackground, 0, 0, 0, 0);
                }
                ArrayList<ImageInfo> imageInfoList = mgr.queryItems(context, appWidgetId, false, false);

                // A checksum is computed only for widgets with no interval and no click-to-change;
                // every other widget passes -1 to its click intents.
                long checksum = (mgr.getIntervalMinutes() == 0 && !mgr.clickChange) ? mgr.computeChecksum(context, imageInfoList) : -1;

                views.setViewVisibility(R.id.settings, View.VISIBLE);
                views.setImageViewResource(R.id.settings, mgr.disableSettings ? R.drawable.invisiblesettings : R.drawable.settings);
                mgr.setClickIntent(context, views, 0, R.id.settings, 10, 0, checksum, false);

                int count = imageInfoList.size();
                // In single-bitmap mode every cell gets the first image and the cached full
                // bitmap, each with its own row index and column, and count becomes rows × type.
                boolean singleBitmapMode = mgr.superImage && mgr.numRows > 1;
                if (count > 0) {
                    if (singleBitmapMode) count = mgr.numRows * widgetType;

                    // Fallback edge in dp, used only when the host reports no size: 140 for a
                    // single cell, 70 otherwise.
                    int defaultSize = (widgetType == 1 && mgr.numRows == 1) ? 140 : 70;
                    AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);

                    Bundle options = widgetManager == null ? null : widgetManager.getAppWidgetOptions(appWidgetId);
                    int height = 0;
                    int width = 0;
                    if (options != null) {
                        // Portrait uses min width and max height; landscape, or aspect 2 when
                        // aspect is not 1, uses max width and min height.
                        width = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
                        height = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT);
                        if (mgr.aspect != 1 && (mgr.orientation == Configuration.ORIENTATION_LANDSCAPE || mgr.aspect == 2)) {
                            width = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH);
                            height = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);
                        }

                        // Multi-cell widgets split the width into columns: 300 dp across type 3
                        // gives 100 dp per cell.
                        if (maxIcons != 1 || mgr.numRows != 1) width /= widgetType;

                        ImageInfo firstImageInfo = imageInfoList.get(0);
                        // A lone image or video cell keeps the host's full width and height in
                        // pixels, squared to the shorter side for sphere images; all other cells
                        // become squares of the cell width.
                        if (maxIcons == 1 && mgr.numRows == 1 && firstImageInfo != null && (firstImageInfo.type == MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE || firstImageInfo.type == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO)) {
                            height = WidgetUtil.dpToPx(context, height);
                            width = WidgetUtil.dpToPx(context, width);
                            if (mgr.sphereImages) {
                                if (width > height) {
                                    width = height;
                                } else {
                                    height = width;
                                }
                            }
                        } else {
                            width = WidgetUtil.dpToPx(context, width);
                            height = width;
                        }
                    }

                    // A missing or zero dimension falls back to a square of the default size.
                    if (height == 0 || width == 0) {
                        height = WidgetUtil.dpToPx(context, defaultSize);
                        width = height;
                    }

                    int itemLayout = (maxIcons == 1 && mgr.numRows == 1)
                            ? (mgr.maintainAspectRatio ? R.layout.widget_item_nofit : R.layout.widget_item_zoomtofit)
                            : R.layout.widgetitemwithaspect;

                    RemoteViews rowView = null;
                    int rowIndex = 0;
                    int rowPos = 0;
                    int limit = 0;
                    Bitmap bitmap = null;

                    for (int j = 0; j < count; j++) {
                        // A new row view starts at the first item and after every widgetType
                        // placed images; its own settings slot gets the invisible drawable.
                        if (mgr.numRows > 1 && (rowPos == widgetType || j == 0)) {
                            rowView = new RemoteViews(context.getPackageName(), R.layout.widget);
                            views.addView(R.id.mainlayout, rowView);
                            if (j != 0) rowIndex++;
                            rowPos = 0;
                            rowView.setImageViewResource(R.id.settings, R.drawable.invisiblesettings);
                        }

                        RemoteViews itemView = new RemoteViews(context.getPackageName(), itemLayout);

                        ImageInfo imageInfo = singleBitmapMode ? imageInfoList.get(0) : imageInfoList.get(j);
                        Bitmap fullBitmap = singleBitmapMode ? mgr.lastFullBitmap : null;
                        bitmap = mgr.createThumbnail(context, imageInfo, fullBitmap, singleBitmapMode, width, height, widgetType, rowIndex, rowPos);

                        if (bitmap != null) {
                            // rowPos and limit advance only for thumbnails that were created, so a
                            // failed thumbnail takes no cell and a later image fills it.
                            ++limit;
                            itemView.setImageViewBitmap(R.id.image, bitmap);

                            // Half the padding goes on each side of shared edges; outer edges of
                            // the first column, first row, last column and last row get none.
                            int padding = (mgr.imagePadding / 2) * mgr.density;
                            // The bottom test marks the last row: type 3 with maxIcons 6 on row
                            // index 1 gives 6 >= 6, so that row gets no bottom padding.
                            itemView.setViewPadding(
                                    R.id.image,
                                    rowPos == 0 ? 0 : padding,
                                    rowIndex == 0 ? 0 : padding,
                                    rowPos == widgetType - 1 ? 0 : padding,
                                    widgetType * (rowIndex + 1) >= maxIcons ? 0 : padding
                            );

                            mgr.setClickIntent(context, itemView, imageInfo.id, R.id.image, imageInfo.type, rowPos, checksum, false);
                            // The show button gets its own click intent, with the final flag set,
                            // only when both clickChange and changeOnly are on.
                            if (mgr.clickChange && mgr.changeOnly) {
                                mgr.setClickIntent(context, itemView, imageInfo.id, R.id.showbutton, imageInfo.type, rowPos, checksum, true);
                            }

                            // Single-row widgets have no row view, so items go straight into the
                            // main layout.
                            if (rowView != null) {
                                rowView.addView(R.id.mainlayout, itemView);
                            } else {
                                views.addView(R.id.mainlayout, itemView);
                            }

                            ++rowPos;
                        }

                        // Once maxIcons images are placed, any further query results are ignored.
                        if (limit == maxIcons) break;
                    }

                    // Fill the rest of the last row with transparent cells
                    if (limit != maxIcons && rowPos < widgetType && rowView != null) {
                        bitmap = null;
                        try {
                            // One transparent bitmap of cell size is shared by all filler cells;
                            // if allocation fails, the row is left short.
                            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                        } catch (Exception ignored) {
                        }
                        if (bitmap != null) {
                            Canvas canvas = new Canvas(bitmap);
                            canvas.drawARGB(0, 0, 0, 0);
                            int spaceToFill = widgetType - rowPos;

                            for (int k = 0; k < spaceToFill; k++) {
                                RemoteViews itemView = new RemoteViews(context.getPackageName(), itemLayout);
                                itemView.setImageViewBitmap(R.id.image, bitmap);
                                rowView.addView(R.id.mainlayout, itemView);
                            }
                        }
                    }

                    if (mgr.ownBackgroundColor) {
                        views.setInt(R.id.mainbackground, "setBackgroundColor", mgr.backgroundColor);
                    } else {
                        int bg = android.R.color.transparent;
                        // Background types 1 to 4 pick a drawable; any other value keeps the
                        // transparent color.
                        switch (mgr.backgroundType) {
                            case 1:
                                bg = R.drawable.smartselect_button_dark;
                                break;
                            case 2:
                                bg = R.drawable.smartselect_button_light;
                                break;
                            case 3:
                                bg = R.drawable.smartselect_button_dark2;
                                break;
                            case 4:
                                bg = R.drawable.smartselect_button_light2;
                                break;
                        }
                        if (bg != 0) views.setInt(R.id.mainbackground, "setBackgroundResource", bg);
                    }
                } else {
                    RemoteViews emptyView = new RemoteViews(context.getPackageName(), R.layout.emptywidgetitem);
                    // With no images, a single placeholder cell is shown, whose click intent uses
                    // type 5.
                    mgr.setClickIntent(context, emptyView, 0, R.id.image, 5, 0, checksum, false);
                    views.addView(R.id.mainlayout, emptyView);
                }
                try {
                    // A failed update is swallowed so the scheduling step below still runs.
                    appWidgetManager.updateAppWidget(appWidgetId, views);
                } catch (Exception ignored) {
                }
                // The next update is scheduled only when the stored alarm time is earlier than the
                // start of this pass, using a checksum computed with no image list.
                if (mgr.lastAlarm < now) {
                    WidgetUtil.scheduleUpdate(context, mgr, mgr.computeChecksum(context, null));
                }
            }
        }
    }
}
