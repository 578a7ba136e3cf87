/*
 * Checked exception that carries a GDServiceErrorCode beside its message; only code in this
 * package can construct it.
 */
package com.solmetro.gd.icc;

/**
 * Service exception
 */

public final class GDServiceException extends Exception {

	private final GDServiceErrorCode errorCode;

	GDServiceException(GDServiceErrorCode errorCode, String message) {
		super(message);
		this.errorCode = errorCode;
	}
}
