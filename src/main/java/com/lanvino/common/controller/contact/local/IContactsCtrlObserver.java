package com.lanvino.common.controller.contact.local;

import com.lanvino.common.uicf.IRealCtrlObserver;

public interface IContactsCtrlObserver extends IRealCtrlObserver {

	/** The device contacts were read again. */
	void onContactListChanged();

	void onContactDeleted();

	/** The index of the contacts' numbers was rebuilt. */
	void onPhoneNumberListUpdated();
}
