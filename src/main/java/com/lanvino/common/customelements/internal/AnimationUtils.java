package com.lanvino.common.customelements.internal;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.TimeInterpolator;
import android.annotation.SuppressLint;
import android.graphics.Point;
import android.os.Bundle;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewPropertyAnimator;

import java.util.ArrayList;
import java.util.List;

/**
 * View animations of the app's screens: sliding bars up and down and revealing the search field.
 * Running animations are tracked so {@link #clear()} can stop them when a screen goes away.
 */
public final class AnimationUtils {
	/** Bundle flag for {@link #animateViewUp(View, int, Bundle)}: hide the view once it is up. */
	public static final String FLAG_MAKE_INVISIBLE_AFTER_ANIMATION = "FLAG_MAKE_INVISIBLE_AFTER_ANIMATION";
	private static final long DURATION = 300;
	private static final List<Animator> sRunning = new ArrayList<Animator>();
	private static final List<View> sMoving = new ArrayList<View>();

	private AnimationUtils() {
	}

	/** Stops every animation still running. */
	public static void clear() {
		for (Animator animator : new ArrayList<Animator>(sRunning)) {
			animator.cancel();
		}
		for (View view : new ArrayList<View>(sMoving)) {
			view.animate().cancel();
		}
		sRunning.clear();
		sMoving.clear();
	}

	/** Shows the view and slides it down from fromY to its place. */
	public static void animateViewDown(View view, int fromY) {
		view.setVisibility(View.VISIBLE);
		view.setTranslationY(fromY);
		slide(view, 0, null, null, false);
	}

	public static void animateViewUp(View view, int toY) {
		animateViewUp(view, toY, null);
	}

	/** Slides the view up by toY (negative); see {@link #FLAG_MAKE_INVISIBLE_AFTER_ANIMATION}. */
	public static void animateViewUp(View view, int toY, Bundle parameters) {
		boolean hide = parameters != null && parameters.getBoolean(FLAG_MAKE_INVISIBLE_AFTER_ANIMATION, false);
		slide(view, toY, null, null, hide);
	}

	/** Slides the view up out of sight and hides it. */
	public static void hideSlideUp(View view, Animator.AnimatorListener listener, TimeInterpolator interpolator) {
		hideSlideUp(view, listener, interpolator, -view.getHeight(), true);
	}

	/** Slides the view up to toY, then hides it when hide is set. */
	public static void hideSlideUp(View view, Animator.AnimatorListener listener, TimeInterpolator interpolator, int toY, boolean hide) {
		slide(view, toY, listener, interpolator, hide);
	}

	/** Shows the view and slides it down to its place. */
	public static void showSlideDown(View view, Animator.AnimatorListener listener, TimeInterpolator interpolator) {
		showSlideDown(view, listener, interpolator, 0);
	}

	public static void showSlideDown(View view, Animator.AnimatorListener listener, TimeInterpolator interpolator, int toY) {
		view.setVisibility(View.VISIBLE);
		slide(view, toY, listener, interpolator, false);
	}

	private static void slide(final View view, int toY, final Animator.AnimatorListener listener, TimeInterpolator interpolator,
			final boolean hide) {
		ViewPropertyAnimator animator = view.animate().translationY(toY).setDuration(DURATION);
		if (interpolator != null) {
			animator.setInterpolator(interpolator);
		}
		sMoving.add(view);
		animator.setListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationStart(Animator animation) {
				if (listener != null) {
					listener.onAnimationStart(animation);
				}
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				sMoving.remove(view);
				view.animate().setListener(null);
				if (hide) {
					view.setVisibility(View.INVISIBLE);
				}
				if (listener != null) {
					listener.onAnimationEnd(animation);
				}
			}
		});
		animator.start();
	}

	/** Shows the view in a circle growing from the point (in the view's coordinates). */
	@SuppressLint("NewApi")
	public static void revealShowView(View view, Point from) {
		view.setVisibility(View.VISIBLE);
		track(ViewAnimationUtils.createCircularReveal(view, from.x, from.y, 0, radius(view, from)), view, false);
	}

	/** Hides the view in a circle shrinking to the point. */
	@SuppressLint("NewApi")
	public static void revealHideView(View view, Point to) {
		track(ViewAnimationUtils.createCircularReveal(view, to.x, to.y, radius(view, to), 0), view, true);
	}

	private static float radius(View view, Point center) {
		int dx = Math.max(center.x, view.getWidth() - center.x);
		int dy = Math.max(center.y, view.getHeight() - center.y);
		return (float) Math.hypot(dx, dy);
	}

	private static void track(final Animator animator, final View view, final boolean hide) {
		sRunning.add(animator);
		animator.setDuration(DURATION);
		animator.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				sRunning.remove(animator);
				if (hide) {
					view.setVisibility(View.INVISIBLE);
				}
			}
		});
		animator.start();
	}
}
