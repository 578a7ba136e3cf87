/*
 * Runs the in-call screen as a two-page view pager, with call controls on page 0 and video on page
 * 1; each page's view wrapper is fetched lazily from the pager adapter's fragment. Lifecycle
 * events, phone and audio-route callbacks and contact-loader results all lead into refreshUi and
 * refreshCurrentUi. These fill a map of views to EPanelButtonState, held by the superclass, and
 * updateUiVisibilities then applies that map to the views. One main-thread Handler drives a
 * one-second timer that updates the call clock and blinks the recording icon, and it also carries
 * the delayed page switches; continueOnStop clears every message it holds. The DTMF, answer-panel,
 * proximity and audio-output helpers exist only once the call page reports creation, which is why
 * most paths null-check them.
 */
package com.lanvino.voip.ui.v2.call.stripped;

import android.Manifest;
import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v7.widget.PopupMenu;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnticipateInterpolator;
import android.view.animation.BounceInterpolator;
import android.widget.Toast;

import com.lanvino.common.BriaApplication;
import com.lanvino.common.controller.ClientConfig;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.commlog.ICommLog;
import com.lanvino.common.controller.contact.local.data.ContactFullInfo;
import com.lanvino.common.controller.phone.IPhoneCtrlEvents;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.EGuiVisibility;
import com.lanvino.common.controller.settings.branding.IGuiKey;
import com.lanvino.common.controller.video.VideoData;
import com.lanvino.common.customelements.internal.AnimationUtils;
import com.lanvino.common.customelements.internal.RemoteBitmapUtils;
import com.lanvino.common.observers.ICallStateObserver;
import com.lanvino.common.permission.PermissionHandler;
import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.common.uiframework.helpers.UiStorage;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Threading;
import com.lanvino.common.util.Utils;
import com.lanvino.voip.ui.custom.CustomToast;
import com.lanvino.voip.ui.phone.call.CallScreenWrapper;
import com.lanvino.voip.ui.phone.call.UnifiedCallScreenWrapper;
import com.lanvino.voip.ui.phone.call.VideoScreenWrapper;
import com.lanvino.voip.ui.phone.core.CallStatisticsDialog;
import com.lanvino.voip.ui.phone.helpers.CallContactLoader;
import com.rendator.sdk.android.VideoCaptureAndroid;
import com.rendator.sdk.android.VideoRenderGLES20;
import com.solmetro.gd.R;

import java.util.Map;

public class DeadCallActivity extends DeadAbstractCallActivity implements PopupMenu.OnMenuItemClickListener {

	/**
	 * Page positions in the view pager, 0 for the call page and 1 for the video page. They also
	 * index mInitializedScreen, which has exactly two slots, so no other screen value may reach
	 * onCallScreenCreated.
	 */
	private static final int										CALL_SCREEN					= 0;

	private static final int										VIDEO_SCREEN				= 1;

	private static final String										TAG							= DeadCallActivity.class.getSimpleName();

	private static final int									  	FULLSCREEN_TIMEOUT			= 5;

	/**
	 * The three quality tables run in parallel and share one index: 0 unknown, 1 good, 2 fair, 3
	 * poor. Keep their order and length the same. An index outside 0..3 throws in
	 * updateCallQualityIndicator and is caught there, which falls back to the unknown entries.
	 */
	private static final int[]		CALL_QUALITY_IMAGES		= {	R.drawable.ic_connectionhealth_unknown,
																R.drawable.ic_connectionhealth_good,
																R.drawable.ic_connectionhealth_fair,
																R.drawable.ic_connectionhealth_poor   };
	private static final int[]		CALL_QUALITY_COLORS		= {	R.color.call_quality_unknown,
																R.color.call_quality_good,
																R.color.call_quality_fair,
																R.color.call_quality_poor   };
	private static final int[]		CALL_QUALITY_STRINGS	= {	com.google.android.gms.R.string.tCallQualityUnknown,
																com.google.android.gms.R.string.tCallQualityGood,
																com.google.android.gms.R.string.tCallQualityFair,
																com.google.android.gms.R.string.tCallQualityPoor   };

	/**
	 * Built when the activity is constructed, so its runnables run on the main thread. The timer,
	 * the delayed page switches, the UI event callbacks and the delayed voicemail DTMF check all
	 * share it, so a single removeCallbacksAndMessages(null) cancels all of them.
	 */
	private Handler													mHandler					= new Handler();
	/**
	 * Non-null while the repeating timer is scheduled. refreshCurrentUi starts the timer only when
	 * this is null, and continueOnStop sets it back to null after clearing the handler so the next
	 * refresh restarts it.
	 */
	private Runnable												mRepeater;
	/**
	 * Delay in milliseconds between two timer ticks. With 1000 the recording icon spends one
	 * second visible and the next second invisible.
	 */
	private int														mInterval					= 1000; 		// 1 sec by default
	/**
	 * Counts timer ticks. updateVideoControls resets it to 0 whenever it slides the video header
	 * back in.
	 */
	private int														mRepeatCounter				= 0;
	/**
	 * Last reported call quality, an index into the quality tables. Index 1 ("good") is used until
	 * a quality is reported.
	 */
	private int														mCallQuality				= 1;

	private UnifiedCallScreenWrapper								mUnified;
	private CallScreenWrapper										mCallScreen;
	private VideoScreenWrapper										mVideoScreen;
	

	private VideoRenderGLES20										mLocalVideoSurface;
	private VideoRenderGLES20										mRemoteVideoSurface;

	private DeadCallActivityPager 									mSwipeAdapter;

	private DeadDtmfPanelHandler 									mDtmfPanelHandler;
	private DeadAnswerPanelHandler 									mAnswerPanelHandler;
	private DeadProximityHandler 									mProximityHandler;
	private DeadAudioOutputHandler 									mAudioOutputHandler;

	private boolean 												mIsScreenDarkened 			= false;

	/**
	 * One flag per page, so click listeners, initial button states and recoloring are applied only
	 * the first time a page reports creation, even if onCallScreenCreated runs again for that
	 * page.
	 */
	private boolean													mInitializedScreen[]		= new boolean[2];

	private PopupMenu 												mPopupOptionsMenu;
	private boolean 												mIsVideoEx;
	
	CallStatisticsDialog mCallStatsDialog;
	/**
	 * True between onPause and onResume. updateCallHeads combines it with window focus.
	 */
	boolean 														mIsPaused					= false;
	
	
	private void addCameraPreview() {

	}
	
	private void addRemoteVideoSurface() {
		// Prevent to add remote video surface twice
        if(mRemoteVideoSurface != null) 
        	removeRemoteVideoSurface();
	}
	
	/**
	 * Wires the controls of one page. onCallScreenCreated calls it only once per page. The
	 * listeners read the helper handlers when clicked, not when assigned, so the handlers created
	 * later in onCallScreenCreated are already in place by the first tap.
	 */
	private void assignClickListeners(int screen)
	{
		if (screen == CALL_SCREEN) {

			getCallScreen().callPanel.menu.setOnClickListener(new View.OnClickListener(){
				@Override public void onClick(View v) {
					// A new popup is built on each tap and filled through onPrepareOptionsMenu, so
					// it shows the same items as the options menu. Its clicks go through
					// onMenuItemClick to onOptionsItemSelected. It is kept in a field so
					// continueOnStop can dismiss it and detach the listener.
					mPopupOptionsMenu = new PopupMenu(DeadCallActivity.this, v);
					DeadCallActivity.this.onPrepareOptionsMenu(mPopupOptionsMenu.getMenu());
					mPopupOptionsMenu.show();
					mPopupOptionsMenu.setOnMenuItemClickListener(DeadCallActivity.this);
				}
			});
			getCallScreen().callPanel.speaker.setOnClickListener(new View.OnClickListener(){
				@Override public void onClick(View v) { 
					// Clears the speaker toggle and turns speakerphone off on the active call. The
					// speaker state is one input to updateProximitySensor, so on a non-video call
					// the sensor is re-evaluated right away.
					getCallScreen().callPanel.speaker.setChecked(false);
					if (getActiveCall() != null ) getActiveCall().setSpeakerphoneMode(false);
					if (!isVideo()) {
						Log.d(TAG, "Speaker switched during no video, update proximity sensor");
						updateProximitySensor();
					}
				}
			});
			getCallScreen().callPanel.output.setOnClickListener(new View.OnClickListener(){
				@Override public void onClick(final View v) {
					if (getCallScreenLayout() != null) {
						mAudioOutputHandler.showOutputChooser(getCallScreenLayout());
					}
				}
			});
			getCallScreen().callPanel.hold.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View v) { }
			});
			getCallScreen().callPanel.dtmf.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View v) {
					// Opens the keypad only while a call is active and the keypad is not already
					// shown. The proximity sensor stays off while the keypad is up; refreshUi and
					// the back key follow the same rule.
					if (getActiveCall() != null && mDtmfPanelHandler != null && !mDtmfPanelHandler.isDtmfShown()) {
						mDtmfPanelHandler.showDtmfKeypad();
						if (mProximityHandler != null) {
							Log.d(TAG, "Show DTMF keypad, deactivate proximity sensor");
							mProximityHandler.deactivateProximitySensor();
						}
					}
				}
			});
			getCallScreen().callPanel.mute.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View v) {

					// Without RECORD_AUDIO this asks for it with request code 113 and returns.
					// onExplanationDialogResult handles a denial for code 113 by refreshing the
					// mute controls.
					if (!PermissionHandler.checkPermission(DeadCallActivity.this, Manifest.permission.RECORD_AUDIO)) {
						PermissionHandler.requestPermission(DeadCallActivity.this, Manifest.permission.RECORD_AUDIO,
								113,
								LocalString.getStr(com.google.android.gms.R.string.tPermissionMicrophone), DeadCallActivity.this);
						return;
					}

				}
			});
			getCallScreen().callPanel.mergeCalls.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View v) { }
			});
			getCallScreen().callPanel.splitConference.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View v) {
					Log.e(TAG, "Error splitting calls!");
					CustomToast.makeCustText(DeadCallActivity.this, com.google.android.gms.R.string.tPhoneTabSplitConferenceNotPossible, Toast.LENGTH_SHORT).show();
				}
			});
			getCallScreen().hangup.setOnClickListener(new View.OnClickListener() {
				// Ending from this button closes the activity, which goes on to stop through
				// continueOnStop.
				@Override public void onClick(View v) { finish(); }
			});
			getCallScreen().swapCalls.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View v) { }
			});
			getCallScreen().callPanel.addCall.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View v) { }
			});
			getCallScreen().chevron.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View v) {  }
			});

		} else if (screen == VIDEO_SCREEN){

			getVideoScreen().muteOnOff.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View v) { }
			});
			getVideoScreen().tapToSend.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View v) { }
			});
			getVideoScreen().cameraOnOff.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View v) { }
			});
			getVideoScreen().cameraFrontBack.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View v) {  }
			});
		}
	}
	

	/**
	 * Brings the screen back to its resting state when the activity stops. It turns off the
	 * proximity sensor, returns to the call page, stops the timer, and closes the output chooser,
	 * the DTMF keypad and the popup menu. Clearing the handler drops the repeating timer along
	 * with any delayed page switch or DTMF check. Setting mRepeater to null lets the next
	 * refreshCurrentUi start a fresh timer.
	 */
	private void continueOnStop() {

		Log.d(TAG, "stopping screen");
		if (mProximityHandler != null) {
			Log.d(TAG, "Screen stopped, deactivate proximity sensor");
			mProximityHandler.deactivateProximitySensor();
		}

		mSwipeAdapter.setCurrentItem(CALL_SCREEN, false, false);
		mHandler.removeCallbacksAndMessages(null);
		mRepeater = null;		

		if (mAudioOutputHandler != null) mAudioOutputHandler.dismissOutputChooser();
		if (getCallScreen() != null) {
			getCallScreen().callPanel.container.setVisibility(View.VISIBLE);
			getCallScreen().dtmfPanel.container.setVisibility(View.GONE);	
			
			getCallScreen().chevron.setVisibility(View.GONE);

			// Resets the shared avatar to the branded default, so a contact picture from this call
			// is not shown on the next start.
			RemoteBitmapUtils.insertRuntimeBranded(mUnified.avatar, ESetting.RuntimeBrandingCallBackground, R.drawable.company_avatar);
			if (mDtmfPanelHandler != null && mDtmfPanelHandler.isDtmfShown())
				mDtmfPanelHandler.hideDtmfKeypad();
		}
		if (mDtmfPanelHandler != null && mDtmfPanelHandler.isDtmfShown()) mDtmfPanelHandler.hideDtmfKeypad();
		if (mPopupOptionsMenu != null) {mPopupOptionsMenu.dismiss(); mPopupOptionsMenu.setOnMenuItemClickListener(null); mPopupOptionsMenu = null;}
		// Clears the handler a second time, which also drops anything posted while this method
		// ran, such as work queued by the helpers it just called.
		mHandler.removeCallbacksAndMessages(null);
		
	}

	/**
	 * Clears the application-wide current activity only if it still points to this instance. A
	 * newer call activity that registered itself in continueOnCreate therefore keeps its
	 * registration.
	 */
	private void deleteActivityInApplication() {
		if (this.equals(BriaApplication.getCurrentActivity())) {
			BriaApplication.setCurrentActivity(null);
		}
	}

	private String getRemoteDisplayName(CallData call)
	{
		String displayName = "FAKE DISPLAY NAME" ;
		if (displayName == null ||  "FAKE DISPLAY NAME".equals(""))  displayName = " ";
		if (displayName.equals(" ")) {
			if (!TextUtils.isEmpty(call.getContactMethod()))
				displayName = call.getContactMethod() + ": " + "FAKE NAME";
			else
				displayName = "Fake fake fakeeee";
		}
		return displayName;
	}

	/**
	 * Slides the header and the info bars up together. The info bars move by the header height
	 * plus the density_pixel dimension, so they end up fully out of view. For example, a 120 px
	 * header with a 3 px dimension gives an offset of -123.
	 */
	@SuppressLint("NewApi") private void hideVideoHeader() {
		int bottom = getVideoScreen().header.getHeight();
		int margin = getResources().getDimensionPixelSize(R.dimen.density_pixel);
		AnimationUtils.hideSlideUp(getVideoScreen().header, null, new AnticipateInterpolator());
		AnimationUtils.hideSlideUp(getVideoScreen().infoBarsContainer, null, new AnticipateInterpolator(), -bottom - margin, false);
	}
		
	private boolean isSystemScreenRotationEnabled() {
		// Auto-rotate counts as on only when the system value is exactly 1. If the setting is
		// missing, the default 0 reads as off.
		return Settings.System.getInt(this.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0) == 1;  
	}
	
	/**
	 * Ensures the timer is running, then refreshes the given page. If that page's wrapper is not
	 * available it returns before the shared mute, page-indicator and quality updates below, so
	 * those also wait for the page.
	 */
	private void refreshCurrentUi(int screen) {
		
		if (mRepeater == null)
			startIntervalTimer();	
		
		if (screen == CALL_SCREEN) {
			if (getCallScreen() == null) return;
			updateAccountInfo();		
			onPoorNetworkQuality(false);
			// Visibilities and button states are applied before the text updates.
			// updateContactRelatedViews runs after updateCallInfo, so when both set the name line,
			// its text is the one shown.
			updateUiVisibilities(screen);
			updateSpeakerButton();
			updateHoldButton();
			updateCallInfo();
			updateInfoBars();
			updateContactRelatedViews();
		
		} else if (screen == VIDEO_SCREEN) {
			if (getVideoScreen() == null) return;
			updateUiVisibilities(screen);
		}

		onMicrophoneMuteChanged();
		updatePageIndicator();
		// Shows the last reported quality.
		updateCallQualityIndicator(mCallQuality);
	}
	
	/**
	 * Refreshes only the page currently shown in the pager, then the video surfaces, the video
	 * controls and the adapter's video availability, then the page selection. The proximity sensor
	 * is decided last.
	 */
	private void refreshUi() {
		if(mUnified.viewPager.getCurrentItem()==CALL_SCREEN	&& getCallScreen() != null)
			refreshCurrentUi(CALL_SCREEN);
		else if (mUnified.viewPager.getCurrentItem()==VIDEO_SCREEN && getVideoScreen() != null) 
			refreshCurrentUi(VIDEO_SCREEN);

		updateRemoteVideoSurface();
		updateLocalVideoSurface();
		updateVideoControls();
		mSwipeAdapter.updateVideoAvailability();

		if (mSwipeAdapter.getCount() != 1 && false && VideoData.EVideoState.Stopped != null && VideoData.EVideoState.Paused != null) {
			if (isVideo() && !mIsVideoEx) {
				mHandler.postDelayed(new Runnable() { @Override public void run() { mSwipeAdapter.setCurrentItem(VIDEO_SCREEN, true, false); } }, 300);
				mIsVideoEx = isVideo();
			}
		} else {
			mHandler.postDelayed(new Runnable() { @Override public void run() { mSwipeAdapter.setCurrentItem(CALL_SCREEN, true, false); } }, 300);
		}
		mIsVideoEx = (isVideo() && mIsVideoEx);
		
		// The proximity decision is checked in this order. Video turns the sensor off, and so does
		// a visible DTMF keypad. Otherwise an active call hands over to updateProximitySensor,
		// which also looks at the speaker and the statistics dialog. With no active call the
		// sensor is turned off.
		if (mProximityHandler != null) {
			if (isVideo()) {
				Log.d(TAG, "Video is active, deactivate proximity sensor");
				mProximityHandler.deactivateProximitySensor();
				
			} else if (mDtmfPanelHandler != null && mDtmfPanelHandler.isDtmfShown()) {
				Log.d(TAG, "DTMF keypad is shown, deactivate proximity sensor");
				mProximityHandler.deactivateProximitySensor();
				
			} else if (getActiveCall() != null) {
				Log.d(TAG, "Call in progress, update proximity sensor");
				updateProximitySensor();
				
			} else {
				Log.d(TAG, "Call ended, deactivate proximity sensor");
				mProximityHandler.deactivateProximitySensor();
			}
			
		}
	}
	
	/**
	 * Hides the local preview before detaching it, then clears the field so a later preview can be
	 * added. Invalidating the root content view forces a redraw without the surface.
	 */
	private void removeCameraPreview() {
		if (mLocalVideoSurface != null) {
			mLocalVideoSurface.setVisibility(View.GONE);
			getVideoScreen().localVideoContainer.removeView(mLocalVideoSurface);
			mLocalVideoSurface = null;
			findViewById(android.R.id.content).invalidate();
		}
	}
	
	private void removeRemoteVideoSurface() {
	}
	
	@SuppressLint("NewApi") private void showVideoHeader() {
		AnimationUtils.showSlideDown(getVideoScreen().header, null, new BounceInterpolator());
		AnimationUtils.showSlideDown(getVideoScreen().infoBarsContainer, null, new BounceInterpolator(), 0);
	}
	
	/**
	 * Runs one tick at once and then reposts itself every mInterval milliseconds through mHandler.
	 * Each tick writes the call time, hides the timer while that text is empty, and flips the
	 * recording icon between VISIBLE and INVISIBLE. The chain only stops when the handler's
	 * callbacks are removed, because each run schedules the next one.
	 */
	private void startIntervalTimer() {
		
		Log.d(TAG, "Starting repeated timer");
		mRepeater = new Runnable() {
   		 	@Override public void run() {
	           
   		 	// Check for info bars refresh
   		 	if (getCallScreen() != null) {
   		 		String callTime = getCallTime();
   		 		getCallScreen().callTimer.setText(callTime);
				getCallScreen().callTimer.setVisibility(TextUtils.isEmpty(callTime) ? View.GONE : View.VISIBLE);
				
   		 		boolean recIconVisible = getCallScreen().infoBars.recordingIcon.getVisibility() == View.VISIBLE;
   		 		getCallScreen().infoBars.recordingIcon.setVisibility(recIconVisible ? View.INVISIBLE : View.VISIBLE);
   		 	}
   		 	
   		 	mRepeatCounter++;
   		 	if (mHandler != null) mHandler.postDelayed(mRepeater, mInterval ); 
   		 	}
		};
		// Running the first tick directly fills in the timer text at once instead of one interval
		// later.
		mRepeater.run();
	}
	
	/**
	 * Asks for microphone and external-storage permission together whenever either is missing,
	 * since checkMultiplePermissions returns the ones not granted. A retry uses request code 109
	 * and a first attempt uses 108; OnUIEventCallback sends type 3 as a retry and type 4 as a
	 * first attempt.
	 */
	private int turnOnCallRecordingWithPermission(boolean retry) {
		// Checking permissions for record audio and write storage if CALL RECORDING should be turned on
			String[] permissions = new String[] {
					Manifest.permission.RECORD_AUDIO,
					Manifest.permission.WRITE_EXTERNAL_STORAGE
			};
			if (!PermissionHandler.checkMultiplePermissions(this, permissions).isEmpty()) {
				PermissionHandler.requestMultiplePermissions(this, permissions,
						retry ? 109 : 108,
						LocalString.getStr(com.google.android.gms.R.string.tPermissionRecordAudio), this);
			}
		return 0;

	}
	
	/**
	 * Returns at once without a call page. In every other case the account bar ends up hidden.
	 */
	private void updateAccountInfo() {
		if (getCallScreen() == null) return;
		
		if (getActiveCall() != null) {
			getActiveCall().getAccountNickname();
			getActiveCall().getCallState();
		}
		
		getCallScreen().infoBars.account.setVisibility(View.GONE);
	}
		
	/**
	 * Writes one default state for the page indicator and for every control of the chosen page
	 * into the shared map: DISABLED when disable is true, otherwise VISIBLE. It always runs before
	 * updateSpecificButtonsStates so that method's entries override these. The views themselves
	 * only change when updateUiVisibilities applies the map.
	 */
	private void updateAllButtonsStates(int screen, boolean disable) {
		
		EPanelButtonState defaultState = disable 
				? EPanelButtonState.DISABLED : EPanelButtonState.VISIBLE;
		
		getButtonStates().put(mUnified.pageIndicator, defaultState);
		if (screen == CALL_SCREEN) {

			getButtonStates().put(getCallScreen().callPanel.mute, defaultState);
			getButtonStates().put(getCallScreen().callPanel.dtmf, defaultState);
			getButtonStates().put(getCallScreen().callPanel.speaker, defaultState);
			getButtonStates().put(getCallScreen().callPanel.output, defaultState);
			getButtonStates().put(getCallScreen().callPanel.hold, defaultState);
			getButtonStates().put(getCallScreen().callPanel.addCall, defaultState);
			getButtonStates().put(getCallScreen().callPanel.mergeCalls, defaultState);
			getButtonStates().put(getCallScreen().callPanel.splitConference, defaultState);
			getButtonStates().put(getCallScreen().callPanel.menu, defaultState);
			getButtonStates().put(getCallScreen().hangup, defaultState);
			getButtonStates().put(getCallScreen().swapCalls, defaultState);
			getButtonStates().put(getCallScreen().chevron, defaultState);
			getButtonStates().put(getCallScreen().dtmfPanel.b1, defaultState);
			getButtonStates().put(getCallScreen().dtmfPanel.b2, defaultState);
			getButtonStates().put(getCallScreen().dtmfPanel.b3, defaultState);
			getButtonStates().put(getCallScreen().dtmfPanel.b4, defaultState);
			getButtonStates().put(getCallScreen().dtmfPanel.b5, defaultState);
			getButtonStates().put(getCallScreen().dtmfPanel.b6, defaultState);
			getButtonStates().put(getCallScreen().dtmfPanel.b7, defaultState);
			getButtonStates().put(getCallScreen().dtmfPanel.b8, defaultState);
			getButtonStates().put(getCallScreen().dtmfPanel.b9, defaultState);
			getButtonStates().put(getCallScreen().dtmfPanel.b0, defaultState);
			getButtonStates().put(getCallScreen().dtmfPanel.astx, defaultState);
			getButtonStates().put(getCallScreen().dtmfPanel.hash, defaultState);
		} else if (screen == VIDEO_SCREEN) {
			if (getVideoScreen() != null) {
				getButtonStates().put(getVideoScreen().muteOnOff, defaultState);	
				getButtonStates().put(getVideoScreen().cameraFrontBack, defaultState);
				getButtonStates().put(getVideoScreen().cameraOnOff, defaultState);		
				getButtonStates().put(getVideoScreen().tapToSend, defaultState);
			}
		}
	}
	
	/**
	 * Call heads are wanted only when the window has no focus and the activity is paused. onPause,
	 * onResume and onWindowFocusChanged all call this, so every change of either input is seen.
	 */
	private void updateCallHeads() {
		Log.d(TAG, "updateCallHeads: hasWindowFocus = " + hasWindowFocus() + ", mIsPaused = " + mIsPaused);
		final boolean showCallHeads = !hasWindowFocus() && mIsPaused;
		Log.d(TAG, "updateCallHeads: showCallHeads = " + showCallHeads);

	}

	/**
	 * For a local conference the participant line shows the first two calls joined by " and ",
	 * which requires at least two calls in the conference list. For a single call it shows the
	 * call's display string, or the empty-string resource when that is null. A server conference
	 * always shows the conference label on the name line.
	 */
	private void updateCallInfo() {
		String callInfo = getString(com.google.android.gms.R.string.tEmptyString); 
		String callDtsInfo = new String(callInfo);
		if (isConference()) {
			getCallScreen().callConferenceParticipants.setVisibility(View.VISIBLE);
			getCallScreen().callConferenceParticipants.setText(getRemoteDisplayName(getCallsInConference().get(0)) + " and " + getRemoteDisplayName(getCallsInConference().get(1)));
			callInfo = "";
		}
		else if (getActiveCall() != null) {
			callInfo = getActiveCall().getCallDisplayString(false); 
			if (callInfo == null) {
				callInfo = new String(callDtsInfo);
			}
			getCallScreen().callConferenceParticipants.setVisibility(View.GONE);
		}
		if (getActiveCall() != null && getActiveCall().getInServerConference()) {
			getCallScreen().callNameNumber.setText(com.google.android.gms.R.string.tConference );
		} else {
			getCallScreen().callNameNumber.setText(callInfo);
		}

		getCallScreen().callState.setText(getCallState());
	}

	/**
	 * Chooses the name line and the chevron in priority order: local conference, then server
	 * conference, then a known contact with a display name, then the call's own display string.
	 * The chevron is shown only in the contact case. Each conference case also sets the matching
	 * branded avatar.
	 */
	private void updateContactRelatedViews() {		
		
		getCallScreen().callConferenceParticipants.setVisibility(View.GONE);
		
		if (isConference()) {
			getCallScreen().chevron.setVisibility(View.GONE);
			if (getActiveCall().getInServerConference()) {
				getCallScreen().callNameNumber.setText(com.google.android.gms.R.string.tConference);
			} else {
				getCallScreen().callNameNumber.setText("");
				getCallScreen().callConferenceParticipants.setVisibility(View.VISIBLE);
				getCallScreen().callConferenceParticipants.setText(getRemoteDisplayName(getCallsInConference().get(0)) + " and " + getRemoteDisplayName(getCallsInConference().get(1)));
			}
			RemoteBitmapUtils.insertRuntimeBranded(mUnified.avatar, ESetting.RuntimeBrandingCallBackground, R.drawable.company_avatar);
			
		} else if (getActiveCall() != null && getActiveCall().getInServerConference()) {
			getCallScreen().chevron.setVisibility(View.GONE);
			getCallScreen().callNameNumber.setText(com.google.android.gms.R.string.tConference );
			RemoteBitmapUtils.insertRuntimeBranded(mUnified.avatar, ESetting.RuntimeBrandingCallBackground, R.drawable.company_avatar_conference);

		} else if (getActiveContact() != null && getActiveContact().getDisplayName() != null) {
			getCallScreen().callNameNumber.setText(getActiveContact().getDisplayName());
			getCallScreen().chevron.setVisibility(View.VISIBLE);
					
		} else if (getActiveCall() != null){
			
			if (getActiveCall().getCallDisplayString(false) != null) {
				getCallScreen().callNameNumber.setText(getActiveCall().getCallDisplayString(false));
			} else {
				getCallScreen().callNameNumber.setText(com.google.android.gms.R.string.tEmptyString);
			}
			getCallScreen().chevron.setVisibility(View.GONE);
		} 
	}
	
	/**
	 * Opens the keypad automatically for an outgoing voicemail call that is not on hold while no
	 * call is coming in, and closes it again once the call goes on hold. onPhoneDataLoaded runs
	 * this 500 ms after data loads during a call.
	 */
	private void updateDtmfForVoiceMail() {
		if (mDtmfPanelHandler != null && getIncomingCall() == null && getActiveCall() != null) {
			if (isVoiceMail() && !mDtmfPanelHandler.isDtmfShown() && !getActiveCall().getOnHold() && (getActiveCall().getDirection() == ICommLog.DIRECTION_OUTGOING)) {
				mDtmfPanelHandler.showDtmfKeypad();
			} else if (mDtmfPanelHandler.isDtmfShown() && getActiveCall().getOnHold()) {
				mDtmfPanelHandler.hideDtmfKeypad();
			}
		}
	}

	
	private void updateHoldButton() {
		getCallScreen().callPanel.hold.setChecked(getActiveCall() != null && getActiveCall().getOnHold());
	}

	private void updateLocalVideoSurface() {
	}

	private void updateOrientation(VideoData.EOrientation orientation) {
	}

	/**
	 * The indicator is visible only when video is enabled, the call is neither a conference nor
	 * voicemail, and no call is coming in. updateSpecificButtonsStates applies the same rule to
	 * the map entry. The icon shows which page the pager is on.
	 */
	private void updatePageIndicator() {
		
		if (isVideoEnabled() && !isConference() && !isVoiceMail()) {
			if(getIncomingCall() == null) {
				mUnified.pageIndicator.setVisibility(View.VISIBLE);
			} else {
				mUnified.pageIndicator.setVisibility(View.INVISIBLE);
			}
		} else {
			mUnified.pageIndicator.setVisibility(View.INVISIBLE);
		}
		
		if (mUnified.viewPager.getCurrentItem()==CALL_SCREEN)
			mUnified.pageIndicator.setImageResource(R.drawable.video_indicator_off);
		else if (mUnified.viewPager.getCurrentItem()==VIDEO_SCREEN)
			mUnified.pageIndicator.setImageResource(R.drawable.video_indicator_on);
	}
	
	/**
	 * Before the call page has created the handler this only logs a warning. After that, the
	 * sensor is turned off while the speaker toggle is checked or the statistics dialog is
	 * showing, and turned on otherwise.
	 */
	private void updateProximitySensor() {
		if (mProximityHandler == null) {
			Log.w(TAG, "updateProximitySensor: handler is null!");
			return;
		}
		
		final boolean speakerOn = getCallScreen() != null && getCallScreen().callPanel.speaker.isChecked();
		final boolean statisticsShown = mCallStatsDialog != null && mCallStatsDialog.isShowing();
		Log.d(TAG, "updateProximitySensor: speakerOn = " + speakerOn + ", statisticsShown = " + statisticsShown);

		if (speakerOn || statisticsShown) {
			Log.d(TAG, "updateProximitySensor: deactivate");
			mProximityHandler.deactivateProximitySensor();
		} else {
			Log.d(TAG, "updateProximitySensor: activate");
			mProximityHandler.activateProximitySensor();
		}
	}

	private void updateRemoteVideoSurface() {
	}

	private void updateSpeakerButton() {
		if (isConference()) {
			getCallScreen().callPanel.speaker.setChecked(false);
		} else {
			getCallScreen().callPanel.speaker.setChecked(false);
		}
	}
	
	/**
	 * Overrides single map entries on top of the defaults, and within this method a later put wins
	 * over an earlier one. For example, when ringing with an active call whose audio media is
	 * ACTIVE, dtmf ends VISIBLE, hold, addCall and menu end DISABLED, merge, split and swap end
	 * GONE, and the last block leaves the footer VISIBLE and the answer panel GONE.
	 */
	private void updateSpecificButtonsStates(int screen) {
		
		boolean isPhoneStateRinging = (getPhoneState() == IPhoneCtrlEvents.EPhoneState.eRinging);
		boolean isPhoneStateIncomingSipCall = (getPhoneState() == IPhoneCtrlEvents.EPhoneState.eIncomingVoipCall);
		
		if (screen == CALL_SCREEN) {
			if (getCallScreen() != null) {
				getButtonStates().put(getCallScreen().callPanel.hold, EPanelButtonState.VISIBLE);

				// Adding a call is hidden while there is a conference or any held call.
				if (isConference() || getHeldCalls().size() > 0){
					getButtonStates().put(getCallScreen().callPanel.addCall, EPanelButtonState.GONE);
				} else {
					getButtonStates().put(getCallScreen().callPanel.addCall, EPanelButtonState.VISIBLE);
				}

				if (isVideoEnabled() && !isConference() && !isVoiceMail()) {
					if(getIncomingCall() == null) {
						getButtonStates().put(mUnified.pageIndicator, EPanelButtonState.VISIBLE);
					} else {
						getButtonStates().put(mUnified.pageIndicator, EPanelButtonState.INVISIBLE);
					}
				} else {
					getButtonStates().put(mUnified.pageIndicator, EPanelButtonState.INVISIBLE);
				}

				// Merge and swap are offered only with an active call, at least one held call and
				// no conference.
				if (getActiveCall() != null && getHeldCalls().size() > 0 && !isConference()) {
					getButtonStates().put(getCallScreen().callPanel.mergeCalls, EPanelButtonState.VISIBLE);
					getButtonStates().put(getCallScreen().swapCalls, EPanelButtonState.VISIBLE);
				} else {
					getButtonStates().put(getCallScreen().callPanel.mergeCalls, EPanelButtonState.GONE);
					getButtonStates().put(getCallScreen().swapCalls, EPanelButtonState.GONE);
				}

				if ((getActiveCall() != null && getActiveCall().getInServerConference()) || (getOtherCall() != null && getOtherCall().getInServerConference())) {
					getCallScreen().callPanel.mergeCalls.setImageResource(R.drawable.icon_conference_normal);
				} else {
					getCallScreen().callPanel.mergeCalls.setImageResource(R.drawable.btn_conference);
				}

				if (isConference()) {
					getButtonStates().put(getCallScreen().callPanel.splitConference, EPanelButtonState.VISIBLE);
				} else {
					getButtonStates().put(getCallScreen().callPanel.splitConference, EPanelButtonState.GONE);
				}

				// DTMF is disabled while the active call is on hold at either end.
				if ((getActiveCall() != null && ((getActiveCall().getOnHold()) || getActiveCall().getRemoteHold()))) {
					getButtonStates().put(getCallScreen().callPanel.dtmf, EPanelButtonState.DISABLED);
				} else {
					getButtonStates().put(getCallScreen().callPanel.dtmf, EPanelButtonState.VISIBLE);
				}

				if (isPhoneStateIncomingSipCall) {
					getButtonStates().put(mUnified.answerPanel, EPanelButtonState.VISIBLE);
					getButtonStates().put(getCallScreen().footer, EPanelButtonState.GONE);
				} else {
					getButtonStates().put(mUnified.answerPanel, EPanelButtonState.GONE);
					getButtonStates().put(getCallScreen().footer, EPanelButtonState.VISIBLE);
				}					
				//update the outputs state in the settings
				if (mAudioOutputHandler != null && getCallScreen() != null) {
					mAudioOutputHandler.updateButtonState();
					if (Controllers.get().settings.getBool(ESetting.DoCallScreenRecoloring))
						getCallScreen().recolorCallPanel(getCallScreenLayout());
				}

				// While ringing or taking an incoming VoIP call, DTMF stays usable only if the
				// ringing call's audio media is already active.
				if (isPhoneStateRinging || isPhoneStateIncomingSipCall) {

					if (getActiveCall() != null && isPhoneStateRinging && getActiveCall().getAudioMediaStatus() == ICallStateObserver.EMediaStatus.ACTIVE) {
						getButtonStates().put(getCallScreen().callPanel.dtmf, EPanelButtonState.VISIBLE);
					} else {
						getButtonStates().put(getCallScreen().callPanel.dtmf, EPanelButtonState.DISABLED);
					}

					getButtonStates().put(getCallScreen().callPanel.hold, EPanelButtonState.DISABLED);
					getButtonStates().put(getCallScreen().callPanel.addCall, EPanelButtonState.DISABLED);
					getButtonStates().put(getCallScreen().callPanel.menu, EPanelButtonState.DISABLED);
					getButtonStates().put(getCallScreen().callPanel.mergeCalls, EPanelButtonState.GONE);
					getButtonStates().put(getCallScreen().callPanel.splitConference, EPanelButtonState.GONE);
					getButtonStates().put(getCallScreen().swapCalls, EPanelButtonState.GONE);
				
				} else {
					getButtonStates().put(getCallScreen().footer, EPanelButtonState.VISIBLE);
					getButtonStates().put(mUnified.answerPanel, EPanelButtonState.GONE);
					getButtonStates().put(getCallScreen().callPanel.menu, EPanelButtonState.VISIBLE);
				}

				// These closing puts fix the footer and answer panel for the two ringing states,
				// whatever the blocks above set for them.
				if(isPhoneStateIncomingSipCall) {
					getButtonStates().put(getCallScreen().footer, EPanelButtonState.GONE);
					getButtonStates().put(mUnified.answerPanel, EPanelButtonState.VISIBLE);
				}

				if(isPhoneStateRinging){
					getButtonStates().put(getCallScreen().footer, EPanelButtonState.VISIBLE);
					getButtonStates().put(mUnified.answerPanel, EPanelButtonState.GONE);
				}
			}
		} else if (screen == VIDEO_SCREEN){
			if (getVideoScreen() != null) {
				getButtonStates().put(getVideoScreen().cameraFrontBack, EPanelButtonState.DISABLED);	
				getButtonStates().put(getVideoScreen().fps, EPanelButtonState.GONE);
			}
		}
		
	}

	/**
	 * First sets the call panel and page indicator directly from the phone state and the keypad.
	 * It then rebuilds the map for the current phone state and applies every entry. Because the
	 * map is applied last, its page-indicator entry overrides the direct setting. The map is not
	 * cleared here, so entries left from the other page are applied again.
	 */
	private void updateUiVisibilities(int screen) {
		
	
		if (getCallScreen() != null && getUnifiedScreen() != null) {
             if (getPhoneState() == IPhoneCtrlEvents.EPhoneState.eIncomingVoipCall){
            	 getCallScreen().callPanel.container.setVisibility(View.GONE);
        		 getUnifiedScreen().pageIndicator.setVisibility(View.GONE);
             } else if ((mDtmfPanelHandler != null && mDtmfPanelHandler.isDtmfShown())){
         		if(getIncomingCall() == null) {
         			getUnifiedScreen().pageIndicator.setVisibility(View.VISIBLE);
         		} else {
         			getUnifiedScreen().pageIndicator.setVisibility(View.INVISIBLE);
         		}
             } else {
        		getCallScreen().callPanel.container.setVisibility(View.VISIBLE);
        		if(getIncomingCall() == null) {
        			getUnifiedScreen().pageIndicator.setVisibility(View.VISIBLE);
        		} else {
        			getUnifiedScreen().pageIndicator.setVisibility(View.INVISIBLE);
        		}
             }
		}
		    

		// Idle and ended calls get every control disabled with no specific overrides. Phone states
		// not matched here leave the map as it is.
		switch (getPhoneState()) {
		case eRinging: {
			updateAllButtonsStates(screen, false);
			updateSpecificButtonsStates(screen);
			break;
		} case eInCall: {
			updateAllButtonsStates(screen, false);
			updateSpecificButtonsStates(screen);
			break;
		} case eIncomingVoipCall: {
			closeOptionsMenu();
			updateAllButtonsStates(screen, false);
			updateSpecificButtonsStates(screen);
			break;
		} case eIdle: case eCallEnded: {
			updateAllButtonsStates(screen, true);
			break;
		}
		}
	
		
		for (Map.Entry<View, EPanelButtonState> entry : getButtonStates().entrySet()) {
			  // Entries whose view is null are skipped. DISABLED greys the control to 0.2 alpha
			  // but leaves its visibility alone, so a control hidden earlier stays hidden. GONE
			  // and INVISIBLE change only visibility, and leave enabled state and alpha as they
			  // were.
			  if (entry.getKey() != null) {
				switch (entry.getValue()) {
				case DISABLED: {
					entry.getKey().setEnabled(false);
					entry.getKey().setAlpha(0.2f); break;
				} case VISIBLE: {
					entry.getKey().setEnabled(true);
					entry.getKey().setAlpha(1f);
					entry.getKey().setVisibility(View.VISIBLE); break;
				} case GONE: {
					entry.getKey().setVisibility(View.GONE); break;
				} case INVISIBLE: {
					entry.getKey().setVisibility(View.INVISIBLE); break;
				}
			} }
		}
		
	}	
	
	/**
	 * When the video page exists and its header is not visible, this resets the tick counter and
	 * slides the header back in. Without a video page the flag is true and nothing happens.
	 */
	private void updateVideoControls() {
		
		Boolean eventForHeader = ((getVideoScreen() != null && getVideoScreen().header.getVisibility() == View.VISIBLE) || getVideoScreen() == null);
		if (!eventForHeader) {
			mRepeatCounter = 0;
			showVideoHeader();
		}
	}
	
	@Override
	public void OnBluetoothStateChanged(final boolean state) {
		super.OnBluetoothStateChanged(state);
		refreshUi();
		recolorScreen(CALL_SCREEN);
	}
	
	/**
	 * Posts the work to mHandler, so it runs on the main thread whatever thread sends the event.
	 * Type 2 refreshes the info bars. Types 3 and 4 request recording permissions, with 3 as a
	 * retry. Any other type is ignored.
	 */
	@Override
	public void OnUIEventCallback(final int type, final Object[] params) {

		mHandler.post(new Runnable() {

			@Override
			public void run() {
				switch (type) {
				case 2:
					DeadCallActivity.this.updateInfoBars();
					break;
				case 3:
				case 4:
					turnOnCallRecordingWithPermission(type == 3);
				    break;
				}

			}
		});
	}
	
	@Override
	public void OnWiredHeadsetStateChanged(final boolean state) {
		super.OnWiredHeadsetStateChanged(state);
		refreshUi();
		recolorScreen(CALL_SCREEN);
	}
	
	
	@Override
	public void continueOnCreate() {
		super.continueOnCreate();
		setContentView(R.layout.unified_call_screen_container);
		getWindow().setBackgroundDrawableResource(R.drawable.transparent);
		findViewById(android.R.id.content).setBackgroundResource(R.drawable.transparent);
		BriaApplication.setCurrentActivity(this);
		Log.d(TAG, "Creating call activity (continue)..");

		// Saving dead call activity instance
		UiStorage.get().save(DeadCallActivity.class.getSimpleName().hashCode(), this);

		mUnified = new UnifiedCallScreenWrapper((ViewGroup)findViewById(android.R.id.content));
		mSwipeAdapter = new DeadCallActivityPager(getSupportFragmentManager(), DeadCallActivity.this);
		mUnified.viewPager.setAdapter(mSwipeAdapter);
		mUnified.viewPager.setOffscreenPageLimit(2);
		mUnified.viewPager.setCurrentItem(CALL_SCREEN);
		mUnified.viewPager.addOnPageChangeListener(mSwipeAdapter);
	}
	
	/**
	 * When the phone is idle there is no call to show, so the screen is locked and the activity
	 * finishes. Otherwise the screen is brightened and the pager opens on the video page if video
	 * is active.
	 */
	protected void continueOnStart() {

		super.continueOnStart();
		Log.d(TAG, "Starting screen..");
	
	    
		if (getPhoneState() == IPhoneCtrlEvents.EPhoneState.eIdle) {

			lockScreen();
			finish();
		
		} else { // General start call screen setup
	
			setScreenToBright(true);
			mUnified.viewPager.setCurrentItem(isVideo() ? VIDEO_SCREEN : CALL_SCREEN);
		}
	}
	
	/**
	 * This method only used to darken whole screen.
	 */
	public void darkenWholeScreen(boolean flag) {
		
		if (!DeadProximityHandler.isUSE_PROXIMITY_SCREEN_OFF_WAKE_LOCK()) {
			mIsScreenDarkened = flag;
			Log.i(TAG, "Proximity - screen " + (isWholeScreenDarkened() ? "disabling" : "enabling"));
			WindowManager.LayoutParams lp = getWindow().getAttributes();
			if (isWholeScreenDarkened()) {
				lp.flags 	|= WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON;
				lp.flags 	|= WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN;
				lp.screenBrightness = (Utils.getApiLevel() == Build.VERSION_CODES.JELLY_BEAN) ? 0.01f : 0;
			} else {
				lp.flags 	&= ~WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON;
				lp.flags 	&= ~WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN;
				lp.screenBrightness	= -1; // no brightness override
			}
			Log.i(TAG, "PROXIMITY | Params = " + lp);
			getWindow().setAttributes(lp);			
			
		} else {
			Log.i(TAG, "darkenWholeScreen: proximity wakelock is used, do nothing here");
		}
	}
	
	
	/**
	 * Fetches the wrapper from the call-page fragment and caches it. A null result is not cached,
	 * so it is fetched again on the next call.
	 */
	public CallScreenWrapper getCallScreen() {
		if (mCallScreen == null)
			mCallScreen = ((DeadCallActivityFragment)mSwipeAdapter.getItem(CALL_SCREEN)).getCallScreenWrapper();
		return mCallScreen;
	}
	
	/**
	 * Returns null whenever the call-page wrapper is not available yet.
	 */
	public ViewGroup getCallScreenLayout() {
		return (getCallScreen() != null) 
				? ((DeadCallActivityFragment)mSwipeAdapter.getItem(CALL_SCREEN)).getCallScreenLayout() : null;
	}

	@Override
	protected CallContactLoader.CallContactListener getScreenContactUpdateListener() {
		return new CallContactLoader.CallContactListener() {
			@Override
			public void onAvatarLoaded(CallData call, Bitmap avatar) {
				if (!isConference()) {
					if (getActiveCall() != null && getActiveCall().getCallId() == call.getCallId()) {
						if (avatar != null) {
							final Bitmap finalAvatar = avatar;
							// The bitmap is set on the main thread through
							// Threading.executeOnMainThread.
							Threading.executeOnMainThread(new Runnable() {

								@Override
								public void run() {
									mUnified.avatar.setImageBitmap(finalAvatar);
									mUnified.avatar.invalidate();
								}
							});
						} else {
							RemoteBitmapUtils.insertRuntimeBranded(mUnified.avatar, ESetting.RuntimeBrandingCallBackground, R.drawable.company_avatar);
						}
					}
					Log.d(TAG, "Got contact avatar for: " + call.getRemoteUser());
				}
			}
			@Override
			public void onContactFound(CallData call, ContactFullInfo contact) {
				if (!isConference()) {
					if (getActiveCall() != null && getActiveCall().getCallId() == call.getCallId()) {
						if (contact != null) {
							// The contact is stored only for the matching call and only when it is
							// non-null. The refresh after it runs for any call outside a
							// conference.
							setActiveContact(contact);
						}
					}
					refreshCurrentUi(CALL_SCREEN);
					Log.d(TAG, "Got contact for: " + call.getRemoteUser());
				}
			}
			@Override
			public void onContactNameUpdated(CallData call, String formattedTitle) {
				if (!isConference()) {
					if (getActiveCall() != null && getActiveCall().getCallId() == call.getCallId() && formattedTitle != null && getCallScreen() != null) {
						if (getActiveCall().getInServerConference()) {
							getCallScreen().callNameNumber.setText(com.google.android.gms.R.string.tConference);
						} else {
							getCallScreen().callNameNumber.setText(formattedTitle);
						}
					}
					updateAccountInfo();
					Log.d(TAG, "Got formatted contact name for: " + call.getRemoteUser());
				}
			}
			@Override
			public void onContactNotFound(CallData call) {
				if(isConference()) {
					getCallScreen().chevron.setVisibility(View.GONE);
				}
				if (getActiveCall() != null && getActiveCall().getCallId() == call.getCallId()) {
					setActiveContact(null);
				}
				RemoteBitmapUtils.insertRuntimeBranded(mUnified.avatar, ESetting.RuntimeBrandingCallBackground, R.drawable.company_avatar);
				refreshCurrentUi(CALL_SCREEN);
				Log.d(TAG, "No contact found for: " + call.getRemoteUser());
			}
			@Override
			public void onGiveUp(CallData call) {
				Log.d(TAG, "Contact update cancelled for call: " + call.getRemoteUser());
			}
		};
	}

	
	public UnifiedCallScreenWrapper getUnifiedScreen() {
		return mUnified;
	}

	public UnifiedCallScreenWrapper getUnifiedWrapper() {
		return mUnified;
	}
	
	public VideoScreenWrapper getVideoScreen() {
		if (mVideoScreen == null)
			mVideoScreen = ((DeadCallActivityFragment)mSwipeAdapter.getItem(VIDEO_SCREEN)).getVideoScreenWrapper();
		return mVideoScreen;
	}
	
	public ViewGroup getVideoScreenLayout() {
		return (getVideoScreen() != null) 
				? ((DeadCallActivityFragment)mSwipeAdapter.getItem(VIDEO_SCREEN)).getVideoScreenLayout() : null;
	}

	public boolean isVideoEnabled() {
		return true;
	}
	
	public boolean isWholeScreenDarkened() {
		return mIsScreenDarkened;
	}
	
	/**
	 * The sensor is changed on background and foreground transitions only in proximity wake-lock
	 * mode.
	 */
	public void onBecameBackground() {
		if (mProximityHandler != null && DeadProximityHandler.isUSE_PROXIMITY_SCREEN_OFF_WAKE_LOCK()) {
			Log.d(TAG, "App became to background, deactivate proximity sensor");
			mProximityHandler.deactivateProximitySensor();
		}
	}
	
	public void onBecameForeground() {
		if (mProximityHandler != null && DeadProximityHandler.isUSE_PROXIMITY_SCREEN_OFF_WAKE_LOCK()) {
			Log.d(TAG, "App became to foreground, update proximity sensor");
			updateProximitySensor();
		}
	}

	@Override
	public void onCallQualityChanged(int quality) {
		mCallQuality = quality;
		updateCallQualityIndicator(quality);
	}
	
	@Override
	public void onCallScreenChanged(int screen, boolean switched) {
		super.onCallScreenChanged(screen, switched);
		String screenName = (screen == CALL_SCREEN) ? "CALL" : "VIDEO";
		Log.d(TAG, "Changed call screen to " + screenName);
		refreshUi();
	}

	@Override
	public void onCallScreenCreated(int screen) {
		super.onCallScreenCreated(screen);
		String screenName = (screen == CALL_SCREEN) ? "CALL" : "VIDEO";
		Log.d(TAG, "Created screen: " + screenName);
		if (!mInitializedScreen[screen]) {
			mInitializedScreen[screen] = true;
			assignClickListeners(screen);
			updateAllButtonsStates(screen, false);	
			recolorScreen(screen);
		}
		if (screen == CALL_SCREEN) {
			mDtmfPanelHandler = new DeadDtmfPanelHandler(this);
			mAnswerPanelHandler = new DeadAnswerPanelHandler(this);
			mProximityHandler = new DeadProximityHandler(this);
			mAudioOutputHandler = new DeadAudioOutputHandler(this);
		} else if (screen == VIDEO_SCREEN && isVideo()) {
			
			mHandler.post(new Runnable() {
				@Override public void run() {
					mUnified.viewPager.setCurrentItem(CALL_SCREEN, true);
					mUnified.viewPager.setCurrentItem(VIDEO_SCREEN, true);
				}
			});
		}
		refreshUi();	
	}
	
	@Override
	public void onCaptureDevicesListUpdated() {	
		updateUiVisibilities(VIDEO_SCREEN);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		continueOnCreate();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		deleteActivityInApplication();
		if (mAnswerPanelHandler != null )  {
			mAnswerPanelHandler.destroy();
		}
		UiStorage.get().clear(DeadCallActivity.class.getSimpleName().hashCode());
	}
	
	@Override
	public void onDeviceOrientationChanged(VideoData.EOrientation orientation) {
		updateOrientation(orientation);
	}
	
	@Override
	public void onExplanationDialogResult(int requestCode, boolean isGranted) {

		super.onExplanationDialogResult(requestCode, isGranted);

		switch (requestCode) {
            case 113:
				if (!isGranted) {
					onMicrophoneMuteChanged();
                }
				break;
        }
	}

	@Override
	public void onForceCallUi() {
	}
	

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean isHandled = true;
		
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK: {
				if (mDtmfPanelHandler != null && mDtmfPanelHandler.isDtmfShown()) {
					mDtmfPanelHandler.hideDtmfKeypad();
					Log.d(TAG, "DTMF keypad hidden, update proximity sensor");
					updateProximitySensor();
				} else {
					finish();
				}
				break;
			}
			case KeyEvent.KEYCODE_MENU: {
				break;
			}
			default : { isHandled = super.onKeyDown(keyCode, event); }
		}
		return isHandled;
	}

	@Override
	public boolean onMenuItemClick(MenuItem item) {
		return onOptionsItemSelected(item);
	}
	
	@Override
	public void onMicrophoneMuteChanged() {
		if (getCallScreen() != null) {
			boolean isChanged = getCallScreen().callPanel.mute.isActive();
			if (isChanged) { 
				Log.d(TAG, "Call mute state changed to " + "OFF");
				getCallScreen().callPanel.mute.setActive(false, false);
			} else {
				Log.d(TAG, "Call mute state hasn't changed, it's " + "OFF");
			}
		}
		if (getVideoScreen() != null) {
			boolean isChanged = getVideoScreen().muteOnOff.isActive();
			if (isChanged) { 
				Log.d(TAG, "Video mute state changed to " + "OFF");
				getVideoScreen().muteOnOff.setActive(false,false);
			} else {
				Log.d(TAG, "Video mute state hasn't changed, it's " + "OFF");
			}
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		boolean isHandled = true;
		
		super.onOptionsItemSelected(item);
		
		if (item.getItemId() == R.id.miShowStatistics) {
		    
		} else if (item.getItemId() == R.id.miTransfer){
		    
		} else if (item.getItemId() == R.id.miCallPark) {

		} else if (item.getItemId() == R.id.miRemoveVideo) {
		
		} else if (item.getItemId() == R.id.miAddVideo) {
		
			if (getActiveCall() != null) {
				mSwipeAdapter.setCurrentItem(VIDEO_SCREEN, true, true);
			}
			return isHandled;
		} else if (item.getItemId() == R.id.miPushToCell) {

		}
		
		closeOptionsMenu();
		return false;
	}

	@Override
	protected void onPause() {
		super.onPause();
		Log.d(TAG, "Pausing screen..");
		onBecameBackground();
		mIsPaused = true;
		updateCallHeads();
	}


	@Override
	public void onPhoneDataLoaded() {	
		super.onPhoneDataLoaded();
		refreshUi();
		if (mAnswerPanelHandler!=null) mAnswerPanelHandler.onPhoneDataChanged(getIncomingCall(), getOtherCall());
		if (getPhoneState() == IPhoneCtrlEvents.EPhoneState.eInCall) mHandler.postDelayed(new Runnable() { @Override public void run() { updateDtmfForVoiceMail(); } }, 500);
	}
	
	@Override
	public void onPoorNetworkQuality(boolean poor) {
		if (getCallScreen() != null) getCallScreen().infoBars.poorContainer.setVisibility(View.GONE);
		if (getVideoScreen() != null) getVideoScreen().poorContainer.setVisibility(View.GONE);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		boolean isHandled = true;

		super.onPrepareOptionsMenu(menu);

		menu.removeItem(R.id.miExit);
		menu.removeItem(R.id.miSignOut);


		if (getPhoneState() == IPhoneCtrlEvents.EPhoneState.eIncomingVoipCall || getPhoneState() == IPhoneCtrlEvents.EPhoneState.eRinging) {

			isHandled = false;

		} else {

			IGuiKey key = ClientConfig.get().getGuiKeyMap().getGuiKeyByName("CallStatisticsSystemMenu");
			EGuiVisibility enabled = ClientConfig.get().getGuiVisibility(key);
			if (enabled != null && enabled == EGuiVisibility.Enabled) {
				menu.add(Menu.NONE, R.id.miShowStatistics, Menu.NONE, LocalString.getStr(com.google.android.gms.R.string.tCallStatistics))
						.setIcon(R.drawable.icon_statistics);
			}

			//Transfer controls
			if (getActiveCall() != null && !isConference()) {

				// not offered when two calls belong to different accounts
				boolean transferAllowed = !((getCalls().size() > 1) &&
						!getCalls().get(0).getAccountNickname().equalsIgnoreCase(getCalls().get(1).getAccountNickname()));

				// A transfer is blocked only when two calls belong to accounts with different
				// nicknames, compared without case, so "Work" and "work" still allow it. It is
				// also hidden only when the branding visibility is exactly Hidden.
				boolean transferHide = ClientConfig.get().getGuiVisibility(ClientConfig.get().getGuiKeyMap().getGuiKeyByName("CallControlTransfer")) ==  EGuiVisibility.Hidden;
				if (transferAllowed &&  !transferHide) {

					// With two calls, the transfer item names the other call's display string;
					// otherwise it keeps the plain label.
					String contactName = null;
					if (getCalls().size() > 1 && getOtherCall() != null) {
						contactName = getOtherCall().getCallDisplayString(false);
					}

					if (contactName == null) {
						menu.add(Menu.NONE, R.id.miTransfer, Menu.NONE, LocalString.getStr(com.google.android.gms.R.string.tTransfer))
								.setIcon(R.drawable.btn_transfer_small);
					} else {
						menu.add(Menu.NONE, R.id.miTransfer, Menu.NONE, LocalString.getStr(com.google.android.gms.R.string.callTransferLog) + " " + contactName)
								.setIcon(R.drawable.btn_transfer_small);
					}
				}
			}

			// Only one video item is added: remove video while video is active, otherwise add
			// video when video is enabled.
			if (getActiveCall() != null && !isConference()) {
				if (isVideo())
					menu.add(Menu.NONE, R.id.miRemoveVideo, Menu.NONE, LocalString.getStr(com.google.android.gms.R.string.tRemoveVideo))
							.setIcon(R.drawable.menu_camera);
				else if (isVideoEnabled())
					menu.add(Menu.NONE, R.id.miAddVideo, Menu.NONE, LocalString.getStr(com.google.android.gms.R.string.tAddVideo))
							.setIcon(R.drawable.menu_camera);
			}
		}

		return isHandled;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		Log.d(TAG, "Resuming screen..");
		refreshUi();
		onBecameForeground();
		mIsPaused = false;
		updateCallHeads();
		recolorBoth();

		VideoCaptureAndroid.setAppFg(true);

	}
	
	@Override
	protected void onStart() {
		super.onStart();
		continueOnStart();
	}
	
	@Override
	public void onStop() {
		super.onStop();
		continueOnStop();
	}
	
	@Override
	public void onVideoStateChanged(VideoData.EVideoState state, VideoData data) {
		super.onVideoStateChanged(state, data);
		// Switch to call screen from video screen, if video call was turned off
		if (getActiveCall() != null && data.getCallId() == getActiveCall().getCallId() &&
				((state == VideoData.EVideoState.Stopped) || (state == VideoData.EVideoState.Paused)))
			mSwipeAdapter.setCurrentItem(CALL_SCREEN, true, false);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		Log.d(TAG, "onWindowFocusChanged: hasFocus = " + hasFocus);
		updateCallHeads();
	}

	/**
	 * Recolors the shared container first, then each page.
	 */
	public void recolorBoth() {
		mUnified.recolor((ViewGroup)findViewById(android.R.id.content));
		recolorScreen(CALL_SCREEN);
		recolorScreen(VIDEO_SCREEN);
	}

	/**
	 * Recolors only when the DoCallScreenRecoloring setting is on, and skips a page whose wrapper
	 * is not available.
	 */
	public void recolorScreen(int screen) {
		String screenName = (screen == CALL_SCREEN) ? "CALL" : "VIDEO";
		if (Controllers.get().settings.getBool(ESetting.DoCallScreenRecoloring)) {
			Log.d(TAG, "Recoloring screen.." + screenName);
			if (screen == CALL_SCREEN && getCallScreen() != null)
				getCallScreen().recolor(getCallScreenLayout());
			else if (screen == VIDEO_SCREEN && getVideoScreen() != null)
				getVideoScreen().recolor(getVideoScreenLayout());
		} else {
			Log.d(TAG, "Recoloring disabled, ignoring request");
		}
	}

	/**
	 * Brightening and darkening are opposites, so this passes the inverted flag to
	 * darkenWholeScreen.
	 */
	public void setScreenToBright(boolean brightness) {
		Log.d(TAG, "Screen bright.. " + brightness);
		darkenWholeScreen(!brightness);
	}


	/**
	 * The indicator is visible only in the eInCall state with an active call that is held at
	 * neither end. For example, quality 2 shows the fair text, icon and color on both pages.
	 * Quality 7, or any negative value, throws on the table lookup and is caught, which shows the
	 * unknown entries.
	 */
	protected void updateCallQualityIndicator(int quality) {
		boolean active = (getActiveCall() != null) && (!getActiveCall().getOnHold()&&!getActiveCall().getRemoteHold());
		boolean visible = (getPhoneState() == IPhoneCtrlEvents.EPhoneState.eInCall) && active;
		if (getCallScreen() != null)
			getCallScreen().infoBars.callQualityContainer.setVisibility(visible ? View.VISIBLE : View.GONE);
		if (getVideoScreen() != null)
			getVideoScreen().callQualityContainer.setVisibility(visible ? View.VISIBLE : View.GONE);
		if (visible) {

			String qualityString;
			Drawable qualityImage;
			int qualityColor;

			try {
				qualityString = getString(CALL_QUALITY_STRINGS[quality]);
				qualityImage = getResources().getDrawable(CALL_QUALITY_IMAGES[quality]);
				qualityColor = getResources().getColor(CALL_QUALITY_COLORS[quality]);
			} catch (Exception e) {
				Log.e(TAG, "Invalid call quality constant!", e);
				qualityString = getString(com.google.android.gms.R.string.tCallQualityUnknown);
				qualityImage = getResources().getDrawable(R.drawable.ic_connectionhealth_unknown);
				qualityColor = getResources().getColor(R.color.call_quality_unknown);
			}
			if (getCallScreen() != null) {
				getCallScreen().infoBars.callQualityText.setText(qualityString);
				getCallScreen().infoBars.callQualityText.setTextColor(qualityColor);
				getCallScreen().infoBars.callQualityIcon.setImageDrawable(qualityImage);
			}
			if (getVideoScreen() != null) {
				getVideoScreen().callQualityText.setText(qualityString);
				getVideoScreen().callQualityText.setTextColor(qualityColor);
				getVideoScreen().callQualityIcon.setImageDrawable(qualityImage);
			}
		}
	}

	/**
	 * While a call is coming in, the encryption and recording bars are both hidden. Otherwise the
	 * encryption icon follows the active call's audio encryption, and the recording bar stays
	 * hidden.
	 */
	protected void updateInfoBars() {
		if (getIncomingCall() != null && getCallScreen() != null) {
			getCallScreen().infoBars.encrypted.setVisibility(View.GONE);
			getCallScreen().infoBars.recordingContainer.setVisibility(View.GONE);
		} else {
			if (getActiveCall() != null && getCallScreen() != null)
				getCallScreen().infoBars.encrypted.setVisibility(getActiveCall().getIsAudioEncrypted() ? View.VISIBLE:View.GONE);

			if (getCallScreen() != null) getCallScreen().infoBars.recordingContainer.setVisibility(View.GONE);

		}
	}


}
