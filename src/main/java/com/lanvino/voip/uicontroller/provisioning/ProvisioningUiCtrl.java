/*
 * Connects the login screens to the core provisioning controller. Login, logout, the skipped-login
 * flag and the state query go to the provisioning controller's actions, which the constructor
 * fetches. Login state changes and provisioning errors reach this object as the controller's
 * observer and are relayed to UI observers. showRegeventDialog sends the signed-in-elsewhere event
 * the same way, but it is not in IProvisioningUiCtrlActions, so callers need this concrete class.
 * The constructor's registration lasts until onUiCtrlShutDown.
 */
package com.lanvino.voip.uicontroller.provisioning;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.IControllerObserver;
import com.lanvino.common.controller.provisioning.EProvisioningLoginState;
import com.lanvino.common.controller.provisioning.IProvisioningCtrlActions;
import com.lanvino.common.controller.provisioning.IProvisioningCtrlObserver;
import com.lanvino.common.controller.provisioning.ProvisioningError;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uicf.SpecUICtrl;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.voip.uicontroller.IUIController;

/**
 * UI side of the provisioning login.
 */
public class ProvisioningUiCtrl extends SpecUICtrl<IProvisioningUiCtrlObserver, IProvisioningUiCtrlActions, IProvisioningUiCtrlActions.EProvisioningUiCtrlState>
		implements IProvisioningUiCtrlActions, IProvisioningCtrlObserver {

	private IUIController mUiCtrl;
	private IRealCtrlBase<IControllerObserver, IController> mController;
	private IProvisioningCtrlActions mProvisioningCtrl;

	public ProvisioningUiCtrl(IUIController uiCtrl, IRealCtrlBase<IControllerObserver, IController> controller) {
		mUiCtrl = uiCtrl;
		mController = controller;
		mProvisioningCtrl = mController.getEvents().getProvisioningCtrl().getEvents();
		// Registers after the actions are cached, so callbacks can already use mProvisioningCtrl.
		mController.getEvents().getProvisioningCtrl().getObservable().attachObserver(this);
	}

	@Override
	public IProvisioningUiCtrlActions getUICtrlEvents() {
		return this;
	}

	@Override
	public void onUiCtrlShutDown() {
		// Undoes the constructor's attach. Without it the provisioning controller would keep
		// calling this object after shutdown.
		mController.getEvents().getProvisioningCtrl().getObservable().detachObserver(this);
	}

	@Override
	public EProvisioningLoginState getLoginState() {
		// Reads the state from the provisioning controller on each call; nothing is stored here.
		return mProvisioningCtrl.getLoginState();
	}

	@Override
	public void logIn(String username, String password, String serverUrl, boolean rememberPassword) {
		// The credentials and server URL go through as given. The call returns nothing, so screens
		// learn the outcome from this object's observer callbacks below.
		mProvisioningCtrl.logIn(username, password, serverUrl, rememberPassword);
	}

	@Override
	public void logOut() {
		mProvisioningCtrl.logOut();
	}

	@Override
	public void setSkippedLogin(boolean skipped) {
		// Records the choice on the provisioning controller; no copy is kept here.
		mProvisioningCtrl.setSkippedLogin(skipped);
	}

	/**
	 * Tells the UI that the accounts were signed in elsewhere.
	 */
	public void showRegeventDialog() {
		// Takes no arguments and carries no data. Observers get only the signal to show the
		// dialog.
		notifyObserver(new INotificationAction<IProvisioningUiCtrlObserver>() {
			@Override
			public void execute(IProvisioningUiCtrlObserver observer) {
				observer.showRegEventDialog();
			}
		});
	}

	@Override
	public void onProvisioningLoginStateChanged(final EProvisioningLoginState loginState) {
		// The new login state is forwarded unchanged. The parameter is final so the action can
		// capture it.
		notifyObserver(new INotificationAction<IProvisioningUiCtrlObserver>() {
			@Override
			public void execute(IProvisioningUiCtrlObserver observer) {
				observer.onProvisioningLoginStateChanged(loginState);
			}
		});
	}

	@Override
	public void onProvisioningError(final ProvisioningError error) {
		// The error object is forwarded as received, without any interpretation here.
		notifyObserver(new INotificationAction<IProvisioningUiCtrlObserver>() {
			@Override
			public void execute(IProvisioningUiCtrlObserver observer) {
				observer.onProvisioningError(error);
			}
		});
	}
}
