package com.lanvino.common.observers;

/**
 * A call log entry was written for a call.
 */
public interface ILogObserver {
	void OnLogChange(int callId, int direction);
}
