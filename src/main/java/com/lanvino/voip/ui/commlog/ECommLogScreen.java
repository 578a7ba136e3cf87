package com.lanvino.voip.ui.commlog;

import android.app.Dialog;

import com.lanvino.common.util.Log;

import java.util.HashMap;

/**
 * Screens of the comm-log tab, each linked to its parent; eMain is the root and has none. Each
 * constant caches at most one CommLogBaseScreen, built for the current CommLogTab.
 */
public enum ECommLogScreen {
	eMain(null),
	eLogDetail(eMain);

	private static final String LOG_TAG = "ECommLogScreen";
	private static CommLogTab smCommLogTab;
	private static ECommLogScreen smLastVisitedCommLogScreen = eMain;
	public static Object smParamOfLastVisitedCommLogScreen = null;
	private static HashMap<Integer, ECommLogScreen> smRoutingDlgMap = new HashMap<Integer, ECommLogScreen>();

	private ECommLogScreen mParentScreenType;
	private CommLogBaseScreen mScreen;
	private Object mParam;

	private ECommLogScreen(ECommLogScreen parentScreen) {
		mParentScreenType = parentScreen;
	}

	public static void sSetLastVisitedScreen(ECommLogScreen eCommLogScreen) {
		smLastVisitedCommLogScreen = eCommLogScreen;
	}

	public static ECommLogScreen sGetLastVisitedCommLogScreen() {
		return smLastVisitedCommLogScreen;
	}

	/** Drops every cached screen; they belong to a CommLogTab that is no longer current. */
	private static void clearReferences() {
		for (ECommLogScreen eScreenI : values()) {
			eScreenI.mScreen = null;
		}
	}

	public CommLogBaseScreen getScreen(CommLogTab commLogTab) {
		if (commLogTab == null) {
			Log.e(LOG_TAG, "unexpected case: commLogTab==null");
		}
		if (smCommLogTab != commLogTab) {
			clearReferences();
			smCommLogTab = commLogTab;
		}
		if (mScreen == null) {
			switch (this) {
			case eMain:
				mScreen = new CommLogMainScreen(commLogTab);
				break;
			case eLogDetail:
				mScreen = new CommLogDetailScreen2(commLogTab);
				break;
			}
		}
		return mScreen;
	}

	public ECommLogScreen getParentScreenType() {
		return mParentScreenType;
	}

	public void setParam(Object param) {
		mParam = param;
	}

	public Object getParam() {
		return mParam;
	}

	/** Only the root screen shows the tabs. */
	public boolean areTabsVisible() {
		return mParentScreenType == null;
	}

	/** Destroys and drops the cached screen, so the next getScreen builds a fresh one. */
	public void onDestroyUI() {
		if (mScreen != null) {
			mScreen.onDestroyUI();
			mScreen = null;
		}
	}

	public void leaveScreen() {
		if (mScreen != null) {
			mScreen.leaveScreenB();
		}
	}

	public void showDialog(int dlgId) {
		// The first screen to show a dialog id keeps the route.
		if (!smRoutingDlgMap.containsKey(dlgId)) {
			smRoutingDlgMap.put(dlgId, this);
		}
		if (smCommLogTab == null) {
			Log.e(LOG_TAG, "unexpected value: smCommLogTab==null");
			return;
		}
		smCommLogTab.showDialog(dlgId);
	}

	public void removeDialog(int dlgId) {
		if (smCommLogTab == null) {
			Log.e(LOG_TAG, "unexpected value: smCommLogTab==null");
			return;
		}
		smCommLogTab.removeDialog(dlgId);
	}

	/** Returns null, after logging, for an id that was never shown. */
	static ECommLogScreen sGetCorrespondingScreenType(int dlgId) {
		ECommLogScreen eScreen = smRoutingDlgMap.get(dlgId);
		if (eScreen == null) {
			Log.e(LOG_TAG, "unexpected value, eCommLogScreen==null");
		}
		return eScreen;
	}

	Dialog onCreateDialog(int dlgId) {
		return getScreen(smCommLogTab).onCreateDialogMine(dlgId);
	}
}
