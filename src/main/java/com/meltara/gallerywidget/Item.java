package com.meltara.gallerywidget;

/**
 * Plain data holder; width and height are -1 until they are known.
 */
public class Item {
	int type;
	int id;
	long date;
	String data;
	int width = -1;
	int height = -1;	
	int size;
	int orientation;
}
