/*
 * Turns connectivity callbacks into a simple connection type, broadcasts it to network observers
 * and manages the system Wi-Fi sleep policy. The constructor subscribes to the call and other
 * settings groups, starts a ConnectivityController with this object attached as its observer, and
 * reads the initial settings. Each connectivity callback updates mCurrConnType, saves or restores
 * the Wi-Fi sleep policy, then fires onDataConnected or onDataDisconnected through notifyObserver.
 * Settings changes re-notify observers when 3G calling is toggled, and turn the Wi-Fi policy on or
 * off. shutDown ends this lifecycle by detaching, restoring the policy and dropping the settings
 * reference.
 */
package com.lanvino.voip.controller.network;

import android.content.ContentResolver;
import android.content.Context;
import android.provider.Settings;

import com.lanvino.common.connectivity.ConnectivityController;
import com.lanvino.common.connectivity.IConnectivityController;
import com.lanvino.common.connectivity.IConnectivityCtrlObserver;
import com.lanvino.common.connectivity.IConnectivityEvents;
import com.lanvino.common.uicf.RCtrlBase;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.voip.settings.ISettings;
import com.lanvino.voip.settings.ISettingsObserver;

public class NetworkController extends RCtrlBase<INetworkCtrlObserver, INetworkCtrlEvents>
		implements INetworkCtrlEvents, IConnectivityCtrlObserver, ISettingsObserver {
	private final static String LOG_TAG = "NetworkController";
	private final static String WIFI_TAG = "Bria";

	private Context mCtx;
	private ISettings mSettings;
	private ConnectivityController mConnCtrl;
	private ISettings.CallSettings mCallSettings;
	private ISettings.OtherSettings mOtherSettings;

	/**
	 * Last classified connection, as returned by getConnectionStatus; it stays eNone until the
	 * first connectivity callback.
	 */
	private INetworkCtrlObserver.EConnType mCurrConnType = INetworkCtrlObserver.EConnType.eNone;
	private IConnectivityEvents.ECellType mCurrCellType = IConnectivityEvents.ECellType.eNone;
	/**
	 * Sleep policy that was in force before it was forced to NEVER; null means nothing is saved,
	 * so there is nothing to restore.
	 */
	private Integer savedWifiPolicy = null;

	public NetworkController(Context ctx, ISettings settings) {
		mCtx = ctx;
		mSettings = settings;

		// The two group values are ORed into one bit mask, so onSettingsChanged later tests each
		// group's bits separately.
		mSettings.subscribeSettingsObserver(this,
				ISettings.EnumSettingsGroup.eSettingsGroupCall.getVal()
				| ISettings.EnumSettingsGroup.eSettingsGroupOther.getVal());

		mConnCtrl = new ConnectivityController(ctx);
		// The observer is attached before start(), so callbacks that follow start reach this
		// controller.
		mConnCtrl.getObservable().attachObserver(this);
		mConnCtrl.start();

		mCallSettings = new ISettings.CallSettings();
		mCallSettings = settings.readCallSettings(mCallSettings);

		mOtherSettings = new ISettings.OtherSettings();
		mOtherSettings = settings.readOtherSettings(mOtherSettings);

		if (mOtherSettings.mWifiLock)
			wifiLockAcquire();
	}

	/**
	 * Only e3G, e3_5G, eEvDoA and eEvDo0 count as high speed; every other cell type, eNone
	 * included, maps to eCellLowSpeed, and observers are always told of a connection.
	 */
	public void onCellTypeChanged(IConnectivityEvents.ECellType cellType) {
		mCurrCellType = cellType;
		switch (cellType) {
		case e3G:
		case e3_5G:
		case eEvDoA:
		case eEvDo0:
			mCurrConnType = INetworkCtrlObserver.EConnType.eCellHighSpeed;
			break;
		default:
			mCurrConnType = INetworkCtrlObserver.EConnType.eCellLowSpeed;
			break;
		}

		fireOnDataConnected(mCurrConnType);
	}

	@Override
	public void onCellModeChanged(boolean simultan) {
		// nothing to do
	}

	@Override
	public void onDataConnected(EDataConType conType, IConnectivityEvents.ECellType cellType,
			boolean simultan) {

		Log.d(LOG_TAG, "OnDataConnected called with following parameters. "
				+ "conType " + conType.toString()
				+ " cellType " + cellType.toString()
				+ (simultan ? " simultan" : " non simultan."));

		if (conType == EDataConType.eWiFi)
		{
			mCurrConnType = INetworkCtrlObserver.EConnType.eWifi;
			wifiLockAcquire();
			fireOnDataConnected(mCurrConnType);
		}
		else if (conType == EDataConType.eCell)
		{
			// eCellUnknown is overwritten by the switch below. For example, a cellType of e3G
			// gives eCellHighSpeed, and anything outside the four fast types gives eCellLowSpeed.
			mCurrConnType = INetworkCtrlObserver.EConnType.eCellUnknown;
			// On cellular, the Wi-Fi sleep policy is restored, because keeping Wi-Fi awake no
			// longer serves the data path.
			wifiLockRelease();
			mCurrCellType = cellType;
			switch (cellType) {
				case e3G:
				case e3_5G:
				case eEvDoA:
				case eEvDo0:
					mCurrConnType = INetworkCtrlObserver.EConnType.eCellHighSpeed;
					break;
				default:
					mCurrConnType = INetworkCtrlObserver.EConnType.eCellLowSpeed;
					break;
			}
			fireOnDataConnected(mCurrConnType);
		}
		else
		{
			mCurrConnType = INetworkCtrlObserver.EConnType.eNone;
			wifiLockRelease();
			fireOnDataDisconnected();
		}
	}
	
	/**
	 * This two-argument overload only logs; it changes no state and notifies no observer.
	 */
	public void onDataConnected(EDataConType conType, boolean simultan) {

		Log.d(LOG_TAG, "OnDataConnected called with two parameters. "
				+ "conType "
				+ (simultan ? " simultan" : " non simultan."));
	}

	@Override
	public void onDataDisconnected_() {
		Log.d(LOG_TAG, "onDataDisconnected called!");
		mCurrConnType = INetworkCtrlObserver.EConnType.eNone;
		wifiLockRelease();
		fireOnDataDisconnected();
	}

	@Override
	public void onDataSuspended(boolean onOff) {
		Log.d(LOG_TAG, "onDataSuspended()");
	}

	@Override
	public void onServiceStatusChanged(EServiceState status) {
		// nothing to do
	}

	@Override
	public INetworkCtrlEvents getEvents() {
		return this;
	}

	private void wifiLockAcquire() {
		// The setting is re-read on each call, so the policy is forced only while the Wi-Fi lock
		// option is currently on.
		mOtherSettings = mSettings.readOtherSettings(mOtherSettings);
		if (mOtherSettings.mWifiLock) {
			ContentResolver cr = Utils.getContext().getContentResolver();
			if (cr != null) {
				// The original policy is captured only once, so a second acquire (for example in
				// the constructor and again on Wi-Fi connect) cannot overwrite it with NEVER.
				if (savedWifiPolicy == null) {
					savedWifiPolicy = Settings.System.getInt(cr, Settings.System.WIFI_SLEEP_POLICY, Settings.System.WIFI_SLEEP_POLICY_DEFAULT);
					Log.d(LOG_TAG, "Previous WiFi sleep policy(\"" + getWifiSleepPolicyDescription(savedWifiPolicy) + "\") stored.");
				}

				int wlanDontSleep = Settings.System.WIFI_SLEEP_POLICY_NEVER;
				Settings.System.putInt(cr, Settings.System.WIFI_SLEEP_POLICY, wlanDontSleep);
				Log.d(LOG_TAG, "WiFi sleep policy 'WIFI_SLEEP_POLICY_NEVER' set.");
			} else {
				Log.d(LOG_TAG, "Cannot set WiFi radio policy, cr == NULL!");
			}
		}
	}

	/**
	 * Runs whatever the setting says, restoring only what wifiLockAcquire saved; clearing the
	 * saved value lets the next acquire capture a fresh one.
	 */
	private void wifiLockRelease()
	{
		ContentResolver cr = Utils.getContext().getContentResolver();
		if (cr != null) {
			if (savedWifiPolicy != null) {
				Settings.System.putInt(cr, Settings.System.WIFI_SLEEP_POLICY, savedWifiPolicy);
				Log.d(LOG_TAG, "WiFi sleep policy(\"" + getWifiSleepPolicyDescription(savedWifiPolicy) + "\") restored.");
				savedWifiPolicy = null;
			}
		} else {
			Log.d(LOG_TAG, "Cannot set WiFi radio policy, cr == NULL!");
		}
	}

	/**
	 * Maps a policy constant to log text. The Integer is unboxed by the switch, and both callers
	 * pass a non-null value.
	 */
	private String getWifiSleepPolicyDescription(Integer policy) {
		String policyDesc;

		switch (policy) {
			case Settings.System.WIFI_SLEEP_POLICY_DEFAULT:
				policyDesc = "After 15 min";
				break;
			case Settings.System.WIFI_SLEEP_POLICY_NEVER:
				policyDesc = "Never";
				break;
			case Settings.System.WIFI_SLEEP_POLICY_NEVER_WHILE_PLUGGED:
				policyDesc = "Never when plugged in";
				break;
			default:
				policyDesc = "Unknown";
				break;
		}

		return policyDesc;
	}

	@Override
	public void onStartCtrl(com.lanvino.common.controller.IController controller, Context context) {
	}

	@Override
	public void onReadyCtrl() {
	}

	@Override
	public void onDestroyCtrl() {
		// Any Throwable from shutDown is logged here, so destruction of the controller carries on.
		try {
			shutDown();
		} catch (Throwable e) {
			Log.e(LOG_TAG, "shutDown failed", e);
		}
	}

	@Override
	public void shutDown() throws Throwable {
		Log.d(LOG_TAG, "shutdown()");
		mConnCtrl.close();
		mConnCtrl.getObservable().detachObserver(this);
		wifiLockRelease();
		mSettings.unsubscribeSettingsObserver(this);
		mSettings = null;
	}

	/**
	 * The action is handed to RCtrlBase.notifyObserver, and its execute forwards the captured type
	 * to each observer it is applied to.
	 */
	private void fireOnDataConnected(final INetworkCtrlObserver.EConnType conType) {
		notifyObserver(new INotificationAction<INetworkCtrlObserver>() {

			@Override
			public void execute(INetworkCtrlObserver observer) {
				observer.onDataConnected(conType);
			}
		});
	}

	private void fireOnDataDisconnected() {
		notifyObserver(new INotificationAction<INetworkCtrlObserver>() {

			@Override
			public void execute(INetworkCtrlObserver observer) {
				observer.onDataDisconnected();
			}
		});
	}

	@Override
	public INetworkCtrlObserver.EConnType getConnectionStatus() {
		return mCurrConnType;
	}

	@Override
	public IConnectivityController getConnectivityCtrl() {
		return mConnCtrl;
	}

	@Override
	public void onSettingsChanged(ISettings changedSettings, int changedSettingsFlags, String key, boolean restartRequired) {

		Log.d(LOG_TAG, "onSettingsChanged called, changedSettingsFlags=" + changedSettingsFlags);
		int callGroup = ISettings.EnumSettingsGroup.eSettingsGroupCall.getVal();
		int otherGroup = ISettings.EnumSettingsGroup.eSettingsGroupOther.getVal();

		// A group counts as changed only when all of its bits are set in the flags.
		if ((changedSettingsFlags & callGroup) == callGroup)
		{
			Log.d(LOG_TAG, "called for callGroup.");

			// The old flag is kept so observers are notified only when it flips. For example, if
			// it goes from false to true while on eCellHighSpeed, observers get
			// onDataConnected(eCellHighSpeed); if it goes from true to false, they get
			// onDataDisconnected even though mCurrConnType is left as it was.
			boolean allow3gOld = mCallSettings.mBoolAllow3gCall;
			mCallSettings = changedSettings.readCallSettings(mCallSettings);

			if (allow3gOld != mCallSettings.mBoolAllow3gCall)
			{
				if (mCallSettings.mBoolAllow3gCall)
					fireOnDataConnected(mCurrConnType);
				else
					fireOnDataDisconnected();
			}
		}

		if ((changedSettingsFlags & otherGroup) == otherGroup)
		{
			// The Wi-Fi lock is applied or released at once, so toggling the option takes effect
			// without waiting for a connectivity change.
			mOtherSettings = changedSettings.readOtherSettings(mOtherSettings);
			if (mOtherSettings.mWifiLock) {
				wifiLockAcquire();
			} else {
				wifiLockRelease();
			}
		}
	}
}
