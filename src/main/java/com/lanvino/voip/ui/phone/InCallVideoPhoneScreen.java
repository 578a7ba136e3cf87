/*
 * Drives the full-screen video call view: it picks the one confirmed, unheld call out of the phone
 * call list, shows its caller details, and renders remote video in a GL player view with the local
 * camera preview in a small box in front of it. onStart wires the screen to that call, sets the
 * speakerphone, and starts a one-second ticker; the ticker updates the call time, blinks the
 * recording indicator and auto-hides the controls. OnCallVideoStateChanged feeds new VideoData
 * into updateVideoData, which compares it with the last stored snapshot to rebuild the player,
 * switch between remote video and the avatar, and set the preview state. The preview surface
 * callbacks hand the camera surface to CameraRecorder and pause or resume video transmit. Top
 * controls and call controls slide in and out through shared animation objects, and the animation
 * callbacks attach or detach button listeners.
 */
package com.lanvino.voip.ui.phone;

import com.lanvino.common.controller.bluetooth.BluetoothController;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.suainterface.VideoData;
import com.lanvino.common.controller.video.VideoData.EOrientation;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvino.common.SlotUIObserver.ScreenStateStorage;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.bluetooth.IBluetoothCtrlActions;
import com.lanvino.common.controller.phone.EPhoneAudioOutput;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.EGuiVisibility;
import com.lanvino.common.controller.settings.branding.EVideoRenderingMode;
import com.lanvino.common.observers.ICallStateObserver;
import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.common.suainterface.ISipStackManager;
import com.lanvino.common.suainterface.SipStackManager;
import com.lanvino.common.suainterface.SoundManager;
import com.lanvino.common.suainterface.VideoManager;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.Validator;
import com.lanvino.common.uiframework.coloring.ColoringHelper;
import com.lanvino.common.util.device.Device;
import com.lanvino.common.util.genband.GenbandUtils;
import com.lanvino.common.video.player.PlayerGLSurfaceView;
import com.lanvino.common.video.recorder.CameraRecorder;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.custom.CustomToast;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.phone.call.CallScreenWrapper.ToggleImageButton;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.ui.base.EScreenGroup;
import com.lanvino.voip.ui.navigation.screen.NavigationScreen;
import com.lanvino.voip.uicontroller.accounts.IAccountsUiCtrlActions;
import com.lanvino.voip.uicontroller.phone.IPhoneUIEvents;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;
import com.lanvino.voip.uicontroller.statusbar.StatusMessage;

import java.util.ArrayList;
import com.lanvino.voip.ui.phone.core.CallStatisticsDialog;

public class InCallVideoPhoneScreen extends PhoneBaseScreen implements
		View.OnClickListener, Animation.AnimationListener
{
	private static final String			 LOG_TAG				 = "InCallVideoPhoneScreen";
	
	/**
	 * Ticker period in milliseconds; onTimer runs once per period while the screen is started.
	 */
	private static final int			   mTickingTimerPeriod		 = 1000;
	private PlayerGLSurfaceView			 mGlView;
	private RelativeLayout				 mVideoContainerLayout;
	/**
	 * Layout params for the full-screen player, rebuilt each time a player view is added, from the
	 * measured screen layout or from the display size.
	 */
	private ViewGroup.LayoutParams		 mPlayerLayoutParams;
	private ViewGroup.LayoutParams		 mPreviewLayoutParams;
	private ViewGroup					   mPreviewBox;
	/**
	 * The user's choice, toggled by the More button, of whether the call control panel should be
	 * shown when controls are visible.
	 */
	private boolean						 mCallControlsShouldBeVisible = true;
	/**
	 * True while the top controls count as shown; showAllControls and the in-animation end set it,
	 * and hideAllControls and the out-animation end clear it.
	 */
	private boolean						 mTopControlsVisible		 = false;
	/**
	 * True only when hideAllControls slid the call controls out with animation, so that
	 * showAllControls slides them back in only in that case.
	 */
	private boolean						 mCallControlsAreOffScreen	= false;
	private PreviewSurface				  mPreview;
	/**
	 * Bottom margin the preview box had in the layout; hideAllControls sets the margin to 0 and
	 * showAllControls restores this value.
	 */
	private int							 mPreviewBoxBottomMargin;
	/**
	 * Seconds left before the controls hide on their own; every user action resets it to 5 and
	 * _onEachSecond counts it down.
	 */
	private int							 mHideAllControlsInSec		= 5;
	private Account						 mAccount;
	/**
	 * Set when the user leaves video for add call, DTMF or back, so that onStop can warn that
	 * local video is not being sent.
	 */
	private boolean						 mShowVideoNotSentWarinngOnLeave = false;
	/**
	 * Starts as null so that the first setPreviewUiState call always differs and runs
	 * updatePreviewUiState.
	 */
	private EPreviewUiState				 mPreviewUiState				 = null;
	/**
	 * True when the device's natural orientation is landscape; it picks which angle-to-orientation
	 * table updateOrientation uses.
	 */
	private boolean						 mNaturalOrientationLS		   = false;
	private Handler						 mHandler						= new Handler();
	private Runnable						mRunnable;
	/**
	 * Speakerphone state read before onStart changes it; onStop writes it back when the account
	 * turns the speaker on automatically.
	 */
	private boolean						 mSpeakerWasOn;
	/**
	 * Set in surfaceCreated on one device model while remote video is being received;
	 * _onEachSecond consumes it once to schedule a rebuild of the player view.
	 */
	private boolean						 mS4HaxFixRecreatePlayerSurface   = false;
	ISettingsUiCtrlActions				  mSettingsUiCtrl;
	IAccountsUiCtrlActions				  mAccountsUiCtrl;

	private ToggleImageButton			   mTibToggleVideo;
	private ImageView					   mIbAddCall;
	private ImageView					   mIbSwapCalls;
	private ImageView					   mIbSwitchCam;
	private ToggleImageButton			   mTibMore;
	private ImageView					 mTransferVideoCall;
	private View						 		mBottomContainer;
	private LinearLayout						mTopControls;
	private LinearLayout						mRecordingLayout;
	protected View							mCenterPanelWrapper;
	protected View							mDtmfKeypadPanel;
	protected View							mCallControlPanel;
	
	private TextView						 	mTvDisplayName_IncallVideo;
	private TextView						 	mTvCallState_IncallVideo;
	private TextView						 	mTvExtension_IncallVideo;
	private TextView						 	mTvTime_IncallVideo;
	private TextView							mTvCodec_IncallVideo;
	private ImageView						mIvPicture_IncallVideo;
	private ImageView						mIvRecordingIndicator_IncallVideo;
	private ImageView						mIvMicVuMeter_IncallVideo;
	private ImageView						mIvSpeakVuMeter_IncallVideo;
	private TextView						mTvWaitingForRemoteVideo;
	private TextView						mTvVideoIsNotSent;
	private ImageView					  	mCurrIvRecordingIndicator;
	private ToggleImageButton			   mTibSpeakerphone_IncallVideo;
	private ImageView					   mDeviceOutput;
	private ToggleImageButton			   mTibMute_IncallVideo;
	private ToggleImageButton			   mTibHoldCall_IncallVideo;
	private ProgressBar					 mProgressBar;
	private LinearLayout					mPoorNetworkQualityInidicator;
	private OrientationEventListener		mOrientationEventListener;
	private Animation					   mAnimationCallControlIn;
	private Animation					   mAnimationCallControlOut;
	private Animation					   mAnimationTopControlsIn;
	private Animation					   mAnimationTopControlsOut;
	private DtmfPanelHandler			 	mDtmfPanelHandler;
	/**
	 * The single confirmed, unheld, non-conference call that this screen shows; every
	 * call-specific action uses its call id.
	 */
	private CallData						mVideoCall;
	/**
	 * The first two entries of the call list. They are used only to decide the transfer target,
	 * and are set only when the list has one or two calls (or more with transfer disabled).
	 */
	private CallData						mVideoCall1;
	private CallData						mVideoCall2;
	/**
	 * A cloned snapshot of the last VideoData that was applied; updateVideoData compares new data
	 * against it, and onStop clears it.
	 */
	private VideoData			  	mVideoData;
	private PopupWindow					 	mPopupDeviceChooser;
	private TextView						mOutputBT;
	private TextView						mOutputSpeakerPhone;
	private TextView						mOutputEarpiece;
	private TextView						mOutputWiredHeadset;
	private LinearLayout					mBluetoothLayout;
	private ImageView						mBTSystemSettings;
	private IBluetoothCtrlActions			mBluetoothCtrl;
	private SoundManager					mSoundManager;

	public InCallVideoPhoneScreen(MainActivity mainActivity)
	{
		super(mainActivity);
		// The settings and accounts controllers are fetched first because the feature-flag checks
		// further down need them.
		mSettingsUiCtrl = mainActivity.getUIController().getSettingsUICBase()
				.getUICtrlEvents();
		mAccountsUiCtrl = mainActivity.getUIController().getAccountsUICBase()
				.getUICtrlEvents();
		mVideoContainerLayout = (RelativeLayout) getScreenLayout().findViewById(
				R.id.rlVideoContainer_IncallVideo);

		mTibToggleVideo = (ToggleImageButton) getScreenLayout().findViewById(
				R.id.tibToggleVideo_IncallVideo);
		mIbAddCall = (ImageView) getScreenLayout().findViewById(
				R.id.ibAddCall_IncallVideo);
		mIbSwapCalls = (ImageView) getScreenLayout().findViewById(
				R.id.ibSwap_IncallVideo);
		mIbSwitchCam = (ImageView) getScreenLayout().findViewById(
				R.id.ibSwitchCam_IncallVideo);
		mTibMore = (ToggleImageButton) getScreenLayout().findViewById(
				R.id.tibMore_IncallVideo);
		mTransferVideoCall = (ImageView) getScreenLayout().findViewById(
				R.id.ibTransferCall_Video);
		mBottomContainer = (View) getScreenLayout().findViewById(
				R.id.llBottomContainer_InCallVideo);
		mTopControls = (LinearLayout) getScreenLayout().findViewById(
				R.id.llTopControls_IncallVideo);
		mRecordingLayout = (LinearLayout) getScreenLayout().findViewById(R.id.recordingLayout_IncallVideo);
		
		mCenterPanelWrapper = (View) getScreenLayout().findViewById(R.id.video_centerPanelWrapper);
		mDtmfKeypadPanel = (View) getScreenLayout().findViewById(R.id.dtmfKeypadLayout);
		mCallControlPanel = (View) getScreenLayout().findViewById(R.id.video_callControlLayout);
		View bwdButton = (View) getScreenLayout().findViewById(R.id.ivContactDetailsChevron);
		// The contact-details chevron is always hidden on this screen.
		bwdButton.setVisibility(View.GONE);
		
		int[] videoBtnIds = {R.id.tibToggleVideo_IncallVideo, R.id.ibHangupCall_IncallVideo, 
				R.id.ibHangupCall_IncallVideo_Bottom, R.id.ibBackToCall_IncallVideo, 
				R.id.ibSwitchCam_IncallVideo, R.id.tibMore_IncallVideo, 
				R.id.rlVideoContainer_IncallVideo, R.id.ibTransferCall_Video};
		// Both id groups share this screen as their click listener; the animation callbacks later
		// detach and reattach the top and centre subsets.
		for (int id : videoBtnIds) {
			getScreenLayout().findViewById(id).setOnClickListener(this);
		}
		
		int[] incallBtnIds = {R.id.ibSwap_IncallVideo, R.id.ibAddCall_IncallVideo, 
				R.id.tibHoldCall_IncallVideo, R.id.tibMute_IncallVideo, R.id.ibDtmfKeypad_IncallVideo,
				R.id.tibSpeakerphone_IncallVideo, R.id.ibIncallDeviceOutput_IncallVideo};
		for (int id : incallBtnIds) {
			getScreenLayout().findViewById(id).setOnClickListener(this);
		}
		
		// INVISIBLE rather than GONE keeps the hidden button's space, so the other buttons keep
		// their places in the row.
		if (mSettingsUiCtrl.getBool(ESetting.FeatureHideHoldCallButton)) {
			getScreenLayout().findViewById(R.id.tibHoldCall_IncallVideo).setVisibility(View.INVISIBLE);
		}
		
		if (mSettingsUiCtrl.getBool(ESetting.FeatureHideAddCallButton)) {
			getScreenLayout().findViewById(R.id.ibAddCall_IncallVideo).setVisibility(View.INVISIBLE);
		}
		
		mTvDisplayName_IncallVideo = (TextView) getScreenLayout().findViewById(
				R.id.tvDisplayName_IncallVideo);
		mTvCallState_IncallVideo = (TextView) getScreenLayout().findViewById(
				R.id.tvCallState_IncallVideo);
		mTvExtension_IncallVideo = (TextView) getScreenLayout().findViewById(
				R.id.tvExtension_IncallVideo);
		mTvTime_IncallVideo = (TextView) getScreenLayout().findViewById(
				R.id.tvTime_IncallVideo);
		mTvCodec_IncallVideo = (TextView) getScreenLayout().findViewById(
				R.id.tvCodec_IncallVideo);
		mIvPicture_IncallVideo = (ImageView) getScreenLayout().findViewById(
				R.id.ivContactImage_IncallVideo);
		mIvRecordingIndicator_IncallVideo = (ImageView) getScreenLayout().findViewById(
				R.id.ivRecordingState_IncallVideo);
		mIvMicVuMeter_IncallVideo = (ImageView) getScreenLayout().findViewById(
				R.id.ivMicVuMeter_IncallVideo);
		mIvSpeakVuMeter_IncallVideo = (ImageView) getScreenLayout().findViewById(
				R.id.ivSpeakVuMeter_IncallVideo);

		mIvMicVuMeter_IncallVideo.setVisibility(View.INVISIBLE);
		mIvSpeakVuMeter_IncallVideo.setVisibility(View.INVISIBLE);
		mTvWaitingForRemoteVideo = (TextView) getScreenLayout().findViewById(
				R.id.tvMessagesWaitingForRemoteVideo_IncallVideo);
		mTvVideoIsNotSent = (TextView) getScreenLayout().findViewById(
				R.id.tvMessagesVideoNotSent_IncallVideo);
		mTibSpeakerphone_IncallVideo = (ToggleImageButton) getScreenLayout().findViewById(
				R.id.tibSpeakerphone_IncallVideo);
		mDeviceOutput = (ImageView) getScreenLayout().findViewById(
				R.id.ibIncallDeviceOutput_IncallVideo);
		mTibMute_IncallVideo = (ToggleImageButton) getScreenLayout().findViewById(
				R.id.tibMute_IncallVideo);
		mTibHoldCall_IncallVideo = (ToggleImageButton) getScreenLayout().findViewById(
				R.id.tibHoldCall_IncallVideo);
		// The "waiting for remote video" text starts out visible; updateVideoData hides it once
		// remote video is being received.
		mTvWaitingForRemoteVideo.setVisibility(View.VISIBLE);
		mPoorNetworkQualityInidicator = (LinearLayout) getScreenLayout().findViewById(
				R.id.llPoorNetworkIndicator_IncallVideo);
		// OrientationEventListener reports device angles in degrees; updateOrientation maps them
		// onto the local video orientation. The listener is enabled in onStart and disabled in
		// onStop.
		mOrientationEventListener = new OrientationEventListener(mainActivity,
				SensorManager.SENSOR_DELAY_NORMAL)
		{
			@Override
			public void onOrientationChanged(int arg0)
			{
				updateOrientation(arg0);
			}
		};


		// Works out the natural orientation by comparing the screen size with the current
		// rotation. For example, a screen taller than wide at ROTATION_90 means the device's rest
		// position is landscape, and so is a wider-than-tall screen at ROTATION_0.
		Display display = getMainActivity().getWindowManager().getDefaultDisplay();
		int rotation = display.getRotation();
		
		if (Utils.getDevice().getScreen().getScreenHeightInPixels() > Utils.getDevice().getScreen().getScreenWidthInPixels()
				&& (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270))
		{
			mNaturalOrientationLS = true;
		}
		else if (Utils.getDevice().getScreen().getScreenHeightInPixels() < Utils.getDevice().getScreen().getScreenWidthInPixels()
				&& (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180))
		{
			mNaturalOrientationLS = true;
		}
		else
		{
			mNaturalOrientationLS = false;
		}

		// addPreview must run before setPreviewUiState, because updatePreviewUiState uses the
		// progress bar that addPreview creates.
		addPreview();
		setPreviewUiState(EPreviewUiState.Stopped);
		// All four animations report to this screen, and onAnimationStart and onAnimationEnd tell
		// them apart by object identity.
		mAnimationCallControlIn = AnimationUtils.loadAnimation(
				getMainActivity(), R.anim.slide_in_left);
		mAnimationCallControlIn.setAnimationListener(this);
		mAnimationCallControlOut = AnimationUtils.loadAnimation(
				getMainActivity(), R.anim.slide_out_left);
		mAnimationCallControlOut.setAnimationListener(this);

		mAnimationTopControlsIn = AnimationUtils.loadAnimation(
				getMainActivity(), R.anim.slide_in_top);
		mAnimationTopControlsIn.setAnimationListener(this);
		mAnimationTopControlsOut = AnimationUtils.loadAnimation(
				getMainActivity(), R.anim.slide_out_top);
		mAnimationTopControlsOut.setAnimationListener(this);

		LayoutInflater inflator = (LayoutInflater) getMainActivity().getSystemService( 
				   Context.LAYOUT_INFLATER_SERVICE);
		// The output device picker is inflated once here and reused; each pick in onClick
		// dismisses it.
		View contentView = inflator.inflate(R.layout.incall_output_device_picker, null, false);
		// The last constructor argument makes the popup focusable.
		mPopupDeviceChooser = new PopupWindow(contentView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		mPopupDeviceChooser.setOutsideTouchable(true);
		mPopupDeviceChooser.setTouchable(true);
		mPopupDeviceChooser.setFocusable(true);
		mPopupDeviceChooser.setBackgroundDrawable(new BitmapDrawable());
		
		// buttons
		mOutputBT = (TextView) mPopupDeviceChooser.getContentView().findViewById(R.id.incall_output_bluetooth);
		mOutputSpeakerPhone = (TextView) mPopupDeviceChooser.getContentView().findViewById(R.id.incall_output_speakerphone);		
		mOutputEarpiece = (TextView) mPopupDeviceChooser.getContentView().findViewById(R.id.incall_output_earpiece);	
		mOutputWiredHeadset = (TextView) mPopupDeviceChooser.getContentView().findViewById(R.id.incall_output_wired);
		
		mBluetoothLayout = (LinearLayout)mPopupDeviceChooser.getContentView().findViewById(R.id.incall_output_bluetooth_layout);
		mBTSystemSettings = (ImageView)mPopupDeviceChooser.getContentView().findViewById(R.id.incall_output_bt_settings);
		mBTSystemSettings.setOnClickListener(this);
		
		mOutputBT.setOnClickListener(this);
		mOutputSpeakerPhone.setOnClickListener(this);
		mOutputEarpiece.setOnClickListener(this);
		mOutputWiredHeadset.setOnClickListener(this);
		
		// The Bluetooth controller and sound manager are cached for the headset checks and the
		// audio output switching below.
		mBluetoothCtrl = BluetoothController.getInstance(Controllers.get().base).getEvents();
		mSoundManager = SipStackManager.getInstance().getSoundMgr();
	}

	@Override
	protected int getLayoutResourceId()
	{
		return R.layout.phone_incall_video_2;
	}

	@Override
	public EScreen getScreen()
	{
		return EScreen.InCallVideoPhoneScreen;
	}

	@Override
	public EScreenGroup getScreenGroup()
	{
		return EScreenGroup.Phone;
	}

	@Override
	protected void onCreate() {
		super.onCreate();
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		
		Log.i(LOG_TAG, "onStart");

		// Works on a copy of the call list, so removing entries below does not touch the
		// controller's list.
		ArrayList<CallData> calls = getPhoneUICtrl().getCallListCopy();

		// transfer is unavailable when disabled for Genband or hidden by branding
		boolean callTransferDisabled = false;
		
		if (mSettingsUiCtrl.genbandEnabled() && mSettingsUiCtrl.getBool(ESetting.GenbandDisableCallTransfer)) { 
			callTransferDisabled = true;
		} else if (mSettingsUiCtrl.getGuiVisibility(mSettingsUiCtrl.getGuiKeyMap().getGuiKeyByName("CallControlTransfer")) == EGuiVisibility.Hidden) {
			callTransferDisabled = true;
		}

		// One call, or any number of calls when transfer is off, hides the transfer button.
		// Exactly two calls with transfer allowed shows it and remembers both calls as transfer
		// parties.
		if (calls.size() == 1 || (calls.size() > 0 && callTransferDisabled))
		{
			mVideoCall1 = calls.get(0);
			mTransferVideoCall.setVisibility(View.GONE);
		}
		else if (calls.size() == 2)
		{
			mVideoCall1 = calls.get(0);
			mVideoCall2 = calls.get(1);
			mTransferVideoCall.setVisibility(View.VISIBLE);
		}

		// Keeps only calls that are confirmed and not held locally, held remotely for video, or in
		// a conference. The index is stepped back after each removal so that the next element,
		// which shifts into the same slot, is still checked.
		for (int i = 0; i < calls.size(); i++)
		{
			if (calls.get(i).getCallState() != ICallStateObserver.ECallStates.STATE_CONFIRMED
					|| calls.get(i).getOnHold()
					|| calls.get(i).getVideoRemoteHold()
					|| calls.get(i).getInConference())
			{
				calls.remove(i);
				i--;
			}
		}

		// Video is shown only when exactly one call is left after filtering; zero or several
		// candidates leave video mode through the else branch.
		if (calls.size() == 1)
		{
			mVideoCall = calls.get(0);

			// Rebuilds the preview box, so a new PreviewSurface is created each time the screen
			// starts.
			addPreview();

			setPoorNetworkQuality(false);
			getPhoneUICtrl().setPoorNetworkIndicatorFlag(false);
			mCurrIvRecordingIndicator = mIvRecordingIndicator_IncallVideo;
			// Seeds the indicator tag with the current recording state; the one-argument
			// _updateRecordingIndicator later reads that tag as a Boolean on every tick.
			_updateRecordingIndicator(mCurrIvRecordingIndicator, getPhoneUICtrl().isCallRecordingActive()
					&& !getPhoneUICtrl().isCallRecordingPaused());

			String strExtension = mVideoCall.getRemoteUser();
			String strDisplayName = mVideoCall.getRemoteDisplayName();
			String emptyExtension = "";
			String fullExtenison = strExtension;
			String strContactMethod = mVideoCall.getContactMethod();

			// Without a display name, the remote user takes the name slot and the extension is
			// left blank, so the equality checks below treat the caller as number-only.
			if (TextUtils.isEmpty(strDisplayName)) 
			{
				strDisplayName = strExtension;
				strExtension = emptyExtension;
			}
			
			// display name and extension out of the configured format
			if (Utils.isMetaswitch()) {
				String formattedMetaswitchExtension = Validator.getMetaswitchFormattedNumber(fullExtenison);
				if (strDisplayName.equals(fullExtenison)) {
					mTvDisplayName_IncallVideo.setText(formattedMetaswitchExtension);
					mTvExtension_IncallVideo.setText(emptyExtension);
				} else {
					mTvDisplayName_IncallVideo.setText(strDisplayName);
					mTvExtension_IncallVideo.setText(formattedMetaswitchExtension);
				}
			} else if (Utils.isPhytter()) {
				if (strDisplayName.equals(fullExtenison)) 
				{
					mTvDisplayName_IncallVideo.setText(strDisplayName);
					mTvExtension_IncallVideo.setText(emptyExtension);
				} else {
					mTvDisplayName_IncallVideo.setText(strDisplayName);
					mTvExtension_IncallVideo.setText(strExtension);
				}
			} else {
				if (strDisplayName.equals(fullExtenison)) 
				{
					mTvDisplayName_IncallVideo.setText(PhoneScreen.formatPhoneNumber(strDisplayName, ((ISettingsUiCtrlActions) getMainActivity().getUIController().getSettingsUICBase().getUICtrlEvents()).getStr(ESetting.PhoneNumberSeperator)));
					mTvExtension_IncallVideo.setText(emptyExtension);
				} else {
					mTvDisplayName_IncallVideo.setText(strDisplayName);
					// The contact method, if any, is added in parentheses; for example, extension
					// 100 with contact method X shows as the formatted 100 followed by " (X)".
					mTvExtension_IncallVideo.setText(new StringBuilder().append(PhoneScreen.formatPhoneNumber(strExtension, ((ISettingsUiCtrlActions)getMainActivity().getUIController().getSettingsUICBase().getUICtrlEvents()).getStr(ESetting.PhoneNumberSeperator))).append( TextUtils.isEmpty(strContactMethod) ? "" : " (" + strContactMethod + ")").toString());
				}
			}

			String strMediaCodec = mVideoCall.getMediaCodec();
			// The encrypted flag is a Boolean and is unboxed in the test, which chooses between
			// the encrypted and plain codec strings.
			Boolean isEncrypted = mVideoCall.getIsAudioEncrypted();
			if (isEncrypted)
			{
				String strCodecToShow = LocalString.getStr(R.string.tEncryptedCodec, strMediaCodec);
				mTvCodec_IncallVideo.setText(strCodecToShow);
			}
			else
			{
				String strCodecToShow = LocalString.getStr(R.string.tCodec, strMediaCodec);
				mTvCodec_IncallVideo.setText(strCodecToShow);
			}
			
			if (mSettingsUiCtrl.getBool(ESetting.HideAudioCodec)) {
				mTvCodec_IncallVideo.setVisibility(View.GONE);
			}

			// The company avatar is the default; a cached or remote photo replaces it only when
			// the contact image setting is on.
			mIvPicture_IncallVideo.setImageResource(R.drawable.company_avatar);
			
			ISettingsUiCtrlActions settings = getMainActivity().getUIController().getSettingsUICBase().getUICtrlEvents();
			if (settings.getBool(ESetting.ContactImage))
			{
				// check remote photo hash and set the cached photo if available
				Bitmap image = mVideoCall.getPhoto();
				if (mVideoCall.getPhoto() != null && image != null)
				{
					mIvPicture_IncallVideo.setImageBitmap(image);
				}
				else if (mVideoCall != null && mVideoCall.getCallInfo() != null && !mVideoCall.getCallInfo().equals("")  && settings.genbandEnabled())
				{
					if (mVideoCall.getRemotePhoto() == null)
					{
						GenbandUtils.loadPhotoBitmapOnDifferentThread(mIvPicture_IncallVideo, mVideoCall);// check and set the
																										  // photo, if present
					}
					else
					{
						mIvPicture_IncallVideo.setImageBitmap(mVideoCall.getRemotePhoto());
					}
				}
			}

			String strCallState;
			// A remote hold always shows "on hold by other party", even when the call is also held
			// locally; local hold text appears only without a remote hold.
			if (mVideoCall.getOnHold())
			{
				if (mVideoCall.getRemoteHold())
				{
					strCallState = LocalString.getStr(R.string.tOnHoldbyOtherParty);
				}
				else
				{
					strCallState = LocalString.getStr(R.string.tOnHold);
				}
			}
			else
			{
				if (mVideoCall.getRemoteHold())
				{
					strCallState = LocalString.getStr(R.string.tOnHoldbyOtherParty);
				}
				else
				{
					strCallState = LocalString.getStr(R.string.tInCall);
				}
			}

			mTvCallState_IncallVideo.setText(strCallState);

			mAccount = mAccountsUiCtrl.getAccount(mVideoCall.getAccountNickname());

			// When the call's account has video turned off, the screen leaves video mode at once
			// and the rest of the setup is skipped.
			if (!mAccountsUiCtrl.isVideoEnabled(mAccount))
			{
				Log.e(LOG_TAG, "showScreen() - Video is not enabled!");
				getPhoneUICtrl().removeVideoInCall();
			}
			else
			{
				boolean isBluetoothHeadset = false;
				if (mBluetoothCtrl.isBluetoothAvailable() && mBluetoothCtrl.getHeadsetIsPlugged()) {
					isBluetoothHeadset = true;
				}
				
				boolean isWiredHeadset = getPhoneUICtrl().isWiredHeadsetOn();
				
				// The speakerphone is changed only when no Bluetooth or wired headset is in use. A
				// speakerphone mode stored on the call wins over the account's auto-speaker
				// setting, so a user's toggle survives leaving and coming back.
				mSpeakerWasOn = SipStackManager.getInstance().getSoundMgr().isSpeakerphoneOn();
				if (!isBluetoothHeadset && !isWiredHeadset) {
					if (VideoData.of(mVideoCall).getSpeakerphoneMode() == null)
					{
						if (mAccount.getBool(EAccSetting.AutoSpeakerOn))	SipStackManager.getInstance().getSoundMgr().setSpeakerphoneOn(true);
						else SipStackManager.getInstance().getSoundMgr().setSpeakerphoneOn(false);						
					}
					else
					{
						SipStackManager.getInstance().getSoundMgr().setSpeakerphoneOn(VideoData.of(mVideoCall).getSpeakerphoneMode());
					}
				}

				// Applies the current video data before the controls are shown, so the player and
				// avatar visibility match the call.
				updateVideoData(mVideoCall);
				
				showAllControls(false);
				mHideAllControlsInSec = 5;

				if (!isBluetoothHeadset && !isWiredHeadset) {
					boolean bSpeakerphoneOn = SipStackManager.getInstance().getSoundMgr().isSpeakerphoneOn();
					mTibSpeakerphone_IncallVideo.setChecked(bSpeakerphoneOn);
				}

				boolean bMicrMuteOn = getPhoneUICtrl().isMicrophoneMuted();
				mTibMute_IncallVideo.setChecked(bMicrMuteOn);

				mTibHoldCall_IncallVideo.setChecked(mVideoCall.getOnHold());

				// Uses the unfiltered call list: with a second call, swap replaces add call.
				if (getPhoneUICtrl().getCallListCopy().size() > 1)
				{
					mIbSwapCalls.setVisibility(View.VISIBLE);
					mIbAddCall.setVisibility(View.GONE);
				}
				else
				{
					mIbSwapCalls.setVisibility(View.GONE);
					mIbAddCall.setVisibility(View.VISIBLE);
				}

				if (mOrientationEventListener.canDetectOrientation())
				{
					mOrientationEventListener.enable();
				}
				else
				{
					Log.e(LOG_TAG, "CANNOT DETECT ORIENTATION!");
				}
				
				addPreview();
				
				// Controls are shown with a new 5-second countdown unless they were already marked
				// visible, in which case they are hidden without animation.
				if(!mTopControlsVisible)
				{
					showAllControls(false);
					mHideAllControlsInSec = 5;
				}
				else
				{
					hideAllControls(false);
				}

				// Hides the navigation screen so the video view has the whole display.
				NavigationScreen navScreen = (NavigationScreen) getMainActivity().getScreenManager().getScreen( EScreenContainer.NavigationScreen );
				if(!navScreen.isNavigationScreenHidden())
				{
					navScreen.hideNavigationScreen();
				}
				
				// The runnable posts itself again after each tick, which gives the one-second loop
				// that onStop stops by removing mRunnable.
				mRunnable = new Runnable()
				{

					@Override
					public void run()
					{
						onTimer();
						mHandler.postDelayed(this, mTickingTimerPeriod);
					}
				};
				mHandler.removeCallbacks(mRunnable);
				mHandler.postDelayed(mRunnable, mTickingTimerPeriod);
			
				// Sets the output button, and ends by applying the audio output through the sound
				// manager.
				updateAudioOutputButton(false);
				
				Utils.applyFontsToAllChildViews(getScreenLayout(), false);
				Utils.applyFontToTextView(mTvDisplayName_IncallVideo, true);
				Utils.applyFontToTextView(mTvCallState_IncallVideo, true);
				
				// Closes a DTMF keypad left open, but only when the user wants the call controls
				// shown.
				if (mCallControlsShouldBeVisible) {
					if (hideDtmfIfNecessary()) {
						Log.d(LOG_TAG, "DTMF was visible, now hidden");
					}
				}
			}
		}
		else
		{
			Log.e(LOG_TAG, "showScreen() - No active calls on which we can show video screen!");
			getPhoneUICtrl().removeVideoInCall();
		}
	}
	
	/**
	 * The DTMF keypad counts as open when the call control panel is GONE. Closing it plays the
	 * flip animation in reverse, puts back the name text the DTMF handler replaced, and drops the
	 * handler so that the next keypad opening builds a fresh one. Returns whether anything was
	 * closed.
	 */
	private boolean hideDtmfIfNecessary() {
		boolean hidden = false;
		if (mCallControlPanel.getVisibility() == View.GONE) {
			DtmfFlipAnimation anim = new DtmfFlipAnimation(mCallControlPanel, mDtmfKeypadPanel);
			anim.reverse();
			mCenterPanelWrapper.startAnimation(anim);

			TextView currentTextView = mTvDisplayName_IncallVideo;
			if (currentTextView != null && mDtmfPanelHandler != null) {
				currentTextView.setText(mDtmfPanelHandler.getOldEntryViewText());
			}
			mDtmfPanelHandler = null;

			// The preview box comes back and the bottom container (the one with the lower hang-up
			// button) is hidden again.
			mPreviewBox.setVisibility(View.VISIBLE);
			mBottomContainer.setVisibility(View.GONE);

			hidden = true;
		}
		
		return hidden;
	}
	
	/**
	 * Runs once per tick: first the recording indicator blink, then the time and auto-hide work.
	 */
	private void onTimer() {
		_updateRecordingIndicator(mCurrIvRecordingIndicator);
		_onEachSecond();
	}

	@Override
	protected void onStop()
	{
		Log.d(LOG_TAG, "leaveScreen");
		// Stops the ticker, orientation updates and the output popup before the call state is
		// checked.
		mHandler.removeCallbacks(mRunnable);
		mOrientationEventListener.disable();
		mPopupDeviceChooser.dismiss();

		if (mRecordingLayout != null) {
			mRecordingLayout.setVisibility(View.GONE);
		}

		// The "local video not sent" toast shows only when leaving was marked by add call, DTMF or
		// back, and the call is still confirmed and unheld with video started and the preview
		// started. The flag is cleared either way.
		if (mShowVideoNotSentWarinngOnLeave)
		{
			if (mVideoCall != null && mVideoCall.getCallState() == ICallStateObserver.ECallStates.STATE_CONFIRMED && !mVideoCall.getOnHold() && !mVideoCall.getRemoteHold() && mVideoData != null
					&& mVideoData.getState() == VideoData.EVideoState.Started && mPreviewUiState != null && mPreviewUiState == EPreviewUiState.Started)
			{
				CustomToast.makeCustText(getMainActivity(), LocalString.getStr(R.string.tLocalVideoNotSent), Toast.LENGTH_LONG).show();
			}
			mShowVideoNotSentWarinngOnLeave = false;
		}
		// Resets the preview UI to Stopped, so the next start begins from the stopped look until
		// updateVideoData or the surface callback says otherwise.
		setPreviewUiState(EPreviewUiState.Stopped);
							
		boolean bluethootHeadsetPlunggedIn = false;
		if (mBluetoothCtrl.isBluetoothAvailable() && mBluetoothCtrl.getHeadsetIsPlugged()) {
			bluethootHeadsetPlunggedIn = true;
		}
		
		boolean isWiredHeadset = getPhoneUICtrl().isWiredHeadsetOn();
		if (!bluethootHeadsetPlunggedIn && !isWiredHeadset)
		{
			// restore speakerphone to state before call
			if (!(mAccount == null || !mAccount.getBool(EAccSetting.AutoSpeakerOn)))
			{
				ISipStackManager sipStackMgr = SipStackManager.getInstance();
				if (sipStackMgr != null)
				{
					SoundManager soundMgr = sipStackMgr.getSoundMgr();
					if (soundMgr != null) soundMgr.setSpeakerphoneOn(mSpeakerWasOn);
				}
			}
		}
		
		// Clearing the snapshot makes the next updateVideoData treat its data as the first, which
		// forces the preview state, player size and visibility to be set up again.
		mVideoData = null;
		super.onStop();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	protected void mapColoringViews() {
		addColorViewMapping( R.id.llActionBar_IncallVideo,   		   		null, ESetting.ColorCallBackground   	);
		addColorViewMapping( R.id.tibMore_IncallVideo,   		   			null, ESetting.ColorBrandDefault   	);
		addColorViewMapping( R.id.ibTransferCall_Video,   ESetting.ColorCallText, ESetting.ColorBrandDefault  		);
		addColorViewMapping( R.id.ibSwap_IncallVideo,   ESetting.ColorCallText, ESetting.ColorBrandDefault  		);
		addColorViewMapping( R.id.tibToggleVideo_IncallVideo,   	 		null, ESetting.ColorBrandDefault  			);
		addColorViewMapping( R.id.ibSwitchCam_IncallVideo,   ESetting.ColorCallText, ESetting.ColorBrandDefault		);
		
		
		addColorViewMapping( R.id.llCallData1_IncallVideo,   			    null, ESetting.ColorCallBackground	);
		addColorViewMapping( R.id.tvDisplayName_IncallVideo,  ESetting.ColorCallText, null  						);
		addColorViewMapping( R.id.tvCallState_IncallVideo,  ESetting.ColorCallText, null  							);
		addColorViewMapping( R.id.tvTime_IncallVideo,  		  ESetting.ColorCallText, null  							);
		addColorViewMapping( R.id.tvExtension_IncallVideo,  ESetting.ColorCallText, null  							);
		addColorViewMapping( R.id.ivContactDetailsChevron,  ESetting.ColorCallText, ESetting.ColorBrandDefault 		);
		addColorViewMapping( R.id.recordingLayout_IncallVideo,   		  	null, ESetting.ColorSelection   		);
		addColorViewMapping( R.id.tvRecordingState_IncallVideo,   ESetting.ColorCallText, null  					);
		
		addColorViewMapping( R.id.llPoorNetworkIndicator_IncallVideo,   	null, ESetting.ColorSelection   		);
		addColorViewMapping( R.id.tvNetworkIssue_IncallVideo,   ESetting.ColorCallText, null  				);
		
		addColorViewMapping( R.id.llMessages_IncallVideo,   				null, ESetting.ColorCallBackground   	);
		addColorViewMapping( R.id.tvMessagesVideoNotSent_IncallVideo,      ESetting.ColorCallText, null    		);
		addColorViewMapping( R.id.tvMessagesWaitingForRemoteVideo_IncallVideo,    ESetting.ColorCallText, null	  	);
		
		addColorViewMapping( R.id.video_callControlLayout, null, ESetting.ColorCallBackground );
		addColorViewMapping( R.id.tvCodec_IncallVideo, ESetting.ColorCallText, null );
		addColorViewMapping( R.id.tibMute_IncallVideo,  		   			null, ESetting.ColorBrandDefault  	);
		addColorViewMapping( R.id.ibDtmfKeypad_IncallVideo,   ESetting.ColorCallText, ESetting.ColorBrandDefault    );
		addColorViewMapping( R.id.tibSpeakerphone_IncallVideo,   			null, ESetting.ColorBrandDefault  		);
		addColorViewMapping( R.id.tibHoldCall_IncallVideo,   				null, ESetting.ColorBrandDefault  		);		
		addColorViewMapping( R.id.ibIncallDeviceOutput_IncallVideo,   ESetting.ColorCallText, ESetting.ColorBrandDefault  		);
		addColorViewMapping( R.id.ibAddCall_IncallVideo,   ESetting.ColorCallText, ESetting.ColorBrandDefault    );
		addColorViewMapping( R.id.ibHangupCall_IncallVideo,   				null, ESetting.ColorBrandDefault    );
		
		// The DTMF keypad buttons are colored by the shared helper instead of by single mappings.
		if (mDtmfKeypadPanel != null) {
			ColoringHelper.colorDtmf((ViewGroup) mDtmfKeypadPanel);
		}
	}

	@Override
	protected boolean onPrepareOptionsMenu(Menu menu)
	{
		super.onPrepareOptionsMenu(menu);
		Log.d(LOG_TAG, "onPrepareOptionsMenuEx()");
		
		// Remove video is always offered. Conference is offered only with more than one call, and
		// recording on/off only when recording is enabled and the shown call is not held on either
		// side.
		menu.add(0, R.id.miRemoveVideo, 0, LocalString.getStr(R.string.tRemoveVideo)).setIcon(R.drawable.menu_camera);
		ArrayList<CallData> calls = getPhoneUICtrl().getCallListCopy();

		if (calls.size() > 1)
		{
			menu.add(0, R.id.miMergeCallsVideo, 0, LocalString.getStr(R.string.tConference)).setIcon(R.drawable.menu_conference);
		}
		
		ISettingsUiCtrlActions settings = getMainActivity().getUIController().getSettingsUICBase().getUICtrlEvents();
		if (settings.callRecordingEnabled())
		{
			if (mVideoCall != null && !mVideoCall.getOnHold() && !mVideoCall.getRemoteHold())
			{
				if (getPhoneUICtrl().isCallRecordingActive(mVideoCall.getCallId()))
				{
					menu.add(0, R.id.miTurnOffRecording, 0, LocalString.getStr(R.string.tTurnOffRecording)).setIcon(R.drawable.menu_rec);
				}
				else
				{
					menu.add(0, R.id.miTurnOnRecording, 0, LocalString.getStr(R.string.tTurnOnRecording)).setIcon(R.drawable.menu_rec);
				}
			}
		}
		
		menu.add(0, R.id.miShowStatistics, 0, LocalString.getStr(R.string.tCallStatistics)).setIcon(R.drawable.icon_statistics);

		return true;
	}

	@Override
	protected boolean onOptionsItemSelected(MenuItem item)
	{
		super.onOptionsItemSelected(item);
		boolean isHandled = false;
		mHideAllControlsInSec = 5;
		if ((item.getItemId() == R.id.miRemoveVideo))
		{
			// The screen is detached from phone events first, so that video state callbacks for
			// this call no longer reach it while video is torn down.
			getMainActivity().getUIController().getPhoneUICBase().getObservable().detachObserver(this);
			getMainActivity().getUIController().getPhoneUICBase().getUICtrlEvents().removeVideoInCall();
			getVideoUICtrl().removeVideo(mVideoCall.getCallId());
			// Clearing capture auto-start keeps the camera from restarting on its own for this
			// call.
			VideoData.of(mVideoCall).setCaptureAutoStart(false);

			isHandled = true;
		}
		else if (item.getItemId() == R.id.miMergeCallsVideo)
		{
			// The conference item is added only when there are at least two calls, so indexes 0
			// and 1 exist here. The code stops video on both calls, waits, resumes any held call,
			// waits again, and then merges them.
			ArrayList<CallData> calls = getPhoneUICtrl().getCallListCopy();
			getVideoUICtrl().removeVideo(calls.get(0).getCallId());
			getVideoUICtrl().removeVideo(calls.get(1).getCallId());

			try
			{
				Thread.sleep(500);
			}
			catch (InterruptedException e)
			{
				Log.e(LOG_TAG, e.toString());
			}

			if (calls.get(0).getOnHold())
			{
				getPhoneCtrl().resume(calls.get(0).getCallId());
			}

			if (calls.get(1).getOnHold())
			{
				getPhoneCtrl().resume(calls.get(1).getCallId());
			}

			try
			{
				Thread.sleep(500);
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}

			getPhoneUICtrl().conference(calls.get(0).getCallId(), calls.get(1).getCallId());
			isHandled = true;
		}
		else if (item.getItemId() == R.id.miTurnOffRecording)
		{
			Log.d(LOG_TAG, "onOptionsItemSelectedEx() Turn off recording, callID: " + mVideoCall.getCallId());
			// A call id of -1 counts as invalid. Recording is stopped only if it is active for
			// this call.
			if (mVideoCall.getCallId() == -1)
			{
				Log.e(LOG_TAG, "Unexpected case - invalid callID");
			}
			else if(!getPhoneUICtrl().isCallRecordingActive(mVideoCall.getCallId()))
			{
				Log.e(LOG_TAG, "Unexpected case - recording is already off");
			}
			else
			{
				getPhoneUICtrl().stopCallRecording(mVideoCall.getCallId());
				_updateRecordingIndicator(mCurrIvRecordingIndicator);
				isHandled = true;
			}
		}
		else if (item.getItemId() == R.id.miTurnOnRecording)
		{
			Log.d(LOG_TAG, "onOptionsItemSelectedEx() Turn on recording, callID: " + mVideoCall.getCallId());
			if (mVideoCall.getCallId() == -1)
			{
				Log.e(LOG_TAG, "Unexpected case - invalid callID");
			}
			else if (getPhoneUICtrl().isCallRecordingActive(mVideoCall.getCallId()))
			{
				Log.e(LOG_TAG, "Unexpected case - recording is already on");
			}
			else
			{
				// After starting, the code checks again whether recording is active and shows a
				// toast if it did not start; the indicator is refreshed in both cases.
				getPhoneUICtrl().startCallRecording(mVideoCall.getCallId());
				if (!getPhoneUICtrl().isCallRecordingActive(mVideoCall.getCallId()))
				{
					CustomToast.makeCustText(getMainActivity(), getMainActivity().getResources().getString(R.string.msgCouldNotStartRecording), Toast.LENGTH_LONG).show();
				}
				_updateRecordingIndicator(mCurrIvRecordingIndicator);
				isHandled = true;
			}
		}
		else if (item.getItemId() == R.id.miShowStatistics)
		{
			CallStatisticsDialog dlg = new CallStatisticsDialog(getMainActivity());
			dlg.show();
			isHandled = true;
		}
		
		return isHandled;
	}

	@Override
	public void onClick(View v)
	{
		// Any click restarts the 5-second countdown before the controls hide.
		mHideAllControlsInSec = 5;
		if (v.getId() == R.id.ibHangupCall_IncallVideo || v.getId() == R.id.ibHangupCall_IncallVideo_Bottom)
		{
			Log.i(LOG_TAG, "Hangup video call");
			boolean result = getPhoneCtrl().hangup(mVideoCall.getCallId());
			if (!result)
			{
				getStatusBarUICtrl().sendNewErrorMsg(LocalString.getStr(R.string.tPhoneTabCallError), StatusMessage.EStatusMsgCategory.PHONE_CATEGORY);
			}
		}
		else if (v.getId() == R.id.tibToggleVideo_IncallVideo)
		{
			// The video toggle moves the preview between Stopped and Started. A Pending preview
			// ignores the tap. Starting also sets capture auto-start, pushes the current local
			// orientation to the video manager, and resumes transmit.
			if (mPreviewUiState == EPreviewUiState.Stopped)
			{
				Log.i(LOG_TAG, "Toggle video, stop->start");
				setPreviewUiState(EPreviewUiState.Started);
				VideoData.of(mVideoCall).setCaptureAutoStart(true);
				VideoManager.getInstance().setDeviceOrientation(mVideoCall.getCallId(), mVideoData.getLocalOrientation());
				getVideoUICtrl().resumeVideoTransmit(mVideoCall.getCallId());
			}
			else if (mPreviewUiState == EPreviewUiState.Started)
			{
				Log.i(LOG_TAG, "Toggle video, start->stop");
				setPreviewUiState(EPreviewUiState.Stopped);
				VideoData.of(mVideoCall).setCaptureAutoStart(false);
				getVideoUICtrl().pauseVideoTransmit(mVideoCall.getCallId());
			}
			else
			{
				Log.e(LOG_TAG, "Toggle video, preview in pending state");
			}
		}
		else if (v.getId() == R.id.ibSwitchCam_IncallVideo)
		{
			if (VideoManager.getInstance().isSwapVideoCameraSupported())
			{
				// A failed camera swap is treated as a camera error: video is removed from the
				// call and the screen leaves video mode.
				if (!VideoManager.getInstance().swapVideoCamera(mVideoCall.getCallId()))
				{
					CustomToast.makeCustText(getMainActivity(), getMainActivity().getResources().getString(R.string.tCameraError), Toast.LENGTH_LONG).show();

					if (mVideoCall != null)
					{
						getVideoUICtrl().removeVideo(mVideoCall.getCallId());
					}
					getPhoneUICtrl().removeVideoInCall();
				}
			}
			else
			{
				CustomToast.makeCustText(getMainActivity(), getMainActivity().getResources().getString(R.string.tSorryNoAvailableCamera), Toast.LENGTH_SHORT).show();
			}
		}
		else if (v.getId() == R.id.tibMore_IncallVideo)
		{
			// Flips the user's preference, slides the call controls in or out, and syncs the More
			// button's checked state.
			mCallControlsShouldBeVisible = mCallControlsShouldBeVisible ? false : true;
			showCallControls();
			updateDrawerButtonState();
		}
		else if (v.getId() == R.id.tibHoldCall_IncallVideo)
		{
			if (mVideoCall.getOnHold())
			{
				getPhoneCtrl().resume(mVideoCall.getCallId());
			}
			else
			{
				// Before putting the call on hold, the screen leaves video mode; resuming a held
				// call keeps the video screen.
				getMainActivity().getUIController().getPhoneUICBase().getUICtrlEvents().removeVideoInCall();
				getPhoneCtrl().hold(mVideoCall.getCallId());
			}
		}
		else if (v.getId() == R.id.tibSpeakerphone_IncallVideo)
		{
			// The speaker toggle replaces the output chooser button. Its new state is stored on
			// the call's video data, so onStart can restore it later.
			mDeviceOutput.setVisibility(View.GONE);
			mTibSpeakerphone_IncallVideo.setVisibility(View.VISIBLE);
			boolean speakerphoneOn = SipStackManager.getInstance().getSoundMgr().toggleSpeakerphone();
			mTibSpeakerphone_IncallVideo.setChecked(speakerphoneOn);
			// update data
			VideoData.of(mVideoCall).setSpeakerphoneMode(speakerphoneOn);
		}
		else if (v.getId() == R.id.tibMute_IncallVideo)
		{
			boolean bMicrMuteOn = getPhoneUICtrl().isMicrophoneMuted();
			bMicrMuteOn = bMicrMuteOn ? false : true;
			getPhoneUICtrl().setMicrophoneMute(bMicrMuteOn);
			mTibMute_IncallVideo.setChecked(bMicrMuteOn);
		}
		else if (v.getId() == R.id.ibAddCall_IncallVideo)
		{
			// Add call and DTMF both mark that leaving the screen should warn that local video is
			// not sent.
			mShowVideoNotSentWarinngOnLeave = true;
			getPhoneUICtrl().showAddInCall();
		}
		else if (v.getId() == R.id.ibSwap_IncallVideo)
		{
			getPhoneCtrl().swap();
		}
		else if (v.getId() == R.id.ibDtmfKeypad_IncallVideo)
		{
			mShowVideoNotSentWarinngOnLeave = true;
			handleKeypadIconClick();
		}
		else if (v.getId() == R.id.rlVideoContainer_IncallVideo)
		{
			// Taps on the video area toggle the controls only while remote video is shown, that
			// is, while the waiting text is not visible.
			if (mTvWaitingForRemoteVideo.getVisibility() != View.VISIBLE)
			{
				toggleAllControls(true);
			}
		}
		else if (v.getId() == R.id.ibTransferCall_Video)
		{
			getStatusBarUICtrl().sendNewStatusMsg(LocalString.getStr(R.string.tPhoneTabTransferingCall), StatusMessage.EStatusMsgCategory.PHONE_CATEGORY);
			// The held call goes first and the other call second. For example, if mVideoCall1 is
			// held the order is (call1, call2); otherwise it is (call2, call1).
			getPhoneCtrl().transferReplace(mVideoCall1.getOnHold() ? mVideoCall1.getCallId() : mVideoCall2.getCallId(),
											 mVideoCall1.getOnHold() ? mVideoCall2.getCallId() : mVideoCall1.getCallId());
		}
		else if (v.getId() == R.id.ibIncallDeviceOutput_IncallVideo)
		{
			// Refreshes the output icon and the Bluetooth row before showing the picker over the
			// output button.
			updateAudioOutputButton(false);
			mPopupDeviceChooser.showAtLocation(mDeviceOutput, Gravity.CENTER, 0, 0);
		} 
		else if (v.getId() == R.id.incall_output_bluetooth) 
		{
			// Each picker choice stores the output in the phone controller, applies it through the
			// sound manager, updates the button icon and closes the popup.
			getPhoneUICtrl().setPhoneAudioOutput(EPhoneAudioOutput.eBluetooth);
			mSoundManager.setAudioOutput();
			
			mDeviceOutput.setImageResource(R.drawable.icon_bluetooth_spinner);
			mPopupDeviceChooser.dismiss();

		} 
		else if (v.getId() == R.id.incall_output_speakerphone) 
		{
			getPhoneUICtrl().setPhoneAudioOutput(EPhoneAudioOutput.eSpeakerPhone);
			mSoundManager.setAudioOutput();
			
			mDeviceOutput.setImageResource(R.drawable.icon_speaker_spinner);
			mPopupDeviceChooser.dismiss();

		} 
		else if (v.getId() == R.id.incall_output_earpiece) 
		{
			getPhoneUICtrl().setPhoneAudioOutput(EPhoneAudioOutput.eHandsetEarpiece);
			mSoundManager.setAudioOutput();
			
			mDeviceOutput.setImageResource(R.drawable.icon_handset_earpiece_spinner);
			mPopupDeviceChooser.dismiss();

		} 
		else if (v.getId() == R.id.incall_output_wired)
		{
			getPhoneUICtrl().setPhoneAudioOutput(EPhoneAudioOutput.eWiredHeadset);
			mSoundManager.setAudioOutput();
			
			mDeviceOutput.setImageResource(R.drawable.icon_wired_headset_spinner);
			mPopupDeviceChooser.dismiss();

		} 
		else if (v.getId() == R.id.incall_output_bt_settings) 
		{
			getMainActivity().startActivity(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS));
		} 
		else if  (v.getId()  == R.id.ibBackToCall_IncallVideo) 
		{
			// The in-screen back button behaves like the hardware back key.
			onKeyDown(KeyEvent.KEYCODE_BACK, null);
		}
		else
		{
			Log.e(LOG_TAG, "onClick(), error: unexpected button pressed !");
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean isHandled = true;
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			// Back first closes an open DTMF keypad. Only when none was open does it leave video
			// mode and set the warning flag. Back is always reported as handled.
			if (!hideDtmfIfNecessary()) {
				mShowVideoNotSentWarinngOnLeave = true;
				getPhoneUICtrl().removeVideoInCall();
			}
		}
		else
		{
			isHandled = super.onKeyDown(keyCode, event);
		}

		return isHandled;
	}	
	
	/**
	 * Opens or closes the DTMF keypad with a flip between the call control panel and the keypad;
	 * the flip is reversed when the control panel is already GONE. The DTMF handler is created
	 * lazily with the display name view and kept until hideDtmfIfNecessary drops it.
	 */
	protected void handleKeypadIconClick() {
		DtmfFlipAnimation anim = new DtmfFlipAnimation(mCallControlPanel, mDtmfKeypadPanel);

		if (mCallControlPanel.getVisibility() == View.GONE) {
			anim.reverse();
		}
		TextView currentTextView = mTvDisplayName_IncallVideo;

		if (mDtmfPanelHandler == null) {
			mDtmfPanelHandler = new DtmfPanelHandler(getMainActivity(), mDtmfKeypadPanel, currentTextView);
		}

		mCenterPanelWrapper.startAnimation(anim);
		// While the keypad flip runs, the preview box is hidden and the bottom container is shown.
		mPreviewBox.setVisibility(View.GONE);
		mBottomContainer.setVisibility(View.VISIBLE);
	}

	private void toggleAllControls(boolean animate)
	{
		if (mTopControlsVisible)
		{
			hideAllControls(animate);
		}
		else
		{
			showAllControls(animate);
		}
	}

	/**
	 * Maps the sensor angle to an orientation using one of two tables, depending on the natural
	 * orientation. For example, 100 degrees gives LandscapeRight on a naturally portrait device
	 * and Portariat on a naturally landscape one. An angle outside 0 to 360, such as the
	 * listener's unknown value of -1, matches no branch and keeps the current orientation.
	 */
	private void updateOrientation(int angle)
	{
		// Nothing happens until video data exists, that is, between updateVideoData and onStop.
		if (mVideoData != null)
		{
			EOrientation newOrientation = mVideoData.getLocalOrientation();
			if (mNaturalOrientationLS)
			{
				if ((angle >= 315 && angle <= 360) || (angle >= 0 && angle <= 45))
				{
					newOrientation = EOrientation.LandscapeLeft;
				}
				else if (angle > 45 && angle <= 135)
				{
					newOrientation = EOrientation.Portariat;
				}
				else if (angle > 135 && angle <= 225)
				{
					newOrientation = EOrientation.LandscapeRight;
				}
				else if (angle > 225 && angle < 315)
				{
					newOrientation = EOrientation.PortariatRreverse;
				}
			}
			else
			{
				if ((angle >= 315 && angle <= 360) || (angle >= 0 && angle <= 45))
				{
					newOrientation = EOrientation.Portariat;
				}
				else if (angle > 45 && angle <= 135)
				{
					newOrientation = EOrientation.LandscapeRight;
				}
				else if (angle > 135 && angle <= 225)
				{
					newOrientation = EOrientation.PortariatRreverse;
				}
				else if (angle > 225 && angle < 315)
				{
					newOrientation = EOrientation.LandscapeLeft;
				}
			}

			// Work is done only on a real change: the code stores the new orientation, detaches
			// the camera holder while the video manager and player are told, and then reattaches
			// it.
			if (newOrientation != mVideoData.getLocalOrientation())
			{
				mVideoData.setLocalOrientation(newOrientation);
				
				SurfaceHolder holder = CameraRecorder.getHolder();
				if (holder != null)
				{
					// disable video capture temporarily
					CameraRecorder.setHolder(null);
				}

				VideoManager.getInstance().setDeviceOrientation(mVideoCall.getCallId(), newOrientation);

				if (mGlView != null)
				{
					mGlView.setLocalOrientation(newOrientation);
				}

				if (holder != null)
				{
					// enable video capture after the change
					CameraRecorder.setHolder(holder);
				}
			}

		}
	}
	
	/**
	 * Clears the preview box and fills it with a new PreviewSurface and a hidden progress bar. The
	 * box is sized as a fifth of the display height, widened by a factor of 1.2222, and then
	 * swapped. For example, a display height of 1920 gives 384 and (int) 469.3 = 469, so the box
	 * is 384 wide and 469 high.
	 */
	private void addPreview()
	{
		mPreviewBox = (RelativeLayout) getScreenLayout().findViewById(R.id.llPreviewBoxContainer_IncallVideo);
		mPreviewBox.removeAllViews();	 
		mPreview = new PreviewSurface(getMainActivity());
		
		int height = getMainActivity().getWindowManager().getDefaultDisplay().getHeight() / 5;
		
		// One device model gets 28 extra pixels of height before the width is worked out.
		if (Utils.getDevice().getModel() == Device.EModel.SonyXperiaLT30P) {
			height += 28;
		}
		
		int width = (int) ((float) height * 1.2222);

		int temp = width;
		width = height;
		height = temp;
		
		mPreviewBox.bringToFront();
		mPreviewBox.setBackgroundColor(Color.BLACK);

		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mPreviewBox.getLayoutParams();
		params.height = height;
		params.width = width;
		// Remembers the layout's bottom margin only when it is positive, so a margin already
		// zeroed by hideAllControls does not overwrite the saved value.
		if (params.bottomMargin > 0)
		{
			mPreviewBoxBottomMargin = params.bottomMargin;
		}

		mPreviewLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

		mProgressBar = new ProgressBar(getMainActivity());
		// The 40x40 progress bar is centered with margins. For the 384x469 box above, the left
		// margin is (384-40)/2 = 172 and the top margin is (469-40)/2 = 214.
		mPreviewBox.addView(mProgressBar, new RelativeLayout.LayoutParams(40, 40));
		int pbw = ((mPreviewBox.getLayoutParams().width - mProgressBar.getLayoutParams().width) / 2);
		int pbh = ((mPreviewBox.getLayoutParams().height - mProgressBar.getLayoutParams().height) / 2);
		((ViewGroup.MarginLayoutParams) mProgressBar.getLayoutParams()).leftMargin = pbw;
		((ViewGroup.MarginLayoutParams) mProgressBar.getLayoutParams()).topMargin = pbh;
		mProgressBar.requestLayout();
		mProgressBar.setVisibility(View.GONE);

		// A media-overlay Z order puts the preview surface above the player's surface view in the
		// same window.
		mPreview.setZOrderMediaOverlay(true);
		mPreviewBox.addView(mPreview, mPreviewLayoutParams);
		mPreview.setVisibility(View.VISIBLE);
	}

	/**
	 * Refreshes the widgets only when the state really changes.
	 */
	private void setPreviewUiState(EPreviewUiState state)
	{
		if (state != mPreviewUiState)
		{
			mPreviewUiState = state;
			updatePreviewUiState();
		}
	}

	private void updatePreviewUiState()
	{
		// Stopped: the toggle is enabled and unchecked, camera switching is off, and the "video
		// not sent" text is shown. Pending: the spinner shows and the toggle is disabled. Started:
		// the toggle is checked, and the switch-camera button follows whether camera swap is
		// supported.
		if (mPreviewUiState == EPreviewUiState.Stopped)
		{
			mProgressBar.setVisibility(View.GONE);
			mTibToggleVideo.setEnabled(true);
			mTibToggleVideo.setChecked(false);
			mIbSwitchCam.setEnabled(false);
			mTvVideoIsNotSent.setVisibility(View.VISIBLE);
		}
		else if (mPreviewUiState == EPreviewUiState.Pending)
		{
			mProgressBar.setVisibility(View.VISIBLE);
			mTibToggleVideo.setEnabled(false);
			mTibToggleVideo.setChecked(false);
			mIbSwitchCam.setEnabled(false);
			mTvVideoIsNotSent.setVisibility(View.GONE);
		}
		else if (mPreviewUiState == EPreviewUiState.Started)
		{
			mProgressBar.setVisibility(View.GONE);
			mTibToggleVideo.setEnabled(true);
			mTibToggleVideo.setChecked(true);
			mIbSwitchCam.setEnabled(VideoManager.getInstance().isSwapVideoCameraSupported());
			mTvVideoIsNotSent.setVisibility(View.GONE);
		}
	}
	
	/**
	 * The surface behind the local camera preview; its lifecycle callbacks decide whether video
	 * transmit runs and give the surface holder to CameraRecorder.
	 */
	public class PreviewSurface extends SurfaceView implements SurfaceHolder.Callback
	{
		private static final String	LOG_TAG = "PreviewSurface";
		private SurfaceHolder holder;

		public PreviewSurface(Context context)
		{
			super(context);
			Log.d(LOG_TAG, "PreviewSurface");
			initialize();
		}

		public PreviewSurface(Context context, AttributeSet attrs)
		{
			super(context, attrs);
			initialize();
		}

		public PreviewSurface(Context context, AttributeSet attrs, int defStyle)
		{
			super(context, attrs, defStyle);
			initialize();
		}

		private void initialize()
		{
			holder = getHolder();
			holder.addCallback(this);
			// Uses the push-buffer surface type for the camera preview.
			holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
			Log.d(LOG_TAG, "initialize");
		}

		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
		{
			Log.d(LOG_TAG, "Surface changed, format " + format + ", size " + width + "x" + height);
		}

		@Override
		public void surfaceCreated(SurfaceHolder holder)
		{
			// Keeps the screen bright while the preview surface exists; surfaceDestroyed turns
			// this off again.
			getPhoneUICtrl().changeWakeLockToBright(true);
			Log.d(LOG_TAG, "surfaceCreated");
			
			// If the UI already says Started, transmit resumes with the current orientation.
			// Otherwise, transmit that is already running is kept (and the UI moves to Started)
			// only when capture auto-start is TRUE; in every other case it is paused.
			if (mPreviewUiState == EPreviewUiState.Started)
			{
				VideoManager.getInstance().setDeviceOrientation(mVideoCall.getCallId(), mVideoData.getLocalOrientation());
				getVideoUICtrl().resumeVideoTransmit(mVideoCall.getCallId());
			}
			else
			{
				// if video already started
				if (getVideoUICtrl().isVideoTransmitStarted(mVideoCall.getCallId()))
				{
					if (Boolean.TRUE.equals(VideoData.of(mVideoCall).getCaptureAutoStart())) setPreviewUiState(EPreviewUiState.Started);
					else 
					{
						getVideoUICtrl().pauseVideoTransmit(mVideoCall.getCallId());
					}
				}
				else
				{
					getVideoUICtrl().pauseVideoTransmit(mVideoCall.getCallId());
				}
			}
			
			// CameraRecorder gets the surface holder only after the transmit decision above.
			CameraRecorder.setHolder(holder);
			showAllControls(false);
			updateDrawerButtonState();
			
			// On one device model, with remote video already being received, this flags a later
			// player rebuild that _onEachSecond schedules.
			if (Utils.getDevice().getModel() == Device.EModel.SamsungGalaxyS4 && mVideoData != null && mVideoData.getReceivingVideo()) {
				mS4HaxFixRecreatePlayerSurface = true;
			}
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder)
		{
			Log.d(LOG_TAG, "surfaceDestroyed");
			getPhoneUICtrl().changeWakeLockToBright(false);
			
			// Transmit is paused unless the call is already disconnected; the camera holder is
			// cleared in both cases.
			if(mVideoCall.getCallState() != ICallStateObserver.ECallStates.STATE_DISCONNECTED)
			{
				getVideoUICtrl().pauseVideoTransmit(mVideoCall.getCallId());
			}
			CameraRecorder.setHolder(null);
		}
	}

	/**
	 * Preview UI states: Stopped (no local video), Pending (spinner, toggle locked) and Started
	 * (sending local video).
	 */
	enum EPreviewUiState
	{
		Stopped, Pending, Started
	}

	public void setPoorNetworkQuality(boolean poorQual)
	{
		Log.d(LOG_TAG, "setPoorNetworkQuality - poorQual: " + poorQual);
		if(mPoorNetworkQualityInidicator != null)
		{
			mPoorNetworkQualityInidicator.setVisibility(poorQual?View.VISIBLE:View.GONE);
		}
	}

	@Override
	public void onPoorNetworkQuality(boolean poor)
	{
		super.onPoorNetworkQuality(poor);
		// The base class is notified first, and then the indicator strip is shown or hidden.
		setPoorNetworkQuality(poor);
	}

	// Blink the indicator while recording, hide it otherwise
	private void _updateRecordingIndicator(ImageView ivRecordingIndicator)
	{
		if (mRecordingLayout != null)
		{
			// Each tick flips the indicator between on and off while recording runs. When
			// recording stops, the layout hides only once the indicator is already off, so a blink
			// that was on ends with one more tick. The tag must already hold a Boolean, which
			// onStart sets.
			boolean bRecOn = getPhoneUICtrl().isCallRecordingActive()
					&& !getPhoneUICtrl().isCallRecordingPaused();
			boolean bIndicatorIsOn = (Boolean) ivRecordingIndicator.getTag();
			if (!bRecOn && !bIndicatorIsOn)
			{ // Recording is off
				mRecordingLayout.setVisibility(View.GONE);
			}
			else
			{
				mRecordingLayout.setVisibility(View.VISIBLE);
				_updateRecordingIndicator(ivRecordingIndicator, bIndicatorIsOn ? false : true);
			}
		}
	}

	/**
	 * The tag stores the state just drawn, so the next tick can flip it.
	 */
	private void _updateRecordingIndicator(ImageView ivRecordingIndicator, boolean bRecIsOn)
	{
		ivRecordingIndicator.setImageResource(bRecIsOn ? R.drawable.rec_indicator_on : R.drawable.rec_indicator_off);
		ivRecordingIndicator.setTag(Boolean.valueOf(bRecIsOn));
	}

	/**
	 * Compares the new VideoData with the stored snapshot. A change in video state (or no
	 * snapshot) resets the preview from capture auto-start. A start, a VideoStarted event, or a
	 * new render size rebuilds the player. A change in receiving video switches between the player
	 * and the avatar with the waiting text.
	 */
	public void updateVideoData(CallData callData)
	{
		VideoData newVideoData = VideoData.of(callData);
		if (mVideoData == null || mVideoData.getState() != newVideoData.getState())
		{
			// A null capture auto-start counts as false, which gives Stopped.
			setPreviewUiState(VideoData.of(mVideoCall).getCaptureAutoStart()!=null && 
			 		VideoData.of(mVideoCall).getCaptureAutoStart() ? EPreviewUiState.Started : EPreviewUiState.Stopped);
		}
		if (newVideoData.getState() == VideoData.EVideoState.Started
				&& (mVideoData == null
						|| newVideoData.getLastEvent() == VideoData.EVideoEvent.VideoStarted
						|| mVideoData.getRenderWidth() != newVideoData.getRenderWidth()
						|| mVideoData.getRenderHeight() != newVideoData.getRenderHeight()))
		{
			if (mVideoData != null) Log.d(LOG_TAG,""+mVideoData.getRenderWidth()+"!="+newVideoData.getRenderWidth()+"   "+mVideoData.getRenderHeight()+"!="+newVideoData.getRenderHeight()+"    mVideoData:"+mVideoData);
			// setFrameSize takes the height first and then the width.
			setFrameSize(newVideoData.getRenderHeight(), newVideoData.getRenderWidth(), newVideoData.getLocalOrientation(), newVideoData.getRemoteRotation());
		}
		if (mVideoData == null || mVideoData.getReceivingVideo() != newVideoData.getReceivingVideo())
		{
			if (VideoData.of(callData).getReceivingVideo())
			{
				if (mGlView != null) mGlView.setVisibility(View.VISIBLE);
				mIvPicture_IncallVideo.setVisibility(View.GONE);
				mTvWaitingForRemoteVideo.setVisibility(View.GONE);
				mTibMore.setVisibility(View.VISIBLE);
			}
			else
			{
				if (mGlView != null) mGlView.setVisibility(View.GONE);
				mHideAllControlsInSec = 5;
				// When remote video stops, the player hides and the controls come back with
				// animation and a new 5-second countdown, because hideAllControls only works while
				// the player is visible.
				showAllControls(true);

				mIvPicture_IncallVideo.setVisibility(View.VISIBLE);
				mTvWaitingForRemoteVideo.setVisibility(View.VISIBLE);
				mTibMore.setVisibility(View.GONE);
			}
		}
		
		showAllControls(false);
		// Stores a clone, so later comparisons use this moment's values and not a live object that
		// changes underneath.
		mVideoData = newVideoData.clone();
	}

	private void showCallControls()
	{
		// Slides the call control panel in or out to match the user's preference; the animation
		// callbacks then set its visibility and listeners.
		if (mCallControlsShouldBeVisible)
		{
			mCenterPanelWrapper.startAnimation(mAnimationCallControlIn);
		}
		else
		{
			mCenterPanelWrapper.startAnimation(mAnimationCallControlOut);
		}
	}

	private void showAllControls(boolean animate)
	{
		// With animation, the top controls slide in only if they are not already shown, and the
		// call controls slide back in only if auto-hide moved them off screen and the user wants
		// them. Without animation, both panels become visible at once and the preview box gets its
		// bottom margin back.
		if (animate)
		{
			if (!mTopControlsVisible)
			{
				mTopControls.startAnimation(mAnimationTopControlsIn);
			}

			if (mCallControlsShouldBeVisible && mCallControlsAreOffScreen)
			{
				mCenterPanelWrapper.startAnimation(mAnimationCallControlIn);
				mCallControlsAreOffScreen = false;
			}

		}
		else
		{
			mTopControls.bringToFront();
			mCenterPanelWrapper.bringToFront();
			mTopControls.setVisibility(View.VISIBLE);
			mCenterPanelWrapper.setVisibility(View.VISIBLE);
			
			RelativeLayout.LayoutParams params = 
				(RelativeLayout.LayoutParams) mPreviewBox.getLayoutParams();
			params.bottomMargin = mPreviewBoxBottomMargin;
		}

		// Set right away, even before the in-animation finishes, so toggles and the countdown see
		// the controls as shown.
		mTopControlsVisible = true;
		updateDrawerButtonState();
	}

	private void hideAllControls(boolean animate)
	{
		// Controls hide only while remote video is on screen; otherwise the call falls through to
		// showing them and restarting the 5-second countdown.
		if (mGlView != null && mGlView.getVisibility() == View.VISIBLE)
		{
			if (animate)
			{
				if (mTopControlsVisible)
				{
					mTopControls.startAnimation(mAnimationTopControlsOut);
				}

				// Call controls slide out only if the user wants them shown; the flag records
				// whether they must slide back in later.
				if (mCallControlsShouldBeVisible) {
					mCenterPanelWrapper.startAnimation(mAnimationCallControlOut);
					mCallControlsAreOffScreen = true;
				} else {
					mCallControlsAreOffScreen = false;	
				}
			}
			else
			{	
				mTopControls.bringToFront();
				mCenterPanelWrapper.bringToFront();
				mTopControls.setVisibility(View.GONE);
				mCenterPanelWrapper.setVisibility(View.GONE);
			
				RelativeLayout.LayoutParams params = 
					(RelativeLayout.LayoutParams) mPreviewBox.getLayoutParams();
				// With the controls gone, the preview box drops to the bottom edge;
				// showAllControls restores the saved margin.
				params.bottomMargin = 0;

			}
			mTopControlsVisible = false;
			updateDrawerButtonState();
		}
		else
		{
			
			mHideAllControlsInSec = 5;
			showAllControls(animate);
		}
	}

	/**
	 * Replaces the player: the old view is removed with its frame buffer, and a new GL view is
	 * built with the render size and the rendering mode from settings, plus the local orientation
	 * and remote rotation. With the cast feature both available and enabled, the player also
	 * shares the cast frame buffer.
	 */
	private void setFrameSize(int height, int width, EOrientation localOrientation, VideoData.ERotation remoteRotation)
	{	
		Log.d(LOG_TAG, "setFrameSize(" + height + ", " + width + ")");
		removePlayerView();

		mGlView = new PlayerGLSurfaceView(getMainActivity(), width, height, (EVideoRenderingMode)mSettingsUiCtrl.getEnum(ESetting.VideoRenderingMode, EVideoRenderingMode.class));
		if (mSettingsUiCtrl.getBool(ESetting.FeatureChromecast)
				&& mSettingsUiCtrl.getBool(ESetting.ChromecastEnabled)) {
			mGlView.setVideoFrameBuffer(getMainActivity().getUIController().getCastUICBase().getUICtrlEvents().getVideoFrameBuffer());
		}		
		mGlView.setLocalOrientation(localOrientation);
		mGlView.setRemoteRotation(remoteRotation);

		addPlayerView(mVideoContainerLayout, mGlView);
		updateDrawerButtonState();
	}
	
	private void addPlayerView(ViewGroup layout, PlayerGLSurfaceView vieew)
	{
		// The screen layout reports 0 before its first layout pass; in that case the player is
		// sized to the whole display.
		int screenWidth = getScreenLayout().getWidth();
		int screenHeight = getScreenLayout().getHeight();
		if (screenWidth <= 0 || screenHeight <= 0)
		{
			screenWidth = getMainActivity().getWindowManager().getDefaultDisplay().getWidth();
			screenHeight = getMainActivity().getWindowManager().getDefaultDisplay().getHeight();
		}
		mPlayerLayoutParams = new ViewGroup.LayoutParams(screenWidth, screenHeight);

		layout.addView(vieew, mPlayerLayoutParams);
		// Keeps the preview box in front of the player that was just added.
		mPreviewBox.bringToFront();
		if (VideoData.of(mVideoCall).getReceivingVideo())
		{
			mGlView.setVisibility(View.VISIBLE);
			mIvPicture_IncallVideo.setVisibility(View.GONE);
			mTvWaitingForRemoteVideo.setVisibility(View.GONE);
		}
		else
		{
			mGlView.setVisibility(View.GONE);
			mIvPicture_IncallVideo.setVisibility(View.VISIBLE);
			mTvWaitingForRemoteVideo.setVisibility(View.VISIBLE);
		}
	}

	private void removePlayerView()
	{
		if (mGlView != null)
		{
			mVideoContainerLayout.removeView(mGlView);
			// The frame buffer is detached before the view is dropped, and the avatar is shown
			// until a new player says video is being received.
			mGlView.setVideoFrameBuffer(null);
			mGlView = null;
			mIvPicture_IncallVideo.setVisibility(View.VISIBLE);
		}
	}

	private void _onEachSecond()
	{  
		// Call time is the current uptime minus the call's timer, so the call timer is read as a
		// SystemClock.uptimeMillis value.
		long uptime = SystemClock.uptimeMillis();
		String formattedTime = getFormattedCallTime(mVideoCall.getCallTimer(), uptime);

		mTvTime_IncallVideo.setText(formattedTime);

		// The countdown runs only while the controls are shown over visible remote video. When it
		// reaches 0 the controls slide out. Every click and menu action sets it back to 5.
		if (mTopControlsVisible)
		{
			if (mGlView != null && mGlView.getVisibility() == View.VISIBLE)
			{
				mHideAllControlsInSec--;
				if(mHideAllControlsInSec <= 0) {
					hideAllControls(true);
				}
			}
		}

		// recreate the player surface on Samsung Galaxy S4 devices
		if (Utils.getDevice().getModel() == Device.EModel.SamsungGalaxyS4 && mS4HaxFixRecreatePlayerSurface) {
			mS4HaxFixRecreatePlayerSurface = false;
			mHandler.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					if (mVideoData != null) {
						setFrameSize(mVideoData.getRenderHeight(), mVideoData.getRenderWidth(), mVideoData.getLocalOrientation(), mVideoData.getRemoteRotation());
					}
				}
			}, 1000);
		}
	}

	private String getFormattedCallTime(long timeWhenCallStarterd, long currentTime) {
		String formattedTime;
		
		// Adding 500 before dividing rounds to the nearest second. For example, 125,600 ms gives
		// 126 s, shown as 2 minutes and 6 seconds. 3,725,400 ms gives 3725 s, which is at least
		// 3600, so it shows 1 hour, 3725/60%60 = 2 minutes and 5 seconds.
		long timeToShow = ((currentTime - timeWhenCallStarterd + 500) / 1000);
		if (timeToShow < 60 * 60)
		{
			formattedTime = LocalString.getStr(R.string.minutesAndSeconds, timeToShow/60, timeToShow%60);
		} 
		else
		{
			formattedTime = LocalString.getStr(R.string.hoursMinutesAndSeconds, timeToShow/60/60, timeToShow/60%60, timeToShow%60);
		}
		
		return formattedTime;
	}
	
	@Override
	public void OnCallVideoStateChanged(CallData callData)
	{
		super.OnCallVideoStateChanged(callData);

		// A VideoStopped event on a rejected request tells the user that video is not available.
		if (VideoData.of(callData).getLastEvent() == VideoData.EVideoEvent.VideoStopped
				&& VideoData.of(callData).getRejected())
		{
			CustomToast.makeCustText(getMainActivity(), getMainActivity().getResources().getString(R.string.tVideoNotAvailable), Toast.LENGTH_LONG).show();
		}

		Log.d(LOG_TAG, "OnCallVideoStateChanged - getReceivingVideo: " + VideoData.of(callData).getReceivingVideo());

		// Only updates for the shown call are applied, and only while the phone UI is still in the
		// in-call video state.
		if (mVideoCall != null && callData.getCallId() == mVideoCall.getCallId()
				&& getPhoneUICtrl().getPhoneUIState() == IPhoneUIEvents.EPhoneUIState.eInCallVideo)
		{
			// check current call status
			updateVideoData(callData);
		}

	}

	@Override
	protected void onSaveScreenState( ScreenStateStorage.ScreenState state )
	{
		// nothing to store
	}

	@Override
	protected void onRestoreScreenState( ScreenStateStorage.ScreenState state )
	{
		// nothing to restore
	}

	private void updateDrawerButtonState()
	{
		// The More button's checked state always mirrors the user's call-control preference.
		mTibMore.setChecked(mCallControlsShouldBeVisible);
	}

	/**
	 * Attaches or detaches the click listeners for the centre panel buttons; the animation end
	 * callbacks call these, so buttons that have slid away cannot be tapped.
	 */
	private void setCenterButtonsListeners()
	{
		int[] centerButtonIds = {R.id.tibHoldCall_IncallVideo, R.id.ibAddCall_IncallVideo, 
				R.id.ibHangupCall_IncallVideo, R.id.ibDtmfKeypad_IncallVideo,
				R.id.tibMute_IncallVideo, R.id.tibSpeakerphone_IncallVideo};
		for (int id : centerButtonIds) {
			getScreenLayout().findViewById(id).setOnClickListener(this);
		}
	}

	private void removeCenterButtonsListeners()
	{
		int[] centerButtonIds = {R.id.tibHoldCall_IncallVideo, R.id.ibAddCall_IncallVideo, 
				R.id.ibHangupCall_IncallVideo, R.id.ibDtmfKeypad_IncallVideo,
				R.id.tibMute_IncallVideo, R.id.tibSpeakerphone_IncallVideo};
		for (int id : centerButtonIds) {
			getScreenLayout().findViewById(id).setOnClickListener(null);
		}
	}

	/**
	 * Does the same for the top row buttons, including More, swap, video toggle, switch camera and
	 * transfer.
	 */
	private void setTopButtonsListeners()
	{
		int[] topButtonIds = {R.id.ibSwap_IncallVideo, R.id.tibToggleVideo_IncallVideo, 
				R.id.ibSwitchCam_IncallVideo, R.id.ibTransferCall_Video, R.id.tibMore_IncallVideo};
		for (int id : topButtonIds) {
			getScreenLayout().findViewById(id).setOnClickListener(this);
		}
	}

	private void removeTopButtonsListeners()
	{
		int[] topButtonIds = {R.id.ibSwap_IncallVideo, R.id.tibToggleVideo_IncallVideo, 
				R.id.ibSwitchCam_IncallVideo, R.id.ibTransferCall_Video, R.id.tibMore_IncallVideo};
		for (int id : topButtonIds) {
			getScreenLayout().findViewById(id).setOnClickListener(null);
		}
	}
	
	/**
	 * Does nothing until the DTMF keypad has been opened once and its handler exists.
	 */
	private void setDtmfListenersEnabled(boolean enable)
	{
		if (mDtmfPanelHandler != null) 
		{
			if(enable){
				mDtmfPanelHandler.enableClickListeners();
			} else {
				mDtmfPanelHandler.disableClickListeners();
			}
		}
	}

	@Override
	public void onAnimationStart(Animation animation)
	{
		// Both panels are raised above the video views before and after every animation.
		mTopControls.bringToFront();
		mCenterPanelWrapper.bringToFront();

		// In-animations make their panel visible at the start so it can be seen sliding in;
		// out-animations leave it visible until they end.
		if (animation == mAnimationCallControlIn)
		{
			Log.d(LOG_TAG, "Animation In Started");
			mCenterPanelWrapper.setVisibility(View.VISIBLE);
		}
		else if (animation == mAnimationTopControlsIn)
		{
			Log.d(LOG_TAG, "Animation In Started");
			mTopControls.setVisibility(View.VISIBLE);
		}
		else if (animation == mAnimationCallControlOut || animation == mAnimationTopControlsOut)
		{
			Log.d(LOG_TAG, "Animation Out Started");
		}
	}

	@Override
	public void onAnimationRepeat(Animation animation)
	{
		if (animation == mAnimationCallControlIn || animation == mAnimationTopControlsIn)
		{
			Log.d(LOG_TAG, "Animation In Repeat");
		}
		else if (animation == mAnimationCallControlOut || animation == mAnimationTopControlsOut)
		{
			Log.d(LOG_TAG, "Animation Out Repeat");
		}
	}

	@Override
	public void onAnimationEnd(Animation animation)
	{
		mTopControls.bringToFront();
		mCenterPanelWrapper.bringToFront();
		
		// When an in-animation ends, the panel's listeners are reattached, and the top-controls
		// flag is set again. When an out-animation ends, the panel is hidden, its listeners are
		// removed, and for the top controls the flag is cleared.
		if (animation == mAnimationCallControlIn)
		{
			Log.d(LOG_TAG, "Animation In End");
			setCenterButtonsListeners();
			setDtmfListenersEnabled(true);
		}
		else if (animation == mAnimationTopControlsIn)
		{
			Log.d(LOG_TAG, "Animation In End");
			mTopControlsVisible = true;
			setTopButtonsListeners();
		}
		else if (animation == mAnimationCallControlOut)
		{
			Log.d(LOG_TAG, "Animation Out End");
			mCenterPanelWrapper.setVisibility(View.GONE);
			removeCenterButtonsListeners();
			setDtmfListenersEnabled(false);
		}
		else if (animation == mAnimationTopControlsOut)
		{
			Log.d(LOG_TAG, "Animation Out End");
			mTopControls.setVisibility(View.GONE);
			mTopControlsVisible = false;
			removeTopButtonsListeners();
		}
	}
	
	/**
	 * Picks between the speaker toggle and the output chooser button. Called with false, it shows
	 * the chooser and sets its icon from the current output when a Bluetooth headset is connected;
	 * without one it falls back to the speaker toggle, checked for speakerphone and unchecked for
	 * earpiece. Any other output leaves the chooser showing. Called with true, it switches to
	 * Bluetooth output when a headset is connected, or else shows the toggle with the sound
	 * manager's speaker state. In both cases it finally applies the output.
	 */
	private void updateAudioOutputButton(boolean isInitial) {
		
		boolean isBluetoothHeadset = false;
		if (mBluetoothCtrl.isBluetoothAvailable() && mBluetoothCtrl.getHeadsetIsPlugged()) {
			isBluetoothHeadset = true;
		}

		if (!isInitial) {
			mTibSpeakerphone_IncallVideo.setVisibility(View.GONE);
			mDeviceOutput.setVisibility(View.VISIBLE);

			switch (getPhoneCtrl().getPhoneAudioOutput()) {
			case eBluetooth: 
				if (isBluetoothHeadset) {
					mBluetoothLayout.setVisibility(View.VISIBLE);
					mDeviceOutput.setImageResource(R.drawable.icon_bluetooth_spinner);
				}
				else {
					mBluetoothLayout.setVisibility(View.GONE);
					mDeviceOutput.setVisibility(View.GONE);
					mTibSpeakerphone_IncallVideo.setVisibility(View.VISIBLE);
				}
				break;
			case eHandsetEarpiece:
				if (isBluetoothHeadset) {
					mDeviceOutput.setImageResource(R.drawable.icon_handset_earpiece_spinner);
				}
				else {
					mDeviceOutput.setVisibility(View.GONE);
					mTibSpeakerphone_IncallVideo.setVisibility(View.VISIBLE);
					mTibSpeakerphone_IncallVideo.setChecked(false);
				}
				break;

			case eSpeakerPhone:
				if (isBluetoothHeadset) {
					mDeviceOutput.setImageResource(R.drawable.icon_speaker_spinner);
				}
				else {
					mDeviceOutput.setVisibility(View.GONE);
					mTibSpeakerphone_IncallVideo.setVisibility(View.VISIBLE);
					mTibSpeakerphone_IncallVideo.setChecked(true);
				}
				break;
			default:
				break;
			}
		} else {
			if (isBluetoothHeadset) {
				mTibSpeakerphone_IncallVideo.setVisibility(View.GONE);
				mDeviceOutput.setVisibility(View.VISIBLE);
				
				// check BT device visibility
				if (isBluetoothHeadset) {
					mBluetoothLayout.setVisibility(View.VISIBLE);
					// switch device
					getPhoneUICtrl().setPhoneAudioOutput(EPhoneAudioOutput.eBluetooth);
					mDeviceOutput.setImageResource(R.drawable.icon_bluetooth_spinner);
				} else {
					mBluetoothLayout.setVisibility(View.GONE);
				}
			} else {
				mDeviceOutput.setVisibility(View.GONE);
				mTibSpeakerphone_IncallVideo.setVisibility(View.VISIBLE);
				boolean speakerphoneOn = mSoundManager.isSpeakerphoneOn();
				mTibSpeakerphone_IncallVideo.setChecked(speakerphoneOn);
			}
		}
		
		mSoundManager.setAudioOutput();
	}
}
