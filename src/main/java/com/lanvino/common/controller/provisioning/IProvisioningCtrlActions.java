package com.lanvino.common.controller.provisioning;

import android.content.Context;

public interface IProvisioningCtrlActions {

	EProvisioningLoginState getLoginState();

	EUserType getUserType();

	/**
	 * Logs in at serverUrl (ProvisioningServerUrl when empty) and applies the provisioned
	 * settings and accounts.
	 */
	void logIn(String username, String password, String serverUrl, boolean rememberPassword);

	void logOut();

	/** The user went on without logging in. */
	void setSkippedLogin(boolean skipped);

	/** Sends a request of the given type with the stored credentials. */
	void triggerProvisioningRequest(ProvisioningUtils.EProvType type);

	/** The page where a new user signs up (onboarding). */
	String getCcsOnboardingURL();

	/** Keeps the cookies of the given site, so that revertCookies can put them back. */
	void saveAllCookies(String url, Context context);

	void revertCookies(String url, Context context);
}
