/*
 * Runs the main activity's provisioning UI. It listens to provisioning UI controller events (login
 * state changes, errors, registration events) and to migrate controller import states, and shows
 * or dismisses the matching dialogs. Login states go through showDialogAccordingToLoginState.
 * LoggedOut shows a cover dialog plus a login or onboarding dialog, TryingToLogin shows a waiting
 * dialog, and LoggedIn either offers a settings import or runs postProvisioning. The import path
 * runs from the offer dialog through performImport and onImportStateChanged, an optional storage
 * permission request and the call-recording task, to a final prompt that calls postProvisioning.
 * State changes that arrive while the activity is stopped are flagged and replayed by
 * onMainActStart.
 */
package com.lanvino.voip.ui.provisioning;

import android.Manifest;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.Gravity;

import com.lanvino.common.SlotUIObserver.ScreenStateStorage.ScreenKey;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.Observables;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.analytics.AnalyticsControllerConstants.EAnalyticsEvents;
import com.lanvino.common.controller.migrate.EImportDecision;
import com.lanvino.common.controller.migrate.IMigrateCtrlActions.EMigrateApp;
import com.lanvino.common.controller.migrate.IMigrateCtrlObserver;
import com.lanvino.common.controller.migrate.MigrateImport.EImportBlock;
import com.lanvino.common.controller.migrate.MigrateImport.EMigrateImportState;
import com.lanvino.common.controller.provisioning.EProvisioningError;
import com.lanvino.common.controller.provisioning.EProvisioningLoginState;
import com.lanvino.common.controller.provisioning.EUserType;
import com.lanvino.common.controller.provisioning.ProvisioningCtrl;
import com.lanvino.common.controller.provisioning.ProvisioningError;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.permission.IPermissionCallback;
import com.lanvino.common.permission.PermissionHandler;
import com.lanvino.common.uiframework.coloring.Coloring;
import com.lanvino.common.uireusable.migration.MigrationDialog;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.RecordingUtils;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.http.CookieUtils;
import com.lanvino.voip.controller.service.BriaVoipService;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.ui.navigation.screen.NavigationScreen;
import com.lanvino.voip.ui.phone.dialer.DialerScreen;
import com.lanvino.voip.uicontroller.EActivityState;
import com.lanvino.voip.uicontroller.accounts.IAccountsUiCtrlActions;
import com.lanvino.voip.uicontroller.phone.IPhoneUIEvents;
import com.lanvino.voip.uicontroller.provisioning.IProvisioningUiCtrlActions;
import com.lanvino.voip.uicontroller.provisioning.IProvisioningUiCtrlObserver;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;
import com.solmetro.gd.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One instance receives migrate import states, permission results and provisioning UI events, and
 * it passes itself as owner to the login dialogs it builds.
 */
public class ProvisioningDialogManager implements IMigrateCtrlObserver, IPermissionCallback, IProvisioningUiCtrlObserver, IProvisDialogOwner {

	private static final String LOG_TAG = ProvisioningDialogManager.class.getSimpleName();
	/**
	 * Owning activity, set in the constructor and set to null in destroy; CallRecordingImportTask
	 * checks it for null before showing its prompt.
	 */
	private MainActivity 								mMainActivity;
	private ISettingsUiCtrlActions 						mSettingsUiCtrl;
	private IPhoneUIEvents 								mPhoneUiCtrl;
	private IProvisioningUiCtrlActions 					mProvUiCtrl;
	/**
	 * Holds either a plain ProvisDialog or a CcsOnboardingProvisDialog. dismissLoginDialog sets it
	 * to null only when it is showing, so a hidden dialog stays referenced and
	 * getLoginDialog(false) reuses it.
	 */
	private ProvisDialogBase 							mLoginDialog;
	private ProgressDialog 								mProgressDialog;
	/**
	 * Last state handled by showDialogAccordingToLoginState. getLoginDialog reads it to tell a
	 * first logout, which may pick external onboarding, from a logout after LoggedIn, which may
	 * use the after-logout onboarding URL.
	 */
	private EProvisioningLoginState						mPrevLoginState;
	private ProgressDialog								mProgressDialogOnboarding;
	/**
	 * Cover dialog, created lazily and shown while logged out or trying to log in;
	 * postProvisioning, loginSkipped and destroy dismiss it.
	 */
	private HideMainActDlg 								mHideMainActDlg;
	private Dialog	 									mRegEventPopup;
	/**
	 * Set when the logged-on-elsewhere popup was requested but deferred; onMainActStart replays
	 * the request.
	 */
	private boolean 									mShowRegEventDialog;
	private MigrationDialog                             mMigrateDialog;
	private ProgressDialog                              mImportProgressDialog;
	private AsyncTask<Void, Void, Boolean>              mCallRecordingTask;
	/**
	 * App chosen in the import dialog; the call-recording task reads it again after the import and
	 * permission steps.
	 */
	private EMigrateApp									mMigrateFrom;
	
    // Whether the emergency popup may be shown after provisioning
    private boolean mShowEmergencyPopUp = true;
	/**
	 * Set when a login state change arrives while the main activity is Stopped. onMainActStart
	 * then reruns the dialog logic from the current login state and clears it.
	 */
	private boolean	mProvisLoginStateChangedWhenMainActWasStopped;
	/**
	 * Created by showProvisioningLoginOptionsDialog, returned by its getter and dismissed in
	 * destroy.
	 */
	private AlertDialog mProvisioningLoginOptionsDialog;

	/**
	 * Fetches the settings, phone and provisioning action interfaces from the activity's UI
	 * controller and registers as a provisioning observer at once.
	 */
	public ProvisioningDialogManager( MainActivity a ) {
		mMainActivity = a;
		mSettingsUiCtrl = mMainActivity.getUIController().getSettingsUICBase().getUICtrlEvents();
		mPhoneUiCtrl = mMainActivity.getUIController().getPhoneUICBase().getUICtrlEvents();
        mProvUiCtrl = mMainActivity.getUIController().getProvisioningUICBase().getUICtrlEvents();
        // Starting at LoggedOut makes the first getLoginDialog call treat the user as freshly
        // logged out, which lets the ExternalOnboarding setting choose onboarding.
        mPrevLoginState = EProvisioningLoginState.LoggedOut;
		attachToProvUiCtrl();
		Log.d( LOG_TAG, "ProvisioningDialogManager created" );
	}
	
	private void attachToProvUiCtrl( ) {
	    Log.d( LOG_TAG, "ProvisDlgMgr attached to listen ProvisUiCtrl events" );
        mMainActivity.getUIController().getProvisioningUICBase().getObservable().attachObserver( this );
	}
	
	private void detachFromProvUiCtrl() {
		if( null != mMainActivity ) {
            Log.d( LOG_TAG, "ProvisDlgMgr detached from ProvisUiCtrl" );
            mMainActivity.getUIController().getProvisioningUICBase().getObservable().detachObserver( this );
        } else {
            Log.e( LOG_TAG, "unexpected case: mMainAct==null; ProvisDlgMgr could not be detached" );
        }
	}
	
	private void dismissHideMainActDlg() {
		if( mHideMainActDlg != null && mHideMainActDlg.isShowing() ) {
			mHideMainActDlg.dismiss();
		}
	}

	private void dismissImportProgressDialog() {
		if (mImportProgressDialog != null) {
			mImportProgressDialog.dismiss();
		}
	}

	/**
	 * With aForceClose false, closing an onboarding dialog also clears OnboardingInProgress, so
	 * the next getLoginDialog does not force onboarding again. destroy passes true, which keeps
	 * the flag, so a later LoggedOut dispatch goes back into onboarding.
	 */
	private void dismissLoginDialog(boolean aForceClose) {
		if( mLoginDialog != null && mLoginDialog.isShowing() ) {
			if (!aForceClose) {
				if (mLoginDialog instanceof CcsOnboardingProvisDialog) {
					mSettingsUiCtrl.set(ESetting.OnboardingInProgress,false);
				}
			}
			mLoginDialog.dismiss();
			mLoginDialog = null;
		}
	}

	private void dismissProgressDialog() {
		if( mProgressDialog != null && mProgressDialog.isShowing() ) {
			mProgressDialog.dismiss();
		}
	}

	private void dismissSettingsImportDialog() {
		if (mMigrateDialog != null) {
			mMigrateDialog.dismiss();
		}
	}

	/**
	 * Eligible only when all five conditions hold. Example: a SOLO user whose only installed app
	 * is BriaStrettoTablet gets false and the offer is skipped. A MANAGED user with the same
	 * single app stays eligible, because the single-app exclusion applies only to SOLO.
	 */
	private boolean isImportEligible() {
		List<EMigrateApp> installedApps = Controllers.get().migrate.getInstalledApps();
		EUserType userType = Controllers.get().provisioning.getUserType();
		boolean importEnabled = Controllers.get().settings.getBool(ESetting.SettingsImportEnabled);
		boolean isUserEligible = userType == EUserType.SOLO || userType == EUserType.MANAGED;
		boolean isImportDecisionUndecided = Controllers.get().settings.getEnum(ESetting.ImportDecision, EImportDecision.class) == EImportDecision.UNDECIDED;
		boolean hasAppsWithSettings = !installedApps.isEmpty();
		boolean onlyStrettoAppInstalled = (userType == EUserType.SOLO && installedApps.size() == 1
				&& (installedApps.get(0) == EMigrateApp.BriaStretto || installedApps.get(0) == EMigrateApp.BriaStrettoTablet));

		return importEnabled && isUserEligible && isImportDecisionUndecided && hasAppsWithSettings && !onlyStrettoAppInstalled;
	}
	
	/**
	 * First import offer; its message differs for SOLO and other user types. Cancel leads to the
	 * nag dialog, and picking an app calls performImport. The dialog is kept in mMigrateDialog so
	 * postProvisioning and destroy can dismiss it.
	 */
	private void displaySettingsImportDialog() {
		final int COLOR_BRAND_DEFAULT = Coloring.get().decodeColor(Controllers.get().settings.getStr(ESetting.ColorBrandDefault));
		int mainColor = mMainActivity.getResources().getColor(R.color.gray_dark);

		int messageResource = Controllers.get().provisioning.getUserType() == EUserType.SOLO
				? com.google.android.gms.R.string.tImportDialogMessageForSolo
				: com.google.android.gms.R.string.tImportDialogMessageForManaged;

		MigrationDialog.Builder builder = MigrationDialog.createBuilder(mMainActivity);
			builder.setAccentColor(COLOR_BRAND_DEFAULT)
				.setMainColor(mainColor)
				.setTitle(com.google.android.gms.R.string.tImportDialogTitle)
				.setMessage(messageResource)
				.setTheme(R.style.MigrateDialog)
				.setButtonsGravity(Gravity.END)
				.setCancelButtonText(LocalString.getStr(com.google.android.gms.R.string.tImportDialogCancelButtonText));

		builder.setListener(new MigrationDialog.OnClickListener() {
			@Override
			public void onCanceled() {
				showNagDialog();
			}

			@Override
			public void onPerformImport(EMigrateApp mMigrateFromApp) {
				performImport(mMigrateFromApp);
			}
		});

		mMigrateDialog = builder.build();
		mMigrateDialog.show();
	}
	
	/**
	 * Stores IMPORTED, which makes isImportEligible false from then on, and attaches as a migrate
	 * observer so onImportStateChanged gets progress. With a null app it logs and returns after
	 * these two steps, and no import starts.
	 */
	private void performImport(EMigrateApp mMigrateFromApp) {
		Controllers.get().settings.set(ESetting.ImportDecision, EImportDecision.IMPORTED);
		
		Observables.get().migrate.attachObserver(this);
		mMigrateFrom = mMigrateFromApp;

		if (mMigrateFrom == null) {
			Log.e(LOG_TAG, "No app to import from chosen! Bad state!");
			return;
		}

		Log.d(LOG_TAG, "Migrating from: " + mMigrateFrom.name());

		EUserType userType = Controllers.get().provisioning.getUserType();
		boolean isMigrateFromBriaStretto = mMigrateFrom == EMigrateApp.BriaStretto
				|| mMigrateFrom == EMigrateApp.BriaStrettoTablet;

		// A full import runs only when the source is not a Stretto entry and the user is not
		// MANAGED; otherwise three EImportBlock values are passed. Example: SOLO from BriaStretto
		// takes the limited call, and MANAGED from any app takes it as well.
		if (!isMigrateFromBriaStretto && userType != EUserType.MANAGED) {
			Log.d(LOG_TAG, "Start full import");
			Controllers.get().migrate.migrateImport(mMigrateFrom);

		} else {
			Log.d(LOG_TAG, "Start limited import because of Bria Stretto or MANAGED user");
			Controllers.get().migrate.migrateImport(mMigrateFrom, EImportBlock.CallLog, EImportBlock.Contacts, EImportBlock.Im);
		}
	}
	
	private void showImportProgressDialog() {
		// Falls back to the context from Utils when the activity reference is null.
		Context c = mMainActivity != null ? mMainActivity : Utils.getContext();

		// Reuses the dialog while it is showing, so repeated state callbacks do not stack progress
		// dialogs.
		if (mImportProgressDialog == null || !mImportProgressDialog.isShowing()) {
			mImportProgressDialog = new ProgressDialog(c);
			mImportProgressDialog.setMessage(c.getString(com.google.android.gms.R.string.tImportProgressDialogMessage));
			mImportProgressDialog.setIndeterminate(true);
			mImportProgressDialog.show();
		}
	}
	
	/**
	 * Second chance after the first offer is cancelled. Cancelling here stores NOT_IMPORTED and
	 * finishes provisioning, and picking an app still imports. It replaces mMigrateDialog with the
	 * new dialog.
	 */
	private void showNagDialog() {
		final int COLOR_BRAND_DEFAULT = Coloring.get().decodeColor(Controllers.get().settings.getStr(ESetting.ColorBrandDefault));
		int mainColor = mMainActivity.getResources().getColor(R.color.gray_dark);
		MigrationDialog.Builder builder = MigrationDialog.createBuilder(mMainActivity);
		builder.setAccentColor(COLOR_BRAND_DEFAULT)
				.setMainColor(mainColor)
				.setTitle(com.google.android.gms.R.string.tImportAreYouSureTitle)
				.setMessage(com.google.android.gms.R.string.tImportAreYouSureMessage)
				.setTheme(R.style.MigrateDialog)
				.setButtonsGravity(Gravity.END)
				.setCancelButtonText(LocalString.getStr(com.google.android.gms.R.string.tImportAreYouSureCancelButtonText));

		builder.setListener(new MigrationDialog.OnClickListener() {
			@Override
			public void onCanceled() {
				Controllers.get().settings.set(ESetting.ImportDecision, EImportDecision.NOT_IMPORTED);
				postProvisioning();
			}

			@Override
			public void onPerformImport(EMigrateApp mMigrateFromApp) {
				performImport(mMigrateFromApp);
			}
		});
		mMigrateDialog = builder.build();
		mMigrateDialog.show();
	}
	
	@Override
	public void onImportStateChanged(EMigrateImportState state) {
		Log.d(LOG_TAG, "onImportStateChanged(). New state: " + state.name());

		// Every callback, final or not, makes sure the progress dialog is up; only final states go
		// on to decide what comes next.
		showImportProgressDialog();

		if (state.isFinalState()) {
			String[] permissions = {
					Manifest.permission.READ_EXTERNAL_STORAGE,
					Manifest.permission.WRITE_EXTERNAL_STORAGE
			};

			// ImportSuccess returns without postProvisioning. Post-provisioning then comes from
			// closing the prompt shown after the call-recording task or a refused storage request. RequestDenied,
			// RequestTimeout and any other final state go straight to postProvisioning.
			switch (state) {
			case ImportSuccess:
				Log.d(LOG_TAG, "Import successfully accomplished.");

				// An empty result is treated as nothing left to ask, so the call-recording task
				// starts at once.
				List<String> e = PermissionHandler.checkMultiplePermissions(mMainActivity, permissions);

				if (e.isEmpty()) {
					mCallRecordingTask =  new CallRecordingImportTask(mMigrateFrom).execute();
				} else {
					// The progress dialog is closed first so the permission explanation is
					// visible. The answer returns through onRequestPermissionsResult with request
					// code 122, and this instance is the callback.
					dismissImportProgressDialog();

					PermissionHandler.requestMultiplePermissions(mMainActivity, permissions,
							122,
							mMainActivity.getString(com.google.android.gms.R.string.tImportStoragePermissionExplanation),
							this);
				}
				// post-provisioning follows the prompt that ends the import
				return;

			case RequestDenied:
				Log.d(LOG_TAG, "Import request denied");
				break;

			case RequestTimeout:
				Log.d(LOG_TAG, "Import request timed out");
				break;

			}

			postProvisioning();
		}
	}

	private void _dismissProgressDialogForOnboarding() {
		if( mProgressDialogOnboarding != null && mProgressDialogOnboarding.isShowing() ) {
			mProgressDialogOnboarding.dismiss();
		}
	}

	private Dialog getHideMainActDlg() {
		if( mHideMainActDlg == null ) {
			mHideMainActDlg = new HideMainActDlg( mMainActivity );
		}
		return mHideMainActDlg;
	}
	
	/**
	 * Returns the existing dialog unless it is null or refresh is set. Otherwise it keeps a
	 * truncated onboarding dialog, starts onboarding through the after-logout URL, starts forced
	 * onboarding, or builds a plain ProvisDialog. The onboarding branches go through doOnboarding,
	 * which sets mLoginDialog itself, so the method returns whatever doOnboarding left there.
	 */
	private ProvisDialogBase getLoginDialog( boolean refresh ) {

		boolean bShowCcsOnboardingDialog = true;
		if( mLoginDialog == null || refresh ) {

			// Read before dismissLoginDialog can clear the field, so it is true only when no
			// dialog exists yet and the last handled state was LoggedOut.
			boolean wasLoggedOut = mPrevLoginState == EProvisioningLoginState.LoggedOut && mLoginDialog == null;
			bShowCcsOnboardingDialog = mSettingsUiCtrl.getBool(ESetting.ExternalOnboarding) && wasLoggedOut;

			// A truncated onboarding dialog is waiting for a server answer, so it is returned
			// untouched and none of the flags below are read.
			boolean bTruncatedOnboarding = mLoginDialog != null && (mLoginDialog instanceof CcsOnboardingProvisDialog ?
					((CcsOnboardingProvisDialog) mLoginDialog).isTruncated() : false);
			if( bTruncatedOnboarding ) {
				// don't onboard. Wait for the server response.
				return mLoginDialog;
			} else {

				dismissProgressDialog();
				dismissLoginDialog(false);

				boolean bForceOnboarding = mSettingsUiCtrl.getBool(ESetting.OnboardingForce);
				boolean bOnboardingInProgress = mSettingsUiCtrl.getBool(ESetting.OnboardingInProgress);

				boolean bRememberPassword = mSettingsUiCtrl.getBool(ESetting.ProvisioningRememberPassword);
				String storedUserName = mSettingsUiCtrl.getStr(ESetting.ProvisioningUsername);
				String storedPassword = mSettingsUiCtrl.getStr(ESetting.ProvisioningPassword);

				// Example: a stored device-registration username "u" plus a non-empty provisioning
				// username and password clears both onboarding flags locally. Empty stored
				// username and password force onboarding. A stored value with an empty current
				// credential leaves the flags as read.
				if( mSettingsUiCtrl.getBool(ESetting.FeatureDeviceRegistration) ) {

					String tempUserName = mSettingsUiCtrl.getStr(ESetting.StoredProvisioningUsername);
					String tempPassword = mSettingsUiCtrl.getStr(ESetting.StoredProvisioningPassword);

					if(!tempUserName.isEmpty() || !tempPassword.isEmpty()) {
						if(!storedUserName.isEmpty() && !storedPassword.isEmpty()) {
                            // Only the local copies change; the settings keep their values.
                            bForceOnboarding = bOnboardingInProgress = false;
						}
					} else {
						// no stored device registration credentials: onboard
						bForceOnboarding = true;
					}
				}

				String onboardingUrl = mSettingsUiCtrl.getStr(ESetting.OnboardingUrlAfterLogout);
				// After LoggedIn with a non-empty after-logout URL, onboarding starts with the URL
				// under ONBOARDINGURLTAG. This check comes before the forced and in-progress
				// flags.
				if( EProvisioningLoginState.LoggedIn == mPrevLoginState
						&& !TextUtils.isEmpty(onboardingUrl)) { // make onboarding after logout
                    Map<String, String> prams = new HashMap<>();
					prams.put( ProvisioningCtrl.ONBOARDINGURLTAG, onboardingUrl );
					doOnboarding(false, prams);
				} else if( bForceOnboarding
						|| bOnboardingInProgress
						|| (bShowCcsOnboardingDialog && (!bRememberPassword ? true : (storedUserName.isEmpty() && storedPassword.isEmpty())) )  ) {
                        // Reached when onboarding is forced or in progress, or on a first logout
                        // with ExternalOnboarding when remember-password is off or both stored
                        // credentials are empty. Example: first logout, remember-password on and
                        // stored username "a" give the plain dialog below.
                        doOnboarding(false, null);
					} else {
						// Built but not shown here; callers show it through showDlg.
						mLoginDialog = new ProvisDialog( mMainActivity, this );
					}
			}
		}
		return mLoginDialog;
	}

	/**
	 * Built lazily and not cancelable, so the user cannot close it while waiting. Returning false
	 * from onSearchRequested stops the search key from acting on it.
	 */
	private Dialog getProgressDialog() {
		if( mProgressDialog == null ) {
			mProgressDialog = new ProgressDialog( mMainActivity ) {
				@Override
				public boolean onSearchRequested() {
					return false;
				}
			};
			mProgressDialog.setMessage( LocalString.getStr(com.google.android.gms.R.string.tWaitingOnServerResponse) );
			mProgressDialog.setIndeterminate( true );
			mProgressDialog.setCancelable( false );
		}
		return mProgressDialog;
	}

	/**
	 * The dialog is reused, but its texts are set on every call, so the wording follows whether
	 * the current onboarding dialog is truncated when it is shown.
	 */
	private Dialog getProgressDialogForOnboarding() {
		if( mProgressDialogOnboarding == null ) {
			mProgressDialogOnboarding = new ProgressDialog( mMainActivity ) {
				@Override
				public boolean onSearchRequested() {
					return false;
				}
			};
		}
		if( mLoginDialog != null && mLoginDialog instanceof CcsOnboardingProvisDialog
				&& ((CcsOnboardingProvisDialog)mLoginDialog).isTruncated() ) {
			mProgressDialogOnboarding.setMessage( LocalString.getStr(com.google.android.gms.R.string.tTruncatedOnboardingDelayMsg) );
			mProgressDialogOnboarding.setTitle( LocalString.getStr(com.google.android.gms.R.string.tPleaseWaitInSeconds) );
		} else { // full onboarding in process
			mProgressDialogOnboarding.setMessage( LocalString.getStr(com.google.android.gms.R.string.tFullOnboardingDelayMsg) );
			mProgressDialogOnboarding.setTitle( LocalString.getStr(com.google.android.gms.R.string.tThankYou) );
		}

		mProgressDialogOnboarding.setIndeterminate( true );
		mProgressDialogOnboarding.setCancelable( false );

		return mProgressDialogOnboarding;
	}
	
	/**
	 * Common exit of the login and import flows. It closes every provisioning dialog, shows
	 * navigation, may show the emergency popup, opens settings when provisioning is off and there
	 * are no accounts, and turns provisioning off for FeatureProvisioningOnce.
	 */
	private void postProvisioning() {
		dismissLoginDialog(false);
		dismissProgressDialog();
		dismissHideMainActDlg();
		dismissImportProgressDialog();
		dismissSettingsImportDialog();
		( (NavigationScreen)mMainActivity.getScreenManager()
				.getScreen( EScreenContainer.NavigationScreen ) ).showNavigationScreen();

		if(mMainActivity.getUIController().
				getSettingsUICBase().getUICtrlEvents().getBool(ESetting.FeatureEmergencyPopUp) ||
		mMainActivity.getUIController().
				getSettingsUICBase().getUICtrlEvents().getBool(ESetting.FeatureWebPopUp)) {
			// Set back to true on every LoggedOut dispatch, and setIsShowEmergencyPopUp can change
			// it.
			if (mShowEmergencyPopUp) {
				mMainActivity.showEmergencyPopUp();
			}
		}

		// Example: FeatureProvisioning false and 0 accounts opens SettingsScreen in the details
		// container.
		if (!mMainActivity.getUIController().
				getSettingsUICBase().getUICtrlEvents().getBool(ESetting.FeatureProvisioning) &&
		mMainActivity.getUIController().getAccountsUICBase().getUICtrlEvents().getAccountsSize() < 1) {
			mMainActivity.getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.SettingsScreen);
		}

		if ( mSettingsUiCtrl.getBool(ESetting.FeatureProvisioningOnce)) {
			mSettingsUiCtrl.set(ESetting.FeatureProvisioning, false);
		}
	}
	
	/**
	 * Handles LoggedIn, LoggedOut and TryingToLogin; any other state shows nothing but still
	 * updates mPrevLoginState. That update comes last so getLoginDialog, called inside, still sees
	 * the earlier state.
	 */
	private void showDialogAccordingToLoginState( EProvisioningLoginState aLoginState ) {
		Log.d( LOG_TAG, "ProvisDialogMgr::_showDialogAccordingToLoginState() aLoginState=" + aLoginState +
			" mainActState="+ mMainActivity.getUIController().getMainActivityState() );

		if (aLoginState == EProvisioningLoginState.LoggedIn) {
			if (mLoginDialog != null) {
				// Clears stale error text left on an old login dialog.
				mLoginDialog.setError("");
			}
			if(isImportEligible()) {
				displaySettingsImportDialog();
			} else {
				postProvisioning();
			}
		} else {
			if (aLoginState == EProvisioningLoginState.LoggedOut) {
				mShowEmergencyPopUp = true;

				// The cover dialog is shown before the login dialog, and getLoginDialog(true)
				// rebuilds the login choice from the current settings.
				showDlg(getHideMainActDlg());
				dismissProgressDialog();
				ProvisDialogBase dlg = getLoginDialog(true);
				if (dlg != null) {
					dlg.refresh();
				}
				showDlg(dlg);

				((NavigationScreen)mMainActivity.getScreenManager()
						.getScreen(EScreenContainer.NavigationScreen)).hideNavigationScreen();


				// Resets the details container to the dialer in Dial mode.
				ScreenKey screenKey = new ScreenKey(EScreen.DialerScreen.getScreenID(),
						DialerScreen.EDialerMode.Dial);
				mMainActivity.getScreenManager().showScreen(EScreenContainer.DetailsScreen, screenKey, false);

				// The onboarding-URL cookie calls bracket the global wipe: saveAllCookies runs
				// before removeAllCookies and revertCookies after it, so this order must be kept.
				BriaVoipService.Instance().GetController().getProvisioningCtrl()
						.getEvents().saveAllCookies(BriaVoipService.
						Instance().GetController().getProvisioningCtrl().getEvents().getCcsOnboardingURL(),
						mMainActivity.getApplicationContext());
				CookieUtils.removeAllCookies();
				BriaVoipService.Instance().GetController().getProvisioningCtrl()
						.getEvents().revertCookies(BriaVoipService.
						Instance().GetController().getProvisioningCtrl().getEvents().getCcsOnboardingURL(),
						mMainActivity.getApplicationContext());
			} else {
				if (aLoginState == EProvisioningLoginState.TryingToLogin) {
					// The cover stays up, the login dialog closes and the waiting dialog replaces
					// it, with navigation hidden.
					showDlg(getHideMainActDlg());
					dismissLoginDialog(false);
					showDlg(getProgressDialog());
					( (NavigationScreen)mMainActivity.getScreenManager()
							.getScreen( EScreenContainer.NavigationScreen ) ).hideNavigationScreen();
				}
			}
		}
		mPrevLoginState = aLoginState;
	}

	/**
	 * Logs only, and shows nothing, for a null dialog or a finishing activity.
	 */
	private void showDlg( Dialog dialogToShow ) {
		// don't show dialogs while the main activity is finishing
		if( null == dialogToShow ) {
			Log.w( LOG_TAG, "unexpected case: f-on _showDialog() called with specified null argument" );
		} else if( mMainActivity.isFinishing() ) {
			Log.w( LOG_TAG, "unexpected case: f-on _showDialog() called, when mMainActivity.isFinishing()=true dlgToShow=" + dialogToShow );
		} else {
			dialogToShow.show();
		}
	}

	/**
	 * Final import prompt, reached after the call-recording task or after refused storage
	 * permissions. Option buttons are hidden, so onPerformImport does nothing, and the OK button
	 * runs postProvisioning.
	 */
	private void showImportSuccessPrompt() {
		dismissImportProgressDialog();

		MigrationDialog.Builder builder = MigrationDialog.createBuilder(mMainActivity);
		final int COLOR_BRAND_DEFAULT = Coloring.get().decodeColor(Controllers.get().settings.getStr(ESetting.ColorBrandDefault));
		int mainColor = mMainActivity.getResources().getColor(R.color.gray_dark);
		builder.setAccentColor(COLOR_BRAND_DEFAULT)
				.setMainColor(mainColor)
				.setTitle(com.google.android.gms.R.string.tImportDuplicateAccountsPromptTitle)
				.setMessage(com.google.android.gms.R.string.tImportDuplicateAccountsPromptMessage)
				.setTheme(R.style.MigrateDialog)
				.setButtonsGravity(Gravity.END)
				.setCancelButtonText(LocalString.getStr(com.google.android.gms.R.string.tOk))
				.hideOptionButtons();

		builder.setListener(new MigrationDialog.OnClickListener() {
			@Override
			public void onCanceled() {
				postProvisioning();
			}

			@Override
			public void onPerformImport(EMigrateApp mMigrateFromApp) {
			}
		});

		mMigrateDialog = builder.build();
		mMigrateDialog.show();
	}

	/**
	 * Dismisses every dialog, including the login dialog with force close so OnboardingInProgress
	 * is kept, then detaches both observers and drops references. The migrate detach is skipped
	 * once Observables has been destroyed.
	 */
	public void destroy() {
		dismissLoginDialog(true);
		dismissProgressDialog();
		dismissHideMainActDlg();
		dismissImportProgressDialog();
		dismissSettingsImportDialog();
		_dismissProgressDialogForOnboarding();
		if( mRegEventPopup != null && mRegEventPopup.isShowing() ) {
			mRegEventPopup.dismiss();
		}
		if( mProvisioningLoginOptionsDialog != null && mProvisioningLoginOptionsDialog.isShowing() ) {
			mProvisioningLoginOptionsDialog.dismiss();
		}
		detachFromProvUiCtrl();
		
		if (!Observables.isDestroyed()) {
			Observables.get().migrate.detachObserver(this); 
		}

		mMainActivity = null;
		mSettingsUiCtrl = null;
		mProvUiCtrl = null;
		mLoginDialog = null;
		mProgressDialog = null;
	}

	public void dismissProgressDialogForOnboarding() {
		Log.d( LOG_TAG, "called " + "ProvisionigDialogMgr::dismissProgressDialogForOnboarding()" );
		_dismissProgressDialogForOnboarding();
	}

	/**
	 * Does nothing while a truncated onboarding dialog waits for the server. Otherwise it replaces
	 * any open dialog with a new onboarding dialog, marks OnboardingInProgress and hides
	 * navigation. Null params become an empty map.
	 */
	public void doOnboarding( boolean ignorePreviousErrors, Map<String, String>  invite_params) {
		if( mLoginDialog != null ){
			mLoginDialog.setError("");
			if( (mLoginDialog instanceof CcsOnboardingProvisDialog)
					&& ((CcsOnboardingProvisDialog)mLoginDialog).isTruncated() ) {
				return; //ignore, wait for server answer
			}
		}
		if( null == invite_params ) invite_params = new HashMap<>();
		dismissProgressDialog();
		dismissLoginDialog(false);
		_dismissProgressDialogForOnboarding();
		
		// prevent a crash
		if( mMainActivity.isFinishing() ) {
			Log.w( LOG_TAG, "a try to avoid the crash due to destroying activity" );
		} else {
			// Runs only when the activity is not finishing; otherwise mLoginDialog stays as
			// dismissLoginDialog left it.
			mLoginDialog = new CcsOnboardingProvisDialog( mMainActivity, this, ignorePreviousErrors, invite_params ); // new ccs onboarding
			showDlg( mLoginDialog );
			mSettingsUiCtrl.set( ESetting.OnboardingInProgress, true );
			( (NavigationScreen)mMainActivity.getScreenManager().getScreen( EScreenContainer.NavigationScreen ) ).hideNavigationScreen();
		}
	}

	/**
	 * Reruns the state dispatch from the controller's current state without waiting for a change
	 * event; onMainActStart relies on this.
	 */
	public void doProvisioningLogin() {
		Log.d( LOG_TAG, "called "+ "ProvisionigDialogMgr::doProvisioningLogin()" );
		showDialogAccordingToLoginState( mProvUiCtrl.getLoginState() );
	}

	public AlertDialog getProvisioningLoginOptionsDialog() {
		return mProvisioningLoginOptionsDialog;
	}

	/**
	 * Removes only the cover dialog before telling the controller that login was skipped; the
	 * login dialog is left as it is.
	 */
	public void loginSkipped() {
		dismissHideMainActDlg();
		mProvUiCtrl.setSkippedLogin(true);
	}

	@Override
	public void onExplanationDialogResult(int aRequestCode, boolean aChosenYes) {

	}

    /**
     * WipeData is ignored entirely. Any other error records a failed attempt, closes the waiting
     * dialog, and then retries a truncated onboarding, handles a skip-relogin failure, or shows
     * the message on the login dialog.
     */
    @Override
    public void onProvisioningError( ProvisioningError e ) {
        Log.d( LOG_TAG, "ProvisDlgMgr::onProvisioningError() error=" + e.getError() );
        if(e.getError() != EProvisioningError.WipeData) {
            mMainActivity.getUIController().getAnalyticsUICBase().getUICtrlEvents()
                    .collectAnalyticsData( EAnalyticsEvents.EAnalyticsEvent_ProvisionAttempt_Failed );

            if ( mProgressDialog != null ) {
                mProgressDialog.dismiss();
            }

            if( e.getError() == EProvisioningError.ProvLoginError && // special category errors processing
                e.getErrorMsg().startsWith(mMainActivity.getString(com.google.android.gms.R.string.tTruncatedOnboardingProvisioningError)) ) { // truncated onboarding case
                // Example: a message starting with the truncated-onboarding text and containing
                // CTN='5551234' yields params {CTN=5551234}, and onboarding restarts with previous
                // errors ignored. Without a match the code falls through to the checks below.
                Pattern p = Pattern.compile("CTN=\\'([^\\']*)\\'");  // the pattern to search for
                Matcher m = p.matcher(e.getErrorMsg());

                // if we find a match, get the group
                if (m.find()) {
                    Map<String, String> params = new HashMap<>();
                    params.put("CTN", m.group(1));
                    this.doOnboarding(true, params); // and repeat it with the CTN digits from the error
                    return;
                }
            }

            // Applies only when the stored credentials equal the current ones. It then alerts,
            // shows navigation and enables every account.
            if( e.getError() == EProvisioningError.SikpReLoginError
                    && (mSettingsUiCtrl.getStr(ESetting.StoredProvisioningUsername).equals(mSettingsUiCtrl.getStr(ESetting.ProvisioningUsername))
                    && mSettingsUiCtrl.getStr(ESetting.StoredProvisioningPassword).equals(mSettingsUiCtrl.getStr(ESetting.ProvisioningPassword))) ) {

                Utils.alert(mMainActivity, mMainActivity.getString(com.google.android.gms.R.string.tSkipProvisionReloginFailureMsg));

                ((NavigationScreen) mMainActivity.getScreenManager().getScreen(EScreenContainer.NavigationScreen)).showNavigationScreen();
                IAccountsUiCtrlActions accUiC = mMainActivity.getUIController().getAccountsUICBase().getUICtrlEvents();
                List<Account> accounts = accUiC.getAccounts();
                for(int i=0; i<accounts.size(); i++) {
					accUiC.enableAccount(accounts.get(i));
				}
            }
            else {
                // getLoginDialog(false) reuses the current dialog and builds one only when none
                // exists.
                ProvisDialogBase dlg = getLoginDialog(false);
                if (dlg != null) {
                    dlg.setError(e.getErrorMsg());
                    dlg.refresh();
                }
                showDlg(dlg);
            }
        }
    }
	
	@Override
	public void onProvisioningLoginStateChanged( EProvisioningLoginState aLoginState ) {
		Log.d( LOG_TAG, "ProvisDlgMgr::onProvisioningLoginStateChanged() loginState==" + aLoginState +
			" MainActivityState="+ mMainActivity.getUIController().getMainActivityState() );

		// Analytics and default screens run on LoggedIn even while the activity is stopped; only
		// the dialog work is deferred.
		if( aLoginState == EProvisioningLoginState.LoggedIn ) {
			mMainActivity.getUIController().getAnalyticsUICBase().getUICtrlEvents()
				.collectAnalyticsData( EAnalyticsEvents.EAnalyticsEvent_ProvisionAttempt_Successful );
			mMainActivity.setDefaultScreens();
		}

		if( mMainActivity.getUIController().getMainActivityState() == EActivityState.Stopped ) {
			mProvisLoginStateChangedWhenMainActWasStopped = true;
		} else {
			// When FeatureX is set, no dialog dispatch runs and mPrevLoginState is not updated.
			if(!mSettingsUiCtrl.getBool(ESetting.FeatureX)){
			showDialogAccordingToLoginState( aLoginState );
			}
		}
	}

	/**
	 * Called with the result of the storage permission request for importing call recordings
	 */
	@Override
	public void onRequestPermissionsResult(int aRequestCode, String[] aPermissions, int[] aGrantResults) {
		// Needs exactly two results, one for each requested storage permission; any other request
		// code is ignored. If either permission is refused, the call list is refreshed and the
		// success prompt appears without migrating recordings.
		if(aRequestCode == 122 && aGrantResults.length == 2) {
			if(aGrantResults[0] == PackageManager.PERMISSION_GRANTED &&
			aGrantResults[1] == PackageManager.PERMISSION_GRANTED) {
				this.showImportProgressDialog();
				mCallRecordingTask = new ProvisioningDialogManager.CallRecordingImportTask(mMigrateFrom).execute();
			} else {
				Log.d(LOG_TAG, "Permissions not granted for the migration of call recordings. Call recordings will not be migrated.");
				Controllers.get().localCommLog.refreshCallList();
				showImportSuccessPrompt();
			}
		}
	}
	
	public void setIsShowEmergencyPopUp(boolean aIsShow) {
		mShowEmergencyPopUp = aIsShow;
	}
	
	/**
	 * Shows the onboarding wait dialog, with texts chosen from the current onboarding dialog.
	 */
	public void showProgressDialogForOnboarding() {
		Log.d( LOG_TAG, "called " + "ProvisionigDialogMgr::showProgressDialogForOnboarding()" );
        showDlg( getProgressDialogForOnboarding() );
	}

	/**
	 * Cannot be cancelled, so one button must be pressed. Yes turns provisioning on. No turns it
	 * off, closes the login dialog and undarkens the screen. Both clear
	 * ShowProvisioningLoginOptionsDialog.
	 */
	public void showProvisioningLoginOptionsDialog() {		
		if (!mMainActivity.isFinishing()) {
			mProvisioningLoginOptionsDialog = new Builder( mMainActivity )
				.setTitle( mMainActivity.getString( com.google.android.gms.R.string.app_name ) )
				.setMessage( com.google.android.gms.R.string.tPhytterLoginOptionsMsg )
				.setCancelable( false )
				.setPositiveButton( mMainActivity.getString( com.google.android.gms.R.string.tYes ), new DialogInterface.OnClickListener() {
					public void onClick( DialogInterface dialog, int which ) {
						mSettingsUiCtrl.set( ESetting.FeatureProvisioning, true );
						mSettingsUiCtrl.set( ESetting.ShowProvisioningLoginOptionsDialog, false );
						dialog.dismiss();
					}
				} )
				.setNegativeButton( mMainActivity.getString( com.google.android.gms.R.string.tNo ), new DialogInterface.OnClickListener() {
					public void onClick( DialogInterface dialog, int which ) {
						mSettingsUiCtrl.set( ESetting.FeatureProvisioning, false );
						mSettingsUiCtrl.set( ESetting.ShowProvisioningLoginOptionsDialog, false );
						dialog.dismiss();
						
						dismissLoginDialog(false);
						mMainActivity.darkenWholeScreen(false);
					}
				} )
				.setIcon(R.drawable.icon)
				.create();		
			
			mProvisioningLoginOptionsDialog.show();
		}
	}
	
	/**
	 * Deferred when the activity is finishing or a stopped-state change is pending. Otherwise any
	 * popup already showing is replaced, so at most one is up.
	 */
	@Override
	public void showRegEventDialog() {
		Log.d( LOG_TAG, "ProvisDlgMgr::showRegeventDialog() called" );
		if( mMainActivity.isFinishing() || mProvisLoginStateChangedWhenMainActWasStopped ) {
			mShowRegEventDialog = true;
		} else {
			mShowRegEventDialog = false;
			if( mRegEventPopup != null && mRegEventPopup.isShowing() ) {
				mRegEventPopup.dismiss();
			}
			mRegEventPopup = new Builder( mMainActivity )
				.setTitle( mMainActivity.getString( com.google.android.gms.R.string.tLoggedOnElsewhere ) )
				.setMessage( com.google.android.gms.R.string.tLoggedOnElsewhereMessage )
				.setCancelable( false )
				.setPositiveButton( mMainActivity.getString( com.google.android.gms.R.string.tOk ), new DialogInterface.OnClickListener() {
					public void onClick( DialogInterface dialog, int which ) {
						dialog.dismiss();
					}
				} )
				.setIcon(R.drawable.icon)
				.show();		
		}					
	}

    /**
     * doInBackground passes the source app's name to RecordingUtils.upgradeFromBria. onPostExecute
     * ignores the result, refreshes the call list and shows the success prompt while the activity
     * is still attached.
     */
    private class CallRecordingImportTask extends AsyncTask<Void, Void, Boolean> {
        private EMigrateApp mImportApp;

        public CallRecordingImportTask(EMigrateApp aImportApp) {
            mImportApp = aImportApp;
        }

        @Override
        protected Boolean doInBackground( Void ... params ) {
            return RecordingUtils.upgradeFromBria(mImportApp.getAppName());
        }

        @Override
        protected void onPostExecute( Boolean aResult ) {
            super.onPostExecute( aResult );
            Controllers.get().localCommLog.refreshCallList();

            if(mMainActivity != null) {
                showImportSuccessPrompt();
            }
        }
    }

	/**
	 * The flag is cleared after doProvisioningLogin and before showRegEventDialog, so that call
	 * sees false and shows the popup instead of deferring it again.
	 */
	public void onMainActStart() {
		if( mProvisLoginStateChangedWhenMainActWasStopped ) {
			doProvisioningLogin();
			mProvisLoginStateChangedWhenMainActWasStopped = false;
			//Also, if the RegEvent dialog is registered to appear, show it now
			if( mShowRegEventDialog ) {
				showRegEventDialog();
			}
		}
	}
}
