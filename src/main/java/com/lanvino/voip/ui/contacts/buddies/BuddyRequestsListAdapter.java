/*
 * Loads the pending requests from the presence controller and reloads them after every accept,
 * decline, accept-all or decline-all. One request dialog at a time is held in mRequestDialog, and
 * dismissRequestDialog lets the owning screen close it from outside.
 */
package com.lanvino.voip.ui.contacts.buddies;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.contact.buddy.BuddyRequest;
import com.lanvino.common.controller.contact.buddy.IBuddyRequest;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.im.misc.BuddyListItemWrapper;
import com.solmetro.gd.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The pending presence requests. A click asks to accept or decline the request; the accept-all
 * and decline-all buttons answer every request.
 */
public class BuddyRequestsListAdapter extends BaseAdapter implements AdapterView.OnItemClickListener, View.OnClickListener {

	private final MainActivity mMainActivity;
	private List<BuddyRequest> mRequests = new ArrayList<BuddyRequest>();
	/**
	 * The open request dialog; it is closed before another is built.
	 */
	private AlertDialog mRequestDialog;

	public BuddyRequestsListAdapter(MainActivity aMainActivity) {
		mMainActivity = aMainActivity;
		// Requests are loaded at once, so the list is filled before its first layout.
		refreshData();
	}

	public void refreshData() {
		mRequests = Controllers.get().presence.getBuddyRequestsList();
		notifyDataSetChanged();
	}

	public void dismissRequestDialog() {
		if (mRequestDialog != null && mRequestDialog.isShowing())
			mRequestDialog.dismiss();
	}

	@Override
	public int getCount() {
		return mRequests.size();
	}

	@Override
	public Object getItem(int position) {
		return mRequests.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View v, ViewGroup parent) {
		BuddyListItemWrapper wrapper;
		if (v == null) {
			v = View.inflate(mMainActivity, R.layout.buddy_list_item_simple, null);
			wrapper = new BuddyListItemWrapper(v);
			v.setTag(wrapper);
		} else {
			wrapper = (BuddyListItemWrapper) v.getTag();
		}
		BuddyRequest r = mRequests.get(position);
		// With no display name, the URI is the title line and the second line is left blank.
		wrapper.getBuddyFirstName().setText(TextUtils.isEmpty(r.getDisplayName()) ? r.getUri() : r.getDisplayName());
		wrapper.getBuddyLastName().setText(TextUtils.isEmpty(r.getDisplayName()) ? "" : r.getUri());
		wrapper.getPresenceImage().setVisibility(View.INVISIBLE);
		wrapper.getRcsImage().setVisibility(View.INVISIBLE);
		return v;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Kept final so both dialog buttons answer this same request.
		final BuddyRequest request = mRequests.get(position);
		// Closes any earlier dialog so two requests are never answered from stacked dialogs.
		dismissRequestDialog();
		mRequestDialog = new AlertDialog.Builder(mMainActivity)
				.setTitle(TextUtils.isEmpty(request.getDisplayName()) ? request.getUri() : request.getDisplayName())
				.setMessage(request.getUri())
				.setPositiveButton(com.google.android.gms.R.string.tAccept, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						answer(request, true);
					}
				})
				.setNegativeButton(com.google.android.gms.R.string.tDecline, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						answer(request, false);
					}
				})
				.create();
		// Shown through the dialog UI controller, not by calling show() on the dialog directly.
		mMainActivity.getUIController().getDialogUICBase().getUICtrlEvents().show(mRequestDialog);
	}

	/** Declining an XMPP request blocks the sender, as declining all does. */
	private void answer(BuddyRequest request, boolean accept) {
		// A Genband request is accepted as ApproveAndAdd or declined as Decline; every other type
		// uses the XMPP answers.
		if (request.getType() == IBuddyRequest.EBuddyRequestType.Genband)
			Controllers.get().presence.handleGenbandResponse(request,
					accept ? IBuddyRequest.EGenbandResponseType.ApproveAndAdd : IBuddyRequest.EGenbandResponseType.Decline);
		else
			Controllers.get().presence.handleXmppResponse(request,
					accept ? IBuddyRequest.EXmppResponseType.Accept : IBuddyRequest.EXmppResponseType.Block);
		// Reloads from the controller so the list matches it after the answer.
		refreshData();
	}

	@Override
	public void onClick(View v) {
		// Acts by view id; a click from any other view only reloads the list.
		if (v.getId() == R.id.buddies_screen_requests_accept_all)
			Controllers.get().presence.acceptAllBuddyRequests();
		else if (v.getId() == R.id.buddies_screen_requests_decline_all)
			Controllers.get().presence.declineAllBuddyRequests();
		refreshData();
	}
}
