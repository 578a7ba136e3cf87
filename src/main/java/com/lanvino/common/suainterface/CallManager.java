/*
 * Bridges a native call engine to the app. Public methods forward call control, DTMF, mute,
 * recording, level and statistics requests to native methods. The private On... callbacks, which
 * native code calls back, build CallData objects and queue them on mCallHandler. That handler, and
 * mUiHandler for display texts, replay the events on the thread that built the singleton and fan
 * them out through two SyncObservableDelegate lists. setController should run before the first
 * getInstance, because the constructor reads gain settings through the controller. An audio test
 * mode connects conference slot 0 to the sound device so per-device transmit levels in txLevels
 * can be set, read and stored while currentDevice is non-null.
 */
package com.lanvino.common.suainterface;

import com.lanvino.common.sdkwrapper.CallData;
import android.media.AudioRecord;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.widget.Toast;

import com.lanvino.common.connectivity.IGenericContext;
import com.lanvino.common.controller.Controller;
import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.IAccountsCtrlActions;
import com.lanvino.common.controller.phone.IPhoneCtrlEvents;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.controller.settings.branding.ECallDispositionMode;
import com.lanvino.common.controller.settings.branding.EDtmfType;
import com.lanvino.common.observers.ICallStateObserver;
import com.lanvino.common.observers.ILogObserver;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.IObservable;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.RecordingUtils;
import com.lanvino.common.util.SyncObservableDelegate;
import com.lanvino.common.util.Utils;

import java.util.List;

public class CallManager implements ICallManager, IObservable<ICallStateObserver>, IGenericContext {
	
	static {
		// Runs once when the class is initialized, so the native libraries are loaded before any
		// native method below can run, including setGlobalReference in the constructor.
		Utils.loadCPLibraries();
	}
	
	/**
	 * Inclusive bounds for transmit gain levels. setTxLevel rejects values outside 1..10, and
	 * every fallback level, including the constructor's default, is the minimum.
	 */
	public static final int AUDIOGAIN_MAX_LEVEL = 10;
	public static final int AUDIOGAIN_MIN_LEVEL = 1;
	/**
	 * Positions of the eight counters that getCallStatistic inserts into the caller's list. They
	 * follow the order of the int array from getCallStatParams: four transmit values, then four
	 * receive values.
	 */
	public static final int TX_PKG    = 0;
	public static final int TX_LOSS   = 1;
	public static final int TX_REORDER= 2;
	public static final int TX_JITTER = 3;
	public static final int RX_PKG    = 4;
	public static final int RX_LOSS   = 5;
	public static final int RX_REORDER= 6;
	public static final int RX_JITTER = 7;
	/**
	 * Conference slot used by the audio test. startAudioTest connects it to port 0, and every
	 * native level call made during a test passes this slot.
	 */
	private static final int AUDIO_TEST_SLOT = 0;
	/**
	 * Device whose level test is running. It is null outside startAudioTest/stopAudioTest, and
	 * while it is null the level accessors return defaults instead of stored values.
	 */
	private AudioCaptureDevice currentDevice;
	private int currentLevel;
	/**
	 * One gain level per AudioCaptureDevice, indexed by ordinal. The constructor fills it from
	 * settings, and only a successful setTxLevel during a test changes it afterwards.
	 */
	private int [] txLevels = new int[AudioCaptureDevice.values().length];
	
    private static final String LOG_TAG = "CallManager";
    /**
     * Set by a successful dial and consumed by OnCallVideoState, which clears it on the first
     * incoming video state so only that call's video capture auto-starts.
     */
    private boolean mDialedWithVideo = false;
    
    /**
     * Static, so it survives destroy and is shared by every instance. While it is null, both
     * controller getters return null and the settings-dependent checks are skipped.
     */
    private static IController mController;
    
    private static CallManager mInstance = null;
    
    
    /**
     * Lazily creates the single instance. After destroy, the next call builds a fresh one, which
     * runs the constructor again, including setGlobalReference and the settings read.
     */
    public static CallManager getInstance() {
    	Log.i(LOG_TAG, "getInstance");
        if (mInstance == null) {
        	mInstance = new CallManager();
        }
        return mInstance;
    }
    
    /**
     * Must precede the first getInstance for the constructor to see stored gain settings; a later
     * call only affects later lookups.
     */
    public static void setController(Controller controller) {
    	mController = controller;
    }
    
    private ISettingsCtrlActions getSettingsController() {
		// Returns null when setController has not been called yet, and callers treat that as
		// missing settings.
		return mController != null ? mController.getSettingsCtrl().getEvents() : null;
	}
    
    public IPhoneCtrlEvents getPhoneController() {
		return mController != null ? mController.getPhoneCtrl().getEvents() : null;
	}
    
    
    /**
     * Instance field initializers, including both Handlers and txLevels, run before this body.
     * They therefore exist by the time setGlobalReference hands this object to native code.
     */
    private CallManager() {
        Log.i(LOG_TAG, "CallManager Constructor");
        
        Log.i(LOG_TAG, "CallManager calling setGlobalReference");
        setGlobalReference();
        
        //Set audio levels
        ISettingsCtrlActions mSettings = getSettingsController();
        // Each device index takes its stored gain when that value is positive, else the minimum;
        // any device other than MIC and HEADSET reads the Bluetooth setting. Example:
        // AudioGainMain 0 and AudioGainHeadphone 7 give MIC level 1 and HEADSET level 7; with no
        // settings controller every entry is 1.
        for (int i = 0; i < AudioCaptureDevice.values().length; i++){
        	if(mSettings != null){
	        	if(AudioCaptureDevice.MIC.ordinal() == i){
	        		if(mSettings.getInt(ESetting.AudioGainMain) > 0){
	        			txLevels[i] = mSettings.getInt(ESetting.AudioGainMain);
	        		}else{
	        			txLevels[i] = AUDIOGAIN_MIN_LEVEL;
	        		}
	        	}else if(AudioCaptureDevice.HEADSET.ordinal() == i){
	        		if(mSettings.getInt(ESetting.AudioGainHeadphone) > 0){
	        			txLevels[i] = mSettings.getInt(ESetting.AudioGainHeadphone);
	        		}else{
	        			txLevels[i] = AUDIOGAIN_MIN_LEVEL;
	        		}
	        	}else{
	        		if(mSettings.getInt(ESetting.AudioGainBluetooth) > 0){
	        			txLevels[i] = mSettings.getInt(ESetting.AudioGainBluetooth);
	        		}else{
	        			txLevels[i] = AUDIOGAIN_MIN_LEVEL;
	        		}
	        	}
        	}else{
        		txLevels[i] = AUDIOGAIN_MIN_LEVEL;
        	}
        }
    }
    
    
    // /////////////////////////////////////////////////////////////////
    //
    //  Native C/C++ methods
    //
    // /////////////////////////////////////////////////////////////////

   
    private native boolean setCodecMode(int call_id, int mode);
    private native boolean getCallInfo(int call_id);
    private native boolean resume(int call_id);
    private native boolean sendRinging(int call_id);
    private native boolean answer(int call_id, boolean videoOn);
    private native boolean hold(int call_id, int holdMode);
    private native boolean transfer(int call_id, String uri);
    private native boolean transferReplaces(int call_id1, int call_id2);
    private native int	connectConference(int call_id1, int call_id2);
    private native int disconnectFromConference(int call_id1, int call_id2);
    private native int  makeCall(String uri, String nickname, boolean enableVideo);
    private native boolean hangup(int call_id);
    private native boolean hangupBusy(int call_id);
    private native boolean hangupAll();
    private native boolean sendDtmf2833(int call_id, String dtmf, boolean isAlsoSendInband);
    private native boolean sendDtmfInband(int call_id, String dtmf, boolean isAlsoSendInband);
    private native boolean sendDtmfInfo(int call_id, String dtmf, boolean isAlsoSendInband);
    private native void setMicMute(boolean value);
    private native void toggleMicMute();
    private native boolean isMicMute();
    private native void setRecordingFileName(String filename);
    private native void startRecording();
    private native void stopRecording();
    private native boolean isRecording();
    private native int getMicrophoneLevelDb();
    private native int getSpeakerLevelDb();
    private native int getMicrophoneMaxLevelDb();
    private native int getSpeakerMaxLevelDb();
    private native boolean setGlobalReference();
    private native void changeVolume(float value);
    private native boolean initCallStat(int call_id);
    private native boolean initVideoStat(int call_id);
    private native int[] getCallStatParams(boolean video);
    private native String getCallStats(int call_id);
    private native String getCallStatsBasic(int call_id);
    private native boolean setTxLevel(int slot, int level);
    private native void confConnect(int portA, int portB);
    private native void confDisconnect(int portA, int portB);	
    private native int getCurrentTxLevel(int slot);
    
    public native boolean callDisposition(int callId, int action, String param);
    public native boolean getRxProcessed();
    public native boolean getVideoRxProcessed();
  
    
    // /////////////////////////////////////////////////////////////////
    //
    //  Public methods for use from Android activities
    //
    // /////////////////////////////////////////////////////////////////
    
    /**
     * Destroy singleton.
     * Cannot use CallManager afterward
     */
    public static void destroy() {
    	Log.i(LOG_TAG, "destroy");
        // Only the static reference is dropped; callers still holding the old instance keep using
        // it and its handlers.
        if (mInstance != null) {
            mInstance = null;
        }
    }
    
    public boolean startRingback(int call_id){
        return sendRinging(call_id);
    }
    
    public boolean answerCall(int call_id, boolean videoOn) {
        return answer(call_id, videoOn);
    }
    
    public boolean holdCall(int call_id) {
        // Uses hold mode 0.
        return holdCall(call_id, false);
    }

    /**
     * Put an active call on hold
     * @return call hold success
     */
    public boolean holdCall(int call_id, boolean useOldStyle) {    
        Log.d(LOG_TAG, "Holding call!");
        Log.printlnSimplified(4, "Call", "Holding call");
        // useOldStyle is passed as hold mode 1, otherwise 0. A false result from native code is
        // logged as a hold still in progress and returned as failure.
        if (!hold(call_id, (useOldStyle ? 1 : 0))) {
            Log.d(LOG_TAG, "Call hold in progress!");
            Log.printlnSimplified(4, "Call", "Call hold in progress");
            return false;
        }
        return true;
    }
    
    /**
     * Get call statistic in the list
     * @param call_id
     * @param list, in which stat data will be put
     * @param video, true if video stat should be fetched
     * @return true if stat was fetched, otherwise false
     */
    @Override
    public boolean getCallStatistic(int call_id, List<Integer> list, boolean video) {
        boolean success = false;
        // The native stat snapshot for the chosen media is prepared first; if that fails, nothing
        // is read and false is returned. With a null list the snapshot is still prepared, but the
        // result is false.
        if (video ? initVideoStat(call_id) : initCallStat(call_id)) {
            if (list != null) {
                // Each add inserts at its index, so on an empty list entry i ends up equal to
                // data[i]. Elements already in the list are pushed behind the eight new ones. The
                // array must hold at least eight values.
                int[] data = getCallStatParams(video);
                list.add(TX_PKG, data[0]);
                list.add(TX_LOSS, data[1]);
                list.add(TX_REORDER, data[2]);
                list.add(TX_JITTER, data[3]);
                list.add(RX_PKG, data[4]);
                list.add(RX_LOSS, data[5]);
                list.add(RX_REORDER, data[6]);
                list.add(RX_JITTER, data[7]);
                success = true;
            }
        }
        return success;
    }
    
    /**
     * Resume a call on hold
     * @return call resume success
     */
    public boolean resumeCall(int call_id) {
        Log.d(LOG_TAG, "Resuming call!");
        return resume(call_id);
    }
    
    /**
     * Transfer call without replace flag to a given uri
     * @param call_id, of which to transfer
     * @param uri to transfer
     * @return transfer success
     */
    public boolean transferCall(int call_id, String uri){
        return transfer(call_id, uri); 
    }

    /**
     * Transfer call with replace flag to a given call
     * @param call_id1, of which to transfer
     * @param call_id2, call to be replaced
     * @return transfer success
     */
    public boolean transferWithReplaces(int call_id1, int call_id2) {
        return transferReplaces(call_id1, call_id2); 
    }
    
    /**
     * Connect two calls for audio (conference call)
     * @param call_id1
     * @param call_id2
     * @return connect success
     */
    public boolean connectCallMedia(int call_id1, int call_id2) {
        int connectStatus = connectConference(call_id1, call_id2); 
        // A negative native status means failure; zero and positive values count as success.
        if (connectStatus < 0) {
            Log.d(LOG_TAG, "connectConference failed " + connectStatus);
            return false;
        }
        return true;
    }
        
    /**
    * Send dtmf digits
    * @param callId ID of the call
    * @param dtmfChar dtmf character(s)
    * @param dtmfType type of the dtmf
    * @param isAlsoSendInband if true, a signal will also be sent inband
    * @return boolean value indicating, if the function succeeded
    */
    public boolean sendDtmf(int callId, String dtmfChar, EDtmfType dtmfType, boolean isAlsoSendInband) {
        // Any type other than RFC or INBAND, including null, is sent as INFO.
        if (dtmfType == EDtmfType.RFC) {
            return sendDtmf2833(callId, dtmfChar, isAlsoSendInband);
        } else if (dtmfType == EDtmfType.INBAND) {
            return sendDtmfInband(callId, dtmfChar, isAlsoSendInband);
        } else {
            return sendDtmfInfo(callId, dtmfChar, isAlsoSendInband);
        }
    }
    
    /**
     * terminate call by call id
     * @return hangup success
     */
    public boolean hangupCall(int call_id) {
        return hangup(call_id);
    }

    /**
     * reject call by call id as busy
     * @return hangup success
     */
    public boolean hangupCallBusy(int call_id) {
        return hangupBusy(call_id);
    }
     
    /**
     * terminate all active calls
     * @return success Return true if successful, otherwise false
     */
    @Override
    public boolean hangupAllCalls() {
        return hangupAll();
    }
    
    /**
     * Set state of mute "on" according to onOff.
     */
    public void setMicrophoneMute(boolean onOff) {
        setMicMute(onOff);
    }
    
    /**
     * Toggle state of mute.
     */
    public void toggleMicrophoneMute() {
        toggleMicMute();
     }

    /**
     * Query State of mute
     */
    public boolean isMicrophoneMuted() {
        return isMicMute();
    }
    
	public void changeOutputVolume(float gain) {
		changeVolume(gain);
	}

    
    /**
     * Call recording.
     */
    public void initializeCallRecording(int callStartTime) {
    	// The folder is created before native code is given a path inside it. The file name is
    	// derived from callStartTime, so this runs before startCallRecording.
    	RecordingUtils.createRecordingFolder();
        setRecordingFileName(RecordingUtils.getTempFileAbsolutePath(callStartTime));
    }
    public void startCallRecording() {
        startRecording();
    }
    public void stopCallRecording() {
        stopRecording();
    }
    
    /**
     * Query recording active
     */
    public boolean isCallRecordingActive() {
        return isRecording();
    }
    
    
    /**
     * Query current microphone level 
     */
    public int getCurrentMicrophoneLevelDb() {
        return getMicrophoneLevelDb();
    }
    
    /**
     * Query current speaker level 
     */
    public int getCurrentSpeakerLevelDb() {
        return getSpeakerLevelDb();
    }

    /**
     * Query max microphone level
     */
    public int getMaxMicrophoneLevelDb() {
        return getMicrophoneMaxLevelDb();
    }
    
    /**
     * Query max speaker level
     */
    public int getMaxSpeakerLevelDb() {
        return getSpeakerMaxLevelDb();
    }

    /**
     * Dial a given sip address using a given account nick name
     * @param uri uri to call
     * @param nickname account nickname to use for outbound call
     * @param enableVideo determine if video should be enabled 
     * @return dial success
     */
    @Override
    public boolean dial(String uri, String nickname, boolean enableVideo) {    
        Log.i(LOG_TAG, "dial: " + uri + " using " + nickname + (enableVideo ? "video call" : "audio call"));
        
        Log.printlnSimplified(4, "Call", "dial: " + uri + " using " + nickname + (enableVideo ? "video call" : "audio call"));
        
        // A negative id from native code means the call was not placed. Only a successful dial
        // records whether video was requested.
        int call_id = makeCall(uri, nickname, enableVideo);

        if (call_id < 0) {
            return false;
        } else {
        	mDialedWithVideo = enableVideo;
        	return true;
        }
    }
    
    /**
     * Handle disposition action when incoming call
     * @param callId ID of the call to act on
     * @param action action to perform
     * @param param optional action parameter
     * @return disposition completed successfully 
     */
    public boolean incomingCallDisposition(int callId, int action, String param) {
        // The extra parameter is forwarded only for the pushCell action; every other action passes
        // null whatever param holds.
        return callDisposition(callId, action, 
                action == ECallDispositionMode.pushCell.ordinal() ? param : null);
    }
    
    public void makeOutboundCall(String outboundAddr, String accountNickname) {
        Log.i(LOG_TAG, "makeOutboundCall: " + outboundAddr);
        
        Log.printlnSimplified(4, "Call", "makeOutboundCall: " + outboundAddr);
        
        // No call is placed here. The address is queued with call id -1 in arg1, and the handler
        // later tells call-state observers about a CallData with that id and address.
        mCallHandler.sendMessage(mCallHandler.obtainMessage(MSG_OUTGOING_CALL, -1, 0, outboundAddr));
    }
        
    public boolean splitConference(int call_id1, int call_id2) {
        Log.d(LOG_TAG, "splitConference: " + call_id1 + " " + call_id2);
        Log.printlnSimplified(4, "Call", "splitConference: " + call_id1 + " " + call_id2);
        
        // disconnecting the second call from the conference splits it
        int disconnectStatus = disconnectFromConference(call_id1, call_id2);
        // A negative status from native code is failure; any other value counts as success.
        if (disconnectStatus < 0) {
            Log.d(LOG_TAG, "disconnectFromConference failed " + disconnectStatus);
            return false;
        }
        
        return true;
    }

    /**
     * Built with the no-argument Handler constructor, so messages run on the looper of the thread
     * that constructed this singleton. It handles only MSG_DISPLAY_MESSAGE, whose text travels in
     * the Bundle under "message".
     */
    private Handler mUiHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_DISPLAY_MESSAGE:
                    Bundle bdl = msg.getData();
                    String report = null;
                    // A message without data still reaches observers, with a null text.
                    if(bdl != null) {
                        report = bdl.getString("message");
                    }
                   fireDisplayMessage(report);
                    break;
                    
                default:
                    Log.e(LOG_TAG, "Unknown message type");
                    break;
            }
        }
    };
    
	/**
	 * Two separate observer lists. Call-state observers receive state, video and display
	 * notifications, while log observers receive only call log changes.
	 */
	private SyncObservableDelegate<ICallStateObserver> m_observableAdapter = new SyncObservableDelegate<ICallStateObserver>();
	private SyncObservableDelegate<ILogObserver> m_logObservableAdapter = new SyncObservableDelegate<ILogObserver>();
	
	public void resetCalls() {
		// Id -1 with an empty URI names no particular call, so observers get a state change for id
		// -1.
		CallData nullCallData = new CallData(-1, "");
        fireOnCallStateChange(ICallStateObserver.ECallStates.STATE_RESET, nullCallData);
	}

    // /////////////////////////////////////////////////////////////////
    //
    //  Called back from C/C++ .so
    //
    // /////////////////////////////////////////////////////////////////
        
    /* VoIP on mobile data is allowed if allowed by settings AND by the primary account;
     * outgoing calls also need the account's mobile data calling mode to be 1
     */
    private boolean is3GVoIPAllowed(boolean incoming) {
    	// Both flags start false. A missing settings controller, a disabled VoIP setting, a
    	// missing accounts controller or a missing primary account therefore all yield false.
    	boolean allowVoIPon3G = false;
    	boolean allow3G = false;
    	ISettingsCtrlActions settings = getSettingsController();
    	
    	if (settings == null) {
    		Log.e(LOG_TAG, "settings is null!");
    	} else if (!settings.getBool(ESetting.AllowVoipCalls)) {
    		Log.i(LOG_TAG, "VoIP on Cell is not allowed!");
    	} else {
	        // mController is non-null here, because settings was obtained through it.
	        IAccountsCtrlActions accountCtrl = mController.getAccountsCtrl().getEvents();
			if (accountCtrl != null) {
				Account primAcc = accountCtrl.getPrimaryAccount();
				if (primAcc != null) {
					// The primary account's mobile-data permission is required in both directions.
					allow3G = primAcc.getAllow3gCallAcc();
					if (!allow3G) {
			    		Log.w(LOG_TAG, "Using 3G is not enabled!");
					} else if (!incoming) {
						//check if it's allowed to dial to genband
						int callingmode = primAcc.getInt(EAccSetting.GenbandMobileDataCallingMode);
						// Outgoing calls also need the account's mobile-data calling mode to equal
						// 1; incoming calls are allowed once the permission is set. Example: mode
						// 0 blocks dialing but still accepts incoming calls.
						allowVoIPon3G = (callingmode == 1) ? true : false;
					} else {
						allowVoIPon3G = true;
					}
				}
			}		
	    }
    	return allowVoIPon3G;
    }
    
    private void OnCallState(int onCallStateEventId, int activeCallId, String accountNickname, String remoteURI, int reason, String txt) {
        Log.i(
        		LOG_TAG, 
        		"OnCallState - enter status: " + onCallStateEventId + 
        		" callId " + activeCallId + 
        		" nickname " + accountNickname + 
        		" remoteUri " + remoteURI +
        		" Reason " + reason +
        		" " + txt);
        ISettingsCtrlActions mSettings = getSettingsController();
        // The mobile-data check applies only when the settings flag is on, Wi-Fi is off and mobile
        // data is on. A blocked state change is dropped, and observers never hear of it.
        if (mSettings != null && mSettings.genbandEnabled() && Utils.isWifiEnabled()==false && Utils.isMobileNetworkEnabled()) {
        	if (!is3GVoIPAllowed(true)) {
        		return;
        	}    		
    	} 
    	CallData data = new CallData(activeCallId, remoteURI);
        // The event id must be a valid ECallStates ordinal; otherwise the array lookup throws.
        data.setCallState(ICallStateObserver.ECallStates.values()[onCallStateEventId]);
        if (data.getCallState() == ICallStateObserver.ECallStates.STATE_CALLING) {
        	// outbound direction
        	data.setDirection(0);
        }
        data.setStatusCode(reason);
        data.setAccountNickname(accountNickname);
        // Text from the first '(' onward is removed only when '(' is not the first character.
        // Example: "Busy Here (486)" becomes "Busy Here " with its trailing space kept, while
        // "(x)" stays whole. txt must not be null.
        int nPosition = txt.indexOf('(');
        if (nPosition > 0)
            txt = txt.substring(0, nPosition); 
        data.setStatusText(txt);
        
        // The callback only builds the data; observers are notified later on the handler's thread.
        // arg2 is 0 here and 1 from OnCallMediaState, but the handler reads neither arg for
        // MSG_CALL_STATE.
        mCallHandler.sendMessage(mCallHandler.obtainMessage(MSG_CALL_STATE, activeCallId, 0, data));
    }
 
	private void OnCallMediaState(int call_status, int vcall_status, int call_id, String nickname,
            String media_codec, int use_srtp) {
    	
    	Log.d(LOG_TAG, "OnCallMediaState - call " + call_id + " nickname " + nickname + 
    			" media_status " + call_status + " mediaCodec " + media_codec +
                         " srtp " + use_srtp);
    	// Media events carry no remote URI, so the data gets an empty one.
    	CallData data = new CallData(call_id, "");
    	data.setAccountNickname(nickname);
    	// 4: media problem, 5: double hold, 2: local hold, 3: remote hold
    	if (call_status == 4) {
    	    // A media problem is only logged; no state message is queued for it.
    	    Log.e(LOG_TAG, "Call media problem " + call_status);
            Log.printlnSimplified(4, "Call", "Call media problem " + call_status);

    	} else {
    		if (call_status == 5) {
    		    Log.d(LOG_TAG, "Double Hold");
    		    Log.printlnSimplified(4, "Call", "Double Hold");
    			data.setRemoteHold(true);
    			data.setCallState(ICallStateObserver.ECallStates.STATE_ON_HOLD);
    		} else if (call_status == 2) {
                Log.d(LOG_TAG, "Local hold");
                Log.printlnSimplified(4, "Call", "Local hold");
    			data.setCallState(ICallStateObserver.ECallStates.STATE_ON_HOLD);
    		} else if (call_status == 3) {
    			Log.d(LOG_TAG, "Remote Hold");
    			Log.printlnSimplified(4, "Call", "Remote Hold");
    			data.setRemoteHold(true);
    			// Remote hold alone keeps the call CONFIRMED with the remote-hold flag set,
    			// whereas double hold (5) reports ON_HOLD.
    			data.setCallState(ICallStateObserver.ECallStates.STATE_CONFIRMED);
    		} else {
                data.setCallState(ICallStateObserver.ECallStates.STATE_CONFIRMED);
                // Reset speaker once the call is established, keeping the mute state
                SoundManager soundMgr = SipStackManager.getInstance().getSoundMgr();
                // Mute is read before resetSpeakerphone and written back only if the reset changed
                // it. Without a SoundManager, neither step happens.
                boolean isMicMuted = isMicrophoneMuted();
                if (soundMgr != null) {
                    soundMgr.resetSpeakerphone();
                    if (isMicMuted != isMicrophoneMuted()) {
                        setMicrophoneMute(isMicMuted);
                    }
                }
    		}
    		
            // Video status 3 or 5 sets remote video hold, checked separately from the audio
            // status.
            if (vcall_status == 3 || vcall_status == 5) {
                VideoData.of(data).setVideoRemoteHold(true);
            }
    		
    		/* Codec comes as "[[codec_name]][[clock_rate]]", so we convert it 
    		 * to make sure it can show in UI 
    		 */
    		String codecInLowerCase = media_codec;
    		// Only the first matching name in this order is replaced; for example, "PCMU8000"
    		// becomes "G711u". Unlisted codecs pass through unchanged. media_codec must not be
    		// null.
    		if (codecInLowerCase.contains("PCMU8000")) {
    			codecInLowerCase = codecInLowerCase.replace("PCMU8000", "G711u");
    		} else if (codecInLowerCase.contains("PCMA8000")) {
    			codecInLowerCase = codecInLowerCase.replace("PCMA8000", "G711a");
    		} else if (codecInLowerCase.contains("SILK8000")) {
    			codecInLowerCase = codecInLowerCase.replace("SILK8000", "SILK");
    		} else if (codecInLowerCase.contains("SILK16000")) {
    			codecInLowerCase = codecInLowerCase.replace("SILK16000", "SILK-HD");
    		}
    		data.setMediaCodec(codecInLowerCase);
    		
    		// Any nonzero use_srtp marks the audio as encrypted.
    		if ( use_srtp == 0) {
    			data.setIsAudioEncrypted(false);
    		} else {
    			data.setIsAudioEncrypted(true);
    		}
    		
            Log.d(LOG_TAG, "OnCallMediaState - call " + call_id + " updated media_status " + call_status);
            Log.printlnSimplified(4, "Call", "call " + call_id + " updated media_status " + call_status);
            mCallHandler.sendMessage(mCallHandler.obtainMessage(MSG_CALL_STATE, call_id, 1, data)); 
    	}
    } 
    

    private void OnSupressCallLog(int callID, int callDirection) {
        Log.d(LOG_TAG, "OnSupressCallLog - call " + callID);
        
        // Routed through the same handler as call events, so log observers see it in order after
        // call-state messages queued earlier.
        mCallHandler.sendMessage(mCallHandler.obtainMessage(MSG_CALL_LOG, callID, callDirection, null));
    }
    
    private void OnIncoming(int call_id, String remoteUri, int account_id, String nickname, String call_info) {
    	Log.i(LOG_TAG, "OnIncoming() remoteUri: " + remoteUri + " callId: " + call_id);
    	Log.i(LOG_TAG, "Account: " + nickname + " " + account_id);
        Log.i(LOG_TAG, "Account: Call-Info " + call_info);

        Log.printlnSimplified(4, "Call", "incoming call - remoteUri: " + remoteUri + " callId: " + call_id + ", Account: " + nickname + " " + account_id + ", Account: Call-Info " + call_info);

        ISettingsCtrlActions mSettings = getSettingsController();
        // Same mobile-data gate as OnCallState, but a blocked incoming call is rejected as busy
        // and never announced to observers.
        if (mSettings != null && mSettings.genbandEnabled() && Utils.isWifiEnabled()==false && Utils.isMobileNetworkEnabled()) {
        	if (!is3GVoIPAllowed(true)) {
        		hangupCallBusy(call_id);
        		return;
        	}    		
    	}
    	
        CallData newCall = new CallData(call_id, remoteUri);
        newCall.setAccountNickname(nickname);
        newCall.setCallInfo(call_info);
    	
        mCallHandler.sendMessage(mCallHandler.obtainMessage(MSG_INCOMING_CALL, call_id, 0, newCall));
    }
    
    /**
     * Unlike the other callbacks, this one is public and notifies observers directly on the
     * calling thread instead of through mCallHandler.
     */
    public void OnCallVideoState(CallData callData) {
        Log.d(LOG_TAG, "OnCallVideoState - call " + callData.getCallId() + " state " + VideoData.of(callData).getState().name());
        Log.printlnSimplified(4, "Call", "call video state - call " + callData.getCallId() + " state " + VideoData.of(callData).getState().name());

        // auto-start video capture when the call was dialed with video
        if (VideoData.of(callData).getState() == VideoData.EVideoState.Incoming && mDialedWithVideo) {
            Log.e(LOG_TAG, "Dialed with video!");
            Log.printlnSimplified(4, "Call", "Dialed vith video");

            // Only the first incoming video state after a video dial auto-starts capture; clearing
            // the flag keeps later calls from inheriting it.
            VideoData.of(callData).setCaptureAutoStart(true);
            mDialedWithVideo = false;
        } else if (VideoData.of(callData).getCaptureAutoStart() == null
                && VideoData.of(callData).getLastEvent() == VideoData.EVideoEvent.VideoStopped
                && VideoData.of(callData).getRejected() && !mDialedWithVideo) {
            // ignore rejected video event if video capture autostart is not specified
            return;                
        }

    	// All remaining cases, including later incoming video states, are forwarded with the state
    	// stored in the data.
    	fireOnCallVideoStateChange(VideoData.of(callData).getState(), callData);
    }
    
    private void OnDisconnected(int noOfSessions, String uri) {
    	Log.i(LOG_TAG, "Number of sessions is " + noOfSessions);
    	Log.printlnSimplified(4, "Call", "Number of sessions is " + noOfSessions);
    }
    
    private void onCallStatReceived(int rxpkg){
        Log.i(LOG_TAG, "Number of packages in this call is: " + rxpkg);
        Log.printlnSimplified(4, "Call", "Number of packages in this call is: " + rxpkg);
    }
    
    private void OnTransferRequest(int call_id, String transUri) {
        Log.i(LOG_TAG, "OnTransferRequest remoteUri: " + transUri + " callId: " + call_id);
    }

    private void OnRedirected(int dest_call_id, String target_uri) {
        Log.i(LOG_TAG, "OnRedirected remoteUser: " + target_uri + " callId: " + dest_call_id);
    }

    private void OnTransferStatus(int callId, int statusCode){
        Log.i(LOG_TAG, "OnTransferStatus statusCode: " + statusCode + " callId: " + callId);
        // Any status of 400 or above is reported as a failure. Its text is two resource strings on
        // separate lines followed by a space and the code.
        if(statusCode >= 400){
            // Transfer failed. Construct error message and send to UI
            String report = Utils.getResourceString("tPhoneTabTransferComplete");
            report += "\n";
            report += Utils.getResourceString("tPhoneTabCallFailed");
            report += " " + statusCode;
            
            Bundle bdl = new Bundle();
            bdl.putString("message", report);
            // The text goes through mUiHandler, so observers get displayMessage on that handler's
            // thread rather than inside the native callback.
            Message msg = mUiHandler.obtainMessage(MSG_DISPLAY_MESSAGE,0, 0);
            msg.setData(bdl);
            mUiHandler.sendMessage(msg);
        }
    }
    
    private void OnTransferMessage(int callId, int statusCode){
        Log.i(LOG_TAG, "OnTransferMessage statusCode: " + statusCode + " callId: " + callId);
        
        // Only 4xx codes get a message, looked up by a key built from the code; for example, 486
        // gives "tSIPErrorMessage486".
        if(statusCode >= 400 && statusCode < 500){
            String report = null;
            
            // Lookup exceptions are swallowed, and a null text shows nothing, so codes without a
            // resource stay silent.
            try {
                report = Utils.getResourceString("tSIPErrorMessage" + statusCode);
            } catch (Exception e) {}
            
            if(report != null){
                Bundle bdl = new Bundle();
                bdl.putString("message", report);
                Message msg = mUiHandler.obtainMessage(MSG_DISPLAY_MESSAGE,0, 0);
                msg.setData(bdl);
                mUiHandler.sendMessage(msg);
            }
        }
    }

    public static int getAudioSource() {
        Log.i(LOG_TAG, "getAudioSource");
        // 0 is returned when no SoundManager is available.
        int source = 0;
        SoundManager soundMgr = SipStackManager.getInstance().getSoundMgr();
        if (soundMgr != null) {
            source = soundMgr.getAudioSource();
        } else {
            Log.e(LOG_TAG, "SoundManager instance is null, using default value: " + source);
        }
        Log.d(LOG_TAG, "Audio source: " + source);
        Log.printlnSimplified(4, "Call", "Audio source: " + source);
        return source;
    }

    public static void setAudioSource(int audioSource) {
        Log.i(LOG_TAG, "setAudioSource");
        SoundManager soundMgr = SipStackManager.getInstance().getSoundMgr();
        if (soundMgr != null) {
            // Without a SoundManager, the requested source is silently ignored.
            soundMgr.setAudioSource(audioSource);
            Log.d(LOG_TAG, "Audio source set to: " + audioSource);
            Log.printlnSimplified(4, "Call", "Audio source set to: " + audioSource);
        }
        
    }

    public static int getPlaybackStream() {
        Log.i(LOG_TAG, "getPlaybackStream");
        int playbackStream = 0;
        SoundManager soundMgr = SipStackManager.getInstance().getSoundMgr();
        if (soundMgr != null) {
            playbackStream = soundMgr.getPlaybackStream();
        } else {
            Log.e(LOG_TAG, "SoundManager instance is null, using default value: " + playbackStream);
        }
        Log.d(LOG_TAG, "Playback stream: " + playbackStream);
        Log.printlnSimplified(4, "Call", "Playback stream: " + playbackStream);
        return playbackStream;
    }
    
    /**
     * Forwards to the SoundManager when one exists; otherwise it only logs. restoreAudioForCall
     * below behaves the same way.
     */
    public static void initAudioForCall() {
        Log.i(LOG_TAG, "Setting up audio for call");
        SoundManager soundMgr = SipStackManager.getInstance().getSoundMgr();
        if (soundMgr != null) {
            soundMgr.initAudioForCall();
        } else {
            Log.e(LOG_TAG, "SoundManager instance is null");
        }
    }
    
    public static void restoreAudioForCall() {
        Log.i(LOG_TAG, "Restoring settings after call");
        SoundManager soundMgr = SipStackManager.getInstance().getSoundMgr();
        if (soundMgr != null) {
            soundMgr.restoreAudioForCall();
        } else {
            Log.e(LOG_TAG, "SoundManager instance is null");
        }
    }
    
    public static boolean isNoiseReductionEnabled() {
        // Both feature queries report false when no SoundManager exists.
        boolean isEnabled = false;
        SoundManager soundMgr = SipStackManager.getInstance().getSoundMgr();
        if (soundMgr != null) {
            isEnabled = soundMgr.isNoiseReductionEnabled();
        } else {
            Log.e(LOG_TAG, "SoundManager instance is null");
        }
        return isEnabled;
    }

    public static boolean isEchoCancelationEnabled() {
        boolean isEnabled = false;
        SoundManager soundMgr = SipStackManager.getInstance().getSoundMgr();
        if (soundMgr != null) {
            isEnabled = soundMgr.isEchoCancelationEnabled();
        } else {
            Log.e(LOG_TAG, "SoundManager instance is null");
        }
        return isEnabled;
    }

    /** Try to start and stop recording from the microphone via an
      * android AudioRecord; pops up an explanatory toast on failure.
      * Skipped on Samsung devices.
      **/

    public static int testAudioRecord(int sampleRate, int channelConfig, int sourceFormat) {
        // Returns 1 without probing on devices matched by this check.
        if (Utils.isSamsung()) {
            return 1; // Pretend it worked ok
        }
        Log.i(LOG_TAG, "testAudioRecord before setting recording stream");
        int ok = 1;
        AudioRecord testAudioRecord = null;
        try {
            // A bad parameter combination yields an error size or a constructor exception. Any
            // exception while creating, starting or stopping the recorder lands in the catch block
            // and makes the result 0.
            int minInternalBufferSize =
                AudioRecord.getMinBufferSize(sampleRate, channelConfig, sourceFormat);
            testAudioRecord =
                new AudioRecord(getAudioSource(), sampleRate,
                                channelConfig, sourceFormat, minInternalBufferSize);
            testAudioRecord.startRecording();
            testAudioRecord.stop();
            testAudioRecord.release();
            // Cleared after release so the catch block never releases the same recorder a second
            // time.
            testAudioRecord = null;
        } catch (Exception e) {
            Log.e(LOG_TAG, "testAudioRecord failed: " + e);
            ok = 0;
            // The recorder is released only if it was created before the failure.
            if (testAudioRecord != null) {
                testAudioRecord.release();
            }
        }

        // On failure the user sees a short toast centered on screen, and 0 is still returned to
        // the caller.
        if (ok == 0) {
            String toastText = new String("Audio Failure\n");
            toastText += "Please ensure other voice recording apps are not running.";
            Toast toast = Toast.makeText(Utils.getContext(), toastText, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }            

        return ok;
    }
    
  
    /**
     * Codes 1 to 5 are handled by mCallHandler, and 101 only by mUiHandler. Each handler has its
     * own switch, so a code sent to the wrong handler reaches that handler's default branch.
     */
    private static final int MSG_CALL_STATE   = 1;
    private static final int MSG_OUTGOING_CALL = 2;
    private static final int MSG_INCOMING_CALL = 3;
    private static final int MSG_CALL_VIDEO_STATE = 4;
    private static final int MSG_CALL_LOG = 5;
         
    private static final int MSG_DISPLAY_MESSAGE    = 101;

    /**
     * Also built with the no-argument constructor. Every queued call event and every Runnable
     * passed to Post runs on the thread that built the singleton, in queue order.
     */
    private Handler mCallHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_CALL_STATE: {
                	CallData cData = (CallData) msg.obj;
                	//Notify observers        
        	        ICallStateObserver.ECallStates callState =  cData.getCallState();
        	        // Early and disconnected states are only logged specially; every state is
        	        // forwarded with the state kept inside the CallData.
        	        if(callState == ICallStateObserver.ECallStates.STATE_EARLY){
        	            Log.i(LOG_TAG, "MSG_CALL_STATE - early");
        	        }
        	        else if(callState == ICallStateObserver.ECallStates.STATE_DISCONNECTED){
        	            Log.i(LOG_TAG, "MSG_CALL_STATE - disconnected");

        	        }
        	        
        	        fireOnCallStateChange(cData.getCallState(), cData);
                    break;                
                } case MSG_INCOMING_CALL: {
                    Log.i(LOG_TAG, "MSG_INCOMING_CALL");
                    int call_id = msg.arg1;
                    CallData cData = (CallData) msg.obj;

                    Log.printlnSimplified(4, "Call", "incoming call - callID: " + call_id + ", remoteURI: " + cData.getRemoteUri());

                    fireOnCallStateChange(ICallStateObserver.ECallStates.STATE_INCOMING, cData);
                    break;
                } case MSG_OUTGOING_CALL: {
                    Log.d(LOG_TAG, "MSG_OUTGOING_CALL");

                    // arg1 is -1 for messages from makeOutboundCall.
                    int call_id = msg.arg1;
                    String outboundAddr = (String) msg.obj; 
                    CallData cData = new CallData(call_id, outboundAddr);
                    
                    Log.printlnSimplified(4, "Call", "outgoing call - callID: " + call_id + ", remoteURI: " + outboundAddr);
                    
                    fireOnOutgoingCall(call_id,cData);
                    break;
                } case MSG_CALL_VIDEO_STATE: {
                    int call_id = msg.arg1;
                    CallData cData = (CallData) msg.obj; 

                    // Reads the video state already stored in the data rather than any message
                    // argument.
                    fireOnCallVideoStateChange(VideoData.of(cData).getState(), cData);
                    break;
                } case MSG_CALL_LOG: {
                    // arg2 carries the direction that OnSupressCallLog received.
                    int call_id = msg.arg1;
                    int direction = msg.arg2;
                    fireOnCallLogChange(call_id, direction);
                    break;
                }
                default:
                    break;
            }
        } 
    };
    
 
	@Override
	public void attachObserver(ICallStateObserver a_observer) {
		Log.d(LOG_TAG, "attachObserver CallState");

		// Registration is delegated; each later notifyObserver action is applied to every observer
		// attached here.
		m_observableAdapter.attachObserver(a_observer);
	} 
	
	@Override
	public void detachObserver(ICallStateObserver a_observer) {
        Log.d(LOG_TAG, "detachObserver CallState");
		m_observableAdapter.detachObserver(a_observer);
	}

	@Override
	public void notifyObserver(INotificationAction<ICallStateObserver> a_action) {
		m_observableAdapter.notifyObserver(a_action);
	}
	
	public void  attachLogObserver(ILogObserver a_observer) {
        Log.d(LOG_TAG, "attachObserver CallState");

        m_logObservableAdapter.attachObserver(a_observer);
    } 
    
    public void  detachLogObserver(ILogObserver a_observer) {
        Log.d(LOG_TAG, "detachObserver CallState");
        m_logObservableAdapter.detachObserver(a_observer);
    }

    public void notifyLogObserver(INotificationAction<ILogObserver> a_action) {
        m_logObservableAdapter.notifyObserver(a_action);
    }
	
    /**
     * Every fire method wraps the callback in an action and hands it to the delegate, which
     * applies it to each attached observer. Call-state observers are told only the call's id;
     * the new state stays in the call's data.
     */
    void fireOnCallStateChange(final ICallStateObserver.ECallStates newState, final CallData callData) {
		notifyObserver(new INotificationAction<ICallStateObserver>() {
			@Override
			public void execute(ICallStateObserver a_observer) {
				a_observer.OnCallStateChange(callData.getCallId());
			}
		});
    }
    
    void fireOnCallLogChange(final int callId, final int direction) {
        notifyLogObserver(new INotificationAction<ILogObserver>() {
            @Override
            public void execute(ILogObserver a_observer) {
                a_observer.OnLogChange(callId, direction);
            }
        });
    }
    
    void fireOnOutgoingCall(final int callID, final CallData callData) {
		notifyObserver(new INotificationAction<ICallStateObserver>() {
			@Override
			public void execute(ICallStateObserver a_observer) {
				// Observers receive the id stored in callData; for makeOutboundCall, both this and
				// callID are -1.
				a_observer.OnCallStateChange(callData.getCallId());
			}
		});
    }
    
    void fireOnCallVideoStateChange(final VideoData.EVideoState videoState, final CallData callData) {
		notifyObserver(new INotificationAction<ICallStateObserver>() {
			@Override
			public void execute(ICallStateObserver a_observer) {
				a_observer.OnCallStateChange(callData.getCallId());
			}
		});
    }
    
    void fireDisplayMessage(final String msg){
		notifyObserver(new INotificationAction<ICallStateObserver>() {
			@Override
			public void execute(ICallStateObserver a_observer) {
				// The text may be null when the display message carried no Bundle.
				a_observer.displayMessage(msg);
			}
		});
    }
	
	public IGenericContext getGenericContext() {
		// Returns this singleton itself, whose Post runs work on mCallHandler.
		return this;
	}

	
	
	@Override
	public void Post(Runnable r) {
		// Runnables are queued behind messages already pending on mCallHandler, so they run after
		// earlier call events.
		mCallHandler.post(r);
	}
	
	//Testing feature
	public void setCodecModeTest(int call_id, String mode) {
		// A non-numeric mode makes parseInt throw NumberFormatException; only modes 0 to 8 reach
		// native code.
		int codecMode =  Integer.parseInt(mode);
		if (codecMode<9 && codecMode>=0){
			if(!setCodecMode(call_id, codecMode)){
				Log.e(LOG_TAG, "Unable to change codec mode " + mode);
                Log.printlnSimplified(6, "Call", "Unable to change codec mode " + mode);
			} else {
				Log.i(LOG_TAG, "Codec mode changed to " + mode);
				Log.printlnSimplified(4, "Call", "Codec mode changed to " + mode);

			}
		} else {
			Log.w(LOG_TAG, "Invalid mode " + mode);
            Log.printlnSimplified(4, "Call", "Invalid codec mode " + mode);
		}
	}
		
	
	public void startAudioTest(AudioCaptureDevice device){
		// currentDevice is set before getTxLevel, which returns the stored level only for the
		// device under test; in the reverse order, the test would start at the minimum level.
		currentDevice = device;
		//0 as second parameter means that 0 slot (AUDIO_TEST_SLOT) is connected 
		//to the sound device (zero always is sound device port id)
		confConnect(AUDIO_TEST_SLOT, 0);
		// The stored level is reapplied to the test slot; for example, a MIC level of 7 read from
		// settings is pushed to slot 0.
		currentLevel = getTxLevel(currentDevice);
		Log.i(LOG_TAG, "current level = " + currentLevel);
		setTxLevel(AUDIO_TEST_SLOT, currentLevel);
	}
	
	public void stopAudioTest(AudioCaptureDevice device){
		// Clearing the device makes setTxLevel fail and getTxLevel return the minimum until the
		// next test starts. The device argument is not consulted.
		currentDevice = null;
		confDisconnect(AUDIO_TEST_SLOT, 0);
	}
	
	@Override
	public boolean setTxLevel(AudioCaptureDevice device, int level) {
		// Only the device under test can be changed. Example: during a MIC test, level 11 or 0
		// returns false, and level 5 returns true and is stored once native code accepts it. Any
		// HEADSET request returns false.
		if(currentDevice != null && device.ordinal() == currentDevice.ordinal()){
		    // Input values should be in the range of 1 to 10
	        if(level > AUDIOGAIN_MAX_LEVEL || level < AUDIOGAIN_MIN_LEVEL){
	            return false;
	        }
            if(setTxLevel(AUDIO_TEST_SLOT, level)){
                // The stored level changes only after native code accepts it, so txLevels matches
                // what the slot was last set to.
                txLevels[currentDevice.ordinal()] = level;
                return true;
            }
		}
		return false;
	}

	@Override
	public int getTxLevel(AudioCaptureDevice device) {
		// Outside a test, or for a device other than the one under test, the minimum is returned
		// instead of the stored value.
		if(currentDevice != null && currentDevice.ordinal() == device.ordinal()){
			return txLevels[currentDevice.ordinal()]; 
		}
		return AUDIOGAIN_MIN_LEVEL;
	}
	
	public int getCurrentTxLevel(AudioCaptureDevice device){
	    if(currentDevice != null && currentDevice.ordinal() == device.ordinal()){
	        // Reads the live level from the test slot; -1 marks no running test or another device.
	        return getCurrentTxLevel(AUDIO_TEST_SLOT);
	    }
	    return -1;
	}
	
	//Debug audio feature
	public String getCallStatistics(int callId){
		// Returns the native statistics text unchanged; getCallStatisticsBasic below does the same
		// for the basic variant.
		return getCallStats(callId);
	}
		
	public String getCallStatisticsBasic(int callId) {
		return getCallStatsBasic(callId);
	}
}
