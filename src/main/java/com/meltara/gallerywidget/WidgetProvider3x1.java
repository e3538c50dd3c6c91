/*
 * Widget provider differing from BaseWidgetProvider only by returning type 3.
 */
package com.meltara.gallerywidget;

import app.widget.BaseWidgetProvider;

public class WidgetProvider3x1 extends BaseWidgetProvider {

	@Override
	public final int getWidgetType(){
		return 3;
	}
}
