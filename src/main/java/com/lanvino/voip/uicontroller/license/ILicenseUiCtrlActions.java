/*
 * Declares what license screens can call: ask whether a license type is licensed, and submit an
 * entered key for checking against that type.
 */
package com.lanvino.voip.uicontroller.license;

import com.lanvino.common.controller.license.ELicenseType;
import com.lanvino.common.uicf.IUICtrlEvents;
import com.lanvino.common.uicf.IUIStateEnum;

public interface ILicenseUiCtrlActions extends IUICtrlEvents {

	static public enum ELicenseUiCtrlState implements IUIStateEnum {
		eDefault
	}

	boolean isLicensed(ELicenseType licenseType);

	void validateLicense(ELicenseType licenseType, String enteredKey);
}
