/*
 * Widget provider differing from BaseWidgetProvider only by returning type 5.
 */
package com.meltara.gallerywidget;

import app.widget.BaseWidgetProvider;

public class WidgetProvider5x1 extends BaseWidgetProvider {

	@Override
	public final int getWidgetType(){
		return 5;
	}

}
