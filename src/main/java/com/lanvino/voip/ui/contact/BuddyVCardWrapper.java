package com.lanvino.voip.ui.contact;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanvino.voip.R;

/**
 * Wrapper used for User interface elements caching for XMPP buddy details.
 */
class BuddyVCardWrapper {

	/**
	 * Holds the vCard detail screen views. Each getter calls findViewById only on first use and
	 * caches the result. If an id is absent, the getter returns null and retries on each call.
	 */
	private View mBaseView;
	
	private ImageView mContactImage;
	private TextView mContactName;
	private ImageView mPresenceImage;
	private TextView mPresenceNote;
	private LinearLayout mPhoneContainer;
	
	private Button mSendIMButton;

	private EditText mDisplayName;

	public BuddyVCardWrapper(View aBaseView) {
		mBaseView = aBaseView;
	}

	/**
	 * Get contact image icon.
	 */
	public ImageView getContactImage() {
		if (mContactImage == null) {
			mContactImage = (ImageView) mBaseView.findViewById(R.id.buddy_vcard_ivContactImage);
		}
		return mContactImage;
	}
	
	/**
	 * Get contact name text view
	 */
	public TextView getContactName() {
		if (mContactName == null) {
			mContactName = (TextView) mBaseView.findViewById(R.id.buddy_vcard_tvContactName);
		}
		return mContactName;
	}
	
	/**
	 * Get contact presence icon.
	 */
	public ImageView getPresenceImage() {
		if (mPresenceImage == null) {
			mPresenceImage = (ImageView) mBaseView.findViewById(R.id.buddy_vcard_ivPresenceImage);
		}
		return mPresenceImage;
	}

	/**
	 * Get contact presence note text view.
	 */
	public TextView getPresenceNote() {
		if (mPresenceNote == null) {
			mPresenceNote = (TextView) mBaseView.findViewById(R.id.buddy_vcard_tvPresenceNote);
		}
		return mPresenceNote;
	}
	
	/**
	 * Get Linear Layout containing phone numbers.
	 */
	public LinearLayout getPhoneContainer() {
		if (mPhoneContainer == null) {
			// Returns the parent layout of the phone list. Rows are expected to be added into this
			// container.
			mPhoneContainer = (LinearLayout) mBaseView.findViewById(R.id.buddy_vcard_llPhoneContainer_parent);
		}
		return mPhoneContainer;
	}
	
	/**
	 * Get Edit Text containing Display name.
	 */
	public EditText getDisplayName() {
		// The display name is an EditText, so the name shown here can be edited on this screen.
		if (mDisplayName == null) {
			mDisplayName = (EditText) mBaseView.findViewById(R.id.buddy_vcard_etDisplayName);
		}
		return mDisplayName;
	}

	/**
	 * Get Send IM button.
	 */
	public Button getSendIMButton() {
		if (mSendIMButton == null) {
			mSendIMButton = (Button) mBaseView.findViewById(R.id.buddy_vcard_ibSendIM);
		}
		return mSendIMButton;
	}
}
