/*
 * Runs as the Android service that owns the app's Controller and UIController. onCreate builds
 * them only when Utils.isValidInstallation() holds, sets up push, crash reporting, contact
 * watching and the phone and call-head observers, then registers screen and shutdown receivers.
 * onStartCommand puts the service in the foreground once and sends each incoming intent action to
 * the matching controller. Phone-state and call-head events go through showCallUi, which asks
 * shouldShowCall (using the remembered mPreviousState) whether to launch a call screen. The static
 * smInstance is set at the end of onCreate and cleared in onDestroy, which may arm a restart alarm
 * before ending the process.
 */
package com.lanvino.voip.controller.service;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.lanvino.common.controller.ClientConfig;
import com.lanvino.common.controller.Controller;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.IControllerObserver;
import com.lanvino.common.controller.Observables;
import com.lanvino.common.controller.billing.BillingCtrl;
import com.lanvino.common.controller.billing.IBillingImpl;
import com.lanvino.common.controller.billing.google.GoogleBillingImpl;
import com.lanvino.common.controller.callhead.CallHeadData;
import com.lanvino.common.controller.callhead.ICallHeadCtrlObserver;
import com.lanvino.common.controller.commlog.ICommLog;
import com.lanvino.common.controller.migrate.MigrateCtrl;
import com.lanvino.common.controller.migrate.MigrateImport;
import com.lanvino.common.controller.network.INetworkCtrlObserver;
import com.lanvino.common.controller.phone.IPhoneCtrlEvents;
import com.lanvino.common.controller.phone.IPhoneCtrlObserver;
import com.lanvino.common.controller.provisioning.IProvisioningCtrlActions;
import com.lanvino.common.controller.provisioning.ProvisioningUtils;
import com.lanvino.common.controller.push.IPushCtrlActions;
import com.lanvino.common.controller.push.PushController;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.controller.settings.SettingsCtrl;
import com.lanvino.common.controller.video.IVideoCtrlEvents;
import com.lanvino.common.permission.PermissionHandler;
import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.common.sdkwrapper.CallManager;
import com.lanvino.common.suainterface.jni.NativeCrashHandler;
import com.lanvino.common.util.BriaService;
import com.lanvino.common.util.CpcExceptionHandler;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Threading;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.UtilsController;
import com.lanvino.voip.controller.observer.ContactObserver;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.ShutdownReceiver;
import com.lanvino.voip.ui.SplashScreenActivity;
import com.lanvino.voip.ui.v2.call.CallActivity;
import com.lanvino.voip.ui.v2.call.PermissionCallActivity;
import com.lanvino.voip.ui.v2.call.stripped.DeadCallActivity;
import com.lanvino.voip.uicontroller.IUIController;
import com.lanvino.voip.uicontroller.UIController;
import com.lanvino.voip.uicontroller.settings.GuiKeyMap;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;
import com.google.android.gms.R;
import com.google.android.gms.iid.InstanceID;

import java.io.IOException;
import java.util.Random;

import net.hockeyapp.android.Constants;
import net.hockeyapp.android.CrashManager;
import net.hockeyapp.android.CrashManagerListener;
import net.hockeyapp.android.LocaleManager;

public class BriaVoipService extends BriaService<IUIController> implements IControllerObserver {
	
    /**
     * Service lifecycle: INITIALIZING until onCreate finishes, RUNNING after that, and
     * GETTING_KILLED once killService starts.
     */
    public enum EServiceState {RUNNING, GETTING_KILLED, INITIALIZING}
	private static final String TAG = BriaVoipService.class.getSimpleName();
	
	/**
	 * Set at the end of onCreate and cleared in onDestroy, so Instance() returns null before
	 * creation, during onCreate and after destruction; callers must handle null.
	 */
	private static BriaVoipService smInstance = null;	
	private Controller mController;	
	private UIController mUiController;
	private EServiceState mServiceState = EServiceState.INITIALIZING;
	/**
	 * Becomes false only when Utils.isValidInstallation() fails in onCreate. In that case
	 * mController and mUiController are never created and stay null.
	 */
	private boolean mIsValidInstallation = true;
	private static int ID;
	private Context mContext;
	private ScreenOnOffReceiver mScreenOnOffReceiver;
	private ShutdownReceiver mShutdownReceiver;
    /**
     * Last phone state seen by shouldShowCall. eCallEnded and eIdle are both stored as eIdle, so
     * the ringing or incoming state of the next call always counts as a change. It starts as null,
     * which differs from every state.
     */
    private IPhoneCtrlEvents.EPhoneState mPreviousState;
    /**
     * Set by scheduleAppForRestart and read in onDestroy to arm a restart alarm before the process
     * exits.
     */
    private boolean mRestartAppAfterDeath;
    /**
     * Static guard so showNotification and startForeground run only on the first onStartCommand
     * that finds both controllers; onDestroy resets it.
     */
    private static boolean mbStartForeGround = false;
    /**
     * Shared source of the random jitter added to the GCM registration backoff.
     */
    private static final Random RANDOM = new Random();
	
	public static BriaVoipService Instance() {
		return smInstance;
	}
	
	/**
	 * Attached in onCreate, then detached and nulled in killService. A click on a head opens the
	 * call UI with data.hashCode() stored under HASH_CODE in the extras.
	 */
	private ICallHeadCtrlObserver mCallHeadObserver = new ICallHeadCtrlObserver(){
		@Override
		public void onHeadCreated(CallHeadData data){
		}
		
		@Override
		public void onHeadClicked(CallHeadData data){
			Bundle bundle = new Bundle();
			bundle.putInt("HASH_CODE", data.hashCode());
			
			showCallUi("INTENT_ACTION_CALL_HEAD_CLICKED", bundle);
		}

	};
	
	/**
	 * Attached in onCreate. Only onIncomingCallUiNeeded, onForceCallUi and onPhoneStateChanged do
	 * anything; every other callback is empty.
	 */
	private IPhoneCtrlObserver mPhoneObserver = new IPhoneCtrlObserver() {

		@Override
		public void OnMissedCall() {
		}

		@Override
		public void OnNewCommLog(ICommLog log) {
		}

		@Override
		public void OnBluetoothStateChanged(boolean isConnected) {
		}

		@Override
		public void OnWiredHeadsetStateChanged(boolean isConnected) {
		}

		@Override
		public void OnCallDataUpdated(CallData callData) {
		}

		@Override
		public void OnVQmonServerPostFinished(boolean ok, Exception exception) {
		}

		@Override
		public void OnManualHandoff(boolean activeHandsFree) {
		}

		@Override
		public void OnDisplayMessage(String message) {
		}

		@Override
		public void OnPowerManagerActivate() {
		}

		@Override
		public void OnPowerManagerDeactivate() {
		}

		@Override
		public void OnPktLossInfo(int i) {
		}

		@Override
		public void OnNativeCallTerminated() {
		}

		@Override
		public void OnKeyguardDisable() {
		}

		@Override
		public void OnKeyguardEnable() {
		}

		@Override
		public void OnUIEventCallback(int nEventID, Object[] params) {
		}

		@Override
		public void OnGoodQualityProven() {
		}

		@Override
		public void onCallQualityChanged(int quality) {
		}

		@Override
		public void onIncomingCallUiNeeded() {
			// Requests are dropped while the phone is idle, so a request that arrives after the
			// call has ended does not reopen the call screen.
			if(mController.getPhoneCtrl().getEvents().getPhoneState()!= IPhoneCtrlEvents.EPhoneState.eIdle){
				showCallUi("CALL_ACT_ORIGIN_INCOMING_NEED", null);
			}
		}

		@Override
		public void onForceCallUi() {
			if(mController.getPhoneCtrl().getEvents().getPhoneState()!= IPhoneCtrlEvents.EPhoneState.eIdle){
				showCallUi("CALL_ACT_ORIGIN_FORCE_CALL_UI", null);
			}
		}

		@Override public void onMicrophoneMuteChanged() {
		}

		@Override public void onPoorNetworkQuality(boolean isPoorNetworkQuality) {
		}

		@Override
		public void onNoAudioFix(CallData call, INetworkCtrlObserver.EConnType connType) {
		}

		@Override public void onPhoneStateChanged(IPhoneCtrlEvents.EPhoneState state) {
            // Any non-idle state asks for the call UI. For this origin, shouldShowCall lets it
            // through only when the state has just become incoming or ringing.
            if (state != IPhoneCtrlEvents.EPhoneState.eIdle) {
                BriaVoipService.this.showCallUi("CALL_ACT_ORIGIN_STATE_CHANGED", null);
            }
            else{
                // On return to idle, the pending transfer, add-call and view-contact markers are
                // cleared so they do not carry over into the next call.
                Controllers.get().phone.setAboutToTransfer(false);
                Controllers.get().phone.setAboutToAddCall(false);
                Controllers.get().contacts.setAboutToViewContact(null);
            }
        }
	};

	public IController GetController() { return mController; }

	public IUIController GetUIController() { return mUiController; }

	public EServiceState getServiceState(){ return mServiceState;}

	/**
	 * Returns the same object as GetUIController.
	 */
	@Override
	@Deprecated
	public IUIController getUiController(){ return mUiController;}

	public boolean isValidInstallation() { return this.mIsValidInstallation;	}

	/**
	 * Marks the service GETTING_KILLED and detaches both observers before shutting the controller
	 * down, so no phone or call-head callback reaches a controller that is stopping. A shutdown
	 * failure is only logged, so stopSelf still runs. Requires mController to exist, which is only
	 * the case for a valid installation.
	 */
	public void killService(){		
		Log.d(TAG, "Stopping the Service");
		mServiceState = EServiceState.GETTING_KILLED;
		mController.getPhoneCtrl().getObservable().detachObserver(mPhoneObserver);
		mController.getCallHeadCtrl().getObservable().detachObserver(mCallHeadObserver);
				
		// The observers are dropped here and nothing in this class creates them again.
		mPhoneObserver = null;
		mCallHeadObserver = null;
		Controller c = mController;
		try{ c.shutDown(); } 
		catch (Throwable t){ Log.e(TAG, "Unable to stop controller ", t); }
		this.suicide();
	}

	/**
	 * Only asks the system to stop the service; the cleanup and the process exit happen in
	 * onDestroy.
	 */
	private void suicide(){	
		Log.i(TAG, "Exiting");
		stopSelf(); 
	}

    /**
     * Any Throwable thrown during setup is rethrown, with checked ones wrapped in
     * RuntimeException, so a failed setup aborts service creation. The receivers, smInstance and
     * the RUNNING state are reached only when setup succeeds or the installation is invalid.
     */
    @Override
    public void onCreate() {
        Log.d(TAG, "onCreate(), this=" + this);
        super.onCreate();
        try {
            Threading.Initialize(this);
            UtilsController.init(this, true);
            LocalString.setContext(this);

            // An invalid installation skips all controller setup. The service still registers its
            // receivers and becomes RUNNING, but with null controllers.
            mIsValidInstallation = Utils.isValidInstallation();
            if (mIsValidInstallation) {
                Log.i(TAG, "creating Controler");
                mController = new Controller(this);
                // The same controller is also handed to CallManager through a static setter.
                com.lanvino.common.sdkwrapper.CallManager.setController(mController);
                mController.getObservable().attachObserver(this);

                ISettingsCtrlActions setEvents = mController.getSettingsCtrl().getEvents();
                // PUSH_METHOD becomes 1 when push is enabled and 2 when device registration is
                // also enabled; it is left unchanged when push is off. The value 2 enables the GCM
                // block below.
                if (setEvents.getBool(ESetting.FeaturePush)) {
                    PushController.PUSH_METHOD = 1;
                    if (setEvents.getBool(ESetting.FeatureDeviceRegistration)) {
                        PushController.PUSH_METHOD = 2;
                    }
                }

                // Crash reporting is set up only when the FeatureHockeyApp setting is on.
                // Constants.loadFromContext must run first because the native breakpad handler
                // writes into Constants.FILES_PATH.
                if (mController.getSettingsCtrl().getEvents()
                        .getBool(ESetting.FeatureHockeyApp)) {
                    String hockeyAppId = setEvents.getStr(ESetting.HockeyAppPublicId);
                    CrashManager.initialize(getApplicationContext(), hockeyAppId, new CrashManagerListener() {
                        @Override
                        public String getDescription() {
                            return Utils.getHockeyAppCrashDescription();
                        }
                    });
                    Constants.loadFromContext(getApplicationContext());
                    NativeCrashHandler.setUpBreakpad(Constants.FILES_PATH);
                    if (setEvents.getBool(ESetting.FeatureCrashDialog)) {
                        LocaleManager.initialize(getApplicationContext());
                    }
                }
                // Registered whether or not HockeyApp crash reporting was set up.
                CpcExceptionHandler.register();

                // mContext must be set before getGcmRegistrationId and registerGcmInBackground,
                // because both reach the package manager or InstanceID through it.
                mContext = this;

                initializeGuiKeyMap();

                // Device registration push method
                if (PushController.PUSH_METHOD == 2) {
                    // Device registration needs a provisioning username. When none is stored, one
                    // is derived as the SHA-1 hash of the device id and committed in a settings
                    // transaction.
                    if (TextUtils.isEmpty(Controllers.get().settings.getStr(ESetting.ProvisioningUsername))) {
                        String provisioningUsername = Utils.sha1hash(Utils.getDeviceId());
                        SettingsCtrl settingsCtrl = Controllers.get().settings;
                        SettingsCtrl.SettingsUpdateTransaction tr = settingsCtrl.startUpdateTransaction();
                        tr.set(ESetting.ProvisioningUsername, provisioningUsername);
                        tr.commitUpdates();
                    }
                    // With no stored registration id, the asynchronous GCM registration starts and
                    // triggers provisioning itself once it succeeds. With an id already stored, a
                    // REGISTER provisioning request is sent only when no provisioning password is
                    // stored yet.
                    String regid = getGcmRegistrationId();
                    if (TextUtils.isEmpty(regid)) {
                        registerGcmInBackground();
                    }
                    else {
                        Log.d(TAG, "GCM registration ID present");
                        String pwd = Controllers.get().settings.getStr(ESetting.ProvisioningPassword);
                        if (TextUtils.isEmpty(pwd)) {
                            IProvisioningCtrlActions pcEvents = mController.getProvisioningCtrl().getEvents();
                            pcEvents.triggerProvisioningRequest(ProvisioningUtils.EProvType.REGISTER);
                        }
                    }
                }

                Log.i(TAG, "creating UiControler");
                mUiController = new UIController(mController);
                // Links the UI controller to the controller's lifetime observable through
                // attachRToCobserver.
                mUiController.attachRToCobserver(mController.getLifeTimeObservable().getObservable());

                // The second argument (true) also reports changes under descendant URIs, so any
                // change below the Contacts URI reaches ContactObserver, which holds the UI
                // controller.
                getContentResolver().registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true, new ContactObserver(mUiController));            

                Log.i(TAG, "Make sure Bria is in priv call list");
                try {
                    // Puts the MainActAlias component back to its manifest default state without
                    // killing the app. Any failure is logged and ignored.
                    mContext.getPackageManager().setComponentEnabledSetting(
                            new ComponentName(Utils.getPackageName(), "com.lanvino.voip.ui.MainActAlias"),
                            PackageManager.COMPONENT_ENABLED_STATE_DEFAULT,
                            PackageManager.DONT_KILL_APP);
                } catch (Exception e) {
                    Log.i(TAG, "pm failed (11) - " + e);
                }

                // Attached at the end of the valid-installation path; killService detaches both.
                mController.getPhoneCtrl().getObservable().attachObserver(mPhoneObserver);
                mController.getCallHeadCtrl().getObservable().attachObserver(mCallHeadObserver);
            }
            else {
                Log.e(TAG, "Fatal error, not creating controllers");
            }
        } catch (Throwable th) {
            // Unchecked throwables are rethrown unchanged and checked ones are wrapped, so
            // onCreate never returns normally after a failure in this block.
            if (th instanceof RuntimeException) {
                Log.e(TAG, "Unable to create UI controller #1", th);
                throw (RuntimeException) th;
            }
            else if (th instanceof Error) {
                Log.e(TAG, "Unable to create UI controller #2", th);
                throw (Error) th;
            }
            else {
                throw new RuntimeException(th);
            }
        }

        // Screen on/off broadcasts reach only receivers registered at run time, so this receiver
        // is registered here rather than in the manifest.
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        mScreenOnOffReceiver = new ScreenOnOffReceiver();
        registerReceiver(mScreenOnOffReceiver, filter);
        // Since Android 9 the system sends ACTION_SHUTDOWN only to receivers registered at run time.
        mShutdownReceiver = new ShutdownReceiver();
        registerReceiver(mShutdownReceiver, new IntentFilter(Intent.ACTION_SHUTDOWN));

        // smInstance and RUNNING are set only after everything above has run, which is why
        // Instance() returns null while onCreate is still in progress.
        smInstance = this;
        Log.i(TAG, "Service created");
        mServiceState = EServiceState.RUNNING;
    }

    /**
     * Reads the app's versionCode and asks the push controller for the registration id stored for
     * that version. A missing package is turned into a RuntimeException. Depends on mContext
     * having been set.
     */
    private String getGcmRegistrationId() {
        int currentVersion = 0;
		try {
            currentVersion = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			throw new RuntimeException("Could not get package name: "	+ e);
		}

        IPushCtrlActions pcEvents = mController.getPushCtrl().getEvents();
        return pcEvents.getGcmRegistrationId(currentVersion);
    }

    /**
     * Builds the GuiKeyMap with this service as its context and stores it in the ClientConfig
     * singleton.
     */
    private void initializeGuiKeyMap() {
        GuiKeyMap map = new GuiKeyMap(this);
        ClientConfig.get().setGuiKeyMap(map);
    }

    private void registerGcmInBackground() {
        // Registers with GCM off the main thread, making at most 5 attempts. Each IOException is
        // followed by a backoff that starts between 2000 and 2999 ms and doubles each time; a 2500
        // ms start gives waits of 2500, 5000, 10000 and 20000 ms before attempts 2 to 5. The first
        // non-empty token is saved, a REGISTER provisioning request is triggered, and the loop
        // stops.
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... v) {
                // Holds the text of the last error and stays empty on success. It is passed to
                // onPostExecute, which ignores it.
                String msg = "";
                final int MAX_ATTEMPTS = 5;
                final int BACKOFF_MILLI_SECONDS = 2000 + RANDOM.nextInt(1000);
                long backoff = BACKOFF_MILLI_SECONDS;
                for (int i = 1; i <= MAX_ATTEMPTS; i++) {
                    Log.d(TAG, "Attempt #" + i + " to register to GCM");
                    try {
                        String pushGeneralGcmProjectId = mController.
                                getSettingsCtrl().getEvents().getStr(ESetting.PushGcmProjectId);
                        InstanceID instanceID = InstanceID.getInstance(mContext);
                        String regid = instanceID.getToken(pushGeneralGcmProjectId, "GCM");
                        // An empty token moves straight to the next attempt with no wait.
                        if (TextUtils.isEmpty(regid)) continue;
                        saveGcmRegistrationId(regid);
                        IProvisioningCtrlActions pcEvents = mController.
                                getProvisioningCtrl().getEvents();
                        pcEvents.triggerProvisioningRequest(ProvisioningUtils.EProvType.REGISTER); 
                        break;
                    } catch (IOException ex) {
                        Log.e(TAG, "Failed to register to GCM on attempt " + i, ex);
                        msg = "Error :" + ex.getMessage();
                        // There is no wait after the fifth failed attempt; the loop simply ends.
                        if (i == MAX_ATTEMPTS)
                            break;
                        try {
                            Thread.sleep(backoff);
                        } catch (InterruptedException e1) {
                            // Restores the interrupt flag. The loop still goes on to the next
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
            }
        }.execute(null, null, null);
    }

    /**
     * Stores the id against the current versionCode, which is the key getGcmRegistrationId uses to
     * look it up.
     */
    private void saveGcmRegistrationId(String regid) {
        int currentVersion = 0;
        try {
            currentVersion = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: "	+ e);
        }

        IPushCtrlActions pcEvents = mController.getPushCtrl().getEvents();
        pcEvents.saveGcmRegistrationId(regid, currentVersion);
    }

    /**
     * Returns true for every origin except CALL_ACT_ORIGIN_STATE_CHANGED. For that origin it
     * returns true only when the state has just become eIncomingVoipCall or eRinging compared with
     * mPreviousState: idle then ringing gives true, ringing then ringing gives false. It updates
     * mPreviousState on every call, so the order of calls matters.
     */
    private boolean shouldShowCall(String callActOrigin) {
        IPhoneCtrlEvents phoneCtrlEvents = mController.getPhoneCtrl().getEvents();
        IPhoneCtrlEvents.EPhoneState phoneState = phoneCtrlEvents.getPhoneState();

        final boolean newIncoming = phoneState != mPreviousState
                && (phoneState == IPhoneCtrlEvents.EPhoneState.eIncomingVoipCall || phoneState == IPhoneCtrlEvents.EPhoneState.eRinging);

        final boolean notStateChangedActOrigin = !"CALL_ACT_ORIGIN_STATE_CHANGED".equals(callActOrigin);

        if (phoneState == IPhoneCtrlEvents.EPhoneState.eCallEnded || phoneState == IPhoneCtrlEvents.EPhoneState.eIdle) {
            mPreviousState = IPhoneCtrlEvents.EPhoneState.eIdle;
        } else {
            mPreviousState = phoneState;
        }
        return newIncoming || notStateChangedActOrigin;
    }

    /**
     * Unregisters both receivers, closes the UI controller, clears smInstance, cancels all
     * notifications and leaves the foreground. It then ends the whole process with System.exit(0).
     * When scheduleAppForRestart was called, a restart alarm is set 1000 ms ahead first, so the
     * system holds it after the process is gone.
     */
    @Override public void onDestroy(){
    	Log.d(TAG,"onDestroy()");
    	unregisterReceiver(mScreenOnOffReceiver);
    	unregisterReceiver(mShutdownReceiver);
    	if (mUiController != null) mUiController.close();
    	smInstance = null;
    	NotificationManager notManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
    	notManager.cancelAll();
    	mController = null;
    	Log.d(TAG, "Service destroyed");
    	stopForeground(true);
        mbStartForeGround=false;
        super.onDestroy();

        if(mRestartAppAfterDeath){
            setAlarmToRestartApp(1000);
        }
        System.exit(0);
    }

	/**
	 * The intent can be null, for example when the system restarts a sticky service, so actions
	 * and extras are read only when it is present. Every path returns START_NOT_STICKY when
	 * Utils.isGoodDynamicsBuild() is true and START_STICKY otherwise.
	 */
	@Override public int onStartCommand(Intent intent, int flags, int startId){
    	super.onStartCommand(intent, flags, startId);
    	String intentSource = intent!=null ? intent.getStringExtra("EXTRA_INTENT_SOURCE") : null;
    	Log.d(TAG,"onStartCommand(), this="+this );
    	Log.d(TAG,"intent="+intent+" flags="+flags +" intentSource="+intentSource );
    	
    	// These checks only log inconsistent states; processing continues either way.
    	if(smInstance != null){
    		if(mController == null)
    			Log.e(TAG, "Service was created, but Controller is null");
    	}
    	else
    		Log.e(TAG, "Service start called without being created");

    	// The foreground start happens once per process and only when both controllers exist, so
    	// an invalid installation never enters the foreground.
    	if(!mbStartForeGround && mController != null && mUiController != null) {
    		showNotification();	
    		ID = com.solmetro.gd.R.drawable.ic_stat_notify_notregistered;
    		mbStartForeGround=true;
    	}
    	
    	String callIntentAction = getPackageName() + ".action.CALL";
    	if(intent != null && null != intent.getAction()){   		
    		// When the intercept carries extras, it brings up the splash screen, blocks the
    		// calling thread for 2000 ms, then passes the number extra (if present) to the
    		// controller. Without extras it returns at once.
    		if(intent.getAction().equals("com.lanvino.voip.action.CALL_INTERCEPT")){
    			Log.d(TAG,"call intercepted");
    			Bundle bundle = intent.getExtras();
    			if(bundle != null){
    				Intent restartIntent = new Intent(Utils.getContext(), SplashScreenActivity.class);
    				restartIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    				restartIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
    				restartIntent.putExtra("EXTRA_INTENT_SOURCE", TAG + "#2 intSrcThis=" + this);
    				restartIntent.putExtra("ExtrasBroadcastKey", true);
    				startActivity(restartIntent);    			

    				try{ Thread.sleep(2000); } 
    				catch (InterruptedException e){ Log.e(TAG, "Interrupted during sleep!!! ", e); }

    				String number = (String)bundle.get("number");
    				if(number != null){
    					mController.callIntercepted(number);
    				}
    			}
    			else
    			{
	    			if(Utils.isGoodDynamicsBuild())
	    				return Service.START_NOT_STICKY;
	    			return Service.START_STICKY;
    			}
    		}
    		else
				if ( intent.getAction().equals(Intent.ACTION_SHUTDOWN) ||
						intent.getAction().equals("com.htc.intent.action.QUICKBOOT_POWEROFF"))	{
					// Handles both shutdown actions by hanging up every call and unregistering
					// every account, but only if the controller exists.
					if (mController != null) {
						mController.getPhoneCtrl().getEvents().hangupAll();
						mController.getAccountsCtrl().getEvents().unregisterAllAccounts();
					}
			}
			else
				if (intent.getAction().equals("com.lanvino.common.controller.inappbilling.CONFIRM_NOTIFICATION")
                    || intent.getAction().equals("com.lanvino.common.controller.inappbilling.GET_PURCHASE_INFORMATION")
					|| intent.getAction().equals("com.android.vending.billing.PURCHASE_STATE_CHANGED")
					|| intent.getAction().equals("com.android.vending.billing.RESPONSE_CODE")) {
				// Billing actions are forwarded only when the billing controller's implementation
				// is a GoogleBillingImpl; otherwise they are ignored.
				IBillingImpl billingImpl = ((BillingCtrl)mController.getBillingCtrl()).getBillingImpl();
				if ( billingImpl instanceof GoogleBillingImpl ) {
					((GoogleBillingImpl)billingImpl).handleBillingReceiverCommand(intent, startId);
				}
			}
			else
				if ( intent.getAction().equals("android.media.VOLUME_CHANGED_ACTION") ) {
					// -1 stands for a missing extra and is passed on to the controller unchanged.
					int stream = intent.getIntExtra("android.media.EXTRA_VOLUME_STREAM_TYPE", -1);
					int volume = intent.getIntExtra("android.media.EXTRA_VOLUME_STREAM_VALUE", -1);                		
					mController.handleVolumeChange(stream, volume);
				}
				else
					if ( intent.getAction().equals("android.media.RINGER_MODE_CHANGED") ) {
						Log.d(TAG, "ringer mode changed");
					}
					else
						if ( intent.getAction().equals(callIntentAction) ) {
							// The app's own <package>.action.CALL is passed on to MainActivity
							// with the same action, data and extras.
							Intent restartIntent = new Intent(mController.getContext(), MainActivity.class);
							restartIntent.putExtra("ExtrasBroadcastKey", true);
			            	restartIntent.setAction(callIntentAction);

			                restartIntent.setData(intent.getData());
			                Bundle bundle = intent.getExtras();
			                if(bundle != null) restartIntent.putExtras(bundle);
				            restartIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				            restartIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				            restartIntent.putExtra("EXTRA_INTENT_SOURCE", TAG + "#3 intSrcThis=" + this);
				            startActivity(restartIntent);    
				            
						}
				        else
							if (intent.getAction().equals("migrate")) {
								Log.d(MigrateImport.TAG, "Received migrate request");
								// Hands the received intent to MigrateCtrl, which exports from it.
								MigrateCtrl mc = (MigrateCtrl)mController.getMigrateCtrl();
								mc.migrateExport(intent);
							} 
							else
							    if (intent.getAction().equals("device_interactive_state_change")){
									// The video controller is told the interactive state only when
									// the extra is present; the false argument is just the
									// fallback default.
									if(intent.hasExtra("device_interactive_state")){
							    	boolean deviceInState = intent.getBooleanExtra("device_interactive_state",false);
							    	final IVideoCtrlEvents videoCE = mController.getVideoCtrl().getEvents();
							    	videoCE.setDeviceInteractiveState(deviceInState);
									}
							}
    	}
    	
		if(Utils.isGoodDynamicsBuild())
			return Service.START_NOT_STICKY;
    	return Service.START_STICKY;
	}
    
    /**
     * Reuses the account notification held by the status-bar UI controller. If there is none, it
     * builds an ongoing one whose tap opens MainActivity once the EULA is accepted and
     * SplashScreenActivity before that, then stores it back. startForeground runs only when a
     * notification is available, so a build failure leaves the service running in the background.
     */
    private void showNotification(){
		Notification notification = mUiController.getStatusBarUICBase().getUICtrlEvents().getAccountNotification();
		 if (null == notification){
			 long now = System.currentTimeMillis();
		     Intent intent;

		     final ISettingsUiCtrlActions settUiACtrl = mUiController.getSettingsUICBase().getUICtrlEvents();
		     if(settUiACtrl.getBool(ESetting.EulaAccepted))
		         intent = new Intent(mController.getContext(), MainActivity.class);
		     else {
		         intent = new Intent(mController.getContext(), SplashScreenActivity.class);
		     }
		     intent.putExtra("EXTRA_INTENT_SOURCE", TAG+"#1 intSrcThis="+this);
			 
		     intent.setAction("com.lanvino.voip.action.PHONE_TAB");
		     // Request code 0 with no flags returns any existing matching PendingIntent unchanged,
		     // together with the extras it already has.
		     PendingIntent contentIntent = PendingIntent.getActivity(mController.getContext(), 0, intent, 0);
		     
			 String contentTitle = LocalString.getExtStr(R.string.tTitleLogout);
			 
			 Notification.Builder notifBuilder = new Notification.Builder(mContext);

             notifBuilder.setContentIntent(contentIntent);

			 notifBuilder.setSmallIcon(com.solmetro.gd.R.drawable.ic_stat_notify_notregistered);
             
			 notifBuilder.setWhen(now);
             notifBuilder.setContentTitle(contentTitle);
             notifBuilder.setOngoing(true);
             // Build exceptions are reported through Log.fail and swallowed, which leaves
             // notification as null.
             try{
                 notification = notifBuilder.build();
                 mUiController.getStatusBarUICBase().getUICtrlEvents().setAccountNotification(notification);
             }catch(Exception unknownException){
                 Log.fail(TAG, "Notification build exception, catching OS bug, where mAppContext: " + mContext +
                         ", contentIntent: " + contentIntent.toString() +
                         ", now: " + now +
                         ", contentTitle: " + contentTitle +
                         ", stacktrace: " + unknownException);
             }
		 }
		 
		 if (notification != null) {
			 startForeground(com.solmetro.gd.R.id.notificaitonId, notification);
		 }
    }
    
	/**
	 * Only sets the flag; the alarm itself is armed in onDestroy.
	 */
	public void scheduleAppForRestart(){
    	mRestartAppAfterDeath = true;
    }
    
    // Schedules the splash screen to be launched after the given delay, restarting the app
    public void setAlarmToRestartApp(int delay){
        // A fixed request code (the hash of the class name) combined with FLAG_CANCEL_CURRENT
        // makes each call replace any earlier restart alarm. RTC does not wake the device, so the
        // alarm fires at or after the wall-clock time now plus delay, for example now + 1000 ms
        // when called from onDestroy.
        Intent intent = new Intent(this, SplashScreenActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pi = PendingIntent.getActivity(this, 
        		BriaVoipService.class.getSimpleName().hashCode(), intent, PendingIntent.FLAG_CANCEL_CURRENT);
        ((AlarmManager)getSystemService(Context.ALARM_SERVICE)).set(
        	    AlarmManager.RTC,
        	    System.currentTimeMillis() + delay,
        	    pi);    	
    }
    
    /**
     * Returns early if the controllers or observables are destroyed, creates a Bundle when none is
     * passed, and lets shouldShowCall decide whether to continue. The target is CallActivity, or
     * DeadCallActivity for CALL_ACT_ORIGIN_FAKE_CALL, when RECORD_AUDIO is granted, and
     * PermissionCallActivity otherwise. The origin travels in the extras under
     * CALL_ACTIVITY_ORIGIN.
     */
    public void showCallUi(String origin, Bundle extras){
    	Observables.get();
    	if(Controllers.isDestroyed() || Observables.isDestroyed()){
        	Log.e(TAG, "Cannot show call UI, controllers/observables not ready");
        	return;
    	}
    	
    	if(extras == null){
    		extras = new Bundle();
    	}
    	
    	if (shouldShowCall(origin)) {
    		try {
    			extras.putString("CALL_ACTIVITY_ORIGIN", origin);
    			
    			int flags;
    			Intent callIntent;
    			// Without RECORD_AUDIO the permission screen opens instead, without
    			// REORDER_TO_FRONT; it hands CALL_ACT_ORIGIN_FAKE_CALL on to DeadCallActivity too.
    			if(PermissionHandler.checkPermission(mContext, android.Manifest.permission.RECORD_AUDIO)){
    				callIntent = new Intent(mContext, CallActivity.class);
    				flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT;
    				if("CALL_ACT_ORIGIN_FAKE_CALL".equals(origin)){
    					callIntent = new Intent(mContext, DeadCallActivity.class);
    				}
    			}
    			else{
    				flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP;
    				callIntent = new Intent(mContext, PermissionCallActivity.class);
    			}
				callIntent.setFlags(flags);
				callIntent.setAction(Intent.ACTION_VIEW);
				callIntent.putExtras(extras);
				
    			// FLAG_UPDATE_CURRENT makes an existing PendingIntent with request code -1 take
    			// the new extras. send then fires it with callIntent filled in.
    			PendingIntent pi = PendingIntent.getActivity(mContext, -1, callIntent,
    					PendingIntent.FLAG_UPDATE_CURRENT, extras);
    			pi.send(mContext, -1, callIntent);
    			Log.i(TAG, "Starting call activity, origin is " + origin);
    		} catch (PendingIntent.CanceledException e) {
    			Log.e(TAG, "Canceled pending intent!");
    		}
    	}
    	else { 
    		Log.w(TAG, "State is idle, not showing call activity."); 
    	}
    }

}
