/*
 * Base class for the phone screens: it caches the phone, status bar and video UI controllers, and
 * registers itself as an observer of the phone, accounts and video controllers between onCreate
 * and onDestroy. Most observer callbacks are empty hooks for subclasses; a few react directly with
 * the grab-call prompt or the rating dialog. While a call is shown, activateProximitySensor starts
 * sensor events that onSensorChanged turns into darkening the screen at once and lighting it again
 * only after a delay checked in onTimeout. deactivateProximitySensor undoes the window flags, the
 * darkening and the timer. Subclasses call setupAudioBeforeCall and setupAudioAfterCall around
 * calls to adjust the microphone mute and the volume stream.
 */
package com.lanvino.voip.ui.phone;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;

import com.lanvino.common.connectivity.IConnectivityCtrlObserver;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.AccountsChangeInfo;
import com.lanvino.common.controller.accounts.EAccountStatus;
import com.lanvino.common.controller.accounts.VoiceMail;
import com.lanvino.common.controller.commlog.ICommLog;
import com.lanvino.common.controller.network.INetworkCtrlObserver;
import com.lanvino.common.controller.phone.IPhoneCtrlEvents;
import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.common.suainterface.VideoData;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.timer.ITimerTask;
import com.lanvino.common.util.timer.TimeoutTask;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.dialogs.ApplicationRater;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.BaseScreen;
import com.lanvino.voip.uicontroller.IUIBaseType;
import com.lanvino.voip.uicontroller.accounts.IAccountsUiCtrlObserver;
import com.lanvino.voip.uicontroller.phone.IPhoneUIEvents;
import com.lanvino.voip.uicontroller.phone.IPhoneUIObserver;
import com.lanvino.voip.uicontroller.statusbar.INotificationsUiController;
import com.lanvino.voip.uicontroller.video.IVideoUICtrlEvents;
import com.lanvino.voip.uicontroller.video.IVideoUICtrlObserver;

import java.util.ArrayList;
import java.util.Timer;

/**
 * Implements SensorEventListener for the proximity readings and ITimerTask so that a TimeoutTask
 * built on this object calls back onTimeout.
 */
public abstract class PhoneBaseScreen extends BaseScreen implements SensorEventListener, ITimerTask, IPhoneUIObserver, IAccountsUiCtrlObserver, IVideoUICtrlObserver {
    private final static String LOG_TAG = "PhoneScreen";
    protected EditText mEditText;
    protected ImageView mEditTextClearButton;
    /**
     * Delay in milliseconds, used both when scheduling the re-enable task and as the minimum time
     * onTimeout requires since mTimerSet.
     */
    private static final int smDisplayDelay = 500;
    /**
     * Static, so one value is shared by every phone screen instance; here it is only read and
     * written through getProximitySensorLock and setProximitySensorLock.
     */
    private static boolean mProximitySensorLock = false;
    
    private IPhoneUIEvents mPhoneUICtrl;
    private INotificationsUiController mStatusBarUICtrl;
    private IVideoUICtrlEvents mVideoUICtrl;
    /**
     * Stream to restore on the main activity once a call ends; null means there is nothing to
     * restore.
     */
    private Integer mVolumeControlStream = null;
    private SensorManager mSensorManager;
    private Sensor mProximitySens;
    /**
     * Non-null only while a delayed screen re-enable is pending; onSensorChanged checks it so a
     * second "far" reading does not schedule a second task.
     */
    private TimeoutTask mProximityTask;
    private Timer mProximityTimer;
    /**
     * Time in milliseconds when the pending task was scheduled; onTimeout resets it to 0 after it
     * handles the task.
     */
    private long mTimerSet = 0;
    /**
     * Last proximity reading, taken from the first value of the sensor event.
     */
    private float mCurrentDistance;

    // Shows the clear button and shrinks the phone number text as it grows longer
    protected TextWatcher mPhoneNumberTextWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence aText, int aStart, int aBefore, int aCount) {}

        @Override
        public void beforeTextChanged(CharSequence aText, int aStart, int aCount, int aAfter) {}

        @Override
        public void afterTextChanged(Editable aText) {
            // The clear button follows the raw length, spaces included, while the size choice
            // below uses the trimmed length.
            if (aText.toString().length() > 0) {
                mEditTextClearButton.setVisibility(View.VISIBLE);
            } else {
                mEditTextClearButton.setVisibility(View.GONE);
            }
            // Example: 7 trimmed characters keep the normal size, 8 to 13 use the smaller size,
            // and 14 or more use the smallest size; sizes come from integer resources in sp.
            int threshold1 = 8;
            int threshold2 = 14;
            int length = aText.toString().trim().length();
            int normalSize = getMainActivity().getResources().getInteger(R.integer.textSizePhoneBox);
            int smallerSize = getMainActivity().getResources().getInteger(R.integer.textSizePhoneBoxSmaller);
            int smallestSize = getMainActivity().getResources().getInteger(R.integer.textSizePhoneBoxSmallest);
            if (threshold1 <= length && length < threshold2) {
                mEditText.setTextSize(TypedValue.COMPLEX_UNIT_SP, smallerSize);
            } else if (threshold2 <= length) {
                mEditText.setTextSize(TypedValue.COMPLEX_UNIT_SP, smallestSize);
            } else {
                mEditText.setTextSize(TypedValue.COMPLEX_UNIT_SP, normalSize);
            }
        }
    };

    /**
     * Caches the controller interfaces once; when no video UI base exists, mVideoUICtrl stays null
     * and getVideoUICtrl returns null.
     */
    public PhoneBaseScreen(MainActivity aMainActivity) {
        super(aMainActivity);
        mPhoneUICtrl = getMainActivity().getUIController().getPhoneUICBase().getUICtrlEvents();
        mStatusBarUICtrl = getMainActivity().getUIController().getStatusBarUICBase().getUICtrlEvents();
        IUIBaseType.VideoInterface videoCBase = getMainActivity().getUIController().getVideoUICBase();
        if (videoCBase != null) {
        	mVideoUICtrl = getMainActivity().getUIController().getVideoUICBase().getUICtrlEvents();
        }
    }

    @Override
    protected void onCreate() {
        super.onCreate();
        
        // attach observers
        getMainActivity().getUIController().getPhoneUICBase().getObservable().attachObserver(this);
        getMainActivity().getUIController().getAccountsUICBase().getObservable().attachObserver(this);
        IUIBaseType.VideoInterface videoUIBase = getMainActivity().getUIController().getVideoUICBase();
        if (videoUIBase != null) {
            videoUIBase.getObservable().attachObserver(this);
        }
    }
    
    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // detach observers
        getMainActivity().getUIController().getPhoneUICBase().getObservable().detachObserver(this);
        getMainActivity().getUIController().getAccountsUICBase().getObservable().detachObserver(this);
        if (getMainActivity().getUIController().getVideoUICBase() != null) {
            getMainActivity().getUIController().getVideoUICBase().getObservable().detachObserver(this);
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    public void refreshForDataConnection(INetworkCtrlObserver.EConnType aNetworkType) {}

    @Override
    public void onDataConnectionStatusChanged(INetworkCtrlObserver.EConnType aNetworkType) {}

    @Override
    public void onNativeCallTerminated() {
        getMainActivity().dismissGrabCallPrompt();
    }

    @Override
    public void onPhoneStatusChanged(IPhoneUIEvents.EPhoneUIState aState, Object[] aParams) {
        // child can refresh if necessary
    }

    @Override
    public void onWiredHeadsetStateChanged(boolean aWired) {}

    @Override
    public void onPktLossInfo(int aPktLossPerc) {}

    @Override
    public void onPoorNetworkQuality(boolean aPoor) {}

    @Override
    public void onGoodQualityProven() {
        // A call that proves good quality is the trigger for asking the user to rate the
        // application.
        ApplicationRater.showRateDialog(getMainActivity(), true);
    }

    @Override
    public void onPrimaryAccountChanged(Account aPrimaryAccount) {}

    @Override
    public void onServiceStatusChanged(IConnectivityCtrlObserver.EServiceState aServiceStatus) {}

    @Override
    public void onAccountStatusChanged(Account aAccount) {
        // Delegates to the four-argument overload with icon 0 and a null message, using the
        // account's current status.
        onAccountStatusChanged(aAccount, aAccount.getAccountStatus(), 0, null);
    }

    /**
     * Shows the grab-call prompt whatever the status, icon or message; subclasses can override
     * this to react to the status.
     */
    public void onAccountStatusChanged(Account aAccount, EAccountStatus aStatus, int aIcon, String aMsg) {
        getMainActivity().displayGrabCallPrompt();
    }

    @Override
    public void onAccountsChanged(AccountsChangeInfo aInfo) {}

    public void onAccountChangedDeletedOrAdded(Account aAccount) {}

    @Override
    public void onAccountVMNumberChanged(VoiceMail vm) {}

    @Override
    public void onPhoneUIShutdown() {}

    @Override
    public void onSetPhoneNumber(String aPhoneNumber) {}

    public void setupAudioBeforeCall() {
        // Works on a copy of the call list, so the size check reflects the calls at this moment.
        ArrayList<CallData> mCalls = getPhoneUICtrl().getCallListCopy();
        //if there are no calls then unmute microphone
        if (mCalls.size() == 0) {
            getPhoneUICtrl().setMicrophoneMute(false);
        }
    }

    public void setupAudioAfterCall() {
        // after call has ended
        // set audio settings if there was no other call left
        ArrayList<CallData> mCalls = getPhoneUICtrl().getCallListCopy();
        // One entry is taken as the call that is ending, so the microphone is unmuted only when no
        // other call is left.
        if (mCalls.size() == 1) {
            getPhoneUICtrl().setMicrophoneMute(false);
        }
        // Restores the stream saved with setVolumeControlStream, then clears it so it is applied
        // only once per saved value.
        if (mVolumeControlStream != null) {
            getMainActivity().setVolumeControlStream(mVolumeControlStream);
            mVolumeControlStream = null;
        }
    }

    public void activateProximitySensor() {
        // No sensor is registered on an emulator, so onSensorChanged never runs there and the
        // screen is never darkened.
        if (Utils.isEmulator()) {
            Log.d(LOG_TAG, "Emulator doesn't have proximity sensor");
        } else {
            Log.i(LOG_TAG, "activateProximitySensor()");
            // The system feature check runs before asking the SensorManager, so devices without
            // the sensor skip registration entirely.
            Boolean supported = Utils.getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_PROXIMITY);
            if (supported) {
                mSensorManager = (SensorManager) getMainActivity().getSystemService(Context.SENSOR_SERVICE);
                mProximitySens = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
                if (mProximitySens != null) {
                    // The timer is created only after registration succeeds; onSensorChanged
                    // schedules on it, so events arrive only once it exists. Fullscreen is forced
                    // while the sensor is active.
                    if (mSensorManager.registerListener(this, mProximitySens, SensorManager.SENSOR_DELAY_UI)) {
                        Log.d(LOG_TAG, "Proximity Sensor found and registered");
                        mProximityTimer = new Timer();
                        Window aWin = getMainActivity().getWindow();
                        aWin.clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                        aWin.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                    } else {
                        // On any failure both fields are cleared, so deactivateProximitySensor
                        // skips unregistering and any stray event is logged as unexpected.
                        Log.w(LOG_TAG, "Can't get Proximity Sensor!");
                        mProximitySens = null;
                        mSensorManager = null;
                    }
                } else {
                    Log.w(LOG_TAG, "Can't get Proximity Sensor!");
                    mProximitySens = null;
                    mSensorManager = null;
                }
            } else {
                Log.i(LOG_TAG, "Device doesn't have Proximity Sensor");
                mProximitySens = null;
                mSensorManager = null;
            }
        }
    }

    /**
     * Can be called when the sensor was never activated: unregistering depends on mProximitySens,
     * but the window flags are always restored and the screen undarkened.
     */
    public void deactivateProximitySensor() {
        Log.i(LOG_TAG, "deactivateProximitySensor()");
        if (mProximitySens != null) {
            mSensorManager.unregisterListener(this, mProximitySens);
            mProximitySens = null;
            mSensorManager = null;
            Log.d(LOG_TAG, "Proximity Sensor unregistered");
        }
        Window aWin = getMainActivity().getWindow();
        aWin.addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        aWin.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        getMainActivity().darkenWholeScreen(false);

        // Cancelling the timer drops any pending re-enable task, so onTimeout is not called after
        // deactivation.
        if (mProximityTimer != null) {
            mProximityTimer.cancel();
            mProximityTimer = null;
            mProximityTask = null;
        }
    }

    /**
     * Reading below 1 is always close; up to 5 counts as close only when below the sensor's
     * maximum range, and on one device model a reading of exactly 5 counts as far. Example: max
     * range 5 and reading 5 is far; max range 8 and reading 3 is close. Needs mProximitySens set
     * whenever the reading is between 1 and 5.
     */
    public boolean isPhoneClose() {
        return (mCurrentDistance < 1 ||
                (mCurrentDistance <= 5 &&
                    !(Utils.getDeviceModel().contains("LG-P769") && mCurrentDistance == 5) &&
                    mCurrentDistance < mProximitySens.getMaximumRange()));
    }

    @Override
    public void onTimeout() {
        Log.d(LOG_TAG, "onTimeout()");

        // Additional check to enable screen when ear is away.
        // Checking if enough time passed since a sensor
        // event arrived and we're still on the phone.
        long currentTime = System.currentTimeMillis();
        // Example: task scheduled at 1000 ms and run at 1500 ms gives 500 ms, which passes; a
        // reset mTimerSet of 0 or a cleared task makes this a no-op.
        if (mProximityTask != null && mTimerSet > 0 && (currentTime - mTimerSet >= smDisplayDelay) ) {
            Log.i(LOG_TAG, "Timer for Proximity done");
            //Cancel timer
            if (mProximityTimer != null) {
                // Clears the pending task so the next "far" reading in onSensorChanged can
                // schedule a new one.
                mProximityTask.cancel();
                mProximityTask = null;
                mTimerSet = 0;
            }
            // The distance is checked again because the phone may have come close during the
            // delay; the screen is lit only if it is still darkened.
            if (!isPhoneClose() && getMainActivity().isWholeScreenDarkened()) {
                Log.d(LOG_TAG, "Proximity - screen enabled");
                getMainActivity().darkenWholeScreen(false);
            } else {
                Log.i(LOG_TAG, "Proximity is Close again");
            }            
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {}

    @Override
    public void onSensorChanged(SensorEvent event) {
        Log.d(LOG_TAG, "onSensorChanged started");

        if (mProximitySens != null) {
            // A reading is stored before the activity check, so isPhoneClose in onTimeout sees the
            // latest value.
            mCurrentDistance = event.values[0];
            Log.i(LOG_TAG, "Sensor Value: " + mCurrentDistance);
            Log.i(LOG_TAG, "sensor maxRange: " + mProximitySens.getMaximumRange());

            if (getMainActivity() == null) {
                Log.e(LOG_TAG, "getMainActivity is null during call of onSensorChanged!");
                return;
            }

            // A far reading never lights the screen at once: it only starts the delayed re-enable,
            // and only if the screen is darkened.
            if (isPhoneClose() == false) {
                if (getMainActivity().isWholeScreenDarkened()) {
                    // Timer has not been started yet
                    if (mProximityTask == null) {
                        mTimerSet = System.currentTimeMillis();
                        Log.i(LOG_TAG, "Timer for Proximity started");
                        mProximityTask = new TimeoutTask(this);
                        // Relies on mProximityTimer created in activateProximitySensor; onTimeout
                        // runs after smDisplayDelay.
                        mProximityTimer.schedule(mProximityTask,smDisplayDelay);
                   } else {
                        Log.i(LOG_TAG, "Second call to enable screen, ignore");
                    }
                } else {
                    Log.i(LOG_TAG, "Timer for Proximity not started");
                }
            } else {
                // A close reading darkens at once and cancels any pending re-enable, so a brief
                // gap cannot light the screen while at the ear.
                getMainActivity().darkenWholeScreen(true);
                if(mProximityTask != null) {
                    mProximityTask.cancel();
                    mProximityTask = null;
                }
                Log.d(LOG_TAG, "Proximity - screen disabled");
            }

            Log.d(LOG_TAG, "onSensorChanged done");
        }
        else {
            Log.e(LOG_TAG, "Received sensor event when not registered");
        }
    }

    /**
     * Reads the static lock shared by all phone screens.
     */
    protected boolean getProximitySensorLock(){
        return mProximitySensorLock;
    }
    
    protected void setProximitySensorLock(boolean proximitySensorLock){
        mProximitySensorLock = proximitySensorLock;
    }
    
    public IPhoneUIEvents getPhoneUICtrl() {
        return mPhoneUICtrl;
    }
    /**
     * The phone controller itself, for the call actions the phone UI controller does not offer.
     */
    public IPhoneCtrlEvents getPhoneCtrl() {
        return Controllers.get().phone;
    }
    public INotificationsUiController getStatusBarUICtrl() {
        return mStatusBarUICtrl;
    }
    public IVideoUICtrlEvents getVideoUICtrl() {
        return mVideoUICtrl;
    }
    public Integer getVolumeControlStream() {
        return mVolumeControlStream;
    }
    /**
     * The stored stream is applied and cleared by setupAudioAfterCall.
     */
    public void setVolumeControlStream(Integer aStream) {
        mVolumeControlStream = aStream;
    }
    
    @Override
    public void onNoAudioFix(CallData aCallData, INetworkCtrlObserver.EConnType aNetworkType) {}
    @Override
    public void onNewCommLog(ICommLog aCommLog) {}
    @Override
    public void onSetAddCallPhoneNumber(String aPhoneNumber) {}
    public void OnCallVideoStateChanged(CallData aCall) {}
    @Override
    public void onVideoStateChanged(IVideoUICtrlEvents.EVideoUIState aState, VideoData aData) {}
    @Override
    public void OnCallDataUpdated(CallData aCall) {}

    // Phone UI events of the newer phone UI controller that these screens do not react to.
    @Override
    public void onBlueToothStateChanged(boolean aOn) {}
    @Override
    public void onCallQualityChanged(int aQuality) {}
    @Override
    public void onForceCallUi() {}
    @Override
    public void onMicrophoneMuteStateChanged() {}
    @Override
    public void onMissedCall() {}
    /**
     * Generic event hook of the phone UI controller, left empty for subclasses to override.
     */
    @Override
    public void onUIEventCallback(int aEventId, Object[] aParams) {}
}
