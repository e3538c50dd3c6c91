/*
 * Launcher screen that lists placed widgets and offers buttons to pin new ones. onCreate sets the
 * theme, may request runtime permissions, wires the fixed buttons and shows the app version.
 * onResume rebuilds two button areas each time: pin buttons for providers marked pinnable, and one
 * button per placed widget whose preferences carry OWN. The arrays widgetProviders, widgetSizes,
 * widgetPinnable, widgetLabels and widgetNameResIds are read in parallel by provider position.
 * Button ids and tags tell the shared click listener which provider or widget was clicked.
 */
package com.meltara.gallerywidget;

import app.widget.ButtonClickListener;
import app.widget.WidgetImageManager;
import app.widget.WidgetPermissions;
import app.widget.WidgetUtil;

import android.Manifest;
import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class MainActivity extends Activity
{
	public MainActivity instance;
	/**
	 * When set, the next onResume recreates the activity instead of rebuilding its buttons, and
	 * the flag is then cleared.
	 */
	public boolean recreatePending;

	/**
	 * The six-entry arrays below follow this provider order, so adding a provider means extending
	 * each of them at the same position.
	 */
	public static final Class[] widgetProviders =
	{
		WidgetProvider1x1.class,
		WidgetProvider3x1.class,
		WidgetProvider4x1.class,
		WidgetProvider5x1.class,
		WidgetProvider6x1.class,
		GridViewWidgetProvider.class,
	};
	/**
	 * The last entry, 7, is the class number the grid provider passes to WidgetImageManager.
	 */
	public static final int[] widgetSizes = {1, 3, 4, 5, 6, 7};
	public static final boolean[] widgetPinnable = {true, false, false, false, false, true};
	public View rootLayout;
  /**
   * The grid widget's label is empty, so its buttons show only the widget name, without a " - "
   * prefix.
   */
  public final String[] widgetLabels =
  {
    "1x1",
    "3x1",
    "4x1",
    "5x1",
    "6x1",
    "",
  };
  public final int[] widgetNameResIds =
  {
    R.string.widgetname1x1,
    R.string.widgetname3x1,
    R.string.widgetname4x1,
    R.string.widgetname5x1,
    R.string.widgetname6x1,
    R.string.adaptivesize,
  };
	public final int[] buttonIds =
	{
    R.id.buyfull,
    R.id.understand,
    R.id.appsettings,
	};
	public final ButtonClickListener buttonClickListener = new ButtonClickListener(this, 1);
	public AppWidgetManager appWidgetManager;

	@Override
	public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
	}

	@Override
	public final void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Returning from request code 1 closes this screen, whatever the result code.
		if (requestCode == 1)
			finish();
	}

  @Override
  public final void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
		instance = this;
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setTheme(WidgetUtil.isDarkMode(this) ? R.style.MyThemeDark : R.style.MyThemeLight);
		new WidgetImageManager(this, 0, 0, -1);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			String[] permissions = Preferences.runtimePermissions;
			// The loop checks the first three entries of runtimePermissions. The first missing one
			// not excluded for this SDK triggers a single request for the whole array.
			// ANSWER_PHONE_CALLS counts only from Android O on.
			for (int i = 0; i < 3; ++i)
				if (!WidgetUtil.isExcludedBySdk(Preferences.permissionSdkNames, Preferences.permissionSdkLevels, permissions[i]) &&
						checkSelfPermission(permissions[i]) != PackageManager.PERMISSION_GRANTED)
				{
					if (!permissions[i].equals(Manifest.permission.ANSWER_PHONE_CALLS) || Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
					{
						WidgetPermissions.requestPermissions(this, Preferences.runtimePermissions);
						break;
					}
				}
		}

		setContentView(R.layout.activity_main);
    rootLayout = findViewById(R.id.mainlayout);
    WidgetUtil.setClickListeners(rootLayout, buttonIds, buttonClickListener);
		String versionName = "";
		try
		{
			// If the lookup throws, versionName stays "" and the version view is hidden below.
			versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		}
		catch (Exception ex) {}
    if (rootLayout != null)
    {
  		TextView textView = rootLayout.findViewById(R.id.version);
  		if (textView != null)
  		{
  			if (versionName == null || versionName.length() == 0)
  				textView.setVisibility(View.GONE);
  			else
  				textView.setText(versionName);
    	}
    }

		if (WidgetImageManager.unlocked)
		{
    	findViewById(R.id.full).setVisibility(View.GONE);
    	findViewById(R.id.buyfull).setVisibility(View.GONE);
		}
  }

  @Override
  public final void onResume()
  {
    super.onResume();
    // recreate rebuilds the activity, which runs onResume again with the flag already false, so
    // this branch runs once.
    if (recreatePending)
    {
    	recreate();
  		recreatePending = false;
    	return;
    }
		WidgetUtil.setViewVisibility(rootLayout, R.id.fullversiontext, WidgetImageManager.unlocked ? View.VISIBLE : View.GONE);
		appWidgetManager = (AppWidgetManager)getSystemService(APPWIDGET_SERVICE);
		if (appWidgetManager == null)
		  return;
    final LinearLayout buttonsArea = findViewById(R.id.buttonsarea);
    if (buttonsArea == null)
      return;

  	buttonsArea.removeAllViews();
		final LinearLayout pinButtonsArea = findViewById(R.id.addwidgetsarea);

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && pinButtonsArea != null)
    {
    	// Pin buttons are built only on Android O and later, and only when the launcher supports
    	// pinning.
    	if (WidgetPermissions.getAppWidgetManager(this).isRequestPinAppWidgetSupported())
    	{
    		pinButtonsArea.removeAllViews();
		  	for (int index = 0; index < widgetProviders.length; ++index)
		    {
		  		if (!widgetPinnable[index])
		  			continue;
		    	Button button = new Button(this);
		    	// Pin button ids are the provider index plus 2000.
		    	button.setId(index + 2000);
		      int btnTextId = widgetNameResIds[index];
		  		String btnText = getResources().getString(btnTextId);
		      button.setText(btnText);
		      button.setGravity(Gravity.CENTER);
		      button.setAllCaps(false);
		      button.setEllipsize(TextUtils.TruncateAt.END);
		      button.setOnClickListener(buttonClickListener);
		      pinButtonsArea.addView(button);
		    }
		  	WidgetUtil.setViewVisibility(pinButtonsArea, -1, View.VISIBLE);
		  	WidgetUtil.setViewVisibility(findViewById(R.id.addwidgetstextarea), -1, View.VISIBLE);
    	}
    }

    int widgetIds[];
    ComponentName cname;
		if (appWidgetManager != null) 
		{
	  	// Each pass handles one provider; labelIndex advances in step with index.
	  	for (int index = 0, labelIndex = 0, widgetCount = widgetProviders.length; index < widgetCount; ++index)
	    {
	  		cname = new ComponentName(getApplication(), widgetProviders[index]);
	      widgetIds = appWidgetManager.getAppWidgetIds(cname);
	      String btnText = widgetLabels[labelIndex];
	      // labelIndex advances with index, so the tag holds the provider index.
	      Integer tag = labelIndex;
	      if (widgetIds != null && widgetIds.length != 0)
	      {
		  		for (int widgetId : widgetIds)
		  		{
						SharedPreferences widgetSettings = getSharedPreferences("WIDGETPREFS-" + widgetId, MODE_PRIVATE);
		    	  // Only widgets whose preferences have OWN set get a button; other placed widgets
		    	  // are skipped.
		    	  if (widgetSettings != null && widgetSettings.getBoolean("OWN", false))
		    	  {
		      		int size = widgetSettings.getInt("numofrows", 1);
		      		String widgetName = widgetSettings.getString("widgetname", null);

		      		if (widgetName == null)
		      		{
	      				// Without a stored name, the prefsrows format is filled with numofrows
	      				// (default 1); the grid widget at index 5 shows "-" instead. For a 3x1
	      				// widget with two rows and no name, the button text is "3x1 - " followed
	      				// by the formatted rows text.
	      				widgetName = String.format(instance.getResources().getString(R.string.prefsrows), Long.toString(size));
	      				if (labelIndex == 5)
	      					widgetName = "-";
		      		}
		      		String buttonText = btnText + (btnText.length() == 0 ? "" : " - ") + widgetName;
		    	    Button button = new Button(this);
		    	    // Widget buttons carry widgetId + 1000 as id and the provider index as tag,
		    	    // which the shared click listener receives.
		    	    button.setId(widgetId + 1000);
		        	button.setText(buttonText);
		        	button.setGravity(Gravity.CENTER);
		        	button.setAllCaps(false);
		        	button.setEllipsize(TextUtils.TruncateAt.END);
		        	button.setOnClickListener(buttonClickListener);
		        	button.setTag(tag);
		          buttonsArea.addView(button);
		    	  }
		  		}
	      }
	  		++labelIndex;
	    }
		}
  	WidgetUtil.setViewVisibility(buttonsArea, -1, View.VISIBLE);
  	WidgetUtil.setViewVisibility(findViewById(R.id.settings), -1, View.VISIBLE);
  }

  @Override
  public final void onDestroy()
  {
    // Closing this screen asks every widget to update, so changes made from here take effect.
    WidgetUtil.updateAllWidgets(instance);
    super.onDestroy();
  }
}
