/*
 * Starts adding a buddy, choosing between a SIP buddy and an XMPP buddy from the user's active
 * accounts. handleAddBuddy is the entry point: it refuses when IM/presence is off globally, shows
 * a chooser when both kinds are possible, and otherwise goes straight to the one path that
 * applies. The SIP path needs the write-contacts permission; when that is missing it requests it
 * and resumes through the permission callback. The XMPP path picks an account, through a second
 * dialog when there are several. Both paths hand a new record to a controller and then open the
 * details screen that edits it.
 */
package com.lanvino.voip.ui.contacts.unified;

import android.Manifest;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.lanvino.common.SlotUIObserver.ScreenStateStorage;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.contact.buddy.XmppBuddy;
import com.lanvino.common.controller.contact.local.data.ContactFullInfo;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.permission.IPermissionCallback;
import com.lanvino.common.permission.PermissionHandler;
import com.lanvino.common.util.Utils;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.ui.contacts.all.ContactEditScreen;
import com.lanvino.voip.ui.custom.CustomToast;
import com.lanvino.voip.uicontroller.accounts.IAccountsUiCtrlActions;
import com.lanvino.voip.uicontroller.contact.buddy.IBuddyUICtrlEvents;
import com.lanvino.voip.uicontroller.contact.local.IContactsUICtrlEvents;
import com.lanvino.voip.uicontroller.dialog.IDialogUiCtrlActions;
import com.google.android.gms.R;

import java.util.List;

public class BuddyCreationHandler implements View.OnClickListener, AdapterView.OnItemClickListener, IPermissionCallback
{
    /**
     * Request code matched in onRequestPermissionsResult to resume the SIP path.
     */
    private static final int PERMISSION_REQ_WRITE_CONTACTS = 111;

    private final MainActivity mMainActivity;
    /**
     * One slot shared by the chooser dialog and the XMPP account list; opening the list overwrites
     * the reference.
     */
    private Dialog mDialog;
    
    /**
     * Controller handles are fetched once in the constructor, so the activity's UI controller must
     * already exist when this object is built.
     */
    private final IAccountsUiCtrlActions mAccountsUIController;
    private final IDialogUiCtrlActions mDialogUICtrl;
    private final IContactsUICtrlEvents mContactUICtrl;
    private final IBuddyUICtrlEvents mBuddyUICtrl;
    
    public BuddyCreationHandler(MainActivity mainActivity)
    {
        mMainActivity = mainActivity;

        mAccountsUIController = mMainActivity.getUIController().getAccountsUICBase().getUICtrlEvents();
        mDialogUICtrl = mMainActivity.getUIController().getDialogUICBase().getUICtrlEvents();
        mContactUICtrl = mMainActivity.getUIController().getContactsUICBase().getUICtrlEvents();
        mBuddyUICtrl = mMainActivity.getUIController().getBuddyUICBase().getUICtrlEvents();
    }

    private void dismissDialog(Dialog aDialog)
    {
        // Null or hidden dialogs are skipped, so dismissing twice has no effect.
        if ((aDialog != null) && (aDialog.isShowing() == true))
            mDialogUICtrl.dismiss(aDialog);        
    }

    private void handleNewSipBuddyClicked()
    {
        // Without the permission, the request names this object as callback; on grant
        // onRequestPermissionsResult calls this method again, which then takes this branch.
        if(PermissionHandler.checkPermission(mMainActivity, Manifest.permission.WRITE_CONTACTS))
        {
            ContactFullInfo contactInfo = new ContactFullInfo();
            contactInfo.setBuddyContact(true);
            mContactUICtrl.setContactForScreens(contactInfo);
            mContactUICtrl.setContactType(ContactEditScreen.ContactEditScreenType.SIP_BUDDY);
            mMainActivity.getScreenManager().showScreen(EScreenContainer.DetailsScreen, new ScreenStateStorage.ScreenKey(EScreen.ContactEditScreen.getScreenID(), ContactEditScreen.ContactEditScreenType.SIP_BUDDY));
        }
        else
            PermissionHandler.requestPermission(mMainActivity, Manifest.permission.WRITE_CONTACTS, PERMISSION_REQ_WRITE_CONTACTS,
                    mMainActivity.getString(R.string.tPermissionContacts), this);
    }
       
    private void handleNewXmppBuddyClicked()
    {
        // The chooser must be dismissed before the code below replaces mDialog, or its reference
        // would be lost while it stays on screen.
        dismissDialog(mDialog);

        final List<Account> accounts = mAccountsUIController.getActiveAccounts(EAccountType.Xmpp);
        // Exactly one active XMPP account skips the picker; otherwise names are listed in the
        // order returned, so a list position maps back to the same account.
        if (accounts.size() == 1)
            newXmppBuddy(0, accounts);
        else
        {
            int theme = 0;
            // With theme 0 the dialog keeps the context's default dialog theme; Lollipop and later
            // get the Material light alert theme.
            if (Utils.isCompatible(Build.VERSION_CODES.LOLLIPOP))
                theme = android.R.style.Theme_Material_Light_Dialog_Alert;
            
            mDialog = new Dialog(mMainActivity, theme); 
            mDialog.setContentView(com.solmetro.gd.R.layout.buddy_list_of_xmpp_accounts);
            mDialog.setTitle(R.string.tMenuItemNewXmppBuddyChooseAccount);
            ListView lv = (ListView) mDialog.findViewById(com.solmetro.gd.R.id.buddy_list_of_xmpp_accounts);
            String[] accountNames = new String[accounts.size()];
            int j=0;
            for(Account acc : accounts)
                accountNames[j++] = acc.getStr(EAccSetting.AccountName);
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(mMainActivity, 
                    android.R.layout.simple_list_item_1, 
                    accountNames);
            lv.setAdapter(adapter);
            
            mDialogUICtrl.show(mDialog);
            // Taps go to onItemClick, which fetches the active XMPP accounts again and indexes
            // them by position, so their order must match the names shown.
            lv.setOnItemClickListener(this);
        }
    }
    
    private boolean hasSipAccountsWithIM()
    {
        boolean result = false;

        // Becomes true as soon as one active SIP account has IM/presence enabled.
        for(Account acc : mAccountsUIController.getActiveAccounts(EAccountType.Sip))
            if (acc.getBool(EAccSetting.IsIMPresence))
            {
                result = true;
                break;
            }

        return result;
    }
    
    private boolean hasXmppAccounts()
    {
        return mAccountsUIController.getActiveAccounts(EAccountType.Xmpp).size() > 0;
        
    }
    
    private void newXmppBuddy(int aAccount, List<Account> aSortedAccounts)
    {
        // An index outside the list throws from List.get, while a null entry is skipped without
        // any message.
        final Account account = aSortedAccounts.get(aAccount);
        if (account != null)
        {
            XmppBuddy buddy = new XmppBuddy();
            String accNick = account.getStr(EAccSetting.Nickname);
            // The buddy is tied to its account through the account's nickname setting, not its
            // account name.
            buddy.setAccount(accNick);

            mBuddyUICtrl.setBuddyForDisplay(buddy);
            mMainActivity.getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.eAddXMPPBuddy);
        }
    }
    
    public void handleAddBuddy()
    {
        boolean sipAccountsWithIM = hasSipAccountsWithIM();
        boolean xmppAccounts = hasXmppAccounts();
        
        // The global IM/presence setting wins over the accounts: when it is off, only a toast
        // appears.
        if (!Controllers.get().settings.getBool(ESetting.ImPresence))
        {
            CustomToast.makeCustText(mMainActivity, R.string.tIMDisabled, Toast.LENGTH_LONG).show();
            return;
        }

        // Branches in order: both kinds show a chooser whose two entries call back into onClick;
        // SIP only; XMPP only; neither gives a toast.
        if (sipAccountsWithIM && xmppAccounts)
        {
            mDialog = new Dialog(mMainActivity);
            mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            mDialog.setContentView(com.solmetro.gd.R.layout.buddy_new_chooser);
            mDialog.findViewById(com.solmetro.gd.R.id.buddy_chooser_tvNewSip).setOnClickListener(this);
            mDialog.findViewById(com.solmetro.gd.R.id.buddy_chooser_tvNewXmpp).setOnClickListener(this);
            mDialogUICtrl.show(mDialog);
        }
        else if (sipAccountsWithIM)
            handleNewSipBuddyClicked();
        else if (xmppAccounts)
            handleNewXmppBuddyClicked();
        else
            CustomToast.makeCustText(mMainActivity, R.string.tMissingXmppAndSipAccounts, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onClick(View aView) {
        switch (aView.getId())
        {
            // The SIP path dismisses the chooser after it starts, while the XMPP path dismisses it
            // itself before it may replace mDialog.
            case com.solmetro.gd.R.id.buddy_chooser_tvNewSip:
                handleNewSipBuddyClicked();
                dismissDialog(mDialog);
                break;
                
            case com.solmetro.gd.R.id.buddy_chooser_tvNewXmpp:
                handleNewXmppBuddyClicked();
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        newXmppBuddy(position, mAccountsUIController.getActiveAccounts(EAccountType.Xmpp));
        dismissDialog(mDialog);
    }
    
    @Override
    public void onRequestPermissionsResult(int aRequestCode, String[] aPermissions, int[] aGrantResult)
    {
        switch(aRequestCode)
        {
        case PERMISSION_REQ_WRITE_CONTACTS:
            // Only the first result is read because one permission was requested; on denial
            // nothing happens.
            if(aGrantResult[0] == PackageManager.PERMISSION_GRANTED)
            {
                handleNewSipBuddyClicked();
            }
            break;
        }
    }

    @Override
    public void onExplanationDialogResult(int aRequestCode, boolean aResult)
    {
    }
}
