/*
 * Base call-screen activity that copies the phone controller's call state into fields, which
 * subclasses read through getters. onCreate finds the requested call from the intent's call-head
 * extra and attaches the phone, accounts and video observers that onDestroy later detaches.
 * onStart loads the call data, picks the volume stream, asks for the microphone and wakes the
 * screen for incoming or ringing calls; onStop undoes these steps. Every controller event and
 * intent comes back to loadPhoneData, which recomputes which call is active, other or incoming and
 * the conference, video and voicemail flags, then posts onPhoneDataLoaded for subclasses.
 * Permission results unmute, reload the contact, report camera access or start call recording.
 */
package com.lanvino.voip.ui.v2.call;

import static android.Manifest.permission.READ_CONTACTS;
import static android.Manifest.permission.RECORD_AUDIO;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.SystemClock;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import com.android.debug.hv.ViewServer;
import com.lanvino.common.controller.ClientConfig;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.Observables;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.AccountsChangeInfo;
import com.lanvino.common.controller.accounts.IAccountsCtrlObserver;
import com.lanvino.common.controller.accounts.VoiceMail;
import com.lanvino.common.controller.callhead.CallHeadData;
import com.lanvino.common.controller.commlog.ICommLog;
import com.lanvino.common.controller.contact.local.data.ContactFullInfo;
import com.lanvino.common.controller.network.INetworkCtrlObserver;
import com.lanvino.common.controller.phone.IPhoneCtrlEvents;
import com.lanvino.common.controller.phone.IPhoneCtrlEvents.EPhoneState;
import com.lanvino.common.controller.phone.IPhoneCtrlObserver;
import com.lanvino.common.controller.remotedebug.RemoteDebugException;
import com.lanvino.common.controller.video.IVideoCtrlObserver;
import com.lanvino.common.controller.video.VideoData;
import com.lanvino.common.mdm.gd.GoodLibraryWrapper;
import com.lanvino.common.observers.ICallStateObserver;
import com.lanvino.common.observers.IPermissionObserver;
import com.lanvino.common.permission.IPermissionCallback;
import com.lanvino.common.permission.PermissionHandler;
import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.common.sdkwrapper.PhoneHolder;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.voip.ui.custom.CustomToast;
import com.lanvino.voip.ui.phone.helpers.CallContactLoader;
import com.google.android.gms.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class AbstractCallActivity extends AppCompatActivity
		implements IAccountsCtrlObserver, IPhoneCtrlObserver, IVideoCtrlObserver, IPermissionObserver,
		IPermissionCallback {

	private final String						TAG									= AbstractCallActivity.class.getSimpleName();

	/**
	 * Normally copied from the controller in loadPhoneData, but forced to eIncomingVoipCall
	 * whenever an incoming call exists, so it can differ from the controller's own state.
	 */
	protected IPhoneCtrlEvents.EPhoneState		mPhoneState;
	protected CallData							mIncomingCall;
	protected CallData							mActiveCall;
	/**
	 * At most one contact load is tracked at a time; updateContactData replaces it and onStop
	 * cancels it.
	 */
	private CallContactLoader					mAsyncUpdater;

	/**
	 * These lists are snapshots replaced on every loadPhoneData; they stay null until the first
	 * load.
	 */
	private List<CallData>						mCalls;
	private List<CallData>						mHeldCalls;
	private List<CallData>						mCallsInConference;
	/**
	 * First call in mCalls whose id differs from the active call; null when there is no active
	 * call or only one call.
	 */
	private CallData							mOtherCall;
	private ContactFullInfo						mActiveContact;
	/**
	 * Sentinel -1 means no stream is saved; otherwise it holds the stream to put back once the
	 * voice-call stream is no longer wanted.
	 */
	protected int								mSavedVolumeStreamControl			= -1;
	private boolean								mIsConference;
	private boolean								mIsVideo;
	private boolean								mIsVoiceMail;
	/**
	 * Created in onCreate with no Looper argument, so it posts to the thread that ran onCreate.
	 */
	private Handler								mHandler;

	/**
	 * In this class these ids are used only to choose the label in the swipe-screen log messages.
	 */
	public final static int						CALL_SCREEN							= 0;
	public final static int						VIDEO_SCREEN						= 1;

	/**
	 * Returned live by getButtonStates, so every caller shares and mutates this one map.
	 */
	private Map<View, EPanelButtonState>		mButtonStates						= new HashMap<View, EPanelButtonState>();

	public enum EPanelButtonState {
		GONE, INVISIBLE, VISIBLE, DISABLED;
	}

	@Override
	public void onExplanationDialogResult(int requestCode, boolean answer) {
		// Only code 104 is handled; a declined explanation reports camera permission as refused,
		// and other codes are ignored.
		switch(requestCode) {
			// camera permission
			case 104:
				if(!answer) {
					Controllers.get().video.cameraPermissionResult(false);
				}
				break;
		}
	}

	@Override
	public void onPermissionRequest(String permission, int requestCode, String explanation, boolean userExplain) {
		// With userExplain the permission is requested and answered through this activity's
		// callbacks; without it only a missing-permission alert is shown.
		if(userExplain) {
			PermissionHandler.requestPermission(this, permission, requestCode, explanation, this);
		} else {
			PermissionHandler.showMissingPermissionAlert(this, permission, explanation);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, final int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// An empty result array arrives when the request is interrupted; returning here also keeps
		// grantResults[0] below from going out of bounds.
		if(grantResults.length == 0) {
			return;
		}

		switch(requestCode) {
			// contacts permission
			case 112:
				if(grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					updateContactData();
				}
				break;
			// camera permission
			case 104:
				PhoneHolder.get().onRequestPermissionsResult(requestCode, permissions, grantResults);
				// The ternary reduces to whether the first result is PERMISSION_GRANTED.
				Controllers.get().video.cameraPermissionResult(grantResults[0] != PackageManager.PERMISSION_GRANTED ? false : true);
				break;
			// microphone permission
			case 113:
				if(grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// onStart mutes the microphone while RECORD_AUDIO is missing and requests it
					// under this code, so a grant undoes that mute and notifies the hook.
					Controllers.get().phone.setMicrophoneMute(false);
					onMicrophoneMuteChanged();
				}
				break;
			// call recording permissions; 109 also reports back to remote debug
			case 108:
			case 109:
				// Recording needs every requested permission; one denial is enough to report
				// failure.
				boolean enoughPermissionsToRecord = true;
				for(int i = 0; i < grantResults.length; i++) {
					if(grantResults[i] != PackageManager.PERMISSION_GRANTED) {
						enoughPermissionsToRecord = false;
						break;
					}
				}
				String testBotFeedback;
				if(!enoughPermissionsToRecord) {
					CustomToast t = CustomToast.makeCustText(this, R.string.tAudioRecordPermissionMissingText, 2);
					t.setGravity(Gravity.CENTER | Gravity.CENTER, 0, 0);
					t.show();
					testBotFeedback = "Call recording failed - no permission.\n";
				} else {
					Controllers.get().phone.turnOnCallRecording(5);
					testBotFeedback = "Call recording started.\n";
				}
				// Only code 109 sends the feedback text back through remote debug; a
				// RemoteDebugException is swallowed so permission handling still finishes.
				if(requestCode == 109) {
					try {
						Controllers.get().remoteDebug.sendResponse(testBotFeedback);
					} catch(RemoteDebugException e) {}
				}
				break;
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Controllers can already be torn down; finishing and returning keeps the calls below from
		// using them.
		if(Controllers.isDestroyed() || Observables.isDestroyed()) {
			Log.e(TAG, "Cannot continue onStart(), no controllers available");
			finish();
			return;
		}

		PermissionHandler.attachObserver(this);

		// Must run before the state checks below, because getPhoneState reads the mPhoneState that
		// loadPhoneData sets, including the forced incoming state.
		loadPhoneData();
		updateVolumeControlStream();

		// Without RECORD_AUDIO the call starts muted; the result for code 113 unmutes it.
		if(!PermissionHandler.checkPermission(this, RECORD_AUDIO)) {
			Controllers.get().phone.setMicrophoneMute(true);
			PermissionHandler.requestPermission(this, RECORD_AUDIO, 113,
					LocalString.getStr(R.string.tPermissionMicrophone), this);
		}

		if(getPhoneState() == EPhoneState.eIncomingVoipCall || getPhoneState() == EPhoneState.eRinging) {
			Log.d(TAG, "continueOnStart: phoneState = " + getPhoneState() + " - unlockScreen");
			unlockScreen();
		}

		// Cleared again in onStop, so the screen is kept on only while the activity is started.
		keepScreenOn(true);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if(ClientConfig.get().isDebugMode()) {
			Log.d(TAG, "Resuming activity...");
		}
		ViewServer.get(this).setFocusedWindow(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		if(ClientConfig.get().isDebugMode()) {
			Log.d(TAG, "Pausing activity...");
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		keepScreenOn(false);
		PermissionHandler.detachObserver(this);

		// Cancelling with interruption and dropping the reference makes the next updateContactData
		// build a fresh loader.
		if(mAsyncUpdater != null && !mAsyncUpdater.isCancelled()) {
			mAsyncUpdater.cancel(true);
			mAsyncUpdater = null;
		}

		restoreVolumeControlStream();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Detaches the three observers attached in onCreate, but only while the observables still
		// exist.
		if(!Observables.isDestroyed()) {
			Observables.get().phone.detachObserver(this);
			Observables.get().accounts.detachObserver(this);
			Observables.get().video.detachObserver(this);
		}

		ViewServer.get(this).removeWindow(this);
	}

	public void onCallScreenCreated(int screenId) {
		Log.d(TAG, "Swipe screen created: " + (screenId == CALL_SCREEN ? "CALL" : "VIDEO"));
	}

	public void onCallScreenChanged(int screenId, boolean switched) {
		Log.d(TAG, "Swipe screen changed to: " + (screenId == CALL_SCREEN ? "CALL" : "VIDEO"));
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "Creating activity... " + this);
		super.onCreate(savedInstanceState);
		// Same guard as onStart: without controllers the activity finishes before attaching any
		// observer.
		if(Controllers.isDestroyed() || Observables.isDestroyed()) {
			Log.e(TAG, "Cannot continue onCreate(), no controllers available");
			finish();
			return;
		}

		GoodLibraryWrapper.startGdFragment(this);

		mHandler = new Handler();

		// Sets the requested call id before onStart's loadPhoneData, which uses it to choose among
		// held calls.
		checkCallHeadId(getIntent());

		logActivityOrigin(getIntent(), "onCreate");
		Observables.get().phone.attachObserver(this);
		Observables.get().accounts.attachObserver(this);
		Observables.get().video.attachObserver(this);
		Log.d(TAG, "Created activity!");

		ViewServer.get(this).addWindow(this);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		logActivityOrigin(intent, "onNewIntent");
		checkCallHeadId(intent);
		loadPhoneData();
	}

	/**
	 * Bundle.getInt returns 0 when "HASH_CODE" is absent, while a missing bundle gives -1; if
	 * neither id finds head data, the requested call id is cleared to -1.
	 */
	private void checkCallHeadId(Intent intent) {
		final Bundle extras = intent.getExtras();
		int headId = (extras == null) ? -1 : extras.getInt("HASH_CODE");
		CallHeadData headData = Controllers.get().callHead.getHeadData(headId);
		if(headData != null) {
			Controllers.get().phone.setRequestedCallId(headData.getCallData().getCallId());
		} else {
			Controllers.get().phone.setRequestedCallId(-1);
			Log.d(TAG, "No call head code! [" + headId + "]");
		}
	}

	private void logActivityOrigin(Intent intent, String intentSource) {
		// Only logs, and only in debug mode; the origin falls back to "Unknown" when the extra is
		// missing.
		if(ClientConfig.get().isDebugMode()) {
			String origin = intent.getStringExtra("CALL_ACTIVITY_ORIGIN");
			if(origin == null) {
				origin = "Unknown";
			}

			String action = intent.getAction();

			Log.i(TAG + "_loading", intentSource + "(): Loading phone data. Activity origin is " + origin + ", action is " + action);
		}
	}

	@Override
	public void onPhoneStateChanged(EPhoneState phoneState) {
		Log.e(TAG, "Phone state change to: " + phoneState.name());
		loadPhoneData();
		updateVolumeControlStream();

		if(getPhoneState() == EPhoneState.eIdle) {
			Log.d(TAG, "onPhoneStateChanged: phoneState = " + getPhoneState() + " - lockScreen");
			lockScreen();
			finish();
		}
	}

	/**
	 * In a call the voice-call stream is used; with zero calls the saved stream is restored; any
	 * other state, such as ringing with calls present, leaves the stream as it is.
	 */
	private void updateVolumeControlStream() {
		if(Controllers.get().phone.getPhoneState() == EPhoneState.eInCall) {
			setVolumeControlStreamForVoiceCall();
		} else if(Controllers.get().phone.getCallCount() == 0) {
			restoreVolumeControlStream();
		}
	}

	@Override
	public void OnCallDataUpdated(CallData callData) {
		Log.d(TAG, "Call data is updated for call: " + (callData == null ? "NULL" : callData.getRemoteUri()));
		loadPhoneData();
	}

	@Override
	public void onVideoStateChanged(VideoData.EVideoState event, VideoData video) {
		if(event == VideoData.EVideoState.Stopped && video.getVideoRejected()) {
			CustomToast.makeCustText(this, getString(R.string.tVideoNotAvailable), CustomToast.LENGTH_LONG).show();
		}
		loadPhoneData();
	}

	/**
	 * Rebuilds all call fields from the controller in a fixed order, because later steps read what
	 * earlier steps chose: active call, conference, incoming, other call, video, contact,
	 * voicemail.
	 */
	private void loadPhoneData() {

		mPhoneState = Controllers.get().phone.getPhoneState();
		// Clearing the requested id once the phone is idle or ended keeps a later call from being
		// matched to a stale id.
		if(getPhoneState() == EPhoneState.eIdle || getPhoneState() == EPhoneState.eCallEnded) {
			Controllers.get().phone.setRequestedCallId(-1);
		}

		// call states
		mCalls = Controllers.get().phone.getCallListCopy();
		mHeldCalls = Controllers.get().phone.getHeldCalls();
		mCallsInConference = Controllers.get().phone.getCallsInConference();

		// active call
		CallData previousActiveCall = mActiveCall;
		// Fallback when the controller reports no active call but more than one call is held; for
		// example, with two held calls and requested id 7, the call with id 7 becomes active.
		if(Controllers.get().phone.getActiveCall() == null && mHeldCalls.size() > 1) {
			// set active call when ACTIVE call absent and more than one call
			// held
			int requestedCallId = Controllers.get().phone.getRequestedCallId();

			// If no call matches the requested id, mActiveCall keeps the value from the previous
			// load.
			if(requestedCallId != -1) {
				for(CallData call : mCalls) {
					if(call.getCallId() == requestedCallId) {
						mActiveCall = call;
						break;
					}
				}
			} else if(previousActiveCall != null) {
				// while a swap is in progress with all calls held, pick the
				// confirmed call
				if(Controllers.get().phone.isSwapInProgress() && mHeldCalls.size() == mCalls.size()) {
					for(CallData call : mCalls) {
						if(call.getCallState() == ICallStateObserver.ECallStates.STATE_CONFIRMED) {
							mActiveCall = call;
							break;
						}
					}
				}
			} else {
				// take latest call
				mActiveCall = mCalls.get(mCalls.size() - 1);
			}
		} else {
			mActiveCall = Controllers.get().phone.getActiveCall();
		}

		// conference
		mIsConference = Controllers.get().phone.isConferenceCall();
		// A conference with no chosen active call uses its first member.
		if(mIsConference && mActiveCall == null && mCallsInConference.size() > 0) {
			mActiveCall = mCallsInConference.get(0);
		}

		// incoming
		mIncomingCall = Controllers.get().phone.getIncomingCall();
		// An incoming call overrides every earlier choice, and the forced state makes onStart
		// unlock the screen.
		if(mIncomingCall != null) {
			mActiveCall = mIncomingCall;
			mPhoneState = EPhoneState.eIncomingVoipCall;
		}

		// other call
		mOtherCall = null;
		// For example, with call ids [3, 5] and active id 5, the other call becomes 3.
		if(mActiveCall != null) {
			for(CallData call : mCalls) {
				if(mActiveCall.getCallId() != call.getCallId()) {
					mOtherCall = call;
					break;
				}
			}
		}

		// video
		int activeCallId = mActiveCall == null ? -1 : mActiveCall.getCallId();
		VideoData videoData = activeCallId == -1 ? null : Controllers.get().video.getVideoData(activeCallId);
		VideoData.EVideoState videoState = videoData == null ? null : Controllers.get().video.getVideoData(activeCallId).getState();
		// videoData is non-null only when an active call exists, so in effect mIsVideo is true
		// when the video state is Started or Inited.
		mIsVideo = (mActiveCall != null && videoData != null && videoState == VideoData.EVideoState.Started) || videoState == VideoData.EVideoState.Inited;

		// Outside a conference the contact is cleared for a non-null active call and reloaded if
		// READ_CONTACTS is granted; a conference keeps no single contact.
		if(!mIsConference) {

			if(mActiveCall != null) {
				mActiveContact = null;
			}

			if(PermissionHandler.checkPermission(this, READ_CONTACTS)) {
				updateContactData();
			}
		} else {
			mActiveContact = null;
		}

		// voice mail
		mIsVoiceMail = false;
		// Voicemail is reported only for a single, non-video active call; otherwise it stays
		// false.
		if(!mIsConference && mActiveCall != null && !mIsVideo) {
			mIsVoiceMail = mActiveCall.isVoiceMail();
		}

		// report the loaded data through the handler
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				onPhoneDataLoaded();
			}
		});
	}

	/**
	 * Default version only logs a summary of the loaded fields; subclasses can override it to
	 * refresh their views.
	 */
	protected void onPhoneDataLoaded() {
		Log.d(TAG, "========== Phone Data Loaded START ==========");
		if(mIsConference) {
			Log.d(TAG, "Phone is in conference");
			if(mCallsInConference != null) {
				Log.d(TAG, "Conference calls: " + mCallsInConference.size());
			} else {
				Log.w(TAG, "Conference calls do not exist!");
			}
		} else if(getActiveCall() == null) {
			Log.d(TAG, "Phone has no active calls");
		} else if(mIncomingCall != null) {
			Log.d(TAG, "Phone has an incoming call from: " + getActiveCall().getRemoteUri());
		} else {
			Log.d(TAG, "Phone is active with call: " + getActiveCall().getRemoteUri());
			Log.d(TAG, "Active call is in state: " + getCallState());
		}
		if(getOtherCall() == null) {
			Log.d(TAG, "Phone does not have the other call");
		} else {
			Log.d(TAG, "Phone has the other call: " + getOtherCall().getRemoteUri());
		}
		Log.d(TAG, "Phone is in state: " + getPhoneState().name());
		Log.d(TAG, "Phone has " + (mHeldCalls == null ? 0 : mHeldCalls.size()) + " locally held calls.");
		Log.d(TAG, "========== Phone Data Loaded END ==========");
	}

	/**
	 * Clears exactly the three flags unlockScreen adds; onPhoneStateChanged calls it when the
	 * phone goes idle.
	 */
	protected void lockScreen() {
		Log.d(TAG, "lockScreen()");
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
	}

	private void unlockScreen() {
		Log.d(TAG, "unlockScreen()");
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
	}

	public CallData getActiveCall() {
		return mActiveCall;
	}

	public List<CallData> getHeldCalls() {
		return mHeldCalls;
	}

	public List<CallData> getCalls() {
		return mCalls;
	}

	public List<CallData> getCallsInConference() {
		return mCallsInConference;
	}

	public boolean isConference() {
		return mIsConference;
	}

	public boolean isVideo() {
		return mIsVideo;
	}

	public boolean isVoiceMail() {
		return mIsVoiceMail;
	}

	public CallData getIncomingCall() {
		return mIncomingCall;
	}

	public CallData getOtherCall() {
		return mOtherCall;
	}

	public IPhoneCtrlEvents.EPhoneState getPhoneState() {
		return mPhoneState;
	}

	/**
	 * loadPhoneData clears this again on the next reload outside a conference when an active call
	 * exists.
	 */
	public void setActiveContact(ContactFullInfo activeContact) {
		mActiveContact = activeContact;
	}

	public ContactFullInfo getActiveContact() {
		return mActiveContact;
	}

	/**
	 * Returns the map itself, not a copy.
	 */
	public Map<View, EPanelButtonState> getButtonStates() {
		return mButtonStates;
	}

	/**
	 * Starts loading the contact of the active call, cancelling a load that is still running.
	 */
	private void updateContactData() {

		// Nothing loads without an active call or when the subclass returns no listener; otherwise
		// a still-running loader is cancelled first, and both branches start a new one for the
		// current active call.
		CallContactLoader.CallContactListener updateListener = getScreenContactUpdateListener();

		if(mActiveCall != null && updateListener != null) {
			// custom data updater for call screen
			if(mAsyncUpdater == null || mAsyncUpdater.isCancelled()) {
				mAsyncUpdater = new CallContactLoader(mActiveCall, updateListener);
				mAsyncUpdater.execute();
			} else {
				mAsyncUpdater.cancel(true);
				mAsyncUpdater = new CallContactLoader(mActiveCall, updateListener);
				mAsyncUpdater.execute();
			}
		}
	}

	/**
	 * Subclass supplies the contact callback; returning null turns contact loading off.
	 */
	protected abstract CallContactLoader.CallContactListener getScreenContactUpdateListener();

	/**
	 * Picks a display string by precedence: null state gives empty, then conference hold states,
	 * then video, then phone state, and within eInCall local hold before remote hold before the
	 * call's own state.
	 */
	protected String getCallState() {
		String callState = "";
		if(getPhoneState() == null) {
			return getString(R.string.tEmptyString);
		}
		if(mIsConference) {
			// The conference branch reads mCalls entries 0 and 1, so it needs at least two calls
			// in the list.
			if(mCalls.get(0).getOnHold() || mCalls.get(1).getOnHold()) {
				callState = getString(R.string.tOnHold);
			} else {
				if(mCalls.get(0).getRemoteHold() && mCalls.get(1).getRemoteHold()) {
					callState = getString(R.string.tOnHoldbyOtherParty);
				} else {
					callState = getString(R.string.tConference);
				}
			}
		} else {
			if(mIsVideo) {
				callState = getString(R.string.tVideoNumber);
			} else {
				switch(getPhoneState()) {
					case eIncomingVoipCall:
						return getString(R.string.tIncomingCallFrom);
					case eRinging:
						return getString(R.string.tOutgoingCallGenband);
					case eInCall:
						if(mActiveCall == null) {
							return getString(R.string.tEmptyString);
						}
						if(mActiveCall.getOnHold()) {
							callState = getString(R.string.tOnHold);
						} else {
							if(mActiveCall.getRemoteHold()) {
								callState = getString(R.string.tOnHoldbyOtherParty);
							} else {
								switch(mActiveCall.getCallState()) {
									case STATE_DISCONNECTED:
										callState = getString(R.string.tPhoneTabCallEnded);
										break;
									case STATE_ATTEMPT_OUTCALL:
									case STATE_CALLING:
										callState = getString(R.string.tOutgoingCallGenband);
										break;
									case STATE_INCOMING:
										callState = getString(R.string.tIncomingCallFrom);
										break;
									case STATE_CONFIRMED:
										callState = getString(R.string.tInCall);
										break;
									case STATE_CONNECTING:
										callState = getString(R.string.tConnecting);
										break;
									case STATE_ON_HOLD:
										callState = getString(R.string.tOnHold);
										break;
									case STATE_NULL:
									case STATE_EARLY:
									case STATE_RESET:
										callState = getString(R.string.tEmptyString);
										break;

									default:
										callState = getString(R.string.tInCall);
								}
							}
						}
						break;
					case eCallEnded:
					case eIdle:
						return getString(R.string.tPhoneTabCallEnded);
					default:
						callState = getString(R.string.tEmptyString);
						break;
				}
			}
		}
		return callState;
	}

	/**
	 * Elapsed time is uptimeMillis minus the call's timer, with 500 ms added so that division
	 * rounds to the nearest second: now 100000, timer 34400 gives 66100 / 1000 = 66 s, or "01:06".
	 */
	protected String getCallTime() {
		long callTimer = 0;

		// For a conference with two or more calls the larger timer value of the first two members
		// is used; a conference with fewer calls falls through to the active call.
		if(mIsConference && mCallsInConference.size() > 1) {
			callTimer = mCallsInConference.get(0).getCallTimer() > mCallsInConference.get(1).getCallTimer() ? mCallsInConference.get(0).getCallTimer() : mCallsInConference
					.get(1).getCallTimer();
		} else {
			if(mActiveCall == null) {
				return "";
			} else {
				callTimer = mActiveCall.getCallTimer();
				// Calls not yet connected, plus disconnected ones, show no time at all.
				switch(mActiveCall.getCallState()) {
					case STATE_DISCONNECTED:
					case STATE_ATTEMPT_OUTCALL:
					case STATE_CALLING:
					case STATE_INCOMING:
					case STATE_CONNECTING:
					case STATE_EARLY:
					case STATE_RESET:
					case STATE_NULL:
						return "";
				}
			}
		}

		// converting ms -> s
		long time = (SystemClock.uptimeMillis() - callTimer + 500L) / 1000L;

		return getTimeString(time);
	}

	/**
	 * Under an hour gives mm:ss, otherwise hh:mm:ss, each part zero-padded to two digits; 3725 s
	 * becomes "01:02:05".
	 */
	private String getTimeString(long time) {
		StringBuilder stringBuilder = new StringBuilder();
		if(time < 3600) {
			stringBuilder.append(time / 60 < 10 ? "0" + time / 60 : time / 60);
			stringBuilder.append(":");
			stringBuilder.append(time % 60 < 10 ? "0" + time % 60 : time % 60);
		} else {
			stringBuilder.append(time / 3600 < 10 ? "0" + time / 3600 : time / 3600);
			stringBuilder.append(":");
			stringBuilder.append((time / 60) % 60 < 10 ? "0" + (time / 60) % 60 : (time / 60) % 60);
			stringBuilder.append(":");
			stringBuilder.append(time % 60 < 10 ? "0" + time % 60 : time % 60);
		}
		return stringBuilder.toString();
	}

	private void keepScreenOn(boolean enabled) {
		if(enabled) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		} else {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	}

	/**
	 * These observer callbacks are empty here, so those events do nothing unless a subclass
	 * overrides them.
	 */
	@Override
	public void OnKeyguardDisable() {

	}

	@Override
	public void OnKeyguardEnable() {

	}

	@Override
	public void onNoAudioFix(CallData callData, INetworkCtrlObserver.EConnType connectivity) {

	}

	@Override
	public void OnPktLossInfo(int value) {

	}

	public void OnVQmonAlert(int alertCode, int errorCode, int mesLength, String message) {

	}

	@Override
	public void OnGoodQualityProven() {

	}

	@Override
	public void onPoorNetworkQuality(boolean isPoor) {

	}

	@Override
	public void OnDisplayMessage(String text) {

	}

	@Override
	public void OnBluetoothStateChanged(boolean isOn) {

	}

	@Override
	public void OnMissedCall() {

	}

	@Override
	public void OnWiredHeadsetStateChanged(boolean isOn) {

	}

	@Override
	public void OnUIEventCallback(int event, Object[] values) {

	}

	@Override
	public void OnVQmonServerPostFinished(boolean success, Exception e) {

	}

	@Override
	public void OnNativeCallTerminated() {

	}

	@Override
	public void OnNewCommLog(ICommLog commLog) {

	}

	@Override
	public void OnPowerManagerActivate() {

	}

	@Override
	public void OnPowerManagerDeactivate() {

	}

	@Override
	public void OnManualHandoff(boolean manual) {

	}

	/**
	 * Account events are received through the accounts observer attached in onCreate but are not
	 * acted on here.
	 */
	@Override
	public void onAccountVMNumberChanged(VoiceMail vm) {

	}
	
	@Override
	public void onPrimaryAccountChanged(Account account) {
	    
	}

	@Override
	public void onAccountStatusChanged(Account account) {

	}

	@Override
	public void onAccountsChanged(AccountsChangeInfo accountsChanged) {

	}
	
	@Override
	public void onForceCallUi() {

	}

	@Override
	public void onIncomingCallUiNeeded() {

	}

	/**
	 * Saves the current stream only when nothing is saved, so repeated calls during a call keep
	 * the first value rather than STREAM_VOICE_CALL.
	 */
	private void setVolumeControlStreamForVoiceCall() {
		if(mSavedVolumeStreamControl == -1) {
			mSavedVolumeStreamControl = getVolumeControlStream();
		}

		setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
	}

	/**
	 * Restores the saved stream and resets the sentinel, so a second call does nothing and the
	 * next voice call saves afresh.
	 */
	private void restoreVolumeControlStream() {
		if(mSavedVolumeStreamControl != -1)
		{
			setVolumeControlStream(mSavedVolumeStreamControl);
			mSavedVolumeStreamControl = -1;
		}
	}
	
	/**
	 * Called after a microphone grant unmutes the call; empty in this class.
	 */
	@Override
	public void onMicrophoneMuteChanged() {
		
	}

	public void onVpnConnectionFailed(int reason, String message) {

	}
    
    PowerManager.WakeLock incomingCallWakeLock = null;

}
