package com.lanvino.common.sdkwrapper;

import com.lanvino.common.controller.callmonitor.ActiveRichConversation;
import com.rendator.sdk.pb.Conversation;

/**
 * Changes of the call list, of media status and of statistics, reported by CallManager.
 */
public interface ICallManagerObserver {

	enum ECallListChangeType {
		Add,
		Remove
	}

	enum EMediaType {
		Audio,
		Video
	}

	void onCallListChanged(int callId, ECallListChangeType changeType);

	void onMediaStatusUpdated(int callId, EMediaType mediaType);

	void onCallStatisticsUpdated(int callId, Conversation.ConversationStatistics statistics);

	void onActiveRichConversationChanged(ActiveRichConversation activeRichConversation);
}
