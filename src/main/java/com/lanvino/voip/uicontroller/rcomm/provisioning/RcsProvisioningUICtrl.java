/*
 * Relays user messages from the core RCS provisioning controller to screens and carries the user's
 * answer back. No actions reference is cached, so respondToConditions looks the controller up on
 * each call. The controller registers as observer in the constructor and unregisters in
 * onUiCtrlShutDown.
 */
package com.lanvino.voip.uicontroller.rcomm.provisioning;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.IControllerObserver;
import com.lanvino.common.controller.rcomm.provisioning.IRcsProvisioningCtrlObserver;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uicf.SpecUICtrl;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.voip.uicontroller.IUIController;

/**
 * RCS provisioning UI controller: shows the server's user messages through its observers and
 * hands the user's answer back.
 */
public class RcsProvisioningUICtrl
		extends SpecUICtrl<IRcsProvisioningUICtrlObserver, IRcsProvisioningUICtrlActions, IRcsProvisioningUICtrlActions.ERcsProvisioningUIState>
		implements IRcsProvisioningUICtrlActions, IRcsProvisioningCtrlObserver {

	private final IController mController;

	public RcsProvisioningUICtrl(IUIController uiController, IRealCtrlBase<IControllerObserver, IController> controller) {
		// The controller starts in eIdle, its only state, and nothing here changes it.
		mState = ERcsProvisioningUIState.eIdle;
		mController = (IController) controller;
		mController.getRcsProvisioningCtrl().getObservable().attachObserver(this);
	}

	@Override
	public IRcsProvisioningUICtrlActions getUICtrlEvents() {
		return this;
	}

	@Override
	public void onUiCtrlShutDown() {
		mController.getRcsProvisioningCtrl().getObservable().detachObserver(this);
	}

	@Override
	public void respondToConditions(boolean answer, int handle) {
		// The handle ties the answer to the message it came with in onUserMessageReceived.
		mController.getRcsProvisioningCtrl().getEvents().respondToConditions(answer, handle);
	}

	@Override
	public void onUserMessageReceived(final int handle, final String title, final String message, final boolean showAcceptBtn,
			final boolean showRejectBtn) {
		// The handle travels with the title, text and button flags, so a screen can return it in
		// respondToConditions.
		notifyObserver(new INotificationAction<IRcsProvisioningUICtrlObserver>() {
			public void execute(IRcsProvisioningUICtrlObserver observer) {
				observer.onUserMessageReceived(handle, title, message, showAcceptBtn, showRejectBtn);
			}
		});
	}
}
