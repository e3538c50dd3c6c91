/*
 * Handles widget broadcasts by action prefix. A buy action shows a toast. A click compares the
 * checksum carried in the intent with a fresh one from WidgetFunctions, then opens preferences or
 * the system viewer for an image or video. Update actions redraw the widget. When an update
 * carries a checksum, it also re-arms a one-shot alarm holding the latest checksum, so the media
 * checksum is polled every DELAY seconds and the widget is redrawn only on change.
 */
package com.meltara.gallerywidget;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.widget.Toast;

public class WidgetReceiver extends BroadcastReceiver {

	// time delay for checking picture directory

	final int DELAY = 60;

	/**
	 * CHECKSUM 0 routes this through the checksum path of the update branch. The new checksum is
	 * compared with 0, so the widget redraws unless the new value is 0 or -1, and polling is
	 * re-armed.
	 */
	void UpdateNow(Context context, int wid, int widgetClass) {
		Intent intent = new Intent(context, WidgetReceiver.class);
		intent.setAction("WIDGET_UPDATE_" + "NOW_"+ wid);
		intent.putExtra("CHECKSUM", 0L);
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, wid);
		intent.putExtra("WIDGETCLASS", widgetClass);
		context.sendBroadcast(intent);
	}

	void SetChecksumCheckIntent(Context context, long checksum, int wid, int widgetClass) {
		Intent intent = new Intent(context, WidgetReceiver.class);
		// Putting the widget id in the action keeps one PendingIntent per widget, since extras do
		// not count for PendingIntent matching. FLAG_UPDATE_CURRENT swaps in the new checksum.
		intent.setAction("WIDGET_UPDATE_" + "CH_"+ wid);
		intent.putExtra("CHECKSUM", checksum);
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, wid);
		intent.putExtra("WIDGETCLASS", widgetClass);
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // ELAPSED_REALTIME does not wake the device. The alarm fires 60 000 ms later, once.
        am.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 1000*DELAY, pi); 
	}

	@SuppressLint("NewApi")
	@Override
	public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        final int wid = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
        final int widgetClass = intent.getIntExtra("WIDGETCLASS", 0);
        // Passes -1 where the provider passes the thumbnail count.
        WidgetFunctions wf = new WidgetFunctions(context, wid, -1, widgetClass);

        // A prefix match lets actions carry suffixes, as the update actions here carry the widget
        // id.
        if (action.startsWith("ITEM_BUYFULL")) {
        	Toast.makeText(context, StaticFunctions.GetString(context, R.string.limitedtext), Toast.LENGTH_LONG).show();
        }
        else if (action.startsWith("ITEM_CLICKED")) {
        	
        	// checksum check
        	
        	long checksum = intent.getLongExtra("CHECKSUM", 0);
        	long newchecksum = wf.GetCheckSum(context, null);
        	// A missing CHECKSUM extra reads as 0. A mismatch forces an immediate update broadcast
        	// instead of rescheduling.
        	if (checksum != newchecksum)
        		UpdateNow(context, wid, widgetClass);
        	else
        		wf.SetUpdateIntent(context, false, 60);
        	
        	// normal operations
        	final long imageId = intent.getIntExtra("ID", -1);
        	// Type 10 opens preferences, 1 an image, and 3 a video. Type 5 and any other type open
        	// nothing.
        	int type = intent.getIntExtra("TYPE", -1);
        	
        	if (type == 10) {
    			Intent prefsintent = new Intent(context, Preferences.class);
    			prefsintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    			// Re-reads the id with INVALID_APPWIDGET_ID as the default, instead of wid's -1.
    			prefsintent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID));
    			prefsintent.putExtra("WIDGETCLASS", widgetClass);
    			try {
    				context.startActivity(prefsintent);
    			} catch (ActivityNotFoundException e) {}
        	} else if (type != 5 && StaticFunctions.FileExists(context, imageId, type)) {
    	        Uri baseuri = null;
    	        switch (type) {
    	        case 1:
    	        	baseuri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
    	        	break;
    	        case 3:
    	        	baseuri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
    	        	break;
    	        default:
    	        	return;
    	        }
    	        
    	        if (baseuri != null) {
    	        	// For example, id 42 yields the content URI with "/42" appended.
    	        	Uri uri = baseuri.buildUpon()
    	        		.appendPath(Long.toString(imageId))
    	        		.build();
	                final Intent i = new Intent(Intent.ACTION_VIEW, uri);
	                // A new task is required because the start comes from a receiver, not an
	                // activity.
	                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	        		try {
	        			context.startActivity(i);
	        		} catch (Exception e) {
	        			Toast.makeText(context, StaticFunctions.GetString(context, R.string.showimageproblem), Toast.LENGTH_SHORT).show();
	        		}
    	        }
        	}
        }
        else if (action.startsWith("WIDGET_UPDATE")) {
        	// -1 means no checksum was sent, so the widget redraws unconditionally and no alarm is
        	// set.
        	long checksum = intent.getLongExtra("CHECKSUM", -1);
        	if (checksum != -1) {
        		long newchecksum = wf.GetCheckSum(context, null);
        		// Re-armed before comparing, so polling continues whether or not a redraw happens.
        		SetChecksumCheckIntent(context, newchecksum, wid, widgetClass);
        		// A new checksum of -1 is treated as unavailable and skips the redraw.
        		if (newchecksum != checksum && newchecksum != -1)
        			WidgetFunctions.UpdateWidget(context, widgetClass, wid);
        	} else
        		WidgetFunctions.UpdateWidget(context, widgetClass, wid);
        } 
	}

}
