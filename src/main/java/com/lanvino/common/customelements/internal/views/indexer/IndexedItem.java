package com.lanvino.common.customelements.internal.views.indexer;

/**
 * An item of a list indexed by an {@link IndexLettersView}.
 */
public interface IndexedItem {
	/** the index letter the item goes under */
	Character getIndexLetter();
}
