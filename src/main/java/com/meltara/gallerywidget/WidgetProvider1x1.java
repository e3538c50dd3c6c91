/*
 * Widget provider differing from BaseWidgetProvider only by returning type 1.
 */
package com.meltara.gallerywidget;

import app.widget.BaseWidgetProvider;

public class WidgetProvider1x1 extends BaseWidgetProvider {

	@Override
	public final int getWidgetType(){
		return 1;
	}

}
