package com.lanvino.voip.ui.contacts.base.interfaces;

import com.lanvino.common.controller.contact.local.data.PhoneNumber;

public interface IIMPresenceExtensionChooseCallback {

	/** The extension picked in the extension dialog; "" clears it. */
	void onIMPresenceChoosen(String presence);

	void onSoftphoneSubTypeChanged(int newSubType, PhoneNumber number);

	void onSoftphoneDeleted(PhoneNumber number);

	void onSoftphoneNumberChanged(String oldNumber, PhoneNumber number);
}
