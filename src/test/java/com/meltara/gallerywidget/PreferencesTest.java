/*
 * Tests the per-widget settings activity under Robolectric. placeWidget creates a widget through
 * the shadow AppWidgetManager and binds provider info read from the provider XML. open then starts
 * Preferences for that widget id, and tap and ok drive preference rows and their dialogs. One test
 * edits transparency and border colour, backs out, and checks both the widget's SharedPreferences
 * file and the redrawn widget bitmap. Others check which keys each widget class hides or locks,
 * the SDK hiding rule, copyPreferences and label formatting.
 */
package com.meltara.gallerywidget;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;

import app.widget.MediaFixture;
import app.widget.WidgetUtil;
import app.widget.stub.MediaStoreProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * NATIVE graphics mode gives real bitmap pixels, which centreAlpha reads from the redrawn widget.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PreferencesTest {
	@Rule public TemporaryFolder folder = new TemporaryFolder();
	/**
	 * Context used for AppWidgetManager, resources and the per-widget preference files.
	 */
	final Application app = RuntimeEnvironment.getApplication();

	/** Places a widget as the home screen does, binding the provider info read from its XML (its view comes with the next update). */
	int placeWidget(Class provider, int providerXml) throws Exception {
		// The new id has no view yet; the widget is only drawn when an update reaches the
		// provider.
		int id = shadowOf(AppWidgetManager.getInstance(app)).createWidget(provider, R.layout.widget);
		// Reads the provider XML resource so the bound info carries the same update period the app
		// declares.
		XmlResourceParser xml = app.getResources().getXml(providerXml);
		while (xml.next() != XmlResourceParser.START_TAG);
		AppWidgetProviderInfo info = new AppWidgetProviderInfo();
		info.provider = new ComponentName(app, provider);
		// Reads the attribute in the android namespace from the root element the loop stopped on,
		// defaulting to 0 when it is absent.
		info.updatePeriodMillis = xml.getAttributeIntValue("http://schemas.android.com/apk/res/android", "updatePeriodMillis", 0);
		// Binds the info to the id so that later lookups of this widget's provider info return it.
		shadowOf(AppWidgetManager.getInstance(app)).putWidgetInfo(id, info);
		return id;
	}

	Preferences open(int id) {
		// EXTRA_APPWIDGET_ID tells the settings screen which widget's file to load and save.
		Preferences p = Robolectric.buildActivity(Preferences.class,
				new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).setup().get();
		// Runs work the activity posted during setup before any preference is looked up.
		shadowOf(Looper.getMainLooper()).idle();
		return p;
	}

	/** Taps the preference's row in the screen's list. */
	static AlertDialog tap(Preferences p, String key) {
		// Finds the adapter position by identity with the Preference object, because the list
		// shows Preference items rather than keys.
		ListView list = p.getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (list.getAdapter().getItem(i) == p.findPreference(key))
				list.performItemClick(null, i, i);
		shadowOf(Looper.getMainLooper()).idle();
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/**
	 * Depth-first walk that collects v and every descendant of type c; with View.class it returns
	 * every view in the tree.
	 */
	static <T extends View> List<T> views(View v, Class<T> c, List<T> out) {
		if (c.isInstance(v)) out.add(c.cast(v));
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) views(((ViewGroup) v).getChildAt(i), c, out);
		return out;
	}

	static void ok(AlertDialog d) {
		// Presses the positive button and idles so the dialog's listeners and any posted save have
		// run.
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	int centreAlpha(int id) {
		// Reads the view the shadow manager last received for this widget; it exists only after an
		// update has drawn it.
		View widget = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(id);
		// Takes the first ImageView with id image and samples the alpha of its centre pixel.
		Bitmap b = ((BitmapDrawable) views(widget, ImageView.class, new ArrayList<>()).stream()
				.filter(v -> v.getId() == R.id.image).findFirst().get().getDrawable()).getBitmap();
		return Color.alpha(b.getPixel(b.getWidth() / 2, b.getHeight() / 2));
	}

	@Test
	public void editingAWidgetsSettingsAndGoingBackSavesAndRedrawsIt() throws Exception {
		MediaStoreProvider store = Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
		// A real blue photo under DCIM, dated now, so the widget has something to draw when it is
		// updated.
		MediaFixture.add(store, new File(folder.getRoot(), "DCIM/a.jpg"), 400, 300, Color.BLUE, System.currentTimeMillis());
		int id = placeWidget(WidgetProvider3x1.class, R.xml.widgetprovider3x1);
		Preferences p = open(id);

		// Transparency is edited through a seek-bar dialog; a progress of 50 becomes the summary
		// "50 %".
		AlertDialog seek = tap(p, "transparency");
		views(seek.getWindow().getDecorView(), SeekBar.class, new ArrayList<>()).get(0).setProgress(50);
		ok(seek);
		assertEquals("50 %", String.valueOf(p.findPreference("transparency").getSummary()));

		AlertDialog colors = tap(p, "bordercolor");
		View decor = colors.getWindow().getDecorView();
		for (View v : views(decor, View.class, new ArrayList<>()))
			if (v.getBackground() instanceof ColorDrawable && ((ColorDrawable) v.getBackground()).getColor() == Color.RED) v.performClick();
		// The first seek bar in the colour dialog sets alpha, so 128 with red gives argb(128, 255,
		// 0, 0).
		views(decor, SeekBar.class, new ArrayList<>()).get(0).setProgress(128);
		ok(colors);

		// Back is what saves the edits, finishes the screen and triggers the redraw checked below.
		p.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(p.isFinishing());
		// Each widget has its own preference file, named WIDGETPREFS- followed by its id.
		SharedPreferences saved = app.getSharedPreferences("WIDGETPREFS-" + id, 0);
		assertEquals(50, saved.getInt("transparency", -1));
		assertEquals(Color.argb(128, 255, 0, 0), saved.getInt("bordercolor", -1));
		// no name was typed, so the main screen labels the widget by its rows
		assertFalse(saved.contains("widgetname"));
		// the redraw request reached this widget's provider
		assertEquals(128, centreAlpha(id), 2);
	}

	@Test
	public void keysAreHiddenByClassAndSdkAndLockedWhileLimited() throws Exception {
		Preferences row = open(placeWidget(WidgetProvider3x1.class, R.xml.widgetprovider3x1));
		// A 3x1 widget is reported as class 3.
		assertEquals(3, row.widgetClass);
		// Each of these keys is removed entirely for class 3 rather than just disabled.
		for (String key : new String[] {"limitimages", "backgroundtype", "imagesize", "namebelowimage", "resetwidget", "maintainaspectratio"})
			assertNull(key, row.findPreference(key));
		assertNotNull(row.findPreference("superimage"));
		assertNotNull(row.findPreference("usetakensort"));
		// Each full-version key stays visible but is disabled, with its summary replaced by the
		// full-version notice.
		for (String key : Preferences.fullVersionOnlyKeys) {
			assertFalse(key, row.findPreference(key).isEnabled());
			assertEquals(key, app.getString(R.string.onlyinfullversion), row.findPreference(key).getSummary());
		}
		// The first store link key stays clickable.
		assertTrue(row.findPreference(Preferences.storeUrlKeys[0]).isEnabled());
		// in a nested screen too, each hidden key goes, the one after a removed one as well
		PreferenceScreen nested = row.getPreferenceManager().createPreferenceScreen(row);
		for (String key : new String[] {"limitimages", "backgroundtype", "age"}) {
			Preference preference = new Preference(row);
			preference.setKey(key);
			nested.addPreference(preference);
		}
		row.applyPreferenceVisibility(nested, null);
		assertEquals(1, nested.getPreferenceCount());
		// imagepadding follows the removed maintainaspectratio
		assertEquals("2 dp", String.valueOf(row.findPreference("imagepadding").getSummary()));
		// Size summaries carry their unit, here 20 kB.
		assertEquals("20 kB", String.valueOf(row.findPreference("minsize").getSummary()));

		Preferences single = open(placeWidget(WidgetProvider1x1.class, R.xml.widgetprovider1x1));
		assertEquals(1, single.widgetClass);
		// A 1x1 widget is class 1 and keeps maintainaspectratio, which class 3 loses.
		assertNotNull(single.findPreference("maintainaspectratio"));

		Preferences grid = open(placeWidget(GridViewWidgetProvider.class, R.xml.widgetprovidergrid));
		// The grid widget is class 7; it drops every super-image key but keeps resetwidget and
		// limitimages.
		assertEquals(7, grid.widgetClass);
		for (String key : Preferences.hiddenForSuperImageKeys) assertNull(key, grid.findPreference(key));
		assertNotNull(grid.findPreference("resetwidget"));
		assertNotNull(grid.findPreference("limitimages"));

		String[] keys = {"a", "b", "c"};
		// The results depend on the SDK level the test runs under: 36 and -35 hide their keys, -36
		// does not, and a key missing from the array is not hidden.
		int[] levels = {36, -35, -36};
		assertTrue(Preferences.isHiddenBySdk(keys, levels, "a"));
		assertTrue(Preferences.isHiddenBySdk(keys, levels, "b"));
		assertFalse(Preferences.isHiddenBySdk(keys, levels, "c"));
		assertFalse(Preferences.isHiddenBySdk(keys, levels, "d"));
	}

	@Test
	public void copyPreferencesReplacesTheTargetAndLabelsCarryUnits() {
		SharedPreferences source = app.getSharedPreferences("source", 0), target = app.getSharedPreferences("target", 0);
		source.edit().putString("s", "x").putInt("i", 1).putLong("l", 2L).putFloat("f", 3f).putBoolean("b", true)
				.putStringSet("set", java.util.Collections.singleton("y")).commit();
		// A key only the target has, used to show that copying replaces the target rather than
		// merging into it.
		target.edit().putInt("stale", 9).commit();
		Preferences.copyPreferences(source, target);
		java.util.Map<String, Object> expected = new java.util.HashMap<>(source.getAll());
		// The string set is expected not to be copied; every other type is copied with its value
		// and type intact.
		expected.remove("set");
		assertEquals(expected, target.getAll());

		// formatLabel appends a unit chosen by key, leaves a key with no unit unchanged, and turns
		// a null value into an empty string.
		assertEquals("50 %", WidgetUtil.formatLabel(app, "transparency", "50"));
		assertEquals("3 h", WidgetUtil.formatLabel(app, "increaseinterval", "3"));
		assertEquals("7 days", WidgetUtil.formatLabel(app, "age", "7"));
		assertEquals("Home", WidgetUtil.formatLabel(app, "widgetname", "Home"));
		assertEquals("", WidgetUtil.formatLabel(app, "age", null));
	}
}
