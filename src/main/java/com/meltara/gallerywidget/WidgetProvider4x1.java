/*
 * Widget provider differing from BaseWidgetProvider only by returning type 4.
 */
package com.meltara.gallerywidget;

import app.widget.BaseWidgetProvider;

public class WidgetProvider4x1 extends BaseWidgetProvider {

	@Override
	public final int getWidgetType(){
		return 4;
	}

}
