/*
 * Drives the picker activity under Robolectric against a stub media store seeded with two folders:
 * three solid-colour photos and one video, with timestamps that rise from a to v. Each test starts
 * the picker with one intent extra. DIRS opens directory mode 0 and SELECTEDIDS opens image mode
 * 1. Helper methods idle the main looper and lay the list out so row views exist, then read row
 * texts, checkboxes and thumbnail pixels, and press OK to read the result intent. The last test
 * feeds hand-built cursors straight into loadImages and onActivityResult to check folder merging
 * and id appending.
 */
package com.meltara.gallerywidget;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import app.widget.DirectoryComparator;
import app.widget.ImageItem;
import app.widget.MediaFixture;
import app.widget.stub.MediaStoreProvider;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

/** The directory picker (mode 0) and the image picker (mode 1). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImagesPickerTest {
    /**
     * Gives each test fresh real directories, so the fixture files have paths on disk that the
     * picker can show and decode.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    MediaStoreProvider store;
    File zoo, cam;
    /**
     * Media ids returned by MediaFixture.add; tests join them with ';' for SELECTEDIDS and turn
     * them into content uris.
     */
    long a, b, c, v;

    @Before
    public void setUp() throws Exception {
        // Registering under MediaStore.AUTHORITY routes the picker's content-resolver queries to
        // this stub rather than to a real media store.
        store = Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        zoo = tmp.newFolder("zoo");
        cam = tmp.newFolder("cam");
        // The thumbnail checks below expect zoo to show b (green, the later one) and cam to show c
        // (blue), not the yellow v, even though v's timestamp is the latest.
        a = MediaFixture.add(store, new File(zoo, "a.jpg"), 200, 150, Color.RED, 1000000L);
        b = MediaFixture.add(store, new File(zoo, "b.jpg"), 200, 150, Color.GREEN, 2000000L);
        c = MediaFixture.add(store, new File(cam, "c.jpg"), 200, 150, Color.BLUE, 3000000L);
        v = MediaFixture.add(store, new File(cam, "v.mp4"), 200, 150, Color.YELLOW, 4000000L);
    }

    ImagesPicker start(String extra, String value) {
        // Widget id 5 and class 4 are fixed; only the one extra picks the mode and the
        // preselection.
        Intent intent = new Intent().putExtra("appWidgetId", 5).putExtra("WIDGETCLASS", 4).putExtra(extra, value);
        // setup() runs create, start and resume before the rows are inspected.
        ImagesPicker picker = Robolectric.buildActivity(ImagesPicker.class, intent).setup().get();
        idle(picker);
        return picker;
    }

    /**
     * Runs work posted on the main looper, then measures and lays the list out at 1000 by 4000 so
     * every row here gets a child view. Without a layout pass getChildAt returns null.
     */
    static void idle(ImagesPicker picker) {
        shadowOf(Looper.getMainLooper()).idle();
        picker.listView.measure(1000, 4000);
        picker.listView.layout(0, 0, 1000, 4000);
    }

    static void tap(ImagesPicker picker, int row) {
        // Passes the row as both position and id; the child index equals the adapter position only
        // because the tall list is never scrolled.
        picker.listView.performItemClick(picker.listView.getChildAt(row), row, row);
        idle(picker);
    }

    static String text(ListView list, int row, int id) {
        return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
    }

    static boolean ticked(ListView list, int row) {
        return ((CheckBox) list.getChildAt(row).findViewById(android.R.id.checkbox)).isChecked();
    }

    /** The row's thumbnail is of the colour of its first file (a video's still); its top middle is clear of the play mark. */
    static void assertThumbnail(ListView list, int row, int color) {
        assertThumbnail(list, row, color, 2, 8);
    }

    /** As above, at the point a 1/across of the width from the left and 1/down of the height from the top. */
    static void assertThumbnail(ListView list, int row, int color, float across, float down) {
        // Assumes the row's image is a BitmapDrawable; any other drawable fails the cast instead
        // of the colour check.
        Bitmap bitmap = ((BitmapDrawable) ((ImageView) list.getChildAt(row).findViewById(R.id.itemImage)).getDrawable()).getBitmap();
        // across and down are divisors. With 2 and 8 on a 200 by 150 bitmap the sample is at (100,
        // 18); with down 8/7f it is at 7/8 of the height.
        int p = bitmap.getPixel((int) (bitmap.getWidth() / across), (int) (bitmap.getHeight() / down));
        // Tolerates JPEG and scaling error: the summed red, green and blue differences must stay
        // under 60. The failure message shows the pixel in hex.
        assertTrue(Integer.toHexString(p), Math.abs(Color.red(p) - Color.red(color)) + Math.abs(Color.green(p) - Color.green(color))
                + Math.abs(Color.blue(p) - Color.blue(color)) < 60);
    }

    static Intent ok(ImagesPicker picker) {
        picker.findViewById(R.id.ok_button).performClick();
        ShadowActivity shadow = shadowOf(picker);
        // OK must both finish the activity and set RESULT_OK before the result intent is read.
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        return shadow.getResultIntent();
    }

    @Test
    public void directoriesAreListedTickedAndReturned() {
        // Paths in DIRS each end with ';'; only zoo is preselected here.
        ImagesPicker picker = start("DIRS", zoo.getPath() + ";");
        ListView list = picker.listView;
        assertEquals(0, picker.mode);
        // One row per folder that holds media, with the ticked zoo before cam.
        assertEquals(2, list.getCount());
        assertEquals("zoo", text(list, 0, android.R.id.text1));
        assertEquals(zoo.getPath(), text(list, 0, R.id.path));
        assertEquals("cam", text(list, 1, android.R.id.text1));
        assertTrue(ticked(list, 0));
        assertFalse(ticked(list, 1));
        assertThumbnail(list, 0, Color.GREEN);
        assertThumbnail(list, 1, Color.BLUE);

        tap(picker, 1);
        assertTrue(ticked(list, 1));
        // Two taps on zoo untick and retick it, so zoo ends ticked and both folders are returned
        // in row order, each followed by ';'.
        tap(picker, 0);
        tap(picker, 0);
        assertTrue(ticked(list, 0));
        assertEquals(zoo.getPath() + ";" + cam.getPath() + ";", ok(picker).getStringExtra("DIRS"));
    }

    @Test
    public void selectedImagesAreListedAddedAndReturned() {
        // Ids joined with no trailing separator; this extra selects image mode.
        ImagesPicker picker = start("SELECTEDIDS", a + ";" + v);
        ListView list = picker.listView;
        assertEquals(1, picker.mode);
        assertEquals(2, list.getCount());
        assertEquals(new File(zoo, "a.jpg").getPath(), text(list, 0, android.R.id.text1));
        assertEquals(new File(cam, "v.mp4").getPath(), text(list, 1, android.R.id.text1));
        assertTrue(ticked(list, 0) && ticked(list, 1));
        // The video row shows its still, which is yellow.
        assertThumbnail(list, 1, Color.YELLOW);

        picker.findViewById(R.id.add_images).performClick();
        // The add button starts an activity for result; the test answers that same request instead
        // of a real gallery.
        Intent request = shadowOf(picker).getNextStartedActivityForResult().intent;
        // A multi-pick comes back as ClipData with one content uri per item, here b then c.
        ClipData clip = ClipData.newRawUri("", uri(b));
        clip.addItem(new ClipData.Item(uri(c)));
        Intent picked = new Intent();
        picked.setClipData(clip);
        shadowOf(picker).receiveResult(request, Activity.RESULT_OK, picked);
        idle(picker);
        // Two preselected rows plus two picked ones; row 3 is c.
        assertEquals(4, list.getCount());
        assertThumbnail(list, 3, Color.BLUE);

        tap(picker, 0);
        assertFalse(ticked(list, 0));
        // a was unticked, so FILES holds only the ticked ids in row order, joined by ';' with no
        // trailing separator.
        assertEquals(v + ";" + b + ";" + c, ok(picker).getStringExtra("FILES"));
    }

    /**
     * The 640 by 360 file has EXIF ROTATE_90, so only a thumbnail decoded and then rotated upright
     * has yellow near the top and black near the bottom.
     */
    @Test
    public void aPhotoTurnedByItsExifIsUprightInItsRow() throws Exception {
        // upright the photo is yellow above black; it is stored turned a quarter left, EXIF "turn right to view"
        MediaFixture.add(store, new File(tmp.newFolder("turned"), "t.jpg"), 640, 360, Color.YELLOW, Color.BLACK,
                ExifInterface.ORIENTATION_ROTATE_90, 5000000L);
        // An empty DIRS preselects nothing; the new "turned" folder is expected in row 1.
        ListView list = start("DIRS", "").listView;
        assertEquals("turned", text(list, 1, android.R.id.text1));
        assertThumbnail(list, 1, Color.YELLOW, 4, 8);
        // down 8/7f samples at 7/8 of the height, which is inside the black lower half once the
        // image is upright.
        assertThumbnail(list, 1, Color.BLACK, 4, 8 / 7f);
    }

    /**
     * Builds the external-images content uri for an id, in the form a picker returns.
     */
    static Uri uri(long id) {
        return Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, Long.toString(id));
    }

    @Test
    public void foldersAreMergedOncePerPathTickedFirstAndPicksAppendIds() {
        // These folders are not on disk; the rows come from the cursors alone, and c and d are
        // preselected.
        ImagesPicker picker = start("DIRS", "/x/c;/x/d");
        ArrayList rows = new ArrayList();
        // Five image rows across folders b, c and a, including one null path, which must not
        // become a row.
        MatrixCursor images = new MatrixCursor(new String[] {"_data", "orientation"});
        images.addRow(new Object[] {"/x/b/1.jpg", 0});
        images.addRow(new Object[] {null, 0});
        images.addRow(new Object[] {"/x/c/2.jpg", 90});
        images.addRow(new Object[] {"/x/b/3.jpg", 0});
        images.addRow(new Object[] {"/x/a/4.jpg", 0});
        // The last argument becomes the row's type: 1 for images here and 3 for videos below.
        picker.loadImages(images, rows, 1);
        MatrixCursor videos = new MatrixCursor(new String[] {"_data"});
        videos.addRow(new Object[] {"/x/a/5.mp4"});
        videos.addRow(new Object[] {"/x/d/6.mp4"});
        picker.loadImages(videos, rows, 3);
        // loadImages closes each cursor it is handed.
        assertTrue(images.isClosed() && videos.isClosed());
        Collections.sort(rows, new DirectoryComparator(picker, 0));
        // Seven entries collapse to four folders (b twice, a twice) with the null path dropped.
        assertEquals(4, rows.size());
        // After sorting, the ticked c and d come before the unticked a and b.
        ImageItem rc = (ImageItem) rows.get(0), rd = (ImageItem) rows.get(1), ra = (ImageItem) rows.get(2), rb = (ImageItem) rows.get(3);
        // c's row carries its image's orientation of 90.
        assertEquals("c 90 1 true", rc.name + " " + rc.orientation + " " + rc.type + " " + rc.checked);
        // d holds only a video, so its row's file is 6.mp4 with type 3, and path is the folder
        // itself.
        assertEquals("d /x/d /x/d/6.mp4 3 true", rd.name + " " + rd.path + " " + rd.filePath + " " + rd.type + " " + rd.checked);
        // a has 4.jpg from the image pass and 5.mp4 from the later video pass; the row keeps the
        // image.
        assertEquals("a /x/a/4.jpg 1 false", ra.name + " " + ra.filePath + " " + ra.type + " " + ra.checked);
        // b's first-seen file 1.jpg is kept over the later 3.jpg.
        assertEquals("b /x/b/1.jpg false", rb.name + " " + rb.filePath + " " + rb.checked);

        // a pick adds its id after a separator; a single pick comes as the data uri
        picker.widgetSettings.selectedIds = String.valueOf(a);
        // Request code 2 with RESULT_OK appends the picked id. Starting from "a", the result is
        // a;b; with a separator both before and after b.
        picker.onActivityResult(2, Activity.RESULT_OK, new Intent().setData(uri(b)));
        // A cancelled result leaves selectedIds as it was, even though it carries c's uri.
        picker.onActivityResult(2, Activity.RESULT_CANCELED, new Intent().setData(uri(c)));
        assertEquals(a + ";" + b + ";", picker.widgetSettings.selectedIds);
    }
}
