/*
 * Binds BroadWorks directory entries into person rows: first and last name go to bind with null
 * picture and presence arguments, and the entry's number fills the note view.
 */
package com.lanvino.common.uireusable.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.lanvino.common.controller.contact.bw.BWContactDataObject;
import com.lanvino.common.uiframework.lists.recycler.AbstractRecyclerAdapter;
import com.solmetro.gd.R;

/**
 * The BroadWorks directory.
 */
public class BroadworksListAdapter extends AbstractRecyclerAdapter<BWContactDataObject, PersonViewHolder> {

	public BroadworksListAdapter(RecyclerView recyclerView) {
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
		BWContactDataObject entry = getDataProvider().getItemAt(position);
		holder.bind(entry.getFirstName(), entry.getLastName(), null, null);
		// Visibility is set on each bind, so the number shows whatever state a recycled holder's
		// note was left in.
		holder.note.setVisibility(View.VISIBLE);
		holder.note.setText(entry.getNumber());
	}
}
