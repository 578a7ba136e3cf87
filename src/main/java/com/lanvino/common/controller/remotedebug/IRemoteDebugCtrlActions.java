/*
 * Operations of the remote debug (help desk) controller. They cover starting and ending the
 * connection, its timer and status, and the reference id of the console session. They send
 * responses, errors and pings, and take callbacks for the outcome of sending the log archive.
 */
package com.lanvino.common.controller.remotedebug;

public interface IRemoteDebugCtrlActions {

	/** Signs in at RemoteDebugAuthUrl and opens the WebSocket to RemoteDebugUrl. */
	void start();

	void disconnect();

	boolean isConnected();

	void statusChanged(RemoteDebugStatusMessage message, EHdaConnectionStatus type);

	void startConnectionTimer(int timeout);

	EHdaConnectionStatus getCurrentConnectionStatus();

	String getLastReferenceId();

	void setLastReferenceId(String lastReferenceId);

	/**
	 * Each send method throws RemoteDebugException when the message cannot be sent.
	 */
	void sendResponse(String content) throws RemoteDebugException;

	void sendResponseNewThread(String content) throws RemoteDebugException;

	void sendError(String content) throws RemoteDebugException;

	void sendPing() throws RemoteDebugException;

	void appExit();

	void logSettingsToLog();

	void onSendLogSuccess(String referenceId);

	void onSendLogFailed();

	void onSendLogFailed(String error);

	void onSendLogCanceled();

	void onSendLogArchiveCreated();

	void onSendLogArchiveCreationFailed();
}
