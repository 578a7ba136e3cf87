/*
 * Fans each SDK conversation event of one account out to handlers held in three kinds of slots.
 * TelephonyFeature.listen and stopListening add and remove the filtered entries, which are keyed
 * by handler, so adding the same handler again replaces its filter. The default and global slots
 * each hold one handler, and setting one replaces the previous handler. The slots are volatile or
 * concurrent, so handlers can be changed while an event is being dispatched.
 */
package com.lanvino.common.sdkwrapper.telephony.listener;

import com.lanvino.common.sdkwrapper.telephony.filter.SipCallEventFilter;
import com.rendator.sdk.SipConversation;
import com.rendator.sdk.handler.SipConversationHandler;
import com.rendator.sdk.pb.Conversation.ConversationEvents;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

/**
 * The conversation handler of one SIP account. Each event goes to the default (per-account)
 * listener, then to the listeners whose filter accepts the conversation (the running telephony
 * features), then to the global listener.
 */
public class SipCallListener implements SipConversationHandler {
	private volatile SipConversationHandler mDefault;
	private volatile SipConversationHandler mGlobal;
	/**
	 * The iteration order of this map is not defined, so filtered handlers have no fixed order
	 * among themselves.
	 */
	private final Map<SipConversationHandler, SipCallEventFilter> mListeners = new ConcurrentHashMap<SipConversationHandler, SipCallEventFilter>();

	/**
	 * Replaces any earlier default handler; only one is kept.
	 */
	public void addDefaultConversationListener(SipConversationHandler handler) {
		mDefault = handler;
	}

	public void removeDefaultConversationListener() {
		mDefault = null;
	}

	public void addGlobalConversationListener(SipConversationHandler handler) {
		mGlobal = handler;
	}

	public void removeGlobalConversationListener() {
		mGlobal = null;
	}

	public void addConversationListener(SipConversationHandler handler, SipCallEventFilter filter) {
		mListeners.put(handler, filter);
	}

	public void removeConversationListener(SipConversationHandler handler) {
		mListeners.remove(handler);
	}

	/**
	 * Each volatile slot is read once into a local, so a remove between the null check and the
	 * call cannot lead to calling null. A filtered handler removed while the map is being iterated
	 * may still receive the current event, because ConcurrentHashMap iterators are weakly
	 * consistent.
	 */
	private void dispatch(SipConversation conversation, Consumer<SipConversationHandler> call) {
		SipConversationHandler handler = mDefault;
		if (handler != null)
			call.accept(handler);
		for (Map.Entry<SipConversationHandler, SipCallEventFilter> e : mListeners.entrySet()) {
			if (e.getValue() == null || e.getValue().accept(conversation))
				call.accept(e.getKey());
		}
		// Read again after the filtered handlers, so a global handler set or cleared by one of
		// them applies to this same event.
		handler = mGlobal;
		if (handler != null)
			call.accept(handler);
	}

	@Override
	public void onNewConversationEvent(final SipConversation conversation, final ConversationEvents.NewConversationEvent event) {
		// Every event method passes a lambda that calls the same method on each chosen handler, so
		// all events share one dispatch path and order.
		dispatch(conversation, h -> h.onNewConversationEvent(conversation, event));
	}

	@Override
	public void onConversationEndedEvent(final SipConversation conversation, final ConversationEvents.ConversationEndedEvent event) {
		dispatch(conversation, h -> h.onConversationEndedEvent(conversation, event));
	}

	@Override
	public void onConversationStateChangedEvent(final SipConversation conversation, final ConversationEvents.ConversationStateChangedEvent event) {
		dispatch(conversation, h -> h.onConversationStateChangedEvent(conversation, event));
	}

	@Override
	public void onConversationStateChangeRequestEvent(final SipConversation conversation, final ConversationEvents.ConversationStateChangeRequestEvent event) {
		dispatch(conversation, h -> h.onConversationStateChangeRequestEvent(conversation, event));
	}

	@Override
	public void onConversationMediaChangedEvent(final SipConversation conversation, final ConversationEvents.ConversationMediaChangedEvent event) {
		dispatch(conversation, h -> h.onConversationMediaChangedEvent(conversation, event));
	}

	@Override
	public void onConversationMediaChangeRequestEvent(final SipConversation conversation, final ConversationEvents.ConversationMediaChangeRequestEvent event) {
		dispatch(conversation, h -> h.onConversationMediaChangeRequestEvent(conversation, event));
	}

	@Override
	public void onConversationStatisticsUpdatedEvent(final SipConversation conversation, final ConversationEvents.ConversationStatisticsUpdatedEvent event) {
		dispatch(conversation, h -> h.onConversationStatisticsUpdatedEvent(conversation, event));
	}

	@Override
	public void onRedirectRequestEvent(final SipConversation conversation, final ConversationEvents.RedirectRequestEvent event) {
		dispatch(conversation, h -> h.onRedirectRequestEvent(conversation, event));
	}

	@Override
	public void onTransferRequestEvent(final SipConversation conversation, final ConversationEvents.TransferRequestEvent event) {
		dispatch(conversation, h -> h.onTransferRequestEvent(conversation, event));
	}

	@Override
	public void onTransferProgressEvent(final SipConversation conversation, final ConversationEvents.TransferProgressEvent event) {
		dispatch(conversation, h -> h.onTransferProgressEvent(conversation, event));
	}
}
