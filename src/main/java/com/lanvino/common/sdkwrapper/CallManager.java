package com.lanvino.common.sdkwrapper;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import com.lanvino.common.controller.Controller;
import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.accounts.EAccountStatus;
import com.lanvino.common.controller.callmonitor.ActiveRichConversation;
import com.lanvino.common.controller.phone.IPhoneCtrlEvents;
import com.lanvino.common.controller.presence.IPresenceCtrlEvents;
import com.lanvino.common.controller.presence.Presence;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ESettingGroup;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.controller.settings.ISettingsObserver;
import com.lanvino.common.controller.settings.branding.ECallDispositionMode;
import com.lanvino.common.controller.settings.branding.ECodecType;
import com.lanvino.common.controller.settings.branding.EDtmfType;
import com.lanvino.common.controller.settings.branding.EEncryptAudio;
import com.lanvino.common.controller.settings.branding.ENativeCallInterruption;
import com.lanvino.common.controller.settings.branding.EVideoQualityLevel;
import com.lanvino.common.controller.video.IVideoCtrlEvents;
import com.lanvino.common.controller.video.VideoData;
import com.lanvino.common.mdm.Factories;
import com.lanvino.common.observers.ICallStateObserver;
import com.lanvino.common.observers.ILogObserver;
import com.lanvino.common.sdkwrapper.telephony.event.CallFeatureEvent;
import com.lanvino.common.sdkwrapper.telephony.event.TelephonyFeatureEvent;
import com.lanvino.common.sdkwrapper.telephony.features.CancelFeature;
import com.lanvino.common.sdkwrapper.telephony.features.ConferenceFeature;
import com.lanvino.common.sdkwrapper.telephony.features.DummyFeature;
import com.lanvino.common.sdkwrapper.telephony.features.HoldFeature;
import com.lanvino.common.sdkwrapper.telephony.features.IncomingTransferRequestFeature;
import com.lanvino.common.sdkwrapper.telephony.features.OutgoingCallFeature;
import com.lanvino.common.sdkwrapper.telephony.features.OutgoingIntercomCallFeature;
import com.lanvino.common.sdkwrapper.telephony.features.ResumeFeature;
import com.lanvino.common.sdkwrapper.telephony.features.ServerConferenceFeature;
import com.lanvino.common.sdkwrapper.telephony.features.SplitFeature;
import com.lanvino.common.sdkwrapper.telephony.features.TelephonyFeature;
import com.lanvino.common.sdkwrapper.telephony.features.TransferFeature;
import com.lanvino.common.sdkwrapper.telephony.filter.SipCallEventFilter;
import com.lanvino.common.sdkwrapper.telephony.listener.CallFeatureListener;
import com.lanvino.common.sdkwrapper.telephony.listener.SipCallListener;
import com.lanvino.common.sdkwrapper.telephony.listener.TelephonyFeatureListener;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.IObservable;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.RecordingUtils;
import com.lanvino.common.util.SyncObservableDelegate;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.device.Device;
import com.rendator.sdk.CpRecording;
import com.rendator.sdk.CpRecordingApi;
import com.rendator.sdk.MediaManager;
import com.rendator.sdk.SipAccount;
import com.rendator.sdk.SipAccountApi;
import com.rendator.sdk.SipAudio;
import com.rendator.sdk.SipConference;
import com.rendator.sdk.SipConversation;
import com.rendator.sdk.SipConversationApi;
import com.rendator.sdk.SipVideo;
import com.rendator.sdk.android.SipAudioAndroid;
import com.rendator.sdk.android.SipVideoAndroid;
import com.rendator.sdk.handler.SipAccountHandler;
import com.rendator.sdk.handler.SipAudioHandler;
import com.rendator.sdk.handler.SipConversationHandler;
import com.rendator.sdk.pb.Account;
import com.rendator.sdk.pb.Audio;
import com.rendator.sdk.pb.Conversation;
import com.rendator.sdk.pb.Video;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Keeps the call list and the SDK conversations in two parallel lists, filled together by addCall,
 * and keeps one call listener per SIP account.
 *
 * Connects SDK conversations to the app's CallData list and runs telephony features (outgoing
 * calls, conferences). dial() refuses to start while featureInProgress is non-null, and the server
 * conference state lives in mInConference, mConferenceSettingUp and mConference.
 *
 * Keeps the calls and SIP conversations of this client and builds the text statistics report for
 * one call from the last fetched conversation and jitter buffer statistics.
 *
 * CallManager manages CallData and conversations for the
 * established calls and runs call features on them, such as
 * hold, resume and hangup.
 *
 * Runs SIP call features, including transfer, cancel, outgoing calls and incoming transfer
 * requests, and relays their results to call state observers and to managerHandler as numbered
 * messages. Message 101 carries the user-facing text under the "message" key; 104 and 105 carry
 * the call id as arg1.
 *
 * Bridges SDK conversation events to call records in mCalls and to call state, media and
 * statistics observers. Events from the global handler are posted to managerHandler; those from
 * the per-account handler update CallData directly.
 */
public class CallManager 
		implements ISettingsObserver, IRegistrationManagerObserver, IObservable<ICallManagerObserver>, SipAudioHandler {
	private static final String LOG_TAG = CallManager.class.getSimpleName();
	
	/**
	 * Shared by every instance and set through setController. The presence, phone, settings and
	 * video controllers are all reached through it, so it must be set before incoming calls, hold,
	 * resume or video surface removal run.
	 */
	private static IController mController = null;

	/**
	 * If true, music-on-hold prompts will be used for music-on-hold.
     * <p>
     * Uses 'hold.wav' prompt.
	 */
	private static boolean gFeatureMusicOnHold = true;
	/**
	 * Together with gFeatureSendMusicOnHold this gates advisePlayerOnHoldStart and
	 * advisePlayerOnHoldStop; with both false neither method touches the conversation. This flag
	 * alone also decides whether a native call in progress selects the interruption prompt.
	 */
	private static boolean gFeatureNativeCallInterruption = true;
	private static boolean gFeatureSendMusicOnHold = true;

	/**
	 * Assigned in start() from the stack manager. Incoming call handling, codec setup and video
	 * checks all read it, so start() has to run first.
	 */
	private ISettingsCtrlActions settings;
	/**
	 * Both SDK media objects are obtained in start(); codec configuration writes enable flags,
	 * priorities and payload types through them.
	 */
	private SipVideo sipVideo;
	private SipAudio sipAudio;
	/**
	 * Conference built through connectServerConference. Its handle is compared with call ids in
	 * hangupCall and in the transfer listeners, which clear mInConference when that conversation
	 * is hung up or transferred.
	 */
	private SipConference mConference;
	
	/**
	 * Filled together by addCall and trimmed separately by removeCall. Lookups match by call id or
	 * conversation handle, not by position, so the two lists stay linked only through the id,
	 * which addCall expects to equal the handle.
	 */
	private ArrayList<CallData> mCalls = new ArrayList<CallData>();
	private ArrayList<SipConversation> mConversations = new ArrayList<SipConversation>();
	
	// Ringback status has three possible values:
	// NONE     => No ringback has been played yet. This is the initial value.
	// STARTED  => Ringback has been explicitly started.
	// STOPPED  => Ringback was previously explicitly started and it has since been explicitly stopped.
	private enum RingbackStatus {NONE, STARTED, STOPPED};
	/**
	 * Keeps startRingback from starting a second time and lets stopRingback stop only a ringback
	 * it started. Each new OutgoingCallFeatureListenerImpl resets it to NONE.
	 */
	private RingbackStatus ringback = RingbackStatus.NONE;

	/**
	 * True from the moment a server conference is queued. Later connectServerConference calls then
	 * add calls to mConference instead of creating a new conference.
	 */
	private boolean mInConference = false;	
	private boolean mConferenceSettingUp = false; // Conference is being set up.
	
	/**
	 * Checked after an incoming call has been added. With the default of 2, a third regular
	 * incoming call makes the list size 3 and is rejected with 486 unless forwarding is
	 * configured. setMaxCalls changes it.
	 */
	private int maxCalls = 2;	
	/**
	 * Cached microphone gain. The value -1 means it has not been read yet, so getCurrentTxLevel
	 * asks the sound manager once, and setTxLevel overwrites it.
	 */
	private int mCurGainLevel = -1;

	/**
	 * removeCall sets it only for calls with a non-zero answer timestamp. getCallStatistics and
	 * getVoiceQualityMonitorReport can then still report on that call after its conversation is
	 * gone.
	 */
	private CallData mLastCallData;  // Holds data for the last answered call
	
	/**
	 * Rich conversations keyed by conversation handle. The shared call appearance paths of the
	 * default handler fill it, and removeActiveRichConversation removes one entry at a time.
	 */
	private HashMap<Integer, ActiveRichConversation> mARCMap = new HashMap<Integer, ActiveRichConversation>();

	/**
	 * Observers of call list, media status, statistics and rich conversation changes, reached
	 * through notifyObserver.
	 */
	private SyncObservableDelegate<ICallManagerObserver> callManagerObservers = new SyncObservableDelegate<ICallManagerObserver>();

	/**
	 * Observers of call state, transfer status and display messages; feature listeners notify
	 * these after each step.
	 */
	private SyncObservableDelegate<ICallStateObserver> observers = new SyncObservableDelegate<ICallStateObserver>();

	private final RegistrationManager registrationManager;

	/**
	 * Created in the constructor. As an Android Handler built without an explicit looper, it
	 * delivers messages on the thread that constructed this CallManager. Feature execution,
	 * termination, ringback and display messages all pass through it.
	 */
	private final ManagerHandler managerHandler;

	/**
	 * Call whose ringback was last started; -1 until the first startRingback. stopRingback
	 * compares the given id with it.
	 */
	private int ringbackCallId;
	/**
	 * Handles announced through the set methods below. onNewConversationEvent compares each new
	 * conversation's handle with them to create Sca or Blf call records.
	 */
	private int mScaCallHandle;
	private int mScaBridgeInHandle;
	private int mScaJoinHandle;
	private String mScaCallMonitorLine;

	/**
	 * True until start() finishes and again after stop(); it is only reported through isStopped.
	 */
	private boolean stopped;
	/**
	 * Holds at most five pending features. addToQueue uses offer, so a sixth request is refused at
	 * once instead of blocking the caller.
	 */
	BlockingQueue<TelephonyFeature> featureQueue = new LinkedBlockingQueue<>(5);
	FeatureConsumer featureConsumer;
	/**
	 * The single feature being executed. The consumer thread sets it after taking from the queue,
	 * and signalFeatureComplete clears it. While it is non-null the consumer waits and dial
	 * refuses new calls.
	 */
	private TelephonyFeature featureInProgress;

	/**
	 * Guards the hand-off between signalFeatureComplete and the consumer thread. featureRunning is
	 * signalled when the running feature ends, so the consumer can take the next one.
	 */
	final Lock lock = new ReentrantLock();
	final Condition featureRunning  = lock.newCondition(); 

	/**
	 * Recording descriptors keyed by the one or two call ids whose audio goes into the same
	 * recording.
	 */
	CallRecordings mCallRecordings = new CallRecordings();

	/**
	 * Conversation listeners, one per SIP account.
	 */
	private HashMap<SipAccount, SipCallListener> callListeners = new HashMap<SipAccount, SipCallListener>();

	/**
	 * Message 102 creates a new timer and task for each executed feature, and
	 * signalFeatureComplete cancels them. If the task fires first, it posts message 103 to
	 * terminate the feature.
	 */
	Timer featureMonitorTimer;

	FeatureMonitorTimerTask featureMonitorTimerTask;

	/**
	 * Handle and dialog id of an expected BLF conversation. A new conversation with this handle
	 * and no existing record becomes a Blf call that carries the dialog id.
	 */
	private int mBlfCallHandle;

	private String mBlfDialogId;

	/**
	 * Latest statistics of the current conversation, reset to null when a conversation ends. Video
	 * decoder data is copied from it into later statistics events that lack that data.
	 */
	private Conversation.ConversationStatistics currentConversationStats;

	/**
	 * Last statistics and jitter buffer data received. They are kept after the call ends so the
	 * report can still be built for mLastCallData. Both start as empty messages, so the report
	 * stays empty until the first statistics event arrives.
	 */
	private Conversation.ConversationStatistics conversationStatistics = new Conversation.ConversationStatistics();
	private Conversation.JitterBufferStatistics jitterBufferStatistics = new Conversation.JitterBufferStatistics();
	/**
	 * Audio path line built while a call is live, and reused in the report once only the last
	 * call's data remains.
	 */
	private String mLastAudioStatus = "";

	private final String APPEARANCE_KEYWORD = "appearance";

	/**
	 * The loopback account is created on the first audio test and reused. The loopback
	 * conversation exists only while a test runs.
	 */
	private SipAccount loopback_account = null;
	private SipConversation loopbackConversation = null;

	/**
	 * No-op account handler registered on the loopback account.
	 */
	private SipAccountHandler loopbackAccHandler = new SipAccountHandler.SipAccountHandlerAdapter() {
		@Override
		public void onLicensingError(SipAccount account, Account.AccountEvents.LicensingErrorEvent event) {
		}

		@Override
		public void onSipAccountStatusChangedEvent(SipAccount account, Account.AccountEvents.AccountStatusChangedEvent event) {
		}
	};

	/**
	 * Handles the loopback account's own conversations; it answers the far end of the audio test
	 * call.
	 */
	private SipConversationHandler loopbackConvHandler = new SipConversationHandler.SipConversationHandlerAdapter() {
		@Override
		public void onConversationEndedEvent(SipConversation conversation, Conversation.ConversationEvents.ConversationEndedEvent event) {
			Log.i(LOG_TAG, "Loopback: onConversationEndedEvent handle = " + conversation.handle());
		}

		@Override
		public void onNewConversationEvent(SipConversation conversation, Conversation.ConversationEvents.NewConversationEvent event) {
			// Only conversations of type 1200 are accepted on the loopback account
			if (event.getConversationType() == 1200)
			{
				// Audio on and video off, then audio configured as send/receive before accepting,
				// matching what startAudioTest offers.
				conversation.setMediaEnabled(1, true);
				conversation.setMediaEnabled(2, false);
				Conversation.MediaInfo mediaInfo = new Conversation.MediaInfo();
				mediaInfo.setMediaDirection(1);
				mediaInfo.setMediaType(1);
				conversation.configureMedia(mediaInfo);
				conversation.accept();
			}
		}
	};

	// Terminates the feature in progress if no response was received for it in time.
	class FeatureMonitorTimerTask extends TimerTask
	{
		@Override
		public void run()
		{
			Log.d(LOG_TAG, " FeatureMonitorTask triggered");
			// Runs on the Timer thread 16 seconds after the feature was executed. If the feature
			// has finished meanwhile, featureInProgress is null or reports a response, and nothing
			// is terminated.
			if (featureInProgress != null)
			{
				if (featureInProgress.responseReceived())
				{
					Log.d(LOG_TAG, "FeatureMonitorTask, response received, monitoring stopped");
				}
				else
				{
					Log.d(LOG_TAG, "FeatureMonitorTask, no response received, terminating the feature " + String.valueOf(featureInProgress));
					// Termination is posted as message 103 so that it runs on the handler thread,
					// the same thread that executed the feature.
					Message msg = managerHandler.obtainMessage(103, 0, 0);
					managerHandler.sendMessage(msg);
				}
			}
			Log.d(LOG_TAG, " FeatureMonitorTask exiting");
		}
	}
	
	/**
	 * Package-private constructor. The instance stays inert until start() wires settings, SDK
	 * media objects, observers and the feature consumer.
	 */
	CallManager(RegistrationManager regmgr)
	{
		this.registrationManager = regmgr;
		
		// Prompt files are copied from the assets before any call can be put on hold.
		setMusicOnHoldResource();
		
		// ring.wav is copied whatever the music-on-hold flag is.
		CopyMoHFile("ring.wav","ring.wav");

		ringbackCallId = -1;
		stopped = true;
		// Built last. It binds to the looper of the constructing thread, as described at the
		// managerHandler field.
		managerHandler = new ManagerHandler(this);
	}
		
	/**
	 * Reconfigures both the audio and the video stream of the conversation as send/receive with
	 * the account's encryption options. Best-effort encryption is switched on only when the
	 * account setting is BestEffort, and the one audio encryption setting governs both streams.
	 */
	private void SetEncryptionMode(SipConversation conv)
	{
		// Get user defined setting
		com.lanvino.common.controller.accounts.Account account = registrationManager.getAccount(conv.getApi().getAccount());
		EEncryptAudio encrypt = (EEncryptAudio) account.getEnum(EAccSetting.EncryptAudio, EEncryptAudio.class); 
		
		Conversation.MediaInfo mediaInfo = new Conversation.MediaInfo();
		mediaInfo.setMediaDirection(1);
		mediaInfo.setMediaType(1);
		
		applyEncryptionMode(account, mediaInfo);
		
		conv.setBestEffortMediaEncryption(encrypt == EEncryptAudio.BestEffort);
		conv.configureMedia(mediaInfo);
		
		Conversation.MediaInfo mediaInfoVideo = new Conversation.MediaInfo();
		mediaInfoVideo.setMediaDirection(1);
		mediaInfoVideo.setMediaType(2);
		
		applyEncryptionMode(account, mediaInfoVideo);
		
		conv.configureMedia(mediaInfoVideo);		
	}
	
	/**
	 * Resumes a paused recording only when the caller's mode matches the stored auto-resume flag.
	 * Stored true with a call passing true resumes, and stored false with false resumes. Stored
	 * false with true returns silently, and stored true with false logs an error and returns.
	 */
	private void _resumeCallRecording(CallRecordingDescr d, boolean bResumeAutomatically) 
	{
		if(!d.isCallRecordingPaused()){
			// Still recording call
			Log.e(LOG_TAG, "callRec: _resumeCallRecording2(): Unexpected case - recording is already resumed; callIds=" + d.dumpCallIds());
			return;
		}
			
		boolean bAutoResumeIsPossible = d.isAutomaticResumePossible();
		
		// Are we supposed to resume?
		if (bAutoResumeIsPossible != bResumeAutomatically) {
			if (bAutoResumeIsPossible && !bResumeAutomatically) {
				Log.e(LOG_TAG, "callRec: unexpected case: call recording is automatically paused, and resumed not-automatically: bAutoResumeIsPossible=" + bAutoResumeIsPossible + " abResumedAutomatically=" + bResumeAutomatically);
			}
		
			return;
		}

		// The SDK recorder restarts first; then the descriptor is marked unpaused and its
		// auto-resume flag is cleared.
		CpRecordingApi.get(PhoneHolder.get()).getRecording(d.getCallRecordingHandle()).recorderStart();
		d.setCallRecordingPaused(false, false);
		
		Log.d(LOG_TAG, "callRec: _resumeCallRecording(): callRecording resumed, callIds=" + d.dumpCallIds() + " resumedAutomatically=" + bResumeAutomatically);
	}
	
	
	/**
	 * Destroys every SDK recorder and then drops all descriptors; destroy calls it so no recording
	 * outlives the manager.
	 */
	private void _stopCallRecordingAll()
	{
		Log.d(LOG_TAG, "callRec: stopCallRecordingAll() called: callRecordings cnt=" + mCallRecordings.size());
		CpRecordingApi api = CpRecordingApi.get(PhoneHolder.get());
		for(int i=0; i<mCallRecordings.size(); ++i){
			api.getRecording(mCallRecordings.getAtIndex(i).getCallRecordingHandle()).recorderDestroy();
		}
		mCallRecordings.removeAllCallRecDescr();
	}

	/**
	 * Queues a feature unless an equal one is running or waiting. Two features count as equal when
	 * they share a class and either belong to the same call or are of the conference or split
	 * kinds, which match regardless of call id. For example, a HoldFeature running on call 7
	 * blocks another on call 7 but not one on call 8. Returns false on refusal or when five
	 * features are already queued.
	 */
	private boolean addToQueue(TelephonyFeature feature) 
	{
		if(featureInProgress != null)
		{
			// DummyFeature skips this in-progress check, so FeatureConsumer.end can queue its
			// wake-up feature even while another feature runs.
			if ((featureInProgress instanceof ConferenceFeature || featureInProgress instanceof SplitFeature || featureInProgress instanceof ServerConferenceFeature  || (featureInProgress.getCallId() == feature.getCallId())) && !(feature instanceof DummyFeature))
			{
				if(featureInProgress.getClass().getName().equals(feature.getClass().getName()))
				{
					Log.e(LOG_TAG, "Feature type " + feature + " is currently being executed");
					return false;
				}
			}
		}
		
		// Look for the same feature among the queued ones without removing them
		for(TelephonyFeature f : featureQueue)
		{
			// Queued features are only inspected, not removed. The same class with the same call
			// id, or the same conference or split class, counts as a duplicate.
			if(f.getClass().getName().equals(feature.getClass().getName()))
			{
				if(f instanceof ConferenceFeature || f instanceof SplitFeature || f instanceof ServerConferenceFeature || f.getCallId() == feature.getCallId())
				{
					Log.e(LOG_TAG, "Feature type " + feature + " is already in the queue");
					return false;
				}
			}
		}
		
		return featureQueue.offer(feature);
	}

	// Check if the inbound call can be automatically accepted.
	private boolean autoAnswerPossible(IPhoneCtrlEvents phoneCtrl, Conversation.ConversationEvents.NewConversationEvent loe)
	{
		// First of all, check Presence state.
		IPresenceCtrlEvents presenceCtrl = mController.getPresenceCtrl().getEvents();
		// An explicit Do Not Disturb status blocks auto-answer; a null presence leaves the
		// decision to the checks below.
		Presence presence = presenceCtrl.getPresence();
		if(presence != null)
		{
			Presence.EPresenceStatus availability = presence.getStatus();
			if(availability == Presence.EPresenceStatus.eDoNotDisturb)
			{
				return false;
			}
		}

		// If 2 or more calls in progress, no auto-answer
		if(mCalls.size() > 1)
		{
			// The count includes the new call, which onIncomingCall adds before asking, so one
			// existing call plus the new one already makes two.
			return false;
		}

		// A native call in progress blocks auto-answer. So does enabled call forwarding below,
		// even when no forward number is set.
		if (  phoneCtrl.isNativeCallInProgress() ) {
			return false;
		}

		//Do not use auto answer if forward is set (forward has priority over auto-answer).
		if ( settings.getBool( ESetting.ForwardCalls ) )
			return false;

		// Conversations of type 1230 are never auto-answered
		return loe.getConversationType() != 1230;
	}
	
	// Get the codec payload as specified by the user
	private boolean allowPayloadTypeOverride(ECodecType codec, Map<ECodecType, Integer> displayPayloadTypes, Map<ECodecType, Integer> actualPayloadTypes)
	{
		// Decides whether the user's payload type may replace the stack's. The type must lie in
		// the RTP dynamic range 96 to 127, and no other codec may use it. A user value of 101 that
		// no other codec uses gives true; 90, or a value another codec already holds, gives false.
		Integer pt1 = displayPayloadTypes.get(codec);
		if (pt1 == null || pt1 < 96 || pt1 > 127)
			return false; // The codec has to be dynamic

		// Make sure no other codec is using this payload type already
		for (Map.Entry<ECodecType, Integer> kv : actualPayloadTypes.entrySet()) {
			// The codec's own current payload type does not count as a clash.
			if (codec == kv.getKey()) {
				continue;
			}
			if (kv.getValue() == pt1) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Detaches one account's conversation listener. First, a running feature is terminated when
	 * its call belongs to this account by nickname, or when the call or the account cannot be
	 * resolved. A still-ringing outgoing call is cancelled before that termination unless a cancel
	 * is already underway.
	 */
	private void clearCallListener(SipAccount apiAccount) 
	{
		Log.i(LOG_TAG, "Clear Call Listener");
		
		SipCallListener listener = callListeners.get(apiAccount);
		if (listener != null)
		{
			if(featureInProgress != null)
			{
				Log.d(LOG_TAG, "Currently executing feature " + featureInProgress.toString());
				
				// The feature's call may already be gone, in which case cd is null and the feature
				// is still terminated.
				CallData cd = getCall(featureInProgress.getCallId());
				com.lanvino.common.controller.accounts.Account account = registrationManager.getAccount(apiAccount);

				// Only terminate the feature if it belongs to this account (or the owner is unknown)
				if(cd == null || account == null || cd.getAccountNickname().equals( account.getStr( EAccSetting.Nickname ) ))
				{	
					try
					{
						Log.d(LOG_TAG, "Terminating feature " + featureInProgress.toString());
						
						// An outgoing call gets an explicit cancel toward the far end before the
						// generic termination.
						if(featureInProgress instanceof OutgoingCallFeature)
						{
							OutgoingCallFeature feat = (OutgoingCallFeature) featureInProgress;
							if(!feat.isCancelInProgress())
							{
								feat.cancel();
							}
						}
						
						featureInProgress.terminate();
					}
					catch(Exception e)
					{
						e.printStackTrace();
					}
				}
				
			}

			// The SDK handler and both chained listeners are removed, so no further events from
			// this account reach the call records.
			SipConversationApi convApi = SipConversationApi.get(apiAccount);
			convApi.removeHandler(listener);
			callListeners.remove(apiAccount);
			listener.removeDefaultConversationListener();
			listener.removeGlobalConversationListener();
		}
	}

	/**
	 * Video codecs are enabled only when the app feature, the global video setting and the
	 * account's video setting are all on.
	 */
	private void configureCodecs( boolean bUseWifiPrio, com.lanvino.common.controller.accounts.Account account )
	{
		configureCodecs(bUseWifiPrio, settings.checkAppFeature(ESetting.FeatureVideo) && settings.getBool(ESetting.VideoEnabled) && account.getBool(EAccSetting.VideoEnabled));
	}

	/**
	 * Codec lists arrive through callbacks from the sound and video managers. Each callback first
	 * records the payload types the stack uses, then applies the enable flag, priority and payload
	 * type codec by codec. Whether Wi-Fi is connected selects which enable settings and priority
	 * map are read.
	 */
	private void configureCodecs( final boolean bUseWifiPrio, final boolean bVideoEnable ) 
	{
		final Map<ECodecType, Integer> displayPayloadTypes = settings.getMap(ESetting.CodecPayloadType, ECodecType.class, Integer.class);

		// Audio
		SipStackManager.getInstance().getSoundManager().getCodecs(new SoundManager.AudioCodecCallback() {
			@Override
			public void onCodecsLoaded(List<Audio.AudioCodecInfo> list) {
				// Payload types the stack currently uses
				Map<ECodecType, Integer> actualPayloadTypes = new EnumMap<ECodecType, Integer>(ECodecType.class);
				// Snapshot of the stack's current payload types, used as the reference for the
				// clash check in allowPayloadTypeOverride.
				for (Audio.AudioCodecInfo info : list) {
					ECodecType codec = TypeMapping.mapCodecType(info);
					if (codec != null)
						actualPayloadTypes.put(codec, info.getPayloadType());
				}

				// Enable and prioritize codecs based on the user's preferences
				boolean bAtLeastOneEnabled = false;
				for (Audio.AudioCodecInfo info : list) {
					ECodecType c = TypeMapping.mapCodecType(info);
					int PT = info.getPayloadType();
					boolean bEnabled = false;
					if (c != null) {
						// Each codec type has separate Wi-Fi and cellular enable settings. Codecs
						// that map to no ECodecType are disabled and keep the stack's payload
						// type.
						ESetting setting = bUseWifiPrio ? c.getWifiSetting() : c.getCellSetting();
						bEnabled = settings.getBool(setting);
						if (!bAtLeastOneEnabled && bEnabled)
							bAtLeastOneEnabled = true;
						// The user's payload type replaces the stack value only when it passes the
						// dynamic-range and clash checks.
						if (allowPayloadTypeOverride(c, displayPayloadTypes, actualPayloadTypes))
							PT = displayPayloadTypes.get(c);
					}

					sipAudio.setCodecEnabled(info.getId(), bEnabled);
					// The second argument is true on cellular, which selects the cellular priority
					// map. A codec missing from the map gets priority 100.
					sipAudio.setCodecPriority(info.getId(), getCodecPriority(c, !bUseWifiPrio, true));
					sipAudio.setCodecPayloadType(info.getId(), PT);
				}

				// Make sure at least one codec is enabled
				if (!bAtLeastOneEnabled) {
					// Fallback when the user disabled every audio codec. The first codec whose
					// enable setting maps back to G711u is enabled, so calls can still negotiate
					// audio.
					for (Audio.AudioCodecInfo info : list) {
						ECodecType c = TypeMapping.mapCodecType(info);
						if (c == null)
							continue;
						if (ECodecType.getCodecType(bUseWifiPrio ? c.getWifiSetting() : c.getCellSetting()) != ECodecType.G711u)
							continue;

						// If all codecs are disabled, we enable PCMU.
						Log.d(LOG_TAG, "Adding PCMU as the default codec, since no other codec is selected");
						sipAudio.setCodecEnabled(info.getId(), true);
						sipAudio.setCodecPriority(info.getId(), getCodecPriority(c, !bUseWifiPrio, true));
						break;
					}
				}
			}
		});

		// Video
		SipStackManager.getInstance().getVideoManager().getCodecs(new VideoManager.VideoCodecCallback() {
			@Override
			public void onCodecsLoaded(List<Video.VideoCodecInfo> list) {
				Map<ECodecType, Integer> actualPayloadTypes = new EnumMap<ECodecType, Integer>(ECodecType.class);
				for (Video.VideoCodecInfo info : list) {
					ECodecType codec = TypeMapping.mapCodecType(info);
					if (codec != null)
						actualPayloadTypes.put(codec, info.getPayloadType());
				}

				// A missing quality setting falls back to Automatic before its value is passed as
				// the preferred resolution.
				EVideoQualityLevel qualityLevel = (EVideoQualityLevel) settings.getEnum(ESetting.VideoQualityLevel, EVideoQualityLevel.class);
				if (qualityLevel == null) {
					qualityLevel = EVideoQualityLevel.Automatic;
				}

				for (Video.VideoCodecInfo info : list) {
					ECodecType codec = TypeMapping.mapCodecType(info);
					int PT = info.getPayloadType();
					boolean bUseThisCodec = false;
					if (codec != null) {
						ESetting setting = bUseWifiPrio ? codec.getWifiSetting() : codec.getCellSetting();
						bUseThisCodec = settings.getBool(setting);
						if (allowPayloadTypeOverride(codec, displayPayloadTypes, actualPayloadTypes))
							PT = displayPayloadTypes.get(codec);
					}

					// VP8 is disabled on this device model
					if (codec == ECodecType.VP8 && Utils.getDevice().getModel() == Device.EModel.SamsungGalaxyTab4_80) {
						bUseThisCodec = false;
					}

					// A video codec is used only when its own setting and the caller's video flag
					// both allow it; the device-model exclusion above overrides both.
					sipVideo.setCodecEnabled(info.getId(), bUseThisCodec && bVideoEnable);
					sipVideo.setCodecPriority(info.getId(), getCodecPriority(codec, !bUseWifiPrio, false));
					sipVideo.setCodecPayloadType(info.getId(), PT);
					// Resolution and both hardware acceleration flags go to every listed video
					// codec, including disabled ones.
					sipVideo.setPreferredResolution(info.getId(), qualityLevel.getIntValue());
					sipVideo.SetCodecDecodingHardwareAccelerationEnabled(info.getId(), settings.getBool(ESetting.UseHardwareDecoding));
					sipVideo.SetCodecEncodingHardwareAccelerationEnabled(info.getId(), settings.getBool(ESetting.UseHardwareEncoding));
				}
			}
		});
	}

	/**
	 * Copies in 1024-byte chunks until end of stream; the caller closes both streams.
	 */
	private void copyFile(InputStream in, OutputStream out) throws IOException {
	    byte[] buffer = new byte[1024];
	    int read;
	    while((read = in.read(buffer)) != -1){
	      out.write(buffer, 0, read);
	    }
	}
		
	/**
	 * Each fire helper wraps a single observer call in an action and hands it to notifyObserver,
	 * which delivers it to the ICallManagerObserver listeners.
	 */
	private void fireOnActiveRichConverastionChanged(final ActiveRichConversation arc)
	{
		notifyObserver(new INotificationAction<ICallManagerObserver>() {
			@Override
			public void execute(ICallManagerObserver observer) {
				observer.onActiveRichConversationChanged(arc);
			}
		});
	}

	private void fireOnCallListChanged(final int callId, final ICallManagerObserver.ECallListChangeType changeType)
	{
		notifyObserver(new INotificationAction<ICallManagerObserver>() {
			@Override
			public void execute(ICallManagerObserver observer) {
				observer.onCallListChanged(callId, changeType);
			}
		});
	}

	public static void setController(Controller mController) {
		CallManager.mController = mController;
	}

	/**
	 * Formats one or two call ids for the recording logs: {5} gives "[5]" and {5, 7} gives "[5,
	 * 7]". Any entries beyond the second are not shown.
	 */
	public static String getCallRecLogStr(final int[] callId) {
		return "[" + callId[0] + ((callId.length == 2) ? ", " + callId[1] : "") + "]";
	}

    /**
     * Disables music on hold in the SDK when music on hold is enabled in settings.
     */
    private void restoreStateOfPlayerOnHold() {
        // Turns the SDK music-on-hold player off before a resume, but only when music on hold is
        // enabled in settings.
        ISettingsCtrlActions aSettingsCtrlEvents = mController.getSettingsCtrl().getEvents();
        if (aSettingsCtrlEvents.getBool(ESetting.PlayMusicOnHold)) {
            MediaManager.get(PhoneHolder.get()).setMoHEnabled(false);
        }
    }

	private void fireOnCallStatisticsUpdated(final int callId, final Conversation.ConversationStatistics stats) {
		notifyObserver(new INotificationAction<ICallManagerObserver>() {
			@Override
			public void execute(final ICallManagerObserver observer) {
				observer.onCallStatisticsUpdated(callId, stats);
			}
		});
	}

	private void fireOnMediaStatusUpdated(final int callId, final ICallManagerObserver.EMediaType mediaType) {
		notifyObserver(new INotificationAction<ICallManagerObserver>() {
			@Override
			public void execute(ICallManagerObserver observer) {
				observer.onMediaStatusUpdated(callId, mediaType);
			}
		});
	}

	/**
	 * Maps the SDK payload name and clock rate to a display name. Known pairs get fixed names:
	 * PCMU at 8000 gives G711u and SILK at 16000 gives SILK-WB. Anything else gets the rate
	 * appended, so SILK at 12000 becomes SILK12000. A null or unnamed codec gives "No codec".
	 */
	private String getAudioCodecName(final Conversation.AudioCodec codec) {
		String name = "No codec";
		
		if (codec == null || codec.getPlname().isEmpty()) {
			return name;
		}
		
		name = codec.getPlname();

		int rate = codec.getPlfreq();
		if (name.equals("PCMU") && rate == 8000) {
			name = "G711u";
		} else if (name.equals("PCMA") && rate == 8000) {
			name = "G711a";
		} else if (name.equals("SILK")) {
			if (rate == 8000) {
				name = "SILK-NB";
			} else if (rate == 16000) {
				name = "SILK-WB";
			} else if (rate == 24000) {
				name = "SILK-SWB";
			} else {
				name += rate;
			}
		} else if (name.equals("G722") && rate == 16000) {
			name = "G722";
		} else if (name.equals("iLBC") && rate == 8000) {
			name = "iLBC";
		} else if (name.equals("G729") && rate == 8000) {
			name = "G729";
		} else if (name.equals("GSM") && rate == 8000) {
			name = "GSM";
		} else if (name.equals("AMR-WB") && rate == 16000) {
			name = "AMR-WB";
		} else if (name.equalsIgnoreCase("opus") && rate == 48000) {
			name = "Opus";
		} else if (name.equals("ILBC") && rate == 8000) {
			name = "iLBC";
		} else if (name.equalsIgnoreCase("speex")) {
			if (rate == 8000) {
				name = "Speex-NB";
			} else if (rate == 16000) {
				name = "Speex-WB";
			} else {
				name += rate;
			}
		} else {
			name += rate;
		}
		return name;
	}

	/**
	 * Finds the record whose call id equals the conversation handle. Returns null with a warning
	 * when the call has already been removed.
	 */
	private CallData getCall(final SipConversation conv) {
		for (CallData call : mCalls) {
			if (call.getCallId() == conv.handle()) {
				return call;
			}
		}

		Log.w(LOG_TAG,
				"getCall - Could not find call for conversation with handle: " +
						(conv == null ? "NULL" : conv.handle()));

		return null;
	}

	/**
	 * Formats a count with K/M suffixes.
	 */
	private String getGoodNumber(long value) {
		// Examples: 999 gives "999", 1234 gives "1.2K" with one truncated decimal, and 2345678
		// gives "2.34M" with two truncated decimals.
		if (value < 1000L) {
			return String.format("%d", value);
		} else if (value < 1000000L) {
			return String.format("%d.%dK", value / 1000L, value % 1000L / 100L);
		} else {
			return String.format("%d.%02dM", value / 1000000L, value % 1000000L / 10000L);
		}
	}
	
	/**
	 * Looks up a localized string by resource id for the report labels.
	 */
	private String getStr(String aId){
		 return Utils.getResourceString(aId);
	}


	//############################## Handling calls state and media status ################################


	private boolean initializeCallRecordingStorage() {
		// True only when external storage is available and the recording folder could be created.
		// Recording start is abandoned otherwise.
		boolean ret = false;
		if (RecordingUtils.isStorageAvailable()) {			
			ret = RecordingUtils.createRecordingFolder();			
		}
		else {
			Log.e(LOG_TAG, "External storage is not available, call recording is disabled");			
		}
		
		return ret;
	}

	private boolean isNativeInterruption() {
		IPhoneCtrlEvents phoneController = mController.getPhoneCtrl().getEvents();
		return phoneController.isNativeCallInProgress();
	}

	/**
	 * Decides what happens to a new incoming or replacing conversation. The checks run in this
	 * order: duplicate event, call waiting, codec and encryption compatibility, other calls still
	 * being set up, loopback address, maximum calls. A call that passes is auto-answered after a
	 * delay, accepted at once as a replacement, or reported to observers so it can ring.
	 */
	private void onIncomingCall(final com.lanvino.common.controller.accounts.Account account, final SipConversation conversation, final Conversation.ConversationEvents.NewConversationEvent setupEvent) {
		boolean callAccepted = true; // assume the call is accepted by the user
		boolean secureMediaAvailable = false;
		boolean secureMediaRequired = false;

		// The SDK can report the same new conversation twice; the second report is ignored.
		CallData existingCall = getCall(conversation.handle());
		if (existingCall != null) {
			Log.d(LOG_TAG, "onIncomingCall event is fired more than once for callId: " + existingCall.getCallId());
			return;
		}
		// A running loopback audio test is ended before the call is handled.
		stopAudioTest(ICallManager.AudioCaptureDevice.MIC);

		EEncryptAudio encryptAudio = (EEncryptAudio) account.getEnum(
				EAccSetting.EncryptAudio, EEncryptAudio.class);

		// audio (1) send/receive (1) streams: SRTP (2) offered or secure media required
		for (Conversation.MediaInfo mi : setupEvent.getRemoteMediaInfoList()) {
			// Only send/receive audio entries count. One such entry offering encryption mode 2 is
			// enough to mark secure media as available.
			if (mi.getMediaType() == 1
					&& mi.getMediaDirection() == 1) {
				if (mi.getMediaEncryptionOptions().getMediaEncryptionMode() == 2) {
					secureMediaAvailable = true;
				}
				if (mi.getMediaEncryptionOptions().getSecureMediaRequired()) {
					secureMediaRequired = true;
				}
			}
		}
		
		boolean callWaitingFeatureOff = !settings.getBool(ESetting.FeatureCallWaiting);
		// With call waiting off, any existing call makes a regular incoming call busy. It is
		// rejected before a record exists.
		if (callWaitingFeatureOff && mCalls.size() >= 1 && setupEvent.getConversationType() == 1200) {
			Log.d(LOG_TAG, "We are already in a call, and the CallWaiting feature is disabled. Rejecting call.");
			conversation.reject(486); // Busy Here
			return;
		}

		// A codec mismatch always refuses the call. Always requires an encrypted audio offer, and
		// Never refuses a peer that requires secure media; other modes accept.
		if (setupEvent.getIsCodecsMismatched()) {
			Log.d(LOG_TAG, "Rejecting call because of codec mismatch");
			callAccepted = false;
		} else if (encryptAudio == EEncryptAudio.Always) {
			// An offer with no media descriptions at all is not refused under Always.
			if (!secureMediaAvailable && setupEvent.getRemoteMediaInfoList().size() > 0) {
				callAccepted = false;
			}
		} else if (encryptAudio == EEncryptAudio.Never) {
			if (secureMediaRequired) {
				callAccepted = false;
			}
		}
		
		if (!callAccepted) {
			conversation.reject(488); // Not Acceptable Here
			return;
		}

		// The record is built first so the branches below can mark it rejected or add it to the
		// lists.
		final CallData data = new CallData(conversation.handle(), setupEvent.getRemoteAddress(), setupEvent.getRemoteDisplayName());

		// Intercom and auto-answer call types
		
		if(settings.getBool(ESetting.FeatureIntercom)
				&& settings.getBool(ESetting.OneToOneIntercomEnabled)
				&& setupEvent.getAutoAnswer()){ 
			
			// A 1-to-1 intercom call needs both intercom settings and the peer's auto-answer
			// request. Without the settings, an auto-answer request gives the AutoAnswer type.
			data.setCallType(CallData.ECallType.INTERCOM_1TO1);
		}else if(setupEvent.getAutoAnswer()){
			data.setCallType(CallData.ECallType.AutoAnswer);
		}
		
		data.setCallState(ICallStateObserver.ECallStates.STATE_INCOMING);
		data.setPrevCallState(ICallStateObserver.ECallStates.STATE_NULL);
		
		data.setAccountNickname(account.getStr(EAccSetting.Nickname));
		data.setDirection(1);
		data.setCallInfo(setupEvent.getAlertInfoHeader());
		data.setSecureMediaAvailable(secureMediaAvailable);
		data.setRemoteMediaInfo(setupEvent.getRemoteMediaInfoList());
		data.setRemoteDisplayName(setupEvent.getRemoteDisplayName());

		// A 1-to-1 intercom call hangs up the records with direction 0 that are still calling,
		// connecting, incoming or early; incoming calls get direction 1 above.
		if (data.getCallType() == CallData.ECallType.INTERCOM_1TO1) {
			// Is there currently an outbound call?  Hang it up
	        if(mCalls.size() > 0){
	        	for (int i = 0; i < mCalls.size(); i++) {
					if ( mCalls.get(i).getDirection() == 0 ) {
			        	ICallStateObserver.ECallStates callInProgress = mCalls.get(i).getCallState();
		        		if ( callInProgress == ICallStateObserver.ECallStates.STATE_CALLING 
		        				|| callInProgress == ICallStateObserver.ECallStates.STATE_CONNECTING 
		        				|| callInProgress == ICallStateObserver.ECallStates.STATE_INCOMING 
		        				|| callInProgress == ICallStateObserver.ECallStates.STATE_EARLY) {
			        				hangupCall(mCalls.get(i).getCallId());
		        		}
		        	}
		        }
	        }
		} else if (mCalls.size() > 0) {
			// For any other call, an existing call that is still calling, connecting, incoming or
			// early makes the new one busy.
			for (CallData call : mCalls) {
				ICallStateObserver.ECallStates callInProgress = call.getCallState();
				if(callInProgress == ICallStateObserver.ECallStates.STATE_CALLING
						|| callInProgress == ICallStateObserver.ECallStates.STATE_CONNECTING
						|| callInProgress == ICallStateObserver.ECallStates.STATE_INCOMING
						|| callInProgress == ICallStateObserver.ECallStates.STATE_EARLY){
					// Reject this call as we are in the middle of transitioning from one call to the next
					Log.d(LOG_TAG, "Reject call because another call is establishing");
					data.setCallRejected(true);
					// The rejected call is still added, so the end event that follows the
					// rejection finds a record to mark disconnected before removing it.
					addCall(data, conversation);
					conversation.reject(486);
					return;
				}
			}
		}
		
		// For the loopback address, media is configured and the call accepted without creating a
		// call record.
		if (setupEvent.getRemoteAddress().equalsIgnoreCase("sip:loopback@127.0.0.1")) {
			Conversation.MediaInfo mi = new Conversation.MediaInfo();
			mi.setMediaDirection(3);
			mi.setMediaType(1);
			conversation.configureMedia(mi);
			conversation.accept();
		} else {
			// The call is added before the limit check, so the size below includes it.
			addCall(data, conversation);
			boolean haveForward = settings.getBool(ESetting.ForwardCalls) && !TextUtils.isEmpty(settings.getStr(ESetting.ForwardToNumber));
			// With maxCalls at 2, two existing calls plus this one give 3 > 2, so a regular call
			// is rejected with 486. A configured forward target lets it through.
			if(mCalls.size() > maxCalls && setupEvent.getConversationType() == 1200 && !haveForward) {
				Log.d(LOG_TAG, "Max calls reached");
				data.setCallRejected(true);
				conversation.reject(486);

			} else {
				final IPhoneCtrlEvents phoneController = mController.getPhoneCtrl().getEvents();
				// Auto-answer goes through the phone controller after 2000 ms on the handler
				// thread, as if the user had accepted.
				if (settings.getBool(ESetting.FeatureAutoAnswer) && autoAnswerPossible(phoneController, setupEvent)) {
					Log.d(LOG_TAG, "Feature auto-answer is on. Answering automatically");
					managerHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							phoneController.incomingVoipCallAccepted(data.getCallId());
						}
					}, 2000);
				}

				// A replacement call, which names the conversation it replaces, is answered at
				// once with the account's encryption and takes over the original call's direction.
				// Observers are not notified here.
				if (setupEvent.getConversationType() == 1230) {

					CallData originalCall = getCall(setupEvent.getConversationToReplace());
					// The original call is flagged, so that when it ends its own conference flag
					// is cleared and the other calls keep theirs.
					originalCall.setCallBeingReplaced(true);
					data.setCallState(ICallStateObserver.ECallStates.STATE_CONFIRMED);
					data.setDirection(originalCall.getDirection());

					Log.i(LOG_TAG, "Call " + setupEvent.getConversationToReplace() + " with " + originalCall.getRemoteUri() + " is being replaced by call " + conversation.handle() + " with "
							+ setupEvent.getRemoteAddress());

					Log.i(LOG_TAG, "Answering replacement call " + conversation.handle() + " with 200/OK");

					Conversation.MediaInfo mi = new Conversation.MediaInfo();
					mi.setMediaDirection(1);
					mi.setMediaType(1);

					applyEncryptionMode(account, mi);
					conversation.setBestEffortMediaEncryption(encryptAudio == EEncryptAudio.BestEffort);

					conversation.configureMedia(mi);
					conversation.accept();

				} else { // Regular incoming call

					// A regular call is only reported here; answering is left to the user or to
					// the auto-answer post above.
					observers.notifyObserver(new INotificationAction<ICallStateObserver>() {
						@Override
						public void execute(ICallStateObserver observer) {
							observer.OnCallStateChange(data.getCallId());
						}
					});
				}
			}
		}
	}

    /**
     * Prepares the SDK hold player before a hold. It is enabled when music on hold is on or the
     * interruption setting is anything but Silence, and disabled otherwise.
     */
    public void advisePlayerOnHoldPrepStart() {
        ISettingsCtrlActions aSettingsCtrlEvents = mController.getSettingsCtrl().getEvents();
        boolean isPlayMusicOnHoldEnable =
               aSettingsCtrlEvents.getBool(ESetting.PlayMusicOnHold);
        boolean isInterruptTonesEnable = aSettingsCtrlEvents.getEnum(ESetting.NativeCallInterruption, ENativeCallInterruption.class) != ENativeCallInterruption.Silence;

        // For MoH SDK player needs to be prepared
        if (isPlayMusicOnHoldEnable || isInterruptTonesEnable) {
            MediaManager.get(PhoneHolder.get()).setMoHEnabled(true);
        } else {
            MediaManager.get(PhoneHolder.get()).setMoHEnabled(false);
        }
    }

	// mediaType: 1 = audio, 2 = video; status 1 is active, 0/2/3/4 are inactive
	private void updateMediaStatus(CallData data, int mediaType, int status) {
		// Inactive statuses change only the media status. An active audio stream also clears
		// remote hold and confirms the call.
		switch(status) {
		case 0:
		case 2:
		case 3:
		case 4:
			if (mediaType == 1) {
				data.setAudioMediaStatus(ICallStateObserver.EMediaStatus.INACTIVE);
			} else if (mediaType == 2) {
				data.setVideoMediaStatus(ICallStateObserver.EMediaStatus.INACTIVE);
			}
			break;
		case 1:
			if (mediaType == 1) {
				data.setAudioMediaStatus(ICallStateObserver.EMediaStatus.ACTIVE);
				data.setRemoteHold(false);
				data.setCallState(ICallStateObserver.ECallStates.STATE_CONFIRMED);
			} else if (mediaType == 2) {
				data.setVideoMediaStatus(ICallStateObserver.EMediaStatus.ACTIVE);
			}
			break;
		}
	}

	/**
	 * Copies the music-on-hold prompts from the assets to the files directory.
	 */
	private void setMusicOnHoldResource() {
		// Copies hold.wav and a language-specific interruption prompt into the files directory
		// under fixed names. With a German locale interrupt_de.wav is tried first; if that asset
		// is missing, interrupt_en.wav is copied to interrupt.wav instead.
		if(!gFeatureMusicOnHold) {
			Log.i(LOG_TAG, "MusicOnHoldResource feature disabled");
			return;
		}
		else {
			CopyMoHFile("hold.wav", "hold.wav");			
			String lang = Locale.getDefault().getLanguage();
			boolean res = CopyMoHFile("interrupt_" + lang + ".wav", "interrupt.wav");
			if (!res) {
				if (CopyMoHFile("interrupt_en.wav", "interrupt.wav")) {
					Log.i(LOG_TAG, "MusicOnHoldResource absent language = " + lang + ", en will be used as default");
				}
			}
		}
	}


	/**
	 * Signals a feature has landed on a desired state.
	 */
	private void signalFeatureComplete() {
		// Ends the current feature: it cancels the monitor task and timer, clears
		// featureInProgress and wakes the consumer to take the next queued feature. Feature
		// listeners call this when their feature finishes.
		Log.d(LOG_TAG, "Feature " + featureInProgress + " completed");
		lock.lock();
		try {
			// Timer and task are cancelled and dropped, so the 16-second check cannot later
			// terminate the next feature.
			if(featureMonitorTimerTask != null) {
				featureMonitorTimerTask.cancel();
				featureMonitorTimerTask = null;
			}
			if(featureMonitorTimer != null) {
				featureMonitorTimer.cancel();
				featureMonitorTimer = null;
			}
			featureInProgress = null;
			featureRunning.signal();
		} finally {
			lock.unlock();
		}
	}
	
	/**
	 * Copies one asset into the app's files directory under a new name. It returns false when the
	 * asset is missing or the copy fails, and setMusicOnHoldResource uses that result to choose
	 * the fallback prompt.
	 */
	boolean CopyMoHFile(String aTmpFileName, String aInFileName) {
		Log.i(LOG_TAG, "setMusicOnHoldResource " + aTmpFileName);
		AssetManager am = Utils.getResources().getAssets(); 
		InputStream in;
		boolean ret = true;
		
		try {
		    in = am.open(aTmpFileName);

		    File dest;
		    String outPath = Utils.getContext().getFilesDir().getAbsolutePath();
			dest = Factories.getIOFactory().newFile(outPath + File.separator + aInFileName);
		    OutputStream out = Factories.getIOFactory().newFileOutputStream(dest);
		    
		    copyFile(in, out);
		    in.close();
		    out.flush();
		    out.close();
		} 
		catch (IOException e) {
		    Log.e("tag", "Failed to copy asset file: " + e);
		    ret = false;
		}
		
		return ret;
	}

	/**
	 * Appends to both lists and then notifies ICallManagerObserver listeners. No duplicate check
	 * is made here; onIncomingCall calls getCall first to avoid repeats.
	 */
	public void addCall(CallData call, final SipConversation conv) {
		mCalls.add(call);
		mConversations.add(conv);

		// Ids and handles are expected to match, because every lookup by call id searches the
		// conversations by handle.
		if(call.getCallId() != conv.handle()) {
			Log.w(LOG_TAG, "addCall - call ID is not equal to conversation HANDLE!");
		}

		// Inform the observers of the change to the call list
		fireOnCallListChanged(call.getCallId(), ICallManagerObserver.ECallListChangeType.Add);

	}

	/**
	 * Registers a fresh listener for the account. Any earlier one is cleared first, which may
	 * terminate a feature running for that account.
	 */
	protected void addCallListener(SipAccount sipAccount, com.lanvino.common.controller.accounts.Account accCtrl) {
		// start listening for incoming calls

		// Before adding, make sure any previous listener is removed
		clearCallListener(sipAccount);

		SipCallListener lCallListener = new SipCallListener();
        SipConversationApi.get(sipAccount).addHandler(lCallListener);
		// The default handler carries the app account so new call records get its nickname. The
		// global handler drives ringback for the account's conversations.
		lCallListener.addDefaultConversationListener(new DefaultCallConversationHandler(accCtrl));
		lCallListener.addGlobalConversationListener(new GlobalCallConversationHandler());
		callListeners.put(sipAccount, lCallListener);
	}

	/**
	 * Requires a listener already registered for the account by addCallListener or
	 * onAccountStatusChanged.
	 */
	public void addConversationListener(SipAccount sipAccount, SipConversationHandler handler, SipCallEventFilter filter) {
		callListeners.get(sipAccount).addConversationListener(handler, filter);
	}

	/**
	 * Chooses what the held party hears. During a native call, the configured interruption plays:
	 * silence, an announcement sequence or a tone sequence. Otherwise the music-on-hold file
	 * plays, unless music on hold is off or a blind transfer has begun, in which case silence is
	 * sent.
	 */
	public void advisePlayerOnHoldStart(SipConversation aConversation)
	{
		Log.i(LOG_TAG, "advisePlayerOnHoldStart ");

		if (gFeatureNativeCallInterruption || gFeatureSendMusicOnHold)
		{
			boolean bNativeInterruption = isNativeInterruption();
			ENativeCallInterruption extention = (ENativeCallInterruption) settings.getEnum(ESetting.NativeCallInterruption,
                    ENativeCallInterruption.class);
			boolean isPlayMusicOnHold = settings.getBool(ESetting.PlayMusicOnHold);
	
			if (gFeatureNativeCallInterruption && bNativeInterruption)
			{
				switch (extention)
				{
				case Silence:
					Log.i(LOG_TAG, "advisePlayerOnHoldStart: --> native interruption, play silence");
					aConversation.playSound("silence:", false);
					break;
				
				case Announcement:
					Log.i(LOG_TAG, "advisePlayerOnHoldStart: --> native interruption, play Announcement");
					// The sequence string places the announcement between silence segments of
					// 1000, 5000 and 30000, and declares the prompt length as 4200.
					String announcementURI = "anno=" + Utils.getMoHFilePath(true) + ",length=4200;";
					aConversation.playSound("seq:silence=1000;" + announcementURI + "silence=5000;" + announcementURI + "silence=30000;", true);
					break;
				
				case Tones:
					Log.i(LOG_TAG, "advisePlayerOnHoldStart: --> native interruption, play Tones");
					aConversation.playSound("seq:silence=1000;tone=850,850,200;silence=200;tone=850,850,200;silence=200;", true);
					break;
				
				default:
					Log.w(LOG_TAG, "advisePlayerOnHoldStart: --> native interruption, invalid NativeCallInterruption setting");
					break;
				}
			}
			else 
			{
				// The held conversation is expected to have a record; getCall returns null for one
				// without.
				CallData call = getCall(aConversation);
				
				if (isPlayMusicOnHold && !call.isBlindTransferInited())
				{
					Log.i(LOG_TAG, "advisePlayerOnHoldStart: --> moh on, play file on hold");
					aConversation.playSound("file:" + Utils.getMoHFilePath(false), true);
				}
				else
				{
					if (!call.isBlindTransferInited())
						Log.i(LOG_TAG, "advisePlayerOnHoldStart: --> moh off, play silence");
					else
						Log.i(LOG_TAG, "advisePlayerOnHoldStart: --> started blind transfer, play silence");
					
					aConversation.playSound("silence:", false);
				}
			}
		}
	}

	/**
	 * Stops whatever advisePlayerOnHoldStart played, under the same feature flags.
	 */
	public void advisePlayerOnHoldStop(SipConversation aConversation)
	{
		Log.i(LOG_TAG, "advisePlayerOnHoldStop ");
		
		if (gFeatureNativeCallInterruption || gFeatureSendMusicOnHold)
		{
			Log.i(LOG_TAG, "advisePlayerOnHoldStop: --> stop playing file");
			aConversation.stopPlaySound();
		}
	}

	/**
	 * Answers an incoming call. It marks the call answered in the phone controller, refreshes
	 * codecs for the current network, offers encrypted or plain audio, optionally enables video
	 * and accepts. Encrypted audio is offered when the account encrypts and the peer's media
	 * either set the flag below or are absent. The best-effort flag follows the account's
	 * BestEffort mode.
	 */
	public void answerCall(final int aCallId, boolean aVideoEnabled, boolean aAcceptUnsolicitedVideo, boolean muteMicrophone) 
	{
		SdkLog.logArgs(aCallId, aVideoEnabled, aAcceptUnsolicitedVideo);
	
		IPhoneCtrlEvents events = mController.getPhoneCtrl().getEvents();
		if (events != null) {
			CallData call = events.getCall(aCallId);
	
			if (call != null) 
				call.setAnswered();
		}
	
		// The conversation and its record must exist. The controller's call lookup above only sets
		// the answered flag.
		SipConversation conv = getConversation(aCallId);
		CallData call = getCall(conv);
		SipAccount sipAccount = conv.getApi().getAccount();
		final com.lanvino.common.controller.accounts.Account coreAccount = registrationManager.getAccount(sipAccount);
	
		configureCodecs(Utils.isWifiConnected(), coreAccount);

		boolean bAllowVideo = false;
		boolean bIsUnencryptedMedia = false;
		if (call.getRemoteMediaInfo() != null) {
			for (Conversation.MediaInfo mi : call.getRemoteMediaInfo()) {
				// media type 2 = video, media direction 1 = send/receive
				if (mi.getMediaType() == 2 && mi.getMediaDirection() == 1) {
					bAllowVideo = true;
				}
	
				// The flag is overwritten for each remote entry, so the last entry decides it:
				// mode 1 sets it false and any other mode sets it true.
				if(mi.getMediaEncryptionOptions().getMediaEncryptionMode() == 1)
					bIsUnencryptedMedia = false;
				else
					bIsUnencryptedMedia = true;
			}
		}
	
		EEncryptAudio encryptionMode = (EEncryptAudio) coreAccount.getEnum(EAccSetting.EncryptAudio, EEncryptAudio.class);
		boolean bIsEncrypted = (encryptionMode == EEncryptAudio.Always 
				|| encryptionMode == EEncryptAudio.Optionally 
				|| encryptionMode == EEncryptAudio.BestEffort);
	
		// encrypted account: offer encrypted audio when the remote side does or sent no media info
		if(bIsEncrypted && (bIsUnencryptedMedia || call.getRemoteMediaInfo() == null || call.getRemoteMediaInfo().size() == 0)){
	
			Conversation.MediaInfo mi = new Conversation.MediaInfo();
			Conversation.MediaEncryptionOptions opt = new Conversation.MediaEncryptionOptions();
			opt.setMediaEncryptionMode(2);
			opt.setSecureMediaRequired(encryptionMode==EEncryptAudio.Always);
			mi.setMediaEncryptionOptions(opt);
			mi.setMediaDirection(1);
			mi.setMediaType(1);
			conv.setBestEffortMediaEncryption(encryptionMode == EEncryptAudio.BestEffort ? true : false);
			conv.configureMedia(mi);
		}
		else
		{
			//Default RTP
			Conversation.MediaInfo mi = new Conversation.MediaInfo();
			Conversation.MediaEncryptionOptions opt = new Conversation.MediaEncryptionOptions();
			opt.setMediaEncryptionMode(1);
			opt.setSecureMediaRequired(false);
			mi.setMediaEncryptionOptions(opt);
			mi.setMediaDirection(1);
			mi.setMediaType(1);
			conv.setBestEffortMediaEncryption(false);
			conv.configureMedia(mi);
			
		}
	
		// Video is enabled only if the peer offered send/receive video or unsolicited video is
		// accepted; aVideoEnabled then decides on or off.
		if (bAllowVideo || aAcceptUnsolicitedVideo)
			conv.setMediaEnabled(2, aVideoEnabled);
	
		// Muting happens before accept, so the call starts muted.
		if(muteMicrophone)
			SipStackManager.getInstance().getSoundManager().setMicrophoneMute(true);
	
		conv.accept();
		// The record moves to CONNECTING now; later state and media events confirm the call.
		call.setCallState(ICallStateObserver.ECallStates.STATE_CONNECTING);
	}

	/**
	 * Always, Optionally and BestEffort request encryption mode 2, and only Always also requires
	 * secure media. Every other setting requests mode 1 with nothing required. The result is only
	 * stored in the given MediaInfo.
	 */
	public void applyEncryptionMode(final com.lanvino.common.controller.accounts.Account account, final Conversation.MediaInfo mediaInfo){
		final Conversation.MediaEncryptionOptions encryptionOptions = new Conversation.MediaEncryptionOptions();
		final EEncryptAudio encryptAudio = (EEncryptAudio)account.getEnum(EAccSetting.EncryptAudio, EEncryptAudio.class);
		switch (encryptAudio) {
			case Always:
			case Optionally:
			case BestEffort:
				encryptionOptions.setMediaEncryptionMode(2);
				encryptionOptions.setSecureMediaRequired(encryptAudio == EEncryptAudio.Always);
				break;
			default:
				encryptionOptions.setMediaEncryptionMode(1);
				encryptionOptions.setSecureMediaRequired(false);
		}

		mediaInfo.setMediaEncryptionOptions(encryptionOptions);
	}
	
	public void applyEncryptionMode(final SipAccount account, final Conversation.MediaInfo mediaInfo){
		applyEncryptionMode(registrationManager.getAccount(account), mediaInfo);
	}

	/**
	 * Only logs the call; no log observer is stored.
	 */
	public void attachLogObserver(ILogObserver aObserver) {
		SdkLog.logArgs(aObserver);
	}

	public void attachObserver(ICallStateObserver aObserver) {
		SdkLog.logArgs(aObserver);
		observers.attachObserver(aObserver);
	}

	@Override
	public void attachObserver(ICallManagerObserver observer) {
		callManagerObservers.attachObserver(observer);
	}

	/**
	 * Disposes of an incoming call. Send to voicemail rejects it with 600; forward and
	 * push-to-cell redirect it to aDestination with a forward reason. Other modes do nothing, yet
	 * every mode returns true.
	 */
	public boolean callDisposition(int aCallId, int aDispositionMode, String aDestination) 
	{
		SdkLog.logArgs(aCallId, aDispositionMode, aDestination);
	
		SipConversation conversation = getConversation(aCallId);
		
		if(aDispositionMode == ECallDispositionMode.sendVM.ordinal())
		{
			conversation.reject(600);
		}
		else if(aDispositionMode == ECallDispositionMode.callForward.ordinal() || aDispositionMode == ECallDispositionMode.pushCell.ordinal())
		{
			String contentType = "Redirection;cause=5;text=\"Forward immediate\"";
			conversation.redirect(aDestination, contentType);
		}
	
		return true;
	}
	
	public void configureCodecs(final SipConversation c){
		SipAccount accountApi = c.getApi().getAccount();
		final com.lanvino.common.controller.accounts.Account coreAccount = registrationManager.getAccount(accountApi);
		boolean wifiActive = Utils.isWifiConnected();
	
		configureCodecs(wifiActive, coreAccount);
	}

	/**
	 * Queues a ConferenceFeature over the current calls. It needs the feature to be executable and
	 * at least two calls. On either outcome the feature is completed, observers hear every call's
	 * state and video status, and aListener gets a null event.
	 */
	public boolean connectCallMedia(final CallFeatureListener aListener)
	{
		//implementation to start conference call
		Log.i(LOG_TAG, "Initiating Conference");
		ConferenceFeature confFeature = new ConferenceFeature(this);
	
		if(!confFeature.canExecute()||mCalls.size()<2)
			return false;
		TelephonyFeatureListener listener=new TelephonyFeatureListener() {
	
			@Override
			public void executionFailure(TelephonyFeatureEvent event) {
				signalFeatureComplete();
				observers.notifyObserver(new INotificationAction<ICallStateObserver>(){
					@Override
					public void execute(ICallStateObserver iObserver) {
						for (CallData data : mCalls)
						{
							iObserver.OnCallStateChange(data.getCallId());
						}
					}
				});
				aListener.featureCompleted(null);
				for(final CallData data : mCalls){
					fireOnMediaStatusUpdated(data.getCallId(),ICallManagerObserver.EMediaType.Video);
				}
			}
			
			@Override
			public void executionProgress(final TelephonyFeatureEvent event) {
				// Progress reports only the call named in the event.
				observers.notifyObserver(new INotificationAction<ICallStateObserver>(){
	
					@Override
					public void execute(ICallStateObserver iObserver) {
						iObserver.OnCallStateChange(event.getCall().getCallId());
					}
				});
			}
			
			@Override
			public void executionSuccess(TelephonyFeatureEvent event) {
				Log.i(LOG_TAG, "Calls conferenced successfully");
				signalFeatureComplete();
				observers.notifyObserver(new INotificationAction<ICallStateObserver>(){
					@Override
					public void execute(ICallStateObserver iObserver) {
						for (CallData data : mCalls)
						{
							iObserver.OnCallStateChange(data.getCallId());
						}
					}
				});
				aListener.featureCompleted(null);
				for(final CallData data : mCalls){
					fireOnMediaStatusUpdated(data.getCallId(),ICallManagerObserver.EMediaType.Video);
				}
			}
		};
		// Returns whether the feature entered the queue; the outcome arrives later through the
		// listener.
		confFeature.addListener(listener);
		return addToQueue(confFeature);
	}

	public boolean connectServerConference(final int aCallId,final int aOtherCallId,final CallFeatureListener aListener){
		return connectServerConference(aCallId, aOtherCallId, aListener,-1);
	}
	
	/**
	 * Queues a server conference of two calls. With mInConference set, the calls join the existing
	 * mConference. Otherwise a new conference is created at the configured URI, using conferenceId
	 * when it is not -1. mConferenceSettingUp stays true until the feature succeeds or fails, or
	 * until it cannot execute or the queue refuses it.
	 */
	public boolean connectServerConference(final int aCallId,final int aOtherCallId,final CallFeatureListener aListener, int conferenceId)
	{
		TelephonyFeature confFeature;
		boolean status=false;
		Log.i(LOG_TAG, "Conferencing calls " + aCallId + " " + aOtherCallId);
		mConferenceSettingUp = true;
		SipConversation oc1=getConversation(aCallId);
		SipConversation oc2=getConversation(aOtherCallId);
		if(mInConference){
			Log.d(LOG_TAG,"ServerConferenceFeature in progress, add call to existing conference");
			confFeature = new ServerConferenceFeature(this,mConference,oc1,oc2);
		} else {
			if (conferenceId == -1)
				confFeature = new ServerConferenceFeature(this, settings.getStr(ESetting.ServerConfURI), oc1,oc2);
			else
				confFeature = new ServerConferenceFeature(this, settings.getStr(ESetting.ServerConfURI), conferenceId, oc1,oc2);
		}
		// mConference is replaced by the feature's conference before canExecute is checked.
		mConference = ((ServerConferenceFeature) confFeature).getConference();
		if(confFeature.canExecute())
		{
			// Set before queuing, cleared on failure and restored when queuing fails. After a
			// success it stays true, so later conference requests join the existing conference.
			boolean wasInConference = mInConference;
			mInConference=true;
			TelephonyFeatureListener listener=new TelephonyFeatureListener() {
	
				@Override
				public void executionProgress(final TelephonyFeatureEvent event) {
					observers.notifyObserver(new INotificationAction<ICallStateObserver>(){
	
						@Override
						public void execute(ICallStateObserver iObserver) {
							iObserver.OnCallStateChange(event.getCall().getCallId());
						}
					});	
				}
				
				@Override
				public void executionSuccess(final TelephonyFeatureEvent event) {
					Log.i(LOG_TAG, "Calls " + aCallId + ", " + aOtherCallId + " conferenced successfully");
					signalFeatureComplete();
					observers.notifyObserver(new INotificationAction<ICallStateObserver>(){
						@Override
						public void execute(ICallStateObserver iObserver) 
						{
							iObserver.OnCallStateChange(event.getCall().getCallId());
						}
					});	
					aListener.featureCompleted(null);
					mConferenceSettingUp = false;
				}
					
				@Override
				public void executionFailure(final TelephonyFeatureEvent event) {
					signalFeatureComplete();
					observers.notifyObserver(new INotificationAction<ICallStateObserver>(){
						@Override
						public void execute(ICallStateObserver iObserver) 
						{
							iObserver.OnCallStateChange(event.getCall().getCallId());
						}
					});
					aListener.featureCompleted(null);
					mConferenceSettingUp = false;
					mInConference = false;
					
				}

			};
			confFeature.addListener(listener);
			status=addToQueue(confFeature);
			if (!status) {
				mInConference = wasInConference;
				mConferenceSettingUp = false;
			}
		}
		else {
			mConferenceSettingUp = false;
		}
		return status;
	}
	
	/**
	 * Factory for the monitor task; message 102 calls it for each executed feature.
	 */
	FeatureMonitorTimerTask createFeatureMonitorTask(){
		return new FeatureMonitorTimerTask();
	}

	
	/**
	 * Detaches this object from SDK audio events, removes every account's conversation handler and
	 * destroys all recordings. Stopping the consumer thread is left to stop().
	 */
	public void destroy() {
		SdkLog.logArgs();
		sipAudio.removeHandler(this);
		for (Map.Entry<SipAccount, SipCallListener> entry : callListeners.entrySet()) {
			SipConversationApi.get(entry.getKey()).removeHandler(entry.getValue());
		}
		callListeners.clear();
	
		// Stop recording on all current calls.
		_stopCallRecordingAll();
	}

	public void detachLogObserver(ILogObserver aObserver) {
		SdkLog.logArgs(aObserver);
	}

	public void detachObserver(ICallStateObserver aObserver) {
		SdkLog.logArgs(aObserver);
		observers.detachObserver(aObserver);
	}

	@Override
	public void detachObserver(ICallManagerObserver observer) {
		callManagerObservers.detachObserver(observer);
	}

	/**
	 * Starts an outgoing call and returns its new call id, or -1. It refuses while any feature
	 * runs and needs a SIP account for aAccountUri. It also returns -1 when the feature cannot
	 * execute or the queue refuses it. The intercom type comes from the keycode when that is an
	 * intercom type, otherwise from the number.
	 */
	public int dial(String aPhoneNumber, String aAccountUri, boolean aHasVideo, CallData.ECallType aCallType, CallData.ECallType aIntercomDispositionKeycode)
	{
		Log.d(LOG_TAG, "dial " + aPhoneNumber +" using acc : " + aAccountUri +" video : " + aHasVideo);
		int newCallId = -1;
	
		if ( featureInProgress != null)
		{
			Log.e(LOG_TAG, "There is a feature in progress " + featureInProgress);
			return newCallId;
		}
	
		SipAccount sipAccount = registrationManager.getSipAccount(aAccountUri);
		if(sipAccount!=null){
			boolean wifiActive = Utils.isWifiConnected();
	
			// Codecs are reconfigured for the current network before the call, so the offer
			// reflects the Wi-Fi or cellular preferences.
			configureCodecs(wifiActive, registrationManager.getAccount(sipAccount));
			EEncryptAudio encryptAudio = (EEncryptAudio)registrationManager.getAccount(sipAccount).getEnum(EAccSetting.EncryptAudio, EEncryptAudio.class); 
			OutgoingCallFeature ocf;
			CallData.ECallType iType;
	
			// If a specific call type was provided via keycode try to used it but ensure it is a intercom call type
			if ( aIntercomDispositionKeycode == CallData.ECallType.INTERCOM_1TO1 || aIntercomDispositionKeycode == CallData.ECallType.INTERCOM_1TOMANY )
				iType = aIntercomDispositionKeycode;
			// Otherwise use the provided phone number to evaluate if an intercom call is occurring
			else
				iType = OutgoingIntercomCallFeature.isIntercomNumber(settings, aPhoneNumber);
	
			// Get intercom feature if we know this is an intercom number
			if(iType == CallData.ECallType.INTERCOM_1TO1 || iType == CallData.ECallType.INTERCOM_1TOMANY)
				ocf = new OutgoingIntercomCallFeature(this, aAccountUri, aPhoneNumber,encryptAudio, false, iType);
			else
				ocf = new OutgoingCallFeature(this, aAccountUri, aPhoneNumber,encryptAudio, aHasVideo);
	
			if(!ocf.canExecute()){
				Log.e(LOG_TAG, "Cannot make a call, feature in progress = " + getFeatureInProgress());
			}else{
				Log.i(LOG_TAG,"Outgoing call feature is " + ocf);
				ocf.addListener(new OutgoingCallFeatureListenerImpl(observers));
				ocf.setSipAccount(sipAccount, aCallType);
				// The id comes from the feature before queueing, so the caller knows the call id
				// before the call actually starts.
				newCallId = ocf.getNewCallId();
				try
				{
					if(addToQueue(ocf)){
						return newCallId;
					}
				}
				catch(Exception ex){
					Log.e(LOG_TAG, "Unable to dial, " + ex.toString());
				}
			}
		}
		return -1;
	}
	
	/**
	 * Message 101 calls this on the handler thread; each ICallStateObserver then receives the
	 * text.
	 */
	void fireDisplayMessage(final String message){
		observers.notifyObserver(new INotificationAction<ICallStateObserver>(){
				@Override
				public void execute(ICallStateObserver iObserver) {
					iObserver.displayMessage(message);
				}			
		});}

	/**
	 * First call whose audio is active. Held and still-connecting calls are skipped, so null means
	 * no call is currently talking.
	 */
	public CallData getActiveCall(){
		for(CallData call : mCalls){
			if(call.getAudioMediaStatus() == ICallStateObserver.EMediaStatus.ACTIVE)
				return call;
		}
		return null;
	}

	public ActiveRichConversation getActiveRichConversation(int aCallId){
		return mARCMap.get(aCallId);
	}

	/**
	 * Linear search by id; returns null without a warning when no record exists.
	 */
	public CallData getCall(int aCallID){
		for(CallData callData : mCalls)
			if(callData.getCallId() == aCallID)
				return callData;
		return null;
	}

	/**
	 * Builds the multi-line statistics text for a live call or, once its conversation is gone, for
	 * mLastCallData. It returns an empty string unless a record exists, the last statistics hold
	 * an audio or video channel, and the call was answered. Values come from the statistics last
	 * delivered to onConversationStatisticsUpdatedEvent.
	 */
	public String getCallStatistics(int aCallId){
		SipConversation curConversation = getConversation(aCallId);
		CallData curCall;
		if(curConversation != null) {
			curCall = getCall(curConversation);
		} else {
			curCall = mLastCallData;
		}

		if (curCall != null
				&& (conversationStatistics.getAudioChannelsCount() >= 1 || conversationStatistics.getVideoChannelsCount() >= 1)
				&& curCall.getCallAnswerTimestamp() != 0)
		{
			StringBuilder text = new StringBuilder(400);

			// call duration, since answer (active call) or until disconnect (last call)
			Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT+00"));
			// Elapsed time goes into a GMT calendar and prints as hours, minutes and seconds, so
			// no local time zone offset shifts it. A live call measures from answer to now, the
			// last call from answer to disconnect.
			if(curConversation != null) {
				cal.setTimeInMillis(System.currentTimeMillis() - curCall.getCallAnswerTimestamp());
			} else {
				cal.setTimeInMillis(mLastCallData.getCallDisconnectTimestamp() - mLastCallData.getCallAnswerTimestamp());
			}

			if(curConversation != null) {
				// Audio path line: AudioTrack or OpenSLES, then echo cancellation and noise
				// suppression, each shown as hardware only when the device offers it and software
				// is not forced.
				boolean useAT = settings.getBool(ESetting.ForceAudioTrackApi);
				text = text.append(getStr("tCSAudio")).append("\t")
						.append( useAT ? "AudioTrack " : "OpenSLES ")
						.append(settings.getBool(ESetting.EchoCancellation) ? (SoundManager.isAcousticEchoCancelerAvailable() && !settings.getBool(ESetting.ForceSoftwareAEC) ? "+ HW AEC" : "+ SW AEC") : "")
						.append(settings.getBool(ESetting.NoiseReduction) ? (SoundManager.isNoiseSuppressorAvailable() && !settings.getBool(ESetting.ForceSoftwareNS) ? " + HW NS" : " + SW NS") : "");
				mLastAudioStatus = text.toString();
			} else {
				text.append(mLastAudioStatus);
			}

			boolean vqmonEnabled = settings.getBool(ESetting.FeatureVQmon);

			// Whole seconds of call time, used as the divisor for throughput; zero seconds gives
			// zero throughput.
			long sec = cal.getTimeInMillis() / 1000;
			if (conversationStatistics.getAudioChannelsCount() > 0) {
				Conversation.ConversationStatistics.AudioStatistics audioStats = conversationStatistics.getAudioChannels(0);
				Conversation.ConversationStatistics.RemoteAudioStatistics remoteAudioStats = null;
				if(conversationStatistics.getRemoteAudioChannelsCount() > 0)
					remoteAudioStats = conversationStatistics.getRemoteAudioChannels(0);
				Conversation.JitterBufferStatistics.AudioJitterBufferStatistics jbAudioStats = null;
				if(jitterBufferStatistics.getAudioChannelsCount() > 0) {
					jbAudioStats = jitterBufferStatistics.getAudioChannels(0);
				}
				// Each packet adds 40 bytes on top of the payload bytes. For example, 16000 bytes
				// in 100 packets gives 20000; over 10 seconds, 20000 * 8 / 10 = 16000 bps, printed
				// as 16.0K.
				int totalBytesRx = audioStats.getStreamDataCounters().getBytesReceived() + audioStats.getStreamDataCounters().getPacketsReceived() * 40;
				int totalBytesTx = audioStats.getStreamDataCounters().getBytesSent() + audioStats.getStreamDataCounters().getPacketsSent() * 40;
				long rxThroughput = sec > 0 ? totalBytesRx * 8 / sec : 0;
				long txThroughput = sec > 0 ? totalBytesTx * 8 / sec : 0;

				Conversation.ConversationStatistics.XRVoipMetrics localVoip = audioStats.getXRvoipMetrics();
				Conversation.ConversationStatistics.XRVoipMetrics remoteVoip = (remoteAudioStats != null) ? remoteAudioStats.getXRvoipMetrics() : null;
				// MOS values arrive scaled by ten and print divided back, so 42 shows as 4.20. The
				// values 127 and 0 print (na), as does a missing metrics block.
				String lqMos = (localVoip != null && localVoip.getMOSLQ() != 127 && localVoip.getMOSLQ() != 0) ? String.format("%.2f", (double) localVoip.getMOSLQ() / 10) : "(na)";
				String cqMos = (localVoip != null && localVoip.getMOSCQ() != 127 && localVoip.getMOSCQ() != 0) ? String.format("%.2f", (double) localVoip.getMOSCQ() / 10) : "(na)";
				String rLqMos = (remoteVoip != null && remoteVoip.getMOSLQ() != 127 && remoteVoip.getMOSLQ() != 0) ? String.format("%.2f", (double) remoteVoip.getMOSLQ() / 10) : "(na)";
				String rCqMos = (remoteVoip != null && remoteVoip.getMOSCQ() != 127 && remoteVoip.getMOSCQ() != 0) ? String.format("%.2f", (double) remoteVoip.getMOSCQ() / 10) : "(na)";
				String rFactor = (localVoip != null && localVoip.getRfactor() != 127 && localVoip.getRfactor() != 0) ? String.format("%d", localVoip.getRfactor()) : "(na)";
				// Loss percentage is lost over received plus lost: 5 lost with 95 received gives
				// 5.0%. Jitter is jitter samples over the decoder clock rate in milliseconds: 160
				// samples at 8000 Hz gives 20.0 ms. Send-side loss is the peer's reported loss
				// over packets sent.
				text.append("\n")
						.append(String.format(getStr("tCSRemotePeer") + "\tsip:%s\n", curCall.getRemoteUserWithDomain()))
						.append(String.format(getStr("tCSCallTime") + "\t%1$tHh:%1$tMm:%1$tSs\n", cal))
						.append(getStr("tCSAudio").toUpperCase()).append("\n")
						.append(String.format("  " + getStr("tCSCodec") + "\t%s @%dkHz\n", getAudioCodecName(audioStats.getEncoder()), audioStats.getEncoder().getPlfreq() / 1000))
						.append(remoteAudioStats != null ? String.format("  " + getStr("tCSPeerIP") + "\t%s:%d\n",
								remoteAudioStats.getEndpoint().getIpAddress(),
								remoteAudioStats.getEndpoint().getPort()) : "")
						.append(String.format("  " + getStr("tCSEncryption") + "\t%s\n", curCall.getIsAudioEncrypted() ? getStr("tCSYes") : getStr("tCSNo")))
						.append("  ").append(getStr("tCSDataReceived")).append("\n")
						.append(String.format("    " + getStr("tCSPackets") + "\t%s\n", getGoodNumber(audioStats.getStreamDataCounters().getPacketsReceived())))
						.append(String.format("    " + getStr("tCSTotalSize") + "\t%sB\n", getGoodNumber(totalBytesRx)))
						.append(String.format("    " + getStr("tCSThroughput") + "\t%sbps\n", getGoodNumber(rxThroughput)))
						.append(String.format("    " + getStr("tCSLost") + "\t%d(" + " %3.1f%%)\n",
								audioStats.getStreamStatistics().getCumulativeLost(),
								(audioStats.getStreamStatistics().getCumulativeLost() > 0) ? (((double) audioStats.getStreamStatistics().getCumulativeLost()) * 100 / ((float) audioStats.getStreamDataCounters().getPacketsReceived() + audioStats.getStreamStatistics().getCumulativeLost())) : 0))
						.append(String.format("    " + getStr("tCSDiscarded") + "\t%d (%3.1f%%)\n",
								audioStats.getDiscardedPackets(),
								(audioStats.getDiscardedPackets() > 0 ? (audioStats.getDiscardedPackets() * 100.0 / ((float) audioStats.getStreamDataCounters().getPacketsReceived() +  audioStats.getStreamStatistics().getCumulativeLost())) : 0)))
						.append(audioStats.getDecoder().getPlfreq() != 0 ? String.format("    " + getStr("tCSJitter") + "\t%.1fms\n", ((float) audioStats.getStreamStatistics().getJitterSamples() / audioStats.getDecoder().getPlfreq() * 1000)) : "")
						.append("  ").append(getStr("tCSDataSent")).append("\n")
						.append(String.format("    " + getStr("tCSPackets") + "\t%s\n", getGoodNumber(audioStats.getStreamDataCounters().getPacketsSent())))
						.append(String.format("    " + getStr("tCSTotalSize") + "\t%sB\n", getGoodNumber(totalBytesTx)))
						.append(String.format("    " + getStr("tCSThroughput") + "\t%sbps\n", getGoodNumber(txThroughput)))
						.append((remoteAudioStats != null) ? String.format("    " + getStr("tCSLost") + "\t%d(" + " %3.1f%%)\n",
								remoteAudioStats.getStreamStatistics().getCumulativeLost(),
								(audioStats.getStreamDataCounters().getPacketsSent() > 0) ? (((double) remoteAudioStats.getStreamStatistics().getCumulativeLost()) * 100 / (float) (audioStats.getStreamDataCounters().getPacketsSent())) : 0) : "")
						.append((audioStats.getEncoder().getPlfreq() != 0 && remoteAudioStats != null) ? String.format("    " + getStr("tCSJitter") + "\t%.1fms\n", ((float) remoteAudioStats.getStreamStatistics().getJitterSamples() / audioStats.getEncoder().getPlfreq() * 1000.0)) : "");
				// MOS lines and jitter buffer length are added only when the VQmon feature is on.
				if (vqmonEnabled) {
					text
							.append("  ").append(getStr("tCSExtendedStats")).append("\n")
							// VQmon
							.append(String.format("    MOS LQ L\t%s R:%s\n", lqMos, rFactor))
							.append(String.format("    MOS CQ L\t%s R:%s\n", cqMos, rFactor))
							.append(String.format("    MOS LQ R\t%s\n", rLqMos))
							.append(String.format("    MOS CQ R\t%s\n", rCqMos))
							.append((jbAudioStats != null) ? String.format("    JB Length\t%dms\n", jbAudioStats.getCurrentBufferSizeMs()) : "");
				}
				// Round trip time comes from the local audio statistics.
				text.append(String.format("  " + getStr("tCSRoundTrip") + "\t%dms\n", audioStats.getStreamStatistics().getRttMs()));
			}
			// The video section is written whenever the statistics contain a video channel.
			if ((curConversation != null && isVideoEnabled(curConversation) && conversationStatistics
							.getVideoChannelsCount() > 0)
					|| conversationStatistics.getVideoChannelsCount() > 0) {
				Conversation.ConversationStatistics.VideoStatistics videoStats = conversationStatistics
						.getVideoChannels(0);
				Conversation.ConversationStatistics.RemoteVideoStatistics remoteVideoStats = null;
				if(conversationStatistics.getRemoteVideoChannelsCount() > 0)
					remoteVideoStats = conversationStatistics.getRemoteVideoChannels(0);

				// Same 40-bytes-per-packet allowance as for audio.
				int totalBytesRx = videoStats.getStreamDataCounters().getBytesReceived() + videoStats.getStreamDataCounters().getPacketsReceived() * 40;
				int totalBytesTx = videoStats.getStreamDataCounters().getBytesSent() + videoStats.getStreamDataCounters().getPacketsSent() * 40;

				text.append(" \n")
						.append(getStr("tCSVideo")).append("\n")
						.append(String.format("  " + getStr("tCSCodec") + "\t%s\n", !TextUtils.isEmpty(videoStats.getDecoder().getPlname()) ? videoStats.getDecoder().getPlname() : videoStats.getEncoder().getPlname()))
						.append(remoteVideoStats != null ? String.format("  " + getStr("tCSPeerIP") + "\t%s:%d\n",
								remoteVideoStats.getEndpoint().getIpAddress(),
								remoteVideoStats.getEndpoint().getPort()) : "")
						.append(String.format("  " + getStr("tCSEncryption") + "\t%s\n", curCall.getIsVideoEncrypted() ? "YES" : "NO"));

				// Receive details appear only when the decoder reports a non-zero image size.
				// Video jitter divides samples by 90, the 90 kHz video RTP clock, so 900 samples
				// gives 10.0 ms.
				if(videoStats.getDecoder().getWidth() > 0 && videoStats.getDecoder().getHeight() > 0)
					text.append(String.format("  " + getStr("tCSDecoder") + "\t%s\n", videoStats.getDecoder().getHadwareAccelerated() ? "hardware" : "software"))
							.append("  ").append(getStr("tCSDataReceived")).append("\n")
							.append(String.format("    " + getStr("tCSPackets") + "\t%s\n", getGoodNumber(videoStats.getStreamDataCounters().getPacketsReceived())))
							.append(String.format("    " + getStr("tCSTotalSize") + "\t%sB\n", getGoodNumber(totalBytesRx)))
							.append(String.format("    " + getStr("tCSLost") + "\t%d (%3.1f%%)\n",
									videoStats.getStreamStatistics().getCumulativeLost(),
									(videoStats.getStreamStatistics().getCumulativeLost() > 0) ? ((double) videoStats.getStreamStatistics().getCumulativeLost() * 100 / ((float) videoStats.getStreamDataCounters().getPacketsReceived() + videoStats.getStreamStatistics().getCumulativeLost())) : 0))
							.append(videoStats.getDecoder().getMaxFramerate() != 0 ? String.format("    " + getStr("tCSJitter") + "\t%.1fms\n", (float) videoStats.getStreamStatistics().getJitterSamples() / 90.0) : "")
							.append(String.format("    " + getStr("tCSImageSize") + "\t%dx%d\n", videoStats.getDecoder().getWidth(), videoStats.getDecoder().getHeight()))
							.append(String.format("    " + getStr("tCSFramesPerSecond") + "\t%.2f\n", (float) videoStats.getDecoder().getMaxFramerate()));

				// Send details likewise need a non-zero encoder image size.
				if(videoStats.getEncoder().getWidth() > 0 && videoStats.getEncoder().getHeight() > 0)
					text.append(String.format("  " + getStr("tCSEncoder") + "\t%s\n", videoStats.getEncoder().getHadwareAccelerated() ? "hardware" : "software"))
							.append("  ").append(getStr("tCSDataSent")).append("\n")
							.append(String.format("    " + getStr("tCSPackets") + "\t%s\n", getGoodNumber(videoStats.getStreamDataCounters().getPacketsSent())))
							.append(String.format("    " + getStr("tCSTotalSize") + "\t%sB\n", getGoodNumber(totalBytesTx)))
							.append((remoteVideoStats != null) ? String.format("    " + getStr("tCSLost") + "\t%d (%3.1f%%)\n",
									remoteVideoStats.getStreamStatistics().getCumulativeLost(),
									(videoStats.getStreamDataCounters().getPacketsSent() > 0) ? ((double) remoteVideoStats.getStreamStatistics().getCumulativeLost() * 100 / (float) (videoStats.getStreamDataCounters().getPacketsSent())) : 0) : "")
							.append((videoStats.getDecoder().getMaxFramerate() != 0 && remoteVideoStats != null) ? String.format("    " + getStr("tCSJitter") + "\t%.1fms\n", (float) remoteVideoStats.getStreamStatistics().getJitterSamples() / 90.0) : "")
							.append(String.format("    " + getStr("tCSImageSize") + "\t%dx%d\n", videoStats.getEncoder().getWidth(), videoStats.getEncoder().getHeight()))
							.append(String.format("    " + getStr("tCSFramesPerSecond") + "\t%.2f\n", (float) videoStats.getEncoder().getMaxFramerate()));

				text.append(String.format("  " + getStr("tCSRoundTrip") + "\t%dms\n", videoStats.getStreamStatistics().getRttMs()));
			}
			// Requests fresh statistics. They arrive later through
			// onConversationStatisticsUpdatedEvent and feed the next report.
			if(curConversation != null)
				curConversation.refreshConversationStatistics(true, true, true);

			return text.toString();
		}
		return "";
	}

	/**
	 * Returns a copy, so callers may iterate while calls are added or removed.
	 */
	public List<CallData> getCalls(){
		return new ArrayList<CallData>(mCalls);
	}

	/**
	 * Picks the priority map: cellular or Wi-Fi for audio, and one shared map for video on both
	 * networks. A missing map or codec entry yields 100.
	 */
	int getCodecPriority(ECodecType aCodecType, boolean aIsCell, boolean aIsAudio){
		int priority = 100;
		Map<ECodecType, Integer> codecPriorities = (aIsCell ? ( aIsAudio ? settings.getMap(ESetting.CodecPrioritiesCell, ECodecType.class, Integer.class) :
				settings.getMap(ESetting.VideoCodecPriorities, ECodecType.class, Integer.class)) : aIsAudio ? settings.getMap(ESetting.CodecPrioritiesWifi, ECodecType.class, Integer.class)
				: settings.getMap(ESetting.VideoCodecPriorities, ECodecType.class, Integer.class));
		// Within the map to look up the value
		if(codecPriorities != null)
		{
			Integer priObj = codecPriorities.get(aCodecType);
			if(priObj != null)
				priority = priObj;
		}
		return priority;
	}

	public boolean getConferenceSettingUp(){
		return mConferenceSettingUp;
	}

	/**
	 * Linear search by handle. Logs a warning and returns null when the call has been removed.
	 */
	public SipConversation getConversation(int aCallId)
	{
		for(SipConversation conversation : mConversations)
			if(conversation.handle() == aCallId)
				return conversation;

		Log.w(LOG_TAG, "getConversation - Could not find conversation for callId: " + aCallId);
		return null;
	}

	/**
	 * Returns the field itself. Each statistics event replaces it, so callers get whatever object
	 * is current at that moment.
	 */
	public Conversation.ConversationStatistics getConversationStatistics()
	{
		return conversationStatistics;
	}

	/**
	 * This and the other level queries below return zero.
	 */
	public int getCurrentMicrophoneLevelDb()
	{
		return 0;
	}

	public int getCurrentSpeakerLevelDb()
	{
		return 0;
	}

	/**
	 * The first call reads the gain from the sound manager; later calls return the cached value.
	 */
	public int getCurrentTxLevel()
	{
		if(mCurGainLevel == -1)
			mCurGainLevel = SipStackManager.getInstance().getSoundManager().getMicGainLevel();

		return mCurGainLevel;
	}

	public int getMaxMicrophoneLevelDb()
	{
		return 0;
	}

	public int getMaxSpeakerLevelDb()
	{
		return 0;
	}

	public TelephonyFeature getFeatureInProgress(){
		return this.featureInProgress;
	}

	/**
	 * Null when no call data is given; otherwise whatever VQmon report the end event stored, which
	 * may itself be null.
	 */
	public String getVQmonFinalReport(CallData callData){
		String str = null;
		if (callData != null) {
			str = callData.getAnalyticsData().getVQmonReport();
			Log.d(LOG_TAG, "VQmon: " + str);
		}
		return str;
	}

	/**
	 * Report of the last answered call after it has ended, or an empty string when there is none.
	 */
	public String getVoiceQualityMonitorReport(){
		if (mLastCallData != null) 
			return mLastCallData.getAnalyticsData().getVQmonReport();
		return "";
	}

	/**
	 * Ends each conversation directly through the SDK, outside the feature queue; the end events
	 * remove the records later. Returns true in every case.
	 */
	public boolean hangupAllCalls()
	{
		SdkLog.logArgs();

		for(CallData data : mCalls){
			SipConversation c = getConversation(data.getCallId());
			c.end();
		}
		return true;
	}

	/**
	 * Ends every call whose record carries this account nickname, also outside the feature queue.
	 */
	public void hangupCall(String aAccountNick)
    {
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
	
    /**
     * Queues a HoldFeature for the call and returns whether it was queued. The hold player is
     * prepared first, so music or interruption audio is ready when the hold takes effect.
     */
    public boolean hold( final int callId, final CallFeatureListener listener )
    {
        boolean isAdded = false;
        Log.i(LOG_TAG, "Holding call " + callId);
        SipConversation conversation = getConversation(callId);
        if (conversation != null)
        {        	
        	advisePlayerOnHoldPrepStart();        	
        	HoldFeature holdFeature = new HoldFeature(this, conversation);
        	if (!holdFeature.canExecute()) {
        		Log.e(LOG_TAG, "Cannot execute hold on callid " + callId);
        	} else {
        		holdFeature.addListener(new TelephonyFeatureListener()
        		{
        			// Kept so that success completes the caller's listener only when the held call
        			// is the one requested. Media and state notices go out for whichever call the
        			// event names.
        			private final int holdCallId = callId;

					@Override
					public void executionFailure(TelephonyFeatureEvent event) {
						signalFeatureComplete();
		    			// A failure reaches the caller as a CallFeatureEvent with status 400.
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
                // Returns false when the queue refuses the hold, for example when the same call's
                // hold is already running or waiting.
                isAdded = addToQueue(holdFeature);
        	}
        }
        return isAdded;        
    }

    
    /**
     * Hangs up a call. If the running feature is an outgoing call, a transfer or an incoming
     * transfer for this call, that feature is cancelled instead and true is returned. Otherwise a
     * CancelFeature is queued; false means no conversation was found, the feature cannot execute
     * or the queue refused it.
     */
    public boolean hangupCall(int aCallId)
    {
    	Log.d(LOG_TAG, "hangupCall callid " + aCallId);
    	    	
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
        				// No second cancel is sent while one is underway, but the hangup still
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
    			// An incoming transfer matches either its new call or the call it replaces.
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
    	// Hanging up the conference conversation itself ends the conference state.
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

    
    /**
     * Rejects with the SDK's default code; the conversation must still exist.
     */
    public void hangupCallBusy(int aCallId)
    {
        getConversation(aCallId).reject();
    }

    
    /** Reject the call with the given code
     * @param aCallId id of call to reject
     * @param aReason code for rejection
     */
    public void hangupCallByCode(int aCallId, int aReason)
    {
        getConversation(aCallId).reject(aReason);
    }

	public boolean isStopped() {
		return stopped;
	}

    
 
	/**
	 * Tells whether video may be used on the conversation. The app video feature and setting must
	 * be on and the call must not be in a conference; the account's video setting then decides.
	 * When those first checks pass, it also reconfigures the conversation's audio and video
	 * encryption through SetEncryptionMode.
	 */
	public boolean isVideoEnabled(SipConversation aConversation)
	{
		boolean enabled = false;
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

    /**
     * Queues a ResumeFeature and returns whether it was queued. Unless the peer is holding the
     * call, the hold player is switched off first.
     */
    public boolean resume( final int callId, final CallFeatureListener listener )
    {
        boolean isAdded = false;
        Log.i(LOG_TAG, "Resuming call " + callId);
        SipConversation conversation = getConversation(callId);
        if (conversation != null)
        {
        	CallData call = getCall(callId);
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
						Log.d(LOG_TAG, "Resume failed");
						// On status 599 the call named in the event is put on hold first, and the
						// hold listener then executes this resume directly, outside the queue.
						if((event != null) && (event.getStatusCode() == 599)) {
							// hold the call reported in the event, then retry the resume
							CallData[]  arrCallData = new CallData[1];
	    					arrCallData[0] = event.getCall();
	    					if(arrCallData[0] != null){
	    						Log.d(LOG_TAG, "Resume failed for call " + callId);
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
							// Any other failure reaches the caller as status 400; success below
							// uses 200.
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

    
    
    /**
     * On registration, the account's listener is created only if missing, so an existing listener
     * and its attached listeners survive re-registration. Both the new and the last SDK status
     * must differ from 7. On unregistration or failure, the listener is cleared unless a call of
     * this account, matched by nickname, still exists.
     */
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
            if((sdkAccStatus != 7) && (lastStatus != 7)) update = true;
            
    		if(update)
    		{
    			if(sipAccount != null)
                {
    	    		SipCallListener callListener = callListeners.get(sipAccount);  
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
    		boolean remove = true;
    		// Works on a copy of the call list.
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

	/**
	 * Recording can be turned on when no recording covers these ids or the existing one is paused.
	 * Turning off needs one that is running.
	 */
	public boolean isTurnOnRecordingPossible(int[] aCallIds) {
		CallRecordingDescr callRec = mCallRecordings.getCallRecDescr(aCallIds);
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

	/**
	 * Turning call forwarding off while max logging is on also turns max logging off. That, or a
	 * change to a logging level, updates the stack's logging. Any audio or video codec setting
	 * change reconfigures codecs for the current network, with video governed only by the global
	 * settings.
	 */
	@Override
	public void onSettingsChanged(Set<ESetting> settings) {
        // disabling call forwarding also turns off max logging
        boolean haveToUpdateLogging = false;
        if(settings.contains(ESetting.ForwardCalls) &&
                !this.settings.getBool(ESetting.ForwardCalls) &&
                        this.settings.getBool(ESetting.MaxLogging)) {
            Log.d(LOG_TAG, "Call Forward disabled, updating logging levels");
            haveToUpdateLogging = true;
            // The setting is written from inside this change callback; the logging update below
            // then reads the new value.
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
        // A single changed codec setting is enough, so the loop stops at the first one found.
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
	// Pauses the recording that covers these ids. If it is already paused, only an auto-resume
	// flag of true can be lowered to false, so a later automatic resume cannot undo a manual
	// pause. The stored aAutoResume lets _resumeCallRecording tell which kind of resume may
	// restart the recording.
	CallRecordingDescr callRec = mCallRecordings.getCallRecDescr(aCallIds);
	if (null == callRec) {
	    Log.e(LOG_TAG, "callRec: called pauseCallRecording() when recording is not active: aCallIds=" + getCallRecLogStr(aCallIds));
	    return;
	}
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
    	// Observers hear of the removal before the record leaves the lists, so they can still look
    	// the call up.
    	fireOnCallListChanged(aCallId, ICallManagerObserver.ECallListChangeType.Remove);
        for (int i = 0; i < mCalls.size(); i++) {
            CallData cd = mCalls.get(i);
            if (cd.getCallId() == aCallId) {
                // Only answered calls become mLastCallData, so an unanswered call leaves the
                // previous report in place.
                if (cd.getCallAnswerTimestamp() > 0) {
                    mLastCallData = mCalls.get(i);
                }
                mCalls.remove(i);
                break;
            }
        }
        for (int i = 0; i < mConversations.size(); ++i) {
            SipConversation conv = mConversations.get(i);
            if (conv.handle() == aCallId) {
                mConversations.remove(i);
                break;
            }
        }
    }

    
    /**
     * Requires an existing listener for the account.
     */
    public void removeConversationListener(SipAccount sipAccount, SipConversationHandler sipConversationHandler)
    {
    	SipCallListener callListener  = callListeners.get(sipAccount);
    	callListener.removeConversationListener(sipConversationHandler);
    }

    
    public void removeRemoteRenderingSurface() {
    	IVideoCtrlEvents videoCtrlEventAdapter = mController.getVideoCtrl().getEvents();
    	videoCtrlEventAdapter.destroyRemoteVideoSurface();
    }

	/**
	 * Resumes the recording for exactly these ids; when none exists, it only logs an error.
	 */
	public void resumeCallRecording(int[] aCallIds, boolean aResumeAutomatically) {
		CallRecordingDescr descr = mCallRecordings.getCallRecDescr(aCallIds);
		if (descr == null) {
			Log.e(LOG_TAG, "callRec: called resumeCallRecording() when recording is not active: callIds=" + getCallRecLogStr(aCallIds));
		} else {
			_resumeCallRecording(descr, aResumeAutomatically);
		}
	}

	/**
	 * Sends each DTMF character as a tone through startDtmfTone: 0 to 9 give 0 to 9, * gives 10, #
	 * gives 11, and any other character is skipped. For example, "1*#a" sends 1, 10 and 11.
	 */
	public void sendDtmf(int aCallId, String aStringToDtmf, EDtmfType aDtmfType) {
		Log.d(LOG_TAG, "SendDtmf for callid " + aCallId + " DTMF string = " + aStringToDtmf + " DTMF type = " + aDtmfType.toString());

		SipConversation conv = getConversation(aCallId);
		if (conv != null) {
			char[] chars = aStringToDtmf.toCharArray();
			int dtmf = 0;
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
				// The second argument is false for every digit.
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

	/**
	 * See maxCalls for how the limit is compared.
	 */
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
	 * Sets the stack gain and refreshes the cached value that getCurrentTxLevel returns.
	 */
	public void setTxLevel(final int level){
        SipStackManager.getInstance().getSoundManager().setMicGainLevel(level);
		mCurGainLevel = level;
	}

	/**
	 * Splits a two-call recording. The second call's stream is removed, its id set to -1 and the
	 * recording paused without auto-resume, so the recording is left keyed by the first call only.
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
     * Queues a SplitFeature when at least two calls exist. Only success notifies observers and the
     * listener; a failure just completes the feature.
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
	        	
	        	// The queue result is dropped, so a refused split is visible only in the log.
	        	addToQueue(item);
        	}
        }
    }

	/**
	 * Wires the manager up: settings, the registration observer, the SDK audio and video objects,
	 * the feature consumer thread, and a settings observer for the codec, forwarding and logging
	 * groups. Calls can be handled only after this has run.
	 */
	public void start() {
		settings = SipStackManager.getInstance().getSettingsCtrl();

		registrationManager.attachObserver(this);

		sipAudio = SipAudioAndroid.get(PhoneHolder.get());
		sipVideo = SipVideoAndroid.get(PhoneHolder.get());
		sipAudio.addHandler(this);

		// start feature queue consumer
		featureConsumer = new FeatureConsumer();
		// Settings observers attach after sipAudio and sipVideo are set, so codec change callbacks
		// find both objects.
		featureConsumer.start();

		settings.attachObserver(this, new ESettingGroup[] {
				ESettingGroup.AudioCodecSettings,
				ESettingGroup.VideoCodecSettings,
				ESettingGroup.CallForwarding,
				ESettingGroup.LoggingSettings
				});

		stopped = false;
	}

	public void startAudioTest(final ICallManager.AudioCaptureDevice audio_input){
		Log.d(LOG_TAG, "startAudioTest, audio capture device : " + audio_input.toString());

		// A test left running is ended first, so only one loopback conversation exists.
		if(loopbackConversation != null){
			stopAudioTest(audio_input);//Just to be safe
		}
		
		// With software AEC forced, hardware echo cancellation is switched on for the test, and
		// stopAudioTest switches it off again.
		if (settings.getBool(ESetting.ForceSoftwareAEC)) {
			SipAudioAndroid sipAudioAndroid = SipAudioAndroid.get(PhoneHolder.get());
			sipAudioAndroid.setHardwareEchoCancellationEnabled(true);
		}

		if(loopback_account == null) {
			Account.AccountSettings loopbackAcc = new Account.AccountSettings();
			loopbackAcc.setUsername("loopback");
			loopbackAcc.setDomain("127.0.0.1");
			loopbackAcc.setUseRegistrar(false);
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
			// The calling thread blocks for one second after enabling the account and before
			// creating the conversation.
			Thread.sleep(1000);
		} catch (InterruptedException e){
			e.printStackTrace();		
		}

		loopbackConversation = SipConversationApi.get(loopback_account).newConversation();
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

	/**
	 * Marks the call's video as initialized and sending. When video is not yet active, it enables
	 * video on the call's conversation and sends a media change request.
	 */
	public void startConfVideoStream(int aCallId, SipConversation aLocalconv, SipConversation aRemoteconv){

		VideoData video = mController.getVideoCtrl().getEvents().getVideoData(aCallId);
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
	 * Starts or resumes recording for one call or a pair. A pair with no descriptor either extends
	 * an existing single recording of the first call with the second stream, or creates a new
	 * two-stream recording. A single id with no descriptor creates a new recording. When nothing
	 * new was started, the existing descriptor is resumed under the rules of _resumeCallRecording.
	 */
	public void startOrResumeCallRecording(int[] aCallIds, boolean aResumeAutomatically) {
		// The value -1 marks an absent id: the first id must be valid, and a second id of -1 means
		// a single recording.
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
						// Extending the existing single recording keeps its descriptor, now with
						// the second id set, and the resume step below then runs on it.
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

							CpRecording rec = recApi.newRecording(RecordingUtils.getTempFileAbsolutePath(aCallIds[0]));
							rec.recorderAddConversation(aCallIds[0]);
							rec.recorderAddConversation(aCallIds[1]);
							rec.recorderStart();
							callRecordingStarted = true;

							// A new pair recording is stored under both ids.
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

			if (!callRecordingStarted) {
				// no new recording was started, so an existing call recording descr is expected to resume
				if (descr == null) {
					Log.e(LOG_TAG, "callRec: startOrResumeCallRecording(): call recording is not started and there is no call recording to resume: aCallIds=" + getCallRecLogStr(aCallIds));
				} else {
					_resumeCallRecording(descr, aResumeAutomatically);
				}
			}
		}
	}

	/**
	 * Starts the stack ringback unless one is already playing, and remembers the call id for
	 * stopRingback. Message 104 calls it.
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
	 * Shuts down in order: detach observers, end all calls, pause 250 ms, destroy handlers and
	 * recordings, stop and join the consumer thread, then drop any queued features.
	 */
	public void stop() {
		registrationManager.detachObserver(this);
		settings.detachObserver(this);
		
		hangupAllCalls();
		
		try {
			Thread.sleep(250);
		} catch (InterruptedException e) {
			Log.w(LOG_TAG, "wait hangupAllCalls(): " + e.getMessage());
		}
		
		destroy();
		// end() wakes the consumer whether it waits on a running feature or on an empty queue, so
		// join can return.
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

	/**
	 * Ends the loopback call and disables the loopback account; the account object is kept for the
	 * next test.
	 */
	public void stopAudioTest(ICallManager.AudioCaptureDevice audio_input){
		SdkLog.logArgs(audio_input);

		if(loopbackConversation != null){
			loopbackConversation.end();
			loopbackConversation = null;
			loopback_account.disable();
	
			if (settings.getBool(ESetting.ForceSoftwareAEC)) {
				SipAudioAndroid.get(PhoneHolder.get()).setHardwareEchoCancellationEnabled(false);
			}

		}
	}

	/**
	 * Stops recording for one call and returns whether a recording was destroyed. In a two-stream
	 * recording, stopping the first call destroys the recording, while stopping the second only
	 * removes its stream and pauses it. A single recording of the call is destroyed as well.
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

	/**
	 * Stops ringback only when it is playing for this call; a different id or a ringback not
	 * started only logs.
	 */
	public void stopRingback(int aCallId) {
		Log.d(LOG_TAG, "stopRingback");

		if (ringback == RingbackStatus.STARTED && ringbackCallId == aCallId){
            SipStackManager.getInstance().getSoundManager().stopRingback();
			ringback = RingbackStatus.STOPPED;
		} else if(ringbackCallId == aCallId || ringbackCallId == -1) {
			Log.d(LOG_TAG, "stopRingback: Incorrect ringback status");
		} else {
			Log.d(LOG_TAG, "stopRingback: Incorrect callid");

		}
	}

	public void stopVideoStream(int aCallId) {
		SipConversation conv = getConversation(aCallId);
		if(conv != null && getCall(aCallId).getVideoMediaStatus() == ICallStateObserver.EMediaStatus.ACTIVE){
			conv.setMediaEnabled(2, false);
			conv.sendMediaChangeRequest();
		}
	}

    /**
     * Listener for CancelFeature. Success marks video inactive, notifies observers and removes the
     * record; failure only notifies.
     */
    class CancelFeatureListenerImpl implements TelephonyFeatureListener {

        private SyncObservableDelegate<ICallStateObserver> observers;

        public CancelFeatureListenerImpl(SyncObservableDelegate<ICallStateObserver> observers) {
            this.observers = observers;
        }

        @Override
        public void executionSuccess(final TelephonyFeatureEvent event) {
            Log.i(LOG_TAG, "CancelFeature success");
            signalFeatureComplete();
            CallData call = event.getCall();
            call.setVideoMediaStatus(ICallStateObserver.EMediaStatus.INACTIVE);
            fireOnMediaStatusUpdated(call.getCallId(), ICallManagerObserver.EMediaType.Video);
            observers.notifyObserver(new INotificationAction<ICallStateObserver>() {

                @Override
                public void execute(ICallStateObserver observer) {
                    observer.OnCallStateChange(event.getCall().getCallId());
                }
            });
            // Removal comes last, so observers see the final state before the record disappears.
            removeCall(event.getCall().getCallId());
        }

        @Override
        public void executionProgress(final TelephonyFeatureEvent event) {

        }

        @Override
        public void executionFailure(final TelephonyFeatureEvent event) {
            Log.i(LOG_TAG, "CancelFeature failure");
            signalFeatureComplete();
            observers.notifyObserver(new INotificationAction<ICallStateObserver>() {

                @Override
                public void execute(ICallStateObserver observer) {
                    observer.OnCallStateChange(event.getCall().getCallId());
                }
            });

        }

    }

    /**
     * Queues a transfer of the call to uri and returns whether it was queued. Success and failure
     * each send a 101 message with the localized result, report the transfer status to observers,
     * and give the listener an event with status 200 or 400.
     */
    public boolean transferCall(int callId, String uri,
                                final CallFeatureListener listener) {
        boolean rv = false;
        Log.d(LOG_TAG, "Transfer callid " + callId + " to uri " + uri);
        SipConversation c = getConversation(callId);
        if (null == c) {
            Log.d(LOG_TAG, "Unable to find call to transfer");
        } else {
            TransferFeature transfer = new TransferFeature(this, c, uri);
            if (transfer.canExecute()) {
                transfer.addListener(new TelephonyFeatureListener() {

                    @Override
                    public void executionSuccess(final TelephonyFeatureEvent event) {
                        Log.i(LOG_TAG, "Transferred Successfully");
                        signalFeatureComplete();
                        observers.notifyObserver(new INotificationAction<ICallStateObserver>() {
                            @Override
                            public void execute(ICallStateObserver observer) {
                                observer.OnTransferStatus(event.getCall().getCallId(), event.getStatusCode());
                                observer.OnCallStateChange(event.getCall().getCallId());
                            }
                        });
                        CallFeatureEvent featureEvt = new CallFeatureEvent(this);
                        featureEvt.setStatusCode(200);
                        listener.featureCompleted(featureEvt);
                        if (mConference != null && event.getCall().getCallId() == mConference.handle()) {
                            mInConference = false;
                        }
                        String msg = Utils
                                .getResourceString("tPhoneTabTransferComplete") + "\n";
                        msg = msg + Utils.getResourceString("tPhoneTabCallSuccess");
                        Bundle b = new Bundle();
                        b.putString("message", msg);
                        // Message 101 shows the text through fireDisplayMessage on the handler
                        // thread.
                        Message m = managerHandler.obtainMessage(101, 0, 0);
                        m.setData(b);
                        managerHandler.sendMessage(m);
                    }

                    @Override
                    public void executionProgress(final TelephonyFeatureEvent event) {
                        Log.i(LOG_TAG, "Transfer in progress " + event.getStatusCode());
                        observers.notifyObserver(new INotificationAction<ICallStateObserver>() {

                            @Override
                            public void execute(ICallStateObserver observer) {
                                observer.OnTransferStatus(event.getCall().getCallId(), event.getStatusCode());
                            }
                        });
                    }

                    @Override
                    public void executionFailure(final TelephonyFeatureEvent event) {
                        Log.i(LOG_TAG, "Transfer failed");
                        signalFeatureComplete();
                        String msg = Utils
                                .getResourceString("tPhoneTabTransferComplete") + "\n";
                        msg = msg + Utils.getResourceString("tPhoneTabCallFailed");
                        msg = msg + " " + event.getStatusCode();
                        Bundle b = new Bundle();
                        b.putString("message", msg);
                        Message m = managerHandler.obtainMessage(101, 0, 0);
                        m.setData(b);
                        managerHandler.sendMessage(m);
                        observers.notifyObserver(new INotificationAction<ICallStateObserver>() {

                            @Override
                            public void execute(ICallStateObserver observer) {
                                observer.OnTransferStatus(event.getCall().getCallId(), event.getStatusCode());
                                observer.OnCallStateChange(event.getCall().getCallId());
                            }
                        });
                        if (mConference != null && event.getCall().getCallId() == mConference.handle()) {
                            mInConference = false;
                        }
                        CallFeatureEvent featureEvt = new CallFeatureEvent(this);
                        featureEvt.setStatusCode(400);
                        listener.featureCompleted(featureEvt);
                    }
                });
                boolean success = addToQueue(transfer);
                rv = success;
            }

        }
        return rv;
    }

    /**
     * Queues an attended transfer of aCallId1 to the consultation call aCallId2. Both calls are
     * reported on success and on failure, and the failure text differs between the tablet and
     * phone apps.
     */
    public void transferWithReplaces(final int aCallId1, final int aCallId2, final CallFeatureListener listener) {
        Log.d(LOG_TAG, "Transfer callid " + aCallId1 + " to callid "
                + aCallId2);
        SipConversation c = getConversation(aCallId1);
        SipConversation consult = getConversation(aCallId2);
        if (null == c || null == consult) {
            Log.d(LOG_TAG, "Unable to find two calls to transfer");
        } else {
            TransferFeature transfer = new TransferFeature(this, c, consult);
            if (transfer.canExecute()) {
                transfer.addListener(new TelephonyFeatureListener() {

                    @Override
                    public void executionSuccess(final TelephonyFeatureEvent event) {
                        Log.i(LOG_TAG, "Transferred Successfully");
                        signalFeatureComplete();
                        observers.notifyObserver(new INotificationAction<ICallStateObserver>() {

                            @Override
                            public void execute(ICallStateObserver observer) {
                                observer.OnCallStateChange(aCallId2);
                                observer.OnCallStateChange(aCallId1);
                            }
                        });
                        listener.featureCompleted(null);
                        String msg = Utils
                                .getResourceString("tPhoneTabTransferComplete") + "\n";
                        msg = msg + Utils.getResourceString("tPhoneTabCallSuccess");
                        Bundle b = new Bundle();
                        b.putString("message", msg);
                        Message m = managerHandler.obtainMessage(101, 0, 0);
                        m.setData(b);
                        managerHandler.sendMessage(m);
                    }

                    @Override
                    public void executionProgress(final TelephonyFeatureEvent event) {
                        Log.i(LOG_TAG, "Transfer in progress " + event.getStatusCode());
                        observers.notifyObserver(new INotificationAction<ICallStateObserver>() {

                            @Override
                            public void execute(ICallStateObserver observer) {
                                observer.OnTransferStatus(event.getCall().getCallId(), event.getStatusCode());
                            }
                        });
                    }

                    @Override
                    public void executionFailure(final TelephonyFeatureEvent event) {
                        Log.i(LOG_TAG, "Transfer failed");
                        signalFeatureComplete();
                        String msg = Utils
                                .getResourceString("tPhoneTabTransferComplete") + "\n";

                        if (Utils.isTabletApp()) {
                            msg = msg + Utils.getResourceString("tPhoneTransferNotPossible");
                        } else {
                            msg = msg + Utils.getResourceString("tPhoneTabTransferNotPossible");
                        }
                        msg = msg + " " + event.getStatusCode();

                        Bundle b = new Bundle();
                        b.putString("message", msg);
                        Message m = managerHandler.obtainMessage(101, 0, 0);
                        m.setData(b);
                        managerHandler.sendMessage(m);
                        listener.featureCompleted(null);
                        observers.notifyObserver(new INotificationAction<ICallStateObserver>() {

                            @Override
                            public void execute(ICallStateObserver observer) {
                                observer.OnTransferStatus(event.getCall().getCallId(), event.getStatusCode());
                                observer.OnCallStateChange(aCallId1);
                                observer.OnCallStateChange(aCallId2);
                            }
                        });
                    }
                });
                // The queue result is not reported back; a refused transfer is visible only in the
                // log.
                addToQueue(transfer);

            }
        }
    }

    /**
     * Listener for outgoing calls that routes ringback through managerHandler: 180 without active
     * audio starts it, while 200, success and failure stop it. Failure also removes the record.
     */
    public class OutgoingCallFeatureListenerImpl implements TelephonyFeatureListener {
        private final SyncObservableDelegate<ICallStateObserver> observers;

        public OutgoingCallFeatureListenerImpl(SyncObservableDelegate<ICallStateObserver> observers) {
            this.observers = observers;
            // Constructing a listener resets the shared ringback state left by any earlier call.
            ringback = RingbackStatus.NONE;
        }

        @Override
        public void executionSuccess(final TelephonyFeatureEvent event) {
            Log.i(LOG_TAG, "Outgoing call success");
            signalFeatureComplete();
            if (event.getCall() != null) {

                // Message 105 makes the handler stop the ringback for this call.
                Message m = managerHandler.obtainMessage(105, event.getCall().getCallId(), 0);
                managerHandler.sendMessage(m);

                observers.notifyObserver(new INotificationAction<ICallStateObserver>() {

                    @Override
                    public void execute(ICallStateObserver observer) {
                        observer.OnCallStateChange(event.getCall().getCallId());
                    }
                });
                fireOnMediaStatusUpdated(event.getCall().getCallId(), ICallManagerObserver.EMediaType.Audio);
                fireOnMediaStatusUpdated(event.getCall().getCallId(), ICallManagerObserver.EMediaType.Video);
            }
        }

        @Override
        public void executionProgress(final TelephonyFeatureEvent event) {
            Log.i(LOG_TAG, "OutListener executionProgress");
            observers.notifyObserver(new INotificationAction<ICallStateObserver>() {

                @Override
                public void execute(ICallStateObserver observer) {
                    observer.OnCallStateChange(event.getCall().getCallId());
                }
            });
            fireOnMediaStatusUpdated(event.getCall().getCallId(), ICallManagerObserver.EMediaType.Audio);
            fireOnMediaStatusUpdated(event.getCall().getCallId(), ICallManagerObserver.EMediaType.Video);
            if (event.getStatusCode() == 200) {
                Message m = managerHandler.obtainMessage(105, event.getCall().getCallId(), 0);
                managerHandler.sendMessage(m);
            } else if (event.getStatusCode() == 180 && event.getCall().getAudioMediaStatus() != ICallStateObserver.EMediaStatus.ACTIVE) {
                // Message 104 starts local ringback only while no early audio from the far end is
                // active.
                Message m = managerHandler.obtainMessage(104, event.getCall().getCallId(), 0);
                managerHandler.sendMessage(m);
            }
        }

        @Override
        public void executionFailure(final TelephonyFeatureEvent event) {
            Log.i(LOG_TAG, "Outgoing call failure");
            signalFeatureComplete();
            // Ringback stops before the record is removed.
            Message m = managerHandler.obtainMessage(105, event.getCall().getCallId(), 0);
            managerHandler.sendMessage(m);
            observers.notifyObserver(new INotificationAction<ICallStateObserver>() {

                @Override
                public void execute(ICallStateObserver observer) {
                    observer.OnCallStateChange(event.getCall().getCallId());
                }
            });
            removeCall(event.getCall().getCallId());
        }
    }

    /**
     * Requests fresh statistics only for a connected conversation; false means the call is gone or
     * not connected. The data arrives later as a statistics event.
     */
    public boolean updateCallStatistics(int callId) {
        boolean callUpdated = true;
        SipConversation c = getConversation(callId);
        if (c != null && c.getState().getConversationState() == TypeMapping.SDK_CONVERSATION_STATE_CONNECTED) {
            c.refreshConversationStatistics(true, true, true);
        } else {
            callUpdated = false;
        }
        return callUpdated;
    }

    /**
     * Builds the call's codec label, such as "G711u + H264", from the local media list, and
     * records codec/rate strings in the analytics data. Only the first audio and the first video
     * entry count, and video is skipped for conference calls. An audio entry without a codec name
     * leaves the label unchanged.
     */
    public void updateCodecInfo(CallData callData, List<Conversation.MediaInfo> mediaInfoList) {
        StringBuilder codecNameBuilder = new StringBuilder();
        boolean audioCodecInfoAdded = false;
        boolean videoCodecInfoAdded = false;
        boolean audioCodecMissing = false;
        for (Conversation.MediaInfo mediaInfo : mediaInfoList) {

            // Only media that is sending and receiving, or media of a held call
            // (except video of a conference call), is reported.
            if (mediaInfo.getMediaDirection() != 1 &&
                    !((callData.getInConference() == false || mediaInfo.getMediaType() != 2) &&
                    (callData.getRemoteHold() || callData.getOnHold()))) {
                continue;
            }
            // Audio stream is added to both video calls and audio only calls.
            // If call is in conference, no video codec is reported.
            if (!videoCodecInfoAdded && mediaInfo.getMediaType() == 2 && (!callData.getInConference())) {
                if (codecNameBuilder.length() > 0)
                    codecNameBuilder.append(" + ");

                codecNameBuilder.append(mediaInfo.getVideoCodec().getPlname());

                // Set codec data to call analytics
                callData.getAnalyticsData().setVideoCodec(mediaInfo.getVideoCodec().getPlname() +
                        "/" + mediaInfo.getVideoCodec().getMaxFramerate());
                videoCodecInfoAdded = true;
            } else if (!audioCodecInfoAdded && mediaInfo.getMediaType() == 1) {
                if (codecNameBuilder.length() > 0)
                    codecNameBuilder.append(" + ");

                codecNameBuilder.append(getAudioCodecName(mediaInfo.getAudioCodec()));
                audioCodecInfoAdded = true;

                // Set codec data to call analytics
                callData.getAnalyticsData().setAudioCodec(mediaInfo.getAudioCodec().getPlname() +
                        "/" + mediaInfo.getAudioCodec().getPlfreq());

                // An unnamed audio codec stops the scan; the analytics value written above stays,
                // but the label is not stored.
                if (mediaInfo.getAudioCodec() == null || mediaInfo.getAudioCodec().getPlname().isEmpty()) {
                    audioCodecMissing = true;
                    break;
                }
            }
        }

        // The media codec is left unchanged when the audio codec has no name
        if (!audioCodecMissing) {
            callData.setMediaCodec(codecNameBuilder.toString());
        }
    }

    /**
     * Listener for an incoming transfer request. Observers hear about both the new call and the
     * original one. If the original call was held, the new call is held too before they are told.
     */
    public class IncomingTransferRequestFeatureListenerImpl implements TelephonyFeatureListener {
        private final SyncObservableDelegate<ICallStateObserver> observers;
        private boolean holdCall;
        CallData call;

        public IncomingTransferRequestFeatureListenerImpl(SyncObservableDelegate<ICallStateObserver> observers, CallData call, boolean holdCall) {
            this.observers = observers;
            this.holdCall = holdCall;
            this.call = call;
        }

        @Override
        public void executionSuccess(final TelephonyFeatureEvent event) {
            Log.i(LOG_TAG, "IncomingTransferRequest success");
            signalFeatureComplete();
            if (event.getCall() != null) {

                // Message 105 stops any ringback started for the new call.
                Message m = managerHandler.obtainMessage(105, event.getCall().getCallId(), 0);
                managerHandler.sendMessage(m);

                if (holdCall) {
                    Log.i(LOG_TAG, "IncomingTransferRequest success, original call was held, putting the replaced call on hold");
                    CallFeatureListener listener = new CallFeatureListener() {
                        @Override
                        public void featureCompleted(CallFeatureEvent e) {
                            Log.d(LOG_TAG, "Hold feature completed");
                            observers.notifyObserver(new INotificationAction<ICallStateObserver>() {

                                @Override
                                public void execute(ICallStateObserver observer) {
                                    observer.OnCallStateChange(call.getCallId());
                                    observer.OnCallStateChange(event.getCall().getCallId());
                                }
                            });
                            fireOnMediaStatusUpdated(event.getCall().getCallId(), ICallManagerObserver.EMediaType.Audio);
                            fireOnMediaStatusUpdated(event.getCall().getCallId(), ICallManagerObserver.EMediaType.Video);
                        }
                    };
                    // This hold goes through the feature queue like any other hold.
                    hold(event.getCall().getCallId(), listener);
                } else {
                    observers.notifyObserver(new INotificationAction<ICallStateObserver>() {

                        @Override
                        public void execute(ICallStateObserver observer) {
                            observer.OnCallStateChange(event.getCall().getCallId());
                            observer.OnCallStateChange(call.getCallId());
                        }
                    });
                    fireOnMediaStatusUpdated(event.getCall().getCallId(), ICallManagerObserver.EMediaType.Audio);
                    fireOnMediaStatusUpdated(event.getCall().getCallId(), ICallManagerObserver.EMediaType.Video);
                }
            }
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
        public void executionFailure(final TelephonyFeatureEvent event) {
            Log.i(LOG_TAG, "Transfer replaced call failure");
            signalFeatureComplete();
            Message m = managerHandler.obtainMessage(105, event.getCall().getCallId(), 0);
            managerHandler.sendMessage(m);
            observers.notifyObserver(new INotificationAction<ICallStateObserver>() {

                @Override
                public void execute(ICallStateObserver observer) {
                    observer.OnCallStateChange(call.getCallId());
                    observer.OnCallStateChange(event.getCall().getCallId());
                }
            });

        }
    }

	/**
	 * Second handler on each account's listener. It only drives ringback through managerHandler
	 * and resets the current statistics when a conversation ends.
	 */
	private class GlobalCallConversationHandler extends SipConversationHandler.SipConversationHandlerAdapter {
		@Override
		public void onConversationEndedEvent(SipConversation conversation, Conversation.ConversationEvents.ConversationEndedEvent msg) {
			Log.d(LOG_TAG, "GlobalCallConversationHandler::onConversationEndedEvent");
			currentConversationStats = null;
			// 105: remove the call on the handler thread
			Message m = managerHandler.obtainMessage(105, conversation.handle(), 0);
			// The handler answers 105 by stopping the ringback for the call id in arg1, if that
			// call's ringback is the one playing.
			managerHandler.sendMessage(m);
		}

		@Override
		public void onConversationMediaChangeRequestEvent(SipConversation conversation, Conversation.ConversationEvents.ConversationMediaChangeRequestEvent msg) {
		}

		@Override
		public void onConversationMediaChangedEvent(SipConversation conversation, Conversation.ConversationEvents.ConversationMediaChangedEvent msg) {
			Log.d(LOG_TAG, "GlobalCallConversationHandler::onConversationMediaChangedEvent");
			// Refreshes the codec label whenever local media changes.
			CallData data = getCall(conversation);
			if (data == null) {
				Log.e(LOG_TAG, "GlobalCallConversationHandler::onConversationMediaChangedEvent: absent call data at this conversation");
			} else {
				updateCodecInfo(data, msg.getLocalMediaInfoList());
			}
		}

		@Override
		public void onConversationStateChangeRequestEvent(SipConversation conversation, Conversation.ConversationEvents.ConversationStateChangeRequestEvent msg) {
		}

		@Override
		public void onConversationStateChangedEvent(SipConversation conversation, Conversation.ConversationEvents.ConversationStateChangedEvent msg) {
			Log.d(LOG_TAG, "GlobalCallConversationHandler::onConversationStateChangedEvent");

			if ( msg.getConversationState() == TypeMapping.SDK_CONVERSATION_STATE_CONNECTED ) {
				// 105: remove the call on the handler thread
				Message m = managerHandler.obtainMessage(105, conversation.handle(), 0);
				// On connection, message 105 stops that call's ringback.
				managerHandler.sendMessage(m);
			} else if ( msg.getConversationState() == TypeMapping.SDK_CONVERSATION_STATE_EARLY ) {
				CallData data = getCall(conversation);
				if (data == null) {
					// A temporary record only supplies the call id for the message; it is not
					// added to the call list.
					data = new CallData(conversation.handle(), msg.getRemoteAddress(), msg.getRemoteDisplayName());
					data.setCallState(ICallStateObserver.ECallStates.STATE_EARLY);
				}
				// Message 104 starts ringback unless early audio from the far end is already
				// active.
				if(data.getAudioMediaStatus() != ICallStateObserver.EMediaStatus.ACTIVE) {
					// 104: report the incoming call on the handler thread
					Message m = managerHandler.obtainMessage(104, data.getCallId(), 0);
					managerHandler.sendMessage(m);
				}
			}
		}

		@Override
		public void onRedirectRequestEvent(SipConversation conversation, Conversation.ConversationEvents.RedirectRequestEvent msg) {
		}

		@Override
		public void onTransferRequestEvent(SipConversation conversation, Conversation.ConversationEvents.TransferRequestEvent msg) {
		}
	}

	/**
	 * Per-account handler that keeps CallData in step with conversation events. It holds the app
	 * account, so new records get its nickname and incoming calls use its encryption setting.
	 */
	private class DefaultCallConversationHandler extends SipConversationHandler.SipConversationHandlerAdapter {
		private com.lanvino.common.controller.accounts.Account account;
	
		DefaultCallConversationHandler(com.lanvino.common.controller.accounts.Account account) {
			this.account = account;
		}
	
		@Override
		public void onConversationEndedEvent(final SipConversation conversation, final Conversation.ConversationEvents.ConversationEndedEvent msg) {
			Log.d(LOG_TAG, "DefaultCallConversationHandler::onConversationEndedEvent");
			CallData data = getCall(conversation);
			if(data != null) {
				data.setVideoMediaStatus(ICallStateObserver.EMediaStatus.INACTIVE);
				fireOnMediaStatusUpdated(data.getCallId(), ICallManagerObserver.EMediaType.Video);
			}
			currentConversationStats = null;

			// The call data is updated once, every observer is then notified, and the call is
			// removed last, even when no call data is found.
			final CallData callData = getCall(conversation);
			// A non-zero SIP response code becomes the status code. Otherwise the end reason picks
			// 487 or 200, a busy code, 302 or log suppression, depending on whether the call was
			// still incoming or early.
			if (callData != null) {
						if(msg.getSipResponseCode() != 0) {
							callData.setStatusCode(msg.getSipResponseCode());
						}else if ( msg.getEndReason() == 1120) {
							if (callData.getCallState() == ICallStateObserver.ECallStates.STATE_INCOMING || callData.getCallState() == ICallStateObserver.ECallStates.STATE_EARLY)
								callData.setStatusCode(487);
							else
								callData.setStatusCode(200);
						} else if ( msg.getEndReason() == 1110) {
							if (callData.getCallState() == ICallStateObserver.ECallStates.STATE_INCOMING || callData.getCallState() == ICallStateObserver.ECallStates.STATE_EARLY)
								callData.setStatusCode(msg.getSipResponseCode()!=488?486:488);
							else
								callData.setStatusCode(200);
						} else if(msg.getEndReason() == 1150) {
							callData.setStatusCode(302);
						} else if(msg.getEndReason() == 1160) {
							callData.setSuppressLog(true);
						}

						if(msg.getEndReason() == 1160)
							callData.setSuppressLog(true);
						if(callData.isCallBeingReplaced()) {
								callData.setInConference(false);	
								callData.setCallBeingReplaced(false);
						}
						// a conference call ended: no call stays in the conference
						if(callData.getInConference()) {
							for (CallData c : mCalls)
								c.setInConference(false);
						}
						callData.setStatusText(msg.getSignallingEndReason());
						callData.setPrevCallState(callData.getCallState());
						// The previous state is saved before DISCONNECTED, so observers can tell
						// which state the call ended from.
						callData.setCallState(ICallStateObserver.ECallStates.STATE_DISCONNECTED);
						if (msg.getCallQualityReport() != null) {
							Log.i(LOG_TAG, "DefaultCallConversationHandler::onConversationEndedEvent has quality report");
							callData.getAnalyticsData().setVQmonReport(msg.getCallQualityReport());
						}
			}
			observers.notifyObserver(new INotificationAction<ICallStateObserver>() {
				@Override
				public void execute(ICallStateObserver observer) {
					if (callData != null)
						observer.OnCallStateChange(callData.getCallId());
				}
			});
			// Removal follows notification. removeCall runs even without a record, so a stray
			// conversation is still dropped from the list.
			removeCall(conversation.handle());
		}
	
		@Override
		public void onConversationStateChangeRequestEvent(SipConversation conversation, Conversation.ConversationEvents.ConversationStateChangeRequestEvent msg) {
			Log.d(LOG_TAG, "DefaultCallConversationHandler::onConversationStateChangeRequestEvent");
 			SdkLog.logArgs(msg);
 			// Accepts the state change request after choosing video: on only when video is on in
 			// the app, the call is not in a conference and the account allows it.
 			CallData data = getCall(conversation);
 			boolean isVideoSet = settings.checkAppFeature(ESetting.FeatureVideo) && settings.getBool(ESetting.VideoEnabled);
 			// media type 2 is video
 			if (isVideoSet && !data.getInConference())
 				conversation.setMediaEnabled(2, registrationManager.getAccount(conversation.getApi().getAccount()).getBool(EAccSetting.VideoEnabled));
 			else
 				conversation.setMediaEnabled(2, false);
			conversation.accept();
		}
	
		@Override
		public void onConversationMediaChangeRequestEvent(SipConversation conversation, Conversation.ConversationEvents.ConversationMediaChangeRequestEvent msg) {
			Log.d(LOG_TAG, "DefaultCallConversationHandler::onConversationMediaChangeRequestEvent");
			CallData data = getCall(conversation);
			if (data == null) {
				Log.e(LOG_TAG, "onConversationMediaChangeRequestEvent: no call data available for conversation handle : " + conversation.handle());
			} else {
				// Answers the request with video as isVideoEnabled decides, which also reapplies
				// encryption, then copies the peer's first audio and video entries into the
				// record.
				conversation.setMediaEnabled(2, isVideoEnabled(conversation));
				conversation.accept();
				boolean foundVideo, foundAudio;
				foundVideo = foundAudio = false;
				List<Conversation.MediaInfo> lst = msg.getRemoteMediaInfoList();
				// media type 1 is audio, 2 is video
				for (Conversation.MediaInfo a : lst) {
					if (!foundVideo
							&& a.getMediaType() == 2) {
						foundVideo = true;
						updateMediaStatus(data, a.getMediaType(), a.getMediaDirection());
					} else if (!foundAudio
							&& a.getMediaType() == 1) {
						foundAudio = true;
						// The state before the update becomes the previous state, so a
						// confirmation made by updateMediaStatus shows up as a transition.
						ICallStateObserver.ECallStates state = data.getCallState();
						updateMediaStatus(data, a.getMediaType(), a.getMediaDirection());
						if ( a.getMediaDirection() == 2 || a.getMediaDirection() == 4 )
							data.setRemoteHold(true);
						else if( a.getMediaDirection() == 3 || a.getMediaDirection() == 1 )
							data.setRemoteHold(false);
						data.setPrevCallState(state);
					}
				}
				// A stream missing from the request marks a previously active stream of that type
				// inactive.
				if (!foundVideo && data.getVideoMediaStatus() == ICallStateObserver.EMediaStatus.ACTIVE)
					data.setVideoMediaStatus(ICallStateObserver.EMediaStatus.INACTIVE);
				if (!foundAudio && data.getAudioMediaStatus() == ICallStateObserver.EMediaStatus.ACTIVE)
					data.setAudioMediaStatus(ICallStateObserver.EMediaStatus.INACTIVE);
	
				fireOnMediaStatusUpdated(data.getCallId(), ICallManagerObserver.EMediaType.Audio);
				fireOnMediaStatusUpdated(data.getCallId(), ICallManagerObserver.EMediaType.Video);
	
				observers.notifyObserver(new INotificationAction<ICallStateObserver>() {
					@Override
					public void execute(ICallStateObserver observer) {
						observer.OnCallStateChange(data.getCallId());
					}
				});
			}
		}
	
		@Override
		public void onConversationMediaChangedEvent(final SipConversation conversation, final Conversation.ConversationEvents.ConversationMediaChangedEvent msg) {
			Log.d(LOG_TAG, "DefaultCallConversationHandler::onConversationMediaChangedEvent");
			CallData data = getCall(conversation);
	
			if (data == null) {
				Log.e(LOG_TAG, "onConversationMediaChangedEvent: no call data available for conversation handle : "	+ conversation.handle());
			} else {
				// Copies the local media into the record. Audio direction 1 or 3 confirms the call
				// and clears local hold; 2 or 4 puts it on hold, and an active audio stream with
				// the event's local hold flag is marked held as well. A stream counts as encrypted
				// only when its local mode is not 1 and no matching remote stream reports mode 1;
				// for video, only send/receive remote streams are checked.
				updateCodecInfo(data, msg.getLocalMediaInfoList());
				boolean foundVideo, foundAudio;
				foundVideo = foundAudio = false;
				boolean isLocalAudioEncrypted = false;
				boolean isLocalVideoEncrypted = false;

				// media type 1 is audio, 2 is video; encryption mode 1 is none
				List<Conversation.MediaInfo> lst = msg.getLocalMediaInfoList();
				for (Conversation.MediaInfo a : lst) {
					if (!foundVideo && a.getMediaType() == 2) {
						foundVideo = true;
						updateMediaStatus(data, a.getMediaType(), a.getMediaDirection());
						if( a.getMediaEncryptionOptions().getMediaEncryptionMode() != 1 ) {
							isLocalVideoEncrypted = true;
						}
					} else if (!foundAudio && a.getMediaType() == 1) {
						foundAudio = true;
						ICallStateObserver.EMediaStatus oldAudioMStatus = data.getAudioMediaStatus();
						ICallStateObserver.ECallStates state = data.getCallState();
						updateMediaStatus(data, a.getMediaType(),	a.getMediaDirection());
						if((oldAudioMStatus == ICallStateObserver.EMediaStatus.ACTIVE || oldAudioMStatus == ICallStateObserver.EMediaStatus.ACTIVE_HOLD) && msg.getLocalHold()) {
							data.setCallState(ICallStateObserver.ECallStates.STATE_ON_HOLD);
							data.setOnHold(true);
						}
						if( a.getMediaDirection() == 1 || a.getMediaDirection() == 3 ) {
							data.setCallState(ICallStateObserver.ECallStates.STATE_CONFIRMED);
							data.setOnHold(false);
						}
						else if( a.getMediaDirection() == 4 || a.getMediaDirection() == 2 ) {
							data.setCallState(ICallStateObserver.ECallStates.STATE_ON_HOLD);
							data.setOnHold(true);
						}
						data.setPrevCallState(state);
						if( a.getMediaEncryptionOptions().getMediaEncryptionMode() != 1 ) {
							Log.i(LOG_TAG, "onConversationMediaChangedEvent local ENCRYPTED ");
							isLocalAudioEncrypted = true;
						}
					}
				}
				// stays true unless a remote stream reports no encryption
				boolean isRemoteAudioEncrypted = true;
				boolean isRemoteVideoEncrypted = true;
				for (Conversation.MediaInfo a : msg.getRemoteMediaInfoList()) {
					if( a.getMediaType() == 2) {
						if(a.getMediaDirection() == 1 ) {
							if(a.getMediaEncryptionOptions().getMediaEncryptionMode() != 1 ) {
								Log.i(LOG_TAG, "remote video ENCRYPTED - comfirmed ");
							}else {
								isRemoteVideoEncrypted = false;
								Log.i(LOG_TAG, "remote video NONE ENCRYPTED ");
							}
						}
					}
					else if( a.getMediaType() == 1) {
						if(a.getMediaEncryptionOptions().getMediaEncryptionMode() != 1 ) {
							Log.i(LOG_TAG, "remote audio ENCRYPTED - comfirmed");
						}else {
							isRemoteAudioEncrypted = false;
							Log.i(LOG_TAG, "remote audio NONE ENCRYPTED");
						}
					}
				}
				if (!foundVideo && data.getVideoMediaStatus() == ICallStateObserver.EMediaStatus.ACTIVE)
					data.setVideoMediaStatus(ICallStateObserver.EMediaStatus.INACTIVE);
				if (!foundAudio && data.getAudioMediaStatus() == ICallStateObserver.EMediaStatus.ACTIVE)
					data.setAudioMediaStatus(ICallStateObserver.EMediaStatus.INACTIVE);

				if( foundAudio )
					data.setIsAudioEncrypted(isLocalAudioEncrypted && isRemoteAudioEncrypted);
				if( foundVideo )
					data.setIsVideoEncrypted(isLocalVideoEncrypted && isRemoteVideoEncrypted);
				// Remote hold follows the event flag, overriding what updateMediaStatus set above.
				data.setRemoteHold(msg.getRemoteHold());

				fireOnMediaStatusUpdated(data.getCallId(), ICallManagerObserver.EMediaType.Audio);
				fireOnMediaStatusUpdated(data.getCallId(), ICallManagerObserver.EMediaType.Video);

				observers.notifyObserver(new INotificationAction<ICallStateObserver>() {
					@Override
					public void execute(ICallStateObserver observer) {
						observer.OnCallStateChange(data.getCallId());
					}
				});
			}
		}
		@Override
		public void onConversationStateChangedEvent(final SipConversation conversation, final Conversation.ConversationEvents.ConversationStateChangedEvent msg) {
			Log.d(LOG_TAG, "DefaultCallConversationHandler::onConversationStateChangedEvent");
			// The record update runs inside the observer action, so it happens as part of
			// notifying each attached observer.
			observers.notifyObserver(new INotificationAction<ICallStateObserver>() {
				@Override
				public void execute(ICallStateObserver observer) {
					CallData data = getCall(conversation);
					if (data == null) {
						Log.e(LOG_TAG, "onConversationStateChangedEvent: no call data available for conversation handle : " + conversation.handle());
					} else {
						// Sca calls keep the alert info, and the monitored SCA call also gets a
						// rich conversation published to ICallManagerObserver listeners.
						if( data.getCallType() == CallData.ECallType.Sca) {
							data.setAlertInfoHeader(msg.getAlertInfoHeader());
							if (conversation.handle() == mScaCallHandle) {
								ActiveRichConversation richConversation = new ActiveRichConversation(conversation);
								richConversation.setConversationStateChangedEvent(msg);
								richConversation.setMonitoredLineHandle(mScaCallMonitorLine);
								mARCMap.put(conversation.handle(), richConversation);
								fireOnActiveRichConverastionChanged(richConversation);
							}
						}
						// Connected sets 200 and requests statistics; early sets 180.
						if ( msg.getConversationState() == TypeMapping.SDK_CONVERSATION_STATE_CONNECTED ) {
							data.setStatusCode(200);
							conversation.refreshConversationStatistics(true, true, true);
						}
						else if ( msg.getConversationState() == TypeMapping.SDK_CONVERSATION_STATE_EARLY ) {
							data.setStatusCode(180);
						}

						// The previous state changes only on a real transition, so repeated events
						// keep the earlier previous state.
						ICallStateObserver.ECallStates ecsState = TypeMapping.mapCallState(msg.getConversationState());
						if(data.getCallState() != ecsState)
							data.setPrevCallState(data.getCallState());
						data.setCallState(ecsState);
						observer.OnCallStateChange(data.getCallId());
					}
				}
			});
		}
	
		@Override
		public void onConversationStatisticsUpdatedEvent(final SipConversation conversation,
		final Conversation.ConversationEvents.ConversationStatisticsUpdatedEvent event) {
			// Video decoder data already seen is carried into events that lack it. All video
			// channels are copied when the event has none; otherwise only the decoder width and
			// height are filled in when they are zero.
			if (currentConversationStats != null && currentConversationStats.getVideoChannelsCount() > 0) {
				if (event.getConversationStatistics().getVideoChannelsCount() == 0) {
					// Video resolution (decoder) information is not always yet present in the event but, we've already captured it in the current stats.
					// So - just copy the video channels that we have from the current stats to the channels list in the event.
					for (Conversation.ConversationStatistics.VideoStatistics vcs : currentConversationStats.getVideoChannelsList()) {
						event.getConversationStatistics().addVideoChannels(vcs);
					}
				} else { // only fill in the decoder info in the event if it's not present but we have it from the current stats:
					Conversation.ConversationStatistics.VideoStatistics vs = event.getConversationStatistics().getVideoChannels(0);
					if (vs.getDecoder().getWidth() == 0 || vs.getDecoder().getHeight() == 0) {
						vs.getDecoder().setWidth(currentConversationStats.getVideoChannels(0).getDecoder().getWidth());
						vs.getDecoder().setHeight(currentConversationStats.getVideoChannels(0).getDecoder().getHeight());
					}
				}
			}
			// Both statistics fields now hold the event's statistics, the jitter data is replaced
			// as well, and observers receive the merged statistics.
			conversationStatistics = currentConversationStats = event.getConversationStatistics();
			jitterBufferStatistics = event.getJitterBufferStatistics();
			fireOnCallStatisticsUpdated(conversation.handle(), event.getConversationStatistics());
		}

		@Override
		public void onNewConversationEvent(SipConversation conversation, Conversation.ConversationEvents.NewConversationEvent event)
		{
		    Log.d ( LOG_TAG, "DefaultCallConversationHandler::onNewConversationEvent, conversationType : " + event.getConversationType() );

		    // The existing record is checked first, so shared call appearance announcements are
		    // handled only for unknown conversations.
		    CallData call = getCall(conversation);
		    
		    // With shared call appearance on, an alert info containing "appearance" turns the
		    // conversation into a rich conversation only. No call record is made and the incoming
		    // call path is skipped.
		    if (call == null && settings.getBool(ESetting.FeatureSharedCallAppearance)) {
		    	String alertInfo = event.getAlertInfoHeader();
		    	if (!TextUtils.isEmpty(alertInfo) && alertInfo.contains("appearance")) {
		    		ActiveRichConversation richConversation = new ActiveRichConversation(conversation, event, event.getLocalAddress());
		    		mARCMap.put(conversation.handle(), richConversation);
		    		fireOnActiveRichConverastionChanged(richConversation);
		    		return;
		    	}
		    }

		    // Conversations matching the announced SCA handles get an Sca record: the monitored
		    // call carries the monitor line, the join carries the remote address, and the
		    // bridge-in carries neither.
		    if (mScaCallHandle == conversation.handle()) {
		    	call = new CallData(conversation.handle(), event.getRemoteAddress());
		    	call.setCallType(CallData.ECallType.Sca);
			    call.setCallState(com.lanvino.common.observers.ICallStateObserver.ECallStates.STATE_EARLY);
			    call.setPrevCallState(com.lanvino.common.observers.ICallStateObserver.ECallStates.STATE_NULL);
			    call.setDirection(0);
			    call.setCallId(conversation.handle());
			    call.setAccountNickname(account.getStr(EAccSetting.Nickname));
			    call.setCallMonitorBoxId(mScaCallMonitorLine);

			    addCall(call, conversation);
		    }

		    if (mScaJoinHandle == conversation.handle()) {
		    	call = new CallData(conversation.handle(), event.getRemoteAddress());
		    	call.setCallType(CallData.ECallType.Sca);
			    call.setCallState(com.lanvino.common.observers.ICallStateObserver.ECallStates.STATE_EARLY);
			    call.setPrevCallState(com.lanvino.common.observers.ICallStateObserver.ECallStates.STATE_NULL);
			    call.setDirection(0);
			    call.setCallId(conversation.handle());
			    call.setAccountNickname(account.getStr(EAccSetting.Nickname));
			    call.setCallMonitorBoxId(event.getRemoteAddress());

			    addCall(call, conversation);
		    }

		    if (mScaBridgeInHandle == conversation.handle()) {
		    	call = new CallData(conversation.handle(), event.getRemoteAddress());
		    	call.setCallType(CallData.ECallType.Sca);
			    call.setCallState(com.lanvino.common.observers.ICallStateObserver.ECallStates.STATE_EARLY);
			    call.setPrevCallState(com.lanvino.common.observers.ICallStateObserver.ECallStates.STATE_NULL);
			    call.setDirection(0);
			    call.setCallId(conversation.handle());
			    call.setAccountNickname(account.getStr(EAccSetting.Nickname));

			    addCall(call, conversation);
		    }
		    
		    // The BLF handle applies only when no record was made above.
		    if (call == null && mBlfCallHandle == conversation.handle()) {
			    Log.d(LOG_TAG, "DefaultCallConversationHandler::onNewConversationEvent call data is NULL, creating new one");
			    
			    Log.d(LOG_TAG, "DefaultCallConversationHandler::onNewConversationEvent, conversation.handle(): " + conversation.handle() + ", evt.getRemoteAddress(): " + event.getRemoteAddress());
		    	call = new CallData(conversation.handle(), event.getRemoteAddress());
		    	call.setCallType(CallData.ECallType.Blf);
			    call.setCallState(com.lanvino.common.observers.ICallStateObserver.ECallStates.STATE_EARLY);
			    call.setPrevCallState(com.lanvino.common.observers.ICallStateObserver.ECallStates.STATE_NULL);
			    call.setDirection(0);
			    call.setCallId(conversation.handle());
			    call.setAccountNickname(account.getStr(EAccSetting.Nickname));
			    call.setCallMonitorBoxId(event.getRemoteAddress());
			    call.setDialogId(mBlfDialogId);

			    addCall(call, conversation);
		    }

		    // incoming conversation or incoming transfer request conversation
		    if (event.getConversationType() == 1200 || event.getConversationType() == 1230)
		    {
		    	// Incoming path; onIncomingCall skips any conversation that got a record above.
		    	onIncomingCall(account, conversation, event);
		    }
		}

		@Override
		public void onTransferProgressEvent(final SipConversation conversation, final Conversation.ConversationEvents.TransferProgressEvent evt)
		{
		    // only handle the progress if it's not an SCA conversation
			final CallData call = getCall(conversation.handle());
		    // Expects a record to exist for the conversation.
		    if (call.getCallType() != CallData.ECallType.Sca) {
		        observers.notifyObserver(new INotificationAction<ICallStateObserver>() {
		            @Override
		            public void execute(ICallStateObserver observer) {
		                observer.OnTransferStatus(conversation.handle(), evt.getSipResponseCode());
		            }
		        });
		    
		        // 1320 ends the original call once the transfer has progressed that far (after the
		        // transfer feature of the call has taken the event as its success). 1330 and
		        // 1340 instead show a message with the SIP response code.
		        if(evt.getProgressEventType() == 1320){
                    // The hangup is posted to the handler, so it runs after this event returns and
                    // on the same thread as the feature messages.
                    managerHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            hangupCall(conversation.handle()); //terminate the call
                        }
                    });
		        } else if ((evt.getProgressEventType() == 1340) || (evt.getProgressEventType() == 1330)){
		            String transferStatus = Utils.getResourceString("tPhoneTabTransferComplete") + "\n";
                     transferStatus = transferStatus + Utils.getResourceString("tPhoneTabCallFailed");
                     transferStatus = transferStatus + " " + evt.getSipResponseCode();

                     Bundle msgBundle = new Bundle();
                     msgBundle.putString("message", transferStatus);

                     Message message = managerHandler.obtainMessage(101, 0, 0);
                     message.setData(msgBundle);
                     managerHandler.sendMessage(message);
		        }
		    }
		};

    	@Override
		public void onTransferRequestEvent(SipConversation conversation, Conversation.ConversationEvents.TransferRequestEvent event) {
			// Handles an incoming transfer request on a call. It rejects the request if a transfer
			// feature is running; otherwise it adds a record for the target conversation and
			// queues an IncomingTransferRequestFeature that replaces the old call.
			final com.lanvino.common.controller.accounts.Account account= registrationManager.getAccount(conversation.getApi().getAccount());

			CallData oldcall = getCall(conversation);
			
			if (oldcall == null) {
				Log.e(LOG_TAG, "onTransferRequestEvent: no call data available for conversation handle : " + conversation.handle());
				return;
			}
			
			SipConversation transferTargetConversation = SipConversationApi.get(conversation.getApi().getAccount()).getConversation(event.getTransferTargetConversation());
		
			if (featureInProgress != null && featureInProgress instanceof TransferFeature) {
				Log.d(LOG_TAG, "There is a transfer currently in progress, rejecting Transfer request");
				transferTargetConversation.rejectIncomingTransferRequest();
				return;
			}

			EEncryptAudio encryption = (EEncryptAudio) account.getEnum(EAccSetting.EncryptAudio, EEncryptAudio.class);

			CallData call = new CallData(event.getTransferTargetConversation(), event.getTransferTargetAddress(), event.getTransferTargetDisplayName());
			call.setAccountNickname(account.getStr(EAccSetting.Nickname));
			
			if (event.getTransferTargetDisplayName() != null)
			{
				call.setContactDisplayName(event.getTransferTargetDisplayName());
			}
			// The transfer is blind when the old call was the only one, counted before the target
			// call is added.
			boolean blindTransfer = getCalls().size() == 1;
			addCall(call, transferTargetConversation);

			Log.i  (LOG_TAG, "onTransferRequestEvent: Call " + oldcall.getCallId() + " being replaced by call " + call.getCallId());
			TelephonyFeature feature = new IncomingTransferRequestFeature(CallManager.this, oldcall.getCallId(), transferTargetConversation, encryption, call);
			((IncomingTransferRequestFeature)feature).setBlindTransfer(blindTransfer);

			if (!feature.canExecute())
			{
				Log.e  (LOG_TAG, "Cannot transfer, feature in progress = " + getFeatureInProgress());
			}
			else
			{
				// The old call's hold state is captured now, so the new call can be held after the
				// transfer.
				feature.addListener(new IncomingTransferRequestFeatureListenerImpl(observers, oldcall, oldcall.getOnHold()));
				try {
					addToQueue(feature);
				} catch (Exception e) {
					Log.e (LOG_TAG, "Unable to transfer, " + e.toString());
				}
			}

		}
	}
	
	/**
	 * Single background thread that starts queued features one at a time. It waits while a feature
	 * runs, takes the next one from the queue and posts message 102, so the feature executes on
	 * the handler thread.
	 */
	class FeatureConsumer extends Thread {

		/**
		 * Set by end() and checked by the loop before and after each wait.
		 */
		boolean stop = false;
		
		public FeatureConsumer() {
			super("FeatureConsumer");
		}
		
		/**
		 * Stops the consumer. It sets the flag, signals the condition when no feature runs, puts a
		 * DummyFeature into an empty queue so take() can return, and interrupts the thread.
		 */
		public void end()
		{
			Log.i (LOG_TAG, "end");
			stop = true;
			try{
				lock.lock();
				if (featureInProgress == null)
					featureRunning.signal();
			} finally {
				lock.unlock();
			}
			
			if(featureQueue.isEmpty()) {
				TelephonyFeature feature = new DummyFeature(CallManager.this);
				feature.addListener(new TelephonyFeatureListener ()
				{
					@Override
					public void executionSuccess(TelephonyFeatureEvent evt) {
						CallManager.this.signalFeatureComplete();
					}

					@Override
					public void executionFailure(TelephonyFeatureEvent evt) {}

					@Override
					public void executionProgress(TelephonyFeatureEvent evt) {}					
				});
				addToQueue(feature);
			}
			interrupt();
		}

		@Override
		public void run() {
			Log.i (LOG_TAG, "FeatureConsumer thread started");
			
			while (!stop)
			{
				try {
					lock.lock();
					// A single if rather than a loop: after a wake-up, the stop flag and the queue
					// decide what happens next.
					if (featureInProgress != null)
					{
						featureRunning.await();
					}
				}
				catch (InterruptedException e) {
					Log.e (LOG_TAG, e.toString());
					// An interrupt while waiting restarts the loop, where the stop flag is
					// checked.
					continue;
				} finally {
					lock.unlock();
				}

				// Checked again after the wait, so a stop requested meanwhile takes no further
				// feature.
				if (stop)
					break;

				try {
					// Blocks until a feature is queued. The taken feature becomes
					// featureInProgress before the handler sees message 102.
					featureInProgress = featureQueue.take();

					// execute the taken feature on the handler thread
					Message message = managerHandler.obtainMessage(102, 0, 0);
					managerHandler.sendMessage(message);
				} 
				catch (InterruptedException e) {
					Log.e (LOG_TAG, e.toString());
				}
			}
			
			Log.i (LOG_TAG, "FeatureConsumer thread stopped");
		}
	}

	/**
	 * Handler for the numbered messages. It holds the manager weakly and drops messages once the
	 * manager has been garbage collected.
	 */
	static class ManagerHandler extends Handler {
		private final WeakReference<CallManager> manager;

		public ManagerHandler(CallManager manager) {
			this.manager = new WeakReference<>(manager);
		}

		@Override
		public void handleMessage(Message message) {
			CallManager manager = this.manager.get();
			if (manager == null)
				return;

			switch (message.what) {
			case 101: // display message
			{
				Bundle data = message.getData();
				// A missing bundle passes a null message to the observers.
				manager.fireDisplayMessage(data != null ? data.getString("message") : null);
				break;
			}
			case 102: // execute feature
				try {
					// Executes the feature and arms a 16-second monitor. A feature that cannot
					// execute is completed at once, so the consumer moves on.
					if (manager.featureInProgress.canExecute()) {
						Log.d(LOG_TAG, "Executing feature " + String.valueOf(manager.featureInProgress) + " from the queue");
						manager.featureInProgress.execute();
						manager.featureMonitorTimer = new Timer();
						manager.featureMonitorTimerTask = manager.createFeatureMonitorTask();
						manager.featureMonitorTimer.schedule(manager.featureMonitorTimerTask, 16000L);
						break;
					}
					Log.d(LOG_TAG, "Cannot execute feature " + String.valueOf(manager.featureInProgress) + " from the queue");
					manager.signalFeatureComplete();
					break;
				} catch (IllegalStateException e) {
					Log.d(LOG_TAG, "Timer cancelled");
					break;
				} catch (Exception e) {
					Log.e(LOG_TAG, "handleMessage Feature execute exception - " + e.toString());
					manager.signalFeatureComplete();
					break;
				}
			case 103: // terminate feature
				try {
					// Terminates the running feature, if any; completing it is left to the
					// feature's listener.
					if (manager.featureInProgress != null) {
						manager.featureInProgress.terminate();
					}
					break;
				} catch (Exception e) {
					Log.e(LOG_TAG, "handleMessage MSG_FEATURE_TERMINATE_MESSAGE - " + e.toString());
					e.printStackTrace();
					break;
				}
			case 104: // start ringback
				// arg1 carries the call id for both ringback messages.
				manager.startRingback(message.arg1);
				break;
			case 105: // stop ringback
				manager.stopRingback(message.arg1);
				break;
			default:
				Log.e(LOG_TAG, "Unknown message type");
				break;
			}
		}
	}
}
