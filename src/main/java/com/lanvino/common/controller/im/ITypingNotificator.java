package com.lanvino.common.controller.im;

/**
 * Receives the typing events a {@link TypingNotificator} works out from the local key strokes and
 * from the remote party's typing state.
 */
public interface ITypingNotificator {

	enum ETypingNotification {
		/** the local user started typing */
		SendTyping,
		/** the local user stopped typing for a while */
		StopTyping,
		/** the local user keeps typing; the "typing" state is to be sent again */
		StillTyping,
		/** the remote party's typing state timed out */
		ClearTyping
	}

	void onNotifyEvent(ETypingNotification notification);
}
