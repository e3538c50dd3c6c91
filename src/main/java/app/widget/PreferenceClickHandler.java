/*
 * Handles clicks on the Preferences screen by preference key. Two keys open ImagesPicker for a
 * result, one broadcasts a widget reset, and "save" saves and closes. Keys that are themselves
 * market:, mailto: or http links open in a viewer. Returning true marks a click as handled, while
 * a null or unmatched key returns false.
 */
package app.widget;

import android.appwidget.AppWidgetManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.preference.Preference;

import com.meltara.gallerywidget.GridViewWidgetProvider;
import com.meltara.gallerywidget.ImagesPicker;
import com.meltara.gallerywidget.Preferences;

public final class PreferenceClickHandler implements Preference.OnPreferenceClickListener {

    public final Preferences preferences;

    public PreferenceClickHandler(Preferences preferences) {
        this.preferences = preferences;
    }

    @Override
    public final boolean onPreferenceClick(Preference preference) {
        String key = preference.getKey();
        if (key == null) {
            return false;
        }

        if (key.equals("pickimagefile")) {
            // File picking uses request code 3 and sends the widget id, widget class and current
            // selected ids; a missing activity is ignored, but the click still counts as handled.
            Intent intent = new Intent(preferences.getBaseContext(), ImagesPicker.class);
            try {
                intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, preferences.appWidgetId);
                intent.putExtra("WIDGETCLASS", preferences.widgetClass);
                intent.putExtra("SELECTEDIDS", preferences.widgetHelper.selectedIds);
                preferences.startActivityForResult(intent, 3);
            } catch (ActivityNotFoundException ignored) {

            }
            return true;
        }

        if (key.equals("resetwidget")) {
            Context context = preferences.activityInstance;
            int appWidgetId = preferences.appWidgetId;
            Intent intent = new Intent(context, GridViewWidgetProvider.class);
            // The reset is a standard widget update broadcast to GridViewWidgetProvider, marked
            // with a RESET extra of true.
            intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            // -1 resets every placed widget of this provider
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS,
                    appWidgetId == -1
                    ? AppWidgetManager.getInstance(context)
                    .getAppWidgetIds(new ComponentName(context, GridViewWidgetProvider.class)) : new int[]{appWidgetId});
            intent.putExtra("RESET", true);
            context.sendBroadcast(intent);
            return true;
        }

        if (key.equals("selectdirectories")) {
            // Directory picking uses request code 1 and sends the current directory list instead
            // of selected ids.
            Intent intent = new Intent(preferences.getBaseContext(), ImagesPicker.class);
            try {
                intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, preferences.appWidgetId);
                intent.putExtra("WIDGETCLASS", preferences.widgetClass);
                intent.putExtra("DIRS", preferences.widgetHelper.directories);
                preferences.startActivityForResult(intent, 1);
            } catch (ActivityNotFoundException ignored) {

            }
            return true;
        }

        if (key.equals("save")) {
            // "save" does not return here; it falls through the link check, which it fails, and
            // ends with false.
            preferences.saveAndClose();
        }

        if (key.startsWith("market:") || key.startsWith("mailto:") || key.startsWith("http")) {
            // The key itself is parsed as the URI to view; if no app can show it, the click is
            // still reported as handled.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(key));
            try {
                preferences.startActivity(intent);
            } catch (ActivityNotFoundException ignored) {

            }
            return true;
        }

        return false;
    }
}
