/*
 * Keeps preference summaries current: when any shared preference changes, it finds the preference
 * with that key on the Preferences screen and has that screen refresh its summary.
 */
package app.widget;

import android.content.SharedPreferences;
import android.preference.Preference;

import com.meltara.gallerywidget.Preferences;

public final class PreferenceChangeListener implements SharedPreferences.OnSharedPreferenceChangeListener {

    public final Preferences preferences;

    public PreferenceChangeListener(Preferences preferences) {
        this.preferences = preferences;
    }

    @Override
    public final void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        Preference preference = preferences.findPreference(key);
        preferences.updateSummary(preference);
    }
}
