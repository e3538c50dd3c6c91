/*
 * Gives each grid widget a new WidgetViewsFactory holding an empty item list and the application
 * context. It also holds the widget id from the adapter intent (-1 if absent) and an image manager
 * for widget class 7, the class the provider also uses.
 */
package com.meltara.gallerywidget;

import app.widget.WidgetImageManager;
import app.widget.WidgetViewsFactory;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViewsService;

import java.util.ArrayList;

public class GridViewWidgetService extends RemoteViewsService
{
  @Override
  public final RemoteViewsFactory onGetViewFactory(Intent intent)
  {
    Context context = getApplicationContext();
    WidgetViewsFactory factory = new WidgetViewsFactory();
    factory.items = new ArrayList<>();
    factory.context = context;
		factory.appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
		factory.imageManager = new WidgetImageManager(context, factory.appWidgetId, -1, 7);
    return factory;
  }
}
