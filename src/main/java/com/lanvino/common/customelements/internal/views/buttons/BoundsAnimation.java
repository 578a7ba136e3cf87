/*
 * Changes a view's layout width and height on each animation frame, moving from one size to
 * another.
 */
package com.lanvino.common.customelements.internal.views.buttons;

import android.animation.ValueAnimator;
import android.graphics.Point;
import android.view.View;
import android.view.ViewGroup;

/**
 * Animates the size of a view from one width and height to another.
 */
public class BoundsAnimation implements ValueAnimator.AnimatorUpdateListener {
	private final View mView;
	private final Point mFrom;
	private final Point mTo;
	private final ValueAnimator mAnimator;

	public BoundsAnimation(View view, Point from, Point to, int durationMs) {
		mView = view;
		mFrom = from;
		mTo = to;
		// Drives a fraction from 0 to 1; onAnimationUpdate turns it into a size.
		mAnimator = ValueAnimator.ofFloat(0f, 1f);
		mAnimator.setDuration(durationMs);
		mAnimator.addUpdateListener(this);
	}

	public void start() {
		mAnimator.start();
	}

	/** Stops where the view is now. */
	public void stop() {
		mAnimator.cancel();
	}

	@Override
	public void onAnimationUpdate(ValueAnimator animation) {
		float f = (Float) animation.getAnimatedValue();
		ViewGroup.LayoutParams lp = mView.getLayoutParams();
		// Linear blend: from (100,40) to (200,80) at fraction 0.5 gives 150 by 60.
		lp.width = Math.round(mFrom.x + (mTo.x - mFrom.x) * f);
		lp.height = Math.round(mFrom.y + (mTo.y - mFrom.y) * f);
		// Setting the params again each frame triggers a new layout pass.
		mView.setLayoutParams(lp);
	}
}
