/*
 * Callbacks for remote sync: connected, disconnected, no account enabled for sync, and errors with
 * a code and message.
 */
package com.lanvino.common.controller.remotesync;

import com.lanvino.common.uicf.IRealCtrlObserver;

public interface IRemoteSyncCtrlObserver extends IRealCtrlObserver {
	void onConnected();
	void onDisconnected();
	/** No account has remote sync enabled. */
	void onSyncAccountsDisabled();
	void onSyncError(int errorCode, String errorMessage);
}
