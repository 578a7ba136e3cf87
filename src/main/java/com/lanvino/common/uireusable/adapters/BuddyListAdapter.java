/*
 * Binds Buddy objects into person rows of a caller-chosen layout, passing display name, IM
 * address, avatar icon and presence straight to PersonViewHolder.bind; new holders need no extra
 * setup, and any formatting is left to bind.
 */
package com.lanvino.common.uireusable.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.lanvino.common.controller.contact.buddy.Buddy;
import com.lanvino.common.uiframework.lists.recycler.AbstractRecyclerAdapter;

/**
 * The buddies with their presence.
 */
public class BuddyListAdapter extends AbstractRecyclerAdapter<Buddy, PersonViewHolder> {

	public BuddyListAdapter(RecyclerView recyclerView, int layoutId) {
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
		Buddy buddy = getDataProvider().getItemAt(position);
		holder.bind(buddy.getDisplayName(), buddy.getImAddress(), buddy.getAvatarIcon(), buddy.getPresence());
	}
}
