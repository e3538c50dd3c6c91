/*
 * Shows a title-less activity whose only content is a system alert dialog. The dialog's message is
 * the string resource id passed in the TEXT extra, and the cancel and OK listeners both receive
 * this activity.
 */
package com.meltara.gallerywidget;

import app.widget.CancelClickListener;
import app.widget.OkClickListener;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

public class AlertDialog extends Activity
{
	public AlertDialog activity;

  @Override
  public final void onCreate(Bundle savedInstanceState)
  {
    // activity is assigned before the builder runs, so both listeners below are built with this
    // instance.
    activity = this;
    super.onCreate(savedInstanceState);
		Intent intent = getIntent();

    requestWindowFeature(Window.FEATURE_NO_TITLE);

    android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
  	int resourceId = intent.getIntExtra("TEXT", -1);
    builder.setMessage(resourceId)
    .setTitle(R.string.app_name)
    .setIcon(R.drawable.ic_launcher)
    .setOnCancelListener(new CancelClickListener(activity))
    .setCancelable(true)
    .setPositiveButton(android.R.string.ok, new OkClickListener(activity));

  	builder.show().show();
  }
}
