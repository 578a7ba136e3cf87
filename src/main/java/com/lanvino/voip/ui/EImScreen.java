/*
 * Enumerates the IM screens, each with a parent screen and a tab-visibility flag, and lazily
 * builds and caches one screen object per constant for the current ImTab. The tab is shared static
 * state: passing a different tab to getImScreen drops every cached screen so each is rebuilt
 * against that tab. Dialogs are routed by id: showDialog records which constant showed an id,
 * sGetCorrespondingScreenType looks it up, and onCreateDialog hands creation to that constant's
 * screen. The last visited screen is also kept statically.
 */
package com.lanvino.voip.ui;

import android.app.Dialog;

import com.lanvino.common.util.Log;

import java.util.HashMap;

public enum EImScreen {
	/**
	 * Root screen: no parent, and the only constant with tabs visible.
	 */
	eImSessionScreen(null, true),
	eImConversationScreen(eImSessionScreen, false),
	eImStatusChangeScreen(eImSessionScreen, false),
	eImSmsScreen(eImSessionScreen, false),
	eImVCardScreen(eImSessionScreen, false),
	;
	
	private static final String LOG_TAG = "EImScreen";
	private EImScreen mParrentScreenType;
	private boolean mbTabsAreVisible = false;
	/**
	 * Set per constant by setParam; ImConversationScreen reads its session from the
	 * eImSessionScreen constant's value, not its own.
	 */
	private Object mImSessionParam;
	private BaseImScreen mImScreen;
	/**
	 * Tab shared by all constants; getImScreen replaces it and clears every cache when a different
	 * tab arrives.
	 */
	private static ImTab smImTab;
	private static EImScreen sLastVisitedImScreen = EImScreen.eImSessionScreen;
    public static Object smParamOfLastVisitedImScreen = null;
    
	/**
	 * Maps dialog id to the constant that showed it; the methods here only add entries.
	 */
	private static HashMap<Integer, EImScreen> smRoutingDlgMap = new HashMap<Integer, EImScreen>();

		
	private EImScreen(EImScreen aParrentScreenType, boolean aTabsAreVisible) {
		mParrentScreenType = aParrentScreenType;
		mbTabsAreVisible = aTabsAreVisible;	
	}
	
	public EImScreen getParentScreenType() {
		return mParrentScreenType;
	}
	

	public boolean areTabsVisible() {
		return mbTabsAreVisible;
	}
	
	public void setParam(Object aImSession) {
		mImSessionParam = aImSession;
	}
	
	public Object getParam() {
		return mImSessionParam;
	}
	
	
	public BaseImScreen getImScreen(ImTab aImTab) {
		
		// A null tab is only logged; the call still goes on and builds the screen with null.
		if (aImTab == null)
			Log.e(LOG_TAG, "unexpected case: aImTab==null");
		
		// Compared by reference, so any different ImTab instance discards the cached screens of
		// all constants, not just this one.
		if (smImTab != aImTab) {
			clearReferences();
			smImTab = aImTab;
		}
	
		if (mImScreen != null) {
			return mImScreen;
		}
		
		switch (this) {
			case eImSessionScreen: 			
				mImScreen = new ImSessionScreen(aImTab);
				break;
	
			case eImConversationScreen: 	
				mImScreen = new ImConversationScreen(aImTab);
				break;

			case eImSmsScreen: 	
				mImScreen = new ImSendSmsScreen(aImTab);
				break;
				
			case eImStatusChangeScreen: 	
				mImScreen = new ImStatusChangeScreen(aImTab);
				break;
				
			case eImVCardScreen:
				mImScreen = new ImVCardScreen(aImTab);
				break;
				
			// Leaves mImScreen null, so null is returned.
			default:
				Log.e(LOG_TAG, "unexpected value of EImScreen, this = " + this.toString());
				break;
			}
		return mImScreen;
	}
	
	public void leaveScreen() {
		if(mImScreen != null)
			mImScreen.leaveScreenB();
	}

	/**
	 * Unlike leaveScreen, this also drops the cache, so the next getImScreen builds a new screen.
	 */
	public void onDestroyUI() {
		if (mImScreen != null) {
			mImScreen.onDestroyUI();
			mImScreen = null;
		}
	}
	
	public static EImScreen getLastVisitedScreen() {
		return sLastVisitedImScreen;
	}
	
	public static void setLastVisitedScreen(EImScreen aImScreen) {
		sLastVisitedImScreen = aImScreen;
	}
	
	
	/**
	 * Only nulls the cached screens; onDestroyUI is not called on them.
	 */
	private static void clearReferences() {
		Log.d("EImScreen::clearReferences() called");
		
		EImScreen[] larrImScreen = EImScreen.values();
		
		for (EImScreen lImScreen : larrImScreen) {
			lImScreen.mImScreen = null;
		}
	}
	
	public void showDialog(int dlgId) {
		// Routing is recorded before the null check, so the id is mapped even when no tab is set.
		updateDlgRoutingMap(dlgId, this);
		if (smImTab == null)
			Log.e(LOG_TAG, "unexpected value: smImTab==null");
		else {
			smImTab.showDialog(dlgId);
		}
	}


	private void updateDlgRoutingMap(int dlgId, EImScreen eImScreen) {
		// First mapping wins: if another constant later shows the same id, creation still goes to
		// the first one.
		if (!smRoutingDlgMap.containsKey(dlgId)) {
			smRoutingDlgMap.put(dlgId, eImScreen);
		}
	}
	
	static EImScreen sGetCorrespondingScreenType(int dlgId) {
		EImScreen eImScreen = smRoutingDlgMap.get(dlgId);
		if (eImScreen == null)
			Log.e(LOG_TAG, "unexpected value, eImScreen==null");
		
		return eImScreen;
	}
	
	Dialog onCreateDialog(int dlgId) {
		// Uses the shared tab, so the cached screen is reused unless the tab changed.
		return getImScreen(smImTab).onCreateDialogMine(dlgId);
	}


	public void removeDialog(int dlgId) {
		if (smImTab == null)
			Log.e(LOG_TAG, "unexpected value: smImTab==null");
		else {
			smImTab.removeDialog(dlgId);
		}
	}
	
	


	
}
