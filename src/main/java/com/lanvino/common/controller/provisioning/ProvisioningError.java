/*
 * Pairs an error kind with its message for observers. A null message becomes "", so getErrorMsg
 * never returns null.
 */
package com.lanvino.common.controller.provisioning;

public class ProvisioningError {

	private final EProvisioningError mError;
	private final String mErrorMsg;

	public ProvisioningError(EProvisioningError error, String errorMsg) {
		mError = error;
		mErrorMsg = errorMsg == null ? "" : errorMsg;
	}

	public EProvisioningError getError() {
		return mError;
	}

	public String getErrorMsg() {
		return mErrorMsg;
	}

	@Override
	public String toString() {
		return mError + ": " + mErrorMsg;
	}
}
