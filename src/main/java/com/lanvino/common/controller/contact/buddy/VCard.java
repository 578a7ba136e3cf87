/*
 * Holds the vCard data of an XMPP buddy: formatted, family and given names, organization, JID,
 * account, avatar and a list of telephone entries. Each entry keeps its type as a plain string:
 * addPhone takes any text, while insertPhoneNumber stores an EPhoneType's enum name. Getters exist
 * for the formatted name, phones, account and avatar only.
 */
package com.lanvino.common.controller.contact.buddy;

import android.graphics.Bitmap;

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

	/** The vCard TEL types a buddy's numbers are published under. */
	public enum EPhoneType {
		Home, Work, Voice, Pager, Cell, Video, Bbs, Modem, Isdn, Pcs, Preferred
	}

	private String mFormattedName;
	/**
	 * getPhoneList returns this list itself, so changes by callers change the vCard.
	 */
	private final List<PhoneNumberType> mPhones = new ArrayList<PhoneNumberType>();
	private String mAccount;
	private String mJid;
	private String mOrganization;
	private String mFamilyName;
	private String mGivenName;
	private Bitmap mAvatar;

	public String getFormattedName() { return mFormattedName; }
	public void setFormattedName(String name) { mFormattedName = name; }

	public List<PhoneNumberType> getPhoneList() { return mPhones; }
	public void addPhone(String type, String number) { mPhones.add(new PhoneNumberType(type, number)); }
	/**
	 * Cell with "5550100" is stored as type "Cell" and number "5550100".
	 */
	public void insertPhoneNumber(EPhoneType type, String number) { addPhone(type.name(), number); }

	/** Nickname of the account the vCard was fetched with. */
	public String getAccount() { return mAccount; }
	public void setAccount(String account) { mAccount = account; }
	public void setJid(String jid) { mJid = jid; }
	public void setOrganization(String organization) { mOrganization = organization; }
	public void setFamilyName(String familyName) { mFamilyName = familyName; }
	public void setGivenName(String givenName) { mGivenName = givenName; }
	public Bitmap getAvatar() { return mAvatar; }
	public void setAvatar(Bitmap avatar) { mAvatar = avatar; }
}
