/*
 * Callbacks of the AirWatch controller: passcode and user-name/password authentication results,
 * the retrieved authentication type, error codes with messages, and device and execution events.
 */
package com.lanvino.common.controller.airwatch;

import com.lanvino.common.uicf.IRealCtrlObserver;

public interface IAirWatchControllerObserver extends IRealCtrlObserver {

	void onDeviceNotRooted();

	void onErrorMessage(int inErrorMessageCode, String inErrorMessage);

	void onAuthenticationPasscode(boolean isSuccess);

	void onAuthenticationTypeRetrieved(int inAuthType, boolean inValidateSso);

	void onAuthenticationUserPass(boolean isSuccess);

	void onExecutionStarted(int inControlNumber);
}
