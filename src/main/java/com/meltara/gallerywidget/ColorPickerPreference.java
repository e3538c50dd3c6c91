/*
 * Keeps an ARGB colour as a persisted int and mirrors it in color. The dialog edits a working
 * copy: swatches replace only its RGB and keep the alpha. On OK the SeekBar's alpha is combined
 * with that RGB and saved only if the change listener accepts it. Cancel drops the copy, and the
 * widget frame shows the persisted colour as a square.
 */
package com.meltara.gallerywidget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;

/**
 * An ARGB int colour chosen in its own dialog: a row of swatches for the colour, a SeekBar for
 * its alpha. The colour is shown in the preference's widget frame.
 */
@SuppressWarnings("deprecation")
public class ColorPickerPreference extends Preference {
	/**
	 * Ten swatches, shown left to right in this order, each taking an equal share of the row.
	 */
	public static final int[] swatchColors = {Color.BLACK, Color.DKGRAY, Color.GRAY, Color.WHITE,
			Color.RED, Color.YELLOW, Color.GREEN, Color.CYAN, Color.BLUE, Color.MAGENTA};
	public int color;

	public ColorPickerPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		// The XML default is a colour string such as "#80FF0000"; a malformed one makes parseColor
		// throw IllegalArgumentException.
		return Color.parseColor(a.getString(index));
	}

	@Override
	protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
		if (restoreValue) {
			// Falls back to the current field, which is 0 unless already set, when nothing is
			// persisted.
			color = getPersistedInt(color);
		} else {
			color = (Integer) defaultValue;
			persistInt(color);
		}
	}

	@Override
	protected void onBindView(View view) {
		super.onBindView(view);
		ViewGroup frame = view.findViewById(android.R.id.widget_frame);
		if (frame != null) {
			frame.removeAllViews();
			View sample = new View(getContext());
			sample.setBackgroundColor(getPersistedInt(color));
			// A 48 by 48 pixel square; layout params are in pixels, not dp.
			frame.addView(sample, new ViewGroup.LayoutParams(48, 48));
			frame.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onClick() {
		// A one-element array so the anonymous listeners can change the working colour.
		final int[] chosen = {getPersistedInt(color)};
		final LinearLayout layout = new LinearLayout(getContext());
		layout.setOrientation(LinearLayout.VERTICAL);
		LinearLayout swatches = new LinearLayout(getContext());
		for (final int swatchColor : swatchColors) {
			View swatch = new View(getContext());
			swatch.setBackgroundColor(swatchColor);
			swatch.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Example: working 0x80000000, tapping red 0xFFFF0000 gives 0x80FF0000,
					// keeping the alpha.
					chosen[0] = (chosen[0] & 0xff000000) | (swatchColor & 0x00ffffff);
				}
			});
			// Zero width with weight 1 splits the row evenly; the height is 96 pixels.
			swatches.addView(swatch, new LinearLayout.LayoutParams(0, 96, 1));
		}
		layout.addView(swatches);
		final SeekBar alphaBar = new SeekBar(getContext());
		alphaBar.setMax(255);
		// The bar starts at the current alpha, 0 to 255, matching its maximum.
		alphaBar.setProgress(Color.alpha(chosen[0]));
		layout.addView(alphaBar);
		new AlertDialog.Builder(getContext())
			.setTitle(getTitle())
			.setView(layout)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Example: progress 255 with working 0x80FF0000 gives 0xFFFF0000; the bar's
					// alpha always overrides the working one.
					int newColor = (alphaBar.getProgress() << 24) | (chosen[0] & 0x00ffffff);
					if (callChangeListener(newColor)) {
						color = newColor;
						persistInt(color);
						// Makes the preference rebind, so the frame's square shows the new colour.
						notifyChanged();
					}
				}
			})
			.setNegativeButton(android.R.string.cancel, null)
			.show();
	}
}
