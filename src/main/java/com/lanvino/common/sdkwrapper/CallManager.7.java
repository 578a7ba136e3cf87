package com.lanvino.common.sdkwrapper;
import android.os.Bundle;
import android.os.Message;
import com.lanvino.common.controller.settings.ISettingsObserver;
import com.lanvino.common.observers.ICallStateObserver;
import com.lanvino.common.sdkwrapper.telephony.event.CallFeatureEvent;
import com.lanvino.common.sdkwrapper.telephony.event.TelephonyFeatureEvent;
import com.lanvino.common.sdkwrapper.telephony.features.TransferFeature;
import com.lanvino.common.sdkwrapper.telephony.listener.CallFeatureListener;
import com.lanvino.common.sdkwrapper.telephony.listener.TelephonyFeatureListener;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.IObservable;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.SyncObservableDelegate;
import com.lanvino.common.util.Utils;
import com.rendator.sdk.SipConference;
import com.rendator.sdk.SipConversation;
import com.rendator.sdk.handler.SipAudioHandler;
import com.rendator.sdk.pb.Conversation;
import java.util.List;

/**
 * Runs SIP call features, including transfer, cancel, outgoing calls and incoming transfer
 * requests, and relays their results to call state observers and to managerHandler as numbered
 * messages. Message 101 carries the user-facing text under the "message" key; 104 and 105 carry
 * the call id as arg1.
 */
public class CallManager implements
        ISettingsObserver,
        IRegistrationManagerObserver,
        IObservable<ICallManagerObserver>,
        SipAudioHandler {

    private static final String LOG_TAG = CallManager.class.getSimpleName();
    private SipConference mConference;

    private SyncObservableDelegate<ICallStateObserver> observers = new SyncObservableDelegate<ICallStateObserver>();

    private enum RingbackStatus {NONE, STARTED, STOPPED}

    private RingbackStatus ringback = RingbackStatus.NONE;

    private boolean mInConference = false;

    private final ManagerHandler managerHandler;

    /**
     * The observers field shadows the outer one. Every notification here goes to the delegate
     * passed to the constructor.
     */
    class CancelFeatureListenerImpl implements TelephonyFeatureListener {

        private SyncObservableDelegate<ICallStateObserver> observers;

        public CancelFeatureListenerImpl(SyncObservableDelegate<ICallStateObserver> observers) {
            this.observers = observers;
        }

        @Override
        public void executionSuccess(final TelephonyFeatureEvent event) {
            Log.i(LOG_TAG, "CancelFeature success");
            // Only success and failure call signalFeatureComplete; progress callbacks never do.
            signalFeatureComplete();
            CallData call = event.getCall();
            // Video is marked inactive and its media update fired before the state change, so
            // observers see the inactive video status when they handle the state change.
            call.setVideoMediaStatus(ICallStateObserver.EMediaStatus.INACTIVE);
            fireOnMediaStatusUpdated(call.getCallId(), ICallManagerObserver.EMediaType.Video);
            observers.notifyObserver(new INotificationAction<ICallStateObserver>() {

                @Override
                public void execute(ICallStateObserver observer) {
                    observer.OnCallStateChange(event.getCall().getCallId());
                }
            });
            // Removal comes last, after every notification for this call id has been dispatched. A
            // failed cancel keeps the call.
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
     * Returns false when no conversation has this id or the transfer cannot execute; otherwise
     * returns the result of addToQueue. The listener is called without a null check, so it must
     * not be null.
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
                        // The listener always gets 200 here and 400 on failure, whatever SIP
                        // status the transfer produced; the actual code only goes into the
                        // observer callbacks and the failure message.
                        featureEvt.setStatusCode(200);
                        listener.featureCompleted(featureEvt);
                        // Transferring the conference's own handle ends conference mode;
                        // transferring any other call leaves mInConference as it was.
                        if (mConference != null && event.getCall().getCallId() == mConference.handle()) {
                            mInConference = false;
                        }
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
                        msg = msg + Utils.getResourceString("tPhoneTabCallFailed");
                        // The failure text ends with the status code, so a status of 486 produces
                        // the failed string followed by " 486".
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
     * Unlike transferCall, nothing is returned: a missing conversation, a feature that cannot
     * execute, or a rejected addToQueue all pass silently, and the listener is not called.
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
                                // On success the consult call is reported first, then the
                                // transferred call; on failure the order is reversed.
                                observer.OnCallStateChange(aCallId2);
                                observer.OnCallStateChange(aCallId1);
                            }
                        });
                        // This transfer reports completion with a null event on both success and
                        // failure, so the listener must accept null.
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

                        // Tablet and phone builds use different resource keys for the same failure
                        // message.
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
                addToQueue(transfer);

            }
        }
    }

    public class OutgoingCallFeatureListenerImpl implements TelephonyFeatureListener {
        private final SyncObservableDelegate<ICallStateObserver> observers;

        /**
         * Building a listener also resets the outer ringback status to NONE, so each new outgoing
         * call starts with no ringback recorded.
         */
        public OutgoingCallFeatureListenerImpl(SyncObservableDelegate<ICallStateObserver> observers) {
            this.observers = observers;
            ringback = RingbackStatus.NONE;
        }

        @Override
        public void executionSuccess(final TelephonyFeatureEvent event) {
            Log.i(LOG_TAG, "Outgoing call success");
            signalFeatureComplete();
            // Only success checks for a null call; progress and failure dereference
            // event.getCall() directly.
            if (event.getCall() != null) {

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
            // SIP 200 sends message 105, the same one sent on success and failure. SIP 180 sends
            // 104, but only while audio is not yet active.
            if (event.getStatusCode() == 200) {
                Message m = managerHandler.obtainMessage(105, event.getCall().getCallId(), 0);
                managerHandler.sendMessage(m);
            } else if (event.getStatusCode() == 180 && event.getCall().getAudioMediaStatus() != ICallStateObserver.EMediaStatus.ACTIVE) {
                Message m = managerHandler.obtainMessage(104, event.getCall().getCallId(), 0);
                managerHandler.sendMessage(m);
            }
        }

        @Override
        public void executionFailure(final TelephonyFeatureEvent event) {
            Log.i(LOG_TAG, "Outgoing call failure");
            signalFeatureComplete();
            Message m = managerHandler.obtainMessage(105, event.getCall().getCallId(), 0);
            managerHandler.sendMessage(m);
            observers.notifyObserver(new INotificationAction<ICallStateObserver>() {

                @Override
                public void execute(ICallStateObserver observer) {
                    observer.OnCallStateChange(event.getCall().getCallId());
                }
            });
            // The failed call is removed after observers are told about it. The notification uses
            // only the call id, so it does not depend on the call still being stored.
            removeCall(event.getCall().getCallId());
        }
    }

    public boolean updateCallStatistics(int callId) {
        boolean callUpdated = true;
        SipConversation c = getConversation(callId);
        // A call is refreshed only when it exists and is in state 1040. Otherwise false is
        // returned and nothing is requested.
        if (c != null && c.getState().getConversationState() == 1040) {
            c.refreshConversationStatistics(true, true, true);
        } else {
            callUpdated = false;
        }
        return callUpdated;
    }

    /**
     * Builds the display codec string from at most one video entry and one audio entry, the first
     * that qualifies of each, joined in list order. For example, audio "opus" then video "H264"
     * gives "opus + H264", and audio analytics get "opus/48000" when the clock rate is 48000.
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
                // The separator goes in only between two entries, so a single codec has no " + ".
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

                // An unnamed audio codec stops the scan, and the video part already built is
                // discarded with it. The analytics audio codec has already been written above.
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

    public class IncomingTransferRequestFeatureListenerImpl implements TelephonyFeatureListener {
        private final SyncObservableDelegate<ICallStateObserver> observers;
        private boolean holdCall;
        CallData call;

        /**
         * holdCall tells whether the original call was on hold. If so, the call that replaces it
         * is put on hold too.
         */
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

                // Message 105 is sent for the new call before the hold starts, so it does not wait
                // for the hold result.
                Message m = managerHandler.obtainMessage(105, event.getCall().getCallId(), 0);
                managerHandler.sendMessage(m);

                if (holdCall) {
                    Log.i(LOG_TAG, "IncomingTransferRequest success, original call was held, putting the replaced call on hold");
                    // When holding, the state and media notifications are deferred until the hold
                    // completes, so observers never see the replacing call unheld. The original
                    // call is reported first here and second in the non-hold branch.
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
                    // The hold is requested on the replacing call, not on the original call held
                    // in the call field.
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
            // Progress refreshes only the new call. It neither logs nor completes the feature.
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
            // On failure both calls are refreshed but neither is removed.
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
}
