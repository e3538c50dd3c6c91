/*
 * Loads a media store from the files in a folder, then draws the app's main screen and each widget
 * provider under Robolectric and saves each drawing as a PNG. start drives the run: it feeds
 * MediaStoreProvider through add, grants permissions, launches MainActivity, then walks
 * MainActivity.widgetProviders and widgetSizes by the same index, so the two arrays must line up.
 * A provider whose size is 7 goes to writeGrid; each other provider goes to write. Both size the
 * view with layout before drawing and pass the bitmap to save.
 */
package com.meltara.gallerywidget;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.provider.MediaStore;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RemoteViewsService;

import app.widget.ImageInfo;
import app.widget.stub.MediaStoreProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

/**
 * The host's part, no more (not a test): Robolectric stands in for the phone and its home screen.
 * Fills the media store stand-in from the folder -Dmedia (a video gets the picture of the same name
 * beside it as its still), grants the media permissions, launches MainActivity, places one widget
 * of each provider, reaches the grid's cells through GridViewWidgetService and writes PNG
 * screenshots to target/screens.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	static final String[] videoEndings = {".mp4", ".3gp", ".webm", ".mkv"};
	/**
	 * The order sets which still wins when several exist beside a video: .jpg is tried before
	 * .jpeg, then .png.
	 */
	static final String[] stillEndings = {".jpg", ".jpeg", ".png"};
	/**
	 * Relative to the working directory; start creates it before the first save.
	 */
	final File screens = new File("target/screens");

	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		MediaStoreProvider store = Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
		File[] files = new File(System.getProperty("media", "media")).listFiles();
		// Sorting by name fixes the order of add calls, and so the _id each file gets, since the
		// store counts ids up per add.
		Arrays.sort(files);
		for (File file : files) {
			String name = file.getName().toLowerCase();
			if (endsWith(name, videoEndings)) {
				File still = still(file);
				if (still == null)
					System.out.println("skipped (no still beside it): " + file);
				else
					store.add(file, still);
			} else if (endsWith(name, stillEndings) && !isStill(file))
				store.add(file, null);
		}
		// Granted before MainActivity is built, so the activity sees the permissions from its
		// first lifecycle call.
		shadowOf(app).grantPermissions(Preferences.runtimePermissions);
		screens.mkdirs();

		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		System.out.println(write(main.getWindow().getDecorView(), 411, 891, "main.png") + ": the main screen");

		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
		for (int i = 0; i < MainActivity.widgetProviders.length; i++) {
			Class provider = MainActivity.widgetProviders[i];
			int size = MainActivity.widgetSizes[i];
			int id = widgets.createWidget(provider, R.layout.widget);
			View view = widgets.getViewFor(id);
			// Size 7 takes the grid path; any other size is drawn 80 dp per unit wide and 80 dp
			// high, e.g. size 2 gives 160 by 80 dp.
			if (size == 7) {
				System.out.println(writeGrid(app, view, id) + ": " + provider.getSimpleName());
				continue;
			}
			String png = write(view, 80 * size, 80, provider.getSimpleName() + ".png");
			System.out.println(png + ": " + provider.getSimpleName() + ", " + countImages(view) + " pictures shown");
		}
	}

	/** The grid: the widget's frame with the factory's cells laid over it in rows of four. */
	String writeGrid(Application app, View frame, int id) throws Exception {
		Intent intent = new Intent(app, GridViewWidgetService.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
		RemoteViewsService.RemoteViewsFactory factory = Robolectric.buildService(GridViewWidgetService.class).create().get().onGetViewFactory(intent);
		// The factory is created and then told its data changed before getCount, so count reflects
		// the store filled above.
		factory.onCreate();
		factory.onDataSetChanged();
		// Rows round up and never drop below one: 5 cells give (5 + 3) / 4 = 2 rows, and 0 cells
		// still give 1 row so the bitmap has a height.
		int cell = dp(80), count = factory.getCount(), rows = Math.max(1, (count + 3) / 4);
		// The extra 8 dp leaves a 4 dp margin on each side, matching the 4 dp offset in the
		// translate below.
		Bitmap bitmap = Bitmap.createBitmap(cell * 4 + dp(8), cell * rows + dp(8), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		if (count > 0)
			frame.findViewById(R.id.empty_view).setVisibility(View.GONE); // the host hides it once the grid has cells
		layout(frame, bitmap.getWidth(), bitmap.getHeight());
		frame.draw(canvas);
		StringBuilder held = new StringBuilder();
		for (int i = 0; i < count; i++) {
			View view = factory.getViewAt(i).apply(app, new FrameLayout(app));
			layout(view, cell, cell);
			canvas.save();
			// Cell i lands in column i % 4 and row i / 4; cell 5 sits in column 1 of row 1.
			canvas.translate(dp(4) + (i % 4) * cell, dp(4) + (i / 4) * cell);
			view.draw(canvas);
			canvas.restore();
			// Reads the file name behind each cell from the factory's items list, which assumes
			// the service returns an app.widget.WidgetViewsFactory holding ImageInfo entries.
			held.append(" ").append(new File(((ImageInfo)((app.widget.WidgetViewsFactory)factory).items.get(i)).path).getName());
		}
		return save(bitmap, "GridViewWidgetProvider.png") + " cells:" + held;
	}

	String write(View view, int widthDp, int heightDp, String name) throws Exception {
		// The view is measured and laid out first because the bitmap takes its size from the
		// view's laid-out width and height.
		layout(view, dp(widthDp), dp(heightDp));
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		// Dark gray shows through wherever the widget draws nothing.
		bitmap.eraseColor(Color.DKGRAY);
		view.draw(new Canvas(bitmap));
		return save(bitmap, name);
	}

	String save(Bitmap bitmap, String name) throws Exception {
		File file = new File(screens, name);
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file.getPath();
	}

	static void layout(View view, int width, int height) {
		// EXACTLY forces the given size whatever the view's layout parameters ask for.
		view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, width, height);
	}

	static int countImages(View view) {
		if (view instanceof android.widget.ImageView)
			return view.getId() == R.id.image && ((android.widget.ImageView)view).getDrawable() != null ? 1 : 0;
		int n = 0;
		if (view instanceof android.view.ViewGroup)
			for (int i = 0; i < ((android.view.ViewGroup)view).getChildCount(); i++)
				n += countImages(((android.view.ViewGroup)view).getChildAt(i));
		return n;
	}

	static int dp(int dp) {
		// Converts dp to pixels at the emulated density, rounding; at density 2.625, 80 dp becomes
		// 210 px.
		return Math.round(dp * RuntimeEnvironment.getApplication().getResources().getDisplayMetrics().density);
	}

	static boolean endsWith(String name, String[] endings) {
		for (String ending : endings)
			if (name.endsWith(ending))
				return true;
		return false;
	}

	static File still(File video) {
		// Callers pass only names that matched an ending, so the path holds a dot and base is the
		// path minus its last extension.
		String base = video.getPath().substring(0, video.getPath().lastIndexOf('.'));
		for (String ending : stillEndings)
			if (new File(base + ending).exists())
				return new File(base + ending);
		return null;
	}

	static boolean isStill(File picture) {
		String base = picture.getPath().substring(0, picture.getPath().lastIndexOf('.'));
		for (String ending : videoEndings)
			if (new File(base + ending).exists())
				return true;
		return false;
	}
}
