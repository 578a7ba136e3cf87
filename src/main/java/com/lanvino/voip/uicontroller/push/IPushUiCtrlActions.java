/*
 * Declares the push actions for screens: read or save the GCM registration id tied to an app
 * version, and prepare the app for shutdown.
 */
package com.lanvino.voip.uicontroller.push;

import com.lanvino.common.uicf.IUICtrlEvents;
import com.lanvino.common.uicf.IUIStateEnum;

public interface IPushUiCtrlActions extends IUICtrlEvents {

	static public enum EPushUiCtrlState implements IUIStateEnum {
		eDefault
	}

	String getGcmRegistrationId(int currentAppVersion);

	void saveGcmRegistrationId(String regId, int versionCode);

	void prepareAppShutdown();
}
