package app.widget;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.ExifInterface;

import app.widget.stub.MediaStoreProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Random;

/**
 * Test pictures made at run time: a picture of one colour (with a little noise, so a JPEG is over
 * the 20 kB default minimum size) written to a file and added to the media store stand-in.
 */
public final class MediaFixture {
    /**
     * Writes file as a w x h picture of color (PNG for ".png", else JPEG) with the given modified
     * time and adds it; a ".mp4" file gets dummy bytes and the picture as its still, "<file>.jpg".
     * Returns the new media id.
     */
    public static long add(MediaStoreProvider store, File file, int w, int h, int color, long modified) throws IOException {
        // ORIENTATION_NORMAL means no EXIF tag is written.
        return add(store, file, w, h, color, color, ExifInterface.ORIENTATION_NORMAL, modified);
    }

    /** As above, with the left half of the picture in left, the right half in right, and a JPEG's EXIF orientation tag. */
    public static long add(MediaStoreProvider store, File file, int w, int h, int left, int right, int orientation, long modified)
            throws IOException {
        // A video's still sits beside it, for example "clip.mp4.jpg".
        boolean video = file.getName().endsWith(".mp4");
        File picture = video ? new File(file.getPath() + ".jpg") : file;
        int[] pixels = new int[w * h];
        // Seeding with the left colour makes the noise the same on every run.
        Random random = new Random(left);
        for (int i = 0; i < pixels.length; i++) {
            // The noise is -8 to 8 on every channel. i % w is the column, so with w = 400, columns
            // 0 to 199 take left and 200 to 399 take right.
            int n = random.nextInt(17) - 8, color = i % w < w / 2 ? left : right;
            // Color.rgb makes every pixel opaque, and clamp keeps 255 + 8 at 255.
            pixels[i] = Color.rgb(clamp(Color.red(color) + n), clamp(Color.green(color) + n), clamp(Color.blue(color) + n));
        }
        Bitmap bitmap = Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
        // The parents are made so nested names like "Other/o.jpg" can be written.
        picture.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(picture)) {
            // Quality 95 applies to JPEG only; PNG ignores it.
            bitmap.compress(file.getName().endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 95, out);
        }
        // The tag is added to the finished file, so the pixels stay as stored and only the tag
        // turns them.
        if (orientation != ExifInterface.ORIENTATION_NORMAL) {
            ExifInterface exif = new ExifInterface(picture.getPath());
            exif.setAttribute(ExifInterface.TAG_ORIENTATION, Integer.toString(orientation));
            exif.saveAttributes();
        }
        if (video) {
            try (FileOutputStream out = new FileOutputStream(file)) {
                // The 64 kB of zeros are not a playable video. Only the still is ever drawn.
                out.write(new byte[64 * 1024]);
            }
        }
        // The time is set after all writes, since any later write would reset it.
        file.setLastModified(modified);
        // Only a video passes its still; a picture passes null.
        return store.add(file, video ? picture : null);
    }

    private static int clamp(int v) {
        return Math.max(0, Math.min(255, v));
    }
}
