package com.lanvino.common.controller.contact.local.data;

import android.content.Context;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.text.TextUtils;

import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Utils;

/**
 * One number of a contact. The main type tells a phone number from a SIP address, an IM entry or
 * a discovered number; the sub type is the provider's Phone.TYPE_* code, or one of the negative
 * markers the screens use (-999 softphone, -888 SIP address, -666 discovery).
 */
public class PhoneNumber {

	public enum EPhoneNumberType {
		ePhoneNumber,
		eSipAddress,
		eImCustom,
		eDiscovery;

		/** The contacts provider's mimetype of a data row of this type. */
		public String getPhoneNumberType() {
			switch (this) {
			case eSipAddress: return android.provider.ContactsContract.CommonDataKinds.SipAddress.CONTENT_ITEM_TYPE;
			case eImCustom: return android.provider.ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE;
			default: return Phone.CONTENT_ITEM_TYPE;
			}
		}
	}

	private EPhoneNumberType mMainType = EPhoneNumberType.ePhoneNumber;
	private int mSubType = Phone.TYPE_MOBILE;
	private String mNumber = "";
	private boolean mIsExtension;
	private String mSubtypeLabel;
	private String mDomain;
	private Long mDataId;

	public PhoneNumber() {
	}

	public PhoneNumber(EPhoneNumberType mainType, int subType, String number, boolean isExtension, String subtypeLabel, String domain) {
		mMainType = mainType;
		mSubType = subType;
		mNumber = number;
		mIsExtension = isExtension;
		mSubtypeLabel = subtypeLabel;
		mDomain = domain;
	}

	public PhoneNumber(PhoneNumber other) {
		this(other.mMainType, other.mSubType, other.mNumber, other.mIsExtension, other.mSubtypeLabel, other.mDomain);
		mDataId = other.mDataId;
	}

	public EPhoneNumberType getMainType() { return mMainType; }
	public void setMainType(EPhoneNumberType mainType) { mMainType = mainType; }

	public int getSubType() { return mSubType; }
	public void setSubType(int subType) { mSubType = subType; }

	public String getSubtypeLabel() { return mSubtypeLabel; }
	public void setSubtypeLabel(String label) { mSubtypeLabel = label; }

	public String getDomain() { return mDomain; }
	public void setDomain(String domain) { mDomain = domain; }

	/** The id of the provider's data row of this number, null if it has none. */
	public Long getDataId() { return mDataId; }
	public void setDataId(Long dataId) { mDataId = dataId; }

	public boolean isExtension() { return mIsExtension; }
	public void setExtension(boolean isExtension) { mIsExtension = isExtension; }

	public String getNumber() { return mNumber; }
	public void setNumber(String number) { mNumber = number; }

	/**
	 * The number with its domain ("user@domain") or without it ("user").
	 */
	public String getNumber(boolean withDomain) {
		if (mNumber == null)
			return null;
		int at = mNumber.indexOf('@');
		if (!withDomain)
			return at < 0 ? mNumber : mNumber.substring(0, at);
		if (at < 0 && !TextUtils.isEmpty(mDomain))
			return mNumber + "@" + mDomain;
		return mNumber;
	}

	/**
	 * The label of the sub type as the device's contacts app shows it ("Mobile", "Work", or the
	 * custom label); the stored label for the negative markers.
	 */
	public String getSubTypeString() {
		if (mSubType == ContactFullInfo.SOFTPHONE_SUBTYPE && TextUtils.isEmpty(mSubtypeLabel))
			return LocalString.getStr(com.google.android.gms.R.string.tPhoneTypeSoftphone);
		if (mSubType < 0 || mMainType != EPhoneNumberType.ePhoneNumber && mSubtypeLabel != null)
			return mSubtypeLabel == null ? "" : mSubtypeLabel;
		Context ctx = Utils.getContext();
		if (ctx == null)
			return mSubtypeLabel == null ? "" : mSubtypeLabel;
		return String.valueOf(Phone.getTypeLabel(ctx.getResources(), mSubType, mSubtypeLabel));
	}
}
