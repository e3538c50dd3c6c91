/*
 * Routes button clicks for three screens by the mode fixed at construction. The activity is cast
 * to ImagesPicker in mode 0 and to MainActivity in mode 1, so the mode must match the host or the
 * cast throws. Mode 0 either returns the ticked picker items as a result extra and finishes, or
 * opens the system content chooser for images. Mode 2 only closes its screen. Mode 1 opens
 * app-wide or per-widget settings, or asks the launcher to pin a new widget. It tells widget
 * buttons from pin buttons by the view's tag and id range.
 */
package app.widget;

import android.app.Activity;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;

import com.meltara.gallerywidget.ImagesPicker;
import com.meltara.gallerywidget.MainActivity;
import com.meltara.gallerywidget.Preferences;
import com.meltara.gallerywidget.R;

/**
 * Button clicks of the picker (mode 0), the main screen (mode 1) and the date check screen
 * (mode 2).
 */
public final class ButtonClickListener implements View.OnClickListener {
    public final Activity activity;
    /**
     * Selects which branch of onClick runs; any value other than 0, 1 or 2 makes every click do
     * nothing.
     */
    public final int mode;

    public ButtonClickListener(Activity activity, int mode) {
        this.activity = activity;
        this.mode = mode;
    }

    @Override
    public final void onClick(View v) {
        int id = v.getId();
        if (mode == 0) {
            ImagesPicker picker = (ImagesPicker) activity;
            if (id == R.id.ok_button) {
                // Mode 0 returns the ticked directories, each followed by ";"; mode 1 the ticked
                // media ids joined by ";".
                String value = "";
                // Example: ticked directories "/a" and "/b" give "/a;/b;" in picker mode 0, while
                // ticked ids 5 and 9 give "5;9" in picker mode 1. With nothing ticked the value is
                // "".
                for (int i = 0; i < picker.items.size(); ++i) {
                    ImageItem item = (ImageItem) picker.items.get(i);
                    if (!item.checked)
                        continue;
                    // This is the picker's own mode, separate from the listener's mode, which is 0
                    // in this branch.
                    if (picker.mode == 0)
                        value += item.path + ";";
                    else
                        value += (value.length() == 0 ? "" : ";") + item.id;
                }
                Intent result = new Intent();
                // The extra key follows the picker mode, so the caller must read "DIRS" or "FILES"
                // to match.
                result.putExtra(picker.mode == 0 ? "DIRS" : "FILES", value);
                picker.setResult(Activity.RESULT_OK, result);
                picker.finish();
            } else if (id == R.id.add_images) {
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("image/*");
                // Lets the user choose several images in one go.
                intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                try {
                    // The chosen content comes back to the picker under request code 2. If no app
                    // handles the intent, the exception is swallowed and the click does nothing.
                    picker.startActivityForResult(intent, 2);
                } catch (ActivityNotFoundException e) {
                }
            }
        } else if (mode == 2) {
            if (id == R.id.understand)
                activity.finish();
        } else if (mode == 1) {
            MainActivity main = (MainActivity) activity;
            if (id == R.id.buyfull) {
                WidgetUtil.openPlayStore(main);
            } else if (id == R.id.understand) {
                main.finish();
            } else if (id == R.id.appsettings) {
                // The app-wide settings may change the language, so the screen is rebuilt on return.
                main.recreatePending = true;
                Intent intent = new Intent(main, Preferences.class);
                // INVALID_APPWIDGET_ID asks Preferences for the app-wide settings rather than one
                // widget's.
                intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
                main.startActivity(intent);
            } else if (v.getTag() instanceof Integer) {
                // A widget button: the tag is the provider index, the id the widget id plus 1000.
                Intent intent = new Intent(main, Preferences.class);
                // Example: view id 1042 opens the settings of widget 42.
                intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id - 1000);
                intent.putExtra("WIDGETCLASS", MainActivity.widgetSizes[(Integer) v.getTag()]);
                // Request code 1 lets MainActivity tell a returning widget settings screen apart.
                main.startActivityForResult(intent, 1);
            } else if (id >= 2000) {
                // A pin button; the system adds the new widget id to the callback broadcast.
                int index = id - 2000;
                // Example: view id 2003 gives index 3, which picks widgetSizes[3] and
                // widgetProviders[3].
                int widgetClass = MainActivity.widgetSizes[index];
                Intent callback = new Intent(main, MainActivity.widgetProviders[index]);
                // Widget class 7 asks for the grid's settings action; every other class gets the
                // plain one.
                callback.setAction(widgetClass == 7 ? "GALLERYWIDGET.SHOWGRIDPREFS" : "GALLERYWIDGET.SHOWPREFS");
                callback.putExtra("WIDGETCLASS", widgetClass);
                // Using the index as request code keeps one PendingIntent per provider, so
                // FLAG_UPDATE_CURRENT only refreshes the extras of the same index. FLAG_MUTABLE
                // lets the system fill in the new widget id.
                PendingIntent pendingIntent = PendingIntent.getBroadcast(main, index, callback,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
                WidgetApi.requestPinWidget(WidgetPermissions.getAppWidgetManager(main),
                        new ComponentName(main, MainActivity.widgetProviders[index]), pendingIntent);
            }
        }
    }
}
