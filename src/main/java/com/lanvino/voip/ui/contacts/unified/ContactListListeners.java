/*
 * Handles taps on the device contact list of the unified contacts screen. getContact() turns a row
 * position into a full contact by reading the id from the adapter's cursor. show() stores that
 * contact in the UI controller, then opens either the regular details view or, after setting the
 * edit type, the edit screen. A long tap builds a view/edit dialog, kept in mDialog and shown
 * through the dialog UI controller, and dismissDialogs() closes it.
 */
package com.lanvino.voip.ui.contacts.unified;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.view.View;

import com.lanvino.common.SlotUIObserver.ScreenStateStorage;
import com.lanvino.common.controller.contact.local.data.ContactFullInfo;
import com.lanvino.common.controller.contact.local.provider.ContactListAdapter;
import com.lanvino.common.uiframework.lists.recycler.AbstractRecyclerAdapter;
import com.lanvino.common.uiframework.lists.recycler.OnRecyclerItemClickListener;
import com.lanvino.common.uiframework.lists.recycler.OnRecyclerItemLongClickListener;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.ui.contacts.all.ContactDetailsScreen;
import com.lanvino.voip.ui.contacts.all.ContactEditScreen;

/**
 * Clicks on the device contacts of the unified contacts screen: a click shows the contact, a long
 * click offers to view or edit it.
 */
public class ContactListListeners implements OnRecyclerItemClickListener, OnRecyclerItemLongClickListener
{
    private final MainActivity mMainActivity;
    private final AbstractRecyclerAdapter mAdapter;
    private AlertDialog mDialog;

    public ContactListListeners(MainActivity aMainActivity, AbstractRecyclerAdapter aAdapter)
    {
        mMainActivity = aMainActivity;
        mAdapter = aAdapter;
    }

    /** The contact of the row, read with the id in column 0 of the list's cursor. */
    private ContactFullInfo getContact(int position)
    {
        // The cursor is read from the adapter itself, which must be a ContactListAdapter for this
        // cast.
        Cursor cursor = ((ContactListAdapter) mAdapter).getCursor();
        // A missing or closed cursor, or a position beyond its rows, yields null, and both click
        // handlers treat null as no action.
        if (cursor == null || cursor.isClosed() || !cursor.moveToPosition(position))
            return null;
        // The id is read as a long and narrowed to int for the lookup; the lookup's result can
        // also be null, which the callers check.
        return mMainActivity.getUIController().getContactsUICBase().getUICtrlEvents().getFullContactData((int) cursor.getLong(0));
    }

    private void show(ContactFullInfo contact, EScreen screen)
    {
        mMainActivity.getUIController().getContactsUICBase().getUICtrlEvents().setContactForScreens(contact);
        // Viewing opens through a screen key carrying the regular view type. Any other screen
        // opens plainly, after the edit type is set.
        if (screen == EScreen.ViewContacts)
            mMainActivity.getScreenManager().showScreen(EScreenContainer.DetailsScreen,
                    new ScreenStateStorage.ScreenKey(EScreen.ViewContacts.getScreenID(), ContactDetailsScreen.ContactViewScreenType.Regular));
        else
        {
            // The edit type is set to NORMAL before the screen is shown.
            mMainActivity.getUIController().getContactsUICBase().getUICtrlEvents().setContactType(ContactEditScreen.ContactEditScreenType.NORMAL);
            mMainActivity.getScreenManager().showScreen(EScreenContainer.DetailsScreen, screen);
        }
    }

    @Override
    public void onItemClick(View v, int position)
    {
        ContactFullInfo contact = getContact(position);
        if (contact != null)
            show(contact, EScreen.ViewContacts);
    }

    @Override
    public void onItemLongClick(View v, int position)
    {
        final ContactFullInfo contact = getContact(position);
        if (contact == null)
            return;
        // Closes the dialog of an earlier long click, so only one is held.
        dismissDialogs();
        String[] items = { mMainActivity.getString(com.google.android.gms.R.string.cl_context_view),
                mMainActivity.getString(com.google.android.gms.R.string.cl_context_edit) };
        mDialog = new AlertDialog.Builder(mMainActivity)
                .setTitle(contact.getDisplayNameForUI())
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Row 0 views the contact; row 1 opens it for editing.
                        show(contact, which == 0 ? EScreen.ViewContacts : EScreen.ContactEditScreen);
                    }
                })
                .create();
        mMainActivity.getUIController().getDialogUICBase().getUICtrlEvents().show(mDialog);
    }

    public void dismissDialogs()
    {
        if (mDialog != null && mDialog.isShowing())
            mDialog.dismiss();
    }
}
