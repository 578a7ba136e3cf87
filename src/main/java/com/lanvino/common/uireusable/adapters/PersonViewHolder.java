/*
 * Keeps one person row's views, found once by id in the constructor, and fills them in bind, which
 * LdapListAdapter calls for each position.
 */
package com.lanvino.common.uireusable.adapters;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvino.common.controller.presence.Presence;
import com.lanvino.common.uiframework.lists.recycler.AbstractRecyclerAdapter;
import com.solmetro.gd.R;

/**
 * Row of a person list: photo, name in two parts, presence icon and note.
 */
public class PersonViewHolder extends AbstractRecyclerAdapter.AbstractViewHolder {
	final ImageView photo;
	final ImageView presenceIcon;
	final TextView name1;
	final TextView name2;
	final TextView note;

	public PersonViewHolder(View view) {
		super(view);
		// These ids belong to person_list_item_relative, so the row view must come from that
		// layout or these fields are null.
		photo = (ImageView) view.findViewById(R.id.person_list_item_relative_avatar);
		presenceIcon = (ImageView) view.findViewById(R.id.person_list_item_relative_presence);
		name1 = (TextView) view.findViewById(R.id.person_list_item_relative_first_name);
		name2 = (TextView) view.findViewById(R.id.person_list_item_relative_last_name);
		note = (TextView) view.findViewById(R.id.person_list_item_relative_last_presence_note);
	}

	/** Shows the name, the photo (default avatar when null) and the presence (none when null). */
	void bind(String first, String second, Bitmap photoBitmap, Presence presence) {
		name1.setText(first);
		name2.setText(second);
		// Rows are recycled, so without the default-avatar branch a row would keep the previous
		// person's photo.
		if (photoBitmap != null) {
			photo.setImageBitmap(photoBitmap);
		} else {
			photo.setImageResource(R.drawable.default_avatar);
		}
		// Visibility is set on every bind for the same reason: a reused row bound earlier with a
		// presence would otherwise still show it.
		presenceIcon.setVisibility(presence == null ? View.GONE : View.VISIBLE);
		note.setVisibility(presence == null ? View.GONE : View.VISIBLE);
		if (presence != null) {
			presenceIcon.setImageDrawable(presence.getStatus().getIcon());
			note.setText(presence.getPresenceNote());
		}
	}
}
