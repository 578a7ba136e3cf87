package com.lanvino.common.controller.contact.local;

import com.lanvino.common.controller.contact.local.data.ContactData;
import com.lanvino.common.controller.contact.local.data.PhoneNumber;

/**
 * A contact with one of its numbers, for instance the one a message goes to.
 */
public class ContactDataPhoneNumberPair {
	public ContactData contactData;
	public PhoneNumber phoneNumber;

	public ContactDataPhoneNumberPair(ContactData contactData, PhoneNumber phoneNumber) {
		this.contactData = contactData;
		this.phoneNumber = phoneNumber;
	}
}
