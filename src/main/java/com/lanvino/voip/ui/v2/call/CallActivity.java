/*
 * Runs the in-call screen as a two-page ViewPager, with the audio call page at index 0 and the
 * video page at index 1; each page's fragment hands back a wrapper holding its views. Click
 * listeners are wired once per page when its fragment reports creation. Phone, video, audio-route
 * and contact events all funnel into refreshUi, which recomputes what is shown. Button states are
 * first collected in a map from the base class, then applied to the views in one pass. A
 * one-second Runnable on mHandler drives the call timer, the blinking recording icon and the
 * auto-hiding video header until onStop clears the handler.
 */
package com.lanvino.voip.ui.v2.call;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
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
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnticipateInterpolator;
import android.view.animation.BounceInterpolator;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.lanvino.common.BriaApplication;
import com.lanvino.common.controller.ClientConfig;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.commlog.ICommLog;
import com.lanvino.common.controller.contact.local.data.ContactFullInfo;
import com.lanvino.common.controller.phone.EPhoneAudioOutput;
import com.lanvino.common.controller.phone.IPhoneCtrlEvents.EPhoneState;
import com.lanvino.common.controller.remotedebug.RemoteDebugException;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.EGuiVisibility;
import com.lanvino.common.controller.settings.branding.EVideoRenderingMode;
import com.lanvino.common.controller.settings.branding.IGuiKey;
import com.lanvino.common.controller.video.VideoData;
import com.lanvino.common.controller.video.VideoData.EOrientation;
import com.lanvino.common.controller.video.VideoData.EVideoState;
import com.lanvino.common.customelements.internal.AnimationUtils;
import com.lanvino.common.customelements.internal.RemoteBitmapUtils;
import com.lanvino.common.observers.ICallStateObserver.ECallStates;
import com.lanvino.common.observers.ICallStateObserver.EMediaStatus;
import com.lanvino.common.permission.PermissionHandler;
import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.common.uiframework.helpers.UiStorage;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Threading;
import com.lanvino.common.util.Utils;
import com.lanvino.voip.controller.service.BriaVoipService;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.custom.CustomToast;
import com.lanvino.voip.ui.phone.call.CallScreenWrapper;
import com.lanvino.voip.ui.phone.call.UnifiedCallScreenWrapper;
import com.lanvino.voip.ui.phone.call.VideoScreenWrapper;
import com.lanvino.voip.ui.phone.core.CallStatisticsDialog;
import com.lanvino.voip.ui.phone.helpers.CallContactLoader;
import com.lanvino.voip.uicontroller.EActivityState;
import com.rendator.sdk.android.VideoRenderGLES20;
import com.solmetro.gd.R;

import java.util.List;
import java.util.Map;

//*******************************************************************
// This is main activity for call, conference or video call handling.
//*******************************************************************

public class CallActivity extends AbstractCallActivity implements PopupMenu.OnMenuItemClickListener {
	private static final String 		TAG = CallActivity.class.getSimpleName();
	/**
	 * Page positions in the ViewPager; they also index mInitializedScreen, so they must stay 0 and
	 * 1.
	 */
	private static final int 			CALL_SCREEN = 0;
	private static final int 			VIDEO_SCREEN = 1;
	/**
	 * Number of one-second timer ticks before the video header may auto-hide; with 5 the check
	 * passes on ticks 5, 10, 15 and so on.
	 */
	private static final int 			FULLSCREEN_TIMEOUT = 5;
	/**
	 * Indexed directly by the call-quality value from the phone controller. The three arrays must
	 * keep the same length and order, because updateCallQualityIndicator reads the same index from
	 * each; a value outside 0..3 falls into that method's catch block.
	 */
	private static final int[] 			CALL_QUALITY_IMAGES = { R.drawable.ic_connectionhealth_unknown, 
																R.drawable.ic_connectionhealth_good, 
																R.drawable.ic_connectionhealth_fair,
																R.drawable.ic_connectionhealth_poor, };
	/**
	 * Color resources matched by position to CALL_QUALITY_IMAGES.
	 */
	private static final int[] 			CALL_QUALITY_COLORS = { R.color.call_quality_unknown,
																R.color.call_quality_good,
																R.color.call_quality_fair,
																R.color.call_quality_poor, };
	/**
	 * String resources matched by position to CALL_QUALITY_IMAGES.
	 */
	private static final int[] 			CALL_QUALITY_STRINGS = { com.google.android.gms.R.string.tCallQualityUnknown,
																 com.google.android.gms.R.string.tCallQualityGood,
																 com.google.android.gms.R.string.tCallQualityFair,
																 com.google.android.gms.R.string.tCallQualityPoor, };

	/**
	 * Cached by getCallScreen once the call-page fragment supplies a non-null wrapper; stays null
	 * and is re-queried until then.
	 */
	private CallScreenWrapper 			mCallScreen;
	/**
	 * Created together with the DTMF and audio-output handlers each time the call page reports
	 * creation; destroyed in onDestroy.
	 */
	private AnswerPanelHandler			mAnswerPanelHandler;
	private DtmfPanelHandler 			mDtmfPanelHandler;
	/**
	 * Created only when the UseProximitySensor setting is on, so every use is null-checked.
	 */
	private ProximityHandler			mProximityHandler;
	private AudioOutputHandler 			mAudioOutputHandler;
	/**
	 * Built anew on each tap of the menu button; dismissed, detached and cleared in onStop.
	 */
	private PopupMenu 					mPopupOptionsMenu;
	/**
	 * Serves both as the pager's adapter and as its page-change listener (see onCreate).
	 */
	private CallActivityPager 	        mSwipeAdapter;
	private UnifiedCallScreenWrapper    mUnified;
	private VideoScreenWrapper          mVideoScreen;
	/**
	 * Main-thread handler for the repeating timer and every delayed page switch; onStop removes
	 * everything queued on it.
	 */
	private Handler 					mHandler = new Handler();
	/**
	 * Non-null while the repeating timer is scheduled; refreshCurrentUi starts the timer only when
	 * this is null, and onStop nulls it so the next refresh restarts it.
	 */
	private Runnable 					mRepeater;
	/**
	 * Timer period in milliseconds (one second).
	 */
	private int 						mInterval = 1 * 1000;
	/**
	 * Counts timer ticks for the header auto-hide; every path that shows the video header resets
	 * it to 0, so hiding happens FULLSCREEN_TIMEOUT ticks after the header was last shown.
	 */
	private int 						mRepeatCounter = 0;
	/**
	 * Capture and remote render surfaces obtained from the video controller and attached to this
	 * screen's containers; null while detached.
	 */
	private VideoRenderGLES20 			mLocalVideoSurface;
	private VideoRenderGLES20 			mRemoteVideoSurface;
	/**
	 * One flag per page so listeners, initial button states and recoloring are applied only once,
	 * even if onCallScreenCreated fires again for that page.
	 */
	private boolean[] 					mInitializedScreen = new boolean[2];
	/**
	 * Remembers that video was already active, so refreshUi jumps to the video page only once per
	 * video start instead of on every refresh.
	 */
	private boolean 					mIsVideoEx;
	/**
	 * Backs isWholeScreenDarkened; while true, dispatchKeyEvent and dispatchTouchEvent swallow all
	 * input.
	 */
	private boolean 					mIsScreenDarkened;
	
	/**
	 * True between onPause and onResume; updateCallHeads combines it with window focus.
	 */
	boolean 							mIsPaused = false;

	/**
	 * Non-null while the statistics dialog is up; updateProximitySensor keeps the sensor off while
	 * it shows, and the cancel listener nulls it.
	 */
	CallStatisticsDialog 				mCallStatsDialog;

	/**
	 * Attaches the video controller's capture surface to the local video container the first time,
	 * then on every call refreshes its rotation, visibility and stacking. Does nothing when there
	 * is no video controller or video page.
	 */
	private void addCameraPreview() {
		if (Controllers.get().video != null && getVideoScreen() != null) {
			if(mLocalVideoSurface == null) {
				mLocalVideoSurface = (VideoRenderGLES20)Controllers.get().video.getCapturingSurface();
				mLocalVideoSurface.setRenderingMode(EVideoRenderingMode.CenterCrop.ordinal());
				mLocalVideoSurface.setClickable(true);

				// A View can have only one parent, so the surface is detached from any previous
				// container before addView; otherwise addView would throw.
				if (mLocalVideoSurface.getParent() != null && mLocalVideoSurface.getParent() instanceof ViewGroup) {
					((ViewGroup) mLocalVideoSurface.getParent()).removeView(mLocalVideoSurface);
				}

				getVideoScreen().localVideoContainer.addView(mLocalVideoSurface, new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.FILL_PARENT,
						RelativeLayout.LayoutParams.FILL_PARENT));
			}

	        // Rotation is set on every call, not just on first attach, so a surface that is
	        // already attached follows the current device orientation.
	        mLocalVideoSurface.setRenderingRotation(Controllers.get().video.getDeviceOrientation().getDegrees());
			mLocalVideoSurface.setVisibility(View.VISIBLE);
			// setZOrderMediaOverlay is a SurfaceView call; it stacks this surface above other
			// media surfaces in the window, such as the remote video, so the preview is not hidden
			// behind it.
			mLocalVideoSurface.setZOrderMediaOverlay(true);

			getVideoScreen().localVideoContainer.bringToFront();
			mLocalVideoSurface.bringToFront();
		}
	}
	
	/**
	 * Always replaces the remote render surface: any current one is detached first, then the
	 * controller's surface is put into the shared remote container of the unified screen, not into
	 * the video page.
	 */
	private void addRemoteVideoSurface() {
		if(mRemoteVideoSurface != null) {
			removeRemoteVideoSurface();
		}
		
		if(Controllers.get().video != null) {
			mRemoteVideoSurface = (VideoRenderGLES20)Controllers.get().video.getRemoteVideoSurface();
			mRemoteVideoSurface.setRenderingMode(EVideoRenderingMode.Custom.ordinal());
			// Rotation comes from the current device orientation; later changes arrive through
			// updateOrientation and onVideoStateChanged.
			mRemoteVideoSurface.setRenderingRotation(Controllers.get().video.getDeviceOrientation().getDegrees());
			ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
					android.view.ViewGroup.LayoutParams.FILL_PARENT,
					android.view.ViewGroup.LayoutParams.FILL_PARENT);

			if (mRemoteVideoSurface.getParent() != null && mRemoteVideoSurface.getParent() instanceof ViewGroup) {
				((ViewGroup) mRemoteVideoSurface.getParent()).removeView(mRemoteVideoSurface);
			}

			mUnified.remoteVideoContainer.addView(mRemoteVideoSurface, params);
			mRemoteVideoSurface.bringToFront();
			// Any touch on the pager brings back a hidden video header and restarts the auto-hide
			// count. Returning false leaves the event to the pager, so swiping between pages still
			// works.
			mUnified.viewPager.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, android.view.MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						// This condition is true only when the video page exists and its header is
						// not visible.
						if (((getVideoScreen() != null && getVideoScreen().header.getVisibility() == View.VISIBLE) || getVideoScreen() == null)==false) {
							mRepeatCounter = 0;
							showVideoHeader();
						}
					}

					return false;
				}
			});
		}
	}

	/**
	 * Wires the buttons of one page; onCallScreenCreated calls it once per index, guarded by
	 * mInitializedScreen.
	 */
	private void assignClickListeners(int index) {
		if (index == CALL_SCREEN) {
			getCallScreen().callPanel.menu.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The popup is filled by this activity's own onPrepareOptionsMenu, and item
					// taps go through onMenuItemClick to onOptionsItemSelected.
					mPopupOptionsMenu = new PopupMenu(CallActivity.this, v);
					CallActivity.this.onPrepareOptionsMenu(mPopupOptionsMenu.getMenu());
		            mPopupOptionsMenu.show();
		            mPopupOptionsMenu.setOnMenuItemClickListener(CallActivity.this);
				}
			});

			getCallScreen().callPanel.speaker.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// toggleSpeakerphone returns the resulting state, and the button is set from
					// that value rather than from its own toggle.
					boolean on = Controllers.get().phone.toggleSpeakerphone();
					getCallScreen().callPanel.speaker.setChecked(on);
					// In a conference the speaker state is kept on the phone controller; for a
					// single call it is stored on the CallData and, when there is one, on the
					// call's VideoData.
					if (isConference()) {
						Controllers.get().phone.setConferenceSpeakerState(on);
					} else {
						if (getActiveCall() != null) {
							getActiveCall().setSpeakerphoneMode(on);
							VideoData vd = Controllers.get().video.getVideoData(getActiveCall().getCallId());
							if (vd != null) {
								vd.setSpeakerPhone(on);
							}
						}
					}
					// In audio-only calls the proximity sensor has to follow the speaker:
					// updateProximitySensor turns it off while the speaker button is checked.
					if (!isVideo()) {
						Log.d(TAG, "Speaker switched during no video, update proximity sensor");
						updateProximitySensor();
					}
				}
			});

			getCallScreen().callPanel.output.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (getCallScreenLayout() != null) {
						mAudioOutputHandler.showOutputChooser(getCallScreenLayout());
					}
				}
			});

			getCallScreen().callPanel.hold.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (isConference()) {
						// Holding or resuming call, when in conference different logic has to be used
						for(CallData cd : getCallsInConference()) {
							if (cd.getOnHold()) {
							    // resume returns false when it fails, and redoToggleState then
							    // reverts the button's visual toggle so it does not show a state
							    // the call never reached.
							    if(!Controllers.get().phone.resume(cd.getCallId())) {
                                    getCallScreen().callPanel.hold.redoToggleState();
                                }
							} else {
								Controllers.get().phone.hold(cd.getCallId());
							}
						}
					} else {
						if (getActiveCall() != null) {
							if (getActiveCall().getOnHold()) {
							    if(!Controllers.get().phone.resume(getActiveCall().getCallId())) {
							        getCallScreen().callPanel.hold.redoToggleState();
							    }
							} else {
								Controllers.get().phone.hold(getActiveCall().getCallId());
							}
						}
					}
				}
			});

			getCallScreen().callPanel.dtmf.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// If there is a call and DtmfPanelHandler is present
					if (getActiveCall() != null && mDtmfPanelHandler != null) {
						// If dtmf pad isn't currently shown, show it
						if (mDtmfPanelHandler.isDtmfShown() == false) {
							mDtmfPanelHandler.showDtmfKeypad();
							// The sensor stays off while the keypad is up; refreshUi keeps it off
							// for as long as isDtmfShown is true, and the Back handler
							// re-evaluates it after hiding the keypad.
							if (mProximityHandler != null) {
								Log.d(TAG, "Show DTMF keypad, deactivate proximity sensor");
								mProximityHandler.deactivateProximitySensor();
							}
						}
					}
				}
			});

			getCallScreen().callPanel.mute.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Muting needs RECORD_AUDIO. Without it a request is made with code 113, and
					// onExplanationDialogResult resyncs the mute button when that request is
					// refused.
					if (PermissionHandler.checkPermission(CallActivity.this, Manifest.permission.RECORD_AUDIO)) {
						Controllers.get().phone.setMicrophoneMute(!Controllers.get().phone.isMicrophoneMuted());
					} else {
						PermissionHandler.requestPermission(CallActivity.this, Manifest.permission.RECORD_AUDIO,
								113, LocalString.getStr(com.google.android.gms.R.string.tPermissionMicrophone), CallActivity.this);
					}
				}
			});

			getCallScreen().callPanel.mergeCalls.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Merging joins the active call with the first held call; with no held call,
					// or no active call, an error toast is shown instead.
					CallData left = getActiveCall();
					CallData right = getHeldCalls().size() > 0 ? getHeldCalls().get(0) : null;
					if (left != null && right != null)  {
						// check the current state of speaker button
						boolean on = Controllers.get().phone.isSpeakerphoneOn();
						// If the speaker is on it is toggled, and the value toggleSpeakerphone
						// returns becomes the conference speaker state; if it is off, false is
						// stored.
						if (on) {
						    on = Controllers.get().phone.toggleSpeakerphone();
						}

						Controllers.get().phone.setConferenceSpeakerState(on);

						// Server conferencing is used only when the feature is on and
						// ServerConfURI is non-empty; a null or empty URI falls back to the local
						// conference call.
						if (Controllers.get().settings.getBool(ESetting.FeatureServerConferencing)
								&& Controllers.get().settings.getStr(ESetting.ServerConfURI) != null
								&& Controllers.get().settings.getStr(ESetting.ServerConfURI).length() > 0) {
							Controllers.get().phone.serverConference(left.getCallId(), right.getCallId());
						} else {
							Controllers.get().phone.conference();
						}
					} else {
						Log.e(TAG, "Error merging calls!");
						CustomToast.makeCustText(CallActivity.this, com.google.android.gms.R.string.tPhoneTabConferenceNotAllowed, Toast.LENGTH_SHORT).show();
					}
				}
			});

			getCallScreen().callPanel.splitConference.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Splitting is only attempted with exactly two conference legs.
					if (getCallsInConference().size() == 2) {
						Controllers.get().phone.splitConference();
					} else {
						Log.e(TAG, "Error splitting calls!");
						CustomToast.makeCustText(CallActivity.this, com.google.android.gms.R.string.tPhoneTabSplitConferenceNotPossible, Toast.LENGTH_SHORT).show();
					}
				}
			});
			
			getCallScreen().hangup.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Ends every conference leg one by one; outside a conference it ends the
					// active call, or every call when there is no active one.
					if (isConference()) {
						for(CallData cd : getCallsInConference()) {
							Controllers.get().phone.hangup(cd.getCallId());
						}
					} else {
						if (getActiveCall() != null) {
							Controllers.get().phone.hangup(getActiveCall().getCallId());
						} else {
							Controllers.get().phone.hangupAll();
						}
					}
				}
			});

			getCallScreen().swapCalls.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (getActiveCall() != null) {
						// The keypad is closed first because after swapping it would send tones to
						// the wrong call.
						if (mDtmfPanelHandler != null && mDtmfPanelHandler.isDtmfShown()) {
							mDtmfPanelHandler.hideDtmfKeypad();
						}

						// When the active call is itself on hold, every other held call is resumed
						// instead of swapping. Otherwise the controller's swap exchanges the
						// active and held calls.
						if(getActiveCall().getOnHold()) {
							for (CallData cd : getHeldCalls()) {
								if(cd.getCallId() != getActiveCall().getCallId()) {
									Controllers.get().phone.resume(cd.getCallId());
								}
							}
						} else {
							Controllers.get().phone.swap();
						}
					}
				}
			});

			getCallScreen().callPanel.addCall.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The add-call flag tells the main screen why it was opened; onStart clears it
					// again when this activity comes back.
					Controllers.get().phone.setAboutToAddCall(true);
					startActivity(new Intent(CallActivity.this, MainActivity.class));
					finish();
				}
			});

			getCallScreen().chevron.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The chevron hides itself when there is no call or no matched contact to
					// open.
					if(getActiveCall() == null || getActiveContact() == null) {
						getCallScreen().chevron.setVisibility(View.GONE);
						return;
					}

					// As with adding a call, the pending-contact flag is reset to null in onStart.
					Controllers.get().contacts.setAboutToViewContact(getActiveContact());
					startActivity(new Intent(CallActivity.this, MainActivity.class));
					finish();

				}
			});
		} else if (index == VIDEO_SCREEN) {
			getVideoScreen().muteOnOff.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Unlike the call page's mute button, this one toggles mute without a
					// RECORD_AUDIO check.
					Controllers.get().phone.setMicrophoneMute(!Controllers.get().phone.isMicrophoneMuted());
				}
			});

			getVideoScreen().tapToSend.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (getActiveCall() != null) {
						VideoData vd = Controllers.get().video.getVideoData(getActiveCall().getCallId());
						if (vd != null) {
							// The capture result becomes the send flag, so a failed start leaves
							// the call marked as not sending.
							boolean res = Controllers.get().video.startCapturing(getActiveCall().getCallId());
							vd.setSendLocalVideo(res);
							updateLocalVideoSurface();
						}
					}
				}
			});

			getVideoScreen().cameraOnOff.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (getActiveCall() != null) {
						VideoData vd = Controllers.get().video.getVideoData(getActiveCall().getCallId());
						if (vd != null) {
							// Flips local capture on or off. The send flag is set to true only
							// when startCapturing succeeds, and the preview is re-evaluated either
							// way.
							if (vd.getSendLocalVideo()) {
								Controllers.get().video.stopCapturing(getActiveCall().getCallId());
								vd.setSendLocalVideo(false);
							} else {
								boolean res = Controllers.get().video.startCapturing(getActiveCall().getCallId());
								if (res) {
									vd.setSendLocalVideo(true);
								}
							}
							updateLocalVideoSurface();
						}
					}
				}
			});

			getVideoScreen().cameraFrontBack.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (getActiveCall() != null && Controllers.get().video != null) {
						VideoData vd = Controllers.get().video.getVideoData(getActiveCall().getCallId());
						// A toast is shown when the call has no video data or the device cannot
						// switch cameras.
						if (vd != null && Controllers.get().video.isSwapCapturingDeviceSupported()) {
							Controllers.get().video.swapCapturingDevice(vd.getCallId());
						} else {
							String str = getResources().getString(com.google.android.gms.R.string.tSorryNoAvailableCamera);
							CustomToast.makeCustText(CallActivity.this, str, Toast.LENGTH_SHORT).show();
						}
					}
				}
			});
		}
	}

	/**
	 * Clears the application-wide current-activity reference only while it still points at this
	 * instance, so an activity registered later is not unset.
	 */
	private void deleteActivityInApplication() {
		if (equals(BriaApplication.getCurrentActivity())) {
			BriaApplication.setCurrentActivity(null);
		}
	}
	
	/**
	 * Builds a conference participant label. If the formatted display name is null or empty it is
	 * normalised to a single space and then replaced by the formatted remote user, prefixed with
	 * the contact method when there is one; for example contact method "SIP" and user "1000" give
	 * "SIP: " followed by the formatted "1000".
	 */
	private String getRemoteDisplayName(CallData call) {
		String remoteRaw = Controllers.get().phone.getFormattedNumber(call.getRemoteDisplayName(), false);
		remoteRaw = (remoteRaw == null || remoteRaw.equals("")) ? " " : remoteRaw;
		if (remoteRaw.equals(" ")) {
			if (!TextUtils.isEmpty(call.getContactMethod())){
				remoteRaw = call.getContactMethod() + ": " + Controllers.get().phone.getFormattedNumber(call.getRemoteUser(), false);
			} else {
				remoteRaw = Controllers.get().phone.getFormattedNumber(call.getRemoteUser(), false);
			}
		}

		return remoteRaw;
	}

	/**
	 * Slides the header up and moves the info bars container up by the header height plus one
	 * density_pixel dimension, so the bars follow the header; a 120 px header and 2 px padding
	 * give an offset of -122.
	 */
	@SuppressLint("NewApi")
    private void hideVideoHeader() {
		int nHeadH = getVideoScreen().header.getHeight();
		int nPad = getResources().getDimensionPixelSize(R.dimen.density_pixel);
		AnimationUtils.hideSlideUp(getVideoScreen().header, null, new AnticipateInterpolator());
		AnimationUtils.hideSlideUp(getVideoScreen().infoBarsContainer, null, new AnticipateInterpolator(), -1*nHeadH - nPad, false);
	}
	
	/**
	 * Builds a throwaway popup menu only to run onPrepareOptionsMenu on it, and reports true when
	 * no items were added. updateSpecificButtonsStates uses this to disable the menu button.
	 */
	private boolean isOptionsMenuEmpty() {
		boolean res = false;

		PopupMenu pum = new PopupMenu(this, null);
		onPrepareOptionsMenu(pum.getMenu());
		if (pum.getMenu().size() == 0) {
			res = true;
		}

		return res;
	}
	
	private boolean isSystemScreenRotationEnabled() {
		// ACCELEROMETER_ROTATION is 1 when system auto-rotate is on; a missing value reads as 0,
		// so the result is false.
		return Settings.System.getInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0) == 1;
	}
	
	/**
	 * True only for a single, non-conference call on a video-enabled account that neither side has
	 * on hold, while the phone is in eInCall; a missing video controller or active call gives
	 * false.
	 */
	public boolean isVideoEnabled() {
		// Check if account has video enabled
		return 	Controllers.get().video != null &&
				getActiveCall() != null &&
				Controllers.get().accounts.isVideoEnabled(Controllers.get().accounts.getAccount(getActiveCall().getAccountNickname())) &&
				!getActiveCall().getOnHold() &&
				!getActiveCall().getRemoteHold() &&
				Controllers.get().phone.isConferenceCall() == false &&
				getPhoneState() == EPhoneState.eInCall;
	}

	/**
	 * Refreshes the given page's views, starting the repeating timer first if it is not running.
	 * It returns early when that page's wrapper is not available yet.
	 */
	private void refreshCurrentUi(int screenIndex) {
		if (mRepeater == null) {
			startIntervalTimer();
		}

		boolean poorNetworkIndicatorFlag = Controllers.get().phone.getPoorNetworkIndicatorFlag();

		if (screenIndex == CALL_SCREEN) {
			if (getCallScreen() == null) {
				return;
			}

			// The steps below rely on a non-null call screen; updateContactRelatedViews runs after
			// updateCallInfo, so its choice of name line wins.
			updateAccountInfo();

			// Update poor network container
			onPoorNetworkQuality(poorNetworkIndicatorFlag);

			updateUiVisibilities(screenIndex);
			updateSpeakerButton();
			updateHoldButton();
			updateCallInfo();
			updateInfoBars();
			updateContactRelatedViews();
		} else if (screenIndex == VIDEO_SCREEN) {
			if (getVideoScreen() == null) {
				return;
			}

			updateUiVisibilities(screenIndex);
		}

		// These three apply to both pages, so they run whichever page was refreshed.
		onMicrophoneMuteChanged();
		updatePageIndicator();
		updateCallQualityIndicator(Controllers.get().phone.getCallQuality());
	}

	/**
	 * The central refresh used by lifecycle and phone events: it refreshes the visible page, syncs
	 * both video surfaces and the header, picks the page to show, and sets the proximity sensor.
	 */
	private void refreshUi() {
		if (mUnified.viewPager.getCurrentItem() == CALL_SCREEN && getCallScreen() != null) {
			refreshCurrentUi(CALL_SCREEN);
		} else if(mUnified.viewPager.getCurrentItem() == VIDEO_SCREEN && getVideoScreen() != null) {
			refreshCurrentUi(VIDEO_SCREEN);
		}

		// Surfaces are updated whatever page is current, so video is attached or removed before
		// the page switch below.
		updateRemoteVideoSurface();
		updateLocalVideoSurface();
		updateVideoControls();
		mSwipeAdapter.updateVideoAvailability();
		
		VideoData.EVideoState videoState = null;
		if (getActiveCall() != null) {
			VideoData vd = Controllers.get().video.getVideoData(getActiveCall().getCallId());
			if (vd != null) {
				videoState = vd.getState();
			}
		}
	
		// The call page is forced when the adapter offers one page, the call has no video data, or
		// video is Stopped or Paused; for example pausing video sends the user back to the call
		// page. Both switches are posted 300 ms later on mHandler, and onStop drops any that are
		// still pending.
		if (mSwipeAdapter.getCount() == 1 ||
				videoState == null || videoState == EVideoState.Stopped || videoState == EVideoState.Paused) {
			mHandler.postDelayed(new Runnable() {
				public void run() {
					mSwipeAdapter.setCurrentItem(CALL_SCREEN, true, false);
				}
			},300);
		} else if(isVideo() && !mIsVideoEx) {
			mHandler.postDelayed(new Runnable() {
				public void run() {
					mSwipeAdapter.setCurrentItem(VIDEO_SCREEN, true, false);
				}
			},300);

			mIsVideoEx = isVideo();
		}

		// Once video ends, this clears mIsVideoEx, so the next video start switches pages again;
		// while video stays on the flag keeps its value.
		mIsVideoEx = isVideo() && mIsVideoEx;

		// Priority order: video or a visible keypad keeps the sensor off; otherwise it is
		// re-evaluated while calls exist and turned off when none remain.
		if (mProximityHandler != null) {
			if (isVideo()) {
				Log.d(TAG, "Video is active, deactivate proximity sensor");
				mProximityHandler.deactivateProximitySensor();
			} else if (mDtmfPanelHandler != null && mDtmfPanelHandler.isDtmfShown()) {
				Log.d(TAG, "DTMF keypad is shown, deactivate proximity sensor");
				mProximityHandler.deactivateProximitySensor();
			} else {
				if (Controllers.get().phone.getCallCount() > 0) {
					Log.d(TAG, "Call in progress, update proximity sensor");
					updateProximitySensor();
				} else {
					Log.d(TAG, "Call ended, deactivate proximity sensor");
					mProximityHandler.deactivateProximitySensor();
				}
			}
		}
	}

	/**
	 * Detaching also nulls the field, so the next addCameraPreview fetches and configures the
	 * capture surface again.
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
		// The surface is detached and dropped only while a video controller exists.
		if(mRemoteVideoSurface != null && Controllers.get().video != null) {
			if (mRemoteVideoSurface.getParent() != null && mRemoteVideoSurface.getParent() instanceof ViewGroup) {
				((ViewGroup) mRemoteVideoSurface.getParent()).removeView(mRemoteVideoSurface);
			}
			
			mRemoteVideoSurface = null;
		}
	}

	@SuppressLint("NewApi")
    private void showVideoHeader() {
		AnimationUtils.showSlideDown(getVideoScreen().header, null, new BounceInterpolator());
		AnimationUtils.showSlideDown(getVideoScreen().infoBarsContainer, null, new BounceInterpolator(), 0);
	}
	
	/**
	 * The Runnable runs once at once and then re-posts itself every mInterval on mHandler until
	 * onStop clears the handler. Each tick refreshes the timer text, which is hidden when empty,
	 * and flips the recording icon between VISIBLE and INVISIBLE, so it blinks once a second.
	 */
	private void startIntervalTimer() {
		Log.d(TAG, "Starting repeated timer");
		mRepeater = new Runnable() {
			@Override
			public void run() {
				if (getCallScreen() != null) {
					String time = getCallTime();
					getCallScreen().callTimer.setText(time);
					getCallScreen().callTimer.setVisibility(TextUtils.isEmpty(time) ? View.GONE : View.VISIBLE);
					boolean visible = getCallScreen().infoBars.recordingIcon.getVisibility() == View.VISIBLE;
					getCallScreen().infoBars.recordingIcon.setVisibility(visible == true ? View.INVISIBLE : View.VISIBLE);
				}

				mRepeatCounter++;

				if (getVideoScreen() != null) {
					if(mRemoteVideoSurface != null) {
						if(Controllers.get().settings.getBool(ESetting.VideoShowFps)) {
							getVideoScreen().fps.setText(String.valueOf(mRemoteVideoSurface.getFps()));
						}
					}

					// Video data is looked up with -1 when there is no active call.
					VideoData vd = Controllers.get().video.getVideoData(getActiveCall() == null ? -1 : getActiveCall().getCallId());
					boolean bTimerFired = mRepeatCounter % FULLSCREEN_TIMEOUT == 0;
					boolean isVideoView = mUnified.viewPager.getCurrentItem() == VIDEO_SCREEN;
					// True only when local video is being sent and real remote video is arriving,
					// that is, video flows both ways.
					boolean isSending = vd != null && vd.getSendLocalVideo() ? (vd.getRealReceivingVideo() ? true:false) : false;
					boolean isHeaderVisibility = getVideoScreen().header.getVisibility() == View.VISIBLE;

					// On every fifth tick the header hides, provided the video page is current,
					// the header is showing and video flows both ways; after showVideoHeader
					// resets the counter to 0, that is tick 5, about five seconds later.
					if (bTimerFired && isVideoView && isHeaderVisibility && isSending) {
						hideVideoHeader();
					}
				}
				if (mHandler != null) {
					mHandler.postDelayed(mRepeater, mInterval);
				}
			}
		};
		
		mRepeater.run();
	}

	/**
	 * Turns recording on only when both RECORD_AUDIO and WRITE_EXTERNAL_STORAGE are granted;
	 * otherwise it requests the missing ones, using code 109 when the flag is set and 108 when
	 * not. The return value is always 0.
	 */
	private int turnOnCallRecordingWithPermission(boolean isFromPermissionsDeniedMessage) {
		final String[] permissions = new String[] { Manifest.permission.RECORD_AUDIO,
		                                            Manifest.permission.WRITE_EXTERNAL_STORAGE };
		List<String> missingPermissions = PermissionHandler.checkMultiplePermissions(this, permissions);

		if (!missingPermissions.isEmpty()) {
			int reqCode = (isFromPermissionsDeniedMessage) ? 109 : 108;
			PermissionHandler.requestMultiplePermissions(this, permissions, reqCode,
					LocalString.getStr(com.google.android.gms.R.string.tPermissionRecordAudio), this);
		} else {
			Controllers.get().phone.turnOnCallRecording(5);
			// When the flag is set, the start is also reported through the remote debug
			// controller, and a failure to send is ignored.
			if (isFromPermissionsDeniedMessage) {
				try {
					Controllers.get().remoteDebug.sendResponse("Call recording started.\n");
				} catch (RemoteDebugException e) {
					// ignore
				}
			}
		}

		return 0;
	}

	/**
	 * Shows the account name only when more than one account exists, the call's account has a
	 * non-empty name, and the call is still being set up (incoming, calling, connecting or early);
	 * for example two accounts and a call in STATE_EARLY on an account named "Work" show "Work".
	 */
	private void updateAccountInfo() {
		if (getCallScreen() == null || Controllers.get().accounts == null || Controllers.get().phone == null) {
			return;
		}

		String accountDisplayName = "";
		boolean isIncomingCall = false;
		if (getActiveCall() != null) {
			String accountNickname = getActiveCall().getAccountNickname();
			Account acc = Controllers.get().accounts.getAccount(accountNickname);
			if (acc != null) {
				accountDisplayName = acc.getStr(EAccSetting.AccountName);
			}
			ECallStates callstate = getActiveCall().getCallState();
			isIncomingCall = callstate == ECallStates.STATE_INCOMING ||
					         callstate == ECallStates.STATE_CALLING ||
					         callstate == ECallStates.STATE_CONNECTING ||
					         callstate == ECallStates.STATE_EARLY;
		}
		boolean isMultiAccountVersion = Controllers.get().accounts.getAccountsSize() > 1;
		boolean showAccountName = isMultiAccountVersion && !TextUtils.isEmpty(accountDisplayName) && isIncomingCall;
		if (showAccountName) {
			getCallScreen().infoBars.account.setVisibility(View.VISIBLE);
			getCallScreen().infoBars.account.setText(accountDisplayName);
		} else {
			getCallScreen().infoBars.account.setVisibility(View.GONE);
		}
	}

	/**
	 * Writes one state for every button of the page into the shared map (true gives DISABLED,
	 * false gives VISIBLE); nothing changes on screen until updateUiVisibilities applies the map.
	 * It must run before updateSpecificButtonsStates, whose entries override these.
	 */
	private void updateAllButtonsStates(int index, boolean state) {
		EPanelButtonState bState = state ? EPanelButtonState.DISABLED : EPanelButtonState.VISIBLE;
		getButtonStates().put(mUnified.pageIndicator, bState);
		if (index == CALL_SCREEN) {
			getButtonStates().put(getCallScreen().callPanel.mute, bState);
			getButtonStates().put(getCallScreen().callPanel.dtmf, bState);
			getButtonStates().put(getCallScreen().callPanel.speaker, bState);
			getButtonStates().put(getCallScreen().callPanel.output, bState);
			getButtonStates().put(getCallScreen().callPanel.hold, bState);
			getButtonStates().put(getCallScreen().callPanel.addCall, bState);
			getButtonStates().put(getCallScreen().callPanel.mergeCalls, bState);
			getButtonStates().put(getCallScreen().callPanel.splitConference, bState);
			getButtonStates().put(getCallScreen().callPanel.menu, bState);
			getButtonStates().put(getCallScreen().hangup, bState);
			getButtonStates().put(getCallScreen().swapCalls, bState);
			getButtonStates().put(getCallScreen().chevron, bState);

			getButtonStates().put(getCallScreen().dtmfPanel.b1, bState);
			getButtonStates().put(getCallScreen().dtmfPanel.b2, bState);
			getButtonStates().put(getCallScreen().dtmfPanel.b3, bState);
			getButtonStates().put(getCallScreen().dtmfPanel.b4, bState);
			getButtonStates().put(getCallScreen().dtmfPanel.b5, bState);
			getButtonStates().put(getCallScreen().dtmfPanel.b6, bState);
			getButtonStates().put(getCallScreen().dtmfPanel.b7, bState);
			getButtonStates().put(getCallScreen().dtmfPanel.b8, bState);
			getButtonStates().put(getCallScreen().dtmfPanel.b9, bState);
			getButtonStates().put(getCallScreen().dtmfPanel.b0, bState);
			getButtonStates().put(getCallScreen().dtmfPanel.astx, bState);
			getButtonStates().put(getCallScreen().dtmfPanel.hash, bState);
		} else if (index == VIDEO_SCREEN){
			if(getVideoScreen() != null) {
				getButtonStates().put(getVideoScreen().muteOnOff, bState);
				getButtonStates().put(getVideoScreen().cameraFrontBack, bState);
				getButtonStates().put(getVideoScreen().cameraOnOff, bState);
				getButtonStates().put(getVideoScreen().tapToSend, bState);
			}
		}
	}

	/**
	 * Call heads show only when the activity is paused and its window has lost focus; onPause,
	 * onResume and onWindowFocusChanged each re-evaluate this.
	 */
	private void updateCallHeads() {
		Log.d(TAG, "updateCallHeads: hasWindowFocus = " + hasWindowFocus() + ", mIsPaused = " + mIsPaused);
		boolean showCallHeads = !hasWindowFocus() && mIsPaused;
		Log.d(TAG, "updateCallHeads: showCallHeads = " + showCallHeads);
		if (showCallHeads) {
			Controllers.get().callHead.showCallHeads();
		} else {
			Controllers.get().callHead.hideCallHeads();
		}
	}
	
	/**
	 * Sets the name line and the call-state text. A conference shows "first and second" from its
	 * first two legs and clears the name line, and a server conference shows the conference label
	 * instead of a name.
	 */
	private void updateCallInfo() {
		// Names indicators
		String remoteContactSimple = getString(com.google.android.gms.R.string.tEmptyString);
		remoteContactSimple = new String(remoteContactSimple);

		String remoteContactFull = remoteContactSimple;
		if (isConference()) {
			getCallScreen().callConferenceParticipants.setVisibility(View.VISIBLE);
			getCallScreen().callConferenceParticipants.setText(
					getRemoteDisplayName(getCallsInConference().get(0))
					+ " and "
					+ getRemoteDisplayName(getCallsInConference().get(1)));

			remoteContactFull = "";
		} else if (getActiveCall() != null) {
			remoteContactFull = getActiveCall().getCallDisplayString(Controllers.get().settings.getBool(ESetting.ShowUriDomain));
			// A call with no display string falls back to the empty-string resource text.
			if(remoteContactFull == null) {
				remoteContactFull = new String(remoteContactSimple);
			}			
			
			getCallScreen().callConferenceParticipants.setVisibility(View.GONE);
		}
		
		if(getActiveCall() != null && getActiveCall().getInServerConference()) {
			getCallScreen().callNameNumber.setText(com.google.android.gms.R.string.tConference);
		} else {
			getCallScreen().callNameNumber.setText(remoteContactFull);
		}
		
		getCallScreen().callState.setText(getCallState());
	}

	/**
	 * Runs after updateCallInfo and decides the final name line, chevron and avatar. A matched
	 * contact's display name is preferred over the call's display string, and only a matched
	 * contact shows the chevron that opens it.
	 */
	private void updateContactRelatedViews() {
		// Participants are hidden first and shown again only for a local conference.
		getCallScreen().callConferenceParticipants.setVisibility(View.GONE);
		if (isConference()) {
			getCallScreen().chevron.setVisibility(View.GONE);
			if(getActiveCall().getInServerConference()) {
				getCallScreen().callNameNumber.setText(com.google.android.gms.R.string.tConference);
			} else {
				getCallScreen().callNameNumber.setText("");
				getCallScreen().callConferenceParticipants.setVisibility(View.VISIBLE);
				getCallScreen().callConferenceParticipants.setText(
						getRemoteDisplayName(getCallsInConference().get(0))
						+ " and "
						+ getRemoteDisplayName(getCallsInConference().get(1)));
			}
			// Conferences always show the branded default avatar, and a server conference uses its
			// conference variant.
			RemoteBitmapUtils.insertRuntimeBranded(mUnified.avatar, ESetting.RuntimeBrandingCallBackground, R.drawable.company_avatar);
		} else if(getActiveCall() != null && getActiveCall().getInServerConference()) {
		    getCallScreen().chevron.setVisibility(View.GONE);
			getCallScreen().callNameNumber.setText(com.google.android.gms.R.string.tConference);
			RemoteBitmapUtils.insertRuntimeBranded(mUnified.avatar, ESetting.RuntimeBrandingCallBackground, R.drawable.company_avatar_conference);
		} else {
			if (getActiveContact() != null && getActiveContact().getDisplayName() != null) {
				getCallScreen().callNameNumber.setText(getActiveContact().getDisplayName());
				getCallScreen().chevron.setVisibility(View.VISIBLE);
			} else if(getActiveCall() != null) {
				boolean showFullDomain = Controllers.get().settings.getBool(ESetting.ShowUriDomain);
				if(getActiveCall().getCallDisplayString(showFullDomain) != null) {
					getCallScreen().callNameNumber.setText(getActiveCall().getCallDisplayString(showFullDomain));
				} else {
					getCallScreen().callNameNumber.setText(com.google.android.gms.R.string.tEmptyString);
				}
				getCallScreen().chevron.setVisibility(View.GONE);
			}
		}
	}

	// Starts DTMF dialpad for voice mail calls.
	private void updateDtmfForVoiceMail() {
		// do nothing if we are just viewing or deciding whether to accept an incoming call
		if (mDtmfPanelHandler == null || getIncomingCall() != null || getActiveCall() == null) {
			return;
		}

		// Runs 500 ms after phone data loads in eInCall (see onPhoneDataLoaded), so only an
		// outgoing voice-mail call that is not on hold opens the keypad automatically.
		if (isVoiceMail() && !mDtmfPanelHandler.isDtmfShown() && !getActiveCall().getOnHold() && getActiveCall().getDirection() == ICommLog.DIRECTION_OUTGOING) {
			// If voice mail, and there isn't currently a dtmf pad showing, start a dtmf pad.
			mDtmfPanelHandler.showDtmfKeypad();
		} else if (mDtmfPanelHandler.isDtmfShown() && getActiveCall().getOnHold()) {
				// If the dtmf pad is currently showing, and this call is on hold, hide the dtmf pad.
				mDtmfPanelHandler.hideDtmfKeypad();
		}
	}

	private void updateHoldButton() {
		getCallScreen().callPanel.hold.setChecked(getActiveCall()==null ? false : getActiveCall().getOnHold());
	}

	/**
	 * Local preview is shown only when the call sends local video, its video state is Started and
	 * it is not a conference; otherwise the preview is removed and the not-sending notice shown.
	 * The camera button is updated only when its state differs from the result.
	 */
	private void updateLocalVideoSurface() {
		if(getActiveCall() != null && Controllers.get().video != null && getVideoScreen() != null) {
			VideoData vd = Controllers.get().video.getVideoData(getActiveCall().getCallId());
			boolean bLocalVideo = vd != null && vd.getSendLocalVideo() && vd.getState() == EVideoState.Started && !isConference();
			boolean bLocalVideoPrev;

			if(getVideoScreen() != null) {
                bLocalVideoPrev = getVideoScreen().cameraOnOff.isActive();
            } else {
                bLocalVideoPrev = false;
            }
			if(getVideoScreen() != null) {
				if(bLocalVideo) {
					addCameraPreview();
					getVideoScreen().notSendingVideo.setVisibility(View.GONE);
				} else {
					removeCameraPreview();
					getVideoScreen().notSendingVideo.setVisibility(View.VISIBLE);
				}

				if(bLocalVideo != bLocalVideoPrev) {
					getVideoScreen().cameraOnOff.setActive(bLocalVideo, false);
				}
			}
		}
	}
	
	/**
	 * Applies the new orientation to whichever surfaces are attached; a null surface is skipped.
	 */
	private void updateOrientation(VideoData.EOrientation orientation) {
		if (Controllers.get().video == null) {
			return;
		} else {
			if(mRemoteVideoSurface != null) {
				mRemoteVideoSurface.setRenderingRotation(orientation.getDegrees());
			}
			if(mLocalVideoSurface != null) {
		        mLocalVideoSurface.setRenderingRotation(orientation.getDegrees());
			}
		}
	}
	
	/**
	 * Same visibility rule as the pageIndicator entry in updateSpecificButtonsStates, applied
	 * directly; the icon shows the off state on the call page and the on state on the video page.
	 */
	private void updatePageIndicator() {
		if(isVideoEnabled() && !isConference() && !isVoiceMail()) {
			if (getIncomingCall() == null) {
				mUnified.pageIndicator.setVisibility(View.VISIBLE);
			} else {
				mUnified.pageIndicator.setVisibility(View.INVISIBLE);
			}
		} else {
			mUnified.pageIndicator.setVisibility(View.INVISIBLE);
		}
		
		if(mUnified.viewPager.getCurrentItem() == CALL_SCREEN) {
			mUnified.pageIndicator.setImageResource(R.drawable.video_indicator_off);
		} else if(mUnified.viewPager.getCurrentItem() == VIDEO_SCREEN) {
			mUnified.pageIndicator.setImageResource(R.drawable.video_indicator_on);
		}
	}

	/**
	 * Turns the sensor off when the call page's speaker button is checked or the statistics dialog
	 * is showing, and on otherwise. It reads the button state, so the button must already be in
	 * sync with the audio route.
	 */
	private void updateProximitySensor() {
		if (mProximityHandler == null) {
			Log.w(TAG, "updateProximitySensor: handler is null!");

		} else {
			boolean statisticsShown =  mCallStatsDialog != null && mCallStatsDialog.isShowing() == true;
			boolean speakerOn = getCallScreen() != null && getCallScreen().callPanel.speaker.isChecked();

			Log.d(TAG, "updateProximitySensor: speakerOn = " + speakerOn + ", statisticsShown = " + statisticsShown);

			if (speakerOn || statisticsShown) {
				Log.d(TAG, "updateProximitySensor: deactivate");
				mProximityHandler.deactivateProximitySensor();
			} else {
				Log.d(TAG, "updateProximitySensor: activate");
				mProximityHandler.activateProximitySensor();
			}
		}
	}

	/**
	 * While the call's video is Started, the remote surface is attached lazily, made visible when
	 * video is being received, and replaced by the waiting notice when it is not. Any other state,
	 * a conference, or a missing call or controller removes the surface.
	 */
	private void updateRemoteVideoSurface() {
		if(getActiveCall() != null && Controllers.get().video != null && !isConference()) {
			VideoData vd = Controllers.get().video.getVideoData(getActiveCall().getCallId());
			if (vd != null && vd.getState() == EVideoState.Started) {
				if(mRemoteVideoSurface == null) {
					addRemoteVideoSurface();
				}

				if (vd.getReceivingVideo()) {
					if(getVideoScreen() != null) {
						mRemoteVideoSurface.setVisibility(View.VISIBLE);
						getVideoScreen().waitingVideo.setVisibility(View.GONE);
					}
				} else {
					if(getVideoScreen() != null) {
						mRemoteVideoSurface.setVisibility(View.GONE);
						getVideoScreen().waitingVideo.setVisibility(View.VISIBLE);
					}
				}
			} else {
				removeRemoteVideoSurface();
			}
		} else {
			removeRemoteVideoSurface();
		}
	}
	
	private void updateSpeakerButton() {
		boolean state = false;
		// In a conference the controller's conference speaker state is shown; otherwise the button
		// is checked only when audio goes to the speakerphone.
		if (isConference()) {
			state = Controllers.get().phone.getInConferenceSpeakerState();
		} else {
			state = Controllers.get().phone.getPhoneAudioOutput() == EPhoneAudioOutput.eSpeakerPhone;
		}
		getCallScreen().callPanel.speaker.setChecked(state);
	}
	
	/**
	 * Overrides the generic entries with rules for each button. Later puts replace earlier ones
	 * for the same view, so order matters: an incoming VoIP call ends with the answer panel
	 * VISIBLE and the footer GONE, and ringing ends with the footer VISIBLE and the answer panel
	 * GONE.
	 */
	private void updateSpecificButtonsStates(int index) {
	    boolean bRinging = getPhoneState() == EPhoneState.eRinging;
	    boolean bIncomingVoip = getPhoneState() == EPhoneState.eIncomingVoipCall;

		if (index == CALL_SCREEN) {
		    if (getCallScreen() != null) {
                if (Controllers.get().settings.getBool(ESetting.FeatureHideHoldCallButton) == true) {
                    getButtonStates().put(getCallScreen().callPanel.hold, EPanelButtonState.INVISIBLE);
                } else {
                    getButtonStates().put(getCallScreen().callPanel.hold, EPanelButtonState.VISIBLE);
                }

                if (Controllers.get().settings.getBool(ESetting.FeatureHideAddCallButton)) {
                    // Add-call is hidden while a conference or a held call exists, since those
                    // flows use merge and swap instead.
                    getButtonStates().put(getCallScreen().callPanel.addCall, EPanelButtonState.INVISIBLE);
                } else {
                    // if it is conference or held call, we need to hide add button
                    if (isConference() || getHeldCalls().size() > 0) {
                        getButtonStates().put(getCallScreen().callPanel.addCall, EPanelButtonState.GONE);
                    } else {
                        getButtonStates().put(getCallScreen().callPanel.addCall, EPanelButtonState.VISIBLE);
                    }
                }

                if (isVideoEnabled() && !isConference() && !isVoiceMail()) {
                    if (getIncomingCall() == null) {
                        getButtonStates().put(mUnified.pageIndicator, EPanelButtonState.VISIBLE);
                    } else {
                        getButtonStates().put(mUnified.pageIndicator, EPanelButtonState.INVISIBLE);
                    }
                } else {
                    getButtonStates().put(mUnified.pageIndicator, EPanelButtonState.INVISIBLE);
                }

                // Check merge panel states
                // Added in case that the user has one active and one held calls initially.
                if (getActiveCall() != null && getHeldCalls().size() > 0 && !isConference()) {
                    getButtonStates().put(getCallScreen().callPanel.mergeCalls, EPanelButtonState.VISIBLE);
                    getButtonStates().put(getCallScreen().swapCalls, EPanelButtonState.VISIBLE);
                } else {
                    getButtonStates().put(getCallScreen().callPanel.mergeCalls, EPanelButtonState.GONE);
                    getButtonStates().put(getCallScreen().swapCalls, EPanelButtonState.GONE);
                }

                // The merge button shows the conference icon when either call is already in a
                // server conference.
                if ((getActiveCall() != null && getActiveCall().getInServerConference()) ||
                    (getOtherCall() != null && getOtherCall().getInServerConference())) {
                    getCallScreen().callPanel.mergeCalls.setImageResource(R.drawable.icon_conference_normal);
                } else {
                    getCallScreen().callPanel.mergeCalls.setImageResource(R.drawable.btn_conference);
                }

                // Conference should be visible only when in conference
                if (isConference()) {
                    getButtonStates().put(getCallScreen().callPanel.splitConference, EPanelButtonState.VISIBLE);
                } else {
                    getButtonStates().put(getCallScreen().callPanel.splitConference, EPanelButtonState.GONE);
                }

                // Keypad should not be shown when call is on hold
                if (getActiveCall() != null && (getActiveCall().getOnHold() || getActiveCall().getRemoteHold())) {
                    getButtonStates().put(getCallScreen().callPanel.dtmf, EPanelButtonState.DISABLED);
                } else {
                    getButtonStates().put(getCallScreen().callPanel.dtmf, EPanelButtonState.VISIBLE);
                }

                // Check answer/reject or end call panel state
                if (bIncomingVoip) {
                    getButtonStates().put(mUnified.answerPanel, EPanelButtonState.VISIBLE);
                    getButtonStates().put(getCallScreen().footer, EPanelButtonState.GONE);
                } else {
                    getButtonStates().put(mUnified.answerPanel, EPanelButtonState.GONE);
                    getButtonStates().put(getCallScreen().footer, EPanelButtonState.VISIBLE);
                }

                boolean bRecoloringNeeded = false;
                // The output button state and the panel recoloring are refreshed here, after the
                // button entries above have been set.
                if (mAudioOutputHandler != null && getCallScreen() != null) {
                    mAudioOutputHandler.updateButtonState();
                    bRecoloringNeeded = Controllers.get().settings.getBool(ESetting.DoCallScreenRecoloring);
                    if (bRecoloringNeeded) {
                        getCallScreen().recolorCallPanel(getCallScreenLayout());
                    }
                }

                // If regular in-call status is active show buttons in normal
                if (!bRinging && !bIncomingVoip) {
                    getButtonStates().put(getCallScreen().footer, EPanelButtonState.VISIBLE);
                    getButtonStates().put(mUnified.answerPanel, EPanelButtonState.GONE);

                    // Check menu state
                    boolean isMenuEmpty = isOptionsMenuEmpty();
                    // The menu button is disabled when onPrepareOptionsMenu would add no items.
                    getButtonStates().put(getCallScreen().callPanel.menu, isMenuEmpty ? EPanelButtonState.DISABLED : EPanelButtonState.VISIBLE);
                } else {
                    // While ringing, the keypad stays usable only if the call's audio media is
                    // already active.
                    if (getActiveCall() != null && bRinging && getActiveCall().getAudioMediaStatus() == EMediaStatus.ACTIVE) {
                        getButtonStates().put(getCallScreen().callPanel.dtmf, EPanelButtonState.VISIBLE);
                    } else {
                        getButtonStates().put(getCallScreen().callPanel.dtmf, EPanelButtonState.DISABLED);
                    }

                    // Hold, add-call and menu stay disabled until the call is answered, and the
                    // multi-call buttons are hidden.
                    getButtonStates().put(getCallScreen().callPanel.hold, EPanelButtonState.DISABLED);
                    getButtonStates().put(getCallScreen().callPanel.addCall, EPanelButtonState.DISABLED);
                    getButtonStates().put(getCallScreen().callPanel.menu, EPanelButtonState.DISABLED);
                    getButtonStates().put(getCallScreen().callPanel.mergeCalls, EPanelButtonState.GONE);
                    getButtonStates().put(getCallScreen().callPanel.splitConference, EPanelButtonState.GONE);
                    getButtonStates().put(getCallScreen().swapCalls, EPanelButtonState.GONE);
                }

                // If incoming VOIP call hide regular panel and show answer/reject panel
                if (bIncomingVoip) {
                    getButtonStates().put(getCallScreen().footer, EPanelButtonState.GONE);
                    getButtonStates().put(mUnified.answerPanel, EPanelButtonState.VISIBLE);
                }
                if (bRinging) {
                    getButtonStates().put(getCallScreen().footer, EPanelButtonState.VISIBLE);
                    getButtonStates().put(mUnified.answerPanel, EPanelButtonState.GONE);
                }
            }
		} else if (index == VIDEO_SCREEN) {
		    if(getVideoScreen() != null) {
                // Without camera-switch support the front/back button is dimmed instead of hidden.
                if (Controllers.get().video.isSwapCapturingDeviceSupported()) {
                    getButtonStates().put(getVideoScreen().cameraFrontBack, EPanelButtonState.VISIBLE);
                } else {
                    getButtonStates().put(getVideoScreen().cameraFrontBack, EPanelButtonState.DISABLED);
                }

                if(Controllers.get().settings.getBool(ESetting.VideoShowFps)) {
                    getButtonStates().put(getVideoScreen().fps, EPanelButtonState.VISIBLE);
                } else {
                    getButtonStates().put(getVideoScreen().fps, EPanelButtonState.GONE);
                }
            }
		}
	}

	/**
	 * First toggles the call panel against the DTMF keypad and the page indicator directly, then
	 * fills the button-state map for the current phone state, and finally applies every entry in
	 * the map.
	 */
	private void updateUiVisibilities(int index) {
		// Show/hide dtmf keypad or main call panel
		if (getCallScreen() != null && getUnifiedScreen() != null) {
			// During an incoming VoIP call the answer panel takes the place of the call panel and
			// the page indicator.
			if (getPhoneState() == EPhoneState.eIncomingVoipCall) {
				getCallScreen().callPanel.container.setVisibility(View.GONE);
				getUnifiedScreen().pageIndicator.setVisibility(View.GONE);
			} else if (mDtmfPanelHandler != null && mDtmfPanelHandler.isDtmfShown() == true)  {
				if (getIncomingCall() == null) {
					getUnifiedScreen().pageIndicator.setVisibility(View.VISIBLE);
				} else {
					getUnifiedScreen().pageIndicator.setVisibility(View.INVISIBLE);
				}
				getCallScreen().callPanel.container.setVisibility(View.GONE);
			} else {
				getCallScreen().callPanel.container.setVisibility(View.VISIBLE);
				if (getIncomingCall() == null) {
					getUnifiedScreen().pageIndicator.setVisibility(View.VISIBLE);
				} else {
					getUnifiedScreen().pageIndicator.setVisibility(View.INVISIBLE);
				}
			}
		}
		switch (getPhoneState()) {
		case eInCall:
			updateAllButtonsStates(index, false);
			updateSpecificButtonsStates(index);
			break;
		case eRinging:
			updateAllButtonsStates(index, false);
			updateSpecificButtonsStates(index);
			break;
		case eIncomingVoipCall:
			// The options menu is closed while an incoming VoIP call is offered, since
			// onPrepareOptionsMenu provides no items then.
			closeOptionsMenu();
			updateAllButtonsStates(index, false);
			updateSpecificButtonsStates(index);
			break;
		// Idle and ended states disable every button, with no per-button overrides.
		case eIdle:
		case eCallEnded:
			updateAllButtonsStates(index, true);
			break;
		default:
			break;
		}
		for (Map.Entry<View, EPanelButtonState> entry : getButtonStates().entrySet()) {
			View view = entry.getKey();
			if (view != null) {
				EPanelButtonState buttonState = entry.getValue();
				switch (buttonState) {
					// DISABLED keeps the current visibility and only dims the view to 0.2 alpha.
					// GONE and INVISIBLE leave the enabled state and alpha as they were.
					case DISABLED:
						view.setEnabled(false);
						view.setAlpha(0.2f);
						break;
					case VISIBLE:
						view.setEnabled(true);
						view.setAlpha(1.0f);
						view.setVisibility(View.VISIBLE);
						break;
					case GONE:
						view.setVisibility(View.GONE);
						break;
					case INVISIBLE:
						view.setVisibility(View.INVISIBLE);
						break;
					default:
						break;
				}
			}
		}
	}
	
	/**
	 * Brings the header back and restarts the auto-hide count when it is hidden and video is not
	 * flowing both ways. Without a video page the header counts as visible, so nothing happens.
	 */
	private void updateVideoControls() {
		VideoData vd = Controllers.get().video.getVideoData(getActiveCall() == null ? -1 : getActiveCall().getCallId());
		boolean bSending = vd != null && vd.getSendLocalVideo() ? (vd.getRealReceivingVideo() ? true:false) : false;
		boolean bHeaderVisible = (getVideoScreen() != null && getVideoScreen().header.getVisibility() == View.VISIBLE) || getVideoScreen() == null;
		
		if(bHeaderVisible == false && bSending == false) {
			mRepeatCounter = 0;
			showVideoHeader();
		}
	}

	/**
	 * An audio-route change affects the speaker and output buttons, so the UI is refreshed and the
	 * call page recolored.
	 */
	@Override
	public void OnBluetoothStateChanged(boolean connected) {
		super.OnBluetoothStateChanged(connected);
		refreshUi();
		recolorScreen(CALL_SCREEN);
	}

	@Override
	public void OnUIEventCallback(final int type, final Object[] params) {
		// Work is posted to the main thread; type 2 refreshes the info bars, and types 3 and 4
		// both start recording, with true passed only for type 3.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (type == 2) {
					updateInfoBars();
				} else if (type == 4 || type == 3) {
					turnOnCallRecordingWithPermission(type == 3);
				}
			}
		});
	}

	@Override
	public void OnWiredHeadsetStateChanged(boolean pluggedIn) {
		super.OnWiredHeadsetStateChanged(pluggedIn);
		refreshUi();
		recolorScreen(CALL_SCREEN);
	}
	
	/**
	 * Dims the window while the sensor reports proximity, unless the proximity wake lock is in
	 * use, in which case nothing changes. Darkening sets a near-zero brightness (0.01 on Jelly
	 * Bean, 0 elsewhere) plus the two flags; undoing clears them and sets brightness to -1, the
	 * window manager value for no override.
	 */
	public void darkenWholeScreen(boolean isDarkened) {
		if (ProximityHandler.isUSE_PROXIMITY_SCREEN_OFF_WAKE_LOCK()) {
			Log.i(TAG, "darkenWholeScreen: proximity wakelock is used, do nothing here");
			return;
		}

        mIsScreenDarkened = isDarkened;
        Log.i(TAG, "Proximity - screen " + ((isWholeScreenDarkened() == true) ? "disabling" : "enabling"));
        WindowManager.LayoutParams params = getWindow().getAttributes();
        if (isWholeScreenDarkened() == true) {
            params.flags |= WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON;
            params.flags |= WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN;
			params.screenBrightness = Utils.getApiLevel() == Build.VERSION_CODES.JELLY_BEAN ? 0.01f : 0.0f;
        }
        else {
            params.flags &= ~WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON;
            params.flags &= ~WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN;
            params.screenBrightness = -1.0f;
        }
		Log.i(TAG, "PROXIMITY | Params = " + params);
		getWindow().setAttributes(params);
    }
    
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean consumed = false;
        // While darkened, every key event is reported as consumed so nothing reaches the views.
        if (isWholeScreenDarkened() == true) {
        	consumed = true;
    	} else {
    		consumed = super.dispatchKeyEvent(event);
    	}
        return consumed;
    }
    
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		boolean res = false;
		// Same for touches, so a cheek against the darkened screen cannot press buttons.
		if (isWholeScreenDarkened() == true) {
	    		res = true;
	    } else {
	    		res = super.dispatchTouchEvent(event);
	    }

	    return res;
	}
	
	/**
	 * Lazily asks the call-page fragment for its wrapper and caches it once non-null. The cast
	 * assumes the adapter's item at CALL_SCREEN is a CallActivityFragment.
	 */
	public CallScreenWrapper getCallScreen() {
		if (mCallScreen == null) {
			mCallScreen = ((CallActivityFragment) mSwipeAdapter.getItem(CALL_SCREEN)).getCallScreenWrapper();
		}
		return mCallScreen;
	}

	public ViewGroup getCallScreenLayout() {
		// Returns null whenever the wrapper is not available yet.
		return getCallScreen() != null ? ((CallActivityFragment) mSwipeAdapter.getItem(CALL_SCREEN)).getCallScreenLayout() : null;
	}

	@Override
	protected CallContactLoader.CallContactListener getScreenContactUpdateListener() {
		// Reacts to contact lookups for calls; results are applied to the screen only for the
		// current active call, and conference screens mostly ignore them.
		return new CallContactLoader.CallContactListener() {
			@Override
			public void onContactFound(CallData cd, ContactFullInfo contact) {
				if(!isConference()) {
					// The contact is stored only when it belongs to the active call, but the UI is
					// refreshed for any non-conference result.
					if(getActiveCall() != null && getActiveCall().getCallId() == cd.getCallId() && contact != null) {
						setActiveContact(contact);
					}

					// Update UI
					refreshCurrentUi(CALL_SCREEN);
	
					Log.d(TAG, "Got contact for: " + cd.getRemoteUser());
				}
			}

			@Override
			public void onGiveUp(CallData cd) {
					Log.d(TAG, "Contact update cancelled for call: " + cd.getRemoteUser());
			}

			@Override
			public void onContactNotFound(CallData cd) {
				// Unlike the other callbacks this one also runs during a conference, where it
				// hides the chevron and resets the avatar.
				if(isConference()) {
					getCallScreen().chevron.setVisibility(View.GONE);
				}

				if(getActiveCall() != null && getActiveCall().getCallId() == cd.getCallId()) {
					setActiveContact(null);
				}
				
				RemoteBitmapUtils.insertRuntimeBranded(mUnified.avatar, ESetting.RuntimeBrandingCallBackground, R.drawable.company_avatar);

				refreshCurrentUi(CALL_SCREEN);

				Log.d(TAG, "No contact found for: " + cd.getRemoteUser());
			}

			@Override
			public void onContactNameUpdated(CallData cd, String contactFormattedName) {
				if(!isConference()) {
					// A formatted name replaces the name line only for the active call, and a
					// server conference keeps its label.
					if(getActiveCall() != null && getActiveCall().getCallId() == cd.getCallId() && contactFormattedName != null) {
						if(getCallScreen() != null) {
							if(getActiveCall().getInServerConference()) {
								getCallScreen().callNameNumber.setText(com.google.android.gms.R.string.tConference);
							} else {
								getCallScreen().callNameNumber.setText(contactFormattedName);
							}
						}
    				}
	
					updateAccountInfo();
	
					Log.d(TAG, "Got formatted contact name for: " + cd.getRemoteUser());
				}
			}

			@Override
			public void onAvatarLoaded(CallData cd, final Bitmap md5Image) {
				if (!isConference()) {
					// noContactImages holds the inverse of ESetting.ContactImage. The bitmap is
					// shown only when that setting is true and a bitmap arrived; otherwise the
					// branded default avatar is used.
					boolean noContactImages = !Controllers.get().settings.getBool(ESetting.ContactImage);
					if (getActiveCall() != null && getActiveCall().getCallId() == cd.getCallId()) {
						if (md5Image != null && noContactImages == false) {
							// The bitmap is applied through Threading.executeOnMainThread so the
							// view is updated on the main thread.
							Threading.executeOnMainThread(new Runnable() {
								@Override
								public void run() {
									mUnified.avatar.setImageBitmap(md5Image);
									mUnified.avatar.invalidate();
								}
							});
						} else {
							RemoteBitmapUtils.insertRuntimeBranded(mUnified.avatar, ESetting.RuntimeBrandingCallBackground, R.drawable.company_avatar);
						}
					}
					Log.d(TAG, "Got contact avatar for: " + cd.getRemoteUser());
				}
			}
		};
	}

	/**
	 * Both getters return the same unified wrapper.
	 */
	public UnifiedCallScreenWrapper getUnifiedScreen() {
		return mUnified;
	}

	public UnifiedCallScreenWrapper getUnifiedWrapper() {
		return mUnified;
	}

	public VideoScreenWrapper getVideoScreen() {
		if (mVideoScreen == null) {
			mVideoScreen = ((CallActivityFragment) mSwipeAdapter.getItem(VIDEO_SCREEN)).getVideoScreenWrapper();
		}
		return mVideoScreen;
	}

	public ViewGroup getVideoScreenLayout() {
		return getVideoScreen() != null ? ((CallActivityFragment) mSwipeAdapter.getItem(VIDEO_SCREEN)).getVideoScreenLayout() : null;
	}
	
	/**
	 * Moves the incoming call into the active slot, marks it connecting and sets the phone state
	 * to eInCall locally, then refreshes. It expects mIncomingCall to be non-null.
	 */
	public void incomingVoipCallAccepted() {
		Log.d(TAG, "incomingVoipCallAccepted");
		
		mActiveCall = mIncomingCall;
		mActiveCall.setCallState(ECallStates.STATE_CONNECTING);
		mIncomingCall = null;
		mPhoneState = EPhoneState.eInCall;
		
		refreshUi();
	}

	public boolean isWholeScreenDarkened() {
        return mIsScreenDarkened;
    }
	
	/**
	 * Only in proximity wake-lock mode does going to the background turn the sensor off; otherwise
	 * darkenWholeScreen handles proximity.
	 */
	public void onBecameBackground() {
		if(mProximityHandler != null && ProximityHandler.isUSE_PROXIMITY_SCREEN_OFF_WAKE_LOCK()) {
			Log.d(TAG, "App became to background, deactivate proximity sensor");
			mProximityHandler.deactivateProximitySensor();
		}
	}

	/**
	 * Counterpart of onBecameBackground, re-evaluating the sensor through updateProximitySensor.
	 */
	public void onBecameForeground() {
		if(mProximityHandler != null && ProximityHandler.isUSE_PROXIMITY_SCREEN_OFF_WAKE_LOCK()) {
			Log.d(TAG, "App became to foreground, update proximity sensor");
			updateProximitySensor();
		}
	}

	@Override
    public void onCallQualityChanged(int callQuality) {
		updateCallQualityIndicator(callQuality);
	}

	/**
	 * On arrival at the video page: a switch flagged isSwited for a call whose video is still
	 * Inited marks local video for sending, and a call whose video is Stopped gets video added
	 * when the call allows it. refreshUi then picks up the new state.
	 */
	@Override
	public void onCallScreenChanged(int index, boolean isSwited) {
		super.onCallScreenChanged(index, isSwited);

		final String scr = index == CALL_SCREEN ? "CALL" : "VIDEO";
		Log.d(TAG, "Changed call screen to " + scr);
		
		if (index == VIDEO_SCREEN && getActiveCall() != null && Controllers.get().video != null) {
			VideoData vd = Controllers.get().video.getVideoData(getActiveCall().getCallId());
			if(isSwited == true && vd != null) {
				if(vd.getState() == EVideoState.Inited) {
					vd.setSendLocalVideo(true);
				}
			}
	
			if(vd != null && vd.getState() == EVideoState.Stopped && isVideoEnabled()) {
				Controllers.get().video.addVideo(getActiveCall().getCallId());
				getActiveCall().setVideoLocalInited(true);
			}
		}

		refreshUi();
	}

	/**
	 * Per-page setup when a fragment's views exist. Listeners and initial states are set once per
	 * index, but the call page's helper handlers are rebuilt on every creation.
	 */
	@Override
	public void onCallScreenCreated(int screenIndex) {
		super.onCallScreenCreated(screenIndex);

		final String screenName = screenIndex == CALL_SCREEN ? "CALL" : "VIDEO";
		Log.d(TAG, "Created screen: " + screenName);

		if (!mInitializedScreen[screenIndex]) {
			mInitializedScreen[screenIndex] = true;
			assignClickListeners(screenIndex);
			updateAllButtonsStates(screenIndex, false);
			recolorScreen(screenIndex);
		}

		if (screenIndex == CALL_SCREEN) {
			mDtmfPanelHandler = new DtmfPanelHandler(this);
			mAnswerPanelHandler = new AnswerPanelHandler(this);
			if (Controllers.get().settings.getBool(ESetting.UseProximitySensor)) {
				mProximityHandler = new ProximityHandler(this);
			}
			mAudioOutputHandler = new AudioOutputHandler(this);
		} else if (screenIndex == VIDEO_SCREEN) {
			// When video is already active as the video page appears, a switch to the call page
			// and then to the video page is posted.
			if (isVideo()) {
				mHandler.post(new Runnable() {
					public void run() {
						mUnified.viewPager.setCurrentItem(CALL_SCREEN, true);
						mUnified.viewPager.setCurrentItem(VIDEO_SCREEN, true);
					}
				});
			}
		}

		refreshUi();
	}
	
	@Override
	public void onCaptureDevicesListUpdated() {
		updateUiVisibilities(VIDEO_SCREEN);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Registers this instance as the current activity and stores it in UiStorage under the
		// hash of its simple class name; onDestroy clears both.
		super.onCreate(savedInstanceState);
		Log.d("TIME_SLOP", "CREATE SUPER START");
		Log.d("TIME_SLOP", "CREATE SUPER FINISH");
		Log.d("TIME_SLOP", "CREATE CONTENT VIEW START");
		setContentView(R.layout.unified_call_screen_container);
		Log.d("TIME_SLOP", "CREATE CONTENT VIEW FINISH");

		Log.d("TIME_SLOP", "CREATE WINDOW BACKGROUND START");
		getWindow().setBackgroundDrawableResource(R.drawable.transparent);
		findViewById(android.R.id.content).setBackgroundResource(R.drawable.transparent);
		Log.d("TIME_SLOP", "CREATE WINDOW BACKGROUND FINISH");
		BriaApplication.setCurrentActivity(this);
		Log.d(TAG, "Creating call activity (continue)..");

		UiStorage.get().save(CallActivity.class.getSimpleName().hashCode(), this);

		Log.d("TIME_SLOP", "CREATE UNIFIED WRAPPER START");
		// The unified wrapper covers the whole content view and owns the pager, page indicator,
		// avatar and answer panel shared by both pages.
		mUnified = new UnifiedCallScreenWrapper((ViewGroup)findViewById(android.R.id.content));
		mSwipeAdapter = new CallActivityPager(getSupportFragmentManager(), this);
		Log.d("TIME_SLOP", "CREATE UNIFIED WRAPPER FINISH");

		Log.d("TIME_SLOP", "CREATE SET ADAPTER START");
		mUnified.viewPager.setAdapter(mSwipeAdapter);
		Log.d("TIME_SLOP", "CREATE SET ADAPTER START");
		Log.d("TIME_SLOP", "CREATE OFFSCREEN START");
		// An offscreen limit of 2 keeps pages up to two positions from the current one, which
		// covers both page indices, so the hidden page's wrapper stays available.
		mUnified.viewPager.setOffscreenPageLimit(2);
		Log.d("TIME_SLOP", "CREATE OFFSCREEN START");
		Log.d("TIME_SLOP", "CREATE CURRENT ITEM START");
		mUnified.viewPager.setCurrentItem(CALL_SCREEN);
		Log.d("TIME_SLOP", "CREATE CURRENT ITEM START");
		Log.d("TIME_SLOP", "CREATE PAGE CHANGE START");
		// The adapter receives page changes and reports them through onCallScreenChanged.
		mUnified.viewPager.addOnPageChangeListener(mSwipeAdapter);
		Log.d("TIME_SLOP", "CREATE PAGE CHANGE START");
	}
    
	@Override
	public void onDestroy() {
		super.onDestroy();
		// The current-activity reference is cleared only if it still points here (see
		// deleteActivityInApplication).
		deleteActivityInApplication();
		if (mAnswerPanelHandler != null) {
			mAnswerPanelHandler.destroy();
		}

		UiStorage.get().clear(CallActivity.class.getSimpleName().hashCode());
	}

	@Override
    public void onDeviceOrientationChanged(EOrientation orientation) {
		updateOrientation(orientation);
	}

	@Override
	public void onExplanationDialogResult(int requestCode, boolean result) {
		super.onExplanationDialogResult(requestCode, result);

		switch (requestCode) {
		// Code 113 is the microphone request made by the mute button; when it is refused, the mute
		// buttons are resynced with the controller's real state.
		case 113:
			if (result == false) {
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
		// Starts true, so Back and the menu key are both reported as handled; other keys take the
		// framework's answer.
		boolean res = true;

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// If we are showing DTMF panel, we handle "Back" by hiding that panel
			if (mDtmfPanelHandler != null && mDtmfPanelHandler.isDtmfShown() == true) {
				mDtmfPanelHandler.hideDtmfKeypad();
				Log.d(TAG, "DTMF keypad hidden, update proximity sensor");
				updateProximitySensor();
			} else {
				// If there is no showing DTMF panel, we handle "Back" by finishing the activity
				finish();
			}
		} else if (keyCode != KeyEvent.KEYCODE_MENU) {
			// The menu key is consumed without action
			res = super.onKeyDown(keyCode, event);
		}
		return res;
	}

	@Override
	public boolean onMenuItemClick(MenuItem item) {
		return onOptionsItemSelected(item);
	}

	/**
	 * Syncs the mute buttons of both pages with the controller. setActive is called only when a
	 * button differs, so repeated events do not re-trigger it.
	 */
	@Override
	public void onMicrophoneMuteChanged() {
		boolean isMuted = Controllers.get().phone.isMicrophoneMuted();
		if (getCallScreen() != null) {
			if (getCallScreen().callPanel.mute.isActive() != isMuted) {
				Log.d(TAG, "Call mute state changed to " + (isMuted == true ? "ON" : "OFF"));
				getCallScreen().callPanel.mute.setActive(isMuted, false);
			} else {
				Log.d(TAG, "Call mute state hasn't changed, it's " + (isMuted == true ? "ON" : "OFF"));
			}
		}
		if (getVideoScreen() != null) {
			if (getVideoScreen().muteOnOff.isActive() != isMuted) {
				Log.d(TAG, "Video mute state changed to " + (isMuted == true ? "ON" : "OFF"));
				getVideoScreen().muteOnOff.setActive(isMuted, false);
			} else {
				Log.d(TAG, "Video mute state hasn't changed, it's " + (isMuted == true ? "ON" : "OFF"));
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);

		// For both recording items, when the phone controller's feature check returns true the
		// not-available toast is shown and recording is left unchanged.
		if (item.getItemId() == R.id.miTurnOffRecording) {
			if (Controllers.get().phone.genbandQSfeature(null)) {
				CustomToast.makeCustText(this, com.google.android.gms.R.string.tDialerE911NotAvailable, Toast.LENGTH_LONG).show();
				return true;
			} else {
				Controllers.get().phone.turnOffCallRecording();
				return true;
			}
		} else if (item.getItemId() == R.id.miTurnOnRecording) {
			if (Controllers.get().phone.genbandQSfeature(null)) {
				CustomToast.makeCustText(this, com.google.android.gms.R.string.tDialerE911NotAvailable, Toast.LENGTH_LONG).show();
				return true;
			} else {
				turnOnCallRecordingWithPermission(false);
				return true;
			}
		} else if (item.getItemId() == R.id.miShowStatistics) {
			Log.d(TAG, "show call statistics dialog");
			mCallStatsDialog = new CallStatisticsDialog(this);
			mCallStatsDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					mCallStatsDialog = null;
					Log.d(TAG, "CallStatisticsDialog is canceled, update proximity sensor");
					updateProximitySensor();
				}
			});
			Controllers.get().dialog.show(mCallStatsDialog);
			Log.d(TAG, "CallStatisticsDialog is shown, update proximity sensor");
			updateProximitySensor();
			return true;
		} else if (item.getItemId() == R.id.miTransfer) {
			Controllers.get().phone.setAboutToTransfer(true);
			// With one active call, transfer is finished on the main screen, and onStart resets
			// the transfer flag. With two calls outside a conference, the held one is transferred
			// to replace the other; for example [A held, B active] gives transferReplace(A, B).
			if (getCalls().size() == 1 && getActiveCall() != null) {
				startActivity(new Intent(this, MainActivity.class));
				this.finish();
				return true;
			} else if (getCalls().size() > 1 && !isConference()) {
				CustomToast.makeCustText(this, com.google.android.gms.R.string.tPhoneTabTransferingCall, Toast.LENGTH_LONG).show();
				int callToTransferId = getCalls().get(0).getOnHold() ? getCalls().get(0).getCallId() : getCalls().get(1).getCallId();
				int callToReplaceId = getCalls().get(0).getOnHold() ? getCalls().get(1).getCallId() : getCalls().get(0).getCallId();
				Controllers.get().phone.transferReplace(callToTransferId, callToReplaceId);
				return true;
			}
		} else if (item.getItemId() == R.id.miCallPark) {
			// Parking is a blind transfer of the active call to the configured extension, followed
			// by a toast naming the park location; the extension is assumed to be set.
			CharSequence extension = Controllers.get().settings.getStr(ESetting.CallParkExtension);
			if (getActiveCall() != null) {
				if (getActiveCall().isTransferPossible()) {
					Controllers.get().phone.transfer(getActiveCall().getCallId(), extension.toString(), "", false);
					final String str = getString(com.google.android.gms.R.string.tCallParkingAt) + " " + Controllers.get().settings.getStr(ESetting.CallParkLocation);
					CustomToast.makeCustText(this, str, Toast.LENGTH_LONG).show();
					return true;
				} else {
					final String str = getString(com.google.android.gms.R.string.tPhoneTabTransferNotPossible);
					CustomToast.makeCustText(this, str, Toast.LENGTH_LONG).show();
					return true;
				}
			}
		} else if (item.getItemId() == R.id.miRemoveVideo) {
			if(getActiveCall() != null) {
				Controllers.get().video.removeVideo(getActiveCall().getCallId());
			}
			return true;
		} else if (item.getItemId() == R.id.miAddVideo) {
			if(getActiveCall() != null) {
				// Adding video only switches to the video page; onCallScreenChanged then starts
				// video if the call's video is stopped.
				mSwipeAdapter.setCurrentItem(VIDEO_SCREEN, true, true);
			}
			return true;
		} else if (item.getItemId() == R.id.miPushToCell) {
			if (getActiveCall() != null) {
				if (!Controllers.get().phone.pushToCellHandOff(getActiveCall().getAccountNickname())) {
					CustomToast.makeCustText(this, com.google.android.gms.R.string.tFailedPushToMobile, Toast.LENGTH_SHORT).show();
				}
			}
			return true;
		}

		closeOptionsMenu();
		return false;
	}

	@Override
	protected void onPause() {
		super.onPause();
		Log.d(TAG, "Pausing screen..");
		onBecameBackground();
		// mIsPaused must be set before updateCallHeads, which reads it.
		mIsPaused = true;
		updateCallHeads();
	}

	@Override
	public void onPhoneDataLoaded() {
		super.onPhoneDataLoaded();
		refreshUi();
		// The answer panel gets the incoming and other call after every phone data update.
		if (mAnswerPanelHandler != null) {
			mAnswerPanelHandler.onPhoneDataChanged(getIncomingCall(), getOtherCall());
		}

		if (getPhoneState() == EPhoneState.eInCall) {
			// Voice-mail keypad handling is delayed 500 ms; onStop drops it if still pending.
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					updateDtmfForVoiceMail();
				}
			}, 500);
		}
	}
	
	@Override
	public void onPoorNetworkQuality(boolean isPoorNetworkFlag) {
		if (getCallScreen() != null) {
			getCallScreen().infoBars.poorContainer.setVisibility(isPoorNetworkFlag ? View.VISIBLE : View.GONE);
		}
		if(getVideoScreen() != null) {
			getVideoScreen().poorContainer.setVisibility(isPoorNetworkFlag ? View.VISIBLE : View.GONE);
		}
	}
	
	/**
	 * Rebuilds the popup and options menu from current call state; exit and sign-out are always
	 * removed. During an incoming VoIP call or ringing no items are added and false is returned.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		boolean bResult = true;

		menu.removeItem(R.id.miExit);
		menu.removeItem(R.id.miSignOut);

		if (getPhoneState() != EPhoneState.eIncomingVoipCall && getPhoneState() != EPhoneState.eRinging) {
			// add Turn ON/OFF recording menu item	
			if ( Controllers.get().settings.callRecordingEnabled() ) {			
				// Only one recording item is offered, turn off taking precedence over turn on, and
				// none in a server conference.
				if (getActiveCall() != null && !getActiveCall().getInServerConference()) {
					if(Controllers.get().phone.isTurnOffRecordingPossible()){
						menu.add(Menu.NONE, R.id.miTurnOffRecording, Menu.NONE, 
								LocalString.getStr(com.google.android.gms.R.string.tTurnOffRecording)).setIcon(R.drawable.menu_rec);
					}
					else if(Controllers.get().phone.isTurnOnRecordingPossible()){
						menu.add(Menu.NONE, R.id.miTurnOnRecording, Menu.NONE, 
								LocalString.getStr(com.google.android.gms.R.string.tTurnOnRecording)).setIcon(R.drawable.menu_rec);
					}
				}
			}
			// add Statistics menu item
			IGuiKey topKey = ClientConfig.get().getGuiKeyMap().getGuiKeyByName("CallStatisticsSystemMenu");
			EGuiVisibility guiVis = ClientConfig.get().getGuiVisibility(topKey);
			if (guiVis != null && guiVis == EGuiVisibility.Enabled) {
    			menu.add(Menu.NONE, R.id.miShowStatistics, Menu.NONE, 
    					LocalString.getStr(com.google.android.gms.R.string.tCallStatistics)).setIcon(R.drawable.icon_statistics);
			}

			if (getActiveCall() != null && !isConference()) {
				// Show transfer call if there are multiple calls and on same account
				boolean transferAllowed = getCalls().size() > 1 ? getCalls().get(0).getAccountNickname().equalsIgnoreCase(getCalls().get(1).getAccountNickname()) : true;
				guiVis = ClientConfig.get().getGuiVisibility(ClientConfig.get().getGuiKeyMap().getGuiKeyByName("CallControlTransfer"));
				boolean isTransferDisabled = guiVis == EGuiVisibility.Hidden;
				// When that settings feature is on, the GUI-key result is replaced by the global
				// disable setting OR'ed with the primary account's disable setting.
				if (Controllers.get().settings.genbandEnabled())
					isTransferDisabled = Controllers.get().settings.getBool(ESetting.GenbandDisableCallTransfer) || Controllers.get().accounts.getPrimaryAccount().getBool(EAccSetting.GenbandAccDisableCallTransfer);
				if (transferAllowed && !isTransferDisabled) {
					menu.add(Menu.NONE, R.id.miTransfer, Menu.NONE, 
							LocalString.getStr(com.google.android.gms.R.string.tTransfer)).setIcon(R.drawable.btn_transfer_small);
				}

				if (Controllers.get().settings.isCallParkEnabled()) {
					menu.add(Menu.NONE, R.id.miCallPark, Menu.NONE, 
							LocalString.getStr(com.google.android.gms.R.string.tCallPark)).setIcon(R.drawable.btn_transfer_small);
				}
			}

			if (getActiveCall() != null && !isConference()) {
				// Remove-video is offered while video is active; otherwise add-video is offered
				// when isVideoEnabled allows it.
				if(isVideo()) {
					menu.add(Menu.NONE, R.id.miRemoveVideo, Menu.NONE, LocalString.getStr(com.google.android.gms.R.string.tRemoveVideo)).setIcon(R.drawable.menu_camera);
				} else if(isVideoEnabled()) {
					menu.add(Menu.NONE, R.id.miAddVideo, Menu.NONE, LocalString.getStr(com.google.android.gms.R.string.tAddVideo)).setIcon(R.drawable.menu_camera);
				}
				boolean cellularHandOffEnabled = false;
				Account account = Controllers.get().accounts.getPrimaryAccount();
				if (account != null) {
					// Push to cell needs the feature, the primary account's pull-call setting and
					// a non-empty hand-off number, plus available cell service.
					cellularHandOffEnabled = Controllers.get().settings.getBool(ESetting.FeaturePullCall) && account.getBool(EAccSetting.PullCallEnabled)
							&& account.getHandOffNumber() != null && !account.getHandOffNumber().equals("");
				}
				if (cellularHandOffEnabled && Controllers.get().phone.isCellServiceAvailable()) {
					menu.add(Menu.NONE, R.id.miPushToCell, Menu.NONE, LocalString.getStr(com.google.android.gms.R.string.tPushToCellItem)).setIcon(
							R.drawable.icon_pushcell);
				}
			}

		} else {
			bResult = false;
		}

		return bResult;
	}
	
	@Override
	protected void onResume() {
		Log.d("TIME_SLOP", "RESUME START");
		super.onResume();
		Log.d(TAG, "Resuming screen..");
		
		// Refreshing comes before the foreground proximity check, so the speaker button is in sync
		// when updateProximitySensor reads it.
		refreshUi();
		onBecameForeground();
		mIsPaused = false;
		updateCallHeads();

		recolorBoth();
		Log.d("TIME_SLOP", "RESUME FINISH");
	}

	@Override
	protected void onStart() {
		Log.d("TIME_SLOP", "START START");
		super.onStart();
		Log.d(TAG, "Starting screen..");
		
		// With no call left there is nothing to show: the screen is locked, this activity
		// finishes, and the main screen is launched if it is not already running.
		if (getPhoneState() == EPhoneState.eIdle) {
			lockScreen();
			finish();

			// launch MainActivity if it isn't running
			EActivityState state = BriaVoipService.Instance().getUiController().getMainActivityState();
			if (state != EActivityState.Running) {
				BriaVoipService.Instance().getUiController().showMainActivity(null, null);

			}
		} else {
			setScreenToBright(true);

			// Clears the flags set before leaving for add-call, transfer or contact viewing, now
			// that the call screen is back.
			Controllers.get().phone.setAboutToTransfer(false);
			Controllers.get().phone.setAboutToAddCall(false);
			Controllers.get().contacts.setAboutToViewContact(null);

			mUnified.viewPager.setCurrentItem(isVideo() == true ? VIDEO_SCREEN : CALL_SCREEN);
			Log.d("TIME_SLOP", "START FINISH");
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		Log.d(TAG, "stopping screen");
		if (mProximityHandler != null) {
			Log.d(TAG, "Screen stopped, deactivate proximity sensor");
			mProximityHandler.deactivateProximitySensor();
		}
		// Stopping resets the screen to the call page, cancels the timer and pending posts, closes
		// the output chooser and popup menu, and restores the plain call panel and default avatar.
		mSwipeAdapter.setCurrentItem(CALL_SCREEN, false, false);
		mHandler.removeCallbacksAndMessages(null);
		// With mRepeater null, the next refreshCurrentUi starts a new timer.
		mRepeater = null;
		
		if (mAudioOutputHandler != null) {
			mAudioOutputHandler.dismissOutputChooser();
		}
		
		if(getCallScreen() != null) {
			getCallScreen().callPanel.container.setVisibility(View.VISIBLE);
			getCallScreen().dtmfPanel.container.setVisibility(View.GONE);
			getCallScreen().chevron.setVisibility(View.GONE);
			RemoteBitmapUtils.insertRuntimeBranded(mUnified.avatar, ESetting.RuntimeBrandingCallBackground, R.drawable.company_avatar);
		
			if(mDtmfPanelHandler != null && mDtmfPanelHandler.isDtmfShown()) {
				mDtmfPanelHandler.hideDtmfKeypad();
			}
		}
		
		// Repeated outside the call-screen check so the keypad is hidden even when that wrapper is
		// null.
		if(mDtmfPanelHandler != null && mDtmfPanelHandler.isDtmfShown()) {
			mDtmfPanelHandler.hideDtmfKeypad();
		}		
		
		if (mPopupOptionsMenu != null) {
			mPopupOptionsMenu.dismiss();
			mPopupOptionsMenu.setOnMenuItemClickListener(null);
			mPopupOptionsMenu = null;
		}

		// Cleared again so anything queued on mHandler by the steps above is dropped too.
		mHandler.removeCallbacksAndMessages(null);
	}

	@Override
	public void onVideoStateChanged(EVideoState state, VideoData vd) {
		super.onVideoStateChanged(state, vd);
		// Expects vd to be non-null; stopping or pausing the active call's video switches back to
		// the call page.
		if (getActiveCall() != null && vd.getCallId() == getActiveCall().getCallId()) {
			if(state == EVideoState.Stopped || state == EVideoState.Paused) {
				mSwipeAdapter.setCurrentItem(CALL_SCREEN, true, false);
			}
		}

		// Both surfaces are re-rotated to the current device orientation after any video state
		// change.
		VideoData.EOrientation orientation = Controllers.get().video.getDeviceOrientation();
		if (orientation != null) {
			if(mRemoteVideoSurface != null) {
				mRemoteVideoSurface.setRenderingRotation(orientation.getDegrees());
			}

			if(mLocalVideoSurface != null) {
				mLocalVideoSurface.setRenderingRotation(orientation.getDegrees());
			}
		}
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		Log.d(TAG, "onWindowFocusChanged: hasFocus = " + hasFocus);
		updateCallHeads();
	}

	/**
	 * Recolors the unified container and then both pages; each page is skipped while its wrapper
	 * is missing.
	 */
	public void recolorBoth() {
		mUnified.recolor((ViewGroup)findViewById(android.R.id.content));
		recolorScreen(CALL_SCREEN);
		recolorScreen(VIDEO_SCREEN);
	}

	/**
	 * Recoloring happens only when DoCallScreenRecoloring is set, and only for a page whose
	 * wrapper exists.
	 */
	public void recolorScreen(int index) {
		final String screenName = index == CALL_SCREEN ? "CALL" : "VIDEO";
		boolean doRecolor = Controllers.get().settings.getBool(ESetting.DoCallScreenRecoloring);
		if (doRecolor) {
			Log.d(TAG, "Recoloring screen.." + screenName);
			if (index == CALL_SCREEN && getCallScreen() != null) {
				getCallScreen().recolor(getCallScreenLayout());
			} else if(index == VIDEO_SCREEN && getVideoScreen() != null) {
				getVideoScreen().recolor(getVideoScreenLayout());
			}
		} else {
			Log.d(TAG, "Recoloring disabled, ignoring request");
		}
	}

	// Method to activate/deactivate call activity screen brightness.
	public void setScreenToBright(boolean bright) {
		Log.d(TAG, "Screen bright.. " + bright);
		// bright true means darken false, and vice versa.
		darkenWholeScreen(bright == true ? false : true);
	}

	/**
	 * Shows the quality indicator only in eInCall, with an active call held by neither side, and
	 * when the feature is on. The value selects matching entries from the three arrays, so 2 picks
	 * the fair entries; an out-of-range value such as 7 throws, is logged, and falls back to the
	 * unknown resources.
	 */
	protected void updateCallQualityIndicator(int callQuality) {
		boolean isCallQualityVisible = Controllers.get().settings.getBool(ESetting.FeatureCallQualityIndicator);
		boolean isCallInactive = (getActiveCall() == null ? true : (getActiveCall().getOnHold() || getActiveCall().getRemoteHold()));
		boolean isInCall = (getPhoneState() == EPhoneState.eInCall);
		int qualityContainerVis = (isInCall == true && isCallInactive == false && isCallQualityVisible == true) ? View.VISIBLE : View.GONE;

		if (getCallScreen() != null) {
			getCallScreen().infoBars.callQualityContainer.setVisibility(qualityContainerVis);
		}

		if (getVideoScreen() != null) {
			getVideoScreen().callQualityContainer.setVisibility(qualityContainerVis);
		}

		if (qualityContainerVis != View.GONE) {

			int translateIndex = 0;
			Drawable qualityDrawable = null;
			Integer qualityColor = 0;
			String qualityString = "";

			try {
				translateIndex = callQuality;
			    qualityString = getString(CALL_QUALITY_STRINGS[translateIndex]);
			    qualityDrawable = getResources().getDrawable(CALL_QUALITY_IMAGES[translateIndex]);
			    qualityColor = getResources().getColor(CALL_QUALITY_COLORS[translateIndex]);
			} catch (Exception e) {
				Log.e(TAG, "Invalid call quality constant!", e);
				qualityString = getString(com.google.android.gms.R.string.tCallQualityUnknown);
				qualityDrawable = getResources().getDrawable(R.drawable.ic_connectionhealth_unknown);
				qualityColor = getResources().getColor(R.color.call_quality_unknown);
			}

			if (getCallScreen() != null) {
				getCallScreen().infoBars.callQualityText.setText(qualityString);

				getCallScreen().infoBars.callQualityText.setTextColor(qualityColor);
				getCallScreen().infoBars.callQualityIcon.setImageDrawable(qualityDrawable);
			}

			if (getVideoScreen() != null) {
				getVideoScreen().callQualityText.setText(qualityString);
				getVideoScreen().callQualityText.setTextColor(qualityColor);
				getVideoScreen().callQualityIcon.setImageDrawable(qualityDrawable);
			}
		}
	}

	/**
	 * An incoming call hides the encryption and recording indicators. Otherwise encryption follows
	 * the active call, and the recording notice shows whenever the phone controller reports that
	 * recording could be turned off.
	 */
	protected void updateInfoBars() {
		if (getIncomingCall() != null && getCallScreen() != null) {
			// For an incoming call, hide the encryption and recording indicators.
			getCallScreen().infoBars.encrypted.setVisibility(View.GONE);
			getCallScreen().infoBars.recordingContainer.setVisibility(View.GONE);
		} else {
			if (getActiveCall() != null && getCallScreen() != null) {
				getCallScreen().infoBars.encrypted.setVisibility(getActiveCall().getIsAudioEncrypted().booleanValue() ? View.VISIBLE : View.GONE);
			}

			if (getCallScreen() != null) {
				boolean showRecordingWarning = Controllers.get().phone.isTurnOffRecordingPossible();
				getCallScreen().infoBars.recordingContainer.setVisibility(showRecordingWarning ? View.VISIBLE : View.GONE);
			}
		}
	}
}
