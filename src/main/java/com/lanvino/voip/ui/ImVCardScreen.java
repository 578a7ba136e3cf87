/*
 * Shows a contact's vCard inside the IM tab by handing display to a ViewVCardScreen, and routes
 * its send-IM and send-SMS actions to the conversation screen. The constructor registers this
 * screen as a presence observer, so remote presence changes reach the vCard view with the account
 * resolved from its id. onDestroyUI detaches that observer and tears down the delegate, so it must
 * be called when the screen goes away.
 */
package com.lanvino.voip.ui;

import android.view.View;

import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.im.ImSession;
import com.lanvino.common.controller.presence.Presence;
import com.lanvino.common.util.Log;
import com.lanvino.voip.ui.contact.IViewPerson;
import com.lanvino.voip.ui.contact.ViewVCardScreen;
import com.lanvino.voip.uicontroller.IUIController;
import com.lanvino.voip.uicontroller.presence.IPresenceUIObserver;

class ImVCardScreen extends BaseImScreen implements IViewPerson, IPresenceUIObserver {
	private static final String LOG_TAG = "ViewVCard";
	
	private IUIController mUIController;
	private ViewVCardScreen mVCardScreenClass;
	
	public ImVCardScreen(ImTab aImTab) {
		super(aImTab);
		mUIController = aImTab.getMainAct().getUIController();
		// Paired with detachObserver in onDestroyUI; until that runs, the observable keeps a
		// reference to this screen.
		mUIController.getPresenceUICBase().getObservable().attachObserver(this);
		mVCardScreenClass = new ViewVCardScreen(mImTab, this);
	}
	
	@Override
	protected void showScreen() {
		// The parameter is read from the enum constant, so whoever opens this screen must have
		// called setParam on eImVCardScreen beforehand.
		Object lObject = EImScreen.eImVCardScreen.getParam();
		mVCardScreenClass.showScreen (lObject);
	}
	
	@Override
	protected EImScreen getScreenType() {
		return EImScreen.eImVCardScreen;
	}
	
	@Override
	public void onDestroyUI() {
		mUIController.getPresenceUICBase().getObservable().detachObserver(this);
		mVCardScreenClass.onDestroyUI();
	}
	
	/**
	 *  On send instant message click listener.
	 * @param aImSession - session to open in the conversation screen
	 */
	 @Override
	 public void onSendImClicked(View aView, ImSession aImSession){
		 Log.d(LOG_TAG, "onSendImClicked(" + aImSession.getAccountId() + ", " +  aImSession.getRemoteAddress() + ")");
		 // The session is handed over through the eImSessionScreen parameter before the
		 // conversation screen is shown.
		 EImScreen.eImSessionScreen.setParam(aImSession);
		 mImTab.showImScreen(EImScreen.eImConversationScreen);
	 }
	 
	 @Override
	 public void onSendSmsClicked(View aView, ImSession aImSession){
		 // Same path as onSendImClicked: the same parameter slot and the same target screen.
		 Log.d(LOG_TAG, "onSendSmsClicked(" + aImSession.getAccountId() + ", " +  aImSession.getRemoteAddress() + ")");
		 EImScreen.eImSessionScreen.setParam(aImSession);
		 mImTab.showImScreen(EImScreen.eImConversationScreen);
	 }
	 
	 // Presence UI observer
	 @Override
	 public void onRemoteEndPresenceChanged(String aAccountId, String aRemoteAddress, Presence.EPresenceStatus aNewPresenceStatus, String aPresenceNote) {
		// The observer callback supplies only an account id, so the Account object that the vCard
		// view takes is looked up through the accounts UI controller.
		Account lAccount = mUIController.getAccountsUICBase().getUICtrlEvents().getAccount(aAccountId);
		mVCardScreenClass.onPresenceStatusChanged (lAccount, aRemoteAddress, aNewPresenceStatus, aPresenceNote);
	 }

	 // need empty implementations because of implemented IPresenceUIObserver
	 @Override
	 public void onPresenceUpdate(Presence aPresence) {}

	 @Override
	 public void onBuddyRequestNumberChanged(int aNewRequestsCount, int aTotalRequestsCount) {}
	 
	 
}
