package com.lanvino.common.mdm.gd.exceptions;

/**
 * No installed application offers the requested service.
 */
public class NoGoodServiceAppFoundException extends Exception {

	private static final long serialVersionUID = 1L;

	public NoGoodServiceAppFoundException(String service) {
		super("No application found for service: " + service);
	}
}
