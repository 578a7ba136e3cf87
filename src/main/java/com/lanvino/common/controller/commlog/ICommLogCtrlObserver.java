package com.lanvino.common.controller.commlog;

import com.lanvino.common.uicf.IRealCtrlObserver;

/**
 * Observer of a call log controller (local or BroadWorks).
 */
public interface ICommLogCtrlObserver extends IRealCtrlObserver {
	/** Entries were added, deleted or changed. */
	void onLogListUpdated();
	/** The number of unread missed calls may have changed. */
	void onMissedCallListUpdated(int missedCallCount);
	/** The list was queried again; positions from before are stale. */
	void onCallLogCursorRefreshed();
}
