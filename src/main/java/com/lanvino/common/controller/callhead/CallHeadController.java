/*
 * Keeps a set of call heads in step with the phone controller's call list and passes each change
 * on to CallHeadService for display. onStartCtrl must run first: it takes the phone and video
 * event sources, attaches as a phone observer, creates mHeads and sets the state to idle.
 * onReadyCtrl then starts the service. Phone-state and call-data callbacks, and
 * showCallHeads/hideCallHeads, all lead into updateHeads. That method diffs the current calls
 * against mHeads, tells observers about new heads and gives one shared CallHeadsUpdateInfo to a
 * CallHeadImageLoader per head. onDestroyCtrl detaches, drops pending handler work and stops the
 * service.
 */
package com.lanvino.common.controller.callhead;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.commlog.ICommLog;
import com.lanvino.common.controller.network.INetworkCtrlObserver;
import com.lanvino.common.controller.phone.IPhoneCtrlEvents;
import com.lanvino.common.controller.phone.IPhoneCtrlObserver;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.video.IVideoCtrlEvents;
import com.lanvino.common.controller.video.VideoData;
import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.common.uicf.RCtrlBase;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.internal.SetUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class CallHeadController extends RCtrlBase<ICallHeadCtrlObserver, ICallHeadCtrlActions> implements ICallHeadCtrlActions, IPhoneCtrlObserver{
	private static final String TAG = CallHeadController.class.getSimpleName();
	/**
	 * Created on the thread that constructs the controller; every image loader posts its service
	 * updates to this handler, so they run on that thread.
	 */
	private final Handler mHandler = new Handler();
	private IController mController;
	/**
	 * Null until onStartCtrl; it holds the heads last sent to the service and, through
	 * CallHeadData equality, is keyed by remote URI and call id.
	 */
	private Set<CallHeadData> mHeads;
	
	private IPhoneCtrlEvents mPhoneC;
	private IVideoCtrlEvents mVideoC;
	private IPhoneCtrlEvents.EPhoneState mPhoneState;
	/**
	 * Starts false, so heads stay hidden until showCallHeads is called, even while a call is
	 * active.
	 */
	private boolean mShowHeads;
	private boolean mShowingPermissionScreen;
	
	
	/**
	 * Before API 23 the overlay permission is granted at install time, so only newer platforms
	 * need the runtime check.
	 */
	private boolean checkCallHeadsPermission() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			return Settings.canDrawOverlays(mController.getContext());
		else
			return true;
	}
	
	/**
	 * A null list gives an empty set, and a call whose head cannot be built is logged and skipped
	 * rather than aborting the whole diff.
	 */
	private Set<CallHeadData> createHeadsSetFromCallData(List<CallData> data) {
		if (data == null)
			return new HashSet<CallHeadData>();
		Set<CallHeadData> result = new HashSet<CallHeadData>();
		for (CallData callData : data)
			try {
				result.add(new CallHeadData(callData));
			} catch (Exception e) {
				Log.w(TAG, "Error while creating a CallHeadData ", e);
			}
		return result;
	}
	
	
	private void fireOnHeadClicked(final CallHeadData head) {
		notifyObserver(new INotificationAction<ICallHeadCtrlObserver>() {
			@Override
			public void execute(ICallHeadCtrlObserver observer) {
				observer.onHeadClicked(head);
			}
		});
	}
	
	private void fireOnHeadCreated(final CallHeadData head) {
		notifyObserver(new INotificationAction<ICallHeadCtrlObserver>() {
			@Override
			public void execute(ICallHeadCtrlObserver observer) {
				observer.onHeadCreated(head);
			}
		});
	}
	
	private void updateHeads() {
		Log.d(TAG, "updateHeads()");
		// Without overlay permission the UseCallHeads setting is switched off. Later updates then
		// stop at the setting check below until something turns it back on.
		if (!checkCallHeadsPermission()) {
			mController.getSettingsCtrl().getEvents().set(ESetting.UseCallHeads, false);
			return;
		}
		
		boolean callHeadsEnabled = mController.getSettingsCtrl().getEvents().getBool(ESetting.UseCallHeads);
		if (!callHeadsEnabled)
			return;
		
		boolean inCall = mPhoneState == IPhoneCtrlEvents.EPhoneState.eInCall;
		Set<CallHeadData> deletedHeads = new HashSet<CallHeadData>();
		Set<CallHeadData> addedHeads = new HashSet<CallHeadData>();
		Set<CallHeadData> sameHeads = new HashSet<CallHeadData>();
		
		// Example: mHeads {A,B} and calls {B,C} give deleted {A}, added {C} and same {B}, leaving
		// mHeads {B,C}.
		Set<CallHeadData> newHeads = createHeadsSetFromCallData(mPhoneC.getCallListCopy());
		deletedHeads.addAll(SetUtils.difference(mHeads, newHeads));
		addedHeads.addAll(SetUtils.difference(newHeads, mHeads));
		sameHeads.addAll(SetUtils.intersection(mHeads, newHeads));
		mHeads.removeAll(deletedHeads);
		mHeads.addAll(addedHeads);
		// Removing and then re-adding the unchanged heads swaps the stored instances for those
		// held in sameHeads. Membership stays the same, because equal heads share remote URI and
		// call id.
		mHeads.removeAll(sameHeads);
		mHeads.addAll(sameHeads);
		for (CallHeadData head : addedHeads) {
			fireOnHeadCreated(head);
		}
		
		// Heads are made visible only when showCallHeads was the last show/hide call and the phone
		// state is eInCall; otherwise the service keeps the views but sets them GONE.
		CallHeadsUpdateInfo wrapper = new CallHeadsUpdateInfo(addedHeads, deletedHeads, sameHeads, (mShowHeads && inCall));
		
		// Every current head and every deleted head gets its own loader, and all of them share one
		// wrapper. Each loader posts that wrapper to the service twice, so the service sees the
		// same diff repeatedly and relies on its own de-duplication.
		for (CallHeadData head : mHeads)
			new CallHeadImageLoader(head, wrapper, mController, mHandler).execute();
		for (CallHeadData head : deletedHeads)
			new CallHeadImageLoader(head, wrapper, mController, mHandler).execute();
	}


	@Override
	public void OnBluetoothStateChanged(boolean connected) {}

	@Override
	public void OnCallDataUpdated(CallData cd) {
		updateHeads();
	}

	@Override
	public void OnDisplayMessage(String message) {}

	@Override
	public void OnGoodQualityProven() {}

	@Override
	public void OnKeyguardDisable() {}

	@Override
	public void OnKeyguardEnable() {}

	@Override
	public void OnManualHandoff(boolean arg0) {}

	@Override
	public void OnMissedCall() {}

	@Override
	public void OnNativeCallTerminated() {}

	@Override
	public void OnNewCommLog(ICommLog cl) {}

	@Override
	public void OnPktLossInfo(int curPktLossPercent) {}

	@Override
	public void OnPowerManagerActivate() {}

	@Override
	public void OnPowerManagerDeactivate() {}

	@Override
	public void OnUIEventCallback(int eventType, Object[] params) {}

	@Override
	public void OnVQmonServerPostFinished(boolean isSuccess, Exception error) {}

	@Override
	public void OnWiredHeadsetStateChanged(boolean hsPlugged) {}

	// -1: unknown call, 1: on hold, 2: video initialised or started, 0: otherwise
	@Override
	public int getCallHeadState(CallHeadData head) {
		// Returns -1 when head is null, when the phone controller no longer knows the call, or
		// when no video controller is present; a hold state takes precedence over any video state.
		int result = -1;
		if (head != null) {
			CallData data = mPhoneC.getCall(head.getCallData().getCallId());
			if (data != null && mVideoC != null) {
				result = 0;
				if (data.getOnHold() || data.getRemoteHold())
					result = 1;
				else {
					boolean videoOutgoingIsInit = mVideoC.getVideoData(data.getCallId()).getState() == VideoData.EVideoState.Inited;
					boolean videoIsSending = mVideoC.getVideoData(data.getCallId()).getState() == VideoData.EVideoState.Started;
					if (videoOutgoingIsInit || videoIsSending)
						result = 2;
				}
			}
		}
		return result;
	}

	@Override
	public ICallHeadCtrlActions getEvents() {
		return this;
	}

	@Override
	public CallHeadData getHeadData(int hashCode) {
		CallHeadData result = null;
		for (CallHeadData head : mHeads)
			if (head.hashCode() == hashCode) {
				result = head;
				break;
			}
		return result;
	}

	@Override
	public void hideCallHeads() {
		Log.d(TAG, "hideCallHeads()");
		mShowHeads = false;
		updateHeads();
	}

	@Override
	public boolean isShowingPermissionScreen() {
		return mShowingPermissionScreen;
	}

	@Override
	public void notifyCallHeadClick(CallHeadData head) {
		// A click on a held, non-conference head while more than one head exists swaps the active
		// and held calls; observers are told about the click in every case.
		if (mHeads.size() > 1 && head.getCallData().getOnHold())
			if (!head.isConferenceHead()) {
				mPhoneC.swap();
			}
		
		fireOnHeadClicked(head);
	}

	@Override
	public void onCallQualityChanged(int quality) {}

	@Override
	public void onDestroyCtrl() {
		// Detaching first stops further updateHeads calls, and clearing the handler drops loader
		// posts that have not yet reached the service.
		mController.getPhoneCtrl().getObservable().detachObserver(this);
		mHandler.removeCallbacksAndMessages(null);
		
		
		// Heads for every live call go in the second wrapper slot, the one updateHeads fills with
		// deleted heads, so the service removes their views before it is stopped.
		if (mPhoneC != null && mPhoneC.getCallCount() > 0) {
			Set<CallHeadData> addedHeads = new HashSet<CallHeadData>();
			for (CallData data : mPhoneC.getCallListCopy()) {
				CallHeadData cData;
				try {
					cData = new CallHeadData(data);
					addedHeads.add(cData);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if (CallHeadService.get() != null) {
				CallHeadsUpdateInfo wrapper = new CallHeadsUpdateInfo(null, addedHeads, null, false);
				CallHeadService.get().update(this, wrapper);
			}
		}
		
		if (CallHeadService.get() != null)
			CallHeadService.get().killService();
	}

	@Override
	public void onForceCallUi() {}

	@Override
	public void onIncomingCallUiNeeded() {}

	@Override
	public void onMicrophoneMuteChanged() {}

	@Override
	public void onNoAudioFix(CallData cData, INetworkCtrlObserver.EConnType connType) {}

	@Override
	public void onPhoneStateChanged(IPhoneCtrlEvents.EPhoneState newState) {
		// The stored state decides visibility in updateHeads, so it must be set before the update
		// runs.
		mPhoneState = newState;
		updateHeads();
	}

	@Override
	public void onPoorNetworkQuality(boolean isNetworkPoor) {}

	@Override
	public void onReadyCtrl() {
		// CallHeadService.get() stays null until the started service's onCreate has run, which is
		// why callers check it.
		Intent serviceIntent = new Intent(mController.getContext(), CallHeadService.class);
		mController.getContext().startService(serviceIntent);
	}

	@Override
	public void onStartCtrl(IController controller, Context context) {
		// The order matters: the phone and video sources and mHeads must exist before attaching,
		// because a phone callback runs updateHeads, which uses them.
		mController = controller;
		mPhoneC = mController.getPhoneCtrl().getEvents();
		mVideoC = mController.getVideoCtrl().getEvents();
		mController.getPhoneCtrl().getObservable().attachObserver(this);
		mHeads = new HashSet<CallHeadData>();
		mPhoneState = IPhoneCtrlEvents.EPhoneState.eIdle;
		Log.d(TAG, "Created CallHead controller");
	}
	
	@Override
	public void setShowingPermissionScreen(boolean showing) {
		Log.d(TAG, (showing ? "Showing" : "Not showing") + " permission screen");
		mShowingPermissionScreen = showing;
		// While the permission screen is up, all accounts are disabled, and they are enabled again
		// when it closes.
		if (mShowingPermissionScreen)
			mController.getAccountsCtrl().getEvents().disableAllAccounts();
		else
			mController.getAccountsCtrl().getEvents().enableAllAccounts();
	}


	@Override
	public void showCallHeads() {
		Log.d(TAG, "showCallHeads()");
		mShowHeads = true;
		updateHeads();
	}
}
