/*
 * Builds a BROADWORKS ContactFullInfo from a directory entry: the names, a display name joined
 * from them, the number as a work phone and the user id as a softphone IM entry, each phone added
 * only when its text is not empty.
 */
package com.lanvino.common.controller.contact.bw;

import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.text.TextUtils;

import com.lanvino.common.controller.contact.local.data.ContactFullInfo;
import com.lanvino.common.controller.contact.local.data.PhoneNumber;

/**
 * Turns a BroadWorks directory entry into the contact the contact screens show.
 */
public class BWContactDataConversion {

	public static ContactFullInfo getContactFullInfo(BWContactDataObject data) {
		ContactFullInfo info = new ContactFullInfo();
		info.setType(ContactFullInfo.ContactFullInfoType.BROADWORKS);
		info.setFirstName(data.getFirstName());
		info.setLastName(data.getLastName());
		// The names are never null, so "" and "Smith" give "Smith" after the trim.
		info.setDisplayName((data.getFirstName() + " " + data.getLastName()).trim());
		if (!TextUtils.isEmpty(data.getNumber()))
			info.addPhone(new PhoneNumber(PhoneNumber.EPhoneNumberType.ePhoneNumber, Phone.TYPE_WORK, data.getNumber(), false, null, null));
		// The user id goes in as a custom IM entry with the softphone subtype.
		if (!TextUtils.isEmpty(data.getUserID()))
			info.addPhone(new PhoneNumber(PhoneNumber.EPhoneNumberType.eImCustom, ContactFullInfo.SOFTPHONE_SUBTYPE, data.getUserID(), true, null, null));
		return info;
	}
}
