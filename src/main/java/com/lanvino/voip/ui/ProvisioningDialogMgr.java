/*
 * Keeps the main activity's provisioning login UI in step with the provisioning login state. It
 * observes the provisioning UI controller and, on each state change or error, shows a progress
 * dialog or a login or onboarding dialog, or dismisses them and restores the navigation screen.
 * The login dialog and progress dialog references are shared by these handlers, and only one
 * login-type dialog is held at a time. A state change that arrives while the main activity is
 * stopped is deferred by a flag and handled by onMainActStart. destroy detaches the observer and
 * clears every reference, so no other method should run after it.
 */
package com.lanvino.voip.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.im.ImSession;
import com.lanvino.common.controller.provisioning.EProvisioningError;
import com.lanvino.common.controller.provisioning.EProvisioningLoginState;
import com.lanvino.common.controller.provisioning.ProvisioningError;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.http.CookieUtils;
import com.lanvino.voip.R;
import com.lanvino.voip.controller.service.BriaVoipService;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.ui.navigation.screen.NavigationScreen;
import com.lanvino.voip.uicontroller.EActivityState;
import com.lanvino.voip.uicontroller.accounts.IAccountsUiCtrlActions;
import com.lanvino.voip.uicontroller.provisioning.IProvisioningUiCtrlActions;
import com.lanvino.voip.uicontroller.provisioning.IProvisioningUiCtrlObserver;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import com.lanvino.voip.ui.provisioning.ProvisDialogBase;
import com.lanvino.voip.ui.provisioning.CcsOnboardingProvisDialog;
import com.lanvino.voip.ui.provisioning.ProvisDialog;
import com.lanvino.voip.ui.provisioning.IProvisDialogOwner;

/**
 * Manages all dialogs connected with provisioning Engine functionality - like Provisioning Login screen.
 */
public class ProvisioningDialogMgr implements IProvisioningUiCtrlObserver, IProvisDialogOwner {

	private final static String LOG_TAG = "ProvisDlgMgr";
	/**
	 * Set when a login-state change arrives while MainActivity is Stopped. onMainActStart clears
	 * it after re-querying the current state; it does not replay the value that was missed.
	 */
	private boolean mbProvisLoginStateChangedWhenMainActWasStopped = false;
	/**
	 * Held so that getProvisioningLoginOptionsDialog can return it, and replaced each time
	 * showProvisioningLoginOptionsDialog builds a new one.
	 */
	private AlertDialog mProvisioningLoginOptionsDialog;
	/**
	 * Reset to true on every LoggedOut state. While it is true, a LoggedIn state shows the
	 * emergency pop-up if either of the two pop-up features is on.
	 */
	private boolean mIsShowEmergencyPopUp = true;

	/**
	 * Registers as an observer right away, so the activity's UI controller must already exist.
	 * mPrevLoginState starts at LoggedOut, which lets the first login dialog qualify for external
	 * onboarding.
	 */
	public ProvisioningDialogMgr( MainActivity theMainAct) {
		mMainActivity = theMainAct;
		mSettingsUiCtrl = mMainActivity.getUIController().getSettingsUICBase().getUICtrlEvents();
		mProvUiCtrl = mMainActivity.getUIController().getProvisioningUICBase().getUICtrlEvents();
		mPrevLoginState = EProvisioningLoginState.LoggedOut;
		_attachToProvUiCtrl();

		Log.d(LOG_TAG, "ProvisioningDialogMgr created");
	}

	/**
	 * Returns the cached dialog unless it is null or forceNew is set. In the onboarding branch,
	 * doOnboarding assigns and shows mLoginDialog itself, so the dialog returned here is already
	 * showing when callers pass it to _showDlg.
	 */
	private ProvisDialogBase getLoginDialog(boolean forceNew) {
		if (mLoginDialog == null || forceNew) {

			// Original method of onboarding is used for CCS Onboarding until
			// login not bypassed.  Then external onboarding is initiated.
			boolean bDoExternalOnboarding = false;
			// Evaluated before _dismissLoginDialog can null mLoginDialog. External onboarding
			// therefore applies only when the setting is on, the previous state was LoggedOut, and
			// no dialog has been created yet.
			if (mSettingsUiCtrl.getBool(ESetting.ExternalOnboarding) &&
					mPrevLoginState == EProvisioningLoginState.LoggedOut && mLoginDialog==null)
			{
				bDoExternalOnboarding = true;
			}
			
			_dismissProgressDialog();
			_dismissLoginDialog(false);
			boolean bForceOnboarding = mSettingsUiCtrl.getBool(ESetting.OnboardingForce);
			boolean bOnboardingInProgress = mSettingsUiCtrl.getBool(ESetting.OnboardingInProgress);
			boolean rememberMe = mSettingsUiCtrl.getBool(ESetting.ProvisioningRememberPassword);
			String usrname = mSettingsUiCtrl.getStr(ESetting.ProvisioningUsername);
			String pswd = mSettingsUiCtrl.getStr(ESetting.ProvisioningPassword);

			// Example: force and in-progress are false, external onboarding is true, remember-me
			// is on and a username is saved, so the inner test is true and its negation false,
			// giving a plain ProvisDialog. With remember-me off, onboarding runs instead. Both
			// strings must be non-null.
			if(bForceOnboarding || bOnboardingInProgress || (bDoExternalOnboarding && !(rememberMe && (!usrname.isEmpty() || !pswd.isEmpty())))) {
				doOnboarding();
			} else {
				mLoginDialog = new ProvisDialog(mMainActivity, this);
			}
		}
		return mLoginDialog;
	}

	/** Owner call of the login dialogs; this manager's onboarding takes no parameters. */
	@Override
	public void doOnboarding(boolean ignorePreviousErrors, Map<String, String> inviteParams) {
		doOnboarding();
	}

	public void doOnboarding() {
		if (mLoginDialog != null) {
			// Clears any error text on the current dialog before it is dismissed and replaced.
			mLoginDialog.setError("");
		}
		_dismissProgressDialog();
		_dismissLoginDialog(false);

		// When the activity is finishing, nothing is created and OnboardingInProgress keeps its
		// value. mLoginDialog may then still hold an old dialog that was not showing.
		if (mMainActivity.isFinishing()) {
			Log.w(LOG_TAG, "a try to avoid the crash due to destroying activity");
		} else {
			mLoginDialog = new CcsOnboardingProvisDialog(mMainActivity, this, false, null);
			_showDlg(mLoginDialog);
			// While OnboardingInProgress is true, getLoginDialog keeps choosing onboarding.
			// _dismissLoginDialog(false) clears it when it dismisses a showing onboarding dialog.
			mSettingsUiCtrl.set(ESetting.OnboardingInProgress, true);	
			((NavigationScreen)mMainActivity.getScreenManager().getScreen(EScreenContainer.NavigationScreen)).hideNavigationScreen();
		}
	}

	/**
	 * Provisioning login can be requested when user choose "Login" in Main menu or when Engine tries to automatically login. 
	 * At the moment state of provisioning login we show appropriate dialog: progress dialog if engine is in "logging" state
	 * or login dialog otherwise.
	 */
	public void doProvisioningLogin() {
		Log.d(LOG_TAG, 	"called ProvisionigDialogMgr::doProvisioningLogin()");
		// Reads the controller's current state rather than a cached one, which is why
		// onMainActStart can use it to catch up after a missed change.
		_showDialogAccordingToLoginState( mProvUiCtrl.getLoginState() );
	}

	public void setIsShowEmergencyPopUp(boolean val) {
		this.mIsShowEmergencyPopUp = val;
	}
	
	/**
	 * Only LoggedIn, LoggedOut and TryingToLogin are acted on. Any other value just updates
	 * mPrevLoginState.
	 */
	private void _showDialogAccordingToLoginState(EProvisioningLoginState aLoginState) {
		Log.d(LOG_TAG, "ProvisDialogMgr::_showDialogAccordingToLoginState() aLoginState="+aLoginState+" mainActState="+mMainActivity.getUIController().getMainActivityState());
		
		if( aLoginState == EProvisioningLoginState.LoggedIn){
			if (mLoginDialog != null) {
				mLoginDialog.setError("");
			}
			_dismissLoginDialog(false);
			_dismissProgressDialog();
			((NavigationScreen)mMainActivity.getScreenManager().getScreen(EScreenContainer.NavigationScreen)).showNavigationScreen();
			//Show appropriate pop-up when user logged in
			if(mMainActivity.getUIController().getSettingsUICBase().getUICtrlEvents().getBool(ESetting.FeatureEmergencyPopUp) || mMainActivity.getUIController().getSettingsUICBase().getUICtrlEvents().getBool(ESetting.FeatureWebPopUp)){
				if(mIsShowEmergencyPopUp) { //Show just in case if it wasn't showed since last login
					mMainActivity.showEmergencyPopUp();
				}
			}
			//Force navigation pane if not accounts configured
			if(!mMainActivity.getUIController().getSettingsUICBase().getUICtrlEvents().getBool(ESetting.FeatureProvisioning)
					&& mMainActivity.getUIController().getAccountsUICBase().getUICtrlEvents().getAccountsSize()<1){
				// With provisioning off and no accounts configured, the More screen is opened so
				// that an account can be added.
				mMainActivity.getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.MainMoreScreen);
			}
			
			//if only login once, turn off provisioning now
			if(mSettingsUiCtrl.getBool(ESetting.FeatureProvisioningOnce)) {
				// When FeatureProvisioningOnce is set, the first successful login switches
				// provisioning off, so later starts do not ask to log in.
				mSettingsUiCtrl.set(ESetting.FeatureProvisioning, false);
			}
			
			// Remove ImSessions which are created on accounts which are not valid anymore
			validateImSessions();
			
			if (mSettingsUiCtrl.getBool(ESetting.EulaShowAfterLogin)) {
				// the EULA dialog is SplashScreenActivity's; it shows it unless already accepted
				mMainActivity.startActivity(new Intent(mMainActivity, SplashScreenActivity.class));
			}
			
		} else if( aLoginState == EProvisioningLoginState.LoggedOut){
			// Re-arms the pop-up so that the next LoggedIn state shows it again.
			mIsShowEmergencyPopUp = true;
			_dismissProgressDialog();
			// forceNew rebuilds the dialog on every logout so the onboarding settings are
			// evaluated again. It sees the state before this call: after LoggedIn, mPrevLoginState
			// is LoggedIn, so external onboarding is not chosen.
			ProvisDialogBase loginDialog = getLoginDialog(true);
			if (loginDialog != null) {
				loginDialog.refresh();
			}
			_showDlg(loginDialog);
			((NavigationScreen)mMainActivity.getScreenManager().getScreen(EScreenContainer.NavigationScreen)).hideNavigationScreen();
			mMainActivity.getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.DialerScreen,false);

			// Save the onboarding cookies, clear all cookies, then restore the saved ones
			BriaVoipService.Instance().GetController().getProvisioningCtrl().getEvents().saveAllCookies(BriaVoipService.Instance().GetController().getProvisioningCtrl().getEvents().getCcsOnboardingURL(), mMainActivity.getApplicationContext());
			CookieUtils.removeAllCookies();
			BriaVoipService.Instance().GetController().getProvisioningCtrl().getEvents().revertCookies(BriaVoipService.Instance().GetController().getProvisioningCtrl().getEvents().getCcsOnboardingURL(), mMainActivity.getApplicationContext());
			
		} else if( aLoginState == EProvisioningLoginState.TryingToLogin){
			// The login dialog goes away first so only the progress dialog is visible. That dialog
			// cannot be cancelled, so it stays until a LoggedIn, LoggedOut or error callback
			// dismisses it.
			_dismissLoginDialog(false);
			_showDlg( getProgressDialog());
			((NavigationScreen)mMainActivity.getScreenManager().getScreen(EScreenContainer.NavigationScreen)).hideNavigationScreen();
		}
		
		// Recorded only after handling, so getLoginDialog calls made inside this method still see
		// the previous state.
		mPrevLoginState = aLoginState;
	}

	/**
	 * Acts only on a dialog that is showing; a hidden one keeps its reference. shuttingDown,
	 * passed as true by destroy, leaves OnboardingInProgress set, so onboarding is chosen again
	 * the next time a login dialog is built.
	 */
	private void _dismissLoginDialog(boolean shuttingDown) {
		if (mLoginDialog != null && mLoginDialog.isShowing()) {
			if (!shuttingDown && (mLoginDialog instanceof CcsOnboardingProvisDialog)) {
				mSettingsUiCtrl.set(ESetting.OnboardingInProgress, false);
			}
			mLoginDialog.dismiss();
			mLoginDialog = null;
		}
	}

	/**
	 * The instance is kept for reuse by getProgressDialog; only its window is dismissed.
	 */
	private void _dismissProgressDialog() {
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
	}

	/**
	 * Order matters: dialogs are dismissed and the observer detached while mMainActivity is still
	 * set, because _detachFromProvUiCtrl needs it. The fields are nulled only afterwards.
	 */
	public void destroy() {
		//dismiss all open dialog boxes
		_dismissLoginDialog(true);
		_dismissProgressDialog();
		//unregister from UiCtrls
		_detachFromProvUiCtrl();
		
		mMainActivity = null;
		mSettingsUiCtrl = null;
		mProvUiCtrl = null;
		mLoginDialog = null;
		mProgressDialog = null;
	}

	// === Privates
	private MainActivity mMainActivity;
	private IProvisioningUiCtrlActions mProvUiCtrl;
	private EProvisioningLoginState mPrevLoginState;
	private ProvisDialogBase mLoginDialog;
	private ProgressDialog mProgressDialog;
	private ISettingsUiCtrlActions mSettingsUiCtrl;

	/**
	 * Built lazily once and reused. Being indeterminate and non-cancelable, it can only be closed
	 * by this class.
	 */
	private Dialog getProgressDialog() {
		if (mProgressDialog == null) {
			mProgressDialog = new ProgressDialog(mMainActivity) {
				@Override
				public boolean onSearchRequested() {
					// Consume the Search hard button
					return false;
				}
			};
			mProgressDialog.setMessage(LocalString.getStr(R.string.tWaitingOnServerResponse));
			mProgressDialog.setIndeterminate(true);
			mProgressDialog.setCancelable(false);
		}

		return mProgressDialog;
	}

	/**
	 * Skips show() for a null dialog or a finishing activity; both cases are only logged.
	 */
	private void _showDlg(Dialog dlgToShow) {
		if (dlgToShow == null) {
			Log.w(LOG_TAG,	"unexpected case: f-on _showDialog() called with specified null argument");
		} else if (true == mMainActivity.isFinishing()) {
			Log.w(LOG_TAG,	"unexpected case: f-on _showDialog() called, when mMainActivity.isFinishing()=true dlgToShow="+dlgToShow);
		} else {
			dlgToShow.show();
		}
	}

	@Override
	public void onProvisioningLoginStateChanged(EProvisioningLoginState loginState) {
		Log.d(LOG_TAG,	"ProvisDlgMgr::onProvisioningLoginStateChanged() loginState=="+loginState+" MainActivityState="+mMainActivity.getUIController().getMainActivityState());
		
		// Only the Stopped state defers handling. Every other activity state handles the change at
		// once.
		if (  mMainActivity.getUIController().getMainActivityState()  == EActivityState.Stopped  ) {
			//delay showing dialog until MainActivity will return to 'Started' state.
			//it needed to avoid crash (exception) by doing .show() of dialog when MainActivity is in 'Stopped' state
			mbProvisLoginStateChangedWhenMainActWasStopped = true;
		}else{
			 _showDialogAccordingToLoginState(loginState);
		}
	}

	/**
	 * The progress dialog is dismissed whether or not it is showing. A re-login error whose stored
	 * credentials equal the current ones ends with an alert and the accounts enabled; any other
	 * error shows the login dialog with its message.
	 */
	@Override
	public void onProvisioningError(ProvisioningError error) {
		Log.d(LOG_TAG,	"ProvisDlgMgr::onProvisioningError() error="+error.getError());
		
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
		}

		if (error.getError() == EProvisioningError.SikpReLoginError) {
			// Both stored and current credential strings must be non-null for these equals calls.
			if (mSettingsUiCtrl.getStr(ESetting.StoredProvisioningUsername).equals(mSettingsUiCtrl.getStr(ESetting.ProvisioningUsername))
					&& mSettingsUiCtrl.getStr(ESetting.StoredProvisioningPassword).equals(mSettingsUiCtrl.getStr(ESetting.ProvisioningPassword))) {

				Utils.alert(mMainActivity, mMainActivity.getString(R.string.tSkipProvisionReloginFailureMsg));
				((NavigationScreen)mMainActivity.getScreenManager().getScreen(EScreenContainer.NavigationScreen)).showNavigationScreen();

				IAccountsUiCtrlActions mAccountsUiCtrl = mMainActivity.getUIController().getAccountsUICBase().getUICtrlEvents();
				List<Account> accList = mAccountsUiCtrl.getAccounts();

				// Enables each account returned by the accounts controller, so calls can still be
				// made after the alert, without provisioning.
				for (int i = 0; i < accList.size(); i++) {
					mAccountsUiCtrl.enableAccount(accList.get(i));
				}

				return;
			}
		}

		// forceNew is false, so an existing dialog is reused and keeps what the user entered. The
		// error text is set before refresh so that the refreshed view shows it.
		ProvisDialogBase loginDialog = getLoginDialog(false);
		if (loginDialog != null) {
			loginDialog.setError(error.getErrorMsg());
			loginDialog.refresh();
		}
		_showDlg(loginDialog);
	}

	private void _attachToProvUiCtrl() {
		Log.d(LOG_TAG, "ProvisDlgMgr attached to listen ProvisUiCtrl events");
		mMainActivity.getUIController().getProvisioningUICBase().getObservable().attachObserver( this );
	}

	private void _detachFromProvUiCtrl()  {
		if (mMainActivity != null) {
			Log.d(LOG_TAG, "ProvisDlgMgr detached from ProvisUiCtrl");
			mMainActivity.getUIController().getProvisioningUICBase().getObservable().detachObserver( this );
		} else {
			Log.e(LOG_TAG, "unexpected case: mMainAct==null; ProvisDlgMgr could not be detached" );
		}
	}

	/**
	 * Checks if all sessions are valid against the configured accounts.
	 */
	private void validateImSessions() {
		Collection<ImSession> lSessions = mMainActivity.getUIController().getImUICBase().getUICtrlEvents().getAllSessions();
		List<Account> lAccounts = mMainActivity.getUIController().getAccountsUICBase().getUICtrlEvents().getAccounts();
		
		// A session is kept if its account matches any configured account, or if it has no account
		// and at least one account exists. With an empty account list the inner loop never runs,
		// so every session is deleted.
		for (ImSession tImSession : lSessions) {
			
			boolean validImSession = false;
			for (Account tAccount : lAccounts) {
				if (tImSession.getAccount() != null) {
					if (tImSession.getAccount().isMatching(tAccount)) {
						validImSession = true;
					}
				} else {
					validImSession = true;
				}
			}
			
			if (validImSession == false) {
				mMainActivity.getUIController().getImUICBase().getUICtrlEvents().deleteImSession(tImSession);
			}
		}
	}

	@Override
	public void showRegEventDialog() {
		// Shows a non-cancelable alert whose only button dismisses it. Nothing is shown while the
		// activity is finishing, and the dialog is not stored.
		Log.d(LOG_TAG, "ProvisDlgMgr::showRegeventDialog() called");
		if (!mMainActivity.isFinishing()) {
			AlertDialog.Builder loggedOnElsewhereBuilder = new AlertDialog.Builder(mMainActivity);
			loggedOnElsewhereBuilder.setTitle(mMainActivity.getString(R.string.tLoggedOnElsewhere))
						.setMessage(R.string.tLoggedOnElsewhereMessage)
						.setCancelable(false)
						.setPositiveButton(mMainActivity.getString(R.string.tOk), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int whichButton){
								dialog.dismiss();
							}
						})
						.setIcon(R.drawable.icon_alert_dialog).show();
		}
	}
	/**
	 * Because doProvisioningLogin reads the current state, several changes missed while stopped
	 * collapse into one call for the latest state.
	 */
	public void onMainActStart(){
		if( mbProvisLoginStateChangedWhenMainActWasStopped ){
			doProvisioningLogin();
			mbProvisLoginStateChangedWhenMainActWasStopped = false;
		}
	}

	/**
	 * Show provisioning login options dialog
	 */
	public void showProvisioningLoginOptionsDialog() {
		// Both buttons clear ShowProvisioningLoginOptionsDialog so the question is asked once. Yes
		// enables provisioning; No disables it, closes the login dialog and undarkens the screen.
		if (!mMainActivity.isFinishing()) {
			AlertDialog.Builder provisioningLoginOptionsDialogBuilder = new AlertDialog.Builder(mMainActivity);
			provisioningLoginOptionsDialogBuilder
				.setTitle(mMainActivity.getString(R.string.app_name))
				.setMessage(R.string.tPhytterLoginOptionsMsg)
				.setCancelable(false)
				.setPositiveButton(mMainActivity.getString(R.string.tYes),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							mSettingsUiCtrl.set(ESetting.FeatureProvisioning, true);
							mSettingsUiCtrl.set(ESetting.ShowProvisioningLoginOptionsDialog, false);
							dialog.dismiss();
						}
					})
				.setNegativeButton(mMainActivity.getString(R.string.tNo),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							mSettingsUiCtrl.set(ESetting.FeatureProvisioning, false);
							mSettingsUiCtrl.set(ESetting.ShowProvisioningLoginOptionsDialog, false);
							dialog.dismiss();
							// With shuttingDown false, this also clears OnboardingInProgress when
							// the showing dialog is an onboarding one.
							_dismissLoginDialog(false);
							mMainActivity.darkenWholeScreen(false);
						}
					})
				.setIcon(R.drawable.icon_alert_dialog);
			mProvisioningLoginOptionsDialog = provisioningLoginOptionsDialogBuilder.create();
			mProvisioningLoginOptionsDialog.show();
		}
	}
	
	/**
	 * Return provisioning login options dialog
	 * @return provisioning login options dialog
	 */
	public AlertDialog getProvisioningLoginOptionsDialog() {
		// Returns null until the dialog has been shown once. Afterwards it returns the most recent
		// dialog, which may already be dismissed.
		return mProvisioningLoginOptionsDialog;
	}
}
