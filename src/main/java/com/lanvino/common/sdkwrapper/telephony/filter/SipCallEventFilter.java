package com.lanvino.common.sdkwrapper.telephony.filter;

import com.rendator.sdk.SipConversation;

/**
 * Lets through the events of the given conversations only.
 */
public class SipCallEventFilter {
	private final int[] mHandles;

	public SipCallEventFilter(int... conversationHandles) {
		mHandles = conversationHandles;
	}

	public boolean accept(SipConversation conversation) {
		for (int h : mHandles) {
			if (h == conversation.handle())
				return true;
		}
		return false;
	}
}
