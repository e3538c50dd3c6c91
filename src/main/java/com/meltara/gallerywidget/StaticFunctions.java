/*
 * Static helpers for the gallery widgets: handling widget broadcasts, scheduling checksum polls,
 * cropping and fading bitmaps, adjusting views, splitting paths and reading preferences.
 * onReceiveFunctions dispatches on the intent action. On an item click it compares the checksum
 * carried in the intent with a fresh one from WidgetFunctions, refreshes the widget if they
 * differ, then opens the media item in a viewer. On WIDGET_UPDATE actions it re-arms a delayed
 * alarm through SetChecksumCheckIntent, which sends the current checksum back, so the widget keeps
 * polling for changes. Widget classes of 7 and above are refreshed with
 * notifyAppWidgetViewDataChanged; lower classes are rebuilt with UpdateWidget.
 */
package com.meltara.gallerywidget;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

public class StaticFunctions {
	/**
	 * Seconds between checksum polls; SetChecksumCheckIntent multiplies it by 1000 to get
	 * milliseconds.
	 */
	final static int DELAY = 90;

	@TargetApi(11)
	static boolean SetDataChanged(Context mContext, int widgetclass, int mAppWidgetId) {
		// Returning false tells callers this class has no grid data to notify, so they fall back
		// to WidgetFunctions.UpdateWidget.
		if (widgetclass < 7) return false;
		AppWidgetManager mgr= AppWidgetManager.getInstance(mContext);
		mgr.notifyAppWidgetViewDataChanged(mAppWidgetId, R.id.gridView1);	
		return true;
	}

	@SuppressLint("NewApi")
	static boolean onReceiveFunctions(Context context, Intent intent) {
		String action = intent.getAction();
		// -1 marks a missing widget id; the preference actions below are skipped for it.
		int widgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
		int widgetclass = intent.getIntExtra("WIDGETCLASS", 0);
		WidgetFunctions wf = new WidgetFunctions(context, widgetId, -1, widgetclass);
		// For ITEMCLICK broadcasts the real action travels in the "action" extra; without it
		// nothing is handled.
		if (action.equals("GALLERYWIDGET.ITEMCLICK")) {
			action = intent.getStringExtra("action");
			if (action == null) {
				return false;
			}
		}
		// Actions are matched by prefix because some carry a widget id suffix. For example,
		// "WIDGET_UPDATE_NOW_12" and "WIDGET_UPDATE_CH_12" both take the WIDGET_UPDATE branch.
		if (action.startsWith("ITEM_BUYFULL")) {
			Toast.makeText(context, GetString(context, R.string.limitedtext), Toast.LENGTH_LONG).show();
			return true;
		}
		// "GALLERYWIDGET.SHOWGRIDPREFS" does not start with "GALLERYWIDGET.SHOWPREFS", so at most
		// one of these two branches runs. Both fall through to the final return true.
		if (action.startsWith("GALLERYWIDGET.SHOWPREFS") && widgetId != -1) {
			ShowPreferences(context, widgetId, widgetclass);
		}
		if (action.startsWith("GALLERYWIDGET.SHOWGRIDPREFS") && widgetId != -1) {
			ShowPreferences(context, widgetId, 7);
		}
		if (action.startsWith("ITEM_CLICKED")) {
			// A missing CHECKSUM reads as 0.
			long checksum = intent.getLongExtra("CHECKSUM", 0);
			long newchecksum = wf.GetCheckSum(context, null);
			// When clickchange is set, the refresh flag is saved before redrawing, so the rebuild
			// picks it up.
			if (wf.clickchange) {
				wf.refresh = true;
				wf.SavePrefs(context);
			}
			if (checksum != newchecksum || wf.clickchange) {
				if (!SetDataChanged(context, widgetclass, widgetId)) {
					WidgetFunctions.UpdateWidget(context, widgetclass, widgetId);
				}
			} else {
				// The data is unchanged, so the widget is not redrawn; only its update is
				// rescheduled through WidgetFunctions.
				wf.SetUpdateIntent(context, false, 60);
			}
			// The ID is read as an int and widened. An absent ID gives -1, which FileExists
			// rejects.
			long imageId = intent.getIntExtra("ID", -1);
			int mediatype = intent.getIntExtra("TYPE", -1);
			// Type 10 items open the widget's preferences instead of a viewer.
			if (mediatype == 10) {
				// Dummy -> Preferences
				Intent prefs = new Intent(context,Preferences.class);
				prefs.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				prefs.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
				prefs.putExtra("WIDGETCLASS", widgetclass);
				try {
					context.startActivity(prefs);
				} catch (android.content.ActivityNotFoundException ex) {
				}
				return true;
			}
			if (mediatype == 5) {
				// Ignore bad item
				return false;
			} 
			// If the item is no longer in the MediaStore, the widget is rebuilt and no viewer is
			// launched.
			if (!FileExists(context, imageId, mediatype)) {
				WidgetFunctions.UpdateWidget(context, widgetclass, widgetId);
				return true;
			}
			Uri imageUri = WidgetFunctions.GetMediaFileUri(mediatype, imageId);
			Intent viewImageIntent = new Intent(Intent.ACTION_VIEW);
			viewImageIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			viewImageIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			// Type 3 is video; every other type opens as an image.
			viewImageIntent.setDataAndType(imageUri, mediatype == 3 ? "video/*" : "image/*");
			try {
				context.startActivity(viewImageIntent);
			} catch (Exception ex) {
				// Any launch failure, not only a missing viewer, is shown as a short toast.
				Toast.makeText(context, GetString(context, R.string.showimageproblem), Toast.LENGTH_SHORT).show();
			}
			return true;
		}
		if (action.startsWith("WIDGET_UPDATE")) {
			// -1 marks an intent without a checksum, which forces a full update. UpdateNow sends
			// 0, so it takes the comparison path and refreshes unless the new checksum is also 0.
			long checksum = intent.getLongExtra("CHECKSUM", -1);
			if (checksum == -1) {
				WidgetFunctions.UpdateWidget(context, widgetclass, widgetId);
				return true;
			}
			long newchecksum = wf.GetCheckSum(context, null);
			// The alarm is re-armed before the comparison, so polling continues whether or not the
			// data changed.
			SetChecksumCheckIntent(context, newchecksum, widgetId, widgetclass);
			// A new checksum of -1 never triggers a redraw.
			if (newchecksum != checksum && newchecksum != -1) {
				if (!SetDataChanged(context, widgetclass, widgetId))
					WidgetFunctions.UpdateWidget(context, widgetclass, widgetId);
			}
			return true;
		}
		return true;
	}

	
	
	/**
	 * Sends an immediate broadcast with checksum 0, which onReceiveFunctions handles as a
	 * WIDGET_UPDATE with a known checksum.
	 */
	static void UpdateNow(Context context, int widgetId, int widgetclass) {
		Intent updateNow = new Intent(context, MainWidgetProvider.class);
		updateNow.setAction("WIDGET_UPDATE_NOW_" + widgetId);
		updateNow.putExtra("CHECKSUM", 0L);
		updateNow.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
				widgetId);
		updateNow.putExtra("WIDGETCLASS", widgetclass);
		context.sendBroadcast(updateNow);
	}

	static void SetChecksumCheckIntent(Context context, long newchecksum,
			int widgetId, int widgetclass) {
		Intent checkintent = new Intent(context, MainWidgetProvider.class);
		// PendingIntent matching ignores extras, so the widget id in the action keeps each
		// widget's alarm separate. FLAG_UPDATE_CURRENT replaces the checksum extra in any existing
		// one.
		checkintent.setAction("WIDGET_UPDATE_CH_" + widgetId);
		checkintent.putExtra("CHECKSUM", newchecksum);
		checkintent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
				widgetId);
		checkintent.putExtra("WIDGETCLASS", widgetclass);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0,
				checkintent, PendingIntent.FLAG_UPDATE_CURRENT);

		AlarmManager mgr = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		// ELAPSED_REALTIME does not wake the device. The alarm fires 90 * 1000 = 90000 ms after
		// now, and setting it again with the same PendingIntent replaces the earlier alarm.
		mgr.set(AlarmManager.ELAPSED_REALTIME, SystemClock
				.elapsedRealtime()
				+ DELAY * 1000, pendingIntent);
	}

	@SuppressLint("NewApi")
	public static void GotoWidgetSelection(Context context, int index) {
		// Widget pinning exists only from Android O; on older versions this method does nothing.
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
			// index must be valid for both MainActivity.widgetProviders and MainActivity.widgetSizes.
			Class<?> intentclass = MainActivity.widgetProviders[index]; 
			AppWidgetManager mAppWidgetManager = (AppWidgetManager) 	context.getSystemService(AppWidgetManager.class);
			ComponentName myProvider = new ComponentName(context, intentclass);
			if (mAppWidgetManager.isRequestPinAppWidgetSupported()) {
				Intent pinnedWidgetCallbackIntent = new Intent(context, MainWidgetProvider.class);
				String action = "GALLERYWIDGET.SHOWPREFS";
				// Size class 7 opens the grid preferences after pinning; every other class opens
				// the regular preferences.
				if (MainActivity.widgetSizes[index] == 7) action = "GALLERYWIDGET.SHOWGRIDPREFS";
				pinnedWidgetCallbackIntent.setAction(action);
				pinnedWidgetCallbackIntent.putExtra("WIDGETCLASS", MainActivity.widgetSizes[index]);

				// Broadcast sent back after pinning, used to open the widget's preferences
				PendingIntent successCallback = PendingIntent.getBroadcast(context, 1, pinnedWidgetCallbackIntent, 0/* flags */);

				mAppWidgetManager.requestPinAppWidget(myProvider, null, successCallback);
			}
		}
	}

	/**
	 * Ids that are not found are skipped, and a null listener leaves any listener already on the
	 * view in place.
	 */
	public static void SetButtonsListeners(View parent, int[] iconids, View.OnClickListener onclick, View.OnLongClickListener onlongclick) {
		if (parent == null) return;
		for (int i=0;i<iconids.length;i++) {
			View btn  = parent.findViewById(iconids[i]);
			if (btn == null) continue;
			if (onclick != null) btn.setOnClickListener(onclick);
			if (onlongclick != null) btn.setOnLongClickListener(onlongclick);
		}
		
	}

	/**
	 * Looks up the id in the media type's collection and reports true only if exactly one row
	 * matches. The Images _ID column name is the same BaseColumns _ID for videos.
	 */
	static boolean FileExists(Context context, long id, int mediatype) {
		if (id == -1) return false;
		Uri uri = GetUri(mediatype);
		if (uri == null) return false;
		Cursor cursor = context.getContentResolver().query(
				uri,
				new String[] { MediaStore.Images.Media._ID },
				MediaStore.Images.Media._ID + "=" + Long.toString(id), null,
				null);
		if (cursor != null) {
			int count = cursor.getCount();
			cursor.close();
			if (count == 1) return true;
		}
		return false;
	}

	/**
	 * Returns null if the allocation throws. Clearing with alpha 0 leaves every pixel transparent.
	 */
	public static Bitmap getTransparentBitmap(int width, int height) {
	    Bitmap bitmap = null;
        try {
        	bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        } catch (Exception ex) {
        	return bitmap;
        }
	    Canvas canvas = new Canvas(bitmap);
	    canvas.drawARGB(0,  0,  0, 0);
	    return bitmap;
	}

	/**
	 * Crops a centred region of src with the aspect columns/rows, takes the cell at the fractional
	 * offsets and scales it to width x height. For example, src 1000x500 with 4 columns and 2 rows
	 * gives a 1000x500 crop with 250x250 cells, and offsets 0.25 and 0.5 select the cell at x=250,
	 * y=250.
	 */
	public static Bitmap getPartOfThumbnail(Bitmap src, float offsetx, float offsety, int width, int height, int columns, int rows) {
		// Try to show correct aspect of thumbnails
	    Bitmap bitmap = null;
		if(src == null) return null;
		int origw = src.getWidth();
		int w = origw;
		int origh = src.getHeight();
		int h = origh;
		float thumbnailaspect = (float)columns/(float)rows;
		float imageaspect = (float)w/(float)h;
		// Wide thumbnail, portrait image?
		if (thumbnailaspect > 1 && imageaspect < 1) {
			// Keep the whole width
			h = Math.round((float)w/thumbnailaspect);
		} else {
			// For example, a portrait src 500x1000 with aspect 2 takes the first branch, h = 250.
			// The crop is 500x250, centred at y = (1000-250)/2 = 375.
			w = Math.round((float)h*thumbnailaspect);
		}
		// Tall thumbnail, landscape image?
		if (thumbnailaspect < 1 && imageaspect > 1) {
			// Keep the whole height
			w = Math.round((float)h*thumbnailaspect);
		} else {
			h = Math.round((float)w/thumbnailaspect);
		}
		// This clamps a crop wider than the source. For example, src 400x300 with aspect 2 first
		// gets w=600, h=300, then h=round(300*400/600)=200 and w=400.
		if (w > origw) {
			h = Math.round((float)h*((float)origw/(float)w));
			w = Math.round((float)h*(float)thumbnailaspect);
		}
		if (h > origh) {
			w = Math.round((float)w*((float)origh/(float)h));
			h = Math.round((float)w/thumbnailaspect);
		}
        try {
        	bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        } catch (Exception | OutOfMemoryError ex) {
        	// On allocation failure the whole original is returned, not a cell.
        	return src;
        }
		int x = Math.round((float)w*offsetx) + (origw-w)/2;
		int y = Math.round((float)h*offsety) + (origh-h)/2;
		int sizex = Math.round((float)w/(float)columns);
		int sizey = Math.round((float)h/(float)rows);
		Rect srcRect = new Rect(x, y, x+sizex, y+sizey);
		// Draw the source area scaled onto the whole new bitmap
		Rect destRect = new Rect(0, 0, width, height); //new bitmap size
		Canvas canvas = new Canvas(bitmap);
		Paint paint = new Paint();
		canvas.drawBitmap(src, srcRect, destRect, paint);
	    return bitmap;
	}

	/**
	 * Draws src onto a cleared bitmap with paint alpha value (0 to 255). If allocation fails, src
	 * itself is returned.
	 */
	public static Bitmap makeTransparentBitmap(Bitmap src, int value) {
		Bitmap transBitmap = null;
		if (src == null) return null;
		int width = src.getWidth();
		int height = src.getHeight();
        try {
        	transBitmap = Bitmap.createBitmap(width , height, Bitmap.Config.ARGB_8888);
        } catch (Exception ex) {
        	return src;
        }
        Canvas canvas = new Canvas(transBitmap);
        canvas.drawARGB(0,  0,  0, 0);
        Paint paint = new Paint();
        paint.setAlpha(value); 
        canvas.drawBitmap(src, 0, 0, paint);
        return transBitmap;
} 

	public static void ShowPreferences(Context context, int widgetId, int widgetclass) {
		Intent prefs = new Intent(context, Preferences.class);
		prefs.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		prefs.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
		prefs.putExtra("WIDGETCLASS", widgetclass);
		try {
			context.startActivity(prefs);
		} catch (android.content.ActivityNotFoundException ex) {
		}
		
	}

	/**
	 * Preferences store numbers as strings. Parsing uses Integer.parseInt, so values outside int
	 * range fall back to the default, and defaulttext itself must be an integer string because its
	 * parse is not guarded.
	 */
	static long GetPrefsLong(SharedPreferences preferences, String key, String defaulttext) {
		String value;
		long retvalue;
		try {
			value = preferences.getString(key, defaulttext);
		} catch(Exception ex) {
			value = defaulttext;
		}
		try {
			retvalue = Integer.parseInt(value);
		} catch(Exception ex) {
			retvalue = Integer.parseInt(defaulttext);
		}
		return retvalue;
	}

	@SuppressLint("NewApi")
	static Uri GetUri(int mediatype) {
		Uri uri = null;
		switch (mediatype) {
		case 1: // photo
			uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
			break;
		case 3: // video
			uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
			break;
		}
		return uri;
	}

	public static String GetString(Context context, int textid) {
		Resources res = context.getResources();
		return res.getString(textid);
	}

	/**
	 * A widgetId of -1 targets every instance of the provider; otherwise only that widget is
	 * updated.
	 */
	static void SendUpdateIntent(Context context, Class<?> intentclass, int widgetId) {
		Intent updateintent = new Intent(context, intentclass);
		updateintent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		int[] ids;
		if (widgetId == -1) {
			ids = AppWidgetManager.getInstance(context).getAppWidgetIds(
					new ComponentName(context, intentclass));
		} else {
			ids = new int[] { widgetId };
		}
		updateintent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
		context.sendBroadcast(updateintent);
	}

	/**
	 * Strips the directory and the last extension: "a.b.jpg" becomes "a.b". A name whose only dot
	 * is at index 0, such as ".nomedia", is kept whole.
	 */
	public static String getFileName(
			String fullpath) {
		if (fullpath == null)
			return null;
		File file = new File(fullpath);
		String filename= file.getName();
		// Check existing extension
		if (filename.indexOf(".") > 0) {
			// Exists -> remove extension
			filename = filename.substring(0, filename.lastIndexOf("."));
		}
		return filename;
	}

	/**
	 * Keeps everything before the last slash: "/sdcard/DCIM/x.jpg" becomes "/sdcard/DCIM". Input
	 * without a slash is returned unchanged.
	 */
	static String getPath(String filepath) {
		String path = filepath;
		if (path == null) return null;
		int slashpos = path.lastIndexOf("/");
		if (slashpos != -1) path = path.substring(0, slashpos);
		return path;
	}

	/**
	 * Keeps everything after the last slash: "/sdcard/DCIM" becomes "DCIM". A trailing slash gives
	 * "".
	 */
	static String getLastPath(String filepath) {
		String path = filepath;
		if (path == null) return null;
		int slashpos = path.lastIndexOf("/");
		if (slashpos != -1) path = path.substring(slashpos+1,path.length());
		return path;
	}

	/**
	 * An id of -1 means parent is itself the TextView. Empty text hides the view with GONE, but
	 * non-empty text does not make it visible again.
	 */
	public static void SetItemText(View parent, int id, String item) {
		if (parent == null) return;
		TextView textview;
		if (id == -1) {
			textview  = (TextView)parent;
		} else {
			textview  = parent.findViewById(id);
		}
		if (textview != null)  {
			if (item == null || item.length() == 0) {
				textview.setVisibility(View.GONE);
			} else {
				textview.setText(item); 
			}
		}
	}

	/**
	 * Any lookup failure yields an empty string.
	 */
	static String getVersionName(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0).versionName;
		} catch (Exception ex) {
			return "";
		}
	}
	/**
	 * Uses the same -1 convention: parent itself is the target view.
	 */
	public static void SetViewVisibility(View parent, int id, int visibility) {
		if (parent == null) return;
		View view;
		if (id == -1) {
			view = parent;
		} else {
			view  = parent.findViewById(id);
		}
		if (view != null) {
			view.setVisibility(visibility);
		}
	}

	/**
	 * Broadcasts an update to every placed instance of each of the six providers.
	 */
	static void UpdateWidgets(Context context) { 
		SendUpdateIntent(context, WidgetProvider6x1.class, -1);
		SendUpdateIntent(context, WidgetProvider3x1.class, -1);
		SendUpdateIntent(context, WidgetProvider4x1.class, -1);
		SendUpdateIntent(context, WidgetProvider5x1.class, -1);
		SendUpdateIntent(context, WidgetProvider1x1.class, -1);
		SendUpdateIntent(context, GridViewWidgetProvider.class, -1);
	}

	public static int convertDpToPixel(Context context, float dp) 
	{
		Resources r = context.getResources();
		DisplayMetrics metrics = r.getDisplayMetrics();
		// For example, 10 dp at density 1.5 gives 15 px.
		float px = dp*metrics.density;
		return Math.round(px);
	}

	public static float getRatio(int width, int height) {
		// -1 signals an undefined ratio when height is 0.
		if (height == 0) return -1.0f;
		return (float)width / (float)height;
	}

	public static float getScreenRatio(Context context) {
		Resources r = context.getResources();
		DisplayMetrics metrics = r.getDisplayMetrics();
		// Ratio of horizontal to vertical physical dpi; it is near 1 when pixels are square.
		float ratio = metrics.xdpi / metrics.ydpi;
		return ratio;
	}

	public static int convertPixelsToDp(float px, Context context) {
		Resources resources = context.getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		// densityDpi/160 equals density, so 15 px at 240 dpi gives 10 dp.
		float dp = px / (metrics.densityDpi / 160f);
		return Math.round(dp);
	}

	/**
	 * summaryUnitKeys and summaryUnitStringIds are parallel arrays. A matching key formats text
	 * into the unit string at the same index, and a null text gives "".
	 */
	static String GetKeysText(Context context, String key, String text) {
		if (text == null) return "";
		for (int i=0;i<Preferences.summaryUnitKeys.length;i++) {
			if (Preferences.summaryUnitKeys[i].compareTo(key) == 0) {
				return String.format(StaticFunctions.GetString(context, Preferences.summaryUnitStringIds[i]), text);
			}
		}
		return text;
	}

	/**
	 * Matches exactly and is case-sensitive; a null or empty key is never found.
	 */
	static boolean IsInKey(String[] keystable, String key) {
		if (key == null || key.length() == 0) return false;
		if (keystable.length == 0) return false;
		for (int i=0;i<keystable.length;i++) {
			if (keystable[i].compareTo(key) == 0) return true;
		}
		return false;
	}
}
