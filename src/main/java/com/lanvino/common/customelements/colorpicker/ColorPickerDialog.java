/*
 * Builds its layout in code: a preview strip, then three 0 to 255 seek bars for red, green and
 * blue seeded from the colour's value, then an OK button. Each bar movement repaints the preview;
 * OK writes the mix into the BriaColor, sets the chosen flag and dismisses, so a caller checks
 * isColorChosen once the dialog closes.
 */
package com.lanvino.common.customelements.colorpicker;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.util.LocalString;
import com.google.android.gms.R;

/**
 * Lets the user mix a new value for a {@link BriaColor} from its red, green and blue parts. OK
 * writes the value into the colour and closes; cancelling leaves the colour as it was.
 */
public class ColorPickerDialog extends Dialog implements SeekBar.OnSeekBarChangeListener, View.OnClickListener {

	private final BriaColor mColor;
	private final SeekBar[] mChannels = new SeekBar[3];
	private final View mPreview;
	private final Button mOk;
	/**
	 * Stays false when the dialog closes any other way, such as back or touching outside.
	 */
	private boolean mColorChosen;

	public ColorPickerDialog(Context context, ISettingsCtrlActions settings, BriaColor color) {
		super(context);
		mColor = color;
		setTitle(color.getName());

		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		int padding = context.getResources().getDimensionPixelSize(com.solmetro.gd.R.dimen.spacing_normal);
		layout.setPadding(padding, padding, padding, padding);

		mPreview = new View(context);
		// The preview is four spacing units tall and as wide as the layout.
		layout.addView(mPreview, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 4 * padding));
		int value = color.getValue();
		int[] parts = { Color.red(value), Color.green(value), Color.blue(value) };
		for (int i = 0; i < mChannels.length; i++) {
			mChannels[i] = new SeekBar(context);
			// A maximum of 255 makes each bar's progress equal to the channel byte.
			mChannels[i].setMax(255);
			mChannels[i].setProgress(parts[i]);
			mChannels[i].setOnSeekBarChangeListener(this);
			layout.addView(mChannels[i]);
		}
		mOk = new Button(context);
		mOk.setText(LocalString.getStr(R.string.tOk));
		mOk.setOnClickListener(this);
		layout.addView(mOk);
		setContentView(layout);
		updatePreview();
	}

	private int getMixedColor() {
		// The colour's own alpha is kept and only red, green and blue change: 0x80FF0000 with
		// green moved to 255 gives 0x80FFFF00.
		return Color.argb(Color.alpha(mColor.getValue()), mChannels[0].getProgress(), mChannels[1].getProgress(),
				mChannels[2].getProgress());
	}

	private void updatePreview() {
		// Forced opaque so the preview shows the hue whatever the alpha, as getFullAlphaValue
		// does.
		mPreview.setBackgroundColor(getMixedColor() | 0xFF000000);
	}

	/** true once OK was pressed */
	public boolean isColorChosen() {
		return mColorChosen;
	}

	/** the edited colour */
	public BriaColor getColor() {
		return mColor;
	}

	@Override
	public void onClick(View v) {
		// OK is the only view with this listener, so every click here means OK.
		mColor.setValue(getMixedColor());
		mColorChosen = true;
		dismiss();
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Repaints for every change, whether from the user or not.
		updatePreview();
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}
}
