package com.lanvino.common.controller.contact.buddy;

/**
 * A SIP presence buddy: the extension of a device contact on a SIP account with IM/presence.
 */
public class SipBuddy extends Buddy {

	public SipBuddy() {
	}

	public SipBuddy(String account, String imAddress, int contactId, String displayName) {
		setAccount(account);
		setImAddress(imAddress);
		setContactId(contactId);
		setDisplayName(displayName);
	}
}
