package com.lanvino.common.controller.contact.buddy;

/**
 * An XMPP roster buddy. The user name is the bare JID that BuddyDB stores; the IM address is the
 * same JID unless set apart.
 */
public class XmppBuddy extends Buddy {

	private String mUsername;
	private VCard mVCard;

	@Override
	public EBuddyType getBuddyType() { return EBuddyType.XMPP; }

	public String getUsername() { return mUsername; }
	public void setUsername(String username) { mUsername = username; }

	@Override
	public String getImAddress() {
		return super.getImAddress() != null ? super.getImAddress() : mUsername;
	}

	@Override
	public void setImAddress(String address) {
		super.setImAddress(address);
		if (mUsername == null)
			mUsername = address;
	}

	public VCard getVCard() { return mVCard; }
	public void setVCard(VCard vCard) { mVCard = vCard; }
}
