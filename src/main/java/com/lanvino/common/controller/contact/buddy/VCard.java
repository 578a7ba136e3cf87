package com.lanvino.common.controller.contact.buddy;

import java.util.ArrayList;
import java.util.List;

/**
 * The vCard of an XMPP buddy: its name and the telephone numbers it publishes.
 */
public class VCard {

	public static class PhoneNumberType {
		public String type;
		public String number;

		public PhoneNumberType(String type, String number) {
			this.type = type;
			this.number = number;
		}
	}

	private String mFormattedName;
	private final List<PhoneNumberType> mPhones = new ArrayList<PhoneNumberType>();

	public String getFormattedName() { return mFormattedName; }
	public void setFormattedName(String name) { mFormattedName = name; }

	public List<PhoneNumberType> getPhoneList() { return mPhones; }
	public void addPhone(String type, String number) { mPhones.add(new PhoneNumberType(type, number)); }
}
