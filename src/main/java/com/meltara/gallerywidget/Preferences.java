/*
 * Settings screen for one widget, or for the whole app when no widget id is given. onCreate works
 * out the widget id and class from the launching intent, falling back to the provider's update
 * period. It asks for media read permission, then copies the widget's own preferences file into
 * the default preferences. That default file is the working copy that the XML screen, the change
 * listener and onActivityResult all edit. Entries are removed, disabled or given summaries by
 * widget class, SDK level and unlock state. Back runs saveAndClose, which copies the working copy
 * back, refreshes the widget manager and updates the widgets before finishing.
 */
package com.meltara.gallerywidget;

import app.widget.PreferenceChangeListener;
import app.widget.PreferenceClickHandler;
import app.widget.WidgetImageManager;
import app.widget.WidgetPermissions;
import app.widget.WidgetUtil;

import android.Manifest;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.provider.MediaStore;
import android.view.KeyEvent;

import java.util.Map;

/**
 * Built on the deprecated android.preference API, which is why deprecation warnings are suppressed
 * for the whole class.
 */
@SuppressWarnings("deprecation")
public class Preferences extends PreferenceActivity {
	//Android 13
	public static final String permissionSdkNames[]	= {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO};
	/**
	 * Parallel to permissionSdkNames, index for index. onCreate passes both arrays to
	 * WidgetUtil.isExcludedBySdk to decide which entries of runtimePermissions are checked on the
	 * running SDK.
	 */
	public static final int	permissionSdkLevels[]	= {-Build.VERSION_CODES.TIRAMISU, Build.VERSION_CODES.TIRAMISU, Build.VERSION_CODES.TIRAMISU};
	/**
	 * Requested as one array in onCreate; RenameActivity requests the same array.
	 */
	public static final String runtimePermissions[]	= {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO};
	//keys hidden depending on the SDK level
	public static final String[] sdkHiddenKeys		= { "usetakensort"		};
	/**
	 * Parallel to sdkHiddenKeys and read by isHiddenBySdk. Q is 29, so on SDK 28 the check 28 < 29
	 * hides "usetakensort", and from SDK 29 on it is shown.
	 */
	public static final int[] sdkHiddenLevels		= {Build.VERSION_CODES.Q };
	/**
	 * Removed from the screen only when widgetClass is 7; hiddenForWidgetKeys below are removed
	 * for every other class.
	 */
	public static final String[] hiddenForSuperImageKeys = {
			"superimage", "numofrows", "clickchange", "changeonly", "aspect", "maintainaspectratio" };
	public static final String[] hiddenForWidgetKeys = {
			"limitimages", "backgroundtype", "imagesize", "namebelowimage", "resetwidget" };
	/**
	 * While WidgetImageManager.unlocked is false these entries are disabled and their summary is
	 * replaced by the full-version notice.
	 */
	public static final String[] fullVersionOnlyKeys = {
			"ownbackgroundcolor", "backgroundcolor", "datecolor", "outlinecolor", "saturation", "colortint", "effect", "shadowcolor", "shadowsize", "increaseinterval"};
	/**
	 * Matched against preference keys in applyPreferenceVisibility; a matching entry is disabled
	 * once the app is unlocked.
	 */
	public static final String[] storeUrlKeys		= {"https://play.google.com/store/apps/details?id=com.meltara.gallerywidgetunlock"};
	/**
	 * Paired index for index with summaryUnitStringIds, so "age" maps to prefsdays and
	 * "randomcycle" to prefsmins; both arrays must keep the same length and order.
	 */
	public static final String[] summaryUnitKeys		= {"transparency", 	"age", 	"width", 	"height", 	"minsize", 	"randomcycle", 	"numofrows", 	"imagepadding",  	"bordersize", "roundcorners", 	"saturation", 	"textsize",   "shadowsize", "increaseinterval"};
	public static final int[]    summaryUnitStringIds= {R.string.prefspercents, R.string.prefsdays, R.string.prefspixels, R.string.prefspixels, R.string.prefskB, R.string.prefsmins, R.string.prefsrows, R.string.prefsdp, 			R.string.prefsdp,   R.string.prefsdp,     		R.string.prefspercents, R.string.prefsdp,     R.string.prefsdp,     R.string.increaseinterval_desc};
	/**
	 * widgetPrefs is the per-widget file; defaultPrefs is the working copy the screen edits
	 * between onCreate and saveAndClose.
	 */
	public SharedPreferences widgetPrefs, defaultPrefs;
	/**
	 * An appWidgetId equal to INVALID_APPWIDGET_ID selects the app-wide XML. widgetClass 0 makes
	 * saveAndClose update all widgets, and class 7 switches which keys are hidden.
	 */
	public int appWidgetId, widgetClass;

	//a positive level hides the key below that SDK level, a negative one from its absolute value on
	public static boolean isHiddenBySdk(String[] keys, int[] levels, String key){
		if (key != null && key.length() != 0){
			for (int t=0;t<keys.length;t++){
				if (keys[t].equals(key)){
					int level = levels[t];
					if ((level > 0 && Build.VERSION.SDK_INT < level) ||
							(level < 0 && Build.VERSION.SDK_INT >= -level)){
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Created in onCreate once widgetClass is known. onActivityResult writes chosen directories
	 * and ids into it, and saveAndClose reloads and saves it.
	 */
	public WidgetImageManager widgetHelper;
	/**
	 * Refreshed on every onResume.
	 */
	public final String[] summaryPreferenceKeys = {"transparency", "language"};

	/**
	 * The working copy goes back into the widget's file before loadSettings and saveState run. The
	 * result intent carries the id and class. Class 0 updates every widget; any other class
	 * notifies and restarts only that widget.
	 */
	public final void saveAndClose(){//save preferences
		if (widgetPrefs != null) {
			copyPreferences(defaultPrefs, widgetPrefs);
		}
		widgetHelper.loadSettings(this, false);
		widgetHelper.needsRefresh = true;
		widgetHelper.saveState(this);
		Intent resultValue = new Intent();
		resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		resultValue.putExtra("WIDGETCLASS", widgetClass);
		setResult(RESULT_OK, resultValue);
		if (widgetClass == 0){
			WidgetUtil.updateAllWidgets(this);
		} else {
			WidgetUtil.notifyGridChanged(this, widgetClass, appWidgetId);
			WidgetImageManager.startWidgetClass(this, widgetClass, appWidgetId);
		}
		finish();
	}

	/**
	 * Clears the target first, so keys absent from the source vanish from it. Only String,
	 * Integer, Long, Float and Boolean values are copied; any other value type, such as a string
	 * set, is dropped.
	 */
	public static void copyPreferences(SharedPreferences inSource, SharedPreferences outTarget) {
		SharedPreferences.Editor prefsEditor = outTarget.edit();
		prefsEditor.clear();
		Map<String, ?> entries = inSource.getAll();
		for (Map.Entry<String, ?> entry : entries.entrySet()) {
			Object v = entry.getValue();
			String key = entry.getKey();
			if (v instanceof String) {
				prefsEditor.putString(key, ((String) v));
			} else if (v instanceof Integer) {
				prefsEditor.putInt(key, (Integer) v);
			} else if (v instanceof Long) {
				prefsEditor.putLong(key, (Long) v);
			} else if (v instanceof Float) {
				prefsEditor.putFloat(key, (Float) v);
			} else if (v instanceof Boolean) {
				prefsEditor.putBoolean(key, (Boolean) v);
			}
		}
		// commit writes synchronously, so callers that read the target right afterwards see the
		// copied values.
		prefsEditor.commit();
	}

	/**
	 * Shared by every leaf preference except ColorPickerPreference entries.
	 */
	public final PreferenceClickHandler preferenceClickListener = new PreferenceClickHandler(this);

	/**
	 * Returns the _ID of the first row the content resolver gives for the uri, or -1 when the
	 * cursor has no rows.
	 */
	public final int queryImageId(Uri uri){
		String selection = null;
		String[] selectionArgs = null;
		String[] projection = {MediaStore.Images.Media.DATA, MediaStore.Images.Media._ID };
		final Cursor mediaCursor = getContentResolver().query(uri, projection, selection, selectionArgs, null);
		int imageId = -1;
		if (mediaCursor.moveToFirst()) {
			imageId = mediaCursor.getInt(mediaCursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID));
		}
		mediaCursor.close();
		return imageId;
	}

	@Override
	public final void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if (resultCode != RESULT_OK) {
			return;
		}
		SharedPreferences.Editor editor = defaultPrefs.edit();
		switch(requestCode){
			case 1:
				widgetHelper.directories = intent.getStringExtra("DIRS");
				editor.putString("dirs", widgetHelper.directories);
				break;
			case 3:
				widgetHelper.selectedIds = intent.getStringExtra("FILES");
				editor.putString("selectedids", widgetHelper.selectedIds);
				break;
			case 2:
				Uri uri = intent.getData();
				if (uri != null){
					int imageId = queryImageId(uri);
					if (imageId != -1){
						editor.putInt("selectedid", imageId);
					}
				} else {
					// Several picked items are joined with ";": ids 12 and 40 around an
					// unresolvable item give "12;40". When no item resolves, an empty string is
					// stored.
					ClipData clipData = intent.getClipData();
					if (clipData != null){
						int itemCount = clipData.getItemCount();
						String selectedIds = "";
						if (itemCount > 0){
							for (int t=0;t<itemCount;t++){
								ClipData.Item item = clipData.getItemAt(t);
								uri = item.getUri();
								int imageId = queryImageId(uri);
								if (imageId != -1){
									if (selectedIds.length() > 0){
										selectedIds += ";";
									}
									selectedIds += imageId;
								}
							}
						}
						editor.putString("selectedids", selectedIds);
					}
				}
				break;
		}
		editor.commit();
	}

	@Override
	public final void onRequestPermissionsResult(final int requestCode, String permissions[], int[] grantResults) {
	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		// The theme is set before super.onCreate so the screen is built with it.
		setTheme((WidgetUtil.isDarkMode(this))?R.style.MyThemeDark:R.style.MyThemeLight);
		super.onCreate(savedInstanceState);
		activityInstance = this;
		Intent intent = getIntent();
		appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
		// -1 marks a class not supplied by the caller.
		widgetClass = intent.getIntExtra("WIDGETCLASS", -1);
		if (widgetClass == -1){
			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(activityInstance);
			AppWidgetProviderInfo widgetProviderInfo = appWidgetManager.getAppWidgetInfo(appWidgetId);
			if (widgetProviderInfo != null) {
				//the widget class is encoded in the update period
				int updatePeriod = widgetProviderInfo.updatePeriodMillis;
				// updatePeriodMillis 60003 gives index 3, so widgetClass becomes
				// MainActivity.widgetSizes[3]. Values outside 60000 to 60005 leave widgetClass at
				// -1, and an unknown widget gets class 0.
				updatePeriod -= 60000;
				if (updatePeriod >= 0 && updatePeriod < 6){
					widgetClass = MainActivity.widgetSizes[updatePeriod];
				}
			} else {
				widgetClass = 0;
			}
		}
		String[] permissions = runtimePermissions;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			//RUNTIME PERMISSION, API23
			int permissionsNeeded;
			permissionsNeeded = permissions.length;
			// The first permission that is neither excluded for this SDK nor granted triggers one
			// request for the whole array, and then the loop stops.
			for (int t=0; t < permissionsNeeded; t++) {
				if (!WidgetUtil.isExcludedBySdk(permissionSdkNames, permissionSdkLevels, permissions[t])) {
					if (checkSelfPermission(permissions[t]) != PackageManager.PERMISSION_GRANTED) {
						if (permissions[t].equals(Manifest.permission.ANSWER_PHONE_CALLS) && Build.VERSION.SDK_INT < Build.VERSION_CODES.O){
							continue;
						}
						WidgetPermissions.requestPermissions(this, permissions);
						break;
					}
				}
			}
		}
		widgetHelper = new WidgetImageManager(Preferences.this, appWidgetId, -1, widgetClass);
		defaultPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Widget id 42 uses the file "WIDGETPREFS-42".
		String name = "WIDGETPREFS-" + appWidgetId;
		widgetPrefs = getSharedPreferences(name, Context.MODE_PRIVATE);
		if (!widgetPrefs.getBoolean("OWN", false)) {
			SharedPreferences.Editor prefsEditor = widgetPrefs.edit();
			prefsEditor.putBoolean("OWN", true);
			prefsEditor.commit();
		}
		// The default file is cleared and filled from the widget's file before the XML is loaded,
		// so the screen shows this widget's values.
		copyPreferences(widgetPrefs, defaultPrefs);
		int prefsXml = (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID)?R.xml.prefs:R.xml.widgetprefs;
		addPreferencesFromResource(prefsXml);//load preferences after reading default values
		PreferenceScreen preferenceScreen = getPreferenceScreen();
		// When an entry is removed, the next one moves into index t, so t steps back to avoid
		// skipping it.
		for (int t = 0; t < preferenceScreen.getPreferenceCount(); t++){
			Preference preference = preferenceScreen.getPreference(t);
			if ((widgetClass == 7 && WidgetUtil.containsString(hiddenForSuperImageKeys, preference.getKey()))
				|| (widgetClass != 7 && WidgetUtil.containsString(hiddenForWidgetKeys, preference.getKey()))
				|| isHiddenBySdk(sdkHiddenKeys, sdkHiddenLevels, preference.getKey())) {
				preferenceScreen.removePreference(preference);//remove
				t--;
			} else {
				applyPreferenceVisibility(preference, preferenceScreen);
				// maintainaspectratio is removed in there, so the index steps back for it too.
				if (t < preferenceScreen.getPreferenceCount() && preferenceScreen.getPreference(t) != preference) t--;
			}
		}
		// The listener is registered after the copy above, so that copy does not trigger it;
		// onDestroy unregisters it.
		prefChangeListener = new PreferenceChangeListener(this);
		defaultPrefs.registerOnSharedPreferenceChangeListener(prefChangeListener);
	}

	/**
	 * Recurses through nested screens, passing each screen as the parent so hidden children are
	 * removed. Categories recurse with a null parent, so hidden children inside them are only
	 * disabled. Leaf entries get the shared click listener and a summary.
	 */
	public final void applyPreferenceVisibility(Preference preference, PreferenceScreen preferenceScreen) {
		String key = preference.getKey();
		if ((WidgetUtil.containsString(storeUrlKeys, key) &&
				WidgetImageManager.unlocked) ||
					(WidgetUtil.containsString(fullVersionOnlyKeys, key) &&
					!WidgetImageManager.unlocked)){
			preference.setEnabled(false);
		}
		int t;
		if ((widgetClass == 7 && WidgetUtil.containsString(hiddenForSuperImageKeys, preference.getKey()))
			|| (widgetClass != 7 && WidgetUtil.containsString(hiddenForWidgetKeys, preference.getKey()))
			|| (widgetClass != 1 && key != null && key.equals("maintainaspectratio"))
			|| isHiddenBySdk(sdkHiddenKeys, sdkHiddenLevels, key)) {
			if (preferenceScreen != null){
				preferenceScreen.removePreference(preference);
			} else {
				preference.setEnabled(false);
			}
		} else if (preference instanceof PreferenceScreen) {
			PreferenceScreen preferenceNextScreen = (PreferenceScreen) preference;
			if (WidgetUtil.containsString(fullVersionOnlyKeys, preference.getKey()) &&
					!WidgetImageManager.unlocked){
				preference.setSummary(getResources().getString(R.string.onlyinfullversion));
			}
			for (t = 0; t < preferenceNextScreen.getPreferenceCount(); t++) {
				int count = preferenceNextScreen.getPreferenceCount();
				applyPreferenceVisibility(preferenceNextScreen.getPreference(t), preferenceNextScreen);
				// A removed item shifts the next one into this index, so the index steps back.
				if (preferenceNextScreen.getPreferenceCount() < count) t--;
			}
		} else if (preference instanceof PreferenceCategory) {
			PreferenceGroup preferenceCategory = (PreferenceCategory) preference;
			for (t = 0; t < preferenceCategory.getPreferenceCount(); t++) {
				applyPreferenceVisibility(preferenceCategory.getPreference(t), null);
			}
		} else {
			// Color pickers keep their own click handling and are not given the shared listener.
			if (!(preference instanceof ColorPickerPreference)){
				preference.setOnPreferenceClickListener(preferenceClickListener);
			}
			if (WidgetUtil.containsString(fullVersionOnlyKeys, preference.getKey()) &&
					!WidgetImageManager.unlocked){
				preference.setSummary(getResources().getString(R.string.onlyinfullversion));
			}
			// The summary is only recomputed when the full-version notice was not set, so the
			// notice is not overwritten.
			if (!WidgetUtil.containsString(fullVersionOnlyKeys, preference.getKey()) ||
					WidgetImageManager.unlocked){
				updateSummary(preference);//set summary
			}
		}
	}

	/**
	 * Sets the summary by type: a list shows its chosen entry label, a text entry shows
	 * WidgetUtil.formatLabel of its text, and a seek bar shows formatLabel of its stored int. A
	 * null preference is ignored.
	 */
	public final void updateSummary(Preference preference) {
		if (preference == null){
			return;
	    } else if (preference instanceof ListPreference) {
	        ListPreference tempPreference = (ListPreference) preference;
	        CharSequence label = tempPreference.getEntry();
	        String labelName = null;
	        if (label != null) {
	            labelName = label.toString();
	        }
	        if (labelName != null) {
	        	preference.setSummary(labelName);
	        }
		}
		if (preference instanceof EditTextPreference){
			EditTextPreference editPreference = (EditTextPreference)preference;
	    	preference.setSummary(WidgetUtil.formatLabel(this, preference.getKey(), editPreference.getText()));
	    }
		if (preference instanceof SeekBarPreference){
			SharedPreferences shared = preference.getSharedPreferences();
			if (shared != null && preference.getKey() != null){
				// -1 is the "unset" default, so a missing key leaves the summary as it is, as does
				// a stored -1.
				int value = shared.getInt(preference.getKey(), -1);
				if (value != -1){
					String valueString = Integer.toString(value);
					preference.setSummary(WidgetUtil.formatLabel(this, preference.getKey(), valueString));
				}
			}
		}
	}

	public PreferenceChangeListener prefChangeListener;
	public Preferences activityInstance;

	@Override
	public final void onDestroy() {
		// Both are checked because onCreate may not have reached the registration.
		if (prefChangeListener != null && defaultPrefs != null){
			defaultPrefs.unregisterOnSharedPreferenceChangeListener(prefChangeListener);
		}
		super.onDestroy();
	}


	@Override
	public final boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean retValue;
		switch (keyCode){
			case KeyEvent.KEYCODE_BACK:
				// Back always saves the working copy and closes, and the event is consumed, so the
				// default back handling does not run.
				saveAndClose();
				retValue = true;
				break;
			default:
				retValue = super.onKeyDown(keyCode, event);
				break;
		}
		return retValue;
	}

	@Override
	public final void onResume() {//refresh the summaries
		super.onResume();

		for (int t = 0; t < summaryPreferenceKeys.length; t++) {
			// findPreference returns null for a key not in the loaded XML, which updateSummary
			// ignores.
			updateSummary(findPreference(summaryPreferenceKeys[t]));
		}
	}

}
