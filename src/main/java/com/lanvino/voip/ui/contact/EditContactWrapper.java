package com.lanvino.voip.ui.contact;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.lanvino.voip.R;

/**
 * Views of the contact edit screen of the tab generation (layout contacts_edit): the fields as in
 * the main editor, and its own save/cancel buttons, photo and extension row.
 */
class EditContactWrapper extends com.lanvino.voip.ui.contacts.wrappers.EditContactWrapper {

	private final View mBaseView;

	EditContactWrapper(View aBaseView) {
		super(aBaseView);
		mBaseView = aBaseView;
	}

	public View getSaveContactButton() {
		return mBaseView.findViewById(R.id.contacts_edit_ibSaveContact);
	}

	public View getCancelButton() {
		return mBaseView.findViewById(R.id.contacts_edit_ibCancel);
	}

	@Override
	public ImageView getContactImage() {
		return (ImageView) mBaseView.findViewById(R.id.contacts_edit_ivContactImage);
	}

	@Override
	public Button getExtensionButton() {
		return (Button) mBaseView.findViewById(R.id.contacts_edit_ibSelectExtension);
	}

	/** The row of the extension title and button. */
	public View getExtensionContainer() {
		return (View) getExtensionButton().getParent();
	}
}
