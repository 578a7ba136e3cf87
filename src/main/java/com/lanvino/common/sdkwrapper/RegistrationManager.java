/*
 * Keeps the SDK account objects in maps keyed by account nickname, plus a reverse map from each
 * SDK account to its app account, which the SDK handlers use to resolve events. Status events are
 * turned into EAccountStatus through TypeMapping and passed to observers through
 * fireOnAccountStatusChanged. start posts loginAllActive to the main thread. loginAccount checks
 * provisioning and the network before it replaces any earlier SDK account for the nickname.
 * logoutAllActive disables every account but keeps the maps, while stop disables and forgets them
 * all and resets the static XMPP counter. Map access is guarded by this object's lock; SDK disable
 * calls in the bulk methods run outside it.
 */
package com.lanvino.common.sdkwrapper;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.EAccountStatus;
import com.lanvino.common.controller.accounts.IAccountsCtrlActions;
import com.lanvino.common.controller.provisioning.EProvisioningLoginState;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.controller.settings.branding.ESipTransportType;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.IObservable;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.SyncObservableDelegate;
import com.lanvino.common.util.Utils;
import com.rendator.sdk.SipAccount;
import com.rendator.sdk.SipAccountApi;
import com.rendator.sdk.XmppAccount;
import com.rendator.sdk.XmppAccountApi;
import com.rendator.sdk.handler.SipAccountHandler;
import com.rendator.sdk.handler.XmppAccountHandler;
import com.rendator.sdk.pb.Account.AccountEvents;
import com.rendator.sdk.pb.Account.AccountSettings;
import com.rendator.sdk.pb.Xmppaccount;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Registers the app's SIP accounts through the SDK (one SipAccount per account nickname) and
 * connects its XMPP accounts. Registration state comes back from the SDK account handlers and is
 * passed on to the IRegistrationManagerObservers with the app's EAccountStatus.
 */
public class RegistrationManager implements IObservable<IRegistrationManagerObserver> {
	private static final String LOG_TAG = "RegistrationManager";

	/**
	 * True while logoutAllActive runs (application wide reset).
	 */
	private static volatile boolean sToLogoutAll = false;
	/**
	 * Count of XMPP accounts reported as registered. It is changed under the class lock in the
	 * XMPP handler and reset to 0 by stop.
	 */
	private static volatile int sXmppConnected = 0;

	private final SyncObservableDelegate<IRegistrationManagerObserver> mObservers = new SyncObservableDelegate<IRegistrationManagerObserver>();
	/**
	 * Keyed by nickname, so each nickname has at most one SDK account.
	 */
	private final Map<String, SipAccount> mSipAccounts = new HashMap<String, SipAccount>();
	private final Map<String, XmppAccount> mXmppAccounts = new HashMap<String, XmppAccount>();
	/**
	 * The app account each SDK account was created for.
	 */
	private final Map<Object, Account> mAccounts = new HashMap<Object, Account>();
	/**
	 * Set by logoutAllActive and cleared by loginAccount.
	 */
	private boolean mIsDeregistered = false;

	private final SipAccountHandler mSipHandler = new SipAccountHandler.SipAccountHandlerAdapter() {
		@Override
		public void onSipAccountStatusChangedEvent(SipAccount sipAccount, AccountEvents.AccountStatusChangedEvent event) {
			// Accounts that were replaced or dropped by stop are gone from the reverse map, so
			// their late events end here.
			Account account = getAccount(sipAccount);
			if (account == null) {
				Log.w(LOG_TAG, "status of an unknown SIP account " + sipAccount.handle());
				return;
			}
			int sdkStatus = event.getAccountStatus();
			EAccountStatus status = TypeMapping.mapAccountStatus(sdkStatus);
			Log.d(LOG_TAG, "onSipAccountStatusChangedEvent " + account.getStr(EAccSetting.Nickname) + " sdk=" + sdkStatus + " -> " + status);
			// A status TypeMapping cannot map is remembered on the account but not reported.
			if (status == null) {
				account.setLastSdkAccountStatus(sdkStatus);
				return;
			}
			// An account that takes no incoming calls is registered for outgoing calls only.
			if (status == EAccountStatus.Registered && !account.getBool(EAccSetting.AllowIncomingCalls))
				status = EAccountStatus.RegisteredOutboundOnly;
			fireOnAccountStatusChanged(account, status, sdkStatus, event.getSignalingStatusCode(), event.getSignalingResponseText());
			// Observers compare with the previous SDK status, so it is updated only afterwards.
			account.setLastSdkAccountStatus(sdkStatus);
		}
	};

	private final XmppAccountHandler mXmppHandler = new XmppAccountHandler() {
		@Override
		public void onXmppAccountStatusChangedEvent(XmppAccount xmppAccount, Xmppaccount.XmppAccountEvents.XmppAccountStatusChangedEvent event) {
			Account account = getAccount(xmppAccount);
			if (account == null)
				return;
			EAccountStatus status = TypeMapping.mapAccountStatus(event.getAccountStatus());
			if (status == null)
				return;
			synchronized (RegistrationManager.class) {
				// The stored status is read before observers hear of the event, so only a
				// transition changes the counter; a repeated Registered report is not counted
				// twice.
				boolean was = account.getAccountStatus().isRegistered();
				if (status.isRegistered() && !was)
					sXmppConnected++;
				else if (!status.isRegistered() && was && sXmppConnected > 0)
					sXmppConnected--;
			}
			fireOnAccountStatusChanged(account, status, event.getAccountStatus(), event.getErrorCode(), event.getErrorText());
		}
	};

	RegistrationManager() {
	}

	/**
	 * Registers the enabled accounts once the controllers have started (posted to the main thread).
	 */
	void start() {
		// Posting runs the login after start returns. The isRunning check skips it if the stack
		// was stopped in between.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (SipStackManager.isRunning(RegistrationManager.this))
					loginAllActive();
			}
		});
	}

	public static boolean getToLogoutAll() {
		return sToLogoutAll;
	}

	/**
	 * True while at least one XMPP account is connected.
	 */
	public static boolean isXmppAvailable() {
		// Reads the volatile counter without locking.
		return sXmppConnected > 0;
	}

	private ISettingsCtrlActions getSettings() {
		return SipStackManager.getInstance().getSettingsCtrl();
	}

	private IController getController() {
		return SipStackManager.getInstance().getController();
	}

	/**
	 * Registers a SIP account. Returns 0 when the registration was started, -4 while provisioning
	 * is not logged in, -3 without a data network, -5 on a cellular network that the app or the
	 * account does not allow calls over.
	 */
	public synchronized int loginAccount(Account account) {
		String nickname = account.getStr(EAccSetting.Nickname);
		Log.d(LOG_TAG, "loginAccount() " + nickname);
		ISettingsCtrlActions settings = getSettings();
		if (settings.getBool(ESetting.FeatureProvisioning)
				&& getController().getProvisioningCtrl().getEvents().getLoginState() != EProvisioningLoginState.LoggedIn) {
			Log.d(LOG_TAG, "loginAccount() " + nickname + " provisioning not logged in");
			return -4;
		}
		int connectivity = checkNetworkConnectivity(account);
		// Passes -3 or -5 through unchanged.
		if (connectivity < 0)
			return connectivity;

		// A new registration replaces an earlier one; the earlier SDK account is disabled without
		// reporting its unregistration to the observers.
		SipAccount old = mSipAccounts.remove(nickname);
		if (old != null) {
			old.removeHandler(mSipHandler);
			mAccounts.remove(old);
			old.disable();
		}
		// Built from the account's current settings, so logging in again applies changed settings.
		SipAccount sipAccount = SipAccountApi.get(PhoneHolder.get()).newAccount(toSdkSettings(account));
		mSipAccounts.put(nickname, sipAccount);
		mAccounts.put(sipAccount, account);
		// The handler is attached before enable, so the status events that follow enable reach it.
		sipAccount.addHandler(mSipHandler);
		mIsDeregistered = false;
		sipAccount.enable();
		return 0;
	}

	/**
	 * Settings of the SDK account for an app account.
	 */
	private static AccountSettings toSdkSettings(Account account) {
		// Without a transport setting 0 is used; otherwise the enum ordinal is sent, so the order
		// of ESipTransportType constants must follow the SDK's numbering.
		ESipTransportType transport = account.getEnum(EAccSetting.SipTransport, ESipTransportType.class);
		return new AccountSettings()
				.setUsername(account.getStr(EAccSetting.UserName))
				.setDomain(account.getStr(EAccSetting.Domain))
				.setPassword(account.getStr(EAccSetting.Password))
				.setAuthUsername(account.getStr(EAccSetting.AuthName))
				.setDisplayName(account.getStr(EAccSetting.DisplayName))
				.setOutboundProxy(account.getStr(EAccSetting.OutProxy))
				.setUseRegistrar(true)
				.setSipTransportType(transport == null ? 0 : transport.ordinal());
	}

	/**
	 * 0 when calls may be registered over the active network, -3 without one, -5 on a cellular
	 * network when the app or the account does not allow cellular calls.
	 */
	private int checkNetworkConnectivity(Account account) {
		ConnectivityManager cm = (ConnectivityManager) Utils.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		if (info == null || !info.isConnected()) {
			Log.d(LOG_TAG, "No network connectivity");
			return -3;
		}
		// Any network that is not Wi-Fi needs both the app-wide Allow3gCall setting and the
		// per-account permission; on Wi-Fi neither is checked.
		if (info.getType() != ConnectivityManager.TYPE_WIFI
				&& !(getSettings().getBool(ESetting.Allow3gCall) && account.getAllow3gCallAcc())) {
			Log.d(LOG_TAG, "Connected to cellular network, but 3G calls are not allowed");
			return -5;
		}
		return 0;
	}

	/**
	 * 0 no network, 2 fast cellular, 3 slow cellular, 4 Wi-Fi.
	 */
	public int getConnectionType() {
		ConnectivityManager cm = (ConnectivityManager) Utils.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		if (info == null || !info.isConnected())
			return 0;
		if (info.getType() == ConnectivityManager.TYPE_WIFI)
			return 4;
		// Only the four older subtypes listed count as slow; every other subtype, including
		// unknown ones, gives 2.
		switch (info.getSubtype()) {
		case TelephonyManager.NETWORK_TYPE_1xRTT:
		case TelephonyManager.NETWORK_TYPE_CDMA:
		case TelephonyManager.NETWORK_TYPE_EDGE:
		case TelephonyManager.NETWORK_TYPE_GPRS:
			return 3;
		default:
			return 2;
		}
	}

	public synchronized boolean logoutAccount(String nickname) {
		Log.d(LOG_TAG, "logoutAccount() " + nickname);
		SipAccount sipAccount = mSipAccounts.get(nickname);
		if (sipAccount == null)
			return false;
		// The maps keep the account, so its later status events still resolve, and loginAccount
		// replaces it on the next login. An unknown nickname gives false.
		sipAccount.disable();
		return true;
	}

	/**
	 * Registers every enabled SIP account and connects every enabled XMPP account.
	 */
	public int loginAllActive() {
		Log.d(LOG_TAG, "loginAllActive()");
		IAccountsCtrlActions accounts = getController().getAccountsCtrl().getEvents();
		// Disabled accounts and types other than Sip and Xmpp are skipped. The result codes of
		// loginAccount are ignored, and 0 is returned in every case.
		for (Account account : accounts.getAccounts()) {
			if (!account.isEnabled())
				continue;
			if (account.getType() == EAccountType.Sip)
				loginAccount(account);
			else if (account.getType() == EAccountType.Xmpp)
				connectXmppAcc(account);
		}
		return 0;
	}

	/**
	 * Unregisters every SIP account and disconnects every XMPP account; enabled accounts are then
	 * reported Unregistered.
	 */
	public int logoutAllActive() {
		Log.d(LOG_TAG, "logoutAllActive()");
		// Raised before any account is disabled and cleared in the finally block, even if a
		// disable call throws.
		sToLogoutAll = true;
		try {
			List<SipAccount> sipAccounts;
			List<String> xmpp;
			// Snapshots are taken under the lock and the SDK is called outside it;
			// disconnectXmppAcc takes the lock again on its own.
			synchronized (this) {
				sipAccounts = new ArrayList<SipAccount>(mSipAccounts.values());
				xmpp = new ArrayList<String>(mXmppAccounts.keySet());
				mIsDeregistered = true;
			}
			for (SipAccount sipAccount : sipAccounts)
				sipAccount.disable();
			for (String nickname : xmpp)
				disconnectXmppAcc(nickname);
			// Only enabled accounts get the synthetic Unregistered report, with code 0 and an
			// empty message.
			for (SipAccount sipAccount : sipAccounts) {
				Account account = getAccount(sipAccount);
				if (account != null && account.isEnabled())
					fireOnAccountStatusChanged(account, EAccountStatus.Unregistered, TypeMapping.SDK_ACCOUNT_STATUS_UNREGISTERED, 0, "");
			}
		} finally {
			sToLogoutAll = false;
		}
		return 0;
	}

	/**
	 * True after logoutAllActive until an account is registered again.
	 */
	public boolean getIsDeregistered() {
		return mIsDeregistered;
	}

	public synchronized void connectXmppAcc(Account account) {
		String nickname = account.getStr(EAccSetting.Nickname);
		Log.d(LOG_TAG, "connectXmppAcc() " + nickname);
		XmppAccount xmpp = mXmppAccounts.get(nickname);
		// Created once per nickname and reused afterwards, so later changes to the settings are
		// not applied to an existing XMPP account.
		if (xmpp == null) {
			xmpp = XmppAccountApi.get(PhoneHolder.get()).newAccount(new Xmppaccount.XmppAccountSettings()
					.setUsername(account.getStr(EAccSetting.UserName))
					.setDomain(account.getStr(EAccSetting.Domain))
					.setPassword(account.getStr(EAccSetting.Password))
					.setResource(account.getStr(EAccSetting.XmppResource)));
			xmpp.addHandler(mXmppHandler);
			mXmppAccounts.put(nickname, xmpp);
			mAccounts.put(xmpp, account);
		}
		xmpp.enable();
	}

	public void disconnectXmppAcc(String nickname) {
		Log.d(LOG_TAG, "disconnectXmppAcc() " + nickname);
		XmppAccount xmpp;
		// The lock covers only the lookup; the SDK call runs outside it.
		synchronized (this) {
			xmpp = mXmppAccounts.get(nickname);
		}
		if (xmpp != null)
			xmpp.disable();
	}

	/**
	 * True when the XMPP account with this nickname is connected.
	 */
	public synchronized boolean isConnected(String nickname) {
		XmppAccount xmpp = mXmppAccounts.get(nickname);
		Account account = xmpp == null ? null : mAccounts.get(xmpp);
		// Connected here means the app account's stored status is a registered one.
		return account != null && account.getAccountStatus().isRegistered();
	}

	public synchronized Account getAccount(SipAccount sipAccount) {
		return mAccounts.get(sipAccount);
	}

	public synchronized Account getAccount(XmppAccount xmppAccount) {
		return mAccounts.get(xmppAccount);
	}

	public synchronized SipAccount getSipAccount(Account account) {
		return account == null ? null : mSipAccounts.get(account.getStr(EAccSetting.Nickname));
	}

	/**
	 * The SIP account by nickname, or by its address ("user@domain", with or without "sip:").
	 */
	public synchronized SipAccount getSipAccount(String nicknameOrUri) {
		if (TextUtils.isEmpty(nicknameOrUri))
			return null;
		SipAccount sipAccount = mSipAccounts.get(nicknameOrUri);
		if (sipAccount != null)
			return sipAccount;
		// Drops one "sip:" or "sips:" prefix and compares without regard to case, so
		// "sip:Ann@Host" matches user name ann at domain host; ports and parameters are not
		// removed.
		String uri = nicknameOrUri.replaceFirst("^sips?:", "");
		for (Map.Entry<String, SipAccount> e : mSipAccounts.entrySet()) {
			Account account = mAccounts.get(e.getValue());
			if (account != null && uri.equalsIgnoreCase(account.getStr(EAccSetting.UserName) + "@" + account.getStr(EAccSetting.Domain)))
				return e.getValue();
		}
		return null;
	}

	public synchronized XmppAccount getXmppAccount(Account account) {
		return account == null ? null : mXmppAccounts.get(account.getStr(EAccSetting.Nickname));
	}

	public synchronized XmppAccount getXmppAccount(String nickname) {
		return mXmppAccounts.get(nickname);
	}

	/**
	 * Unregisters and forgets every account.
	 */
	void stop() {
		// Maps are cleared under the lock first, so events during disable find no account.
		// Handlers are also removed before each disable.
		List<SipAccount> sipAccounts;
		List<XmppAccount> xmpp;
		synchronized (this) {
			sipAccounts = new ArrayList<SipAccount>(mSipAccounts.values());
			xmpp = new ArrayList<XmppAccount>(mXmppAccounts.values());
			mSipAccounts.clear();
			mXmppAccounts.clear();
			mAccounts.clear();
		}
		for (SipAccount sipAccount : sipAccounts) {
			sipAccount.removeHandler(mSipHandler);
			sipAccount.disable();
		}
		for (XmppAccount x : xmpp) {
			x.removeHandler(mXmppHandler);
			x.disable();
		}
		// Reset here because every XMPP account has just been dropped.
		sXmppConnected = 0;
	}

	/**
	 * The arguments are final so that the anonymous action can pass them to every observer.
	 */
	private void fireOnAccountStatusChanged(final Account account, final EAccountStatus status, final int sdkStatus, final int code, final String message) {
		notifyObserver(new INotificationAction<IRegistrationManagerObserver>() {
			@Override
			public void execute(IRegistrationManagerObserver observer) {
				observer.onAccountStatusChanged(account, status, sdkStatus, code, message);
			}
		});
	}

	@Override
	public void attachObserver(IRegistrationManagerObserver observer) {
		mObservers.attachObserver(observer);
	}

	@Override
	public void detachObserver(IRegistrationManagerObserver observer) {
		mObservers.detachObserver(observer);
	}

	@Override
	public void notifyObserver(INotificationAction<IRegistrationManagerObserver> action) {
		mObservers.notifyObserver(action);
	}
}
