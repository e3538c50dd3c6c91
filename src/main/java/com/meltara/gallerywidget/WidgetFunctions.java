/*
 * Builds the home-screen view for a gallery widget from MediaStore images and videos, using
 * per-widget settings kept in SharedPreferences. The constructor loads those settings.
 * GetRemoteView then calls ReadImages, which builds a SQL filter in GetQueryFilter and turns
 * cursor rows into ImageInfo through CursorToItems. Each cell's bitmap is decoded or fetched in
 * getThumbnail and decorated in getRoundedBitmap, and SetOnClickIntent attaches broadcast
 * PendingIntents to it. While a random cycle, refresh or click-change is on, shown item ids and
 * their expiry times are kept in widgetitems and persisted by SavePrefs, so later queries can stay
 * on the same set. An XOR checksum of item dates travels in update and click intents.
 */
package com.meltara.gallerywidget;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Size;
import android.widget.RemoteViews;
import android.widget.Toast;

import app.widget.ImageInfo;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

/**
 * Each instance carries one widget's settings and is built fresh through the constructor, which
 * must run ReadPrefs before anything else reads the fields. The static fullversion and
 * firstinstalltime are shared by every instance in the process.
 */
public class WidgetFunctions {
	
	//Constants
	final static int MEDIA_TYPE_IMAGE = 1;
	/**
	 * The media type codes double as ImageInfo.type, WidgetItem.type and the TYPE extra of click
	 * intents, so the receiving provider has to use the same values.
	 */
	final static int MEDIA_TYPE_VIDEO = 3;
	final static int MEDIA_TYPE_REFRESH = 5;
	final static int MEDIA_TYPE_SETTINGS = 10;
	/**
	 * Caps how many remembered items SavePrefs writes and ReadPrefs reads back as
	 * ITEMID<n>/ITEMTIME<n>/ITEMTYPE<n> keys.
	 */
	final static int MAXWIDGETITEMS = 128;
	/**
	 * Default for minsize, which is in kilobytes: GetQueryFilter compares _size against
	 * minsize*1000, so 20 keeps only files larger than 20000 bytes.
	 */
	final static int MINSIZE = 20; 
	final static int DEFAULTTEXTSIZE = 11; 
	public final static int FIRSTDELAY = 60;
	final static String WIDGETSHOWPREFS = "GALLERYWIDGET.SHOWPREFS";
	final static String WIDGETSHOWGRIDPREFS = "GALLERYWIDGET.SHOWGRIDPREFS";
	final static String WIDGETCLASS = "WIDGETCLASS";
	/**
	 * Indexed by imagesize-1 in the constructor and converted from dp to pixels there, so
	 * imagesize must stay in 1..5; the default of 3 selects 95.
	 */
	public final static int[] THUMBNAILSIZES = new int[]{60,80,95,110,160}; 
	public final static int[] LAYOUTS = new int[]{R.layout.mainlayout1,R.layout.mainlayout,R.layout.mainlayout2,R.layout.mainlayout3,R.layout.mainlayout4}; 
	
	/** Chache values **/
	Bitmap sourcebak;
	/**
	 * Orientation captured once in the constructor; GetRemoteView uses it to choose between the
	 * min and max widget option dimensions.
	 */
	int rotation;

	/** Preferences **/
	public int widgetId=0;
	/**
	 * A widgetClass of 7 makes GetCheckSum read up to 64 items. A widgetId of 0 reads the same
	 * preferences file as the global settings, and AddItemsToList treats it as a static widget.
	 */
	public int widgetClass=-1;
    /**
     * Cycle length in minutes; everywhere it is used, it is multiplied by 60000 to compare against
     * millisecond timestamps.
     */
    public int randomcycle;
    public String dirs;
	public int numofThumbnails;
    public int transparency;
    public boolean images;
    public boolean videos;
    public boolean date;
    public boolean name;
    public int textsize;
    /**
     * Millisecond wall-clock time of the last completed refresh; ReadImages sets it and the random
     * cycle is measured from it.
     */
    public long refreshtime;
    public boolean refresh;
    public int imagepadding;
    public int bordersize;
    public int bordercolor;
    public boolean roundimage;
    public int outlinecolor;
    public boolean blurborder;
    public int datecolor;
    /**
     * Stored in dp and converted to pixels inside ReadPrefs, so the field holds pixels after
     * loading; SavePrefs never writes it back.
     */
    public int roundcorners;
    /**
     * Age limit in days; 0 disables the date filter in GetQueryFilter.
     */
    public int age;
    public int numofrows;
    public boolean superimage;
    public int minsize;
    public int limitimages;
    public boolean namebelowimage;
    public boolean clickchange;
    public boolean disablesettings;
    /**
     * MediaStore _ID of the image to pin, or -1 when none is chosen.
     */
    public int selectedid;
    public boolean displayselectedimage;
    public String widgetname;
    public int imagesize;
    public int backgroundtype;
    public String language;
    
    /** Random functions **/
    ArrayList<WidgetItem> widgetitems;
    
	/**
	 * Passing -1 for numofthumbnails means the caller wants the thumbnail reference size taken
	 * from the imagesize preference. Any other value only fills numofThumbnails when the stored
	 * count is 0.
	 */
	WidgetFunctions(Context context, int widgetid, int numofthumbnails, int widgetClass)
	{
		widgetId = widgetid;
		this.widgetClass = widgetClass;
		// Must run before the lines below, because imagesize and numofThumbnails come from it;
		// checkfull=true also runs CheckFullVersion on every construction.
		ReadPrefs(context, true);
		//Thumbnail size taken from the image size preference
		if(numofthumbnails == -1)
			BIGTHUMBNAILSIZE = StaticFunctions.convertDpToPixel(context, THUMBNAILSIZES[imagesize-1]);
		// With -1 the stored count is kept even when it is 0, so GetRemoteView's argument becomes
		// the only source of the count in that case.
		if(numofThumbnails == 0 && numofthumbnails != -1)
			numofThumbnails = numofthumbnails;
		rotation = context.getResources().getConfiguration().orientation;
	}
    
	/**
	 * Maps a class type to its provider class by position in MainActivity.widgetSizes. An unknown
	 * type falls back to the grid provider, so the result is never null here.
	 */
	static Class<?> getWidgetClass(int classtype)
	{
		int counter=0;
		for(int type: MainActivity.widgetSizes)
		{
			// widgetSizes and widgetProviders are read as parallel arrays, so the index of the
			// matching size selects the provider class.
			if(type==classtype)
				return MainActivity.widgetProviders[counter];
			counter++;
		}
		return GridViewWidgetProvider.class; 
	}
	
	/**
	 * Resolves the provider class for the given type and asks it to redraw one widget through
	 * StaticFunctions.SendUpdateIntent.
	 */
	static void UpdateWidget(Context context, int classtype, int widgetId)
	{
		Class<?> intentclass = getWidgetClass(classtype);
		if(intentclass != null)
			StaticFunctions.SendUpdateIntent(context, intentclass, widgetId);		
	}
		
	/**
	 * Expects ReadPrefs to have filled language. "auto" takes the device default locale; any other
	 * value is used as a language code. The Resources object is updated in place, so later string
	 * lookups through this context follow it.
	 */
	void ChangeLanguage(Context context)
	{
		Resources res = context.getResources();
	    DisplayMetrics dm = res.getDisplayMetrics();
	    Configuration conf = new Configuration();
	    if(language.compareTo("auto")==0)
	    {
	    	conf.locale = Locale.getDefault();
			
	    }else{
	    	conf.locale = new Locale(language);
	    }
	    res.updateConfiguration(conf, dm);
	}

	/**
	 * FLAG_ACTIVITY_NEW_TASK is required because the context is usually not an Activity, for
	 * example a broadcast receiver. A missing activity is ignored without feedback.
	 */
	public static void RunPreferences(Context context, int widgetId, int widgetClass)
	{
		Intent intent = new Intent(context, Preferences.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
		intent.putExtra(WIDGETCLASS, widgetClass);
		try{
			context.startActivity(intent);
		}catch(ActivityNotFoundException e){
		}
	}
	
	static final String FULLVERSIONURL = "market://details?id=com.meltara.gallerywidgetunlock";
	/**
	 * Static, so one result serves every widget in the process; ReadImages, SetOnClickIntent and
	 * GetRemoteView all read it.
	 */
	public static boolean fullversion = false;
	/**
	 * Millisecond time of this app's first install, or 0 when it could not be read;
	 * SetOnClickIntent treats 0 like an expired grace period.
	 */
	public static long firstinstalltime;
	@SuppressLint("NewApi")
	public static void CheckFullVersion(Context context)
	{
		String packagename = context.getPackageName();
		String checkpackagename = "com.meltara.gallerywidgetunlock";
		PackageManager pm = context.getPackageManager();
        int mta = pm.checkSignatures(packagename, checkpackagename);
        if(mta >=0)
        	fullversion = true;
        
        if(fullversion==true)
        {
        	try
        	{
        		PackageInfo pinfo = pm.getPackageInfo(checkpackagename, PackageManager.GET_SIGNATURES);
            	if(pinfo == null) //Package doesn't exists 
            	{
            		fullversion = false;
            		return;
            	}
            	
            	Signature[] sigs = pinfo.signatures;
            	if(sigs!=null && sigs.length!=0)
            	{
            		// A matching hash returns at once with fullversion still true and skips the
            		// installer check below.
            		if(sigs[0].hashCode()==-1326461005) //Unlocker signature matches
            			return;
            	}
        	}catch (PackageManager.NameNotFoundException e) {
        	}
        	
        	String installername;
        	try{
        		// This call throws when the package is not installed, so any exception is treated
        		// as not unlocked.
        		installername = pm.getInstallerPackageName(checkpackagename);
        	}catch (Exception e){
        		fullversion = false;
        		return;
        	}
        	
        	// A null installer, as for side-loaded packages, also clears the flag, but no toast is
        	// shown in that case.
        	if(installername != null)
        	{
        		if(!installername.equals("com.android.vending") && !installername.equals("com.google.android.feedback"))
        		{
        			fullversion = false;
        			Toast.makeText(context, StaticFunctions.GetString(context,R.string.badunlocker), Toast.LENGTH_LONG).show();
        		}
        	}else{
        		fullversion = false;
        	}
        }else{
	        try 
	        {
	        	PackageInfo pinfo = context.getPackageManager().getPackageInfo(packagename, 0);
	        	// PackageInfo.firstInstallTime exists only from API 9, so older systems record 0.
	        	if(pinfo != null && Build.VERSION.SDK_INT >= 9)
	        		firstinstalltime = pinfo.firstInstallTime;
	        	else
	        		firstinstalltime = 0;
	        } catch (PackageManager.NameNotFoundException e) {
	        	firstinstalltime = 0;
			    e.printStackTrace();
	        }
        }
	}
	
	/**
	 * Per-widget values come from the "WIDGETPREFS-<id>" file; only language comes from the shared
	 * "WIDGETPREFS-0" file. The remembered item list is loaded only when widgetitems is still
	 * null, so calling this again keeps the list held in memory.
	 */
	public void ReadPrefs(Context context, boolean checkfull)
	{

		SharedPreferences preferencesGlobal = context.getSharedPreferences("WIDGETPREFS-0", 0);
    	SharedPreferences mPreferences = context.getSharedPreferences("WIDGETPREFS-" + widgetId, 0);
        transparency =mPreferences.getInt("transparency",12);
        roundcorners=mPreferences.getInt("roundcorners",8);
        roundcorners = StaticFunctions.convertDpToPixel(context,roundcorners);
        limitimages=mPreferences.getInt("limitimages",0);
        namebelowimage=mPreferences.getBoolean("namebelowimage",false);
        clickchange =mPreferences.getBoolean("clickchange",false);
        imagesize=mPreferences.getInt("imagesize",3);
        textsize=mPreferences.getInt("textsize",11);
        refresh=mPreferences.getBoolean("refresh",false);
        refreshtime=mPreferences.getLong("refreshtime",0);
        backgroundtype=(int)StaticFunctions.GetPrefsLong(mPreferences,"backgroundtype","0");
        numofrows=mPreferences.getInt("numofrows",1);
        numofThumbnails =mPreferences.getInt("numofthumbnails",0);
        imagepadding = mPreferences.getInt("imagepadding", 4);
        bordersize = mPreferences.getInt("bordersize", 2);
       	superimage = mPreferences.getBoolean("superimage",false);
       	blurborder = mPreferences.getBoolean("blurborder",false);
       	roundimage = mPreferences.getBoolean("roundimage",false);
        disablesettings = mPreferences.getBoolean("disablesettings",false);
        displayselectedimage = mPreferences.getBoolean("displayselectedimage",false);
        selectedid = mPreferences.getInt("selectedid",-1);
        widgetname = mPreferences.getString("widgetname","");
        minsize = mPreferences.getInt("minsize",MINSIZE);
        randomcycle=mPreferences.getInt("randomcycle",0);
        images = mPreferences.getBoolean("images",true);
        videos = mPreferences.getBoolean("videos",true);
        date=mPreferences.getBoolean("date",false);
        name=mPreferences.getBoolean("name",false);
        datecolor=mPreferences.getInt("datecolor", Color.rgb(255,255,0));
        outlinecolor=mPreferences.getInt("outlinecolor",Color.rgb(20,20,20));
        bordercolor = mPreferences.getInt("bordercolor", Color.argb(196,0,0,0));
        age=mPreferences.getInt("age", 0);
        language=preferencesGlobal.getString("language", "auto");
        dirs=mPreferences.getString("dirs", "");
        if(widgetitems==null)
        {
           widgetitems=new ArrayList<WidgetItem>();
           // Reading stops at the first ITEMID of -1, the end marker that SavePrefs writes after
           // the last saved item.
           for(int i=0;i<MAXWIDGETITEMS;i++)
           {
        	   int id=mPreferences.getInt(String.format("ITEMID%d",i), -1);
        	   if(id==-1)
        		   break;
        	   WidgetItem wi=new WidgetItem();
        	   wi.id=id;
        	   wi.time=mPreferences.getLong(String.format("ITEMTIME%d",i), 0);
        	   wi.type=mPreferences.getInt(String.format("ITEMTYPE%d",i), 0);
        	   widgetitems.add(wi);
           }
        }
        if(checkfull)
        	CheckFullVersion(context);
    }

    /**
     * Persists only the values that ReadImages changes: dirs, refresh, count, refreshtime and the
     * remembered items. commit writes synchronously.
     */
    public void SavePrefs(Context context)
    {
    	SharedPreferences mPreferences = context.getSharedPreferences("WIDGETPREFS-" + widgetId, 0);
    	SharedPreferences.Editor mEditor = mPreferences.edit();
    	mEditor.putString("dirs", dirs);
    	mEditor.putBoolean("refresh", refresh);
    	mEditor.putInt("numofthumbnails", numofThumbnails);
    	mEditor.putLong("refreshtime", refreshtime);
    	// With neither a random cycle nor click-change, the remembered list is dropped, and the
    	// else branch writes the end marker at index 0 so ReadPrefs loads nothing.
    	if(randomcycle==0 && clickchange == false)
            widgetitems=null;
    	if(widgetitems!=null && widgetitems.size()>0)
    	{
    		int size=widgetitems.size();
    		int i=0;
    		for(i=0;i<size;i++)
    		{
    			if(i>=MAXWIDGETITEMS)
    				break;
    			WidgetItem wi=widgetitems.get(i);
    			mEditor.putInt("ITEMID"+i, wi.id);
    			mEditor.putLong("ITEMTIME"+i, wi.time);
    			mEditor.putInt("ITEMTYPE"+i, wi.type);
    		}
    		// After the loop i equals the item count, capped at MAXWIDGETITEMS. For three items
    		// ITEMID3 becomes -1, so older entries beyond it are never read.
    		mEditor.putInt(String.format("ITEMID%d",i), -1);
    	}
    	else
    	{
    		mEditor.putInt(String.format("ITEMID%d",0), -1);
    	}
    	mEditor.commit();
    }
    
    /**
     * Combines every item date with XOR. The result does not depend on order, and two equal dates
     * cancel out; dates 1000 and 3000 give 2128. It returns 0 once the random cycle has run out,
     * or when there are no items.
     */
    public long GetCheckSum(Context context, ArrayList<ImageInfo> itemslist)
    {
    	long newchecksum=0;
        if(randomcycle>0 && refreshtime+randomcycle*60000 < System.currentTimeMillis())
        	return 0;
        
    	if(itemslist==null)
    		itemslist = ReadImages(context, widgetId, widgetClass == 7, true);
    	if(itemslist==null)
    		return 0;
		int count=itemslist.size();
    	if(count==0)
    		return 0;
    	for (int i = 0; i < count; i++)
    		newchecksum^=itemslist.get(i).date;
    	return newchecksum;
    }
  
	/**
	 * The action includes the widget id, so each widget owns its own PendingIntent, and
	 * FLAG_UPDATE_CURRENT replaces the CHECKSUM extra of an earlier one. The delay is in seconds.
	 * ELAPSED_REALTIME alarms do not wake a sleeping device.
	 */
	void SetUpdateIntent(Context context, boolean remove, int delay)
	{
    	Intent intent = new Intent(context, getWidgetClass(widgetClass));
    	intent.setAction(WIDGETUPDATEACTION + "_NORMAL_" + widgetId);
    	intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
    	intent.putExtra(WIDGETCLASS, widgetClass);
    	// The checksum is computed, with its read side effects, even when remove is true.
    	intent.putExtra("CHECKSUM", GetCheckSum(context,null));
        PendingIntent pi = 
        	PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        if(remove)
        	pi.cancel();
        else
        {
        	AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        	am.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + delay*1000, pi);
        }
	}
	
	static final String WIDGETUPDATEACTION = "WIDGET_UPDATE";

	/**
	 * Encoding the image, widget, type and button index in the action makes each view's
	 * PendingIntent distinct. With the same request code 0 and FLAG_UPDATE_CURRENT, identical
	 * actions would share one intent carrying the last extras.
	 */
	void SetOnClickIntent(Context context, RemoteViews remoteViews, int imageId, int id, int type, int buttonnum, long checksum){
		
    	Intent intent = new Intent(context, getWidgetClass(widgetClass));
    	
    	// The buy action is used when the app is not unlocked, more than 24 hours (86,400,000 ms)
    	// have passed since install or the install time is unknown, buttonnum is above 0, and the
    	// super image is not spread over several rows. The settings button and the first column
    	// pass 0, so they keep their normal action.
    	if (!fullversion && ((firstinstalltime == 0 || System.currentTimeMillis() - firstinstalltime > 1000 * 3600 * 24)) && buttonnum > 0 && (!superimage || (superimage && numofrows == 1)))
    		intent.setAction("ITEM_BUYFULL");
    	else
    		intent.setAction("ITEM_CLICKED_" + imageId + "_" + widgetId + "_" + type + "_" + buttonnum);
    	intent.putExtra("ID", imageId);
    	intent.putExtra("TYPE", type);
    	intent.putExtra("CHECKSUM", checksum);
    	intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
    	intent.putExtra(WIDGETCLASS, widgetClass);
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
       	remoteViews.setOnClickPendingIntent(id, pi);
	}

	/**
	 * Scales width by size/BIGTHUMBNAILSIZE; the ratio is taken with integer division first. With
	 * a reference size of 256 and size 128 the ratio is 2, so a width of 100 returns 50. A size of
	 * 0 returns 0.
	 */
	int recalcSize(int size,int width)
	{
		if(size == 0)
			return 0;
		float sizebak = BIGTHUMBNAILSIZE/size;
		return Math.round((float)width/sizebak);
	}
	
	/**
	 * Draws into a new ARGB_8888 bitmap of the same size and returns the input unchanged if that
	 * allocation fails. The bordercolor parameter is the mask fill, while this.bordercolor strokes
	 * the outer border. When padding and corner radius are both positive, a rounded-rect or oval
	 * mask is drawn first and SRC_IN keeps the image only inside it.
	 */
	public Bitmap getRoundedBitmap(Context context, Bitmap bitmap, int pixels, int bordercolor, boolean video, long time, String filename, boolean bigimage) {

		Bitmap inpBitmap = bitmap;
		
        int width = inpBitmap.getWidth();
        int height = inpBitmap.getHeight();

        Bitmap output;
        
        
        try{
        	output = Bitmap.createBitmap(width, height,Bitmap.Config.ARGB_8888);
        }catch (Exception e){
        	return bitmap;
        }

        Canvas canvas = new Canvas(output);

        final Paint paint = new Paint();
        
        final Rect rect = new Rect(0, 0, width, height);
        final RectF rectF = new RectF(rect);
        final float roundPx = pixels;

        paint.setAntiAlias(true);
        
        if(imagepadding>0 && pixels>0)
        {
        	canvas.drawARGB(0, 0, 0, 0);
        	paint.setColor(bordercolor);
        	RectF roundrectF = new RectF(rectF);
        	int color = 0;
        	// Without blurborder a single mask shape is drawn and the loop breaks after it. With
        	// blurborder, bordersize nested shapes are drawn, each inset 4 pixels from the one
        	// before.
        	for(int i=0;i<bordersize;i++)
        	{
        		if(blurborder && bordersize>0)
        		{
	        		// The alpha ramps outward to inward; for bordersize 4, steps 0 to 2 get alpha
	        		// 0, 64 and 128, and the last step is opaque white. Under SRC_IN this fades
	        		// the image out toward its edge.
	        		int alpha = Math.round(255.0f * ((float)i/(float)bordersize));
	        		color = bordercolor & 0xFFFFFF;
	        		color = color | (alpha << 24);
	        		if(i==bordersize-1) //If inner border ( last item ) make it fully opaque white
	        			color = 0xFFFFFFFF;
	        		paint.setColor(color);
        		}
	            if(!roundimage)
	            	canvas.drawRoundRect(roundrectF, roundPx, roundPx, paint);
	            else
	            	canvas.drawOval(roundrectF, paint);
	            roundrectF.inset(4.0f, 4.0f);
	            if(!blurborder || bordersize==0)
	            	break;
        	}
        	paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        }
        // Without a mask this is a plain copy; with one, the mask alpha decides how much of each
        // source pixel survives.
        canvas.drawBitmap(inpBitmap, rect, rect, paint);
        
        // The stroked border is skipped for blurred borders because the fade already forms the
        // edge.
        if(imagepadding>0 && bordersize>0 && bigimage && !blurborder)
        {
        	paint.setStyle(Paint.Style.STROKE);
        	paint.setStrokeWidth(bordersize);
        	paint.setColor(this.bordercolor); 
            if(!roundimage)
            	canvas.drawRoundRect(rectF, roundPx, roundPx, paint); //Draw border
            else
            	canvas.drawOval(rectF, paint); 
            
        }
        // Clearing the transfer mode lets the play icon and text draw over the image normally.
        paint.setXfermode(null);
        
		// When the thumbnail is wider than the icon, the icon box is inset so its width matches
		// the icon, for example (200-64)/2 = 68 pixels for a 200-pixel thumbnail and a 64-pixel
		// icon. Otherwise a quarter of the width is inset. The same amount is inset on both axes,
		// so the box is square only for a square thumbnail.
		if(video){
			Bitmap videobitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.av_play_over_video);
	        Rect srcrect = new Rect(0,0,videobitmap.getWidth(),videobitmap.getHeight());
	        Rect dstrect = new Rect(rect);
	        int minusx = dstrect.right/4;
	        if(dstrect.right-dstrect.left > srcrect.right)
	        	minusx = (dstrect.right - dstrect.left - srcrect.right)/2;
	        dstrect.inset(minusx, minusx);
			canvas.drawBitmap(videobitmap, srcrect, dstrect, paint);
		}
		
        //Draw date
        float nameoffset;
        int space = StaticFunctions.convertDpToPixel(context, 2);
        // The name baseline defaults to the bottom edge; when a date is drawn there, the name
        // moves to the top.
        nameoffset = height - space - bordersize;
        // A super image spread over several rows gets no text on any tile, since each tile is only
        // a piece of one picture.
        bigimage = superimage && numofrows>1;
        
        if(this.date && time>0 && !bigimage)
        {
        	String datestr = GetDateString(time);

            // Text size scales with the reference thumbnail size: 10 dp at 256, 5 dp at 128.
            float textsize = StaticFunctions.convertDpToPixel(context, 10*(float)(BIGTHUMBNAILSIZE)/256.0f);
            paint.setTextSize(textsize);
            // Each text is drawn twice, first stroked in the outline color and then filled in the
            // date color, which produces outlined lettering. The stroke width is 15% of the text
            // size.
            paint.setStyle(Paint.Style.FILL_AND_STROKE);
            paint.setStrokeWidth(0.15f*textsize);
            Rect textbounds = new Rect();
            paint.getTextBounds(datestr, 0,datestr.length(),textbounds);
            paint.setColor(outlinecolor);
            canvas.drawText(datestr, width/2-(textbounds.right-textbounds.left)/2 , height - bordersize - space, paint);
            paint.setColor(datecolor);
            paint.setStyle(Paint.Style.FILL);
            
            canvas.drawText(datestr, width/2-(textbounds.right-textbounds.left)/2 , height - bordersize - space , paint);
            // Puts the name baseline one text height plus spacing below the top border.
            nameoffset = bordersize + textsize + space;
        }
        
        if(name && filename!=null && !bigimage && !namebelowimage){
        	
            float textsize = StaticFunctions.convertDpToPixel(context, 10*(float)(BIGTHUMBNAILSIZE)/256.0f);
	        TextPaint pText = new TextPaint();
	        pText.setStyle(Paint.Style.FILL_AND_STROKE);
	        pText.setStrokeWidth(0.15f*textsize);
	        pText.setColor(outlinecolor);
	        pText.setAntiAlias(true);
	        pText.setTextSize(textsize);
	        pText.setTextAlign(Paint.Align.LEFT);
	        pText.setLinearText(true);
	        
	        // The name is ellipsized to 90% of the width; a 200-pixel thumbnail allows 180 pixels
	        // of text.
	        int newwidth = Math.round(width-2.0f*width*0.05f);
            CharSequence txt = TextUtils.ellipsize(filename, pText, (float) newwidth, TextUtils.TruncateAt.END);
            Rect textbounds = new Rect();
            pText.getTextBounds(txt.toString(), 0,txt.length(),textbounds);
            canvas.drawText(txt, 0 , txt.length(), width/2-(textbounds.right-textbounds.left)/2 , nameoffset, pText);
            pText.setColor(datecolor);
            pText.setStyle(Paint.Style.FILL);
            canvas.drawText(txt, 0 , txt.length(), width/2-(textbounds.right-textbounds.left)/2 , nameoffset , pText);
        }
        
        return output;
	}

	/**
	 * Uses the default locale and time zone; 5 March at 14:07 becomes "5.3. 14:07".
	 */
	static String GetDateString(long time){
		
		Calendar cal = Calendar.getInstance();
	    cal.setTimeInMillis(time);
	    DateFormat dt = new SimpleDateFormat("d.M. H:mm");
	    return dt.format(cal.getTime());
	}

	/**
	 * Lazily creates one shared English locale, so numbers formatted into SQL in GetQueryFilter
	 * always use ASCII digits.
	 */
	public static Locale GetEnLocale()
	{
		if(loc == null)
			loc = new Locale("en");
		return loc;
	}
	
	static Locale loc = null;
	
	/**
	 * Clears only the in-memory list, and the widgetId argument is not used; ReadImages persists
	 * the cleared list afterwards through SavePrefs.
	 */
	void RemoveItemsFromList(int widgetId)
	{
		if(widgetitems!=null && widgetitems.size()!=0)
			widgetitems.clear();
	}
	
	/**
	 * Linear search, so checking a whole batch costs items times list size.
	 */
	boolean ExistsIdInList(ArrayList<WidgetItem> items, int id)
	{
		if(items == null)
			return false;
		for(WidgetItem wi : items)
		{
			if(wi.id == id)
				return true;
		}
		return false;
	}
	
	/**
	 * Records newly shown items with an expiry of now plus randomcycle minutes; ids already
	 * remembered keep their earlier expiry. With randomcycle 30, new items expire 1,800,000 ms
	 * from now. With click-change alone their expiry is now.
	 */
	void AddItemsToList(int widgetId, ArrayList<ImageInfo> itemslist)
	{
		if(itemslist == null || itemslist.size()==0)
			return;

		if(randomcycle == 0 && clickchange == false)
			return;

		if(widgetId==0) //Static widget
			return;
		
		if(widgetitems == null)
			widgetitems = new ArrayList<WidgetItem>();
		
		long time = System.currentTimeMillis();
		for(ImageInfo item : itemslist)
		{
			if(!ExistsIdInList(widgetitems,item.id))
			{
				WidgetItem wi = new WidgetItem();
				wi.id = item.id;
				wi.time = time + randomcycle * 60000;
				wi.type = item.type;
				widgetitems.add(wi);
			}
		}
	}
	
	/**
	 * date_added is in seconds, so the cutoff is divided by 1000. With age 7 the cutoff is now
	 * minus 604,800,000 ms; with age 0 the filter is date_added>0. minsize is in kilobytes and
	 * compared against bytes.
	 */
	String GetQueryFilter(int type, int widgetId)
	{
		long datefilter = 0;
      	if(age>0)
      		datefilter = System.currentTimeMillis()-(long)(age)*(long)3600*(long)24*(long)1000;
      	String filter = "date_added>" + (datefilter / 1000) +  " AND _size>" + minsize*1000;
      	String addtofilter = "";
      	// While a cycle is still running, the query is narrowed to remembered ids of this media
      	// type that have not expired, so the same random set keeps showing. A pending refresh adds
      	// no ids, so the query widens.
      	if((randomcycle > 0 || refresh == true) && widgetitems != null && widgetitems.size() > 0)
      	{
      		long akttime = System.currentTimeMillis();
      		WidgetItem wi;
      		for(int i=0;i<widgetitems.size();i++)
      		{
      		   wi = widgetitems.get(i);
      		   if(wi.type == type && wi.time > akttime && refresh == false)
      		   {
      			   if(addtofilter.length()>0)
      				   addtofilter+=" OR ";
      			   addtofilter += String.format(GetEnLocale(), "_id='%d'", wi.id);
      		   }
      		}
      		if(addtofilter.length()>0)
      			filter = "(" + filter + ") AND (" + addtofilter + ")";
      	}
      	// dirs holds ";"-separated path prefixes, each matched with LIKE '<prefix>%' and single
      	// quotes doubled. "/a;/b" adds (_data LIKE '/a%' OR _data LIKE '/b%').
      	if(dirs!=null && dirs.length()>0)
      	{
    		String[] selecteddirs = TextUtils.split(dirs,";");
    		addtofilter="";
    		for(int i=0;i<selecteddirs.length;i++)
    		{
    			if(selecteddirs[i].length()>0)
    			{
    				if(addtofilter.length()>0)
    					addtofilter+=" OR ";
    				addtofilter+="_data LIKE '" + selecteddirs[i].replace("'", "''") + "%'";
    			}
    		}
    		if(addtofilter.length()>0)
    			filter = "(" + filter + ") AND (" + addtofilter + ")";
      	}
	  return filter;
	}
	
	/**
	 * Appends one ImageInfo per row and returns true only if the cursor had rows.
	 */
	static boolean CursorToItems(Cursor cursor, ArrayList<ImageInfo> itemslist, int type)
	{
      if(cursor == null)
    	  return false;
      int count = cursor.getCount();
      if(count!=0)
      {
      	// Walks exactly getCount() rows and closes the cursor on both the rows and no-rows paths,
      	// so callers must not reuse it.
      	cursor.moveToFirst();
      	for(int i=0;i<count;i++)
      	{
      		ImageInfo item = new ImageInfo();
      		item.id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
      		item.path = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DATA));
      		// date_added is stored in seconds; ImageInfo.date is kept in milliseconds.
      		item.date = 1000L*cursor.getLong(cursor.getColumnIndex(MediaStore.MediaColumns.DATE_ADDED));
      		item.size = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns.SIZE));
      		if(type == MEDIA_TYPE_IMAGE)
      		{
      			// Orientation is in degrees; for any nonzero value the stored width and height are
      			// swapped.
      			item.orientation = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.ImageColumns.ORIENTATION));
      			// The width and height columns are read only from API 16, matching the projection
      			// that ReadImages builds for those versions.
      			if(android.os.Build.VERSION.SDK_INT >= 16){
	      			item.width = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.ImageColumns.WIDTH));
	      			item.height = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.ImageColumns.HEIGHT));
	      			if(item.orientation>0)
	      			{
	      				int tmp = item.width;
	      				item.width = item.height;
	      				item.height = tmp;
	      			}
      			}
      		}
      		item.type = type;
      		itemslist.add(item);
      		cursor.moveToNext();
      	}
        cursor.close();
        return true;
      }	
      cursor.close();
      return false;
	}
	
	/**
	 * The limit is cells per row times rows, 64 when nolimit is set, and 1 for a super image over
	 * several rows. Each query asks for four more rows than that: 4 per row on 2 rows gives LIMIT
	 * 12. Images and videos are limited separately, and query failures leave the list empty.
	 */
	@TargetApi(16)
	public ArrayList<ImageInfo> ReadImages(Context context, int widgetId, boolean nolimit, boolean checkchecksum)
	{
      String[] projection;
      String filter=null;
	  String order = MediaStore.Images.ImageColumns.DATE_ADDED;
      long akttime = System.currentTimeMillis();
      int limit = numofThumbnails*numofrows;
      
      if(nolimit)
          limit = 64;
      boolean si = superimage && numofrows > 1;
      if(si)
    	  limit = 1;
      
      // An expired cycle or a pending refresh forgets the remembered items, so the random order
      // below draws a fresh set.
      if( (randomcycle>0 && (refreshtime + randomcycle*60000 < akttime)) ||
    		  (refresh==true))	  
    	  RemoveItemsFromList(widgetId);
      
      ArrayList<ImageInfo> itemslist = new ArrayList<ImageInfo>();
      
      boolean ownimage = false;
      // A pinned image is honored only in the full version; it replaces the filter with an _ID
      // match, and videos are skipped.
      if(displayselectedimage && selectedid!=-1 && fullversion)			   
      {
    	  ownimage = true;
    	  filter = MediaStore.MediaColumns._ID + "=" + selectedid;
      }
      
      // Random order is used only when cycling or refreshing with nothing remembered; otherwise
      // the newest items come first by date_added.
      if((randomcycle>0 || refresh) && (widgetitems == null || widgetitems.size() == 0))
     	 order = "RANDOM()";
      
      if(images || displayselectedimage)
      {
	      if(!ownimage)
	    	  filter = GetQueryFilter(MEDIA_TYPE_IMAGE,widgetId);
	      
	      if(Build.VERSION.SDK_INT >= 16)
	    	  projection = new String[]{MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.SIZE, MediaStore.MediaColumns.DATE_ADDED, MediaStore.Images.ImageColumns.ORIENTATION, MediaStore.Images.ImageColumns.WIDTH, MediaStore.Images.ImageColumns.HEIGHT};
	      else
	    	  projection = new String[]{MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.SIZE, MediaStore.MediaColumns.DATE_ADDED, MediaStore.Images.ImageColumns.ORIENTATION};
	      try{
	    	  Cursor cursimage = context.getContentResolver().query(StaticFunctions.GetUri(MEDIA_TYPE_IMAGE), projection, filter, null, order  + " DESC LIMIT " + (limit+4));
	    	  CursorToItems(cursimage, itemslist, MEDIA_TYPE_IMAGE);
	      }catch (Exception e){

	      }
      }	      
      if(videos && !si && !ownimage)
      {
    	  filter = GetQueryFilter(MEDIA_TYPE_VIDEO,widgetId);
    	  projection = new String[]{MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.SIZE, MediaStore.MediaColumns.DATE_ADDED};
    	  try{
	    	  Cursor cursvideo = context.getContentResolver().query(StaticFunctions.GetUri(MEDIA_TYPE_VIDEO), projection, filter, null, order  + " DESC LIMIT " + (limit+4));
	    	  CursorToItems(cursvideo, itemslist, MEDIA_TYPE_VIDEO);
    	  }catch (Exception e){
    	  }

      }

      //Sort datewise
      if (itemslist.size() > 1) {
    	  // Sorting newest first happens only when neither the random cycle nor click-change is
    	  // on, so random results keep their drawn order.
    	  if(randomcycle==0 && clickchange == false)
		  	  Collections.sort(itemslist, new Comparator<ImageInfo>(){
		  		public int compare(ImageInfo s1, ImageInfo s2) {
	  				return s1.date > s2.date ? -1 : (s1.date < s2.date ? 1 : 0);
		  		}});
      }
      
      // When this read is not just a checksum probe, clearing refresh and stamping refreshtime
      // restarts the cycle; the list is then saved either way.
      if(randomcycle>0 || refresh == true)
      {
    	  AddItemsToList(widgetId, itemslist);
    	  if(checkchecksum == false)
    	  {
    		  refreshtime=akttime;
    		  refresh=false;
    	  }
          SavePrefs(context);
      }
      return itemslist;
	}
	
	/**
	 * Filtering is on, and a 90 or 270 degree turn swaps the result's width and height.
	 */
	public static Bitmap RotateBitmap(Bitmap src, float angle) 
	{
		if(src == null)
			return null;
	    Matrix matrix = new Matrix();
	    matrix.postRotate(angle);
	    return Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);
	}

	/**
	 * Appends the id to the external images or videos content URI, so image 42 resolves under the
	 * images table. Any other type returns null.
	 */
	public static Uri GetMediaFileUri(int type, long id)
	{
		 Uri BASE_URI = null;
		 switch(type)
		 {
		 case MEDIA_TYPE_IMAGE: 
			 BASE_URI = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
			 break;
		 case MEDIA_TYPE_VIDEO: 
			 BASE_URI = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
			 break;
		 default:
			 return null;
		 }
		 return BASE_URI != null ? BASE_URI.buildUpon().appendPath(java.lang.Long.toString(id)).build() : null;
	}

	/**
	 * A given src, which is the cached super-image source, skips decoding. Large image targets
	 * decode the file itself in two passes, bounds first and then a sampled decode. Smaller
	 * targets and videos use system thumbnails. The source is then centre-cropped to w×h, or tile
	 * (k, j) is cut from it for a super image, then decorated and made transparent.
	 */
	@SuppressLint("NewApi")
	Bitmap getThumbnail(Context context, ImageInfo item, Bitmap src, boolean si, int w, int h, int ROWNUMOFTHUMBNAILS, int j, int k)
	{
		if(h==0 || w == 0 || item == null)
			return null;
		
		Bitmap thumbnail = null;
		
		
    	int w2bak=0,h2bak=0;

    	if(src==null)
    	{
	        BitmapFactory.Options bmOptions = new BitmapFactory.Options();
	        bmOptions.inSampleSize = 1;
	        bmOptions.inJustDecodeBounds = true;
			
			switch(item.type)
			{
	        case MEDIA_TYPE_IMAGE:
	    		InputStream is = null;
	    		// A single thumbnail, a super image, or a target over 380 pixels on either side
	    		// needs more detail than system thumbnails give.
	    		if(numofThumbnails == 1 || si || w > 380 || h > 380)
	    		{
	    			try {
	    				is = context.getContentResolver().openInputStream(GetMediaFileUri(item.type, item.id));
	    			} catch (FileNotFoundException e1) {
	    				e1.printStackTrace();
	    			}
	    			try{if(is!=null)
				        	BitmapFactory.decodeStream(is, null, bmOptions);
		    			else
		    				bmOptions.outWidth = 0;
	    		    }catch (Exception e){
	    		    	bmOptions.outWidth = 0;
	    		    }
	    			// The bounds pass consumed the stream, so it is closed and opened again below.
	    			try{if(is!=null) is.close();}catch (IOException e){}
	    			is = null;
		            if(bmOptions.outWidth>0 && bmOptions.outHeight>0 && h > 0){
		            
		            bmOptions.inJustDecodeBounds = false;
		            if(si){
		            	w2bak = w;
		            	h2bak = h;
		            	// For a super image the decode target is the whole grid, cell size times
		            	// columns and rows; the cell size is restored after decoding.
		            	w = w*ROWNUMOFTHUMBNAILS;
		            	h = h*numofrows;
		            }
		            // Integer division picks the sample factor: 3000 pixels of height with h 700
		            // gives 4. The decoder may round it down to a power of two.
		            if(bmOptions.outHeight/h > 1)
		            	bmOptions.inSampleSize = (int)Math.floor(bmOptions.outHeight/h);
		            else
		            	bmOptions.inSampleSize = 1;
		            if(is==null)
		            {
		            	try {
		            		is = context.getContentResolver().openInputStream(GetMediaFileUri(item.type, item.id));
		            	} catch (FileNotFoundException e1) {
		            		e1.printStackTrace();
		            	}
		            }
		            try{
			            if(is!=null)
			            	src = BitmapFactory.decodeStream(is, null, bmOptions);
			            else
			            	src = null;
			            if(item.orientation>0) //Rotate if needed
			            	src = RotateBitmap(src, (float)item.orientation);
		            }catch (Exception e){
		            	src = null;
		            }
		            try{if(is!=null) is.close();}catch (IOException e){}
		            if(si)
		            {
		            	w = w2bak;
		            	h = h2bak;
		            }
	    		}
    		}else{
    			// Before API 29 the legacy MediaStore thumbnail call is used, with the larger kind
    			// for super images; from API 29 loadThumbnail is asked for 512×384, or the cell
    			// size for a super image.
    			if(Build.VERSION.SDK_INT<29){
					try{
						src = MediaStore.Images.Thumbnails.getThumbnail(context.getContentResolver(), item.id, !si ? MediaStore.Images.Thumbnails.MINI_KIND : MediaStore.Images.Thumbnails.FULL_SCREEN_KIND, null);
					}catch(Exception e)
					{
						src = null;
					}
				}else{
					Size size;
					if(si)
						size = new Size(w,h);
					else
						size = new Size(512,384);
					try{
						src = context.getContentResolver().loadThumbnail(GetMediaFileUri(item.type, item.id), size, null);
					} catch (IOException e){
						src = null;
						e.printStackTrace();	
					}
				}
    		}
			break;

	        case MEDIA_TYPE_VIDEO:
				if(Build.VERSION.SDK_INT<29){
					try{
						src = ThumbnailUtils.createVideoThumbnail(item.path, MediaStore.Video.Thumbnails.MINI_KIND);
					}catch(Exception e)
					{
						src = null;
					}
				}else{
					Size size = new Size(512,384);
					try{
						src = context.getContentResolver().loadThumbnail(GetMediaFileUri(item.type, item.id), size, null);
					} catch (IOException e){
						src = null;
						e.printStackTrace();		
					}
				}
			    break;
			}
			// Cached so GetRemoteView can pass the same source for every later tile instead of
			// decoding again.
			if(si)
				sourcebak = src;
    	}

    	if(src!=null)
        	try{
	            if(si == false)
	            	thumbnail = ThumbnailUtils.extractThumbnail(src, w, h);
	            else
	                thumbnail = StaticFunctions.getPartOfThumbnail(src,(float)(k)/(float)(ROWNUMOFTHUMBNAILS),(float)j/numofrows, w, h, ROWNUMOFTHUMBNAILS, numofrows);
        	}catch(Exception e){
        	}

    	// White is passed as the mask color; item.date is already in milliseconds.
    	if(thumbnail!=null)
    		thumbnail = getRoundedBitmap(context, thumbnail, roundcorners, Color.rgb(255,255,255), item.type==MEDIA_TYPE_VIDEO, item.date, StaticFunctions.getFileName(item.path), true);
    
    	// Transparency is a percentage turned into alpha: 12 gives round(0.88*255) = 224.
    	if(transparency>0 && thumbnail != null)
    		thumbnail = StaticFunctions.makeTransparentBitmap(thumbnail, Math.round(((1.0f-((float)transparency/100.0f)) * 255.0f)));
		return thumbnail;
	}
	
	/**
	 * Reference size that text size and recalcSize scale against; the constructor replaces it with
	 * a dp-converted table value when given -1.
	 */
	int BIGTHUMBNAILSIZE = 256;
	/**
	 * Called once per widget redraw. One row uses R.layout.widget and several rows use
	 * R.layout.widgetrow, with each row a nested widget layout. After this, NUMOFTHUMBNAILS is the
	 * total cell count, while ROWNUMOFTHUMBNAILS and numofThumbnails stay per row. An empty result
	 * shows one placeholder whose click asks for a refresh.
	 */
	@SuppressLint("NewApi")
	public RemoteViews GetRemoteView (Context context, AppWidgetProviderInfo providerInfo, int NUMOFTHUMBNAILS, int appWidgetId)
	{
		  // Reset so a super-image source from an earlier call is never reused.
		  sourcebak=null;
		  // Set before ReadImages, whose limit multiplies this per-row count by numofrows.
		  numofThumbnails = NUMOFTHUMBNAILS;
	      int ROWNUMOFTHUMBNAILS = NUMOFTHUMBNAILS;
		  int res = R.layout.widget;
		  if(numofrows>1)
		  {
			  res = R.layout.widgetrow;
			  NUMOFTHUMBNAILS *= numofrows;
		  }
	      RemoteViews remoteviews = new RemoteViews(context.getPackageName(), res);
	      remoteviews.removeAllViews(R.id.mainlayout);
	      ArrayList<ImageInfo> itemslist = ReadImages(context,widgetId,false,false);
	      
	      long checksum = GetCheckSum(context,itemslist);

	      remoteviews.setImageViewResource(R.id.settings, disablesettings && fullversion ? R.drawable.invisiblesettings : R.drawable.settings);
	      
	      SetOnClickIntent(context,remoteviews, 0, R.id.settings, MEDIA_TYPE_SETTINGS, 0, checksum);
	      if(itemslist.size()>0){
	      
	       Bitmap thumbnail = null;
	       Bitmap src = null;
		   
		   int j = 0;
		   int k = 0;
		   int l = 0;
		   boolean si = superimage && numofrows>1;
		   
		    int count = itemslist.size();
		   	if(si)
		   		count = numofrows*ROWNUMOFTHUMBNAILS;
			// Fallback cell height in dp, doubled for a one-cell widget, used when the widget
			// options give no size.
			int height = 70;
		   	if(ROWNUMOFTHUMBNAILS==1 && numofrows==1)
		   			height*=2;
		   	int h = 0;
		   	int w = 0;
		    
		   	AppWidgetManager appwidgetmgr = AppWidgetManager.getInstance(context);
		    
		   	if(android.os.Build.VERSION.SDK_INT >= 16  && appwidgetmgr != null)
		    {
		   		Bundle options = appwidgetmgr.getAppWidgetOptions(appWidgetId);
		    	if(options != null)
		    	{
		    		int widgetwidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
		    		int widgetheight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT);

		    		// Portrait uses the minimum width and maximum height, landscape the maximum
		    		// width and minimum height.
		    		if(rotation == Configuration.ORIENTATION_LANDSCAPE)
		    		{
		    			widgetwidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH);
		    			widgetheight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);
		    		}
		    		
		    		// A minimum width of 250 dp with 4 columns leaves 62 dp per cell.
		    		if(NUMOFTHUMBNAILS != 1 || numofrows != 1)
		    			widgetwidth /= ROWNUMOFTHUMBNAILS;
		    		
		    		ImageInfo firstitem = itemslist.get(0);
		    		// A single-cell widget showing an image fills the whole widget height; other
		    		// cells take their height from the width divided by the screen ratio.
		    		if(NUMOFTHUMBNAILS == 1 && numofrows == 1 && android.os.Build.VERSION.SDK_INT >= 16 && firstitem != null && firstitem.type == MEDIA_TYPE_IMAGE)
		    		{
		    			h = Math.round(StaticFunctions.convertDpToPixel(context, widgetheight));
		    			w = StaticFunctions.convertDpToPixel(context, widgetwidth);
		    		}else{
		    			w = StaticFunctions.convertDpToPixel(context, widgetwidth);
		    			h = Math.round((float)w / StaticFunctions.getScreenRatio(context));
		    		}
		    	}
		    }
		    
		   	if(h==0 || w==0)
		   	{
		   		h = StaticFunctions.convertDpToPixel(context, height);
		   		w = Math.round((float)h*StaticFunctions.getScreenRatio(context));
		   	}
		    
		    int hbak = h;
		    int wbak = w;
		    RemoteViews onerow=null;
		   	int layout = R.layout.widgetitemwithaspect;

			if(NUMOFTHUMBNAILS == 1 && numofrows == 1)
				layout = R.layout.widgetitem;
			
			
		   	
		   RemoteViews oneimage;	   
	       for(int i = 0;i<count;i++)
	       {
	    	 // A new row starts on the first cell and whenever the previous row is full; j counts
	    	 // rows and k counts columns. The nested layout's settings icon is hidden so only the
	    	 // outer one shows.
	    	 if(numofrows > 1 && (k==ROWNUMOFTHUMBNAILS || i==0))
	    	 {
	    		onerow = new RemoteViews(context.getPackageName(), R.layout.widget);
	    		remoteviews.addView(R.id.mainlayout, onerow);
	    		k = 0;
	    		if(i!=0)
	    			j++;
	    		onerow.setImageViewResource(R.id.settings, R.drawable.invisiblesettings);
	    	 }
	       
	    	 oneimage = new RemoteViews(context.getPackageName(), layout);
	          
	          ImageInfo item;
	          // A super image fills every cell with the first item, each cell cutting its own tile
	          // at column k and row j.
	          if(si)
	        	  item = itemslist.get(0);
	          else
	        	  item = itemslist.get(i);

	          h = hbak;
	          w = wbak;
	          // The first call gets null here and decodes; later tiles reuse the cached source.
	          if(si)
	        	src = sourcebak;
	          thumbnail = getThumbnail(context, item, src, si, w, h, ROWNUMOFTHUMBNAILS, j, k);
	          
	          if(thumbnail!=null){
		          oneimage.setImageViewBitmap(R.id.image, thumbnail);
		          if(android.os.Build.VERSION.SDK_INT >= 16 && imagepadding>0)
		          {
		        	  // Half the padding goes on each side, and outer edges get none: with padding
		        	  // 4, inner edges get 2 pixels.
		        	  int left = imagepadding/2,top = imagepadding/2,right = imagepadding/2,bottom = imagepadding/2;
		        	  if(k==ROWNUMOFTHUMBNAILS-1)
		        		  right = 0;
		        	  // Marks the last row; with 3 per row and 6 cells, row 1 gives 3*2 = 6, so
		        	  // its bottom padding is 0.
		        	  if(ROWNUMOFTHUMBNAILS*(j+1)>=NUMOFTHUMBNAILS)
		        		  bottom=0;
		        	  if(k==0)
		        		  left=0;
		        	  if(j==0)
		        		  top=0;
		        	  oneimage.setViewPadding(R.id.image, left, top, right, bottom);
		          }
		          // Passes the column index k as buttonnum, so the first column never gets the buy
		          // action.
		          SetOnClickIntent(context,oneimage, item.id, R.id.image, item.type, k, checksum);
				  if(onerow!=null)
					  onerow.addView(R.id.mainlayout, oneimage);
				  else
					  remoteviews.addView(R.id.mainlayout, oneimage);
				  // k and l advance only when a thumbnail was built, so failed items leave no gap
				  // and a later item takes the cell.
				  k++;
				  l++;
	          }
	          // l counts placed cells; the loop stops once every cell is filled, even if more
	          // items remain.
	          if(l == NUMOFTHUMBNAILS)
	        	  break;
	       }
	       
	       //Fill the rest of the last row with transparent images
	       if(l != NUMOFTHUMBNAILS && k<ROWNUMOFTHUMBNAILS && onerow != null)
	       {
	    	   Bitmap bmp = StaticFunctions.getTransparentBitmap(w, h);
	    	   if(bmp!=null)
		       {
		    	   for(int i=0;i<ROWNUMOFTHUMBNAILS-k;i++)
			       {
			    	   oneimage = new RemoteViews(context.getPackageName(), layout);
			           oneimage.setImageViewBitmap(R.id.image, bmp);
			           onerow.addView(R.id.mainlayout, oneimage);
			       }
		       }
	       }
	       res = android.R.color.transparent;
	       // Background types 1 to 4 pick a drawable; any other value stays transparent.
	       switch(backgroundtype)
	       {
	       	case 1: res = R.drawable.smartselect_button_dark; break;
	       	case 2: res = R.drawable.smartselect_button_light; break;
	       	case 3: res = R.drawable.smartselect_button_dark2; break;
	       	case 4: res = R.drawable.smartselect_button_light2; break;
	       	default : break;
	       }
	       
    	   if(res != 0)
	    		remoteviews.setInt(R.id.mainbackground, "setBackgroundResource", res);

	      }else
	      {
	    	 // The placeholder's click sends MEDIA_TYPE_REFRESH with id 0.
	    	 RemoteViews emptyitem = new RemoteViews(context.getPackageName(), R.layout.emptywidgetitem);
	    	 SetOnClickIntent(context, emptyitem, 0, R.id.image, MEDIA_TYPE_REFRESH, 0, checksum);
		     remoteviews.addView(R.id.mainlayout, emptyitem);
	      }
	      
	      return remoteviews;
	}
}
