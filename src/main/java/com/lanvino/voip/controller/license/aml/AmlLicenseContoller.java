package com.lanvino.voip.controller.license.aml;

import android.content.Context;
import android.os.ConditionVariable;
import android.provider.Settings;

import com.android.vending.licensing.AESObfuscator;
import com.android.vending.licensing.LicenseChecker;
import com.android.vending.licensing.LicenseCheckerCallback;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.IObservable;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.SyncObservableDelegate;
import com.lanvino.common.util.Utils;
import com.lanvino.voip.controller.license.ELicenseType;
import com.lanvino.voip.controller.license.ILicenseCtrlActions;

public class AmlLicenseContoller implements ILicenseCtrlActions {
	private static final String TAG = AmlLicenseContoller.class.getSimpleName();

	// placeholder salt for the obfuscator
	public static final byte[] SALT = new byte[] { 1, 2, 3, 4, 5, 6, 7, 8, 9,
			10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20 };

	//used only for Bria
	public final static String BASE64_PUBLIC_KEY_BRIA="MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAuBtIqVc9lpXVmOsNvw1vBqUKo3ytC7Rp0JUmBj8LsGew8mmkJ7c7RnrpmU2RmsfKtMbBqFLsWCOtwxzPLF3xelgSk8ZBRk5LoMjritWf1Qls6Ce7LM9HX7iAQTYZAqL9I9tdcQ39Wp3dnPtqJ3GVaqzK5oYfRXN1SB70b2+xZMO6oR6cfBsEaGLpAEJf36/lqlEnAj8Vs/juiKR/+E2aiSMVIysFMKSd6RFOBtN2d2s9pct87rDjaZdZoJFskGJe9MhuF21+l4qW72QlkVOSblU82fgD8gGCvvpUEfUDgYNx9dz3rKxxsq6IfGrKJIwvw9w+EPX+jFqhvyK16j/GKQIDAQAB";
	//used only for CallMe
	public final static String BASE64_PUBLIC_KEY_CALLMELA="MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAtchYwVLQAkikBSFWUFQTcVb74buX+5kMPwvbu43rKsnmh1xAHwq9uGeHDqk+J1RNuvFlDfPeydYkDicY1WKzuafP43jyF2+Zllbva6HLxsKD2nvs4vFLtcjfH28z+Vvvbn1Za8ePTQIa1XEzhhcca61QessMBn/WL8ffuiBbNpD99H9sLVxzSODrQQLrvas3lI61IQItiKELcr7X2YynvOL70SshjcITVxQTTW5KwWZxT1qEKgRzm5/J2cMguVU2unHMv3siGudlpER4OzMUTnfrEaFBpQDRBWjtAaMYgAkB++em8pOBzthmPyMf6IvJbEXuE243L6Ey87Bz8jwYHQIDAQAB";
	//used only for ConnectPortal
	public final static String BASE64_PUBLIC_KEY_CONNPORTAL="MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAh5qpScsR2K+5oORSDy2qkuy2Se+tw88meYfYrXWdzZaGjRw3aloL96NhNhFTmZ+Dk2+x+Jb9zznn6u1eLOG+wgvPG5Dnk7n1OQ/45De1XX5MNBFiQ9+Hiqgov+UncEHpBJrqf16h3PlzpWZ9scGgdmSisSiF5k8vmfi+kvd0W+dWrSsj4ke4/S8rqRAXiS9fG/eNweevFwGRoPFvPGwHw/ZbHzCkA5uGHPOxcBQrlHehNIBpEXHypT+iTysM8/4gGjr8V18P78fDdmbB5KeCuFRYIafHf5bHJD9JtGkdB8G2Y5jjQlunsTd9VrTvvmvRajHZkOQQRfg3tmv+T9mw7wIDAQAB";

	private LicenseChecker licenseChecker = null;

	private AmlLicenseCheckerCallback licenseCheckerCallback = null;

	/**
	 * Shared by the constructor, isLicensed and the callback; it starts as the cached policy
	 * verdict and is overwritten by allow or dontAllow, but never by applicationError.
	 */
	private boolean licensed = true;

	/**
	 * Gate for isLicensed, closed while the first check is pending and opened by a cached allow or
	 * by any callback; only the constructor closes it, so once open it stays open.
	 */
	private ConditionVariable firstCallback = new ConditionVariable();

	public AmlLicenseContoller(Context ctx, IAmlLicenceObserver licCtrl) {

		String deviceId = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
		String keyString = BASE64_PUBLIC_KEY_BRIA;
		// The checks run in order, so if both flags held, the earlier check's key would be used.
		if (Utils.isCallmela()) {
			keyString = BASE64_PUBLIC_KEY_CALLMELA;
		} else if (Utils.isConnPortal()) {
			keyString = BASE64_PUBLIC_KEY_CONNPORTAL;
		}



		ServerManagedPolicyWrapper policy = new ServerManagedPolicyWrapper(ctx,
				new AESObfuscator(SALT, ctx.getPackageName(), deviceId));
		licensed = policy.allowAccess();
		firstCallback.close();
		// A cached allow opens the gate at once so isLicensed need not wait for the network; a
		// cached denial keeps it closed until a callback arrives.
		if (licensed) {
			firstCallback.open();
		}

		// The checker shares this policy, so each server response passes through
		// ServerManagedPolicyWrapper.processServerResponse before the callback is invoked.
		licenseChecker = new LicenseChecker(ctx, policy, keyString);
		licenseCheckerCallback = new AmlLicenseCheckerCallback();
		// Attached before checkAccess starts, so a denial arriving quickly still reaches the
		// observer.
		licenseCheckerCallback.getObservable().attachObserver(licCtrl);
		licenseChecker.checkAccess(licenseCheckerCallback);
	}

	public boolean isLicensed(ELicenseType forType) {
		// Waits at most 3000 ms for the first verdict; on timeout it returns whatever licensed
		// holds, which is still the cached policy value.
		firstCallback.block(3000);
		return licensed;
	}

	public void validateLicense(ELicenseType forType, String enteredKey) {
		;
	}

	public void setUserPortionAor(String userPortionAor) {
		;
	}

	public void cancelValidation(ELicenseType forType) {
		;
	}

	public void Refresh() {
		// Reuses the same callback, so attached observers and the already open gate carry over and
		// the new verdict simply overwrites licensed.
		licenseChecker.checkAccess(licenseCheckerCallback);
	}

	private class AmlLicenseCheckerCallback implements LicenseCheckerCallback,
			IObservable<IAmlLicenceObserver> {

		@Override
		public void allow() {
			licensed = true;
			firstCallback.open();
			Log.d("AmlLicenseCheckerCallback allow  { licenced  = true }");
		}

		@Override
		public void dontAllow() {
			licensed = false;
			// Opened before observers are notified, so an observer that calls isLicensed from here
			// returns at once instead of waiting out the timeout.
			firstCallback.open();
			fireOnDontAllow();
			Log.d("AmlLicenseCheckerCallback dontDallow  { licenced  = false }");
		}

		@Override
		public void applicationError(ApplicationErrorCode errorCode) {
			// An error still releases waiting callers but leaves licensed unchanged, so they see
			// the cached verdict.
			firstCallback.open();
			switch (errorCode) {
			case CHECK_IN_PROGRESS:
				Log.d("AmlLicenseCheckerCallback applicationError: CHECK_IN_PROGRESS (A previous check request is already in progress. Only one check is allowed at a time.)");
				break;
			case INVALID_PACKAGE_NAME:
				Log.d("AmlLicenseCheckerCallback applicationError: INVALID_PACKAGE_NAME (Package is not installed.)");
				break;
			case INVALID_PUBLIC_KEY:
				Log.d("AmlLicenseCheckerCallback applicationError: INVALID_PUBLIC_KEY (Supplied public key is invalid.)");
				break;
			case MISSING_PERMISSION:
				Log.d("AmlLicenseCheckerCallback applicationError: MISSING_PERMISSION (App must request com.android.vending.CHECK_LICENSE permission.)");
				break;
			case NON_MATCHING_UID:
				Log.d("AmlLicenseCheckerCallback applicationError: NON_MATCHING_UID (Requested for a package that is not the current app.)");
				break;
			case NOT_MARKET_MANAGED:
				Log.d("AmlLicenseCheckerCallback applicationError: NOT_MARKET_MANAGED (Market does not know about the package.)");
				break;
			default:
				Log.d("AmlLicenseCheckerCallback applicationError: Unknown application error code.)");
				break;
			}
		}

		protected SyncObservableDelegate<IAmlLicenceObserver> m_observableAdapter = new SyncObservableDelegate<IAmlLicenceObserver>();

		/**
		 * Returns itself so attach and detach go through the methods below into
		 * m_observableAdapter.
		 */
		public IObservable<IAmlLicenceObserver> getObservable() {
			return this;
		}

		private void fireOnDontAllow() {
			notifyObserver(new INotificationAction<IAmlLicenceObserver>() {
				public void execute(IAmlLicenceObserver a_observer) {
					a_observer.onDontAllow();
				}
			});
		}

		@Override
		public void attachObserver(IAmlLicenceObserver a_observer) {
			m_observableAdapter.attachObserver(a_observer);
		}

		@Override
		public void detachObserver(IAmlLicenceObserver a_observer) {
			m_observableAdapter.detachObserver(a_observer);
		}

		@Override
		public void notifyObserver(INotificationAction<IAmlLicenceObserver> a_action) {
			m_observableAdapter.notifyObserver(a_action);
		}

	}
}
