package com.lanvino.common.uiframework.branding;

import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.lanvino.common.uiframework.coloring.Coloring;

/**
 * Swaps a toolbar text to the contrast of the pressed background while it is touched, and back
 * to its foreground colour when released. The touch is not consumed.
 */
public class ColoringTouchListener implements View.OnTouchListener
{
	private final TextView	mView;
	private final int		mForegroundColor;
	private final int		mPressedColor;

	public ColoringTouchListener(TextView view, int foregroundColor, int backgroundColor)
	{
		mView = view;
		mForegroundColor = foregroundColor;
		mPressedColor = Coloring.get().getContrastColor(backgroundColor);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
		switch (event.getActionMasked())
		{
			case MotionEvent.ACTION_DOWN:
				mView.setTextColor(mPressedColor);
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				mView.setTextColor(mForegroundColor);
				break;
			default:
				break;
		}
		return false;
	}
}
