package com.lanvino.common.controller.featurex;

/**
 * Progress of the provisioning login for the FeatureX login pages.
 */
public interface IFeatureXCtrlObserver {

	int LOGIN_RESPONSE_FAILED = 0;
	int LOGIN_RESPONSE_LOGGED_IN = 1;
	int LOGIN_RESPONSE_WAITING = 2;

	/**
	 * @param aResponse LOGIN_RESPONSE_LOGGED_IN, LOGIN_RESPONSE_WAITING or LOGIN_RESPONSE_FAILED
	 */
	void onLoginResponse(int aResponse);
}
