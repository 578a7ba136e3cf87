/*
 * Logs in to a provisioning server and applies its answer: the settings it carries, the accounts
 * it sends and the licence key it returns. logIn, the start-up auto-login in onReadyCtrl and
 * triggerProvisioningRequest all go through request. request builds the XML body, posts it on a
 * new thread through ProvisioningUtils and hands the result to onResponse on mHandler. onResponse
 * parses the body as XML or as DMS key=value lines, commits the settings in one transaction, then
 * updates the accounts, validates the licence and schedules the next refresh. onStartCtrl must run
 * before any other call, because it sets mSettingsCtrl and mHandler. Observers hear each login
 * state change and each error.
 */
package com.lanvino.common.controller.provisioning;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.webkit.CookieManager;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.IAccountsCtrlActions;
import com.lanvino.common.controller.license.ELicenseType;
import com.lanvino.common.controller.provisioning.dms.ProvisioningDmsMap;
import com.lanvino.common.controller.provisioning.dms.ProvisioningDmsParser;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.controller.settings.SettingsCtrl;
import com.lanvino.common.controller.settings.branding.AccTemplate;
import com.lanvino.common.controller.settings.branding.EGuiVisibility;
import com.lanvino.common.controller.settings.branding.IGuiKey;
import com.lanvino.common.controller.settings.types.SimpleSettingValue;
import com.lanvino.common.uicf.RCtrlBase;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.Log;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * Login at the provisioning server. A successful answer sets the provisioned settings, creates or
 * updates the provisioned accounts and hands the licence key to the licence controller. The
 * server address is the setting ProvisioningServerUrl.
 */
public class ProvisioningCtrl extends RCtrlBase<IProvisioningCtrlObserver, IProvisioningCtrlActions>
		implements IProvisioningCtrlActions {

	private static final String LOG_TAG = "ProvisioningCtrl";

	/** Key of the onboarding page address in the onboarding parameters. */
	public static final String ONBOARDINGURLTAG = "onboarding_url";

	/**
	 * Reads userType straight from the raw answer, whatever format the parser used. For example,
	 * name="userType" value="managed" captures "managed", which EUserType.fromString maps to
	 * MANAGED.
	 */
	private static final Pattern USER_TYPE = Pattern.compile("name=\"userType\"\\s+value=\"([^\"]*)\"",
			Pattern.CASE_INSENSITIVE);

	private IController mController;
	private ISettingsCtrlActions mSettingsCtrl;
	/**
	 * Created in onStartCtrl on the main looper. Responses and refreshes therefore run on the main
	 * thread, whichever thread started the request.
	 */
	private Handler mHandler;
	/**
	 * Changed only through setLoginState, so observers hear every real change.
	 */
	private EProvisioningLoginState mLoginState = EProvisioningLoginState.LoggedOut;
	private EUserType mUserType = EUserType.UNKNOWN;
	/**
	 * While true, REFRESH requests are dropped. logIn clears it.
	 */
	private boolean mSkippedLogin = false;
	/**
	 * Maps a site URL to the cookie header CookieManager returned for it. A later save for the
	 * same URL overwrites the entry, and revertCookies removes it.
	 */
	private final Map<String, String> mSavedCookies = new HashMap<String, String>();

	/**
	 * A single instance, so removeCallbacks(mRefresh) can cancel whichever refresh is pending.
	 */
	private final Runnable mRefresh = new Runnable() {
		@Override
		public void run() {
			triggerProvisioningRequest(ProvisioningUtils.EProvType.REFRESH);
		}
	};

	/**
	 * Only stores the controller; settings access and the handler come with onStartCtrl.
	 */
	public ProvisioningCtrl(IController controller) {
		mController = controller;
	}

	@Override
	public IProvisioningCtrlActions getEvents() {
		return this;
	}

	@Override
	public void onStartCtrl(IController controller, Context context) {
		mController = controller;
		mSettingsCtrl = controller.getSettingsCtrl().getEvents();
		mHandler = new Handler(Looper.getMainLooper());
	}

	@Override
	public void onReadyCtrl() {
		// a remembered login is renewed at start
		if (mSettingsCtrl.getBool(ESetting.FeatureProvisioning)
				&& mSettingsCtrl.getBool(ESetting.ProvisioningAutoLogin)
				&& mSettingsCtrl.getBool(ESetting.ProvisioningRememberPassword)
				&& !TextUtils.isEmpty(mSettingsCtrl.getStr(ESetting.ProvisioningUsername))
				&& !TextUtils.isEmpty(mSettingsCtrl.getStr(ESetting.ProvisioningPassword))) {
			// Runs only when provisioning, auto-login and remember-password are on and both
			// username and password are stored. userInitiated is false, so a failure is reported
			// as SikpReLoginError. showProgress is true, so the state goes to TryingToLogin.
			request(ProvisioningUtils.EProvType.LOGIN, mSettingsCtrl.getStr(ESetting.ProvisioningUsername),
					mSettingsCtrl.getStr(ESetting.ProvisioningPassword),
					mSettingsCtrl.getStr(ESetting.ProvisioningServerUrl), false, true);
		}
	}

	@Override
	public void onDestroyCtrl() {
		if (mHandler != null) {
			// Drops a pending refresh and any response already posted but not yet run.
			mHandler.removeCallbacksAndMessages(null);
		}
	}

	@Override
	public EProvisioningLoginState getLoginState() {
		return mLoginState;
	}

	@Override
	public EUserType getUserType() {
		return mUserType;
	}

	@Override
	public void logIn(String username, String password, String serverUrl, boolean rememberPassword) {
		// TryingToLogin is also set by onReadyCtrl and by non-refresh triggerProvisioningRequest
		// calls, so logIn is refused while any of those runs too.
		if (mLoginState == EProvisioningLoginState.TryingToLogin) {
			Log.w(LOG_TAG, "logIn() a login is already running");
			return;
		}
		// An empty serverUrl falls back to the stored one. The chosen URL is written back either
		// way.
		String url = TextUtils.isEmpty(serverUrl) ? mSettingsCtrl.getStr(ESetting.ProvisioningServerUrl) : serverUrl;
		SettingsCtrl.SettingsUpdateTransaction transaction = mSettingsCtrl.startUpdateTransaction();
		transaction.set(ESetting.ProvisioningUsername, username);
		// Without remember-password the stored password is cleared. The request still uses the
		// password given here.
		transaction.set(ESetting.ProvisioningPassword, rememberPassword ? password : "");
		transaction.set(ESetting.ProvisioningRememberPassword, rememberPassword);
		transaction.set(ESetting.ProvisioningServerUrl, url);
		// Committed before the request, so username, URL and remember flag stay stored even when
		// the login fails.
		transaction.commitUpdates();
		// Cleared so refreshes scheduled after this login are not dropped.
		mSkippedLogin = false;
		request(ProvisioningUtils.EProvType.LOGIN, username, password, url, true, true);
	}

	@Override
	public void logOut() {
		Log.d(LOG_TAG, "logOut()");
		// Cancelled first, so no refresh fires for a session that is ending.
		mHandler.removeCallbacks(mRefresh);
		IAccountsCtrlActions accounts = mController.getAccountsCtrl().getEvents();
		// Iterates over a copy, so the loop is unaffected if disabling an account changes the
		// controller's list. Accounts are disabled, not removed.
		for (Account account : new ArrayList<Account>(accounts.getAccounts())) {
			if (account.isEnabled()) {
				accounts.disableAccount(account, true);
			}
		}
		SettingsCtrl.SettingsUpdateTransaction transaction = mSettingsCtrl.startUpdateTransaction();
		// The stored password from the last successful login is always cleared;
		// StoredProvisioningUsername is left as it is.
		transaction.set(ESetting.StoredProvisioningPassword, "");
		// The entered password survives only with remember-password on, which keeps onReadyCtrl's
		// auto-login possible at the next start.
		if (!mSettingsCtrl.getBool(ESetting.ProvisioningRememberPassword)) {
			transaction.set(ESetting.ProvisioningPassword, "");
		}
		transaction.commitUpdates();
		setLoginState(EProvisioningLoginState.LoggedOut);
	}

	@Override
	public void setSkippedLogin(boolean skipped) {
		mSkippedLogin = skipped;
		// Setting it back to false does not schedule a new refresh; only a successful answer does.
		if (skipped) {
			// no automatic renewal for a login the user skipped
			mHandler.removeCallbacks(mRefresh);
		}
	}

	@Override
	public void triggerProvisioningRequest(ProvisioningUtils.EProvType type) {
		// LOGIN and REGISTER still go out while login is skipped.
		if (mSkippedLogin && type == ProvisioningUtils.EProvType.REFRESH) {
			return;
		}
		// Prefers the credentials of the last successful login, which onResponse stores. It falls
		// back to the entered ones when no stored username exists.
		String username = mSettingsCtrl.getStr(ESetting.StoredProvisioningUsername);
		String password = mSettingsCtrl.getStr(ESetting.StoredProvisioningPassword);
		if (TextUtils.isEmpty(username)) {
			username = mSettingsCtrl.getStr(ESetting.ProvisioningUsername);
			password = mSettingsCtrl.getStr(ESetting.ProvisioningPassword);
		}
		// userInitiated is false. A REFRESH runs without showProgress, so the state stays as it is
		// during a background refresh.
		request(type, username, password, mSettingsCtrl.getStr(ESetting.ProvisioningServerUrl), false,
				type != ProvisioningUtils.EProvType.REFRESH);
	}

	@Override
	public String getCcsOnboardingURL() {
		return mSettingsCtrl.getStr(ESetting.ProvisioningRegisterUrl);
	}

	@Override
	public void saveAllCookies(String url, Context context) {
		// An empty URL is ignored, leaving any earlier saved entry in place.
		if (TextUtils.isEmpty(url)) {
			return;
		}
		String cookies = CookieManager.getInstance().getCookie(url);
		// When CookieManager has no cookies for the URL, an earlier saved entry is kept.
		if (cookies != null) {
			mSavedCookies.put(url, cookies);
		}
	}

	@Override
	public void revertCookies(String url, Context context) {
		// Removing the entry restores each saved set once; a second revert without a new save does
		// nothing.
		String cookies = mSavedCookies.remove(url);
		if (cookies == null) {
			return;
		}
		CookieManager manager = CookieManager.getInstance();
		// A header such as "a=1; b=2" is split at ';' and each trimmed pair ("a=1", "b=2") is set
		// again for the URL. Empty parts are skipped. Cookies not in the saved set are left as
		// they are.
		for (String cookie : cookies.split(";")) {
			if (cookie.trim().length() > 0) {
				manager.setCookie(url, cookie.trim());
			}
		}
	}

	/*****************************************
	 *     Request and answer
	 *****************************************/

	/**
	 * @param userInitiated the user asked for it (errors are login errors, not re-login errors)
	 * @param showProgress the login state shows TryingToLogin while the request runs
	 */
	private void request(final ProvisioningUtils.EProvType type, final String username, final String password,
			final String url, final boolean userInitiated, boolean showProgress) {
		// Without a URL no thread starts and the state is untouched. Only the error is sent.
		if (TextUtils.isEmpty(url)) {
			fireOnProvisioningError(new ProvisioningError(userInitiated ? EProvisioningError.ProvLoginError
					: EProvisioningError.SikpReLoginError, "No provisioning server"));
			return;
		}
		if (showProgress) {
			// This is the only state change made before the network call.
			setLoginState(EProvisioningLoginState.TryingToLogin);
		}
		// Built on the calling thread from the current SPID and push registration id.
		final String body = ProvisioningUtils.buildRequest(type, username, password,
				mSettingsCtrl.getStr(ESetting.ProvisioningSPID), mSettingsCtrl.getStr(ESetting.GcmRegistrationId));
		// Each request gets its own thread. Only logIn checks for one already running.
		new Thread("Provisioning") {
			@Override
			public void run() {
				ProvisioningUtils.Response response = null;
				String error = null;
				try {
					// Any failure, such as a malformed URL, an IO error or a timeout, becomes one
					// generic message, and response stays null.
					response = ProvisioningUtils.post(url, body);
				} catch (Exception e) {
					Log.e(LOG_TAG, "provisioning request failed: " + e);
					error = "Error contacting provisioning server";
				}
				final ProvisioningUtils.Response result = response;
				final String requestError = error;
				// onResponse is posted to the main looper, so all settings, account and state
				// changes happen there.
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						onResponse(type, username, password, result, requestError, userInitiated);
					}
				});
			}
		}.start();
	}

	private void onResponse(ProvisioningUtils.EProvType type, String username, String password,
			ProvisioningUtils.Response response, String error, boolean userInitiated) {
		ProvisioningData data = null;
		// error being null implies response is not null. A 3xx answer that was not followed, or
		// the 300 returned after too many redirects, lands here.
		if (error == null && response.code != 200) {
			error = "Unable to retrieve provisioning data, server status code = " + response.code;
		}
		if (error == null) {
			// parse returns null when the body could not be parsed.
			data = parse(response.body);
			if (data == null) {
				error = "Invalid provisioning data";
			} else if (!data.getLoginResponse().success) {
				error = data.getLoginResponse().errorText;
			}
		}
		if (error != null) {
			Log.w(LOG_TAG, type + " failed: " + error);
			// A failed refresh never changes state or notifies observers, and no further refresh
			// is scheduled. Logout happens only when logged in and the parsed answer set
			// logoutOnRefreshFailure. A network error or unreadable data therefore leaves the
			// login as it is.
			if (type == ProvisioningUtils.EProvType.REFRESH) {
				if (mLoginState == EProvisioningLoginState.LoggedIn && data != null
						&& data.getLoginResponse().logoutOnRefreshFailure) {
					logOut();
				}
				return;
			}
			// A failed LOGIN or REGISTER ends LoggedOut. userInitiated picks ProvLoginError or
			// SikpReLoginError.
			setLoginState(EProvisioningLoginState.LoggedOut);
			fireOnProvisioningError(new ProvisioningError(userInitiated ? EProvisioningError.ProvLoginError
					: EProvisioningError.SikpReLoginError, error));
			return;
		}

		Matcher userType = USER_TYPE.matcher(response.body);
		// A body without the field gives UNKNOWN, replacing any earlier value.
		mUserType = userType.find() ? EUserType.fromString(userType.group(1)) : EUserType.UNKNOWN;
		// The credentials that worked and all provisioned settings are committed together in one
		// transaction.
		SettingsCtrl.SettingsUpdateTransaction transaction = mSettingsCtrl.startUpdateTransaction();
		transaction.set(ESetting.StoredProvisioningUsername, username);
		transaction.set(ESetting.StoredProvisioningPassword, password);
		applySettings(data, transaction);
		transaction.commitUpdates();
		// Accounts are applied only after the settings are committed.
		applyAccounts(data);

		String licenseKey = data.getLoginResponse().licenseKey;
		if (!TextUtils.isEmpty(licenseKey)) {
			// Only a non-empty key is sent to the licence controller.
			mController.getLicenseCtrl().getEvents().validateLicense(ELicenseType.eBaseLicense, licenseKey);
		}
		// The next refresh comes from this answer. LoggedIn is set last, so observers see it after
		// settings and accounts are applied.
		scheduleRefresh(data.getLoginResponse().refreshTimeValue);
		setLoginState(EProvisioningLoginState.LoggedIn);
	}

	private ProvisioningData parse(String body) {
		ProvisioningData data = new ProvisioningData();
		try {
			// After trimming, a body that starts with '<' goes to the SAX handler; anything else
			// goes to the DMS key=value parser. The XML path returns what the handler reports,
			// while the DMS path fills data in place.
			if (body.trim().startsWith("<")) {
				SAXParserFactory factory = SAXParserFactory.newInstance();
				factory.setNamespaceAware(true);
				XMLReader reader = factory.newSAXParser().getXMLReader();
				ProvisioningXmlHandler handler = new ProvisioningXmlHandler(new ProvisioningMap(getGuiKeys()), data, mSettingsCtrl);
				reader.setContentHandler(handler);
				reader.parse(new InputSource(new StringReader(body)));
				return handler.getProvisioningData();
			}
			new ProvisioningDmsParser(new ProvisioningDmsMap(getGuiKeys()), data, mSettingsCtrl).parse(body);
			return data;
		} catch (Exception e) {
			Log.e(LOG_TAG, "parse failed: " + e);
			return null;
		}
	}

	/**
	 * Maps each branding GUI key by its name; a repeated name keeps the last key. It is rebuilt on
	 * every call, in both parse and apply.
	 */
	private Map<String, IGuiKey> getGuiKeys() {
		Map<String, IGuiKey> keys = new HashMap<String, IGuiKey>();
		for (IGuiKey key : mSettingsCtrl.getBranding().getGuiKeys()) {
			keys.put(key.getName(), key);
		}
		return keys;
	}

	private void applySettings(ProvisioningData data, SettingsCtrl.SettingsUpdateTransaction transaction) {
		ProvisioningMap map = new ProvisioningMap(getGuiKeys());
		// Core, app, GUI and behaviour values all go through the same lookup. Names that map to no
		// ESetting, including account settings, are skipped, and so are null values.
		List<ProvisioningData.Data> values = new ArrayList<ProvisioningData.Data>(data.getCoreData().data);
		values.addAll(data.getAppData().values());
		values.addAll(data.getGuiData());
		values.addAll(data.getGuiBehaviours());
		for (ProvisioningData.Data value : values) {
			ESetting setting = map.getSetting(value.name);
			if (setting != null && value.value != null) {
				transaction.set(setting, value.value);
			}
		}
		// Each codec whose name maps to a setting stores its enabled flag as that setting's value.
		for (ProvisioningData.Codec codec : data.getCoreData().codecs) {
			ESetting setting = map.getSetting(codec.name);
			if (setting != null) {
				transaction.set(setting, codec.enabled);
			}
		}
		// Without views the visibilities stay untouched. Otherwise the current map is copied, so
		// elements the answer does not name keep their visibility.
		if (!data.getGuiViews().isEmpty()) {
			Map<String, EGuiVisibility> visibilities = new HashMap<String, EGuiVisibility>(
					mSettingsCtrl.getMap(ESetting.GuiVisibilities, String.class, EGuiVisibility.class));
			for (ProvisioningData.GuiView view : data.getGuiViews()) {
				for (ProvisioningData.GuiElement element : view.elements) {
					IGuiKey key = map.getGuiKey(element.name);
					if (key != null) {
						// A hidden view or element gives Hidden. Otherwise readonly gives
						// Readonly, else Enabled. For example, a visible view with a readonly
						// element gives Readonly.
						visibilities.put(key.getName(), (view.hidden || element.hidden) ? EGuiVisibility.Hidden
								: element.readonly ? EGuiVisibility.Readonly : EGuiVisibility.Enabled);
					}
				}
			}
			transaction.set(ESetting.GuiVisibilities, visibilities);
		}
	}

	/**
	 * Updates the accounts that match a provisioned one (type, domain, user name) and creates the
	 * others; with remove_non_provisioned, accounts the server did not send are removed.
	 */
	private void applyAccounts(ProvisioningData data) {
		IAccountsCtrlActions accounts = mController.getAccountsCtrl().getEvents();
		ProvisioningMap map = new ProvisioningMap(getGuiKeys());
		List<Account> provisioned = new ArrayList<Account>();
		for (ProvisioningData.AccountData accountData : data.getAccounts()) {
			// Values whose names map to no account setting, and null values, are left out.
			Map<EAccSetting, SimpleSettingValue> values = new EnumMap<EAccSetting, SimpleSettingValue>(EAccSetting.class);
			for (ProvisioningData.Data value : accountData.data) {
				EAccSetting setting = map.getAccSetting(value.name);
				if (setting != null && value.value != null) {
					values.put(setting, value.value);
				}
			}
			Account newAccount = new Account(values);
			Account existing = null;
			// Takes the first existing account with the same type, domain and user name.
			for (Account account : accounts.getAccounts()) {
				if (account.isMatching(newAccount.getType(), newAccount.getStr(EAccSetting.Domain),
						newAccount.getStr(EAccSetting.UserName))) {
					existing = account;
					break;
				}
			}
			if (existing != null) {
				// An updated account is recorded in provisioned. A newly created one is not; the
				// removal step keeps it through isSameAccount instead.
				existing.setValuesFromMap(values);
				accounts.changeAccount(existing, true);
				provisioned.add(existing);
			} else {
				// A new account starts from the generic template for its type, with the
				// provisioned values copied over it.
				AccTemplate template = new AccTemplate(mSettingsCtrl.getGenericTemplate(newAccount.getType()));
				newAccount.copyValuesToTemplate(template);
				accounts.createAccount(template);
			}
			// Rules and custom SIP headers are parsed but only logged here.
			if (!accountData.rules.isEmpty() || !accountData.customSipHeaderList.isEmpty()) {
				Log.w(LOG_TAG, "dial plan rules and SIP headers of " + newAccount.getStr(EAccSetting.UserName) + " are not applied");
			}
		}
		// An account is removed only when it is neither an updated one nor a match for any sent
		// account. The loop walks a copy while removing.
		if (data.isRemoveNonProvisionedAccounts()) {
			for (Account account : new ArrayList<Account>(accounts.getAccounts())) {
				boolean keep = provisioned.contains(account);
				for (ProvisioningData.AccountData accountData : data.getAccounts()) {
					keep |= isSameAccount(account, accountData, map);
				}
				if (!keep) {
					accounts.removeAccount(account);
				}
			}
		}
	}

	/**
	 * Rebuilds an Account from the data the way applyAccounts does, then compares type, domain and
	 * user name.
	 */
	private static boolean isSameAccount(Account account, ProvisioningData.AccountData accountData, ProvisioningMap map) {
		Map<EAccSetting, SimpleSettingValue> values = new EnumMap<EAccSetting, SimpleSettingValue>(EAccSetting.class);
		for (ProvisioningData.Data value : accountData.data) {
			EAccSetting setting = map.getAccSetting(value.name);
			if (setting != null && value.value != null) {
				values.put(setting, value.value);
			}
		}
		Account other = new Account(values);
		return account.isMatching(other.getType(), other.getStr(EAccSetting.Domain), other.getStr(EAccSetting.UserName));
	}

	/**
	 * The login is renewed after the given number of seconds.
	 */
	private void scheduleRefresh(String refreshTimeValue) {
		// Cancelling first leaves at most one refresh pending.
		mHandler.removeCallbacks(mRefresh);
		try {
			// For example, "3600" posts the refresh after 3600000 ms. "" or any non-number throws
			// and schedules nothing, and 0 or a negative value schedules nothing either.
			long seconds = Long.parseLong(refreshTimeValue.trim());
			if (seconds > 0) {
				mHandler.postDelayed(mRefresh, seconds * 1000);
			}
		} catch (NumberFormatException e) {
			Log.d(LOG_TAG, "no refresh time: " + refreshTimeValue);
		}
	}

	/*****************************************
	 *     Events
	 *****************************************/

	private void setLoginState(final EProvisioningLoginState state) {
		// The field is always written, but observers are told only when the value changed.
		boolean changed = mLoginState != state;
		mLoginState = state;
		if (changed) {
			notifyObserver(new INotificationAction<IProvisioningCtrlObserver>() {
				@Override
				public void execute(IProvisioningCtrlObserver observer) {
					observer.onProvisioningLoginStateChanged(state);
				}
			});
		}
	}

	private void fireOnProvisioningError(final ProvisioningError error) {
		// Errors are sent every time, even when repeated.
		notifyObserver(new INotificationAction<IProvisioningCtrlObserver>() {
			@Override
			public void execute(IProvisioningCtrlObserver observer) {
				observer.onProvisioningError(error);
			}
		});
	}
}
