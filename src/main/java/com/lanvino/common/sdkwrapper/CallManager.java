package com.lanvino.common.sdkwrapper;
import android.os.Message;
import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.callmonitor.ActiveRichConversation;
import com.lanvino.common.controller.phone.IPhoneCtrlEvents;
import com.lanvino.common.controller.presence.IPresenceCtrlEvents;
import com.lanvino.common.controller.presence.Presence;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.controller.settings.ISettingsObserver;
import com.lanvino.common.controller.settings.branding.ECodecType;
import com.lanvino.common.controller.settings.branding.EEncryptAudio;
import com.lanvino.common.controller.settings.branding.EVideoQualityLevel;
import com.lanvino.common.observers.ICallStateObserver;
import com.lanvino.common.sdkwrapper.telephony.features.ConferenceFeature;
import com.lanvino.common.sdkwrapper.telephony.features.DummyFeature;
import com.lanvino.common.sdkwrapper.telephony.features.OutgoingCallFeature;
import com.lanvino.common.sdkwrapper.telephony.features.ServerConferenceFeature;
import com.lanvino.common.sdkwrapper.telephony.features.SplitFeature;
import com.lanvino.common.sdkwrapper.telephony.features.TelephonyFeature;
import com.lanvino.common.sdkwrapper.telephony.listener.SipCallListener;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.IObservable;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.SyncObservableDelegate;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.device.Device;
import com.rendator.sdk.CpRecordingApi;
import com.rendator.sdk.SipAccount;
import com.rendator.sdk.SipAudio;
import com.rendator.sdk.SipConference;
import com.rendator.sdk.SipConversation;
import com.rendator.sdk.SipConversationApi;
import com.rendator.sdk.SipVideo;
import com.rendator.sdk.handler.SipAccountHandler;
import com.rendator.sdk.handler.SipAudioHandler;
import com.rendator.sdk.handler.SipConversationHandler;
import com.rendator.sdk.pb.Account;
import com.rendator.sdk.pb.Audio;
import com.rendator.sdk.pb.Conversation;
import com.rendator.sdk.pb.Video;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class CallManager 
		implements ISettingsObserver, IRegistrationManagerObserver, IObservable<ICallManagerObserver>, SipAudioHandler {
	private static final String LOG_TAG = CallManager.class.getSimpleName();
	
	private static IController mController = null;

	private static boolean gFeatureMusicOnHold = true;
	private static boolean gFeatureNativeCallInterruption = true;
	private static boolean gFeatureSendMusicOnHold = true;

	private ISettingsCtrlActions settings;
	private SipVideo sipVideo;
	private SipAudio sipAudio;
	private SipConference mConference;
	
	private ArrayList<CallData> mCalls = new ArrayList<CallData>();
	private ArrayList<SipConversation> mConversations = new ArrayList<SipConversation>();
	
	// Ringback status has three possible values:
	// NONE     => No ringback has been played yet. This is the initial value.
	// STARTED  => Ringback has been explicitly started.
	// STOPPED  => Ringback was previously explicitly started and it has since been explicitly stopped.
	private enum RingbackStatus {NONE, STARTED, STOPPED};
	/**
	 * Starts at NONE, and only an explicit start or stop moves it on.
	 */
	private RingbackStatus ringback = RingbackStatus.NONE;

	private boolean mInConference = false;	
	private boolean mConferenceSettingUp = false; // Conference is being set up.
	
	/**
	 * Upper limit on simultaneous calls, 2 by default.
	 */
	private int maxCalls = 2;	
	private int mCurGainLevel = -1;

	private CallData mLastCallData;
	
	private HashMap<Integer, ActiveRichConversation> mARCMap = new HashMap<Integer, ActiveRichConversation>();

	private SyncObservableDelegate<ICallManagerObserver> callManagerObservers = new SyncObservableDelegate<ICallManagerObserver>();

	private SyncObservableDelegate<ICallStateObserver> observers = new SyncObservableDelegate<ICallStateObserver>();

	private final RegistrationManager registrationManager;

	private final ManagerHandler managerHandler;

	private int ringbackCallId;
	private int mScaCallHandle;
	private int mScaBridgeInHandle;
	private int mScaJoinHandle;
	private String mScaCallMonitorLine;

	private boolean stopped;
	/**
	 * Bounded to 5 pending features; addToQueue rejects further ones instead of blocking the
	 * caller.
	 */
	BlockingQueue<TelephonyFeature> featureQueue = new LinkedBlockingQueue<>(5);
	FeatureConsumer featureConsumer;
	private TelephonyFeature featureInProgress;

	final Lock lock = new ReentrantLock();
	final Condition featureRunning  = lock.newCondition(); 

	CallRecordings mCallRecordings = new CallRecordings();

	/**
	 * Conversation listeners, one per SIP account.
	 */
	private HashMap<SipAccount, SipCallListener> callListeners = new HashMap<SipAccount, SipCallListener>();

	Timer featureMonitorTimer;

	FeatureMonitorTimerTask featureMonitorTimerTask;

	private int mBlfCallHandle;

	private String mBlfDialogId;

	private Conversation.ConversationStatistics currentConversationStats;

	private Conversation.ConversationStatistics conversationStatistics = new Conversation.ConversationStatistics();
	private Conversation.JitterBufferStatistics jitterBufferStatistics = new Conversation.JitterBufferStatistics();
	private String mLastAudioStatus = "";

	private final String APPEARANCE_KEYWORD = "appearance";

	private SipAccount loopback_account = null;
	private SipConversation loopbackConversation = null;

	/**
	 * The loopback account ignores licensing and status events.
	 */
	private SipAccountHandler loopbackAccHandler = new SipAccountHandler.SipAccountHandlerAdapter() {
		@Override
		public void onLicensingError(SipAccount account, Account.AccountEvents.LicensingErrorEvent event) {
		}

		@Override
		public void onSipAccountStatusChangedEvent(SipAccount account, Account.AccountEvents.AccountStatusChangedEvent event) {
		}
	};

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
				conversation.setMediaEnabled(1, true);
				conversation.setMediaEnabled(2, false);
				Conversation.MediaInfo mediaInfo = new Conversation.MediaInfo();
				mediaInfo.setMediaDirection(1);
				mediaInfo.setMediaType(1);
				conversation.configureMedia(mediaInfo);
				// Conversations of any other type are left unanswered on the loopback account.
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
			// The task only acts on a feature that is still running; once a response has arrived
			// it just logs and exits.
			if (featureInProgress != null)
			{
				if (featureInProgress.responseReceived())
				{
					Log.d(LOG_TAG, "FeatureMonitorTask, response received, monitoring stopped");
				}
				else
				{
					Log.d(LOG_TAG, "FeatureMonitorTask, no response received, terminating the feature " + String.valueOf(featureInProgress));
					// Termination is posted to managerHandler, so it runs on the handler's thread
					// rather than the Timer thread.
					Message msg = managerHandler.obtainMessage(103, 0, 0);
					managerHandler.sendMessage(msg);
				}
			}
			Log.d(LOG_TAG, " FeatureMonitorTask exiting");
		}
	}
	
	CallManager(RegistrationManager regmgr)
	{
		this.registrationManager = regmgr;
		
		setMusicOnHoldResource();
		
		CopyMoHFile("ring.wav","ring.wav");

		// -1 means no call currently owns the ringback.
		ringbackCallId = -1;
		// The manager starts out stopped.
		stopped = true;
		managerHandler = new ManagerHandler(this);
	}
		
	/**
	 * Both MediaInfo objects, media types 1 and 2, get the account's encryption mode. Best-effort
	 * encryption is set on the conversation before the media is configured.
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
	 * Resumes only when the pause kind matches the request: a recording that can be resumed
	 * automatically is resumed only by an automatic request, and the other kind only by a
	 * non-automatic one. A mismatch returns without changing anything.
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

		CpRecordingApi.get(PhoneHolder.get()).getRecording(d.getCallRecordingHandle()).recorderStart();
		d.setCallRecordingPaused(false, false);
		
		Log.d(LOG_TAG, "callRec: _resumeCallRecording(): callRecording resumed, callIds=" + d.dumpCallIds() + " resumedAutomatically=" + bResumeAutomatically);
	}
	
	
	/**
	 * Destroys every recorder first, then drops all descriptors, so no recording handle stays in
	 * mCallRecordings afterwards.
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
	 * Queues a feature unless the same kind is already running or queued for the same call or a
	 * conference-type operation. Returns false on such a duplicate or when the queue is full.
	 */
	private boolean addToQueue(TelephonyFeature feature) 
	{
		if(featureInProgress != null)
		{
			// A running conference, split or server-conference feature, or one on the same call,
			// blocks a new feature of the same class; a DummyFeature is never blocked here.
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
			if(f.getClass().getName().equals(feature.getClass().getName()))
			{
				if(f instanceof ConferenceFeature || f instanceof SplitFeature || featureInProgress instanceof ServerConferenceFeature || f.getCallId() == feature.getCallId())
				{
					Log.e(LOG_TAG, "Feature type " + feature + " is already in the queue");
					return false;
				}
			}
		}
		
		// offer() does not wait, so this also returns false once the queue already holds 5
		// features.
		return featureQueue.offer(feature);
	}

	// Check if the inbound call can be automatically accepted.
	private boolean autoAnswerPossible(IPhoneCtrlEvents phoneCtrl, Conversation.ConversationEvents.NewConversationEvent loe)
	{
		// First of all, check Presence state.
		IPresenceCtrlEvents presenceCtrl = (IPresenceCtrlEvents) mController.getPresenceCtrl().getEvents();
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
			return false;
		}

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
		Integer pt1 = displayPayloadTypes.get(codec);
		// Only dynamic RTP payload types (96 to 127) may be overridden; for example 101 is
		// accepted, while 0 or a missing entry keeps the stack's value.
		if (pt1 == null || pt1 < 96 || pt1 > 127)
			return false; // The codec has to be dynamic

		// Make sure no other codec is using this payload type already
		for (Map.Entry<ECodecType, Integer> kv : actualPayloadTypes.entrySet()) {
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
	 * Detaches this account's conversation listener. A running feature is terminated only when its
	 * call belongs to this account, or when the call or account cannot be found.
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
				
				CallData cd = getCall(featureInProgress.getCallId());
				com.lanvino.common.controller.accounts.Account account = registrationManager.getAccount(apiAccount);

				// Only terminate the feature if it belongs to this account (or the owner is unknown)
				if(cd == null || account == null || cd.getAccountNickname().equals( account.getStr( EAccSetting.Nickname ) ))
				{	
					try
					{
						Log.d(LOG_TAG, "Terminating feature " + featureInProgress.toString());
						
						if(featureInProgress instanceof OutgoingCallFeature)
						{
							OutgoingCallFeature feat = (OutgoingCallFeature) featureInProgress;
							// A cancel that is already under way is not issued a second time
							// before terminate().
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

			SipConversationApi convApi = SipConversationApi.get(apiAccount);
			convApi.removeHandler(listener);
			callListeners.remove(apiAccount);
			listener.removeDefaultConversationListener();
			listener.removeGlobalConversationListener();
		}
	}

	private void configureCodecs( boolean bUseWifiPrio, com.lanvino.common.controller.accounts.Account account )
	{
		// Video codecs are enabled only when the app feature, the global video setting and the
		// account's video setting are all on.
		configureCodecs(bUseWifiPrio, settings.checkAppFeature(ESetting.FeatureVideo) && settings.getBool(ESetting.VideoEnabled) && account.getBool(EAccSetting.VideoEnabled));
	}

	private void configureCodecs( final boolean bUseWifiPrio, final boolean bVideoEnable ) 
	{
		final Map<ECodecType, Integer> displayPayloadTypes = settings.getMap(ESetting.CodecPayloadType, ECodecType.class, Integer.class);

		// Audio
		SipStackManager.getInstance().getSoundManager().getCodecs(new SoundManager.AudioCodecCallback() {
			@Override
			public void onCodecsLoaded(List<Audio.AudioCodecInfo> list) {
				// Payload types the stack currently uses
				Map<ECodecType, Integer> actualPayloadTypes = new EnumMap<ECodecType, Integer>(ECodecType.class);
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
						// Wi-Fi and cellular keep separate enable settings per codec.
						ESetting setting = bUseWifiPrio ? c.getWifiSetting() : c.getCellSetting();
						bEnabled = settings.getBool(setting);
						if (!bAtLeastOneEnabled && bEnabled)
							bAtLeastOneEnabled = true;
						if (allowPayloadTypeOverride(c, displayPayloadTypes, actualPayloadTypes))
							PT = displayPayloadTypes.get(c);
					}

					// Codecs without a mapping stay disabled and keep the stack's payload type.
					sipAudio.setCodecEnabled(info.getId(), bEnabled);
					sipAudio.setCodecPriority(info.getId(), getCodecPriority(c, !bUseWifiPrio, true));
					sipAudio.setCodecPayloadType(info.getId(), PT);
				}

				// Make sure at least one codec is enabled
				if (!bAtLeastOneEnabled) {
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

				EVideoQualityLevel qualityLevel = (EVideoQualityLevel) settings.getEnum(ESetting.VideoQualityLevel, EVideoQualityLevel.class);
				// An unset quality level falls back to Automatic.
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

					// A codec is enabled only if both its own setting and overall video are on.
					sipVideo.setCodecEnabled(info.getId(), bUseThisCodec && bVideoEnable);
					sipVideo.setCodecPriority(info.getId(), getCodecPriority(codec, !bUseWifiPrio, false));
					sipVideo.setCodecPayloadType(info.getId(), PT);
					sipVideo.setPreferredResolution(info.getId(), qualityLevel.getIntValue());
					sipVideo.SetCodecDecodingHardwareAccelerationEnabled(info.getId(), settings.getBool(ESetting.UseHardwareDecoding));
					sipVideo.SetCodecEncodingHardwareAccelerationEnabled(info.getId(), settings.getBool(ESetting.UseHardwareEncoding));
				}
			}
		});
	}

	private void copyFile(InputStream in, OutputStream out) throws IOException {
	    byte[] buffer = new byte[1024];
	    int read;
	    // Copies until end of stream in 1024-byte chunks; neither stream is closed here.
	    while((read = in.read(buffer)) != -1){
	      out.write(buffer, 0, read);
	    }
	}
		
	/**
	 * Wraps the notification in an action so every registered ICallManagerObserver receives the
	 * same argument.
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
}
