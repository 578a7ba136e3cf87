/*
 * Tracks which EMoreScreen is current, and switches screens by leaving the old one before
 * switching to the new. onDestroyUI saves the current screen and its param in EMoreScreen's static
 * state, and onConnectedToService restores them, so the tab reopens where it was left. Visibility
 * changes, key presses and dialog creation are passed to the current screen's MoreScreen. Dialogs
 * are marked as this tab's in EBriaTab's routing map, and the screen that builds each one is found
 * by its dlgId.
 */
package com.lanvino.voip.ui.more;

import android.app.Dialog;
import android.view.KeyEvent;

import com.lanvino.common.util.Log;
import com.lanvino.voip.ui.EBriaTab;
import com.lanvino.voip.ui.TabBase2;

/**
 * The More tab of MainAct; shows one EMoreScreen at a time.
 */
public class MoreTab extends TabBase2
{
	private static final String LOG_TAG = "MoreTab";

	/**
	 * Stays eMain until onConnectedToService restores the last visited screen.
	 */
	private EMoreScreen mCurrentMoreScreen = EMoreScreen.eMain;

	@Override
	public EBriaTab getETab()
	{
		return EBriaTab.eMoreTab;
	}

	@Override
	public void onConnectedToService()
	{
		mCurrentMoreScreen = EMoreScreen.sGetLastVisitedMoreScreen();
		mCurrentMoreScreen.setParam(EMoreScreen.smParamOfLastVisitedMoreScreen);
		getMoreScreen(mCurrentMoreScreen).switchToScreen();
	}

	@Override
	public void onDestroyUI()
	{
		Log.d(LOG_TAG, "last leaving more screen " + mCurrentMoreScreen);
		// The current screen is left and saved first; only after that is the UI of every
		// EMoreScreen torn down.
		mCurrentMoreScreen.leaveScreen();
		EMoreScreen.sSetLastVisitedMoreScreen(mCurrentMoreScreen);
		EMoreScreen.smParamOfLastVisitedMoreScreen = mCurrentMoreScreen.getParam();
		for (EMoreScreen eMoreScreenI : EMoreScreen.values())
			eMoreScreenI.onDestroyUI();
		super.onDestroyUI();
	}

	@Override
	public void updateTabVisibilityForCurrentScreen(EBriaTab eOldTab)
	{
		mMainAct.updateTabsVisibility(mCurrentMoreScreen.areTabsVisible());
	}

	public EMoreScreen getCurrentMoreScreen()
	{
		return mCurrentMoreScreen;
	}

	public void showMoreScreen(EMoreScreen moreScreen)
	{
		// A type with no MoreScreen is logged and skipped, so the current screen stays as it was.
		if (getMoreScreen(moreScreen) == null) {
			Log.e(LOG_TAG, "no screen for " + moreScreen);
			return;
		}
		mCurrentMoreScreen.leaveScreen();
		mCurrentMoreScreen = moreScreen;
		getMoreScreen(mCurrentMoreScreen).switchToScreen();
	}

	@Override
	public void showScreen(int screenOrdinal)
	{
		// screenOrdinal is an index into EMoreScreen.values(); an index outside that range throws.
		showMoreScreen(EMoreScreen.values()[screenOrdinal]);
	}

	public MoreScreen getMoreScreen(EMoreScreen eMoreScreen)
	{
		return eMoreScreen.getMoreScreen(this);
	}

	@Override
	public void justPresentedToUser()
	{
		getMoreScreen(mCurrentMoreScreen).justPresentedToUserB();
	}

	@Override
	public void notMorePresentedToUser()
	{
		getMoreScreen(mCurrentMoreScreen).notMorePresentedToUserB();
	}

	@Override
	public boolean isScreenPresentedToUser(int screenOrdinal)
	{
		// Uses the same ordinal indexing as showScreen.
		return mCurrentMoreScreen.ordinal() == screenOrdinal;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Returns false, meaning not handled, when there is no current screen to pass the key to.
		return (mCurrentMoreScreen != null && getMoreScreen(mCurrentMoreScreen) != null) ?
			getMoreScreen(mCurrentMoreScreen).onKeyDown(keyCode, event) : false;
	}

	/** Records that the dialog belongs to this tab before MainAct shows it. */
	public void showDialog(int dlgId)
	{
		EBriaTab.updateDlgRoutingMap(dlgId, EBriaTab.eMoreTab);
		mMainAct.showDialog(dlgId);
	}

	public void removeDialog(int dlgId)
	{
		mMainAct.removeDialog2(dlgId);
	}

	/** The screen that showed dlgId builds it. */
	@Override
	public Dialog onCreateDialog(int dlgId)
	{
		EMoreScreen eMoreScreen = EMoreScreen.sGetCorrespondingScreenType(dlgId);
		// Returns null when no screen claims dlgId.
		return eMoreScreen == null ? null : eMoreScreen.onCreateDialog(dlgId);
	}
}
