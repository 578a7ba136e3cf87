package com.lanvino.common.customelements.internal.views.indexer;

/**
 * Follows a finger dragged along an {@link IndexLettersView}.
 */
public interface DragListener {
	/** @param fraction finger position from the top (0) to the bottom (1) of the view */
	void onFingerDrag(float fraction);
}
