/*
 * Translates provisioning login states and errors into the three integer login responses that the
 * FeatureX login page observers receive. It attaches itself to the provisioning controller's
 * observable in onStartCtrl and detaches in onDestroyCtrl, so those two calls must come in that
 * order.
 */
package com.lanvino.common.controller.featurex;

import android.content.Context;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.provisioning.EProvisioningLoginState;
import com.lanvino.common.controller.provisioning.IProvisioningCtrlObserver;
import com.lanvino.common.controller.provisioning.ProvisioningError;
import com.lanvino.common.uicf.RCtrlBase;
import com.lanvino.common.util.INotificationAction;

/**
 * Reports the progress of the provisioning login to the FeatureX login pages.
 */
public class FeatureXController extends RCtrlBase<IFeatureXCtrlObserver, FeatureXController>
		implements IProvisioningCtrlObserver {

	private IController mController;

	public FeatureXController(IController controller) {
		mController = controller;
	}

	@Override
	public FeatureXController getEvents() {
		return this;
	}

	@Override
	public void onStartCtrl(IController controller, Context context) {
		// Replaces the controller given to the constructor; onDestroyCtrl detaches from this one.
		mController = controller;
		mController.getProvisioningCtrl().getObservable().attachObserver(this);
	}

	@Override
	public void onReadyCtrl() {
	}

	@Override
	public void onDestroyCtrl() {
		mController.getProvisioningCtrl().getObservable().detachObserver(this);
	}

	@Override
	public void onProvisioningLoginStateChanged(EProvisioningLoginState loginState) {
		switch (loginState) {
		case LoggedIn:
			fireOnLoginResponse(IFeatureXCtrlObserver.LOGIN_RESPONSE_LOGGED_IN);
			break;
		case TryingToLogin:
			fireOnLoginResponse(IFeatureXCtrlObserver.LOGIN_RESPONSE_WAITING);
			break;
		// Other login states send nothing, so the pages keep the last response they got.
		default:
			break;
		}
	}

	@Override
	public void onProvisioningError(ProvisioningError error) {
		// Any provisioning error counts as a failed login, whatever its kind.
		fireOnLoginResponse(IFeatureXCtrlObserver.LOGIN_RESPONSE_FAILED);
	}

	private void fireOnLoginResponse(final int response) {
		notifyObserver(new INotificationAction<IFeatureXCtrlObserver>() {
			@Override
			public void execute(IFeatureXCtrlObserver observer) {
				observer.onLoginResponse(response);
			}
		});
	}
}
