package com.lanvino.common.sdkwrapper;
import android.os.Message;
import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.phone.IPhoneCtrlEvents;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.controller.settings.ISettingsObserver;
import com.lanvino.common.controller.settings.branding.ECallDispositionMode;
import com.lanvino.common.controller.settings.branding.EEncryptAudio;
import com.lanvino.common.controller.settings.branding.ENativeCallInterruption;
import com.lanvino.common.observers.ICallStateObserver;
import com.lanvino.common.observers.ILogObserver;
import com.lanvino.common.sdkwrapper.telephony.event.TelephonyFeatureEvent;
import com.lanvino.common.sdkwrapper.telephony.features.ConferenceFeature;
import com.lanvino.common.sdkwrapper.telephony.features.OutgoingCallFeature;
import com.lanvino.common.sdkwrapper.telephony.features.OutgoingIntercomCallFeature;
import com.lanvino.common.sdkwrapper.telephony.features.ServerConferenceFeature;
import com.lanvino.common.sdkwrapper.telephony.features.TelephonyFeature;
import com.lanvino.common.sdkwrapper.telephony.listener.CallFeatureListener;
import com.lanvino.common.sdkwrapper.telephony.listener.SipCallListener;
import com.lanvino.common.sdkwrapper.telephony.listener.TelephonyFeatureListener;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.IObservable;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.SyncObservableDelegate;
import com.lanvino.common.util.Utils;
import com.rendator.sdk.SipAccount;
import com.rendator.sdk.SipAudio;
import com.rendator.sdk.SipConference;
import com.rendator.sdk.SipConversation;
import com.rendator.sdk.handler.SipAudioHandler;
import com.rendator.sdk.pb.Conversation;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.TimerTask;

/**
 * Connects SDK conversations to the app's CallData list and runs telephony features (outgoing
 * calls, conferences). dial() refuses to start while featureInProgress is non-null, and the server
 * conference state lives in mInConference, mConferenceSettingUp and mConference.
 */
public class CallManager implements ISettingsObserver, IRegistrationManagerObserver , IObservable<ICallManagerObserver>, SipAudioHandler{

	/**
	 * These flags are static, so every instance shares them. If both are false, hold start and
	 * hold stop do nothing.
	 */
	private static boolean gFeatureNativeCallInterruption = true;
	private static boolean gFeatureSendMusicOnHold = true;
	
	private static final String LOG_TAG = CallManager.class.getSimpleName();

	private static IController mController = null;
	
	private ISettingsCtrlActions settings;
	private ArrayList<CallData> mCalls;
	private final RegistrationManager registrationManager;
	private HashMap<SipAccount, SipCallListener> callListeners = new HashMap<SipAccount, SipCallListener>();
	private SyncObservableDelegate<ICallManagerObserver> callManagerObservers;
	private SyncObservableDelegate<ICallStateObserver> observers = new SyncObservableDelegate<ICallStateObserver>();
	private boolean mInConference = false;
	private boolean mConferenceSettingUp = false;
	private SipConference mConference;
	private TelephonyFeature featureInProgress;
	private SipAudio sipAudio;
	
		
	/**
	 * Runs on the timer's thread. It does not end the feature itself; it posts message 103 to
	 * managerHandler so the handler's thread does that. It does nothing when no feature is pending
	 * or a response already arrived.
	 */
	class FeatureMonitorTimerTask extends TimerTask{
		@Override
		public void run(){
			Log.d(LOG_TAG," FeatureMonitorTask triggered");
			if(featureInProgress!=null){
				if(featureInProgress.responseReceived()){
					Log.d(LOG_TAG,"FeatureMonitorTask, response received, monitoring stopped");
				}
				else{
					Log.d(LOG_TAG,"FeatureMonitorTask, no response received, terminating the feature "+featureInProgress);
					final Message message=managerHandler.obtainMessage(103,0,0);
					managerHandler.sendMessage(message);
					
				}
			}
			Log.d(LOG_TAG," FeatureMonitorTask exiting");
		}
	}
	public void advisePlayerOnHoldStart(SipConversation aConversation)
	{
		Log.i(LOG_TAG, "advisePlayerOnHoldStart ");

		if (gFeatureNativeCallInterruption || gFeatureSendMusicOnHold)
		{
			boolean bNativeInterruption = isNativeInterruption();
			ENativeCallInterruption extention = (ENativeCallInterruption) settings.getEnum(ESetting.NativeCallInterruption,
                    ENativeCallInterruption.class);
			boolean isPlayMusicOnHold = settings.getBool(ESetting.PlayMusicOnHold);
	
			// Native interruption wins over music on hold. When it applies, the PlayMusicOnHold
			// setting is ignored.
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
					// The sequence repeats because the second argument is true. One pass is 1000 +
					// 4200 + 5000 + 4200 + 30000 = 44400, counting the announcement length in the
					// same unit as the silences.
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
				// Assumes the conversation has a CallData; if there is none, the next line throws.
				CallData call = getCall(aConversation);
				
				// A blind transfer in progress forces silence even when music on hold is enabled.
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

	public void advisePlayerOnHoldStop(SipConversation aConversation)
	{
		Log.i(LOG_TAG, "advisePlayerOnHoldStop ");
		
		if (gFeatureNativeCallInterruption || gFeatureSendMusicOnHold)
		{
			Log.i(LOG_TAG, "advisePlayerOnHoldStop: --> stop playing file");
			// Stops whatever hold sound was started, silence included.
			aConversation.stopPlaySound();
		}
	}

	/**
	 * Marks the call answered and sets codecs for the current network. It then sets media
	 * encryption and video, and only after that accepts. Media setup has to come before accept()
	 * so the accepted call uses it.
	 */
	public void answerCall(final int aCallId, boolean aVideoEnabled, boolean aAcceptUnsolicitedVideo, boolean muteMicrophone) 
	{
		SdkLog.logArgs(aCallId, aVideoEnabled, aAcceptUnsolicitedVideo);
	
		IPhoneCtrlEvents events = (IPhoneCtrlEvents) mController.getPhoneCtrl().getEvents();
		if (events != null) {
			CallData call = events.getCall(aCallId);
	
			if (call != null) 
				call.setAnswered();
		}
	
		// The call id must map to a conversation and a CallData; otherwise the following lines
		// throw.
		SipConversation conv = getConversation(aCallId);
		CallData call = getCall(conv);
		SipAccount sipAccount = conv.getApi().getAccount();
		final com.lanvino.common.controller.accounts.Account coreAccount = registrationManager.getAccount(sipAccount);
	
		configureCodecs(Utils.isWifiConnected(), coreAccount);

		boolean bAllowVideo = false;
		boolean bIsUnencryptedMedia = false;
		if (call.getRemoteMediaInfo() != null) {
			// bIsUnencryptedMedia is overwritten on every pass, so only the last media entry
			// decides it.
			for (Conversation.MediaInfo mi : call.getRemoteMediaInfo()) {
				// media type 2 = video, media direction 1 = send/receive
				if (mi.getMediaType() == 2 && mi.getMediaDirection() == 1) {
					bAllowVideo = true;
				}
	
				if(mi.getMediaEncryptionOptions().getMediaEncryptionMode() == 1)
					bIsUnencryptedMedia = false;
				else
					bIsUnencryptedMedia = true;
			}
		}
	
		EEncryptAudio encryptionMode = (EEncryptAudio) coreAccount.getEnum(EAccSetting.EncryptAudio, EEncryptAudio.class);
		// Any other EncryptAudio value takes the default RTP branch below.
		boolean bIsEncrypted = (encryptionMode == EEncryptAudio.Always 
				|| encryptionMode == EEncryptAudio.Optionally 
				|| encryptionMode == EEncryptAudio.BestEffort);
	
		// encrypted account: offer encrypted audio when the remote side does or sent no media info
		if(bIsEncrypted && (bIsUnencryptedMedia || call.getRemoteMediaInfo() == null || call.getRemoteMediaInfo().size() == 0)){
	
			Conversation.MediaInfo mi = new Conversation.MediaInfo();
			Conversation.MediaEncryptionOptions opt = new Conversation.MediaEncryptionOptions();
			opt.setMediaEncryptionMode(2);
			// Only Always makes secure media required. BestEffort also sets the conversation's
			// best-effort flag.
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
	
		// Video is configured only if the remote side offered send/receive video or unsolicited
		// video is accepted. aVideoEnabled then turns it on or off.
		if (bAllowVideo || aAcceptUnsolicitedVideo)
			conv.setMediaEnabled(2, aVideoEnabled);
	
		// Mutes the shared sound manager, not just this call, and nothing here unmutes it.
		if(muteMicrophone)
			SipStackManager.getInstance().getSoundManager().setMicrophoneMute(true);
	
		conv.accept();
		call.setCallState(ICallStateObserver.ECallStates.STATE_CONNECTING);
	}

	/**
	 * Uses the same mapping as answerCall and replaces any encryption options already on
	 * mediaInfo.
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

	public boolean callDisposition(int aCallId, int aDispositionMode, String aDestination) 
	{
		SdkLog.logArgs(aCallId, aDispositionMode, aDestination);
	
		SipConversation conversation = getConversation(aCallId);
		
		// Compares the int against enum ordinals, so reordering ECallDispositionMode changes
		// behaviour. Other modes do nothing, and the method returns true either way.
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

	public boolean connectCallMedia(final CallFeatureListener aListener)
	{
		//implementation to start conference call
		Log.i(LOG_TAG, "Initiating Conference");
		ConferenceFeature confFeature = new ConferenceFeature(this);
	
		// Needs at least two calls in mCalls; otherwise nothing is queued and false is returned.
		if(!confFeature.canExecute()||mCalls.size()<2)
			return false;
		TelephonyFeatureListener listener=new TelephonyFeatureListener() {
	
			// On both failure and success, completion is signalled before observers and the
			// listener hear of it. The listener gets null in both cases, so the argument does not
			// tell them apart.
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
		confFeature.addListener(listener);
		return addToQueue(confFeature);
	}

	public boolean connectServerConference(final int aCallId,final int aOtherCallId,final CallFeatureListener aListener){
		return connectServerConference(aCallId, aOtherCallId, aListener,-1);
	}
	
	/**
	 * A conferenceId of -1 means none was given, and the conference is built from ServerConfURI
	 * alone.
	 */
	public boolean connectServerConference(final int aCallId,final int aOtherCallId,final CallFeatureListener aListener, int conferenceId)
	{
		TelephonyFeature confFeature;
		boolean status=false;
		Log.i(LOG_TAG, "Conferencing calls " + aCallId + " " + aOtherCallId);
		mConferenceSettingUp = true;
		SipConversation oc1=getConversation(aCallId);
		SipConversation oc2=getConversation(aOtherCallId);
		// While a conference exists, the two calls are added to mConference instead of a new one
		// being created.
		if(mInConference){
			Log.d(LOG_TAG,"ServerConferenceFeature in progress, add call to existing conference");
			confFeature = new ServerConferenceFeature(this,mConference,oc1,oc2);
		} else {
			if (conferenceId == -1)
				confFeature = new ServerConferenceFeature(this, settings.getStr(ESetting.ServerConfURI), oc1,oc2);
			else
				confFeature = new ServerConferenceFeature(this, settings.getStr(ESetting.ServerConfURI), conferenceId, oc1,oc2);
		}
		// Both branches build a ServerConferenceFeature, so the cast holds. mConference is
		// replaced even when the feature cannot run.
		mConference = ((ServerConferenceFeature) confFeature).getConference();
		if(confFeature.canExecute())
		{
			// Set before queuing and cleared only on failure. After a success it stays true, so
			// later conference requests join the existing conference.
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
		}
		else {
			mConferenceSettingUp = false;
		}
		return status;
	}
	
	FeatureMonitorTimerTask createFeatureMonitorTask(){
		return new FeatureMonitorTimerTask();
	}

	
	/**
	 * Removes this object as audio handler, drops the per-account call listeners, then stops
	 * recording on every current call.
	 */
	public void destroy() {
		SdkLog.logArgs();
		sipAudio.removeHandler(this);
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
	 * Returns the new call id, or -1 if a feature is pending, the account URI is unknown, the
	 * feature cannot run, or queuing fails or throws.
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
				// The id is read before queuing, but it is returned only if addToQueue accepts the
				// feature.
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
	
	void fireDisplayMessage(final String message){
		observers.notifyObserver(new INotificationAction<ICallStateObserver>(){
				@Override
				public void execute(ICallStateObserver iObserver) {
					iObserver.displayMessage(message);
				}			
		});}

	/**
	 * Returns the first call whose audio is ACTIVE, or null if there is none.
	 */
	public CallData getActiveCall(){
		for(CallData call : mCalls){
			if(call.getAudioMediaStatus() == ICallStateObserver.EMediaStatus.ACTIVE)
				return call;
		}
		return null;
	}
	
}
