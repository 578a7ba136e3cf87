package com.lanvino.common.controller.contact.genband;

import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.text.TextUtils;

import com.lanvino.common.controller.contact.buddy.Buddy;
import com.lanvino.common.controller.contact.buddy.SipBuddy;
import com.lanvino.common.controller.contact.buddy.XmppBuddy;
import com.lanvino.common.controller.contact.local.data.ContactFullInfo;
import com.lanvino.common.controller.contact.local.data.PhoneNumber;
import com.rendator.sdk.pb.Genbandsopi;

import java.util.ArrayList;
import java.util.List;

/**
 * Converts network address book entries to and from the server's entries, the contact screens'
 * ContactFullInfo and buddies. The entry's nickname is the key the server knows it by and becomes
 * the raw key of the ContactFullInfo; the primary contact is the friend's softphone.
 */
public class GenbandContactDataConversion {

	public static Genbandsopi.AddressBookEntry getAddressBookEntry(GenbandContactDataObject gdo) {
		return new Genbandsopi.AddressBookEntry()
				.setNickname(str(gdo.getName()))
				.setFirstName(str(gdo.getFirstName()))
				.setLastName(str(gdo.getLastName()))
				.setPrimaryContact(str(gdo.getPrimaryContact()))
				.setHomePhone(str(gdo.getHomePhoneNumber()))
				.setBusinessPhone(str(gdo.getBusinessPhoneNumber()))
				.setMobile(str(gdo.getMobile()))
				.setFax(str(gdo.getFax()))
				.setEmail(str(gdo.getEmail()))
				.setPhotoUrl(str(gdo.getPhotoURL()))
				.setBuddy(gdo.isBuddy());
	}

	/** Personal address book entries when isPab, directory search results otherwise. */
	public static ArrayList<GenbandContactDataObject> getDataObjectList(List<Genbandsopi.AddressBookEntry> entries, String accountId, boolean isPab) {
		ArrayList<GenbandContactDataObject> result = new ArrayList<GenbandContactDataObject>();
		if (entries == null)
			return result;
		for (Genbandsopi.AddressBookEntry e : entries) {
			GenbandContactDataObject gdo = new GenbandContactDataObject();
			gdo.setType(isPab ? GenbandContactDataObject.ContactType.ePab : GenbandContactDataObject.ContactType.eGab);
			gdo.setAccountId(accountId);
			gdo.setName(e.getNickname());
			gdo.setFirstName(e.getFirstName());
			gdo.setLastName(e.getLastName());
			gdo.setPrimaryContact(e.getPrimaryContact());
			gdo.setHomePhoneNumber(e.getHomePhone());
			gdo.setBusinessPhoneNumber(e.getBusinessPhone());
			gdo.setMobile(e.getMobile());
			gdo.setFax(e.getFax());
			gdo.setEmail(e.getEmail());
			gdo.setPhotoURL(TextUtils.isEmpty(e.getPhotoUrl()) ? null : e.getPhotoUrl());
			gdo.setBuddy(isPab && e.getBuddy());
			result.add(gdo);
		}
		return result;
	}

	/** An XMPP or SIP buddy shown among the friends; it watches presence by nature. */
	public static GenbandContactDataObject getDataObject(Buddy buddy) {
		GenbandContactDataObject gdo = new GenbandContactDataObject();
		gdo.setType(buddy instanceof XmppBuddy ? GenbandContactDataObject.ContactType.eXmpp : GenbandContactDataObject.ContactType.ePab);
		gdo.setAccountId(buddy.getAccount());
		gdo.setName(buddy.getDisplayName());
		gdo.setPrimaryContact(buddy.getImAddress());
		gdo.setMobile(buddy.getMobileNumber());
		gdo.setHomePhoneNumber(buddy.getHomeNumber());
		gdo.setBusinessPhoneNumber(buddy.getWorkNumber());
		gdo.setPhotoBitmap(buddy.getAvatarIcon());
		gdo.setPresence(buddy.getPresence());
		gdo.setBuddy(true);
		gdo.setSubscribed(buddy.getPresence() != null);
		return gdo;
	}

	/** The entry the friend edit screen collected: nickname, names, e-mail, numbers, softphone. */
	public static GenbandContactDataObject getDataObject(ContactFullInfo info) {
		GenbandContactDataObject gdo = new GenbandContactDataObject();
		gdo.setType(info.getType() == ContactFullInfo.ContactFullInfoType.GENBAND_DIRECTORY
				? GenbandContactDataObject.ContactType.eGab : GenbandContactDataObject.ContactType.ePab);
		gdo.setAccountId(info.getAccountId());
		gdo.setName(!TextUtils.isEmpty(info.getNickname()) ? info.getNickname() : info.getRawKey());
		gdo.setFirstName(info.getFirstName());
		gdo.setLastName(info.getLastName());
		gdo.setEmail(info.getEmail());
		gdo.setBuddy(info.isBuddyContact());
		for (PhoneNumber pn : info.getPhones()) {
			String number = pn.getNumber();
			if (TextUtils.isEmpty(number))
				continue;
			switch (pn.getSubType()) {
				case ContactFullInfo.SOFTPHONE_SUBTYPE:
					if (TextUtils.isEmpty(gdo.getPrimaryContact()))
						gdo.setPrimaryContact(number);
					break;
				case Phone.TYPE_HOME:
					gdo.setHomePhoneNumber(number);
					break;
				case Phone.TYPE_WORK:
					gdo.setBusinessPhoneNumber(number);
					break;
				case Phone.TYPE_FAX_WORK:
				case Phone.TYPE_FAX_HOME:
					gdo.setFax(number);
					break;
				case Phone.TYPE_MOBILE:
					gdo.setMobile(number);
					break;
				default:
					break;
			}
		}
		return gdo;
	}

	/** The friend as the contact screens show it, with the raw key set to its nickname. */
	public static ContactFullInfo getFriendsContactFullInfo(GenbandContactDataObject gdo) {
		ContactFullInfo info = new ContactFullInfo();
		info.setType(gdo.getType() == GenbandContactDataObject.ContactType.eGab
				? ContactFullInfo.ContactFullInfoType.GENBAND_DIRECTORY : ContactFullInfo.ContactFullInfoType.GENBAND_FRIEND);
		info.setRawKey(gdo.getName());
		info.setNickname(gdo.getName());
		info.setFirstName(gdo.getFirstName());
		info.setLastName(gdo.getLastName());
		info.setDisplayName(gdo.getDisplayName());
		info.setEmail(gdo.getEmail());
		info.setAccount(gdo.getAccountId());
		info.setBuddyContact(gdo.isBuddy());
		info.setPresence(gdo.getPresence());
		if (gdo.getLoadedPhotoBitmap() != null) {
			info.setPhoto(gdo.getLoadedPhotoBitmap());
			info.setHasPhoto(true);
		}
		addPhone(info, Phone.TYPE_HOME, gdo.getHomePhoneNumber());
		addPhone(info, Phone.TYPE_WORK, gdo.getBusinessPhoneNumber());
		addPhone(info, Phone.TYPE_MOBILE, gdo.getMobile());
		addPhone(info, Phone.TYPE_FAX_WORK, gdo.getFax());
		if (!TextUtils.isEmpty(gdo.getPrimaryContact())) {
			info.addPhone(new PhoneNumber(PhoneNumber.EPhoneNumberType.eImCustom, ContactFullInfo.SOFTPHONE_SUBTYPE,
					gdo.getPrimaryContact(), true, null, null));
			info.setExtension(gdo.getPrimaryContact());
		}
		return info;
	}

	/** An XMPP friend as an XMPP buddy, for the vCard screen. */
	public static XmppBuddy getXmppBuddy(GenbandContactDataObject gdo) {
		XmppBuddy buddy = new XmppBuddy();
		buddy.setUsername(gdo.getPrimaryContact());
		buddy.setAccount(gdo.getAccountId());
		buddy.setDisplayName(gdo.getDisplayName());
		buddy.setPresence(gdo.getPresence());
		buddy.setAvatarIcon(gdo.getLoadedPhotoBitmap());
		return buddy;
	}

	/** The friend as a SIP buddy for the IM controller. */
	public static Buddy getSipBuddy(GenbandContactDataObject gdo) {
		SipBuddy buddy = new SipBuddy(gdo.getAccountId(), gdo.getPrimaryContact(), -1, gdo.getDisplayName());
		buddy.setMobileNumber(gdo.getMobile());
		buddy.setHomeNumber(gdo.getHomePhoneNumber());
		buddy.setWorkNumber(gdo.getBusinessPhoneNumber());
		buddy.setPresence(gdo.getPresence());
		buddy.setAvatarIcon(gdo.getLoadedPhotoBitmap());
		return buddy;
	}

	private static void addPhone(ContactFullInfo info, int subType, String number) {
		if (!TextUtils.isEmpty(number))
			info.addPhone(new PhoneNumber(PhoneNumber.EPhoneNumberType.ePhoneNumber, subType, number, false, null, null));
	}

	private static String str(String s) {
		return s == null ? "" : s;
	}
}
