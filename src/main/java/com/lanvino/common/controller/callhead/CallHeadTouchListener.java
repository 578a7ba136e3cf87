/*
 * Moves the call head's window by changing x and y of the shared LayoutParams and calling
 * updateViewLayout. Each gesture starts at ACTION_DOWN, which records where both window and finger
 * were.
 */
package com.lanvino.common.controller.callhead;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;

/**
 * Drags a call head over the screen; a touch that does not move further than the touch slop is a
 * click.
 */
class CallHeadTouchListener implements View.OnTouchListener {
	private final WindowManager mWindowManager;
	private final WindowManager.LayoutParams mParams;
	private int mStartX;
	private int mStartY;
	private float mTouchX;
	private float mTouchY;
	private boolean mMoved;

	CallHeadTouchListener(WindowManager windowManager, WindowManager.LayoutParams params) {
		mWindowManager = windowManager;
		mParams = params;
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mStartX = mParams.x;
			mStartY = mParams.y;
			mTouchX = event.getRawX();
			mTouchY = event.getRawY();
			mMoved = false;
			return true;
		case MotionEvent.ACTION_MOVE:
			// Raw screen coordinates are used because the view moves under the finger. Offsets
			// count from the down point: with a slop of 8, a 5 px move leaves the head in place, a
			// later 12 px move puts it at start + 12, and after that it follows every move.
			int dx = (int) (event.getRawX() - mTouchX);
			int dy = (int) (event.getRawY() - mTouchY);
			int slop = ViewConfiguration.get(view.getContext()).getScaledTouchSlop();
			if (mMoved || Math.abs(dx) > slop || Math.abs(dy) > slop) {
				mMoved = true;
				mParams.x = mStartX + dx;
				mParams.y = mStartY + dy;
				mWindowManager.updateViewLayout(view, mParams);
			}
			return true;
		case MotionEvent.ACTION_UP:
			if (!mMoved)
				view.performClick();
			return true;
		default:
			return false;
		}
	}
}
