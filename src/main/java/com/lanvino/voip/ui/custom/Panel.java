package com.lanvino.voip.ui.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * A horizontal slider: a handle and a content area. Closed, only the handle shows at the panel's
 * edge; dragging the handle across pulls the content in, and letting go past half its width opens
 * the panel. A panel with left (start) gravity ({@link #LEFT}) has the content first and the handle
 * last and opens to the right; one with right (end) gravity ({@link #RIGHT}) has the handle first
 * and opens to the left. The offset told to the listener is the content's shift from its open
 * place: -width to 0 for a left panel, width to 0 for a right one.
 */
public class Panel extends LinearLayout {
	public static final int LEFT = 2;
	public static final int RIGHT = 3;

	/** Told how the user moves the panel. */
	public interface OnPanelListener {
		void onPanelClosed(Panel panel);

		void onPanelOpened(Panel panel);

		void onPanelFling(Panel panel, float velocity);

		void onPanelMoved(Panel panel, float offset, float handlePos);
	}

	/** px/s above which a release counts as a fling */
	private static final float FLING_VELOCITY = 1000f;

	private OnPanelListener mListener;
	private boolean mCanFling = true;
	private boolean mOpen;
	private float mOffset;
	private float mDownX;
	private float mDownOffset;
	private VelocityTracker mVelocityTracker;

	public Panel(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
	}

	public int getPosition() {
		int gravity = Gravity.getAbsoluteGravity(getGravity(), getLayoutDirection()) & Gravity.HORIZONTAL_GRAVITY_MASK;
		return gravity == Gravity.RIGHT ? RIGHT : LEFT;
	}

	private View getHandle() {
		return getChildAt(getPosition() == LEFT ? getChildCount() - 1 : 0);
	}

	private View getContent() {
		return getChildAt(getPosition() == LEFT ? 0 : getChildCount() - 1);
	}

	public int getContentWidth() {
		return getContent().getWidth();
	}

	private float closedOffset() {
		return getPosition() == LEFT ? -getContentWidth() : getContentWidth();
	}

	public void setOnPanelListener(OnPanelListener listener) {
		mListener = listener;
	}

	public void setCanFling(boolean canFling) {
		mCanFling = canFling;
	}

	public boolean isOpen() {
		return mOpen;
	}

	/** Opens or closes the panel; the listener hears of it when the state changes. */
	public void setOpen(boolean open, boolean animate) {
		float target = open ? 0 : closedOffset();
		if (animate) {
			getContent().animate().translationX(target);
			getHandle().animate().translationX(target);
			mOffset = target;
		} else {
			moveTo(target);
		}
		if (open != mOpen) {
			mOpen = open;
			if (mListener != null) {
				if (open) {
					mListener.onPanelOpened(this);
				} else {
					mListener.onPanelClosed(this);
				}
			}
		}
	}

	public void setContent(int drawableId) {
		getContent().setBackgroundResource(drawableId);
	}

	public void setHandle(int drawableId) {
		View handle = getHandle();
		if (handle instanceof ImageView) {
			((ImageView) handle).setImageResource(drawableId);
		} else {
			handle.setBackgroundResource(drawableId);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		if (!mOpen) {
			moveTo(closedOffset());
		}
	}

	private void moveTo(float offset) {
		mOffset = offset;
		getContent().setTranslationX(offset);
		View handle = getHandle();
		handle.setTranslationX(offset);
		if (mListener != null) {
			mListener.onPanelMoved(this, offset, handle.getX());
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		View handle = getHandle();
		return ev.getActionMasked() == MotionEvent.ACTION_DOWN && ev.getX() >= handle.getX()
				&& ev.getX() <= handle.getX() + handle.getWidth();
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mVelocityTracker == null) {
			mVelocityTracker = VelocityTracker.obtain();
		}
		mVelocityTracker.addMovement(ev);
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				mDownX = ev.getRawX();
				mDownOffset = mOffset;
				return true;
			case MotionEvent.ACTION_MOVE: {
				float closed = closedOffset();
				float offset = mDownOffset + ev.getRawX() - mDownX;
				moveTo(Math.max(Math.min(offset, Math.max(0, closed)), Math.min(0, closed)));
				return true;
			}
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL: {
				mVelocityTracker.computeCurrentVelocity(1000);
				float velocity = mVelocityTracker.getXVelocity();
				mVelocityTracker.recycle();
				mVelocityTracker = null;
				boolean towardsOpen = getPosition() == LEFT ? velocity > 0 : velocity < 0;
				if (mCanFling && Math.abs(velocity) > FLING_VELOCITY) {
					if (mListener != null) {
						mListener.onPanelFling(this, velocity);
					}
					setOpen(towardsOpen, true);
				} else {
					setOpen(Math.abs(mOffset) < getContentWidth() / 2f, true);
				}
				return true;
			}
			default:
				return super.onTouchEvent(ev);
		}
	}
}
