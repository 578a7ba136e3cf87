package com.lanvino.voip.ui;

import android.app.Dialog;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.lanvino.common.util.Log;

/**
 * Base of the tabs hosted by MainAct: each tab owns the FrameLayout of its TabHost entry and the
 * overlay RelativeLayout laid over its tab indicator.
 */
public abstract class TabBase2
{
	private static final String LOG_TAG = "TabBase2";

	private FrameLayout mTabFrameLayout;
	private RelativeLayout mTabOverlayRelativeLayout;

	protected MainAct mMainAct = null;

	public TabBase2() {
	}

	/**
	 * Called by MainAct::initializeTabs() with the FrameLayout belonging to this tab.
	 */
	public void initialize(MainAct mainAct, FrameLayout tabFrameLayout) {
		Log.d(LOG_TAG, "initialize() ; this==" + this);
		mMainAct = mainAct;
		mTabFrameLayout = tabFrameLayout;
	}

	public FrameLayout getFrameLayout() {
		return mTabFrameLayout;
	}

	public MainAct getMainAct() {
		return mMainAct;
	}

	public abstract EBriaTab getETab();

	/** Called for every tab once MainAct is connected to the service. */
	public abstract void onConnectedToService();

	/** Updates the visibility of the tab bar for the screen currently shown by this tab. */
	public abstract void updateTabVisibilityForCurrentScreen(EBriaTab eOldTab);

	/** Set by MainAct::_prepareOverlayAreaOnEachTab() */
	public void setTabOverlayRelativeLayout(RelativeLayout rl) {
		mTabOverlayRelativeLayout = rl;
	}

	public void addChildToOverlayRelatLayout(View child) {
		if (mTabOverlayRelativeLayout == null) {
			Log.e(LOG_TAG, "unexpected value: mTabOverlayRelativeLayout==null");
			return;
		}
		mTabOverlayRelativeLayout.addView(child);
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return false;
	}

	public void onDestroyUI() {
		Log.d(LOG_TAG, "onDestroyUI() ; this==" + this);
		mTabFrameLayout = null;
		mTabOverlayRelativeLayout = null;
		mMainAct = null;
	}

	public void showScreen(int screenOrdinal) {
	}

	public boolean isScreenPresentedToUser(int screenOrdinal) {
		return false;
	}

	/** Called by MainAct when this tab becomes the one the user sees. */
	public final void justPresentedToUserB() {
		justPresentedToUser();
	}

	public void justPresentedToUser() {
	}

	/** Called by MainAct when another tab is selected or MainAct is no longer running. */
	public final void notMorePresentedToUserB() {
		notMorePresentedToUser();
	}

	public void notMorePresentedToUser() {
	}

	/** Dialogs routed to this tab by EBriaTab.getRelatedTab() */
	public Dialog onCreateDialog(int dlgId) {
		return null;
	}

	public boolean onCreateOptionsMenuEx(Menu menu) {
		return true;
	}

	public boolean onPrepareOptionsMenuEx(Menu menu) {
		return true;
	}

	public boolean onOptionsItemSelectedEx(MenuItem item) {
		return false;
	}

	public void onResume() {
	}

	/** Call coming in from somewhere else, forwarded to the tab that needs to know. */
	public void callFrom(String fromNum) {
	}
}
