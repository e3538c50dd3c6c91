/*
 * Builds and refreshes the grid home-screen widget. onUpdate and update broadcasts in onReceive
 * both end in updateWidget. That method reads the widget's own "WIDGETPREFS-" preferences and
 * points the grid at GridViewWidgetService through a remote adapter intent. It then sets the
 * background, padding, item-click template and settings button, pushes the views, and may schedule
 * the next update. The static resetPending and resetStartTime are shared across calls: a broadcast
 * with RESET set opens a ten-second window in which every updateWidget call makes the adapter
 * intent unique. onDeleted empties a removed widget's preferences file.
 */
package com.meltara.gallerywidget;

import app.widget.WidgetImageManager;
import app.widget.WidgetUtil;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.widget.RemoteViews;

import java.util.Random;

public class GridViewWidgetProvider extends AppWidgetProvider
{
	/**
	 * -1 means no orientation has been seen yet, so the first configuration change always restarts
	 * widget class 7.
	 */
	public static int lastOrientation = -1;
	public static boolean resetPending;
	public static long resetStartTime;

  public static void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId, boolean update)
  {
		// Each widget id has its own preferences file, and onDeleted clears the file with this
		// same name.
		SharedPreferences settings = context.getSharedPreferences("WIDGETPREFS-" + appWidgetId, Context.MODE_PRIVATE);
    Intent svcIntent = new Intent(context, GridViewWidgetService.class);
    svcIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
    svcIntent.putExtra("UPDATE", update);
		// Embedding the intent's own URI, extras included, in its data makes intents for different
		// widget ids or UPDATE values compare as different. Without this, the system could reuse
		// one adapter for several widgets, because extras alone do not make intents differ.
		svcIntent.setData(Uri.parse(svcIntent.toUri(Intent.URI_INTENT_SCHEME)));
    int spacing = WidgetUtil.dpToPx(context, 1);
  	int type = settings.getInt("imagesize", 2);
		// imagesize is 1-based: the default 2 selects layoutIds[1].
		int layoutId = WidgetImageManager.layoutIds[type - 1];
    // Instantiate the RemoteViews object for the App Widget layout.
    RemoteViews rv = new RemoteViews(context.getPackageName(), layoutId);
	  if (resetPending)
		{
	    // A new random number in the data each call makes the intent differ from the last one,
	    // which keeps forcing the adapter to reload while the reset lasts.
	    svcIntent.putExtra("random", new Random().nextLong());
	    // The data is cleared first so the new URI is built from the extras, including the new
	    // random value, and not from the previous data.
	    svcIntent.setData(Uri.parse(svcIntent.setData(null).toUri(Intent.URI_INTENT_SCHEME)));
	    long time = System.currentTimeMillis();
	    // The start time is cleared when the window ends, so each reset measures from its own start.
	    if (resetStartTime == 0)
	  	  resetStartTime = time;
	    // keep forcing a refresh for 10 sec
	    if (time - resetStartTime > 10000)
	    {
				resetPending = false;
				resetStartTime = 0;
	    }
		}
    rv.setRemoteAdapter(R.id.gridView1, svcIntent);
	  // The empty view is displayed when the collection has no items. 
	  // It should be in the same layout used to instantiate the RemoteViews
	  // object above.
    rv.setEmptyView(R.id.gridView1, R.id.empty_view);
    // When ownbackgroundcolor is false, every switch case assigns a nonzero resource, so the color
    // branch below is reached only for a custom color.
    int backgroundColor = 0, backgroundResource = 0;
    if (!settings.getBoolean("ownbackgroundcolor", false))
    {
    	// type is reused here for the background style: 1 to 4 pick a drawable, and any other
    	// value falls back to transparent.
    	type = (int)WidgetUtil.readLongPref(settings, "backgroundtype");
    	switch (type)
    	{
	  	  case 1:
	  			backgroundResource = R.drawable.smartselect_button_dark;
	  			break;
	  	  case 2:
	  			backgroundResource = R.drawable.smartselect_button_light;
	  			break;
	  	  case 3:
	  			backgroundResource = R.drawable.smartselect_button_dark2;
	  			break;
	  	  case 4:
	  			backgroundResource = R.drawable.smartselect_button_light2;
	  			break;
	  	  default:
	  			backgroundResource = android.R.color.transparent;
	    }
    }
    else
    {
    	backgroundColor = settings.getInt("backgroundcolor", Color.rgb(0, 0, 0));
    }
  	if (backgroundResource != 0)
  	  rv.setInt(R.id.gridView1, "setBackgroundResource", backgroundResource);
  	else
  	  rv.setInt(R.id.gridView1, "setBackgroundColor", backgroundColor);
    // Four dp of padding on each side, using the one-dp pixel size computed above.
    rv.setViewPadding(R.id.gridView1, spacing * 4, spacing * 4, spacing * 4, spacing * 4);
    Intent clickIntent = new Intent(context, GridViewWidgetProvider.class);
    // The widget id in the action keeps each widget's template a distinct PendingIntent. With
    // request code 0 and FLAG_UPDATE_CURRENT, a shared action would let one widget's extras
    // replace another's. FLAG_MUTABLE lets each grid item fill in its own extras.
    clickIntent.setAction("ITEM_CLICKED_" + appWidgetId);
    clickIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
    PendingIntent clickPendingIntentTemplate = PendingIntent
        .getBroadcast(context, 0, clickIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
    rv.setPendingIntentTemplate(R.id.gridView1, clickPendingIntentTemplate);
		boolean disableSettings = settings.getBoolean("disablesettings", false);
    rv.setViewVisibility(R.id.settings, View.VISIBLE);
    rv.setImageViewResource(R.id.settings, disableSettings ? R.drawable.invisiblesettings : R.drawable.settings);
		Intent startIntent = new Intent(context, GridViewWidgetProvider.class);
		// The _PREFS suffix keeps the settings button's PendingIntent separate from the item
		// template of the same widget.
		startIntent.setAction("ITEM_CLICKED_" + appWidgetId + "_PREFS");
		startIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
  	startIntent.putExtra("TYPE", 10);
  	startIntent.putExtra("WIDGETCLASS", 7);
	  PendingIntent startPendingIntent = PendingIntent
	  		.getBroadcast(context, 0, startIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
	  rv.setOnClickPendingIntent(R.id.settings, startPendingIntent);
    appWidgetManager.updateAppWidget(appWidgetId, rv);
    WidgetImageManager settingsManager = new WidgetImageManager(context, appWidgetId, -1, 7);
    // After the views are pushed, the next update is scheduled only when the stored lastAlarm time
    // is already in the past.
    if (settingsManager.lastAlarm < System.currentTimeMillis())
    {
      long checkSum = settingsManager.computeChecksum(context, null);
  		WidgetUtil.scheduleUpdate(context, settingsManager, checkSum);
    }
  }

  @Override
	public final void onDeleted(Context context, int[] appWidgetIds)
	{
		// commit writes synchronously, so each deleted widget's preferences are emptied before
		// this method returns.
		super.onDeleted(context, appWidgetIds);
		for (int i = 0, l = appWidgetIds.length; i < l; ++i)
		{
	    SharedPreferences settings = context.getSharedPreferences("WIDGETPREFS-" + appWidgetIds[i], Context.MODE_PRIVATE);
	    SharedPreferences.Editor editor = settings.edit();
	    editor.clear();
	    editor.commit();
		}
	}

  @Override
	public final void onEnabled(Context context)
	{
	  super.onEnabled(context);
	}

  @Override
  public final void onReceive(Context context, Intent intent)
  {
    final String action = intent.getAction();
    AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
    if (Intent.ACTION_CONFIGURATION_CHANGED.equals(intent.getAction()))
  	{
    	Configuration newConfig = context.getResources().getConfiguration();
  		// Widget class 7 is restarted only when the orientation differs from the last one seen, so
  		// repeated configuration changes without rotation cost nothing.
  		if (newConfig.orientation != lastOrientation || lastOrientation == -1)
  		{
	  		WidgetImageManager.startWidgetClass(context, 7, -1);
	      lastOrientation = newConfig.orientation; 
  		}
  	}
    else
  	{
      // Every non-configuration broadcast goes through dispatchAction first. Update actions are
      // then handled here, and anything else reaches AppWidgetProvider's own dispatch.
      WidgetUtil.dispatchAction(context, intent);
      // startsWith lets actions with suffixes, such as per-widget variants, match too.
      if (action.startsWith("WIDGET_UPDATE") || action.startsWith(AppWidgetManager.ACTION_APPWIDGET_UPDATE))
      {
      	if (intent.getBooleanExtra("RESET", false))
      		resetPending = true; 
    		int[] appWidgetIds = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS);
    		if (appWidgetIds == null)
      		appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, GridViewWidgetProvider.class));
      	// A WIDGETID extra rebuilds just that widget. Otherwise each id from the intent, or else
      	// every placed widget of this provider, is marked as changed and rebuilt.
      	int appWidgetId = intent.getIntExtra("WIDGETID", -1);
    		if (appWidgetId != -1)
  	    	updateWidget(context, appWidgetManager, appWidgetId, true);
    		else if (appWidgetIds != null)
    		{
        	for (int id : appWidgetIds)
        	{
      			// This makes the grid's adapter refetch its items; the single-widget path above
      			// does not call it.
      			appWidgetManager.notifyAppWidgetViewDataChanged(id, R.id.gridView1);
      	    updateWidget(context, appWidgetManager, id, true);
        	}
    		}
      }
      else
    		super.onReceive(context, intent);
    }
  }

  @Override
  public final void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
  {
  	// Update each of the widgets with the remote adapter
  	if (appWidgetIds != null)
  	{
    	for (int appWidgetId : appWidgetIds)
      	updateWidget(context, appWidgetManager, appWidgetId, false);
  	}
  }
}
