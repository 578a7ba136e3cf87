/*
 * Runs an in-call video screen that shows a single call: a remote-video area, a small local camera
 * preview box and overlay call controls, all from one inflated layout. showScreen looks for
 * exactly one confirmed call that is not held and not in a conference. It fills in the caller
 * details, may force the speakerphone on, attaches the layout, and starts a one-second timer and
 * an orientation listener; leaveScreen stops the listener and timer task and restores the speaker.
 * Video updates reach updateVideoData through OnCallVideoStateChanged. It rebuilds the GL player
 * whenever the render size changes and swaps between remote video and the contact picture. Preview
 * changes are posted to a Handler and applied by updatePreviewUiState, and the PreviewSurface
 * callbacks then start and stop the camera recorder.
 */
package com.lanvino.voip.ui.phone;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.video.VideoData.EOrientation;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.observers.ICallStateObserver;
import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.common.sdkwrapper.SipStackManager;
import com.lanvino.common.suainterface.VideoData;
import com.lanvino.common.suainterface.VideoManager;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.Validator;
import com.lanvino.common.util.genband.GenbandUtils;
import com.lanvino.common.util.timer.ITimerTask;
import com.lanvino.common.util.timer.TimeoutTask;
import com.lanvino.common.video.player.PlayerGLSurfaceView;
import com.lanvino.common.video.recorder.CameraProxy;
import com.lanvino.common.video.recorder.RecorderSettings;
import com.lanvino.common.video.recorder.Size;
import com.lanvino.common.video.recorder.VideoRecorder;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.ColorHelper;
import com.lanvino.voip.ui.custom.CustomToast;
import com.lanvino.voip.ui.ToggleImageButton;
import com.lanvino.voip.uicontroller.accounts.IAccountsUiCtrlActions;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;
import com.lanvino.voip.uicontroller.statusbar.StatusMessage;

import java.util.ArrayList;
import java.util.Timer;

/**
 * InCallVideoPhoneScreen screen of the phone tab user interface.
 */
class IncallVideoPhoneScreen2 extends PhoneScreen implements View.OnClickListener, ITimerTask {

	private static final String LOG_TAG = "IncallVideoPhoneScreen2";
	/**
	 * Speakerphone state read in showScreen before AutoSpeakerOn can force it on; leaveScreen
	 * writes it back only when that account setting is set.
	 */
	private boolean mSpeakerWasOn;
	/**
	 * Set by addPreview to the preview box width in pixels; it stays -1 until addPreview has run.
	 */
	private int mPreviewSidth = -1;
	/**
	 * Bottom margin of the preview box as defined in the layout, kept so it can be restored when
	 * the bottom bar reappears; hiding the bar sets the margin to 0.
	 */
	private int mPreviewBoxBottomMargin;
	/**
	 * Half of the amount by which the player view is wider than the screen; addPlayerView applies
	 * it as a negative left and right margin so the oversized view stays centred.
	 */
	private int mHorizontalGap = 0;
	/**
	 * Vertical counterpart of mHorizontalGap, applied as negative top and bottom margins.
	 */
	private int mVerticalGap = 0;
	/**
	 * mAllControlsHidden covers both overlay bars (tap or auto-hide); mCallControlsHidden covers
	 * the call data rows and bottom bar collapsed with the More button.
	 */
	private boolean mAllControlsHidden, mCallControlsHidden;
	/**
	 * State last applied by updatePreviewUiState; it starts as null, so the first posted state
	 * always differs and is applied.
	 */
	private EPreviewUiState mPreviewUiState = null;
	private PreviewSurface mPreview;
	private ViewGroup.LayoutParams mPreviewLayoutParams;
	private ProgressBar mProgressBar;
	private Button mTapToStartBtn;
	/**
	 * True when the device's natural orientation is landscape; it picks which angle table
	 * updateOrientation uses.
	 */
	private boolean naturalOrientationLS = false;
	/**
	 * Created with no arguments, so it is bound to the looper of the thread that runs the
	 * constructor; setPreviewUiState posts to it.
	 */
	Handler mHandler = new Handler();

	//Used to destroy preview surface hidden in sec.
	public int destroyPreviewSurfaceInSec = 0;	
	
	/**
	 * Field initializers run right after super(phoneTab) returns, so these lookups need mPhoneTab
	 * to be set by the PhoneScreen constructor.
	 */
	ISettingsUiCtrlActions mSettingsUiCtrl = mPhoneTab.getMainAct().getUIController().getSettingsUICBase().getUICtrlEvents();
	IAccountsUiCtrlActions mAccountsUiCtrl = mPhoneTab.getMainAct().getUIController().getAccountsUICBase().getUICtrlEvents();
	
	/**UI widgets that are used in this screen*/
	private VideoRecorder mVideoRecorder;
	private PlayerGLSurfaceView mGlView;
	private ViewGroup mInflatedLayout;
	private RelativeLayout mVideoContainerLayout;
	private ViewGroup mPreviewBox;
	/**
	 * mTvVideoIsNotSent is shown only in the Stopped preview state; mTvWaitingForRemoteVideo is
	 * shown while no remote video arrives, and several checks read its visibility as that flag.
	 */
	private TextView mTvTime_IncallVideo,
					 mTvCodec_IncallVideo,
					 mTvDisplayName_IncallVideo,
					 mTvExtension_IncallVideo,
					 mTvCallState_IncallVideo,
					 mTvWaitingForRemoteVideo,
					 mTvVideoIsNotSent;             //Used to tell user preview surface IS NOT being sent to the other side. 
	private ImageView mIvPicture_IncallVideo,
					  mIvRecordingIndicator_IncallVideo,
					  mIvMicVuMeter_IncallVideo,
					  mIvSpeakVuMeter_IncallVideo;
	private LinearLayout mLlControls,
						 mLlTopControls,
						 mLlCallData1,
						 mLlCallData2,
						 mLlBottomControls,
						 mPoorNetworkQualityInidicator;
	private ToggleImageButton mTibToggleVideo,
							  mTibMore,
							  mTibSpeakerphone_IncallVideo,
							  mTibMute_IncallVideo,
							  mTibHoldCall_IncallVideo;
	private ImageButton mIbHangupCall,
						mIbAddCall,
						mIbSwapCalls,
						mIbSwitchCam,
						mTransferVideoCall;
	
	/**
	 * Size given to the current player view by addPlayerView.
	 */
	private ViewGroup.LayoutParams mPlayerLayoutParams;
	/**
	 * Passed to java.util.Timer.scheduleAtFixedRate, and a task can be scheduled only once, so
	 * leaveScreen swaps in a new instance after cancelling this one.
	 */
	private TimeoutTask mTickingTask;
	private Timer mTickingTimer;
	private static final int mTickingTimerPeriod = 1000; // miliseconds.
	/**
	 * Seconds of activity left before the bars auto-hide; every click, menu selection and
	 * showScreen resets it to 5.
	 */
	private int mHideAllControlsInSec = 5;
	/**
	 * The one call whose video this screen shows; it is chosen in showScreen.
	 */
	private CallData mVideoCall;	
	/**
	 * mVideoCall1 and mVideoCall2 are the first two entries of the call list, kept for the
	 * transfer button.
	 */
	private CallData mVideoCall1;	
	private CallData mVideoCall2;
	private Account mAccount;
	private OrientationEventListener mOrientationEventListener;
	/**
	 * Video data seen on the last updateVideoData call, used to detect changes; null after
	 * leaveScreen, so the next update treats everything as changed.
	 */
	private VideoData mVideoData;
	/**
	 * Indicator refreshed by the timer and by the recording menu items; showScreen sets it.
	 */
	private ImageView mCurrIvRecordingIndicator;

	/**
	 * Constructor.
	 */
	public IncallVideoPhoneScreen2(final PhoneTab phoneTab) {
		super(phoneTab);

		// The same recorder is used by the PreviewSurface callbacks and by updateOrientation.
		mVideoRecorder = mPhoneTab.getVideoUiController().getCameraRecorder();

		// Inflated without a parent; showScreen is what adds it to the phone tab's frame.
		mInflatedLayout = (ViewGroup)View.inflate(mPhoneTab.getMainAct(), R.layout.phone_incall_video_2, null);
		mVideoContainerLayout   = (RelativeLayout)mInflatedLayout.findViewById(R.id.rlVideoContainer_IncallVideo);
		mTibToggleVideo = (ToggleImageButton)mInflatedLayout.findViewById(R.id.tibToggleVideo_IncallVideo);
		mIbHangupCall    = (ImageButton)mInflatedLayout.findViewById(R.id.ibHangupCall_IncallVideo);
		mIbAddCall    = (ImageButton)mInflatedLayout.findViewById(R.id.ibAddCall_IncallVideo);
		mIbSwapCalls     = (ImageButton)mInflatedLayout.findViewById(R.id.ibSwap_IncallVideo);
		mIbSwitchCam     = (ImageButton)mInflatedLayout.findViewById(R.id.ibSwitchCam_IncallVideo);
		mTibHoldCall_IncallVideo = (ToggleImageButton)mInflatedLayout.findViewById(R.id.tibHoldCall_IncallVideo);
		mTibMore         = (ToggleImageButton)mInflatedLayout.findViewById(R.id.tibMore_IncallVideo);
		mTransferVideoCall = (ImageButton) mInflatedLayout.findViewById(R.id.ibTransferCall_Video);
		mLlControls      = (LinearLayout)mInflatedLayout.findViewById(R.id.llControls_IncallVideo);
		mLlTopControls   = (LinearLayout)mInflatedLayout.findViewById(R.id.llTopControls_IncallVideo);
		mLlCallData1     = (LinearLayout)mInflatedLayout.findViewById(R.id.llCallData1_IncallVideo);
		mLlCallData2     = (LinearLayout)mInflatedLayout.findViewById(R.id.llCallData2_IncallVideo);
		mLlBottomControls= (LinearLayout)mInflatedLayout.findViewById(R.id.llBottomControls_IncallVideo);
		// Started in showScreen and cancelled for good in onDestroyUI.
		mTickingTimer = new Timer();
		mTickingTask = new TimeoutTask(this);
		
		// The video container is in this list so that taps on the remote video reach onClick; each
		// id must exist in the layout, since findViewById returns null otherwise.
		final int[] btnIds = {R.id.tibToggleVideo_IncallVideo, R.id.ibHangupCall_IncallVideo, R.id.ibSwitchCam_IncallVideo, R.id.tibMore_IncallVideo, R.id.rlVideoContainer_IncallVideo, R.id.ibTransferCall_Video};
		for (int id : btnIds) {
			mInflatedLayout.findViewById(id).setOnClickListener(this);
		}
		
		final int[] btnIds2 = {R.id.ibSwap_IncallVideo, R.id.ibAddCall_IncallVideo, R.id.tibHoldCall_IncallVideo, R.id.tibMute_IncallVideo, R.id.ibDtmfKeypad_IncallVideo, R.id.tibSpeakerphone_IncallVideo};
		for (int id : btnIds2) {
			mInflatedLayout.findViewById(id).setOnClickListener(this);	
		}
		
		// INVISIBLE rather than GONE keeps the button's space in the row, so the other buttons do
		// not shift.
		if (mSettingsUiCtrl.getBool(ESetting.FeatureHideHoldCallButton)){
			mInflatedLayout.findViewById(R.id.tibHoldCall_IncallVideo).setVisibility(View.INVISIBLE);
		}
		if (mSettingsUiCtrl.getBool(ESetting.FeatureHideAddCallButton)){
			mInflatedLayout.findViewById(R.id.ibAddCall_IncallVideo).setVisibility(View.INVISIBLE);
		}

		mTvDisplayName_IncallVideo        = (TextView)mInflatedLayout.findViewById(R.id.tvDisplayName_IncallVideo);
		mTvExtension_IncallVideo   		  = (TextView)mInflatedLayout.findViewById(R.id.tvExtension_IncallVideo);
		mTvCallState_IncallVideo          = (TextView)mInflatedLayout.findViewById(R.id.tvCallState_IncallVideo);
		mTvTime_IncallVideo               = (TextView)mInflatedLayout.findViewById(R.id.tvTime_IncallVideo);
		mTvCodec_IncallVideo              = (TextView)mInflatedLayout.findViewById(R.id.tvCodec_IncallVideo);
		mIvPicture_IncallVideo            = (ImageView)mInflatedLayout.findViewById(R.id.ivContactImage_IncallVideo);
		mIvRecordingIndicator_IncallVideo = (ImageView)mInflatedLayout.findViewById(R.id.ivRecordingState_IncallVideo);
		mIvMicVuMeter_IncallVideo         = (ImageView)mInflatedLayout.findViewById(R.id.ivMicVuMeter_IncallVideo);
		mIvSpeakVuMeter_IncallVideo       = (ImageView)mInflatedLayout.findViewById(R.id.ivSpeakVuMeter_IncallVideo);

		mIvMicVuMeter_IncallVideo.setVisibility(View.INVISIBLE);
		mIvSpeakVuMeter_IncallVideo.setVisibility(View.INVISIBLE);
		// Visible from the start because no remote video arrives yet; updateVideoData hides it
		// once video is received.
		mTvWaitingForRemoteVideo          = (TextView)mInflatedLayout.findViewById(R.id.tvMessagesWaitingForRemoteVideo_IncallVideo);
		mTvVideoIsNotSent                 = (TextView)mInflatedLayout.findViewById(R.id.tvMessagesVideoNotSent_IncallVideo);
		mTibSpeakerphone_IncallVideo      = (ToggleImageButton)mInflatedLayout.findViewById(R.id.tibSpeakerphone_IncallVideo);
		mTibMute_IncallVideo              = (ToggleImageButton)mInflatedLayout.findViewById(R.id.tibMute_IncallVideo);

		// Selection is what lets a marquee TextView scroll its text.
		mTvCallState_IncallVideo.setSelected(true);   // Needed in order to scroll call state text once it does not fit one line...
		mTvWaitingForRemoteVideo.setVisibility(View.VISIBLE);

		
		mPoorNetworkQualityInidicator = (LinearLayout)mInflatedLayout.findViewById(R.id.llPoorNetworkIndicator_IncallVideo);
		
        // The callback gets an angle from 0 to 359, or -1 when the device is flat; -1 matches no
        // branch in updateOrientation, so the orientation is left as it was.
        mOrientationEventListener = new OrientationEventListener(mPhoneTab.getMainAct(), SensorManager.SENSOR_DELAY_NORMAL) {
            @Override                           
            public void onOrientationChanged(int orientation) {
            	updateOrientation(orientation);
            }
        };
        
        // Example: a screen reported as 1280 wide and 800 high at ROTATION_0 counts as natural
        // landscape; 1080 wide and 1920 high at ROTATION_0, or a square screen, does not.
        Display display = mPhoneTab.getMainAct().getWindowManager().getDefaultDisplay();
        int rotation = display.getRotation();
        if ( ( (Utils.getScreenHeightInPixels() > Utils.getScreenWidthInPixels()) &&
        	 ( ((rotation == Surface.ROTATION_90) || (rotation == Surface.ROTATION_270)))) ||
        	 (   (Utils.getScreenHeightInPixels()<Utils.getScreenWidthInPixels()) &&
        	   (((rotation == Surface.ROTATION_0) || (rotation == Surface.ROTATION_180))))) {        	
        	naturalOrientationLS = true;
        } else {
        	naturalOrientationLS = false;
        }
        
        // The preview views must exist before the first state is applied, because
        // updatePreviewUiState changes their visibility.
        addPreview();
        setPreviewUiState(EPreviewUiState.Stopped);
        
        _applyColors();
	}
	

	/**********************************************************************************************
	 * Start implementation of PhoneScreen
	 **********************************************************************************************/
	
	@Override
	public void showScreen() {
		Log.i(LOG_TAG, "showScreen() called.");

		// The list is filtered in place below; the controller is queried again later for the
		// unfiltered count.
		ArrayList<CallData> calls = mPhoneTab.getPhoneUiController().getCallListCopy();
		// The transfer button appears only with exactly two calls; with three or more neither
		// saved call is updated and the button keeps its visibility.
		if (calls.size()==1) { 
			mVideoCall1 = calls.get(0);
			mTransferVideoCall.setVisibility(View.GONE);
		} else if (calls.size()==2) {
			mVideoCall1 = calls.get(0);
			mVideoCall2 = calls.get(1);
			mTransferVideoCall.setVisibility(View.VISIBLE);			
		}		
		
		//remove any calls that are not confirmed, are on hold or are in conference
		for (int i = 0; i < calls.size(); i++) {
			if ((calls.get(i).getCallState() != ICallStateObserver.ECallStates.STATE_CONFIRMED) || 
					calls.get(i).getOnHold() || 
					VideoData.of(calls.get(i)).getVideoRemoteHold() || 
					calls.get(i).getInConference()) { 
				calls.remove(i);
				i--;
			}
		}
		// Anything other than exactly one call left, zero or several, falls to the else branch,
		// which goes back to the audio in-call screen.
		if (calls.size() == 1) {
			mVideoCall = calls.get(0);
			
			setPoorNetworkQuality(false);   // Clear Poor Network Quality indicator.
			mPhoneTab.getPhoneUiController().setPoorNetworkIndicatorFlag(false);
			
			
			// The two-argument form also stores a Boolean tag, which the one-argument form later
			// needs.
			mCurrIvRecordingIndicator = mIvRecordingIndicator_IncallVideo;
			_updateRecordingIndicator(mCurrIvRecordingIndicator, mPhoneTab.getPhoneUiController().isCallRecordingActive());
			
			String strExtension, strDisplayName;
			strExtension = mVideoCall.getRemoteUser();
			strDisplayName = mVideoCall.getRemoteDisplayName();
			
			String fullExtenison = strExtension; 
			String strContactMethod = mVideoCall.getContactMethod();

			// With no display name, the number becomes the name and the extension is cleared; the
			// name then equals fullExtenison, so the branches below show the number once, in the
			// name line.
			if(TextUtils.isEmpty(strDisplayName)) { 
				//We do not have a valid display name, so use the remote user as display name
				strDisplayName = strExtension; 
				strExtension = ""; 
			}

			// Three formats: Metaswitch formats the number, Phytter shows it raw, and the default
			// adds the tab's separator plus the contact method in parentheses, such as "(mobile)".
			if (Utils.isMetaswitch()) {
				
				String formattedMetaswitchExtension = Validator.getMetaswitchFormattedNumber(fullExtenison);
			
				if(strDisplayName.equals(fullExtenison)) { 
					mTvDisplayName_IncallVideo.setText(formattedMetaswitchExtension);
					mTvExtension_IncallVideo.setText("");
				}
				else {
					mTvDisplayName_IncallVideo.setText(strDisplayName);
					mTvExtension_IncallVideo.setText(formattedMetaswitchExtension);
				} 
				
			}
			else if (Utils.isPhytter()) {
				if(strDisplayName.equals(fullExtenison)) {
					mTvDisplayName_IncallVideo.setText(strDisplayName);
					mTvExtension_IncallVideo.setText("");
				}
				else {
					mTvDisplayName_IncallVideo.setText(strDisplayName);
					mTvExtension_IncallVideo.setText(strExtension);
				} 
				
			}
				
			else {
				if(strDisplayName.equals(fullExtenison)) {
					mTvDisplayName_IncallVideo.setText(formatPhoneNumber(strDisplayName, mPhoneTab.getDefaultPhoneNumberSeparator()));
					mTvExtension_IncallVideo.setText("");
				}
				else
				{
					mTvDisplayName_IncallVideo.setText(strDisplayName);
					mTvExtension_IncallVideo.setText(formatPhoneNumber(strExtension, mPhoneTab.getDefaultPhoneNumberSeparator()) + 
							(TextUtils.isEmpty(strContactMethod) ? "" : " (" + strContactMethod + ")"));
				} 
			}

			
			String strMediaCodec = mVideoCall.getMediaCodec();
			Boolean isEncrypted = mVideoCall.getIsAudioEncrypted();

			if (isEncrypted) {
				String strCodecToShow = LocalString.getStr(R.string.tEncryptedVideoCodec, strMediaCodec);				
				mTvCodec_IncallVideo.setText(strCodecToShow);
			} else {

				String strCodecToShow = LocalString.getStr(R.string.tVideoCodec, strMediaCodec);
				mTvCodec_IncallVideo.setText(strCodecToShow);
			}

			//Default contact image is the company avatar
			mIvPicture_IncallVideo.setImageResource(R.drawable.company_avatar);

			ISettingsUiCtrlActions settings = mPhoneTab.getUiController().getSettingsUICBase().getUICtrlEvents();

			// Precedence: getPhoto is used when both it and getRemotePhoto are set; otherwise,
			// with non-empty call info and genband enabled, the remote photo is used or loaded on
			// another thread; failing both, the company avatar stays.
			if (settings.getBool(ESetting.ContactImage)) {

				Bitmap image = mVideoCall.getPhoto();

				if(mVideoCall.getRemotePhoto() != null && image != null) { 
					mIvPicture_IncallVideo.setImageBitmap(image);
				}
				else if (!(mVideoCall==null)) {
					if (!(mVideoCall.getCallInfo() == null) && !(mVideoCall.getCallInfo().equals("")) && settings.genbandEnabled()) {
						if (mVideoCall.getRemotePhoto() == null){
							GenbandUtils.loadPhotoBitmapOnDifferentThread(mIvPicture_IncallVideo, mVideoCall);
						} else {
							mIvPicture_IncallVideo.setImageBitmap(mVideoCall.getRemotePhoto());
						}
					}
				}
			}
			// A remote hold always wins the label; a local hold alone shows On hold, and neither
			// shows In call.
			String strCallState;
			if (mVideoCall.getOnHold()) {
				if (mVideoCall.getRemoteHold()) {
					strCallState = LocalString.getStr(R.string.tOnHoldbyOtherParty);
				} else {
					strCallState = LocalString.getStr(R.string.tOnHold);
				}
			}
			else {
				if (mVideoCall.getRemoteHold()) {
					strCallState = LocalString.getStr(R.string.tOnHoldbyOtherParty);
				} else {
					strCallState = LocalString.getStr(R.string.tInCall);
				}
			}
			mTvCallState_IncallVideo.setText(strCallState.toUpperCase());
			
			mAccount = mAccountsUiCtrl.getAccount(mVideoCall.getAccountNickname());

			// If the account has no video, the screen switches to audio right away, and none of
			// the setup below runs (no timer, no orientation listener).
			if (!mAccountsUiCtrl.isVideoEnabled(mAccount)){
				Log.e(LOG_TAG, "showScreen() - Video is not enabled!");
				mPhoneTab.showScreen(EPhoneScreen.eInCallPhoneScreen);				
			}
			else
			{
				// Read before AutoSpeakerOn changes anything, so leaveScreen can put back what the
				// user had.
				mSpeakerWasOn = SipStackManager.getInstance().getSoundManager().isSpeakerphoneOn();
				
				if(mAccount.getBool(EAccSetting.AutoSpeakerOn)){								
					SipStackManager.getInstance().getSoundManager().setSpeakerphoneOnJavaOnly(true);
				}
				
				// On the first call mVideoData is null, so every change check in updateVideoData
				// fires and the player and picture start in a known state.
				updateVideoData(mVideoCall);

				mPhoneTab.getFrameLayout().addView(mInflatedLayout);

				//Register and start the proximity sensor.
				if(!mPhoneTab.getProximitySensorLock()) { 
					mPhoneTab.activateProximitySensor();
					mPhoneTab.setProximitySensorLock(true);
				
				}
				
				mLlControls.bringToFront();

				// Both flags are cleared and the bars are shown without animation, so the screen
				// always opens with full controls.
				showCallControls();
				showAllControls(false);
				
				mHideAllControlsInSec = 5;
				
				boolean bSpeakerphoneOn = SipStackManager.getInstance().getSoundManager().isSpeakerphoneOn();
				mTibSpeakerphone_IncallVideo.setChecked(bSpeakerphoneOn);
				
				boolean bMicrMuteOn = mPhoneTab.getPhoneUiController().isMicrophoneMuted();
				mTibMute_IncallVideo.setChecked(bMicrMuteOn);
				
				mTibHoldCall_IncallVideo.setChecked(mVideoCall.getOnHold());
				
				// The count here is the unfiltered call list: with two or more calls Swap replaces
				// Add.
				if (mPhoneTab.getPhoneUiController().getCallListCopy().size() > 1) {
					mIbSwapCalls.setVisibility(View.VISIBLE);
					mIbAddCall.setVisibility(View.GONE);
				} else {
					mIbSwapCalls.setVisibility(View.GONE);
					mIbAddCall.setVisibility(View.VISIBLE);
				}
				
				// The first tick runs at once and then every second; showScreen must not run again
				// before leaveScreen, since re-scheduling the same task is rejected by Timer.
				mTickingTimer.scheduleAtFixedRate(mTickingTask , 0, mTickingTimerPeriod);
				
				if (mOrientationEventListener.canDetectOrientation()) {
					mOrientationEventListener.enable();
				} else {
					Log.e(LOG_TAG, "CANT DETECT ORIENTATION!");
				}
			}				


		} else {
			Log.e(LOG_TAG, "showScreen() - No active calls on which we can show video screen!");
			mPhoneTab.showScreen(EPhoneScreen.eInCallPhoneScreen);
		}
	}


	public void updateVideoData(CallData callData) {
		
		final VideoData newVideoData = VideoData.of(callData);
		
		// This first block reacts only to a change of video state, or to the first data after
		// showScreen.
		if (mVideoData == null || mVideoData.getState() != newVideoData.getState()) {
			/**
			 * Video Preview Control
			 */
			if (newVideoData.getState() == VideoData.EVideoState.Incoming) {
				//Incoming video call with video stopped, we need to control the video preview by temporary show it.
				//We will determine if to keep showing it or not at the  auto capture start attribute.								
				if (!VideoData.of(mVideoCall).getCaptureAutoStart()){
					// Video came in but local capture is not set to start on its own, so the
					// preview is shown for 3 ticks and then stopped by _onEachSecond.
					destroyPreviewSurfaceInSec = 3;
				}
				setPreviewUiState(EPreviewUiState.Started); // Show preview surface as we are capturing camera (at least)
			} else if (newVideoData.getState() == VideoData.EVideoState.Stopped) {
				// Video is added only when no temporary preview countdown is running.
				if (destroyPreviewSurfaceInSec == 0){
					mPhoneTab.getVideoUiController().addVideo(mVideoCall.getCallId());
				}						
				newVideoData.setCaptureAutoStart(true);
			} else if (newVideoData.getState() == VideoData.EVideoState.Started) {
				
				if (destroyPreviewSurfaceInSec == 0) {												
					//Show the preview if capture auto start is set, otherwise hide it
					setPreviewUiState(VideoData.of(mVideoCall).getCaptureAutoStart()? EPreviewUiState.Started : EPreviewUiState.Stopped);
					
				} 
				
			} 			
		}

		
		// The player is rebuilt on the first data, on a VideoStarted event, or when the render
		// size changes; for example 640x480 changing to 480x640 makes a new GL view.
		if (newVideoData.getState() == VideoData.EVideoState.Started) {			
			if (mVideoData == null || 
				newVideoData.getLastEvent() == VideoData.EVideoEvent.VideoStarted || 
				mVideoData.getRenderWidth() != newVideoData.getRenderWidth() || 
				mVideoData.getRenderHeight() != newVideoData.getRenderHeight() ) {
				
				if (mVideoData != null) {
					Log.d(LOG_TAG, mVideoData.getRenderWidth() + "!=" + newVideoData.getRenderWidth() + "   " + mVideoData.getRenderHeight() +  "!=" + newVideoData.getRenderHeight() + "    mVideoData:" + mVideoData);
				}

				// Height comes first here, matching the parameter order of setFrameSize.
				setFrameSize(newVideoData.getRenderHeight(), newVideoData.getRenderWidth(), 
							newVideoData.getLocalOrientation(), newVideoData.getRemoteRotation());				
			}			
		}

		// The picture-or-video swap runs only when the receiving flag changes.
		if ( mVideoData == null || mVideoData.getReceivingVideo() != newVideoData.getReceivingVideo()) {
			if (VideoData.of(callData).getReceivingVideo()) {
				if (mGlView != null) {
					mGlView.setVisibility(View.VISIBLE);
				}
				mIvPicture_IncallVideo.setVisibility(View.GONE);
				mTvWaitingForRemoteVideo.setVisibility(View.GONE);
			} else {
				if (mGlView != null) {
					mGlView.setVisibility(View.GONE);
				}
				mIvPicture_IncallVideo.setVisibility(View.VISIBLE);
				mTvWaitingForRemoteVideo.setVisibility(View.VISIBLE);
				// Without remote video, taps and auto-hide are ignored while the waiting text
				// shows, so the controls are forced open here and stay open until video arrives.
				mCallControlsHidden = false;
				updateCallControls();
				
				if (mAllControlsHidden) {
					showAllControls(true);
				}
			}
		}	

		// Kept as the reference for the next call's change checks.
		mVideoData = newVideoData.clone();
	}

	/**
	 * Stops orientation listening and ticking, hides the preview and restores the speakerphone state.
	 */
	@Override
	public void leaveScreen() {
		Log.d(LOG_TAG, "InCallPhoneScreen - leaveScreen()");
		super.leaveScreen();
		mOrientationEventListener.disable();
		// A cancelled TimerTask cannot be scheduled again, so a fresh one is made for the next
		// showScreen.
		mTickingTask.cancel();
		mTickingTask = new TimeoutTask(this);
		
		// Hiding the preview destroys its surface, which stops the recorder in surfaceDestroyed.
		setPreviewUiState(EPreviewUiState.Stopped) ;							
		    
		if(mAccount.getBool(EAccSetting.AutoSpeakerOn)) {			
			SipStackManager.getInstance().getSoundManager().setSpeakerphoneOnJavaOnly(mSpeakerWasOn);
		}
			
		
		// Cleared so the next showScreen handles the first video data as all-new;
		// updateOrientation also returns early while it is null.
		mVideoData = null;
	}

	/*PreviewSurface*/
	private void addPreview() {
		mPreviewBox = (LinearLayout)mInflatedLayout.findViewById(R.id.llPreviewBoxContainer_IncallVideo);
		// Any earlier children are cleared, so calling this again does not stack views.
		mPreviewBox.removeAllViews();
		mPreview = new PreviewSurface(mPhoneTab.getMainAct());
		
		
		// The box is a fifth of the display height and 1.2222 times as long on the other side,
		// then swapped to be taller than wide; a 1920 px display gives 384 by 469, that is
		// (int)469.32, so the box is 384 wide and 469 high.
		int height = mPhoneTab.getMainAct().getWindowManager().getDefaultDisplay().getHeight() / 5;
		int width = (int)(1.2222 * height);						

		int temp=width;
		width=height;
		height=temp;

		mPreviewSidth = width;
		
		mPreviewBox.bringToFront();
		
		mPreviewBox.setBackgroundColor( Color.BLACK );
		
		// The existing params are changed in place, so the box's parent must be a RelativeLayout.
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)mPreviewBox.getLayoutParams();
		
		params.height = height;
		params.width = width;		
		mPreviewBoxBottomMargin = params.bottomMargin; 	// Keep initial bottom margin.
		
		
		// The tap button and the preview share these params and each fills the whole box; only one
		// of them is visible at a time.
		mPreviewLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);

		// The button is shown in the Stopped state; tapping it starts the preview (see onClick).
		mTapToStartBtn = new Button(mPhoneTab.getMainAct());
		mTapToStartBtn.setText(R.string.tTapToSendYourView);
		mTapToStartBtn.setTextSize(12);
		mTapToStartBtn.setTextColor(Color.WHITE);
		mTapToStartBtn.setBackgroundColor(Color.BLACK);
		mTapToStartBtn.setGravity(Gravity.CENTER);
		mTapToStartBtn.setOnClickListener(this);
		mTapToStartBtn.setId(R.id.id_video_preview_button);				
		mPreviewBox.addView(mTapToStartBtn, mPreviewLayoutParams);		
		mTapToStartBtn.setVisibility(View.GONE);

		mProgressBar = new ProgressBar(mPhoneTab.getMainAct());
		mPreviewBox.addView(mProgressBar,  new RelativeLayout.LayoutParams(40, 40));

		// Centres the 40 px spinner with margins: a 384 by 469 box gives a left margin of 172 and
		// a top margin of 214.
		int pbw=(mPreviewBox.getLayoutParams().width-mProgressBar.getLayoutParams().width)/2;
		int pbh=(mPreviewBox.getLayoutParams().height-mProgressBar.getLayoutParams().height)/2;
		
		((ViewGroup.MarginLayoutParams)mProgressBar.getLayoutParams()).leftMargin = pbw;
		((ViewGroup.MarginLayoutParams)mProgressBar.getLayoutParams()).topMargin = pbh;
		
		mProgressBar.requestLayout();

		mProgressBar.setVisibility(View.GONE);
		// This puts the preview surface above the player's GL surface, so the local view is drawn
		// over the remote video.
		mPreview.setZOrderMediaOverlay(true);
		mPreviewBox.addView(mPreview, mPreviewLayoutParams);
	}

	private void removePreview() {
		// Takes the preview box off the inflated layout.
		mInflatedLayout.removeView(mPreviewBox);
	}

	private void setPreviewUiState(final EPreviewUiState state) {
		// The change is applied 50 ms later on mHandler, and only if it differs from the applied
		// state; until then mPreviewUiState still holds the old value, so reads right after the
		// call see the previous state.
		mHandler.postDelayed(new Runnable() {
			public void run() {
				if (state != mPreviewUiState) {
					mPreviewUiState = state;
					updatePreviewUiState();
				}
			}
		}, 50);
	}

	/**
	 * Maps each preview state to the widgets: Stopped shows the tap button and the not-sent
	 * notice, Pending shows the spinner and disables the toggle, and Started shows the preview and
	 * enables camera switching.
	 */
	private void updatePreviewUiState() {
		
		if (mPreviewUiState==EPreviewUiState.Stopped){
			mTapToStartBtn.setVisibility(View.VISIBLE);
			// Setting a SurfaceView to GONE destroys its surface, which fires surfaceDestroyed;
			// making it VISIBLE creates the surface again and fires surfaceCreated.
			mPreview.setVisibility(View.GONE);
			mProgressBar.setVisibility(View.GONE);
			mTibToggleVideo.setEnabled(true);										
			mTibToggleVideo.setChecked(false);															
			mIbSwitchCam.setEnabled(false);					
			mTvVideoIsNotSent.setVisibility(View.VISIBLE);			
		} 
		else if (mPreviewUiState == EPreviewUiState.Pending) {
			mTapToStartBtn.setVisibility(View.GONE);
			mPreview.setVisibility(View.GONE);
			mProgressBar.setVisibility(View.VISIBLE);
			mTibToggleVideo.setEnabled(false);										
			mTibToggleVideo.setChecked(false);															
			mIbSwitchCam.setEnabled(false);	
			mTvVideoIsNotSent.setVisibility(View.GONE);			
		} 
		else if (mPreviewUiState == EPreviewUiState.Started) {
			mTapToStartBtn.setVisibility(View.GONE);
			mPreview.setVisibility(View.VISIBLE);
			mProgressBar.setVisibility(View.GONE);
			mTibToggleVideo.setEnabled(true);					
			mTibToggleVideo.setChecked(true);														
			mIbSwitchCam.setEnabled(true);
			mTvVideoIsNotSent.setVisibility(View.GONE);			
		}
	}

	/**
	 * Method to handle click event of UI components.
	 */
	public void onClick(View v) {
		// Any click restarts the auto-hide countdown.
		mHideAllControlsInSec = 5;
		if (v.getId() == R.id.ibHangupCall_IncallVideo) {
			Log.i(LOG_TAG, "clicked ibHangupCall_Incall");
			boolean result = mPhoneTab.getPhoneUiController().hangup(mVideoCall.getCallId());
			if (!result) {
				mPhoneTab.getStBarUICtrlEvents().sendNewErrorMsg(LocalString.getStr(R.string.tPhoneTabCallError), StatusMessage.EStatusMsgCategory.PHONE_CATEGORY);
			}
		} else if (v.getId() == R.id.tibToggleVideo_IncallVideo) {
			
			// Acts on the state already applied; a click while in Pending changes nothing.
			if (mPreviewUiState == EPreviewUiState.Stopped) {
				setPreviewUiState(EPreviewUiState.Started);															
				// Storing the choice on the call's video data keeps the Started branch of
				// updateVideoData from undoing it.
				VideoData.of(mVideoCall).setCaptureAutoStart(true);								
			} else if (mPreviewUiState == EPreviewUiState.Started) {
				setPreviewUiState(EPreviewUiState.Stopped);															
				VideoData.of(mVideoCall).setCaptureAutoStart(false);
			}
		} else if (v.getId() == R.id.id_video_preview_button) {
			setPreviewUiState(EPreviewUiState.Started);															
			VideoData.of(mVideoCall).setCaptureAutoStart(true);	
		} else if (v.getId() == R.id.ibSwitchCam_IncallVideo) {
			// With fewer than two cameras nothing changes. If the switch fails, video is removed
			// and the screen goes back to audio. If it works, the stored facing is flipped so the
			// next surfaceCreated sets up the matching camera.
			if (CameraProxy.getInstance().getNumberOfCameras() < 2) {
				CustomToast.makeText(mPhoneTab.getMainAct(), "Sorry - No available camera to switch to.", Toast.LENGTH_SHORT).show();
			} else if (! mPhoneTab.getVideoUiController().getCameraRecorder().changeCamera(true)) {			
				CustomToast.makeText(mPhoneTab.getMainAct(), R.string.tCameraError, Toast.LENGTH_LONG).show();
				if (mVideoCall != null) {
					mPhoneTab.getVideoUiController().removeVideo(mVideoCall.getCallId());
				}
				mPhoneTab.showScreen(EPhoneScreen.eInCallPhoneScreen);					
			} else {
				if (VideoData.of(mVideoCall).getCameraFacing() == Camera.CameraInfo.CAMERA_FACING_FRONT) {
					VideoData.of(mVideoCall).setCameraFacing(Camera.CameraInfo.CAMERA_FACING_BACK);
				} else {
					VideoData.of(mVideoCall).setCameraFacing(Camera.CameraInfo.CAMERA_FACING_FRONT);
				}
				
			}
		}
		else if (v.getId() == R.id.tibMore_IncallVideo) {
			// While the waiting text is visible, More always opens the call controls instead of
			// toggling them.
			if (mTvWaitingForRemoteVideo.getVisibility()==View.VISIBLE) {
				mCallControlsHidden = false;
			} else {
				mCallControlsHidden = !mCallControlsHidden;
			}
			updateCallControls();
		} else if (v.getId() == R.id.tibHoldCall_IncallVideo) {
			// Whether to resume or hold is decided by the call's actual hold state, not by the
			// button's checked state.
			if (mVideoCall.getOnHold()) {
				mPhoneTab.getPhoneUiController().resume(mVideoCall.getCallId());
			} else {
				mPhoneTab.getPhoneUiController().hold(mVideoCall.getCallId());
			}
		} else if (v.getId() == R.id.tibSpeakerphone_IncallVideo) {
			// The toggle's result is what sets the button, so the button follows the real speaker
			// state.
			boolean bSpeakerphoneOn = SipStackManager.getInstance().getSoundManager().toggleSpeakerphone();
			mTibSpeakerphone_IncallVideo.setChecked(bSpeakerphoneOn);		
		} else if (v.getId() == R.id.tibMute_IncallVideo) {
			// Reads the real mute state and writes back its opposite.
			boolean bMicrMuteOn = mPhoneTab.getPhoneUiController().isMicrophoneMuted();
			if(bMicrMuteOn==false) {
				bMicrMuteOn=true;
			}else {
				bMicrMuteOn=false;
			}
			mPhoneTab.getPhoneUiController().setMicrophoneMute(bMicrMuteOn);
			mTibMute_IncallVideo.setChecked(bMicrMuteOn);
		} else if (v.getId() == R.id.ibAddCall_IncallVideo) {			
			mPhoneTab.showScreen(EPhoneScreen.eInCallAddPhoneScreen);
		} else if (v.getId() == R.id.ibSwap_IncallVideo) {
			mPhoneTab.getPhoneUiController().swap();
		} else if (v.getId() == R.id.ibDtmfKeypad_IncallVideo) {
			mPhoneTab.showScreen(EPhoneScreen.eInCallKeypadPhoneScreen);
		} else if (v.getId() == R.id.rlVideoContainer_IncallVideo) {
			// Taps on the video area toggle the bars only while remote video is shown.
			if (mTvWaitingForRemoteVideo.getVisibility() != View.VISIBLE) {
				toggleAllControls(true);
			}
		} else if(v.getId() == R.id.ibTransferCall_Video){ 			
			mPhoneTab.getStBarUICtrlEvents().sendNewStatusMsg(LocalString.getStr(R.string.tPhoneTabTransferingCall), 
			StatusMessage.EStatusMsgCategory.PHONE_CATEGORY);
				
			// Needs the two calls saved in showScreen: if call 1 is on hold the arguments are
			// (call 1, call 2), otherwise (call 2, call 1).
			mPhoneTab.getPhoneUiController().transferReplace(mVideoCall1.getOnHold() ? mVideoCall1.getCallId() : mVideoCall2.getCallId(),
																				mVideoCall1.getOnHold() ? mVideoCall2.getCallId() : mVideoCall1.getCallId() );
			
		} else {
			Log.e(LOG_TAG, "onClick(), error: unexpected button pressed !");
		}
	}

	/**
	 * BACK hard button removes video from the call.
	 */
	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		boolean bHandled = false;

		// BACK leaves video for the audio screen; any other key returns false so other handlers
		// can see it.
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			mPhoneTab.showScreen(EPhoneScreen.eInCallPhoneScreen);
			bHandled = true;
		}

		return bHandled;
	}

	@Override
	public void onDestroyUI() {
		Log.d(LOG_TAG, "InCallPhoneScreen - onDestroyUI()");
		// A cancelled Timer cannot schedule tasks again, so showScreen must not run on this
		// instance afterwards.
		mTickingTimer.cancel();
	}
	
	@Override
	public EPhoneScreen getScreenType() {
		return EPhoneScreen.eInCallVideoPhoneScreen;
	}

	@Override
	protected void justPresentedToUser() {
	}
	
	@Override
	public boolean onPrepareOptionsMenuEx(final Menu menu) {
    	// Remove video is always offered; the recording item appears only with the feature
    	// enabled, and its label follows the current recording state.
    	menu.add(0, R.id.miRemoveVideo, 0, LocalString.getStr(R.string.tRemoveVideo)).setIcon(R.drawable.menu_camera);
    	ISettingsUiCtrlActions settings = mPhoneTab.getUiController().getSettingsUICBase().getUICtrlEvents();
    	if (settings.getBool(ESetting.FeatureCallRecording)) {
        	if (mPhoneTab.getPhoneUiController().isCallRecordingActive()) {
    	    	menu.add(0, R.id.miTurnOffRecording, 0, LocalString.getStr(R.string.tTurnOffRecording)).setIcon(R.drawable.menu_rec);
    	    } else {
    	    	menu.add(0, R.id.miTurnOnRecording, 0, LocalString.getStr(R.string.tTurnOnRecording)).setIcon(R.drawable.menu_rec);
    	    }
		}
        return true;
	}
	
	@Override
    public boolean onOptionsItemSelectedEx(final MenuItem item) {
		boolean bHandled = true;
		
		mHideAllControlsInSec = 5;
		
		if (item.getItemId() == R.id.miRemoveVideo) {
			// Clearing auto-start makes the Started branch of updateVideoData hide the preview if
			// video starts again.
			mPhoneTab.getVideoUiController().removeVideo(mVideoCall.getCallId());
			VideoData.of(mVideoCall).setCaptureAutoStart(false);										
		} else if (item.getItemId() == R.id.miTurnOffRecording) {
			// The menu can be stale against the real recording state; in that case the item counts
			// as not handled.
			if (! mPhoneTab.getPhoneUiController().isCallRecordingActive()) {
				Log.e(LOG_TAG, "unexpected case: recording turn off pressed when recording is alaredy off");
				bHandled = false;
			} else {
				Log.i(LOG_TAG, "User pressed menu item turn off recording");
				mPhoneTab.getPhoneUiController().stopCallRecording();
				_updateRecordingIndicator(mCurrIvRecordingIndicator);	// Just in case the indicator visibility is determined once more.
			}
		} else if (item.getItemId() == R.id.miTurnOnRecording) {
			if (mPhoneTab.getPhoneUiController().isCallRecordingActive()) {
				Log.e(LOG_TAG, "unexpected case: recording turn on pressed when recording is already on");
				bHandled = false;
			} else {
				Log.i(LOG_TAG, "User pressed menu item turn on recording");
				mPhoneTab.getPhoneUiController().startCallRecording();
				_updateRecordingIndicator(mCurrIvRecordingIndicator);	// Just in case the indicator visibility is determined once more.
			}	
		} else {
			bHandled = false;
		}
		return bHandled;
		
    }
	
	/**
	 * Flips the icon whenever recording is on, so each tick toggles it and it blinks once a
	 * second. If recording is off but the icon is on, it is turned off once; if both are off,
	 * nothing changes. The tag must already hold a Boolean.
	 */
	private void _updateRecordingIndicator(ImageView ivRecordingIndicator) {
		
		Log.i(LOG_TAG, "ivRecordingIndicator=" + ivRecordingIndicator);
		boolean bRecOn = mPhoneTab.getPhoneUiController().isCallRecordingActive();
		boolean bIndicatorIsOn = ((Boolean)ivRecordingIndicator.getTag()).booleanValue();
		if (bRecOn || bIndicatorIsOn) {	// No need to do something if the recording is off and was off
			_updateRecordingIndicator(ivRecordingIndicator, !bIndicatorIsOn);
		}	
	}
	
	/**
	 * The tag records what is currently drawn, so the one-argument form can flip it without
	 * reading the image.
	 */
	private void _updateRecordingIndicator(ImageView ivRecordingIndicator, boolean bRecIsOn) {
		ivRecordingIndicator.setImageResource(bRecIsOn ? R.drawable.rec_indicator_on : R.drawable.rec_indicator_off);
		ivRecordingIndicator.setTag(new Boolean(bRecIsOn));
	}
	
	/**
	 * Called to update dimensions of surface in GL view.
	 * @param height
	 * @param width
	 */
	private void setFrameSize(final int height, final int width, final EOrientation localOrientation, final VideoData.ERotation remoteRotation) {
		Log.d(LOG_TAG, "setFrameSize("+height+", "+width+")");
		// The old GL view is dropped and a new one made for each size change; note the constructor
		// takes width before height.
		removePlayerView();
		
		mGlView = new PlayerGLSurfaceView(mPhoneTab.getMainAct(), width, height);
		mGlView.setLocalOrientation(localOrientation);
		mGlView.setRemoteRotation(remoteRotation);
		
		addPlayerView(mVideoContainerLayout, mGlView);
		// Re-applies the call-control layout because the preview box margin may have changed.
		updateCallControls();		
	}

	private void addPlayerView(ViewGroup layout, PlayerGLSurfaceView view) { 

		// Before the first layout pass the inflated layout reports 0, so the display size is used
		// instead.
		int screenWidth = mInflatedLayout.getWidth();
		int screenHeight = mInflatedLayout.getHeight();
		if ((screenWidth <= 0) || (screenHeight <= 0)) {
			screenWidth = mPhoneTab.getMainAct().getWindowManager().getDefaultDisplay().getWidth();
			screenHeight = mPhoneTab.getMainAct().getWindowManager().getDefaultDisplay().getHeight();
		}
		
		int width = screenWidth;
		int height = screenHeight;
		// Computed before the check below; float division by a zero height gives infinity, not an
		// exception, and that value is ignored.
		float remoteAspect = (float)mGlView.receivedWidth/mGlView.receivedHeight; 
		float localAspect = (float)width/(float)height;
		
		if (mGlView.receivedWidth > 0 && mGlView.receivedHeight > 0) {
			// Example: a 1080x1920 screen with 640x480 video gives a width of 1920 * (480/640) =
			// 1440. That is wider than the screen, so there is a 180 px gap and -180 margins on
			// each side.
			if (remoteAspect > localAspect) {
				width = (int)(height*((float)mGlView.receivedHeight/(float)mGlView.receivedWidth));
			} else if (remoteAspect < localAspect) {
				// Example: a 1920x1080 screen with 480x640 video gives a height of 1920 *
				// (480/640) = 1440. That is taller than the screen, so there is a 180 px gap and
				// -180 top and bottom margins.
				height = (int)(width*((float)mGlView.receivedWidth/(float)mGlView.receivedHeight));
			}
		}
		
		mHorizontalGap = 0;
		if (width > screenWidth) {
			mHorizontalGap = (width - screenWidth) / 2;
		}
		mVerticalGap = 0;
		if (height > screenHeight) {
			mVerticalGap = (height - screenHeight) / 2;
		}
		mPlayerLayoutParams = new ViewGroup.LayoutParams(width, height);
		
		// addView turns these plain params into the container's own RelativeLayout params, which
		// extend MarginLayoutParams; the casts below rely on that.
		layout.addView(view, mPlayerLayoutParams);
		
		if (mHorizontalGap > 0) {
			((ViewGroup.MarginLayoutParams)view.getLayoutParams()).leftMargin = mHorizontalGap * -1;
			((ViewGroup.MarginLayoutParams)view.getLayoutParams()).rightMargin = mHorizontalGap * -1;
		}
		if (mVerticalGap > 0) {
			((ViewGroup.MarginLayoutParams)view.getLayoutParams()).topMargin = mVerticalGap * -1;
			((ViewGroup.MarginLayoutParams)view.getLayoutParams()).bottomMargin = mVerticalGap * -1;
		}
		
		// The new player was added last and so sits on top; the controls and preview box are
		// raised back above it.
		mLlControls.bringToFront();
		mPreviewBox.bringToFront();  //Make sure preview always on top.
		
		if (VideoData.of(mVideoCall).getReceivingVideo()) {
			mGlView.setVisibility(View.VISIBLE);
			mIvPicture_IncallVideo.setVisibility(View.GONE);
			mTvWaitingForRemoteVideo.setVisibility(View.GONE);
		} else {
			mGlView.setVisibility(View.GONE);
			mIvPicture_IncallVideo.setVisibility(View.VISIBLE);
			mTvWaitingForRemoteVideo.setVisibility(View.VISIBLE);
		}
		
	}
	
	/**
	 * Brings the picture back with the view, so the screen is not left blank until the next player
	 * is added.
	 */
	private void removePlayerView() {
		if (mGlView != null) {
			mVideoContainerLayout.removeView(mGlView);
			mGlView = null;
			mIvPicture_IncallVideo.setVisibility(View.VISIBLE);
		}
	}

	private void showCallControls() {
		// Only the flag changes here; updateCallControls is what applies it to the views.
		mCallControlsHidden = false;
	}

	private void hideCallControls() {
		mCallControlsHidden = true;
	}
	
	/**
	 * Collapsing the call controls sets the preview box margin to 0 so it drops to the bottom
	 * edge. Expanding brings the bottom bar and margin back only while the bars are not all
	 * hidden.
	 */
	private void updateCallControls() {
		
		mTibMore.setChecked(!mCallControlsHidden);
		if (mCallControlsHidden) {
			mLlCallData1.setVisibility(View.GONE);
			mLlCallData2.setVisibility(View.GONE);
			mLlBottomControls.setVisibility(View.GONE);
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)mPreviewBox.getLayoutParams();
			params.bottomMargin = 0;
		} else {
			mLlCallData1.setVisibility(View.VISIBLE);
			mLlCallData2.setVisibility(View.VISIBLE);
			if (!mAllControlsHidden) {
				mLlBottomControls.setVisibility(View.VISIBLE);
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)mPreviewBox.getLayoutParams();
				params.bottomMargin = mPreviewBoxBottomMargin;
			}
		}
	}

	/**
	 * This runs on taps on the video area; the timer hides the bars through hideAllControls
	 * directly.
	 */
	private void toggleAllControls(boolean animate) {
		if (mAllControlsHidden) {
			showAllControls(animate);
		} else {
			hideAllControls(animate);
		}
	}
	
	private void hideAllControls(boolean animate) {
				
		mAllControlsHidden = true;
		if (animate) {
			// Slides the top bar up by its own height over 800 ms, and it becomes GONE only when
			// the animation ends.
			TranslateAnimation ta1 = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
				Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, -1.0f
			);
			ta1.setDuration(800);
			ta1.setAnimationListener(new Animation.AnimationListener() {
				public void onAnimationStart(Animation animation) {}
				public void onAnimationRepeat(Animation animation) {}
				public void onAnimationEnd(Animation animation) {
					mLlTopControls.setVisibility(View.GONE);
				}
			});
			mLlTopControls.startAnimation(ta1);
	
			// The bottom bar is animated only when the call controls are open; otherwise it is
			// already GONE.
			if (!mCallControlsHidden) {
				TranslateAnimation ta2 = new TranslateAnimation(
						Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
						Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 1.0f
				);
				ta2.setDuration(800);
				ta2.setAnimationListener(new Animation.AnimationListener() {
					public void onAnimationStart(Animation animation) {}
					public void onAnimationRepeat(Animation animation) {}
					public void onAnimationEnd(Animation animation) {
						mLlBottomControls.setVisibility(View.GONE);
						RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)mPreviewBox.getLayoutParams();
						// Done after the slide so the preview box does not jump down before the
						// bar has left.
						params.bottomMargin = 0;
					}
				});
				mLlBottomControls.startAnimation(ta2);
			}
		} else {
			mLlTopControls.setVisibility(View.GONE);
			mLlBottomControls.setVisibility(View.GONE);
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)mPreviewBox.getLayoutParams();
			params.bottomMargin = 0;
		}
	}

	private void showAllControls(boolean animate) {
		
		mAllControlsHidden = false;
		if (animate) {
			// Showing is faster (160 ms); visibility is set when the animation starts so the bar
			// can be seen sliding in from above.
			TranslateAnimation ta1 = new TranslateAnimation(
					Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
					Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF, 0
			);
			ta1.setDuration(160);
			ta1.setAnimationListener(new Animation.AnimationListener() {
				public void onAnimationStart(Animation animation) {
					mLlTopControls.setVisibility(View.VISIBLE);
				}
				public void onAnimationRepeat(Animation animation) {}
				public void onAnimationEnd(Animation animation) {}
			});
			mLlTopControls.startAnimation(ta1);
	
			if (!mCallControlsHidden) {
				TranslateAnimation ta2 = new TranslateAnimation(
						Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
						Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0
				);
				ta2.setDuration(160);
				ta2.setAnimationListener(new Animation.AnimationListener() {
					public void onAnimationStart(Animation animation) {
						mLlBottomControls.setVisibility(View.VISIBLE);
						RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)mPreviewBox.getLayoutParams();
						params.bottomMargin = mPreviewBoxBottomMargin;
					}
					public void onAnimationRepeat(Animation animation) {}
					public void onAnimationEnd(Animation animation) {}
				});
				mLlBottomControls.startAnimation(ta2);
			}
		} else {
			// Without animation both bars are shown at once, with no check of mCallControlsHidden.
			mLlTopControls.setVisibility(View.VISIBLE);
			mLlBottomControls.setVisibility(View.VISIBLE);
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)mPreviewBox.getLayoutParams();
			params.bottomMargin = mPreviewBoxBottomMargin;
		}
	}


	/**
	 * The TimeoutTask calls this once per tick.
	 */
	public void onTimeout() {
		// Drives the blinking recording indicator.
		_updateRecordingIndicator(mCurrIvRecordingIndicator);
		_onEachSecond();
	}

	/**
	 * Update time of ongoing call, idle the call if disconnected, auto-hide controls and count down the preview surface hiding.
	 */
	private void _onEachSecond() {
		// The call timer must use the same uptimeMillis base for the difference to be the call's
		// length.
		long uptime = SystemClock.uptimeMillis();

		// A disconnected call is idled on the next tick.
		if(mVideoCall.getCallState() == ICallStateObserver.ECallStates.STATE_DISCONNECTED) {
			mPhoneTab.getPhoneUiController().idle(mVideoCall.getCallId());
		}

		String formattedMinutesAndSeconds = getFormattedCallTime(mVideoCall.getCallTimer(), uptime);

		mTvTime_IncallVideo.setText(formattedMinutesAndSeconds);
		
		// Counts down only while the bars are shown and remote video arrives; from 5, the bars
		// slide away on the fifth tick after the last reset.
		if (!mAllControlsHidden && (mTvWaitingForRemoteVideo.getVisibility() != View.VISIBLE)) {
			mHideAllControlsInSec--;
			if (mHideAllControlsInSec <= 0) {
				hideAllControls(true);
			}
		}
		
		//Additional handing for destroy the preview surface after some sec.
		if (destroyPreviewSurfaceInSec>0){			
			destroyPreviewSurfaceInSec--;
			if (destroyPreviewSurfaceInSec==0){								
				setPreviewUiState(EPreviewUiState.Stopped);			
			}
		}
	}

	private String getFormattedCallTime(long timeWhenCallStarterd, long currentTime) {

		// Adding 500 before dividing rounds to the nearest second: 125,400 ms gives 125 (2:05),
		// and 3,599,600 ms gives 3600, which switches to the hours format as 1:00:00.
		long timeToShow = (currentTime - timeWhenCallStarterd + 500) / 1000;		

		String formattedMinutesAndSeconds;
		if (timeToShow < 3600) {
			formattedMinutesAndSeconds = LocalString.getStr(R.string.minutesAndSeconds, (timeToShow / 60), timeToShow % 60);

		} else {
			formattedMinutesAndSeconds = LocalString.getStr(R.string.hoursMinutesAndSeconds, (timeToShow / 3600), (timeToShow / 60) % 60, timeToShow % 60);
		}

		return formattedMinutesAndSeconds;
	}
	
	private void updateOrientation(int angle) {
		
		if (mVideoData == null) {
			return;
		}

		EOrientation newOrientation = mVideoData.getLocalOrientation();
		
		// Natural-landscape table: angles 315 to 45 map to LandscapeLeft, 46 to 135 to Portariat,
		// 136 to 225 to LandscapeRight, and 226 to 314 to PortariatRreverse.
		if (naturalOrientationLS) {
			if (    (angle>=315 && angle<=360) ||
					(angle>=0   && angle<=45)) {
				newOrientation = EOrientation.LandscapeLeft;
			} else if (
					(angle>45 && angle<=135)) {
				newOrientation = EOrientation.Portariat;
			} else if (
					(angle>135 && angle<=225)) {
				newOrientation = EOrientation.LandscapeRight;
			} else if  (
					(angle>225 && angle<315)) {
				newOrientation = EOrientation.PortariatRreverse;
			}
		} else {			
			// Natural-portrait table, the same bands turned a quarter: for example 90 degrees maps
			// to LandscapeRight, where on a natural-landscape device it maps to Portariat.
			if (	(angle>=315 && angle<=360) ||
					(angle>=0   && angle<=45)) {
				newOrientation = EOrientation.Portariat;
			} else if (	(angle>45 && angle<=135)) {
				newOrientation = EOrientation.LandscapeRight;
			} else if (	(angle>135 && angle<=225)) {
				newOrientation = EOrientation.PortariatRreverse;
			} else if  ((angle>225 && angle<315)) {
				newOrientation = EOrientation.LandscapeLeft;
			}
		}
		
		// Work happens only on an actual change of band: queued frames are dropped, then the video
		// manager and the player get the new orientation.
		if (newOrientation != mVideoData.getLocalOrientation()) {
			mVideoData.setLocalOrientation(newOrientation);
			if (mVideoRecorder != null) {
				mVideoRecorder.clearFrameQueue();
			}
			VideoManager.getInstance().setDeviceOrientation(mVideoCall.getCallId(), newOrientation);
			
			if ((mGlView != null) ) {
				mGlView.setLocalOrientation(newOrientation);
			}
		}
    }


	/**
	 * OnCallVideoStateChanged alert from CallObserver.
	 *
	 * @param callData
	 */
	public void OnCallVideoStateChanged(CallData callData) {
		Log.d(LOG_TAG, "OnCallVideoStateChanged - getReceivingVideo: " + VideoData.of(callData).getReceivingVideo());
		// Updates for other calls are ignored.
		if (callData.getCallId() == mVideoCall.getCallId()) {
			updateVideoData(callData);
			
			//One scenario to reach this point is when user hides preview surface (destroyPreviewSurfaceInSec>0) but still receives video 
			//if so then there is a need to stop the preview().. 
			if (VideoData.of(callData).getReceivingVideo() && destroyPreviewSurfaceInSec>0) {
				// The countdown is cleared first, so _onEachSecond will not post a second Stopped
				// later.
				destroyPreviewSurfaceInSec = 0;
				setPreviewUiState(EPreviewUiState.Stopped);
			}
		}
	}
	
	/**
	 * SurfaceView for the local camera preview. Its surface lives only while the view is visible,
	 * and its create and destroy callbacks start and stop the shared recorder.
	 */
	public class PreviewSurface extends SurfaceView implements SurfaceHolder.Callback {
		private final static String LOG_TAG = "PreviewSurface";
		
		private SurfaceHolder mHolder;
		
		public PreviewSurface(Context context) {
			super(context);
			
			Log.d("PreviewSurface", "PreviewSurface");
			initialize();
		}

		public PreviewSurface(Context context, AttributeSet attrs) {
			super(context, attrs);
			initialize();
		}

		public PreviewSurface(Context context, AttributeSet attrs, int defStyle) {
			super(context, attrs, defStyle);
			initialize();
		}
		
		private void initialize() {
	        mHolder = getHolder();
	        mHolder.addCallback(this);
	        // Push buffers were required for camera preview surfaces on older Android versions;
	        // newer versions set the type on their own.
	        mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	        Log.d("PreviewSurface", "PreviewSurface initialize");
		}
	
		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			Log.d(LOG_TAG, "Surface changed, format " + format + ", size " + width + "x" + height);
		}
	
		public void surfaceCreated(SurfaceHolder holder) {
			
			// Keep the screen bright while the preview is shown
			mPhoneTab.getPhoneUiController().setScreenToBright(true);
			Log.d(LOG_TAG, "surfaceCreated");
			// Stopped first so the recorder is not running when it is given the new surface.
			mVideoRecorder.stopRec();
			mVideoRecorder.setPreviewSurface(holder);

			RecorderSettings settings = mVideoRecorder.getRecorderSettings();
			// The facing stored on the call picks the camera, which is how a camera switch in
			// onClick takes effect when the preview is next made.
			boolean isfront = (VideoData.of(mVideoCall).getCameraFacing() == Camera.CameraInfo.CAMERA_FACING_FRONT)? true : false;
			
			settings.setFrontCamera(isfront);
			try {
				// Reads and writes back the stored size and frame rate for that camera; an
				// IllegalArgumentException is only logged, so the preview still starts.
				final Size size = settings.getVideoSize(isfront);
				settings.setVideoSize(isfront, size);
			} catch (IllegalArgumentException e) {
				Log.d(LOG_TAG, "ERROR: changing video size");
			}
			try {
				int fps = settings.getVideoFrameRate(isfront);
				settings.setVideoFrameRate(isfront, fps);
			} catch (IllegalArgumentException e) {
				Log.d(LOG_TAG, "ERROR: changing frame rate");
			}			
			// mVideoData is set by then: preview states are posted 50 ms later, after
			// updateVideoData has stored its result.
			VideoManager.getInstance().setDeviceOrientation(mVideoCall.getCallId(), mVideoData.getLocalOrientation());
			
			// A temporary preview (countdown running) shows the camera locally without resuming
			// transmission.
			if (destroyPreviewSurfaceInSec==0) {								
				mPhoneTab.getVideoUiController().resumeVideoTransmit(mVideoCall.getCallId());	
			}					
			// The recorder is prepared only after the surface, settings and orientation have been
			// set.
			mVideoRecorder.prepare();
			mVideoRecorder.startRec(true);
			
			
			// Re-applies the control layout, which may have changed the preview box margin.
			updateCallControls();
		}

		public void surfaceDestroyed(SurfaceHolder holder) {
			Log.d(LOG_TAG, "surfaceDestroyed");
			
			mPhoneTab.getPhoneUiController().setScreenToBright(false);
			
			mVideoRecorder.stopRec();
			// Released after stopping; surfaceCreated sets it up again the next time the preview
			// appears.
			mVideoRecorder.release();
		}		
	}
	
	/**
	 * Pending shows the spinner and disables the toggle.
	 */
	enum EPreviewUiState {
		Stopped,
		Pending,
		Started,
	}
	
	private void _applyColors(){
		 // Only the second call data row gets the semi-transparent background.
		 mLlCallData2.setBackgroundColor(ColorHelper.getSemitTransparentAreaColor());
	}
	
	
	/**
     * Called when poor network quality situation is detected, and also when this situation is finished. 
     * 
     * @param poorQual - true - poor network quality indicator should be shown, false - should be hidden. 
     */
	public void setPoorNetworkQuality(boolean poorQual) {
		Log.d(LOG_TAG, "setPoorNetworkQuality - poorQual: " + poorQual);
		
		// Skipped while the indicator view is null.
		if (null != mPoorNetworkQualityInidicator){
			mPoorNetworkQualityInidicator.setVisibility(poorQual ? View.VISIBLE : View.GONE);
		}
		
	}	
	
}
