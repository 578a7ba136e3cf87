package com.lanvino.common.util.broadworks.object;

/**
 * The Xsi CallLogs directory of the user: the placed, received and missed calls.
 */
public class CallLogs {

	private CallLogsEntries placed = new CallLogsEntries();

	private CallLogsEntries received = new CallLogsEntries();

	private CallLogsEntries missed = new CallLogsEntries();

	public CallLogsEntries getPlaced() {
		return placed;
	}

	public CallLogsEntries getReceived() {
		return received;
	}

	public CallLogsEntries getMissed() {
		return missed;
	}
}
