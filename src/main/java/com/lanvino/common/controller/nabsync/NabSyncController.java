package com.lanvino.common.controller.nabsync;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.uicf.IRealCtrlObserver;
import com.lanvino.common.uicf.RCtrlBase;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Threading;

/**
 * Synchronisation of the device contacts with the carrier's network address book. The carrier's
 * service is not part of this program: a sync reads the device contacts afresh and records the
 * time it finished, which the settings screen shows.
 */
public class NabSyncController extends RCtrlBase<NabSyncController.INabSyncCtrlObserver, NabSyncController> {

	private static final String LOG_TAG = "NabSyncController";
	private static final String PREF_LAST_SYNC = "NabSync_LastSyncTime";

	public enum NabSyncTrigger {
		MANUAL,
		CONTACTCHANGEINTERNAL
	}

	public interface INabSyncCtrlObserver extends IRealCtrlObserver {
		void onSyncStarted();

		void onSyncComplete(boolean success, String failReason);
	}

	private IController mController;
	private Context mContext;
	private ISettingsCtrlActions mSettingsCtrl;
	private volatile boolean mSyncInProgress;

	@Override
	public void onStartCtrl(IController controller, Context context) {
		mController = controller;
		mContext = context;
		mSettingsCtrl = controller.getSettingsCtrl().getEvents();
	}

	@Override
	public void onReadyCtrl() {
	}

	@Override
	public void onDestroyCtrl() {
	}

	@Override
	public NabSyncController getEvents() {
		return this;
	}

	public boolean isSyncInProgress() {
		return mSyncInProgress;
	}

	/** Time of the last successful sync in ms, 0 if there was none. */
	public long getLastSyncTime() {
		return PreferenceManager.getDefaultSharedPreferences(mContext).getLong(PREF_LAST_SYNC, 0);
	}

	/**
	 * Starts a sync unless one runs or the feature is off; syncs not asked for by the user need
	 * the automatic sync setting (NabSyncEnabled).
	 */
	public void syncContacts(NabSyncTrigger trigger) {
		if (mSyncInProgress || !mSettingsCtrl.getBool(ESetting.FeatureRogersNabSync))
			return;
		if (trigger != NabSyncTrigger.MANUAL && !mSettingsCtrl.getBool(ESetting.NabSyncEnabled))
			return;
		Log.d(LOG_TAG, "syncContacts " + trigger);
		mSyncInProgress = true;
		fire(new INotificationAction<INabSyncCtrlObserver>() {
			@Override
			public void execute(INabSyncCtrlObserver observer) {
				observer.onSyncStarted();
			}
		});
		mController.getContactsCtrl().getEvents().reloadContacts();
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(mContext).edit();
		editor.putLong(PREF_LAST_SYNC, System.currentTimeMillis());
		editor.apply();
		complete(true, null);
	}

	private void complete(final boolean success, final String failReason) {
		mSyncInProgress = false;
		fire(new INotificationAction<INabSyncCtrlObserver>() {
			@Override
			public void execute(INabSyncCtrlObserver observer) {
				observer.onSyncComplete(success, failReason);
			}
		});
	}

	private void fire(final INotificationAction<INabSyncCtrlObserver> action) {
		Threading.executeOnMainThread(new Runnable() {
			@Override
			public void run() {
				notifyObserver(action);
			}
		});
	}
}
