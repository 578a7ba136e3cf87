package com.lanvino.common.controller.contact.buddy;

import android.graphics.Bitmap;

import com.lanvino.common.controller.presence.Presence;
import com.lanvino.common.customelements.internal.views.indexer.IndexedItem;

/**
 * A presence buddy: an IM address on one of the accounts, with the numbers and the presence the
 * buddy list shows. BuddyDB stores the SIP ones; XmppBuddy adds the roster data.
 */
public class Buddy implements IndexedItem, IBuddy {

	private String mDisplayName;
	private String mMobileNumber;
	private String mHomeNumber;
	private String mWorkNumber;
	private String mSoftphone;
	private String mImUri;
	private String mAccount;
	private int mContactId = -1;
	private Presence mPresence;
	private Bitmap mAvatarIcon;

	public String getDisplayName() { return mDisplayName; }
	public void setDisplayName(String displayName) { mDisplayName = displayName; }

	public String getMobileNumber() { return mMobileNumber; }
	public void setMobileNumber(String number) { mMobileNumber = number; }

	public String getHomeNumber() { return mHomeNumber; }
	public void setHomeNumber(String number) { mHomeNumber = number; }

	public String getWorkNumber() { return mWorkNumber; }
	public void setWorkNumber(String number) { mWorkNumber = number; }

	public String getSoftphone() { return mSoftphone; }
	public void setSoftphone(String softphone) { mSoftphone = softphone; }

	/** The buddy's IM address, "user@domain". */
	public String getImAddress() { return mImUri; }
	public void setImAddress(String address) { mImUri = address; }
	public void setimUri(String imUri) { mImUri = imUri; }

	/** Nickname of the account the buddy belongs to. */
	public String getAccount() { return mAccount; }

	/** SIP for the buddies of BuddyDB; XmppBuddy answers XMPP. */
	public EBuddyType getBuddyType() { return EBuddyType.SIP; }
	public void setAccount(String account) { mAccount = account; }

	/** Id of the device contact the buddy was made from, -1 if none. */
	public int getContactId() { return mContactId; }
	public void setContactId(int contactId) { mContactId = contactId; }

	public Presence getPresence() { return mPresence; }
	public void setPresence(Presence presence) { mPresence = presence; }

	/** True while the buddy's presence shows it reachable. */
	public boolean isOnline() { return mPresence != null && !mPresence.isStatusOffline(); }

	@Override
	public Character getIndexLetter() {
		String name = mDisplayName != null && mDisplayName.trim().length() > 0 ? mDisplayName.trim() : getImAddress();
		return name == null || name.isEmpty() || !Character.isLetter(name.charAt(0)) ? '#' : Character.toUpperCase(name.charAt(0));
	}

	public Bitmap getAvatarIcon() { return mAvatarIcon; }
	public void setAvatarIcon(Bitmap avatar) { mAvatarIcon = avatar; }
}
