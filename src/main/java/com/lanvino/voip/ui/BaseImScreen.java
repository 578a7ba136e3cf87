package com.lanvino.voip.ui;

import android.app.Dialog;
import android.view.KeyEvent;

import com.lanvino.voip.uicontroller.IUIController;
import com.lanvino.voip.uicontroller.accounts.IAccountsUiCtrlActions;
import com.lanvino.voip.uicontroller.contact.buddy.IBuddyUICtrlEvents;
import com.lanvino.voip.uicontroller.im.IImUICtrlEvents;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;

/**
 * Base for screens shown inside an IM tab's frame layout. Subclasses supply the screen type and
 * views, and may override the presentation hooks.
 */
abstract class BaseImScreen {
	
	protected static final String LOG_TAG = "ImScreen";
	protected IUIController mUIController;
	protected IImUICtrlEvents mImUICont;
	protected ISettingsUiCtrlActions mSettingsUICont;
	protected IAccountsUiCtrlActions mAccountsCtrl;
	protected IBuddyUICtrlEvents mBuddyEvents;
	protected ImTab mImTab;
	protected abstract EImScreen getScreenType();
	
	public abstract void onDestroyUI();
	
	public BaseImScreen(ImTab aImTab) {
		mImTab = aImTab;
		mUIController = mImTab.getMainAct().getUIController();
		mImUICont = mUIController.getImUICBase().getUICtrlEvents();
		
		mSettingsUICont = mUIController.getSettingsUICBase().getUICtrlEvents();
		
		mAccountsCtrl = mUIController.getAccountsUICBase().getUICtrlEvents();
		
		mBuddyEvents = mUIController.getBuddyUICBase().getUICtrlEvents();
		
	}
	
	public final void switchToScreen() {
		// Cleared first so that showScreen() adds the only views in the frame.
		mImTab.getFrameLayout().removeAllViews();
		showScreen();

		// The presented hook fires only while the activity is running and this tab is current.
		// Otherwise the screen is built but not announced.
		if((mImTab.getMainAct().getActState() == MainAct.EActState2.eRunning)
				&&
			(mImTab.getMainAct().getCurrentTab() == mImTab.getETab())
				)
			justPresentedToUserB();
	}

	private void _updateTabsVisibility() {
		this.mImTab.getMainAct().updateTabsVisibility(getScreenType().areTabsVisible());
	}
	
	/**
	 * Called upon screen change
	 */
	public final void leaveScreenB() {
		// Same check as in switchToScreen(), so the not-presented hook runs only for a screen that
		// could have been announced.
		if((mImTab.getMainAct().getActState() == MainAct.EActState2.eRunning)
				&&
			(mImTab.getMainAct().getCurrentTab() == mImTab.getETab())
				)
			notMorePresentedToUserB();

		leaveScreen();
	}

	/**
	 * An Override Hook called by leaveScreenB() upon screen change.
	 */
	protected void leaveScreen() {
		// Empty, use as an override hook.
	}
	
	/**
	 * Called by switchToScreen(), calls _updateTabsVisibility() and justPresentedToUser()
	 */
	public final void justPresentedToUserB() {
		_updateTabsVisibility();
		justPresentedToUser();
	}
	
	/**
	 * An Override Hook called by justPresentedToUserB().
	 * It is designed to be
	 * overridden in subclasses.
	 */
	protected void justPresentedToUser(){
		// Empty, use as an override hook.
		
	}
	
	public final void notMorePresentedToUserB() {
		notMorePresentedToUser();
	}
	
	/**
	 * An Override Hook called by notMorePresentedToUserB().
	 * It is designed to be
	 * overridden in subclasses.
	 */
	protected void notMorePresentedToUser(){
		// Empty, use as an override hook.
	}
	
	protected abstract void showScreen();
	
	public boolean onKeyDown(int keyCode, KeyEvent event){
		// Does the pressing of the BACK button move you back to a previous screen in the app?
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
	        EImScreen type = this.getScreenType().getParentScreenType();
	        if(type != null){
	        	mImTab.backToPreviousScreen();
	        	return true;
	        }        
	    }
		return false;
	}
	
	Dialog onCreateDialogMine(int id){return null;}
	
	final void showDialog(int aiDlgId){
		getScreenType().showDialog(aiDlgId);
	}

	final void removeDialog(int aiDlgId){
		getScreenType().removeDialog(aiDlgId);
	}

}
