/*
 * Holds a SipConversation together with the SDK events seen for it: the new-conversation event
 * given at construction, and the latest state-change event, which is set later through its setter.
 * The one-argument constructor leaves both events and the line handle null until they are set.
 */
package com.lanvino.common.controller.callmonitor;

import com.rendator.sdk.SipConversation;
import com.rendator.sdk.pb.Conversation;

/**
 * A conversation of a shared line that is not (yet) a call of this application, with the SDK
 * event that announced it and the monitored line it belongs to.
 */
public class ActiveRichConversation {

	private final SipConversation mConversation;
	private Conversation.ConversationEvents.NewConversationEvent mNewConversationEvent;
	private Conversation.ConversationEvents.ConversationStateChangedEvent mConversationStateChangedEvent;
	private String mMonitoredLineHandle;

	public ActiveRichConversation(SipConversation conversation) {
		mConversation = conversation;
	}

	/**
	 * The localAddress argument is stored as the monitored line handle.
	 */
	public ActiveRichConversation(SipConversation conversation,
			Conversation.ConversationEvents.NewConversationEvent event, String localAddress) {
		mConversation = conversation;
		mNewConversationEvent = event;
		mMonitoredLineHandle = localAddress;
	}

	public SipConversation getConversation() {
		return mConversation;
	}

	public Conversation.ConversationEvents.NewConversationEvent getNewConversationEvent() {
		return mNewConversationEvent;
	}

	public Conversation.ConversationEvents.ConversationStateChangedEvent getConversationStateChangedEvent() {
		return mConversationStateChangedEvent;
	}

	/**
	 * Replaces any earlier state-change event, so only the latest one is kept.
	 */
	public void setConversationStateChangedEvent(Conversation.ConversationEvents.ConversationStateChangedEvent event) {
		mConversationStateChangedEvent = event;
	}

	public String getMonitoredLineHandle() {
		return mMonitoredLineHandle;
	}

	public void setMonitoredLineHandle(String monitoredLineHandle) {
		mMonitoredLineHandle = monitoredLineHandle;
	}
}
