/*
 * Hosts the comm-log tab. It tracks which comm-log screen is current and passes presentation, key,
 * menu and dialog events to that screen. It also shows a missed-call count badge over the tab. The
 * current screen starts as the last visited one, is read again when the service connects, and is
 * saved back with its parameter in onDestroyUI. The tab observes the comm-log controller so that
 * log updates refresh the badge; the controller reference is set in onConnectedToService and
 * cleared in onDestroyUI.
 */
package com.lanvino.voip.ui.commlog;

import com.lanvino.voip.uicontroller.commlog.CommLogUICtrl;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanvino.common.controller.commlog.local.LocalCallLogController.ECallLogFilterType;
import com.lanvino.common.util.Log;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.EBriaTab;
import com.lanvino.voip.ui.TabBase2;
import com.lanvino.voip.uicontroller.IUIController;
import com.lanvino.voip.uicontroller.commlog.ICommLogUICtrlObserver;

public class CommLogTab
extends TabBase2
implements ICommLogUICtrlObserver
{
	private static final String LOG_TAG = "CommLogTab";
	
	private IUIController mUiController;
	/**
	 * Starts as the last visited screen and is read again in onConnectedToService.
	 */
	private ECommLogScreen meCurrentScreen = ECommLogScreen.sGetLastVisitedCommLogScreen();
	/**
	 * Missed-call badge view; null until onConnectedToService creates it, and the badge update
	 * touches it only when it is non-null.
	 */
	private TextView mOverlayTextView = null;
	
	@Override
	public EBriaTab getETab() {
		return EBriaTab.eCallLogTab;
	}
	
	public CommLogTab() {
	}	
	
	@Override
	public void onConnectedToService() {
		// The controller is stored before anything below uses it; both the observer registration
		// and the badge update go through CommLogUICtrl.get(mUiController).
		mUiController = getMainAct().getUIController();
		
        meCurrentScreen = ECommLogScreen.sGetLastVisitedCommLogScreen();
        getScreen(meCurrentScreen).switchToScreen();
        
        CommLogUICtrl.get(mUiController).getObservable().attachObserver(this);
        
        // Adds the missed call overlay.
        RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(
        		RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // Pins the badge, sized to its text, to the top-right corner of the overlay layout.
        lp2.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		lp2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		
		mOverlayTextView = new TextView(getMainAct());
		mOverlayTextView.setLayoutParams(lp2);
		mOverlayTextView.setTextSize(16.0f);
		mOverlayTextView.setTypeface(null, Typeface.BOLD);
		// The badge stays hidden until the count is known; the update call at the end of this
		// method shows it if there are missed calls.
		mOverlayTextView.setVisibility(View.GONE);
		mOverlayTextView.setTextColor(Color.WHITE);
		mOverlayTextView.setGravity(Gravity.CENTER);
		mOverlayTextView.setBackgroundResource(R.drawable.tab_indicator_unread_im);
		addChildToOverlayRelatLayout(mOverlayTextView);
		updateNumberOfMissedCallInTabOverlay();
	}

	/**
	 * A positive count is shown as text (3 missed calls shows "3") and also refreshes the
	 * status-bar missed-call notification; a count of zero or less hides the badge.
	 */
	public void updateNumberOfMissedCallInTabOverlay()
	{
		int nbMissedCall = getMissedCallCount();
		if (mOverlayTextView != null) {
			if (nbMissedCall > 0) {
				mOverlayTextView.setText(String.valueOf(nbMissedCall));
				mOverlayTextView.setVisibility(View.VISIBLE);
				mUiController.getStatusBarUICBase().getUICtrlEvents().updateMissedCallNotification();
			} else {
				mOverlayTextView.setVisibility(View.GONE);
			}
		}
	}

	private int getMissedCallCount()
	{
		return CommLogUICtrl.get(mUiController).getUICtrlEvents().getMissedCallCount();
	}
	
	@Override
	public void updateTabVisibilityForCurrentScreen( EBriaTab eOldTab) {
		// Tab bar visibility follows the current screen, whichever tab was shown before.
		mMainAct.updateTabsVisibility( meCurrentScreen.areTabsVisible());
	}
	
	
	
	@Override
	public void onDestroyUI() {
        Log.d(LOG_TAG, "last leaving CommLog screen " + meCurrentScreen);	        
		meCurrentScreen.leaveScreen();
		ECommLogScreen.sSetLastVisitedScreen(meCurrentScreen);
		ECommLogScreen.smParamOfLastVisitedCommLogScreen = meCurrentScreen.getParam();
		
		if (mUiController != null){
			CommLogUICtrl.get(mUiController).getObservable().detachObserver(this);
		}
		
		for (ECommLogScreen eComLogScreenI : ECommLogScreen.values()) {
			eComLogScreenI.onDestroyUI();
		}
		
		if (mUiController != null) {
			mUiController = null;
		}
		
        super.onDestroyUI();
	}

	
	//ECommLogScreen helpers	
	public CommLogBaseScreen getScreen(ECommLogScreen eCommLogScreen) {
		return eCommLogScreen.getScreen(this);
	}
	
	/**
	 * The old screen leaves before the field changes, so leaveScreenB runs on the screen that was
	 * actually showing.
	 */
	public void switchScreen(ECommLogScreen newScreen) {
		Log.i(LOG_TAG, "CommLogTab::showScreen(): oldScreen=" +meCurrentScreen +" newScreen=" + newScreen);
		getScreen(meCurrentScreen).leaveScreenB();
		meCurrentScreen = newScreen;
		getScreen(meCurrentScreen).switchToScreen();
	}
	
	@Override
	public void showScreen(int screenOrdinal) {
		// The ordinal indexes ECommLogScreen.values(); an out-of-range value throws
		// ArrayIndexOutOfBoundsException.
		ECommLogScreen eCommLogScreenToShow = ECommLogScreen.values()[screenOrdinal];
		switchScreen(eCommLogScreenToShow);
	}

	@Override
	public void justPresentedToUser() {
		getScreen(meCurrentScreen).justPresentedToUserB();
	}
	

	@Override
	public void notMorePresentedToUser() {
		getScreen(meCurrentScreen).notMorePresentedToUserB();
	}
	
	@Override
	public boolean onKeyDown( int keyCode, KeyEvent event ) {
		Log.i(LOG_TAG, "CommLogTab::onKeyDown() called; keyCode=" + keyCode + " meCurrentScreen=" + meCurrentScreen);

		// Returns false, leaving the key unconsumed, when there is no current screen or it yields
		// no screen object.
		return meCurrentScreen != null && meCurrentScreen.getScreen(this) != null ? meCurrentScreen.getScreen(this).onKeyDown(keyCode, event) :false;
	}

	@Override
	public boolean onPrepareOptionsMenuEx(Menu menu) {
		return getScreen(meCurrentScreen).onPrepareOptionsMenuEx(menu);
	}

	@Override
	public boolean onOptionsItemSelectedEx(MenuItem menuItem) {
		return getScreen(meCurrentScreen).onOptionsItemSelectedEx(menuItem);
	}
	
	public IUIController getUiController() {
		return mUiController;
	}
	
	public void showDialog( int dlgId) {
		// Maps the dialog id to the comm-log tab in the routing map before asking the activity to
		// show the dialog.
		EBriaTab.updateDlgRoutingMap(dlgId, EBriaTab.eCallLogTab);
		mMainAct.showDialog(dlgId);
	}

	@Override
	public final Dialog onCreateDialog(int dlgId)
	{
		// onCreateDialogMine gets the first chance and returns null unless overridden. After that,
		// the screen type that owns the dialog id builds the dialog.
		Dialog dialog = onCreateDialogMine(dlgId);
		if (dialog == null) {
			ECommLogScreen eCommLogScreen = ECommLogScreen.sGetCorrespondingScreenType(dlgId);
			dialog = eCommLogScreen.onCreateDialog(dlgId);
		}
		return dialog;
	}

	protected Dialog onCreateDialogMine(int dlgId) {
		return null;
	}

	public final void removeDialog( int dlgId) {
		mMainAct.removeDialog2(dlgId);
	}


	@Override
	public boolean isScreenPresentedToUser( int screenOrdinal) {
		// True only when the given ordinal is the current screen's.
		return meCurrentScreen.ordinal() == screenOrdinal;
	}
	
	@Override
	public void onChangeCallLogFilterType(ECallLogFilterType callLogFilterType) {
	}

	@Override
	public void onLogListUpdated() {
        // A log update can change the missed-call count, so the badge is recomputed.
        updateNumberOfMissedCallInTabOverlay();
	}
}
