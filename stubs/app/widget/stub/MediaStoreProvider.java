/*
 * Serves image and video rows from an in-memory SQLite database filled through add, choosing the
 * table from the second path segment and filtering by the trailing id when one is present.
 */
package app.widget.stub;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.text.SimpleDateFormat;

/**
 * Stands in for the phone's MediaStore provider (authority "media"); it is no part of the app.
 * SQLite tables "images" and "video" share one id sequence; rows are read from real files, and a
 * video row keeps a still picture that serves as its thumbnail.
 */
public class MediaStoreProvider extends ContentProvider {
    private SQLiteDatabase db;
    private long nextId = 1;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        for (String t : new String[] {"images", "video"})
            db.execSQL("CREATE TABLE " + t + " (_id INTEGER PRIMARY KEY, _data TEXT, _size INTEGER, date_added INTEGER,"
                    + " datetaken INTEGER, orientation INTEGER, width INTEGER, height INTEGER, still TEXT)");
        return true;
    }

    /** Adds an image (still null) or a video with its still; returns the new _id. */
    public long add(File file, File still) {
        File picture = still != null ? still : file;
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(picture.getPath(), bounds);
        long taken = file.lastModified();
        int orientation = 0;
        try (FileInputStream in = new FileInputStream(picture)) {
            ExifInterface exif = new ExifInterface(in);
            int o = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            orientation = o == ExifInterface.ORIENTATION_ROTATE_90 ? 90 : o == ExifInterface.ORIENTATION_ROTATE_180 ? 180
                    : o == ExifInterface.ORIENTATION_ROTATE_270 ? 270 : 0;
            String d = exif.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL);
            if (d != null) taken = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss").parse(d).getTime();
        } catch (Exception e) {
            // no EXIF: the file time stays
        }
        ContentValues v = new ContentValues();
        v.put("_id", nextId);
        v.put("_data", file.getAbsolutePath());
        v.put("_size", file.length());
        v.put("date_added", file.lastModified() / 1000);
        v.put("datetaken", taken);
        v.put("orientation", orientation);
        v.put("width", bounds.outWidth);
        v.put("height", bounds.outHeight);
        v.put("still", still == null ? null : still.getAbsolutePath());
        db.insert(still == null ? "images" : "video", null, v);
        return nextId++;
    }

    private static String table(Uri uri) {
        return uri.getPathSegments().get(1).equals("video") ? "video" : "images";
    }

    private static boolean byId(Uri uri) {
        return uri.getPathSegments().size() > 3;
    }

    private static String where(Uri uri, String selection) {
        if (!byId(uri)) return selection;
        return selection == null ? "_id=?" : "(" + selection + ") AND _id=?";
    }

    private static String[] whereArgs(Uri uri, String[] args) {
        if (!byId(uri)) return args;
        String[] all = args == null ? new String[1] : java.util.Arrays.copyOf(args, args.length + 1);
        all[all.length - 1] = uri.getLastPathSegment();
        return all;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, Bundle args, CancellationSignal signal) {
        if (args == null) args = Bundle.EMPTY;
        String order = args.getString(ContentResolver.QUERY_ARG_SQL_SORT_ORDER);
        if (order == null && args.getStringArray(ContentResolver.QUERY_ARG_SORT_COLUMNS) != null)
            order = ContentResolver.createSqlSortClause(args);
        String limit = args.getString(ContentResolver.QUERY_ARG_SQL_LIMIT);
        if (limit == null && (args.containsKey(ContentResolver.QUERY_ARG_LIMIT) || args.getInt(ContentResolver.QUERY_ARG_OFFSET) > 0))
            limit = args.getInt(ContentResolver.QUERY_ARG_OFFSET) + "," + args.getInt(ContentResolver.QUERY_ARG_LIMIT, -1);
        return db.query(table(uri), projection, where(uri, args.getString(ContentResolver.QUERY_ARG_SQL_SELECTION)),
                whereArgs(uri, args.getStringArray(ContentResolver.QUERY_ARG_SQL_SELECTION_ARGS)), null, null, order, limit);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return db.query(table(uri), projection, where(uri, selection), whereArgs(uri, selectionArgs), null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        // The type is fixed per table in this stub, whatever the file is, whereas the real
        // MediaStore reports each item's own MIME type.
        return table(uri).equals("video") ? "video/mp4" : "image/jpeg";
    }

    private String column(Uri uri, String column) throws FileNotFoundException {
        try (Cursor c = query(uri, new String[] {column}, null, null, null)) {
            if (c == null || !c.moveToFirst() || c.getString(0) == null) throw new FileNotFoundException(uri.toString());
            return c.getString(0);
        }
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(new File(column(uri, "_data")), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    /** A video's thumbnail (loadThumbnail asks for image/*) is its still. */
    @Override
    public AssetFileDescriptor openTypedAssetFile(Uri uri, String mimeTypeFilter, Bundle opts, CancellationSignal signal)
            throws FileNotFoundException {
        if (!table(uri).equals("video") || !mimeTypeFilter.startsWith("image/"))
            return super.openTypedAssetFile(uri, mimeTypeFilter, opts, signal);
        return new AssetFileDescriptor(ParcelFileDescriptor.open(new File(column(uri, "still")),
                ParcelFileDescriptor.MODE_READ_ONLY), 0, AssetFileDescriptor.UNKNOWN_LENGTH);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return db.delete(table(uri), where(uri, selection), whereArgs(uri, selectionArgs));
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Inserting stores nothing and returns null in this stub; the real MediaStore creates a
        // row and returns its Uri.
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Updating changes nothing and reports 0 rows in this stub, unlike the real MediaStore,
        // which writes the given values.
        return 0;
    }
}
