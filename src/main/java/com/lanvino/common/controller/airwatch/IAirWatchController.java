package com.lanvino.common.controller.airwatch;

import android.app.Activity;
import android.content.Context;

/**
 * Actions of the AirWatch controller, which talks to the AirWatch (MDM) service.
 */
public interface IAirWatchController {

	void applyRestrictions();

	void authenticateUser(String inPasscode);

	void authenticateUser(String inUserName, String inPassword);

	void checkActivityResult(int inRequestCode, int inResultCode);

	void queryAuthenticationType(boolean inValidateSSO);

	void validateSsoAuthentication(Context inCtx, int inSSOProfileID);

	void validateSsoSession(Activity inActivity);
}
