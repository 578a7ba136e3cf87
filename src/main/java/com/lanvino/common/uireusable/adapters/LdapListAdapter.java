/*
 * Shows LDAP search results in a RecyclerView: rows inflate person_list_item_relative into
 * PersonViewHolders, and onUpdateNeeded binds the entry at each position from the base adapter's
 * data provider.
 */
package com.lanvino.common.uireusable.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.lanvino.common.controller.contact.ldap.LdapContactDataObject;
import com.lanvino.common.uiframework.lists.recycler.AbstractRecyclerAdapter;
import com.solmetro.gd.R;

/**
 * Results of an LDAP directory search.
 */
public class LdapListAdapter extends AbstractRecyclerAdapter<LdapContactDataObject, PersonViewHolder> {

	public LdapListAdapter(RecyclerView recyclerView) {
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
		LdapContactDataObject entry = getDataProvider().getItemAt(position);
		// Passing a null photo and presence shows the default avatar and hides the presence icon
		// and note; the department takes the second name slot.
		holder.bind(entry.getDisplayName(), entry.getDepartment(), null, null);
	}
}
