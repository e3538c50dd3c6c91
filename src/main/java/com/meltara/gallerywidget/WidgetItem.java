package com.meltara.gallerywidget;

/**
 * One media entry shown in a widget; type uses the same codes as GetUri.
 */
public class WidgetItem {
	String filename;
	long time;
	int id;
	int type;
}
