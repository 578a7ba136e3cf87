package com.lanvino.common.uireusable.busevents;

/**
 * Posted on the event bus when a screen's search field opens or closes.
 */
public class SearchHandlerEvent {
	public static final int SEARCH_CLOSED = 0;
	public static final int SEARCH_OPENED = 1;

	private final int mEventType;

	public SearchHandlerEvent(int eventType) {
		mEventType = eventType;
	}

	/** {@link #SEARCH_OPENED} or {@link #SEARCH_CLOSED} */
	public int getEventType() {
		return mEventType;
	}
}
