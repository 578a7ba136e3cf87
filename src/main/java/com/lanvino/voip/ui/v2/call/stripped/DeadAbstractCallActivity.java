/*
 * Base activity for an in-call screen that keeps a snapshot of the phone's calls (active, other,
 * incoming, held and conference calls, plus phone state) and turns it into a status label and an
 * elapsed-time string. onCreate creates the Handler in continueOnCreate, and loadPhoneData needs
 * it later to post onPhoneDataLoaded. onStart reloads the snapshot, asks for the microphone, shows
 * the window over the lock screen for incoming or ringing states and keeps the screen on; onStop
 * undoes these and cancels any running contact lookup. Phone-state, video-state and call-data
 * callbacks all rebuild the snapshot through loadPhoneData. Subclasses supply the listener that
 * receives contact lookups started by updateContactData.
 */
package com.lanvino.voip.ui.v2.call.stripped;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.SystemClock;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

import com.android.debug.hv.ViewServer;
import com.lanvino.common.controller.ClientConfig;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.AccountsChangeInfo;
import com.lanvino.common.controller.accounts.IAccountsCtrlObserver;
import com.lanvino.common.controller.accounts.VoiceMail;
import com.lanvino.common.controller.commlog.ICommLog;
import com.lanvino.common.controller.contact.local.data.ContactFullInfo;
import com.lanvino.common.controller.network.INetworkCtrlObserver;
import com.lanvino.common.controller.phone.IPhoneCtrlEvents;
import com.lanvino.common.controller.phone.IPhoneCtrlObserver;
import com.lanvino.common.controller.video.IVideoCtrlObserver;
import com.lanvino.common.controller.video.VideoData;
import com.lanvino.common.mdm.gd.GoodLibraryWrapper;
import com.lanvino.common.observers.IPermissionObserver;
import com.lanvino.common.permission.IPermissionCallback;
import com.lanvino.common.permission.PermissionHandler;
import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.common.uiframework.coloring.Coloring;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.voip.ui.custom.CustomToast;
import com.lanvino.voip.ui.phone.helpers.CallContactLoader;
import com.google.android.gms.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class DeadAbstractCallActivity extends AppCompatActivity
		implements IAccountsCtrlObserver, IPhoneCtrlObserver, IVideoCtrlObserver, IPermissionObserver, IPermissionCallback {

	/**
	 * Instance-level log tag shared by every log line in this class.
	 */
	private final String TAG = DeadAbstractCallActivity.class.getSimpleName();
	
	/** Member variable(s) */
	protected int mSavedVolumeStreamControl = -1;
	
    /**
     * Screen ids compared in onCallScreenCreated and onCallScreenChanged only to choose the "CALL"
     * or "VIDEO" text in the log.
     */
    public final static int CALL_SCREEN = 0;
    public final static int VIDEO_SCREEN = 1;
	
    /* Members */
	private Handler mHandler;
	
	/**
	 * Call snapshot, replaced as a whole on every loadPhoneData; null until the first load.
	 */
	private CallData mActiveCall, mOtherCall, mIncomingCall;
	/**
	 * New lists are created on each load, and the getters below hand out these same list objects,
	 * so callers see the current snapshot's lists directly.
	 */
	private List<CallData> mHeldCalls, mCalls, mCallsInConference;
	
	private boolean mIsConference, mIsVideo;
	public boolean isVoiceMail() { return mIsVoiceMail; }

    public CallData getActiveCall() { return mActiveCall; }
    public List<CallData> getHeldCalls() { return mHeldCalls; }
    public List<CallData> getCalls() { return mCalls; }
    public CallData getOtherCall() { return mOtherCall; }
    public CallData getIncomingCall() { return mIncomingCall; }
    public IPhoneCtrlEvents.EPhoneState getPhoneState() { return mPhoneState; }
    public boolean isConference() { return mIsConference; }
    public boolean isVideo() { return mIsVideo; }
    public List<CallData> getCallsInConference() { return mCallsInConference; }


    private ContactFullInfo mActiveContact; // Contact

    public ContactFullInfo getActiveContact() {
        return mActiveContact;
    }
    
    public void setActiveContact(ContactFullInfo activeContact){
    	mActiveContact = activeContact;
    }
    
    // Private Members
    private IPhoneCtrlEvents.EPhoneState mPhoneState;
    /**
     * Keyed by view and handed out mutably by getButtonStates, so callers can read and write panel
     * button states in place.
     */
    private Map<android.view.View, EPanelButtonState> mButtonStates = new HashMap<>();
    private boolean mIsVoiceMail;
    
    /**
     * At most one contact lookup is kept here: updateContactData cancels the previous one before
     * starting another, and continueOnStop cancels it and sets this to null.
     */
    private CallContactLoader mAsyncUpdater;

    public enum EPanelButtonState {
        GONE,
        INVISIBLE,
        VISIBLE,
        DISABLED,
     }

    public Map<View, EPanelButtonState> getButtonStates(){
        return mButtonStates;
    }

    /**
     * Precedence is: no phone state gives an empty label, then conference, then video, then the
     * phone state, and inside eInCall the active call's hold flags and then its own call state.
     */
    protected String getCallState() {
        if(getPhoneState() == null)
            return getString(R.string.tEmptyString);
        else if(mIsConference){ // Check to see how many calls are on hold
            // In a conference this reads the first two entries of mCalls, so that list must hold
            // at least two calls. Example: neither is held locally and both are held remotely,
            // which gives tOnHoldbyOtherParty; if only one is held remotely, the label is
            // tConference.
            if(!mCalls.get(0).getOnHold() && !mCalls.get(1).getOnHold() ){ // If neither are locally on hold--
                if(mCalls.get(0).getRemoteHold() && mCalls.get(1).getRemoteHold()) // If both are remotely on hold
                    return getString(R.string.tOnHoldbyOtherParty);
                else // They are not on hold, so you must be in a conference call
                    return getString(R.string.tConference);
            }
            else{ // One or both are locally on hold
                // Reached when either call, or both, is held on this side.
                return getString(R.string.tOnHold);
            }
        }
        else if(mIsVideo){
            return getString(R.string.tVideoNumber);
        }

        switch(getPhoneState()) {
			// Idle and ended states share the call-ended label.
			case eIdle:
			case eCallEnded:
			    return getString(R.string.tPhoneTabCallEnded);
			case eRinging:
			    return getString(R.string.tOutgoingCallGenband);
			case eIncomingVoipCall:
			    return getString(R.string.tIncomingCallFrom);
			case eInCall:
			    // If there is no active call, the case falls through to default and returns the
			    // empty string.
			    if(mActiveCall != null) {
			        // Hold states take precedence over the call state
			        if(mActiveCall.getOnHold())
                        return getString(R.string.tOnHold);
			        if (mActiveCall.getRemoteHold()) {
			            return getString(R.string.tOnHoldbyOtherParty);
			        }
			        
                    // Early, reset and null call states show no label; states not listed fall back
                    // to tInCall.
                    switch(mActiveCall.getCallState()) {
                        case STATE_CONFIRMED:
                            return getString(R.string.tInCall);
                        case STATE_ATTEMPT_OUTCALL:
                        case STATE_CALLING:
                            return getString(R.string.tOutgoingCallGenband);
                        case STATE_INCOMING:
                            return getString(R.string.tIncomingCallFrom);
                        case STATE_CONNECTING:
                            return getString(R.string.tConnecting);
                        case STATE_ON_HOLD:
                            return getString(R.string.tOnHold);
                        case STATE_DISCONNECTED:
                            return getString(R.string.tPhoneTabCallEnded);
                        case STATE_EARLY:
                        case STATE_RESET:
                        case STATE_NULL:
                            return getString(R.string.tEmptyString);
                        default:
                            return getString(R.string.tInCall);
                    } 
			    }
			default:
			    return getString(R.string.tEmptyString);
		}
	}
	
	/**
	 * In a conference with more than one call, the larger of the first two timers is used as the
	 * start. Because the timers are subtracted from uptimeMillis, the larger value is the later
	 * start and gives the shorter duration. Example: timers 5,000 and 9,000 give a start of 9,000.
	 */
	protected String getCallTime() {
	    if(mIsConference && mCallsInConference.size() > 1) {
	        long startMs = mCallsInConference.get(0).getCallTimer() > mCallsInConference.get(1).getCallTimer() ? 
	                   mCallsInConference.get(0).getCallTimer() : mCallsInConference.get(1).getCallTimer();
	        
            // Adding 500 before dividing rounds to the nearest second. Example: start 10,000 ms
            // and now 75,600 ms give (65,600 + 500) / 1000 = 66, shown as "01:06". Timers must
            // come from the uptimeMillis clock for this difference to be the elapsed time.
            long currentMs = SystemClock.uptimeMillis();
            long duration = (currentMs - startMs + 500) / 1000;
            return getTimeString(duration);
	    }
	    else if(mActiveCall != null) {
    		switch(mActiveCall.getCallState()) {
    		case STATE_CONFIRMED: {
                long startMs = mActiveCall.getCallTimer();
                long currentMs = SystemClock.uptimeMillis();
                long duration = (currentMs - startMs + 500) / 1000;
                return getTimeString(duration);
            }
    		// Calls that are not yet connected show no timer.
    		case STATE_ATTEMPT_OUTCALL:
	    	case STATE_CALLING:
    		case STATE_INCOMING:
            case STATE_CONNECTING:
                return "";
    		case STATE_DISCONNECTED:
				return "";
    		case STATE_EARLY:
    		case STATE_RESET:
    		case STATE_NULL:
    			return "";
			// Any other state, STATE_ON_HOLD among them, keeps showing the elapsed time from the
			// call's timer.
			default: {
                long startMs = mActiveCall.getCallTimer();
                long currentMs = SystemClock.uptimeMillis();
                long duration = (currentMs - startMs + 500) / 1000;
                return getTimeString(duration);
            }
    		}
	    }
		// Reached with no active call and no multi-call conference.
		return "";
	}
	
	// Private Methods
	private String getTimeString(long duration){
	    StringBuilder sb = new StringBuilder();
	    
	    if(duration<3600){
	    	// Minutes need no modulo here because duration below 3600 keeps duration/60 below 60.
	    	sb.append(duration/60 < 10 ? "0" + duration/60 : duration/60).append(":");
    		sb.append(duration%60 < 10 ? "0" + duration%60 : duration%60);
	    }else{
    		sb.append(duration/3600 < 10 ? "0" + duration/3600 : duration/3600).append(":");
	    	sb.append((duration/60)%60 < 10 ? "0" + (duration/60)%60 : (duration/60)%60).append(":");
	    	sb.append(duration%60 < 10 ? "0" + duration%60 : duration%60);
	    }
	    return sb.toString();
	}
	
    // Abstract Methods
    protected abstract CallContactLoader.CallContactListener getScreenContactUpdateListener();

    /**
     * Called from onCreate after super.onCreate. The Handler takes the calling thread's looper,
     * which here is the main thread.
     */
    public void continueOnCreate() {
        mHandler = new Handler(); // MUST BE called on a thread with a looper.

        // **** Check for item in call head
        checkCallHeadId(getIntent());

        // **** Log info for debugging
        logActivityOrigin(getIntent(), "onCreate");

		Log.d(TAG, "Created activity!");
    }

	protected void continueOnStart() {

		// Use our status bar color
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The status bar gets a darkened version of a fixed gray.
            int color = Coloring.get().decodeColor("#303030");
            int darkenColor = Coloring.get().darkenColor(color);
            getWindow().setStatusBarColor(darkenColor);
        }

		// Paired with detachObserver in continueOnStop, so the observer is registered only while
		// the activity is started.
		PermissionHandler.attachObserver(this);
		
		// Runs before the checks below, because the lock-screen decision reads the phone state it
		// sets.
		loadPhoneData();
		
		updateVolumeControlStream();

        // Request code 113 is handled in onRequestPermissionsResult, which shows a toast if the
        // microphone is denied.
        if(!PermissionHandler.checkPermission(this, Manifest.permission.RECORD_AUDIO)) {
            PermissionHandler.requestPermission(this, Manifest.permission.RECORD_AUDIO, 113,
                    LocalString.getStr(R.string.tPermissionMicrophone), this);
        }

		if(getPhoneState() == IPhoneCtrlEvents.EPhoneState.eIncomingVoipCall || getPhoneState() == IPhoneCtrlEvents.EPhoneState.eRinging) {
			Log.d(TAG, "continueOnStart: phoneState = " + getPhoneState() + " - unlockScreen");
			unlockScreen();
		}

		// Cleared again in continueOnStop.
		keepScreenOn(true);
	}

	@Override
	protected void onStart() {
		super.onStart();
		continueOnStart();
	}

	private void continueOnStop() {
		
		keepScreenOn(false);
		
		PermissionHandler.detachObserver(this);

		// cancel(true) allows interrupting a running lookup. Setting the field to null means the
		// next updateContactData starts a fresh task.
		if(mAsyncUpdater != null && !mAsyncUpdater.isCancelled()){
		    mAsyncUpdater.cancel(true);
		    mAsyncUpdater = null;
		}
		
		// Undoes any voice-call stream switch so other screens get the stream that was saved.
		restoreVolumeControlStream();
	}
	
	@Override
	public void onStop() {
		super.onStop();
		continueOnStop();
	}

    public void onCallScreenCreated(int currentScreen) {
        Log.d(TAG, "Swipe screen created: " + (currentScreen == CALL_SCREEN ? "CALL" : "VIDEO"));
    }
	
	public void onCallScreenChanged(int currentScreen, boolean switched) {
	    Log.d(TAG, "Swipe screen changed to: " + (currentScreen == CALL_SCREEN ? "CALL" : "VIDEO"));
	}

    @Override
    protected void onResume() {
        super.onResume();

        if(ClientConfig.get().isDebugMode()) 
            Log.d(TAG, "Resuming activity...");

        // The window is registered with ViewServer in onCreate, focused here and removed in
        // onDestroy.
        ViewServer.get(this).setFocusedWindow(this);
    }

    @Override
    protected void onPause() {
        super.onPause();

        if(ClientConfig.get().isDebugMode())
            Log.d(TAG, "Pausing activity...");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        
        if(PermissionHandler.checkPermission(this, Manifest.permission.RECORD_AUDIO)) {
        }

        ViewServer.get(this).removeWindow(this);
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {

        Log.d(TAG, "Creating activity... " + this);

    	super.onCreate(savedInstanceState);

        // Runs after super.onCreate and before continueOnCreate creates the Handler.
        GoodLibraryWrapper.startGdFragment(this);

        continueOnCreate();

        ViewServer.get(this).addWindow(this);
	}

	/**
	 * Reverses unlockScreen. The wake lock is released only on the one device model that acquires
	 * it, and the window flags are cleared on every device.
	 */
	protected void lockScreen() {
		Log.d(TAG, "lockScreen()");
		// Only this model string uses a wake lock; other devices rely on the window flags alone.
		if(Utils.getDeviceModel().equals("MC40N0")) {
			if(incomingCallWakeLock != null && incomingCallWakeLock.isHeld()) {
				Log.d(TAG, "Release incoming wakelock");
				incomingCallWakeLock.release();
			}
		}
		getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
	}
	
    /**
     * Created once and reused. It is acquired in unlockScreen and released in lockScreen; it is
     * package-private and starts out null.
     */
    PowerManager.WakeLock incomingCallWakeLock = null;
	
	private void unlockScreen() {
		Log.d(TAG, "unlockScreen()");
		if(Utils.getDeviceModel().equals("MC40N0")) {
			PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
			// Tagged with the runtime subclass name. It is acquired without a timeout, so it stays
			// held until lockScreen releases it. The isHeld check avoids a second acquire, because
			// Android wake locks are reference-counted by default.
			if(incomingCallWakeLock == null)
				incomingCallWakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, getClass().getName());
			if(!incomingCallWakeLock.isHeld()) {
				Log.d(TAG, "Acquire incoming wakelock");
				incomingCallWakeLock.acquire();
			}
		}
		// These flags let the call window show over the keyguard, dismiss it and turn the screen
		// on.
		getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
	}
	
	private void keepScreenOn(boolean keepOn) {
		if(keepOn)
			getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		else
			getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

    /**
     * Logs only in debug mode. A missing "CALL_ACTIVITY_ORIGIN" extra is reported as "Unknown".
     */
    private void logActivityOrigin(Intent intent, String sourceMetod) {
        if(ClientConfig.get().isDebugMode()) {
            // Log info for debugging
            String activityOrigin = intent.getStringExtra("CALL_ACTIVITY_ORIGIN");
            if(activityOrigin == null) {
                activityOrigin = "Unknown";
            }
            String action = intent.getAction();
            Log.i(TAG + "_loading", sourceMetod + "(): Loading phone data. Activity origin is " + activityOrigin + ", action is " + action);
        }   
    }

	private void checkCallHeadId(Intent intent){
	}
	
	/**
	 * Every phone, video and call-data callback leads here, so each event rebuilds the whole
	 * snapshot and drops the previous lists and call objects.
	 */
	private void loadPhoneData(){
		
		// Demo data in place of the phone controller state
		mPhoneState = IPhoneCtrlEvents.EPhoneState.eInCall;
        mCalls = new ArrayList<CallData>();
        mHeldCalls = new ArrayList<CallData>();
        mCallsInConference = new ArrayList<CallData>();
        CallData oldActiveCall = mActiveCall;
		mActiveCall = new CallData(1,"demo@voip.example","MY DEMO (DEAD)");
		mIsConference = false;
		mIncomingCall = mActiveCall;
		mOtherCall = null;
		mIsVideo = false;
		
		// Update the active contact, if possible
		if(!mIsConference) {
		    // The contact is cleared on every load and stays null until something calls
		    // setActiveContact.
		    if(mActiveCall != null) {
		        mActiveContact = null;
		    }
		    
            // Without READ_CONTACTS no lookup starts; a later grant under request code 112 starts
            // it from onRequestPermissionsResult.
            if(PermissionHandler.checkPermission(this, Manifest.permission.READ_CONTACTS)) {
                updateContactData();
            }
		}
		else {
		    mActiveContact = null;
		}

		// The flag is reset first and taken from the call only for a single, non-conference,
		// non-video call.
		mIsVoiceMail = false;
		if(!mIsConference && mActiveCall != null && !mIsVideo)
            mIsVoiceMail = mActiveCall.isVoiceMail();

		// onPhoneDataLoaded is posted instead of called directly, so it runs on a later pass of
		// the handler's looper rather than inside the callback that triggered the reload.
		mHandler.post(new Runnable(){
			@Override
			public void run() {
				onPhoneDataLoaded();
			}
		});
	}
	
	/**
	 * Does nothing when there is no active call or the subclass returns a null listener.
	 */
	private void updateContactData() {
	    // Get the update task listener
	    CallContactLoader.CallContactListener contactUpdateListener = getScreenContactUpdateListener();
		if(mActiveCall != null && contactUpdateListener != null) {
			// Stop already running task, if any
			if(mAsyncUpdater != null && !mAsyncUpdater.isCancelled()) {
				mAsyncUpdater.cancel(true);
			}
			// Start the async data updater
			mAsyncUpdater = new CallContactLoader(mActiveCall, contactUpdateListener);
			mAsyncUpdater.execute();
		}
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

        // A new intent to the running activity is logged and then rebuilds the snapshot, just as
        // onCreate and onStart do.
        logActivityOrigin(intent, "onNewIntent");
		
		checkCallHeadId(intent);
		loadPhoneData();
	}
	
	/**
	 * Only logs the snapshot; subclasses can override it to react once loadPhoneData's post has
	 * run.
	 */
	protected void onPhoneDataLoaded() {
		Log.d(TAG, "========== Phone Data Loaded START ==========");
		if(mIsConference) {
			Log.d(TAG, "Phone is in conference");
			if(mCallsInConference != null)
				Log.d(TAG, "Conference calls: " + mCallsInConference.size());
			else
				Log.w(TAG, "Conference calls do not exist!");
		}
		else if(getActiveCall() == null)
			Log.d(TAG, "Phone has no active calls");
		else {
			// loadPhoneData makes the incoming call the same object as the active call, so the
			// active call's URI is the one logged here.
			if(mIncomingCall != null)
				Log.d(TAG, "Phone has an incoming call from: " + getActiveCall().getRemoteUri());
			else {
				Log.d(TAG, "Phone is active with call: " + getActiveCall().getRemoteUri());
				Log.d(TAG, "Active call is in state: " + getCallState());
			}
		}
		if(getOtherCall() == null)
			Log.d(TAG, "Phone does not have the other call");
		else
			Log.d(TAG, "Phone has the other call: " + getOtherCall().getRemoteUri());
		
		// name() requires a non-null phone state; loadPhoneData always sets one before posting
		// this method.
		Log.d(TAG, "Phone is in state: " + getPhoneState().name());
		
		// A null held-call list is logged as zero.
		Log.d(TAG, "Phone has " + (mHeldCalls == null ? 0 : mHeldCalls.size()) + " locally held calls.");
		Log.d(TAG, "========== Phone Data Loaded END ==========" );
	}

	/**
	 * The state argument is only logged; the decision below uses the state reloaded by
	 * loadPhoneData. For eIdle the window flags are cleared before the activity finishes.
	 */
	@Override
	public void onPhoneStateChanged(IPhoneCtrlEvents.EPhoneState state) {
	    
	    Log.e(TAG, "Phone state change to: " + state.name());
	    
		loadPhoneData();
		
		updateVolumeControlStream();
		
		if(getPhoneState() == IPhoneCtrlEvents.EPhoneState.eIdle) {
			Log.d(TAG, "onPhoneStateChanged: phoneState = " + getPhoneState() + " - lockScreen");
			lockScreen();
			finish();
		}
	}
	
	private void updateVolumeControlStream() {
	}
	
	/**
	 * Only restores when a stream was saved, so calling it twice is harmless.
	 */
	private void restoreVolumeControlStream() {
		if(mSavedVolumeStreamControl != -1) {
			setVolumeControlStream(mSavedVolumeStreamControl);
			mSavedVolumeStreamControl = -1;
		}
	}

	/**
	 * Saves the original stream only the first time, so repeated calls don't overwrite it with
	 * STREAM_VOICE_CALL.
	 */
	private void setVolumeControlStreamForVoiceCall() {
		if(mSavedVolumeStreamControl == -1) {
			mSavedVolumeStreamControl = getVolumeControlStream();
		}
		setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
	}

    @Override
    public void onVideoStateChanged(VideoData.EVideoState eEventType, VideoData vd) {
        // vd is only dereferenced when the state is Stopped. A rejected video shows a toast, and
        // every video event then reloads the snapshot.
        if(eEventType == VideoData.EVideoState.Stopped && vd.getVideoRejected()) {
            CustomToast.makeCustText(this, getString(R.string.tVideoNotAvailable), Toast.LENGTH_LONG).show();
        }
        loadPhoneData();
    }

    // **** Extra callbacks not required for call handling

    @Override
    public void OnPktLossInfo(int fractionLost) {}

    @Override
    public void onIncomingCallUiNeeded() {}

    @Override
    public void onForceCallUi() {}

    @Override
    public void onNoAudioFix(CallData callData, INetworkCtrlObserver.EConnType eConnType) {
    }
    
    @Override
    public void OnPowerManagerActivate(){
    }
    
    @Override
    public void OnPowerManagerDeactivate(){
    }
    
    @Override
    public void OnCallDataUpdated(CallData call) {
    	// A null call is logged as "NULL" and still triggers a full reload.
    	Log.d(TAG, "Call data is updated for call: " + (call == null ? "NULL" : call.getRemoteUri()) );
        loadPhoneData();
    }

	@Override
	public void onPoorNetworkQuality(boolean poor) {}

	@Override
	public void OnGoodQualityProven() {}
	
	public void OnVQmonAlert(int id, int threshold, int value, String ref) {}
	
	@Override
	public void OnNewCommLog(ICommLog commLog) {}

    @Override
    public void OnDisplayMessage(String message) {}

	@Override
	public void OnMissedCall() {}
	
	@Override
	public void OnBluetoothStateChanged(boolean state) {}
	
	@Override
	public void OnWiredHeadsetStateChanged(boolean state) {}

    @Override
    public void OnVQmonServerPostFinished(boolean success, Exception e) {}
    
    @Override
    public void OnKeyguardEnable() {
    }
    
    @Override
    public void OnKeyguardDisable() {
    }

    @Override
	public void OnNativeCallTerminated() {}

    @Override
	public void onMicrophoneMuteChanged() {}

    @Override
    public void OnManualHandoff(boolean attemptHandoff) {}

    @Override
    public void onAccountStatusChanged(Account account) {}

    @Override
    public void onAccountsChanged(AccountsChangeInfo accountsChangedInfo) {}

    @Override
    public void onPrimaryAccountChanged(Account newPrimaryAccount) {}

    @Override
    public void onAccountVMNumberChanged(VoiceMail oldVoiceMail) {}

    @Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		
		// An empty result array, as when the request is interrupted, is ignored.
		if(grantResults.length == 0)
			return;
		
		switch(requestCode) {
			case 108:
			case 109:
			// Codes 108, 109 and 113 share one check: any denied entry shows the
			// missing-audio-permission toast. Example: {GRANTED, DENIED} shows it.
			case 113: {
    			boolean allPermissionsGranted = true;
    			for(int grantResult:grantResults) {
    				if(grantResult != PackageManager.PERMISSION_GRANTED) {
    					allPermissionsGranted = false;
    					break;
    				}
    			}
    			if(!allPermissionsGranted) {
    				CustomToast toast = CustomToast.makeCustText(this, R.string.tAudioRecordPermissionMissingText, 2);
    				toast.setGravity(Gravity.CENTER, 0, 0);
    				toast.show();
    			}
            }
    		break;
    		// Only the first result is checked for code 112. If it is granted, the contact lookup
    		// that loadPhoneData skipped now starts.
    		case 112: {
    			if(grantResults[0] ==  PackageManager.PERMISSION_GRANTED){
                    updateContactData();
    			}
            }
    	}
	}

	@Override
	public void onExplanationDialogResult(int requestCode, boolean retry) {
	}

	@Override
	public void onPermissionRequest(String permission, int requestCode, String explanation, boolean showDialog) {
		// showDialog chooses between asking for the permission again and showing the
		// missing-permission alert.
		if(showDialog)
			PermissionHandler.requestPermission(this, permission, requestCode, explanation, this);
		else
			PermissionHandler.showMissingPermissionAlert(this, permission, explanation);
	}

    public void onVpnConnectionFailed(int failReason, String message) {
        // Ignore
    }
}
