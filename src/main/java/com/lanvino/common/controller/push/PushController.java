/*
 * Registers each push-enabled SIP account with a push server and switches those accounts off
 * locally while the app is in the background, then switches them back on when it returns to the
 * foreground. A one-shot timer, started on controller start and whenever the phone goes idle,
 * calls activatePush. activatePush calls registerToPushServer, which starts one asynchronous POST
 * per account through doRegistration. The completion step of doRegistration either disables the
 * account or re-enables the accounts, and during shutdown it counts down mNumOfAccounts until
 * observers get onPushInitiatedShutdown. enableAccounts stores its request in needToEnableAccounts
 * and requestType when provisioning login is not ready, and the provisioning observer replays it
 * later.
 */
package com.lanvino.common.controller.push;

import android.content.Context;
import android.os.AsyncTask;

import com.lanvino.common.ApplicationState;
import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.IAccountsCtrlActions;
import com.lanvino.common.controller.commlog.ICommLog;
import com.lanvino.common.controller.network.INetworkCtrlObserver;
import com.lanvino.common.controller.phone.IPhoneCtrlEvents;
import com.lanvino.common.controller.phone.IPhoneCtrlObserver;
import com.lanvino.common.controller.provisioning.EProvisioningLoginState;
import com.lanvino.common.controller.provisioning.IProvisioningCtrlActions;
import com.lanvino.common.controller.provisioning.IProvisioningCtrlObserver;
import com.lanvino.common.controller.provisioning.ProvisioningError;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.common.sdkwrapper.PhoneHolder;
import com.lanvino.common.uicf.RCtrlBase;
import com.lanvino.common.util.Base64;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.https.BriaSslCertValidationManager;

import java.io.BufferedOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own action interface (getEvents returns this) and observes the phone and
 * provisioning controllers only between onStartCtrl and onDestroyCtrl.
 */
public class PushController extends RCtrlBase<IPushCtrlObserver, IPushCtrlActions> implements
		IPhoneCtrlObserver, IProvisioningCtrlObserver, IPushCtrlActions
{
	
	private static final String LCAT = "PushController";

	public static int PUSH_METHOD = -1;
	
	/**
	 * Reassigned by registerToPushServer and enableAccounts, each time from a different account
	 * query.
	 */
	private List<Account> mSipAccounts;

	private ISettingsCtrlActions mSettingsCtrl;
	private IAccountsCtrlActions mAccountsCtrl;
	private IProvisioningCtrlActions mProvisioningCtrl;
	private IController mController;

	private String gcmRegistrationId;
	private String mApiKey = "";
	private int gcmRegisteredVersion;

	/**
	 * Countdown of registrations still pending during shutdown: prepareAppShutdown sets it, and
	 * each finished registration or skipped busy account lowers it by one.
	 */
	private int mNumOfAccounts;
	/**
	 * Raised on each successful subscribe and lowered on each successful unsubscribe, but never
	 * below zero.
	 */
	private int mNumOfRegisteredAccounts;

	private Timer mPushTimer;

	/**
	 * Starts as true, so activatePush treats the app as backgrounded until setIsBackground(false)
	 * is called.
	 */
	private boolean mIsBackground = true;
	/**
	 * Set only by prepareAppShutdown; while true, the completion handlers disable accounts and
	 * count down toward the shutdown notification.
	 */
	private boolean mDoShutdown = false;
	/**
	 * Together with requestType, this records an enableAccounts call that waited for provisioning
	 * login.
	 */
	private boolean needToEnableAccounts = false;
	private String requestType = null;

	/**
	 * Shared source of the random start delay for registration retries.
	 */
	private static final Random random = new Random();

	@Override
	public void onReadyCtrl() {
	}

	@Override
	public void onStartCtrl( IController aController, Context aContext) {
		// Must run before any other method, because nearly every path reads settings through
		// mSettingsCtrl.
		mController = aController;
		mSettingsCtrl = mController.getSettingsCtrl().getEvents();
		mAccountsCtrl = mController.getAccountsCtrl().getEvents();
		mProvisioningCtrl = mController.getProvisioningCtrl().getEvents();
		gcmRegistrationId = mSettingsCtrl.getStr(ESetting.GcmRegistrationId);
		mSipAccounts = new ArrayList<Account>();
		mApiKey = mSettingsCtrl.getStr(ESetting.PushGcmApiKey);

		// The first push activation is scheduled 10 s after start, and only when the push feature
		// is on.
		if (mSettingsCtrl.getBool(ESetting.FeaturePush))
			startPushTimer(10000);

		mController.getPhoneCtrl().getObservable().attachObserver(this);
		mController.getProvisioningCtrl().getObservable().attachObserver(this);
	}

	@Override
	public void onDestroyCtrl() {
		// Cancelling first means a scheduled activation that has not started yet will not run
		// after the observers are detached.
		cancelPushTimer();
		mController.getPhoneCtrl().getObservable().detachObserver(this);
		mController.getProvisioningCtrl().getObservable().detachObserver(this);
	}

	@Override
	public IPushCtrlActions getEvents() {
		return this;
	}

	public boolean getIsBackground() {
		return mIsBackground;
	}

	/**
	 * Background state of application.
	 */
	@Override
	public void setIsBackground(boolean isBackground) {
		mIsBackground = isBackground;
	}

	@Override
	public void onForceCallUi() {}

	@Override
	public void onIncomingCallUiNeeded() {}

	@Override
	public void OnDisplayMessage(String aMessage) {}

	@Override
	public void OnWiredHeadsetStateChanged(boolean pConnected) {}

	@Override
	public void OnBluetoothStateChanged(boolean pConnected) {}

	@Override
	public void OnManualHandoff(boolean pManual) {}

	@Override
	public void OnGoodQualityProven() {}

	@Override
	public void OnPktLossInfo(int aPktLossPercent) {}

	@Override
	public void OnPowerManagerActivate() {}

	@Override
	public void OnPowerManagerDeactivate() {}

	@Override
	public void OnCallDataUpdated(CallData aCallData) {}

	@Override
	public void OnUIEventCallback( int aEventCode, Object[] aParams) {}

	@Override
	public void OnVQmonServerPostFinished(boolean aResult, Exception aE) {}

	@Override
	public void OnMissedCall() {}

	@Override
	public void OnKeyguardDisable() {}

	@Override
	public void OnKeyguardEnable() {}

	@Override
	public void OnNativeCallTerminated() {}

	@Override
	public void onMicrophoneMuteChanged(){}

	@Override
	public void onCallQualityChanged(int aSeverity) {}

	@Override
	public void onNoAudioFix( CallData aCall, INetworkCtrlObserver.EConnType aNetType) {}

	@Override
	public void onPoorNetworkQuality( boolean aPoor) {}

	@Override
	public void OnNewCommLog( ICommLog aLog) {}

	@Override
	public void onProvisioningError( ProvisioningError aError) {}

	@Override
	public void onProvisioningLoginStateChanged( EProvisioningLoginState aState) {
		// Replays a deferred enableAccounts with its stored type, then clears both fields so it
		// runs once per deferral.
		if (needToEnableAccounts && aState == EProvisioningLoginState.LoggedIn){
			Log.d(LCAT, "Provisioning login state is now logged in, enabling accounts");
			enableAccounts(requestType);
			requestType = null;
			needToEnableAccounts = false;
		}

	}

	/**
	 * Starts the push timer (3 sec) when push is enabled and the phone state becomes idle.
	 */
	@Override
	public void onPhoneStateChanged( IPhoneCtrlEvents.EPhoneState aState) {
		if (mSettingsCtrl.getBool(ESetting.FeaturePush) && aState.equals(IPhoneCtrlEvents.EPhoneState.eIdle)) {
			Log.d(LCAT, "Phone state changed to idle, starting the push timer.");
			// startPushTimer cancels any pending timer, so only the most recent delay counts.
			startPushTimer(3000);
		}
	}

	
	/**
	 * The network work with its retries runs on a background thread. onPostExecute runs on the UI
	 * thread and updates the counters, decides whether to disable the account or re-enable
	 * accounts, and may fire the shutdown notification.
	 */
	private void doRegistration(String accName,  String authCode, String data, boolean register) {
		new AsyncTask<Void, Void, Boolean>() {
			
			@Override
			protected Boolean doInBackground(Void... params) {
				
				// A missing token fails without any network call, but onPostExecute still runs, so
				// the shutdown countdown still advances.
				if( gcmRegistrationId == null || gcmRegistrationId.isEmpty()) {
					Log.i(LCAT, "Register to backend failed, regId is NULL.");
					return false;
				}

				// Runs off the UI thread.
				Log.d(LCAT, "Push " + (register ? "registering" : "un-registering") + " device (regId = " + gcmRegistrationId + ")");

				String serverUrl = mSettingsCtrl.getStr(ESetting.PushServerUrl);
				int retries = 5;
				// Backoff starts at 2000–2999 ms and doubles after each failed attempt. For
				// example, 2500 gives sleeps of 2500, 5000, 10000 and 20000 ms across 5 attempts,
				// with no sleep after the last one.
				long backoff = random.nextInt(1000) + 2000;
				
				for (int i = 1; i <= retries; i++)
				{
					Log.d(LCAT, "Attempt #" + i +  " to register account: " + accName);
				
					try {
						post(serverUrl, authCode, data);
						return true;
					}
					catch (Exception e) {
						// Retry on any error.
						Log.i(LCAT, "Failed to register account: " + accName + " , on attempt " + i + "/" + retries, e);
						if (i == retries) {
						   break;
						}
						try {
							Thread.sleep(backoff);
						}
						catch (InterruptedException e1) {
							// Interrupted - exit.
							Thread.currentThread().interrupt();
							// The interrupt flag is restored and the registration counts as
							// failed.
							return false;
						}
						// increase backoff exponentially
						backoff *= 2;
					}
				}
	
				return false;
			}

			@Override
			protected void onPostExecute(Boolean isRegistered) {
				// Read once so that the disable decision and the re-enable decision use the same
				// background state.
				boolean background = getIsBackground();

				if(isRegistered) {
					Log.i(LCAT, "Registered to push server: " + register + ",  account: " + accName);
					// A single setting shared by all accounts, so it holds the outcome of
					// whichever registration finished last.
					mSettingsCtrl.set(ESetting.PushRegistered, register);

					if(register) {
						mNumOfRegisteredAccounts += 1;

						// After a successful subscribe, the account is disabled locally if the app
						// is still backgrounded or shutting down.
						if (background || mDoShutdown) {
							if (background) {
								Log.i(LCAT, "App still in background, disabling account");
							} else {
								Log.i(LCAT, "App not in background anymore but being shutdown, disabling account");
							}
							disableAccount(accName);
						} else {
							Log.i(LCAT, "App not in background anymore, leaving the account in enabled state");
						}
					} else {
						if(mNumOfRegisteredAccounts > 0) {
							mNumOfRegisteredAccounts -= 1;
						}
					}
				} else {
					Log.e(LCAT, "Registration to push server failed.");
				}
				
				// Runs whether or not registration succeeded; in the foreground, every push
				// account is re-enabled without the "Call" filter.
				if (!background && !mDoShutdown) {
					enableAccounts(null);
				}
				
				// Lowered on every completion, not only during shutdown; prepareAppShutdown resets
				// it from the account count before the shutdown path depends on it.
				mNumOfAccounts -= 1;
				
				// Fires once, when the last pending registration of the shutdown finishes.
				if(mDoShutdown && mNumOfAccounts == 0) {
					fireOnPushInitiatedShutdown();
				}
			
			}

		}.execute(null, null, null);
	}

	private void fireOnPushInitiatedShutdown() {
		// Notifies every attached push observer that push-driven shutdown work is done.
		notifyObserver(new INotificationAction<IPushCtrlObserver>() {
			@Override
			public void execute(IPushCtrlObserver observer) {
				observer.onPushInitiatedShutdown();
			}
		});
	}

	@Override
	public void registerToPushServer(boolean register) {
		Log.d(LCAT, "RegisterToPushServer called");
		// Only enabled SIP accounts with push are considered; with none, nothing is sent and no
		// shutdown count changes.
		mSipAccounts = mAccountsCtrl.getEnabledPushAccounts(EAccountType.Sip);
		
		if (mSipAccounts == null || mSipAccounts.isEmpty()) {
			Log.d(LCAT, "There are no Push enabled accounts.");
			return;
		}
		
		for (Account account : mSipAccounts)
		{
			List<?> activeCalls = mController.getPhoneCtrl().getEvents().getCallsForAccount(account.getStr(EAccSetting.Nickname));

			// A null call list is treated the same as an account with active calls, and that
			// account is skipped.
			if (activeCalls == null || !activeCalls.isEmpty()) {
				Log.d(LCAT, "There are active calls on account: " + account.getStr(EAccSetting.Nickname));
				// A skipped account still counts down during shutdown. For example, with 2
				// accounts and one busy, the count goes 2 to 1 here and reaches 0 when the other
				// registration completes.
				if (mDoShutdown) {
					mNumOfAccounts -= 1;
					if (mNumOfAccounts == 0) {
						fireOnPushInitiatedShutdown();
					}
				}
				continue;
			}
			
			String data = this.buildJsonRegistrationObject(account.getStr(EAccSetting.UserName), register);

			String messageToEncode = account.getStr(EAccSetting.UserName) +  ":" + account.getStr(EAccSetting.Password);
			// The HTTP Basic credential is the Base64 encoding of "username:password", using the
			// platform default charset.
			String authCode = Base64.encodeBytes(messageToEncode.getBytes());

			doRegistration(account.getStr(EAccSetting.Nickname), authCode, data, register);
		}
	}

	/**
	 * Produces
	 * {"pushRequest":{"type":"gcm","applicationId":…,"token":…,"sipUser":…,"sip.instance":"<urn:uuid:…>","subscribe":true|false}},
	 * where subscribe distinguishes register from unregister.
	 */
	private String buildJsonRegistrationObject(String aUsername, boolean register) {
		String applicationId = mApiKey;
		String regId = gcmRegistrationId;
		String sipInstance = "<urn:uuid:" + PhoneHolder.get().getInstanceId() + ">";

		// create json object
		JSONObject jsonObject = new JSONObject();
		try {
			JSONObject pushRequest = new JSONObject();

			jsonObject.put("pushRequest", pushRequest);

			pushRequest.put("type", "gcm");
			pushRequest.put("applicationId", applicationId);
			pushRequest.put("token", regId);
			pushRequest.put("sipUser", aUsername);
			pushRequest.put("sip.instance", sipInstance);
			pushRequest.put("subscribe", register);
		}
		catch (JSONException e) {
			Log.e(LCAT, "Error parsing JSON request: " + e.getMessage() );
		}
		
		return jsonObject.toString();
	}
	
	/**
	 * Any failure, including a non-200 status, is rethrown wrapped in a new Exception, which makes
	 * doRegistration retry.
	 */
	private void post(String endpoint,  String authCode, String body) throws Exception
	{
		HttpURLConnection conn= null;

		try
	    {
			Log.d(LCAT, "Sending push request to: " + endpoint);
			
			URL url = new URL(endpoint);
			conn= (HttpURLConnection) url.openConnection();
			
			// Whether the server certificate is checked follows the VerifyHttpsCert setting,
			// applied to this connection before it is used.
			BriaSslCertValidationManager.setIgnoreHttpsCert(!mSettingsCtrl.getBool(ESetting.VerifyHttpsCert));
			BriaSslCertValidationManager.setVerifyHttpsCert( conn);
			BriaSslCertValidationManager.setIgnoreHttpsCert(!mSettingsCtrl.getBool(ESetting.VerifyHttpsCert));
			
			// Redirects are not followed, so a 3xx reply ends up as a non-200 failure.
			conn.setInstanceFollowRedirects(false);
			conn.setRequestMethod("POST");

			conn.setRequestProperty("Authorization", "Basic " + authCode);
			
			conn.setDoOutput( true);
			conn.setRequestProperty( "Content-Type", "application/json");

			if( body != null && body.length() > 0)
			{
				Log.d(LCAT, "Adding body to server registration request: " + body);
				// The fixed length equals the byte count written below; for a null or empty body
				// the connection streams without a preset length.
				conn.setFixedLengthStreamingMode( body.getBytes().length);
			}
			
			OutputStream out= new BufferedOutputStream( conn.getOutputStream());
			
			// A null body is sent as "{}".
			out.write( body==null ? "{}".getBytes() :  body.getBytes());
			out.flush();
			out.close();

			// Sends the request and blocks until the status line arrives.
			int statusCode= conn.getResponseCode();

			if( statusCode != HttpURLConnection.HTTP_OK) 
			{
				Log.i(LCAT, "Registration to push server failed. Response code: " + statusCode );
				Log.i(LCAT, "Registration to push server failed: " + conn.getResponseMessage());
				throw new Exception();
			}

		}
		catch( Exception e)
		{
			throw new Exception(e);
		}
		finally
		{
			Log.d(LCAT, "Push request - Closing connection.");

			// The connection is released on every path, whether it succeeded or threw.
			if( conn != null) 
				conn.disconnect();
		}
	}

	@Override
	public void startPushTimer(int aInterval) {
		cancelPushTimer();

		// A daemon timer, so it does not keep the process alive; the task runs once after
		// aInterval ms, on the timer's thread.
		mPushTimer = new Timer(true);
		mPushTimer.schedule(new PushTimerTask(), aInterval);
		Log.i(LCAT, "Starting push timer with delay " + aInterval);
	}

	@Override
	public void cancelPushTimer() {
		if (mPushTimer != null) {
			mPushTimer.cancel();
			mPushTimer = null;
			Log.i(LCAT, "Canceling push timer.");
		}
	}

	private class PushTimerTask extends TimerTask {

		public void run() {
			activatePush();
		}
	}

	private void activatePush() {
		// Subscribes when either the global application state or this controller's flag reports
		// the app as backgrounded.
		if (ApplicationState.get().isBackground() || mIsBackground) {
			registerToPushServer(true);
		} else {
			Log.d(LCAT, "Not activating push since the app is not in the background");
		}
	}

	@Override
	public void saveGcmRegistrationId(String regId, int versionCode) {
		Log.i(LCAT, "Saving GCM registration ID: regId: " + regId + " ,versionCode: "+ versionCode);
		gcmRegistrationId = regId;
		this.gcmRegisteredVersion = versionCode;
		mSettingsCtrl.set(ESetting.GcmRegistrationId, gcmRegistrationId);
		mSettingsCtrl.set(ESetting.GcmAppVersion, gcmRegisteredVersion);
	}


	@Override
	public String getGcmRegistrationId(int currentAppVersion) {
		// Returns "" when no token is stored or when it was saved under a different app version,
		// so a stale token is not reused.
		String regId = mSettingsCtrl.getStr(ESetting.GcmRegistrationId);
		
		if (regId.isEmpty()) {
			return "";
		}

		int registeredVersion = mSettingsCtrl.getInt(ESetting.GcmAppVersion);

		if (registeredVersion != currentAppVersion) {
			Log.i(LCAT, "App version changed.");
			return "";
		}

		return regId;
	}

	@Override
	public void prepareAppShutdown() {
		// This counts the same account query that registerToPushServer iterates, so every account
		// either completes a registration or is skipped, and both paths count down.
		mNumOfAccounts = mAccountsCtrl.getEnabledPushAccounts(EAccountType.Sip).size();

		if (mNumOfAccounts > 0) {
			mNumOfRegisteredAccounts = 0;
			mDoShutdown = true;
			registerToPushServer(true);
		} else {
			// With no push accounts there is nothing to wait for, so observers are notified at
			// once.
			fireOnPushInitiatedShutdown();
		}
	}

	public void disableAccount(String aNickname) {
		Account acc = mAccountsCtrl.getAccount(aNickname);
		mAccountsCtrl.getEnabledPushAccounts(EAccountType.Sip).size();

		if (acc != null)
		{
			Log.d(LCAT, "Disabling account: " + acc.getStr(EAccSetting.Nickname));
			// The account is marked push-handled before it is disabled; enableAccounts reverses
			// both steps.
			mAccountsCtrl.updateAccountPushState(acc, true);
			mAccountsCtrl.disableAccount(acc, false);
		}

		// Stops at the first active account without push notifications.
		for(Account activeAcc : mAccountsCtrl.getActiveAccounts(EAccountType.Sip)) {
			if (!activeAcc.getBool(EAccSetting.UsePushNotifications)) {
				 break;
			}
		}

		// Clears any deferred enable, so a later provisioning login does not turn the accounts
		// back on.
		needToEnableAccounts = false;
		requestType = null;
		Log.d(LCAT, "Accounts are disabled.");
	}

	@Override
	public void enableAccounts(String type) {
		boolean canEnable = true;

		// With provisioning enabled, accounts are enabled only after the provisioning login
		// reaches LoggedIn; otherwise the request is stored for onProvisioningLoginStateChanged.
		if (mSettingsCtrl.getBool(ESetting.FeatureProvisioning) && mProvisioningCtrl.getLoginState() != EProvisioningLoginState.LoggedIn)	{
			canEnable = false;
			Log.d(LCAT, "enableAccounts, prov login not in valid state");
		}

		if (canEnable) {
			mSipAccounts = mAccountsCtrl.getAccountsWithActivePush(EAccountType.Sip);

			if (mSipAccounts != null) {
				for (Account acc : mSipAccounts)
				{
					Account accFromAccountCtrl = mAccountsCtrl.getAccount(acc.getStr(EAccSetting.Nickname));

					// For a "Call" request, only accounts that allow incoming calls are enabled;
					// with null or any other type, every account in the list is enabled.
					if (type != null && type.equals("Call") &&!accFromAccountCtrl.getBool(EAccSetting.AllowIncomingCalls)) {
						continue;
					}
					
					mAccountsCtrl.enableAccount(accFromAccountCtrl);
					mAccountsCtrl.updateAccountPushState(accFromAccountCtrl, false);
					Log.d(LCAT, "Enabling account: " + acc.getStr(EAccSetting.Nickname));
				}
			} else {
				Log.d(LCAT, "No accounts with active push available");
			}
			Log.d(LCAT, "Accounts are enabled.");
		} else {
			needToEnableAccounts = true;
			requestType = type;
		}
	}

}
