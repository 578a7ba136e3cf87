package com.lanvino.common.controller.contact.buddy;

import com.lanvino.common.controller.presence.Presence;

/**
 * A buddy as the buddy lists of the tab activity see it.
 */
public interface IBuddy {
	enum EBuddyType {
		SIP,
		XMPP
	}

	EBuddyType getBuddyType();
	String getDisplayName();
	String getImAddress();
	String getAccount();
	int getContactId();
	Presence getPresence();
}
