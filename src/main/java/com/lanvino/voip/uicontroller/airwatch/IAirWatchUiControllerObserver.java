/*
 * Callbacks that AirWatchUiController sends to screens: authentication results and type, the
 * device-not-rooted event, error messages and progress dialog requests.
 */
package com.lanvino.voip.uicontroller.airwatch;

import com.lanvino.common.uicf.IUICtrlObserver;

public interface IAirWatchUiControllerObserver extends IUICtrlObserver {

	void onAuthenticateResult(boolean success, int authenticationType);

	void onAuthenticationTypeRetrieved(int authenticationType, boolean validateSso);

	void onDeviceNotRooted();

	void onErrorMessage(int errorMessageCode, String errorMessage);

	void onProgressDialogRequest(int requestCode);
}
