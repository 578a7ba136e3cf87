/*
 * Links the UI and the AirWatch controller in both directions. UI calls such as authenticate,
 * queryAuthenticationType and the SSO checks go straight to the AirWatch controller. That
 * controller's callbacks come back here and are re-sent to each attached UI observer through
 * notifyObserver. The constructor registers this object with the AirWatch controller's observable
 * and onUiCtrlShutDown removes it, so shutdown must run before the object is dropped or callbacks
 * keep arriving. The two authentication callbacks are merged into one observer event that carries
 * a type number.
 */
package com.lanvino.voip.uicontroller.airwatch;

import android.app.Activity;
import android.content.Context;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.IControllerObserver;
import com.lanvino.common.controller.airwatch.IAirWatchController;
import com.lanvino.common.controller.airwatch.IAirWatchControllerObserver;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uicf.SpecUICtrl;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.voip.uicontroller.IUIController;

/**
 * Forwards the AirWatch actions of the UI to the AirWatch controller and passes its events on to
 * the UI observers.
 */
public class AirWatchUiController extends SpecUICtrl<IAirWatchUiControllerObserver, IAirWatchUiController, IAirWatchUiController.EAirWatchUiCtrlState>
		implements IAirWatchUiController, IAirWatchControllerObserver {

	/**
	 * fireOnAuthenticateResult attaches one of these type numbers so observers can tell which of
	 * the two authentication callbacks produced the result.
	 */
	private static final int AUTH_TYPE_USER_PASS = 1;
	private static final int AUTH_TYPE_PASSCODE = 2;

	private IUIController mUiCtrl;
	private IRealCtrlBase<IControllerObserver, IController> mController;
	private IAirWatchController mAirWatchCtrl;

	public AirWatchUiController(IUIController uiCtrl, IRealCtrlBase<IControllerObserver, IController> controller) {
		mUiCtrl = uiCtrl;
		mController = controller;
		// The actions target is resolved once here, while the observable is looked up again at
		// shutdown to detach.
		mAirWatchCtrl = mController.getEvents().getAirWatchCtrl().getEvents();
		mController.getEvents().getAirWatchCtrl().getObservable().attachObserver(this);
	}

	@Override
	public IAirWatchUiController getUICtrlEvents() {
		return this;
	}

	@Override
	public void onUiCtrlShutDown() {
		mController.getEvents().getAirWatchCtrl().getObservable().detachObserver(this);
	}

	// actions

	@Override
	public void authenticate(int authenticationType, String passcode) {
		mAirWatchCtrl.authenticateUser(passcode);
	}

	@Override
	public void authenticate(int authenticationType, String userName, String password) {
		mAirWatchCtrl.authenticateUser(userName, password);
	}

	@Override
	public void checkActivityResult(int requestCode, int resultCode) {
		mAirWatchCtrl.checkActivityResult(requestCode, resultCode);
	}

	@Override
	public void queryAuthenticationType(boolean validateSso) {
		mAirWatchCtrl.queryAuthenticationType(validateSso);
	}

	@Override
	public void validateSsoAuthentication(Context context, int ssoProfileId) {
		mAirWatchCtrl.validateSsoAuthentication(context, ssoProfileId);
	}

	@Override
	public void validateSsoSession(Activity activity) {
		mAirWatchCtrl.validateSsoSession(activity);
	}

	// events of the AirWatch controller

	@Override
	public void onDeviceNotRooted() {
		// Each callback wraps its call in an INotificationAction so notifyObserver can run it once
		// per attached observer.
		notifyObserver(new INotificationAction<IAirWatchUiControllerObserver>() {
			@Override
			public void execute(IAirWatchUiControllerObserver observer) {
				observer.onDeviceNotRooted();
			}
		});
	}

	@Override
	public void onErrorMessage(final int inErrorMessageCode, final String inErrorMessage) {
		notifyObserver(new INotificationAction<IAirWatchUiControllerObserver>() {
			@Override
			public void execute(IAirWatchUiControllerObserver observer) {
				observer.onErrorMessage(inErrorMessageCode, inErrorMessage);
			}
		});
	}

	@Override
	public void onAuthenticationPasscode(boolean isSuccess) {
		// A passcode result is reported with type 2, for example onAuthenticationPasscode(false)
		// becomes onAuthenticateResult(false, 2).
		fireOnAuthenticateResult(isSuccess, AUTH_TYPE_PASSCODE);
	}

	@Override
	public void onAuthenticationUserPass(boolean isSuccess) {
		fireOnAuthenticateResult(isSuccess, AUTH_TYPE_USER_PASS);
	}

	@Override
	public void onAuthenticationTypeRetrieved(final int inAuthType, final boolean inValidateSso) {
		notifyObserver(new INotificationAction<IAirWatchUiControllerObserver>() {
			@Override
			public void execute(IAirWatchUiControllerObserver observer) {
				observer.onAuthenticationTypeRetrieved(inAuthType, inValidateSso);
			}
		});
	}

	@Override
	public void onExecutionStarted(final int inControlNumber) {
		notifyObserver(new INotificationAction<IAirWatchUiControllerObserver>() {
			@Override
			public void execute(IAirWatchUiControllerObserver observer) {
				// The control number from the AirWatch controller is passed on as the request code
				// of a progress dialog request.
				observer.onProgressDialogRequest(inControlNumber);
			}
		});
	}

	/**
	 * The parameters are final so the anonymous action can read them when notifyObserver runs it.
	 */
	private void fireOnAuthenticateResult(final boolean success, final int authenticationType) {
		notifyObserver(new INotificationAction<IAirWatchUiControllerObserver>() {
			@Override
			public void execute(IAirWatchUiControllerObserver observer) {
				observer.onAuthenticateResult(success, authenticationType);
			}
		});
	}
}
