/*
 * Widget provider differing from BaseWidgetProvider only by returning type 6.
 */
package com.meltara.gallerywidget;

import app.widget.BaseWidgetProvider;

public class WidgetProvider6x1 extends BaseWidgetProvider {

	@Override
	public final int getWidgetType(){
		return 6;
	}

}
