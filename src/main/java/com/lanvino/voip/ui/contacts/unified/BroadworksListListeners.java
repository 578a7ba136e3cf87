/*
 * Shows a context menu for a tapped row of a BroadWorks contact list and carries out the action
 * the user picks. A tap stores the row index and opens the view's context menu. Menu creation and
 * the later item click each read the same adapter row again by that stored index, so the index
 * must be set before either runs. The menu offers audio and video calls, plus an add-to-contacts
 * entry for numbers not yet in local contacts. The click handler dials, opens the contact editor,
 * or starts an IM or SMS session.
 */
package com.lanvino.voip.ui.contacts.unified;

import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.contact.bw.BWContactDataConversion;
import com.lanvino.common.controller.contact.bw.BWContactDataObject;
import com.lanvino.common.controller.contact.local.data.ContactFullInfo;
import com.lanvino.common.controller.im.ImSession;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.uiframework.lists.recycler.OnRecyclerItemClickListener;
import com.lanvino.common.uireusable.adapters.BroadworksListAdapter;
import com.lanvino.common.util.LocalString;
import com.lanvino.voip.controller.service.BriaVoipService;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.ui.custom.CustomToast;
import com.lanvino.voip.uicontroller.contact.local.IContactsUICtrlEvents;
import com.google.android.gms.R;

public class BroadworksListListeners implements MenuItem.OnMenuItemClickListener, View.OnCreateContextMenuListener, OnRecyclerItemClickListener
{
    private final static String TAG = BroadworksListListeners.class.getSimpleName();

    /**
     * Menu item ids; they must stay distinct because onMenuItemClick dispatches on them in its
     * switch.
     */
    private final static int MENU_ITEM_BWCONTACT_ADD = 2;
    private final static int MENU_ITEM_BWCONTACT_CALL = 3;
    private final static int MENU_ITEM_BWCONTACT_IM = 4;
    private final static int MENU_ITEM_BWCONTACT_SMS = 5;
    private final static int MENU_ITEM_BWCONTACT_VIDEO = 6;

    private BroadworksListAdapter mAdapter;
    private MainActivity          mMainActivity;
    /**
     * Row last tapped; written by onItemClick and read by both menu callbacks, which look the row
     * up afresh from the adapter each time.
     */
    private int mClickedItemIndex;

    public BroadworksListListeners(MainActivity aMainActivity, BroadworksListAdapter aAdapter)
    {
        mMainActivity = aMainActivity;
        mAdapter = aAdapter;
    }

    private void makeCall(final String number)
    {
        // A false result from the phone controller means no call was placed, and the user gets a
        // long toast instead.
        boolean bSuccess = mMainActivity.getUIController().getPhoneUICBase().getUICtrlEvents().call(number, "");
        if (!bSuccess)
        {
            CustomToast
                    .makeCustText(mMainActivity, LocalString.getStr(R.string.tPhoneTabCallFailed), Toast.LENGTH_LONG)
                    .show();
        }
    }

    private void makeVideoCall(final String number)
    {
        boolean bSuccess = mMainActivity.getUIController().getPhoneUICBase().getUICtrlEvents().callVideo(number, "");
        if (!bSuccess)
        {
            CustomToast
                    .makeCustText(mMainActivity, LocalString.getStr(R.string.tPhoneTabCallFailed), Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * user selected particular item
     *
     * @param itemIndex
     *      index of element in list
     */
    @Override
    public void onItemClick(View view, int itemIndex)
    {
        mClickedItemIndex = itemIndex;
        // Registering this object before showContextMenu makes the framework call
        // onCreateContextMenu here for this view.
        view.setOnCreateContextMenuListener(this);
        view.showContextMenu();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        // Looks up the row stored by onItemClick.
        BWContactDataObject bWDataObject = mAdapter.getDataProvider().getItemAt(mClickedItemIndex);
        String first_last_name = bWDataObject.getFirstName() + " " + bWDataObject.getLastName();

        String itemValue;
        String userId = bWDataObject.getUserID();
        // A blank user id counts as absent, so user id "  " with number "100" puts "100" in the
        // header and the call labels.
        if (userId == null || userId.trim().isEmpty()) {
            itemValue = bWDataObject.getNumber();
        } else {
            itemValue = userId;
        }

        IContactsUICtrlEvents contactsCtrl = BriaVoipService.Instance().getUiController().getContactsUICBase().getUICtrlEvents();
        boolean bInContacts = false;
        // A match on either the number or the user id in local contacts hides the add entry.
        if (contactsCtrl.isNumberExistingInContacts(bWDataObject.getNumber()) == true
                || contactsCtrl.isNumberExistingInContacts(bWDataObject.getUserID()) == true)
        {
            bInContacts = true;
        }

        menu.setHeaderTitle(first_last_name + ": " + itemValue);

        // The add entry also needs a non-empty number, because that is the value checked against
        // contacts.
        if (!bInContacts && bWDataObject.getNumber() != null && bWDataObject.getNumber().length() != 0)
            menu.add(0, MENU_ITEM_BWCONTACT_ADD, 0, R.string.addLogToContacts).setOnMenuItemClickListener(this);

        // The labels show the same value as the header, but onMenuItemClick works out the dialed
        // value again and can shorten it at the "x" separator.
        menu.add(0, MENU_ITEM_BWCONTACT_CALL, 0, LocalString.getStr(R.string.tPhoneTypeCall, itemValue)).setOnMenuItemClickListener(this);
        menu.add(0, MENU_ITEM_BWCONTACT_VIDEO, 0, LocalString.getStr(R.string.tPhoneTypeVideoCall, itemValue)).setOnMenuItemClickListener(this);
    }

    @Override
    public boolean onMenuItemClick(MenuItem item)
    {
        // Stays false for ids not handled below, which tells the menu framework the click was not
        // consumed.
        boolean bRet = false;

        BWContactDataObject bWContactDataObject = mAdapter.getDataProvider().getItemAt(mClickedItemIndex);

        String destNumber = bWContactDataObject.getUserID();
        // Same fallback rule as the menu header: a null or blank user id switches to the number.
        boolean bUseNumber = destNumber == null || destNumber.trim().isEmpty();
        if (bUseNumber)
        {
            destNumber = bWContactDataObject.getNumber();
        }

        // Keep only the part of the number after the "x" separator
        if (bUseNumber && destNumber != null && destNumber.contains("x"))
        {
            // Example: "123x45" splits to ["123","45"] and dials "45"; "123x" splits to ["123"]
            // because split drops trailing empty strings, so the length check keeps it whole;
            // "1x2x3" dials "2". A user id is never split.
            String[] parts = destNumber.split("x");
            if (parts.length > 1)
            {
                destNumber = parts[1];
            }
        }

        Account account;
        ImSession session;

        switch (item.getItemId())
        {
            case MENU_ITEM_BWCONTACT_CALL:
                bRet = true;

                makeCall(destNumber);
                break;

            case MENU_ITEM_BWCONTACT_VIDEO:
                bRet = true;

                makeVideoCall(destNumber);
                break;

            case MENU_ITEM_BWCONTACT_ADD:
                bRet = true;
                // The contact is handed to the contacts controller before the edit screen is
                // shown, so the screen finds it when it opens.
                ContactFullInfo contactFullInfo = BWContactDataConversion.getContactFullInfo(bWContactDataObject);
                contactFullInfo.clearPhones();
                mMainActivity.getUIController().getContactsUICBase().getUICtrlEvents().setContactForScreens(contactFullInfo);
                mMainActivity.getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.ContactEditScreen);
                break;

            case MENU_ITEM_BWCONTACT_IM:
                bRet = true;
                // IM needs the primary account; without one a toast is shown and the click still
                // counts as handled.
                account = mMainActivity.getUIController().getAccountsUICBase().getUICtrlEvents().getPrimaryAccount();
                if (account != null) {
                    String accountNamePref = account.getStr(EAccSetting.Nickname);
                    session = mMainActivity.getUIController().getImUICBase().getUICtrlEvents().
                            startImSession(accountNamePref, "#SMS_SESSION#", ImSession.ESessionType.eIM);
                    // A null session leaves the current screen unchanged and shows no message.
                    if (session != null) {
                        String name = bWContactDataObject.getFirstName() + " " + bWContactDataObject.getLastName();
                        session.setRemoteName(bWContactDataObject.getUserID());
                        session.setNickname(name);

                        // The session is stored as the last one before the conversation screen
                        // opens, so that screen can pick it up.
                        mMainActivity.getUIController().getImUICBase().getUICtrlEvents().setLastIMSession(session);
                        mMainActivity.getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.ImConversationScreen);
                    }
                } else {
                    CustomToast.makeCustText(mMainActivity, LocalString.getStr(R.string.tNoActiveAccount), Toast.LENGTH_LONG).show();
                }
                break;

            case MENU_ITEM_BWCONTACT_SMS:
                bRet = true;
                account = mMainActivity.getUIController().getAccountsUICBase().getUICtrlEvents().getPrimaryAccount();
                if (account != null) {
                    String accountNamePref = account.getStr(EAccSetting.Nickname);
                    session = mMainActivity.getUIController().getImUICBase().getUICtrlEvents().
                            startImSession(accountNamePref, "#SMS_SESSION#", ImSession.ESessionType.eSMS);
                    if (session != null) {
                        String name = bWContactDataObject.getFirstName() + " " + bWContactDataObject.getLastName();
                        // Unlike the IM case, the SMS session also takes the user id as its remote
                        // address and gets a contact id of -1.
                        session.setRemoteName(bWContactDataObject.getUserID());
                        session.setRemoteAddress(bWContactDataObject.getUserID());
                        session.setNickname(name);
                        session.setContactId(-1);
                        mMainActivity.getUIController().getImUICBase().getUICtrlEvents().setLastIMSession(session);
                        mMainActivity.getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.ImSmsScreen);
                    }
                } else {
                    CustomToast.makeCustText(mMainActivity, LocalString.getStr(R.string.tNoActiveAccount), Toast.LENGTH_LONG).show();
                }
                break;

            default:
                break;
        }
        return bRet;
    }
}
