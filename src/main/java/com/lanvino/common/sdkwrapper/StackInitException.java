package com.lanvino.common.sdkwrapper;

/**
 * The SIP stack could not be (re)initialised.
 */
public class StackInitException extends Exception {
	private static final long serialVersionUID = 1L;

	public StackInitException(String message) {
		super(message);
	}
}
