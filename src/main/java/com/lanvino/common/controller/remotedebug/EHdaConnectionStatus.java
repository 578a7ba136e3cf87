package com.lanvino.common.controller.remotedebug;

/**
 * State of the connection to the help desk (remote debug) server.
 */
public enum EHdaConnectionStatus {
	UNDEFINED,
	DISCONNECTED,
	DISCONNECTED_REMOTELY,
	CONNECTING,
	CONNECTED,
	CONNECTED_TO_CONSOLE,
	UNAUTHORIZED,
	ERROR
}
