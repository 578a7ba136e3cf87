/*
 * Handles taps on the network directory results, reading each entry at its position from the
 * adapter's data provider. show() converts the entry to a full contact, stores it in the UI
 * controller, and opens either the details view with the directory view type or the friend edit
 * screen. A tap always views. A long tap builds a two-row dialog kept in mDialog, whose second
 * row, the add-friend row, opens the edit screen.
 */
package com.lanvino.voip.ui.contacts.unified;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

import com.lanvino.common.SlotUIObserver.ScreenStateStorage;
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
 * Clicks on the network directory results of the unified contacts screen: a click shows the
 * entry, a long click offers to view it or add it as a friend.
 */
public class GbDirectoryListListeners implements OnRecyclerItemClickListener, OnRecyclerItemLongClickListener
{
    private final MainActivity mMainActivity;
    private final AbstractRecyclerAdapter mAdapter;
    private AlertDialog mDialog;

    public GbDirectoryListListeners(MainActivity aMainActivity, AbstractRecyclerAdapter aAdapter)
    {
        mMainActivity = aMainActivity;
        mAdapter = aAdapter;
    }

    /**
     * Directory entries go through the same friends conversion as friends; the edit flag only
     * picks which screen opens.
     */
    private void show(GenbandContactDataObject entry, boolean edit)
    {
        mMainActivity.getUIController().getContactsUICBase().getUICtrlEvents()
                .setContactForScreens(GenbandContactDataConversion.getFriendsContactFullInfo(entry));
        // With edit true, the friend edit screen opens on the converted entry. Otherwise the
        // details view opens with the directory view type.
        if (edit)
            mMainActivity.getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.eEditGBFriendScreen);
        else
            mMainActivity.getScreenManager().showScreen(EScreenContainer.DetailsScreen,
                    new ScreenStateStorage.ScreenKey(EScreen.ViewContacts.getScreenID(), ContactDetailsScreen.ContactViewScreenType.GenbandDirectory));
    }

    @Override
    public void onItemClick(View v, int position)
    {
        GenbandContactDataObject entry = (GenbandContactDataObject) mAdapter.getDataProvider().getItemAt(position);
        if (entry != null)
            show(entry, false);
    }

    @Override
    public void onItemLongClick(View v, int position)
    {
        final GenbandContactDataObject entry = (GenbandContactDataObject) mAdapter.getDataProvider().getItemAt(position);
        // A null entry ends the long click before any earlier dialog is closed.
        if (entry == null)
            return;
        dismissDialogs();
        String[] items = { mMainActivity.getString(com.google.android.gms.R.string.cl_context_view),
                mMainActivity.getString(com.google.android.gms.R.string.tAddBuddy) };
        mDialog = new AlertDialog.Builder(mMainActivity)
                .setTitle(entry.getDisplayName())
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Row 1, the add-friend row, passes true. Row 0 passes false and views the
                        // entry.
                        show(entry, which == 1);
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
