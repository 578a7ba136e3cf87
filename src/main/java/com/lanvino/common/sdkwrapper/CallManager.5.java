package com.lanvino.common.sdkwrapper;
import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.accounts.EAccountStatus;
import com.lanvino.common.controller.callmonitor.ActiveRichConversation;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ESettingGroup;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.controller.settings.ISettingsObserver;
import com.lanvino.common.controller.video.IVideoCtrlEvents;
import com.lanvino.common.observers.ICallStateObserver;
import com.lanvino.common.sdkwrapper.telephony.event.CallFeatureEvent;
import com.lanvino.common.sdkwrapper.telephony.event.TelephonyFeatureEvent;
import com.lanvino.common.sdkwrapper.telephony.features.CancelFeature;
import com.lanvino.common.sdkwrapper.telephony.features.HoldFeature;
import com.lanvino.common.sdkwrapper.telephony.features.IncomingTransferRequestFeature;
import com.lanvino.common.sdkwrapper.telephony.features.OutgoingCallFeature;
import com.lanvino.common.sdkwrapper.telephony.features.ResumeFeature;
import com.lanvino.common.sdkwrapper.telephony.features.ServerConferenceFeature;
import com.lanvino.common.sdkwrapper.telephony.features.TelephonyFeature;
import com.lanvino.common.sdkwrapper.telephony.features.TransferFeature;
import com.lanvino.common.sdkwrapper.telephony.listener.CallFeatureListener;
import com.lanvino.common.sdkwrapper.telephony.listener.SipCallListener;
import com.lanvino.common.sdkwrapper.telephony.listener.TelephonyFeatureListener;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.IObservable;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.SyncObservableDelegate;
import com.lanvino.common.util.Utils;
import com.rendator.sdk.CpRecordingApi;
import com.rendator.sdk.SipAccount;
import com.rendator.sdk.SipAudio;
import com.rendator.sdk.SipConference;
import com.rendator.sdk.SipConversation;
import com.rendator.sdk.SipConversationApi;
import com.rendator.sdk.handler.SipAudioHandler;
import com.rendator.sdk.handler.SipConversationHandler;
import com.rendator.sdk.pb.Audio;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

/**
 * CallManager manages CallData and conversations for the
 * established calls and runs call features on them, such as
 * hold, resume and hangup.
 */
public class CallManager implements ISettingsObserver, IRegistrationManagerObserver, IObservable<ICallManagerObserver>, SipAudioHandler
{
	private static final String LOG_TAG = CallManager.class.getSimpleName();
	
	private final RegistrationManager registrationManager;
    private HashMap<SipAccount, SipCallListener> callListeners = new HashMap<SipAccount, SipCallListener>();
    private SyncObservableDelegate<ICallStateObserver> observers = new SyncObservableDelegate<ICallStateObserver>();
    private ISettingsCtrlActions settings;
    private SyncObservableDelegate<ICallManagerObserver> callManagerObservers;
    private boolean stopped;

    CallRecordings mCallRecordings = new CallRecordings();
    
    private boolean mInConference = false;
    private CallData mLastCallData;  // Holds data for the last answered call
    private ArrayList<CallData> mCalls;
    private ArrayList<SipConversation> mConversations;

    private static IController mController = null;
    private HashMap<Integer,ActiveRichConversation> mARCMap = new HashMap<Integer, ActiveRichConversation>();
    private TelephonyFeature featureInProgress;
    private SipConference mConference;

	public void hangupCall(String aAccountNick)
    {
        // Every call on the account is ended directly, bypassing the feature queue. Calls without
        // a conversation are skipped.
        for (CallData cd : mCalls)
        {
            if (cd.getAccountNickname().equals(aAccountNick))
            {
                SipConversation conversation = getConversation(cd.getCallId());
                if (conversation != null)
                {
                    conversation.end();
                }
            }
        }
    }
	
    public boolean hold( final int callId, final CallFeatureListener listener )
    {
        boolean isAdded = false;
        Log.i(LOG_TAG, "Holding call " + callId);
        SipConversation conversation = getConversation(callId);
        if (conversation != null)
        {        	
        	// The player is advised whenever a conversation exists, even if the hold then cannot
        	// execute.
        	advisePlayerOnHoldPrepStart();        	
        	HoldFeature holdFeature = new HoldFeature(this, conversation);
        	if (!holdFeature.canExecute()) {
        		Log.e(LOG_TAG, "Cannot execute hold on callid " + callId);
        	} else {
        		holdFeature.addListener(new TelephonyFeatureListener()
        		{
        			// Success events can carry a different call. Only a matching call id completes
        			// the caller's listener, but media and state observers are notified for
        			// whichever call the event names.
        			private final int holdCallId = callId;

					@Override
					public void executionFailure(TelephonyFeatureEvent event) {
						// Each callback signals completion first, so queued features can proceed
						// whatever the outcome.
						signalFeatureComplete();
		    			CallFeatureEvent e = new CallFeatureEvent(this);
		    			e.setStatusCode(400);
		    			listener.featureCompleted(e);
					}

					@Override
					public void executionProgress(TelephonyFeatureEvent event) {
					}

					@Override
					public void executionSuccess(TelephonyFeatureEvent event) {
						signalFeatureComplete();
				    	if(event.getCall().getCallId() == holdCallId){
		    				Log.i(LOG_TAG,  "Callid " + holdCallId + " held successfully");
		    				listener.featureCompleted(null);
		    			}
		    			
		    			fireOnMediaStatusUpdated(event.getCall().getCallId(), ICallManagerObserver.EMediaType.Audio);
		    			fireOnMediaStatusUpdated(event.getCall().getCallId(), ICallManagerObserver.EMediaType.Video);
		    			observers.notifyObserver(new INotificationAction<ICallStateObserver>()
						{
							@Override
		    				public void execute(ICallStateObserver aObserver)
		    				{
				    			aObserver.OnCallStateChange(event.getCall().getCallId());
		    				}
		    			});
					}

        		});
                // Returns false, and the listener is never called, when there is no conversation
                // or the hold cannot execute.
                isAdded = addToQueue(holdFeature);
        	}
        }
        return isAdded;        
    }
    
    public boolean hangupCall(int aCallId)
    {
    	Log.d(LOG_TAG, "hangupCall callid " + aCallId);
    	    	
    	// While an outgoing call, transfer or incoming transfer request is running for this call,
    	// hanging up cancels that feature instead of queueing a CancelFeature. If the running
    	// feature's call id does not match, control falls through to the normal hangup below.
    	if ( featureInProgress != null && (featureInProgress instanceof OutgoingCallFeature || 
    			featureInProgress instanceof TransferFeature || 
    			featureInProgress instanceof IncomingTransferRequestFeature) )
    	{
    		Log.d(LOG_TAG, "Currently executing feature " + featureInProgress + " with callid = " + featureInProgress.getCallId() );
    		if ( featureInProgress instanceof OutgoingCallFeature )
    		{
    			final OutgoingCallFeature ocf = (OutgoingCallFeature) featureInProgress;
    			if(ocf.getCallId() == aCallId) {
        			try {
        				// A cancel already under way is not started twice, yet the hangup still
        				// counts as handled.
        				if(!ocf.isCancelInProgress()){
        					ocf.cancel();
        				}
        				return true;
        			}catch (Exception e) {
        				Log.e(LOG_TAG, e.toString());
        				return false;
    				}
    			}
    			
    		}else if ( featureInProgress instanceof TransferFeature )
    		{
    			final TransferFeature tf = (TransferFeature) featureInProgress;
    			if(tf.getCallId() == aCallId) {
        			try {
        				tf.cancel();
        				return true;
        			}catch (Exception e) {
        				Log.e(LOG_TAG, e.toString());
        				return false;
    				}
    			}
    		}else if ( featureInProgress instanceof IncomingTransferRequestFeature )
    		{
    			final IncomingTransferRequestFeature itrf = (IncomingTransferRequestFeature) featureInProgress;
    			// An incoming transfer request is matched by its new call id or by the id of the
    			// call it replaces.
    			if((itrf.getCallId() == aCallId) || (itrf.getCallBeingReplacedId() == aCallId)) {
        			try {
        				itrf.cancel();
        				return true;
        			}catch (Exception e) {
        				Log.e(LOG_TAG, e.toString());
        				return false;
    				}
    			}
    		}
    		else if ( featureInProgress instanceof ServerConferenceFeature)
    		{
    			final ServerConferenceFeature scf = (ServerConferenceFeature) featureInProgress;
    			if(scf.getCallId() == aCallId) {
        			try {
        				scf.cancel();
        				return true;
        			}catch (Exception e) {
        				Log.e(LOG_TAG, e.toString());
        				return false;
    				}
    			}    			
    		}
    	}
    	// Hanging up the conference handle clears the conference flag before the conversation
    	// lookup, so the flag is cleared even when no conversation is found.
    	if (mConference != null && aCallId == mConference.handle()) {
    		// not in conference anymore
    		mInConference = false;
    	}
    	SipConversation sipConversation = getConversation(aCallId);
    	if(sipConversation == null)
    	{
    		Log.d(LOG_TAG, "Unable to find the call to hangup");
    		return false;
    	}
    	
    	CancelFeature cancelFeature = new CancelFeature(this, sipConversation);
    	if (cancelFeature.canExecute())
    	{
    		cancelFeature.addListener(new CancelFeatureListenerImpl(observers));
    		return addToQueue(cancelFeature);
    	}
		return false;
    }
    
    public void hangupCallBusy(int aCallId)
    {
        // Precondition: aCallId has a live conversation.
        getConversation(aCallId).reject();
    }
    
    /** Reject the call with the given code
     * @param aCallId id of call to reject
     * @param aReason code for rejection
     */
    public void hangupCallByCode(int aCallId, int aReason)
    {
        // Precondition: aCallId has a live conversation.
        getConversation(aCallId).reject(aReason);
    }

	public boolean isStopped() {
		return stopped;
	}    
 
	public boolean isVideoEnabled(SipConversation aConversation)
	{
		boolean enabled = false;
		// A missing conversation or missing call data yields false.
		if(aConversation == null) {
			Log.e(LOG_TAG, "isVideoEnabled: no conversation");
		}
		else {		
    		CallData call = getCall(aConversation);
    		if (call == null) {
    			Log.e(LOG_TAG, "isVideoEnabled: absent call data at this conversation");
    		} else if ((settings.checkAppFeature(ESetting.FeatureVideo) && settings.getBool(ESetting.VideoEnabled)) && !call.getInConference()) {
    			com.lanvino.common.controller.accounts.Account account = registrationManager.getAccount(aConversation.getApi().getAccount());
    	        SetEncryptionMode(aConversation);
    			enabled = account.getBool(EAccSetting.VideoEnabled);
    		}
		}
		return enabled;
	}
	
    @Override
    public void notifyObserver(INotificationAction<ICallManagerObserver> aObserverAction) {
    	callManagerObservers.notifyObserver(aObserverAction);
   }

    public boolean resume( final int callId, final CallFeatureListener listener )
    {
        boolean isAdded = false;
        Log.i(LOG_TAG, "Resuming call " + callId);
        SipConversation conversation = getConversation(callId);
        if (conversation != null)
        {
        	CallData call = getCall(callId);
        	// The player's hold state is restored only when the remote side is not holding the
        	// call. Call data is assumed to exist whenever a conversation does.
        	if(!call.getRemoteHold()){
        		restoreStateOfPlayerOnHold();
        	}
        	
            final ResumeFeature feature = new ResumeFeature(this, conversation);
            if (!feature.canExecute()) {
            	Log.e(LOG_TAG, "Cannot resume the call");
            } else {
            	feature.addListener(new TelephonyFeatureListener(){

					@Override
					public void executionFailure(TelephonyFeatureEvent event) {
						signalFeatureComplete();
						// A 599 failure is retried rather than reported: the call named in the
						// event is held first, and the same resume feature is executed again from
						// the hold listener. In this path the caller's listener is not notified of
						// the first failure.
						Log.d(LOG_TAG, "Resume failed");
						if((event != null) && (event.getStatusCode() == 599)) {
							// hold the call reported in the event, then retry the resume
							CallData[]  arrCallData = new CallData[1];
	    					arrCallData[0] = event.getCall();
	    					if(arrCallData[0] != null){
	    						Log.d(LOG_TAG, "Resume failed for call " + callId);
	    						// The hold listener reruns resume on any completion. hold()
	    						// reports a failure as completion with code 400, so resume is
	    						// retried even when that hold fails.
	    						CallFeatureListener holdListener = new CallFeatureListener()
	    						{
	    							@Override
	    							public void featureCompleted(CallFeatureEvent aEvent)
	    							{
	    								Log.d(LOG_TAG, "Hold feature completed, resume call now");
	    								try {
	    									feature.execute();
	    								}catch (Exception e) {
	    									Log.e(LOG_TAG, e.toString());
	    								}
	    							}    			
	    						};
	    						hold(arrCallData[0].getCallId(), holdListener);    						
	    					}
						} else {
							Log.d(LOG_TAG, "Resume failed, fire failure");
							CallFeatureEvent e = new CallFeatureEvent(this);
			    			e.setStatusCode(400);
	    					listener.featureCompleted(e);
						}
					}

					@Override
					public void executionProgress(TelephonyFeatureEvent event) {
					}

					@Override
					public void executionSuccess(TelephonyFeatureEvent event) {
	    				Log.i(LOG_TAG,  "Callid " + callId + " resumed successfully");						
						signalFeatureComplete();
						// The caller's listener gets 200 before call-state and media observers are
						// notified.
						CallFeatureEvent e = new CallFeatureEvent(this);
		    			e.setStatusCode(200);
		    			listener.featureCompleted(e);
	    				if (event.getCall() != null) {
		    				observers.notifyObserver(new INotificationAction<ICallStateObserver>()
		    				{
								@Override
			    				public void execute(ICallStateObserver aObserver)
			    				{
					    			aObserver.OnCallStateChange(event.getCall().getCallId());
			    				}
			    			});
	    				}
	    		        fireOnMediaStatusUpdated(callId, ICallManagerObserver.EMediaType.Audio);
	    		        fireOnMediaStatusUpdated(callId, ICallManagerObserver.EMediaType.Video);
	    			}

            	});
                isAdded = addToQueue(feature);        	
            }
        }
        return isAdded;
    }    
    
    @Override
    public void onAccountStatusChanged(com.lanvino.common.controller.accounts.Account account, 
    		com.lanvino.common.controller.accounts.EAccountStatus status, 
    		int sdkAccStatus, int regStatusCode, String aMsg) {
    	final SipAccount sipAccount	= registrationManager.getSipAccount(account);
    	if ((status == EAccountStatus.Registered ) || 
    			(status == EAccountStatus.RegisteredOutboundOnly ))    			
    	{
    		boolean update = false;
            int lastStatus = account.getLastSdkAccountStatus();
            // Listeners are attached only when neither the new nor the previous SDK account status
            // is 7.
            if((sdkAccStatus != 7) && (lastStatus != 7)) update = true;
            
    		if(update)
    		{
    			if(sipAccount != null)
                {
    	    		SipCallListener callListener = callListeners.get(sipAccount);  
    	    		// At most one SipCallListener is kept per SipAccount. A repeated Registered
    	    		// event reuses it instead of adding a second handler to the conversation API.
    	    		if (callListener == null)
    	    		{
    	    			callListener = new SipCallListener();
    					SipConversationApi.get(sipAccount).addHandler(callListener);
    					callListener.addDefaultConversationListener(new DefaultCallConversationHandler(account));
						callListener.addGlobalConversationListener(new GlobalCallConversationHandler());
                        callListeners.put(sipAccount, callListener);
    	    		}
                }
    		}
    	}
    	else if ((status == EAccountStatus.Unregistered) || (status == EAccountStatus.RegistrationFailed))
    	{
    		// The listener is kept while any call still belongs to this account's nickname, so
    		// those calls keep receiving conversation events after the account drops.
    		boolean remove = true;
    		List<CallData> calls = getCalls();
    		if (!calls.isEmpty())
    		{
    			for (CallData data : calls) {
    				if (data.getAccountNickname().equals(
    						account.getStr(EAccSetting.Nickname))) {
    					remove = false;
    					break;
    				}
    			}
    		}
			if (remove) {
				clearCallListener(sipAccount);
			}
    	}
	}


	public void removeActiveRichConversation(int aConvId) {
		mARCMap.remove(aConvId);
	}

	public boolean isTurnOnRecordingPossible(int[] aCallIds) {
		CallRecordingDescr callRec = mCallRecordings.getCallRecDescr(aCallIds);
		// Turning recording on is possible when there is no recording for these calls or it is
		// paused. Turning it off is the exact opposite.
		return ((null == callRec) || (true == callRec.isCallRecordingPaused()));
	}

	public boolean isTurnOffRecordingPossible(int[] aCallIds) {
		CallRecordingDescr callRec = mCallRecordings.getCallRecDescr(aCallIds);
		return ((null != callRec) && (false == callRec.isCallRecordingPaused()));
	}

    /**
     * Checks whether the call with id aCallId
     * is a part of any active call recording
     */
    public boolean isPartOfActiveCallRecording(int aCallId) {
	return mCallRecordings.isPartOfActiveCallRecording(aCallId);
    }

    public boolean isCallRecordingPaused(int[] aCallIds) {
	return mCallRecordings.isCallRecordingPaused(aCallIds);
    }

    public boolean isCallRecordingActive(int[] aCallIds) {
	return mCallRecordings.isCallRecordingActive(aCallIds);
    }

	@Override
	public void onSettingsChanged(Set<ESetting> settings) {
        // disabling call forwarding also turns off max logging
        boolean haveToUpdateLogging = false;
        // Turning call forwarding off while max logging is on also clears max logging. Logging
        // levels are then refreshed once, even if several logging settings changed together.
        if(settings.contains(ESetting.ForwardCalls) &&
                !this.settings.getBool(ESetting.ForwardCalls) &&
                        this.settings.getBool(ESetting.MaxLogging)) {
            Log.d(LOG_TAG, "Call Forward disabled, updating logging levels");
            haveToUpdateLogging = true;
            this.settings.set(ESetting.MaxLogging, false);
        }
        if(settings.contains(ESetting.VerboseLogging) ||
                settings.contains(ESetting.MaxLogging)) {
            Log.d(LOG_TAG, "Verbose/Max Logging levels changed");
            haveToUpdateLogging = true;
        }
        if(haveToUpdateLogging) {
            SipStackManager stackMgr = SipStackManager.getInstance();
            stackMgr.updateLoggingLevels();
        }

        // reconfigure codecs when any codec setting changed
        Set<ESetting> audioCodecSettings = settings;
        boolean codecsChanged = false;
        // One audio or video codec setting is enough to reconfigure. It runs once, with the
        // current Wi-Fi state and whether the video feature is both licensed and enabled.
        for (ESetting tempSetting : audioCodecSettings) {
			if (tempSetting.isInGroup(ESettingGroup.AudioCodecSettings)
					|| tempSetting.isInGroup(ESettingGroup.VideoCodecSettings)) {
				codecsChanged = true;
				break;
			}
		}

        if (codecsChanged) {
            boolean isWifiNetwork = Utils.isWifiConnected();
            boolean videoEnabled = (this.settings.checkAppFeature(ESetting.FeatureVideo) && this.settings.getBool(ESetting.VideoEnabled));
            configureCodecs(isWifiNetwork, videoEnabled);
        }
    }
	
	@Override
	public void onAudioDeviceLevelChangeEvent(SipAudio api, Audio.AudioEvents.AudioDeviceLevelChangeEvent event) {
	}

	@Override
	public void onAudioDeviceListUpdatedEvent(SipAudio api, Audio.AudioEvents.AudioDeviceListUpdatedEvent event) {
		List<?> devicelist = event.getDeviceInfoList();
		// A single device is not logged, only an empty list or more than one.
		if ( devicelist.isEmpty() ){
			Log.i(LOG_TAG, "No audio devices available");
		}else if ( devicelist.size() > 1 ){
			Log.i(LOG_TAG, "Audio device info: " + devicelist);
		}
	}

	@Override
	public void onAudioDeviceVolumeEvent(SipAudio api, Audio.AudioEvents.AudioDeviceVolumeEvent event) {
	}

	@Override
	public void onAudioCodecListUpdatedEvent(SipAudio api, Audio.AudioEvents.AudioCodecListUpdatedEvent event) {
		List<Audio.AudioCodecInfo> codecInfo = event.getCodecInfoList();
		// A single codec is not logged, only an empty list or more than one.
		if ( codecInfo.isEmpty() ){
			Log.i(LOG_TAG, "No codec available");
		}else if ( codecInfo.size() > 1 ){
			for (Audio.AudioCodecInfo c: codecInfo){
				Log.i(LOG_TAG, "Codec : " + c.getCodecName());
			}
		}
	}

	@Override
	public void onPlaySoundCompleteEvent(SipAudio api, Audio.AudioEvents.PlaySoundCompleteEvent event) {
	}

	@Override
	public void onPlaySoundFailureEvent(SipAudio api, Audio.AudioEvents.PlaySoundFailureEvent event) {
	}

    /**
     * Pauses the call recording of the given calls
     * @param aCallIds ids of the recorded calls
     * @param aAutoResume whether the recording may be resumed automatically
     */
    public void pauseCallRecording(final int[] aCallIds, boolean aAutoResume) {
	CallRecordingDescr callRec = mCallRecordings.getCallRecDescr(aCallIds);
	if (null == callRec) {
	    Log.e(LOG_TAG, "callRec: called pauseCallRecording() when recording is not active: aCallIds=" + getCallRecLogStr(aCallIds));
	    return;
	}
	// A repeated pause can lower the auto-resume flag from true to false, but never raise it.
	// Otherwise the call is ignored.
	if (true == callRec.isCallRecordingPaused()) {
	    // Already in paused state.
	    // If the given 'autoResume' flag is 'false' and the saved flag value (in callRec) is 'true'
	    // then set the value in callRec instance as 'false', so this recording
	    // will not be auto-resumed.
	    if ((false == aAutoResume) && (true == callRec.isAutomaticResumePossible())) {
		callRec.setCallRecordingPaused(true, false);
		Log.d(LOG_TAG, "callRec: existing callRecording is already paused, only its 'autoResume' flag is changed to 'false'; callIds=" + callRec.dumpCallIds());
	    } else {
		Log.d(LOG_TAG, "callRec: called pauseCallRecording() for call(s) whose callRecording is already paused. This call is ignored." +
			       " callIds=" + callRec.dumpCallIds());
	    }
	    return;
	}

	CpRecordingApi callRecApi = CpRecordingApi.get(PhoneHolder.get());
	// The SDK recorder is paused before the descriptor is marked paused. If the SDK call throws,
	// the descriptor is left unpaused.
	callRecApi.getRecording(callRec.getCallRecordingHandle()).recorderPause();

	callRec.setCallRecordingPaused(true, aAutoResume);
	Log.d(LOG_TAG, "callRec: pauseCallRecording(): callRecording paused; callIds=" + getCallRecLogStr(aCallIds) + " autoResume=" + aAutoResume);
    }

	/**
     * Removes the call with the given <code>aCallId</code>
     * from list of managed CallData class instances 
     * @param aCallId - callId of the call to be removed
     */
    public void removeCall(int aCallId) {
    	// Observers are told before removal, so they can still look the call up during the
    	// notification.
    	fireOnCallListChanged(aCallId, ICallManagerObserver.ECallListChangeType.Remove);
        for (int i = 0; i < mCalls.size(); i++) {
            CallData cd = mCalls.get(i);
            if (cd.getCallId() == aCallId) {
                // Only answered calls, those with an answer timestamp above zero, become the last
                // call data.
                if (cd.getCallAnswerTimestamp() > 0) {
                    mLastCallData = mCalls.get(i);
                }
                mCalls.remove(i);
                break;
            }
        }
        for (int i = 0; i < mConversations.size(); ++i) {
            SipConversation conv = mConversations.get(i);
            // Conversations are matched by handle, which is the same number as the call id. Only
            // the first match in each list is removed.
            if (conv.handle() == aCallId) {
                mConversations.remove(i);
                break;
            }
        }
    }
    
    public void removeConversationListener(SipAccount sipAccount, SipConversationHandler sipConversationHandler)
    {
    	SipCallListener callListener  = callListeners.get(sipAccount);
    	// Precondition: sipAccount already has a call listener, created on registration.
    	callListener.removeConversationListener(sipConversationHandler);
    }
    
    public void removeRemoteRenderingSurface() {
    	IVideoCtrlEvents videoCtrlEventAdapter = (IVideoCtrlEvents) mController.getVideoCtrl().getEvents();
    	videoCtrlEventAdapter.destroyRemoteVideoSurface();
    }
}
