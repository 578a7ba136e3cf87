package com.lanvino.voip.ui.contacts.base.interfaces;

import com.lanvino.common.controller.contact.local.data.ContactFullInfo;

public interface IContactsAddToExistingCallback {

	/** The contact the user picked, and the number or key the list was opened for. */
	void onExistingContactSelected(ContactFullInfo contact, String key);
}
