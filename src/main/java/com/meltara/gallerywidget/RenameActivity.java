/*
 * Lists image files whose EXIF capture time and file modification time differ by more than a
 * minute. onCreate asks for media permission and queries images sorted by date added, then reads
 * up to 5000 rows. For each mismatch it adds the name and both times to a log, and shows the row
 * count and the log. When the query failed on a fresh start, a later permission grant recreates
 * the screen once to read again.
 */
package com.meltara.gallerywidget;

import app.widget.ButtonClickListener;
import app.widget.WidgetImageManager;
import app.widget.WidgetPermissions;
import app.widget.WidgetUtil;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.ExifInterface;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.Window;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class RenameActivity extends Activity {

	/**
	 * Request code 1 closes this screen; other codes are ignored.
	 */
	@Override
	public final void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode  == 1) {
			finish();
		}
	}

	public View mainLayout;
	/**
	 * Wired to clickListener by setClickListeners in onCreate.
	 */
	public final int clickIds[] = {R.id.understand};
	public final ButtonClickListener clickListener = new ButtonClickListener(this, 2);

	@Override
	public final void onDestroy()
	{
		super.onDestroy();
	}

	public RenameActivity activityInstance;
	public boolean queryFailed;
	public boolean readAgain;

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		activityInstance = this;
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// The manager is created and not kept.
		new WidgetImageManager(this, 0, 0, -1);

		String[] permissions = Preferences.runtimePermissions;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			//RUNTIME PERMISSION, API23
			int permissionsNeeded = permissions.length;
			for (int t = 0; t < permissionsNeeded; t++) {
				// Any missing permission triggers one request for the whole array, with no SDK
				// exclusion applied here.
				if (checkSelfPermission(permissions[t]) != PackageManager.PERMISSION_GRANTED) {
					WidgetPermissions.requestPermissions(this, Preferences.runtimePermissions);
					break;
				}
			}
		}

		setContentView(R.layout.activity_rename);

		mainLayout = findViewById(R.id.mainlayout);
		WidgetUtil.setClickListeners(mainLayout, clickIds, clickListener);

		String selectionStatement = null;
		String[] projection = WidgetImageManager.imageColumns;
		String sortOrder = MediaStore.Images.Media.DATE_ADDED;
		int sortDirection = 1;
		//query media
		Cursor mediaCursor = null;
		try {
			// A failed query leaves the cursor null; the log then says so, and a granted
			// permission reads the media again.
			mediaCursor = WidgetUtil.queryWithSort(getContentResolver(), WidgetUtil.getMediaUri(MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE), projection, selectionStatement, sortOrder, sortDirection, 0);
		} catch(Exception e){
		}
		// True both when the query threw and when it returned null.
		queryFailed = mediaCursor == null;
		// A failed list is read again after a grant, once: a screen made anew holds saved state,
		// so an answer that the system gives at once can't restart it again and again.
		readAgain = queryFailed && savedInstanceState == null;

		String message = "";
		if (mediaCursor != null){
			// The count shown is the full row count, before the 5000 cap below.
			WidgetUtil.setTextOrHide(mainLayout, R.id.infotext, "Count: "+mediaCursor.getCount());
			int imageCount = mediaCursor.getCount();
			if (imageCount > 0){
				mediaCursor.moveToFirst();
				// With 12000 rows only the first 5000 are examined.
				if (imageCount > 5000){
					imageCount = 5000;
				}
				for (int t=0;t<imageCount;t++){
					WidgetUtil.getIntColumn(mediaCursor, MediaStore.Images.Media._ID);
					int dataColumnIndex = mediaCursor.getColumnIndex(MediaStore.Images.Media.DATA);
					String fileName;
					if (dataColumnIndex != -1) {
						fileName = mediaCursor.getString(dataColumnIndex);
					} else {
						fileName = "";
					}
					ExifInterface exif;
					try {
						// A missing data column gives an empty path; a file whose EXIF can't be
						// read, and a date that can't be parsed, are skipped.
						exif = new ExifInterface(fileName);
					} catch (IOException | RuntimeException e) {
						// Every skip path moves the cursor on before continuing; otherwise the
						// next pass would read the same row again.
						mediaCursor.moveToNext();
						continue;//couldn't read...
					}
					String dateString = exif.getAttribute(ExifInterface.TAG_DATETIME);
					if (dateString != null){
						// The EXIF date layout, parsed in the device's default time zone.
						String format = "yyyy:MM:dd HH:mm:ss";
						DateFormat sdf = new SimpleDateFormat(format);
						Date createTimeDate;
						try {
							createTimeDate = sdf.parse(dateString);
						} catch (ParseException e) {
							mediaCursor.moveToNext();
							continue;//couldn't read...
						}
						long createTime;
						// A null date counts as time 0, so the file is listed unless its modified
						// time is also within a minute of 0.
						if (createTimeDate == null){
							createTime = 0;
						} else {
							createTime = createTimeDate.getTime();
						}
						File file = new File(fileName);
						long fileTime = file.lastModified();
						// In seconds: EXIF 10:00:00 against a modified time of 10:02:30 gives 150
						// > 60, so the file is listed; a 45 second gap is not.
						long difference = Math.abs(createTime - fileTime) / 1000;
						if (difference > 60) {
							// Each entry is the file name, then "capture time - modified time" in
							// d.M.yyyy with 24-hour or 12-hour clock as the device is set, then a
							// blank line.
							message += file.getName()+"\n";
							Calendar calendar = Calendar.getInstance();
							calendar.setTimeInMillis(createTime);
							Context context = activityInstance;
							String dateFormat = "d.M.yyyy ";
							boolean is24HoursFormat = android.text.format.DateFormat.is24HourFormat(context);
							dateFormat += (is24HoursFormat)?"H:mm":"K:mm a";
							SimpleDateFormat simpleDateFormat = new SimpleDateFormat(dateFormat);
							message += simpleDateFormat.format(calendar.getTime()) +" - ";
							calendar = Calendar.getInstance();
							calendar.setTimeInMillis(fileTime);
							context = activityInstance;
							dateFormat = "d.M.yyyy ";
							is24HoursFormat = android.text.format.DateFormat.is24HourFormat(context);
							dateFormat += (is24HoursFormat)?"H:mm":"K:mm a";
							simpleDateFormat = new SimpleDateFormat(dateFormat);
							message += simpleDateFormat.format(calendar.getTime()) +"\n";
							message += "\n";
						}
					}
					mediaCursor.moveToNext();
				}
			}
			mediaCursor.close();
		}
		// A failed query shows a notice instead of the list.
		WidgetUtil.setTextOrHide(mainLayout, R.id.log, queryFailed ? "The media could not be read." : "Different time:\n"+message);
	}

	@Override
	public final void onResume() {
		super.onResume();
	}

	@Override
	public final void onRequestPermissionsResult(final int requestCode, String permissions[], int[] grantResults) {
		// Any granted result recreates the screen, and only while readAgain is set.
		for (int grantResult : grantResults)
			if (readAgain && grantResult == PackageManager.PERMISSION_GRANTED) {
				recreate();
				break;
			}
	}

}
