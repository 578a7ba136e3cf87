/*
 * Resolves the contact edit screen's views from one base view. Every getter searches the view tree
 * again on each call and keeps nothing, so a caller that uses a view often can hold the result
 * itself.
 */
package com.lanvino.voip.ui.contacts.wrappers;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.solmetro.gd.R;

/**
 * Looks up the views of the contact edit screen.
 */
public class EditContactWrapper {

	/**
	 * The root of the edit layout; every lookup here searches below it.
	 */
	private final View mBaseView;

	public EditContactWrapper(View aBaseView) {
		mBaseView = aBaseView;
	}

	public ImageView getContactImage() {
		return (ImageView) mBaseView.findViewById(R.id.contact_edit_contact_image);
	}

	public EditText getFirstName() {
		return (EditText) mBaseView.findViewById(R.id.contact_edit_etFirstName);
	}

	public EditText getLastName() {
		return (EditText) mBaseView.findViewById(R.id.contact_edit_etLastName);
	}

	public EditText getCompany() {
		return (EditText) mBaseView.findViewById(R.id.contact_edit_etCompany);
	}

	public EditText getEmail() {
		return (EditText) mBaseView.findViewById(R.id.contact_edit_etEmail);
	}

	public EditText getSipAddress() {
		return (EditText) mBaseView.findViewById(R.id.contact_edit_etSipAddress);
	}

	/**
	 * The row around the SIP address field, returned uncast as a plain View.
	 */
	public View getSipAddressContainer() {
		return mBaseView.findViewById(R.id.contact_edit_llSipAddress);
	}

	/** Shows the IM/presence extension; a click opens the extension chooser. */
	public Button getExtensionButton() {
		return (Button) mBaseView.findViewById(R.id.contact_edit_presence_extension);
	}

	/**
	 * Returned as a plain View, so any view type under this id works without a cast.
	 */
	public View getAddPhoneButton() {
		return mBaseView.findViewById(R.id.contact_edit_phone_add);
	}
}
