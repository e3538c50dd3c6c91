/*
 * Wraps ContentResolver.loadThumbnail with no cancellation signal, so the call runs until the
 * thumbnail loads or throws.
 */
package app.widget;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Size;

import java.io.IOException;

public abstract class ThumbnailLoader {

    public static Bitmap loadThumbnail(ContentResolver cr, Uri uri, Size size) throws IOException {
        return cr.loadThumbnail(uri, size, null);
    }
}
