/*
 * Exercises the row widget providers and the grid widget under Robolectric with native graphics.
 * Each test writes real picture files and registers them with the MediaStoreProvider set up for
 * the media store authority. It creates widgets through the shadow AppWidgetManager, drives
 * clicks, alarms and broadcasts, and runs the main looper. It checks results by sampling thumbnail
 * pixels and reading started activities, broadcasts and preferences.
 */
package app.widget;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import app.widget.stub.MediaStoreProvider;

import com.meltara.gallerywidget.AlertDialog;
import com.meltara.gallerywidget.GridViewWidgetProvider;
import com.meltara.gallerywidget.GridViewWidgetService;
import com.meltara.gallerywidget.Preferences;
import com.meltara.gallerywidget.R;
import com.meltara.gallerywidget.StaticFunctions;
import com.meltara.gallerywidget.WidgetItem;
import com.meltara.gallerywidget.WidgetProvider1x1;
import com.meltara.gallerywidget.WidgetProvider3x1;
import com.meltara.gallerywidget.WidgetProvider4x1;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** The row widgets and the adaptive grid on pictures made into the media store stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WidgetsTest {
    /**
     * Files written here are removed after each test.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private final Application ctx = RuntimeEnvironment.getApplication();
    /**
     * One timestamp per test; every picture's age is counted back from it.
     */
    private final long now = System.currentTimeMillis();
    private MediaStoreProvider store;
    private AppWidgetManager awm;
    private File dcim;

    @Before
    public void setUp() throws Exception {
        // Registering the provider under MediaStore.AUTHORITY makes the widget code's content
        // resolver queries reach it.
        store = Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        awm = AppWidgetManager.getInstance(ctx);
        dcim = tmp.newFolder("DCIM");
    }

    /**
     * Example: minutesAgo 10 gives a modified time of now minus 600000 ms. The picture is 400 by
     * 300, and the method returns its media id.
     */
    private long add(String name, int color, long minutesAgo) throws Exception {
        return MediaFixture.add(store, new File(dcim, name), 400, 300, color, now - minutesAgo * 60000L);
    }

    /**
     * Runs the queued main-looper work, so broadcasts and posted widget updates finish before
     * anything is checked.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private SharedPreferences prefs(int id) {
        return ctx.getSharedPreferences("WIDGETPREFS-" + id, Context.MODE_PRIVATE);
    }

    private ViewGroup cells(int id) {
        // The widget's rendered cells are the children of its mainlayout view.
        return shadowOf(awm).getViewFor(id).findViewById(R.id.mainlayout);
    }

    private static Bitmap thumbnail(View cell) {
        return ((BitmapDrawable) ((ImageView) cell.findViewById(R.id.image)).getDrawable()).getBitmap();
    }

    /** The colour just below the top middle of a cell's thumbnail (clear of date, name and play mark). */
    private static void assertShows(int color, View cell) {
        Bitmap b = thumbnail(cell);
        // Example: a 200 by 150 thumbnail is sampled at (100, 15).
        int p = b.getPixel(b.getWidth() / 2, b.getHeight() / 10);
        // A tolerance of 40 per channel absorbs the fixture's noise of up to 8 and JPEG loss; the
        // message is the pixel in hex.
        assertTrue(Integer.toHexString(p), Math.abs(Color.red(p) - Color.red(color)) < 40
                && Math.abs(Color.green(p) - Color.green(color)) < 40 && Math.abs(Color.blue(p) - Color.blue(color)) < 40);
    }

    private Intent clickAndGetStarted(View view) {
        view.performClick();
        idle();
        // Returns null when the click started no activity, which the deleted-picture test relies
        // on.
        return shadowOf(ctx).getNextStartedActivity();
    }

    @Test
    public void rowWidgetShowsNewestThumbnailsWithPlayMarkAndSettings() throws Exception {
        add("red.jpg", Color.RED, 40);
        add("green.jpg", Color.GREEN, 30);
        add("blue.jpg", Color.BLUE, 20);
        add("clip.mp4", Color.CYAN, 10);
        int id = shadowOf(awm).createWidget(WidgetProvider3x1.class, R.layout.widget);

        ViewGroup cells = cells(id);
        assertEquals(3, cells.getChildCount());
        // The clip is the newest item, so it comes first.
        assertShows(Color.CYAN, cells.getChildAt(0));
        assertShows(Color.BLUE, cells.getChildAt(1));
        assertShows(Color.GREEN, cells.getChildAt(2));
        Bitmap video = thumbnail(cells.getChildAt(0));
        // Sampled just left of centre, where the play mark is drawn.
        int centre = video.getPixel(video.getWidth() / 2 - 2, video.getHeight() / 2);
        // Masking with 0xf0f0f0 ignores small colour noise, so only a clearly different pixel
        // passes.
        assertNotEquals("play mark", Color.CYAN & 0xf0f0f0, centre & 0xf0f0f0);
        assertEquals(View.VISIBLE, shadowOf(awm).getViewFor(id).findViewById(R.id.settings).getVisibility());
        // A video cell's click starts a viewer typed for video.
        assertEquals("video/*", clickAndGetStarted(cells.getChildAt(0).findViewById(R.id.image)).getType());
    }

    @Test
    public void clicksOpenViewerSettingsLimitedAlertAndRedrawOnDeleted() throws Exception {
        add("red.jpg", Color.RED, 30);
        add("green.jpg", Color.GREEN, 20);
        long newest = add("blue.jpg", Color.BLUE, 10);
        int id = shadowOf(awm).createWidget(WidgetProvider3x1.class, R.layout.widget);

        Intent view = clickAndGetStarted(cells(id).getChildAt(0).findViewById(R.id.image));
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The viewer gets the image's content uri with the newest media id.
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/" + newest, view.getData().toString());

        Intent alert = clickAndGetStarted(cells(id).getChildAt(1).findViewById(R.id.image));
        // The second cell's click starts the alert with the limited text instead of a viewer.
        assertEquals(AlertDialog.class.getName(), alert.getComponent().getClassName());
        assertEquals(R.string.limitedtext, alert.getIntExtra("TEXT", 0));

        Intent settings = clickAndGetStarted(shadowOf(awm).getViewFor(id).findViewById(R.id.settings));
        assertEquals(Preferences.class.getName(), settings.getComponent().getClassName());
        assertEquals(id, settings.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        // The 3x1 provider reports widget class 3.
        assertEquals(3, settings.getIntExtra("WIDGETCLASS", -1));

        // Type 1 is MediaStore's image media type, so this deletes the newest picture's row.
        ctx.getContentResolver().delete(WidgetImageManager.getMediaUri(1, newest), null, null);
        // A click on a cell whose picture is gone starts nothing; the widget redraws with the two
        // pictures left, green now newest.
        assertNull(clickAndGetStarted(cells(id).getChildAt(0).findViewById(R.id.image)));
        assertEquals(2, cells(id).getChildCount());
        assertShows(Color.GREEN, cells(id).getChildAt(0));
    }

    @Test
    public void alarmRedrawsOnNewPictureResizeRedrawsAndDeleteWipesSettings() throws Exception {
        add("red.jpg", Color.RED, 30);
        int id = shadowOf(awm).createWidget(WidgetProvider4x1.class, R.layout.widget);
        assertEquals(1, cells(id).getChildCount());

        ShadowAlarmManager alarms = shadowOf((AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE));
        // Creating the widget schedules an update alarm whose action carries the widget id.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals("WIDGET_UPDATE_" + id, shadowOf(alarm.operation).getSavedIntent().getAction());
        add("green.jpg", Color.GREEN, 10);
        // Firing the alarm after a new picture was added redraws the widget with both pictures.
        alarm.operation.send();
        idle();
        assertEquals(2, cells(id).getChildCount());
        assertShows(Color.GREEN, cells(id).getChildAt(0));

        int before = thumbnail(cells(id).getChildAt(0)).getWidth();
        Bundle size = new Bundle();
        size.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 400);
        size.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 100);
        // A minimum width of 400 with a maximum height of 100 gives larger cells, so the thumbnail
        // grows.
        awm.updateAppWidgetOptions(id, size);
        idle();
        assertTrue(thumbnail(cells(id).getChildAt(0)).getWidth() > before);

        Intent deleted = new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).setClass(ctx, WidgetProvider4x1.class);
        // Deleting the widget clears its per-widget preferences file completely.
        ctx.sendBroadcast(deleted.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        idle();
        assertTrue(prefs(id).getAll().isEmpty());
    }

    @Test
    public void superImageShowsAPhotoTurnedByItsExifUpright() throws Exception {
        add("older.jpg", Color.RED, 10);
        // upright the photo is yellow above black; it is stored turned a quarter left, EXIF "turn right to view"
        MediaFixture.add(store, new File(dcim, "turned.jpg"), 640, 360, Color.YELLOW, Color.BLACK, ExifInterface.ORIENTATION_ROTATE_90, now);
        int id = shadowOf(awm).createWidget(WidgetProvider4x1.class, R.layout.widget);
        prefs(id).edit().putBoolean("superimage", true).putInt("numofrows", 2).commit();
        // Redraws as widget class 4, the 4x1's class, so the preferences just committed are read.
        WidgetImageManager.startWidgetClass(ctx, 4, id);
        idle();
        // two rows of cells: the first cell of each
        assertEquals(2, cells(id).getChildCount());
        assertShows(Color.YELLOW, cells(id).getChildAt(0));
        // The second row's cell shows the lower, black half of the same photo.
        assertShows(Color.BLACK, cells(id).getChildAt(1));
    }

    @Test
    public void rotationReceiverIsRegisteredOnceForAllBroadcasts() throws Exception {
        // Resets the static flag so a registration left over from an earlier test does not hide a
        // second one.
        BaseWidgetProvider.widgetRegistered = false;
        int id = shadowOf(awm).createWidget(WidgetProvider1x1.class, R.layout.widget);
        for (int i = 0; i < 2; i++)
            ctx.sendBroadcast(new Intent(ctx, WidgetProvider1x1.class).setAction("WIDGET_UPDATE_" + id));
        idle();
        int registered = 0;
        for (ShadowApplication.Wrapper wrapper : shadowOf(ctx).getRegisteredReceivers())
            if (wrapper.intentFilter.hasAction(Intent.ACTION_CONFIGURATION_CHANGED)) registered++;
        // Two update broadcasts still leave exactly one receiver for configuration changes.
        assertEquals(1, registered);
    }

    @Test
    public void aSplitPictureKeepsItsWholeWidthOrHeightAndAnUnturnedOneStays() {
        // a portrait picture red in its left quarter, in a grid two cells wide: the first cell is red on its left
        Bitmap portrait = Bitmap.createBitmap(100, 200, Bitmap.Config.ARGB_8888);
        portrait.eraseColor(Color.BLUE);
        Paint red = new Paint();
        red.setColor(Color.RED);
        new Canvas(portrait).drawRect(0, 0, 25, 200, red);
        // The portrait is scaled to keep its whole width across two 50-pixel cells: its red
        // quarter becomes 25 of 100 columns, so x = 5 in the first cell is red.
        assertEquals(Color.RED, WidgetUtil.cropBitmap(portrait, 0, 0, 50, 50, 2, 1).getPixel(5, 25));
        // The older helper must give the same crop.
        assertEquals(Color.RED, StaticFunctions.getPartOfThumbnail(portrait, 0, 0, 50, 50, 2, 1).getPixel(5, 25));
        // a landscape picture red in its top quarter, in a grid two cells high: the first cell is red on top
        Bitmap landscape = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        landscape.eraseColor(Color.BLUE);
        new Canvas(landscape).drawRect(0, 0, 200, 25, red);
        // The landscape keeps its whole height across two cells: the red quarter becomes rows 0 to
        // 24 of 100, so y = 5 in the first cell is red.
        assertEquals(Color.RED, WidgetUtil.cropBitmap(landscape, 0, 0, 50, 50, 1, 2).getPixel(25, 5));
        assertEquals(Color.RED, StaticFunctions.getPartOfThumbnail(landscape, 0, 0, 50, 50, 1, 2).getPixel(25, 5));

        Bitmap still = portrait.copy(Bitmap.Config.ARGB_8888, false);
        // Turning by zero must return a usable bitmap, not a recycled one.
        assertFalse(WidgetUtil.rotateBitmap(still, 0, 0, 0, false).isRecycled());
    }

    /** The grid's cells as the host shows them: the factory's views in the widget's GridView. */
    private List<View> gridCells(int id, RemoteViewsService.RemoteViewsFactory factory) {
        View widget = shadowOf(awm).getViewFor(id);
        GridView grid = widget.findViewById(R.id.gridView1);
        List<View> cells = new ArrayList<>();
        for (int i = 0; i < factory.getCount(); i++) {
            RemoteViews cell = factory.getViewAt(i);
            // Marks each cell as a collection child, so its fill-in intent is merged with the
            // grid's click template as a host would merge it.
            cell.addFlags(RemoteViews.FLAG_WIDGET_IS_COLLECTION_CHILD);
            // Inflates the cell against the grid, the parent it will sit in.
            cells.add(cell.apply(ctx, grid));
        }
        grid.setAdapter(new BaseAdapter() {
            public int getCount() { return cells.size(); }
            public Object getItem(int p) { return cells.get(p); }
            public long getItemId(int p) { return p; }
            public View getView(int p, View convert, ViewGroup parent) { return cells.get(p); }
        });
        // Gives the widget a size and lays out the grid and its cells, as a host would before a
        // cell is tapped.
        widget.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        widget.layout(0, 0, 600, 600);
        return cells;
    }

    private RemoteViewsService.RemoteViewsFactory gridFactory(int id) {
        // The service learns which widget it serves from this extra.
        Intent intent = new Intent(ctx, GridViewWidgetService.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        RemoteViewsService.RemoteViewsFactory factory = Robolectric.buildService(GridViewWidgetService.class, intent)
                .create().get().onGetViewFactory(intent);
        factory.onCreate();
        // The factory loads its items here, so onCreate and onDataSetChanged must run before
        // getCount or getViewAt, as on a host.
        factory.onDataSetChanged();
        return factory;
    }

    @Test
    public void gridCellsShowThumbnailsAndOpenTheirPicture() throws Exception {
        add("red.jpg", Color.RED, 30);
        add("green.jpg", Color.GREEN, 20);
        long newest = add("blue.jpg", Color.BLUE, 10);
        int id = shadowOf(awm).createWidget(GridViewWidgetProvider.class, R.layout.mainlayout);

        // The grid shows every picture, newest first.
        List<View> cells = gridCells(id, gridFactory(id));
        assertEquals(3, cells.size());
        assertShows(Color.BLUE, cells.get(0));
        assertShows(Color.GREEN, cells.get(1));
        assertShows(Color.RED, cells.get(2));
        Intent view = clickAndGetStarted(cells.get(0).findViewById(R.id.image));
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/" + newest, view.getData().toString());
        Intent settings = clickAndGetStarted(shadowOf(awm).getViewFor(id).findViewById(R.id.settings));
        // The grid's settings button reports widget class 7.
        assertEquals(7, settings.getIntExtra("WIDGETCLASS", -1));
    }

    private Intent lastBroadcast() {
        List<Intent> sent = shadowOf(ctx).getBroadcastIntents();
        // Throws if nothing was broadcast yet.
        return sent.get(sent.size() - 1);
    }

    @Test
    public void gridFillInCarriesTheCellsClickAndLimitsLaterCells() throws Exception {
        long older = add("red.jpg", Color.RED, 20);
        long newer = add("green.jpg", Color.GREEN, 10);
        int id = shadowOf(awm).createWidget(GridViewWidgetProvider.class, R.layout.mainlayout);
        List<View> cells = gridCells(id, gridFactory(id));

        cells.get(0).findViewById(R.id.image).performClick();
        // The first cell's fill-in action names the media id and the widget id.
        assertEquals("ITEM_CLICKED_" + newer + "_" + id + "_1_0_0", lastBroadcast().getStringExtra("action"));
        cells.get(1).findViewById(R.id.image).performClick();
        Intent merged = lastBroadcast();
        // The merged intent takes its action from the provider's template and its extras from the
        // cell's fill-in.
        assertEquals("ITEM_CLICKED_" + id, merged.getAction());
        // The second cell, while locked, carries the buy-full action instead of an item click.
        assertEquals("ITEM_BUYFULL", merged.getStringExtra("action"));
        assertEquals(older, merged.getIntExtra("ID", -1));
        assertEquals(1, merged.getIntExtra("TYPE", -1));
        // "appWidgetId" is the value of AppWidgetManager.EXTRA_APPWIDGET_ID.
        assertEquals(id, merged.getIntExtra("appWidgetId", -1));
        assertEquals(7, merged.getIntExtra("WIDGETCLASS", -1));
        assertFalse(merged.getBooleanExtra("NOCHANGE", true));
        // The cell carries the same checksum as one computed by a fresh manager for the widget.
        assertEquals(new WidgetImageManager(ctx, id, -1, 7).computeChecksum(ctx, null), merged.getLongExtra("CHECKSUM", 0));
        idle();
        // Once the provider handles the broadcast, it starts the alert with the grid's limited
        // text.
        Intent alert = shadowOf(ctx).getNextStartedActivity();
        assertEquals(AlertDialog.class.getName(), alert.getComponent().getClassName());
        assertEquals(R.string.limitedtext_grid, alert.getIntExtra("TEXT", 0));
    }

    @Test
    public void limitImagesCapsTheGridAndTheNameGoesBelow() throws Exception {
        add("red.jpg", Color.RED, 30);
        add("green.jpg", Color.GREEN, 20);
        add("blue.jpg", Color.BLUE, 10);
        int id = shadowOf(awm).createWidget(GridViewWidgetProvider.class, R.layout.mainlayout);
        // Settings are written before the factory loads, so onDataSetChanged reads them.
        prefs(id).edit().putInt("limitimages", 2).putBoolean("name", true).putBoolean("namebelowimage", true).commit();

        List<View> cells = gridCells(id, gridFactory(id));
        assertEquals(2, cells.size());
        TextView name = cells.get(0).findViewById(android.R.id.text1);
        assertEquals(View.VISIBLE, name.getVisibility());
        // Newest first, and the name drops its ".jpg" extension.
        assertEquals("blue", name.getText().toString());
    }

    @Test
    public void selectionByAgeSizeAndDirectories() throws Exception {
        long fresh = add("fresh.jpg", Color.RED, 10);
        add("old.jpg", Color.GREEN, 10 * 24 * 60);
        MediaFixture.add(store, new File(dcim, "tiny.png"), 8, 8, Color.BLUE, now);
        long other = MediaFixture.add(store, new File(tmp.getRoot(), "Other/o.jpg"), 400, 300, Color.YELLOW, now - 60000L);
        WidgetImageManager mgr = new WidgetImageManager(ctx, 9, 3, 3);
        // Five days excludes the picture modified ten days ago.
        mgr.ageDays = 5;
        List<ImageInfo> items = mgr.queryItems(ctx, 9, false, false);
        // The 8 by 8 PNG is too small to be selected, and the picture outside DCIM is included
        // because no directory filter is set.
        assertEquals(2, items.size());
        // Other, one minute old, is newer than fresh at ten minutes, so it comes first.
        assertEquals(other, items.get(0).id);
        assertEquals(fresh, items.get(1).id);
        // Directories are given as paths, each followed by ";"; this filter keeps only the Other
        // folder.
        mgr.directories = new File(tmp.getRoot(), "Other").getPath() + ";";
        items = mgr.queryItems(ctx, 9, false, false);
        assertEquals(1, items.size());
        assertEquals(other, items.get(0).id);

        int id = shadowOf(awm).createWidget(WidgetProvider3x1.class, R.layout.widget);
        prefs(id).edit().putString("dirs", "/nowhere;").commit();
        WidgetImageManager.startWidgetClass(ctx, 3, id);
        idle();
        // With no matching file, the widget still shows one cell: the plain image view.
        assertEquals(1, cells(id).getChildCount());
        assertEquals(R.id.image, cells(id).getChildAt(0).getId());
    }

    @Test
    public void selectedIdsKeepTheirOrderAndOnlyThreeWhileLocked() throws Exception {
        long a = add("a.jpg", Color.RED, 40), b = add("b.jpg", Color.GREEN, 30);
        long c = add("c.jpg", Color.BLUE, 20), d = add("d.jpg", Color.WHITE, 10);
        WidgetImageManager mgr = new WidgetImageManager(ctx, 9, 3, 3);
        mgr.displaySelected = true;
        // The ids are deliberately out of date order.
        mgr.selectedIds = d + ";" + a + ";" + c + ";" + b + ";";
        List<ImageInfo> items = mgr.queryItems(ctx, 9, false, false);
        // While locked, only the first three ids are kept, in the given order rather than by date.
        assertEquals(3, items.size());
        assertEquals(d, items.get(0).id);
        assertEquals(a, items.get(1).id);
        assertEquals(c, items.get(2).id);
    }

    @Test
    public void checksumIsTheDatesXorAndZeroOnceTheIntervalHasPassed() throws Exception {
        WidgetImageManager mgr = new WidgetImageManager(ctx, 9, 3, 3);
        // No media gives a checksum of 0.
        assertEquals(0, mgr.computeChecksum(ctx, null));
        add("a.jpg", Color.RED, 20);
        add("b.jpg", Color.GREEN, 10);
        long first = mgr.computeChecksum(ctx, null);
        // Each modified time is cut to whole seconds before the XOR, e.g. 1234567 ms becomes
        // 1234000.
        assertEquals(((now - 20 * 60000L) / 1000 * 1000) ^ ((now - 10 * 60000L) / 1000 * 1000), first);
        add("c.jpg", Color.BLUE, 5);
        // A new picture changes the XOR.
        assertNotEquals(first, mgr.computeChecksum(ctx, null));
        mgr.randomCycle = 1;
        mgr.refreshTime = now - 2 * 60000L;
        // With randomCycle 1 and the last refresh two minutes back, the checksum becomes 0.
        assertEquals(0, mgr.computeChecksum(ctx, null));
    }

    @Test
    public void rotationListIsSavedAndReadBack() throws Exception {
        add("a.jpg", Color.RED, 30);
        add("v.mp4", Color.GREEN, 20);
        WidgetImageManager mgr = new WidgetImageManager(ctx, 9, 3, 3);
        // With click-to-change on, the query saves the shown list for widget 9.
        mgr.clickChange = true;
        List<ImageInfo> shown = mgr.queryItems(ctx, 9, false, false);
        assertEquals(2, shown.size());

        add("new.jpg", Color.BLUE, 10);
        WidgetImageManager again = new WidgetImageManager(ctx, 9, 3, 3);
        // A new manager for the same widget reads back the two saved items; the newer picture
        // added since does not displace them.
        assertEquals(2, again.items.size());
        for (int i = 0; i < 2; i++) {
            WidgetItem saved = (WidgetItem) again.items.get(i);
            assertEquals(shown.get(i).id, saved.id);
            assertEquals(shown.get(i).type, saved.type);
            // Each saved item is stamped with a time no earlier than the test's start.
            assertTrue(saved.time >= now);
        }
        List<ImageInfo> reshown = again.queryItems(ctx, 9, false, false);
        assertEquals(2, reshown.size());
        assertEquals(shown.get(0).id, reshown.get(0).id);
        // Re-querying shows the saved items in the saved order.
        assertEquals(shown.get(1).id, reshown.get(1).id);
    }

    private String clickAction(WidgetImageManager mgr, int column) {
        RemoteViews views = new RemoteViews(ctx.getPackageName(), R.layout.widgetitemwithaspect);
        // Sets the click intent for media id 5, type 1, in the given column of row 0, then taps
        // the view and returns the broadcast's action.
        mgr.setClickIntent(ctx, views, 5, R.id.image, 1, column, 0, false);
        views.apply(ctx, null).findViewById(R.id.image).performClick();
        return lastBroadcast().getAction();
    }

    @Test
    public void lockedClicksPastTheFirstColumnBuyFull() {
        WidgetImageManager mgr = new WidgetImageManager(ctx, 9, 3, 3);
        // While locked, the first column's click names media id 5 and widget 9.
        assertEquals("ITEM_CLICKED_5_9_1_0_0", clickAction(mgr, 0));
        // Any later column gets the buy-full action.
        assertEquals("ITEM_BUYFULL", clickAction(mgr, 1));
        mgr.superImage = true;
        mgr.numRows = 2;
        // With the super image over two rows, column 1 becomes a normal item click and its action
        // carries the column.
        assertEquals("ITEM_CLICKED_5_9_1_1_0", clickAction(mgr, 1));
    }
}
