package com.lanvino.common.customelements.internal.views.indexer;

import com.lanvino.common.uiframework.helpers.BiMap;

/**
 * Told when an {@link IndexLettersView} has indexed its list.
 */
public interface SectioningFinishedListener {
	/** @param lettersPositionMap each index letter with the position of its first item */
	void onSectionsReady(BiMap<Character, Integer> lettersPositionMap);
}
