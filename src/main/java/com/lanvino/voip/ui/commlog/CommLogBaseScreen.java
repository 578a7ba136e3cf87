/*
 * Base of the screens that a CommLogTab shows in its frame layout. switchToScreen empties the
 * frame and has the subclass add its views. When MainAct is running with the comm-log tab
 * selected, it also sets the tabs' visibility and calls the justPresentedToUser hook. leaveScreenB
 * calls notMorePresentedToUser under the same check and then calls leaveScreen. Dialogs go through
 * the screen's ECommLogScreen type.
 */
package com.lanvino.voip.ui.commlog;

import android.app.Dialog;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;

import com.lanvino.voip.ui.MainAct;

/**
 * Base of the screens of CommLogTab.
 */
abstract class CommLogBaseScreen
{
	protected CommLogTab mCommLogTab;

	CommLogBaseScreen(CommLogTab commLogTab)
	{
		mCommLogTab = commLogTab;
	}

	public abstract ECommLogScreen getScreenType();

	public abstract void onDestroyUI();

	public abstract void refresh();

	protected abstract void showScreen();

	/** When the tab is switched to this screen */
	public final void switchToScreen()
	{
		// Emptying the frame first leaves only the new screen's views in it.
		mCommLogTab.getFrameLayout().removeAllViews();
		showScreen();
		if (isTabPresented())
			justPresentedToUserB();
	}

	/** True while MainAct runs and shows the comm-log tab */
	private boolean isTabPresented()
	{
		MainAct mainAct = mCommLogTab.getMainAct();
		return mainAct.getActState() == MainAct.EActState2.eRunning && mainAct.getCurrentTab() == mCommLogTab.getETab();
	}

	public final void leaveScreenB()
	{
		if (isTabPresented())
			notMorePresentedToUserB();
		leaveScreen();
	}

	public void leaveScreen()
	{
	}

	public final void justPresentedToUserB()
	{
		// The tabs show only for a screen type that has no parent, as areTabsVisible checks.
		mCommLogTab.getMainAct().updateTabsVisibility(getScreenType().areTabsVisible());
		justPresentedToUser();
	}

	protected void justPresentedToUser()
	{
	}

	public final void notMorePresentedToUserB()
	{
		notMorePresentedToUser();
	}

	protected void notMorePresentedToUser()
	{
	}

	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Only the first Back press goes to the parent screen; without one it stays unhandled.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0)
		{
			ECommLogScreen parent = getScreenType().getParentScreenType();
			if (parent != null)
			{
				mCommLogTab.switchScreen(parent);
				return true;
			}
		}
		return false;
	}

	public boolean onPrepareOptionsMenuEx(Menu menu)
	{
		return true;
	}

	public boolean onOptionsItemSelectedEx(MenuItem item)
	{
		return false;
	}

	final void showDialog(int dlgId)
	{
		// Going through the type records it as the route for this dialog id the first time the id
		// is shown.
		getScreenType().showDialog(dlgId);
	}

	final void removeDialog(int dlgId)
	{
		getScreenType().removeDialog(dlgId);
	}

	Dialog onCreateDialogMine(int dlgId)
	{
		return null;
	}
}
