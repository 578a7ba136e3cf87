package com.lanvino.voip.uicontroller.im.rogers;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.IControllerObserver;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uicf.IUICtrlObserver;
import com.lanvino.common.uicf.IUIStateEnum;
import com.lanvino.common.uicf.SpecUICtrl;
import com.lanvino.voip.uicontroller.IUIController;

/**
 * SMS sync UI controller of the carrier-branded build (the hub makes it only there). Older
 * messages can be asked for until the main screen has stopped.
 */
public class SmsSyncUICtrl extends SpecUICtrl<IUICtrlObserver, ISmsSyncUICtrlEvents, SmsSyncUICtrl.ESmsSyncUIState>
		implements ISmsSyncUICtrlEvents {

	public enum ESmsSyncUIState implements IUIStateEnum {
		eActive,
		eStopped
	}

	public SmsSyncUICtrl(IUIController uiController, IRealCtrlBase<IControllerObserver, IController> controller) {
		mState = ESmsSyncUIState.eActive;
	}

	@Override
	public ISmsSyncUICtrlEvents getUICtrlEvents() {
		return this;
	}

	@Override
	public void onUiCtrlShutDown() {
		mState = ESmsSyncUIState.eStopped;
	}

	@Override
	public boolean canRequestMoreMessages() {
		return mState == ESmsSyncUIState.eActive;
	}

	@Override
	public void onMainActStopped() {
		mState = ESmsSyncUIState.eStopped;
	}
}
