/*
 * Connects screens to the core license controller. isLicensed and validateLicense go straight to
 * the license controller's actions, which the constructor fetches once. The controller's results
 * reach this object as its observer and are relayed to UI observers through notifyObserver. The
 * constructor registers with the license controller and onUiCtrlShutDown unregisters, so events
 * reach screens only between the two calls.
 */
package com.lanvino.voip.uicontroller.license;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.IControllerObserver;
import com.lanvino.common.controller.license.ELicenseType;
import com.lanvino.common.controller.license.ELicenseVerificationError;
import com.lanvino.common.controller.license.ILicenseCtrlActions;
import com.lanvino.common.controller.license.ILicenseCtrlObserver;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uicf.SpecUICtrl;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.voip.uicontroller.IUIController;

/**
 * UI side of the licence controller: forwards the checks and passes the results on.
 */
public class LicenseUiCtrl extends SpecUICtrl<ILicenseUiCtrlObserver, ILicenseUiCtrlActions, ILicenseUiCtrlActions.ELicenseUiCtrlState>
		implements ILicenseUiCtrlActions, ILicenseCtrlObserver {

	private IUIController mUiCtrl;
	private IRealCtrlBase<IControllerObserver, IController> mController;
	private ILicenseCtrlActions mLicenseCtrl;

	public LicenseUiCtrl(IUIController uiCtrl, IRealCtrlBase<IControllerObserver, IController> controller) {
		mUiCtrl = uiCtrl;
		mController = controller;
		// Caches the actions interface, so later calls need not walk the controller chain again.
		mLicenseCtrl = mController.getEvents().getLicenseCtrl().getEvents();
		mController.getEvents().getLicenseCtrl().getObservable().attachObserver(this);
	}

	@Override
	public ILicenseUiCtrlActions getUICtrlEvents() {
		return this;
	}

	@Override
	public void onUiCtrlShutDown() {
		// Undoes the constructor's attach. Without it the license controller would keep this
		// object registered and keep calling it after shutdown.
		mController.getEvents().getLicenseCtrl().getObservable().detachObserver(this);
	}

	@Override
	public boolean isLicensed(ELicenseType licenseType) {
		return mLicenseCtrl.isLicensed(licenseType);
	}

	@Override
	public void validateLicense(ELicenseType licenseType, String enteredKey) {
		mLicenseCtrl.validateLicense(licenseType, enteredKey);
	}

	@Override
	public void onRequestedLicenseVerified(final ELicenseType licenseType, final boolean isVerified,
			final String message, final ELicenseVerificationError error) {
		// A validateLicense outcome arrives here and goes on as onRequestedLicenseVerified2 with
		// the same four values. The parameters are final so the anonymous action can capture them.
		notifyObserver(new INotificationAction<ILicenseUiCtrlObserver>() {
			@Override
			public void execute(ILicenseUiCtrlObserver observer) {
				observer.onRequestedLicenseVerified2(licenseType, isVerified, message, error);
			}
		});
	}

	@Override
	public void onSdkLicenseValidateFailure(final String errorTitle, final String message) {
		notifyObserver(new INotificationAction<ILicenseUiCtrlObserver>() {
			@Override
			public void execute(ILicenseUiCtrlObserver observer) {
				observer.onSdkLicenseValidateFailure(errorTitle, message);
			}
		});
	}
}
