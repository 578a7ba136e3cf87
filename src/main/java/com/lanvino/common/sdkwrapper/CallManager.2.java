package com.lanvino.common.sdkwrapper;

import android.content.res.AssetManager;
import android.text.TextUtils;

import com.lanvino.common.controller.Controller;
import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.phone.IPhoneCtrlEvents;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.controller.settings.ISettingsObserver;
import com.lanvino.common.controller.settings.branding.EEncryptAudio;
import com.lanvino.common.controller.settings.branding.ENativeCallInterruption;
import com.lanvino.common.mdm.Factories;
import com.lanvino.common.observers.ICallStateObserver;
import com.lanvino.common.sdkwrapper.telephony.features.TelephonyFeature;
import com.lanvino.common.sdkwrapper.telephony.filter.SipCallEventFilter;
import com.lanvino.common.sdkwrapper.telephony.listener.SipCallListener;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.IObservable;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.RecordingUtils;
import com.lanvino.common.util.SyncObservableDelegate;
import com.lanvino.common.util.Utils;
import com.rendator.sdk.MediaManager;
import com.rendator.sdk.SipAccount;
import com.rendator.sdk.SipConversation;
import com.rendator.sdk.SipConversationApi;
import com.rendator.sdk.handler.SipAudioHandler;
import com.rendator.sdk.handler.SipConversationHandler;
import com.rendator.sdk.pb.Conversation;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Timer;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Keeps the call list and the SDK conversations in two parallel lists, filled together by addCall,
 * and keeps one call listener per SIP account.
 */
public class CallManager implements ISettingsObserver, IRegistrationManagerObserver, IObservable<ICallManagerObserver>, SipAudioHandler {

	private static final String 				LOG_TAG = CallManager.class.getSimpleName();
	private static IController 					mController = null;
	
	/**
	 * If true, music-on-hold prompts will be used for music-on-hold.
     * <p>
     * Uses 'hold.wav' prompt.
	 */
	private static boolean 	gFeatureMusicOnHold 	  							= true;

	final Lock lock = new ReentrantLock();
	final Condition featureRunning = lock.newCondition();
	private TelephonyFeature featureInProgress;
	Timer featureMonitorTimer;
	FeatureMonitorTimerTask featureMonitorTimerTask;

	private HashMap<SipAccount, SipCallListener> 	callListeners 			= new HashMap<SipAccount, SipCallListener>();
	private SyncObservableDelegate<ICallStateObserver>	observers 			= new SyncObservableDelegate<ICallStateObserver>();
	private ArrayList<CallData> 					mCalls;

	private ISettingsCtrlActions 			settings;
	private final ManagerHandler 		managerHandler;
	private ArrayList<SipConversation> 	mConversations;
	/**
	 * Compared against the list size after the new incoming call has been added.
	 */
	private int 								maxCalls = 2;

	public static void setController(Controller mController) {
		CallManager.mController = mController;
	}

	/**
	 * Expects one or two ids, e.g. {5} gives "[5]" and {5, 7} gives "[5, 7]". Ids beyond the
	 * second are not printed, and an empty array throws.
	 */
	public static String getCallRecLogStr(final int[] callId) {
		return "[" + callId[0] + ((callId.length == 2) ? ", " + callId[1] : "") + "]";
	}

    /**
     * Disables music on hold in the SDK when music on hold is enabled in settings.
     */
    private void restoreStateOfPlayerOnHold() {
        ISettingsCtrlActions aSettingsCtrlEvents = (ISettingsCtrlActions) mController.getSettingsCtrl().getEvents();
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
			// Unknown codecs and unexpected rates get the rate appended, e.g. PCMU at 16000 gives
			// "PCMU16000".
			name += rate;
		}
		return name;
	}

	/**
	 * Returns null when no call has the conversation's handle, including when the list is empty,
	 * so callers must check.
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
		if (value < 1000L) {
			return String.format("%d", value);
		} else if (value < 1000000L) {
			return String.format("%d.%dK", value / 1000L, value % 1000L / 100L);
		} else {
			// Both parts truncate rather than round, e.g. 1234 gives "1.2K" and 1234567 gives
			// "1.23M" (1234567 % 1000000 / 10000 = 23).
			return String.format("%d.%02dM", value / 1000000L, value % 1000000L / 10000L);
		}
	}
	
	private String getStr(String aId){
		 return Utils.getResourceString(aId);
	}


	//############################## Handling calls state and media status ################################


	private boolean initializeCallRecordingStorage() {
		// Returns false both when external storage is unavailable and when the folder cannot be
		// created.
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
		IPhoneCtrlEvents phoneController = (IPhoneCtrlEvents) mController.getPhoneCtrl().getEvents();
		return phoneController.isNativeCallInProgress();
	}

	private void onIncomingCall(final com.lanvino.common.controller.accounts.Account account, final SipConversation conversation, final Conversation.ConversationEvents.NewConversationEvent setupEvent) {
		boolean callAccepted = true; // assume the call is accepted by the user
		boolean secureMediaAvailable = false;
		boolean secureMediaRequired = false;

		// The SDK can raise the new-conversation event more than once for the same call, so a
		// repeat is ignored.
		CallData existingCall = getCall(conversation.handle());
		if (existingCall != null) {
			Log.d(LOG_TAG, "onIncomingCall event is fired more than once for callId: " + existingCall.getCallId());
			return;
		}
		stopAudioTest(ICallManager.AudioCaptureDevice.MIC);

		EEncryptAudio encryptAudio = (EEncryptAudio) account.getEnum(
				EAccSetting.EncryptAudio, EEncryptAudio.class);

		// audio (1) send/receive (1) streams: SRTP (2) offered or secure media required
		for (Conversation.MediaInfo mi : setupEvent.getRemoteMediaInfoList()) {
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
		
		// This runs before the codec and encryption checks, so with call waiting off a second call
		// gets 486 rather than 488.
		boolean callWaitingFeatureOff = !settings.getBool(ESetting.FeatureCallWaiting);
		if (callWaitingFeatureOff && mCalls.size() >= 1 && setupEvent.getConversationType() == 1200) {
			Log.d(LOG_TAG, "We are already in a call, and the CallWaiting feature is disabled. Rejecting call.");
			conversation.reject(486); // Busy Here
			return;
		}

		if (setupEvent.getIsCodecsMismatched()) {
			Log.d(LOG_TAG, "Rejecting call because of codec mismatch");
			callAccepted = false;
		} else if (encryptAudio == EEncryptAudio.Always) {
			// With encryption set to Always, a call is refused only if it offers media and none of
			// it is SRTP. An offer with no media list is still accepted.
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

		final CallData data = new CallData(conversation.handle(), setupEvent.getRemoteAddress(), setupEvent.getRemoteDisplayName());

		// Intercom and auto-answer call types
		
		if(settings.getBool(ESetting.FeatureIntercom)
				&& settings.getBool(ESetting.OneToOneIntercomEnabled)
				&& setupEvent.getAutoAnswer()){ 
			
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

		if (data.getCallType() == CallData.ECallType.INTERCOM_1TO1) {
			// Is there currently an outbound call?  Hang it up
	        if(mCalls.size() > 0){
	        	// Only calls with direction 0 that are still being set up are hung up, so
	        	// established calls survive an intercom call.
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
			for (CallData call : mCalls) {
				ICallStateObserver.ECallStates callInProgress = call.getCallState();
				if(callInProgress == ICallStateObserver.ECallStates.STATE_CALLING
						|| callInProgress == ICallStateObserver.ECallStates.STATE_CONNECTING
						|| callInProgress == ICallStateObserver.ECallStates.STATE_INCOMING
						|| callInProgress == ICallStateObserver.ECallStates.STATE_EARLY){
					// Reject this call as we are in the middle of transitioning from one call to the next
					Log.d(LOG_TAG, "Reject call because another call is establishing");
					// The rejected call is still added to the list, flagged as rejected, so
					// observers see it in the list.
					data.setCallRejected(true);
					addCall(data, conversation);
					conversation.reject(486);
					return;
				}
			}
		}
		
		// A loopback call is accepted straight away with media direction 3 and never enters the
		// call list, so observers are not told about it.
		if (setupEvent.getRemoteAddress().equalsIgnoreCase("sip:loopback@127.0.0.1")) {
			Conversation.MediaInfo mi = new Conversation.MediaInfo();
			mi.setMediaDirection(3);
			mi.setMediaType(1);
			conversation.configureMedia(mi);
			conversation.accept();
		} else {
			// The call is added before the limit check, so the list size includes it. With
			// maxCalls 2, the third concurrent call is refused unless forwarding is configured,
			// and it stays in the list flagged as rejected.
			addCall(data, conversation);
			boolean haveForward = settings.getBool(ESetting.ForwardCalls) && !TextUtils.isEmpty(settings.getStr(ESetting.ForwardToNumber));
			if(mCalls.size() > maxCalls && setupEvent.getConversationType() == 1200 && !haveForward) {
				Log.d(LOG_TAG, "Max calls reached");
				data.setCallRejected(true);
				conversation.reject(486);

			} else {
				final IPhoneCtrlEvents phoneController = (IPhoneCtrlEvents) mController.getPhoneCtrl().getEvents();
				if (settings.getBool(ESetting.FeatureAutoAnswer) && autoAnswerPossible(phoneController, setupEvent)) {
					Log.d(LOG_TAG, "Feature auto-answer is on. Answering automatically");
					// Auto-answer fires 2000 ms later through the handler, using the captured call
					// id.
					managerHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							phoneController.incomingVoipCallAccepted(data.getCallId());
						}
					}, 2000);
				}

				if (setupEvent.getConversationType() == 1230) {

					// A replacement call takes over the direction of the call it replaces and
					// starts out confirmed. It is answered at once with the account's encryption
					// mode, and no state-change notification is sent.
					CallData originalCall = getCall(setupEvent.getConversationToReplace());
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
     * Both music on hold and non-silent interruption tones use the SDK hold player, so it is
     * enabled if either one is on.
     */
    public void advisePlayerOnHoldPrepStart() {
        ISettingsCtrlActions aSettingsCtrlEvents = (ISettingsCtrlActions) mController.getSettingsCtrl().getEvents();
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
			// Active audio also clears remote hold and confirms the call. Status values outside 0
			// to 4 leave the call data unchanged.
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
		if(!gFeatureMusicOnHold) {
			Log.i(LOG_TAG, "MusicOnHoldResource feature disabled");
			return;
		}
		else {
			// The result for hold.wav is ignored. Only the interruption prompt falls back to
			// English when no file exists for the device language.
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
		Log.d(LOG_TAG, "Feature " + featureInProgress + " completed");
		// Cancels the timeout timer and clears the running feature under the lock. It then wakes
		// one thread waiting on featureRunning.
		lock.lock();
		try {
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
	 * Copies an asset into the files directory and overwrites any earlier copy. Returns false when
	 * the asset cannot be opened or written, which lets the caller try a fallback file.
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

	public void addCall(CallData call, final SipConversation conv) {
		// Both lists are appended together so the same index refers to the same call. A mismatch
		// between call id and handle is only logged.
		mCalls.add(call);
		mConversations.add(conv);

		if(call.getCallId() != conv.handle()) {
			Log.w(LOG_TAG, "addCall - call ID is not equal to conversation HANDLE!");
		}

		// Inform the observers of the change to the call list
		fireOnCallListChanged(call.getCallId(), ICallManagerObserver.ECallListChangeType.Add);

	}

	protected void addCallListener(SipAccount sipAccount, com.lanvino.common.controller.accounts.Account accCtrl) {
		// start listening for incoming calls

		// Before adding, make sure any previous listener is removed
		clearCallListener(sipAccount);

		SipCallListener lCallListener = new SipCallListener();
        SipConversationApi.get(sipAccount).addHandler(lCallListener);
		lCallListener.addDefaultConversationListener(new DefaultCallConversationHandler(accCtrl));
		lCallListener.addGlobalConversationListener(new GlobalCallConversationHandler());
		callListeners.put(sipAccount, lCallListener);
	}

	public void addConversationListener(SipAccount sipAccount, SipConversationHandler handler, SipCallEventFilter filter) {
		// addCallListener must have run for this account first, or no listener is found in the
		// map.
		callListeners.get(sipAccount).addConversationListener(handler, filter);
	}
}
