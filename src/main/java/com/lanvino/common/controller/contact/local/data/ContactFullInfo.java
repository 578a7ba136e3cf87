package com.lanvino.common.controller.contact.local.data;

import android.text.TextUtils;

import com.lanvino.common.controller.presence.Presence;

import java.util.ArrayList;

/**
 * Everything the contact screens show and edit: the list data plus company, e-mail, SIP address,
 * the numbers, and the IM/presence extension with its domain and account. Softphones are the
 * numbers marked with sub type SOFTPHONE_SUBTYPE.
 */
public class ContactFullInfo extends ContactData {

	public enum ContactFullInfoType {
		LOCAL,
		GENBAND_FRIEND,
		GENBAND_DIRECTORY,
		LDAP,
		BROADWORKS,
		/** A social-network friend without a local contact. */
		FACEBOOK_ONLY,
		/** A local contact that carries a social-network friend's link and user id. */
		eFacebookMerged
	}

	public static final int SOFTPHONE_SUBTYPE = -999;

	private ContactFullInfoType mType = ContactFullInfoType.LOCAL;
	private String mCompany;
	private String mEmail;
	private String mSipAddress;
	private String mExtension;
	private String mDomain;
	private String mAccountId;
	private String mNickname;
	private String mRawKey;
	private boolean mFavourite;
	private boolean mBuddyContact;
	private boolean mPhotoChanged;
	private Presence mPresence;
	private ArrayList<PhoneNumber> mPhones = new ArrayList<PhoneNumber>();

	public ContactFullInfo() {
	}

	public ContactFullInfo(ContactData data) {
		super(data);
		if (data instanceof ContactFullInfo) {
			ContactFullInfo o = (ContactFullInfo) data;
			mType = o.mType;
			mCompany = o.mCompany;
			mEmail = o.mEmail;
			mSipAddress = o.mSipAddress;
			mExtension = o.mExtension;
			mDomain = o.mDomain;
			mAccountId = o.mAccountId;
			mNickname = o.mNickname;
			mRawKey = o.mRawKey;
			mFavourite = o.mFavourite;
			mBuddyContact = o.mBuddyContact;
			mPhotoChanged = o.mPhotoChanged;
			mPresence = o.mPresence;
			for (PhoneNumber pn : o.mPhones)
				mPhones.add(new PhoneNumber(pn));
		}
		if (data != null && data.isFacebookMerged())
			mType = ContactFullInfoType.eFacebookMerged;
	}

	public ContactFullInfoType getType() { return mType; }
	public void setType(ContactFullInfoType type) { mType = type; }
	public boolean isFacebookOnly() { return mType == ContactFullInfoType.FACEBOOK_ONLY; }

	public String getCompany() { return mCompany; }
	public void setCompany(String company) { mCompany = company; }

	public String getEmail() { return mEmail; }
	public void setEmail(String email) { mEmail = email; }

	public String getSipAddress() { return mSipAddress; }
	public void setSipAddress(String sipAddress) { mSipAddress = sipAddress; }

	public String getExtension() { return mExtension; }
	public void setExtension(String extension) { mExtension = extension; }
	public boolean containsExtension() { return !TextUtils.isEmpty(mExtension); }

	public String getDomain() { return mDomain; }
	public void setDomain(String domain) { mDomain = domain; }

	/** "extension@domain", the extension alone when there is no domain, null without extension. */
	public String getExtensionWithDomain() {
		if (!containsExtension())
			return null;
		return TextUtils.isEmpty(mDomain) || mExtension.contains("@") ? mExtension : mExtension + "@" + mDomain;
	}

	public String getAccountId() { return mAccountId; }
	public void setAccount(String accountId) { mAccountId = accountId; }

	public String getNickname() { return mNickname; }
	public void setNickname(String nickname) { mNickname = nickname; }

	public String getRawKey() { return mRawKey; }
	public void setRawKey(String rawKey) { mRawKey = rawKey; }

	public boolean getFavourite() { return mFavourite; }
	public void setFavourite(boolean favourite) { mFavourite = favourite; }

	public boolean isBuddyContact() { return mBuddyContact; }
	public void setBuddyContact(boolean buddyContact) { mBuddyContact = buddyContact; }

	public boolean isPhotoChanged() { return mPhotoChanged; }
	public void setPhotoChanged(boolean photoChanged) { mPhotoChanged = photoChanged; }

	public Presence getPresence() { return mPresence; }
	public void setPresence(Presence presence) { mPresence = presence; }

	public ArrayList<PhoneNumber> getPhones() { return mPhones; }
	public void setPhones(ArrayList<PhoneNumber> phones) { mPhones = phones == null ? new ArrayList<PhoneNumber>() : phones; }
	public void addPhone(PhoneNumber phone) { mPhones.add(phone); }
	public void clearPhones() { mPhones.clear(); }

	public ArrayList<PhoneNumber> getSoftphones() {
		ArrayList<PhoneNumber> result = new ArrayList<PhoneNumber>();
		for (PhoneNumber pn : mPhones) {
			if (pn.getSubType() == SOFTPHONE_SUBTYPE)
				result.add(pn);
		}
		return result;
	}

	/**
	 * Fallback order: display name, "first last", nickname, extension, first number, "".
	 */
	public String getDisplayNameForUI() {
		if (!TextUtils.isEmpty(getDisplayName()) && getDisplayName().trim().length() > 0)
			return getDisplayName();
		String name = String.format("%s %s", getFirstName() == null ? "" : getFirstName(),
				getLastName() == null ? "" : getLastName()).trim();
		if (name.length() > 0)
			return name;
		if (!TextUtils.isEmpty(mNickname))
			return mNickname;
		if (containsExtension())
			return getExtensionWithDomain();
		for (PhoneNumber pn : mPhones) {
			if (!TextUtils.isEmpty(pn.getNumber()))
				return pn.getNumber();
		}
		return "";
	}
}
