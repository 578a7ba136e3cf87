/*
 * Handles taps on the network friends list, reading each friend at its position from the adapter's
 * data provider. A tap converts the friend to a full contact, stores it in the UI controller and
 * opens the details view with the friend view type. A long tap offers view, edit and delete in a
 * dialog held in mDialog. Edit stores the same converted contact and opens the friend edit screen,
 * while delete passes the friend to the contact controller's address book delete call.
 */
package com.lanvino.voip.ui.contacts.unified;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

import com.lanvino.common.SlotUIObserver.ScreenStateStorage;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.contact.genband.GenbandContactDataConversion;
import com.lanvino.common.controller.contact.genband.GenbandContactDataObject;
import com.lanvino.common.uiframework.lists.recycler.AbstractRecyclerAdapter;
import com.lanvino.common.uiframework.lists.recycler.OnRecyclerItemClickListener;
import com.lanvino.common.uiframework.lists.recycler.OnRecyclerItemLongClickListener;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.ui.contacts.all.ContactDetailsScreen;

/**
 * Clicks on the network friends of the unified contacts screen: a click shows the friend, a long
 * click offers to view, edit or delete it.
 */
public class GbFriendsListListeners implements OnRecyclerItemClickListener, OnRecyclerItemLongClickListener
{
    private final MainActivity mMainActivity;
    private final AbstractRecyclerAdapter mAdapter;
    /**
     * Holds the dialog of the last long click; each long click replaces it.
     */
    private AlertDialog mDialog;

    public GbFriendsListListeners(MainActivity aMainActivity, AbstractRecyclerAdapter aAdapter)
    {
        mMainActivity = aMainActivity;
        mAdapter = aAdapter;
    }

    private GenbandContactDataObject getFriend(int position)
    {
        return (GenbandContactDataObject) mAdapter.getDataProvider().getItemAt(position);
    }

    /**
     * Used by both the tap and the first dialog row, so both open the same view.
     */
    private void view(GenbandContactDataObject friend)
    {
        mMainActivity.getUIController().getContactsUICBase().getUICtrlEvents()
                .setContactForScreens(GenbandContactDataConversion.getFriendsContactFullInfo(friend));
        mMainActivity.getScreenManager().showScreen(EScreenContainer.DetailsScreen,
                new ScreenStateStorage.ScreenKey(EScreen.ViewContacts.getScreenID(), ContactDetailsScreen.ContactViewScreenType.GenbandFriend));
    }

    @Override
    public void onItemClick(View v, int position)
    {
        GenbandContactDataObject friend = getFriend(position);
        if (friend != null)
            view(friend);
    }

    @Override
    public void onItemLongClick(View v, int position)
    {
        final GenbandContactDataObject friend = getFriend(position);
        // A null friend ends the long click before any earlier dialog is closed.
        if (friend == null)
            return;
        dismissDialogs();
        String[] items = { mMainActivity.getString(com.google.android.gms.R.string.cl_context_view),
                mMainActivity.getString(com.google.android.gms.R.string.cl_context_edit),
                mMainActivity.getString(com.google.android.gms.R.string.cl_context_delete) };
        mDialog = new AlertDialog.Builder(mMainActivity)
                .setTitle(friend.getDisplayName())
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Rows map by index to the three items: 0 views, 1 edits, and any other
                        // index deletes.
                        if (which == 0) {
                            view(friend);
                        } else if (which == 1) {
                            // The converted contact is stored before the edit screen opens, in the
                            // same order view() uses.
                            mMainActivity.getUIController().getContactsUICBase().getUICtrlEvents()
                                    .setContactForScreens(GenbandContactDataConversion.getFriendsContactFullInfo(friend));
                            mMainActivity.getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.eEditGBFriendScreen);
                        } else {
                            // The delete goes to the controller only; this class does not refresh
                            // the adapter afterwards.
                            Controllers.get().genbandContact.deleteAddressBookEntryService(friend);
                        }
                    }
                })
                .create();
        // Shown through the dialog UI controller; mDialog keeps the reference that
        // dismissDialogs() closes.
        mMainActivity.getUIController().getDialogUICBase().getUICtrlEvents().show(mDialog);
    }

    public void dismissDialogs()
    {
        if (mDialog != null && mDialog.isShowing())
            mDialog.dismiss();
    }
}
