package com.lanvino.common.sdkwrapper;
import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ESettingGroup;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.controller.settings.ISettingsObserver;
import com.lanvino.common.controller.settings.branding.EDtmfType;
import com.lanvino.common.controller.video.IVideoCtrlEvents;
import com.lanvino.common.controller.video.VideoData;
import com.lanvino.common.observers.ICallStateObserver;
import com.lanvino.common.sdkwrapper.telephony.event.TelephonyFeatureEvent;
import com.lanvino.common.sdkwrapper.telephony.features.SplitFeature;
import com.lanvino.common.sdkwrapper.telephony.features.TelephonyFeature;
import com.lanvino.common.sdkwrapper.telephony.listener.CallFeatureListener;
import com.lanvino.common.sdkwrapper.telephony.listener.TelephonyFeatureListener;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.IObservable;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.RecordingUtils;
import com.lanvino.common.util.SyncObservableDelegate;
import com.lanvino.common.util.Utils;
import com.rendator.sdk.CpRecording;
import com.rendator.sdk.CpRecordingApi;
import com.rendator.sdk.SipAccount;
import com.rendator.sdk.SipAccountApi;
import com.rendator.sdk.SipAudio;
import com.rendator.sdk.SipConversation;
import com.rendator.sdk.SipConversationApi;
import com.rendator.sdk.SipVideo;
import com.rendator.sdk.android.SipAudioAndroid;
import com.rendator.sdk.android.SipVideoAndroid;
import com.rendator.sdk.handler.SipAccountHandler;
import com.rendator.sdk.handler.SipAudioHandler;
import com.rendator.sdk.handler.SipConversationHandler;
import com.rendator.sdk.pb.Account;
import com.rendator.sdk.pb.Conversation;
import java.util.ArrayList;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class CallManager implements ISettingsObserver, IRegistrationManagerObserver,
		IObservable<ICallManagerObserver>, SipAudioHandler {

	private final static String LOG_TAG = CallManager.class.getSimpleName();
	
	private static IController mController = null;

    private int mScaBridgeInHandle;
    private int mScaCallHandle;
    private int mScaJoinHandle;
    private String mBlfDialogId;
    private int mBlfCallHandle;
    private String mScaCallMonitorLine;

	private ArrayList<CallData> mCalls;
	CallRecordings mCallRecordings = new CallRecordings();
	private int mCurGainLevel;

    FeatureConsumer featureConsumer;
    /**
     * The queue holds at most 5 pending telephony features.
     */
    BlockingQueue<TelephonyFeature> featureQueue = new LinkedBlockingQueue<TelephonyFeature>(5);

	private ISettingsCtrlActions		settings;
	final private RegistrationManager 	registrationManager;

	private SipAudio sipAudio;
	private SipVideo sipVideo;
	private SyncObservableDelegate<ICallStateObserver> observers = new SyncObservableDelegate<ICallStateObserver>();

	//Ringbacks
	private static enum RingbackStatus { NONE, STARTED, STOPPED };
	private RingbackStatus ringback = RingbackStatus.NONE;
	private int ringbackCallId;
	private int maxCalls = 2;
	private boolean stopped;

	private SipAccount loopback_account;
	private SipConversation loopbackConversation;
	private SipAccountHandler loopbackAccHandler;
	private SipConversationHandler loopbackConvHandler;

	public void resumeCallRecording(int[] aCallIds, boolean aShowNotification) {
		CallRecordingDescr descr = mCallRecordings.getCallRecDescr(aCallIds);
		if (descr == null) {
			Log.e(LOG_TAG, "callRec: called resumeCallRecording() when recording is not active: callIds=" + getCallRecLogStr(aCallIds));
		} else {
			_resumeCallRecording(descr, aShowNotification);
		}
	}

	/**
	 * Only the characters 0-9, * and # are sent; every other character is skipped. For example,
	 * "1*#a" sends tones 1, 10 and 11. If no conversation exists for aCallId, nothing is sent.
	 */
	public void sendDtmf(int aCallId, String aStringToDtmf, EDtmfType aDtmfType) {
		Log.d(LOG_TAG, "SendDtmf for callid " + aCallId + " DTMF string = " + aStringToDtmf + " DTMF type = " + aDtmfType.toString());

		SipConversation conv = getConversation(aCallId);
		if (conv != null) {
			char[] chars = aStringToDtmf.toCharArray();
			int dtmf = 0;
			// Each digit code is the character value minus 48, so '7' (55) becomes 7. '*' maps to
			// 10 and '#' maps to 11.
			for (char c : chars) {
                if(c>= 48 && c <= 57){
                    // digits 0-9
                    dtmf = c-48;
                }
                else if(c == 42)
                {
                    // *
                    dtmf = 10;
                }
                else if(c == 35)
                {
                    // #
                    dtmf = 11;
                }
                else
                {
                    // not dtmf digit. continue to next character in dtmf string
                    continue;
                }

				Log.d(LOG_TAG, "sendDtmf digit = " + dtmf);
				conv.startDtmfTone(dtmf, false);	
			}
		}
	}

	public void sendRinging(final int aCallId) {
		SipConversation conv = getConversation(aCallId);
		if(conv != null){
			conv.sendRingingResponse();
		}
	}

	public void setBlfCallHandle(int aBlfCallHandle) {
		mBlfCallHandle = aBlfCallHandle; 
	}

	public void setBlfDialogId(String aDialogId) {
		mBlfDialogId = aDialogId;
	}

	public void setMaxCalls(int aMaxlines) {
		maxCalls = aMaxlines;
	}

	public void setScaBridgeInHandle(int aScaBridgeInHandle) {
		mScaBridgeInHandle = aScaBridgeInHandle;
	}

	public void setScaCallHandle(int aScaCallHandle) {
		this.mScaCallHandle = aScaCallHandle;
	}

	public void setScaCallMonitorLine(String aScaCallMonitorLine) {
		mScaCallMonitorLine = aScaCallMonitorLine;
	}

	public void setScaJoinHandle(int aScaJoinHandle) {
		mScaJoinHandle = aScaJoinHandle;
	}

	/**
	 * The requested gain is applied to the sound manager first and then remembered in
	 * mCurGainLevel.
	 */
	public void setTxLevel(final int level){
        SipStackManager.getInstance().getSoundManager().setMicGainLevel(level);
		mCurGainLevel = level;
	}

	/**
	 * This mirrors stopCallRecording for the second call. The stream is removed, callId2 becomes
	 * -1, and the recording stays paused until resumed explicitly.
	 */
	public	void splitAndPauseConferenceCallRecording(int[] aCallIds){
		CallRecordingDescr descrConferenceCallRec = mCallRecordings.getCallRecDescr(aCallIds);
		if(descrConferenceCallRec == null){
			Log.e(LOG_TAG, "callRec: splitConferenceCallRecording(): call recording is not active for specified aCallIds=" + getCallRecLogStr(aCallIds));
		}else{
			int handle = descrConferenceCallRec.getCallRecordingHandle();
			CpRecording recording = CpRecordingApi.get(PhoneHolder.get()).getRecording(handle);
			recording.recorderRemoveConversation(descrConferenceCallRec.getCallId2());
			descrConferenceCallRec.setCallId2(-1);
			recording.recorderPause();
			descrConferenceCallRec.setCallRecordingPaused(true, false);
		}

	}

    /**
     * At least two calls are required. The split is queued only if SplitFeature reports it can
     * execute; otherwise nothing happens and the listener is never called.
     */
    public void splitConference(final CallFeatureListener listener) {
        if (mCalls.size() < 2) {
            Log.d(LOG_TAG, "Need atleast two calls to split");
        } else {
        	
        	SplitFeature item = new SplitFeature(this);
        	
        	if(item.canExecute()){
	        	item.addListener(new TelephonyFeatureListener() {
					
					@Override
					public void executionFailure(TelephonyFeatureEvent event) {
						// Completion must be signalled on failure as well as success, or the
						// feature consumer would keep waiting. On failure the caller's listener is
						// not notified.
						signalFeatureComplete();
					}
					
					@Override
					public void executionProgress(final TelephonyFeatureEvent event) {
		    			observers.notifyObserver(new INotificationAction<ICallStateObserver>() {

		    				@Override
		    				public void execute(ICallStateObserver observer) {
		    					observer.OnCallStateChange(event.getCall().getCallId());
		    				}

		    			});
					}
					
					@Override
					public void executionSuccess(TelephonyFeatureEvent event) {
						Log.i(LOG_TAG, "Calls split successfully");
						
						signalFeatureComplete();
						
		    			observers.notifyObserver(new INotificationAction<ICallStateObserver>() {

		    				@Override
		    				public void execute(ICallStateObserver observer) {
		    					for(CallData callData : mCalls){
		    						observer.OnCallStateChange(callData.getCallId());
		    					}
		    				}

		    			});
		    			
		    			listener.featureCompleted(null);
					}
				});
	        	
	        	addToQueue(item);
        	}
        }
    }

	/**
	 * The feature consumer thread starts here and is joined in stop(). Calling start() twice
	 * without stop() would leave the first consumer thread orphaned.
	 */
	public void start() {
		settings = SipStackManager.getInstance().getSettingsCtrl();

		registrationManager.attachObserver(this);

		sipAudio = SipAudioAndroid.get(PhoneHolder.get());
		sipVideo = SipVideoAndroid.get(PhoneHolder.get());
		sipAudio.addHandler(this);

		// start feature queue consumer
		featureConsumer = new FeatureConsumer();
		featureConsumer.start();

		settings.attachObserver(this, new ESettingGroup[] {
				ESettingGroup.AudioCodecSettings,
				ESettingGroup.VideoCodecSettings,
				ESettingGroup.CallForwarding,
				ESettingGroup.LoggingSettings
				});

		stopped = false;
	}

	/**
	 * Any earlier loopback conversation is ended first, so at most one audio test runs at a time.
	 * The loopback account is created once and reused on later tests.
	 */
	public void startAudioTest(final ICallManager.AudioCaptureDevice audio_input){
		Log.d(LOG_TAG, "startAudioTest, audio capture device : " + audio_input.toString());

		if(loopbackConversation != null){
			stopAudioTest(audio_input);//Just to be safe
		}
		
		if (settings.getBool(ESetting.ForceSoftwareAEC)) {
			SipAudioAndroid sipAudioAndroid = SipAudioAndroid.get(PhoneHolder.get());
			sipAudioAndroid.setHardwareEchoCancellationEnabled(true);
		}

		if(loopback_account == null) {
			Account.AccountSettings loopbackAcc = new Account.AccountSettings();
			loopbackAcc.setUsername("loopback");
			loopbackAcc.setDomain("127.0.0.1");
			loopbackAcc.setUseRegistrar(false);
			// Min and max port are both 5060, so the account listens on exactly the port the
			// participant address below dials.
			loopbackAcc.setMinSipPort(5060);
			loopbackAcc.setMaxSipPort(5060);
			loopbackAcc.setIpVersion(0);
			loopbackAcc.setUseOutbound(false);
			loopbackAcc.setSipTransportType(2);

			loopback_account = SipAccountApi.get(PhoneHolder.get()).newAccount(loopbackAcc);
			loopback_account.addHandler(loopbackAccHandler);
			
			SipConversationApi sipe_api = SipConversationApi.get(loopback_account);
			Conversation.ConversationSettings cs = new Conversation.ConversationSettings();
			sipe_api.setDefaultSettings(cs);
			sipe_api.addHandler(loopbackConvHandler);
		}

		loopback_account.enable();

		try {
			// This gives the enabled account time to come up before the conversation is started.
			Thread.sleep(1000);
		} catch (InterruptedException e){
			e.printStackTrace();		
		}

		loopbackConversation = SipConversationApi.get(loopback_account).newConversation();
		// The call targets the account's own address and port, so the audio comes back to this
		// device.
		loopbackConversation.addParticipant("sip:loopback@127.0.0.1" + ":5060");
		// audio on, video off
		loopbackConversation.setMediaEnabled(1, true);
		loopbackConversation.setMediaEnabled(2, false);

		Conversation.MediaInfo mi_a = new Conversation.MediaInfo();
		mi_a.setMediaDirection(1);
		mi_a.setMediaType(1);

		loopbackConversation.configureMedia(mi_a);
		loopbackConversation.start();
	}

	public void startCallFailedRing() {
	}

	public void startConfVideoStream(int aCallId, SipConversation aLocalconv, SipConversation aRemoteconv){

		// The video data is marked Inited with local sending on before the conversation check, so
		// it is updated even when no conversation exists.
		VideoData video = ((IVideoCtrlEvents) mController.getVideoCtrl().getEvents()).getVideoData(aCallId);
		video.setState(VideoData.EVideoState.Inited);
		video.setSendLocalVideo(true);

		SipConversation conv = getConversation(aCallId);
		if(conv != null && getCall(aCallId).getVideoMediaStatus() != ICallStateObserver.EMediaStatus.ACTIVE){
		    SetEncryptionMode(conv);
		    conv.setMediaEnabled(2, true);
			conv.sendMediaChangeRequest();
		}
	}

	/**
	 * aCallIds must hold at least one entry, and aCallIds[0] must not be -1. A second entry of -1,
	 * or no second entry, selects a single-stream recording. If a recording already exists for
	 * these ids, nothing new is created and that recording is resumed.
	 */
	public void startOrResumeCallRecording(int[] aCallIds, boolean aShowNotification) {
		if (aCallIds[0] == -1) {
			Log.e(LOG_TAG, "callRec: startOrResumeCallRecording() #1 unexpected case: aCallIds[0] is invalid");
		} else {
			CallRecordingDescr descr;
			boolean callRecordingStarted = false;

			descr = mCallRecordings.getCallRecDescr(aCallIds);
			if (aCallIds.length > 1 && aCallIds[1] != -1) {
				// open 2nd audio stream if not open yet
				if (descr == null) {
					// start double call recording with these 2 streams
					CpRecordingApi recApi = CpRecordingApi.get(PhoneHolder.get());

					{
						// check if single conversation call recording exists for the first call id
						int[] singleCallId = {aCallIds[0]};
						// If the first call is already being recorded alone, the second stream is
						// appended to that recording. No new file is opened, so both calls end up
						// in the first call's recording.
						CallRecordingDescr existingSingleCallRecDescr = mCallRecordings.getCallRecDescr(singleCallId);
						if (existingSingleCallRecDescr != null) {
							CpRecording recToAppendTo = recApi.getRecording(existingSingleCallRecDescr.getCallRecordingHandle());
							recToAppendTo.recorderAddConversation(aCallIds[1]);// Add the second audio stream to the same existing recording.
							existingSingleCallRecDescr.setCallId2(aCallIds[1]);
							descr = existingSingleCallRecDescr;
							Log.d(LOG_TAG, "callRec: startOrResumeCallRecording(): new audio stream added to existing call recording, aCallId=" + aCallIds[1] + " new callRecDescr=" + descr.dumpCallIds());
						} else {
							// create double call recording with these 2 streams
							if (!initializeCallRecordingStorage()) {
								Log.d(LOG_TAG, "callRec: #1 call recording storage could not be initalized, command for start call recording ignored");
								RecordingUtils.showErrorOfStartingRecord(Utils.getContext());
								return;
							}

							// The temp file is named after the first call id, so a later single
							// lookup on that id still finds this handle's file.
							CpRecording rec = recApi.newRecording(RecordingUtils.getTempFileAbsolutePath(aCallIds[0]));
							rec.recorderAddConversation(aCallIds[0]);
							rec.recorderAddConversation(aCallIds[1]);
							rec.recorderStart();
							callRecordingStarted = true;

							mCallRecordings.put(aCallIds, rec.handle());
							Log.d(LOG_TAG, "callRec: startOrResumeCallRecording(): new double (InConference) call recording created and started, callIds=" + getCallRecLogStr(aCallIds));
						}
					}
				}
			} else {
				// start single call recording with this one stream
				if (descr == null) {
					if (!initializeCallRecordingStorage()) {
						Log.d(LOG_TAG, "callRec: #2 call recording storage could not be initalized, command for start call recording ignored");
						RecordingUtils.showErrorOfStartingRecord(Utils.getContext());
						return;
					}

					String callRecordingTmpFileName = RecordingUtils.getTempFileAbsolutePath(aCallIds[0]);
					// create and start recording session
					final CpRecording rec = CpRecordingApi.get(PhoneHolder.get()).newRecording(callRecordingTmpFileName);
					rec.recorderAddConversation(aCallIds[0]);
					rec.recorderStart();
					callRecordingStarted = true;

					// save call recording data for later
					int[] tmpCallIds = { aCallIds[0] };
					mCallRecordings.put(tmpCallIds, rec.handle());
					Log.d(LOG_TAG, "callRec: startOrResumeCallRecording(): new single call recording created and started, callIds=" + getCallRecLogStr(aCallIds));
				}
			}

			// callRecordingStarted is set only when a recording was created here. Appending a
			// stream to an existing recording also falls through to resume.
			if (!callRecordingStarted) {
				// no new recording was started, so an existing call recording descr is expected to resume
				if (descr == null) {
					Log.e(LOG_TAG, "callRec: startOrResumeCallRecording(): call recording is not started and there is no call recording to resume: aCallIds=" + getCallRecLogStr(aCallIds));
				} else {
					_resumeCallRecording(descr, aShowNotification);
				}
			}
		}
	}

	/**
	 * While a ringback is running, further calls are ignored, even for a different call id.
	 * ringbackCallId keeps the first caller.
	 */
	public void startRingback(int aCallId) {
		Log.d(LOG_TAG, "startRingback");
		if (ringback == RingbackStatus.STARTED) {
			Log.d(LOG_TAG, "startRingback: already ringing");
		} else {
            SipStackManager.getInstance().getSoundManager().startRingback();
			ringbackCallId = aCallId;
			Log.d(LOG_TAG, "startRingback:for callId = " + ringbackCallId);
			ringback = RingbackStatus.STARTED;
		}
	}

	/**
	 * Video is added only if it is not already ACTIVE. Codecs and encryption are configured before
	 * media 2 is enabled and the change request is sent.
	 */
	public void startVideoStream(int aCallId) {
		SipConversation conv = getConversation(aCallId);
		if(conv != null && getCall(aCallId).getVideoMediaStatus() != ICallStateObserver.EMediaStatus.ACTIVE){
            configureCodecs(conv);
            SetEncryptionMode(conv);
			conv.setMediaEnabled(2, true);
			conv.sendMediaChangeRequest();
		}
	}

	/**
	 * Observers are detached first so that no settings or registration callbacks arrive during
	 * teardown.
	 */
	public void stop() {
		registrationManager.detachObserver(this);
		settings.detachObserver(this);
		
		hangupAllCalls();
		
		try {
			// This short pause gives the hangups time to go out before destroy() tears down the
			// stack.
			Thread.sleep(250);
		} catch (InterruptedException e) {
			Log.w(LOG_TAG, "wait hangupAllCalls(): " + e.getMessage());
		}
		
		destroy();
		// The consumer is signalled to end, then joined, before the queue is cleared. This
		// prevents it from taking an item from a queue that is being emptied.
		featureConsumer.end();
		
		try {
			featureConsumer.join();
		} catch (InterruptedException e) {
			Log.e(LOG_TAG, e.toString());
		}
		featureConsumer = null;
		
		featureQueue.clear();
		
		stopped = true;
		
		Log.i(LOG_TAG, "Stopped");
	}

	public void stopAudioTest(ICallManager.AudioCaptureDevice audio_input){
		SdkLog.logArgs(audio_input);

		if(loopbackConversation != null){
			loopbackConversation.end();
			loopbackConversation = null;
			loopback_account.disable();
	
			// This reverses the echo cancellation change made in startAudioTest under the same
			// setting check.
			if (settings.getBool(ESetting.ForceSoftwareAEC)) {
				SipAudioAndroid.get(PhoneHolder.get()).setHardwareEchoCancellationEnabled(false);
			}

		}
	}

	/**
	 * Returns true only if a recording was destroyed. Removing the second stream from a double
	 * recording leaves the file open and paused, and returns false for that part.
	 */
	public boolean stopCallRecording(int aCallId) {
		boolean wasCallRecorded = false;
		// check for double call recording for specified aCallId
		CallRecordingDescr doubleCallRecDescr = mCallRecordings.getCallRecDescrWithTwoAudioStreams(aCallId);
		if (doubleCallRecDescr != null) {
			// stopping the first call destroys the whole recording; stopping the second one only removes its stream and pauses the recording
			if (doubleCallRecDescr.getCallId1() == aCallId) {
				CpRecording rec = CpRecordingApi.get(PhoneHolder.get()).getRecording(doubleCallRecDescr.getCallRecordingHandle());
				rec.recorderDestroy();
				mCallRecordings.remove(doubleCallRecDescr);
				wasCallRecorded = true;
				Log.d(LOG_TAG, "callRec: stopCallRecording(): aCallId=" + aCallId + "; double callRecording destroyed; callIds=" + doubleCallRecDescr.dumpCallIds());
			} else {// doubleCallRecDescr.getCallId2() == aCallId
				CpRecording rec = CpRecordingApi.get(PhoneHolder.get()).getRecording(doubleCallRecDescr.getCallRecordingHandle());
				rec.recorderRemoveConversation(aCallId);
				doubleCallRecDescr.setCallId2(-1);
				rec.recorderPause();
				doubleCallRecDescr.setCallRecordingPaused(true, false);
				Log.d(LOG_TAG, "callRec: stopCallRecording(): aCallId=" + aCallId + "; audio stream for specified call is removed from double call recording, and recording is paused so auto resume is NOT possible");
			}
		}

		// check for single stream recording for specified aCallId
		int[] callId = { aCallId };
		CallRecordingDescr singleCallRecDescr = mCallRecordings.getCallRecDescr(callId);
		if (singleCallRecDescr != null) {
			// if we have a single call recording, always close the file and destroy the recording session
			CpRecording rec = CpRecordingApi.get(PhoneHolder.get()).getRecording(singleCallRecDescr.getCallRecordingHandle());
			rec.recorderDestroy();
			mCallRecordings.remove(singleCallRecDescr);
			wasCallRecorded = true;
			Log.d(LOG_TAG, "callRec: stopCallRecording(): single callRecording destroyed; aCallId=" + aCallId);
		}

		if (doubleCallRecDescr == null && singleCallRecDescr == null) {
			Log.e(LOG_TAG, "callRec: called stopCallRecording() for callId whose call recording is not active: callId=" + aCallId);
		}

		return wasCallRecorded;
	}

	public void stopRingback(int aCallId) {
		Log.d(LOG_TAG, "stopRingback");

		// Sound stops only if a ringback is running and it belongs to aCallId. Calls for any other
		// call id only log.
		if (ringback == RingbackStatus.STARTED && ringbackCallId == aCallId){
            SipStackManager.getInstance().getSoundManager().stopRingback();
		} else if(ringbackCallId == aCallId || ringbackCallId == -1) {
			Log.d(LOG_TAG, "stopRingback: Incorrect ringback status");
		} else {
			Log.d(LOG_TAG, "stopRingback: Incorrect callid");

		}
	}

	/**
	 * The media change request is sent only when video is currently ACTIVE, so repeated calls do
	 * nothing.
	 */
	public void stopVideoStream(int aCallId) {
		SipConversation conv = getConversation(aCallId);
		if(conv != null && getCall(aCallId).getVideoMediaStatus() == ICallStateObserver.EMediaStatus.ACTIVE){
			conv.setMediaEnabled(2, false);
			conv.sendMediaChangeRequest();
		}
	}
}
