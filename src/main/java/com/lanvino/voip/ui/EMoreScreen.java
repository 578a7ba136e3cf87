/*
 * Maps each More-tab screen type to one lazily built MoreScreen held in the constant itself, along
 * with its parent type and an optional parameter. getMoreScreen compares the tab it is given with
 * the static smMoreTab. A different tab clears every cached screen, so screens are rebuilt against
 * the new tab. Static fields keep the last visited screen and its parameter across tab rebuilds.
 */
package com.lanvino.voip.ui;

import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.common.controller.license.ELicenseType;

public enum EMoreScreen {
	eMain               (null),
	eHelp				(eMain),
	eAccounts2          (eMain),
	eBaseLicence		(eMain),
	eUpgradeToPremium	(eMain),
	;
	
	/////////////////////////////
	// STATIC data
	private static MoreTab smMoreTab; // a variable we use to check is MoreTab was recreated
	/**
	 * Starts at eMain so a fresh tab has a screen to open.
	 */
	private static EMoreScreen smLastVisitedMoreScreen = eMain;
	public static Object smParamOfLastVisitedMoreScreen = null;
	
	
	///////////////////////////
	// methods to access STATIC data
	public static void sSetLastVisitedMoreScreen(EMoreScreen eMoreScreen) {
		// A null screen is still stored after the four innermost callers are logged, so
		// sGetLastVisitedMoreScreen can return null.
		if(eMoreScreen==null) {
			Log.e("eMoreScreen == null !!!");
			Log.e("******", Utils.getCallerStackStr(0));
			Log.e("******", Utils.getCallerStackStr(1));
			Log.e("******", Utils.getCallerStackStr(2));
			Log.e("******", Utils.getCallerStackStr(3));
		}
		smLastVisitedMoreScreen = eMoreScreen;
	}
	public static EMoreScreen sGetLastVisitedMoreScreen() {
		return smLastVisitedMoreScreen;
	}

	
	/**
	 * Drops the cached screen of every constant. A non-null entry is logged because onDestroyUI is
	 * expected to have cleared it already.
	 */
	private static void clearReferences() {
		for (EMoreScreen eMoreScreenI : EMoreScreen.values()) {
			if(eMoreScreenI.mMoreScreen != null) {
				Log.e("#####", "error: in this f-on all mMoreScreen-s should be null, eMoreScreenI="+eMoreScreenI);
			}
			eMoreScreenI.mMoreScreen = null;
		}
	};

	//************************************
	// Fields
	private MoreScreen mMoreScreen;
	private EMoreScreen mParentScreenType;
	private Object mParamOfMoreScreen;

	/**
	 * The parent is null only for eMain; every other screen names eMain.
	 */
	private EMoreScreen(EMoreScreen parentScreen) {
		mParentScreenType = parentScreen;
	}

	/**
	 * For example, after MoreTab is rebuilt, the first call with the new tab clears all cached
	 * screens, and this constant then builds a screen bound to that tab. Later calls with the same
	 * tab return the cached object. eBaseLicence and eUpgradeToPremium share LicenseMoreScreen and
	 * differ only by license type.
	 */
	public MoreScreen getMoreScreen(MoreTab moreTab) {
		// if MoreTab was recreated, we need to create MoreScreen again and to re-connect it to MoreTab
		if(smMoreTab !=moreTab) {
			clearReferences();
			smMoreTab = moreTab;
		}
		
		// create mMoreScreen if it doesn't exist yet
		if(null != mMoreScreen) {
			// MoreTab still exist, we already have an existing object of MoreScreen
		}else{ // MoreTab just recreated
			switch(this) {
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
				mMoreScreen = new LicenseMoreScreen(moreTab, ELicenseType.eBaseLicense);
				break;
			case eUpgradeToPremium:
				mMoreScreen = new LicenseMoreScreen(moreTab, ELicenseType.eG729License);
				break;
			default:
				Log.e("UI", "unexpected value of EMoreScreen, this = "+this.toString());
			}
		}
		return mMoreScreen;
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

	public void onDestroyUI() {
		// Nulling the field after onDestroyUI lets the next getMoreScreen build a new screen and
		// keeps clearReferences from logging this constant.
		if(mMoreScreen != null) {
			mMoreScreen.onDestroyUI();
			mMoreScreen = null;
		}
	}

	public void leaveScreen(){
		if(mMoreScreen != null) {
			mMoreScreen.leaveScreen();
		}else{
	        Log.w("UI", "mMoreScreen==null ; this==" + this + Utils.getCallerStackStr(0));
	        Log.w("UI", "mMoreScreen==null ; this==" + this + Utils.getCallerStackStr(1));
	        Log.w("UI", "mMoreScreen==null ; this==" + this + Utils.getCallerStackStr(2));
	        Log.w("UI", "mMoreScreen==null ; this==" + this + Utils.getCallerStackStr(3));
	        Log.w("UI", "mMoreScreen==null ; this==" + this + Utils.getCallerStackStr(4));
		}
	}
}
