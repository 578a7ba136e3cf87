/*
 * Caches the child views of one favourites row. Each getter runs findViewById on its first call
 * and returns the stored view afterwards, so a reused row pays for the lookup only once.
 */
package com.lanvino.voip.ui.contacts.wrappers;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.solmetro.gd.R;

/**
 * Holds the views of one favourites row (contacts_list_item), looked up once per row.
 */
public class FavouriteItemWrapper {

	/**
	 * The row's root view; all five lookups search below it.
	 */
	private final View mBaseView;
	private ImageView mImage;
	private TextView mFirstName;
	private TextView mLastName;
	private ImageView mPresence;
	private TextView mPresenceNote;

	public FavouriteItemWrapper(View aBaseView) {
		mBaseView = aBaseView;
	}

	public ImageView getFavouriteImage() {
		// If the id is missing, findViewById returns null, the field stays null, and the lookup
		// runs again on the next call.
		if (mImage == null)
			mImage = (ImageView) mBaseView.findViewById(R.id.contact_image);
		return mImage;
	}

	public TextView getFavouriteFirstName() {
		if (mFirstName == null)
			mFirstName = (TextView) mBaseView.findViewById(R.id.cl_contact_first_name);
		return mFirstName;
	}

	public TextView getFavouriteLastName() {
		if (mLastName == null)
			mLastName = (TextView) mBaseView.findViewById(R.id.cl_contact_last_name);
		return mLastName;
	}

	public ImageView getPresence() {
		if (mPresence == null)
			mPresence = (ImageView) mBaseView.findViewById(R.id.cl_presence_status_iv);
		return mPresence;
	}

	public TextView getPresenceNote() {
		if (mPresenceNote == null)
			mPresenceNote = (TextView) mBaseView.findViewById(R.id.cl_buddy_note);
		return mPresenceNote;
	}
}
