package com.lanvino.common.controller.provisioning;

/**
 * Where the login at the provisioning server stands.
 */
public enum EProvisioningLoginState {
	LoggedOut,
	TryingToLogin,
	LoggedIn
}
