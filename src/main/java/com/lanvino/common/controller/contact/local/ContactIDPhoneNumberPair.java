package com.lanvino.common.controller.contact.local;

/**
 * A device contact id with the number that matched it.
 */
public class ContactIDPhoneNumberPair {
	public int id;
	public String phoneNumber;

	public ContactIDPhoneNumberPair(int id, String phoneNumber) {
		this.id = id;
		this.phoneNumber = phoneNumber;
	}
}
