/*
 * Shows one contact or buddy screen at a time, chosen by an EBuddyScreen value, and forwards
 * lifecycle, menu, key, search and dialog calls to whichever screen is current.
 * onConnectedToService must run first, because it sets mUiController and attaches this tab as an
 * observer of the buddy and accounts UI controllers; onDestroyUI detaches it again and saves the
 * current screen so the next connection restores it. All screen switches go through showScreen,
 * which leaves the old screen before entering the new one. The tab also builds the XMPP buddy
 * request dialog, and each answer reposts that dialog so pending requests are handled one at a
 * time.
 */
package com.lanvino.voip.ui.contact;
import java.util.List;
import com.lanvino.common.controller.contact.buddy.IBuddyRequest;
import com.lanvino.common.controller.contact.buddy.BuddyRequest;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.accounts.AccountsChangeInfo;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;

import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.EAccountStatus;
import com.lanvino.common.controller.accounts.VoiceMail;
import com.lanvino.common.controller.contact.buddy.IBuddyCtrlEvents;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Threading;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.EBriaTab;
import com.lanvino.voip.ui.TabBase2;
import com.lanvino.voip.uicontroller.IUIController;
import com.lanvino.voip.uicontroller.accounts.IAccountsUiCtrlObserver;
import com.lanvino.voip.uicontroller.contact.buddy.IBuddyUICtrlEvents;
import com.lanvino.voip.uicontroller.contact.buddy.IBuddyUICtrlObserver;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;

import java.util.ArrayList;

public class ContactBuddyTab extends TabBase2 implements IBuddyUICtrlObserver, IAccountsUiCtrlObserver {
    private static final String LOG_TAG = "BuddyListTab";
    /**
     * May be null until onConnectedToService replaces it, because it starts from the last visited
     * screen, which can be unset.
     */
    private EBuddyScreen meCurrentBuddyScreen = EBuddyScreen.sGetLastVisitedBuddyScreen();
    /**
     * Only the ordinal overload of showScreen and the null fallback in onConnectedToService set
     * this, so showScreen(EBuddyScreen) leaves it behind the current screen.
     */
    private EBuddyScreen eBuddyScreenToShow = EBuddyScreen.sGetLastVisitedBuddyScreen();
    private IBuddyUICtrlEvents mBuddyUICtrl;
    /**
     * Holds the last buddy request dialog built, or null when no request was pending;
     * onSubscriptionRequest checks it so a second request dialog is not shown over a visible one.
     */
    private AlertDialog mAlertDialog;
    private IUIController mUiController;
    
    /**
     * Saving the current screen with its param lets the next onConnectedToService reopen it; every
     * screen value then drops its UI, and both observables are detached before the base class
     * tears down.
     */
    public void onDestroyUI() {
        meCurrentBuddyScreen.leaveScreen();
        EBuddyScreen.sSetLastVisitedBuddyScreen(meCurrentBuddyScreen,  meCurrentBuddyScreen.getParam());
        for (EBuddyScreen eBuddyScreenI : EBuddyScreen.values()) {
            eBuddyScreenI.onDestroyUI();
        }
        mUiController.getBuddyUICBase().getObservable().detachObserver(this);
        mUiController.getAccountsUICBase().getObservable().detachObserver(this);
        super.onDestroyUI();
    }
    
    /**
     * Order matters: mUiController must be set before settings and observables are read, and the
     * current screen must be resolved before switchToScreen runs.
     */
    public void onConnectedToService() {
        Log.i(LOG_TAG, "onConnectedToService");
        mUiController = getMainAct().getUIController();

        ISettingsUiCtrlActions settings = mUiController.getSettingsUICBase().getUICtrlEvents();

        // The last visited screen is read again here, so a screen saved by an earlier onDestroyUI
        // wins over the value set when the field was initialised.
        meCurrentBuddyScreen = EBuddyScreen.sGetLastVisitedBuddyScreen();
        if (meCurrentBuddyScreen == null) {
            meCurrentBuddyScreen = EBuddyScreen.eAllContacts;
            eBuddyScreenToShow = EBuddyScreen.eAllContacts;
            EBuddyScreen.sSetLastVisitedBuddyScreen(meCurrentBuddyScreen, meCurrentBuddyScreen.getParam());
        }
        
        mBuddyUICtrl = getMainAct().getUIController().getBuddyUICBase().getUICtrlEvents();
        // With IM presence turned off, a saved buddy screen falls back to all contacts; the saved
        // last visited screen and eBuddyScreenToShow are not changed by this fallback.
        if (!settings.getBool(ESetting.ImPresence) && EBuddyScreen.isBuddyScreen(meCurrentBuddyScreen)) {
            meCurrentBuddyScreen = EBuddyScreen.eAllContacts;
        }
        
        mUiController.getBuddyUICBase().getObservable().attachObserver(this);
        mUiController.getAccountsUICBase().getObservable().attachObserver(this);

        // switch to the current contact screen
        meCurrentBuddyScreen.getBuddyScreen(this).switchToScreen();
    }

    public EBriaTab getETab() {
        return EBriaTab.eBuddyListTab;
    }

    /**
     * eOldTab is not used; tab visibility depends only on the current screen.
     */
    public void updateTabVisibilityForCurrentScreen(EBriaTab eOldTab) {
        mMainAct.updateTabsVisibility(meCurrentBuddyScreen.areTabsVisible());
    }

    public boolean clearSearchBox() {
        return getScreen(meCurrentBuddyScreen).clearSearchBoxB();
    }

    public void startCustomSearch() {
        getScreen(meCurrentBuddyScreen).controlSearchBox();
    }

    /**
     * The list data is refreshed even when another screen is visible, but the screen is re-entered
     * only when it is the one on display.
     */
    public void refreshMainContacts() {
        EBuddyScreen.eAllContacts.refreshScreenList();

        // only switch if this is the screen thats visible else just data will be refreshed
        if (meCurrentBuddyScreen == EBuddyScreen.eAllContacts) {
            showScreen(meCurrentBuddyScreen);
        }
    }

    /**
     * Refreshes the five non-local list screens, then re-enters the current screen only if it is
     * one of those five.
     */
    public void refreshOtherContacts() {
        EBuddyScreen.eBWContactListScreen.refreshScreenList();
        EBuddyScreen.eGBFriendsContactListScreen.refreshScreenList();
        EBuddyScreen.eGBDirectoryContactListScreen.refreshScreenList();
        EBuddyScreen.eBuddyListScreen.refreshScreenList();
        EBuddyScreen.eLdapContactListScreen.refreshScreenList();

        // only switch if this is the screen thats visible else just data will be refreshed
        if (meCurrentBuddyScreen == EBuddyScreen.eBWContactListScreen
                || meCurrentBuddyScreen == EBuddyScreen.eGBFriendsContactListScreen
                || meCurrentBuddyScreen == EBuddyScreen.eGBDirectoryContactListScreen
                || meCurrentBuddyScreen == EBuddyScreen.eBuddyListScreen
                || meCurrentBuddyScreen == EBuddyScreen.eLdapContactListScreen) {
            showScreen(meCurrentBuddyScreen);
        }
    }
    
    /**
     * leaveScreenB gets true only for a real change: showing eAllContacts while eAllContacts is
     * current passes false and then enters the same screen again.
     */
    public void showScreen(EBuddyScreen eBuddyScreen) {
        Log.i(LOG_TAG, "ContactTab::showScreen(): oldScreen=" + meCurrentBuddyScreen + " newScreen="
                + eBuddyScreen);

        getScreen(meCurrentBuddyScreen).leaveScreenB((meCurrentBuddyScreen != eBuddyScreen));
        meCurrentBuddyScreen = eBuddyScreen;
        getScreen(meCurrentBuddyScreen).switchToScreen();
    }

    /**
     * The ordinal indexes EBuddyScreen.values(), so a value outside that range throws
     * ArrayIndexOutOfBoundsException before any screen changes.
     */
    public void showScreen(int eBuddyScreenOrdinal) {
        eBuddyScreenToShow = EBuddyScreen.values()[eBuddyScreenOrdinal];
        showScreen(eBuddyScreenToShow); 
    }

    public void justPresentedToUser() {
        getScreen(meCurrentBuddyScreen).justPresentedToUserB();
    }

    public void notMorePresentedToUser() {
        getScreen(meCurrentBuddyScreen).notMorePresentedToUserB();
    }

    
    
    public boolean onPrepareOptionsMenuEx(Menu aMenu) {
        return meCurrentBuddyScreen.getBuddyScreen(this).onPrepareOptionMenu(aMenu);
    }

    public boolean onOptionsItemSelectedEx(MenuItem item) {
        return meCurrentBuddyScreen.getBuddyScreen(this).onOptionsItemSelectedEx(item);
    }

    /**
     * showScreen leaves the shown screen and sets meCurrentBuddyScreen to aScreen. The search runs
     * after the screen is switched to.
     */
    public void searchContact(String searchString, EBuddyScreen aScreen) {
        // The screen object is fetched before showScreen, which makes it current, so the search
        // runs on the screen the user now sees.
        Log.d(LOG_TAG, "searchContact " + searchString);
        BuddyBaseScreen mc = getScreen(aScreen);
        showScreen(aScreen);
        mc.searchContacts(searchString);
    }
    
    /**
     * These four search methods start a search on a particular screen without switching to it;
     * each cast holds only if that EBuddyScreen value returns the named screen class.
     */
    public void searchBWContact(String searchString) {
    	BWContactListScreen bwContactListScreen = (BWContactListScreen)getScreen(EBuddyScreen.eBWContactListScreen);    	
    	bwContactListScreen.initSearch(searchString);
    }
    
    public void searchGBDirectoryContact(String searchString) {
    	GBDirectoryContactListScreen gbContactListScreen = (GBDirectoryContactListScreen)getScreen(EBuddyScreen.eGBDirectoryContactListScreen);
    	gbContactListScreen.initSearch(searchString);
    }
    
    public void searchGBFriendContact(String searchString) {
    	GBFriendsContactListScreen gbContactListScreen = (GBFriendsContactListScreen)getScreen(EBuddyScreen.eGBFriendsContactListScreen);
    	gbContactListScreen.initSearch(searchString);
    }
    
    public void searchLdapContact(String searchString) {
        LdapContactListScreen ldapContactListScreen = (LdapContactListScreen) getScreen(EBuddyScreen.eLdapContactListScreen);
        ldapContactListScreen.initSearch(searchString);
    }

    /**
     * Each EBuddyScreen value resolves its own screen object from this tab.
     */
    BuddyBaseScreen getScreen(EBuddyScreen eBuddyScreen) {
        return eBuddyScreen.getBuddyScreen(this);
    }
    
	public boolean onKeyDown(int keyCode, KeyEvent event) {
        Log.i(LOG_TAG, "ContactBuddyTab::onKeyDown() called; keyCode=" + keyCode + " meCurrentBuddyScreen=" + meCurrentBuddyScreen);
        return getScreen(meCurrentBuddyScreen).onKeyDown(keyCode, event);
    }

    /**
     * Nothing happens when the current screen has no parent screen type.
     */
    public void backToPreviousScreen() {
        EBuddyScreen lParentScreenType = meCurrentBuddyScreen.getParentScreenType();
        if (null != lParentScreenType) {
            showScreen(lParentScreenType);
        }
    }
    
    /**
     * The id is registered to this tab in EBriaTab's routing map before the main activity is asked
     * to show it.
     */
    public void showDialog(int aDlgId) {
        EBriaTab.updateDlgRoutingMap(aDlgId, EBriaTab.eBuddyListTab);
        mMainAct.showDialog(aDlgId);
    }
    
    protected enum EMenuOptionIDs {
        eNone, eNewBuddy
    }
    
    /**
     * buildBuddyRequestDialog does not look at the id, so the lookup of the screen that owns the
     * id runs only when no XMPP buddy request is pending.
     */
    @Override
    final public Dialog onCreateDialog(int aDlgId) {
        // first try current tab
        Dialog lDialog = onCreateDialogMine(aDlgId);
        if (lDialog == null) {
            // then ask current screen
            EBuddyScreen eCurrentBuddyScreen = EBuddyScreen.sGetCorrespondingScreenType(aDlgId);
            if (eCurrentBuddyScreen != null)
                lDialog = eCurrentBuddyScreen.onCreateDialog(aDlgId);
            
        }
        return lDialog;
    }

    protected Dialog onCreateDialogMine(int aDlgId) {
        return buildBuddyRequestDialog(aDlgId);
    }
    
    /**
     * Dialog removal goes through the main activity's removeDialog2.
     */
    final public void removeDialog(int aDlgId){
        mMainAct.removeDialog2(aDlgId);
    }

    /**
     * The nickname, jid and message are not used; the dialog's text comes from the pending request
     * list, and a request dialog already on screen is left alone.
     */
    public void onSubscriptionRequest(String nickname, String jid, String message) {
        if(mAlertDialog != null){
            if(!mAlertDialog.isShowing())
                showDialog(R.id.dlgIdBuddyRequest);
        }
        else
            showDialog(R.id.dlgIdBuddyRequest);
    }

    @Override public void onBuddyListUpdated() {}

    /**
     * Only the first pending XMPP request is shown; null is returned, and stored, when the list is
     * null or empty. The dialog cannot be cancelled, so the user must answer Yes or No.
     */
    public Dialog buildBuddyRequestDialog(final int aDialogId) {
        List<BuddyRequest> loBuddyRequest = Controllers.get().presence.getBuddyRequestsList(IBuddyRequest.EBuddyRequestType.Xmpp);
        if (loBuddyRequest == null || loBuddyRequest.isEmpty()) {
            mAlertDialog = null;
        } else {
            final BuddyRequest loRequest = loBuddyRequest.get(0);
            final String lsRemoteAddress = loRequest.getUri();
    
            final AlertDialog.Builder loBuilder = new AlertDialog.Builder(getMainAct());
            loBuilder.setMessage(LocalString.getStr(R.string.tAddBuddyToList, lsRemoteAddress))
                .setCancelable(false)
                .setPositiveButton(LocalString.getStr(R.string.tYes), new DialogInterface.OnClickListener() 
                {
                    @Override
                    public void onClick(final DialogInterface aDialog, final int aId) 
                    {
                        // Yes accepts the subscription and No blocks it; both then drop the
                        // request from the pending list, so the next build shows the following
                        // request.
                        Controllers.get().buddy.acknowledgeSubscriptionRequest(loRequest, IBuddyRequest.EXmppResponseType.Accept);
                        Controllers.get().presence.removeRequestFromList(loRequest);
                        removeDialog(aDialogId);
                        aDialog.dismiss();
                        // Posting showDialog to the main thread after the request is removed and
                        // the dialog is dismissed brings up the next pending request, if there is
                        // one; with an empty list the build returns null.
                        Threading.executeOnMainThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                showDialog(R.id.dlgIdBuddyRequest);
                            }
                        });
                    }
                })
                .setNegativeButton(LocalString.getStr(R.string.tNo), new DialogInterface.OnClickListener() 
                {
                    @Override
                    public void onClick(final DialogInterface aDialog, final int aId) 
                    {
                        Controllers.get().buddy.acknowledgeSubscriptionRequest(loRequest, IBuddyRequest.EXmppResponseType.Block);
                        Controllers.get().presence.removeRequestFromList(loRequest);
                        removeDialog(aDialogId);                                  
                        aDialog.dismiss();
                        Threading.executeOnMainThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                showDialog(R.id.dlgIdBuddyRequest);
                            }
                        });
                    }
                });
            mAlertDialog = loBuilder.create();
        }
        return mAlertDialog;
    }
    
    public EBuddyScreen getCurrentBuddyScreen() {
    	return meCurrentBuddyScreen;
    }
    
    public EBuddyScreen getBuddyScreenToShow() {
        return eBuddyScreenToShow;
    }
    
    /**
     * Compares ordinals, so callers pass EBuddyScreen.ordinal() values.
     */
    public boolean isScreenPresentedToUser(int aEBuddyScreenOrdinal) {
        return meCurrentBuddyScreen.ordinal() == aEBuddyScreenOrdinal;
    }

    /**
     * Only an account with a nickname matters, and only while the global directory screen is
     * current. A Registered account with global directory search enabled keeps the screen; any
     * other status, or that setting turned off, switches to all contacts.
     */
    @Override
    public void onAccountStatusChanged(Account aAccount) {
        EAccountStatus newAccountStatus = aAccount.getAccountStatus();
        if (!TextUtils.isEmpty(aAccount.getNickname())
                && meCurrentBuddyScreen.equals(EBuddyScreen.eGBDirectoryContactListScreen)) {
            if (newAccountStatus == EAccountStatus.Registered) {
                ISettingsUiCtrlActions settings = mUiController.getSettingsUICBase()
                        .getUICtrlEvents();
                if (settings.getBool(ESetting.GenbandEnableGlobalDirectorySearch)) {
                    return;
                }
            }
            Log.d(LOG_TAG, "account status changed. Screen switched to AllContacts");
            showScreen(EBuddyScreen.eAllContacts);
        }
    }

    /**
     * This and the remaining observer callbacks do nothing in this tab.
     */
    @Override
    public void onPrimaryAccountChanged(Account aAccount) {
    }

    @Override
    public void onAccountsChanged(AccountsChangeInfo aInfo) {
    }

    @Override
    public void onBuddyFilterChanged(IBuddyCtrlEvents.EBuddyFilterType aBuddyFilterType) {
    }

    @Override
    public void onContactFilterChanged(IBuddyUICtrlEvents.EContactFilterType aContactFilterType) {
    }

    @Override
    public void onAccountVMNumberChanged(VoiceMail aVoicemail) {
    }
}
