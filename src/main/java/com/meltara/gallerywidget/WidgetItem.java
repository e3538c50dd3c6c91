/*
 * Plain holder for one gallery item's file name, time, id and media type.
 */
package com.meltara.gallerywidget;

public class WidgetItem {
	String filename;
	public long time;
	public int id;
	public int type;
}
