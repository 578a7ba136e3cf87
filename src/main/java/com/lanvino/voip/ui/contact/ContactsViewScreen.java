/*
 * Shows one contact's details through a ViewSipScreen in contact mode and turns its button
 * callbacks into navigation. The contact to show comes from the param of this screen's
 * EBuddyScreen constant, read when showScreen runs. The constructor attaches this object as a
 * presence observer and onDestroyUI detaches it, so the pair must bracket the screen's life. IM
 * and SMS clicks switch to the IM tab and open a conversation. Edit clicks pick the edit screen
 * for the contact's kind and store the contact as that screen's param before showing it.
 */
package com.lanvino.voip.ui.contact;

import com.lanvino.voip.uicontroller.tab.TabUICtrl;

import android.view.View;
import android.widget.Toast;

import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.contact.genband.GenbandContactDataConversion;
import com.lanvino.common.controller.contact.genband.GenbandContactDataObject;
import com.lanvino.common.controller.contact.local.data.ContactFullInfo;
import com.lanvino.common.controller.im.ImSession;
import com.lanvino.common.controller.presence.Presence;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.genband.GenbandException;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.custom.CustomToast;
import com.lanvino.voip.ui.EBriaTab;
import com.lanvino.voip.ui.EImScreen;
import com.lanvino.voip.uicontroller.IUIController;
import com.lanvino.voip.uicontroller.presence.IPresenceUIObserver;

public class ContactsViewScreen  extends BuddyBaseScreen implements
        IViewSipPerson, IPresenceUIObserver {

    private static final String LOG_TAG = "ContactsViewScreen";
    private IUIController mUIController;
    /**
     * Draws the contact and receives this object as its IViewSipPerson, so button clicks in the
     * view come back to the callbacks below.
     */
    private ViewSipScreen mSipScreenClass;
    /**
     * The constant that created this screen; one class serves eViewContacts, eViewGbFriend,
     * eViewGbDirContact and eGBViewContact, and this field tells them apart.
     */
    private EBuddyScreen mScreenType;

    public ContactsViewScreen(ContactBuddyTab aContactBuddyTab, EBuddyScreen type) {
        super(aContactBuddyTab);

        mUIController = mBuddyListTab.getMainAct().getUIController();

        mUIController.getPresenceUICBase().getObservable().attachObserver (this); 

        mSipScreenClass = new ViewSipScreen(mBuddyListTab, this, ViewSipScreen.EViewType.eContact);
        mScreenType = type;
    }

    public EBuddyScreen getScreenType() {
        return mScreenType;
    }

    @Override
    protected void showScreen() {

        // The EBuddyScreen param is one static slot for every constant, so this reads whatever was
        // last stored with setParam before the screen was shown.
        Object lObject = mScreenType.getParam();

        mSipScreenClass.showScreen(lObject);

    }

    public void leaveScreen() {

        Log.i(LOG_TAG, "leaveScreen()");
        // Drops the parent override that onEditContactClicked may copy onward, so the next visit
        // falls back to the constant's default parent.
        getScreenType().setCurrentParentScreenType(null);
    }

    public void onDestroyUI() {
        // Pairs with the attachObserver in the constructor; without it the presence observable
        // keeps a reference to this screen and keeps calling it.
        mUIController.getPresenceUICBase().getObservable().detachObserver(this);
    }

    //---- UI Events listeners ----

    // presenter callbacks

    @Override
    public void onSendImClicked(View aView, ImSession aImSession) {
        Log.d(LOG_TAG, "" + "onSendImClicked(" + aImSession.getAccountId() + ", " + aImSession.getRemoteAddress() + ")");
        // The session is stored before the tab switch so the conversation screen can read it when
        // it is shown.
        EImScreen.eImSessionScreen.setParam(aImSession);
        TabUICtrl.get(mUIController).getUICtrlEvents().setActiveTab(EBriaTab.eImTab, false);
        // getActiveTab is only asked after setActiveTab, so the screen is opened on the IM tab
        // rather than on this one.
        TabUICtrl.get(mUIController).getUICtrlEvents().getActiveTab().showScreen(EImScreen.eImConversationScreen.ordinal());
    }

    @Override
    public void onSendSmsClicked(View aView, ImSession aImSession) {
        Log.d(LOG_TAG, "" + "onSendSmsClicked(" + aImSession.getAccountId() + ", " + aImSession.getRemoteAddress() + ")");
        // Same path as onSendImClicked: store the session, switch to the IM tab, then open its
        // conversation screen.
        EImScreen.eImSessionScreen.setParam(aImSession);
        TabUICtrl.get(mUIController).getUICtrlEvents().setActiveTab(EBriaTab.eImTab, false);
        TabUICtrl.get(mUIController).getUICtrlEvents().getActiveTab().showScreen(EImScreen.eImConversationScreen.ordinal()); 
    }

    @Override
    public void onEditContactClicked(View aView, String accountId, int aContactId, String aRawKey, ContactFullInfo.ContactFullInfoType contactType) {
        ContactFullInfo mContact;
        // Genband friend: look the contact up on the server list by its raw key
        if (contactType == ContactFullInfo.ContactFullInfoType.GENBAND_FRIEND && aContactId < 0)
        {
            try {
                // Only a Genband friend with a negative id takes this branch, and it looks the
                // friend up by its raw key on the given account.
                final GenbandContactDataObject friendGbContact = 
                    mUIController.getGenbandContactUICBase().getUICtrlEvents().getContactByNickname(aRawKey, accountId);
                if (friendGbContact != null)
                {
                    mContact = GenbandContactDataConversion.getFriendsContactFullInfo(friendGbContact);
                    EBuddyScreen.eEditGBFriendScreen.setParam(mContact);
                    mBuddyListTab.showScreen(EBuddyScreen.eEditGBFriendScreen);
                } else {
                    // contact is no longer on the server list ==> show the refreshed list
                    mBuddyListTab.showScreen(EBuddyScreen.eGBFriendsContactListScreen);
                    CustomToast.makeText(mBuddyListTab.getMainAct(), 
                            R.string.tSynchronizationWithTheServerHasHappened, 
                            Toast.LENGTH_LONG).show();
                    return;
                }
            } catch (RuntimeException e1) { // the lookup no longer throws GenbandException
                CustomToast.makeText(mBuddyListTab.getMainAct(),e1.getMessage(),Toast.LENGTH_LONG).show();
                return;
            }

        } else { // common case
            // Every other contact is loaded from local contact data by its id.
            mContact = mUIController.getContactsUICBase().getUICtrlEvents().getFullContactData(aContactId);
            EBuddyScreen editScreen = EBuddyScreen.eEditContacts;
            // editing from the Genband contact view screen
            if (mScreenType.equals(EBuddyScreen.eGBViewContact)) {
                editScreen = EBuddyScreen.eGBEditContact;

                // Carries this view's parent override to the edit screen, so that
                // getParentScreenType on eGBEditContact returns the same parent as the view it was
                // opened from.
                editScreen.setCurrentParentScreenType(getScreenType().getCurrentParentScreenType());
            }

            editScreen.setParam(mContact);
            // switch to the edit screen
            mBuddyListTab.showScreen(editScreen.ordinal());            
        }
    }

    // PresenceUICEvents

    @Override
    public void onRemoteEndPresenceChanged(String aAccountId, String aRemoteAddress, Presence.EPresenceStatus aNewPresenceStatus, String aPresenceNote) {
        // Presence events carry only an account id, so the Account is resolved here before the
        // change is passed to the view.
        Account aAccount = mBuddyListTab.getMainAct().getUIController().getAccountsUICBase().getUICtrlEvents().getAccount(aAccountId);
        mSipScreenClass.onPresenceStatusChanged(aAccount, aRemoteAddress, aNewPresenceStatus, aPresenceNote);
    }

    /**
     * Buddy request counts have no effect on this screen.
     */
    @Override
    public void onBuddyRequestNumberChanged(int newRequestsCount, int totalRequestsCount) {
    }


    /**
     * Whole Presence updates have no effect here; only per-address changes are forwarded.
     */
    @Override
    public void onPresenceUpdate(Presence presence) {
    }
}
