/*
 * Handles the presence request list and its two bulk buttons. A tap reads the BuddyRequest at the
 * position and replaces any open dialog with one offering accept and decline. Both buttons go
 * through answer(), which sends the response matching the request's type to the presence
 * controller and then refreshes the adapter. The bulk buttons call the controller's accept-all or
 * decline-all and refresh the same adapter.
 */
package com.lanvino.voip.ui.contacts.unified;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.contact.buddy.BuddyRequest;
import com.lanvino.common.controller.contact.buddy.IBuddyRequest;
import com.lanvino.common.uiframework.lists.recycler.AbstractRecyclerAdapter;
import com.lanvino.common.uiframework.lists.recycler.OnRecyclerItemClickListener;
import com.lanvino.voip.ui.MainActivity;
import com.solmetro.gd.R;

/**
 * Answers presence requests on the unified contacts screen: a click on a request asks to accept
 * or decline it, the accept-all and decline-all buttons answer every request.
 */
public class BuddyRequestListListeners implements OnRecyclerItemClickListener, View.OnClickListener
{
    private final MainActivity mMainActivity;
    private final AbstractRecyclerAdapter mAdapter;
    /**
     * Holds the open answer dialog, if any, so the next tap can close it.
     */
    private AlertDialog mDialog;

    public BuddyRequestListListeners(MainActivity aMainActivity, AbstractRecyclerAdapter aAdapter)
    {
        mMainActivity = aMainActivity;
        mAdapter = aAdapter;
    }

    @Override
    public void onItemClick(View v, int position)
    {
        final BuddyRequest request = (BuddyRequest) mAdapter.getDataProvider().getItemAt(position);
        if (request == null)
            return;
        // Only one answer dialog stays open: the previous one is closed before a new one is built.
        if (mDialog != null && mDialog.isShowing())
            mDialog.dismiss();
        mDialog = new AlertDialog.Builder(mMainActivity)
                .setTitle(TextUtils.isEmpty(request.getDisplayName()) ? request.getUri() : request.getDisplayName())
                .setMessage(request.getUri())
                .setPositiveButton(com.google.android.gms.R.string.tAccept, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        answer(request, true);
                    }
                })
                .setNegativeButton(com.google.android.gms.R.string.tDecline, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        answer(request, false);
                    }
                })
                .create();
        mMainActivity.getUIController().getDialogUICBase().getUICtrlEvents().show(mDialog);
    }

    /** Declining an XMPP request blocks the sender, as declining all does. */
    private void answer(BuddyRequest request, boolean accept)
    {
        // Requests of the one named type get approve-and-add or decline. Every other type is
        // answered as XMPP, where declining is sent as block.
        if (request.getType() == IBuddyRequest.EBuddyRequestType.Genband)
            Controllers.get().presence.handleGenbandResponse(request,
                    accept ? IBuddyRequest.EGenbandResponseType.ApproveAndAdd : IBuddyRequest.EGenbandResponseType.Decline);
        else
            Controllers.get().presence.handleXmppResponse(request,
                    accept ? IBuddyRequest.EXmppResponseType.Accept : IBuddyRequest.EXmppResponseType.Block);
        // Refreshes the adapter after each response so the list is redrawn from its data provider.
        mAdapter.notifyDataChanged();
    }

    @Override
    public void onClick(View v)
    {
        // The two buttons are told apart by view id. A click on any other view answers nothing but
        // still refreshes the list.
        if (v.getId() == R.id.unified_contacts_screen_accept_all)
            Controllers.get().presence.acceptAllBuddyRequests();
        else if (v.getId() == R.id.unified_contacts_screen_decline_all)
            Controllers.get().presence.declineAllBuddyRequests();
        mAdapter.notifyDataChanged();
    }
}
