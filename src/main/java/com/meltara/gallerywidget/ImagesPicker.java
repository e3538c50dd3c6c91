/*
 * Activity for choosing what a widget shows, in one of two modes set by whether a DIRS extra was
 * passed. In directory mode (0), loadImages queries images and then videos, reduces each file to
 * its parent folder and checks the folders listed in DIRS; the list is then sorted. In
 * selected-items mode (1), buildItems turns the SELECTEDIDS list into one row per item, and
 * onActivityResult appends ids returned for request code 2 and rebuilds the rows. Either list is
 * handed to a DirectoryAdapter shown in the list view.
 */
package com.meltara.gallerywidget;

import app.widget.ButtonClickListener;
import app.widget.DirectoryAdapter;
import app.widget.DirectoryComparator;
import app.widget.ImageInfo;
import app.widget.ImageItem;
import app.widget.ItemClickListener;
import app.widget.WidgetImageManager;
import app.widget.WidgetUtil;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ClipData;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

public class ImagesPicker extends Activity
{
	/**
	 * Holds this activity for use as a context in queries and listeners.
	 */
	public ImagesPicker self;
	public View rootView;
  public ArrayList items;
	public int mode;
	public DirectoryAdapter adapter;
	public int widgetId;
	public WidgetImageManager widgetSettings;
	public boolean isDarkTheme;
	public ListView listView;
	/**
	 * Both buttons get buttonClickListener in onCreate; add_images is visible only in mode 1.
	 */
	public final int[] buttonIds =
	{
    R.id.ok_button,
    R.id.add_images,
	};

	public final ButtonClickListener buttonClickListener = new ButtonClickListener(this, 0);

  /**
   * Appends one ImageItem per new parent directory, taking the file path from column 0, and closes
   * the cursor. Folders named in the semicolon-separated directories setting are checked and
   * inserted ahead of unchecked ones, keeping their encounter order. With DIRS "/a;/b" and rows in
   * /c, /b, /a, the result is /b, /a, /c. checkedItemCount restarts at 0 on each call, so a second
   * call puts its checked folders at the very front.
   */
  public final void loadImages(Cursor cursor, ArrayList images, final int mediaType)
	{
		if (cursor == null)
			return;
		int cnt = cursor.getCount(); 
		if (cnt > 0)
		{
			cursor.moveToFirst();
			// imageItem only serves as the probe for the duplicate lookup. A separate item is
			// created once the folder is new, so the probe never enters the list.
			ImageItem imageItem = new ImageItem();
			String[] selDirs;
			if (widgetSettings.directories != null)
  		  selDirs = TextUtils.split(widgetSettings.directories, ";");
			else
  		  selDirs = null;
  	  int checkedItemCount = 0;
			do
			{
  	    // continue in a do-while still evaluates moveToNext, so a row whose parent path is null is
  	    // skipped and the loop advances.
  	    String path = imageItem.path = WidgetUtil.getParentPath(cursor.getString(0));
  	    if (path == null)
  	    	continue;
  	    String name = path;
  	    // name becomes the last path segment, e.g. "/storage/DCIM/Camera" gives "Camera"; a path
  	    // without a slash stays whole.
  	    int idx = name.lastIndexOf("/");
  	    if (idx != -1)
  	      name = name.substring(idx + 1, name.length());
  	    imageItem.name = name;
  	    // skip directories already in the list
  	    if (images.indexOf(imageItem) != -1)
  	    	continue;

  	    ImageItem item = new ImageItem();
  	    item.name = imageItem.name;
				item.type = mediaType;
				item.path = imageItem.path;
				item.filePath = cursor.getString(0);
  	    boolean onOff = false;
  	    path = imageItem.path;
  	    if (selDirs != null && selDirs.length != 0)
  	    {
    	    for (int i = 0; i < selDirs.length; ++i)
    	    {
    	    	if (selDirs[i].equals(path))
    	    	{
    	    		onOff = true;
    	    		break;
    	    	}
    	    }
  	    }
  	    item.checked = onOff;
  	    // For images, item.orientation is read from the ORIENTATION column of the query.
  	    if (mediaType == MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE)
  	      item.orientation = WidgetUtil.getIntColumn(cursor, MediaStore.Images.Media.ORIENTATION);
  	    // selected directories go to the top
  	    if (onOff)
  	      images.add(checkedItemCount++, item);
  	    else
  	      images.add(item);
			}
			while (cursor.moveToNext());
		}
  	// Reached for every non-null cursor, including an empty one.
  	cursor.close();
	}

	/**
	 * Returns an empty list when nothing is selected. Otherwise it makes one row per item from
	 * queryItems: name and filePath keep the full path, and path holds its parent folder. A row
	 * copies the checked flag of a same-id entry in images, so unchecked rows stay unchecked
	 * across rebuilds; new ids default to checked.
	 */
	public final ArrayList buildItems(ArrayList images)
  {
    ArrayList items = new ArrayList();
    int imageId;
		if (WidgetUtil.isEmpty(widgetSettings.selectedIds))
			return items;
  	ArrayList imageItems = widgetSettings.queryItems(self, widgetId, true, true);
  	ImageInfo imageInfo;
    ImageItem item;
  	for (int i = 0, l = imageItems.size(); i < l; ++i)
    {
    	imageInfo = (ImageInfo)imageItems.get(i);
    	item = new ImageItem();
    	item.id = imageId = imageInfo.id;
    	item.name = item.filePath = item.path = imageInfo.path;
    	item.path = WidgetUtil.getParentPath(item.path);
			item.orientation = imageInfo.orientation;
    	boolean checked = true;
    	if (images != null && images.size() != 0)
    	{
  			for (Iterator iter = images.iterator(); iter.hasNext(); )
    		{
  				ImageItem selItem = (ImageItem)iter.next(); 
  				if (selItem.id == imageId)
  				{
  					checked = selItem.checked;
  					break;
  				}
    		}
    	}
    	item.checked = checked;
			item.type = imageInfo.type;
    	items.add(item);
    }
  	return items;
  }

	/**
	 * Returns the media _ID for a content URI, or -1 when the query gives no cursor or no rows.
	 */
	public final int getImageIdFromUri(Uri uri)
	{
		String[] filePathColumn = {MediaStore.Images.Media.DATA, MediaStore.Images.Media._ID};
		Cursor cursor = getContentResolver().query(uri, filePathColumn, null, null, null);
		if (cursor == null)
			return -1;
		int id = -1;
		if (cursor.moveToFirst())
		{
	    id = WidgetUtil.getIntColumn(cursor, MediaStore.Images.Media._ID);
		}
		cursor.close();
		return id;
	}

	@Override
	public final void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
    if (resultCode != RESULT_OK)
      return;
    // Only request code 2 is handled; any other result is ignored.
    if (requestCode == 2)
		{
    	if (widgetSettings.selectedIds == null)
    		widgetSettings.selectedIds = "";
  		// A trailing ";" is ensured before appending, so "5;7" becomes "5;7;", and a new id 9 then
  		// gives "5;7;9;".
  		if (!WidgetUtil.isEmpty(widgetSettings.selectedIds))
  		{
  			String text = widgetSettings.selectedIds.substring(widgetSettings.selectedIds.length() - 1);
  			if (!text.equals(";"))
  				widgetSettings.selectedIds += ";";
  		}
			// A multi-select result arrives as ClipData, while a single pick comes as the intent
			// data. Any URI that resolves to -1 is dropped.
			ClipData clipData = intent.getClipData();
			Uri uri;
			if (clipData != null)
			{
				int itemCount = clipData.getItemCount();
				if (itemCount > 0)
				{
					int imageId;
					for (int i = 0; i < itemCount; ++i)
					{
						imageId = getImageIdFromUri(clipData.getItemAt(i).getUri());
						if (imageId != -1)
							widgetSettings.selectedIds += imageId + ";";
					}
				}
			}
			else
			{
				uri = intent.getData();
				if (uri != null)
				{
					int imageId = getImageIdFromUri(uri);
					if (imageId != -1)
						widgetSettings.selectedIds += imageId + ";";
				}
			}
      // Passing the current rows lets buildItems keep their checked states. The adapter is
      // invalidated before its list is replaced.
      items = buildItems(items);
			adapter.notifyDataSetInvalidated();
			adapter.items = items;
	    adapter.notifyDataSetChanged();
		}
	}

  @Override
  public final void onCreate(Bundle savedInstanceState)
  {
    this.requestWindowFeature(Window.FEATURE_NO_TITLE);
    super.onCreate(savedInstanceState);
    self = this;

    isDarkTheme = WidgetUtil.isDarkMode(this);
    setTheme(isDarkTheme ? R.style.PopupWindowDark : R.style.PopupWindow);

    setContentView(R.layout.selectdirectories);
    Intent intent = getIntent();
    widgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
		int widgetClass = intent.getIntExtra("WIDGETCLASS", 0);
  	widgetSettings = new WidgetImageManager(self, widgetId, 0, widgetClass);
		// These assignments overwrite the manager's fields after construction, so the picker works
		// on the caller's DIRS and SELECTEDIDS with fixed flags.
		widgetSettings.directories = intent.getStringExtra("DIRS");
		widgetSettings.selectedIds = intent.getStringExtra("SELECTEDIDS");
		widgetSettings.clickChange = false;
		widgetSettings.allowVideosInSelection = true;
		widgetSettings.randomCycle = 0;
		widgetSettings.increaseInterval = 0;
		if (!widgetSettings.displaySelected)
			widgetSettings.displaySelected = true;

    // Any DIRS extra, even an empty string, selects directory mode; only its absence selects mode
    // 1.
    if (widgetSettings.directories != null)
    {
    	mode = 0;
    }
    else
    {
    	mode = 1;
    }
		rootView = findViewById(R.id.mainlayout);
		if (rootView == null)
			return;
		rootView.findViewById(R.id.middlelayout).setBackgroundResource(isDarkTheme ? R.drawable.smartselect_button_dark : R.drawable.smartselect_button_light);
		listView = rootView.findViewById(R.id.mylistview);
    WidgetUtil.setClickListeners(rootView, buttonIds, buttonClickListener);

		switch (mode)
		{
  		case 0:
	  		ArrayList images = new ArrayList();
	  		String[] projection = {MediaStore.Images.Media.DATA, MediaStore.Images.Media.ORIENTATION};
	  		Cursor cursor;
    	  // A failed query shows a toast and keeps whatever was built so far, and the sort below
    	  // is skipped. For example, a failure on the video query leaves the image folders loaded
    	  // but unsorted.
    	  try
	  		{
    	    cursor = WidgetUtil.queryWithSort(self.getContentResolver(), WidgetUtil.getMediaUri(MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE), 
    	    		projection, null, MediaStore.Images.Media.DATE_ADDED, 1, -1);
	  		}
  			catch (Exception ex)
  			{
  				Toast.makeText(self, "Directory access error!!!", Toast.LENGTH_LONG).show();
          items = images;
	        break;
  			}
	  	  loadImages(cursor, images, MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE);
    	  projection = new String[] {MediaStore.Video.Media.DATA};
    	  try
	  		{
    	    cursor = WidgetUtil.queryWithSort(self.getContentResolver(), WidgetUtil.getMediaUri(MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO), 
    	    		projection, null, MediaStore.Video.Media.DATE_ADDED, 1, -1);
	  		}
  			catch (Exception ex)
  			{
  				Toast.makeText(self, "Directory access error!!!", Toast.LENGTH_LONG).show();
          items = images;
	        break;
  			}
	  	  loadImages(cursor, images, MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO);

    	  // The comparator sets the final order, so the checked-first order from loadImages need
    	  // not survive.
    	  Collections.sort(images, new DirectoryComparator(this, 0));

    	  items = images;
	  		break;

  		case 1:
  			// items is still null on first creation, so buildItems treats every selected id as
  			// checked.
  			items = buildItems(items);
	  		break;
		}

    adapter = new DirectoryAdapter();
    adapter.context = self;
    adapter.items = items;
    adapter.layoutId = R.layout.selectlocationitem;
    adapter.settings = widgetSettings;
    adapter.spacing = WidgetUtil.dpToPx(self, 1);
    listView.setAdapter(adapter);
    adapter.darkTheme = isDarkTheme;
    listView.setDivider(null);
    WidgetUtil.setViewVisibility(rootView, R.id.add_images, mode == 1 ? View.VISIBLE : View.GONE);
    // The full-version text is shown only in mode 1 and only while the app is not unlocked.
    WidgetUtil.setViewVisibility(rootView, R.id.fullversiontext, mode == 1 && !WidgetImageManager.unlocked ? View.VISIBLE : View.GONE);
    listView.setOnItemClickListener(new ItemClickListener(this));
  }
}
