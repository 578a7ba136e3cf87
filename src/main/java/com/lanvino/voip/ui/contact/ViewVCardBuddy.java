/*
 * A buddy-tab screen that shows the contact stored as EBuddyScreen.eViewVCard's parameter through
 * a ViewVCardScreen, and keeps it updated. It registers as a presence observer when built and
 * deregisters in onDestroyUI. Remote presence changes are passed on with the account id resolved
 * to an Account. Send-IM and send-SMS both store the session as the IM screen parameter, switch to
 * the IM tab and open the conversation screen.
 */
package com.lanvino.voip.ui.contact;

import com.lanvino.voip.uicontroller.tab.TabUICtrl;

import android.view.View;

import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.im.ImSession;
import com.lanvino.common.controller.presence.Presence;
import com.lanvino.common.util.Log;
import com.lanvino.voip.ui.EBriaTab;
import com.lanvino.voip.ui.EImScreen;
import com.lanvino.voip.uicontroller.IUIController;
import com.lanvino.voip.uicontroller.presence.IPresenceUIObserver;

public class ViewVCardBuddy extends BuddyBaseScreen implements IViewPerson, IPresenceUIObserver{
    private static final String LOG_TAG = "ViewVCard";
    private ViewVCardScreen mVCardScreenClass;
    /**
     * This initializer runs after super() returns, so the BuddyBaseScreen constructor must already
     * have set mBuddyListTab.
     */
    private IUIController mUIController = mBuddyListTab.getMainAct().getUIController();
    
    public ViewVCardBuddy( ContactBuddyTab aContactBuddyTab ) {
        super( aContactBuddyTab );
        // This registration must be undone in onDestroyUI, or the observable keeps a reference to
        // this screen.
        mUIController.getPresenceUICBase().getObservable().attachObserver(this);
        mVCardScreenClass = new ViewVCardScreen(mBuddyListTab, this);
    }

    @Override
    public EBuddyScreen getScreenType() {
        return EBuddyScreen.eViewVCard;
    }

    @Override
    protected void showScreen() {
        Object lObject;
        
        lObject = EBuddyScreen.eViewVCard.getParam();
        mVCardScreenClass.showScreen(lObject);
        
    }

    @Override
    public void onDestroyUI() {
        mUIController.getPresenceUICBase().getObservable().detachObserver( this );
        mVCardScreenClass.onDestroyUI();
    }

    @Override
    public void onSendImClicked(View aView, ImSession aImSession) {
        Log.d(LOG_TAG, "onSendImClicked(" + aImSession.getAccountId() + ", " + aImSession.getRemoteAddress() + ")");
        EImScreen.eImSessionScreen.setParam( aImSession );
        TabUICtrl.get(mUIController).getUICtrlEvents().setActiveTab(EBriaTab.eImTab, false);
        // The session parameter is set before the tab switch so the conversation screen can read
        // it when shown.
        TabUICtrl.get(mUIController).getUICtrlEvents().getActiveTab().showScreen(EImScreen.eImConversationScreen.ordinal());
    }

    @Override
    public void onSendSmsClicked(View aView, ImSession aImSession) {
        Log.d(LOG_TAG, "onSendSmsClicked(" + aImSession.getAccountId() + ", " + aImSession.getRemoteAddress() + ")");
        EImScreen.eImSessionScreen.setParam( aImSession );
        TabUICtrl.get(mUIController).getUICtrlEvents().setActiveTab(EBriaTab.eImTab, false);
        TabUICtrl.get(mUIController).getUICtrlEvents().getActiveTab().showScreen(EImScreen.eImConversationScreen.ordinal());
    }

    @Override
    public void onRemoteEndPresenceChanged(String aAccountId, String aRemoteAddress, Presence.EPresenceStatus aNewPresenceStatus, String aPresenceNote) {
        // The account may be null if the id matches no account. It is passed on unchanged.
        Account aAccount = mBuddyListTab.getMainAct().getUIController().getAccountsUICBase().getUICtrlEvents().getAccount(aAccountId);
        mVCardScreenClass.onPresenceStatusChanged(aAccount, aRemoteAddress, aNewPresenceStatus, aPresenceNote);
    }

    @Override
    public void onBuddyRequestNumberChanged(int newRequestsCount, int totalRequestsCount) {
    }


    @Override
    public void onPresenceUpdate(Presence presence) {
    }
}
