package com.lanvino.common.controller.remotedebug;

/**
 * Text shown to the user about the remote debug connection.
 */
public class RemoteDebugStatusMessage {

	private final String mMessage;
	private final boolean mConnected;

	/**
	 * @param connected whether the message tells of a working connection
	 */
	public RemoteDebugStatusMessage(String message, boolean connected) {
		mMessage = message == null ? "" : message;
		mConnected = connected;
	}

	public String getMessage() {
		return mMessage;
	}

	public boolean isConnected() {
		return mConnected;
	}

	@Override
	public String toString() {
		return mMessage;
	}
}
