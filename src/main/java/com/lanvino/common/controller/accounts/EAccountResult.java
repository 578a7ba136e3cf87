package com.lanvino.common.controller.accounts;

/**
 * Result of an account operation. Details (e.g. the missing mandatory EAccSetting, or the new
 * nickname) and the error message live on the shared enum constant, so each call that sets them
 * overwrites them for every holder.
 */
public enum EAccountResult {
	Success,
	NotFound,
	DuplicateNickname,
	MaxAccountsReached,
	EmptyMandatoryField,
	NotUniqueUserDomain,
	LicenseCheckFailed,
	CellDataNotEnabled,
	CallInProgress;

	private Object mResultDetails;
	private String mErrorMessage = "";

	public Object getResultDetails() {
		return mResultDetails;
	}

	public void setResultDetails(Object details) {
		mResultDetails = details;
	}

	public String getErrorMessage() {
		return mErrorMessage;
	}

	public void setErrorMessage(String message) {
		mErrorMessage = message;
	}
}
