package com.lanvino.common.controller.license;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.uicf.RCtrlBase;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;

import java.util.EnumMap;

/**
 * Keeps the state of each ELicenseType. A licence is in force only while a check of the licence
 * server (keys) or of the application store (store builds) says so; the state lives in memory and
 * is checked again on every start. Only the entered keys are stored.
 */
public class LicenseController extends RCtrlBase<ILicenseCtrlObserver, ILicenseCtrlActions> implements ILicenseCtrlActions {

	private static final String LOG_TAG = "LicenseController";
	private static final String PREFS_NAME = "license_keys";

	private IController mController;
	private ISettingsCtrlActions mSettingsCtrl;
	private Context mContext;
	private SharedPreferences mPrefs;
	private Handler mHandler;

	private final EnumMap<ELicenseType, Boolean> mLicensed = new EnumMap<ELicenseType, Boolean>(ELicenseType.class);

	/** Failed store checks (no answer) in a row. */
	private int mStoreCheckFailures = 0;
	private boolean mStoreLicensed = false;

	public LicenseController(IController controller) {
		mController = controller;
	}

	@Override
	public ILicenseCtrlActions getEvents() {
		return this;
	}

	@Override
	public void onStartCtrl(IController controller, Context context) {
		mController = controller;
		mContext = context;
		mSettingsCtrl = controller.getSettingsCtrl().getEvents();
		mPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		mHandler = new Handler(Looper.getMainLooper());

		for (ELicenseType type : ELicenseType.values()) {
			mLicensed.put(type, false);
		}
		EBaseLicenseType baseType = LicenseUtil.getAppBaseLicenseType();
		Log.d(LOG_TAG, "onStartCtrl() base licence type " + baseType);
		if (baseType == EBaseLicenseType.eAndroidMarket) {
			checkStoreLicense();
		}
		// keys entered earlier are checked again
		for (ELicenseType type : ELicenseType.values()) {
			String key = mPrefs.getString(type.name(), "");
			if (!TextUtils.isEmpty(key)) {
				verifyKey(type, key, false);
			}
		}
	}

	@Override
	public void onReadyCtrl() {
	}

	@Override
	public void onDestroyCtrl() {
		if (mHandler != null) {
			mHandler.removeCallbacksAndMessages(null);
		}
	}

	@Override
	public boolean isLicensed(ELicenseType licenseType) {
		EBaseLicenseType baseType = LicenseUtil.getAppBaseLicenseType();
		boolean licensed = false;

		switch (baseType) {
		case eTrial:
			// the trial is limited in time by MainActivity, not by licences
			licensed = true;
			break;
		case eAndroidMarket:
			if (licenseType == ELicenseType.eBaseLicense) {
				licensed = mStoreLicensed;
			} else {
				licensed = getState(licenseType);
			}
			break;
		case eCounterpath:
		case eProvisioningServer:
			licensed = getState(licenseType);
			break;
		default:
			Log.e(LOG_TAG, "isLicensed() no licence for base type " + baseType);
			break;
		}
		Log.d(LOG_TAG, baseType.getLicenseTypeString() + " version, " + licenseType + " licensed = " + licensed);
		return licensed;
	}

	@Override
	public void validateLicense(ELicenseType licenseType, String enteredKey) {
		String key = enteredKey == null ? "" : enteredKey.trim();
		mPrefs.edit().putString(licenseType.name(), key).apply();
		verifyKey(licenseType, key, true);
	}

	@Override
	public void onSdkLicensingError(final String errorTitle, final String message) {
		notifyObserver(new INotificationAction<ILicenseCtrlObserver>() {
			@Override
			public void execute(ILicenseCtrlObserver observer) {
				observer.onSdkLicenseValidateFailure(errorTitle, message);
			}
		});
	}

	private boolean getState(ELicenseType licenseType) {
		Boolean licensed = mLicensed.get(licenseType);
		return licensed != null && licensed;
	}

	/**
	 * Sends the key to the licence server on a worker thread; the answer is taken on the main
	 * thread and, for a check the user asked for, reported to the observers.
	 */
	private void verifyKey(final ELicenseType licenseType, final String key, final boolean notify) {
		new Thread("LicenseCheck") {
			@Override
			public void run() {
				String deviceId = Utils.getDeviceId();
				String machineHash = TextUtils.isEmpty(deviceId) ? "" : LicenseUtil.digestMessageAndEncode(deviceId);
				ELicenseVerificationError result;
				try {
					result = LicenseServerStandIn.verify(licenseType, key, machineHash);
				} catch (RuntimeException e) {
					Log.e(LOG_TAG, "licence server request failed", e);
					result = ELicenseVerificationError.eServerUnreachable;
				}
				final ELicenseVerificationError error = result;
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						onKeyVerified(licenseType, error, notify);
					}
				});
			}
		}.start();
	}

	private void onKeyVerified(final ELicenseType licenseType, final ELicenseVerificationError error, boolean notify) {
		final boolean verified = error == ELicenseVerificationError.eNone;
		mLicensed.put(licenseType, verified);
		Log.d(LOG_TAG, "licence " + licenseType + " verified = " + verified + " (" + error + ")");
		if (notify) {
			notifyObserver(new INotificationAction<ILicenseCtrlObserver>() {
				@Override
				public void execute(ILicenseCtrlObserver observer) {
					observer.onRequestedLicenseVerified(licenseType, verified, error.getDescription(), error);
				}
			});
		}
	}

	/**
	 * Asks the store whether this application was bought. A missing answer keeps the previous
	 * state and is asked again after MarketLicenseFailuresRecheckInterval minutes, at most
	 * MarketLicenseFailuresTreshold times in a row.
	 */
	private void checkStoreLicense() {
		StoreLicensingStandIn.EResponse response = StoreLicensingStandIn.checkAccess(mContext.getPackageName());
		Log.d(LOG_TAG, "store licence check: " + response);
		switch (response) {
		case LICENSED:
			mStoreLicensed = true;
			mStoreCheckFailures = 0;
			break;
		case NOT_LICENSED:
			mStoreLicensed = false;
			mStoreCheckFailures = 0;
			break;
		case RETRY:
		default:
			mStoreCheckFailures++;
			if (mStoreCheckFailures < mSettingsCtrl.getInt(ESetting.MarketLicenseFailuresTreshold)) {
				long delayMs = mSettingsCtrl.getInt(ESetting.MarketLicenseFailuresRecheckInterval) * 60L * 1000L;
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						checkStoreLicense();
					}
				}, delayMs);
			} else {
				mStoreLicensed = false;
			}
			break;
		}
	}
}
