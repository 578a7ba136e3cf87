package com.lanvino.voip.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.ImageButton;

/**
 * An image button with a checked state (e.g. mute, speaker, hold); its drawable can use
 * android:state_checked.
 */
public class ToggleImageButton extends ImageButton implements Checkable
{
	private static final int[] CHECKED_STATE_SET = { android.R.attr.state_checked };

	private boolean mChecked;

	public ToggleImageButton(Context context)
	{
		super(context);
	}

	public ToggleImageButton(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public ToggleImageButton(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	public boolean isChecked()
	{
		return mChecked;
	}

	public void setChecked(boolean checked)
	{
		if (mChecked != checked) {
			mChecked = checked;
			refreshDrawableState();
		}
	}

	public void toggle()
	{
		setChecked(!mChecked);
	}

	@Override
	public int[] onCreateDrawableState(int extraSpace)
	{
		int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
		if (mChecked) {
			// The checked state goes into the first free slot of the state set.
			for (int i = 0; i < drawableState.length; i++) {
				if (drawableState[i] == 0) {
					drawableState[i] = CHECKED_STATE_SET[0];
					break;
				}
			}
		}
		return drawableState;
	}
}
