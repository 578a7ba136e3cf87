/*
 * Connects screens to the core contact sync controller. syncContacts, isSyncInProgress and
 * getLastSyncTime go to the NabSyncController fetched in the constructor. The controller's
 * onSyncStarted and onSyncComplete reach this object as its observer and are relayed to UI
 * observers unchanged. The registration made in the constructor lasts until onUiCtrlShutDown
 * removes it.
 */
package com.lanvino.voip.uicontroller.nabsync;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.IControllerObserver;
import com.lanvino.common.controller.nabsync.NabSyncController;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uicf.SpecUICtrl;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.voip.uicontroller.IUIController;

/**
 * UI side of the network address book sync: starts syncs and passes their progress on.
 */
public class NabSyncUICtrl extends SpecUICtrl<INabSyncUICtrlObserver, INabSyncUICtrlActions, INabSyncUICtrlActions.ENabSyncUIState>
		implements INabSyncUICtrlActions, NabSyncController.INabSyncCtrlObserver {

	private final IController mController;
	private final NabSyncController mNabSyncCtrl;

	public NabSyncUICtrl(IUIController uiController, IRealCtrlBase<IControllerObserver, IController> controller) {
		// The controller starts in eDefault, its only state, and nothing here changes it.
		mState = ENabSyncUIState.eDefault;
		mController = controller.getEvents();
		mNabSyncCtrl = mController.getNabSyncCtrl().getEvents();
		// Registers after the actions are cached, so any callback that arrives can already use
		// mNabSyncCtrl.
		mController.getNabSyncCtrl().getObservable().attachObserver(this);
	}

	@Override
	public INabSyncUICtrlActions getUICtrlEvents() {
		return this;
	}

	@Override
	public void onUiCtrlShutDown() {
		mController.getNabSyncCtrl().getObservable().detachObserver(this);
	}

	@Override
	public void syncContacts(NabSyncController.NabSyncTrigger trigger) {
		mNabSyncCtrl.syncContacts(trigger);
	}

	@Override
	public boolean isSyncInProgress() {
		return mNabSyncCtrl.isSyncInProgress();
	}

	@Override
	public long getLastSyncTime() {
		return mNabSyncCtrl.getLastSyncTime();
	}

	@Override
	public void onSyncStarted() {
		// Carries no data; observers learn only that a sync began.
		notifyObserver(new INotificationAction<INabSyncUICtrlObserver>() {
			@Override
			public void execute(INabSyncUICtrlObserver observer) {
				observer.onSyncStarted();
			}
		});
	}

	@Override
	public void onSyncComplete(final boolean success, final String failReason) {
		// success and failReason pass through untouched. The parameters are final so the action
		// can capture them.
		notifyObserver(new INotificationAction<INabSyncUICtrlObserver>() {
			@Override
			public void execute(INabSyncUICtrlObserver observer) {
				observer.onSyncComplete(success, failReason);
			}
		});
	}
}
