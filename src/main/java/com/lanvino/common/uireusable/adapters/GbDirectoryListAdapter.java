/*
 * Binds directory search results into fixed person rows: display name and primary contact as text,
 * the entry's photo bitmap, and null presence.
 */
package com.lanvino.common.uireusable.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.lanvino.common.controller.contact.genband.GenbandContactDataObject;
import com.lanvino.common.uiframework.lists.recycler.AbstractRecyclerAdapter;
import com.solmetro.gd.R;

/**
 * Results of a network directory search.
 */
public class GbDirectoryListAdapter extends AbstractRecyclerAdapter<GenbandContactDataObject, PersonViewHolder> {

	public GbDirectoryListAdapter(RecyclerView recyclerView) {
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
		GenbandContactDataObject entry = getDataProvider().getItemAt(position);
		// Only a photo already loaded on the entry is used; nothing here starts a load, so a
		// missing one stays null.
		holder.bind(entry.getDisplayName(), entry.getPrimaryContact(), entry.getLoadedPhotoBitmap(), null);
	}
}
