package com.lanvino.common.sdkwrapper;
import android.os.Message;
import com.lanvino.common.controller.callmonitor.ActiveRichConversation;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.controller.settings.ISettingsObserver;
import com.lanvino.common.observers.ICallStateObserver;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.IObservable;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.SyncObservableDelegate;
import com.rendator.sdk.SipConversation;
import com.rendator.sdk.handler.SipAudioHandler;
import com.rendator.sdk.handler.SipConversationHandler;
import com.rendator.sdk.pb.Conversation;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Bridges SDK conversation events to call records in mCalls and to call state, media and
 * statistics observers. Events from the global handler are posted to managerHandler; those from
 * the per-account handler update CallData directly.
 */
public class CallManager implements ISettingsObserver, IRegistrationManagerObserver, IObservable<ICallManagerObserver>, SipAudioHandler {

	private final static String LOG_TAG = CallManager.class.getSimpleName();

	private ISettingsCtrlActions settings;
	private ArrayList<CallData> mCalls;
	private String mScaCallMonitorLine;
	private int mScaCallHandle;
	private final RegistrationManager registrationManager;
	private final ManagerHandler managerHandler;
	private Conversation.ConversationStatistics conversationStatistics = new Conversation.ConversationStatistics();
	
	/**
	 * Last merged statistics of the current conversation, or null once a conversation ends. Later
	 * statistics events borrow video decoder info from it.
	 */
	private Conversation.ConversationStatistics currentConversationStats;
	private Conversation.JitterBufferStatistics jitterBufferStatistics = new Conversation.JitterBufferStatistics();
	/**
	 * Keyed by conversation handle; each state change of the monitored SCA call replaces the
	 * entry.
	 */
	private HashMap<Integer,ActiveRichConversation> mARCMap = new HashMap<Integer,ActiveRichConversation>();

	private SyncObservableDelegate<ICallStateObserver> observers = new SyncObservableDelegate<ICallStateObserver>();

	private class GlobalCallConversationHandler extends SipConversationHandler.SipConversationHandlerAdapter {
		@Override
		public void onConversationEndedEvent(SipConversation conversation, Conversation.ConversationEvents.ConversationEndedEvent msg) {
			Log.d(LOG_TAG, "GlobalCallConversationHandler::onConversationEndedEvent");
			// Cleared so the next conversation's statistics never borrow video info from this one.
			currentConversationStats = null;
			// 105: remove the call on the handler thread
			Message m = managerHandler.obtainMessage(105, conversation.handle(), 0);
			managerHandler.sendMessage(m);
		}

		@Override
		public void onConversationMediaChangeRequestEvent(SipConversation conversation, Conversation.ConversationEvents.ConversationMediaChangeRequestEvent msg) {
		}

		@Override
		public void onConversationMediaChangedEvent(SipConversation conversation, Conversation.ConversationEvents.ConversationMediaChangedEvent msg) {
			Log.d(LOG_TAG, "GlobalCallConversationHandler::onConversationMediaChangedEvent");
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

			// State 1040 posts the same removal message that a conversation end does.
			if ( msg.getConversationState() == 1040 ) {
				// 105: remove the call on the handler thread
				Message m = managerHandler.obtainMessage(105, conversation.handle(), 0);
				managerHandler.sendMessage(m);
			} else if ( msg.getConversationState() == 1020 ) {
				CallData data = getCall(conversation);
				if (data == null) {
					// Nothing in this method stores the new record. Only its call id travels with
					// message 104.
					data = new CallData(conversation.handle(), msg.getRemoteAddress(), msg.getRemoteDisplayName());
					data.setCallState(ICallStateObserver.ECallStates.STATE_EARLY);
				}
				// A call whose audio is already ACTIVE is not reported again.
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
	 * Per-account handler. It answers change requests and keeps CallData and observers in step
	 * with the conversation.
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

			// Everything below runs inside execute, so it repeats each time execute is invoked.
			// removeCall is reached even when no call data is found.
			observers.notifyObserver(new INotificationAction<ICallStateObserver>() {
				@Override
				public void execute(ICallStateObserver observer) {
					CallData callData = getCall(conversation);
					if (callData != null) {
						// A nonzero SIP code wins. Otherwise the end reason is mapped, and an
						// incoming or early call gets 487 (Request Terminated) or 486 (Busy Here)
						// instead of 200.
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
						// The replaced call leaves the conference before the check below, so its
						// end does not clear the other calls' conference flags.
						if(callData.isCallBeingReplaced()) {
								callData.setInConference(false);	
								callData.setCallBeingReplaced(false);
						}
						// a conference call ended: no call stays in the conference
						if(callData.getInConference()) {
							for (CallData data : mCalls)
								data.setInConference(false);
						}
						callData.setStatusText(msg.getSignallingEndReason());
						// The status mapping above reads the state before it becomes DISCONNECTED;
						// the previous state keeps it for observers.
						callData.setPrevCallState(callData.getCallState());
						callData.setCallState(ICallStateObserver.ECallStates.STATE_DISCONNECTED);
						if (msg.getCallQualityReport() != null) {
							Log.i(LOG_TAG, "DefaultCallConversationHandler::onConversationEndedEvent has quality report");
							callData.getAnalyticsData().setVQmonReport(msg.getCallQualityReport());
						}
						observer.OnCallStateChange(callData.getCallId());
					}
					removeCall(conversation.handle());
				}
			});
		}
	
		@Override
		public void onConversationStateChangeRequestEvent(SipConversation conversation, Conversation.ConversationEvents.ConversationStateChangeRequestEvent msg) {
			Log.d(LOG_TAG, "DefaultCallConversationHandler::onConversationStateChangeRequestEvent");
 			SdkLog.logArgs(msg);
 			CallData data = getCall(conversation);
 			// Video is offered only if the app feature, the global setting and the account setting
 			// all allow it, and never inside a conference.
 			boolean isVideoSet = settings.checkAppFeature(ESetting.FeatureVideo) && settings.getBool(ESetting.VideoEnabled);
 			// media type 2 is video
 			if (isVideoSet && !data.getInConference())
 				conversation.setMediaEnabled(2, registrationManager.getAccount(conversation.getApi().getAccount()).getBool(EAccSetting.VideoEnabled));
 			else
 				conversation.setMediaEnabled(2, false);
			// Media must be set before accept, since the acceptance carries that media choice.
			conversation.accept();
		}
	
		@Override
		public void onConversationMediaChangeRequestEvent(SipConversation conversation, Conversation.ConversationEvents.ConversationMediaChangeRequestEvent msg) {
			Log.d(LOG_TAG, "DefaultCallConversationHandler::onConversationMediaChangeRequestEvent");
			CallData data = getCall(conversation);
			if (data == null) {
				Log.e(LOG_TAG, "onConversationMediaChangeRequestEvent: no call data available for conversation handle : " + conversation.handle());
			} else {
				// Video is enabled before accepting, for the same reason as in the state change
				// request.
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
						ICallStateObserver.ECallStates state = data.getCallState();
						updateMediaStatus(data, a.getMediaType(), a.getMediaDirection());
						// Directions 2 and 4 mark remote hold, 1 and 3 clear it, and any other
						// value leaves it unchanged.
						if ( a.getMediaDirection() == 2 || a.getMediaDirection() == 4 )
							data.setRemoteHold(true);
						else if( a.getMediaDirection() == 3 || a.getMediaDirection() == 1 )
							data.setRemoteHold(false);
						// Stores the state read before updateMediaStatus ran.
						data.setPrevCallState(state);
					}
				}
				// A stream missing from the list turns only an ACTIVE status INACTIVE; other
				// statuses are left as they are.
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
						// Local hold on previously active audio sets ON_HOLD, but the direction
						// check just below runs after it and wins.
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
						// Remote video encryption is judged only for direction 1; other directions
						// leave it true.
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

				// Encryption flags change only when that stream exists locally; otherwise the
				// earlier value stays.
				if( foundAudio )
					data.setIsAudioEncrypted(isLocalAudioEncrypted && isRemoteAudioEncrypted);
				if( foundVideo )
					data.setIsVideoEncrypted(isLocalVideoEncrypted && isRemoteVideoEncrypted);
				// Overrides whatever remote hold value the media status handling left.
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
			observers.notifyObserver(new INotificationAction<ICallStateObserver>() {
				@Override
				public void execute(ICallStateObserver observer) {
					CallData data = getCall(conversation);
					if (data == null) {
						Log.e(LOG_TAG, "onConversationStateChangedEvent: no call data available for conversation handle : " + conversation.handle());
					} else {
						if( data.getCallType() == CallData.ECallType.Sca) {
							data.setAlertInfoHeader(msg.getAlertInfoHeader());
							// A rich conversation is built only for the monitored SCA handle.
							if (conversation.handle() == mScaCallHandle) {
								ActiveRichConversation richConversation = new ActiveRichConversation(conversation);
								richConversation.setConversationStateChangedEvent(msg);
								richConversation.setMonitoredLineHandle(mScaCallMonitorLine);
								mARCMap.put(conversation.handle(), richConversation);
								fireOnActiveRichConverastionChanged(richConversation);
							}
						}
						if ( msg.getConversationState() == 1040 ) {
							data.setStatusCode(200);
							// Statistics are requested right away on state 1040.
							conversation.refreshConversationStatistics(true, true, true);
						}
						else if ( msg.getConversationState() == 1020 ) {
							data.setStatusCode(180);
						}

						ICallStateObserver.ECallStates ecsState = TypeMapping.mapCallState(msg.getConversationState());
						// The previous state moves only on a real change, so a repeated event
						// keeps the earlier previous state.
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
			// The event's statistics are patched in place before being stored and fired. Example:
			// current stats hold a 1280x720 decoder and the event's channel 0 has width 0, so the
			// event gets 1280x720.
			if (currentConversationStats != null && currentConversationStats.getVideoChannelsCount() > 0) {
				if (event.getConversationStatistics().getVideoChannelsCount() == 0) {
					// Video resolution (decoder) information is not always yet present in the event but, we've already captured it in the current stats.
					// So - just copy the video channels that we have from the current stats to the channels list in the event.
					for (Conversation.ConversationStatistics.VideoStatistics vcs : currentConversationStats.getVideoChannelsList()) {
						event.getConversationStatistics().addVideoChannels(vcs);
					}
				} else { // only fill in the decoder info in the event if it's not present but we have it from the current stats:
					// Only channel 0 is checked and patched.
					Conversation.ConversationStatistics.VideoStatistics vs = event.getConversationStatistics().getVideoChannels(0);
					if (vs.getDecoder().getWidth() == 0 || vs.getDecoder().getHeight() == 0) {
						vs.getDecoder().setWidth(currentConversationStats.getVideoChannels(0).getDecoder().getWidth());
						vs.getDecoder().setHeight(currentConversationStats.getVideoChannels(0).getDecoder().getHeight());
					}
				}
			}
			// The patched event becomes the source for the next event's fill-in.
			conversationStatistics = currentConversationStats = event.getConversationStatistics();
			jitterBufferStatistics = event.getJitterBufferStatistics();
			fireOnCallStatisticsUpdated(conversation.handle(), event.getConversationStatistics());
		}

	}
}
