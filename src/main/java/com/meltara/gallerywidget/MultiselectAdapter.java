/*
 * Binds OneItem rows to a recycled item layout with a thumbnail, checkbox, name and path, reading
 * the selection state straight from the shared OneItem list. Thumbnails are made lazily in getView
 * and cached in OneItem.image. Images go through a bounds-only decode followed by a subsampled
 * decode, and videos through ThumbnailUtils. The result is then rotated if needed, cropped to
 * 70x70 and passed through WidgetFunctions.getRoundedBitmap.
 */
package com.meltara.gallerywidget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class MultiselectAdapter extends BaseAdapter{
	private Context context;
	private int itemresource;
	MultiselectAdapter sla;
	WidgetFunctions wf;
	
	 ArrayList<OneItem> apps;
	 public MultiselectAdapter(Context context, ArrayList<OneItem> apps,int itemresource, WidgetFunctions widgetfunctions) {
		 this.context = context;
		 this.apps = apps;
		 this.itemresource = itemresource;
		 this.sla = this;
		 this.wf = widgetfunctions;
	 }
	 
	/**
	 * Every row is clickable, which the activity's item listener needs in order to toggle
	 * selection.
	 */
	@Override
	public boolean isEnabled(int position) {
		return true; 
	}
	
	 /**
	  * Returns null if the file cannot be decoded; getView then leaves image null and tries again
	  * the next time the row is bound.
	  */
	 Bitmap GetImage(OneItem item)
	 {
		 Bitmap rotated = null,thumbnail = null;
    		BitmapFactory.Options bmOptions = new BitmapFactory.Options();
    		bmOptions.inSampleSize = 1;

    		// Get the dimensions of the bitmap
    		bmOptions.inJustDecodeBounds = true;

			int h = 70;
			int w = 70;    			
			
    		if(item.type == 1)
    		{    			
    			try
    			{
    				// With inJustDecodeBounds set, this fills only outWidth and outHeight; an
    				// exception forces outWidth to 0 so the full decode is skipped.
    				BitmapFactory.decodeFile(item.firstpicture, bmOptions);
    			} catch(Exception e) { bmOptions.outWidth = 0; }
    			
    			// Sample size is outHeight / 70 by integer division: a 3000-pixel-tall photo gives
    			// 42, while anything under 140 pixels gives 1. If the decoder rounds this down to
    			// a power of two, the result still keeps at least 70 pixels of height.
    			if (bmOptions.outWidth > 0 && bmOptions.outHeight > 0)
    			{
    			// Now it knows the size but not the decoded picture
    			bmOptions.inJustDecodeBounds = false;

    			// Get actually needed resolution
    		    if((bmOptions.outHeight/h) > 1)
    				bmOptions.inSampleSize = (int) Math.floor(bmOptions.outHeight/h);
    		    else
    		    	bmOptions.inSampleSize = 1;
    		    // Decode subsampled to avoid running out of memory
    		    try
    		    {
    				rotated = BitmapFactory.decodeFile(item.firstpicture, bmOptions);
    		    } catch(Exception e) {}
    		    
    			}
    		}
    		
    		// Video rows get a frame from the file at MINI_KIND size; a failure leaves rotated
    		// null.
    		if(item.type == 3)
    		{
    			rotated = null;
    			try
    			{
	    			rotated = ThumbnailUtils.createVideoThumbnail(item.firstpicture,
	    					MediaStore.Video.Thumbnails.MINI_KIND);
    			} catch(Exception e) {}
    		}
    		// extractThumbnail scales and center-crops to 70x70, so non-square sources lose their
    		// edges.
    		if(rotated != null)
    		{
				//Rotate if needed    		
				if (item.type == 1 && item.orientation > 0)
				{
					// orientation is the MediaStore value in degrees, read only for images.
					rotated = WidgetFunctions.RotateBitmap(rotated,item.orientation);
				}
				
				//Convert to thumb
				thumbnail = ThumbnailUtils.extractThumbnail(rotated, w, h);
				if(thumbnail != null)
				{
					// The item.type == 3 argument tells the rounding step which rows are videos.
					thumbnail = wf.getRoundedBitmap(context, thumbnail, 
						4, Color.rgb(255,255,255), item.type == 3,0L,null,false);
				}			    		        			
    		}    		
		
		return thumbnail;
	 }
    public static void SetItemText(View view, int id, String text)
    {
        if(view != null)
        {
        	TextView tv = view.findViewById(id);
        	if(tv != null && text != null && text.length() > 0)
        	{
        		tv.setText(text);
        	}
        }
    }
    
    public void SetCheckBox(View view, int id, boolean value)
    {
    	CheckBox v = view.findViewById(android.R.id.checkbox);
    	if(v != null)
    		v.setChecked(value);
    }
	 @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	View gridView;

    	// Reuses recycled rows so only new rows inflate the layout.
    	if (convertView == null) {
    		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);   
    		gridView = inflater.inflate(itemresource, null);
    	} else {
    		gridView = convertView;
    	}
    	OneItem item = apps.get(position);
    	
    	ImageView im = gridView.findViewById(R.id.itemImage);
    	// Caching the thumbnail on the item keeps scrolling from decoding the same file again.
    	if(item.image == null)
    	{
    		item.image = GetImage(item);     		
    	}
    	if(im != null && item.image != null)
    		im.setImageBitmap(item.image);
    	    	
    	// Rebound on every call because a recycled row may still show another item's check state.
    	SetCheckBox(gridView,android.R.id.checkbox,item.selected);
        SetItemText(gridView, android.R.id.text1, item.name);
        int slashpos = item.path.lastIndexOf("/");
        String dir = item.path;
        if(slashpos != -1)
        {
        	dir = item.path.substring(0,slashpos);
        }         
        
        // Shows the value StaticFunctions.getPath returns for the item's path.
        SetItemText(gridView, R.id.path, StaticFunctions.getPath(item.path));
        
    	return gridView;
    }

	@Override
	public int getCount() {
		return apps.size();
	}
	@Override
	public Object getItem(int position) {
		
		return null;
	}
	@Override
	public long getItemId(int position) {
		return position;
	}
}
