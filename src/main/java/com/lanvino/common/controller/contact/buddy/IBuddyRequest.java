package com.lanvino.common.controller.contact.buddy;

/**
 * A request of a remote party to see our presence, waiting for the user's answer.
 */
public interface IBuddyRequest {

	enum EBuddyRequestType {
		Xmpp,
		Genband
	}

	enum EXmppResponseType {
		Accept,
		Block
	}

	enum EGenbandResponseType {
		Approve,
		ApproveAndAdd,
		Decline,
		ShowOffline
	}

	String getUri();

	String getDisplayName();

	String getAccountNickname();

	EBuddyRequestType getType();

	boolean isNewRequest();
}
