package com.lanvino.common.customelements.internal.views;

/**
 * Follows the finger on an {@link ObservableListView}.
 */
public interface ScrollCallback {
	void onFingerDown();

	void onFingerUp();

	void onCancel();

	/** @param delta pixels the finger moved up since the last move (negative: down) */
	void onScrollChanged(int delta);
}
