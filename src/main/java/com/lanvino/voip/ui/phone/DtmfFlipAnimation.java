package com.lanvino.voip.ui.phone;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Turns the view it runs on (the panel wrapper) about its vertical axis, swapping the call control
 * panel for the DTMF keypad panel half way; reversed, it swaps them back.
 */
public class DtmfFlipAnimation extends Animation
{
	private static final long DURATION = 500;

	private final View mFromView;
	private final View mToView;
	private final Camera mCamera = new Camera();
	private float mCenterX;
	private float mCenterY;
	private boolean mForward = true;
	private boolean mSwapped;

	public DtmfFlipAnimation(View fromView, View toView)
	{
		mFromView = fromView;
		mToView = toView;
		setDuration(DURATION);
		setFillAfter(false);
		setInterpolator(new AccelerateDecelerateInterpolator());
	}

	/**
	 * Flips back: the keypad goes and the call control panel returns.
	 */
	public void reverse()
	{
		mForward = false;
	}

	@Override
	public void initialize(int width, int height, int parentWidth, int parentHeight)
	{
		super.initialize(width, height, parentWidth, parentHeight);
		mCenterX = width / 2f;
		mCenterY = height / 2f;
		mSwapped = false;
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t)
	{
		float degrees = 180f * interpolatedTime;
		if (interpolatedTime >= 0.5f)
		{
			degrees -= 180f;
			if (!mSwapped)
			{
				mSwapped = true;
				mFromView.setVisibility(mForward ? View.GONE : View.VISIBLE);
				mToView.setVisibility(mForward ? View.VISIBLE : View.GONE);
			}
		}
		if (!mForward)
			degrees = -degrees;

		Matrix matrix = t.getMatrix();
		mCamera.save();
		mCamera.rotateY(degrees);
		mCamera.getMatrix(matrix);
		mCamera.restore();
		matrix.preTranslate(-mCenterX, -mCenterY);
		matrix.postTranslate(mCenterX, mCenterY);
	}
}
