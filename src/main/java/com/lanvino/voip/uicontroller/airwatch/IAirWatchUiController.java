package com.lanvino.voip.uicontroller.airwatch;

import android.app.Activity;
import android.content.Context;

import com.lanvino.common.uicf.IUICtrlEvents;
import com.lanvino.common.uicf.IUIStateEnum;

/**
 * AirWatch actions for the UI. The authentication type is 1 for user name and password and 2 for
 * a passcode.
 */
public interface IAirWatchUiController extends IUICtrlEvents {

	static public enum EAirWatchUiCtrlState implements IUIStateEnum {
		eDefault
	}

	void authenticate(int authenticationType, String passcode);

	void authenticate(int authenticationType, String userName, String password);

	void checkActivityResult(int requestCode, int resultCode);

	void queryAuthenticationType(boolean validateSso);

	void validateSsoAuthentication(Context context, int ssoProfileId);

	void validateSsoSession(Activity activity);
}
