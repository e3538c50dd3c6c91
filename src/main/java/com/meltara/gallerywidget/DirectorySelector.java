/*
 * Lets the user pick media directories for a widget: it queries the MediaStore for images and then
 * videos, collapses the rows into one OneItem per distinct path, sorts them by name and shows them
 * through MultiselectAdapter with a checkbox each. Paths in the incoming "DIRS" extra start out
 * selected. Taps toggle OneItem.selected on the list the adapter shares, and the add button
 * returns the selected paths as a semicolon-joined "DIRS" extra with RESULT_OK.
 */
package com.meltara.gallerywidget;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class DirectorySelector extends Activity {

	ListView lv;		
	Context context;
	ViewGroup _root;
	WidgetFunctions wf;
	
	/**
	 * The same list object is handed to the adapter, so a selection change made here is what the
	 * adapter draws after notifyDataSetChanged.
	 */
	ArrayList<OneItem> items;	
	
	RelativeLayout mainlayout;
	View mainview;
	View view;

	
	int widgetId;
	int widgetClass;
	
	int selecteditem = -1;
	
	MultiselectAdapter adapter;
		
	// LISTENERS
	private View.OnClickListener buttonlistener = new View.OnClickListener() {
		public void onClick(View v) {
	    	int id = v.getId();
	    	
	    	switch(id)
	    	{
		    	case R.id.addapplicationbutton:
		    	{
		    		
		    		// Each selected path is followed by a separator, so two picks give "/a;/b;"
		    		// and no picks give an empty string; this matches the split on ";" used for
		    		// preselection in FillPathFromCursor.
		    		String value = "";
		    		for(int i = 0; i < items.size(); ++i)
		    		{
		    			OneItem oi = items.get(i);
		    			if(oi.selected)
		    				value += oi.path + ";";
		    		}
		    		Intent resultValue = new Intent();    		
		    		
		    		resultValue.putExtra("DIRS",value);
		    		setResult(Activity.RESULT_OK,resultValue);
		    		finish();
		    		break;
		    	}
	    	}
		}
	};
	// END LISTENERS
	
	// FUNCTIONS
	/*
	 * Sets button listeners
	 */
	void SetButtonListener(View view,View.OnClickListener listener, int id, int visibility)
	{
		if(view != null)
		{
			Button button = view.findViewById(id);
			if(button != null)
			{
				if(listener != null)
					button.setOnClickListener(listener);
				button.setVisibility(visibility);
			}
		}
	}
	/**
	 * Leaves the view's existing text in place when text is null or empty.
	 */
	public static void SetItemText(View view, int id, String text)
	{
		if(view != null)
		{
			TextView tv = view.findViewById(id);
			if(tv != null && text != null && text.length() > 0)
				tv.setText(text);
		}
	}
	/**
	 * Exact, case-sensitive match; a null or empty list means nothing was preselected.
	 */
	boolean ExistsInList(String[] list, String text)
	{
		if(list == null || list.length == 0)
			return false;
		
		for(int i = 0; i < list.length; ++i)
		{
			if(list[i].equals(text))
				return true;
		}
		return false;
	}
	/**
	 * Adds one OneItem per new path and keeps only the first row met for it; since both queries
	 * sort newest first, firstpicture is the most recently added file for that path. Returns true
	 * whenever a cursor is given, even one with zero rows, and closes it.
	 */
	boolean FillPathFromCursor(Cursor cursor,ArrayList<OneItem> list, int type)
	{
		if(cursor != null)
		{			
			int count = cursor.getCount();
			if(count > 0)
			{			
				cursor.moveToFirst();				
				// tmpitem is only a probe reused for the duplicate check, while a fresh OneItem is
				// stored so list entries never share an object.
				OneItem tmpitem = new OneItem();
				
				String[] selecteddirs = null;
				if(wf.dirs != null)
					selecteddirs = TextUtils.split(wf.dirs, ";");
				
		        do {
		        	tmpitem.path = StaticFunctions.getPath(cursor.getString(0));
		        	if(tmpitem.path != null)
		        	{
		        		tmpitem.name = StaticFunctions.getLastPath(tmpitem.path);
		        		// indexOf relies on OneItem.equals, which compares paths only, so a path
		        		// already added by the image pass is skipped in the video pass and keeps
		        		// type 1.
		        		if(list.indexOf(tmpitem) == -1)
		        		{
		        			OneItem oi = new OneItem();
		        			oi.name = tmpitem.name;
		        			oi.type = type;
		        			oi.path = tmpitem.path;
		        			oi.firstpicture = cursor.getString(0);
		        			
		        			// Old dirs
		        			if(ExistsInList(selecteddirs, tmpitem.path))
		        				oi.selected = true;
		        			
		        			// Only the image projection includes the orientation column.
		        			if(type == 1)
		        				oi.orientation = cursor.getInt(cursor.getColumnIndex("orientation"));
		        			list.add(oi);
		        		}
		        	}
		        } while (cursor.moveToNext());
			}
			cursor.close();
			return true;
		}
		return false;
	}
    /**
     * Images are read before videos, so a path holding both is listed as an image entry. A failed
     * image query shows a toast and returns an empty list.
     */
    private ArrayList<OneItem> getDirectories() {    	
    	ArrayList<OneItem> dirs = new ArrayList<OneItem>();
    	
        // Get images
        String[] projection = { MediaStore.Images.ImageColumns.DATA, MediaStore.Images.Media.ORIENTATION };
        Cursor cursor;
        try
        {
	        cursor = context.getContentResolver().query(StaticFunctions.GetUri(1), projection
	        		, null, null, MediaStore.Images.Media.DATE_ADDED + " DESC");
        } catch(Exception e)
        {
        	Toast.makeText(context, "Directory access error!!!", Toast.LENGTH_LONG).show();
        	return dirs;
        }
        FillPathFromCursor(cursor,dirs, 1);
        
        // Get videos
        String[] projection2 = { MediaStore.Video.VideoColumns.DATA };
    	cursor = context.getContentResolver().query(StaticFunctions.GetUri(3), projection2
    			, null, null, MediaStore.Video.Media.DATE_ADDED + " DESC");
        FillPathFromCursor(cursor,dirs, 3);

        // String.compareTo is case-sensitive, so "Zoo" sorts before "apps".
        Collections.sort(dirs, new Comparator<OneItem>() {
            @Override
            public int compare(OneItem o1, OneItem o2) {
                return o1.name.compareTo(o2.name);
            }
        });
    	return dirs;        
    }
	// END FUNCTIONS
         
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {           
        super.onCreate(savedInstanceState);
        
        context = this;
		Intent i = getIntent();
		widgetId = i.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
		widgetClass = i.getIntExtra("WIDGETCLASS", 0);
        wf = new WidgetFunctions(context,widgetId,0,widgetClass);
        // Must be set before getDirectories runs, because FillPathFromCursor reads it to preselect
        // entries.
        wf.dirs = i.getStringExtra("DIRS");
        
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);    
        view = inflater.inflate(R.layout.selectdirectories, null);
        
        if(view != null)
    	{            	
        	lv = view.findViewById(R.id.mylistview);
	        SetButtonListener(view,buttonlistener,R.id.addapplicationbutton,View.VISIBLE);        	        
	        RelativeLayout layout = view.findViewById(R.id.mainlayout);        	         	        

			items = getDirectories();
			adapter = new MultiselectAdapter(context,items,R.layout.selectlocationitem,wf);
			  
			lv.setAdapter (adapter);
	        lv.setOnItemClickListener(new AdapterView.OnItemClickListener(){
		    	@Override
				public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
					OneItem item = items.get(position);
					if(item != null)
					{
						// Flipping the flag alone does not redraw the checkbox;
						// notifyDataSetChanged makes getView rebind it.
						if(item.selected)
							item.selected = false;
						else
							item.selected = true;
						
						if(adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
		    });    	    	
	        
	        setContentView(view);        
    	}    
    }

}
