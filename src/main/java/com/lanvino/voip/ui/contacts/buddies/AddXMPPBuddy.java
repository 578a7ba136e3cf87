/*
 * Screen for adding an XMPP buddy, prefilled from the buddy currently set for display in the buddy
 * UI controller. onCreate copies that buddy's address and name into the form. Save builds a new
 * XmppBuddy through collectPageData and passes it to addNewBuddyWithName, while Cancel only
 * changes which details screen is shown. onStart hides the navigation screen and onStop shows it
 * again, after closing the soft keyboard. The account observer callbacks and the search hooks
 * inherited from ContactBaseScreen do nothing here.
 */
package com.lanvino.voip.ui.contacts.buddies;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Toast;

import com.lanvino.common.SlotUIObserver.ScreenStateStorage;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.AccountsChangeInfo;
import com.lanvino.common.controller.accounts.VoiceMail;
import com.lanvino.common.controller.contact.buddy.Buddy;
import com.lanvino.common.controller.contact.buddy.IBuddyCtrlEvents;
import com.lanvino.common.controller.contact.buddy.XmppBuddy;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.ui.base.EScreenGroup;
import com.lanvino.voip.ui.contacts.base.ContactBaseScreen;
import com.lanvino.voip.ui.contacts.wrappers.AddXmppBuddyScreenWrapper;
import com.lanvino.voip.ui.custom.CustomToast;
import com.lanvino.voip.ui.navigation.screen.NavigationScreen;
import com.lanvino.voip.uicontroller.accounts.IAccountsUiCtrlActions;
import com.solmetro.gd.R;

/**
 * Screen for adding an XMPP buddy.
 */
public class AddXMPPBuddy extends ContactBaseScreen implements View.OnClickListener {

    private static final String LOG_TAG = "AddXMPPBuddy";
    private XmppBuddy mXmppBuddy;

    /**
     * Initialized after the base constructor returns but before this constructor's body, so the
     * buttons can be wired there.
     */
    private AddXmppBuddyScreenWrapper mScreen = new AddXmppBuddyScreenWrapper(
            getScreenLayout());
    private IAccountsUiCtrlActions mAccountsUIController;

    public AddXMPPBuddy(MainActivity mainActivity) {
        super(mainActivity);

        mScreen.getSaveButton().setOnClickListener(this);
        mScreen.getCancelButton().setOnClickListener(this);

        mAccountsUIController = getMainActivity().getUIController().getAccountsUICBase().getUICtrlEvents();
    }

    private boolean collectPageData(XmppBuddy xmppBuddy) {
        boolean showMsg = false;
        String account = mXmppBuddy != null ? mXmppBuddy.getAccount() : null;
        if (!TextUtils.isEmpty(account)) {
            String imAddress = mScreen.getUsername().getText().toString()
                    .trim();

            if (!TextUtils.isEmpty(imAddress)) {
                showMsg = true;

                String displayName = mScreen.getDisplayName().getText()
                        .toString().trim();

                xmppBuddy.setImAddress(imAddress);
                xmppBuddy.setDisplayName(displayName);

                Account linkedAccount = null;
                if (imAddress.contains("@")) {
                    String[] linkedXmpps = imAddress.split("@");
                    if (linkedXmpps.length == 2) {
                        String xmppDomain = linkedXmpps[1];
                        for (Account acc : mAccountsUIController.getAccounts(EAccountType.Xmpp)) {
                            if (acc.isEnabled()
                                    && acc.isRegistered()
                                    && acc.getStr(EAccSetting.Domain).equals(
                                            xmppDomain)) {
                                linkedAccount = acc;
                                break;
                            }
                        }
                    }
                }

                if (linkedAccount != null) {
                    account = linkedAccount.getStr(EAccSetting.Nickname);
                }

                xmppBuddy.setAccount(account);
            }
        }
        return showMsg;
    }

    /**
     * This class matches none of the base constructor's type checks, so no search layout is wired
     * and no adapter is needed.
     */
    @Override
    protected BaseAdapter getCurrentAdapter() {
        return null;
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.add_xmpp_buddy_screen;
    }

    @Override
    public EScreen getScreen() {
        return EScreen.eAddXMPPBuddy;
    }

    @Override
    public EScreenGroup getScreenGroup() {
        return EScreenGroup.Contact;
    }

    @Override
    protected void mapColoringViews() {
        super.mapColoringViews();
        
        int id;
        id = R.id.add_xmpp_buddy_topActionBar;
        addColorViewMapping(id, null, ESetting.ColorNavBar);

        id = R.id.b_save_xmpp_buddy;
        addColorViewMapping(id, ESetting.ColorBrandDefault,
                ESetting.ColorBrandDefault);
        
        id = R.id.b_cancel_add_to_xmpp_buddy_list;
        addColorViewMapping(id, ESetting.ColorBrandDefault,
                ESetting.ColorBrandDefault);

        id = R.id.add_xmpp_buddy_topActionBar;
        addColorViewMapping(id, null, ESetting.ColorNavBar);
    }

    @Override
    public void onAccountStatusChanged(Account account) {
        // skip
    }

    @Override
    public void onAccountVMNumberChanged(VoiceMail vm) {
        // skip
    }

    @Override
    public void onAccountsChanged(AccountsChangeInfo changedInfo) {
        // skip
    }

    /**
     * Save relies on collectPageData having filled the IM address; an empty address means a blank
     * username or no prefilled account, and shows the "empty" toast.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.b_save_xmpp_buddy) {
            final XmppBuddy xmppBuddyNew = new XmppBuddy();
            collectPageData(xmppBuddyNew);
            if (!TextUtils.isEmpty(xmppBuddyNew.getImAddress())) {
                if (!getBuddyUICtrl().addNewBuddyWithName(
                            xmppBuddyNew.getAccount(),
                            xmppBuddyNew.getImAddress(),
                            -1,
                            xmppBuddyNew.getDisplayName(),
                            "", EAccountType.Xmpp)) {
                    CustomToast.makeCustText(getMainActivity(),
                            com.google.android.gms.R.string.tAddXMPPBuddyFailure, Toast.LENGTH_LONG)
                            .show();
                } else {
                    // On success, when removeScreen returns null, the new buddy is made the buddy
                    // for display and the vCard screen is shown in the details container. The
                    // buddy filter is reset to ALL after every successful add.
                    if (getMainActivity().getScreenManager()
                            .removeScreen(EScreenContainer.DetailsScreen, false) == null) {
                        getMainActivity().getUIController().getBuddyUICBase()
                                .getUICtrlEvents()
                                .setBuddyForDisplay(xmppBuddyNew);
                        getMainActivity()
                                .getScreenManager()
                                .showScreen(EScreenContainer.DetailsScreen,
                                        EScreen.eViewVCard);
                    }
                    
                    getBuddyUICtrl().setBuddyFilterType(IBuddyCtrlEvents.EBuddyFilterType.ALL);
                }
            } else {
                CustomToast.makeCustText(getMainActivity(),
                        com.google.android.gms.R.string.tAddXMPPBuddyFailureEmpty, Toast.LENGTH_LONG)
                        .show();
            }
        } else if (v.getId() == R.id.b_cancel_add_to_xmpp_buddy_list) {
            // Cancel shows the unified contacts screen only when removeScreen returns null.
            if (getMainActivity().getScreenManager().removeScreen(
                    EScreenContainer.DetailsScreen, false) == null) {
                getMainActivity().getScreenManager().showScreen(
                        EScreenContainer.DetailsScreen,
                        EScreen.UnifiedContactsScreen);
            }
        }
    }

    @Override
    protected void onCreate() {
        super.onCreate();
        
        // Only an XmppBuddy is used; a null or non-XMPP buddy is logged, and the form stays empty
        // with mXmppBuddy null.
        Buddy buddy = getBuddyUICtrl().getBuddyForDisplay();
        if (buddy == null) {
            Log.e(LOG_TAG, "buddy is null");
        } else if (!(buddy instanceof XmppBuddy)) {
            Log.e(LOG_TAG, "Specified XmppBuddy == " + buddy);
        } else {
            mXmppBuddy = (XmppBuddy) buddy;
            mScreen.getUsername().setText(mXmppBuddy.getImAddress());
            mScreen.getDisplayName().setText(mXmppBuddy.getDisplayName());

            Utils.applyFontsToAllChildViews(getScreenLayout(), false);
        }
    }

    @Override
    protected void onDestroy() {
        // mScreen is cleared before the base teardown, so no code may use it after onDestroy.
        mScreen = null;
        super.onDestroy();
    }
    
    @Override
    public void onPrimaryAccountChanged(Account acc) {
        // skip
    }

    @Override
    protected void searchContacts(CharSequence txt) {
        // skip        
    }

    @Override
    protected void onRestoreScreenState(ScreenStateStorage.ScreenState state) {
        // skip
    }

    @Override
    protected void onSaveScreenState(ScreenStateStorage.ScreenState state) {
        // skip
    }

    @Override
    protected void onStart() {
        super.onStart();
        
        ((NavigationScreen) getMainActivity().getScreenManager()
                .getScreen(EScreenContainer.NavigationScreen)).hideNavigationScreen();
    }

    @Override
    protected void onStop() {
        // The keyboard is closed through this layout's window token before the navigation screen
        // hidden in onStart is shown again.
        InputMethodManager imm = (InputMethodManager) getMainActivity()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getScreenLayout().getWindowToken(), 0);
        
        ((NavigationScreen) getMainActivity().getScreenManager()
                .getScreen(EScreenContainer.NavigationScreen)).showNavigationScreen();
        super.onStop();
    }
}
