package com.lanvino.common.controller.contact.local;

public interface IContactsCtrlObserver {

	/** The device contacts were read again. */
	void onContactListChanged();

	void onContactDeleted();

	/** The index of the contacts' numbers was rebuilt. */
	void onPhoneNumberListUpdated();
}
