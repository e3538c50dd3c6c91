/*
 * Covers the main screen, the limited-version alert, the date check screen, the animated
 * background and the SDK-based permission choice, all under Robolectric. setUp registers a stub
 * media store and turns on widget pinning. Widgets are created through the shadow
 * AppWidgetManager, with their preference files written directly, as the settings screen would
 * leave them. Tests read the labels, ids and tags of buttons MainActivity builds, follow the
 * intents they start, and check broadcasts and permission requests recorded by the shadows. Date
 * check tests write real JPEGs with an EXIF date and a chosen file time, and swap the media
 * provider registration out to make the media unreadable.
 */
package com.meltara.gallerywidget;

import static android.appwidget.AppWidgetManager.EXTRA_APPWIDGET_ID;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.ExifInterface;
import android.os.Build;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.widget.MediaFixture;
import app.widget.WidgetUtil;
import app.widget.stub.MediaStoreProvider;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.util.ReflectionHelpers;

/** Main screen, limited-version alert, date check screen and main background. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreensTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();
  private final Application app = RuntimeEnvironment.getApplication();
  /**
   * Kept so a test can unregister the provider and register this same instance again.
   */
  private MediaStoreProvider media;

  @Before public void setUp() {
    media = Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
    // Without pin support, requesting a pinned grid widget in mainScreenButtons would add no
    // widget.
    shadowOf(AppWidgetManager.getInstance(app)).setRequestPinAppWidgetSupported(true);
  }

  /** Places a widget and stores what its settings screen would (OWN, name, rows). */
  private int placeWidget(Class provider, boolean own, String name, int rows) {
    // OWN marks a widget as set up; the main screen gives a button only to widgets with OWN true.
    int id = shadowOf(AppWidgetManager.getInstance(app)).createWidget(provider, R.layout.widget);
    // commit writes synchronously, so the activity started next reads these values.
    app.getSharedPreferences("WIDGETPREFS-" + id, 0).edit().putBoolean("OWN", own)
        .putString("widgetname", name).putInt("numofrows", rows).commit();
    return id;
  }

  /**
   * Expects every child of the group to be a TextView; any other child fails the cast.
   */
  private static List<String> texts(View group) {
    List<String> texts = new ArrayList<>();
    for (int i = 0; i < ((ViewGroup) group).getChildCount(); i++)
      texts.add(((TextView) ((ViewGroup) group).getChildAt(i)).getText().toString());
    return texts;
  }

  @Test public void mainScreenListsConfiguredWidgetsAndUpdatesAllOnLeaving() {
    int named = placeWidget(WidgetProvider3x1.class, true, "Holiday", 1);
    placeWidget(WidgetProvider4x1.class, true, null, 2);
    placeWidget(GridViewWidgetProvider.class, true, null, 1);
    // OWN false, so this widget gets no button despite having a name.
    placeWidget(WidgetProvider5x1.class, false, "never set up", 1);
    ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    MainActivity main = controller.get();

    // Starting the main screen asks for exactly the runtime permissions the settings class lists.
    assertArrayEquals(Preferences.runtimePermissions, shadowOf(main).getLastRequestedPermission().requestedPermissions);
    assertEquals("1.0", ((TextView) main.findViewById(R.id.version)).getText().toString());
    assertEquals(View.VISIBLE, main.findViewById(R.id.buyfull).getVisibility());
    // labels: size - name, size - "N rows", and "-" for the unnamed grid; no button without OWN
    assertEquals(Arrays.asList("3x1 - Holiday", "4x1 - 2 rows", "-"), texts(main.findViewById(R.id.buttonsarea)));
    View first = ((ViewGroup) main.findViewById(R.id.buttonsarea)).getChildAt(0);
    // A widget's button id is its widget id plus 1000, which mainScreenButtons uses to find it
    // again.
    assertEquals(named + 1000, first.getId());
    // The tag holds the Integer 1 for this 3x1 widget.
    assertEquals(1, first.getTag());
    // The add area offers two widgets: the 1x1 one and the adaptive-size grid.
    assertEquals(Arrays.asList(main.getString(R.string.widgetname1x1), main.getString(R.string.adaptivesize)),
        texts(main.findViewById(R.id.addwidgetsarea)));

    // Clears the broadcasts sent so far so only those sent while leaving the screen are counted.
    shadowOf(app).clearBroadcastIntents();
    // Leaving the screen must send an update broadcast to each provider class.
    controller.pause().stop().destroy();
    Set<String> updated = new HashSet<>();
    for (Intent intent : shadowOf(app).getBroadcastIntents())
      if (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(intent.getAction()))
        updated.add(intent.getComponent().getClassName());
    assertEquals(MainActivity.widgetProviders.length, updated.size());
  }

  @Test public void mainScreenButtons() {
    int id = placeWidget(WidgetProvider3x1.class, true, "Holiday", 1);
    MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
    ShadowActivity shadow = shadowOf(main);

    main.findViewById(id + 1000).performClick();
    ShadowActivity.IntentForResult widgetPrefs = shadow.getNextStartedActivityForResult();
    // Request code 1 and the widget's id and class 3 let the settings screen open on the right
    // widget.
    assertEquals(1, widgetPrefs.requestCode);
    assertEquals(Preferences.class.getName(), widgetPrefs.intent.getComponent().getClassName());
    assertEquals(id, widgetPrefs.intent.getIntExtra(EXTRA_APPWIDGET_ID, 0));
    assertEquals(3, widgetPrefs.intent.getIntExtra("WIDGETCLASS", 0));

    // pinning the grid: the system adds the widget and sends SHOWGRIDPREFS back with its id
    ((ViewGroup) main.findViewById(R.id.addwidgetsarea)).getChildAt(1).performClick();
    // The pin request completes on the main looper, adding the grid and starting its settings.
    shadowOf(getMainLooper()).idle();
    // No grid existed before this test's pin, so grids[0] is the widget just added.
    int[] grids = AppWidgetManager.getInstance(app).getAppWidgetIds(new ComponentName(app, GridViewWidgetProvider.class));
    Intent gridPrefs = shadow.getNextStartedActivity();
    assertEquals(Preferences.class.getName(), gridPrefs.getComponent().getClassName());
    assertEquals(grids[0], gridPrefs.getIntExtra(EXTRA_APPWIDGET_ID, 0));
    assertEquals(7, gridPrefs.getIntExtra("WIDGETCLASS", 0));

    main.findViewById(R.id.buyfull).performClick();
    Intent store = shadow.getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, store.getAction());
    // The buy button opens the store page of the full version with ACTION_VIEW.
    assertEquals("https://play.google.com/store/apps/details?id=com.meltara.gallerywidgetunlock", store.getDataString());

    main.findViewById(R.id.appsettings).performClick();
    // Opening app settings marks the main screen to be rebuilt on return.
    assertTrue(main.recreatePending);
    // INVALID_APPWIDGET_ID is 0; the default of 5 makes the check fail if the extra were missing.
    assertEquals(AppWidgetManager.INVALID_APPWIDGET_ID, shadow.getNextStartedActivity().getIntExtra(EXTRA_APPWIDGET_ID, 5));

    main.findViewById(R.id.understand).performClick();
    assertTrue(main.isFinishing());
  }

  @Test public void limitedVersionAlertShowsGridTextAndOkCloses() {
    // The grid provider receives the buy broadcast for class 7 and starts the alert from the app
    // context, so the intent is read from the application shadow.
    app.sendBroadcast(new Intent(app, GridViewWidgetProvider.class).setAction("ITEM_BUYFULL").putExtra("WIDGETCLASS", 7));
    shadowOf(getMainLooper()).idle();
    Intent alertIntent = shadowOf(app).getNextStartedActivity();
    // This AlertDialog is the app's activity class of that name; the platform dialog it shows is
    // read on the next line.
    AlertDialog alert = Robolectric.buildActivity(AlertDialog.class, alertIntent).setup().get();
    android.app.AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    // The grid class gets its own limited-version text.
    assertEquals(app.getString(R.string.limitedtext_grid), shadowOf(dialog).getMessage().toString());
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    shadowOf(getMainLooper()).idle();
    assertTrue(alert.isFinishing());
  }

  /** A picture with the EXIF date (such as 2020:05:01 14:30:00) and the given file time. */
  private File picture(String name, long fileTime, String date) throws Exception {
    // Order matters: MediaFixture writes and registers the image, saveAttributes rewrites the file
    // with the EXIF date, and only then is the file time set, since writing the file would change
    // it.
    File file = tmp.newFile(name);
    MediaFixture.add(media, file, 8, 8, Color.BLUE, fileTime);
    ExifInterface exif = new ExifInterface(file.getPath());
    exif.setAttribute(ExifInterface.TAG_DATETIME, date);
    exif.saveAttributes();
    assertTrue(file.setLastModified(fileTime));
    return file;
  }

  @Test public void dateCheckListsPicturesWhoseExifDateDiffersFromFileTime() throws Exception {
    // Parsed in the default time zone, the same one used for the file times below.
    long exifTime = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss").parse("2020:05:01 14:30:00").getTime();
    picture("close.jpg", exifTime + 59000, "2020:05:01 14:30:00");
    picture("minute.jpg", exifTime + 61000, "2020:05:01 14:30:00");
    // 59 s apart is not listed, while 61 s and a full day earlier are, so the limit lies between
    // 59 and 61 seconds.
    picture("day.jpg", exifTime - 86400000L, "2020:05:01 14:30:00");
    // a picture whose file is gone is passed over
    assertTrue(picture("gone.jpg", exifTime, "2020:05:01 14:30:00").delete());
    RenameActivity rename = Robolectric.buildActivity(RenameActivity.class).setup().get();
    // The count covers all four media rows, including the one whose file is gone.
    assertEquals("Count: 4", ((TextView) rename.findViewById(R.id.infotext)).getText().toString());
    String log = ((TextView) rename.findViewById(R.id.log)).getText().toString();
    // The log has a header line, then for each differing file its name and a date written
    // day.month.year, with minute before day.
    assertTrue(log, log.startsWith("Different time:\nminute.jpg\n1.5.2020 ") && log.contains("\nday.jpg\n1.5.2020 "));
    assertFalse(log, log.contains("close.jpg"));
    rename.findViewById(R.id.understand).performClick();
    assertTrue(rename.isFinishing());
  }

  @Test public void dateCheckSaysWhenItCannotReadTheMediaReadsAgainOnceAllowedAndPassesOverABlankDate() throws Exception {
    // With no provider under the media authority the query fails, and the log shows the error text
    // instead of a list.
    ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, null);
    ActivityController<RenameActivity> controller = Robolectric.buildActivity(RenameActivity.class).setup();
    assertEquals("The media could not be read.", ((TextView) controller.get().findViewById(R.id.log)).getText().toString());

    ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, media);
    // An EXIF date made only of spaces and separators, with file time 0.
    picture("blank.jpg", 0L, "    :  :     :  :  ");
    int[] granted = {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED};
    // A permission answer after a failed read rebuilds the screen, which reads again, even though
    // the first permission is denied.
    controller.get().onRequestPermissionsResult(1, Preferences.runtimePermissions, granted);
    shadowOf(getMainLooper()).idle();
    RenameActivity again = controller.get();
    assertEquals("Count: 1", ((TextView) again.findViewById(R.id.infotext)).getText().toString());
    // The blank-date picture is counted but not listed under the header.
    assertEquals("Different time:\n", ((TextView) again.findViewById(R.id.log)).getText().toString());
    // a read that fails once more is not retried on the answer the system gives at once
    ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, null);
    // With the provider gone again, the rebuilt screen fails its read once more.
    again.recreate();
    shadowOf(getMainLooper()).idle();
    again = controller.get();
    assertEquals("The media could not be read.", ((TextView) again.findViewById(R.id.log)).getText().toString());
    again.onRequestPermissionsResult(1, Preferences.runtimePermissions, granted);
    shadowOf(getMainLooper()).idle();
    // This second answer must not rebuild the screen, so the controller still holds the same
    // instance.
    assertEquals(again, controller.get());
  }

  /**
   * Renders the view into an ARGB bitmap of its own size and counts pixels whose alpha is not
   * zero. The view must already be laid out with a nonzero size.
   */
  private static int drawnPixels(View view) {
    Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
    view.draw(new Canvas(bitmap));
    int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
    bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
    int drawn = 0;
    for (int pixel : pixels)
      if (Color.alpha(pixel) != 0) drawn++;
    return drawn;
  }

  @Test public void mainBackgroundFadesInItsSquares() {
    EffectsLinearLayout background = new EffectsLinearLayout(app, null);
    // Laid out at 100 by 200 without a parent, so draw has a size to work with.
    background.layout(0, 0, 100, 200);
    assertEquals("squares start transparent", 0, drawnPixels(background));
    // frames as a phone draws them, for a second and a half of fade-in
    Canvas frame = new Canvas(Bitmap.createBitmap(100, 200, Bitmap.Config.ARGB_8888));
    // Draws repeatedly for 1.5 s of real time, so a fade that depends on elapsed time moves
    // forward between frames.
    for (long end = System.currentTimeMillis() + 1500; System.currentTimeMillis() < end; )
      background.draw(frame);
    // More than half of the 20000 pixels, that is over 10000, must be drawn after the fade.
    assertTrue(drawnPixels(background) > 100 * 200 / 2);
  }

  @Test public void mediaPermissionChoiceFollowsSdk() {
    // Parallel arrays of permission names and SDK levels, read by WidgetUtil.isExcludedBySdk.
    String[] keys = Preferences.permissionSdkNames;
    int[] levels = Preferences.permissionSdkLevels;
    // true: the permission is not for this SDK
    assertTrue(WidgetUtil.isExcludedBySdk(keys, levels, Manifest.permission.READ_EXTERNAL_STORAGE));
    assertFalse(WidgetUtil.isExcludedBySdk(keys, levels, Manifest.permission.READ_MEDIA_IMAGES));
    assertFalse(WidgetUtil.isExcludedBySdk(keys, levels, Manifest.permission.CAMERA));
    assertFalse(WidgetUtil.isExcludedBySdk(keys, levels, ""));
    int sdk = Build.VERSION.SDK_INT;
    // S_V2 is API 32. There the choice flips: the storage permission is kept and READ_MEDIA_VIDEO
    // is excluded.
    ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.S_V2);
    try {
      assertFalse(WidgetUtil.isExcludedBySdk(keys, levels, Manifest.permission.READ_EXTERNAL_STORAGE));
      assertTrue(WidgetUtil.isExcludedBySdk(keys, levels, Manifest.permission.READ_MEDIA_VIDEO));
    } finally {
      // Restored in finally so a failed assertion does not leave the faked SDK level for later
      // tests in the same process.
      ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
    }
  }
}
