package com.lanvino.voip.ui;
import com.lanvino.voip.R;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanvino.common.controller.presence.Presence;
import com.lanvino.common.util.Log;

/**
 * The IM tab of MainAct; shows one EImScreen at a time and the number of unread messages over
 * its tab indicator.
 */
public class ImTab extends TabBase2
{
	private static final String LOG_TAG = "ImTab";

	private EImScreen meCurrentScreen = EImScreen.getLastVisitedScreen();
	private TextView mOverlayTextView = null;
	private ImageView mPresenceImageView = null;

	@Override
	public EBriaTab getETab() {
		return EBriaTab.eImTab;
	}

	@Override
	public void onConnectedToService() {
		meCurrentScreen = EImScreen.getLastVisitedScreen();
		meCurrentScreen.getImScreen(this).switchToScreen();

		// The unread messages badge; it stays hidden until there is at least one.
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		mOverlayTextView = new TextView(getMainAct());
		mOverlayTextView.setLayoutParams(lp);
		mOverlayTextView.setTextSize(16.0f);
		mOverlayTextView.setTypeface(null, Typeface.BOLD);
		mOverlayTextView.setVisibility(View.GONE);
		mOverlayTextView.setTextColor(Color.WHITE);
		mOverlayTextView.setGravity(Gravity.CENTER);
		mOverlayTextView.setBackgroundResource(R.drawable.tab_indicator_unread_im);
		addChildToOverlayRelatLayout(mOverlayTextView);
	}

	@Override
	public void onDestroyUI() {
		Log.d(LOG_TAG, "last leaving IM screen " + meCurrentScreen);
		meCurrentScreen.leaveScreen();
		EImScreen.setLastVisitedScreen(meCurrentScreen);
		EImScreen.smParamOfLastVisitedImScreen = meCurrentScreen.getParam();
		for (EImScreen eImScreenI : EImScreen.values())
			eImScreenI.onDestroyUI();
		mOverlayTextView = null;
		mPresenceImageView = null;
		super.onDestroyUI();
	}

	@Override
	public void updateTabVisibilityForCurrentScreen(EBriaTab eOldTab) {
		mMainAct.updateTabsVisibility(meCurrentScreen.areTabsVisible());
	}

	/** Shows the count of unread messages on the tab; zero or less hides it. */
	public void updateNotificationInTabOverlay(int numberOfUnreadMessages) {
		if (mOverlayTextView == null)
			return;
		if (numberOfUnreadMessages > 0) {
			mOverlayTextView.setText(String.valueOf(numberOfUnreadMessages));
			mOverlayTextView.setVisibility(View.VISIBLE);
		} else {
			mOverlayTextView.setVisibility(View.GONE);
		}
	}

	/** Shows the user's own presence status icon at the top left of the tab. */
	public void updateNotificationInTabOverlay(Presence presence) {
		if (mOverlayTextView == null)
			return;
		if (mPresenceImageView == null) {
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			mPresenceImageView = new ImageView(getMainAct());
			mPresenceImageView.setLayoutParams(lp);
			addChildToOverlayRelatLayout(mPresenceImageView);
		}
		mPresenceImageView.setImageResource(presence.getStatus().getIconResourceId());
	}

	public void showImScreen(EImScreen eImScreen) {
		Log.i(LOG_TAG, "showImScreen(): oldScreen=" + meCurrentScreen + " newScreen=" + eImScreen);
		// The old screen is left before meCurrentScreen changes.
		meCurrentScreen.leaveScreen();
		meCurrentScreen = eImScreen;
		meCurrentScreen.getImScreen(this).switchToScreen();
	}

	@Override
	public void showScreen(int screenOrdinal) {
		showImScreen(EImScreen.values()[screenOrdinal]);
	}

	/** A screen without a parent is top-level, so nothing happens. */
	public void backToPreviousScreen() {
		EImScreen parent = meCurrentScreen.getParentScreenType();
		if (parent != null)
			showImScreen(parent);
	}

	@Override
	public void justPresentedToUser() {
		meCurrentScreen.getImScreen(this).justPresentedToUserB();
	}

	@Override
	public void notMorePresentedToUser() {
		meCurrentScreen.getImScreen(this).notMorePresentedToUserB();
	}

	@Override
	public boolean isScreenPresentedToUser(int screenOrdinal) {
		return meCurrentScreen.ordinal() == screenOrdinal;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return meCurrentScreen.getImScreen(this).onKeyDown(keyCode, event);
	}

	/** Records that the dialog belongs to this tab before MainAct shows it. */
	public void showDialog(int dlgId) {
		EBriaTab.updateDlgRoutingMap(dlgId, EBriaTab.eImTab);
		mMainAct.showDialog(dlgId);
	}

	public void removeDialog(int dlgId) {
		mMainAct.removeDialog2(dlgId);
	}

	/** The screen that showed dlgId builds it. */
	@Override
	public Dialog onCreateDialog(int dlgId) {
		EImScreen eImScreen = EImScreen.sGetCorrespondingScreenType(dlgId);
		return eImScreen == null ? null : eImScreen.onCreateDialog(dlgId);
	}
}
