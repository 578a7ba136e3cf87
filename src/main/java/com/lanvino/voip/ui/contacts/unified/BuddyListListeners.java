/*
 * Handles taps on the buddy list of the unified contacts screen, reading the buddy at the tapped
 * position from the adapter's data provider. A tap stores the buddy, or its looked-up contact, in
 * the UI controller and then opens a details screen. A long tap builds a two-row dialog, kept in
 * mDialog and shown through the dialog UI controller, whose rows start an IM session or remove the
 * buddy. dismissDialogs() closes that dialog and also runs before a new one is built, so at most
 * one is held.
 */
package com.lanvino.voip.ui.contacts.unified;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;

import com.lanvino.common.controller.contact.buddy.Buddy;
import com.lanvino.common.controller.contact.buddy.XmppBuddy;
import com.lanvino.common.controller.contact.local.data.ContactFullInfo;
import com.lanvino.common.controller.im.ImSession;
import com.lanvino.common.uiframework.lists.recycler.AbstractRecyclerAdapter;
import com.lanvino.common.uiframework.lists.recycler.OnRecyclerItemClickListener;
import com.lanvino.common.uiframework.lists.recycler.OnRecyclerItemLongClickListener;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenContainer;

/**
 * Clicks on the buddies of the unified contacts screen: a click opens the buddy (an XMPP buddy's
 * vCard, a SIP buddy's contact), a long click offers to send an IM or remove the buddy.
 */
public class BuddyListListeners implements OnRecyclerItemClickListener, OnRecyclerItemLongClickListener
{
    private final MainActivity mMainActivity;
    private final AbstractRecyclerAdapter mAdapter;
    /**
     * Holds the dialog of the last long click; each long click replaces it.
     */
    private AlertDialog mDialog;

    public BuddyListListeners(MainActivity aMainActivity, AbstractRecyclerAdapter aAdapter)
    {
        mMainActivity = aMainActivity;
        mAdapter = aAdapter;
    }

    private Buddy getBuddy(int position)
    {
        return (Buddy) mAdapter.getDataProvider().getItemAt(position);
    }

    @Override
    public void onItemClick(View v, int position)
    {
        Buddy buddy = getBuddy(position);
        // The instanceof test also fails for a null buddy. Only non-XMPP buddies that carry a
        // positive contact id reach the branch below.
        if (buddy instanceof XmppBuddy)
        {
            mMainActivity.getUIController().getBuddyUICBase().getUICtrlEvents().setBuddyForDisplay(buddy);
            mMainActivity.getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.eViewVCard);
        }
        else if (buddy != null && buddy.getContactId() > 0)
        {
            ContactFullInfo contact = mMainActivity.getUIController().getContactsUICBase().getUICtrlEvents().getFullContactData(buddy.getContactId());
            // If the contact id has no full contact, the screen stays as it is.
            if (contact != null)
            {
                mMainActivity.getUIController().getContactsUICBase().getUICtrlEvents().setContactForScreens(contact);
                mMainActivity.getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.ViewContacts);
            }
        }
    }

    @Override
    public void onItemLongClick(View v, int position)
    {
        final Buddy buddy = getBuddy(position);
        if (buddy == null)
            return;
        dismissDialogs();
        String[] items = { mMainActivity.getString(com.google.android.gms.R.string.tBuddySendIM),
                mMainActivity.getString(com.google.android.gms.R.string.tBuddyRemove) };
        mDialog = new AlertDialog.Builder(mMainActivity)
                .setTitle(TextUtils.isEmpty(buddy.getDisplayName()) ? buddy.getImAddress() : buddy.getDisplayName())
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Row 0 sends an IM. Any other row, here only row 1, removes the buddy by
                        // its account and IM address.
                        if (which == 0)
                            sendIm(buddy);
                        else
                            mMainActivity.getUIController().getBuddyUICBase().getUICtrlEvents().removeBuddy(buddy.getAccount(), buddy.getImAddress());
                    }
                })
                .create();
        // Shown through the dialog UI controller; mDialog still keeps the reference that
        // dismissDialogs() closes.
        mMainActivity.getUIController().getDialogUICBase().getUICtrlEvents().show(mDialog);
    }

    private void sendIm(Buddy buddy)
    {
        // A null session leaves everything else undone: no nickname, no stored session, no screen
        // change.
        ImSession session = mMainActivity.getUIController().getImUICBase().getUICtrlEvents()
                .startImSession(buddy.getAccount(), buddy.getImAddress(), ImSession.ESessionType.eIM);
        if (session != null)
        {
            // The nickname is the display name, falling back to the IM address when the name is
            // empty, the same rule the long-click title uses.
            session.setNickname(TextUtils.isEmpty(buddy.getDisplayName()) ? buddy.getImAddress() : buddy.getDisplayName());
            // The session is stored as the last one before the conversation screen is opened.
            mMainActivity.getUIController().getImUICBase().getUICtrlEvents().setLastIMSession(session);
            mMainActivity.getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.ImConversationScreen);
        }
    }

    public void dismissDialogs()
    {
        if (mDialog != null && mDialog.isShowing())
            mDialog.dismiss();
    }
}
