/*
 * Builds a new ContactFullInfo of type LDAP from one directory entry. The department becomes the
 * company, and each non-empty number becomes a phone entry; the entry's id and jabber value are
 * not copied.
 */
package com.lanvino.common.controller.contact.ldap;

import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.text.TextUtils;

import com.lanvino.common.controller.contact.local.data.ContactFullInfo;
import com.lanvino.common.controller.contact.local.data.PhoneNumber;

/**
 * Turns an LDAP directory entry into the contact the contact screens show.
 */
public class LdapContactDataConversion {

	public static ContactFullInfo getDirectoryContactFullInfo(LdapContactDataObject data) {
		ContactFullInfo info = new ContactFullInfo();
		info.setType(ContactFullInfo.ContactFullInfoType.LDAP);
		info.setFirstName(data.getFirstName());
		info.setLastName(data.getLastName());
		info.setDisplayName(data.getDisplayName());
		info.setEmail(data.getEmailAddress());
		info.setCompany(data.getDepartment());
		// Phones are added as mobile, work, home, then softphone. The softphone uses eImCustom
		// with SOFTPHONE_SUBTYPE, the same form that ContactsController reads IM softphone rows
		// into and writes back as IM rows.
		addPhone(info, PhoneNumber.EPhoneNumberType.ePhoneNumber, Phone.TYPE_MOBILE, data.getMobilePhone());
		addPhone(info, PhoneNumber.EPhoneNumberType.ePhoneNumber, Phone.TYPE_WORK, data.getBusinessPhoneNumber());
		addPhone(info, PhoneNumber.EPhoneNumberType.ePhoneNumber, Phone.TYPE_HOME, data.getHomePhoneNumber());
		addPhone(info, PhoneNumber.EPhoneNumberType.eImCustom, ContactFullInfo.SOFTPHONE_SUBTYPE, data.getSoftphone());
		return info;
	}

	/**
	 * TextUtils.isEmpty is true for null and "", so fields left at LdapContactDataObject's ""
	 * default add no phone; an entry with only a mobile number gets one phone.
	 */
	private static void addPhone(ContactFullInfo info, PhoneNumber.EPhoneNumberType type, int subType, String number) {
		if (!TextUtils.isEmpty(number))
			info.addPhone(new PhoneNumber(type, subType, number, false, null, null));
	}
}
