/*
 * Builds the picker's rows from items, a list of ImageItem set by its owner, together with
 * layoutId, spacing and darkTheme. For each row it finds the file's media id by querying the media
 * store on its path, loads a thumbnail, crops it to a 70 dp square and passes it to the image
 * manager for decoration. Results are cached by file path, failures included, so each path is
 * queried at most once in the adapter's life.
 */
package app.widget;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.meltara.gallerywidget.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Rows of ImagesPicker: thumbnail of the row's file (a directory's first), tick, name and path.
 */
public final class DirectoryAdapter extends BaseAdapter {
	public Context context;
	/**
	 * Raw list of ImageItem; null means the list has no rows.
	 */
	public ArrayList items;
	public int layoutId;
	public WidgetImageManager settings;
	/**
	 * Padding in pixels applied to all four sides of every row.
	 */
	public int spacing;
	public boolean darkTheme;

	// thumbnails are made once per file, not on every refresh of the list
	private final HashMap thumbnails = new HashMap();

	@Override
	public final int getCount() {
		// A null item list yields an empty list view rather than an exception.
		return items == null ? 0 : items.size();
	}

	@Override
	public final Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public final long getItemId(int position) {
		// Ids are just positions, so they change whenever the list is re-sorted.
		return position;
	}

	/**
	 * Square thumbnail of the row's file through the media store uri of its path, or null.
	 */
	private Bitmap getThumbnail(ImageItem item) {
		// A media type with no collection uri, or an item with no file path, gets no thumbnail.
		Uri baseUri = WidgetUtil.getMediaUri(item.type);
		if (baseUri == null || item.filePath == null)
			return null;
		int id = -1;
		// Looks the row up by its DATA column equal to the file path; only the first match's id is
		// used.
		Cursor cursor = context.getContentResolver().query(baseUri, new String[] {MediaStore.MediaColumns._ID},
				MediaStore.MediaColumns.DATA + "=?", new String[] {item.filePath}, null);
		if (cursor == null)
			return null;
		if (cursor.moveToFirst())
			id = cursor.getInt(0);
		cursor.close();
		// -1 means no media store row matched the path.
		if (id == -1)
			return null;
		int size = WidgetUtil.dpToPx(context, 70);
		Bitmap bitmap;
		try {
			// The loader is asked for the target size, but it may return another aspect ratio. An
			// IOException counts as no thumbnail.
			bitmap = ThumbnailLoader.loadThumbnail(context.getContentResolver(), WidgetImageManager.getMediaUri(item.type, id), new Size(size, size));
		} catch (IOException e) {
			return null;
		}
		if (bitmap == null)
			return null;
		// Centre-crops to exactly size by size, so every row's image is square.
		bitmap = ThumbnailUtils.extractThumbnail(bitmap, size, size);
		// Passes a 4 dp width, white, and whether the item is a video.
		return settings.decorateBitmap(context, bitmap, WidgetUtil.dpToPx(context, 4), Color.WHITE, item.type == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO, false);
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		// Recycled row views are reused; each field below is reset so a row never shows a previous
		// item's text or tick.
		if (view == null)
			view = LayoutInflater.from(context).inflate(layoutId, parent, false);
		ImageItem item = (ImageItem) items.get(position);
		view.setPadding(spacing, spacing, spacing, spacing);

		// The check is containsKey rather than get, so a null thumbnail is cached too and a failed
		// path is not queried again.
		if (!thumbnails.containsKey(item.filePath))
			thumbnails.put(item.filePath, getThumbnail(item));
		ImageView image = view.findViewById(R.id.itemImage);
		if (image != null)
			image.setImageBitmap((Bitmap) thumbnails.get(item.filePath));

		CheckBox checkBox = view.findViewById(android.R.id.checkbox);
		if (checkBox != null)
			checkBox.setChecked(item.checked);
		TextView name = view.findViewById(android.R.id.text1);
		if (name != null) {
			name.setText(item.name);
			name.setTextColor(darkTheme ? Color.WHITE : Color.BLACK);
		}
		TextView path = view.findViewById(R.id.path);
		if (path != null) {
			path.setText(item.path);
			path.setTextColor(darkTheme ? Color.LTGRAY : Color.DKGRAY);
		}
		return view;
	}
}
