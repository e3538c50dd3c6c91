/*
 * Static wrappers around two platform calls: one asks the launcher to pin a widget, with no extras
 * and a callback PendingIntent, and one runs a ContentResolver query that takes its arguments in a
 * Bundle.
 */
package app.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

public abstract class WidgetApi {
    public static void requestPinWidget(AppWidgetManager mgr, ComponentName cn, PendingIntent pi) {
        mgr.requestPinAppWidget(cn, null, pi);
    }

    public static Cursor query(ContentResolver cr, Uri uri, String[] projection, Bundle bundle) {
        return cr.query(uri, projection, bundle, null);
    }
}
