/*
 * Connects screens to the core remote debug controller. start, disconnect and the two status
 * queries go to the controller's actions, which the constructor fetches. Status changes reach
 * onStatusChanged as the controller's observer. There the switch sorts each status into connected
 * or ended, sets the status bar notification to match, then tells UI observers. App exit requests
 * are relayed unchanged, and the log settings request is handled here without telling screens.
 */
package com.lanvino.voip.uicontroller.remotedebug;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.IControllerObserver;
import com.lanvino.common.controller.remotedebug.EHdaConnectionStatus;
import com.lanvino.common.controller.remotedebug.IRemoteDebugCtrlActions;
import com.lanvino.common.controller.remotedebug.IRemoteDebugCtrlObserver;
import com.lanvino.common.controller.remotedebug.RemoteDebugStatusMessage;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uicf.SpecUICtrl;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.LogUtils;
import com.lanvino.voip.uicontroller.IUIController;

/**
 * UI side of the help desk (remote debug) connection: tells the UI when a console is attached or
 * gone, keeps the status bar notification up to date and carries out the console's requests that
 * concern the UI.
 */
public class RemoteDebugUiCtrl extends SpecUICtrl<IRemoteDebugUICtrlObserver, IRemoteDebugUICtrlActions, IRemoteDebugUICtrlActions.ERemoteDebugUiCtrlState>
		implements IRemoteDebugUICtrlActions, IRemoteDebugCtrlObserver {

	private IUIController mUiCtrl;
	private IRealCtrlBase<IControllerObserver, IController> mController;
	private IRemoteDebugCtrlActions mRemoteDebugCtrl;

	public RemoteDebugUiCtrl(IUIController uiCtrl, IRealCtrlBase<IControllerObserver, IController> controller) {
		mUiCtrl = uiCtrl;
		mController = controller;
		mRemoteDebugCtrl = mController.getEvents().getRemoteDebugCtrl().getEvents();
		// Registers after the actions are cached, so callbacks can already use mRemoteDebugCtrl.
		mController.getEvents().getRemoteDebugCtrl().getObservable().attachObserver(this);
	}

	@Override
	public IRemoteDebugUICtrlActions getUICtrlEvents() {
		return this;
	}

	@Override
	public void onUiCtrlShutDown() {
		// Undoes the constructor's attach, which stops status callbacks to this object.
		mController.getEvents().getRemoteDebugCtrl().getObservable().detachObserver(this);
	}

	@Override
	public void start() {
		mRemoteDebugCtrl.start();
	}

	@Override
	public void disconnect() {
		mRemoteDebugCtrl.disconnect();
	}

	@Override
	public boolean isConnected() {
		return mRemoteDebugCtrl.isConnected();
	}

	@Override
	public EHdaConnectionStatus getCurrentConnectionStatus() {
		return mRemoteDebugCtrl.getCurrentConnectionStatus();
	}

	@Override
	public void onStatusChanged(final RemoteDebugStatusMessage message, final EHdaConnectionStatus status) {
		// status must not be null, because a switch on a null enum throws NullPointerException.
		switch (status) {
		case CONNECTED:
		case CONNECTED_TO_CONSOLE:
			// Both connected states show the notification and send the status along, so screens
			// can tell CONNECTED from CONNECTED_TO_CONSOLE. The notification is set before
			// observers are told.
			updateNotification(true);
			notifyObserver(new INotificationAction<IRemoteDebugUICtrlObserver>() {
				@Override
				public void execute(IRemoteDebugUICtrlObserver observer) {
					// getMessage is read when the action runs, not when the status arrives.
					observer.onConnected(message.getMessage(), status);
				}
			});
			break;
		case DISCONNECTED:
		case DISCONNECTED_REMOTELY:
		case UNAUTHORIZED:
		case ERROR:
			// All four ending states hide the notification. Observers get only the message text,
			// so UNAUTHORIZED and ERROR, for example, look alike in onDisconnected.
			updateNotification(false);
			notifyObserver(new INotificationAction<IRemoteDebugUICtrlObserver>() {
				@Override
				public void execute(IRemoteDebugUICtrlObserver observer) {
					observer.onDisconnected(message.getMessage());
				}
			});
			break;
		// Any other status leaves both the notification and the screens unchanged.
		default:
			break;
		}
	}

	@Override
	public void onAppExit() {
		// Carries no data; observers get only the exit request.
		notifyObserver(new INotificationAction<IRemoteDebugUICtrlObserver>() {
			@Override
			public void execute(IRemoteDebugUICtrlObserver observer) {
				observer.onAppExit();
			}
		});
	}

	@Override
	public void onLogSettingsToLog() {
		// Writes the app settings into the simplified client log; observers are not told.
		LogUtils.logAppSettingsToSimplifiedClientLog();
	}

	private void updateNotification(boolean show) {
		// If the status bar controller does not exist yet, the update is dropped, not kept for
		// later.
		if (mUiCtrl.getStatusBarUICBase() != null) {
			mUiCtrl.getStatusBarUICBase().getUICtrlEvents().updateRemoteDebugNotification(show);
		}
	}
}
