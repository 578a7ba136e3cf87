/*
 * Base for screens in the comm-log tab: a first Back press, not an auto-repeat, asks the tab to
 * return to its previous screen; other keys go unconsumed.
 */
package com.lanvino.voip.ui;

import android.view.KeyEvent;

import com.lanvino.common.ui.ScreenBase;

abstract class LogScreen extends ScreenBase
{
	CommLogTab mLogTab;
	
	public LogScreen(CommLogTab tabBaseUI)
	{
		super(tabBaseUI);
		mLogTab = tabBaseUI;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_BACK  &&  event.getRepeatCount() == 0)
		{
			return mLogTab.backToPreviousScreen();
		}
		return false;
	}
}
