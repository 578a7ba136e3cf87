package com.lanvino.common.uireusable.adapters;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;

import com.lanvino.common.controller.contact.genband.GenbandContactDataObject;
import com.lanvino.common.uiframework.anyncbitmap.ImageLoader;
import com.lanvino.common.uiframework.lists.recycler.AbstractRecyclerAdapter;
import com.solmetro.gd.R;

/**
 * The network address book (friends) with presence and the photos the friend data brings (the
 * image loader of local contact photos has none of theirs).
 */
public class GbFriendsListAdapter extends AbstractRecyclerAdapter<GenbandContactDataObject, PersonViewHolder> {
	public GbFriendsListAdapter(RecyclerView recyclerView, ImageLoader imageLoader) {
		super(recyclerView, R.layout.person_list_item_relative);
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
		GenbandContactDataObject friend = getDataProvider().getItemAt(position);
		// A friend without first and last name (as an accepted request adds it) shows its nickname.
		boolean named = !TextUtils.isEmpty(friend.getFirstName()) || !TextUtils.isEmpty(friend.getLastName());
		holder.bind(named ? friend.getFirstName() : friend.getDisplayName(), named ? friend.getLastName() : null,
				friend.getLoadedPhotoBitmap(), friend.getPresence());
	}
}
