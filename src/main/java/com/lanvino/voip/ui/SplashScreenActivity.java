/*
 * Starts or waits for the VoIP background service, binds to it, then leads the user through a
 * fixed chain of one-time prompts before handing off to the login or main screen and finishing.
 * The bind runs from a delayed LateBind task, and its connection callback checks the installation
 * and calls onConnected, which begins the chain: showEulaDialog, doAfterEula (phone permissions
 * when a SIM is present), askForDozeModePermission, askForCallHeadsPermission, then
 * continueToMainActivity. Steps that open a system screen resume in onActivityResult or
 * onRequestPermissionsResult, matched by request code. When Utils.isGoodDynamicsBuild() holds, the
 * service start is deferred until onAuthorized. Declining the EULA sets mKillServiceOnDestroy, so
 * onDestroy stops the service.
 */
package com.lanvino.voip.ui;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialog;
import android.text.Html;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.debug.hv.ViewServer;
import com.lanvino.common.BriaApplication;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.Observables;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.IAccountsFilter;
import com.lanvino.common.controller.provisioning.EProvisioningLoginState;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.customelements.internal.RemoteBitmapUtils;
import com.lanvino.common.mdm.MdmUtils;
import com.lanvino.common.mdm.gd.GoodLibraryWrapper;
import com.lanvino.common.mdm.gd.wrapper_interfaces.IGoodStateListenerWrapper;
import com.lanvino.common.permission.IPermissionCallback;
import com.lanvino.common.permission.PermissionHandler;
import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.common.uiframework.internal.AbstractLifecycleActivity;
import com.lanvino.common.util.AndroidLog;
import com.lanvino.common.util.BriaService;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.LogUtils;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.UtilsController;
import com.lanvino.voip.controller.service.BriaVoipService;
import com.lanvino.voip.ui.custom.CustomToast;
import com.lanvino.voip.ui.login.LoginActivity;
import com.lanvino.voip.uicontroller.IUIController;
import com.google.android.gms.R;

import java.util.List;
import java.util.Map;

@SuppressWarnings("PMD.TooManyMethods")
public class SplashScreenActivity extends AbstractLifecycleActivity
		implements IGoodStateListenerWrapper, IPermissionCallback {

	/**
	 * Handler tied to the thread that builds this activity; it runs mLateBind after
	 * mBindTimeInMilSec, and doOnDestroyOperation removes that task from it.
	 */
	private Handler mHandler = new Handler();
	/**
	 * Created in startService, so it stays null until startService runs, which in builds using
	 * GoodLibraryWrapper is only after onAuthorized.
	 */
	private LateBind mLateBind;
	/**
	 * Delay before binding. It stays 0 unless startService finds no running service, where it
	 * becomes 1000 while the splash image is on screen; e.g. with a service already running, the
	 * bind is posted with 0 ms.
	 */
	private int mBindTimeInMilSec;
	/**
	 * mUnbind turns true only in onConnected, so unbindService in doOnDestroyOperation runs only
	 * after a successful connection. mAlreadyAuthorized makes onAuthorized start the service at
	 * most once per instance.
	 */
	private boolean mUnbind, mAlreadyAuthorized;
	private IUIController mUIController;
	/**
	 * Set only by killActivityAndService; it tells onDestroy to kill the service as this activity
	 * goes away.
	 */
	private boolean mKillServiceOnDestroy;
	/**
	 * Kept while the EULA is pending so onResume can show it again after onPause dismissed it;
	 * doAfterEula nulls it once the EULA step is passed.
	 */
	private AlertDialog mEulaDialog;

	private static final String TAG = SplashScreenActivity.class
			.getSimpleName();
	/**
	 * Overlay-permission prompt; it and the shutdown dialog below are dismissed in
	 * doOnDestroyOperation if still showing.
	 */
	private AlertDialog mCallHeadsDialog;
	private AppCompatDialog mShuttingDownDialog;

	/**
	 * Request codes for startActivityForResult, told apart in onActivityResult; the
	 * phone-permission request uses the separate literal 100.
	 */
	private static final int REQ_CODE_DOZE_PERMISSION = 1;
	private static final int REQ_CODE_DRAW_OVERLAYS = 2;

	/**
	 * Connection used by LateBind's bind; doOnDestroyOperation sets it to null after any unbind.
	 */
	private ServiceConnection mConn = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			Log.d(TAG, "onServiceConnected()");

			// Proceeds only when the service singleton exists and reports a valid installation;
			// otherwise a non-cancelable error dialog offers only termination.
			if (BriaVoipService.Instance() != null && BriaVoipService.Instance().isValidInstallation()) {
				BriaService service = ((BriaService.ServiceBinder) binder).getService();
				// The UI controller is told the splash started with this intent's action, and it
				// registers its call-intercept receiver before the prompt chain begins.
				mUIController = (IUIController) service.getUiController();
				if (mUIController != null) {
					mUIController.setStartedActivity(IUIController.EBriaActivity.SPLASH,
							getIntent().getAction());
					mUIController.registerCallInterceptReceiver();
				}
				onConnected();
			} else {
				String title = LocalString.getStr(R.string.tInstallationError);
				String message = LocalString.getExtStr(R.string.msgInstallationOrUpgradeNotSuccessful);

				new AlertDialog.Builder(SplashScreenActivity.this)
					.setTitle(title)
					.setMessage(message)
					.setCancelable(false)
					.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Log.i(TAG, "Terminating the application");
							finish();
							// Finishes, stops the service if one exists, then ends the process
							// with status 1; nothing after System.exit runs.
							if (BriaVoipService.Instance() != null) {
								BriaVoipService.Instance().stopSelf();
							}
							System.exit(1);
						}
					})
					.setIcon(com.solmetro.gd.R.drawable.icon)
					.show();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only drops the controller reference.
			mUIController = null;
		}
	};

	/**
	 * Sets up the window and, depending on the build, either begins authorization and waits for
	 * onAuthorized or starts the service right away.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		AndroidLog.d(TAG, "onCreate(), this=" + this);

		// Must run before any content view is set, which happens later in startService; the
		// utility and string context setup also precede super.onCreate.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		UtilsController.init(this, false);
		LocalString.setContext(this);

		super.onCreate(savedInstanceState);

		// Full screen with the navigation bar hidden while the splash shows.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);

		if (Utils.isGoodDynamicsBuild()) {
            MdmUtils.applyGoodBranding(this, Utils.getResources().getDrawable(
                    (com.solmetro.gd.R.drawable.brand_logo)));
			// Reset so that the next onAuthorized call starts the service.
			mAlreadyAuthorized = false;
			GoodLibraryWrapper.startGdFragment(this);

			// With no service running yet, file logging is switched off here; onAuthorized
			// switches it back on.
			if (BriaVoipService.Instance() == null) {
				Log.removeDestination(Log.LOG_DEST_FILE);
				Log.d(TAG, "Removed the LOGFILE from the write destinations set.");
			}

		} else {
			// Otherwise image downloads and file logging are enabled and the service is started at
			// once.
			initializeRemoteDownloadUtils();

			Log.addDestination(Log.LOG_DEST_FILE);
			startService();
		}
        // Paired with removeWindow in onDestroy and setFocusedWindow in onResume.
        ViewServer.get(this).addWindow(this);
	}
	
	/**
	 * Tears down what this instance set up: visible dialogs, its current-activity registration,
	 * the pending bind task and the service binding.
	 */
	@Override
	public void doOnDestroyOperation() {
		Log.d(TAG, "doOnDestroyOperation(), this=" + this);
		
		if (mCallHeadsDialog != null && mCallHeadsDialog.isShowing()) {
			mCallHeadsDialog.dismiss();
			mCallHeadsDialog = null;
		}
		if (mShuttingDownDialog != null && mShuttingDownDialog.isShowing()) {
			mShuttingDownDialog.dismiss();
			mShuttingDownDialog = null;
		}
		
		deleteActivityInApplication();

		if (mHandler != null) {
			// Cancels a bind that has not run yet, so a destroyed activity does not bind.
			mHandler.removeCallbacks(mLateBind);
		}
		// Unbinds only when onConnected has run; mConn is nulled afterwards either way.
		if (mConn != null && mUnbind) {
			unbindService(mConn);
		}
		mConn = null;
	}

	@Override
	public void doOnStopOperation() {}
	
	@Override 
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onDestroy() {
		Log.d(TAG, "onDestroy(), this=" + this);

		// The service is killed here, before super.onDestroy.
		if (mKillServiceOnDestroy) {
			Log.d(TAG, "onDestroy() - killing service!");
			if (BriaVoipService.Instance() != null) {
				BriaVoipService.Instance().killService();
			}
		}

		super.onDestroy();
        ViewServer.get(this).removeWindow(this);
	}

	@Override
	protected void onPause() {

		// Clears the global EULA-showing flag and dismisses the dialog but keeps mEulaDialog, so
		// onResume can show the same dialog again. Controllers may already be destroyed, hence the
		// check.
		if (!Controllers.isDestroyed()) {
			Controllers.get().dialog.setIsEulaShowing(false);
		}

		if(mEulaDialog != null) {
			mEulaDialog.dismiss();
		}
		deleteActivityInApplication();

		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Registers itself as the current activity; onPause and doOnDestroyOperation undo this.
		BriaApplication.setCurrentActivity(this);

		// Shows again a EULA dialog that onPause dismissed, unless a EULA dialog is already
		// flagged as showing.
		if (!Controllers.isDestroyed() && !Controllers.get().dialog.isEulaShowing()
                && mEulaDialog != null && !mEulaDialog.isShowing()) {
			mEulaDialog.show();
		}
        ViewServer.get(this).setFocusedWindow(this);
	}

	/**
	 * Clears the application's current activity only if it is still this one, so a newer activity
	 * that has already registered stays in place.
	 */
	private void deleteActivityInApplication() {
		if (this.equals(BriaApplication.getCurrentActivity())) {
			BriaApplication.setCurrentActivity(null);
		}
	}

	/**
	 * Deferred bind task posted by startService. It starts the service first if no instance
	 * exists, then binds with BIND_AUTO_CREATE. A failed bind is only logged, in which case
	 * onConnected and the prompt chain never run.
	 */
	private class LateBind implements Runnable {

		private Context mContext;

		LateBind(Context context) {
			mContext = context;
		}

		@Override
		public void run() {
			Intent intent = new Intent(mContext, BriaVoipService.class);
			// The extra records this task as the source of the service intent.
			intent.putExtra("EXTRA_INTENT_SOURCE", TAG + " intSrcThis=" 
				+ this);
			
			if (BriaVoipService.Instance() == null) {
				startService(intent);
			}

			if (!bindService(intent, mConn, BIND_AUTO_CREATE)) {
				Log.e(TAG, "Unable to bind to service BriaVoipService");
			}
		}

	}

	/**
	 * Marks the binding as established and starts the EULA step unless a EULA dialog is already
	 * flagged as showing.
	 */
	private void onConnected() {
		Log.d(TAG, "onConnected()");
		Log.i(TAG, "intent == " + getIntent());

		mUnbind = true;

		if (!Controllers.get().dialog.isEulaShowing()) {            
			showEulaDialog();
		}
	}

	/**
	 * Any EULA dialog still on screen is dismissed first so two never stack. The EULA is shown
	 * only when neither EulaDontShow nor the accepted flag is set; when either is set, doAfterEula
	 * runs at once.
	 */
	public void showEulaDialog() {

		if(mEulaDialog != null && mEulaDialog.isShowing()) {
			mEulaDialog.dismiss();
			mEulaDialog = null;
		}

		if (!Controllers.get().settings.getBool(ESetting.EulaDontShow) &&
			!Controllers.get().settings.getBool("", ESetting.EulaAccepted)) {

			// Display EULA only if available
			String str = Utils.readRawTextFile(this, com.solmetro.gd.R.raw.eula).trim();

			// A EULA resource that is empty after trimming counts as accepted and is stored as
			// such.
			if (str.isEmpty()) {
				Log.i(TAG, "Silently accepted EULA Dialog");
				Controllers.get().settings.set(ESetting.EulaAccepted, true);
                doAfterEula();
			} else {
				String title = getString(R.string.tEulaHeader);

				// Get the EULA dialog view
				LayoutInflater li = getLayoutInflater();
				// The content view is passed only for layout parameters; attachToRoot is false, so
				// the dialog takes the view.
				View view = li.inflate(com.solmetro.gd.R.layout.eula, (ViewGroup) findViewById(android.R.id.content), false);

				WebView eulaWebView = (WebView) view.findViewById(com.solmetro.gd.R.id.eula_web_message);
				TextView eulaMessage = (TextView) view.findViewById(com.solmetro.gd.R.id.eula_message);

				// With EulaInWebView the text is rendered as HTML in the web view. Otherwise the
				// text view shows it, as parsed HTML when HtmlEula is set, with web URLs made
				// clickable.
				if (Controllers.get().settings.getBool(ESetting.EulaInWebView)) {
					eulaMessage.setVisibility(View.GONE);
					eulaWebView.setLongClickable(false);
					eulaWebView.loadData(str, "text/html;charset=utf-8", "UTF-8");
				} else {
					eulaWebView.setVisibility(View.GONE);
					eulaMessage.setTextColor(eulaMessage.getTextColors().getDefaultColor());
					eulaMessage.setAutoLinkMask(Linkify.WEB_URLS);

					if (Controllers.get().settings.getBool(ESetting.HtmlEula)) {
						eulaMessage.setText(Html.fromHtml(str));
					} else {
						eulaMessage.setText(str);
					}
				}

				// Not cancelable, so only Accept or Decline leaves the dialog. Accept stores the
				// acceptance and continues the chain; Decline shuts the app down through
				// killActivityAndService. Both clear the EULA-showing flag.
				mEulaDialog = new AlertDialog.Builder(this)
					.setTitle(title)
					.setView(view)
					.setCancelable(false)
					.setPositiveButton(getString(R.string.tAccept), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int w) {

							Log.i(TAG, "Accepted EULA");
							Controllers.get().settings.set(ESetting.EulaAccepted, true);
							doAfterEula();

							Controllers.get().dialog.setIsEulaShowing(false);
						}
					})
					.setNegativeButton(getString(R.string.tDecline), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int w) {

							Log.i(TAG, "Declined EULA");
							killActivityAndService();

							Controllers.get().dialog.setIsEulaShowing(false);
						}
					}).show();

				// Set after show(). The full-screen size for web-view mode is applied to the
				// dialog window only once it is shown.
				Controllers.get().dialog.setIsEulaShowing(true);
				if (Controllers.get().settings.getBool(ESetting.EulaInWebView)) {
					mEulaDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
				}
			}
		} else {
			Log.d(TAG, "Not showing EULA because of settings configuration");
			doAfterEula();
		}
	}

    /**
     * Drops the EULA dialog reference so onResume will not show it again. It asks for phone-state
     * and outgoing-call permissions when a SIM is present and some are still missing; otherwise it
     * logs device and network info and moves on to the battery step.
     */
    private void doAfterEula() {
        mEulaDialog = null;

        String[] permissionsToAsk = {Manifest.permission.READ_PHONE_STATE, Manifest.permission.PROCESS_OUTGOING_CALLS};

        // check if permissions are not granted yet
        if (Utils.isSIMcardAvailable() // check if sim card is available - if not, skip this
                && !PermissionHandler.checkMultiplePermissions(this, permissionsToAsk).isEmpty()) {

            // Request code 100 is matched in onRequestPermissionsResult; this activity receives
            // both the explanation result and the request result.
            PermissionHandler.requestMultiplePermissions(this, permissionsToAsk,
                    100, getString(R.string.tPhonePermissionsExplanation), this);

        } else {
            LogUtils.logGeneralInfo();
            LogUtils.logNetworkInfo(Controllers.get().network.getConnectivityCtrl());

            askForDozeModePermission();
        }
    }

	/**
	 * Only a false result continues the chain here, with the same logging as doAfterEula; for true
	 * nothing happens in this method.
	 */
	@Override
	public void onExplanationDialogResult(int requestCode, boolean result) {
		if (!result) {
			LogUtils.logGeneralInfo();
			LogUtils.logNetworkInfo(Controllers.get().network.getConnectivityCtrl());

			askForDozeModePermission();
		}
	}

	/**
	 * The grant results are not inspected: once code 100 returns, the chain moves on to the
	 * battery step whether or not the permissions were granted.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		switch (requestCode) {
			case 100:
				LogUtils.logGeneralInfo();
				LogUtils.logNetworkInfo(Controllers.get().network.getConnectivityCtrl());

				askForDozeModePermission();
				break;
			default:
				break;
		}
	}

    /**
     * Skips straight to the overlay step when the app is already exempt from battery optimization.
     * Otherwise it counts the activities that handle the exemption request: with none it continues
     * without the exemption, with one it launches it directly, and with several it goes through a
     * chooser. Both launches return to onActivityResult with REQ_CODE_DOZE_PERMISSION. While the
     * activity is finishing, nothing is launched and nothing further is called.
     */
    private void askForDozeModePermission() {
        if (checkDozeModeWhitelist()) {
            Log.i(TAG, "Already white-listed, i.e. ignored");
            askForCallHeadsPermission();
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            Intent intent = new Intent();
            String packageName = Utils.getPackageName();
            intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
            intent.setData(Uri.parse("package:" + packageName));
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);

            // MATCH_ALL counts every handler, not only default ones.
            List<ResolveInfo> activities = getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_ALL);

            if (activities.size() == 0) {
                // Nothing can handle the request - continue without being white-listed
                Log.i(TAG, "Not white-listed, but can't request");
                askForCallHeadsPermission();
            }
            else if (activities.size() == 1 && !isFinishing()) {
                Log.i(TAG, "Not white-listed, requesting activity directly");
                startActivityForResult(intent, REQ_CODE_DOZE_PERMISSION);
            }
            else if (!isFinishing()) {
                // More than one handler - let the user choose which activity to launch
                Log.i(TAG, "Not white-listed, requesting using chooser");
                startActivityForResult(Intent.createChooser(intent, getString(R.string.tIntentAppChooserTitle)), REQ_CODE_DOZE_PERMISSION);
            }
        }
    }

    /**
     * Below API 23 there is no battery-optimization exemption to ask for, so it reports true.
     */
    private boolean checkDozeModeWhitelist() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return true;

        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        String pname = Utils.getPackageName();
        return pm.isIgnoringBatteryOptimizations(pname);
    }

	/**
	 * Skips the prompt and continues when overlays are already allowed or any call is active.
	 * Below API 23 checkCallHeadsPermission is true, so the dialog appears only on API 23 and up.
	 * OK opens the overlay settings and marks the permission screen as open until onActivityResult
	 * clears it. Cancel continues and stores the current permission state with a toast.
	 */
	private void askForCallHeadsPermission() {
		// If the call is active - do not ask this. Checking if call counts is more than 0 (one call or more)
		boolean isCallActive = Controllers.get().phone.getCallCount() > 0 ? true : false;

		if (checkCallHeadsPermission() || isCallActive) {
			// Permission already granted or a call is active - no dialog
            continueToMainActivity();
			return;
		}
        String callHeadsDetails = getString(R.string.tCallHeadsDetails);
        String callHeadsPermission = getString(R.string.tCallHeadsPermissionInfo);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(getString(R.string.app_name) + " " + getString(R.string.tCallHeadsTitle));
        builder.setMessage(callHeadsDetails + " " + callHeadsPermission);
        builder.setCancelable(false);

        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					Intent intent = new Intent();
					intent.setAction(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
					intent.setData(Uri.parse("package:" + Utils.getPackageName()));

					startActivityForResult(intent, REQ_CODE_DRAW_OVERLAYS);

                    if (!Controllers.isDestroyed()) {
                        // Disable Call Heads until we return from permission screen
                        Controllers.get().callHead.setShowingPermissionScreen(true);
                    }
                }
			}
		});
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                continueToMainActivity();
                updateCallHeadsSetting(true);
            }
        });

        // Not shown when controllers are gone, while the overlay settings screen is marked as
        // open, or while finishing; in those cases nothing continues the chain from here.
        if (!Controllers.isDestroyed() && !Controllers.get().callHead.isShowingPermissionScreen()
                && !isFinishing()) {
            mCallHeadsDialog = builder.create();
            mCallHeadsDialog.show();
        }
	}

	/**
	 * Stores UseCallHeads as whether overlays are allowed right now. E.g. the user left the
	 * settings screen without granting: canDrawOverlays is false, UseCallHeads becomes false, and
	 * with showToast true the turned-off toast shows.
	 */
	private void updateCallHeadsSetting(boolean showToast) {
		boolean isCallHeadsEnabled = checkCallHeadsPermission();
		Controllers.get().settings.set(ESetting.UseCallHeads, isCallHeadsEnabled);

		// Let's show the toast message for awareness, that auto-setting was done
		if (showToast) {
			int tMsg = isCallHeadsEnabled ? R.string.tCallHeadsTurnedOn : R.string.tCallHeadsTurnedOff;
			CustomToast.makeCustText(this, tMsg, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * True on anything below API 23, where no overlay permission check applies.
	 */
	private boolean checkCallHeadsPermission() {
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.canDrawOverlays(this);
		}
		return true;
	}

	/**
	 * Resumes the chain after a system screen. The battery step leads on to the overlay step; the
	 * overlay step clears the permission-screen flag, records the permission state and continues.
	 * The result code is only logged, so cancelling either screen continues the same way.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if(requestCode == REQ_CODE_DOZE_PERMISSION) {
			Log.i(TAG, "Returned from DozeMode prompt, data is " + data + ", result code is " + resultCode);
			askForCallHeadsPermission();
		} else if (requestCode == REQ_CODE_DRAW_OVERLAYS) {
			Log.i(TAG, "Returned from CallHeads prompt, data is " + data + ", result code is " + resultCode);
            if (!Controllers.isDestroyed()) {
                // Back from the permission screen - Call Heads may be used again
                Controllers.get().callHead.setShowingPermissionScreen(false);
            }

			updateCallHeadsSetting(true);

            continueToMainActivity();
        }
	}

    /**
     * Launches the next activity, then closes the splash screen.
     */
    private void continueToMainActivity() {
        propagateIntentToMainActivity();
        finish();
    }

	/**
	 * Called when the EULA is declined. With at least one active SIP account and at least one
	 * call, it shows a progress dialog, hangs up every call and waits 2500 ms before sending the
	 * shutdown event; otherwise it sends the event at once. Either way mKillServiceOnDestroy is
	 * set before finish, so onDestroy kills the service. E.g. one active account with no calls
	 * takes the immediate branch.
	 */
	public void killActivityAndService() {

		List<Account> accounts = Controllers.get().accounts.getAccounts(IAccountsFilter.ACTIVE_SIP);
		List<CallData> calls = Controllers.get().phone.getCallListCopy();

		final Handler h = new Handler();
		
		if (!accounts.isEmpty() && !calls.isEmpty()) {
			showShuttingDownDialog();
		
			// terminate all calls before exiting
			for (CallData call : calls) {
				Controllers.get().phone.hangup(call.getCallId());
			}		
			
			h.postDelayed(new Runnable() {

				@Override
				public void run() {
					Observables.get().appShutdown.sendShutdownEvent();
					mKillServiceOnDestroy = true;
					finish();
				}
			}, 2500);
		
		} else {
			Observables.get().appShutdown.sendShutdownEvent();
			mKillServiceOnDestroy = true;
			finish();
		}
	}

	/**
	 * Modal dialog the user cannot cancel; keeping the reference lets doOnDestroyOperation dismiss
	 * it.
	 */
	private void showShuttingDownDialog() {

		final AppCompatDialog dialog = new AppCompatDialog(this);
		mShuttingDownDialog = dialog;
		dialog.setOwnerActivity(this);
		dialog.setContentView(com.solmetro.gd.R.layout.dialog_shutting_down);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setCancelable(false);
		dialog.show();
	}

	/**
	 * Uses the application context, which outlives this activity.
	 */
	private void initializeRemoteDownloadUtils() {
		RemoteBitmapUtils.setContext(getApplicationContext());
		RemoteBitmapUtils.allowDownload();
	}

	/**
	 * Begins the bind. With no service running, a full-screen branded splash image is shown and
	 * the bind is delayed 1000 ms. With a service already running, its UI controller is told about
	 * the splash start directly and the bind is posted with the current delay, 0 unless set
	 * earlier. mUnbind is reset so nothing is unbound before onConnected.
	 */
	private void startService() {

		String cn = getIntent().getStringExtra("EXTRA_INTENT_SOURCE");

		Log.d(TAG, "startService(), intent=" + getIntent() + " intentSource=" + cn);
		mLateBind = new LateBind(this);
		mUnbind = false;

		if (BriaVoipService.Instance() == null) {
			FrameLayout frameLayout = new FrameLayout(this);
			frameLayout.setLayoutParams(new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));

			ImageView imageView = new ImageView(this);
			RemoteBitmapUtils.insertRuntimeBranded(imageView, ESetting.RuntimeBrandingSplashBackground, com.solmetro.gd.R.drawable.splash);
			imageView.setAdjustViewBounds(false);
			imageView.setScaleType(ImageView.ScaleType.FIT_XY);
			frameLayout.addView(imageView);
			setContentView(frameLayout);
			
			mBindTimeInMilSec = 1000;
		} else {
			BriaVoipService.Instance().getUiController().setStartedActivity(
					IUIController.EBriaActivity.SPLASH,
					getIntent().getAction());
		}

		mHandler.postDelayed(mLateBind, mBindTimeInMilSec);
	}

    /**
     * LoginActivity is chosen when FeatureX is on and provisioning is not LoggedIn; otherwise
     * MainActivity. Call, dial and view actions always go to MainActivity with the original
     * intent's data and extras plus "splash". Widget actions and the unregistered-account
     * notification's action keep the chosen target and pass the action on.
     */
    private void propagateIntentToMainActivity() {

        Intent intent = null;

        String action = getIntent().getAction();

        // If user is not logged in then present login screen
        if(Controllers.get().settings.getBool(ESetting.FeatureX)
                && Controllers.get().provisioning.getLoginState() != EProvisioningLoginState.LoggedIn) {
            intent = new Intent(SplashScreenActivity.this, LoginActivity.class);
        }
        else {
            // User is already logged in or logging in is disabled
            // So go directly to mainActivity
            intent = new Intent(SplashScreenActivity.this, MainActivity.class);
        }

        // New task plus reorder-to-front brings an existing instance of the target forward instead
        // of stacking another.
        intent.putExtra("EXTRA_INTENT_SOURCE", TAG + "#1 intSrcThis=" + this);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

        if (Intent.ACTION_CALL.equals(action) || Intent.ACTION_CALL_PRIVILEGED.equals(action) || Intent.ACTION_DIAL.equals(action) || Intent.ACTION_VIEW.equals(action))
        {
            Log.i(TAG, "SplashScreenAct started with Intent." + action);
            // The copy takes the original intent's action, data, extras and flags; the flags and
            // the #1 source extra set above are not carried over.
            intent = new Intent(getIntent()); //in case we need some stuff from the original intent
            intent.setClass(SplashScreenActivity.this, MainActivity.class);
            intent.putExtra("splash", true);
            intent.putExtra("EXTRA_INTENT_SOURCE", TAG + "#2 intSrcThis=" + this);
        }
        else if ("ACTION_WIDGET_SMP_PHONE".equals(action)
                || "ACTION_WIDGET_SMP_CONTACTS".equals(action)
                || "ACTION_WIDGET_SMP_CALL_LOG".equals(action)
                || "ACTION_WIDGET_SMP_IM".equals(action)
                || "ACTION_WIDGET_SMP_SETTINGS".equals(action)
                || "NOTIFICATION_UNREGISTERED_ACCOUNT".equals(action)) {
            intent.setAction(action);
        }

        startActivity(intent);
    }

    // GD override
	@Override
	public void onLocked() {
		// The lock, config, policy and services callbacks only log; data-plan and entitlement
		// updates do nothing.
		Log.d(TAG, "GD: SplashScreenActivity.onLocked() called.");
	}

    // GD override
	@Override
	public void onUpdateConfig(Map<String, Object> config) {
		Log.d(TAG, "GD: SplashScreenActivity.onUpdateConfig() called. Parameter: "+config);
	}

    // GD override
	@Override
	public void onUpdateDataPlan() {
	}

    // GD override
	@Override
	public void onUpdateEntitlements() {
	}

    // GD override
	@Override
	public void onUpdatePolicy(Map<String, Object> policy) {
		Log.d(TAG, "GD: SplashScreenActivity.onLocked() called. Parameter: "+policy);
	}

    // GD override
	@Override
	public void onUpdateServices() {
		Log.d(TAG, "GD: SplashScreenActivity.onLocked() called.");
	}

    // GD override
	@Override
	public void onWiped() {
		Log.d(TAG, "GD: SplashScreenActivity.onWiped() called.");

        // Clears all app data through MdmUtils when the wipe callback arrives.
        MdmUtils.wipeAllData();

		Log.d(TAG, "GD: SplashScreenActivity.onWiped() finished.");
	}

    // GD override
	public void onAuthorized() {
		// Repeated authorization callbacks start the service only once per instance. File logging,
		// turned off in onCreate when no service was running, is turned back on first.
		if(!mAlreadyAuthorized) {
			mAlreadyAuthorized = true;

			Log.addDestination(Log.LOG_DEST_FILE);

			initializeRemoteDownloadUtils();

			Log.d(TAG, "GD: SplashScreenActivity.onAuthorized() called. Starting service.");
			startService();
		}
	}
}
