/*
 * Hosts the main screen of the VoIP client: it attaches to an already running BriaVoipService,
 * builds either a tab layout driven by ScreenManager or a CoordinatorScreen, and routes launch and
 * notification intents to tabs, the dialer, IM and provisioning flows. The UI controller taken
 * from the service is the hub: onCreate caches its sub-controllers, initialize attaches this
 * activity as observer for phone, status bar, settings, license and other events, and
 * doOnDestroyOperation detaches them again. Each lifecycle callback reports its state to that
 * controller and sets or clears this instance as the main activity. Call intents go through
 * proceedToCall, which dials over VoIP, parks the intent until an account registers, or hands
 * emergency numbers to the native dialer. Exit goes through doExitOperation and
 * killActivityAndService, which hang up calls, wait, finish, and leave killing the service to
 * destroy.
 */
package com.lanvino.voip.ui;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.speech.RecognizerIntent;
import android.support.v7.app.AppCompatDialog;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieSyncManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.Space;
import android.widget.Toast;

import com.android.debug.hv.ViewServer;
import com.lanvino.common.BriaApplication;
import com.lanvino.common.SlotUIObserver.ScreenStateStorage;
import com.lanvino.common.connectivity.IConnectivityCtrlObserver;
import com.lanvino.common.controller.ClientConfig;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.Observables;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.AccountsChangeInfo;
import com.lanvino.common.controller.accounts.EAccountStatus;
import com.lanvino.common.controller.accounts.IAccountsFilter;
import com.lanvino.common.controller.accounts.VoiceMail;
import com.lanvino.common.controller.analytics.AnalyticsControllerConstants;
import com.lanvino.common.controller.billing.BillingUtils;
import com.lanvino.common.controller.commlog.ICommLog;
import com.lanvino.common.controller.commlog.local.LocalCallLogController;
import com.lanvino.common.controller.contact.buddy.IBuddyCtrlEvents;
import com.lanvino.common.controller.contact.genband.IGenbandContactCtrlEvents;
import com.lanvino.common.controller.contact.local.data.ContactData;
import com.lanvino.common.controller.im.ImSession;
import com.lanvino.common.controller.license.EBaseLicenseType;
import com.lanvino.common.controller.license.ELicenseType;
import com.lanvino.common.controller.license.ELicenseVerificationError;
import com.lanvino.common.controller.license.LicenseUtil;
import com.lanvino.common.controller.network.INetworkCtrlEvents;
import com.lanvino.common.controller.network.INetworkCtrlObserver;
import com.lanvino.common.controller.phone.BriaCallUriBundle;
import com.lanvino.common.controller.phone.DialingPauseBean;
import com.lanvino.common.controller.phone.PhoneController;
import com.lanvino.common.controller.provisioning.EProvisioningLoginState;
import com.lanvino.common.controller.push.PushController;
import com.lanvino.common.controller.remotedebug.EHdaConnectionStatus;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ESettingGroup;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.controller.settings.branding.EGuiVisibility;
import com.lanvino.common.customelements.internal.RemoteBitmapUtils;
import com.lanvino.common.customelements.internal.views.undo.UndoAction;
import com.lanvino.common.customelements.internal.views.undo.UndoActionHandler;
import com.lanvino.common.mdm.MdmUtils;
import com.lanvino.common.mdm.gd.GoodLibraryWrapper;
import com.lanvino.common.observers.IPermissionObserver;
import com.lanvino.common.permission.IPermissionCallback;
import com.lanvino.common.permission.PermissionHandler;
import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.common.sdkwrapper.SipStackManager;
import com.lanvino.common.sdkwrapper.SoundManager;
import com.lanvino.common.uiframework.coloring.Coloring;
import com.lanvino.common.uiframework.coloring.ColoringData;
import com.lanvino.common.uiframework.coloring.ColoringHelper;
import com.lanvino.common.uiframework.internal.AbstractLifecycleActivity;
import com.lanvino.common.uiframework.presenters.PresenterManager;
import com.lanvino.common.uiframework.screens.UiManager;
import com.lanvino.common.util.AndroidLog;
import com.lanvino.common.util.BriaError;
import com.lanvino.common.util.CpcExceptionHandler;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.LogUtils;
import com.lanvino.common.util.NativeCrashManager;
import com.lanvino.common.util.Threading;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.UtilsController;
import com.lanvino.common.util.Validator;
import com.lanvino.common.util.http.CookieUtils;
import com.lanvino.common.util.internal.Tracer;
import com.lanvino.voip.controller.service.BriaVoipService;
import com.lanvino.voip.mdm.AirWatchUiFlowHelper;
import com.lanvino.voip.ui.base.BaseScreen;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.ui.base.EScreenGroup;
import com.lanvino.voip.ui.base.ScreenManager;
import com.lanvino.voip.ui.contacts.base.ContactBaseScreen;
import com.lanvino.voip.ui.custom.CustomToast;
import com.lanvino.voip.ui.dialogs.ApplicationRater;
import com.lanvino.voip.ui.dialogs.BriaAlertDialog;
import com.lanvino.voip.ui.helpers.CallSelectActivity;
import com.lanvino.voip.ui.helpers.WebViewActivity;
import com.lanvino.voip.ui.im.conversation.ImConversationScreen;
import com.lanvino.voip.ui.im.sms.ImSmsScreen;
import com.lanvino.voip.ui.login.LoginActivity;
import com.lanvino.voip.ui.navigation.screen.ENavigation;
import com.lanvino.voip.ui.navigation.screen.NavigationScreen;
import com.lanvino.voip.ui.phone.core.CallEndHandler;
import com.lanvino.voip.ui.phone.dialer.DialerScreen;
import com.lanvino.voip.ui.provisioning.ProvisioningDialogManager;
import com.lanvino.voip.ui.v2.call.ProximityHandler;
import com.lanvino.voip.ui.v2.screens.coordinator.CoordinatorScreen;
import com.lanvino.voip.ui.v2.screens.utils.EScreenList;
import com.lanvino.voip.uicontroller.EActivityState;
import com.lanvino.voip.uicontroller.IUIBaseType;
import com.lanvino.voip.uicontroller.IUIController;
import com.lanvino.voip.uicontroller.accounts.IAccountsUiCtrlActions;
import com.lanvino.voip.uicontroller.accounts.IAccountsUiCtrlObserver;
import com.lanvino.voip.uicontroller.airwatch.IAirWatchUiController;
import com.lanvino.voip.uicontroller.billing.BillingUiNotificationObserver;
import com.lanvino.voip.uicontroller.billing.IBillingUiCtrlActions;
import com.lanvino.voip.uicontroller.contact.buddy.IBuddyUICtrlEvents;
import com.lanvino.voip.uicontroller.contact.buddy.IBuddyUICtrlObserver;
import com.lanvino.voip.uicontroller.dialog.IDialogUiCtrlActions;
import com.lanvino.voip.uicontroller.im.IImUICtrlEvents;
import com.lanvino.voip.uicontroller.image.IImageUICtrlActions;
import com.lanvino.voip.uicontroller.license.ILicenseUiCtrlObserver;
import com.lanvino.voip.uicontroller.phone.IPhoneUIEvents;
import com.lanvino.voip.uicontroller.phone.IPhoneUIObserver;
import com.lanvino.voip.uicontroller.provisioning.IProvisioningUiCtrlActions;
import com.lanvino.voip.uicontroller.rcomm.provisioning.IRcsProvisioningUICtrlObserver;
import com.lanvino.voip.uicontroller.remotedebug.IRemoteDebugUICtrlObserver;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;
import com.lanvino.voip.uicontroller.settings.ISettingsUiObserver;
import com.lanvino.voip.uicontroller.statusbar.INotificationsUiControllerObserver;
import com.lanvino.voip.uicontroller.statusbar.StatusMessage;
import com.lanvino.voip.uicontroller.tab.SimpleNotification;
import com.lanvino.voip.util.BriaSendLog;
import com.google.android.gms.R;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Random;
import java.util.Set;

import net.hockeyapp.android.CrashManager;
import net.hockeyapp.android.CrashManagerListener;
import net.hockeyapp.android.LocaleManager;
import net.hockeyapp.android.UpdateManager;

public class MainActivity extends AbstractLifecycleActivity
		implements View.OnClickListener, View.OnTouchListener, PopupMenu.OnMenuItemClickListener,
		IPermissionObserver, IPermissionCallback, IAccountsUiCtrlObserver, IBuddyUICtrlObserver,
		ILicenseUiCtrlObserver, IPhoneUIObserver, IRcsProvisioningUICtrlObserver, IRemoteDebugUICtrlObserver,
		ISettingsUiObserver, INotificationsUiControllerObserver {
	private static final String TAG = MainActivity.class.getSimpleName();

	// GCM specific
	// Values for exponential backoff for GCM registration
	private static final int MAX_ATTEMPTS = 5;
	private static final int BACKOFF_MILLI_SECONDS = 2000;
	private static final Random RANDOM = new Random();

	/**
	 * Created lazily, both in onCreate and inside the background task when still null.
	 */
	private GoogleCloudMessaging mGcm;
	/**
	 * Application context, set in onCreate only on the normal path; the GCM helpers read the
	 * package info through it, so they must not run before it is set.
	 */
	private Context mContext;
	/**
	 * Last GCM registration id; onCreate treats an empty value as no stored id and starts
	 * background registration.
	 */
	private String mRegId;
	/**
	 * Request code handed to the Play Services resolution dialog in checkPlayServices.
	 */
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

	/**
	 * Root view passed to setContentView; it holds either the inflated tab layout or the
	 * coordinator screen's views.
	 */
	private ViewGroup mActivityLayoutWrapper;
	private ViewGroup mMainLayout;
	/**
	 * Non-null only in the classic layout. Null means UseNewWindowManager was on, and intents and
	 * key events go to mCoordinator instead; many methods branch on this null check.
	 */
	private ScreenManager mScreenManager;

	/**
	 * Menu last passed to onPrepareOptionsMenu, kept so it can be closed in closeOptionsMenu and
	 * on stop.
	 */
	private Menu mLastOptionsMenu = null;

	/**
	 * Guards mActionCall and mClearCallIntentHandler, which proceedToCall, the delayed
	 * ClearCallIntentHandler and onAccountStatusChanged all touch.
	 */
	private final Object mActionCallLock = new Object();
	/**
	 * Call intent parked while no primary account was registered; whichever of
	 * onAccountStatusChanged or ClearCallIntentHandler runs first consumes it and sets it back to
	 * null.
	 */
	private Intent mActionCall = null;
	/**
	 * Built while the activity is constructed on the main thread, so runnables posted to it run
	 * there.
	 */
	private Handler mHandler = new Handler();
	private ClearCallIntentHandler mClearCallIntentHandler = null;

	/**
	 * Set to true only by killActivityAndService just before finish; doOnDestroyOperation reads it
	 * to decide whether to kill the service, and doNotCallMainActDestroyed resets it.
	 */
	private boolean mKillServiceOnDestroy = false;

	/**
	 * Wraps the undo bar view found in the content view; getUndoAction brings it to front before
	 * returning it.
	 */
	private UndoActionHandler mUndoHandler;

	/**
	 * Overlay shown by darkenWholeScreen while the proximity sensor blanks the screen; the flag
	 * below also makes onKeyDown swallow keys.
	 */
	private View mDarkeningView;
	private boolean mIsScreenDarkened;

	/**
	 * State of the calling mode chooser: the dialog, the six call parameters that onClick passes
	 * on, and the dialog controller used to dismiss it.
	 */
	Dialog mRequestDialog;
	Object[] mCallingModeParams = null;
	IDialogUiCtrlActions mDialogUICtrl;
	/**
	 * Wait notice shown after a single-stage or click-to-call request succeeds; the next status
	 * message dismisses it.
	 */
	private AlertDialog mGBAlertDialog = null;

	/**
	 * BriaSendLog instance created after a crash upload or a send-log status message; activity
	 * stop and pause are forwarded to it.
	 */
	private BriaSendLog mBSL;

	/**
	 * Phone state seen last; onPhoneStatusChanged compares against it to ignore idle-to-idle
	 * updates, and ScreenOffReceiver reads it to decide on muting the ringtone.
	 */
	private IPhoneUIEvents.EPhoneUIState mOldPhoneState;

	private Dialog mRcsProvisionUsrMsgDialog;
	private Dialog mPushDialog;
	private Dialog mShuttingDownDialog;
	private IProvisioningUiCtrlActions mProvisioningUICtrl;
	private IAirWatchUiController mAirWatchUiController;
	private IController mController;
	/**
	 * Single slot shared by the URL handler prompt and the status message dialogs: a new dialog
	 * dismisses the previous one, and onResume re-shows it to bring it to front.
	 */
	private Dialog mAlertDialog;
	/**
	 * Created in initialize only when billing is available; doOnDestroyOperation detaches and
	 * destroys it under the same check.
	 */
	private BillingUiNotificationObserver mBillingUiNotificationObserver;

	/**
	 * ScreenOffReceiver registered at the end of onCreate and unregistered in
	 * doOnDestroyOperation.
	 */
	private BroadcastReceiver mReceiver;

	/**
	 * Set only when UseNewWindowManager is on; then it receives the intents and key events that
	 * would otherwise go to mScreenManager.
	 */
	private CoordinatorScreen mCoordinator;
	private AirWatchUiFlowHelper mAirWatchUiFlowHelper;
	private IUIController mUiController;
	private IAccountsUiCtrlActions mAccountsUICtrl;
	private ISettingsUiCtrlActions mSettingsUICtrl;
	private ProvisioningDialogManager mProvisioningDialogMgr;
	private IImageUICtrlActions mImageUiCtrl;
	/**
	 * Screens restored by setScreenInIdleState when a call ends; the in-call base screen takes
	 * precedence over the details screen remembered before the call.
	 */
	private BaseScreen mBaseScreenInCall;
	private BaseScreen mDetailsScreenBeforeCall;

	/**
	 * Set when proceedToCall had to request CALL_PHONE; the request-code 107 result handler then
	 * dials natively and also finishes this activity.
	 */
	private boolean mNativeDialCalledFromMainActivity;

	/**
	 * Passes the app's current versionCode to the push controller and returns the id it has stored
	 * for it. A lookup failure on the app's own package becomes an unchecked exception.
	 */
	private String getGcmRegistrationId() {
		int currentAppVersion;
		try {
			currentAppVersion = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			throw new RuntimeException("Could not get package name: " + e);
		}
		return mUiController.getPushUICBase().getUICtrlEvents().getGcmRegistrationId(currentAppVersion);
	}

	/**
	 * Saves mRegId together with the current versionCode, so it must run after register has set
	 * mRegId.
	 */
	private void saveGcmRegistrationId() {
		int currentAppVersion;
		try {
			currentAppVersion = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			throw new RuntimeException("Could not get package name: " + e);
		}
		mUiController.getPushUICBase().getUICtrlEvents().saveGcmRegistrationId(mRegId, currentAppVersion);
	}

	/**
	 * Returns true only when Play Services report SUCCESS. A user-recoverable error also shows the
	 * platform's resolution dialog, and a failure to show it is logged rather than thrown; other
	 * errors are logged as unsupported. onResume calls it only for that dialog side effect.
	 */
	private boolean checkPlayServices() {
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		if (resultCode != ConnectionResult.SUCCESS) {
			if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
				try {
					GooglePlayServicesUtil
							.getErrorDialog(resultCode, this, PLAY_SERVICES_RESOLUTION_REQUEST).show();
				} catch (Exception e) {
					Log.e(TAG, "Failed to show Play Services error resolution dialog: ", e);
				}
			} else {
				Log.i(TAG, "This device is not supported.");
			}
			return false;
		}
		return true;
	}

	/**
	 * Register device on GCM with exponential backoff <br>
	 * Tries to register in 5 attempts, with time intervals between retries incremented exponentially
	 */
	private void registerGcmInBackground() {
		// Runs on an AsyncTask worker thread and writes mGcm and mRegId from there. Example: if
		// RANDOM gives 500, the waits after failed attempts 1 to 4 are 2500, 5000, 10000 and 20000
		// ms, and a fifth failure ends the loop without sleeping.
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				String msg = "";
				// Jitter is added once, before the loop; each doubling then keeps it.
				long backoff = BACKOFF_MILLI_SECONDS + RANDOM.nextInt(1000);
				for (int i = 1; i <= MAX_ATTEMPTS; i++) {
					Log.d(TAG, "Attempt #" + i + " to register to GCM");
					try {
						if (mGcm == null) {
							mGcm = GoogleCloudMessaging.getInstance(mContext);
						}
						// An empty project id ends all attempts at once, since retrying would not
						// change it.
						String projectId = mSettingsUICtrl.getStr(ESetting.PushGcmProjectId);
						if (TextUtils.isEmpty(projectId)) {
							Log.e(TAG, "PushGcmProjectId is empty!");
							return msg;
						}
						// register blocks on the network and throws IOException on failure, which
						// leads to the backoff in the catch block.
						mRegId = mGcm.register(projectId);
						msg = "Device registered to GCM";
						// A non-empty id is saved and ends the task; an empty one falls through to
						// the next attempt with no sleep and no doubling.
						if (!mRegId.isEmpty()) {
							saveGcmRegistrationId();
							return msg;
						}
					} catch (IOException e) {
						Log.e(TAG, "Failed to register to GCM on attempt " + i, e);
						msg = "Error :" + e.getMessage();
						// No sleep after the last attempt; the last error text is returned.
						if (i == MAX_ATTEMPTS) {
							break;
						}
						try {
							Thread.sleep(backoff);
						} catch (InterruptedException ie) {
							// Restores the interrupt flag; the loop still goes on to the next
							// attempt.
							Thread.currentThread().interrupt();
						}
						// increase backoff exponentially
						backoff *= 2;
					}
				}
				return msg;
			}

			@Override
			protected void onPostExecute(String msg) {
				// Runs on the main thread with the success text, the last error text, or an empty
				// string.
				Log.d(TAG, msg);
			}

		}.execute(null, null, null);
	}

	/**
	 * Startup routing. Try to separate case from intent
	 * 
	 * @param intent
	 */
	private void _onIntent(Intent intent) {
		// Classic-layout router for launch and new intents; each recognised action selects a tab
		// or screen, and the handled action is then removed from the intent.
		Log.i(TAG, "MainActivity::_onIntent(): intent==" + intent + " ; intentAction==" + intent.getAction()
				+ "; intentFlags=" + Integer.toHexString(intent.getFlags()));

		// Read only when the UI controller exists; otherwise the new window manager counts as off.
		boolean useNewWindowManager = getUIController() != null
				&& getUIController().getSettingsUICBase().getUICtrlEvents()
						.getBool(ESetting.UseNewWindowManager);
		// Branch order matters: without either UI host nothing can be routed and the activity
		// finishes; with the coordinator, routing already happened in onCreate or onNewIntent, so
		// this branch does nothing.
		if (!useNewWindowManager && mScreenManager == null) {
			Log.e(TAG, "mScreenManager is null");
			finish();
		} else if (useNewWindowManager && mScreenManager == null) {
			// intents are routed by the coordinator screen in this case
		} else if (!Controllers.isDestroyed() && Controllers.get().callHead.isShowingPermissionScreen()) {
			// the Call Head UI is showing the permission screen

			{
				// finishing this intent, recreate it to support that
				// TakePermissionScreen can now be shown

				Intent newIntent = new Intent(this, SplashScreenActivity.class);
				// Relaunches through the splash activity, reusing an instance already at the top
				// because of CLEAR_TOP plus SINGLE_TOP, then finishes; the return skips the
				// bookkeeping at the end of this method.
				newIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(newIntent);
				finish();
				return;
			}

		} else {
			// finish startup routing, to reduce code branching inside

			final String action = intent.getAction();
			// Package-specific call action, so builds with another package name still match their
			// own action.
			final String callAction = getApplicationContext().getPackageName() + ".action.CALL";
			// At most one branch below runs; an unmatched action only reaches the bookkeeping
			// after the chain.
			if ("com.lanvino.voip.action.PHONE_TAB".equals(action)) {
				setSelectedTab(ENavigation.Phone);
			}

			else if ("com.lanvino.voip.action.ACTIVE_CALL".equals(action)) {
				setSelectedTab(ENavigation.Phone);
				// The call UI is brought up only when a call exists; otherwise only the phone tab
				// is shown.
				if (Controllers.get().phone.getCallCount() > 0) {
					BriaVoipService.Instance().showCallUi("com.lanvino.voip.action.ACTIVE_CALL", null);
				}

			}

			else if ("NOTIFICATION_VOIP_MISSED_CALL".equals(action)) {
				setSelectedTab(ENavigation.CallLog);

				// Opens the call log screen and then filters it to missed calls.
				mScreenManager.showScreen(EScreenContainer.DetailsScreen, EScreen.CallLogMainScreen);
				mUiController.getLogUICBase().getUICtrlEvents()
						.setCallLogFilterType(LocalCallLogController.ECallLogFilterType.MISSED);
			}

			else if ("NOTIFICATION_UNREAD_IM".equals(action)) {
				// Unread IM opens a conversation only when ImFocusTab is on; unread SMS below is
				// always opened.
				if (mSettingsUICtrl.getBool(ESetting.ImFocusTab)) {
					showCorrectSessionScreen(ImSession.ESessionType.eIM);
				}
			}

			else if ("NOTIFICATION_UNREAD_SMS".equals(action)) {
				showCorrectSessionScreen(ImSession.ESessionType.eSMS);
			}

			else if ("NOTIFICATION_VOIP_VOICE_MAIL".equals(action)) {
				// handle notification per account basis
				List<Account> accounts = mAccountsUICtrl.getAccounts();
				// Takes the first account whose voicemail number is not blank, falling back to the
				// primary account; if that number is empty too, nothing happens.
				Account account = null;
				for (Account a : accounts) {
					if (a.getStr(EAccSetting.VMNumber) != null
							&& !a.getStr(EAccSetting.VMNumber).trim().isEmpty()) {

						account = a; // first account with VM number set
						break;
					}
				}

				if (account == null) {
					account = mAccountsUICtrl.getPrimaryAccount(); // default one
				}

				if (account != null) {
					String number = account.getStr(EAccSetting.VMNumber);
					if (!TextUtils.isEmpty(number)) {
						// launch dialer
						boolean doPhonePadNavigation = false;

						// When the tab has to be switched, no extra screen is opened below; only
						// an already shown Phone tab gets the dialer pushed.
						if (getSelectedTab() != ENavigation.Phone) {
							setSelectedTab(ENavigation.Phone);
							doPhonePadNavigation = true;
						} else {
							Log.d(TAG, "Phone tab is already shown");
						}
						// The number is stored in the phone controller before any screen change
						// below.
						Controllers.get().phone.setSavedDialerNumber(number);

						EScreen currentScreen = null;
						if (mScreenManager != null
								&& mScreenManager.getScreen(EScreenContainer.DetailsScreen) != null) {
							currentScreen = mScreenManager.getScreen(EScreenContainer.DetailsScreen).getScreen();
						}
						// Three cases: another details screen is showing (the dialer is pushed
						// only if the tab was already Phone), the dialer itself is showing (its
						// field is filled directly), or no details screen exists (only logged).
						if (currentScreen != null && currentScreen != EScreen.DialerScreen) {
							ScreenStateStorage.ScreenKey key =
									new ScreenStateStorage.ScreenKey(EScreen.DialerScreen.getScreenID(),
											DialerScreen.EDialerMode.Dial);
							if (!doPhonePadNavigation) {
								// if phone tab already shown, open the Dial screen
								mScreenManager.showScreen(EScreenContainer.DetailsScreen, key, false);
							}
						} else if (currentScreen != null) {
							// Dialer screen is already shown, just fill number
							Log.d(TAG, "DialerScreen is already shown");
							((DialerScreen) mScreenManager.getScreen(EScreenContainer.DetailsScreen))
									.setPhoneNumber(number);
						} else {
							Log.d(TAG, "Current screen is null");
						}
					}
				}
			}

			else if (Intent.ACTION_CALL_BUTTON.equals(action)) {
				setSelectedTab(ENavigation.Phone);
			}

			else if ((!TextUtils.isEmpty(intent.getScheme()) && Intent.ACTION_DIAL.equals(action))
					|| callAction.equals(action) || "android.intent.action.CALL_PRIVILEGED".equals(action)
					|| "com.lanvino.voip.action.CALL_NATIVE_PROMPT".equals(action)
					|| Intent.ACTION_DIAL.equals(action) || Validator.isValidCallUriScheme(action, intent)) {
				// Reached for ACTION_DIAL with a scheme, the package call action, CALL_PRIVILEGED,
				// the native prompt action, bare ACTION_DIAL, or any action Validator accepts as a
				// call URI scheme.
				setSelectedTab(ENavigation.Phone);

				// Analyse the URI and act on it.
				if (mSettingsUICtrl.getBool(ESetting.ShowUrlHandlerOptions) && Utils.hasTelephony()
						&& (!mSettingsUICtrl.getBool(ESetting.FeatureProvisioning)
								|| EProvisioningLoginState.LoggedIn == mProvisioningUICtrl.getLoginState())) {
					// The choice dialog appears only with URL handler options on, a telephony
					// device, and provisioning either off or logged in; otherwise the call goes
					// through VoIP directly.
					showUrlHandlerOptionsDialog(intent);
				} else {
					proceedToCall(intent, false);
				}

				// clear MissedCall notification (when user has tapped on this MissedCall notification)
				if (intent.getBooleanExtra("CLEAR_MISSED_CALL_NOTIFICATION", false)) {
					// Set when the intent came from tapping a missed-call notification; all logs
					// are then marked read.
					mUiController.getLogUICBase().getUICtrlEvents().markAllRead();
				}

			}

			else if ("NOTIFICATION_NEW_BUDDY_REQUEST".equals(action)) {
				// Filters the contact list to pending requests, through one of two contact
				// controllers chosen by a settings controller flag.
				if (mSettingsUICtrl.genbandEnabled()) {
					getUIController().getGenbandContactUICBase().getUICtrlEvents()
							.setFriendFilterType(IGenbandContactCtrlEvents.EFriendFilterType.REQUESTS);
				} else {
					getUIController().getBuddyUICBase().getUICtrlEvents()
							.setBuddyFilterType(IBuddyCtrlEvents.EBuddyFilterType.REQUESTS);
				}
				setSelectedTab(ENavigation.Contacts);

			}

			else if ("NOTIFICATION_UNREGISTERED_ACCOUNT".equals(action)) {

				// double-check provisioning-related conditions to prevent showing
				// the 'Accounts' screen for unexpected users

				boolean isProvisioningFeatureOn = Controllers.get().settings.getBool(ESetting.FeatureProvisioning);
				// The Accounts screen is allowed unless provisioning is on and the user is logged
				// out of it; in that case the login activity replaces this one, but only when
				// FeatureX is on.
				boolean isLoggedOffFromProv = Controllers.get().provisioning.getLoginState() != EProvisioningLoginState.LoggedIn;
				if (!isProvisioningFeatureOn || !isLoggedOffFromProv) {
					// Looks up the visibility of the Accounts GUI key; the More tab opens only
					// when it is not Hidden.
					boolean accountsScreenVisible = mSettingsUICtrl.getGuiVisibilities().get(mSettingsUICtrl
							.getGuiKeyMap().getGuiKey(R.string.Accounts_GuiKey)) != EGuiVisibility.Hidden;

					if (accountsScreenVisible) {

						setSelectedTab(ENavigation.More);
					}

				} else {
					// provisioning logged off, show login screen again
					if (Controllers.get().settings.getBool(ESetting.FeatureX)) {
						Intent i = new Intent(this, LoginActivity.class);
						startActivity(i);
						finish();
					}
				}

			}

			// process Intents raised by browsers etc.
			else if (action != null && action.equals(Intent.ACTION_VIEW)) {
				Uri data = null;
				String scheme = intent.getScheme();
				// intercept our's scheme from web-outside
				if (getString(R.string.UrlSchemeToIntercept).equals(scheme)) {
					Log.i(TAG, "intercepted scheme [" + getString(R.string.UrlSchemeToIntercept) + "]");
					if (mUiController != null) {
						if (mProvisioningDialogMgr != null) {
							final String serverUrl = mSettingsUICtrl.getStr(ESetting.ProvisioningServerUrl);
							data = intent.getData();
							// Credentials come from the username and password query parameters;
							// without a username only doProvisioningLogin runs, with no logIn
							// call.
							final String usrName = data.getQueryParameter("username");
							final String pswd = data.getQueryParameter("password");

							if (usrName != null) {
								int onboardingDelay = mSettingsUICtrl.getInt(ESetting.OnboardingDelaySeconds);
								// A positive OnboardingDelaySeconds shows a progress dialog and
								// postpones the login on mHandler; for example 3 gives a 3000 ms
								// delay. Zero or a negative value logs in at once.
								if (onboardingDelay > 0) {
									mProvisioningDialogMgr.showProgressDialogForOnboarding();
									mHandler.postDelayed(new Runnable() {
										@Override
										public void run() {
											mProvisioningDialogMgr.dismissProgressDialogForOnboarding();
											mProvisioningUICtrl.logIn(usrName, pswd, serverUrl, true);
											mProvisioningDialogMgr.doProvisioningLogin();
										}
									}, onboardingDelay * 1000);
								} else {
									mProvisioningUICtrl.logIn(usrName, pswd, serverUrl, true);
									mProvisioningDialogMgr.doProvisioningLogin();
								}
							} else {
								mProvisioningDialogMgr.doProvisioningLogin();
							}

							// Carries EULA acceptance given during onboarding over into
							// EulaAccepted.
							if (mSettingsUICtrl.getBool(ESetting.EulaAcceptedDuringOnboarding)) {
								mSettingsUICtrl.set(ESetting.EulaAccepted, true);
							}

						} else {
							Log.e(TAG, "unexpected case: mProvisioningDialogMgr==null");
						}
					} else
						Log.e(TAG,
								"unexpected case: mUiController is not initialized when '"
										+ getString(R.string.UrlSchemeToIntercept) + "' scheme detected");
				}
			}

			else if ("ACTION_WIDGET_SMP_PHONE".equals(action)) {
				setSelectedTab(ENavigation.Phone);
			}

			else if ("ACTION_WIDGET_SMP_CONTACTS".equals(action)) {
				setSelectedTab(ENavigation.Contacts);
				// Widget shortcuts to these tabs drop the remembered pre-call screen, so
				// setScreenInIdleState does not bring it back over the chosen tab after the next
				// call.
				mDetailsScreenBeforeCall = null;
			}

			else if ("ACTION_WIDGET_SMP_CALL_LOG".equals(action)) {
				setSelectedTab(ENavigation.CallLog);
				mDetailsScreenBeforeCall = null;
			}

			else if ("ACTION_WIDGET_SMP_IM".equals(action)) {
				setSelectedTab(ENavigation.Im);
				mDetailsScreenBeforeCall = null;
			}

			else if ("ACTION_WIDGET_SMP_SETTINGS".equals(action)) {
				setSelectedTab(ENavigation.More);
				mDetailsScreenBeforeCall = null;
			}

			else if ("INTENT_ACTION_INCOMING_CALL".equals(action)) {
				// Hands the incoming call to the service's call UI; no tab is switched.
				BriaVoipService.Instance().showCallUi("INTENT_ACTION_INCOMING_CALL", null);
			}

			else if ("INTENT_ACTION_SHOW_ACCOUNTS".equals(action)) {
				setSelectedTab(ENavigation.More);
			} else if ("NOTIFICATION_HDA".equals(action)) {
				// Switches to More and opens the HDA screen only when it is not already showing.
				if (!mScreenManager.isScreenShowing(EScreenContainer.DetailsScreen, EScreen.HdaScreen)) {
					setSelectedTab(ENavigation.More);
					mScreenManager.showScreen(EScreenContainer.DetailsScreen, EScreen.HdaScreen);
				}
			}

			else if ("ACTION_SEND_SMS".equals(action)) {
				handleSendingSms(intent);
			}

			// Records in the UI controller that an activity started with this action, keeping the
			// previous activity type when one is known.
			if (getUIController() != null) {
				if (getUIController().getLastActivity() == null) {
					getUIController().setStartedActivity(null, null);
				} else {
					getUIController().setStartedActivity(
							getUIController().getLastActivity().first, action);
				}
			}

			// The action moves into mLastAction and is cleared on the intent, so the same intent
			// is not routed twice while onStart can still see which action started the activity.
			mLastAction = action;
			intent.setAction(null);
		}

	}

	/**
	 * Builds a fresh splash intent with only what the splash screen can reroute: call, dial and
	 * view intents keep action and data, with CALL_PRIVILEGED turned into ACTION_CALL, and widget
	 * actions keep their action. Any other intent becomes a plain splash launch without its
	 * extras.
	 */
	private Intent propagateIntentToSplashActivity(Intent intent) {
		final String action = intent.getAction();
		Log.i(TAG, "propagateIntentToSplashActivity called; intent=" + intent);
		Intent intentToProp = new Intent(this, SplashScreenActivity.class);

		if (Intent.ACTION_CALL.equals(action) || "android.intent.action.CALL_PRIVILEGED".equals(action)
				|| Intent.ACTION_DIAL.equals(action) || Intent.ACTION_VIEW.equals(action)) {
			intentToProp.setAction(action);
			intentToProp.setData(intent.getData());
			if ("android.intent.action.CALL_PRIVILEGED".equals(action)) {
				// convert privileged call to normal call
				intentToProp.setAction(Intent.ACTION_CALL);
			}
			// mark the source of the intent for debugging
			intentToProp.putExtra("EXTRA_INTENT_SOURCE", TAG + "#1 intSrcThis=" + this);

		} else if ("ACTION_WIDGET_SMP_PHONE".equals(action) || "ACTION_WIDGET_SMP_CONTACTS".equals(action)
				|| "ACTION_WIDGET_SMP_CALL_LOG".equals(action) || "ACTION_WIDGET_SMP_IM".equals(action)
				|| "ACTION_WIDGET_SMP_SETTINGS".equals(action)) {
			intentToProp.setAction(action);
		}

		Log.i(TAG, "leaving propagateIntentToSplashActivity method intent=" + intentToProp);
		return intentToProp;
	}

	/**
	 * Opens an SMS conversation to SEND_SMS_TO from the SEND_SMS_FROM account. An unknown account
	 * shows a toast and stops. The conversation opens only if a session was started and the
	 * account is registered with SMS enabled; a matching contact gives the session its id and
	 * name, otherwise the id is -1.
	 */
	private void handleSendingSms(Intent intent) {
		if (intent == null) {
			Log.e(TAG, "Intent sent to this method is null. This should not even be possible.");
			return;
		}

		String toNumber = intent.getStringExtra("SEND_SMS_TO");
		ContactData contact = getUIController().getContactsUICBase().getUICtrlEvents().getContactByNumber(toNumber);
		String fromAccount = intent.getStringExtra("SEND_SMS_FROM");
		Account account = mAccountsUICtrl.getAccount(fromAccount);
		if (account == null) {
			CustomToast.makeCustText(this, R.string.tNoBuddiesToastAccountsSMS, Toast.LENGTH_SHORT).show();
			return;
		}

		ImSession session = getUIController().getImUICBase().getUICtrlEvents()
				.startImSession(fromAccount, toNumber, ImSession.ESessionType.eSMS);
		if (session != null && account.isRegistered() && account.getBool(EAccSetting.IsSMS)) {
			if (contact != null) {
				session.setContactId(contact.getId());
				session.setNickname(contact.getDisplayName());
			} else {
				session.setContactId(-1);
			}
			// Without the classic screen manager the session is still prepared but no screen is
			// opened.
			if (mScreenManager != null) {
				setSelectedTab(ENavigation.Im);
				getUIController().getImUICBase().getUICtrlEvents().setLastIMSession(session);
				mScreenManager.showScreen(EScreenContainer.DetailsScreen, EScreen.ImConversationScreen);
			}
		} else {
			CustomToast.makeCustText(this, R.string.tUnableToSendSms, Toast.LENGTH_SHORT).show();
		}

		// Missed-call notifications that lead here also mark all logs read.
		if (intent.getBooleanExtra("CLEAR_MISSED_CALL_NOTIFICATION", false)) {
			mUiController.getLogUICBase().getUICtrlEvents().markAllRead();
		}
	}

	/**
	 * Sets the session type first, then opens the newest session of that type with unread
	 * messages, or the session list when none has any. In coordinator mode the type is still set
	 * but no screen opens.
	 */
	private void showCorrectSessionScreen(ImSession.ESessionType sessionType) {
		IImUICtrlEvents imCtrl = getUIController().getImUICBase().getUICtrlEvents();
		imCtrl.setSessionType(sessionType);
		ImSession lastUnreadSession = imCtrl.getLastUnreadMessageSession(sessionType);
		if (lastUnreadSession != null && mScreenManager != null) {
			imCtrl.setLastIMSession(lastUnreadSession);
			mScreenManager.showScreen(EScreenContainer.DetailsScreen, EScreen.ImConversationScreen, false);
		} else if (mScreenManager != null) {
			mScreenManager.showScreen(EScreenContainer.DetailsScreen, EScreen.ImSessionScreen, false);
		}
	}

	/**
	 * Turns a call intent into an action. A bundle without a clean number aborts. Non-emergency
	 * calls with dial set go out over VoIP when the primary account is registered, or are parked
	 * until one registers; without dial the number only goes into the dialer. Emergency numbers,
	 * and requests for the native dialer, go to the platform dialer, requesting CALL_PHONE first
	 * when it is missing.
	 */
	private void proceedToCall(Intent callIntent, boolean useNativeDialer) {
		Log.i(TAG, "MainAct::proceedToCall(): Got a native directed call");
		setSelectedTab(ENavigation.Phone);

		BriaCallUriBundle bundle;
		try {
			bundle = new BriaCallUriBundle(callIntent);
			if (TextUtils.isEmpty(bundle.getCleanNumber())) {
				// Thrown only so the shared catch logs and returns; an empty number is treated
				// like an unparsable intent.
				throw new Exception("Number missing!");
			}
		} catch (Exception e) {
			Log.w(TAG, "Error creating BriaCallUriBundle | ", e);
			return;
		}

		String action = callIntent.getAction();
		String number = bundle.getCleanNumber();
		String accountName = bundle.getAccount();
		String displayName = bundle.getDisplayName();
		boolean dial = bundle.getDial();
		boolean video = bundle.getVideo();
		Log.i(TAG, "proceedToCall() : Number is " + number);

		List<String> emergencyNumbers = null;
		if (mSettingsUICtrl != null) {
			emergencyNumbers = mSettingsUICtrl.getList(ESetting.EmergencyNumbers, String.class);
		}

		boolean isEmergency;
		// With settings available, a number counts as emergency only when
		// EmergencyNumbersFiltering is on; without settings the list is null and Validator alone
		// decides.
		if (mSettingsUICtrl != null) {
			isEmergency = mSettingsUICtrl.getBool(ESetting.EmergencyNumbersFiltering)
					&& Validator.isEmergencyNumber(emergencyNumbers, number);
		} else {
			isEmergency = Validator.isEmergencyNumber(emergencyNumbers, number);
		}

		if (!isEmergency && !useNativeDialer) {
			Account primaryAccount = mAccountsUICtrl.getPrimaryAccount();
			if (dial && primaryAccount != null && primaryAccount.getAccountStatus().isRegistered()) {
				// A missing account name is passed on as an empty string.
				if (accountName == null) {
					accountName = "";
				}
				// The bundle chooses video or audio; on failure the controller's last error is
				// posted to the status bar and also shown as a toast.
				boolean success = video
						? getUIController().getPhoneUICBase().getUICtrlEvents().callVideo(number, accountName, displayName)
						: getUIController().getPhoneUICBase().getUICtrlEvents().call(number, accountName, displayName);
				if (!success) {
					BriaError error = getUIController().getPhoneUICBase().getUICtrlEvents().getLastError();
					StatusMessage msg = new StatusMessage(error, StatusMessage.EStatusMsgCategory.PHONE_CATEGORY);
					getUIController().getStatusBarUICBase().getUICtrlEvents().sendNewMsg(msg);
					CustomToast.makeCustText(this, error.getDescription(), Toast.LENGTH_LONG).show();
				}
			} else if (dial) {
				// no registered primary account, retry the call once an account registers
				if (primaryAccount == null) {
					Log.w(TAG, "proceedToCall,  " + action + ", primAccount is null");
				} else {
					Log.w(TAG, "proceedToCall,  " + action + ", primAccount state: " + primaryAccount.getAccountStatus());
				}
				CustomToast.makeCustText(this, R.string.tNoActiveAccount, Toast.LENGTH_LONG).show();
				// Re-arms the 5 s timeout: a pending ClearCallIntentHandler is removed first so
				// only one runs, the newest intent is parked, and this activity subscribes to
				// account changes to learn of a registration.
				synchronized (mActionCallLock) {
					if (mClearCallIntentHandler != null) {
						mHandler.removeCallbacks(mClearCallIntentHandler);
					}
					mClearCallIntentHandler = new ClearCallIntentHandler();
					mHandler.postDelayed(mClearCallIntentHandler, 5000L);
					mActionCall = callIntent;
					Log.d(TAG, "Subscribing to listen the account status change");
					getUIController().getAccountsUICBase().getObservable().attachObserver(this);
				}
			} else {
				// Neither emergency nor dial: the number is only placed into the dialer in Dial
				// mode.
				setSelectedTab(ENavigation.Phone);
				Controllers.get().phone.setSavedDialerNumber(number);
				if (mScreenManager != null) {
					ScreenStateStorage.ScreenKey key =
							new ScreenStateStorage.ScreenKey(EScreen.DialerScreen.getScreenID(),
									DialerScreen.EDialerMode.Dial);
					mScreenManager.showScreen(EScreenContainer.DetailsScreen, key, false);
				}
				// The toast warns of a missing registered account even though the number was
				// placed.
				if (primaryAccount == null || !primaryAccount.getAccountStatus().isRegistered()) {
					CustomToast.makeCustText(this, R.string.tNoActiveAccount, Toast.LENGTH_LONG).show();
				}
			}
		} else {
			Log.i(TAG, "It is an emergency number: " + number);
			try {
				// Disables the MainActAlias component without killing the app and calls
				// startTimerForPriDialer before handing off; failures are only logged so the
				// emergency call still proceeds.
				getPackageManager().setComponentEnabledSetting(
						new ComponentName(Utils.getPackageName(), "com.lanvino.voip.ui.MainActAlias"),
						PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
				getUIController().getPhoneUICBase().getUICtrlEvents().startTimerForPriDialer();
			} catch (Exception e) {
				Log.i(TAG, "pm failed (10) - " + e);
			}
			// Without CALL_PHONE on a telephony device, the number is stored in PhoneController
			// and the permission requested, and the 107 result completes the call. Otherwise the
			// native dialer is called directly and this activity finishes.
			if (Utils.hasTelephony()
					&& !PermissionHandler.checkPermission(this, android.Manifest.permission.CALL_PHONE)) {
				PhoneController.setmNumberToBeCalledWithNativeDialer(number);
				mNativeDialCalledFromMainActivity = true;
				// request code 107: CALL_PHONE permission
				PermissionHandler.requestPermission(this, android.Manifest.permission.CALL_PHONE, 107,
						Utils.getResourceString("tCallPhonePermMissingExpl"), this);
			} else {
				PhoneController.directCallToNativeDialer(this, number);
				finish();
			}
		}
	}

	/**
	 * Replaces any dialog in mAlertDialog with a non-cancelable yes/no prompt: No calls
	 * proceedToCall with the native dialer, Yes with VoIP. Both buttons clear mAlertDialog so
	 * later status messages do not try to dismiss it.
	 */
	private void showUrlHandlerOptionsDialog(final Intent callIntent) {
		if (mAlertDialog != null) {
			getUIController().getDialogUICBase().getUICtrlEvents().dismiss(mAlertDialog);
			mAlertDialog = null;
		}

		String title = LocalString.getBrandedString(getString(R.string.tShowUrlHandlerOptionsTitle));
		String body = LocalString.getBrandedString(getString(R.string.tShowUrlHandlerOptionsBody));
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title).setMessage(body).setCancelable(false)
				.setNegativeButton(getString(R.string.tNo), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.cancel();
						proceedToCall(callIntent, true);
						mAlertDialog = null;
					}
				}).setPositiveButton(getString(R.string.tYes), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.cancel();
						proceedToCall(callIntent, false);
						mAlertDialog = null;
					}
				});
		mAlertDialog = builder.create();
		getUIController().getDialogUICBase().getUICtrlEvents().show(mAlertDialog);
	}

	/**
	 * Builds the UI only when BriaVoipService runs and is not being killed; otherwise the launch
	 * is forwarded to the splash screen, or a restart is scheduled, and the activity finishes. A
	 * DOZE_MODE_EXIT extra kills activity and service instead. The normal path caches controllers,
	 * may start GCM registration, builds the layout and runs initialize, which also routes the
	 * launch intent.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before content is set, so this comes before
		// super.onCreate and setContentView.
		supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);

		// make sure the app context is set.
		UtilsController.init(getApplicationContext(), false);
		// Controller utilities and localized strings need the application context before anything
		// below uses them.
		LocalString.setContext(getApplicationContext());

		Log.d(TAG, "Reference " + Integer.toHexString(this.hashCode()) + " onCreate()");
		Log.d(TAG, "Reference == " + this);

		// Starts the MDM library fragment only in that build flavor.
		if (Utils.isGoodDynamicsBuild()) {
			GoodLibraryWrapper.startGdFragment(this);
		}

		final Intent intent = getIntent();
		String intSrc = intent.getStringExtra("EXTRA_INTENT_SOURCE");

		String intentMsg =
				"MainActivity::onCreate(), intent=" + intent + " intentSource=" + intSrc + " intentFlags=";
		intentMsg +=
				Integer.toHexString(getIntent().getFlags()) + " ; intentAction==" + intent.getAction();
		Log.d(TAG, intentMsg);

		boolean dozeModeExit = intent.getBooleanExtra("DOZE_MODE_EXIT", false);
		String refreshSettings = intent.getStringExtra("DOZE_MODE_SETTINGS");

		if (refreshSettings != null) {
		}

		BriaVoipService service = BriaVoipService.Instance();
		if (service == null) {
			Log.e(TAG, "MainActivity::onCreate() called when BriaVoipService is not initialized !");
			// The intent is rebuilt by propagateIntentToSplashActivity so call and widget actions
			// survive the detour.
			Intent intentToProp = propagateIntentToSplashActivity(intent);
			Log.d(TAG, "intent to be propagated=" + intentToProp);
			startActivity(intentToProp);
			finish();
		} else if (service.getServiceState() == BriaVoipService.EServiceState.GETTING_KILLED) {
			// A service that is shutting down cannot host the UI, so it is asked to restart the
			// app and this activity finishes.
			service.scheduleAppForRestart();
			finish();
		} else if (dozeModeExit) {
			killActivityAndService();
			finish();
		} else {

			// Below API 21 the WebView cookie sync manager has to be created explicitly before
			// CookieUtils sets up the cookie manager.
			if (android.os.Build.VERSION.SDK_INT < 21) {
				CookieSyncManager.createInstance(getApplicationContext());
				CookieUtils.createCookieManager(getApplicationContext());
			}

			mUiController = service.getUiController();
			mController = service.GetController();
			mSettingsUICtrl = mUiController.getSettingsUICBase().getUICtrlEvents();
			mAccountsUICtrl = mUiController.getAccountsUICBase().getUICtrlEvents();
			mProvisioningUICtrl = mUiController.getProvisioningUICBase().getUICtrlEvents();
			mImageUiCtrl = mUiController.getImageUICBase().getUICtrlEvents();
			mOldPhoneState = mUiController.getPhoneUICBase().getState();

			if (Utils.isAirWatchBuild()) {
				mAirWatchUiFlowHelper = new AirWatchUiFlowHelper(MainActivity.this, mUiController);
				mAirWatchUiController = mUiController.getAirWatchUICBase().getUICtrlEvents();
			}

			// Reports Created but does not register this instance as the main activity; onStart
			// and onResume do that.
			mUiController.setMainActivityState(EActivityState.Created);
			mUiController.setMainActivity(null);

			mContext = getApplicationContext();

			// The HockeyApp locale manager is set up only when both HockeyApp and its crash dialog
			// are enabled.
			if (mSettingsUICtrl.getBool(ESetting.FeatureHockeyApp)
					&& mSettingsUICtrl.getBool(ESetting.FeatureCrashDialog)) {
				LocaleManager.initialize(mContext);
			}

			Log.d(TAG, "Do the following only for OLD push implementation - " + PushController.PUSH_METHOD);
			// This registration path runs only when PUSH_METHOD is 1 and push is enabled with Play
			// Services available; an empty stored id starts background registration.
			if (PushController.PUSH_METHOD == 1) {
				if (mSettingsUICtrl.getBool(ESetting.FeaturePush) && checkPlayServices()) {
					// Get GCM Registration Id
					mGcm = GoogleCloudMessaging.getInstance(this);
					mRegId = getGcmRegistrationId();

					if (mRegId.isEmpty()) {
						registerGcmInBackground();
					} else {
						Log.d(TAG, "GCM registration ID already stored");
					}
				}
			}
			// Set Contact Order
			if (PermissionHandler.checkPermission(this, android.Manifest.permission.READ_CONTACTS)) {
				Controllers.get().contacts.initDeviceContactOrder(true);
			}

			ColoringHelper.init(getResources(), Controllers.get().settings);
			// The wrapper becomes the content first, so that UiManager can be bound to
			// android.R.id.content afterwards.
			mActivityLayoutWrapper =
					(ViewGroup) View.inflate(MainActivity.this, com.solmetro.gd.R.layout.activity_layout_wrapper, null);
			setContentView(mActivityLayoutWrapper);
			{
				// use theme from current activity/context
				UiManager.get().setContentView((ViewGroup) findViewById(android.R.id.content));
			}
			UiManager.get().onActivityCreate(this, new Handler());
			// With the new window manager a CoordinatorScreen is created, registered with
			// UiManager and shown inside the wrapper, and the instance returned by show is kept.
			// Otherwise a tab layout with tabs on bottom or top is inflated and a ScreenManager
			// drives it.
			if (mSettingsUICtrl.getBool(ESetting.UseNewWindowManager)) {
				mCoordinator = (CoordinatorScreen) UiManager.get().create(EScreenList.CoordinatorScreen);
				UiManager.get().setCoordinator(mCoordinator);
				Bundle windowState = new Bundle(1);
				windowState.putString("ORIGIN", "MainActivity#onCreate()-coordinator");
				mCoordinator =
						(CoordinatorScreen) UiManager.get().useBundle(windowState)
								.show(mCoordinator, mActivityLayoutWrapper);
			} else {
				mMainLayout =
						(ViewGroup) View.inflate(
								MainActivity.this,
								mSettingsUICtrl.getBool(ESetting.FeatureTabsOnBottom) ? com.solmetro.gd.R.layout.main_activity_new
										: com.solmetro.gd.R.layout.main_activity_new_tabs_top, null);
				ViewGroup.LayoutParams lp =
						new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
								ViewGroup.LayoutParams.MATCH_PARENT);
				mActivityLayoutWrapper.addView(mMainLayout, lp);
				mScreenManager = new ScreenManager(this);
				mScreenManager.onActivityCreated();
				// The overlay is made clickable so it takes the touches while the screen is
				// blanked instead of the views underneath.
				mDarkeningView = findViewById(com.solmetro.gd.R.id.main_dark_overlay);
				mDarkeningView.setClickable(true);
			}
			{
				// The undo bar is looked up in the content view after either layout has been
				// added.
				mUndoHandler =
						new UndoActionHandler((UndoAction) findViewById(android.R.id.content)
								.findViewById(com.solmetro.gd.R.id.activity_undo_action));
			}

			// handle the intent through the coordinator screen when the new window manager is used
			if (mScreenManager == null) {
				// In coordinator mode the launch intent is handled here; in classic mode
				// initialize routes it through _onIntent.
				boolean result = false;
				if (mCoordinator.getIntentHandler() != null) {
					result = mCoordinator.getIntentHandler().handle(intent);
				}
				Log.i(TAG, "Intent " + (result ? "" : "not ") + "handled");
			}

			initialize(mUiController);

			// hide sharing buttons
			if (Utils.isGoodDynamicsBuild() && MdmUtils.isDataLeakagePolicyEnforced()) {
				mSettingsUICtrl.set(ESetting.FeatureSocialMediaShare, false);
			}

			{
				// Only SCREEN_OFF is in the filter, so only that broadcast reaches the receiver.
				IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
				mReceiver = new ScreenOffReceiver();
				registerReceiver(mReceiver, filter);
			}

			// Registers with the view debugging server; onDestroy removes the window and onResume
			// marks it focused.
			ViewServer.get(this).addWindow(this);
		}
	}

	/**
	 * Only logs and removes the debug window; controller and observer cleanup lives in
	 * doOnDestroyOperation.
	 */
	@Override
	protected void onDestroy() {
		Log.d(TAG, "Reference " + Integer.toHexString(this.hashCode()) + " onDestroy()");
		Log.d(TAG, "Reference == " + this + " destroyInvoked == " + destroyInvoked);
		super.onDestroy();
		ViewServer.get(this).removeWindow(this);
	}

	/**
	 * Releases what onCreate and initialize set up: dialogs, the undo bar, the coordinator, the
	 * observer registrations and the screen-off receiver, and reports Destroyed. If
	 * killActivityAndService set mKillServiceOnDestroy, the service is killed as well.
	 */
	@Override
	public void doOnDestroyOperation() {
		Log.d(TAG, "Reference " + Integer.toHexString(this.hashCode()) + " doOnDestroyOperation()");
		Log.d(TAG, "Reference == " + this + " stopInvoked == " + stopInvoked);
		deleteActivityInApplication();
		if (mShuttingDownDialog != null && mShuttingDownDialog.isShowing()) {
			mShuttingDownDialog.dismiss();
			mShuttingDownDialog = null;
		}

		if (Utils.isAirWatchBuild()) {
			mAirWatchUiFlowHelper.onDestroy();
		}

		if (mUndoHandler != null) {
			mUndoHandler.onDestroy();
		}

		// Coordinator teardown runs only while UiManager still exists; the coordinator is hidden
		// synchronously before the wrapper and coordinator references are dropped.
		if (!UiManager.isDestroyed() && mSettingsUICtrl != null
				&& mSettingsUICtrl.getBool(ESetting.UseNewWindowManager)) {
			UiManager.get().onActivityDestroy(this, isFinishing());
			if (mActivityLayoutWrapper != null) {
				if (ClientConfig.get().isDebugMode()) {
					AndroidLog.d(TAG, "Screen hiding");
				}
				if (mCoordinator != null) {
					UiManager.get().synchronousHide(mCoordinator, mActivityLayoutWrapper);
				}
			}
			mActivityLayoutWrapper = null;
			UiManager.get().setCoordinator(null);
			mCoordinator = null;
		}

		// Observers are detached under the same conditions that attached them in initialize, for
		// example remote debug only when that feature is on and its base exists.
		if (mUiController != null) {
			mUiController.apkGoesToBackground(false);
			mUiController.setMainActivityState(EActivityState.Destroyed);
			mUiController.setMainActivity(null);
			mUiController.getPhoneUICBase().getObservable().detachObserver(this);
			mUiController.getBuddyUICBase().getObservable().detachObserver(this);
			mUiController.getAccountsUICBase().getObservable().detachObserver(this);
			mSettingsUICtrl.detachObserver(this);

			if (BillingUtils.isBillingAvailable()) {
				mUiController.getBillingUICBase().getObservable().detachObserver(mBillingUiNotificationObserver);
				mBillingUiNotificationObserver.destroy();
			}

			if (mStatusBarUICBase != null) {
				mStatusBarUICBase.getObservable().detachObserver(this);
			}

			if (mSettingsUICtrl.getBool(ESetting.FeatureRCS)) {
				mUiController.getRcsProvisioningUICBase().getObservable().detachObserver(this);
			}

			mUiController.getLicenseUICBase().getObservable().detachObserver(this);

			if (mSettingsUICtrl.getBool(ESetting.FeatureRemoteDebug) && mUiController.getRemoteDebugUICBase() != null) {
				mUiController.getRemoteDebugUICBase().getObservable().detachObserver(this);
			}

			if (mScreenManager != null) {
				mScreenManager.onActivityDestroyed();
			}

			if (mProvisioningDialogMgr != null) {
				mProvisioningDialogMgr.destroy();
			}
		}

		// The service is killed only after the detaching above; if BriaVoipService.Instance() is
		// already null, nothing is killed.
		if (mKillServiceOnDestroy) {
			Log.d(TAG, "onDestroy() - killing service!");
			if (BriaVoipService.Instance() != null) {
				BriaVoipService.Instance().killService();
			}
		}

		// Unregistering a receiver that is no longer registered throws IllegalArgumentException,
		// which is only logged.
		if (mReceiver != null) {
			try {
				unregisterReceiver(mReceiver);
			} catch (IllegalArgumentException e) {
				Log.w(TAG, "Failed to unregister broadcast receiver: " + mReceiver);
			}
		}
	}

	/**
	 * Registers this instance as main activity in state Started. In classic mode it also starts
	 * the screen manager and provisioning dialogs, reports MAIN as the started activity, tints the
	 * task on API 21+, and jumps to the dialer or contact view when one of them is pending.
	 */
	@SuppressLint("NewApi")
	@Override
	protected void onStart() {
		super.onStart();

		Log.d(TAG, "Reference " + Integer.toHexString(this.hashCode()) + " onStart()");
		Log.d(TAG, "Reference == " + this);

		mUiController.setMainActivityState(EActivityState.Started);
		mUiController.setMainActivity(this);
		if (mScreenManager != null) {
			mScreenManager.onActivityStarted();

			// delegate login options dialog - to keep simplify MainActivity
			mProvisioningDialogMgr.onMainActStart();

			// get the last controller activity and set current as started
			String action = null;
			// _onIntent already cleared the intent's action during onCreate, so the first start
			// normally reads mLastAction instead.
			if (getIntent().getAction() != null) {
				action = getIntent().getAction();
			} else {
				action = mLastAction;
			}

			Log.d(TAG, "Real intent action while creating is: " + action);
			// MAIN is recorded when there is no last activity or it was SPLASH, or when the last
			// one differs from MAIN and this start is not for an incoming call. Example: last
			// activity SPLASH gives splashStart true, so MAIN is recorded whatever the action.
			boolean splashStart =
					mUiController.getLastActivity() == null
							|| mUiController.getLastActivity().first == IUIController.EBriaActivity.SPLASH;

			boolean incomingCallFromMain = "INTENT_ACTION_INCOMING_CALL".equals(action);
			boolean sameActivity =
					mUiController.getLastActivity() == null
							|| mUiController.getLastActivity().first == IUIController.EBriaActivity.MAIN;

			if (splashStart) {
				mUiController.setStartedActivity(IUIController.EBriaActivity.MAIN, getIntent().getAction());
			} else if (!sameActivity && !incomingCallFromMain) {
				mUiController.setStartedActivity(IUIController.EBriaActivity.MAIN, getIntent().getAction());
			}

			Log.d(TAG, "onStart: incomingCall = " + incomingCallFromMain);

			// Cleared after one use so a later start does not reuse the old action.
			mLastAction = null;
			// Change colors in task bar in lollipop
			if (Build.VERSION.SDK_INT >= 21) {
				// The status bar gets the nav bar color darkened; the recents entry gets the app
				// name, the alert icon tinted for contrast, and the plain nav bar color.
				int rawStatusBarColor =
						Coloring.get().decodeColor(mSettingsUICtrl.getStr(ESetting.ColorNavBar));
				int colorStatusBar = Coloring.get().darkenColor(rawStatusBarColor);
				getWindow().setStatusBarColor(colorStatusBar);

				String name = getString(R.string.app_name);
				int bgColor =
						Coloring.get().decodeColor(mSettingsUICtrl.getStr(ESetting.ColorNavBar));
				int contrastColor = Coloring.get().getContrastColor(bgColor);
				Drawable icon = getResources().getDrawable(com.solmetro.gd.R.drawable.icon_alert_dialog);
				Drawable colored = Coloring.get().colorDrawable(icon, contrastColor);
				Bitmap bitmap = ((BitmapDrawable) colored).getBitmap();
				ActivityManager.TaskDescription td =
						new ActivityManager.TaskDescription(name, bitmap, bgColor);
				setTaskDescription(td);
			}

			// A pending add-call or transfer takes precedence over a pending contact view.
			if (Controllers.get().phone.isAboutToAddCall() || Controllers.get().phone.isAboutToTransfer()) {
				setSelectedTab(ENavigation.Phone);
				mScreenManager.showScreen(EScreenContainer.DetailsScreen, EScreen.DialerScreen);
			} else if (Controllers.get().contacts.getAboutToViewContact() != null) {
				setSelectedTab(ENavigation.Contacts);
				mScreenManager.showScreen(EScreenContainer.DetailsScreen, EScreen.ViewContacts);
			}

		}
		// Runs in both layouts.
		UiManager.get().onActivityStart(this);

		if (Utils.isAirWatchBuild()) {
			mAirWatchUiFlowHelper.onStart(this);
		}
		// Paired with ssm.cancelAllOperations in doOnStopOperation.
		Controllers.get().ssm.scheduleCheck();
	}

	@Override
	protected void onStop() {
		Log.d(TAG, "Reference " + Integer.toHexString(this.hashCode()) + " onStop()");
		Log.d(TAG, "Reference == " + this + " stopInvoked == " + stopInvoked);
		super.onStop();
	}

	/**
	 * Closes the permission explanation and the options menu, reports Stopped and clears the main
	 * activity. In classic mode it removes the account template screen if the More tab asked to
	 * skip it; while Controllers exist it stops the coordinator and cancels ssm operations.
	 */
	@Override
	public void doOnStopOperation() {
		Log.d(TAG, "Reference " + Integer.toHexString(this.hashCode()) + " doOnStopOperation()");
		if (PermissionHandler.isExplanationShown()) {
			PermissionHandler.dismissExplanation(this);
		}
		deleteActivityInApplication();

		if (mLastOptionsMenu != null) {
			mLastOptionsMenu.close();
		}

		if (mUiController != null) {
			mUiController.setMainActivityState(EActivityState.Stopped);
			mUiController.setMainActivity(null);
			if (mScreenManager != null) {
				mScreenManager.onActivityStopped();
			}
			if (mUiController.getSmsSyncUICBase() != null) {
				mUiController.getSmsSyncUICBase().getUICtrlEvents().onMainActStopped();
			}
			// The skip flag is reset after removing the screen, so it takes effect once.
			if (mScreenManager != null
					&& mUiController.getMoreTabUICBase().getUICtrlEvents().getSkipAccTemplateScreen()) {
				mScreenManager.removeScreen(EScreenContainer.DetailsScreen, false);
				mUiController.getMoreTabUICBase().getUICtrlEvents().setSkipAccTemplateScreen(false);
			}
		}

		if (mBSL != null) {
			mBSL.activityStopped();
		}

		if (!Controllers.isDestroyed()) {
			if (Controllers.get().settings.getBool(ESetting.UseNewWindowManager)) {
				UiManager.get().onActivityStop(this, isFinishing());
			}
			Controllers.get().ssm.cancelAllOperations();
		}
	}

	/**
	 * In coordinator mode the intent goes to the coordinator's handler if one exists; in classic
	 * mode to _onIntent. getIntent is not replaced, so onStart keeps seeing the original launch
	 * intent.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		Log.i(TAG, "MainActivity::onNewIntent() called; intent=" + intent);
		super.onNewIntent(intent);

		// with the new window manager the coordinator screen handles the intent
		if (mScreenManager == null) {
			boolean result = false;
			if (mCoordinator.getIntentHandler() != null) {
				result = mCoordinator.getIntentHandler().handle(intent);
			}
			Log.i(TAG, "Intent " + (result ? "" : "not ") + "handled");
		} else {
			_onIntent(intent);
		}

	}

	/**
	 * Billing gets first look and can consume the result. Image codes go to the image controller,
	 * 221 sends the chosen file, and 523 and 524 store speech results in the IM controller and
	 * re-trigger the matching screen. Every result that billing did not consume then reaches
	 * UiManager and PresenterManager.
	 */
	@SuppressLint("NewApi")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (BillingUtils.isBillingAvailable()) {
			if (getUIController()
					.getBillingUICBase()
					.getUICtrlEvents()
					.handleActivityResult(requestCode, resultCode, data)) {
				return;
			}
		}

		switch (requestCode) {
			// image pick/capture results
			case 210:
			case 211:
			case 212:
				mImageUiCtrl.respondToIntent(this, requestCode, resultCode, data);
				break;
			// file selected for sending
			case 221:
				// On API 19+ the read and write grant on the chosen document is made persistent
				// before sending, so the URI stays readable later.
				if (resultCode == RESULT_OK) {
					Uri contentUri = data.getData();
					if (Utils.isCompatible(19)) {
						getContentResolver().takePersistableUriPermission(contentUri,
								Intent.FLAG_GRANT_READ_URI_PERMISSION
										| Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
					}
					mUiController.getImUICBase().getUICtrlEvents().sendFile(contentUri);
				}
				break;
			// speech to text: 523 for SMS, 524 for IM
			case 523:
			case 524:
				if (resultCode == RESULT_OK) {
					ArrayList<String> matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
					getUIController().getImUICBase().getUICtrlEvents()
							.setVoiceInputResult(matches);
					String voiceInputText =
							getUIController().getImUICBase().getUICtrlEvents().getVoiceInputResult(false);
					Log.d(TAG, "Voice Input got this: " + voiceInputText);
				}
				// 524 is for the IM conversation screen and 523 for the SMS screen; nothing is
				// triggered unless that screen is the current details screen.
				if (mScreenManager != null) {
					BaseScreen screen = mScreenManager.getScreen(EScreenContainer.DetailsScreen);
					if (requestCode == 524) {
						if (screen instanceof ImConversationScreen) {
							((ImConversationScreen) screen).processVoiceInput();
						}
					} else {
						if (screen instanceof ImSmsScreen) {
							((ImSmsScreen) screen).processVoiceInput();
						}
					}
				}
				super.onActivityResult(requestCode, resultCode, data);
				break;
			default:
				// Unknown codes go to the MDM flow helper in that flavor and are logged as errors
				// either way.
				if (Utils.isAirWatchBuild()) {
					mAirWatchUiFlowHelper.onActivityResult(requestCode, resultCode);
				}
				Log.e(TAG, "Incorrect request code: " + requestCode + " received!");
				break;
		}
		UiManager.get().onActivityResult(this, requestCode, resultCode, data);
		PresenterManager.get().onActivityResult(this, requestCode, resultCode, data);
	}

	/**
	 * Runs once from onCreate. An expired trial shows a blocking dialog whose OK kills the app,
	 * and the rest is skipped. Otherwise it attaches observers, shows the license or account
	 * screen on first run, reports a previous crash, starts provisioning or the emergency popup,
	 * sets up billing and RCS, routes the launch intent, and registers HockeyApp updates for
	 * trials.
	 */
	private void initialize(IUIController uiController) {

		Log.i(TAG, "entering MainAct::initialize(), this = " + this);
		mProvisioningDialogMgr = new ProvisioningDialogManager(this);
		boolean onTrialExpired = false;
		// The check applies to trial licenses except for two brand names.
		if ((LicenseUtil.getAppBaseLicenseType() == EBaseLicenseType.eTrial)
				&& !(Utils.getBrandName().equalsIgnoreCase("USArmy") || Utils.getBrandName()
						.equalsIgnoreCase("Cricket"))) {
			// let's detect will it expired or not
			try {
				// The build date is read at fixed positions: characters 0-3 year, 5-6 month, 8-9
				// day. The month is reduced by one since Calendar months start at 0, and TrialDays
				// is added to the build day's midnight; with TrialDays 30 the trial ends 30 days
				// after that midnight. Any parse failure is logged and counts as not expired.
				String date = Utils.getBuildDate();
				int year = Integer.parseInt(date.substring(0, 4));
				int month = Integer.parseInt(date.substring(5, 7));
				int day = Integer.parseInt(date.substring(8, 10));
				Calendar calendar = new GregorianCalendar();
				// The current time is captured before the calendar is overwritten with the build
				// date.
				Date tD = calendar.getTime();
				calendar.set(year, month - 1, day, 0, 0, 0);
				calendar.add(Calendar.DATE,
						Integer.parseInt(mSettingsUICtrl.getStr(ESetting.TrialDays)));
				if (tD.after(calendar.getTime())) {
					onTrialExpired = true;
					String message = getString(R.string.tMainActivityLicenceExpired);
					String body = getString(R.string.tMainActivityTrialExpired);

					String msg = String.format(body, Utils.getVendorName());
					new AlertDialog.Builder(this).setTitle(message).setMessage(msg).setCancelable(false)

					.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							Log.i(TAG, "Exiting");
							killActivityAndService();
						}

					}).setIcon(com.solmetro.gd.R.drawable.icon).show();
				}
			} catch (Exception e) {
				Log.e(TAG, "Exception", e);
			}
		}

		if (onTrialExpired) {
			Log.d(TAG, "MainAct::initialize() f-on is left because license is expired");
			return;
		}

		// Only messaging, color and other settings groups are observed, so onSettingsChanged sees
		// changes from these alone.
		mSettingsUICtrl.attachObserver(this, new ESettingGroup[] {ESettingGroup.MessagingSettings,
				ESettingGroup.ColorSettings, ESettingGroup.OtherSettings});

		mStatusBarUICBase = getUIController().getStatusBarUICBase();
		mStatusBarUICBase.getObservable().attachObserver(this);
		getUIController().getPhoneUICBase().getObservable().attachObserver(this);
		getUIController().getBuddyUICBase().getObservable().attachObserver(this);
		getUIController().getLicenseUICBase().getObservable().attachObserver(this);
		if (mSettingsUICtrl.getBool(ESetting.FeatureRemoteDebug)) {
			if (getUIController().getRemoteDebugUICBase() != null) {
				getUIController().getRemoteDebugUICBase().getObservable().attachObserver(this);
			}

		}

		boolean provisioningFeature = mSettingsUICtrl.getBool(ESetting.FeatureProvisioning);

		// Without provisioning, an unlicensed base license opens the settings screen; with
		// provisioning the license check is skipped.
		if (!(provisioningFeature ? true : getUIController().getLicenseUICBase().getUICtrlEvents()
				.isLicensed(ELicenseType.eBaseLicense))
				&& !provisioningFeature) {
			// Show license first time
			if (mScreenManager != null) {
				mScreenManager.showScreen(EScreenContainer.DetailsScreen, EScreen.SettingsScreen);
			}
		} else {
			// Show Accounts template screen first time, only in case when Accounts are empty and no
			// provisioning
			if (!provisioningFeature && mAccountsUICtrl.getAccountsSize() == 0 && mScreenManager != null) {
				mScreenManager.showScreen(EScreenContainer.DetailsScreen, EScreen.AccountListScreen);
				mScreenManager.setForceGoingBackToIdleScreen(true);
			}

			// The crash flag is read and reset here, so each crash is reported once. Logs are
			// uploaded only when HockeyApp is off, while analytics record the crash either way.
			boolean crashed = CpcExceptionHandler.checkIfCrashedAndResetStatus();
			if (crashed && !mSettingsUICtrl.getBool(ESetting.FeatureHockeyApp)) { // do not send logs if hockeyapp is ON
				mBSL = new BriaSendLog(this, getUIController(), mStatusBarUICBase.getUICtrlEvents(), true);
				mBSL.uploadFile();
			}

			if (crashed) {
				mUiController
						.getAnalyticsUICBase()
						.getUICtrlEvents()
						.collectAnalyticsData(
								AnalyticsControllerConstants.EAnalyticsEvents.EAnalyticsEvent_Application_Crash);
			}

		}

		doProvisioningLogin();

		if (BillingUtils.isBillingAvailable()) {
			IBillingUiCtrlActions billingCtrl = getUIController().getBillingUICBase().getUICtrlEvents();
			mBillingUiNotificationObserver = new BillingUiNotificationObserver(billingCtrl, this);
			getUIController().getBillingUICBase().getObservable()
					.attachObserver(mBillingUiNotificationObserver);
			mBillingUiNotificationObserver.showNotification();
		}

		if (mSettingsUICtrl.getBool(ESetting.FeatureRCS)) {
			getUIController().getRcsProvisioningUICBase().getObservable().attachObserver(this);
		}

		// Runs after observers and provisioning are set up; in coordinator mode _onIntent does
		// nothing, since onCreate already gave the intent to the coordinator.
		_onIntent(getIntent());

		// Init HockeyApp if True
		boolean useHock = mSettingsUICtrl.getBool(ESetting.FeatureHockeyApp);
		String hockeyAppId = mSettingsUICtrl.getStr(ESetting.HockeyAppPublicId);
		boolean isTrial = LicenseUtil.getAppBaseLicenseType() == EBaseLicenseType.eTrial;
		boolean isInEclipse = Utils.isEclipse();

		// Update checks run only for trial builds with HockeyApp on and isEclipse false; onPause
		// unregisters under the HockeyApp and trial conditions.
		if (useHock && isTrial && !isInEclipse) {
			UpdateManager.register(this, hockeyAppId);
		}

		Log.i(TAG, "exiting MainAct::initialize(), this = " + this);
	}

	/**
	 * Offers to move a running native call to VoIP. It returns silently unless grab-call is
	 * enabled, the prompt setting is on, no prompt is open, the primary account can call, the VoIP
	 * side is idle, a native call runs, and the network operator code equals
	 * NetworkOperatorNumericName. Yes pushes the call to VoIP on the primary account's nickname.
	 */
	public void displayGrabCallPrompt() {
		Account primaryAccount = mAccountsUICtrl.getPrimaryAccount();

		if (primaryAccount == null) {
			Log.e(TAG, "No valid primary account!");
		} else {
			// A per-account flag or the global GrabCallEnabled setting is used, chosen by a
			// settings controller flag.
			boolean enabled =
					mSettingsUICtrl.genbandEnabled()
							? primaryAccount.getBool(EAccSetting.GenbandAccGrabCallEnabled) : mSettingsUICtrl
									.getBool(ESetting.GrabCallEnabled);
			if (enabled) {

				// check in case prompt is already shown or configured to be hidden
				if (!mSettingsUICtrl.getBool(ESetting.GrabCallPrompt) || mGrabCallPromptDialog != null
						|| !mAccountsUICtrl.accountCanMakeCall(primaryAccount)) {
					return;
				}

				// check in case there is a call in progress
				if (getUIController().getPhoneUICBase().getState() != IPhoneUIEvents.EPhoneUIState.eIdle) {
					return;
				}

				// check in case there is no native call in progress
				if (!getUIController().getPhoneUICBase().getUICtrlEvents().isNativeCallInProgress()) {
					return;
				}

				// check network operator
				final TelephonyManager telephonyManager =
						((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE));
				String networkOperator = telephonyManager.getNetworkOperator();
				String numericName = mSettingsUICtrl.getStr(ESetting.NetworkOperatorNumericName);
				if (TextUtils.isEmpty(networkOperator) || TextUtils.isEmpty(numericName)) {
					return;
				}

				if (!networkOperator.equals(numericName)) {
					return;
				}

				// passed all checks - show grabcall prompt
				final Account account = primaryAccount;
				mGrabCallPromptDialog =
						new AlertDialog.Builder(this)
								.setMessage(
										LocalString.getBrandedString(getString(R.string.tGrabNativeCallPrompt)))
								.setCancelable(false)
								.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog, int whichButton) {
										// Both buttons clear mGrabCallPromptDialog so the prompt
										// can appear again on a later onResume.
										if (mGrabCallPromptDialog != null) {
											mGrabCallPromptDialog.dismiss();
										}

										mGrabCallPromptDialog = null;

										// grab call
										getUIController().getPhoneUICBase().getUICtrlEvents()
												.pushToVoIP(account.getStr(EAccSetting.Nickname));
									}
								})
								.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog, int whichButton) {
										dialog.dismiss();

										mGrabCallPromptDialog = null;
									}
								}).create();
				mGrabCallPromptDialog.show();

			}
		}

	}

	/**
	 * True only while the prompt exists and is showing.
	 */
	public boolean isGrabCallPromptDisplayed() {
		return mGrabCallPromptDialog != null && mGrabCallPromptDialog.isShowing();
	}

	private Dialog mGrabCallPromptDialog;

	public void dismissGrabCallPrompt() {
		if (isGrabCallPromptDisplayed()) {
			mGrabCallPromptDialog.dismiss();
			mGrabCallPromptDialog = null;
		}
	}

	/**
	 * True only when a settings controller flag is on, the primary account is Registered with the
	 * call grabber enabled, and number equals its grab SIP URI exactly; an empty number or URI
	 * gives false.
	 */
	public boolean isCallGrabber(String number) {
		boolean isGrabber = false;
		if (mSettingsUICtrl != null && mSettingsUICtrl.genbandEnabled()) {
			Account primaryAccount = mAccountsUICtrl.getPrimaryAccount();
			if (primaryAccount != null && primaryAccount.getAccountStatus().equals(EAccountStatus.Registered)) {
				if (primaryAccount.getBool(EAccSetting.GenbandAccEnableCallGrabber)) {
					String grabCallUri = primaryAccount.getStr(EAccSetting.GenbandAccGrabCallSipUri);
					if (!TextUtils.isEmpty(number) && !TextUtils.isEmpty(grabCallUri)) {
						isGrabber = grabCallUri.equals(number);
					}
				} else {
					Log.d(TAG, "CallGrabber is not enabled for the account: "
							+ primaryAccount.getStr(EAccSetting.AccountName));
				}
			} else {
				Log.d(TAG, "Genband account is not registered!");
			}
		}
		return isGrabber;
	}

	/**
	 * Reads the tab from the navigation screen; null in coordinator mode or before that screen
	 * exists.
	 */
	public ENavigation getSelectedTab() {
		if (mScreenManager == null) {
			// Called during cleanup, when Screen Manager is already dead
			return null;
		}
		BaseScreen screen = mScreenManager.getScreen(EScreenContainer.NavigationScreen);
		return screen != null ? ((NavigationScreen) screen).getSelectedTab() : null;
	}

	/**
	 * Does nothing in coordinator mode or before the navigation screen exists, so the calls in
	 * _onIntent are harmless there.
	 */
	public void setSelectedTab(ENavigation tab) {
		if (mScreenManager != null) {
			BaseScreen screen = mScreenManager.getScreen(EScreenContainer.NavigationScreen);
			if (screen != null) {
				((NavigationScreen) screen).setSelectedTab(tab);
			}
		}

	}

	public boolean isActiveTab(ENavigation tabType) {
		if (getSelectedTab().equals(tabType)) {
			return true;
		}
		return false;
	}

	/**
	 * Runs the provisioning login when provisioning is on, or when one-time provisioning is on and
	 * no accounts exist; an existing login turns the emergency popup off first. Otherwise the
	 * emergency or web popup setting leads to showEmergencyPopUp.
	 */
	private void doProvisioningLogin() {
		if (mSettingsUICtrl.getBool(ESetting.FeatureProvisioning)
				|| (mSettingsUICtrl.getBool(ESetting.FeatureProvisioningOnce) && mAccountsUICtrl
						.getAccounts().size() == 0)) {

			if (getUIController().getProvisioningUICBase().getUICtrlEvents().getLoginState() == EProvisioningLoginState.LoggedIn) {
				mProvisioningDialogMgr.setIsShowEmergencyPopUp(false);
			}

			mProvisioningDialogMgr.doProvisioningLogin();
		} else if ((mSettingsUICtrl.getBool(ESetting.FeatureEmergencyPopUp) || mSettingsUICtrl
				.getBool(ESetting.FeatureWebPopUp))) {
			showEmergencyPopUp();
		}
	}

	private String mLastAction;

	private IUIBaseType.StatusBar mStatusBarUICBase;

	/**
	 * Timeout for a parked call intent: if no account registered within the 5 s set by
	 * proceedToCall, the number is sanitized from the URI's scheme-specific part and placed in the
	 * dialer instead of being called. Holding mActionCallLock keeps it from racing
	 * onAccountStatusChanged.
	 */
	class ClearCallIntentHandler implements Runnable {

		@Override
		public void run() {
			synchronized (mActionCallLock) {
				if (mActionCall != null && mActionCall.getData() != null) {
					String number =
							Validator.getSanitizedPhoneNumber(mActionCall.getData().getSchemeSpecificPart());
					mActionCall = null;

					setSelectedTab(ENavigation.Phone);
					Controllers.get().phone.setSavedDialerNumber(number);
					if (mScreenManager != null) {
						ScreenStateStorage.ScreenKey key =
								new ScreenStateStorage.ScreenKey(EScreen.DialerScreen.getScreenID(),
										DialerScreen.EDialerMode.Dial);
						mScreenManager.showScreen(EScreenContainer.DetailsScreen, key, false);
					}
				}
			}

		}
	}

	/* Callback for IAccountsUiCtrlObserver start */
	@Override
	public void onPrimaryAccountChanged(final Account newPrimaryAccount) {
	}

	@Override
	public void onAccountsChanged(final AccountsChangeInfo info) {
	}

	@Override
	public void onAccountVMNumberChanged(VoiceMail vm) {
	}

	/**
	 * Acts only on accounts with a nickname that became Registered. A parked intent is dialed on
	 * that account with its display extra, and a failure is posted to the status bar. The observer
	 * is detached after the first such registration whether or not an intent was waiting.
	 */
	@Override
	public void onAccountStatusChanged(final Account acc) {
		if (TextUtils.isEmpty(acc.getStr(EAccSetting.Nickname))) {
			return;
		}

		if (acc.getAccountStatus() == EAccountStatus.Registered) {

			synchronized (mActionCallLock) {
				if (mActionCall != null) {
					Log.i(TAG, "onAccountStatusChanged, initiating call from old intent!");

					setSelectedTab(ENavigation.Phone);
					Uri uri = mActionCall.getData();
					String display = mActionCall.getStringExtra("display");
					String number = Validator.getSanitizedPhoneNumber(uri.getSchemeSpecificPart());

					mActionCall = null;

					boolean success =
							getUIController().getPhoneUICBase().getUICtrlEvents()
									.call(number, acc.getStr(EAccSetting.Nickname), display);
					if (!success) {
						BriaError error =
								getUIController().getPhoneUICBase().getUICtrlEvents().getLastError();
						StatusMessage msg =
								new StatusMessage(error, StatusMessage.EStatusMsgCategory.PHONE_CATEGORY);
						getUIController().getStatusBarUICBase().getUICtrlEvents().sendNewMsg(msg);
					}
				}

				getUIController().getAccountsUICBase().getObservable().detachObserver(this);
			}

		}
	}

	/* Callback for IAccountsUiCtrlObserver end */

	/* Callback for IBuddyUICtrlObserver start */
	@Override
	public void onBuddyListUpdated() {
	}

	@Override
	public void onBuddyFilterChanged(final IBuddyCtrlEvents.EBuddyFilterType filterType) {
	}

	@Override
	public void onContactFilterChanged(final IBuddyUICtrlEvents.EContactFilterType filterType) {
	}

	/* Callback for IBuddyUICtrlObserver end */

	/* Callback for lic ctrl start */
	@Override
	public void onRequestedLicenseVerified2(final ELicenseType type, final boolean isVerified,
			final String message, final ELicenseVerificationError err) {

	}

	/* Callback for lic ctrl end */

	/* Callback for statusbar ctrl */
	@Override
	public void onNewStatusMessage(final StatusMessage sm) {

		// Dismisses any open wait notice first; blank messages stop there, and MSG_TYPE_STATUS
		// becomes a centered long toast. Other messages replace mAlertDialog, except login
		// messages and send-log messages while no dialog exists, which are dropped or handed to
		// the log sender. The new dialog is shown 300 ms later unless the activity is finishing.
		Log.d("onNewStatusMessage() ActState " + getUIController().getMainActivityState());

		try {
			if (mGBAlertDialog != null && mGBAlertDialog.isShowing()) {
				getUIController().getDialogUICBase().getUICtrlEvents().dismiss(mGBAlertDialog);
				mGBAlertDialog = null;
			}
		} catch (Exception e) {
			// Do nothing
		}
		if (sm.Message == null || sm.Message.trim().isEmpty()) { // no message
			Log.d("onNewStatusMessage() blank");
			return;
		}

		if (sm.Type == StatusMessage.EStatusMsgType.MSG_TYPE_STATUS) { // toast(for message = "") or error message
			CustomToast toast = CustomToast.makeCustText(this, sm.Message, Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
			return;
		}

		// An existing alert is dismissed up front, so the branch below normally finds mAlertDialog
		// null.
		if (mAlertDialog != null) {
			Log.d(TAG, "mAlertDialog dismiss!");
			try {
				getUIController().getDialogUICBase().getUICtrlEvents().dismiss(mAlertDialog);
				mAlertDialog = null;
			} catch (Exception e) {
				// ignored
			}

		}
		Log.d(TAG, "onNewStatusMessage() - called - " + sm.Message);
		if (sm.Message == null) {
			Log.d(TAG, "onNewStatusMessage() - clear alert");
			if (mAlertDialog != null) {
				try {
					getUIController().getDialogUICBase().getUICtrlEvents().dismiss(mAlertDialog);
					mAlertDialog = null;
				} catch (Exception e) {
					// ignored
				}

			}
			return;
		} else if (sm.Message.compareTo(getString(R.string.msgSendingLogCancelled)) == 0) {

			// A cancelled log send produces no dialog.
			return;
		} else {
			if (mAlertDialog == null) {
				// Check for source category of status message, else it is not operation related.
				if (sm.Category == StatusMessage.EStatusMsgCategory.LOGIN_CATEGORY) {
					return;
				} else if (sm.Category == StatusMessage.EStatusMsgCategory.SEND_LOG_CATEGORY) {

					// When the status bar controller holds a pending log sender, a new BriaSendLog
					// takes over its notification dialog and the pending one is cleared; otherwise
					// the existing mBSL reports success.
					if (getUIController().getStatusBarUICBase().getUICtrlEvents().getBriaSendLog() != null
							&& !isFinishing()) {
						getUIController().getStatusBarUICBase().getUICtrlEvents().setBriaSendLog(null);
						BriaSendLog bsl =
								new BriaSendLog(this, getUIController(), getUIController()
										.getStatusBarUICBase().getUICtrlEvents(), true);
						bsl.setActivityContext(this);
						bsl.createNotificationDialog(sm.Title, sm.Message);
						mBSL = bsl;
						return;
					}

					if (mBSL != null) {
						mBSL.showLogSuccess();
					}
					return;
				}

				// if not login operation deal with the original message
				mAlertDialog = createNotificationDialog(sm.Title, sm.Message);

			} else {
				getUIController().getDialogUICBase().getUICtrlEvents().dismiss(mAlertDialog);
				mAlertDialog = null;
				mAlertDialog = createNotificationDialog(sm.Title, sm.Message);
			}
			Log.d(TAG, "onNewStatusMessage - before show()");
			// The runnable reads mAlertDialog when it runs, so a newer message within the 300 ms
			// replaces what gets shown.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					try {
						if (!isFinishing()) {
							getUIController().getDialogUICBase().getUICtrlEvents().show(mAlertDialog);
						}
					} catch (Exception e) {
						Log.e(TAG, "Failed to show AlertDialog!", e);
					}
				}
			}, 300);
			Log.d(TAG, "onNewStatusMessage - after show()");
		}

	}

	public void forceHideKeyboard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// Uses mMainLayout's window token, which exists only in the classic layout.
		imm.hideSoftInputFromWindow(mMainLayout.getApplicationWindowToken(), 0);
	}

	public void closeSearchBox() {
		SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
		searchManager.stopSearch();
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}

	@Override
	public void closeOptionsMenu() {
		super.closeOptionsMenu();
		if (mLastOptionsMenu != null) {
			mLastOptionsMenu.close();
		}
	}

	public BriaAlertDialog createNotificationDialog(final String aTitle, final String aMessage) {
		return createNotificationDialog(aTitle, aMessage, false);
	}

	/**
	 * Builds but does not show a non-cancelable dialog with the app icon; callers show it through
	 * the dialog controller.
	 */
	public BriaAlertDialog createNotificationDialog(final String aTitle, final String aMessage,
			boolean useCompact) {
		BriaAlertDialog alert = new BriaAlertDialog(this, useCompact);

		alert.setMessage(aMessage);
		alert.setTitle(aTitle);
		alert.setCancelable(false);
		alert.setIcon(com.solmetro.gd.R.drawable.icon);

		return alert;
	}

	public void setBaseScreenInCall(BaseScreen baseScreenInCall) {
		mBaseScreenInCall = baseScreenInCall;
	}

	/**
	 * Mutes the ringtone when the screen turns off while the last phone state seen was an incoming
	 * VoIP call or ringing.
	 */
	public class ScreenOffReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(Intent.ACTION_SCREEN_OFF)) {
				if (mOldPhoneState == IPhoneUIEvents.EPhoneUIState.eIncomingVoipCall
						|| mOldPhoneState == IPhoneUIEvents.EPhoneUIState.eRinging) {
					mUiController.getPhoneUICBase().getUICtrlEvents().muteRingtone();
				}
			} else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
			}

		}
	}

	/**
	 * Splits a dial string on commas and returns the part before the first comma. Each later
	 * non-empty block gets a DialingPauseBean whose time counts the commas before it; for example
	 * "123,,45,6" returns "123", with pause 2 before "45" and 1 before "6".
	 */
	private String arrangePauses(String callingPauseInput) {
		int lastIndex = 0;
		int pauTime = 0;
		lastIndex = callingPauseInput.indexOf(",");
		String[] callPauBlock = callingPauseInput.split(",");
		pauTime = 1;
		DialingPauseBean ps = null;
		for (int i = 1; i < callPauBlock.length; i++) {
			if (TextUtils.isEmpty(callPauBlock[i])) {
				pauTime++;
				continue;
			}
			ps = new DialingPauseBean();
			ps.setTime(pauTime);
			ps.setDtmfDigits(callPauBlock[i]);
			pauTime = 1;
		}
		return callPauBlock[0];
	}

	private boolean rearrangeCallingStringForCircuitSwitch(String callingPauseInput, Account account) {
		String phoneNo = arrangePauses(callingPauseInput);
		if (phoneNo.contains("@")) {
			String[] callPauBlock = phoneNo.split("@");
			if (callPauBlock.length > 0 && callPauBlock[0] != null && callPauBlock[0].length() > 0) {
				phoneNo = callPauBlock[0];
			} else {
				return false;
			}
		}
		return Validator.isNumeric(phoneNo);
	}

	public ScreenManager getScreenManager() {
		return mScreenManager;
	}

	public Menu getLastOptionsMenu() {
		return mLastOptionsMenu;
	}

	public BaseScreen getBaseScreenInCall() {
		return mBaseScreenInCall;
	}

	/** The details screen shown before the call started (kept while a call screen is up). */
	public BaseScreen getBaseScreenBeforeCall() {
		return mDetailsScreenBeforeCall;
	}

	public void setBaseScreenBeforeCall(BaseScreen screen) {
		mDetailsScreenBeforeCall = screen;
	}

	/**
	 * The activity is about to be finished only because the user missed the call it was opened
	 * for: that destroy must not end the app (the service is killed on destroy only after an exit).
	 */
	public void doNotCallMainActDestroyed() {
		mKillServiceOnDestroy = false;
	}

	public IController getController() {
		return mController;
	}

	public ViewGroup getMainLayout() {
		return mMainLayout;
	}

	/**
	 * Brings the undo bar to front on every call and returns what bringToFront returns.
	 */
	public UndoActionHandler getUndoAction() {
		return mUndoHandler.bringToFront();
	}

	/**
	 * Handles the app-level items added in onPrepareOptionsMenu; any other item goes to
	 * mScreenManager, or returns false in coordinator mode. Sign-out returns false and the other
	 * app-level items true.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == com.solmetro.gd.R.id.miClearLogin) {

			Log.i(TAG, "Clearing login and restarting!");

			// restartApp sets a 3 s alarm and starts the exit; the data wipe follows.
			restartApp(3000);

			MdmUtils.wipeAllDataWithPackageManager();
		} else if (item.getItemId() == com.solmetro.gd.R.id.miRestartApp) {
			Log.i(TAG, "Restarting app!");
			restartApp(3000);

		} else if (item.getItemId() == com.solmetro.gd.R.id.miStrictMode) {
			if (ClientConfig.get().isDebugMode()) { // strictMode is available in debug mode only
				if (!ClientConfig.get().isStrictMode()) {
					Log.i(TAG, "Strict mode turning on");
					// Activities in this list are passed to enableStrictMode as ignored.
					Class<?>[] ignoreList =
							new Class<?>[] {MainActivity.class, SplashScreenActivity.class,
									CallSelectActivity.class, WebViewActivity.getIntentClass()};
					ClientConfig.get().enableStrictMode(ignoreList);
				} else {
					Log.i(TAG, "Strict mode turning off");
					ClientConfig.get().disableStrictMode();
				}
			}
			invalidateOptionsMenu();
		} else if (item.getItemId() == com.solmetro.gd.R.id.miExit) {
			Log.i(TAG, "Exiting from #onOptionsItemSelected()");
			AlertDialog dialog =
					new AlertDialog.Builder(this)
							.setCancelable(true)
							.setPositiveButton(R.string.tExitMenuItem, new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int whichButton) {
									doExitOperation();
								}
							})
							.setNegativeButton(R.string.tCancel, new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int whichButton) {
									dialog.dismiss();
								}
							}).setMessage(R.string.tExitWarningMessage).setTitle(R.string.tWarning).create();
			// With calls in progress, exit asks for confirmation first; otherwise it starts right
			// away.
			if (getUIController().getPhoneUICBase().getUICtrlEvents().getCallCount() > 0) {
				getUIController().getDialogUICBase().getUICtrlEvents().show(dialog, true);
			} else {
				doExitOperation();
			}

		} else if (item.getItemId() == com.solmetro.gd.R.id.miSignOut) {
			Log.i(TAG, "Signing out...");

			// Unless FeatureX is on, one-time provisioning switches full provisioning back on
			// before signing out.
			if (!Controllers.get().settings.getBool(ESetting.FeatureX)) {
				final ISettingsUiCtrlActions settingsControl =
						getUIController().getSettingsUICBase().getUICtrlEvents();
				if (settingsControl.getBool(ESetting.FeatureProvisioningOnce)) {
					settingsControl.set(ESetting.FeatureProvisioning, true);
				}
			}

			// Calls are copied first; with any, a confirmation hangs them all up and signs out
			// 2000 ms later, and without any the sign-out still waits 2000 ms.
			final List<CallData> activeCalls = Controllers.get().phone.getCallListCopy();
			final Handler mainHandler = new Handler();
			if(activeCalls.size() > 0) {

			AlertDialog logOutDialog =
					new AlertDialog.Builder(this)
							.setCancelable(true)
							.setPositiveButton(R.string.tLogoutButton, new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int whichButton) {
									for (CallData callData : activeCalls) {
										Controllers.get().phone.hangup(callData.getCallId());
									}
									mainHandler.postDelayed(new Runnable() {
										@Override
										public void run() {
											doSignOutOperation();

										}
									}, 2000L);
								}
							})
							.setNegativeButton(R.string.tCancel, new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int whichButton) {
									dialog.dismiss();
								}
							}).setMessage(R.string.tLogoutWarningMessage).setTitle(R.string.tWarning).create();
			getUIController().getDialogUICBase().getUICtrlEvents().show(logOutDialog, true);
			} else {
				mainHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						doSignOutOperation();

					}
				}, 2000L);
			}
			return false;
		} else if (item.getItemId() == com.solmetro.gd.R.id.miUninstallApp) {
			// The extra asks the installer to remove the app for all users.
			Uri packageURI = Uri.parse("package:" + Utils.getPackageName());
			Intent uninstallIntent =
					new Intent(Intent.ACTION_UNINSTALL_PACKAGE, packageURI)
							.putExtra("android.intent.extra.UNINSTALL_ALL_USERS", true);
			startActivity(uninstallIntent);

		} else if (mScreenManager == null) {
			return false;
		} else {
			return mScreenManager.onOptionsItemSelected(item);
		}

		return true;
	}

	/**
	 * Sets a one-shot RTC alarm delayMillis from now that starts MainActivity, then begins the
	 * exit. The request code is the hash of the class's simple name and FLAG_CANCEL_CURRENT
	 * replaces an earlier pending restart. If doExitOperation shows the push dialog instead of
	 * exiting, the alarm still fires.
	 */
	private void restartApp(int delayMillis) {
		AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		Intent restartIntent = new Intent(this, MainActivity.class);
		PendingIntent pendingIntent = PendingIntent.getActivity(this, MainActivity.class.getSimpleName().hashCode(),
				restartIntent, PendingIntent.FLAG_CANCEL_CURRENT);
		alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + delayMillis, pendingIntent);
		doExitOperation();
	}

	/**
	 * Logs out of provisioning only when that feature is on; with FeatureX the login activity then
	 * replaces this one.
	 */
	private void doSignOutOperation() {
		if (Controllers.get().settings.getBool(ESetting.FeatureProvisioning)) {
			Controllers.get().provisioning.logOut();
			if (Controllers.get().settings.getBool(ESetting.FeatureX)) {
				Intent intent = new Intent(MainActivity.this, LoginActivity.class);
				startActivity(intent);
				finish();
			}
		}
	}

	/**
	 * With a data connection, push enabled, a push server URL and at least one enabled push SIP
	 * account, exit first shows the push dialog; otherwise activity and service are killed
	 * directly.
	 */
	public void doExitOperation() {

		// show a confirmation dialog if push is available for any account
		INetworkCtrlEvents ntkctrlActions =
				mController.getNetworkCtrl().getEvents();

		if (ntkctrlActions.getConnectionStatus() != INetworkCtrlObserver.EConnType.None
				&& Controllers.get().settings.getBool(ESetting.FeaturePush)) { // no connection - no push
			final String pushServerUrl = Controllers.get().settings.getStr(ESetting.PushServerUrl);
			if (!TextUtils.isEmpty(pushServerUrl)) {
				// if any push SIP account is left
				if (Controllers.get().accounts.getEnabledPushAccounts(EAccountType.Sip).size() > 0) {
					showPushDialog();
					return;
				}
			}
		}

		killActivityAndService();
	}

	/**
	 * With an active SIP account and calls in progress it shows the shutting-down dialog, hangs up
	 * each call and waits 2500 ms; then it sends the shutdown event, sets mKillServiceOnDestroy,
	 * flushes the tracer and finishes. The service is killed later in doOnDestroyOperation.
	 */
	public void killActivityAndService() {
		List<Account> list = Controllers.get().accounts.getAccounts(IAccountsFilter.ACTIVE_SIP);

		final List<CallData> activeCalls = Controllers.get().phone.getCallListCopy();
		final Handler mainHandler = new Handler();
		if (!list.isEmpty() && !activeCalls.isEmpty()) {
			showShuttingDownDialog();
			for (CallData callData : activeCalls) {
				Controllers.get().phone.hangup(callData.getCallId());
			}
			mainHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					Observables.get().appShutdown.sendShutdownEvent();
					mKillServiceOnDestroy = true;
					Tracer.flush(MainActivity.this);
					MainActivity.this.finish();
				}
			}, 2500L);

		} else {
			Observables.get().appShutdown.sendShutdownEvent();
			mKillServiceOnDestroy = true;
			Tracer.flush(this);
			this.finish();
		}

	}

	/**
	 * Non-cancelable progress dialog, kept in mShuttingDownDialog so doOnDestroyOperation can
	 * dismiss it.
	 */
	private void showShuttingDownDialog() {
		AppCompatDialog progressDialog = new AppCompatDialog(this);
		mShuttingDownDialog = progressDialog;
		progressDialog.setOwnerActivity(this);
		progressDialog.setContentView(com.solmetro.gd.R.layout.dialog_shutting_down);

		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.setCancelable(false);

		progressDialog.show();
	}

	/**
	 * Non-cancelable choice: exit keeps push through killActivityAndServiceWithPush, cancel only
	 * closes the dialog.
	 */
	private void showPushDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.tUsePushNotifications).setMessage(R.string.tUsePushOnExit).setCancelable(false)
				.setPositiveButton(getString(R.string.tExitMenuItem), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						killActivityAndServiceWithPush();
					}
				}).setNegativeButton(getString(R.string.tCancel), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
					}
				});
		mPushDialog = builder.create();
		getUIController().getDialogUICBase().getUICtrlEvents().show(mPushDialog);
	}

	/**
	 * Same shutdown as killActivityAndService, but mKillServiceOnDestroy is left as it is, and the
	 * push controller's prepareAppShutdown runs before finish.
	 */
	private void killActivityAndServiceWithPush() {
		List<Account> list = Controllers.get().accounts.getAccounts(IAccountsFilter.ACTIVE_SIP);

		final List<CallData> activeCalls = Controllers.get().phone.getCallListCopy();
		final Handler mainHandler = new Handler();
		if (!list.isEmpty() && !activeCalls.isEmpty()) {
			showShuttingDownDialog();
			for (CallData callData : activeCalls) {
				Controllers.get().phone.hangup(callData.getCallId());
			}
			mainHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					Observables.get().appShutdown.sendShutdownEvent();
					Tracer.flush(MainActivity.this);
					mUiController.getPushUICBase().getUICtrlEvents().prepareAppShutdown();
					MainActivity.this.finish();
				}
			}, 2500L);

		} else {
			Observables.get().appShutdown.sendShutdownEvent();
			Tracer.flush(this);
			mUiController.getPushUICBase().getUICtrlEvents().prepareAppShutdown();
			this.finish();
		}

	}

	/**
	 * Clears remembered screens for the call log, IM and contact groups; needs the classic screen
	 * manager.
	 */
	public void setDefaultScreens() {
		mScreenManager.removeScreenPerGroup(EScreenGroup.CallLog);
		mScreenManager.removeScreenPerGroup(EScreenGroup.Im);
		mScreenManager.removeScreenPerGroup(EScreenGroup.Contact);
	}

	@Override
	public boolean onMenuItemClick(MenuItem item) {
		return onOptionsItemSelected(item);
	}

	/**
	 * Rebuilds the menu on each call: it is cleared, app-level items are added according to
	 * settings and debug mode, and then mScreenManager adds its own.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		// Both getters are called only to detect that either is unavailable, in which case no menu
		// is shown.
		try {
			Controllers.get();
			ClientConfig.get();
		} catch (Exception e) {
			Log.fail(TAG, "Strange case, Controllers or ClientConfig are null..", e);
			return false;
		}

		mLastOptionsMenu = menu;
		menu.clear();

		boolean logoutVisible;
		// The ProvisionLogout GUI visibility gives the start value; with login options on,
		// provisioning on shows logout and provisioning off hides it;
		// ShowLogOutOnSettingsAndSystemMenu forces it last. Example: Hidden visibility with
		// provisioning and login options on still shows it.
		EGuiVisibility logoutVisibility = ClientConfig.get().getGuiVisibility("ProvisionLogout");
		logoutVisible =
				(logoutVisibility == EGuiVisibility.Enabled || logoutVisibility == EGuiVisibility.Readonly);

		if (mSettingsUICtrl.getBool(ESetting.FeatureProvisioning)
				&& mSettingsUICtrl.getBool(ESetting.FeatureProvisioningLoginOptions)) {
			logoutVisible = true;
		} else if (!mSettingsUICtrl.getBool(ESetting.FeatureProvisioning)
				&& mSettingsUICtrl.getBool(ESetting.FeatureProvisioningLoginOptions)) {
			logoutVisible = false;
		}

		if (mSettingsUICtrl.getBool(ESetting.ShowLogOutOnSettingsAndSystemMenu)) {
			logoutVisible = true;
		}
		if (logoutVisible) {
			menu.add(Menu.NONE, com.solmetro.gd.R.id.miSignOut, Menu.CATEGORY_SYSTEM, getString(R.string.tLogoutButton))
					.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		} else {
			menu.removeItem(com.solmetro.gd.R.id.miSignOut);
		}

		// Exit is always added, ordered after logout in the system category.
		menu.add(Menu.NONE, com.solmetro.gd.R.id.miExit, Menu.CATEGORY_SYSTEM + 1, getString(R.string.tExitMenuItem))
				.setIcon(com.solmetro.gd.R.drawable.menu_close_clear_cancel)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

		if (ClientConfig.get().isDebugMode()) {
			if (ClientConfig.get().isStrictMode()) {
				menu.add(1, com.solmetro.gd.R.id.miStrictMode, 9, R.string.tStrictModeOff).setShowAsAction(
						MenuItem.SHOW_AS_ACTION_NEVER);
			} else {
				menu.add(1, com.solmetro.gd.R.id.miStrictMode, 9, R.string.tStrictModeOn).setShowAsAction(
						MenuItem.SHOW_AS_ACTION_NEVER);
			}
		} else {
			menu.removeItem(com.solmetro.gd.R.id.miStrictMode);
		}

		// Restart is offered in debug mode only while push is off.
		boolean pushEnabled = mSettingsUICtrl.getBool(ESetting.FeaturePush);
		if (ClientConfig.get().isDebugMode() && !pushEnabled) {
			menu.add(1, com.solmetro.gd.R.id.miRestartApp, 10, R.string.tRestartApp).setShowAsAction(
					MenuItem.SHOW_AS_ACTION_NEVER);
		} else {
			menu.removeItem(com.solmetro.gd.R.id.miRestartApp);
		}

		boolean isRuntimeBrandingOn =
				mSettingsUICtrl.getBool(ESetting.FeatureRuntimeBranding);
		boolean provLoginState =
				mProvisioningUICtrl.getLoginState() == EProvisioningLoginState.LoggedIn;
		// Restart-and-clear appears in debug mode, or with runtime branding on and provisioning
		// logged in.
		if ((isRuntimeBrandingOn && provLoginState) || ClientConfig.get().isDebugMode()) {
			menu.add(1, com.solmetro.gd.R.id.miClearLogin, 15, R.string.tRestartAndClear).setShowAsAction(
					MenuItem.SHOW_AS_ACTION_NEVER);
		} else {
			menu.removeItem(com.solmetro.gd.R.id.miClearLogin);
		}

		if (ClientConfig.get().isDebugMode()) {
			menu.add(1, com.solmetro.gd.R.id.miUninstallApp, 20, R.string.tUninstallForAllUsers).setShowAsAction(
					MenuItem.SHOW_AS_ACTION_NEVER);
		} else {
			menu.removeItem(com.solmetro.gd.R.id.miUninstallApp);
		}
		if (mScreenManager != null) {
			mScreenManager.onPrepareOptionsMenu(menu);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onOptionsMenuClosed(Menu menu) {
		super.onOptionsMenuClosed(menu);
	}

	@Override
	protected void onRestart() {

		super.onRestart();
		Log.d(TAG, "Reference " + Integer.toHexString(this.hashCode()) + " onRestart()");
		Log.d(TAG, "Reference == " + this);
		// Re-registers this instance as main activity on restart, before onStart runs.
		mUiController.setMainActivityState(EActivityState.Restarted);
		mUiController.setMainActivity(this);
		UiManager.get().onActivityRestart(this);
	}

	/**
	 * Makes this the current activity in state Running, then refreshes foreground work: contact
	 * order, the grab-call prompt, bringing an open alert to front, HockeyApp crash reports,
	 * provisioning login options, a pending notification, a Play Services check, and marking the
	 * shown IM conversation read.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		Log.d(TAG, "Reference " + Integer.toHexString(this.hashCode()) + " onResume()");
		Log.d(TAG, "Reference == " + this);

		BriaApplication.setCurrentActivity(this);

		// Permission requests reach onPermissionRequest only while resumed; onPause detaches
		// again.
		PermissionHandler.attachObserver(this);

		mUiController.setMainActivityState(EActivityState.Running);
		mUiController.setMainActivity(this);
		// Set Contact Order
		if (PermissionHandler.checkPermission(this, android.Manifest.permission.READ_CONTACTS)) {
			Controllers.get().contacts.initDeviceContactOrder(false);
		}
		displayGrabCallPrompt();
		alertDialogBringToFront();

		mUiController.apkGoesToForeground();

		getUIController().getPhoneUICBase().getUICtrlEvents().regEventLogout();

		if (mSettingsUICtrl.getBool(ESetting.FeatureHockeyApp)) {// Show HockeyApp Crash Manager if True
			// Stored crash reports are uploaded automatically only when the crash dialog setting
			// is off and the build is not debug.
			if (CrashManager.hasStackTraces(new WeakReference<>(getApplicationContext())) > 0) {
				CrashManager.execute(this, new CrashManagerListener() {
					@Override
					public boolean shouldAutoUploadCrashes() {
						Log.d(TAG, "shouldAutoUploadCrashes() called");
						return !mSettingsUICtrl.getBool(ESetting.FeatureCrashDialog)
								&& !Utils.isDebug();
					}
				});
			}

			// Send native crash reports, if any.
			NativeCrashManager.handleDumpFiles(mSettingsUICtrl.getStr(ESetting.HockeyAppPublicId));
		}

		// delegate login options dialog - to keep simplify MainActivity
		if (mSettingsUICtrl.getBool(ESetting.FeatureProvisioningLoginOptions)
				&& mSettingsUICtrl.getBool(ESetting.ShowProvisioningLoginOptionsDialog)
				&& (((Controllers.get().settings.getBool("",
						ESetting.EulaAccepted)) || (LicenseUtil.getAppBaseLicenseType() == EBaseLicenseType.eTrial)))) {

			// Offered only with both login options settings on and either the EULA accepted or a
			// trial license; without provisioning the login flow runs first, and with FeatureX on
			// the options dialog is skipped.
			if (mProvisioningDialogMgr != null) {
				if (!mSettingsUICtrl.getBool(ESetting.FeatureProvisioning)) {

					mProvisioningDialogMgr.doProvisioningLogin();
				}

				if (!Controllers.get().settings.getBool(ESetting.FeatureX)) {
					mProvisioningDialogMgr.showProvisioningLoginOptionsDialog();
				}
			}
		}

		// A notification queued in the UI controller is shown with id 0.
		SimpleNotification sn = mUiController.getNotificationsToShow();
		if (sn != null) {
			mUiController.showNotification(0, sn);
		}

		// Check if GCM is supported by the device
		if (mSettingsUICtrl.getBool(ESetting.FeaturePush)) {
			checkPlayServices();
		}

		// mark the shown IM conversation as read
		if(mScreenManager != null) {
			// After 300 ms on the main thread, a showing IM conversation has its session marked
			// read; failures are only logged.
			Threading.executeOnMainThreadDelayed(new Runnable() {
				@Override
				public void run() {
					try {
						if (mScreenManager.getScreen(EScreenContainer.DetailsScreen).getScreen() == EScreen.ImConversationScreen) {
							ImSession session = mUiController.getImUICBase().getUICtrlEvents().getLastIMSession();
							mUiController.getImUICBase().getUICtrlEvents().markImSessionAsRead(session);
						}
					} catch (Exception e) {
						Log.e(TAG, "onResume error - mark im session as read error");
					}
				}
			}, 300);
		}

		UiManager.get().onActivityResume(this);

		ViewServer.get(this).setFocusedWindow(this);
	}

	/**
	 * Hiding and showing again through the dialog controller puts a showing alert back on top
	 * after resume.
	 */
	private void alertDialogBringToFront() {
		if (mAlertDialog != null && mAlertDialog.isShowing()) {
			mUiController.getDialogUICBase().getUICtrlEvents().hide(mAlertDialog);
			mUiController.getDialogUICBase().getUICtrlEvents().show(mAlertDialog);
		}
	}

	/* unused callback */
	@Override
	public void OnCallDataUpdated(CallData callData) {
	}

	/**
	 * Undoes onResume: detaches the permission observer, clears the current activity and reports
	 * background and Paused. The coordinator is paused before super.onPause; HockeyApp updates,
	 * the login options dialog and the MDM flow helper are released after it.
	 */
	@Override
	protected void onPause() {
		Log.d(TAG, "Reference " + Integer.toHexString(this.hashCode()) + " onPause()");
		Log.d(TAG, "Reference == " + this);

		PermissionHandler.detachObserver(this);
		deleteActivityInApplication();
		mUiController.apkGoesToBackground(false);

		mUiController.setMainActivityState(EActivityState.Paused);
		mUiController.setMainActivity(null);

		if (mBSL != null) {
			mBSL.activityPaused();
		}
		if (mSettingsUICtrl.getBool(ESetting.UseNewWindowManager)) {
			UiManager.get().onActivityPause(this, isFinishing());
		}
		super.onPause();

		if (mSettingsUICtrl != null) {
			boolean useHock = mSettingsUICtrl.getBool(ESetting.FeatureHockeyApp);
			boolean isTrial = LicenseUtil.getAppBaseLicenseType() == EBaseLicenseType.eTrial;
			if (useHock && isTrial) {
				UpdateManager.unregister();
			}
		}

		if (mProvisioningDialogMgr != null) {
			if (mProvisioningDialogMgr.getProvisioningLoginOptionsDialog() != null) {
				mProvisioningDialogMgr.getProvisioningLoginOptionsDialog().dismiss();
			}
		}

		if (Utils.isAirWatchBuild()) {
			mAirWatchUiFlowHelper.onPause();
		}
	}

	@Override
	public void onMicrophoneMuteStateChanged() {
	}

	@Override
	public void onNativeCallTerminated() {
	}

	/**
	 * Clears the application's current activity only if it is still this instance, so a newer
	 * activity that took over is left in place.
	 */
	private void deleteActivityInApplication() {
		if (this.equals(BriaApplication.getCurrentActivity())) {
			BriaApplication.setCurrentActivity(null);
		}
	}

	/**
	 * Handles taps in the calling mode chooser. The view maps to a mode: None 0, VoIP 1, CS 2,
	 * single-stage 100, click-to-call 101, Cancel or anything else -1. The dialog is dismissed,
	 * and any mode but -1 places the call with the six saved parameters and clears the dialer
	 * field. Saved parameters are cleared in every case.
	 */
	@Override
	public void onClick(View v) {
		int mode = -1;
		if (mCallingModeParams != null) {
			if (v.getId() == com.solmetro.gd.R.id.calling_mode_chooser_none) {
				Log.d(TAG, "Calling mode: None. Do nothing");
				mode = 0;
			} else if (v.getId() == com.solmetro.gd.R.id.calling_mode_chooser_voip) {
				Log.d(TAG, "Calling mode: VOIP.");
				mode = 1;
			} else if (v.getId() == com.solmetro.gd.R.id.calling_mode_chooser_cs) {
				Log.d(TAG, "Calling mode: CS.");
				mode = 2;
			} else if (v.getId() == com.solmetro.gd.R.id.calling_mode_chooser_ssd) {
				Log.d(TAG, "Calling mode: SSD.");
				mode = 100;
			} else if (v.getId() == com.solmetro.gd.R.id.calling_mode_chooser_c2c) {
				Log.d(TAG, "Calling mode: C2C.");
				mode = 101;
			} else if (v.getId() == com.solmetro.gd.R.id.calling_mode_chooser_cancel) {
				Log.d(TAG, "Calling mode: Cancelled. Do nothing");
				mode = -1;
			}
		}

		if (mDialogUICtrl != null && mRequestDialog != null && mRequestDialog.isShowing())
			mDialogUICtrl.dismiss(mRequestDialog);

		if (mode != -1) {
			boolean isCallSuccess =
					getUIController().getPhoneUICBase().getUICtrlEvents()
							.callWithCallingMode((String) mCallingModeParams[0], (String) mCallingModeParams[1],
									(String) mCallingModeParams[2], (Boolean) mCallingModeParams[3],
									(Boolean) mCallingModeParams[4], (Boolean) mCallingModeParams[5], mode);
			BaseScreen basescreen = mScreenManager != null ? mScreenManager.getScreen(EScreenContainer.DetailsScreen) : null;
			if (basescreen instanceof DialerScreen) {
				((DialerScreen) basescreen).setDialerField("");
			}
			mCallingModeParams = null;
			mRequestDialog = null;

			// A failed call posts the controller's last error to the status bar; a successful 100
			// or 101 request shows a wait notice.
			if (!isCallSuccess) {
				IUIController act = getUIController();
				BriaError err = act.getPhoneUICBase().getUICtrlEvents().getLastError();
				StatusMessage msg =
						new StatusMessage(err, StatusMessage.EStatusMsgCategory.OTHER_CATEGORY);
				act.getStatusBarUICBase().getUICtrlEvents().sendNewMsg(msg);

			} else {
				switch (mode) {
					case 100: // single stage dialing
					case 101: // click to call
						android.app.AlertDialog.Builder builder2 =
								new android.app.AlertDialog.Builder(this);
						builder2
								.setMessage(R.string.tCallInProgressWait)
								.setCancelable(true)
								.setPositiveButton(getString(R.string.tOk),
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int id) {
												dialog.dismiss();
												mGBAlertDialog = null;
											}
										});
						// Only one wait notice exists at a time; an older one is dismissed first.
						if (mGBAlertDialog != null && mGBAlertDialog.isShowing()) {
							getUIController().getDialogUICBase().getUICtrlEvents().dismiss(mGBAlertDialog);
						}
						mGBAlertDialog = builder2.create();
						getUIController().getDialogUICBase().getUICtrlEvents().show(mGBAlertDialog);
						break;
					default:
						break;
				}

			}
		} else {
			mCallingModeParams = null;
			mRequestDialog = null;
		}
	}

	@Override
	public void onCallQualityChanged(final int quality) {
	}

	@Override
	public void onBlueToothStateChanged(boolean isBTOn) {
	}

	@Override
	public void onSdkLicenseValidateFailure(String errorTitle, String msg) {
		// The failure becomes an error-type status message sent through the status bar controller.
		StatusMessage statMessage =
				new StatusMessage(msg, errorTitle, StatusMessage.EStatusMsgCategory.OTHER_CATEGORY,
						StatusMessage.EStatusMsgType.MSG_TYPE_ERROR);
		getUIController().getStatusBarUICBase().getUICtrlEvents().sendNewMsg(statMessage);
	}

	/**
	 * Blanks or restores the screen for the proximity sensor unless a proximity wake lock already
	 * does it. Darkening sets turn-screen-on and fullscreen flags, brightness 0 (0.01 on API 16)
	 * and shows the overlay; restoring clears both flags, sets brightness -1 so the system
	 * brightness applies again, and hides the overlay. Only the main thread should call it.
	 */
	public void darkenWholeScreen(boolean darken) {
		if (!Threading.isOnMainThread()) {
			Log.e(TAG, "f-on called from wrong thread, it could cause BRIAN-4253");
		}

		if (ProximityHandler.isUSE_PROXIMITY_SCREEN_OFF_WAKE_LOCK()) {
			Log.i(TAG, "darkenWholeScreen: proximity wakelock is used, do nothing here");
			return; // the screen is controlled by the ProximityHandler in this case
		}

		mIsScreenDarkened = darken;
		Log.i(TAG,
				"Proximity - screen " + (isWholeScreenDarkened() ? "disabling" : "enabling"));

		WindowManager.LayoutParams params = getWindow().getAttributes();
		if (isWholeScreenDarkened()) {
			params.flags |= WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON;
			params.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;

			params.screenBrightness =
					Utils.getApiLevel() == 16 ? 0.01f // workaround for Jelly Bean
							: 0.0f;
			mDarkeningView.setVisibility(View.VISIBLE);
		} else {
			params.flags &= (~WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
			params.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
			params.screenBrightness = -1.0f;
			mDarkeningView.setVisibility(View.GONE);
		}

		getWindow().setAttributes(params);
	}

	/**
	 * While darkened, every key is consumed and only a first press of volume up or down adjusts
	 * the SIP stack's playback stream, or the voice call stream without a sound manager. Otherwise
	 * search and repeated menu presses are swallowed, the screen manager or coordinator gets the
	 * key, and an unhandled back clears the LDAP search box and pops a details screen before
	 * super.
	 */
	@SuppressLint("NewApi")
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean isHandled = false;
		boolean toHandleVolumeKey = false;

		if (isWholeScreenDarkened()) {
			Log.d(TAG, "Screen disabled because of Proximity Sensor");
			if (event.getRepeatCount() == 0) {
				switch (keyCode) {
					case KeyEvent.KEYCODE_VOLUME_UP:
						toHandleVolumeKey = true;
						break;
					case KeyEvent.KEYCODE_VOLUME_DOWN:
						toHandleVolumeKey = true;
						break;
					default:
				}
				if (toHandleVolumeKey) {
					Log.d(TAG, "Handling the volume key event when the screen is disabled");
					AudioManager mAudioManager =
							(AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
					SoundManager soundManager = SipStackManager.getInstance().getSoundManager();
					int audioStream = soundManager != null ? soundManager.getPlaybackStream() : AudioManager.STREAM_VOICE_CALL;
					mAudioManager.adjustStreamVolume(audioStream, keyCode == KeyEvent.KEYCODE_VOLUME_UP ? AudioManager.ADJUST_RAISE
							: AudioManager.ADJUST_LOWER, 0);

				}
			}
			return true;
		}

		if (keyCode == KeyEvent.KEYCODE_SEARCH
				|| (event.getRepeatCount() >= 1 && (keyCode == KeyEvent.KEYCODE_MENU))) {
			isHandled = true;
		}

		if (!isHandled) {
			if (mScreenManager != null) {
				isHandled |= mScreenManager.onKeyDown(keyCode, event);
			} else {
				isHandled |= mCoordinator.onKeyDown(keyCode, event);
			}
			// clear the LDAP search box on back
			if ((mScreenManager != null) && (keyCode == KeyEvent.KEYCODE_BACK) && !isHandled) {
				BaseScreen baseScreen = mScreenManager.getScreen(EScreenContainer.DetailsScreen);
				if (baseScreen != null && baseScreen.getScreen() == EScreen.LdapContactsScreen
						&& ((ContactBaseScreen) baseScreen).getSearchBox() != null) {
					((ContactBaseScreen) baseScreen).getSearchBox().setText("");
				}
			}
			if ((mScreenManager != null) && (keyCode == KeyEvent.KEYCODE_BACK) && !isHandled) {
				if (mScreenManager.removeScreen(EScreenContainer.DetailsScreen, false) != null) {
					isHandled = true;
				}
			}
			// super is asked only when nothing above handled the key.
			isHandled = isHandled || super.onKeyDown(keyCode, event);
		}
		return isHandled;
	}

	/**
	 * MENU key-up is reported handled without reaching super; other keys go to super, and an
	 * exception there is logged with the key counted as handled.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean isHandled = true;
		if (keyCode != KeyEvent.KEYCODE_MENU) {
			try {
				isHandled = super.onKeyUp(keyCode, event);
			} catch (Exception e) {
				Log.e(TAG, "Cannot open up the menu, reason: ", e);
				// eat all exceptions not to affect other keys behaviour
			}
		}

		return isHandled;
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		// Only logs memory information; no caches are released here.
		LogUtils.logMemoryInfo();
		Log.d(TAG, "Low memory - clearing overhead");
	}

	@Override
	public void onWiredHeadsetStateChanged(boolean plugged) {
	}

	public boolean isWholeScreenDarkened() {
		return mIsScreenDarkened;
	}

	public void onBarStatusMessageChanged(String jabberStatusMessage) {
	}

	public void onBarStatusPresenceChanged(String jabberStatusMessage) {
	}

	public void onBarStatusIconChanged(int newIcon) {
	}

	/**
	 * Builds the chooser from params, whose entries 0 to 5 are three strings and three booleans
	 * for callWithCallingMode. All options are hidden, then shown per primary account flag when a
	 * settings controller flag is on; circuit switch also needs a numeric number after
	 * rearrangeCallingStringForCircuitSwitch. With no option the call is placed at once in mode 1;
	 * otherwise Cancel is added, options route to onClick, and the dialog is colored and shown.
	 */
	private void showRequestDialogGenband(Object[] params) {

		if (Utils.getApiLevel() <= 10) { // Backport for Gingerbread of custom AlertDialog
			mRequestDialog = new Dialog(this, com.solmetro.gd.R.style.CustomDialog_v10);
		} else {
			mRequestDialog = new Dialog(this);
		}
		mCallingModeParams = params;
		mRequestDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mRequestDialog.setContentView(com.solmetro.gd.R.layout.calling_mode_chooser_genband);
		mRequestDialog.setCancelable(true);
		mRequestDialog.setCanceledOnTouchOutside(true);

		mRequestDialog.findViewById(com.solmetro.gd.R.id.calling_mode_chooser_none).setVisibility(View.GONE);
		mRequestDialog.findViewById(com.solmetro.gd.R.id.divider_below_calling_mode_none).setVisibility(View.GONE);

		mRequestDialog.findViewById(com.solmetro.gd.R.id.calling_mode_chooser_voip).setVisibility(View.GONE);
		mRequestDialog.findViewById(com.solmetro.gd.R.id.divider_below_calling_mode_voip).setVisibility(View.GONE);

		mRequestDialog.findViewById(com.solmetro.gd.R.id.calling_mode_chooser_cs).setVisibility(View.GONE);
		mRequestDialog.findViewById(com.solmetro.gd.R.id.divider_below_calling_mode_cs).setVisibility(View.GONE);

		mRequestDialog.findViewById(com.solmetro.gd.R.id.calling_mode_chooser_ssd).setVisibility(View.GONE);
		mRequestDialog.findViewById(com.solmetro.gd.R.id.divider_below_calling_mode_ssd).setVisibility(View.GONE);

		mRequestDialog.findViewById(com.solmetro.gd.R.id.calling_mode_chooser_c2c).setVisibility(View.GONE);
		mRequestDialog.findViewById(com.solmetro.gd.R.id.divider_below_calling_mode_c2c).setVisibility(View.GONE);

		mRequestDialog.findViewById(com.solmetro.gd.R.id.calling_mode_chooser_cancel).setVisibility(View.GONE);

		boolean isDialog = false;
		if (mSettingsUICtrl != null && mSettingsUICtrl.genbandEnabled()) {
			Account account = mAccountsUICtrl.getPrimaryAccount();

			if (account.getBool(EAccSetting.GenbandAccEnableCMVoIP)) {
				mRequestDialog.findViewById(com.solmetro.gd.R.id.calling_mode_chooser_voip).setVisibility(View.VISIBLE);
				mRequestDialog.findViewById(com.solmetro.gd.R.id.divider_below_calling_mode_voip).setVisibility(View.VISIBLE);
				isDialog = true;
			}
			if (account.getBool(EAccSetting.GenbandAccEnableCMCS)) {
				isDialog = true;
				// Example: "555,,12" reduces to "555", which is numeric, so circuit switch is
				// shown; "user@host" reduces to "user" and it stays hidden.
				if (mCallingModeParams != null && mCallingModeParams.length > 0) {
					String number = (String) mCallingModeParams[0];
					if (account != null && rearrangeCallingStringForCircuitSwitch(number, account)) {

						mRequestDialog.findViewById(com.solmetro.gd.R.id.calling_mode_chooser_cs).setVisibility(View.VISIBLE);
						mRequestDialog.findViewById(com.solmetro.gd.R.id.divider_below_calling_mode_cs).setVisibility(
								View.VISIBLE);
					}
				}
			}
			if (account.getBool(EAccSetting.GenbandAccEnableSingleStageDialing)) {
				isDialog = true;
				mRequestDialog.findViewById(com.solmetro.gd.R.id.calling_mode_chooser_ssd).setVisibility(View.VISIBLE);
				mRequestDialog.findViewById(com.solmetro.gd.R.id.divider_below_calling_mode_ssd).setVisibility(
						View.VISIBLE);
			}
			if (account.getBool(EAccSetting.GenbandAccEnableClickToCall)) {
				isDialog = true;
				mRequestDialog.findViewById(com.solmetro.gd.R.id.calling_mode_chooser_c2c).setVisibility(View.VISIBLE);
				mRequestDialog.findViewById(com.solmetro.gd.R.id.divider_below_calling_mode_c2c).setVisibility(View.VISIBLE);
			}

		} else {
			isDialog = false;
		}
		if (!isDialog) {
			// no calling mode to choose, call directly
			boolean isCallSuccess =
					getUIController()
							.getPhoneUICBase()
							.getUICtrlEvents()
							.callWithCallingMode((String) mCallingModeParams[0],
									(String) mCallingModeParams[1], (String) mCallingModeParams[2],
									(Boolean) mCallingModeParams[3], (Boolean) mCallingModeParams[4],
									(Boolean) mCallingModeParams[5], 1);
			if (!isCallSuccess) {
				IUIController act = getUIController();
				BriaError err = act.getPhoneUICBase().getUICtrlEvents().getLastError();
				StatusMessage msg =
						new StatusMessage(err, StatusMessage.EStatusMsgCategory.OTHER_CATEGORY);
				act.getStatusBarUICBase().getUICtrlEvents().sendNewMsg(msg);
			}
			BaseScreen basescreen = mScreenManager != null ? mScreenManager.getScreen(EScreenContainer.DetailsScreen) : null;
			if (basescreen instanceof DialerScreen) {
				((DialerScreen) basescreen).setDialerField("");
			}

		} else {
			// From here on at least one option is visible, so Cancel and the listeners are set up.
			mRequestDialog.findViewById(com.solmetro.gd.R.id.divider_below_calling_mode_c2c).setVisibility(View.VISIBLE);
			mRequestDialog.findViewById(com.solmetro.gd.R.id.calling_mode_chooser_cancel).setVisibility(View.VISIBLE);

			mRequestDialog.findViewById(com.solmetro.gd.R.id.calling_mode_chooser_none).setOnClickListener(this);
			mRequestDialog.findViewById(com.solmetro.gd.R.id.calling_mode_chooser_voip).setOnClickListener(this);
			mRequestDialog.findViewById(com.solmetro.gd.R.id.calling_mode_chooser_cs).setOnClickListener(this);
			mRequestDialog.findViewById(com.solmetro.gd.R.id.calling_mode_chooser_ssd).setOnClickListener(this);
			mRequestDialog.findViewById(com.solmetro.gd.R.id.calling_mode_chooser_c2c).setOnClickListener(this);
			mRequestDialog.findViewById(com.solmetro.gd.R.id.calling_mode_chooser_cancel).setOnClickListener(this);

			ViewGroup app = (ViewGroup) mRequestDialog.findViewById(android.R.id.content);
			ArrayList<ColoringData> coloringData = new ArrayList<ColoringData>();

			coloringData.add(new ColoringData(com.solmetro.gd.R.id.calling_mode_chooser_none, null,
					ESetting.ColorSelection, ColoringHelper.EColoringMode.Simple, true));
			coloringData.add(new ColoringData(com.solmetro.gd.R.id.calling_mode_chooser_voip, null,
					ESetting.ColorSelection, ColoringHelper.EColoringMode.Simple, true));
			coloringData.add(new ColoringData(com.solmetro.gd.R.id.calling_mode_chooser_cs, null, ESetting.ColorSelection,
					ColoringHelper.EColoringMode.Simple, true));
			coloringData.add(new ColoringData(com.solmetro.gd.R.id.calling_mode_chooser_ssd, null, ESetting.ColorSelection,
					ColoringHelper.EColoringMode.Simple, true));
			coloringData.add(new ColoringData(com.solmetro.gd.R.id.calling_mode_chooser_c2c, null, ESetting.ColorSelection,
					ColoringHelper.EColoringMode.Simple, true));
			coloringData.add(new ColoringData(com.solmetro.gd.R.id.calling_mode_chooser_cancel, null,
					ESetting.ColorSelection, ColoringHelper.EColoringMode.Simple, true));

			coloringData.add(new ColoringData(com.solmetro.gd.R.id.calling_mode_chooser_none, ESetting.ColorBrandTint, null,
					ColoringHelper.EColoringMode.IconOnly, true));
			coloringData.add(new ColoringData(com.solmetro.gd.R.id.calling_mode_chooser_voip, ESetting.ColorBrandTint, null,
					ColoringHelper.EColoringMode.IconOnly, true));
			coloringData.add(new ColoringData(com.solmetro.gd.R.id.calling_mode_chooser_cs, ESetting.ColorBrandTint, null,
					ColoringHelper.EColoringMode.IconOnly, true));
			coloringData.add(new ColoringData(com.solmetro.gd.R.id.calling_mode_chooser_ssd, ESetting.ColorBrandTint, null,
					ColoringHelper.EColoringMode.IconOnly, true));
			coloringData.add(new ColoringData(com.solmetro.gd.R.id.calling_mode_chooser_c2c, ESetting.ColorBrandTint, null,
					ColoringHelper.EColoringMode.IconOnly, true));
			coloringData.add(new ColoringData(com.solmetro.gd.R.id.calling_mode_chooser_cancel, ESetting.ColorBrandTint,
					null, ColoringHelper.EColoringMode.IconOnly, true));

			// Each option gets a selection background and a brand-tinted icon.
			ColoringHelper.colorViews(app, coloringData);

			// Cached so onClick can dismiss the dialog through the same controller.
			if (mDialogUICtrl == null) {
				mDialogUICtrl = getUIController().getDialogUICBase().getUICtrlEvents();
			}

			mDialogUICtrl.show(mRequestDialog, "buddy_req_options");
		}

	}

	/**
	 * Event 1 fills the dialer field with the first parameter when the dialer is showing, then
	 * opens the calling mode chooser with all parameters.
	 */
	@Override
	public void onUIEventCallback(int eventId, Object[] params) {
		// event 1: calling mode dialog requested
		if (eventId == 1) {
			BaseScreen basescreen = mScreenManager != null ? mScreenManager.getScreen(EScreenContainer.DetailsScreen) : null;
			if (params.length > 0 && basescreen instanceof DialerScreen) {
				((DialerScreen) basescreen).setDialerField("" + params[0]);
			}

			showRequestDialogGenband(params);
		}
	}

	@Override
	public void onDataConnectionStatusChanged(INetworkCtrlObserver.EConnType connType) {
	}

	@Override
	public void onForceCallUi() {
	}

	@Override
	public void onSetAddCallPhoneNumber(String number) {
	}

	@Override
	public void onSetPhoneNumber(String number) {
	}

	/**
	 * Asks whether to try fixing missing audio. Yes with any call still active only explains it
	 * cannot run now; with no calls tryToFixAudio runs, and false means all combinations were
	 * tried and values reverted, shown as a final notice. Never calls doNotFixAudio for the data
	 * network and the call's account; Not now calls revertFixAudio.
	 */
	@Override
	public void onNoAudioFix(final CallData call, final INetworkCtrlObserver.EConnType dataNet) {
		// display alert dialog

		final AlertDialog noAudioFixAlert =
				new AlertDialog.Builder(this)
						.setTitle(getString(R.string.tCallNoAudioTitle))
						.setMessage(getString(R.string.tCallNoAudioMsg)).setCancelable(false)

						.setPositiveButton(getString(R.string.tCallNoAudioYes), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(final DialogInterface di, final int which) {
								int size =
										getUIController().getPhoneUICBase().getUICtrlEvents()
												.getCallCount();

								if (size != 0) {
									Log.d(TAG, "Phone Call in Progress, Audio fix will not be attempted");

									AlertDialog noDialog =
											new AlertDialog.Builder(MainActivity.this)
													.setTitle(getString(R.string.tInCall))
													.setMessage(getString(R.string.tCallNoAudioInCall))
													.setCancelable(false)
													.setPositiveButton(getString(R.string.tOk), null)
													.create();

									mUiController.getDialogUICBase().getUICtrlEvents()
											.show(noDialog, true);
								} else {
									if (!getUIController().getPhoneUICBase().getUICtrlEvents()
											.tryToFixAudio(call, dataNet)) {
										Log.d(TAG,
												"No more STUN and ICE combinations to try. Reverting to their original values");

										AlertDialog confirmDialog =
												new AlertDialog.Builder(MainActivity.this)
														.setTitle(
																getString(R.string.tCallNoAudioTriedAllTitle))
														.setMessage(
																getString(R.string.tCallNoAudioTriedAllMsg))
														.setCancelable(false)
														.setPositiveButton(getString(R.string.tOk), null)
														.create();

										mUiController.getDialogUICBase().getUICtrlEvents()
												.show(confirmDialog, true);
									}
								}
							}
						}).setNegativeButton(getString(R.string.tCallNoAudioNever), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
								getUIController().getPhoneUICBase().getUICtrlEvents()
										.doNotFixAudio(dataNet, call.getAccountNickname());
							}
						}).setNeutralButton(getString(R.string.tCallNoAudioNotNow), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
								getUIController().getPhoneUICBase().getUICtrlEvents().revertFixAudio();
							}
						}).create();
		// The hook is attached on show because the dialog's buttons exist only once it has been
		// shown.
		if (Build.VERSION.SDK_INT >= 21) {
			noAudioFixAlert.setOnShowListener(new DialogInterface.OnShowListener() {
				@Override
				public void onShow(DialogInterface dialogInterface) {
					applyWorkaroundForButtonWidthsTooWide(noAudioFixAlert.getButton(DialogInterface.BUTTON_POSITIVE));
				}
			});
		}
		mUiController.getDialogUICBase().getUICtrlEvents().show(noAudioFixAlert, true);
	}

	/**
	 * Once the button row has a real width, if a horizontal row's children are wider than the row,
	 * every button gets zero width with weight 1 and up to 3 lines, and Space views are removed.
	 * Example: a 600 px row holding 720 px of buttons ends with the buttons sharing 600 px
	 * equally. The listener removes itself after that first real layout.
	 */
	private void applyWorkaroundForButtonWidthsTooWide(final Button button) {
		if (button == null) {
			return;
		}

		if (!(button.getParent() instanceof LinearLayout)) {
			return;
		}

		final LinearLayout buttonLayout = (LinearLayout) button.getParent();
		buttonLayout.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
			@Override
			public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int
					oldTop, int oldRight, int oldBottom) {
				if (right-left <= 0) { // Layout is not final yet - bail out.
					return;
				}
				int parentWidth = buttonLayout.getWidth();
				int childrenWidth = 0;
				for (int i = 0; i < buttonLayout.getChildCount(); i++) {
					childrenWidth += buttonLayout.getChildAt(i).getWidth();
				}
				if (buttonLayout.getOrientation() == LinearLayout.HORIZONTAL && childrenWidth > parentWidth) {
					Log.d(TAG,
							"audioFixAlertDialog: apply workaround for button widths too wide (parentWidth = "
									+ parentWidth + ", childrenWidth = " + childrenWidth + ")");
					for (int i = 0; i < buttonLayout.getChildCount(); i++) {
						if (buttonLayout.getChildAt(i) instanceof Button) {
							Button b = (Button) buttonLayout.getChildAt(i);
							LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) b.getLayoutParams();
							layoutParams.width = 0;
							layoutParams.weight = 1;
							b.setMaxLines(3);
							b.setLayoutParams(layoutParams);
						} else if (buttonLayout.getChildAt(i) instanceof Space) {
							buttonLayout.removeViewAt(i);
							// Stepping back keeps the index on the child that moved into the
							// removed slot.
							i--;
						}
					}
				}
				buttonLayout.removeOnLayoutChangeListener(this);
			}
		});
	}

	@Override
	public void onGoodQualityProven() {
		// Good call quality is the trigger for the rating prompt.
		ApplicationRater.showRateDialog(this, true);
	}

	/* callback not used */
	@Override
	public void onPhoneUIShutdown() {
	}

	/**
	 * On an incoming or ringing call, menus, search and keyboard are closed and a non-phone
	 * details screen is remembered. Call end goes to CallEndHandler and leaves mOldPhoneState as
	 * it was. Other states update mOldPhoneState; idle restores screens through
	 * setScreenInIdleState, quick start shows its screen, and idle after idle is ignored.
	 */
	@Override
	public void onPhoneStatusChanged(IPhoneUIEvents.EPhoneUIState newPhoneState, Object[] params) {

		if (newPhoneState == IPhoneUIEvents.EPhoneUIState.eIncomingVoipCall
				|| newPhoneState == IPhoneUIEvents.EPhoneUIState.eRinging) {
			closeContextMenu();
			closeSearchBox();
			forceHideKeyboard();
			// Clearing the in-call screen lets setScreenInIdleState fall back to the screen
			// remembered here, unless another one is set during the call.
			setBaseScreenInCall(null);

			// remember the details screen shown before the call, to restore it afterwards
			if (mScreenManager != null && mScreenManager.getScreen(EScreenContainer.DetailsScreen) != null) {
				if (mScreenManager.getScreen(EScreenContainer.DetailsScreen).getScreenGroup() != EScreenGroup.Phone) {
					mDetailsScreenBeforeCall = mScreenManager.getScreen(EScreenContainer.DetailsScreen);
				}
			}

		}

		if (newPhoneState == IPhoneUIEvents.EPhoneUIState.eCallEnded) {
			CallEndHandler.sHandleCallEnd(this);
		} else {
			if (newPhoneState != IPhoneUIEvents.EPhoneUIState.eIdle
					|| mOldPhoneState != IPhoneUIEvents.EPhoneUIState.eIdle) {
				Log.i(TAG, "showPhoneScreens state: " + newPhoneState.name());
				if (newPhoneState == IPhoneUIEvents.EPhoneUIState.eIdle) {
					setScreenInIdleState();
				} else if (newPhoneState == IPhoneUIEvents.EPhoneUIState.eQuickStart) {
					// Needs the classic screen manager.
					mScreenManager.showScreen(EScreenContainer.DetailsScreen, EScreen.eQuickStart);
				}
			}
			mOldPhoneState = newPhoneState;
		}

	}

	/**
	 * Picks the screen to show after a call: the in-call base screen if set, else the screen from
	 * before the call, else the dialer in Dial mode, each shown only if not already showing.
	 * Remembered screens are cleared and the phone group's back stack emptied; in coordinator mode
	 * nothing happens.
	 */
	private void setScreenInIdleState() {
		if (mScreenManager != null) {
			if (getBaseScreenInCall() != null) {
				if (!mScreenManager.isScreenShowing(EScreenContainer.DetailsScreen,
						getBaseScreenInCall().getScreen())) {
					mScreenManager.showScreen(EScreenContainer.DetailsScreen, getBaseScreenInCall()
							.getScreen(), false);
				}
				setBaseScreenInCall(null);
				mDetailsScreenBeforeCall = null;
			} else if (mDetailsScreenBeforeCall != null) {
				if (!mScreenManager.isScreenShowing(EScreenContainer.DetailsScreen,
						mDetailsScreenBeforeCall.getScreen())) {
					mScreenManager.showScreen(EScreenContainer.DetailsScreen, mDetailsScreenBeforeCall
							.getScreen(), false);
				}
				mDetailsScreenBeforeCall = null;
			} else if (!mScreenManager.isScreenShowing(EScreenContainer.DetailsScreen,
					EScreen.DialerScreen)) {
				ScreenStateStorage.ScreenKey key =
						new ScreenStateStorage.ScreenKey(EScreen.DialerScreen.getScreenID(),
								DialerScreen.EDialerMode.Dial);
				mScreenManager.showScreen(EScreenContainer.DetailsScreen, key, false);
			}
			mScreenManager.getScreenBackStack(EScreenGroup.Phone).clear();
		}
	}

	@Override
	public void onNewCommLog(ICommLog commLog) {
	}

	@Override
	public void onMissedCall() {
	}

	/* Callback for IRemoteDebugUICtrlObserver start */

	@Override
	public void onDisconnected(String aProcessName) {
	}

	@Override
	public void onConnected(String aProcessName, EHdaConnectionStatus aStatus) {

	}

	/* Callback for IRemoteDebugUICtrlObserver end */

	@Override
	public void onServiceStatusChanged(IConnectivityCtrlObserver.EServiceState stType) {
	}

	@Override
	public void onAppExit() {
		// The app is told to exit, so the same shutdown as the menu exit runs, without the push
		// prompt.
		killActivityAndService();

	}

	/**
	 * Recolors the undo bar on any watched change and resorts contacts when sort, display or
	 * phonetic order changed. With runtime branding on, a change to any branded resource restarts
	 * the bitmap choreographer once and toasts on completion.
	 */
	@Override
	public void onSettingsChanged(Set<ESetting> changed) {
		Log.d(TAG, "Settings Changed ");
		getUndoAction().recolor().bringToFront();

		if (changed.contains(ESetting.ContactSortOrder) || changed.contains(ESetting.ContactDisplayOrder)) {

			Utils.initContactOrder(mSettingsUICtrl.getInt(ESetting.ContactDisplayOrder),
					mSettingsUICtrl.getInt(ESetting.ContactSortOrder));

			mUiController.getContactsUICBase().getUICtrlEvents().resortList();

		}

		if (changed.contains(ESetting.UsePhoneticSorting)) {
			mUiController.getContactsUICBase().getUICtrlEvents().resortList();
		}

		// Handler bound to this thread, used to post the completion toast back to it.
		final Handler toastHandler = new Handler();
		if (getUIController().getSettingsUICBase().getUICtrlEvents()
				.getBool(ESetting.FeatureRuntimeBranding)) {
			for (ESetting e : RemoteBitmapUtils.getBrandedResources()) {
				if (changed.contains(e)) {
					// Restart Choreography at completion toast
					RemoteBitmapUtils.startChoreographer(new RemoteBitmapUtils.IChoreographerListener() {
						@Override
						public void onChoreographyCompleted() {
							toastHandler.post(new Runnable() {
								@Override
								public void run() {
									CustomToast.makeCustText(MainActivity.this, R.string.tBrandingComplete,
											Toast.LENGTH_LONG).show();
								}
							});
						}
					});
					// One changed branded resource is enough; the break keeps the choreographer
					// from being started again for another.
					break;
				}
			}
		}
	}

	/**
	 * On ACTION_UP in classic mode it clears the unified contacts screen's search box; the touch
	 * is not consumed, since false is returned in every case.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		Log.d(TAG, "onTouch - " + event.getAction());
		if (event.getAction() != MotionEvent.ACTION_UP) {
			Log.d(TAG, "onTouch - UP");
		} else if (mScreenManager != null) {
			BaseScreen screen = mScreenManager.getScreen(EScreenContainer.DetailsScreen);
			if (screen.getScreen() == EScreen.UnifiedContactsScreen
					&& ((ContactBaseScreen) screen).getSearchBox() != null) {
				((ContactBaseScreen) screen).getSearchBox().setText("");
			}
		}

		return false;
	}

	@Override
	public void onPktLossInfo(int pktLossInfo) {
	}

	/****************
	 * RCS Observer methods
	 */

	@Override
	public void onUserMessageReceived(final int handle, final String title, final String message,
			final boolean needsResponse, boolean showRejectBtn) {
		// When a response is needed, Accept reports acceptance for the handle and Decline exits
		// the app; otherwise the dialog has only title and message.
		AlertDialog.Builder builder =
				new AlertDialog.Builder(this).setTitle(title).setMessage(message);
		if (needsResponse) {
			builder.setPositiveButton(getString(R.string.tAccept), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					getUIController().getRcsProvisioningUICBase().getUICtrlEvents()
							.respondToConditions(true, handle);
					dialog.dismiss();
				}
			}).setNegativeButton(getString(R.string.tDecline), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					killActivityAndService();
				}
			});
		}

		mRcsProvisionUsrMsgDialog = builder.create();
		getUIController().getDialogUICBase().getUICtrlEvents().show(mRcsProvisionUsrMsgDialog);
	}

	@Override
	public void onPoorNetworkQuality(boolean poor) {
	}

	@Override
	public void onPermissionRequest(String permission, int requestCode, String rationale,
			boolean showRationale) {

		// With rationale the request goes through PermissionHandler with this activity as
		// callback; without it a missing-permission alert is shown.
		if (showRationale) {
			PermissionHandler.requestPermission(this, permission, requestCode, rationale, this);
		} else {
			PermissionHandler.showMissingPermissionAlert(this, permission, rationale);
		}

	}

	// Callback from Permission Handler when explanation dialog is being hidden
	@Override
	public void onExplanationDialogResult(int requestCode, boolean goToSettings) {
		Log.d(TAG, "onExplanationDialogResult - requestCode: " + requestCode + " accepted:"
				+ goToSettings);

	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// A grant for 106 starts dialNative; a grant for 107 completes the native call stored by
		// proceedToCall, and finishes this activity when proceedToCall asked for it. Denials do
		// nothing here, and all results are forwarded to UiManager, PresenterManager and
		// PermissionHandler.
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		switch (requestCode) {
			case 106:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					Controllers.get().phone.dialNative();

				}
				break;
			case 107: // CALL_PHONE permission
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					if (mNativeDialCalledFromMainActivity) {
						// the native call was started from here, so finish MainActivity as well
						mNativeDialCalledFromMainActivity = false;
						PhoneController.directCallToNativeDialer(this);
						finish();
					} else {
						PhoneController.directCallToNativeDialer(this);
					}
				}
				break;
			default:
				break;
		}

		UiManager.get().onRequestPermissionsResult(this, requestCode, permissions, grantResults);
		PresenterManager.get().onRequestPermissionsResult(this, requestCode, permissions, grantResults);
		PermissionHandler.permissionResultCallback(requestCode, permissions, grantResults);
	}

	/**
	 * Shows the post-login notice when ShowDlgPopUp is on and the activity is not finishing, using
	 * the tablet text when device type checks are on and the device is not a phone. OK turns the
	 * popup off for good if ShowDlgOnceAfterProvLoggedin is set, and tells the provisioning dialog
	 * manager not to show it.
	 */
	public void showEmergencyPopUp() {
		if (!isFinishing() && mSettingsUICtrl.getBool(ESetting.ShowDlgPopUp)) {
			String msg = getResources().getString(R.string.tDialogMsgAfterLoggedIn);
			if (mSettingsUICtrl.getBool(ESetting.CheckDeviceType) && !Utils.isSmartPhoneDevice()) {
				msg = getResources().getString(R.string.tDialogMsgAfterLoggedInTablet);
			}
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			String title = getResources().getString(R.string.tDialogTitleAfterLoggedIn);
			// An empty title resource leaves the dialog without a title.
			if(!TextUtils.isEmpty(title)) {
				builder.setTitle(title);
			}
			builder
					.setMessage(msg)
					.setCancelable(false)
					.setPositiveButton(getResources().getString(R.string.tOk),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int id) {
									if(mSettingsUICtrl.getBool(ESetting.ShowDlgOnceAfterProvLoggedin)) {
										mSettingsUICtrl.set(ESetting.ShowDlgPopUp, false);
									}
									mProvisioningDialogMgr.setIsShowEmergencyPopUp(false);
									dialog.cancel();
								}
							}).show();
		}
	}

	@Deprecated
	public IUIController getUIController() {
		// The controller taken from the service in onCreate; it stays null when onCreate finished
		// early.
		return mUiController;
	}

}
