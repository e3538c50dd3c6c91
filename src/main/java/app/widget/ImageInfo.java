/*
 * Plain record of one media item; width and height start at -1.
 */
package app.widget;

public class ImageInfo {
	public int type;
	public int id;
	public long date;
	public String path;
	public int width = -1;
	public int height = -1;	
	public int size;
	public int orientation;
}
