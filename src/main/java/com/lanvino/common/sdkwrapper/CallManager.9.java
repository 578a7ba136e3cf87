package com.lanvino.common.sdkwrapper;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import com.lanvino.common.controller.callmonitor.ActiveRichConversation;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.controller.settings.ISettingsObserver;
import com.lanvino.common.controller.settings.branding.EEncryptAudio;
import com.lanvino.common.observers.ICallStateObserver;
import com.lanvino.common.sdkwrapper.telephony.event.TelephonyFeatureEvent;
import com.lanvino.common.sdkwrapper.telephony.features.DummyFeature;
import com.lanvino.common.sdkwrapper.telephony.features.IncomingTransferRequestFeature;
import com.lanvino.common.sdkwrapper.telephony.features.TelephonyFeature;
import com.lanvino.common.sdkwrapper.telephony.features.TransferFeature;
import com.lanvino.common.sdkwrapper.telephony.listener.TelephonyFeatureListener;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.IObservable;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.SyncObservableDelegate;
import com.lanvino.common.util.Utils;
import com.rendator.sdk.SipConversation;
import com.rendator.sdk.SipConversationApi;
import com.rendator.sdk.handler.SipAudioHandler;
import com.rendator.sdk.handler.SipConversationHandler;
import com.rendator.sdk.pb.Conversation;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class CallManager implements ISettingsObserver, IRegistrationManagerObserver, IObservable<ICallManagerObserver>, SipAudioHandler
{
	private final static String		LOG_TAG 	             = CallManager.class.getSimpleName();
	
	/**
	 * Worker thread that feeds queued features to the handler one at a time. It blocks while a
	 * feature is in progress and blocks again on an empty queue.
	 */
	class FeatureConsumer extends Thread {

		boolean stop = false;
		
		public FeatureConsumer() {
			super("FeatureConsumer");
		}
		
		public void end()
		{
			Log.i (LOG_TAG, "end");
			// Order matters here. The flag is set first, then any wait on featureRunning is woken,
			// then a blocked take() is released. That way every wait point sees stop and the loop
			// exits.
			stop = true;
			try{
				lock.lock();
				// Only signal when nothing is running; otherwise the running feature's completion
				// will wake the consumer.
				if (featureInProgress == null)
					featureRunning.signal();
			} finally {
				lock.unlock();
			}
			
			// A consumer blocked in take() on an empty queue needs an element to return, so a
			// DummyFeature is queued. If it ever executes, its success still releases the
			// in-progress slot.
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
					// Waits until the current feature signals completion. An interrupt lands in
					// the catch and loops back to re-check stop.
					if (featureInProgress != null)
					{
						featureRunning.await();
					}
				}
				catch (InterruptedException e) {
					Log.e (LOG_TAG, e.toString());
					continue;
				} finally {
					lock.unlock();
				}

				// Re-checked after waking so a stopped consumer never takes another feature.
				if (stop)
					break;

				try {
					// Set before posting message 102, because the handler reads featureInProgress
					// rather than the message payload.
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

	static class ManagerHandler extends Handler {
		/**
		 * Weak so that pending messages do not keep the manager alive; messages that arrive after
		 * it is collected are dropped.
		 */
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
				manager.fireDisplayMessage(data != null ? data.getString("message") : null);
				break;
			}
			case 102: // execute feature
				try {
					// A feature that cannot run is completed at once, so the consumer is not left
					// waiting on a feature that never started.
					if (manager.featureInProgress.canExecute()) {
						Log.d(LOG_TAG, "Executing feature " + String.valueOf(manager.featureInProgress) + " from the queue");
						manager.featureInProgress.execute();
						// Arms a 16000 ms watchdog. If no response has arrived by then, the
						// feature is terminated through message 103.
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

	/**
	 * Runs on the Timer thread, not the handler thread. It only posts the terminate request and
	 * leaves the feature itself to be handled on the handler thread.
	 */
	class FeatureMonitorTimerTask extends TimerTask {
		@Override
		public void run() {
			Log.d(LOG_TAG, " FeatureMonitorTask triggered");
			if (featureInProgress != null) {
				if (featureInProgress.responseReceived()) {
					Log.d(LOG_TAG, "FeatureMonitorTask, response received, monitoring stopped");
				} else {
					Log.d(LOG_TAG, "FeatureMonitorTask, no response received, terminating the feature " + String.valueOf(featureInProgress));
					Message message = managerHandler.obtainMessage(103, 0, 0);
					managerHandler.sendMessage(message);
				}
			}
			Log.d(LOG_TAG, " FeatureMonitorTask exiting");
		}
	}

	private enum RingbackStatus {
		NONE,
		STARTED,
		STOPPED
	}

	private class DefaultCallConversationHandler extends SipConversationHandler.SipConversationHandlerAdapter
	{
		private com.lanvino.common.controller.accounts.Account	account;
		@Override
		public void onNewConversationEvent(SipConversation conversation, Conversation.ConversationEvents.NewConversationEvent event)
		{
		    Log.d ( LOG_TAG, "DefaultCallConversationHandler::onNewConversationEvent, conversationType : " + event.getConversationType() );

		    CallData call = getCall(conversation);
		    
		    // With shared call appearance enabled, a new conversation that matches no known call
		    // and whose Alert-Info mentions "appearance" is tracked as a rich conversation, keyed
		    // by handle. It returns before the incoming-call path, so no call is created for it.
		    if (call == null && settings.getBool(ESetting.FeatureSharedCallAppearance)) {
		    	String alertInfo = event.getAlertInfoHeader();
		    	if (!TextUtils.isEmpty(alertInfo) && alertInfo.contains("appearance")) {
		    		ActiveRichConversation richConversation = new ActiveRichConversation(conversation, event, event.getLocalAddress());
		    		mARCMap.put(conversation.handle(), richConversation);
		    		fireOnActiveRichConverastionChanged(richConversation);
		    		return;
		    	}
		    }

		    // The SCA handle checks are independent. If more than one handle matched, each later
		    // block replaces the call built by an earlier one.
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
		    
		    // BLF handling only applies when no call exists yet for this conversation.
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
		    	onIncomingCall(account, conversation, event);
		    }
		}

		@Override
		public void onTransferProgressEvent(final SipConversation conversation, final Conversation.ConversationEvents.TransferProgressEvent evt)
		{
		    // only handle the progress if it's not an SCA conversation
			final CallData call = getCall(conversation.handle());
		    if (call.getCallType() != CallData.ECallType.Sca) {
		        observers.notifyObserver(new INotificationAction<ICallStateObserver>() {
		            @Override
		            public void execute(ICallStateObserver observer) {
		                observer.OnTransferStatus(conversation.handle(), evt.getSipResponseCode());
		            }
		        });
		    
		        // 1320 ends the original call once the transfer has progressed that far. 1330 and
		        // 1340 instead show a message with the SIP response code.
		        if(evt.getProgressEventType() == 1320){
                    hangupCall(conversation.handle()); //terminate the call
		        } else if ((evt.getProgressEventType() == 1340) || (evt.getProgressEventType() == 1330)){
		            String transferStatus = Utils.getResourceString("tPhoneTabTransferComplete") + "\n";
                     transferStatus = transferStatus + Utils.getResourceString("tPhoneTabCallFailed");
                     transferStatus = transferStatus + " " + evt.getSipResponseCode();

                     Bundle msgBundle = new Bundle();
                     msgBundle.putString("message", transferStatus);

                     // The text is shown through the handler as message 101, which reads the
                     // "message" key.
                     Message message = managerHandler.obtainMessage(101, 0, 0);
                     message.setData(msgBundle);
                     managerHandler.sendMessage(message);
		        }
		    }
		};

    	@Override
		public void onTransferRequestEvent(SipConversation conversation, Conversation.ConversationEvents.TransferRequestEvent event) {
			final com.lanvino.common.controller.accounts.Account account= registrationManager.getAccount(conversation.getApi().getAccount());

			CallData oldcall = getCall(conversation);
			
			if (oldcall == null) {
				Log.e(LOG_TAG, "onTransferRequestEvent: no call data available for conversation handle : " + conversation.handle());
				return;
			}
			
			SipConversation transferTargetConversation = SipConversationApi.get(conversation.getApi().getAccount()).getConversation(event.getTransferTargetConversation());
		
			// Only one transfer is allowed at a time. A new request made while a TransferFeature
			// is running is rejected on the target conversation.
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
			// Counted before the target call is added. If only the call being transferred exists,
			// the transfer is treated as blind.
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
				// The listener receives the old call's hold state as it is now, before the
				// transfer changes it.
				feature.addListener(new IncomingTransferRequestFeatureListenerImpl(observers, oldcall, oldcall.getOnHold()));
				try {
					addToQueue(feature);
				} catch (Exception e) {
					Log.e (LOG_TAG, "Unable to transfer, " + e.toString());
				}
			}

		}
    }
	
	private TelephonyFeature					featureInProgress;
	Timer										featureMonitorTimer;
	FeatureMonitorTimerTask						featureMonitorTimerTask;
	/**
	 * Holds at most five features waiting to run. The consumer thread takes them one at a time, so
	 * a feature only starts after the previous one has signalled completion.
	 */
	BlockingQueue<TelephonyFeature>				featureQueue = new LinkedBlockingQueue<TelephonyFeature>(5);
	final Lock									lock = new ReentrantLock();
	final Condition 							featureRunning  = lock.newCondition(); 
	private final ManagerHandler				managerHandler;
	private final RegistrationManager			registrationManager;
	private ISettingsCtrlActions				settings;

	private int mScaCallHandle;
	private int mScaBridgeInHandle;
	private int mScaJoinHandle;
	private String mScaCallMonitorLine;

	private SyncObservableDelegate<ICallStateObserver> observers = new SyncObservableDelegate<ICallStateObserver>();

	/**
	 * Rich conversations for shared call appearance, keyed by conversation handle.
	 */
	private HashMap<Integer, ActiveRichConversation> mARCMap = new HashMap<Integer, ActiveRichConversation>();

	private int mBlfCallHandle;
	private String mBlfDialogId;
}
