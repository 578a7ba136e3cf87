package com.lanvino.common.controller.remotedebug;

/**
 * A remote debug message could not be read or sent.
 */
public class RemoteDebugException extends Exception {

	private static final long serialVersionUID = 1L;

	public RemoteDebugException(String message) {
		super(message);
	}
}
