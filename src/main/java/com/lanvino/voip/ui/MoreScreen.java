/*
 * Base for the screens shown inside the More tab's frame layout. switchToScreen clears the frame
 * and then lets the subclass add its own view. Back navigation follows the parent type that each
 * screen's EMoreScreen value reports.
 */
package com.lanvino.voip.ui;

import android.view.KeyEvent;

abstract class MoreScreen
{
	protected MoreTab mMoreTab;

	MoreScreen(MoreTab moreTab)
	{
		mMoreTab = moreTab;
	}

	protected abstract void showScreen();

	public final void switchToScreen()
	{
		// Clearing first keeps only one screen's view in the frame, because each showScreen adds
		// its view without removing others.
		mMoreTab.getFrameLayout().removeAllViewsInLayout();
		showScreen();
	}

	public void leaveScreen()
	{
	}

	public abstract void onDestroyUI();

	public boolean onKeyDown(int aKeyCode, KeyEvent aEvent)
	{
		// Only the first Back press is handled. A screen whose type has no parent, such as the
		// root, returns false, so the key goes on to default handling.
		if (aKeyCode == KeyEvent.KEYCODE_BACK  &&  aEvent.getRepeatCount() == 0)
		{
			EMoreScreen parentScreenType = getScreenType().getParentScreenType();
			if (parentScreenType != null)
			{
				mMoreTab.showMoreScreen(parentScreenType);
				return true;
			}
		}
		return false;
	}

	public void backToPreviousScreen()
	{
		EMoreScreen parentScreenType = getScreenType().getParentScreenType();
		if (parentScreenType != null)
		{
			mMoreTab.showMoreScreen(parentScreenType);
		}
	}

	public abstract EMoreScreen getScreenType();
	public abstract void refresh();
}
