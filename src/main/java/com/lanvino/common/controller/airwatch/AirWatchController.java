/*
 * Wraps the AirWatch SDK behind an observer-based controller. The request methods
 * applyRestrictions, authenticateUser and queryAuthenticationType each start a RetrievalAsyncTask
 * tagged with a control number. That task initializes SDKManager on a background thread, makes one
 * SDK call, and records an error code and message if the call throws. On the UI thread the task
 * turns the result into an observer notification, or for restrictions into settings and clipboard
 * changes, and any null result becomes onErrorMessage. SSO checks call SDKManager directly and,
 * when SSO cannot be used, fall back to queryAuthenticationType(false); onStartCtrl must run
 * first, since it stores the settings controller and the static instance.
 */
package com.lanvino.common.controller.airwatch;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.airwatch.sdk.AirWatchSDKException;
import com.airwatch.sdk.SDKManager;
import com.airwatch.sdk.SsoSessionReturnCode;
import com.airwatch.sdk.profile.RestrictionPolicy;
import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.mdm.MdmUtils;
import com.lanvino.common.uicf.RCtrlBase;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;

public class AirWatchController extends RCtrlBase<IAirWatchControllerObserver, IAirWatchController>
	implements IAirWatchController {

	/**
	 * Logger tag.
	 */
	private static final String LOG_TAG = AirWatchController.class.getSimpleName();

	/**
	 * Set only in onStartCtrl, so getInstance returns null until the controller has started, and a
	 * later start replaces it.
	 */
	private static IAirWatchController mInstance;

	/**
	 * Settings actions taken from the main controller in onStartCtrl; written to when a
	 * restriction policy arrives, to update the Bluetooth setting.
	 */
	private ISettingsCtrlActions mSettingsController;


	/**
	 * Notify observers about the Root detection status.
	 */
	private void fireOnDeviceNotRooted () {
		notifyObserver(new INotificationAction<IAirWatchControllerObserver>() {
			@Override
			public void execute(IAirWatchControllerObserver inObserver) {
				inObserver.onDeviceNotRooted();
			}
		});
	}

	/**
	 * Variant with no message text; observers receive null as the message.
	 */
	private void fireOnErrorMessage (final int inErrorMessageCode) {
		fireOnErrorMessage(inErrorMessageCode, null);
	}

	private void fireOnErrorMessage (final int inErrorMessageCode, final String inErrorMessage) {
		notifyObserver(new INotificationAction<IAirWatchControllerObserver>() {

			@Override
			public void execute(IAirWatchControllerObserver inObserver) {
				inObserver.onErrorMessage(inErrorMessageCode, inErrorMessage);
			}
		});
	}

	public static IAirWatchController getInstance() {
		return mInstance;
	}

	@Override
	public void applyRestrictions () {
		// Control number 51 fetches the restriction policy; its result is applied in onPostExecute
		// rather than passed to observers.
		new RetrievalAsyncTask(51).execute();
	}

	@Override
	public void authenticateUser (String inPasscode) {
		// Control number 2 validates the passcode; a null passcode leaves the result null, so
		// observers get onErrorMessage with error code 0 and a null message.
		new RetrievalAsyncTask(2).execute(inPasscode);
	}

	@Override
	public void authenticateUser (String inUserName, String inPassword) {
		// Control number 1 needs both values non-null, otherwise the task ends with a null result
		// and error code 0, as for a null passcode.
		new RetrievalAsyncTask(1).execute(inUserName, inPassword);
	}

	@Override
	public void checkActivityResult (int inRequestCode, int inResultCode) {
		// Only request codes 11 and 12 are handled; any other code is ignored after a debug log.
		if (inRequestCode != 12 && inRequestCode != 11) {
			Log.d(LOG_TAG, "Invalid request code.");
			return;
		}

		switch (inResultCode) {
		// -1 matches Activity.RESULT_OK and only shows a toast; 0 matches RESULT_CANCELED and
		// reports error 506 with a message.
		case -1:
			Log.d(LOG_TAG, "SDK returned SUCCESS while authenticating via Broker app.");
			Toast.makeText(Utils.getContext(), "Succesfully authenticated", Toast.LENGTH_LONG).show();
			break;
		case 0:
			Log.e(LOG_TAG, "Launch canceled due to invalid SSO Session.");
			fireOnErrorMessage(506,
					"Launch canceled due to invalid SSO Session.");
			break;
		case 1:
			Log.w(LOG_TAG, "SSO mode is disabled.");
			// Result 1 means SSO mode is off, so the authentication type is queried again with SSO
			// validation off, and the resulting onAuthenticationTypeRetrieved carries false.
			queryAuthenticationType(false);
			break;
		default:
			Log.w(LOG_TAG, "Unexpected value passed in checkActivityResult().");
		}
	}

	protected void fireOnAuthenticationPasscode (final boolean isSuccess) {
		notifyObserver(new INotificationAction<IAirWatchControllerObserver>() {

			@Override
			public void execute(IAirWatchControllerObserver inObserver) {
				inObserver.onAuthenticationPasscode(isSuccess);
			}
		});
	}

	protected void fireOnAuthenticationTypeRetrieved (final int inAuthType, final boolean inValidateSso) {
		notifyObserver(new INotificationAction<IAirWatchControllerObserver>() {

			@Override
			public void execute(IAirWatchControllerObserver inObserver) {
				inObserver.onAuthenticationTypeRetrieved(inAuthType, inValidateSso);
			}
		});
	}

	protected void fireOnAuthenticationUserPass (final boolean isSuccess) {
		notifyObserver(new INotificationAction<IAirWatchControllerObserver>() {

			@Override
			public void execute(IAirWatchControllerObserver inObserver) {
				inObserver.onAuthenticationUserPass(isSuccess);
			}
		});
	}

	protected void fireOnExecutionStarted (final int inControlNumber) {
		notifyObserver(new INotificationAction<IAirWatchControllerObserver>() {

			@Override
			public void execute(IAirWatchControllerObserver inObserver) {
				inObserver.onExecutionStarted(inControlNumber);
			}
		});
	}

	@Override
	public IAirWatchController getEvents () {
		return this;
	}

	@Override
	public void onDestroyCtrl () {
		try {
			// Releases the SDK when the controller is destroyed; a failure is only logged.
			boolean success = SDKManager.deinit();
			Log.d(LOG_TAG, "AirWatch service deinitialized: " + success);
		} catch (AirWatchSDKException e) {
			Log.e(LOG_TAG, "Error while deinitializing the AirWatch service", e);
		}
	}

	@Override
	public void onReadyCtrl () {
		// No implementation needed.
	}

	@Override
	public void onStartCtrl (IController controller, Context ctx) {
		// Must run before a restriction task completes, since that branch of onPostExecute writes
		// through mSettingsController.
		mSettingsController = controller.getSettingsCtrl().getEvents();
		mInstance = this;
	}

	@Override
	public void queryAuthenticationType (boolean inValidateSSO) {
		// The boolean travels as a string task parameter; onPostExecute maps "SSO" back to true
		// and any other stored string to false.
		new RetrievalAsyncTask(50).execute(inValidateSSO ? "SSO" : "NO_SSO");
	}

	@Override
	public void validateSsoAuthentication (Context inCtx, int inSSOProfileID) {
		SsoSessionReturnCode value = SDKManager.validateSSOAuthentication(inCtx, inSSOProfileID);

		switch (value) {
		case BROKER_APP_NOT_AVAILABLE:
			Log.d(LOG_TAG, "SSO authentication: The Broker app is not available.");
			// Without the Broker app, the profile ID is reported as the authentication type, with
			// validateSso false.
			fireOnAuthenticationTypeRetrieved(inSSOProfileID, false);
			break;
		case AUTH_IN_PROGRESS:
			Log.d(LOG_TAG, "SSO authentication: The Broker app will prompt for credentials.");
			break;
		default:
			Log.w("Unexpected value in validateSsoAuthentication(): " + value);
		}
	}

	@Override
	public void validateSsoSession (Activity inActivity) {
		SsoSessionReturnCode value = SDKManager.validateSSOSession(inActivity);
		String name = value.name();

		switch (value) {
		case AUTH_IN_PROGRESS:
			Log.d(LOG_TAG, "SSO validation: The Broker app will prompt for credentials.");
			break;
		case SUCCESS:
			Log.d(LOG_TAG, "SSO validation succesful.");
			break;
		case BROKER_APP_NOT_ENROLLED:
			// An unenrolled Broker app is reported as error 507 with no message and no fallback
			// query.
			fireOnErrorMessage(507);
			break;
		case FAIL:
		case SSO_MODE_DISABLED:
		// These three outcomes fall back to a fresh authentication type query with SSO validation
		// off.
		case BROKER_APP_NOT_AVAILABLE:
			Log.d(LOG_TAG, "SSO validation failed. Reason: " + name);
			queryAuthenticationType(false);
			break;
		default:
			Log.w(LOG_TAG, "Unexpected value in validateSsoSession(): " + name);
		}
	}


	/**
	 * One-shot task: each instance runs a single SDK call chosen by mControlNum, and the error
	 * fields written in doInBackground are read in onPostExecute, which AsyncTask runs after the
	 * background step.
	 */
	private class RetrievalAsyncTask extends AsyncTask<String, Void, Object> {

		/**
		 * Stays 0 unless init or an SDK call throws; a null result with code 0 is logged as
		 * unexpected but still passed to observers.
		 */
		private int mErrorCode;
		private String mErrorMessage;
		private int mControlNum;
		/**
		 * Stores this task's SSO validation flag for fireOnAuthenticationTypeRetrieved().
		 */
		private String mSsoValidation;

		public RetrievalAsyncTask (int inControlNum) {
			mControlNum = inControlNum;
		}

		private String cleanErrorMessage (String inMessage) {
			// Strips the SDK's "AirWatch SDK Exception " prefix so observers get only the detail
			// text.
			return inMessage.replace("AirWatch SDK Exception ", "");
		}

		@Override
		protected Object doInBackground (String... inParams) {
			Object result = null;
			SDKManager manager = null;

			try {
				// The SDK is initialized on every task run; if that fails, error 500 is recorded
				// and the task returns null without making the requested call.
				manager = SDKManager.init(Utils.getContext());
			} catch (AirWatchSDKException e) {
				Log.e(LOG_TAG, "Error while initializing the AirWatch SDK.", e);
				mErrorCode = 500;
				mErrorMessage = cleanErrorMessage(e.getMessage());
				return result;
			}

			switch (mControlNum) {
			case 50:
				try {
					result = manager.getAuthenticationType();

					// Only the first parameter is kept, which carries queryAuthenticationType's
					// "SSO" or "NO_SSO"; it is stored only if getAuthenticationType succeeded.
					if (inParams != null && inParams[0] != null) {
						mSsoValidation = inParams[0];
					}
				} catch (AirWatchSDKException e) {
					Log.e(LOG_TAG, "Error while retrieving authentication type.", e);
					mErrorCode = 501;
					mErrorMessage = cleanErrorMessage(e.getMessage());
				}
				break;
			case 2:
				try {
					if (inParams != null && inParams[0] != null) {
						result = manager.validatePasscode(inParams[0]);
					}
				} catch (AirWatchSDKException e) {
					Log.e(LOG_TAG, "Error while authenticating user with passcode.", e);
					mErrorCode = 502;
					mErrorMessage = cleanErrorMessage(e.getMessage());
				}
				break;
			case 51:
				try {
					result = manager.getRestrictionPolicy();
				} catch (AirWatchSDKException e) {
					Log.e(LOG_TAG, "Error while obtaining restrictions.", e);
					mErrorCode = 503;
					mErrorMessage = cleanErrorMessage(e.getMessage());
				}
				break;
			case 1:
				try {
					if (inParams != null && inParams[0] != null && inParams[1] != null) {
						result = manager.authenticateUser(inParams[0], inParams[1]);
					}
				} catch (AirWatchSDKException e) {
					Log.e(LOG_TAG, "Error while authenticating user with username and password.", e);
					// Shares error code 502 with the passcode path, so the two failures cannot be
					// told apart by code alone.
					mErrorCode = 502;
					mErrorMessage = cleanErrorMessage(e.getMessage());
				}
				break;
			// Control number 52 asks the SDK whether the device is compromised; onPostExecute maps
			// true to error 505 and false to onDeviceNotRooted.
			case 52:
				try {
					result = manager.isCompromised();
				} catch (AirWatchSDKException e) {
					Log.e(LOG_TAG, "Error while obtaining root status.", e);
					mErrorCode = 504;
					mErrorMessage = cleanErrorMessage(e.getMessage());
				}
				break;
			}

			return result;
		}

		@Override
		protected void onPostExecute (Object result) {
			super.onPostExecute(result);

			// Any failure ends here, including a call skipped because of null parameters, and
			// reaches observers as onErrorMessage.
			if (result == null) {
				if (mErrorCode == 0) {
					Log.w(LOG_TAG, "Error code not set. Investigate.");
				}
				fireOnErrorMessage(mErrorCode, mErrorMessage);
			} else {
				switch (mControlNum) {
				case 50:
					int authType = (Integer) result;

					// An authentication type of 0 is only logged, and no observer is notified.
					if (authType == 0) {
						Log.i(LOG_TAG, "No authentication required.");
					} else {
						// Defaults to true when no flag was stored; for example,
						// queryAuthenticationType(false) stores "NO_SSO", so validateSso becomes
						// false.
						boolean validateSso = true;

						if (mSsoValidation != null) {
							validateSso = mSsoValidation.equals("SSO");
						}

						fireOnAuthenticationTypeRetrieved(authType, validateSso);
					}
					break;
				case 2:
					boolean isSuccess = (Boolean) result;
					fireOnAuthenticationPasscode(isSuccess);
					break;
				case 51:
					RestrictionPolicy policy = (RestrictionPolicy) result;
					// The policy is applied directly: allowBluetooth feeds the UseBluetooth
					// setting and preventCopyAndCutActions sets the clipboard restriction, with no
					// observer notification.
					mSettingsController.set(ESetting.UseBluetooth, Boolean.valueOf(policy.allowBluetooth()));
					MdmUtils.setAirWatchRestrictedClipboard(policy.preventCopyAndCutActions());
					break;
				case 1:
					isSuccess = (Boolean) result;
					fireOnAuthenticationUserPass(isSuccess);
					break;
				case 52:
					isSuccess = (Boolean) result;

					if (isSuccess) {
						fireOnErrorMessage(505);
					} else {
						fireOnDeviceNotRooted();
					}

					break;
				}
			}
		}

		@Override
		protected void onPreExecute () {
			super.onPreExecute();
			// Runs on the UI thread before doInBackground, so observers learn the control number
			// before any result or error.
			fireOnExecutionStarted(mControlNum);
		}
	}
}
