/*
 * Names each screen of the More tab together with its parent, forming a tree rooted at eMain. Each
 * constant lazily builds and caches its screen object, tied to the MoreTab last passed to
 * getMoreScreen. All constants share static state: the current tab, the last visited screen and
 * its parameter, and a map that routes a dialog id to the screen that first showed it. showDialog
 * records that route and forwards the call to the tab. sGetCorrespondingScreenType reads the route
 * back, so onCreateDialog can be called on the owning constant, which builds the dialog through
 * its cached screen.
 */
package com.lanvino.voip.ui.more;

import android.app.Dialog;

import com.lanvino.common.controller.license.ELicenseType;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;

import java.util.HashMap;

public enum EMoreScreen {
	eMain(null),
	eHelp(eMain),
	eAccounts2(eMain),
    eBaseLicence(eMain),
    eUpgradeToPremium(eMain),
	eUpgradeToPremiumInApp(eMain),
	eAccountTemplateSelect(eAccounts2),
	eG729LicenceKey(eUpgradeToPremiumInApp);
	
	private static final String LOG_TAG = "EMoreScreen";
	private static MoreTab smMoreTab; 
	/**
	 * Starts at eMain, so the tab root is assumed until a screen is recorded.
	 */
	private static EMoreScreen smLastVisitedMoreScreen = eMain;
	public static Object smParamOfLastVisitedMoreScreen = null;
	private static HashMap<Integer, EMoreScreen> smRoutingDlgMap = new HashMap<Integer, EMoreScreen>();
	
	/**
	 * A null argument is logged together with five caller stack frames, but it is still stored, so
	 * later reads can return null.
	 */
	public static void sSetLastVisitedMoreScreen(EMoreScreen eMoreScreen) {
		if (eMoreScreen == null) {
			Log.e("eMoreScreen == null !!!");
			for (int i=0; i<5; i++) {
				Log.e(LOG_TAG, Utils.getCallerStackStr(i));
			}
		}
    	smLastVisitedMoreScreen = eMoreScreen;
	}
	
	public static EMoreScreen sGetLastVisitedMoreScreen() {
		return smLastVisitedMoreScreen;
	}
	
	/**
	 * Drops every cached screen without calling onDestroyUI on it. Any screen still cached at this
	 * point is logged as an error, because onDestroyUI is expected to have released it already.
	 */
	private static void clearReferences() {
		for (EMoreScreen eMoreScreenI : EMoreScreen.values()) {
			if (eMoreScreenI.mMoreScreen != null) {
				Log.e(LOG_TAG, "error: in this f-on all mMoreScreen-s should be null, eMoreScreenI=" + eMoreScreenI);
			}
			eMoreScreenI.mMoreScreen = null;
		}
	}
			
	private EMoreScreen(EMoreScreen parentScreen) {
		mParentScreenType = parentScreen;
	}
	
	public MoreScreen getMoreScreen(MoreTab moreTab) {
		if (moreTab == null) {
			Log.e(LOG_TAG, "unexpected case: moreTab==null");
		}

		// The tab is compared by reference, so a new MoreTab instance clears the cached screens of
		// every constant, not just this one.
		if (smMoreTab != moreTab) {
			clearReferences();
			smMoreTab = moreTab;
		}
		if (mMoreScreen != null) {
            return mMoreScreen;
		}
		else {
			// Only eMain, eHelp and eAccounts2 build a screen here. Every other constant leaves
			// mMoreScreen null, so this method returns null for them.
			switch (this) {
			case eMain:
				mMoreScreen = new MainMoreScreen(moreTab);
				break;
			case eHelp:
				mMoreScreen = new HelpMoreScreen(moreTab);
				break;
			case eAccounts2:
				mMoreScreen = new AccountsMoreScreen2(moreTab);
				break;
			case eBaseLicence:
			case eUpgradeToPremium:
			case eUpgradeToPremiumInApp:
			case eG729LicenceKey:
			case eAccountTemplateSelect:
				// The licence, in-app purchase and account template screens are screens of the main
				// activity (LicenseMoreScreen, InAppBillingPremiumFeaturesMoreScreen,
				// AccountTemplateListScreen); this tab hosts none of them, so no screen is built.
				Log.e(LOG_TAG, "screen not hosted by the More tab: " + this);
				break;
			default:
				Log.e("UI", "unexpected value of EMoreScreen, this = " + this.toString());
			}
			return mMoreScreen;
		}
	}
	
	public EMoreScreen getParentScreenType() {
		return mParentScreenType;
	}
	
	public void setParam(Object param) {
		mParamOfMoreScreen = param;
	}
	
	public Object getParam() {
		return mParamOfMoreScreen;
	}
	
	/**
	 * After this call the next getMoreScreen call builds a fresh screen object.
	 */
	public void onDestroyUI() {
		if (mMoreScreen != null) {
			mMoreScreen.onDestroyUI();
			mMoreScreen = null;
		}
	}

	public void leaveScreen() {
		if (mMoreScreen != null) {
			mMoreScreen.leaveScreenB();
		}
		else {
			Log.e(LOG_TAG, "unexpected case: leaveScreen() called for unitialized mMoreScreen==" + mMoreScreen);
		}
	}
	
	/**
	 * eMain is the only constant with a null parent, so tabs are visible only on the root screen.
	 */
	public boolean areTabsVisible() {
		return mParentScreenType == null;  
	}
	
	public void showDialog(int dlgId) {
		updateDlgRoutingMap(dlgId, this);
		if (smMoreTab == null) {
			Log.e(LOG_TAG, "unexpected value: smMoreTab==null");
			return;
		}
		smMoreTab.showDialog(dlgId);
	}
	
	/**
	 * The first screen that shows a given id keeps the route. For example, if eHelp shows dialog 5
	 * and eMain later shows dialog 5, the id still routes to eHelp.
	 */
	private void updateDlgRoutingMap(int dlgId, EMoreScreen eMoreScreen) {
		if (!smRoutingDlgMap.containsKey(dlgId)) {
			smRoutingDlgMap.put(dlgId, eMoreScreen);
		}
	}
	
	/**
	 * Returns null, and logs it, for an id that no screen has shown through showDialog.
	 */
	static EMoreScreen sGetCorrespondingScreenType(int dlgId) {
		EMoreScreen eMoreScreen = smRoutingDlgMap.get(dlgId);
		if (eMoreScreen == null) {
			Log.e(LOG_TAG, "unexpected value, eMoreScreen==null");
		}
		return eMoreScreen;
	}
	
	/**
	 * Uses the stored tab, so the cached screen is reused unless the tab instance has changed.
	 */
	Dialog onCreateDialog(int dlgId) {
		return getMoreScreen(smMoreTab).onCreateDialogMine(dlgId);
	}
	
	public void removeDialog(int dlgId) {
		if (smMoreTab == null) {
			Log.e(LOG_TAG, "unexpected value: smMoreTab==null");
		}
		else {
			smMoreTab.removeDialog(dlgId);
		}
	}
	
	/**
	 * These are per-constant fields, but because each enum constant is a single instance they act
	 * as process-wide state for that screen type.
	 */
	private EMoreScreen mParentScreenType;
	private MoreScreen mMoreScreen;
	private Object mParamOfMoreScreen;
	
}
