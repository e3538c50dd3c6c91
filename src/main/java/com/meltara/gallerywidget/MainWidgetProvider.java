/*
 * Widget provider for a single-thumbnail layout: on update it builds and pushes each widget's
 * RemoteViews through WidgetFunctions and schedules the next update. It also redraws on
 * configuration changes and resizes, and it clears per-widget preferences on deletion. onReceive
 * runs its own configuration-change hook and StaticFunctions.onReceiveFunctions before the base
 * class dispatches to the other callbacks.
 */
package com.meltara.gallerywidget;

import android.annotation.TargetApi;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.RemoteViews;

public class MainWidgetProvider extends AppWidgetProvider {

    // Each broadcast reaches a new provider instance, so the one registration is kept for all of them.
    static boolean filtercreated;
    
    /**
     * The thumbnail count passed to every WidgetFunctions and StaticFunctions call in this class.
     */
    public int GetNumOfThumbnails()
    {
    	return 1;
    }
	@Override
	public void onReceive(Context context, Intent intent) {
        // The receiver registers itself for configuration changes once per process; a failed
        // registration is ignored and not retried.
        if(!filtercreated)
        {
	        try
	        {
				context.getApplicationContext().registerReceiver(this, 
				new IntentFilter(Intent.ACTION_CONFIGURATION_CHANGED));
	        } 
	        catch(Exception e)
	        {  
	        }
			filtercreated = true;
        }
        					
		// This action arrives only through the context registration above, since it cannot be
		// received through a manifest-declared filter.
		if(Intent.ACTION_CONFIGURATION_CHANGED.equals(intent.getAction()))
		{
        	WidgetFunctions.UpdateWidget(context,GetNumOfThumbnails(),-1);
		}
		
		StaticFunctions.onReceiveFunctions(context,intent);
		
		super.onReceive(context, intent);
	}	
	
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
    	if(appWidgetIds != null && appWidgetIds.length != 0)
    	{
    		int Len = appWidgetIds.length;
    		
    		// For each widgetId
    	    for(int id = 0; id < Len; ++id)
    	    {	    	    	
    	    	int widgetId = appWidgetIds[id];

    	    	AppWidgetProviderInfo info = appWidgetManager.getAppWidgetInfo (widgetId);
    	    	
    	    	int numofthumbnails = GetNumOfThumbnails();
    	    	WidgetFunctions wf = new WidgetFunctions(context,widgetId,numofthumbnails,numofthumbnails);

    	    	RemoteViews remoteviews = wf.GetRemoteView(context,info,numofthumbnails,widgetId); 
    	    	if(remoteviews != null)
    	    	{
	    		    // A failed push is swallowed so the remaining widgets still update and still
	    		    // get their update scheduled.
	    		    try
	    		    {
	    		    	appWidgetManager.updateAppWidget(widgetId, remoteviews);
			        }
	    		    catch(Exception e){}   	    	
    	    	}
    		    // Runs for every id, including ones whose RemoteViews came back null.
    		    wf.SetUpdateIntent(context,false,60);
    	    }
    	}
	}
	
    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
		super.onDeleted(context, appWidgetIds);
		for(int mAppWidgetId : appWidgetIds)
		{  
	        // Per-widget file name, for example id 42 gives "WIDGETPREFS-42.xml"; commit writes
	        // synchronously, so the clear is done before the loop moves on.
	        SharedPreferences settings = context.getSharedPreferences("WIDGETPREFS-"+mAppWidgetId+".xml", 0);
	        SharedPreferences.Editor editor = settings.edit();	        
	        editor.clear().commit();			
		}
    }	    
	@TargetApi(16)
	@Override
	public void onAppWidgetOptionsChanged(Context context,
	    		AppWidgetManager appWidgetManager, int appWidgetId,
	    		Bundle newOptions) {
		// A resize or other option change triggers an immediate redraw of that one widget.
		StaticFunctions.UpdateNow(context,appWidgetId,GetNumOfThumbnails());
		super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
	}		
}
