package com.lanvino.common.controller.provisioning;

public enum EProvisioningError {
	/** The provisioning server refused the login, or could not be reached. */
	ProvLoginError,
	/** An automatic login with the stored credentials failed. */
	SikpReLoginError,
	/** The server asked for the provisioned data to be wiped. */
	WipeData
}
