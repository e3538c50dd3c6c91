/*
 * Keeps app widgets drawn: on each update it builds a RemoteViews through WidgetFunctions for
 * every widget id, pushes it to the AppWidgetManager, then calls SetUpdateIntent for that widget;
 * on deletion it removes each widget's own shared-preferences file.
 */
package com.meltara.gallerywidget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.widget.RemoteViews;

import java.io.File;

public class MyAppWidgetProvider extends AppWidgetProvider {

	/**
	 * The thumbnail count is fixed at 1 and is passed to both WidgetFunctions arguments and to
	 * GetRemoteView.
	 */
	public int GetNumOfThumbnails() {
		return(1);
	}

	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {

		if (appWidgetIds == null || appWidgetIds.length == 0)
			return;

		for (int id: appWidgetIds) {
			AppWidgetProviderInfo info = appWidgetManager.getAppWidgetInfo(id);
			int numofthumbnails = GetNumOfThumbnails();
			WidgetFunctions wf = new WidgetFunctions(context, id, numofthumbnails, numofthumbnails);
			RemoteViews remoteviews = wf.GetRemoteView(context, info, numofthumbnails, id);
			// An exception from updateAppWidget is swallowed so the remaining ids are still
			// processed.
			if (remoteviews != null)
				try {
					appWidgetManager.updateAppWidget(id, remoteviews);
				} catch (Exception e) {
					
				}
			// Runs even when no view was built.
			wf.SetUpdateIntent(context, false, 60);
		}
	}

	public void onDeleted(Context context, int[] appWidgetIds) {
		super.onDeleted(context, appWidgetIds);

		for (int i: appWidgetIds) {
			// delete WIDGETPREFS-i.xml
			String filePath = context.getFilesDir().getParent() + "/shared_prefs/" + "WIDGETPREFS-"+i+".xml";
			File deletePrefFile = new File(filePath);
			if (deletePrefFile.exists())
				deletePrefFile.delete();
		}
	}
}
