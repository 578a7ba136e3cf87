/*
 * Runs the contacts tab as a main list screen and a search screen, each built lazily by getScreen
 * and cached in its field. When the service connects, the main screen opens. Menu and key events
 * then go to the current screen, and the three menu hooks report true whatever the screen returns.
 * searchContact shows the main screen and applies the pattern as a filter there. onDestroyUI
 * leaves the current screen, destroys only the screens that were built, and clears every
 * reference.
 */
package com.lanvino.voip.ui;

import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;

import com.lanvino.common.ui.ETabBase;
import com.lanvino.common.ui.MainActBase;
import com.lanvino.common.ui.ScreenBase;
import com.lanvino.common.ui.TabBase;
import com.lanvino.common.util.Log;
import com.lanvino.voip.controller.service.BriaVoipService;
import com.lanvino.voip.uicontroller.IUIController;

public class ContactListTab extends
		TabBase<IUIController, BriaVoipService, MainActBase<BriaVoipService, IUIController>> {
	static final private String LOG_TAG = "ContactsListTab";

	MainContactScreen mMainCntScreen;
	SearchContactScreen mSearchCntScreen;
	EContactScreen mCurrentScreen;

	@Override
	public ETabBase getETab() {
		return EBriaTab.eBuddyListTab;
	}

	public enum EContactScreen {
		EMainScreen, ESearchScreen
	};

	@Override
	public void onConnectedToService() {
		Log.i(LOG_TAG, "onConnectedToService");
		mCurrentScreen = EContactScreen.EMainScreen;
		getScreen(mCurrentScreen).switchToScreen(null);
	}

	@Override
	public void onDestroyUI() {
		if (mCurrentScreen != null) {
			getScreen(mCurrentScreen).leaveScreen();
		}
		if (mMainCntScreen != null)
			mMainCntScreen.onDestroy();
		if (mSearchCntScreen != null)
			mSearchCntScreen.onDestroy();
		mCurrentScreen = null;
		mMainCntScreen = null;
		mSearchCntScreen = null;
	}

	@Override
	public void updateTabVisibilityForCurrentScreen(ETabBase eGroupingTab) {
		// both contact screens are shown with the tabs
	}

	@Override
	public void callFrom(String number) {
	}

	@Override
	public boolean onCreateOptionsMenuEx(Menu menu) {
		getScreen(mCurrentScreen).onCreateOptionsMenu(menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelectedEx(MenuItem item) {
		getScreen(mCurrentScreen).onOptionsItemSelectedEx(item);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenuEx(Menu menu) {
		getScreen(mCurrentScreen).onPrepareOptionMenu(menu);
		return true;
	}

	public void searchContact(String containsPattern) {
		Log.d(LOG_TAG, "searchContact " + containsPattern);

		// Fetching the main screen first makes sure it exists before switchToScreen leaves the
		// current screen, which may be the main screen itself, and the filter is then applied.
		MainContactScreen mc = (MainContactScreen) getScreen(EContactScreen.EMainScreen);
		switchToScreen(EContactScreen.EMainScreen);
		mc.doFilter(containsPattern);
	}

	public void switchToScreen(EContactScreen newScreen) {
		// Leaves the screen held in mCurrentScreen before replacing it, so switching to the screen
		// already shown still calls leaveScreen and then switchToScreen on that same object.
		getScreen(mCurrentScreen).leaveScreen();
		mCurrentScreen = newScreen;
		getScreen(newScreen).switchToScreen(null);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return getScreen(mCurrentScreen).onKeyDown(keyCode, event);
	}

	/**
	 * Returns the cached screen for the given type, building it on first use; a null type returns
	 * null.
	 */
	ScreenBase getScreen(EContactScreen screen) {
		Log.d(LOG_TAG, "getScreen()");

		ScreenBase ret = null;
		if (screen == EContactScreen.EMainScreen) {
			if (mMainCntScreen == null)
				mMainCntScreen = new MainContactScreen(this);
			ret = mMainCntScreen;
		} else if (screen == EContactScreen.ESearchScreen) {
			if (mSearchCntScreen == null)
				mSearchCntScreen = new SearchContactScreen(this);
			ret = mSearchCntScreen;
		}
		return ret;
	}

	@Override
	public void onResume() {
		Log.d(LOG_TAG, "onResume");
		// Refreshes only while the main screen is current; it exists then because
		// onConnectedToService built it through getScreen, and onDestroyUI nulls mCurrentScreen so
		// no refresh happens after teardown.
		if (mCurrentScreen == EContactScreen.EMainScreen) {
			mMainCntScreen.refresh();
		}
	}
}
