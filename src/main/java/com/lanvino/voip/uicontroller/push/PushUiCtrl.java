/*
 * Connects screens to the core push controller. The registration id calls and prepareAppShutdown
 * go to the push controller's actions, which the constructor fetches. The controller's
 * onPushInitiatedShutdown reaches this object as its observer and is relayed to UI observers. The
 * constructor's registration is removed in onUiCtrlShutDown.
 */
package com.lanvino.voip.uicontroller.push;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.IControllerObserver;
import com.lanvino.common.controller.push.IPushCtrlActions;
import com.lanvino.common.controller.push.IPushCtrlObserver;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uicf.SpecUICtrl;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.voip.uicontroller.IUIController;

/**
 * UI side of the push controller.
 */
public class PushUiCtrl extends SpecUICtrl<IPushUiCtrlObserver, IPushUiCtrlActions, IPushUiCtrlActions.EPushUiCtrlState>
		implements IPushUiCtrlActions, IPushCtrlObserver {

	private IUIController mUiCtrl;
	private IRealCtrlBase<IControllerObserver, IController> mController;
	private IPushCtrlActions mPushCtrl;

	public PushUiCtrl(IUIController uiCtrl, IRealCtrlBase<IControllerObserver, IController> controller) {
		mUiCtrl = uiCtrl;
		mController = controller;
		mPushCtrl = mController.getEvents().getPushCtrl().getEvents();
		// Registers after the actions are cached, so a callback can already use mPushCtrl.
		mController.getEvents().getPushCtrl().getObservable().attachObserver(this);
	}

	@Override
	public IPushUiCtrlActions getUICtrlEvents() {
		return this;
	}

	@Override
	public void onUiCtrlShutDown() {
		mController.getEvents().getPushCtrl().getObservable().detachObserver(this);
	}

	@Override
	public String getGcmRegistrationId(int currentAppVersion) {
		// The version number goes through unchanged, and the result is returned as the push
		// controller gives it.
		return mPushCtrl.getGcmRegistrationId(currentAppVersion);
	}

	@Override
	public void saveGcmRegistrationId(String regId, int versionCode) {
		// The id and version code go through unchanged; nothing is stored here.
		mPushCtrl.saveGcmRegistrationId(regId, versionCode);
	}

	@Override
	public void prepareAppShutdown() {
		// This call alone notifies no screen.
		mPushCtrl.prepareAppShutdown();
	}

	@Override
	public void onPushInitiatedShutdown() {
		// Carries no data; observers learn only that the shutdown started.
		notifyObserver(new INotificationAction<IPushUiCtrlObserver>() {
			@Override
			public void execute(IPushUiCtrlObserver observer) {
				observer.onPushInitiatedShutdown();
			}
		});
	}
}
