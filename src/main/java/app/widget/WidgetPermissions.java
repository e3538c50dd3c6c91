/*
 * Static helpers that fetch the AppWidgetManager system service for MainActivity and request
 * runtime permissions from three activities, each with request code 1, so every activity's result
 * callback sees that code. getWidgetManager returns the same service typed as Object.
 */
package app.widget;

import android.appwidget.AppWidgetManager;

import com.meltara.gallerywidget.MainActivity;
import com.meltara.gallerywidget.Preferences;
import com.meltara.gallerywidget.RenameActivity;

public abstract class WidgetPermissions {
    public static AppWidgetManager getAppWidgetManager(MainActivity activity) {
        return activity.getSystemService(AppWidgetManager.class);
    }

    public static void requestPermissions(MainActivity activity, String[] toRequest) {
        activity.requestPermissions(toRequest, 1);
    }

    public static void requestPermissions(Preferences activity, String[] toRequest) {
        activity.requestPermissions(toRequest, 1);
    }

    public static void requestPermissions(RenameActivity activity, String[] permissions) {
        activity.requestPermissions(permissions, 1);
    }

    public static Object getWidgetManager(MainActivity activity) {
        return activity.getSystemService(AppWidgetManager.class);
    }
}
