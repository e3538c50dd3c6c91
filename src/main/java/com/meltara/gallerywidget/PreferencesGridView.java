/*
 * Settings screen for a home-screen widget. onCreate reads the widget id and class from the
 * launching intent. It copies the widget's own preferences file into the default shared
 * preferences that the preference UI edits, loads one of two XML layouts, removes entries that
 * don't apply to the widget class, and sets up summaries and click handling. While the screen is
 * open, a change listener refreshes summaries, and results from the folder and image pickers are
 * written into the default preferences. On back or the "save" entry, finishproc copies the default
 * preferences back into the widget file, returns the id and class as the activity result, and
 * refreshes the widget.
 */
package com.meltara.gallerywidget;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.appwidget.AppWidgetManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.provider.MediaStore;
import android.view.KeyEvent;

import java.util.Map;

public class PreferencesGridView extends PreferenceActivity 
{
	/**
	 * Request codes passed to startActivityForResult and matched again in onActivityResult.
	 */
	final static int SELECT_FOLDERS =1;
	final static int PICK_IMAGE = 2;
	@SuppressLint("InlinedApi")
	final static String[] permissions = {Manifest.permission.READ_EXTERNAL_STORAGE};
	
	/**
	 * Taken from the launching intent; INVALID_APPWIDGET_ID makes onCreate load the general prefs
	 * layout instead of the widget one.
	 */
	int widgetId;
	/**
	 * Defaults to 7 when the intent has no "WIDGETCLASS" extra; 0 makes finishproc refresh every
	 * widget rather than one.
	 */
	int widgetClass;
	Context mContext;	
	WidgetFunctions wf;
	SharedPreferences prefs;
	/**
	 * Per-widget store named "WIDGETPREFS-" plus the id; prefs is the working copy bound to the
	 * UI, and the two are synced only in onCreate and finishproc.
	 */
	SharedPreferences widgetprefs;
	/**
	 * Keys whose summaries are recomputed on every resume.
	 */
	String[] updatekeys = {
			"transparency",
			"language",
		};
	
	/**
	 * Clears the destination first, so keys absent from the source are also gone afterwards.
	 */
	public static void copySharedPreferences(SharedPreferences fromPreferences, SharedPreferences toPreferences){
		copySharedPreferences(fromPreferences,toPreferences, true);
	}
	
	/**
	 * All writes go through one editor with a single commit at the end.
	 */
	public static void copySharedPreferences(SharedPreferences fromPreferences, SharedPreferences toPreferences, boolean clear){
		SharedPreferences.Editor toEditor = toPreferences.edit();
        if (clear)
        	toEditor.clear();
		copySharedPreferences(fromPreferences, toEditor);        
		toEditor.commit();
	}
	
	/**
	 * Only String, Integer, Long, Float and Boolean values are copied; entries of any other type
	 * are skipped. It doesn't commit, so the caller owns the editor.
	 */
	public static void copySharedPreferences(SharedPreferences fromPreferences, SharedPreferences.Editor toEditor){
		for(Map.Entry<String, ?> entry : fromPreferences.getAll().entrySet()){
    		Object v = entry.getValue();
    		String key = entry.getKey();
    		if(v instanceof String)
    			toEditor.putString(key, ((String)v));
    		else if(v instanceof Integer)
    			toEditor.putInt(key, ((Integer)v).intValue());
    		else if(v instanceof Long)
    			toEditor.putLong(key, ((Long)v).longValue());
    		else if(v instanceof Float)
    			toEditor.putFloat(key, ((Float)v).floatValue());
    		else if(v instanceof Boolean)
    			toEditor.putBoolean(key, ((Boolean)v).booleanValue());
    	}	
	}
	
	/**
	 * The working copy must be written back before the widget update below, so the update sees the
	 * new values.
	 */
	void finishproc(boolean callfinish)
	{
		{
			if (widgetprefs != null)
				copySharedPreferences(prefs,widgetprefs);
			Intent resultValue = new Intent();
		    resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
		    resultValue.putExtra("WIDGETCLASS", widgetClass);
		    setResult(RESULT_OK, resultValue);
		    // A class of 0 refreshes all widgets; otherwise this widget's data is marked changed
		    // and then only it is updated.
		    if (widgetClass == 0)
		    	StaticFunctions.UpdateWidgets(this);
		    else
		    {
		    	StaticFunctions.SetDataChanged(this, widgetClass, widgetId);
		    	WidgetFunctions.UpdateWidget(this, widgetClass, widgetId);
		    }
			if (callfinish)
				finish();
		}
		
		
	}

	@Override 
	public boolean onKeyDown(int keyCode, android.view.KeyEvent event) 
	{ 
	    // Back is consumed so that leaving the screen always goes through finishproc, which saves
	    // and then finishes.
	    if (keyCode == KeyEvent.KEYCODE_BACK)
	    {
	    	finishproc(true);
	    	return true;
	    }
        
	    return super.onKeyDown(keyCode, event);
	} 

	/**
	 * Kept as a field so onDestroy can unregister it and no callbacks reach a destroyed activity.
	 */
	SharedPreferences.OnSharedPreferenceChangeListener changelistener;
	protected void onDestroy()	
	{
		if (changelistener != null && prefs != null)
			prefs.unregisterOnSharedPreferenceChangeListener(changelistener);
	   	 super.onDestroy();
	}

	/**
	 * findPreference returns null for keys not in the loaded layout or removed in onCreate;
	 * updatePrefSummary ignores null.
	 */
	void UpdateValues(){
		for (int i=0 ; i < updatekeys.length; i++){
			updatePrefSummary(findPreference(updatekeys[i]));
		}		
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		UpdateValues();
		
	}

	public static final String[] prefskeys = {
		"transparency",
		"age",
		"width",
		"height",
		"minsize",
		"randomcycle",
		"numofrows",
		"imagepadding",
		"bordersize",
		"roundcorners",
		};
		/**
		 * Both arrays have ten entries, so each unit string lines up with a key by position, e.g.
		 * index 5 "randomcycle" with prefsmins.
		 */
		public static final int[] prefskeystexts = {
			R.string.prefspercents,
			R.string.prefsdays,
			R.string.prefspixels,
			R.string.prefspixels,
			R.string.prefskB,
			R.string.prefsmins,
			R.string.prefsrows,
			R.string.prefspixels,
			R.string.prefspixels,
			R.string.prefspixels,
			 };


		/**
		 * Only direct children of the root screen are checked against these lists in onCreate;
		 * nested entries with these keys stay.
		 */
		public static final String[] hideingridview = {
			"displayselectedimage",
			"pickimagefile",
			"imagepadding",
			"superimage",
			"numofrows",
		};
		public static final String[] hideinnormalview = {
			"limitimages",
			"backgroundtype",
			"imagesize",
			"namebelowimage",
			"textsize",
		};
	/**
	 * These keys are disabled and labelled full-version-only when fullversion is false;
	 * nofullversionkeys entries are disabled when it is true.
	 */
	public static final String[] fullversionkeys = {
			"displayselectedimage",
			"pickimagefile",
			"disablesettings",
		};
		public static final String[] nofullversionkeys = {
			"market://details?id=com.meltara.gallerywidgetunlock"
			
		};
	private void initSummary(Preference p) 
	{
		if ((StaticFunctions.IsInKey(nofullversionkeys, p.getKey()) && WidgetFunctions.fullversion)
			||
			(StaticFunctions.IsInKey(fullversionkeys, p.getKey()) && !WidgetFunctions.fullversion)
			)
			p.setEnabled(false);
 	   	// Screens and categories only recurse into their children; leaf preferences get the click
 	   	// listener and a value summary.
 	   	if ( p instanceof PreferenceScreen) 
 	   	{
 	   		PreferenceScreen pCat = (PreferenceScreen) p;
 	   		
 	   		if (StaticFunctions.IsInKey(fullversionkeys, p.getKey()) && !WidgetFunctions.fullversion)
				p.setSummary(StaticFunctions.GetString(this,R.string.onlyinfullversion));
	 	   	
			for (int i=0 ; i< pCat.getPreferenceCount(); i++)
 	   			initSummary(pCat.getPreference(i)); 
 	   	} 
 	   	else if (p instanceof PreferenceCategory) 
 	   	{
 	   		PreferenceCategory pCat = (PreferenceCategory) p;
 	   		
 	   		for (int i=0 ; i< pCat.getPreferenceCount(); i++)
 	   			initSummary(pCat.getPreference(i)); 
 	   	} 
 	   	else 
 	   	{
 	   		// Colour picker preferences keep their own click handling.
 	   		if (!(p instanceof ColorPickerPreference))
 	   		p.setOnPreferenceClickListener (overrider);		
			if (StaticFunctions.IsInKey(fullversionkeys, p.getKey()) && !WidgetFunctions.fullversion)
				p.setSummary(StaticFunctions.GetString(this,R.string.onlyinfullversion));
 	   		// Locked keys keep the full-version notice instead of having it overwritten by their
 	   		// value.
 	   		if (StaticFunctions.IsInKey(fullversionkeys, p.getKey()) && !WidgetFunctions.fullversion){}
 	   		else
 	   			updatePrefSummary(p);
 	   	}
	}
 	 	
 	/**
 	 * A ListPreference with no selected entry keeps its existing summary. SeekBarPreference values
 	 * are read as ints with -1 meaning unset, so a stored -1 shows no summary; a stored 50 becomes
 	 * "50" passed to GetKeysText.
 	 */
 	private void updatePrefSummary(Preference p) 
 	{ 
 		if (p == null)
 			return;
 		if (p instanceof ListPreference) 
 		{ 
 			ListPreference listPref = (ListPreference) p; 

 			String entry = null;
 			CharSequence tmp = listPref.getEntry();
 			if (tmp != null)
 				entry = tmp.toString(); 
 			if (entry != null)
 				p.setSummary(entry); 
 		} 
 		if (p instanceof EditTextPreference) 
 		{ 
 			EditTextPreference editTextPref = (EditTextPreference) p; 
 			p.setSummary(StaticFunctions.GetKeysText(this,p.getKey(),editTextPref.getText())); 
 		} 
 		if (p instanceof SeekBarPreference)
 		{ 
 			if (p.getSharedPreferences() == null || p.getKey() == null)
 				return;
 			int value = p.getSharedPreferences().getInt(p.getKey(), -1);
 			
 			if (value != -1)
 			{
 				String textvalue = Integer.toString(value);
 				p.setSummary(StaticFunctions.GetKeysText(this,p.getKey(),textvalue)); 
 		
 			}
 		} 
 		
 	} 
 	
    /**
     * Returning true marks the click as handled, so the framework does no default action for it.
     */
    public Preference.OnPreferenceClickListener overrider = new Preference.OnPreferenceClickListener() { 		
		public boolean onPreferenceClick(Preference pref) 
		{
			String key = pref.getKey();
			boolean ret = false;;
			if ( key != null)
			{
				if (key.equals("pickimagefile"))
				{
		        	// Opens the system image picker on external storage; the choice arrives in
		        	// onActivityResult under PICK_IMAGE.
		        	Intent i = new Intent( 
		        			Intent.ACTION_PICK, 
		            		android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI); 
		            i.setType("image/*");
		            startActivityForResult(i,PICK_IMAGE);
					return true;
				}
				else
				if (key.equals("selectdirectories"))
				{
					 // Sends the current folder string; DirectorySelector is expected to return
					 // the new value in the "DIRS" extra.
					 Intent i = new Intent(getBaseContext(), DirectorySelector.class);
					 try 
					    { 			
							i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
						    i.putExtra("WIDGETCLASS", widgetClass);
						    i.putExtra("DIRS", wf.dirs);
						    startActivityForResult(i,SELECT_FOLDERS);
							return true;
					    } 
					    catch (ActivityNotFoundException  e) 
					    { 
					    	return true;
					    } 
				}
				else
				if (key.equals("save"))
				{
					// After finishing, "save" matches neither URI prefix below, so the method
					// returns ret, which is false.
					finishproc(true);
				}
				
				// These keys are themselves URIs and are opened with ACTION_VIEW. A missing
				// handler is swallowed, so the click still counts as handled.
				if (key.startsWith("market:") || key.startsWith("mailto:")){
					String myurl = pref.getKey();
					 
					 if ( myurl != null ) { 
						 
						 Intent myIntent = new Intent(Intent.ACTION_VIEW, 
								 Uri.parse(myurl)); 
						 try 
						 { 
							 startActivity(myIntent); 
							 return true;
						 } 
						 catch (ActivityNotFoundException e) 
						 { 
							 return true;
						 } 
					 } 
					 return true;
				 }

				return ret;
			}
			return false;
		}
		}; 
       
 	/**
 	 * Returns the _ID column of the first row for the given content URI, or -1 when the query
 	 * yields no cursor or no rows.
 	 */
 	private int getImageIdFromUri(Uri contentUri) 
 	{
 	    String [] proj={MediaStore.Images.Media.DATA, MediaStore.Images.Media._ID};
 	    Cursor cursor = getContentResolver().query( contentUri,
 	            proj,// Which columns to return
 	            null,// WHERE clause; which rows to return (all rows)
 	            null,// WHERE clause selection arguments (none)
 	            null);// Order-by clause (ascending by name)

	    if (cursor == null)
	        return -1;

 	    if (cursor.moveToFirst()) 
 	    {
 	        int column_index;
 	        column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID);
 	        int id = cursor.getInt(column_index);
 	        cursor.close();
 	        return id;
 	    }
 	    cursor.close();
 	   return -1;
 	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		
		// Cancelled pickers write nothing.
		if (resultCode == RESULT_OK) {
			SharedPreferences.Editor ed = prefs.edit();
			switch (requestCode)
			{
				case SELECT_FOLDERS:
					// The folder list is stored both on wf, for the next picker launch, and in
					// prefs, so finishproc carries it into the widget file.
					wf.dirs = data.getStringExtra("DIRS");
	                ed.putString("dirs", wf.dirs);
					break;
				case PICK_IMAGE:
				{ 
					Uri fileuri = data.getData();
					int id = getImageIdFromUri(fileuri);
					// A -1 lookup leaves any earlier "selectedid" unchanged.
					if (id != -1)
						ed.putInt("selectedid", id);
					break;
				}
			}
        	// Committing triggers the change listener, which refreshes the summary of each written
        	// key shown on screen.
        	ed.commit();
		}	 
		
	}
	
	@TargetApi(23)
	boolean CheckPermissions(String[] permissions){
		// Below API 23 permissions are granted at install time, so the method reports true without
		// checking.
		if (Build.VERSION.SDK_INT >= 23 && permissions != null){
			for (int i=0; i < permissions.length; i++){
				int permissionCheck = checkSelfPermission(permissions[i]);
				if (permissionCheck != PackageManager.PERMISSION_GRANTED){
					return false;
				}
			}
		}
		return true;
	}
	
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {}
	
	@SuppressLint("NewApi")
	@Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        
	    Intent intent = getIntent();
	    widgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
	    widgetClass = intent.getIntExtra("WIDGETCLASS", 7);
	    
		// The request is asynchronous; onCreate goes on without waiting for the user's answer.
		if (!CheckPermissions(permissions)){
			requestPermissions(permissions, 1);
		}
	    // Created before the listener is set up, so wf.dirs is ready when the folder picker is
	    // opened.
	    wf = new WidgetFunctions(this, widgetId, -1,widgetClass);
	    wf.widgetitems = null;
	    wf.SavePrefs(this);
	    
	    mContext = this;
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        widgetprefs = getSharedPreferences("WIDGETPREFS-" + widgetId, Context.MODE_PRIVATE);
        // Clearing first replaces the working copy with exactly this widget's stored values, so
        // settings edited for another widget don't carry over.
        copySharedPreferences(widgetprefs,prefs);
        
        int resid = R.xml.widgetprefs; 
        if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID)
        	resid = R.xml.prefs;
        addPreferencesFromResource(resid); 

        PreferenceScreen ps = getPreferenceScreen(); 
        Preference p = null;
        
        // widget class 7 is the grid view widget
        for (int i=0 ; i< ps.getPreferenceCount(); i++){
               p = ps.getPreference(i);
               if ((widgetClass == 7 && StaticFunctions.IsInKey(hideingridview, p.getKey()))
            	||
				   (widgetClass != 7 && StaticFunctions.IsInKey(hideinnormalview, p.getKey())))
               {
            	   if (ps != null){
            		   // Removal shifts later entries down by one, so i is stepped back to examine
            		   // the entry that moved into this slot; removing index 3 moves the old index
            		   // 4 into 3.
            		   ps.removePreference(p);
            		   i--;
                   }
            	   else
            	   		p.setEnabled(false);
               }
               else
            	   initSummary(p);
        }

	    // Refreshes the summary of whichever key changed, including writes made by
	    // onActivityResult.
	    changelistener = 
	    	new SharedPreferences.OnSharedPreferenceChangeListener() { 
		        public void onSharedPreferenceChanged(
		            SharedPreferences prefs, String key) 
		        { 
		        	updatePrefSummary(findPreference(key)); 
		    	} 
		    }; 
		prefs.registerOnSharedPreferenceChangeListener(changelistener); 
    }
}
