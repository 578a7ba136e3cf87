/*
 * Top-level application controller. The constructor builds the settings and the network, license,
 * login and UI controllers in dependency order, subscribes to network and login notifications,
 * registers an outgoing-call receiver and applies one-time media setting fixes. Network callbacks
 * record the connection type in the inner ControllerContext. Shutdown has two phases: shutDown
 * sets mShuttingDown and shuts down the login and license controllers. When a LoginController then
 * reports it is shutting down, stop tears down the rest and notifies IControllerObserver
 * listeners.
 */
package com.lanvino.voip.controller;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.media.ToneGenerator;
import android.os.Handler;

import com.lanvino.common.controller.IControllerObserver;
import com.lanvino.common.controller.IRCFireBase;
import com.lanvino.common.controller.IRealCtrlCtorEvents;
import com.lanvino.common.controller.RealCtrlCtor;
import com.lanvino.common.uicf.IRCLifeTimeObserver;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uicf.IRealCtrlObserver;
import com.lanvino.common.uicf.RCtrlBase;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.LogUtils;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.hfsm.BaseState;
import com.lanvino.common.util.hfsm.IStateMachineObserver;
import com.lanvino.voip.controller.license.ILicenseCtrlActions;
import com.lanvino.voip.controller.license.ILicenseCtrlObserver;
import com.lanvino.voip.controller.license.LicenseController;
import com.lanvino.voip.controller.login.ILoginCtrlEvents;
import com.lanvino.voip.controller.login.ILoginCtrlObserver;
import com.lanvino.voip.controller.login.LoginController;
import com.lanvino.voip.controller.network.INetworkCtrlEvents;
import com.lanvino.voip.controller.network.INetworkCtrlObserver;
import com.lanvino.voip.controller.network.NetworkController;
import com.lanvino.voip.settings.ISettings;
import com.lanvino.voip.settings.Settings;
import com.lanvino.voip.ui.CallInterceptBroadcastReceiver;
import com.lanvino.voip.uicontroller.IUIController;
import com.lanvino.voip.uicontroller.UIController;
import com.lanvino.voip.uicontroller.netlogin.EAccountStatus;
import com.lanvino.voip.uicontroller.netlogin.IAccountReadOnly;

public class Controller extends RCtrlBase<IControllerObserver, IController> implements IController,
        IStateMachineObserver<ICtrlContext>, INetworkCtrlObserver, ILoginCtrlObserver
{

    private static final String LOG_TAG = "Controller";

    private Context mContext;
    /**
     * The constructor hands this object's observable to the UI controller through
     * attachRToCobserver.
     */
    private IRCFireBase<IRealCtrlCtorEvents, IRCLifeTimeObserver> mRcctor =
            new RealCtrlCtor();
    private ControllerContext mSMContext;
    private ISettings mSettings;
    private RCtrlBase<INetworkCtrlObserver, INetworkCtrlEvents> mNetworkCtrl;
    private RCtrlBase<ILicenseCtrlObserver, ILicenseCtrlActions> mLicenseCtrl;
    private RCtrlBase<ILoginCtrlObserver, ILoginCtrlEvents> mLoginCtrl;
    private UIController mUiCtrl;
    private boolean mShuttingDown;
    private CallInterceptBroadcastReceiver mBrodcastRecCallIntercept;
    /**
     * Plays keypad tones on the DTMF stream at volume 75 of 100. playDTMF starts a tone and
     * mStopToneTask ends it.
     */
    private ToneGenerator toneGenerator = new ToneGenerator(AudioManager.STREAM_DTMF, 75);
    /**
     * new Handler() binds to the Looper of the constructing thread, so the Controller must be
     * created on a thread that has one, such as the main thread.
     */
    private Handler mToneHandle = new Handler();
    private Runnable mStopToneTask = new Runnable()
    {

        @Override
        public void run()
        {
            toneGenerator.stopTone();

        }
    };

    public Controller(Context context) throws Throwable
    {
        Log.d(LOG_TAG, "Controller Constructor");
        mContext = context;
        // The ControllerContext constructor ignores both arguments. The context only stores the
        // connection type.
        mSMContext = new ControllerContext(this, true);

        // create settings
        mSettings = new Settings(this);

        // create network controller
        mNetworkCtrl = new NetworkController(context, mSettings);

        // Attaching here lets onDataConnected and onDataDisconnected reach this controller. stop
        // detaches it again before the network controller shuts down.
        mNetworkCtrl.getObservable().attachObserver(this);

        // create license controller
        mLicenseCtrl = new LicenseController(context, mSettings, mNetworkCtrl);

        // create login controller
        mLoginCtrl = new LoginController(context, this, mSettings);

        // Login notifications, including onRCShuttingDown, drive the second shutdown phase.
        mLoginCtrl.getObservable().attachObserver(this);

        Log.d(LOG_TAG, "creating UIControler");
        mUiCtrl = new UIController(this);

        mUiCtrl.attachRToCobserver(mRcctor.getObservable());

        mShuttingDown = false;

        // set intercept call receiver
        mBrodcastRecCallIntercept = new CallInterceptBroadcastReceiver(mUiCtrl);
        // The receiver stays registered for the controller's lifetime. It is unregistered only in
        // stop.
        mContext.registerReceiver(mBrodcastRecCallIntercept, new IntentFilter(
                Intent.ACTION_NEW_OUTGOING_CALL));

        // print business information
        Log.d(LOG_TAG, "[General info] Vendor            : " + Utils.getVendorName());
        Log.d(LOG_TAG, "[General info] Application name  : " + Utils.getApplicationName());
        Log.d(LOG_TAG, "[General info] Version           : " + Utils.getFullVersion());
        Log.d(LOG_TAG, "[General info] Build Type        : " + Utils.getBuildType());
        Log.d(LOG_TAG, "[General info] Operating system  : " + Utils.getOS());
        Log.d(LOG_TAG, "[General info] Build Platform    : " + Utils.getBuildPlatform()
                + " (API Level:" + Utils.getApiLevel() + ")");
        Log.d(LOG_TAG, "[General info] Build Date        : " + Utils.getBuildDate());
        Log.d(LOG_TAG, "[General info] Device Model      : " + Utils.getDeviceModel());
        Log.d(LOG_TAG, "[General info] Device ID         : " + Utils.getDeviceId());

        // output info about known status
        LogUtils.logNetworkInfo(mNetworkCtrl.getEvents().getConnectivityCtrl());

        boolean mediaChanged = false;

        ISettings.MediaSettings ms = new ISettings.MediaSettings();
        mSettings.readMediaSettings(ms);

        // Runs once per installation, until the flag is stored. Devices other than Samsung and HTC
        // Evo 4G get MediaRecorder.AudioSource.MIC, written as "1". Samsung and HTC Evo 4G get
        // "2". Either branch sets the flag, so mediaChanged becomes true.
        if (!ms.mBoolAudioSourceFixApplied)
        {
            if (!Utils.isSamsung() && !Utils.isHTCEvo4G())
            {
                ms.mStringAudioSource = Integer.toString(MediaRecorder.AudioSource.MIC);
                ms.mBoolAudioSourceFixApplied = true;
                Log.d(LOG_TAG,
                        "Audio input source fix, new value = " + ms.mStringAudioSource);
            } else
            {
                ms.mStringAudioSource = "2";
                ms.mBoolAudioSourceFixApplied = true;
                Log.d(LOG_TAG,
                        "Audio input source fix, new value = " + ms.mStringAudioSource);
            }
            mediaChanged = ms.mBoolAudioSourceFixApplied;
        }

        // Sets the clock rate once to "16000" and marks the fix as applied.
        if (!ms.mBoolClockRateFixApplied)
        {
            ms.mStringClockRate = Integer.toString(16000);
            ms.mBoolClockRateFixApplied = true;
            mediaChanged = true;
            Log.d(LOG_TAG, "Sample rate fix, new value = " + ms.mStringClockRate);
        }

        // Settings are written only when a fix was applied. Later starts with both flags already
        // set skip the write.
        if (mediaChanged)
        {
            // write settings
            mSettings.writeMediaSettings(ms);
        }
    }

    @Override
    public Context getContext()
    {
        return mContext;
    }

    @Override
    public IUIController getUIController()
    {
        return mUiCtrl;
    }

    @Override
    public ISettings getSettings()
    {
        return mSettings;
    }

    /**
     * Called when call is intercepted
     * @param numberToDial  - newly dialed number composed from media pref settings.
     */
    @Override
    public void callIntercepted(String numberToDial)
    {
        // Dials the intercepted number through the phone UI controller, with an empty second
        // argument.
        mUiCtrl.getPhoneUICBase().getUICtrlEvents().call(numberToDial, "");
    }

    @Override
    public void onDataConnected(INetworkCtrlObserver.EConnType conType)
    {
        // Records the connection type for code that reads it through ICtrlContext.
        mSMContext.setConnectionType(conType);
    }

    @Override
    public void onDataDisconnected()
    {
        mSMContext.setConnectionType(INetworkCtrlObserver.EConnType.eNone);
    }

    /**
     * State-machine context that keeps only the connection type. The type is null until the first
     * network callback, and Post does nothing with its Runnable.
     */
    public class ControllerContext implements ICtrlContext
    {
        private EConnType mConnType;

        public ControllerContext(Controller controller, boolean init)
        {
        }

        @Override
        public EConnType getConnectionType()
        {
            return mConnType;
        }

        @Override
        public void setConnectionType(EConnType type)
        {
            mConnType = type;
        }

        @Override
        public void Post(final Runnable r)
        {
        }
    }

    /**
     * The state-machine callbacks below take no action.
     */
    @Override
    public <P, T extends BaseState<ICtrlContext>> void onCurrentStateChanged(T newState,
            P extraData)
    {
    }

    @Override
    public <T, P, K extends BaseState<ICtrlContext>> void onNewStateEntered(K newState,
            T onEnterData, P extraData)
    {
    }

    @Override
    public void onStateExited(BaseState<ICtrlContext> state)
    {
    }

    @Override
    public void onNewStateCreated(BaseState<ICtrlContext> newState)
    {
    }

    @Override
    public <T> void onEventNotHandled(T event)
    {
    }

    @Override
    public IController getEvents()
    {
        // The controller is its own event interface, so getEvents callers get this object.
        return this;
    }

    @Override
    public void onStartCtrl(com.lanvino.common.controller.IController controller, Context context)
    {
    }

    @Override
    public void onReadyCtrl()
    {
    }

    /**
     * Failures during shutdown are logged here and not passed on to the caller.
     */
    @Override
    public void onDestroyCtrl()
    {
        try
        {
            shutDown();
        } catch (Throwable e)
        {
            Log.e(LOG_TAG, "shutDown failed", e);
        }
    }

    @Override
    public void onRCShuttingDown(IRealCtrlBase<? extends IRealCtrlObserver, ?> r)
    {
        // Uses an exact class match, so a subclass of LoginController would not trigger the check.
        if (r.getClass() == LoginController.class)
        {
            // Only acts after shutDown has set the flag. A login controller shutting down on its
            // own does not tear down the rest.
            if (mShuttingDown)
            {
                try
                {
                    stop();
                } catch (Throwable e)
                {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onAccountStatusChanged(IAccountReadOnly currentAccount,
            EAccountStatus eAccoutStatus, int errorCode, String errorMessage)
    {

    }

    @Override
    public IRealCtrlBase<ILoginCtrlObserver, ILoginCtrlEvents> getLoginCtrl()
    {
        return mLoginCtrl;
    }

    @Override
    public IRealCtrlBase<INetworkCtrlObserver, INetworkCtrlEvents> getNetworkCtrl()
    {
        return mNetworkCtrl;
    }

    @Override
    public IRealCtrlBase<ILicenseCtrlObserver, ILicenseCtrlActions> getLicenseCtrl()
    {
        return mLicenseCtrl;
    }

    @Override
    public void shutDown() throws Throwable
    {
        Log.d(LOG_TAG, "shutdown()");
        // On a repeated call, stop runs immediately. The login and license controllers are then
        // asked to shut down again.
        if (mShuttingDown)
        {
            Log.e(LOG_TAG, "second controller shutdown - bad");
            stop();
        }

        // The flag is set before the login controller shuts down. That way its shutting-down
        // notification, even one sent during this call, makes onRCShuttingDown call stop.
        mShuttingDown = true;
        mLoginCtrl.shutDown();
        mLicenseCtrl.shutDown();
    }

    @Override
    public void stop() throws Throwable
    {
        // Detaching first keeps login and network callbacks from reaching this controller while
        // its parts are torn down.
        mLoginCtrl.getObservable().detachObserver(this);
        mNetworkCtrl.getObservable().detachObserver(this);
        mNetworkCtrl.shutDown();
        mUiCtrl.close();
        mContext.unregisterReceiver(mBrodcastRecCallIntercept);
        // Observers are notified last, after the network controller, UI and receiver are released.
        fireControllerShutdown();
    }

    /**
     * Calls onRCShuttingDown on each attached IControllerObserver, passing this controller.
     */
    void fireControllerShutdown()
    {
        final Controller controller = this;
        notifyObserver(new INotificationAction<IControllerObserver>()
        {
            public void execute(IControllerObserver a_observer)
            {
                a_observer.onRCShuttingDown(controller);
            }; // end of execute()
        });
    }

    @Override
    public void playDTMF(int tone)
    {
        // Cancels any pending stop so an earlier key's timer cannot cut off the new tone. For
        // example, with presses at 0 ms and 10 ms, the tone is stopped at 40 ms, not 30 ms.
        mToneHandle.removeCallbacks(mStopToneTask);

        mToneHandle.postDelayed(mStopToneTask, 30);

        toneGenerator.startTone(tone);
    }

}
