package com.lanvino.common.controller.settings;

/**
 * Told when the data shown by a list has changed.
 */
public interface OnListDataChangedListener
{
	void onListDataChanged();
}
