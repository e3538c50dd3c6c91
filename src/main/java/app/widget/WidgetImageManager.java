/*
 * Builds and decorates the bitmaps a home-screen widget shows, and keeps each widget's settings
 * and current items in its own shared preferences file. The constructor calls loadSettings, then
 * applies the chosen locale. queryItems asks the media store for images and videos, either through
 * a date, size and directory filter or through a list of selected ids. It orders or shuffles the
 * results, records them with due times in items and persists them through saveState.
 * createThumbnail gets a bitmap for one item and runs it through cropping, colour effects,
 * decorateBitmap, optional sphere mapping, text, shadow, transparency and rotation. The static
 * unlocked flag is shared by every instance and gates several of these steps.
 */
package app.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.util.Size;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.meltara.gallerywidget.GridViewWidgetProvider;
import com.meltara.gallerywidget.MainActivity;
import com.meltara.gallerywidget.R;
import com.meltara.gallerywidget.WidgetItem;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Iterator;
import java.util.Locale;

public final class WidgetImageManager
{

	public static final int[] layoutIds = {
		R.layout.mainlayout1
		, R.layout.mainlayout
		, R.layout.mainlayout2
		, R.layout.mainlayout3
		, R.layout.mainlayout4
	};

	/**
	 * Shared by all instances and set only by loadSettings when it is asked to check unlock
	 * status. It gates saturation and tint, the rotation effects, the stored shadow settings, the
	 * "limited" banner, the click action and how many selected ids buildIdSelection keeps.
	 */
	public static boolean unlocked = false;
	/**
	 * Milliseconds taken from the package info, recorded only while locked. getClickAction lets
	 * clicks through for 24 hours after this time.
	 */
	public static long firstInstallTime = 0;

	/**
	 * Percent from 0 to 100. createThumbnail turns it into paint alpha as round(255 * (1 -
	 * t/100)), so the default 12 gives 224.
	 */
	public int transparency;
	/**
	 * Held in pixels, because loadSettings converts the stored dp value.
	 */
	public int roundCorners;
	public int shadowSize;
	public int shadowColor;
	public int limitImages;
	/**
	 * The Configuration orientation seen when this manager was built; it is not updated later.
	 */
	public final int orientation;

	public boolean enableShadow;
	public boolean useImageColor;
	public boolean nameBelowImage;
	public boolean ownBackgroundColor;
	public int backgroundColor;
	public boolean clickChange;
	public boolean changeOnly;
	public int imageSize;
	public int textSize;
	public boolean needsRefresh;
	public long refreshTime;
	public int backgroundType;
	public int aspect;
	public int effect;
	public int numThumbnails;
	public int numRows;
	public int imagePadding;
	public int borderSize;
	public boolean superImage;
	public boolean blurBorder;
	/**
	 * Pixels per one dp. The constructor replaces the initial 1.
	 */
	public int density = 1;
	public long lastAlarm;
	public boolean sphereImages;
	public Bitmap sphereOverlay;
	public boolean useTakenSort;
	/**
	 * DATE_ADDED is stored in seconds, so dateMultiplier 1000 turns it into milliseconds. With
	 * DATE_TAKEN, which is already in milliseconds, loadSettings sets the multiplier to 1.
	 * buildSelection divides by the multiplier and addItemsFromCursor multiplies by it.
	 */
	public String dateColumn = MediaStore.Images.Media.DATE_ADDED;
	public int dateMultiplier = 1000;
	public boolean maintainAspectRatio;
	public boolean roundImage;
	public boolean disableSettings;
	public boolean displaySelected;
	public int selectedId;
	/**
	 * Semicolon-separated media ids, for example "5;9;".
	 */
	public String selectedIds;
	public int minSize;
	/**
	 * getIntervalMinutes adds randomCycle as minutes and increaseInterval times 60, which treats
	 * increaseInterval as hours.
	 */
	public int randomCycle;
	public int increaseInterval;
	/**
	 * Pixel size used to scale the "limited" banner text; 256 gives a 10 dp text size. The
	 * constructor recomputes it when widgetClass is -1.
	 */
	public int bigThumbnailSize = 256;
	public String language;
	public boolean showImages;
	public boolean showVideos;
	public boolean showDate;
	public boolean showName;
	public int saturation;
	public boolean colorTint;
	public int colorTintColor;
	public int dateColor;
	public int outlineColor;
	public int borderColor;
	/**
	 * Maximum age in days for buildSelection; 0 means no age limit.
	 */
	public int ageDays;
	public boolean allowVideosInSelection;

	/**
	 * Set on every sphere decode, even when the result is null. createThumbnail skips decoding
	 * when it is given a non-null fullBitmap, so this value can be passed back for the other tiles
	 * of the same image.
	 */
	public Bitmap lastFullBitmap;

	public static final String[] imageColumns = new String[] {
		MediaStore.Images.Media._ID,
		MediaStore.Images.Media.DATA,
		MediaStore.Images.Media.SIZE,
		MediaStore.Images.Media.DATE_ADDED,
		MediaStore.Images.Media.ORIENTATION,
		MediaStore.Images.ImageColumns.WIDTH,
		MediaStore.Images.ImageColumns.HEIGHT
	};

	/**
	 * DATE_ADDED stays after DATE_TAKEN so that addItemsFromCursor can fall back to it when the
	 * taken date is 0.
	 */
	public static final String[] imageColumnsWithTaken = new String[] {
		MediaStore.Images.Media._ID,
		MediaStore.Images.Media.DATA,
		MediaStore.Images.Media.SIZE,
		MediaStore.Images.Media.DATE_TAKEN,
		MediaStore.Images.Media.ORIENTATION,
		MediaStore.Images.ImageColumns.WIDTH,
		MediaStore.Images.ImageColumns.HEIGHT,
		MediaStore.Images.Media.DATE_ADDED
	};

	public static final String[] videoColumns = new String[] {
		MediaStore.Video.Media._ID,
		MediaStore.Video.Media.DATA,
		MediaStore.Video.Media.SIZE,
		MediaStore.Video.Media.DATE_ADDED
	};

	public static final String[] videoColumnsWithTaken = new String[] {
		MediaStore.Video.Media._ID,
		MediaStore.Video.Media.DATA,
		MediaStore.Video.Media.SIZE,
		MediaStore.Video.Media.DATE_TAKEN,
		MediaStore.Video.Media.DATE_ADDED
	};

	/**
	 * Sizes in dp, indexed by imageSize - 1. imageSize must be 1 to 5; the default of 2 picks 80
	 * dp.
	 */
	public static final int[] thumbnailSizes = {60, 80, 95, 110, 160};

	public final int appWidgetId;
	public final int widgetType;

	/**
	 * Holds WidgetItem entries (id, due time, type) that are persisted by saveState, whereas
	 * queryItems returns ImageInfo entries.
	 */
	public ArrayList items;
	/**
	 * Semicolon-separated path prefixes; buildSelection turns each one into a LIKE condition.
	 */
	public String directories;


	public WidgetImageManager(Context context, int appWidgetId, int widgetClass, int widgetType)
	{
		this.appWidgetId = appWidgetId;
		this.widgetType = widgetType;

		// This must run first, because imageSize, numThumbnails and language below all come from
		// the stored settings.
		loadSettings(context, true);

		density = WidgetUtil.dpToPx(context, 1);

		if (widgetClass == -1)
		{
			// For widgetClass -1 the large thumbnail size follows the user's imageSize. For
			// example, imageSize 3 gives 95 dp converted to pixels.
			bigThumbnailSize = WidgetUtil.dpToPx(context, thumbnailSizes[imageSize - 1]);
		}

		// images in a row
		if (numThumbnails == 0 && widgetClass != -1)
			numThumbnails = widgetClass;

		this.orientation = context.getResources().getConfiguration().orientation;

		final Resources res = context.getResources(); 
		final DisplayMetrics dm = res.getDisplayMetrics();
		// A fresh Configuration carrying only the locale is applied to the app's resources. Later
		// getString calls, such as the banner and toast texts, then use the chosen language;
		// "auto" falls back to the device default.
		final Configuration conf = new Configuration(); 
		if (language.compareTo("auto") == 0) {
			conf.locale = Locale.getDefault(); 
		} else {
			conf.locale = new Locale(language); 
		}
		res.updateConfiguration(conf, dm);
	}

	/**
	 * Appends the id to the external images or video URI; for example, image id 42 becomes the
	 * images URI plus "/42". Any other media type gives null.
	 */
	public static Uri getMediaUri(final int type, final long id)
	{
		Uri baseUri = null;

		switch (type)
		{
			case MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE:
				baseUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
				break;
			case MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO:
				baseUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
				break;
			default:
		}

		if (baseUri == null)
			return null;

		return baseUri.buildUpon().appendPath(Long.toString(id)).build();
	}

	public static void startWidgetClass(Context context, int widgetType, int appWidgetId)
	{

		final Class<?> widgetClass = getWidgetClass(widgetType);
		if (widgetClass != null)
			WidgetUtil.sendWidgetUpdate(context, widgetClass, appWidgetId);
	}

	/**
	 * Searches the first six entries of MainActivity.widgetSizes for widgetType and returns the
	 * provider at the same index. A type that is not found falls back to GridViewWidgetProvider.
	 */
	public static Class<?> getWidgetClass(int widgetType)
	{

		final int numTypes = 6;
		for (int i = 0; i < numTypes; i++)
		{
			if (MainActivity.widgetSizes[i] == widgetType)
				return MainActivity.widgetProviders[i];
		}
		return GridViewWidgetProvider.class;
	}

	/**
	 * Returns 0 when the refresh interval has passed or when there are no items. Otherwise it
	 * returns the XOR of all item dates, which does not depend on item order. For example, dates 5
	 * and 3 give 6. Without precomputed items it runs a full query with checkTime true, which
	 * leaves items and refreshTime alone but still calls saveState.
	 */
	public final long computeChecksum(Context context, ArrayList preComputedItems)
	{
		final int total = getIntervalMinutes();
		if (total > 0 && refreshTime + getIntervalMinutes() * 60 * 1000 < System.currentTimeMillis())
			return 0;

		long checkSum = 0;
		ArrayList imageItems = preComputedItems;
		if (imageItems == null)
		{
			// Widget type 7 is handled as the sphere widget here and in decorateBitmap,
			// createThumbnail and getClickAction paths.
			final boolean isSphereWidget = (widgetType == 7);
			imageItems = queryItems(context, appWidgetId, isSphereWidget, true);
		}
		final int count = imageItems.size();
		if (count == 0) {
			return 0;
		}
		for (int i = 0; i < count; i++)
			checkSum = checkSum ^ ((ImageInfo)imageItems.get(i)).date;
		return checkSum;
	}

	/**
	 * With ageDays 2 the lower bound is now minus 172,800,000 ms, divided by 1000 for DATE_ADDED
	 * seconds; ageDays 0 gives a bound of 0, so every date passes. minSize is in kilobytes, so 20
	 * becomes _size>20000.
	 */
	public final String buildSelection()
	{
		String selection = "";
		final long now = System.currentTimeMillis();
		long maxAge = 0;

		// maximum age
		if (ageDays > 0)
			maxAge = (now - (ageDays * 1000L * 60L * 60L * 24L));

		selection = dateColumn + ">=" + (maxAge / dateMultiplier) + " AND _size>" + (minSize * 1000);

		if (directories != null && directories.length() > 0) {
			// Each non-empty prefix becomes DATA LIKE 'prefix%' with single quotes doubled. The
			// prefixes are joined by OR and then ANDed with the age and size condition. If every
			// entry is empty, the directory part is dropped.
			final String[] dirs = TextUtils.split(directories, ";");
			String dirSelection = "";
			for (int i = 0; i < dirs.length; i++) {
				if (dirs[i].length() > 0) {
					if (dirSelection.length() > 0) {
						dirSelection += " OR ";
					}
					dirSelection = dirSelection + MediaStore.Images.Media.DATA + " LIKE '" + dirs[i].replace("'", "''") + "%'";
				}
			}
			if (dirSelection.length() > 0) {
				selection = "(" + selection + ") AND (" + dirSelection + ")";
			}
		}

		return selection;
	}

	/**
	 * Writes to the same per-widget file that loadSettings reads. Up to 128 items go in as
	 * ITEMID<i>, ITEMTIME<i> and ITEMTYPE<i>, followed by ITEMID<n> = -1 as the terminator that
	 * loadSettings stops on. With three items, ITEMID0 to ITEMID2 are written and ITEMID3 is set
	 * to -1.
	 */
	public final void saveState(Context context)
	{

		SharedPreferences preferences = context.getSharedPreferences("WIDGETPREFS-" + appWidgetId ,
																	 Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();

		editor.putBoolean("refresh", needsRefresh);
		editor.putInt("numofthumbnails", numThumbnails);
		editor.putLong("refreshtime", refreshTime);
		editor.putLong("lastalarm", lastAlarm);

		if (items != null && items.size() > 0)
		{
			int itemSize = items.size();
			int i = 0;
			for (; i < itemSize && i < 128; i++)
			{
				// items must contain WidgetItem objects here, or the cast throws.
				final WidgetItem item = (WidgetItem)items.get(i);
				editor.putInt("ITEMID" + i, item.id);
				editor.putLong("ITEMTIME" + i, item.time);
				editor.putInt("ITEMTYPE" + i, item.type);
			}
			editor.putInt(String.format("ITEMID%d", i), -1);
		}
		else
		{
			editor.putInt(String.format("ITEMID%d", 0), -1);
		}

		// commit writes synchronously, so a following loadSettings in another instance sees the
		// new values.
		editor.commit();
	}

	/**
	 * Gives "ITEM_BUYFULL" only when all of these hold: the app is locked, it is more than a day
	 * past install (or the install time is unknown), count is above 0, and this is not a multi-row
	 * super image. Otherwise it encodes the click. For example, id 42, widget 7, type 1, count 3
	 * and a change request give "ITEM_CLICKED_42_7_1_3_1".
	 */
	public final String getClickAction(int id, int type, int count, boolean changeWidget)
	{
		if (!unlocked && (firstInstallTime == 0 || System.currentTimeMillis() - firstInstallTime > 1000 * 60 * 60 * 24) && count > 0 && (!superImage || (superImage && numRows == 1)))
			return "ITEM_BUYFULL";
		else
			return "ITEM_CLICKED_" + id + "_" + appWidgetId + "_" + type + "_" + count + "_" + (changeWidget ? "1" : "0" );
	}

	public final void setClickIntent(Context context, RemoteViews view, int id, int viewId, int type, int count, long checksum, boolean changeWidget)
	{
		final Intent intent = new Intent(context, getWidgetClass(widgetType));
		intent.setAction(getClickAction(id, type, count, changeWidget));
		intent.putExtra("ID", id);
		intent.putExtra("TYPE", type);
		intent.putExtra("CHECKSUM", checksum);
		intent.putExtra("NOCHANGE", changeWidget);
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		intent.putExtra("WIDGETCLASS", numThumbnails);

		// PendingIntent identity compares the action but not the extras. The per-item action
		// string therefore keeps each view's intent separate, even though every call uses request
		// code 0 and FLAG_UPDATE_CURRENT replaces extras on a match.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context,
																 0,
																 intent,
																 PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
		view.setOnClickPendingIntent(viewId, pendingIntent);
	}

	/**
	 * Converts every cursor row into an ImageInfo appended to items, and closes the cursor in
	 * every non-null case, so the caller must not use it afterwards. A null cursor adds nothing.
	 */
	public final void addItemsFromCursor(Cursor cursor, ArrayList items, int mediaType)
	{
		if (cursor == null)
			return;
		final int count = cursor.getCount();
		if (count == 0)
		{
			cursor.close();
			return;
		}
		cursor.moveToFirst();

		for (int i = 0; i < count; i++)
		{
			ImageInfo item = new ImageInfo();
			// Videos keep -1 for width and height, which still passes createThumbnail's zero
			// checks.
			item.width = -1;
			item.height = -1;
			item.id = WidgetUtil.getIntColumn(cursor, MediaStore.Images.Media._ID);

			int idx = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
			if (idx != -1)
				item.path = cursor.getString(idx);
			else
				item.path = "";
			idx = cursor.getColumnIndex(dateColumn);
			if (idx != -1) 
				item.date = cursor.getLong(idx) * dateMultiplier;
			else
				item.date = 0;
			// A missing taken date (0) falls back to DATE_ADDED, converted from seconds.
			if (useTakenSort && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				if (item.date == 0) {
					idx = cursor.getColumnIndex(MediaStore.Images.Media.DATE_ADDED);
					if (idx != -1) 
						item.date = cursor.getLong(idx) * 1000;
					else
						item.date = 0;
				}
			}
			WidgetUtil.getIntColumn(cursor, MediaStore.Images.Media.SIZE);
			if (mediaType == MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE)
			{
				item.orientation = WidgetUtil.getIntColumn(cursor, MediaStore.Images.Media.ORIENTATION);
				item.width = WidgetUtil.getIntColumn(cursor, MediaStore.Images.ImageColumns.WIDTH);
				item.height = WidgetUtil.getIntColumn(cursor, MediaStore.Images.ImageColumns.HEIGHT);

				// When the orientation is above zero, width and height are swapped. The
				// aspect-ratio math in createThumbnail then uses these swapped values.
				if (item.orientation > 0)
				{
					int t = item.width;
					item.width = item.height;
					item.height = t;
				}
			}
			item.type = mediaType;

			items.add(item);

			// Cursor should be moved to the next Item.
			cursor.moveToNext();
		}
		cursor.close();
	}

	/**
	 * For "5;9;" the split gives "5", "9" and an empty entry, which produces "(_id='5' OR
	 * _id='9')". While locked and without allowVideosInSelection, only the first three entries are
	 * considered. Null or empty input gives "".
	 */
	public final String buildIdSelection(String selectedIds)
	{
		String selection = "";
		if (selectedIds != null && selectedIds.length() > 0) {
			final String[] ids = TextUtils.split(selectedIds, ";");
			for (int i = 0; i < ids.length; i++) {
				if (i == 3 && !unlocked && !allowVideosInSelection) {
					break;
				}
				if (ids[i].length() > 0) {
					if (selection.length() > 0) {
						selection += " OR ";
					}
					selection = selection + MediaStore.Images.Media._ID + "='" + ids[i] + "'";
				}
			}
			if (selection.length() > 0) {
				selection = "(" + selection + ")";
			}
		}
		return selection;
	}

	/**
	 * Returns the position of id within ids. It also returns 0 when the id is not found, when the
	 * inputs are null or empty, when id is -1, or when the selectedIds field is null, so 0 can
	 * mean either the first entry or no match.
	 */
	public final int indexOfId(int id, String[] ids)
	{
		if (ids == null || ids.length == 0 || id == -1 ||selectedIds == null) {
			return 0;
		}
		for (int i = 0; i < ids.length; i++) {
			if (ids[i].equals(Long.toString(id))) {
				return i;
			}
		}
		return 0;
	}

	/**
	 * For example, increaseInterval 2 and randomCycle 15 give 135 minutes. 0 means no timed
	 * change; callers treat any value above 0 as timed rotation.
	 */
	public final int getIntervalMinutes()
	{
		return (
				(increaseInterval * 60)
				+ randomCycle
			   );
	}

	/**
	 * Returns a new ARGB bitmap, or the input unchanged when that allocation throws. Drawing
	 * happens in three stages: an optional shape mask, the source image, an optional stroke
	 * border, and finally an optional video play icon.
	 */
	public final Bitmap decorateBitmap(Context context, Bitmap bitmap, int radius, int color, boolean showVideoOverlay, boolean addBorder)
	{
		Bitmap output = null;

		int width = bitmap.getWidth();
		int height = bitmap.getHeight();

		try {
			output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		} catch (Exception ex)
		{
			return bitmap;
		}

		final Canvas canvas = new Canvas(output);

		final Paint paint = new Paint();
		final Rect rect = new Rect(0, 0, width, height);
		final RectF rectF = new RectF(rect);
		final float roundPx = radius;

		paint.setAntiAlias(true);
		boolean doMask = false;
		// Masking happens only with a positive radius, and only when there is image padding or the
		// widget is the sphere type.
		if ((imagePadding > 0 || widgetType == 7) && radius > 0) {
			doMask = true;
		}

		if (doMask) {
			canvas.drawARGB(0, 0, 0, 0);
			paint.setColor(color);
			RectF outer = new RectF(rectF);
			// The step between nested shapes is 1% of the width, clamped to 1 to 4 px; a width of
			// 300 gives 3 px.
			int inset = Math.max(Math.round(width * 0.01F), 1);
			if (inset > 4) {
				inset = 4;
			}
			int i = 0;
			// with a blurred border, draw one shrinking shape per border pixel with rising alpha
			while (i <= borderSize) {
				if (blurBorder && borderSize > 0) {
					int c = color;
					// The alpha rises with the step: borderSize 4 gives alphas of 0, 64, 128 and
					// 191 at steps 0 to 3, then 255 at step 4. The step just before the last is
					// forced to opaque white.
					c = ((Math.round(((float)i / (float)borderSize) * 255.0F) << 24) | (c & 0x00FFFFFF));
					if (i == (borderSize - 1)) {
						c = 0xFFFFFFFF;
					}
					paint.setColor(c);
				}

				if (!roundImage)
					canvas.drawRoundRect(outer, roundPx, roundPx, paint);
				else {
					canvas.drawOval(outer, paint);
				}

				outer.inset(inset, inset);
				if (!blurBorder || borderSize == 0) {
					break;
				}
				i++;
			}

			// SRC_IN keeps the image only where the mask was drawn and takes the mask's alpha,
			// which yields the rounded or blurred outline.
			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		}

		canvas.drawBitmap(bitmap, rect, rect, paint);
		if (imagePadding > 0 && borderSize > 0) {
			if (addBorder && !blurBorder) {
				paint.setStyle(Paint.Style.STROKE);
				paint.setStrokeWidth(borderSize);
				int theColor;
				if (useImageColor) {
					theColor = Color.rgb(100, 100, 100);
					// Scaling to 1x1 averages the image into one colour. Only its RGB is kept, and
					// the alpha comes from borderColor (default 196).
					final Bitmap c = Bitmap.createScaledBitmap(bitmap, 1, 1, true);
					if (c != null) {
						theColor = c.getPixel(0, 0);
						theColor |= 0xff000000;
					}

					theColor &= 0x00ffffff;
					theColor = borderColor & 0xff000000 | theColor;
				} else {
					theColor = borderColor;
				}
				paint.setColor(theColor);
				if (!roundImage)
					canvas.drawRoundRect(rectF, roundPx, roundPx, paint);
				else {
					canvas.drawOval(rectF, paint);
				}
			}
		}

		paint.setXfermode(null);

		// draw video thumbnail image

		if (showVideoOverlay && showImages)
		{
            Bitmap videoImage = BitmapFactory.decodeResource(context.getResources(), R.drawable.av_play_over_video);
            Rect src2 = new Rect(0, 0, videoImage.getWidth(), videoImage.getHeight());
			Rect dst = new Rect(rect);
			// Starts with an inset of a quarter of the tile, with the vertical part scaled by the
			// xdpi/ydpi ratio. When the tile is larger than the icon, the inset becomes half the
			// spare room, so the icon is drawn at its own size in the centre.
			int videoMat = dst.right / 4;
			float videoMatY = dst.bottom / 4.0F;
			final DisplayMetrics dm = context.getResources().getDisplayMetrics();
			int videoMatYY = Math.round((((float) dm.xdpi / (float) dm.ydpi) * videoMatY));
			if ((dst.right - dst.left) > src2.right) {
				int sizeDist = (dst.right - dst.left) - src2.right;
				videoMat = sizeDist / 2;
			}
			if ((dst.bottom - dst.top) > src2.bottom) {
				int sizeDistY = (dst.bottom - dst.top) - src2.bottom;
				videoMatYY = sizeDistY / 2;
			}
			float sphereFactor = 1.0F;
			// The factor grows the inset when the icon is more than a quarter of the tile width.
			// An icon of 64 on a tile of 128 gives 1 + 0.5/2 = 1.25, so a 32 px inset becomes 40
			// px.
			if (sphereImages && ((float)src2.width() / (float)dst.width()) > 0.25)
				sphereFactor = 1.0F + (((float)src2.width() / (float)dst.width()) / 2.0f);
			dst.inset(Math.round(videoMat * sphereFactor), Math.round(videoMatYY * sphereFactor));
			canvas.drawBitmap(videoImage, src2, dst, paint);
        }

		return output;
	}

	/**
	 * Returns null when width, height or the item's dimensions are 0, or when item is null. If
	 * fullBitmap is null, it decodes one: either the full image (for single, sphere or large
	 * targets) or a system thumbnail. It then crops and decorates it, so the returned bitmap can
	 * be larger than width by height, for example because of the shadow margin.
	 */
	public final Bitmap createThumbnail(Context context, ImageInfo item, Bitmap fullBitmap, boolean isSphere, int width, int height, int numThumbs, int row, int column)
	{
		if (height == 0 || width == 0 || item == null || item.width == 0 || item.height == 0)
			return null;

		Bitmap out = null;
		if (fullBitmap == null)
		{
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inSampleSize = 1;
			options.inJustDecodeBounds = true;

			switch (item.type)
			{
				default:
					break;
				case MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE:
				{
					// Large targets need more detail than the system thumbnails give, so the image
					// stream is decoded directly, in two passes: bounds first, then pixels.
					if (numThumbnails == 1 || isSphere || width > 380 || height > 380) // decode the image itself for big widgets
					{
						InputStream stream = null;
						try {
							stream = context.getContentResolver().openInputStream(getMediaUri(item.type, item.id));
						} catch (Exception ex)
						{
							ex.printStackTrace();
						}
						try {
							if (stream != null)
								BitmapFactory.decodeStream(stream, null, options);
							else
								options.outWidth = 0;
						} catch (Exception ex) {
							// Ignore exceptions like "SkImageDecoder::Factory returned null"
							options.outWidth = 0;
							// A break inside a catch leaves the switch, skipping the decode with
							// fullBitmap still null.
							break;
						} finally {
							try { if (stream != null) stream.close(); } catch (IOException e1) {}
						}
						if (options.outWidth > 0 && options.outHeight > 0 && height > 0)
						{
							options.inJustDecodeBounds = false;
							int isHeight = height;
							float resizeRatio = 0;
							if (isSphere)
							{
								// A sphere image spans every row, so the sample size is based on
								// the height of the whole widget.
								isHeight = height * numRows;
							}
							// The division is done on ints before being stored: an outHeight of
							// 3000 and a target of 400 give 7, which becomes the sample size.
							resizeRatio = options.outHeight / isHeight;
							if (resizeRatio > 1) {
								options.inSampleSize = (int)Math.floor(resizeRatio);
							} else {
								options.inSampleSize = 1;
							}

							try {
								stream = context.getContentResolver().openInputStream(getMediaUri(item.type, item.id));
							} catch (FileNotFoundException e1) {
								e1.printStackTrace();
							}
							try {
								if (stream != null) {
									fullBitmap = BitmapFactory.decodeStream(stream, null, options);
								} else {
									fullBitmap = null;
								}

								if (item.orientation > 0 && fullBitmap != null)
								{
									Matrix matrix = new Matrix();

									matrix.postRotate(item.orientation);

									// Rotates the decoded pixels by the media store orientation,
									// so the picture is shown upright.
									fullBitmap = Bitmap.createBitmap(fullBitmap, 0, 0, fullBitmap.getWidth(), fullBitmap.getHeight(), matrix, true);
								}
							} catch (Exception ex)
							{
								fullBitmap = null;
								break;
							} finally {
								try { if (stream != null) stream.close(); } catch (IOException e1) {}
							}
						}
					}
					else
					{
						// For all others, use built in thumbnails
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
						{
							// Portrait images request a width of 512 and landscape ones 768;
							// sphere widgets request 768 or 1024. The height follows the item's
							// ratio, so a 4000x3000 image asks for 768x576.
							int thumbWidth = 512;
							if (!isSphere)
							{
								if (item.width > item.height)
									thumbWidth = 768;
							}
							else
							{
								thumbWidth = item.width > item.height ? 1024 : 768;
							}
							float aspectRatio = 1f;
							aspectRatio = (float)item.height / (float)item.width;

							Size size = new Size(thumbWidth, Math.round(thumbWidth * aspectRatio));

							try {
								fullBitmap = ThumbnailLoader.loadThumbnail(context.getContentResolver(), getMediaUri(item.type, item.id), size);
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
						else
						{
							try {
								fullBitmap = MediaStore.Images.Thumbnails.getThumbnail(context.getContentResolver(), item.id, isSphere ? MediaStore.Images.Thumbnails.FULL_SCREEN_KIND : MediaStore.Images.Thumbnails.MINI_KIND, null);
							} catch (Exception e) {
								fullBitmap = null;
							}
						}
					}

				}
				break;
				case MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO:
				{
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
					{
						Size size = new Size(512, 384);
						try{
							fullBitmap = ThumbnailLoader.loadThumbnail(context.getContentResolver(), getMediaUri(item.type, item.id), size);
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					else
					{
						try {
							fullBitmap = ThumbnailUtils.createVideoThumbnail(item.path, MediaStore.Images.Thumbnails.MINI_KIND);
						} catch (Exception e) {
							fullBitmap = null;
						}
					}
				}
				break;
			}

			// Stored even when decoding failed, so the field never holds a bitmap from an earlier
			// item after a sphere decode.
			if (isSphere) {
				this.lastFullBitmap = fullBitmap;
			}
		}

		if (fullBitmap != null)
		{
			try {
			if (isSphere)
			{
				// The sphere widget cuts its tile out of the shared full image, using
				// column/numThumbs and row/numRows as fractional offsets.
				out = WidgetUtil.cropBitmap(fullBitmap, (float)column / (float)numThumbs, (float)row / (float)numRows, width, height, numThumbs, numRows);
			}
			else
			{
				// For a single tile, shrink one side to match the item's ratio. For a 400x300
				// target and a 1000x2000 item, the ratio is 2, w = 800 is more than 300, so width
				// becomes 150 and the height stays 300.
				if (maintainAspectRatio && numThumbs == 1 && numRows == 1 && widgetType != 7)
				{
					float aspectRatio = (float)item.height / (float)item.width;
					if (aspectRatio == 0) {
						aspectRatio = 1;
					}
					final int w = Math.round(width * aspectRatio);
					if (w > height) {
						width = Math.round(height / aspectRatio);
					} else {
						height = w;
					}
				}
				// A round image needs a square, so both sides take the smaller one.
				if (roundImage) {
					if (height < width) {
						width = height;
					} else {
						height = width;
					}
				}
				out = ThumbnailUtils.extractThumbnail(fullBitmap, width, height);
			}
			} catch (Exception ex) {
				out = null;
			}
		}

		if (unlocked)
		{
			int sat = saturation;
			if (sat < 100 || colorTint)
			{
				int color = 0;
				if (colorTint)
					color = colorTintColor;
				// saturation is a percent, so 100 leaves colours as they are and 0 gives
				// greyscale. out is drawn onto itself through the filter.
				final float saturation = ((float)sat / 100.0f);
				if (out != null) {
					final Canvas canvas = new Canvas(out);
					final Paint paint = new Paint();
					final ColorMatrix cm = new ColorMatrix();
					cm.setSaturation(saturation);
					paint.setColorFilter(new ColorMatrixColorFilter(cm));
					canvas.drawBitmap(out, 0, 0, paint);
					if (color != 0) {
						// The tint uses the chosen RGB at a fixed alpha of 80 with SRC_ATOP, so it
						// only colours pixels that are already opaque.
						final int color2 = (80 << 24) | (0xffffff & color);
						paint.setColorFilter(new PorterDuffColorFilter(color2, PorterDuff.Mode.SRC_ATOP));
						canvas.drawBitmap(out, 0, 0, paint);
					}
				}
			}
		}

		// Add rounded corners
		if (out != null)
		{
			int roundCornersVar = roundCorners;
			// Sphere widgets with sphere images get no corner radius; their shape comes from the
			// ellipse mapping below.
			if (sphereImages && widgetType == 7)
				roundCornersVar = 0;
			// White mask colour; the video icon is requested for video items only.
			out = decorateBitmap(context, out, roundCornersVar, Color.rgb(255,255,255), item.type == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO, true);
		}

		// Draw sphere image
		if (sphereImages)
		{
			Bitmap img = sphereOverlay;
			int useTheColor = 0;
			// Same 1x1 averaging as the border in decorateBitmap, with the alpha again taken from
			// borderColor.
			if (useImageColor) {
				useTheColor = Color.rgb(100, 100, 100);
				Bitmap c = null;
				if (out != null) {
					c = Bitmap.createScaledBitmap(out, 1, 1, true);
				}
				if (c != null) {
					useTheColor = c.getPixel(0, 0);
					useTheColor |= 0xff000000;
				}

				useTheColor &= 0x00ffffff;
				useTheColor = borderColor & 0xff000000 | useTheColor;
			} else {
				useTheColor = borderColor;
			}
			int strokeWidth = borderSize;
			if (out != null)
			{
				int widthC = out.getWidth();
				int heightC = out.getHeight();
				final int argbLen = widthC * heightC;
				int[] argb = new int[argbLen];
				int[] source = new int[argbLen];
				out.getPixels(source, 0, widthC, 0, 0, widthC, heightC);
				if (widthC != 0 && heightC != 0)
				{
					float widthCF = widthC;
					float heightCF = heightC;
					float cx = widthCF/2.0f;
					float cy = heightCF/2.0f;
					int icx = Math.round(cx);
					int icy = Math.round(cy);
					// map every pixel inside the ellipse back onto the flat image, one quadrant at a time
					try {
						// argb starts all zero, so pixels outside the ellipse stay transparent.
						// For each point in one quadrant, the source offset is asin(x/cx) / (pi/2)
						// * icx, which pulls the edges toward the centre like a bulge. That point
						// is then written to all four mirrored quadrants. Any index error stops
						// the loop and leaves the pixels mapped so far.
						for (int y = 0; y < cy; y++)
						{
							float fy = (float)y/cy;
							double offset = 1.0f - (y * fy / cy);
							double a = Math.sqrt(offset); // x = cos(a)*r, y = sin (a)*r
							for (int x = 0; x < cx * a; x++)
							{
								float fx = (float)x/cx;
								float hx = (float)Math.asin(fx);
								float hy = (float)Math.asin(fy);

								int nx = Math.round(hx / 3.1415925f * 2.0f * icx);
								int ny = Math.round(hy / 3.1415925f * 2.0f * icy);

								argb[((y+icy)*widthC)+(x+icx)] = source[((ny+icy)*widthC)+(nx+icx)];
								argb[((icy-y)*widthC)+(x+icx)] = source[((icy-ny)*widthC)+(nx+icx)];
								argb[((icy-y)*widthC)+(icx-x)] = source[((icy-ny)*widthC)+(icx-nx)];
								argb[((y+icy)*widthC)+(icx-x)] = source[((ny+icy)*widthC)+(icx-nx)];
							}
						}
					} catch (Exception ex)
					{
					}
					out.setPixels(argb, 0, widthC, 0, 0, widthC, heightC);

					Paint paint = new Paint();
					final Canvas canvas = new Canvas(out);
					paint.setAntiAlias(true);

					final int dx = Math.round((widthC/2) - cx);
					final int dy = Math.round((heightC/2) - cy);
					if (strokeWidth > 0) {
						// Insetting by a quarter of the stroke and drawing at half width keeps the
						// ring inside the bitmap edge.
						RectF outer3 = new RectF(0, 0, Math.round(cx*2), Math.round(cy*2));

						outer3.offset(dx, dy);
						outer3.inset(strokeWidth/4.0f, strokeWidth/4.0f);
						paint.setStyle(Paint.Style.STROKE);
						paint.setStrokeWidth(strokeWidth/2);
						paint.setColor(useTheColor);

						paint.setXfermode(null);
						canvas.drawOval(outer3, paint);

					}

					if (img != null)
					{
						Rect src = new Rect(0, 0, img.getWidth(), img.getHeight());
						Rect dst = new Rect(0, 0, Math.round(cx*2), Math.round(cy*2));

						dst.offset(dx, dy);

						// OVERLAY blends the shading bitmap over the mapped image to give it a
						// lit, curved look.
						paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.OVERLAY));
						canvas.drawBitmap(img, src, dst, paint);
					}
				}
			}
		}

		String name = null;
		long date = item.date;
		if (item.path != null)
		{
			// Drops the last extension only when the dot is not the first character, so a name
			// such as ".hidden" stays whole.
			name = new File(item.path).getName();
			if (name.indexOf(".") > 0)
			    name = name.substring(0, name.lastIndexOf("."));
		}

		int bitmapWidth = -1;
		int bitmapHeight = -1;

		//text
		if (out != null)
		{
			bitmapWidth = out.getWidth();
			bitmapHeight = out.getHeight();

			Canvas canvas = new Canvas(out);
			Paint pt = new Paint();
			pt.setAntiAlias(true);

			int g = WidgetUtil.dpToPx(context, 2);
			// Baseline for the banner, measured from the bottom. It moves up by the name's height
			// when the name is drawn.
			float w = bitmapHeight - borderSize - g;
			boolean showDateAndName = false;
			// A multi-row, multi-column super image suppresses per-tile date and name text.
			if (superImage && numRows > 1 && numThumbnails > 1)
				showDateAndName = true;

			float scaledTextSize = WidgetUtil.dpToPx(context, textSize);
			if (this.showDate && date > 0 && !showDateAndName)
			{
				final Calendar calendar = Calendar.getInstance();
				calendar.setTimeInMillis(date);
				// Day.month followed by a 24-hour or 12-hour time, following the device setting.
				final SimpleDateFormat format = new SimpleDateFormat("d.M. " + (DateFormat.is24HourFormat(context) ? "H:mm" : "K:mm a"));
				final String dateText = format.format(calendar.getTime());
				pt.setTextSize(scaledTextSize);
				pt.setStyle(Paint.Style.FILL_AND_STROKE);
				pt.setStrokeWidth(scaledTextSize * 0.15f);
				final Rect bounds = new Rect();
				pt.getTextBounds(dateText, 0, dateText.length(), bounds);
				// The outline is drawn first as a thick stroke in outlineColor, then the same text
				// is filled in dateColor on top. This makes the text readable on any image.
				pt.setColor(outlineColor);
				final int textHeight = (bounds.bottom - bounds.top) + g;
				final float textY = textHeight * 1.1f;
				canvas.drawText(dateText, (bitmapWidth / 2) - ((bounds.right - bounds.left) / 2), borderSize + textY, pt);
				pt.setColor(dateColor);
				pt.setStyle(Paint.Style.FILL);
				canvas.drawText(dateText, (bitmapWidth / 2) - ((bounds.right - bounds.left) / 2), borderSize + textY, pt);
			}

			if (showName && name != null && !showDateAndName && (!nameBelowImage || widgetType != 7))
			{
				TextPaint textPaint = new TextPaint();
				textPaint.setStyle(Paint.Style.FILL_AND_STROKE);
				textPaint.setStrokeWidth(scaledTextSize * 0.15f);
				textPaint.setColor(outlineColor);
				textPaint.setAntiAlias(true);
				textPaint.setTextSize(scaledTextSize);
				textPaint.setTextAlign(Paint.Align.LEFT);
				textPaint.setLinearText(true);

				final float itemWidth = (bitmapWidth - ((bitmapWidth * 0.05f) * 2));
				// The name is shortened with an ellipsis to fit 90% of the bitmap width.
				final CharSequence title = TextUtils.ellipsize(name, textPaint, Math.round(itemWidth), TextUtils.TruncateAt.END);
				final Rect bounds = new Rect();
				textPaint.getTextBounds(title.toString(), 0, title.length(), bounds);

				final int textHeight = (bounds.bottom - bounds.top) + g;
				canvas.drawText(title, 0, title.length(), (bitmapWidth / 2) - ((bounds.right - bounds.left) / 2), bitmapHeight - borderSize - g, textPaint);
				textPaint.setColor(dateColor);
				textPaint.setStyle(Paint.Style.FILL);
				canvas.drawText(title, 0, title.length(), (bitmapWidth / 2) - ((bounds.right - bounds.left) / 2), bitmapHeight - borderSize - g, textPaint);

				w -= (textHeight + g);
			}

			// Shown only while locked, on a single-tile widget that is not a sphere. The text size
			// follows bigThumbnailSize, so 256 px gives 10 dp.
			if (!unlocked && numThumbnails == 1 && numRows == 1 && widgetType != 7)
			{
				float textSize1 = WidgetUtil.dpToPx(context, ((bigThumbnailSize / 256.0f) * 10.0f));

				TextPaint textPaint = new TextPaint();
				textPaint.setStyle(Paint.Style.FILL_AND_STROKE);
				textPaint.setStrokeWidth(textSize1 * 0.16f);
				textPaint.setColor(0xf0000000);
				textPaint.setAntiAlias(true);
				textPaint.setTextSize(textSize1);
				textPaint.setTextAlign(Paint.Align.LEFT);
				textPaint.setLinearText(true);

				final float itemWidth = (bitmapWidth - ((bitmapWidth * 0.05f) * 2));
				final CharSequence title = TextUtils.ellipsize(context.getResources().getString(R.string.limited), textPaint, Math.round(itemWidth), TextUtils.TruncateAt.END);
				final Rect bounds = new Rect();
				textPaint.getTextBounds(title.toString(), 0, title.length(), bounds);
				canvas.drawText(title, 0, title.length(), (bitmapWidth / 2) - ((bounds.right - bounds.left) / 2), w, textPaint);
				textPaint.setColor(0xf0ffff00);
				textPaint.setStyle(Paint.Style.FILL);
				canvas.drawText(title, 0, title.length(), (bitmapWidth / 2) - ((bounds.right - bounds.left) / 2), w, textPaint);
			}
		}

		if (out != null && imagePadding > 0 && enableShadow && !blurBorder)
		{
				Bitmap origBitmap = out;
				int origW = origBitmap.getWidth();
				int origH = origBitmap.getHeight();
				int size = shadowSize;
				int color = shadowColor;
				Bitmap shadow1 = null;
				try {
					// The shadow bitmap is 1.2 times the shadow size larger on each axis; a size
					// of 8 px adds 9 px. If allocation fails, the image is kept without a shadow.
					shadow1 = Bitmap.createBitmap((int)(origW + (size * 1.2f)), (int)(origH + (size * 1.2f)), Bitmap.Config.ARGB_8888);
				} catch (Exception ex)
				{
					shadow1 = out;
					origBitmap = null;
				}
				if (origBitmap != null)
				{
					Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
					Canvas c = new Canvas(shadow1);
					c.drawARGB(0, 0, 0, 0);
					Bitmap alpha = origBitmap.extractAlpha();
					p.setColor(color);
					// The image's alpha outline, tinted with shadowColor and offset by size, forms
					// the shadow; the image itself is then drawn at the origin over it.
					c.drawBitmap(alpha, size, size, p); // draw the shadow

					p.setColor(0xff000000);
					p.setXfermode(null);
					c.drawBitmap(origBitmap, 0, 0, p); // draw the image
				}
				out = shadow1;
		}

		if (transparency > 0 && out != null)
		{
			// Copies out into a new bitmap at the reduced paint alpha and recycles the old one; if
			// allocation fails, out stays opaque.
			int alpha = Math.round(255.0f * (1.0f - (transparency / 100.0f)));
			int outWidth = out.getWidth();
			int outHeight = out.getHeight();
			Bitmap alpha1 = null;
			try {
				alpha1 = Bitmap.createBitmap(outWidth, outHeight, Bitmap.Config.ARGB_8888);
			} catch (Exception ex)
			{
				alpha1 = null;
			}
			if (alpha1 != null)
			{
				Canvas c = new Canvas(alpha1);
				c.drawARGB(0, 0, 0, 0);
				Paint p = new Paint();
				p.setAlpha(alpha);
				c.drawBitmap(out, 0, 0, p); // draw the image
				out.recycle();
				out = alpha1;
			}
		}

		// The rotation effects apply only when unlocked. A round shape is drawn back into its own
		// bitmap, so it keeps its size.
		if (unlocked)
		{
			if (effect == 1) {
				out = WidgetUtil.rotateBitmap(out, 0, 15, 0, (roundImage || sphereImages));
			} else if (effect == 2) {
				out = WidgetUtil.rotateBitmap(out, 0, 0, 10, (roundImage || sphereImages));
			} else if (effect == 3) {
				out = WidgetUtil.rotateBitmap(out, 10, 0, 0, (roundImage || sphereImages));
			}
		}

		return out;
	}

	/**
	 * Returns a list of ImageInfo. When no refresh is due and checkTime is false, it re-reads the
	 * stored item ids. Otherwise, or if none of those survive, it runs fresh image and video
	 * queries. It sorts or shuffles the results, and when checkTime is false it updates items,
	 * refreshTime and needsRefresh. saveState runs on every path.
	 */
	public final ArrayList queryItems(Context context, int theAppWidgetId, boolean isSphere, boolean checkTime)
	{

		final long thisTime = System.currentTimeMillis();

		// The cached path is used only when no refresh is flagged, the interval is 0 or not yet
		// over, and this is not a checksum call.
		if (!needsRefresh && (getIntervalMinutes() <= 0 || refreshTime + (getIntervalMinutes() * 60 * 1000) >= thisTime) && !checkTime)
		{
			ArrayList finalItems = null;
			if (items != null && items.size() != 0) {
				finalItems = new ArrayList();
				String[] columns = null;
				for(Iterator i = items.iterator(); i.hasNext(); ) {
					final WidgetItem item = (WidgetItem) i.next();
					String selection = "_id=" + item.id;

					if (item.type == MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE) {
						columns = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) ? imageColumnsWithTaken : imageColumns;
					} else if (item.type == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO) {
						columns = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) ? videoColumnsWithTaken : videoColumns;
					}

					try {
						Cursor cursor = WidgetUtil.queryWithSort(context.getContentResolver(),
																 WidgetUtil.getMediaUri(item.type),
																 columns,
																 selection,
																 null,
																 -1,
																 -1);

						// Only ids that still return exactly one row are kept, so deleted media
						// drop out of the list.
						if (cursor.getCount() == 1) {
							addItemsFromCursor(cursor, finalItems, item.type);
						} else {
							cursor.close();
						}
					} catch (Exception ex) {
						// the media can't be read
					}
				}
			}

			if (finalItems != null && finalItems.size() > 0)
				return finalItems;
		}

		// Extra rows asked for beyond the visible count; they are added to maxItems in both
		// queries.
		final int potentialItems = 4;

		// One item per visible tile, for example 3 columns by 2 rows gives 6. Sphere widgets and
		// selections raise this to 256, and a multi-row super image lowers it to 1.
		int maxItems = numThumbnails * numRows;

		if (isSphere)
		{
			maxItems = 256;
		}

		boolean superImageVar = superImage;
		if (superImageVar && numRows > 1) {
			superImageVar = true;
		} else {
			superImageVar = false;
		}
		if (superImageVar)
			maxItems = 1;

		final ArrayList items = new ArrayList();

		boolean onlySelected = false;
		String selection = null;
		if (displaySelected && !WidgetUtil.isEmpty(selectedIds)) {
			selection = buildIdSelection(selectedIds);
			onlySelected = true;
			maxItems = 256;
		}

		String order = dateColumn;
		// Timed or click-driven changes take random rows; otherwise rows follow the date column.
		if (getIntervalMinutes() > 0 || clickChange)
			order = "RANDOM()";

		final ContentResolver cr = context.getContentResolver();
		Cursor cursor = null;
		String[] columns;

		// images
		if (showImages || displaySelected) {
			if (!onlySelected)
				selection = buildSelection();
			columns = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) ? imageColumnsWithTaken : imageColumns;

			try {
				cursor = WidgetUtil.queryWithSort(cr, WidgetUtil.getMediaUri(MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE), columns,
						selection, order, 
						1, maxItems + (potentialItems));

				addItemsFromCursor(cursor, items, MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE);
			} catch (Exception ex)
			{
				// the media can't be read
			}
		}

		// videos
		if (showVideos && (!superImageVar || ((onlySelected && !WidgetUtil.isEmpty(selectedIds))))) {
			if ((!onlySelected || (onlySelected && !WidgetUtil.isEmpty(selectedIds))) || (onlySelected && items.size() == 0 && unlocked))
			{
				// With selected ids, the video query reuses the id list instead of the date and
				// size filter, and raises maxItems to 256.
				if ((onlySelected && items.size() == 0) || (onlySelected && !WidgetUtil.isEmpty(selectedIds)))
				{
					selection = buildIdSelection(selectedIds);
					maxItems = 256;
				}
				else
					selection = buildSelection();
				columns = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) ? imageColumnsWithTaken : videoColumns;
				try {
					cursor = WidgetUtil.queryWithSort(cr, WidgetUtil.getMediaUri(MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO), columns,
							selection, order, 
							1, maxItems + (potentialItems));

					addItemsFromCursor(cursor, items, MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO);
				} catch (Exception ex)
				{
					// the media can't be read
				}
			}
		}

		if (items.size() > 1)
		{
			// A fixed selection without timed or click changes keeps the order of the selected
			// ids. Other non-timed lists use DirectoryComparator, and timed or click lists are
			// shuffled.
			if (displaySelected && !WidgetUtil.isEmpty(selectedIds) &&
				!clickChange &&
				getIntervalMinutes() == 0) {
				final String[] ids = TextUtils.split(selectedIds, ";");
				if (ids.length != 0) {
					Collections.sort(items, new ItemComparator(this, ids));
				}
			} else if (getIntervalMinutes() == 0 && !clickChange) {
				Collections.sort(items, new DirectoryComparator(this, 1));
			} else {
				Collections.shuffle(items);
			}
		}

		if (!checkTime)
		{
			// The stored list is cleared on every non-checksum query. It is refilled only for
			// timed or click changes, so in other cases the next call runs the full query again.
			if (this.items != null && this.items.size() != 0)
				this.items.clear();

			if (items.size() != 0 && (getIntervalMinutes() != 0 || clickChange))
			{
				if (theAppWidgetId != 0) {
					// new items
					if (this.items == null)
						this.items = new ArrayList();

					final long now = System.currentTimeMillis();

					for (Iterator i = items.iterator(); i.hasNext(); ) {
						final ImageInfo imageInfo = (ImageInfo) i.next();
						int id = imageInfo.id;

						boolean already = false;
						if (this.items != null) {
							// Skips ids that are already stored, so each media id appears once.
							for (Iterator j = this.items.iterator(); j.hasNext(); ) {
								final WidgetItem item = (WidgetItem) j.next();
								if (item.id == id) {
									already = true;
									break;
								}
							}
						}
						if (already) {
							continue;
						}
						final WidgetItem newItem = new WidgetItem();
						newItem.id = imageInfo.id;
						// Each item becomes due one interval from now; for example, 135 minutes
						// adds 8,100,000 ms.
						newItem.time = now + getIntervalMinutes() * 60000;
						newItem.type = imageInfo.type;
						this.items.add(newItem);
					}
				}
			}
			this.refreshTime = thisTime;
			needsRefresh = false;
		}

		saveState(context);

		return items;
	}

	/**
	 * Per-widget values come from "WIDGETPREFS-<id>", and the language comes from the shared
	 * "WIDGETPREFS-0" file. When loadUnlockStatus is true, it also decides the static unlocked
	 * flag, or records firstInstallTime while locked.
	 */
	public final void loadSettings(Context context, boolean loadUnlockStatus)
	{
		final SharedPreferences globalPrefs = context.getSharedPreferences("WIDGETPREFS-0",
																		   Context.MODE_PRIVATE);

		final SharedPreferences prefs = context.getSharedPreferences("WIDGETPREFS-" + appWidgetId,
																	 Context.MODE_PRIVATE);

		transparency = prefs.getInt("transparency", 12);
		roundCorners = WidgetUtil.dpToPx(context, prefs.getInt("roundcorners", 16));
		// These read unlocked as it stands when called; the unlock check runs only at the end of
		// this method. Locked widgets get 4 dp and 0x60000000.
		shadowSize = WidgetUtil.dpToPx(context, unlocked ? prefs.getInt("shadowsize", 4) : 4.0F);
		enableShadow = prefs.getBoolean("enableshadow", true);
		shadowColor = unlocked ? prefs.getInt("shadowcolor", 0x60000000) : 0x60000000;
		limitImages = prefs.getInt("limitimages", 0);

		nameBelowImage = prefs.getBoolean("namebelowimage", false);

		ownBackgroundColor = prefs.getBoolean("ownbackgroundcolor", false);
		backgroundColor = prefs.getInt("backgroundcolor", Color.rgb(0, 0, 0));

		clickChange = prefs.getBoolean("clickchange", false);
		changeOnly = prefs.getBoolean("changeonly", false);
		imageSize = prefs.getInt("imagesize", 2);
		textSize = prefs.getInt("textsize", 8);
		needsRefresh = prefs.getBoolean("refresh", false);
		refreshTime = prefs.getLong("refreshtime", 0);
		lastAlarm = prefs.getLong("lastalarm", 0);

		backgroundType = (int)WidgetUtil.readLongPref(prefs, "backgroundtype");
		aspect = (int)WidgetUtil.readLongPref(prefs, "aspect");
		effect = (int)WidgetUtil.readLongPref(prefs, "effect");

		numRows = prefs.getInt("numofrows", 1);
		numThumbnails = prefs.getInt("numofthumbnails", 0);

		imagePadding = prefs.getInt("imagepadding", 2);
		borderSize = WidgetUtil.dpToPx(context, prefs.getInt("bordersize", 2));
		superImage = prefs.getBoolean("superimage", false);

		blurBorder = prefs.getBoolean("blurborder", false);
		useImageColor = prefs.getBoolean("useimagecolor", true);
		sphereImages = prefs.getBoolean("sphereimages", false);
		if (sphereImages) {
			this.sphereOverlay = BitmapFactory.decodeResource(context.getResources(), R.drawable.sphere);
		} else {
			this.sphereOverlay = null;
		}
		useTakenSort = prefs.getBoolean("usetakensort", false);
		// Taken-date sorting applies only on API 29 and later; older systems always use DATE_ADDED
		// in seconds.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && useTakenSort)
		{
			dateColumn = MediaStore.Images.Media.DATE_TAKEN;
			dateMultiplier = 1;
		}
		else
		{
			dateColumn = MediaStore.Images.Media.DATE_ADDED;
			dateMultiplier = 1000;
		}

		maintainAspectRatio = prefs.getBoolean("maintainaspectratio", false);
		roundImage = prefs.getBoolean("roundimage", false);
		disableSettings = prefs.getBoolean("disablesettings", false);
		displaySelected = prefs.getBoolean("displayselectedimage", false);
		selectedId = prefs.getInt("selectedid", -1);
		// When no list is stored, a single stored selectedId becomes a one-entry list such as
		// "42;".
		selectedIds = prefs.getString("selectedids", (selectedId == -1 ? null : (selectedId + ";")));
		prefs.getString("widgetname", "");
		minSize = prefs.getInt("minsize", 20);
		randomCycle = prefs.getInt("randomcycle", 0);
		increaseInterval = prefs.getInt("increaseinterval", 0);

		showImages = prefs.getBoolean("images", true);
		showVideos = prefs.getBoolean("videos", true);
		showDate = prefs.getBoolean("date", false);
		showName = prefs.getBoolean("name", false);
		saturation = prefs.getInt("saturation", 100);
		colorTint = prefs.getBoolean("colortint", false);
		colorTintColor = prefs.getInt("colortintcolor", Color.rgb(0,0,0));
		dateColor = prefs.getInt("datecolor", Color.rgb(255,255,0));
		outlineColor = prefs.getInt("outlinecolor", Color.rgb(20,20,20));
		borderColor = prefs.getInt("bordercolor", Color.argb(196,0,0,0));
		ageDays = prefs.getInt("age", 0);

		language = globalPrefs.getString("language", "auto");

		directories = prefs.getString("dirs", "");

		// Stored items are read only when items is null, so a repeated call keeps the in-memory
		// list. Reading stops at the first -1 or after 128 entries, matching what saveState
		// writes.
		if (items == null)
		{
			items = new ArrayList();
			for (int i = 0; i < 128; i++)
			{
				int id = prefs.getInt(String.format("ITEMID%d", i), -1);
				if (id == -1)
					break;

				WidgetItem item = new WidgetItem();
				item.id = id;
				item.time = prefs.getLong(String.format("ITEMTIME%d", i), 0);
				item.type = prefs.getInt(String.format("ITEMTYPE%d", i), 0);
				items.add(item);
			}
		}

		if (loadUnlockStatus)
		{
			final String myPackageName = context.getPackageName();

			final PackageManager pm = context.getPackageManager();

			// A result of 0 or more means the two packages have matching signatures.
			if (pm.checkSignatures(myPackageName, "com.meltara.gallerywidgetunlock") >= 0)
				unlocked = true;

			if (unlocked)
			{
				try{
					PackageInfo info = context.getPackageManager().getPackageInfo("com.meltara.gallerywidgetunlock", PackageManager.GET_SIGNATURES);
					if (info == null)
					{
						unlocked = false;
						return;
					}
					Signature[] sig = info.signatures;
					// A matching first signature keeps unlocked true and ends the check early.
					if (sig != null && sig.length != 0 && sig[0].hashCode() == -1326461005) // signed with the expected key
						return;
				} catch (PackageManager.NameNotFoundException ex)
				{
					// don't mess with unlocked = false
				}
				String installer = null;
				try
				{
					installer = pm.getInstallerPackageName("com.meltara.gallerywidgetunlock"); 
				} catch (Exception ex) {
					unlocked = false;
					return;
				}
				if (installer != null)
				{
					// Any installer other than the two accepted package names clears unlocked and
					// shows the localized warning; a missing installer also clears it.
					if (!installer.equals("com.android.vending") && !installer.equals("com.google.android.feedback"))
					{
						unlocked = false;
						Resources res = context.getResources(); 
						Toast.makeText(context, res.getString(R.string.badunlocker), Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					unlocked = false;
				}
			}
			else
			{
				try
				{
					// While locked, the install time is recorded for getClickAction; if it cannot
					// be found, 0 is stored, which getClickAction treats as past the grace period.
					PackageInfo pi = context.getPackageManager().getPackageInfo(myPackageName, 0);
					if (pi != null)
					{
						firstInstallTime = pi.firstInstallTime;
					}
					else
					{
						firstInstallTime = 0;
					}
				} catch (PackageManager.NameNotFoundException e)
				{
					firstInstallTime = 0;
					e.printStackTrace();
				}
			}
		}
	}
}
