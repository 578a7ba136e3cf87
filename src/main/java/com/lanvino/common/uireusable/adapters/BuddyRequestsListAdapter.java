/*
 * Binds IBuddyRequest items into person rows: display name and URI as text, no picture or
 * presence, and the weight of the first name line marks requests not yet seen.
 */
package com.lanvino.common.uireusable.adapters;

import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.lanvino.common.controller.contact.buddy.IBuddyRequest;
import com.lanvino.common.uiframework.lists.recycler.AbstractRecyclerAdapter;

/**
 * Pending buddy requests; requests not seen yet are shown in bold.
 */
public class BuddyRequestsListAdapter extends AbstractRecyclerAdapter<IBuddyRequest, PersonViewHolder> {

	public BuddyRequestsListAdapter(RecyclerView recyclerView, int layoutId) {
		super(recyclerView, layoutId);
	}

	@Override
	protected PersonViewHolder provideNewViewHolder(View view, int viewType) {
		return new PersonViewHolder(view);
	}

	@Override
	protected void onNewViewHolderReady(PersonViewHolder holder, int viewType) {
	}

	@Override
	protected void onUpdateNeeded(PersonViewHolder holder, int position) {
		IBuddyRequest request = getDataProvider().getItemAt(position);
		holder.bind(request.getDisplayName(), request.getUri(), null, null);
		// Both weights are set on every bind, so a recycled holder that showed a new request does
		// not stay bold.
		holder.name1.setTypeface(null, request.isNewRequest() ? Typeface.BOLD : Typeface.NORMAL);
	}
}
