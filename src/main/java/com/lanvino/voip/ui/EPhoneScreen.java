/*
 * Maps each phone-tab screen type to a single lazily built PhoneScreen cached in its constant. All
 * cached screens are rebuilt when getPhoneScreen receives a different PhoneTab than the one stored
 * statically. getRelatedScreen turns a phone UI controller state into the screen that shows it.
 * The public static fields keep the last visited screen and its parameter. Destroy and leave calls
 * go to the cached screen only when it exists.
 */
package com.lanvino.voip.ui;

import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.voip.uicontroller.phone.IPhoneUIEvents;

public enum EPhoneScreen {
	/**
	 * Every type passes null as its parent, so getParentScreenType returns null for all of them.
	 */
	eIdlePhoneScreen            (null),
	eInCallPhoneScreen				(null),
	eInCallKeypadPhoneScreen		(null),
	eInCallAddPhoneScreen		(null),
	eIncomingVoipCallPhoneScreen(null),
	eOutgoingCallPhoneScreen		(null),
	eCallEndedPhoneScreen		(null),
	;
	
	/////////////////////////////
	// STATIC data
	private static PhoneTab smPhoneTab; // a variable we use to check is PhoneTab was recreated
	public static EPhoneScreen smLastVisitedPhoneScreen = eIdlePhoneScreen;
	public static Object smParamOfLastVisitedPhoneScreen = null;
	
	/**
	 * Clears the cache of every constant. A non-null entry is logged because onDestroyUI should
	 * already have nulled it.
	 */
	private static void clearReferences() {
		for (EPhoneScreen eScreenI : EPhoneScreen.values()) {
			if(eScreenI.mPhoneScreen != null) {
				Log.e("#####", "error: in this f-on all mPhoneScreen-s should be null, eScreenI=="+eScreenI);
			}
			eScreenI.mPhoneScreen = null;
		}
	};

	//************************************
	// Fields
	private PhoneScreen mPhoneScreen;
	private EPhoneScreen mParentScreenType;
	private Object mParamOfPhoneScreen;

	private EPhoneScreen(EPhoneScreen parentScreen) {
		mParentScreenType = parentScreen;
	}

	/**
	 * When a new PhoneTab arrives, all cached screens are dropped and this constant builds a fresh
	 * one bound to that tab. With the same tab, the existing screen is returned. Each of the seven
	 * types has its own screen class.
	 */
	public PhoneScreen getPhoneScreen(PhoneTab phoneTab) {
		// if PhoneTab was recreated, we need to create PhoneScreen again and to re-connect it to PhoneTab
		if(smPhoneTab !=phoneTab) {
			clearReferences();
			smPhoneTab = phoneTab;
		}
		
		// create mPhoneScreen if it doesn't exist yet
		if(null != mPhoneScreen) {
			// PhoneTab still exist, we already have an existing object of PhoneScreen
		}else{ // PhoneTab just recreated
			switch(this) {
			case eIdlePhoneScreen:
				mPhoneScreen = new IdlePhoneScreen(phoneTab);
				break;
			case eInCallPhoneScreen:
				mPhoneScreen = new IncallPhoneScreen(phoneTab);
				break;
			case eInCallKeypadPhoneScreen:
				mPhoneScreen = new KeypadPhoneScreen(phoneTab);
				break;
			case eInCallAddPhoneScreen:
				mPhoneScreen = new AddPhoneScreen(phoneTab);
				break;
			case eIncomingVoipCallPhoneScreen:
				mPhoneScreen = new IncomingVoipCallPhoneScreen(phoneTab);
				break;
			case eOutgoingCallPhoneScreen:
				mPhoneScreen = new OutgoingCallPhoneScreen(phoneTab);
				break;
			case eCallEndedPhoneScreen:
				mPhoneScreen = new CallEndedPhoneScreen(phoneTab);
				break;
			default:
				Log.e("UI", "unexpected value of EMoreScreen, this = "+this.toString());
			}
		}
		return mPhoneScreen;
	}

	/** The screen that shows the given state of the phone UI controller. */
	public static EPhoneScreen getRelatedScreen(IPhoneUIEvents.EPhoneUIState state) {
		// Ringing maps to the outgoing-call screen, and both audio and video calls map to the
		// in-call screen. The keypad and add-call screens are never chosen from a state, and any
		// unlisted state falls back to the idle screen.
		switch (state) {
		case eIncomingVoipCall: return eIncomingVoipCallPhoneScreen;
		case eRinging: return eOutgoingCallPhoneScreen;
		case eInCall: case eInCallVideo: return eInCallPhoneScreen;
		case eCallEnded: return eCallEndedPhoneScreen;
		default: return eIdlePhoneScreen;
		}
	}

	public EPhoneScreen getParentScreenType() {
		return mParentScreenType;
	}

	public void setParam(Object param) {
		mParamOfPhoneScreen = param;
	}
	public Object getParam() {
		return mParamOfPhoneScreen;
	}

	public void onDestroyUI() {
		// Nulling after destroy lets the next getPhoneScreen build a new screen.
		if(mPhoneScreen != null) {
			mPhoneScreen.onDestroyUI();
			mPhoneScreen = null;
		}
	}

	public void leaveScreen(){
		// When no screen was built, the five innermost callers are logged and nothing else
		// happens.
		if(mPhoneScreen != null) {
			mPhoneScreen.leaveScreen();
		}else{
	        Log.w("UI", "mPhoneScreen==null ; this==" + this + Utils.getCallerStackStr(0));
	        Log.w("UI", "mPhoneScreen==null ; this==" + this + Utils.getCallerStackStr(1));
	        Log.w("UI", "mPhoneScreen==null ; this==" + this + Utils.getCallerStackStr(2));
	        Log.w("UI", "mPhoneScreen==null ; this==" + this + Utils.getCallerStackStr(3));
	        Log.w("UI", "mPhoneScreen==null ; this==" + this + Utils.getCallerStackStr(4));
		}
	}
	
	/**
	 * Unlike onDestroyUI, this keeps mPhoneScreen cached after notifying it.
	 */
	public void onDestroyPhoneUiCtrl() {
		if(null != mPhoneScreen) {
			mPhoneScreen.onDestroyPhoneUiCtrl();
		}
	}
}
