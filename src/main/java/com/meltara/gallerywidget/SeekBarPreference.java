/*
 * Holds an int chosen on a SeekBar shown as the whole dialog. The constructor reads the range from
 * the XML attributes, and each time the dialog opens the bar starts at the persisted value. The
 * value is saved only on a positive close, and only if the change listener accepts it.
 */
package com.meltara.gallerywidget;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;

/**
 * An int setting chosen on a SeekBar in a dialog, between android:min and android:max of its XML.
 */
@SuppressWarnings("deprecation")
public class SeekBarPreference extends DialogPreference {
	public static final String androidNamespace = "http://schemas.android.com/apk/res/android";
	public int minValue, maxValue, value;
	public SeekBar seekBar;

	public SeekBarPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Reads the attributes in the android namespace as literal ints, defaulting to 0 and 100.
		minValue = attrs.getAttributeIntValue(androidNamespace, "min", 0);
		maxValue = attrs.getAttributeIntValue(androidNamespace, "max", 100);
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		return a.getInt(index, 0);
	}

	@Override
	protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
		if (restoreValue) {
			value = getPersistedInt(value);
		} else {
			value = (Integer) defaultValue;
			persistInt(value);
		}
	}

	@Override
	protected View onCreateDialogView() {
		seekBar = new SeekBar(getContext());
		// SeekBar.setMin exists only from API level 26.
		seekBar.setMin(minValue);
		seekBar.setMax(maxValue);
		seekBar.setProgress(getPersistedInt(value));
		return seekBar;
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		// The listener sees the same progress that is then stored.
		if (positiveResult && callChangeListener(seekBar.getProgress())) {
			value = seekBar.getProgress();
			persistInt(value);
		}
	}
}
