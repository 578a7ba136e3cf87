package com.lanvino.common.controller.callmonitor;

import android.content.Context;

import com.lanvino.common.controller.IController;
import com.lanvino.common.uicf.RCtrlBase;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.Log;

/**
 * The call monitor. The busy lamp field and shared call appearance controllers report the lines
 * they watch to their own observers; when the monitoring account goes away they ask the call
 * monitor to tell its observers that all shown lines are gone.
 */
public class CallMonitorController extends RCtrlBase<ICallMonitorObserver, ICallMonitorActions>
		implements ICallMonitorActions {

	private static final String LOG_TAG = "CallMonitorController";

	private IController mController;

	public CallMonitorController(IController controller) {
		mController = controller;
	}

	@Override
	public ICallMonitorActions getEvents() {
		return this;
	}

	@Override
	public void onStartCtrl(IController controller, Context context) {
		mController = controller;
	}

	@Override
	public void onReadyCtrl() {
	}

	@Override
	public void onDestroyCtrl() {
	}

	@Override
	public void clearAllMonitoringData() {
		Log.d(LOG_TAG, "clearAllMonitoringData()");
		notifyObserver(new INotificationAction<ICallMonitorObserver>() {
			@Override
			public void execute(ICallMonitorObserver observer) {
				observer.onAllMonitoringDataCleared();
			}
		});
	}
}
