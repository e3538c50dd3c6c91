/*
 * Holds one listed media path with its thumbnail and selection state; equality compares paths
 * only.
 */
package com.meltara.gallerywidget;

import android.graphics.Bitmap;

public class OneItem {
	String name;
	String path;
	String firstpicture;
	Bitmap image;
	int orientation;
	boolean selected;
	int type; // 1 - picture, 3 - video
	
	@Override
	public boolean equals(Object o)
	{
		OneItem x = (OneItem) o;		
		return (x.path.compareTo(path) == 0);
	}	
}
