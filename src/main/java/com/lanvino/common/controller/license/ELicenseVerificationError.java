/*
 * Lists the outcomes of a licence key check, each with readable text for the user; eNone counts as
 * an accepted key and has an empty description.
 */
package com.lanvino.common.controller.license;

/**
 * Outcome of a licence key check.
 */
public enum ELicenseVerificationError {
	eNone(""),
	eEmptyKey("No licence key was entered."),
	eNoDeviceId("The device id could not be read."),
	eInvalidKey("The licence server did not accept the licence key."),
	eServerUnreachable("The licence server could not be reached.");

	private final String mDescription;

	ELicenseVerificationError(String description) {
		mDescription = description;
	}

	public String getDescription() {
		return mDescription;
	}
}
