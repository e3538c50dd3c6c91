/*
 * Static helpers for the gallery widgets: preference parsing, label formatting, MediaStore
 * queries, bitmap cropping and 3D rotation, view changes, and the broadcast handling that keeps
 * widgets refreshed. dispatchAction takes the intent's action, which an "action" extra overrides.
 * It then opens preferences or a dialog, opens a tapped item in a viewer, or rebuilds the widget
 * through WidgetImageManager.startWidgetClass. Its WIDGET_UPDATE path ends in scheduleUpdate,
 * which saves state and usually sets an alarm one minute ahead that re-sends WIDGET_UPDATE_<id> to
 * the widget class. That alarm can carry a checksum, which the next call compares with
 * computeChecksum to detect changed content.
 */
package app.widget;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Camera;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.meltara.gallerywidget.AlertDialog;
import com.meltara.gallerywidget.GridViewWidgetProvider;
import com.meltara.gallerywidget.Preferences;
import com.meltara.gallerywidget.R;
import com.meltara.gallerywidget.WidgetProvider1x1;
import com.meltara.gallerywidget.WidgetProvider3x1;
import com.meltara.gallerywidget.WidgetProvider4x1;
import com.meltara.gallerywidget.WidgetProvider5x1;
import com.meltara.gallerywidget.WidgetProvider6x1;

public abstract class WidgetUtil {

    /**
     * A null value gives an empty string. Otherwise the first 14 entries of
     * Preferences.summaryUnitKeys are searched for an exact match, so both parallel arrays need at
     * least 14 entries. The matching unit string resource is then used as a format with the value
     * inserted. With no match the value comes back unchanged.
     */
    public static String formatLabel(Context context, String key, String value) {
        if (value == null) return "";
        for (int i = 0; i < 14; i++) {
            if (Preferences.summaryUnitKeys[i].compareTo(key) == 0) {
                return String.format(context.getResources().getString(Preferences.summaryUnitStringIds[i]), value);
            }
        }
        return value;
    }

    /**
     * The preference is stored as a string; a failed read leaves "0", and text that does not parse
     * as an int also gives 0. For example "15" gives 15, while "abc" or "3000000000" (past int
     * range) give 0. The int is widened to long on return.
     */
    public static long readLongPref(SharedPreferences preferences, String key) {
        String value = "0";
        try { value = preferences.getString(key, "0"); } catch (Exception e) {}
        int parsed;
        try {
            parsed = Integer.parseInt(value);
        } catch (Exception e) {
            parsed = 0;
        }
        return parsed;
    }

    /**
     * Only image and video media types map to an external collection. Any other type gives null,
     * which dispatchAction treats as an item it cannot open.
     */
    public static Uri getMediaUri(int type) {
        switch (type) {
            case MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE:
                return MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            case MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO:
                return MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        }
        return null;
    }

    /**
     * Matching is exact and case-sensitive. A null or empty needle is never found. Values and each
     * of its elements must be non-null, because compareTo is called on every element until a
     * match.
     */
    public static boolean containsString(String[] values, String needle) {
        if (needle == null || needle.length() == 0) return false;
        if (values.length == 0) return false;
        for (int i = 0; i < values.length; i++) {
            if (values[i].compareTo(needle) == 0) return true;
        }
        return false;
    }

    /**
     * An id of -1 means every placed instance of widgetClass, looked up through AppWidgetManager;
     * any other id targets only that widget. The intent is explicit, so it reaches only that
     * provider class, and an empty id array is still sent when no instance is placed.
     */
    public static void sendWidgetUpdate(Context context, Class widgetClass, int appWidgetId) {
        Intent updateIntent = new Intent(context, widgetClass);
        updateIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        int[] widgetIds;
        if (appWidgetId == -1) {
            ComponentName name = new ComponentName(context, widgetClass);
            widgetIds = AppWidgetManager.getInstance(context).getAppWidgetIds(name);
        } else {
            widgetIds = new int[] { appWidgetId };
        }
        updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, widgetIds);
        context.sendBroadcast(updateIntent);
    }

    /**
     * A null layout does nothing. Ids that are not found are skipped, and a null listener leaves
     * the existing click handlers in place. All found views share the one listener.
     */
    public static void setClickListeners(View layout, int[] ids, ButtonClickListener listener) {
        if (layout == null) return;
        for (int i = 0; i < ids.length; i++) {
            View button = layout.findViewById(ids[i]);
            if (button != null && listener != null) button.setOnClickListener(listener);
        }
    }

    /**
     * Types 7 and up are grid widgets, so only their collection data for gridView1 is marked
     * changed and true is returned. Lower types return false, which dispatchAction takes as the
     * cue to rebuild the whole widget.
     */
    public static boolean notifyGridChanged(Context context, int widgetType, int appWidgetId) {
        if (widgetType < 7) return false;

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.gridView1);

        return true;
    }

    public static void setViewVisibility(View layout, int viewId, int visibility) {
        if (layout == null) return;
        View view;
        // A viewId of -1 targets the layout itself instead of a child.
        if (viewId == -1) {
            view = layout;
        } else {
            view = layout.findViewById(viewId);
        }
        if (view == null) return;

        view.setVisibility(visibility);
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK is needed because the context here can be a broadcast receiver's
     * rather than an activity's. The widget type travels under the "WIDGETCLASS" extra, and a
     * missing activity is silently ignored.
     */
    public static void showPreferences(Context context, int appWidgetId, int widgetType) {
        Intent configIntent = new Intent(context, Preferences.class);
        configIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        configIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        configIntent.putExtra("WIDGETCLASS", widgetType);
        try {
            context.startActivity(configIntent);
        } catch (ActivityNotFoundException e) {
            // Ignore when the activity cannot be started.
        }
    }

    /**
     * Covers six provider classes, and each broadcast reaches all placed instances of its class.
     */
    public static void updateAllWidgets(Context context) {
        WidgetUtil.sendWidgetUpdate(context, WidgetProvider6x1.class, -1);
        WidgetUtil.sendWidgetUpdate(context, WidgetProvider3x1.class, -1);
        WidgetUtil.sendWidgetUpdate(context, WidgetProvider4x1.class, -1);
        WidgetUtil.sendWidgetUpdate(context, WidgetProvider5x1.class, -1);
        WidgetUtil.sendWidgetUpdate(context, WidgetProvider1x1.class, -1);
        WidgetUtil.sendWidgetUpdate(context, GridViewWidgetProvider.class, -1);
    }

    /**
     * Scales by display density and rounds to the nearest pixel; for example 10 dp at density 1.5
     * gives 15 px.
     */
    public static int dpToPx(Context context, float dp) {
        float scale = context.getResources().getDisplayMetrics().density;
        return Math.round(dp * scale);
    }

    /**
     * A missing column gives 0, which a caller cannot tell apart from a stored 0.
     */
    public static int getIntColumn(Cursor cur, String columnName) {
        int columnIndex = cur.getColumnIndex(columnName);
        if (columnIndex != -1) {
            return cur.getInt(columnIndex);
        }
        return 0;
    }

    /**
     * Returns null when there is no resolver, and wraps any query failure in Exception("Error").
     * The caller owns the returned cursor and must close it. order is 0 for ascending, 1 for
     * descending, and -1 leaves the direction out. A maxCount of 0 or less means no limit.
     */
    public static Cursor queryWithSort(ContentResolver resolver, Uri mediaUri, String[] projection, String selection,
                                              String sortKey, int order, int maxCount) throws Exception {

        if (resolver == null) {
            return null;
        }

        // Before Android O the Bundle query form cannot be used, so direction and limit are
        // appended to the sort-order string. For example "date_added", order 1 and maxCount 20
        // give "date_added DESC limit 20".
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            try {
                String option = "";
                if (maxCount > 0)
                    option += " limit " + maxCount;
                // An order other than 0 or 1 leaves the sort key with no direction.
                switch (order) {
                case 0:
                    sortKey += " ASC";
                    break;
                case 1:
                    sortKey += " DESC";
                    break;
                }
                return resolver.query(mediaUri, projection, selection, null, sortKey + option);
            } catch (Exception e) {
                throw new Exception("Error", e);
            }
        }

        Bundle queryArgs = new Bundle();

        // From O on the query is described by a Bundle. Offset is always 0, and the limit is added
        // only for a positive maxCount.
        queryArgs.putInt(ContentResolver.QUERY_ARG_OFFSET, 0);
        if (maxCount > 0) {
            queryArgs.putInt(ContentResolver.QUERY_ARG_LIMIT, maxCount);
        }
        if (order != -1) {
            // The order value goes in unchanged; the platform's ascending and descending constants
            // are 0 and 1, matching the older branch.
            queryArgs.putInt(ContentResolver.QUERY_ARG_SORT_DIRECTION, order);
        }
        if (sortKey != null && sortKey.length() > 0) {
            // Several sort columns can be given separated by ';', for example "a;b" becomes ["a",
            // "b"].
            String[] keys = sortKey.split("[;]");
            queryArgs.putStringArray(ContentResolver.QUERY_ARG_SORT_COLUMNS, keys);
        }
        queryArgs.putString(ContentResolver.QUERY_ARG_SQL_SELECTION, selection);
        queryArgs.putStringArray(ContentResolver.QUERY_ARG_SQL_SELECTION_ARGS, null);

        Cursor cursor = null;

        try {
            cursor = WidgetApi.query(resolver, mediaUri, projection, queryArgs);
            return cursor;
        } catch (Exception e) {
            throw new Exception("Error", e);
        }
    }

    /**
     * Takes a window of ratio1:ratio2 shape from the bitmap, shifted from the centre by xdp and
     * ydp, and scales it into a new outputWidth by outputHeight bitmap. For example a 400x300
     * bitmap at 1:1 with no shift gives a 300x300 window starting at x 50. That window is sized by
     * the steps below, and the source rectangle then takes cropw/ratio1 by croph/ratio2 of it from
     * (left, top).
     */
    public static Bitmap cropBitmap(Bitmap bitmap, float xdp, float ydp, int outputWidth, int outputHeight, int ratio1, int ratio2) {
        int bw = bitmap.getWidth();
        int bh = bitmap.getHeight();

        float targetRatio = ratio1 / (float) ratio2;

        float bitmapRatio = bw / (float) bh;
        int cropw;
        int croph;
        // A landscape target on a portrait bitmap starts from the full width; every other case
        // starts from the full height.
        if (targetRatio > 1 && bitmapRatio < 1) {
            // The whole width
            cropw = bw;
        } else {
            croph = bh;
            cropw = Math.round(croph * targetRatio);
        }
        // A portrait target on a landscape bitmap is set to full height, replacing the first
        // block's result. Otherwise the height follows from the width and the ratio.
        if (targetRatio < 1 && bitmapRatio > 1) {
            // The whole height
            croph = bh;
            cropw = Math.round(croph * targetRatio);
        } else {
            croph = Math.round(cropw / targetRatio);
        }

        // If the window overflows, both sides shrink and keep the ratio. For example a 400x300
        // bitmap at 2:1 first gives 600x300, which becomes 400x200 here.
        if (cropw > bw) {
            float c = bw / (float) cropw;
            croph = Math.round(c * croph);
            cropw = Math.round(croph * targetRatio);
        }
        if (croph > bh) {
            float c = bh / (float) croph;
            cropw = Math.round(c * cropw);
            croph = Math.round(cropw / targetRatio);
        }

        Bitmap newbitmap = null;
        try {
            // If the output bitmap cannot be allocated, the input is returned as it is, still at
            // its own size rather than the output size.
            newbitmap = Bitmap.createBitmap(outputWidth, outputHeight, Bitmap.Config.ARGB_8888);
        } catch (Exception | OutOfMemoryError e) {
            return bitmap;
        }

        Paint paint = new Paint();
        // xdp and ydp are fractions of the crop size; for example xdp 0.1 on a 300-pixel-wide crop
        // moves the window 30 px right of centre.
        int scaledXd = Math.round(xdp * cropw);
        int left = (bw - cropw) / 2 + scaledXd;
        int scaledYd = Math.round(ydp * croph);
        int top = (bh - croph) / 2 + scaledYd;
        Rect sourceRect = new Rect(left, top, left + Math.round(cropw / (float) ratio1),
                top + Math.round(croph / (float) ratio2));
        Rect desRect = new Rect(0, 0, outputWidth, outputHeight);
        // drawBitmap scales the source rectangle to fill the whole output.
        new Canvas(newbitmap).drawBitmap(bitmap, sourceRect, desRect, paint);

        return newbitmap;
    }

    /**
     * Returns everything before the last '/', for example "/a/b/c.jpg" gives "/a/b". A path with
     * no slash comes back unchanged.
     */
    public static String getParentPath(String path) {
        if (path == null) return null;
        int i = path.lastIndexOf("/");
        if (i != -1) return path.substring(0, i);
        return path;
    }

    /**
     * Opens the unlock app's store listing in any app that handles the link. If no app can handle
     * it, the call does nothing.
     */
    public static void openPlayStore(Activity a) {
        Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=com.meltara.gallerywidgetunlock");

        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        try {
            a.startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            // Ignore when no application can open the link.
        }
    }

    public static boolean isDarkMode(Context context) {
        // Only the night bit of uiMode is kept, so any nonzero result means the night theme is on.
        int nightModeFlags = context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_YES;
        return nightModeFlags != 0;
    }

    public static boolean isEmpty(String key) {
        return (key == null || key.length() == 0);
    }

    // True when a matching key's version requirement is not met on this device.
    public static boolean isExcludedBySdk(String[] keys, int[] requiredVersions, String prefKey) {
        // requiredVersions runs parallel to keys. A positive value is the minimum SDK, a negative
        // value is the SDK from which the key is excluded, and 0 never excludes. For example -31
        // excludes on SDK 33, and 29 excludes on SDK 28. A null or empty prefKey is never
        // excluded.
        if (prefKey == null || prefKey.length() == 0)
            return false;
        for (int i = 0; i < keys.length; i++) {
            if (keys[i].equals(prefKey)) {
                int requiredVersion = requiredVersions[i];
                if (requiredVersion > 0 && Build.VERSION.SDK_INT < requiredVersion
                        || requiredVersion < 0 && Build.VERSION.SDK_INT >= -requiredVersion) {
                    return true;
                }
            }
        }
        return false;
    }

    public static void dispatchAction(Context context, Intent intent) {
        // The intent must carry an action or an "action" extra, because action is dereferenced
        // below without a null check.
        String action = intent.getAction();
        Bundle extras = intent.getExtras();
        if (extras != null && extras.containsKey("action")) {
            action = intent.getStringExtra("action");
        }
        // A missing widget id becomes -1, and a missing widget type becomes 0.
        int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
        int widgetType = intent.getIntExtra("WIDGETCLASS", 0);
        long currentTime = System.currentTimeMillis();

        // If Home refresh
        if (action.equals(AppWidgetManager.ACTION_APPWIDGET_UPDATE)) {
            // The plain update action is not handled here and sets no new alarm.
            return;
        }

        // State for the widget is loaded before branching. The item-click and update paths read
        // and save it.
        WidgetImageManager widgetConfig = new WidgetImageManager(context, appWidgetId, -1, widgetType);

        // Limited version
        if (action.startsWith("ITEM_BUYFULL")) {
            int textId = R.string.limitedtext;
            if (widgetType == 7) {
                textId = R.string.limitedtext_grid;
            }
            Intent configIntent = new Intent(context, AlertDialog.class);
            configIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            configIntent.putExtra("TEXT", textId);
            try {
                context.startActivity(configIntent);
            } catch (ActivityNotFoundException e) {

            }
            return;
        }

        // Displays Preferences activity.
        if (action.startsWith("GALLERYWIDGET.SHOWPREFS") && appWidgetId != -1) {
            WidgetUtil.showPreferences(context, appWidgetId, widgetType);
        }
        if (action.startsWith("GALLERYWIDGET.SHOWGRIDPREFS") && appWidgetId != -1) {
            WidgetUtil.showPreferences(context, appWidgetId, 7);
        }

        // Click on item
        if (action.startsWith("ITEM_CLICKED")) {
            // A missing CHECKSUM gives 0. Only -1 skips recomputing, and then both values are -1,
            // so a checksum difference never triggers a rebuild.
            long checksum = intent.getLongExtra("CHECKSUM", 0);
            long currentChecksum = -1;
            if (checksum != -1) {
                currentChecksum = widgetConfig.computeChecksum(context, null);
            }
            int type = intent.getIntExtra("TYPE", -1);
            boolean noChange = intent.getBooleanExtra("NOCHANGE", false);
            // A click changes the picture only when click-to-change is on, the widget is not
            // limited to an empty selection, the tapped item is an image or video, and NOCHANGE is
            // not set.
            boolean changed = widgetConfig.clickChange && (!widgetConfig.displaySelected || !WidgetUtil.isEmpty(widgetConfig.selectedIds)) && (type == MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE || type == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO)
                    && !noChange;
            if (changed) {
                // The refresh flag is saved before any rebuild, so the widget built next reads it.
                widgetConfig.needsRefresh = true;
                widgetConfig.saveState(context);
            }
            // Rebuilds when content changed or the click changed the picture. Grid widgets are
            // only told their data changed, because a true result from notifyGridChanged skips the
            // restart. That check runs only when the first conditions hold.
            if ((checksum != currentChecksum || changed) && !noChange && !notifyGridChanged(context, widgetType, appWidgetId)) {
                WidgetImageManager.startWidgetClass(context, widgetType, appWidgetId);
            }
            int id = intent.getIntExtra("ID", -1);
            // Type 10 opens preferences the same way showPreferences does, and type 5 stops here
            // with nothing more to do.
            if (type == 10) {
                Intent configIntent = new Intent(context, Preferences.class);
                configIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                configIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                configIntent.putExtra("WIDGETCLASS", widgetType);
                try {
                    context.startActivity(configIntent);
                } catch (ActivityNotFoundException e) {

                }
                return;
            } else if (type == 5) {
                return;
            }

            // When the click changed the picture and changeOnly is set, the item is not opened in
            // a viewer.
            if (changed && widgetConfig.changeOnly) return;

            Uri mediaUri = null;
            long newId = id;

            // The item is looked up by _ID to confirm it still exists. Only exactly one row opens
            // a viewer with read permission granted. A failed query, an unknown type or a missing
            // item falls through to the rebuild below.
            if (id != -1) {
                mediaUri = WidgetUtil.getMediaUri(type);
                if (mediaUri != null) {
                    Cursor cursor = null;
                    try {
                        cursor = context.getContentResolver().query(mediaUri, new String[] {
                                MediaStore.Images.Media._ID
                        }, MediaStore.Images.Media._ID + "=" + Long.toString(newId), null, null);
                    } catch (Exception e) {
                    }

                    if (cursor != null) {
                        int count = cursor.getCount();
                        cursor.close();

                        if (count == 1) {
                            Uri uri = WidgetImageManager.getMediaUri(type, newId);
                            Intent zoomIntent = new Intent(Intent.ACTION_VIEW);
                            zoomIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
                            // The MIME wildcard follows the media type, so a video player is
                            // offered for videos and an image viewer for everything else.
                            zoomIntent.setDataAndType(uri, type == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO ? "video/*" : "image/*");
                            try {
                                context.startActivity(zoomIntent);
                            } catch (Exception e) {
                                Toast
                                        .makeText(context, context.getResources().getString(R.string.showimageproblem), Toast.LENGTH_SHORT)
                                        .show();
                            }
                            return;
                        }
                    }
                }
            }

            // An item that cannot be opened causes a full rebuild instead.
            WidgetImageManager.startWidgetClass(context, widgetType, appWidgetId);
            return;
        }

        if (action.startsWith("WIDGET_UPDATE")) {
            boolean needsUpdate = false;
            long currentChecksum = -1;

            // A missing CHECKSUM becomes -1, which the check below treats as having no previous
            // value.
            long checksum = intent.getLongExtra("CHECKSUM", -1);
            boolean checksumCheck = intent.getBooleanExtra("CHECKSUMCHECK", false);

            PowerManager powerManager = (PowerManager) (context.getSystemService(Context.POWER_SERVICE));
            // Rebuilds happen only while the screen is on, unless changed content forces the flag
            // on below.
            boolean screenOn = powerManager != null && powerManager.isScreenOn();

            // New checksum
            if (checksumCheck) {
                // Checksum mode comes from scheduleUpdate's alarm when no interval is set. For
                // example a stored 1234 against a current 1250 rebuilds a non-grid widget. No
                // rebuild happens when the values match, when the current value is -1, or when
                // click-to-change is on with no interval. A grid widget gets a data-change notice
                // instead.
                currentChecksum = widgetConfig.computeChecksum(context, null);

                if (checksum == -1) {
                    // No previous checksum
                    needsUpdate = true;
                } else if (currentChecksum == checksum || currentChecksum == -1
                        || widgetConfig.clickChange && widgetConfig.getIntervalMinutes() == 0
                        || notifyGridChanged(context, widgetType, appWidgetId)) {
                    // "No change" mode
                } else {
                    needsUpdate = true;
                    // Changed content is updated even when the screen is off
                    screenOn = true;
                }
            } else {
                // Interval-based refresh
                if (widgetConfig.getIntervalMinutes() > 0 && widgetConfig.refreshTime + (widgetConfig.getIntervalMinutes() * 60 * 1000) < currentTime) {
                    // Interval mode rebuilds once the last refresh is older than the interval; for
                    // example 15 minutes is 900000 ms.
                    needsUpdate = true;
                }
            }

            // WIDGET_UPDATE_NOW forces the rebuild whether or not a change was found, but still
            // only with the screen on.
            if (needsUpdate || action.startsWith("WIDGET_UPDATE_NOW")) {
                if (screenOn) {
                    WidgetImageManager.startWidgetClass(context, widgetType, appWidgetId);
                }
            }

            // Rescheduling follows every update action, so the alarm chain continues.
            // currentChecksum stays -1 when no check ran.
            WidgetUtil.scheduleUpdate(context, widgetConfig, currentChecksum);
        }
    }

    public static void scheduleUpdate(Context context, WidgetImageManager widgetConfig, long currentChecksum) {
        // lastAlarm records when the next alarm is due, one minute ahead, and is saved with the
        // rest of the state.
        widgetConfig.lastAlarm = System.currentTimeMillis() + 60 * 1000;

        widgetConfig.saveState(context);

        int appWidgetId = widgetConfig.appWidgetId;
        int widgetType = widgetConfig.widgetType;

        // With an interval set, the alarm carries no checksum extras, so the next update takes the
        // interval branch.
        if (widgetConfig.getIntervalMinutes() > 0) {
            Class widgetClass = WidgetImageManager.getWidgetClass(widgetType);
            int pendingIntentFlags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE;

            Intent intent = new Intent(context, widgetClass);
            intent.setAction("WIDGET_UPDATE_" + appWidgetId);
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            intent.putExtra("WIDGETCLASS", widgetType);
            // Every widget uses request code 1, but the action includes the widget id, so each
            // widget gets its own PendingIntent. FLAG_UPDATE_CURRENT replaces the extras on an
            // existing one.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 1, intent, pendingIntentFlags);

            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // Cancelling first makes the new alarm replace any one already pending for this
            // widget.
            alarmManager.cancel(pendingIntent);
            long triggerTime = System.currentTimeMillis() + 60 * 1000;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // From Android S an exact alarm needs permission, so without it the code falls
                // through to an inexact alarm. A failed setExact also falls back the same way.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !alarmManager.canScheduleExactAlarms()) {

                } else {
                    try {
                        alarmManager.setExact(AlarmManager.RTC, triggerTime, pendingIntent);
                        return;
                    } catch (Exception e) {}
                }
            }
            alarmManager.set(AlarmManager.RTC, triggerTime, pendingIntent);
            return;
        }

        // A selection-only widget with no interval gets no further alarm, which ends its polling.
        if (widgetConfig.displaySelected)
            return;

        Class widgetClass = WidgetImageManager.getWidgetClass(widgetType);
        int pendingIntentFlags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE;

        Intent intent = new Intent(context, widgetClass);
        intent.setAction("WIDGET_UPDATE_" + appWidgetId);
        // The current checksum travels with the alarm so the next update can compare against it.
        intent.putExtra("CHECKSUM", currentChecksum);
        intent.putExtra("CHECKSUMCHECK", true);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        intent.putExtra("WIDGETCLASS", widgetType);

        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 1, intent, pendingIntentFlags);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        long triggerTime = System.currentTimeMillis() + 60 * 1000;
        alarmManager.cancel(pendingIntent);
        alarmManager.set(AlarmManager.RTC, triggerTime, pendingIntent);
    }

    /**
     * Rotates the bitmap in 3D around its centre. With drawIntoOriginal true the result is drawn back
     * into the original, cropped to its size; otherwise the original is recycled and the new
     * bitmap returned, so the caller must not use the original again (unless it is what is returned).
     */
    public static Bitmap rotateBitmap(Bitmap originalBitmap, float xRotate, float yRotate, float zRotate, boolean drawIntoOriginal) {
        if (originalBitmap == null) return null;

        // Original size
        int w = originalBitmap.getWidth();
        int h = originalBitmap.getHeight();

        // Matrix
        Matrix matrix = new Matrix();
        Camera camera = new Camera();

        // 3D transform, rotate on X, Y and Z axis.
        camera.rotate(xRotate, yRotate, zRotate);
        camera.getMatrix(matrix);

        // Center the bitmap
        matrix.preTranslate(-w / 2, -h / 2);
        // The bitmap centre is moved to the origin before the camera rotation and moved back
        // afterwards, so it turns about its centre. For example a 200x100 bitmap is shifted by
        // (-100, -50).
        matrix.postTranslate(w / 2, h / 2);

        // The transformed bitmap covers the bounding box of the rotated image, so it can be larger
        // than w by h.
        Bitmap tempBitmap = Bitmap.createBitmap(originalBitmap, 0, 0, w, h, matrix, true);
        if (drawIntoOriginal) {
            // Copy the new bitmap into the old
            Canvas canvas = new Canvas(originalBitmap);
            Paint paint = new Paint();
            Rect sourceRect = new Rect(0, 0, w, h);
            // These offsets centre an original-sized window on the rotated result; for example a
            // 240x140 result from 200x100 gives (20, 20).
            int offsetX = (tempBitmap.getWidth() - w) / 2;
            int offsetY = (tempBitmap.getHeight() - h) / 2;
            Rect deltaRect = new Rect(offsetX, offsetY, offsetX + w, offsetY + h);

            // Clearing to transparent keeps old pixels out of the corners that the rotated image
            // no longer covers.
            originalBitmap.eraseColor(0);
            canvas.drawBitmap(tempBitmap, deltaRect, sourceRect, paint);

            tempBitmap.recycle();

            return originalBitmap;
        } else {
            // Where nothing turns, the platform hands back the original itself, which stays.
            if (tempBitmap != originalBitmap)
                originalBitmap.recycle();

            return tempBitmap;
        }
    }

    public static void setTextOrHide(View layout, int resId, String text) {
        if (layout == null) return;
        TextView textView = null;
        // A resId of 0 means the layout itself is the TextView. Null or empty text uses GONE so
        // the view takes no space, and any non-empty text makes it visible again.
        if (resId == 0) {
            textView = (TextView)layout;
        } else {
            textView = layout.findViewById(resId);
        }
        if (textView == null) return;

        if (text != null && text.length() > 0) {
            textView.setText(text);
            textView.setVisibility(View.VISIBLE);
        } else {
            textView.setVisibility(View.GONE);
        }
    }
}
