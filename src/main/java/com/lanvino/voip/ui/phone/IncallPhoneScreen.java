/*
 * Drives the in-call phone screens for a single call, a call plus a held call, or a two-party
 * conference. The constructor attaches the screen to the phone, Facebook and Bluetooth
 * observables, and onDestroy detaches it again. On each start, onStart takes a copy of the call
 * list into mCall1 and mCall2, starts a fixed-rate ticking task and builds the audio-output popup;
 * onStop cancels the task. Each tick reaches onTimeout, which refreshes call durations, the
 * recording indicator and the VU meters. One onClick handler maps button ids from all three
 * layouts, plus the popup rows, to phone, video and contact actions, using mActiveCallId to tell
 * the active call from the held one.
 */
package com.lanvino.voip.ui.phone;

import com.lanvino.common.controller.bluetooth.BluetoothController;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.suainterface.VideoData;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvino.common.SlotUIObserver.ScreenStateStorage;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.bluetooth.IBluetoothCtrlActions;
import com.lanvino.common.controller.bluetooth.IBluetoothCtrlObserver;
import com.lanvino.common.controller.contact.facebook.FacebookContactDataObject;
import com.lanvino.common.controller.contact.local.data.ContactFullInfo;
import com.lanvino.common.controller.phone.EPhoneAudioOutput;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.EGuiVisibility;
import com.lanvino.common.observers.ICallStateObserver;
import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.common.suainterface.SipStackManager;
import com.lanvino.common.suainterface.SoundManager;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uicf.IRealCtrlObserver;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.common.uiframework.coloring.ColoringData;
import com.lanvino.common.uiframework.coloring.ColoringHelper;
import com.lanvino.common.util.timer.ITimerTask;
import com.lanvino.common.util.timer.TimeoutTask;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.custom.CustomToast;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.phone.call.CallScreenWrapper.ToggleImageButton;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.ui.base.EScreenGroup;
import com.lanvino.voip.ui.navigation.screen.NavigationScreen;
import com.lanvino.voip.uicontroller.accounts.IAccountsUiCtrlActions;
import com.lanvino.voip.uicontroller.contact.local.IContactsUICtrlEvents;
import com.lanvino.voip.uicontroller.facebook.IFacebookUiCtrlEvents;
import com.lanvino.voip.uicontroller.facebook.IFacebookUiCtrlObserver;
import com.lanvino.voip.uicontroller.phone.IPhoneUIEvents;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;
import com.lanvino.voip.uicontroller.statusbar.StatusMessage;
import com.facebook.model.GraphUser;

import java.util.ArrayList;
import java.util.Timer;
import com.lanvino.voip.ui.phone.core.CallStatisticsDialog;

/**
 * Abstract base for the three in-call layouts. Many view fields are checked for null before use,
 * because one layout has no views for the other two. It is the timer callback through onTimeout,
 * the click listener for every in-call button and popup row, and an observer of Facebook and
 * Bluetooth events.
 */
public abstract class IncallPhoneScreen extends PhoneBaseScreen implements ITimerTask, View.OnClickListener, IFacebookUiCtrlObserver, IBluetoothCtrlObserver
{

	/**
	 * Picks which layout's views onStart, onTimeout, _onEachSecond, updateSpeakerBtn and
	 * OnCallDataUpdated touch. This class reads it but never assigns it.
	 */
	protected EIncallLayout mCurrentIncallLayout;
	/**
	 * Copy of the phone controller's call list, taken again on every onStart. A later change to
	 * the live list does not show up here until the next start.
	 */
	protected ArrayList<CallData> mCalls;
	/**
	 * mCall1 is the first entry of mCalls. mCall2 is the second entry, or null when there is only
	 * one call.
	 */
	protected CallData mCall1, mCall2;
	/**
	 * Only mFacebookFriend1Id is set in this class: it comes from mCall2 when present, otherwise
	 * from mCall1. It is read by onFacebookFriendPictureChanged.
	 */
	protected String mFacebookFriend1Id, mFacebookFriend2Id;	
	
	protected static final String LOG_TAG = "IncallPhoneScreen";	
	
	// BUTTONS	
	protected ToggleImageButton mTibMute_Incall;
	/**
	 * Mute, hold and speakerphone toggles come in three copies, one per layout, so onClick updates
	 * only the copy whose id was clicked.
	 */
	protected ToggleImageButton mTibMute_IncallAndHold;
	protected ToggleImageButton mTibMute_InConference;
	protected ToggleImageButton mTibHoldCall_Incall;
	protected ToggleImageButton mTibHoldCall_IncallAndHold;
	protected ToggleImageButton mTibHoldCall_InConference;	
	/**
	 * Speakerphone toggles are hidden and replaced by the mDeviceOutput image buttons when
	 * updateAudioOutputButton or populateDeviceChooser decides a device chooser is needed.
	 */
	protected ToggleImageButton mTibSpeakerphone_Incall;
	protected ToggleImageButton mTibSpeakerphone_IncallAndHold;
	protected ToggleImageButton mTibSpeakerphone_InConference;
	
	/**
	 * Row inside the output popup that opens the system Bluetooth settings. It is looked up again
	 * each time onStart rebuilds the popup.
	 */
	private ImageView mBTSystemSettings;
	
	/**
	 * Shown while the DTMF keypad is flipped in and hidden again by hideDtmfIfNecessary.
	 */
	protected ImageButton mIbBackToCall_InCall;
	protected ImageView mIbAddCall_Incall;
	
	/**
	 * Video buttons are shown only when the account of the relevant call has video enabled, as
	 * decided in the updateVideoBtnVisibility methods.
	 */
	protected View
	  	mIbVideo_Incall,
	  	mIbVideo_IncallAndHold;

	/**
	 * Bottom call bars that handleKeypadIconClick shows and hideDtmfIfNecessary hides around the
	 * keypad flip.
	 */
	protected View 
		mBottomContainer_IncallAndHold,
		mBottomContainer_InConference;


	protected TextView
		mTvCallMediaEncrypted_Incall,
		mTvCallMediaEncypted1_InConference,
		mTvCallMediaEncypted2_InConference;
	
	protected LinearLayout mLlActionBar_Incall;
	protected ImageView mIvContactImage;
	
	protected TextView mTvCodec_Incall,
		mTvCodec1_InConference, mTvCodec1_IncallAndHold,
		mTvCodec2_InConference, mTvCodec2_IncallAndHold;
	
	protected 	ImageView
        	mIvSpeakVuMeter_Incall, mIvSpeakVuMeter_InConference, mIvSpeakVuMeter_IncallAndHold,
        	mIvMicVuMeter_Incall, mIvMicVuMeter_InConference, mIvMicVuMeter_IncallAndHold,
           	mIvRecordingIndicator_Incall, mIvRecordingIndicator_InConference, mIvRecordingIndicator_IncallAndHold;
	
	protected ImageView mIvPicture1_InConference, mIvPicture1_IncallAndHold, mIvPicture2_InConference, mIvPicture2_IncallAndHold;
	
	/**
	 * One poor-network banner per layout. setPoorNetworkQuality toggles whichever of them exist.
	 */
	protected LinearLayout mPoorNetworkQualityInidicator_Incall, mPoorNetworkQualityInidicator_InConference, mPoorNetworkQualityInidicator_InallAndHold;
	/**
	 * VU meter and recording indicator views of the current layout. onTimeout writes to them on
	 * every tick without a null check, so they must be set before the timer runs.
	 */
	protected ImageView mCurrIvSpeakVuMeter, mCurrIvMicVuMeter;
	protected ImageView mCurrIvRecordingIndicator;
    protected TextView mTvTime_Incall, mTvTime1_InConference, mTvTime2_InConference, mTvTime1_IncallAndHold, mTvTime2_IncallAndHold;
    protected TextView mTvDisplayName_Incall, mTvDisplayName1_InConference, mTvDisplayName1_IncallAndHold, mTvDisplayName2_InConference, mTvDisplayName2_IncallAndHold;
    protected TextView mTvExtension_Incall, mTvExtension1_InConference, mTvExtension1_IncallAndHold, mTvExtension2_InConference, mTvExtension2_IncallAndHold, mTvPktLoss_Incall;
    protected TextView mTvCallState_Incall, mTvCallState1_InConference, mTvCallState1_IncallAndHold, mTvCallState2_IncallAndHold, mTvCallState2_InConference;
    protected View mCallControlPanel, mDtmfKeypadPanel, mCenterPanelWrapper;
    
    /**
     * Image buttons that open the output-device popup. setupDeviceOutputSpinner keeps their icon
     * in sync with the chosen output.
     */
    protected ImageView mDeviceOutput, mDeviceOutput_InCallAndHold, mDeviceOutput_InConference;
    
    protected ImageView mIvContactDetailsChevron, mIvContactDetailsChevron1_InConference, mIvContactDetailsChevron2_InConference, mIvContactDetailsChevron1_InCallAndHold, mIvContactDetailsChevron2_InCallAndHold;
    
    /**
     * Rebuilt on every onStart that finds at least one call. It is dismissed in onStop.
     */
    private PopupWindow  mPopupDeviceChooser; 
  
    /**
     * Indexed by _getNumberOfSegmentsForDbValue, which returns 0 to 11, so each array needs at
     * least 12 drawables.
     */
    protected TypedArray mMicVuMeterDrawables, mSpeakVuMeterDrawables;
        
    /**
     * At this period every tick counts as a "second" tick, so durations refresh twice per second
     * and VU meters are not updated.
     */
    private static final int sTickingTimerDefaultPeriod=500;//ms
	/**
	 * onTimeout returns at once while this is 0. onDestroy resets it to 0 so that a late tick does
	 * nothing.
	 */
	protected int mTickingTimerPeriod = 0; //0 is invalid value
	/**
	 * With a period below the default, it cycles from 0 to ticksInDefaultPeriod - 1. Per-second
	 * work runs only when it is 0.
	 */
	protected int mTickingCounter = 0; //we will increment it on each tick
	/**
	 * The Timer lives until onDestroy cancels it. Only the task is replaced between stop and
	 * start.
	 */
	protected Timer mTickingTimer=new Timer();
	/**
	 * java.util.Timer rejects a task that was already scheduled or cancelled, which is why onStop
	 * swaps in a fresh TimeoutTask.
	 */
	protected TimeoutTask mTickingTask=new TimeoutTask(this);
	
	/**
	 * Compared with call ids to find the active call in the call-and-hold layout. It is -1 until
	 * set, and this class never assigns it.
	 */
	protected int mActiveCallId = -1;
	/**
	 * Chosen in onPrepareOptionsMenu and read back in onOptionsItemSelected. -1 means no call
	 * qualifies for recording.
	 */
	protected int mRecordingCallId = -1;
	/**
	 * Last polled stream volume for the Samsung volume workaround. -1 means nothing has been
	 * sampled yet.
	 */
	protected int mPrevVolumeLevel = -1;
	
	private LinearLayout mBluetoothLayout;
	/**
	 * Chosen in the constructor from the concrete screen type. Recording-indicator updates show or
	 * hide it.
	 */
	protected ViewGroup mBrandedCallInfoBar;
	
	/**
	 * Created on the first keypad open and dropped on hide. It keeps the display-name text that
	 * hideDtmfIfNecessary puts back.
	 */
	private DtmfPanelHandler mDtmfPanelHandler;
	
	protected IBluetoothCtrlActions mBluetoothCtrl;
	protected SoundManager mSoundManager;
	
    /**
     * Read once at construction, so a settings change takes effect only for a newly built screen.
     */
    protected String mDefaultNumberSeparator;
	
	/**
	 * Popup rows for each output device. They are looked up again, with listeners attached,
	 * whenever onStart rebuilds the popup.
	 */
	private TextView mOutputBT;
	
	private TextView mOutputEarpiece;
	
	private TextView mOutputWiredHeadset;
	
	private TextView mOutputSpeakerPhone;

	/**
	 * Pending callbacks posted to this handler are cleared in onStop.
	 */
	private Handler mHandler = new Handler();
	
	/**
	 * Loads the VU meter arrays, registers observers, caches the Bluetooth actions and
	 * SoundManager, and looks up views. The field initializer for mSettingsUiCtrl runs after
	 * super() but before this body, so getMainActivity() must already work once the superclass is
	 * built. The findViewById calls here also need getScreenLayout() to return the inflated layout
	 * during construction.
	 */
	public IncallPhoneScreen(MainActivity mainActivity) {
		super(mainActivity);
	
		mMicVuMeterDrawables = mainActivity.getResources().obtainTypedArray(R.array.arrayMicVuMeterDrawables);
		mSpeakVuMeterDrawables = mainActivity.getResources().obtainTypedArray(R.array.arraySpeakVuMeterDrawables);

		// Each observer attached here is detached in onDestroy. Adding another one needs a
		// matching detach there.
		mainActivity.getUIController().getPhoneUICBase().getObservable().attachObserver(this);
		mainActivity.getUIController().getFacebookUICBase().getObservable().attachObserver(this);
		BluetoothController.getInstance(Controllers.get().base).getObservable().attachObserver(this); 
		mBluetoothCtrl = BluetoothController.getInstance(Controllers.get().base).getEvents();

		mSoundManager = SipStackManager.getInstance().getSoundMgr();
		
		mDefaultNumberSeparator = mainActivity.getUIController().getSettingsUICBase().getUICtrlEvents().getStr(ESetting.PhoneNumberSeperator);
		
		// Branding
		if (this instanceof InCall) {
			mBrandedCallInfoBar = (ViewGroup) getScreenLayout().findViewById(R.id.llColoredSemiTransparentArea_Incall);
		} else if (this instanceof InConference) {
			mBrandedCallInfoBar = (ViewGroup) getScreenLayout().findViewById(R.id.llColoredSemiTransparentArea1_InConference);
		} else if (this instanceof InCallAndHold) {
			mBrandedCallInfoBar = (ViewGroup) getScreenLayout().findViewById(R.id.llColoredSemiTransparentArea1_IncallAndHold);
		} else {
			mBrandedCallInfoBar = null;
		}
		
		// Runs last so the keypad flip views are resolved once the layout is available.
		assignValuesForDtmfFlip();
	}

	/**
	 * All in-call layouts report the Phone screen group.
	 */
	@Override
	public EScreenGroup getScreenGroup() {
		return EScreenGroup.Phone;
	}
	
	
	@Override
	protected void onCreate(){
		super.onCreate();
	
		
	}
	
	/**
	 * Settings accessor shared by OnCallDataUpdated and onFacebookFriendPictureChanged, both to
	 * check the ContactImage setting.
	 */
	ISettingsUiCtrlActions mSettingsUiCtrl = getMainActivity().getUIController().getSettingsUICBase().getUICtrlEvents();
	/**
	 * Prepares the screen each time it becomes visible. The timer, video buttons, packet-loss
	 * label and output popup are set up only when the call list is non-empty.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();
		
		// Saves the activity's current volume stream the first time only, then points the
		// activity's volume keys at the call playback stream.
		if (getVolumeControlStream() == null) {
			setVolumeControlStream(getMainActivity().getVolumeControlStream());
		}
		// Falls back to the voice-call stream when the SIP stack has no SoundManager.
		int streamType = AudioManager.STREAM_VOICE_CALL;
		SoundManager soundMgr;
		if ( (soundMgr = SipStackManager.getInstance().getSoundMgr()) != null) {
			streamType = soundMgr.getPlaybackStream();
		}
		getMainActivity().setVolumeControlStream(streamType);
		
		// New call screen, reset flag
		setPoorNetworkQuality(false);
		getPhoneUICtrl().setPoorNetworkIndicatorFlag(false);
		
		// AUDIO METERS
		boolean audioMetersVisible = false;
		ISettingsUiCtrlActions settings = getMainActivity().getUIController().getSettingsUICBase().getUICtrlEvents();
		// Fast ticking is used only when audio meters are both enabled as a feature and switched
		// on for display.
		if (settings.getBool(ESetting.FeatureAudioMeters) && settings.getBool(ESetting.ShowAudioMeters) ) {
			audioMetersVisible = true;
		}
	
		if (audioMetersVisible) { //do not update UI too often
			//ticking timer period is set according to the value GUI audio meter update rate
			int audioMetersUpdateRate = settings.getInt(ESetting.AudioMetersUpdateRate);
			
			// Worked values: a rate of 30 gives 1000/30 = 33, rounded down to 20 ms. A rate of 10
			// gives 100 ms. A rate of 1 gives 1000 ms, capped to 500 by the min below. A rate of
			// 60 gives 16, which rounds to 0 and becomes 20.
			int audioMetersUpdatePeriod = 1000/audioMetersUpdateRate; //in ms 
			audioMetersUpdatePeriod=(audioMetersUpdatePeriod/20)*20; //round down to a multiple of 20 ms
			if (audioMetersUpdatePeriod <=0) audioMetersUpdatePeriod = 20; //it could be == 0 due to rounding

			mTickingTimerPeriod = Math.min(sTickingTimerDefaultPeriod, audioMetersUpdatePeriod);//now the period is a value from the range <20, 500> and mTickingTimerPeriod can't be 0
		}else {
			mTickingTimerPeriod = sTickingTimerDefaultPeriod;
		}
				
		// TRANSFER BUTTON
		View btnTransferCall_InCallAndHold = getScreenLayout().findViewById(R.id.ibTransferCall_IncallAndHold);
		
		// The transfer button exists only in the call-and-hold layout, so the null check limits
		// this branch to that screen. The Genband setting can hide the button or re-enable it.
		if (settings.genbandEnabled()) {
			if (btnTransferCall_InCallAndHold != null) { // we know it is inCall&Hold	
				if (settings.getBool(ESetting.GenbandDisableCallTransfer)) {
					btnTransferCall_InCallAndHold.setOnClickListener(null);
					btnTransferCall_InCallAndHold.setVisibility(View.GONE);
				} else {
					btnTransferCall_InCallAndHold.setVisibility(View.VISIBLE);
					btnTransferCall_InCallAndHold.setOnClickListener(this);
				}
			}		
		}
	
		// Runs after the Genband branch, so a Hidden GUI visibility always wins, even if the
		// Genband branch just made the button visible.
		EGuiVisibility isCallControlVisible = settings.getGuiVisibility(settings.getGuiKeyMap().getGuiKeyByName("CallControlTransfer"));
		if (isCallControlVisible != null && isCallControlVisible == EGuiVisibility.Hidden) {
			if (btnTransferCall_InCallAndHold != null) {
				btnTransferCall_InCallAndHold.setOnClickListener(null);
				btnTransferCall_InCallAndHold.setVisibility(View.GONE);
			}
		}
		
		
		//Now let's schedule timer start
		mTickingCounter = 0;
		
		
		// The lock flag stops the proximity sensor from being activated twice across restarts.
		// onStop releases it.
		if (!getProximitySensorLock()) {			
			activateProximitySensor();
			setProximitySensorLock(true);
		}		
		// mCall1 and mCall2 keep their previous values when the list is empty, because they are
		// reassigned only in the else branch.
		mCalls = getPhoneUICtrl().getCallListCopy();
		// With no calls, the timer, video, packet loss, output picker and navigation setup are
		// skipped for this start.
		if (mCalls.size() == 0) {
			Log.e(LOG_TAG, "IncallPhoneScreen::showScreen() - number of calls is zero");
		}
		else{
			mCall1 = mCalls.get(0);
			mCall2 = null;
			if (mCalls.size() > 1){
				mCall2 = mCalls.get(1);
			}
			
			Log.d(LOG_TAG, "Scheduling timer at fixed rate: " + mTickingTimerPeriod +" ms");
			// An initial delay of 0 makes the first tick fire at once. Because mTickingCounter was
			// reset above, that first tick also does the per-second update.
			mTickingTimer.scheduleAtFixedRate(mTickingTask, 0, mTickingTimerPeriod);
			
			// With two calls the Facebook id comes from the second call, otherwise from the only
			// call.
			CallData correctCall = mCall2 == null ? mCall1 : mCall2;
			mFacebookFriend1Id = correctCall.getRemoteUserFacebookUid();
	
			// PACKET LOSS
			if (mCurrentIncallLayout == EIncallLayout.eIncall) {
				if (getMainActivity().getUIController().getSettingsUICBase().getUICtrlEvents().getBool(ESetting.ShowPacketLoss)) {
					mTvPktLoss_Incall.setVisibility(View.VISIBLE);
				} else {
					mTvPktLoss_Incall.setVisibility(View.GONE);
				}
			}

			// VIDEO BUTTON
			if (mCurrentIncallLayout == EIncallLayout.eIncall) {
				updateVideoBtnVisibilityInCall();
			} else if (mCurrentIncallLayout == EIncallLayout.eIncallAndHold) {
				updateVideoBtnVisibilityInCallAndHold();
			}

			// Inflates a new popup on each start. Its rows route clicks back to onClick through
			// the listeners set below.
			LayoutInflater inflater = (LayoutInflater) getMainActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			
			View contentView = inflater.inflate(R.layout.incall_output_device_picker, null, false);
			mPopupDeviceChooser = new PopupWindow(contentView,	ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
			// With outside touch enabled and a background drawable set, a tap outside the popup
			// dismisses it.
			mPopupDeviceChooser.setOutsideTouchable(true);
			mPopupDeviceChooser.setTouchable(true);
			mPopupDeviceChooser.setFocusable(true);
			mPopupDeviceChooser.setBackgroundDrawable(new BitmapDrawable());
			
			mOutputBT = (TextView) mPopupDeviceChooser.getContentView().findViewById(R.id.incall_output_bluetooth);
			mOutputSpeakerPhone = (TextView) mPopupDeviceChooser.getContentView().findViewById(R.id.incall_output_speakerphone);
			mOutputEarpiece = (TextView) mPopupDeviceChooser.getContentView().findViewById(R.id.incall_output_earpiece);
			mOutputWiredHeadset = (TextView) mPopupDeviceChooser.getContentView().findViewById(R.id.incall_output_wired);
			mBluetoothLayout = (LinearLayout) mPopupDeviceChooser.getContentView().findViewById(R.id.incall_output_bluetooth_layout);
			mBTSystemSettings = (ImageView) mPopupDeviceChooser.getContentView().findViewById(R.id.incall_output_bt_settings);
						
			mBTSystemSettings.setOnClickListener(this);
			mOutputBT.setOnClickListener(this);
			mOutputSpeakerPhone.setOnClickListener(this);
			mOutputEarpiece.setOnClickListener(this);
			mOutputWiredHeadset.setOnClickListener(this);
			
			// Passing false selects the output-button state from the phone's current audio output
			// rather than forcing Bluetooth.
			updateAudioOutputButton(false);
			
			// Flips back a keypad left open from an earlier visit, so the screen always starts on
			// the call controls.
			if (hideDtmfIfNecessary()) {
				Log.d(LOG_TAG, "DTMF was visible, now hidden");
			}
			
			((NavigationScreen) getMainActivity().getScreenManager().getScreen(EScreenContainer.NavigationScreen)).hideNavigationScreen();			
		}

	}
	
	
	/**
	 * Undoes what onStart set up: pending handler callbacks, the popup, the branded bar, the
	 * ticking task and the proximity lock. It also shows the navigation screen again.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();
		
		mHandler.removeCallbacksAndMessages(null);

		if (mPopupDeviceChooser != null) {
			mPopupDeviceChooser.dismiss();
		}
		if (mBrandedCallInfoBar != null) {
			mBrandedCallInfoBar.setVisibility(View.GONE);
		}
		//Now let's cancel the timer
		mTickingTask.cancel();
		// The cancelled task cannot be scheduled again, so a new one is made for the next onStart.
		// The Timer itself is kept.
		mTickingTask = new TimeoutTask(this);
		
		// Releases the sensor only if this screen holds the lock, matching the activation in
		// onStart.
		if (getProximitySensorLock()) {			
			deactivateProximitySensor();	
			setProximitySensorLock(false);
		}
	
		((NavigationScreen) getMainActivity().getScreenManager().getScreen(EScreenContainer.NavigationScreen)).showNavigationScreen();			
	}

	
	/**
	 * Detaches the three observers and stops the Timer for good. The screen cannot tick again
	 * after this.
	 */
	@Override
	protected void onDestroy() {
		Log.d(LOG_TAG,"InCallPhoneScreen - onDestroyUI()");
		
		getMainActivity().getUIController().getPhoneUICBase().getObservable().detachObserver(this);
		getMainActivity().getUIController().getFacebookUICBase().getObservable().detachObserver(this);
		BluetoothController.getInstance(Controllers.get().base).getObservable().detachObserver(this);
		
		// After cancel, the nulled timer and task and the zeroed period make any later tick in
		// onTimeout exit early.
		mTickingTimer.cancel();
		mTickingTimer = null;
		mTickingTask = null;
		mTickingTimerPeriod=0;
		mTickingCounter=0;
		
		super.onDestroy();
	}

	/**
	 * Tries the single-call, conference and call-and-hold ids in that order and keeps the first
	 * view found. The keypad panel has one shared id.
	 */
	protected void assignValuesForDtmfFlip() {
		mCallControlPanel = getScreenLayout().findViewById(R.id.incall_callControlLayout);
		if (mCallControlPanel == null) {
			mCallControlPanel = getScreenLayout().findViewById(R.id.inConference_callControlLayout);
		}
		if (mCallControlPanel == null) {
			mCallControlPanel = getScreenLayout().findViewById(R.id.incallAndHold_callControlLayout);
		}
		mDtmfKeypadPanel = getScreenLayout().findViewById(R.id.dtmfKeypadLayout);
		mCenterPanelWrapper = getScreenLayout().findViewById(R.id.incall_centerPanelWrapper);
		if (mCenterPanelWrapper == null) {
			mCenterPanelWrapper = getScreenLayout().findViewById(R.id.inConference_centerPanelWrapper);
		}
		if (mCenterPanelWrapper == null) {
			mCenterPanelWrapper = getScreenLayout().findViewById(R.id.incallAndHold_centerPanelWrapper);
		}
	}
	
	/**
	 * Adds DTMF keypad colouring to the base colouring, but only on layouts that contain the
	 * keypad.
	 */
	@Override
	protected void mapColoringViews()
	{
		super.mapColoringViews();
		
		if (mDtmfKeypadPanel != null) {
			ColoringHelper.colorDtmf((ViewGroup) mDtmfKeypadPanel);
		}
	}

	
	/**
	 * Shows both the video button and its action bar only when mCall1's account exists and has
	 * video enabled.
	 */
	protected void updateVideoBtnVisibilityInCall(){
		IAccountsUiCtrlActions accountsCtrl = this.getMainActivity().getUIController().getAccountsUICBase().getUICtrlEvents();
		Account acc = accountsCtrl.getAccount(mCall1.getAccountNickname());
		if( acc != null  && accountsCtrl.isVideoEnabled(acc)){
			mIbVideo_Incall.setVisibility(View.VISIBLE);
			mLlActionBar_Incall.setVisibility(View.VISIBLE);
		}else{
			mIbVideo_Incall.setVisibility(View.GONE);
			mLlActionBar_Incall.setVisibility(View.GONE);
		}
	}
	
	/**
	 * The active call is the one not on hold: mCall2 when mCall1 is held, otherwise mCall1.
	 */
	protected void updateVideoBtnVisibilityInCallAndHold(){
		
		
		CallData incallCall = mCall1.getOnHold() ? mCall2 : mCall1;
		IAccountsUiCtrlActions accountsCtrl = this.getMainActivity().getUIController().getAccountsUICBase().getUICtrlEvents();
		Account acc = accountsCtrl.getAccount(incallCall.getAccountNickname());
		if( accountsCtrl.isVideoEnabled(acc)){
			mIbVideo_IncallAndHold.setVisibility(View.VISIBLE);
		}else{
			mIbVideo_IncallAndHold.setVisibility(View.GONE);
		}
	}
	
	/**
	 * On huge screens without Bluetooth output or a headset, turns the speakerphone on through the
	 * SoundManager.
	 */
	protected void verifySpeakerPhoneOnAtHugeScreen(){
		if (Utils.isHugeScreenSize()
				&& !getPhoneUICtrl().isAudioOutBT( )
				&& !getPhoneUICtrl().isHeadsetPlugged() ){
			Log.d(LOG_TAG,"forced turn on speakerphone on huge screen"); 	
			SipStackManager.getInstance().getSoundMgr().setSpeakerphoneOn(true);
		}
	}
	
	/**
	 * Sets whichever banners exist for this layout. The others stay null and are skipped.
	 */
	public void setPoorNetworkQuality(boolean poorQual) {
		if (mPoorNetworkQualityInidicator_Incall != null) {
			mPoorNetworkQualityInidicator_Incall.setVisibility(poorQual?View.VISIBLE:View.GONE);
		}
		if (mPoorNetworkQualityInidicator_InConference != null) {
			mPoorNetworkQualityInidicator_InConference.setVisibility(poorQual?View.VISIBLE:View.GONE);
		}
		if (mPoorNetworkQualityInidicator_InallAndHold != null) {
			mPoorNetworkQualityInidicator_InallAndHold.setVisibility(poorQual?View.VISIBLE:View.GONE);
		}
	}

	
	/**
	 * Makes the indicator blink while recording. Each call turns an "on" indicator off and an
	 * "off" one on, and since onTimeout calls it on per-second ticks the blink follows that rate.
	 * Once recording stops, the next call switches the indicator off and the call after that hides
	 * the bar. The view's tag must already hold a Boolean.
	 */
	protected void _updateRecordingIndicator(ImageView ivRecordingIndicator)
	{
		if (mBrandedCallInfoBar != null) {
			boolean bRecOn = getPhoneUICtrl().isCallRecordingActive() && !getPhoneUICtrl().isCallRecordingPaused();
			boolean bIndicatorIsOn = (Boolean)ivRecordingIndicator.getTag();
			
			if (bRecOn || bIndicatorIsOn) {
				mBrandedCallInfoBar.setVisibility(View.VISIBLE);
				_updateRecordingIndicator(ivRecordingIndicator, bIndicatorIsOn ? false : bRecOn);
			} else {
				if (mBrandedCallInfoBar != null) {
					mBrandedCallInfoBar.setVisibility(View.GONE);
				}
			}
		}
	}
	
	/**
	 * Stores the shown state in the view tag, which the method above reads back to decide the next
	 * state.
	 */
	protected void _updateRecordingIndicator(ImageView ivRecordingIndicator, boolean bRecIsOn)
	{
		ivRecordingIndicator.setImageResource( bRecIsOn ? R.drawable.rec_indicator_on : R.drawable.rec_indicator_off);
		ivRecordingIndicator.setTag(bRecIsOn);
	}
	
		
	/**
	 * Adds 500 ms before dividing, so the time is rounded to the nearest second. Example:
	 * 3,661,400 ms gives 3661 s, which is at least 3600, so the result is 1 hour, 1 minute and 1
	 * second. 59,600 ms gives 60 s, shown as 1 minute 0 seconds.
	 */
	protected String getFormattedCallTime(long timeWhenCallStarterd, long currentTime) {
		String formattedMinutesAndSeconds=null;
		long timeToShow1 = (currentTime - timeWhenCallStarterd + 500)/1000;
		if (timeToShow1 < 3600) {//ok, things are simple
			formattedMinutesAndSeconds=LocalString.getStr(R.string.minutesAndSeconds, timeToShow1/60, (timeToShow1%60));
		}else {
			formattedMinutesAndSeconds=LocalString.getStr(R.string.hoursMinutesAndSeconds, timeToShow1/3600, (timeToShow1/60)%60, (timeToShow1%60));
		}
		return formattedMinutesAndSeconds;
	}
	
	/**
	 * Handles clicks for all three layouts and the output popup by comparing view ids. Each branch
	 * acts on mCall1 or mCall2 as they were captured in onStart.
	 */
	@Override
	public void onClick(View v)
	{
		// A missing mCall1 leaves the result false, so it reports the same status-bar error as a
		// failed hangup.
		if (v.getId() == R.id.ibHangupCall_Incall) 
		{	
			boolean result = false;
			if(mCall1 != null)
				result = getPhoneCtrl().hangup(mCall1.getCallId());
			if (!result) {
				getStatusBarUICtrl().sendNewErrorMsg(LocalString.getStr(R.string.tPhoneTabCallError), StatusMessage.EStatusMsgCategory.PHONE_CATEGORY);
			}
		} 
		else if (v.getId() == R.id.tibHoldCall_Incall)	
		{
			// Toggles hold from mCall1's own flag. The toggle's checked state is left for the
			// call-state callbacks to update.
			if (mCall1.getOnHold()) {
				getPhoneCtrl().resume(mCall1.getCallId());
			}else{
				getPhoneCtrl().hold(mCall1.getCallId());
			}
		} 
		else if (v.getId() == R.id.ibVideo_Incall){
			// Requests video on the call, marks capture to start by itself, then switches to the
			// video screen.
			getVideoUICtrl().addVideo(mCall1.getCallId()); 
			VideoData.of(mCall1).setCaptureAutoStart(true);
			getPhoneUICtrl().showVideoInCall();
		} 
		else if (v.getId() == R.id.tibSpeakerphone_Incall)
		{
			// On a huge screen without a headset or Bluetooth the click is ignored. Otherwise the
			// device-output button gives way to the toggle, and the toggle shows the state that
			// toggleSpeakerphone returns.
			if( isButtonClickableAtHugeScreen()){
				mDeviceOutput.setVisibility(View.GONE);
				mTibSpeakerphone_Incall.setVisibility(View.VISIBLE);
				boolean bSpeakerphoneOn = SipStackManager.getInstance().getSoundMgr().toggleSpeakerphone();
				mTibSpeakerphone_Incall.setChecked(bSpeakerphoneOn);
			}
		} 
		
		else if (v.getId() == R.id.tibMute_Incall)
		{	
			// Flips the controller's current mute state, not the toggle's, so the button and the
			// controller stay in agreement.
			boolean bMicrMuteOn = getPhoneUICtrl().isMicrophoneMuted() ? false : true;
			getPhoneUICtrl().setMicrophoneMute(bMicrMuteOn);
			mTibMute_Incall.setChecked(bMicrMuteOn);
		}
		
		else if (v.getId() == R.id.ibAddCall_Incall)
		{	
			getPhoneUICtrl().showAddInCall();
		}
		else if ( v.getId() == R.id.ibDtmfKeypad_Incall)
		{
			handleKeypadIconClick();
			
		}
		else if (v.getId() == R.id.ibBackToCall_Incall){
			hideDtmfIfNecessary();
		}
		else if (v.getId() == R.id.tibMute_IncallAndHold)
		{
			boolean bMicrMuteOn = getPhoneUICtrl().isMicrophoneMuted() ? false : true;
			getPhoneUICtrl().setMicrophoneMute(bMicrMuteOn);
			mTibMute_IncallAndHold.setChecked(bMicrMuteOn);
		}
		else if (v.getId() == R.id.tibSpeakerphone_IncallAndHold)
		{
			if( isButtonClickableAtHugeScreen()){
				boolean bSpeakerphoneOn = SipStackManager.getInstance().getSoundMgr().toggleSpeakerphone();
				mTibSpeakerphone_IncallAndHold.setChecked(bSpeakerphoneOn);
			}
		}
		else if (v.getId() == R.id.ibHangupCall_IncallAndHold)
		{	
			// Hangs up mCall2 if it exists and is not held. Otherwise it hangs up mCall1, whatever
			// mCall1's hold state is.
			boolean bRes = false;
			if(mCall2 != null && !mCall2.getOnHold()){
				bRes = getPhoneCtrl().hangup(mCall2.getCallId());
			}else if(mCall1 != null){
				bRes = getPhoneCtrl().hangup(mCall1.getCallId());
			}
			if(!bRes){
				getStatusBarUICtrl().sendNewErrorMsg(LocalString.getStr(R.string.tPhoneTabCallError), StatusMessage.EStatusMsgCategory.PHONE_CATEGORY);
			}
		}
		else if (v.getId() == R.id.ibConference_IncallAndHold)
		{			
			//first, resume any call that is held
			if (mCall1 != null && mCall1.getOnHold()){
				getPhoneCtrl().resume(mCall1.getCallId());
			}
			if (mCall2 != null && mCall2.getOnHold()){
				getPhoneCtrl().resume(mCall2.getCallId());
			}	
			

			// Resumes are only requested above. The conference is requested after a fixed 2000 ms
			// delay posted to the main thread, not after the resumes are confirmed.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					//then put resumed calls into conference 			
					if(mCall1 != null && mCall2 != null){
						// mCall1 and mCall2 are read when the delayed runnable fires, so they are
						// the field values 2000 ms after the click.
						getPhoneUICtrl().conference(mCall1.getCallId(), mCall2.getCallId());
					}else{
						Log.e(LOG_TAG, "InCallPhoneScreen2::onClick() - " + (mCall1 == null ? "mCall1 is null" : "mCall2 is null"));
						getStatusBarUICtrl().sendNewErrorMsg(LocalString.getStr(R.string.tPhoneTabConferenceNotAllowed), StatusMessage.EStatusMsgCategory.PHONE_CATEGORY);
					}		    
				}
			}, 2000);

		}

		else if (v.getId() == R.id.ibTransferCall_IncallAndHold)
		{
			// The first argument is the held call and the second is the other one. Example: with
			// mCall1 held, it calls transferReplace(mCall1 id, mCall2 id).
			getStatusBarUICtrl().sendNewStatusMsg(LocalString.getStr(R.string.tPhoneTabTransferingCall), StatusMessage.EStatusMsgCategory.PHONE_CATEGORY);			
			getPhoneCtrl().transferReplace(mCall1.getOnHold() ? mCall1.getCallId() : mCall2.getCallId(), 
											 mCall1.getOnHold() ? mCall2.getCallId() : mCall1.getCallId());
		}

		else if (v.getId() == R.id.ibSwap_IncallAndHold
				 || v.getId() == R.id.ivContactImage2_IncallAndHold) {
			// If the call marked active is itself held, only the other call is resumed. Otherwise
			// the controller swaps the active and held calls.
			CallData incallCall = mCall1.getCallId() == mActiveCallId ? mCall1 : mCall2;				
			CallData onholdCall = mCall1.getCallId() == mActiveCallId ? mCall2 : mCall1;	
			if (incallCall.getOnHold()) {
				getPhoneCtrl().resume(onholdCall.getCallId());
			} else {
				getPhoneCtrl().swap();
			}
		}
		else if (v.getId() == R.id.ibDtmfKeypad_IncallAndHold)
		{
			handleKeypadIconClick();
		}
		else if (v.getId() == R.id.tibHoldCall_IncallAndHold)	
		{
			// Toggles hold on the call whose id matches mActiveCallId. If neither matches, mCall2
			// is used.
			CallData incallCall = mCall1.getCallId() == mActiveCallId ? mCall1 : mCall2;
			if (incallCall.getOnHold()) {
				getPhoneCtrl().resume(incallCall.getCallId());
			}else{
				getPhoneCtrl().hold(incallCall.getCallId());
			}
		} 
		else if ( v.getId() == R.id.ibVideo_IncallAndHold){
			CallData incallCall = mCall1.getCallId() == mActiveCallId ? mCall1 : mCall2;
			getVideoUICtrl().addVideo(incallCall.getCallId());  
			VideoData.of(incallCall).setCaptureAutoStart(true);
			getPhoneUICtrl().showVideoInCall();			
		}
		else if (v.getId() == R.id.ibHangupAllCalls_InConference ||
				v.getId() == R.id.ibHangupCall_InConference_Bottom)
		{
			// Both conference hangup buttons end every call at once.
			boolean bResult = getPhoneUICtrl().hangupAll();

			if(!bResult){
				getStatusBarUICtrl().sendNewErrorMsg(LocalString.getStr(R.string.tPhoneTabCallError), StatusMessage.EStatusMsgCategory.PHONE_CATEGORY);
			}
		}
		else if (v.getId() == R.id.ibSplit_InConference)
		{
			//hold one call
			//and resume the other one
			try
			{
				// After the split, the call flagged as held before the conference is put on hold
				// again and the other is resumed. Any exception is only logged, and the calls stay
				// as they were at that point.
				getPhoneUICtrl().splitConference(mCall1.getCallId(), mCall2.getCallId());

				if(mCall2.getPreConfHold()) // hold the second call
				{
					getPhoneCtrl().hold(mCall2.getCallId());
					getPhoneCtrl().resume(mCall1.getCallId());
				}
				else //hold the first call
				{
					getPhoneCtrl().hold(mCall1.getCallId());
					getPhoneCtrl().resume(mCall2.getCallId());
				}
			}
			catch (Exception e)
			{
				Log.e(LOG_TAG, "splitConference exception - " + e);
			}
		}
		else if (v.getId() == R.id.tibMute_InConference)
		{
			boolean bMicrMuteOn = getPhoneUICtrl().isMicrophoneMuted() ? false : true;
			getPhoneUICtrl().setMicrophoneMute(bMicrMuteOn);
			mTibMute_InConference.setChecked(bMicrMuteOn);
		}
		else if (v.getId() == R.id.tibHoldCall_InConference)	
		{
			// mCall1's hold flag decides for both parties, so both calls are held or resumed
			// together.
			if(mCall1.getOnHold()){
				getPhoneCtrl().resume(mCall1.getCallId());
				getPhoneCtrl().resume(mCall2.getCallId());
			}
			else{
				getPhoneCtrl().hold(mCall1.getCallId());
				getPhoneCtrl().hold(mCall2.getCallId());
			} 
		} 
		else if (v.getId() == R.id.tibSpeakerphone_InConference)
		{
			if( isButtonClickableAtHugeScreen()){
				boolean bSpeakerphoneOn = SipStackManager.getInstance().getSoundMgr().toggleSpeakerphone();
				mTibSpeakerphone_InConference.setChecked(bSpeakerphoneOn);
			}
		} 
		else if ( v.getId() == R.id.ibDtmfKeypad_InConference)
		{
			handleKeypadIconClick();
		}else if(
				v.getId() == R.id.ivContactDetailsChevron ||
				v.getId() == R.id.ivContactDetailsChevron1_InConference ||
				v.getId() == R.id.ivContactDetailsChevron2_InConference ||
				v.getId() == R.id.ivContactDetailsChevron1_IncallAndHold ||
				v.getId() == R.id.ivContactDetailsChevron2_IncallAndHold
				){
			
			Log.d(LOG_TAG, "onClick(), chevron clicked");

			IContactsUICtrlEvents contactsUiCtrl = getMainActivity().getUIController().getContactsUICBase().getUICtrlEvents();
			ISettingsUiCtrlActions settingsUiCtrl = getMainActivity().getUIController().getSettingsUICBase().getUICtrlEvents();
			// The single-call chevron uses mCall2 when present. In call-and-hold, chevron 1 picks
			// mCall2 unless it is held, and chevron 2 picks the held mCall2 or else mCall1.
			CallData correctData = null;
			if(v.getId() == R.id.ivContactDetailsChevron){
				correctData = mCall2 != null ? mCall2 : mCall1;
			} else if(v.getId() == R.id.ivContactDetailsChevron1_InConference){
				correctData =  mCall1;
			} else if(v.getId() == R.id.ivContactDetailsChevron2_InConference){
				correctData =  mCall2;
			} else if(v.getId() == R.id.ivContactDetailsChevron1_IncallAndHold){
				correctData =  mCall2.getOnHold() ? mCall1 : mCall2;
			} else if(v.getId() == R.id.ivContactDetailsChevron2_IncallAndHold){
				correctData =  mCall2.getOnHold() ? mCall2 : mCall1;
			}
			
			if(correctData != null){
				// A contact id below 0 means the number matches no contact, so no details screen
				// opens.
				int cid = contactsUiCtrl.getContactIdByNumber(correctData.getRemoteUser());

				if (cid > -1){
					FacebookContactDataObject lFriend = null ;
					// Facebook data is looked up only when the Facebook feature setting is on.
					if(settingsUiCtrl.getBool(ESetting.FeatureFacebook)){
						IContactsUICtrlEvents mContacts = getMainActivity().getUIController().getContactsUICBase().getUICtrlEvents();
						lFriend = mContacts.getFacebookDataByContactId(cid);
					}

					ContactFullInfo lContact = contactsUiCtrl.getFullContactData(cid);
					if(lContact != null){
						if (lFriend != null ){
							// Marks the contact as Facebook-merged and copies the friend's link
							// and uid before the details screen reads it.
							lContact.setType(ContactFullInfo.ContactFullInfoType.eFacebookMerged);
							lContact.setFacebookLink(lFriend.getLink()); 
							lContact.setFacebookUid(lFriend.getId());
						} 
						
						// The contact is handed over through the contacts controller, then the
						// details screen is shown.
						contactsUiCtrl.setContactForScreens(lContact);
						getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.ViewContacts);
					}
				}
			}
		}else if (v.getId() == R.id.ibIncallDeviceOutput){
			// Recolours the popup and sets which rows are visible, then centres it on the clicked
			// output button.
			populateDeviceChooser();
			mPopupDeviceChooser.showAtLocation(mDeviceOutput, Gravity.CENTER, 0, 0);
			
		} else if (v.getId() == R.id.ibIncallDeviceOutput_IncallAndHold){	
			populateDeviceChooser();
			mPopupDeviceChooser.showAtLocation(mDeviceOutput_InCallAndHold, Gravity.CENTER, 0, 0);
	
		} else if (v.getId() == R.id.ibIncallDeviceOutput_InConference){
			populateDeviceChooser();
			mPopupDeviceChooser.showAtLocation(mDeviceOutput_InConference, Gravity.CENTER, 0, 0);
		} else if (v.getId() == R.id.incall_output_bluetooth){
			// Each output row stores the choice in the phone controller, applies it through the
			// SoundManager, updates the button icons and closes the popup.
			getPhoneUICtrl().setPhoneAudioOutput(EPhoneAudioOutput.eBluetooth);
			mSoundManager.setAudioOutput();
			setupDeviceOutputSpinner(R.drawable.icon_bluetooth_spinner);
			mPopupDeviceChooser.dismiss();
		} else if (v.getId() == R.id.incall_output_speakerphone){
			getPhoneUICtrl().setPhoneAudioOutput(EPhoneAudioOutput.eSpeakerPhone);
			mSoundManager.setAudioOutput();
			setupDeviceOutputSpinner(R.drawable.icon_speaker_spinner);
			mPopupDeviceChooser.dismiss();
		} else if (v.getId() == R.id.incall_output_earpiece){
			getPhoneUICtrl().setPhoneAudioOutput(EPhoneAudioOutput.eHandsetEarpiece);
			mSoundManager.setAudioOutput();
			setupDeviceOutputSpinner(R.drawable.icon_handset_earpiece_spinner);
			mPopupDeviceChooser.dismiss();
		} else if (v.getId() == R.id.incall_output_wired){
			getPhoneUICtrl().setPhoneAudioOutput(EPhoneAudioOutput.eWiredHeadset);
			mSoundManager.setAudioOutput();
			setupDeviceOutputSpinner(R.drawable.icon_wired_headset_spinner);
			mPopupDeviceChooser.dismiss();
		} else if (v.getId() == R.id.incall_output_bt_settings){
			// Opens the system Bluetooth settings and leaves the popup open.
			getMainActivity().startActivity(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS));
		}else if(v.getId() == R.id.ibBackToCall_Incall){
			hideDtmfIfNecessary();
		}else
		{
			// Ids that match no branch are only logged.
			Log.d(LOG_TAG, "onClick(), unknown button?");
		}
	}

	/**
	 * Back first closes an open keypad. Otherwise it goes to the screen stored before the call,
	 * clearing that entry, or to the communication log. Back is always reported as handled.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = true;

		if (keyCode == KeyEvent.KEYCODE_BACK) {

			if (!hideDtmfIfNecessary()) {
				if (getMainActivity().getBaseScreenBeforeCall() != null) {
					getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, getMainActivity().getBaseScreenBeforeCall().getScreen());
					getMainActivity().setBaseScreenBeforeCall(null);
				} else {
					getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.CommLogMainScreen);
				}
			}

		} else {
			handled = super.onKeyDown(keyCode, event);
		}

		return handled;
	}

	/**
	 * The keypad counts as open when the call-control panel is GONE. In that case it plays the
	 * flip in reverse, puts back the saved display-name text, hides the call bars and returns
	 * true.
	 */
	private boolean hideDtmfIfNecessary() {
		boolean hidden;

		if (mCallControlPanel.getVisibility() == View.GONE) {
			DtmfFlipAnimation anim = new DtmfFlipAnimation(mCallControlPanel, mDtmfKeypadPanel);
			anim.reverse();
			mCenterPanelWrapper.startAnimation(anim);
			
			// Uses the first display-name view that exists, checking the single-call, conference
			// and call-and-hold layouts in that order.
			TextView currentTextView = mTvDisplayName_Incall != null ? mTvDisplayName_Incall : mTvDisplayName1_InConference;
			currentTextView = currentTextView == null ? mTvDisplayName1_IncallAndHold : currentTextView;
			
			if (currentTextView != null && mDtmfPanelHandler != null) {
				currentTextView.setText(mDtmfPanelHandler.getOldEntryViewText());
			}
			
			// Dropping the handler makes the next keypad open create a new one, which saves the
			// display name as it is then.
			mDtmfPanelHandler = null;
			
			// Call bar
			if (mIbBackToCall_InCall != null) {
				mIbBackToCall_InCall.setVisibility(View.GONE);
			}
			if (mBottomContainer_IncallAndHold != null) {
				mBottomContainer_IncallAndHold.setVisibility(View.GONE);
			}
			if (mBottomContainer_InConference != null) {
				mBottomContainer_InConference.setVisibility(View.GONE);
			}
			
			hidden = true;
		} else {
			hidden = false;
		}
		
		return hidden;
	}
	
	/**
	 * On huge screens, speaker toggles respond only with a headset or Bluetooth output. Without
	 * either, the speaker is forced on elsewhere.
	 */
	private boolean isButtonClickableAtHugeScreen(){
		return !Utils.isHugeScreenSize() || getPhoneUICtrl().isHeadsetPlugged() || getPhoneUICtrl().isAudioOutBT();
	}

	/**
	 * Flips towards the keypad, or in reverse when the control panel is already GONE. A handler is
	 * created only if none exists, and the call bars are made visible in both cases.
	 */
	protected void handleKeypadIconClick() {
		DtmfFlipAnimation anim = new DtmfFlipAnimation(mCallControlPanel, mDtmfKeypadPanel);
		
		if (mCallControlPanel.getVisibility() == View.GONE) {
			anim.reverse();
		}
		
		TextView currentTextView = mTvDisplayName_Incall != null ? mTvDisplayName_Incall : mTvDisplayName1_InConference;
		currentTextView = currentTextView == null ? mTvDisplayName1_IncallAndHold : currentTextView;
		
		if(mDtmfPanelHandler == null){
			mDtmfPanelHandler = new DtmfPanelHandler(getMainActivity(), mDtmfKeypadPanel, currentTextView);
		}
		
		mCenterPanelWrapper.startAnimation(anim);
	
		// Set current call bar on its place
		if (mIbBackToCall_InCall != null) {
			mIbBackToCall_InCall.setVisibility(View.VISIBLE);
		}
		if (mBottomContainer_IncallAndHold != null) {
			mBottomContainer_IncallAndHold.setVisibility(View.VISIBLE);
		}
		if (mBottomContainer_InConference != null) {
			mBottomContainer_InConference.setVisibility(View.VISIBLE);
		}
	}
	
	
	/**
	 * With a period below 500 ms, every tick redraws the VU meters and per-second work runs only
	 * when the counter is 0. Example: a 20 ms period gives 500 / 20 = 25 ticks, so durations
	 * refresh every 25 ticks (500 ms). At the default period, each tick does the per-second work
	 * and no meter work.
	 */
	@Override
	public void onTimeout() 
	{
		super.onTimeout();
		
		boolean updateVuMeters = false;
		boolean updateOnEachSecond;
		
		if (mTickingTimerPeriod == 0){
			Log.e(LOG_TAG, "onTimeout() timer period = 0, exiting");
			return;
		}
		
		if (mTickingTimerPeriod < sTickingTimerDefaultPeriod) {
			updateVuMeters = true;
			updateOnEachSecond = (mTickingCounter == 0);
			int ticksInDefaultPeriod =  sTickingTimerDefaultPeriod / mTickingTimerPeriod; //calculate how many ticks with min period we need to reach default period, example: 500 / 20 = 25; so there will be 25 ticks to reach 500ms
			mTickingCounter++;
			
			if (mTickingCounter >= ticksInDefaultPeriod) mTickingCounter = 0;
			
		}else {
			updateOnEachSecond = true;
		}
				
		if (updateOnEachSecond) {
			_onEachSecond();
			_updateRecordingIndicator(mCurrIvRecordingIndicator);
		}
		
		
		if (updateVuMeters){
			// Scaled levels from 0 to 11 pick the matching drawable from each meter array.
			int scaledMicSignal = _getScaledMicSignalValue(); 
			Drawable micVuMeterDrawable = mMicVuMeterDrawables.getDrawable(scaledMicSignal);
			mCurrIvMicVuMeter.setImageDrawable(micVuMeterDrawable);
			
			int scaledSpeakSignal = _getScaledSpeakerSignalValue();
			Drawable speakVuMeterDrawable = mSpeakVuMeterDrawables.getDrawable(scaledSpeakSignal);
			mCurrIvSpeakVuMeter.setImageDrawable(speakVuMeterDrawable);

		}
	}

	/**
	 * Updates only the single-call layout: the photo when the ContactImage setting allows it, then
	 * the name and number. Example: three contacts sharing the number give an extra count of 2,
	 * shown as "(+2 more)".
	 */
	@Override
	public void OnCallDataUpdated(CallData callData)
	{
		super.OnCallDataUpdated(callData);
		
		if (mCurrentIncallLayout == EIncallLayout.eIncall) {
			if(callData.getPhoto() != null && mSettingsUiCtrl.getBool(ESetting.ContactImage)){
				mIvContactImage.setImageBitmap(callData.getPhoto());
			}
			int extraContacts = -1;
			if(callData != null)
				extraContacts = getMainActivity().getUIController().getContactsUICBase().getUICtrlEvents().getNumberOfContactsByPhoneNumber(callData.getRemoteUser())-1;
			if(extraContacts > 0){
				mTvDisplayName_Incall.setText(callData.getRemoteDisplayName()+"(+"+extraContacts+" more)");
			}
			else{
				mTvDisplayName_Incall.setText(callData.getRemoteDisplayName()); 
			}
			// Appends the contact method in parentheses only when it is non-empty.
			mTvExtension_Incall.setText(callData.getRemoteUser()+(TextUtils.isEmpty(callData.getContactMethod()) ? "" : " ("+callData.getContactMethod()+")"));
		}
	}

	
	/**
	 * Call timers are compared with SystemClock.uptimeMillis, so they are uptime-based start
	 * times. mCall1 is always formatted, and mCall2 only on the two-call layouts.
	 */
	private void _onEachSecond()
	{
		long uptime = SystemClock.uptimeMillis();

		String formattedMinutesAndSeconds1 = getFormattedCallTime(mCall1.getCallTimer(), uptime);
			
		switch(mCurrentIncallLayout )
		{
			case eIncall:
				mTvTime_Incall.setText(formattedMinutesAndSeconds1);
				
				break;
			case eInConference:
			case eIncallAndHold:
					
				if (mCall2 == null) Log.e("UI", "it is not expected that mCall2==null !!!");
				// A second call already in the disconnected state is handed to the controller as
				// idle during this refresh.
				if (mCall2.getCallState() == ICallStateObserver.ECallStates.STATE_DISCONNECTED) getPhoneUICtrl().idle(mCall2.getCallId());
				String formattedMinutesAndSeconds2 = getFormattedCallTime(mCall2.getCallTimer(), uptime);
				
				if(mCurrentIncallLayout == EIncallLayout.eInConference )
				{
					mTvTime1_InConference.setText(formattedMinutesAndSeconds1);
					mTvTime2_InConference.setText(formattedMinutesAndSeconds2);
				}
				else if(mCurrentIncallLayout == EIncallLayout.eIncallAndHold )
				{
					// Row 1 of call-and-hold shows the active call. When mCall1 is active, the
					// times keep list order. Otherwise they are swapped, and row 1 stays blank
					// until mCall2 is confirmed or on hold.
					if(mActiveCallId == mCall1.getCallId()){
						mTvTime1_IncallAndHold.setText(formattedMinutesAndSeconds1);
						mTvTime2_IncallAndHold.setText(formattedMinutesAndSeconds2);
					}
					else{
						//clear call time while the second call is neither confirmed nor on hold
						if(mCall2.getCallState() != ICallStateObserver.ECallStates.STATE_CONFIRMED
								&& mCall2.getCallState() != ICallStateObserver.ECallStates.STATE_ON_HOLD){
							mTvTime1_IncallAndHold.setText("");
						}
						else
						{
							mTvTime1_IncallAndHold.setText(formattedMinutesAndSeconds2);
						}
						mTvTime2_IncallAndHold.setText(formattedMinutesAndSeconds1);
					}
				}
				break;
			default:
				break;
		}
		
		// Runs each second so the speaker toggle follows changes made outside this screen.
		updateSpeakerBtn();
		
		// Only on Samsung devices with SDK 8 or lower: polls the playback stream volume and, on
		// each change, calls changeVolume with 2.0 for a rise or 0.4 for a fall. Example: a volume
		// going from 4 to 5 gives changeVolume(2.0f). The first sample only sets the baseline.
		if (Utils.isSamsung() && Build.VERSION.SDK_INT <= 8) {
			int curVolume;
			AudioManager audioManager = (AudioManager)getMainActivity().getSystemService(Context.AUDIO_SERVICE);
			int streamType = AudioManager.STREAM_VOICE_CALL;
			SoundManager soundMgr;
			if ( (soundMgr = SipStackManager.getInstance().getSoundMgr()) != null) {
				streamType = soundMgr.getPlaybackStream();
			}
			curVolume = audioManager.getStreamVolume(streamType);
			if (mPrevVolumeLevel == -1){
				Log.d(LOG_TAG, "Samsung first second in call");
				mPrevVolumeLevel = curVolume;
			} else {
				if (curVolume > mPrevVolumeLevel){
					Log.d(LOG_TAG, "Samsung in call volume increased");
					getPhoneUICtrl().changeVolume(2.0f);
				}
				else if (curVolume < mPrevVolumeLevel){
					Log.d(LOG_TAG, "Samsung in call volume decreased");
					getPhoneUICtrl().changeVolume(0.4f);
				}
				mPrevVolumeLevel = curVolume;
			}
		}
	}
	
	
	/**
	 * Converts the controller's current microphone level in dB into a meter segment count.
	 */
	private int _getScaledMicSignalValue() {
		int currentMicLevelDb=getPhoneUICtrl().getCurrentMicrophoneLevelDb();
	
		return _getNumberOfSegmentsForDbValue(currentMicLevelDb);
	}
	
	
	/**
	 * Same scaling as the microphone meter, applied to the speaker level.
	 */
	private int _getScaledSpeakerSignalValue() {
		int currentSpeakerLevelDb=getPhoneUICtrl().getCurrentSpeakerLevelDb();

		return _getNumberOfSegmentsForDbValue(currentSpeakerLevelDb);
	}

	/**
	 * Shows the speaker as on for huge screens without Bluetooth output or a headset, the same
	 * case in which verifySpeakerPhoneOnAtHugeScreen forces it on. Only the current layout's
	 * toggle is updated.
	 */
	private void updateSpeakerBtn(){
		boolean bSpeakerphoneOn = SipStackManager.getInstance().getSoundMgr().isSpeakerphoneOn();
		
		if(Utils.isHugeScreenSize() 
				&& !getPhoneUICtrl().isAudioOutBT( )
				&& !getPhoneUICtrl().isHeadsetPlugged() ){
			bSpeakerphoneOn = true;
		}
		
		switch (mCurrentIncallLayout) {
		case eIncall:
			mTibSpeakerphone_Incall.setChecked(bSpeakerphoneOn);
			break;
		case eInConference:
			mTibSpeakerphone_InConference.setChecked(bSpeakerphoneOn);
			break;
		case eIncallAndHold:
			mTibSpeakerphone_IncallAndHold.setChecked(bSpeakerphoneOn);
			break;
		default:
			break;
		}
	}

	/**
	 * Maps dB to 0 to 11 segments. Only exactly -96 gives 0. Example: -20 is not below -24 but is
	 * below -18, so it gives 5. -100 gives 1, and 0 or above gives 11. Band widths narrow near 0
	 * dB.
	 */
	private static int _getNumberOfSegmentsForDbValue(int valueDb) 
	{
		int segments;
		
		if (valueDb==-96)
		{
			segments=0;
		} 
		else if (valueDb<-60)
		{
			segments=1;
		}
		else if (valueDb<-48)
		{
			segments=2;
		}
		else if (valueDb<-36)
		{
			segments=3;
		}
		else if (valueDb<-24)
		{
			segments=4;
		}
		else if (valueDb<-18)
		{
			segments=5;
		}
		else if (valueDb<-12)
		{
			segments=6;
		}
		else if (valueDb<-9)
		{
			segments=7;
		}
		else if (valueDb<-6)
		{
			segments=8;
		} 
		else if (valueDb<-3)
		{
			segments=9;
		}
		else if (valueDb<0)
		{
			segments=10;
		}
		else
		{
			segments=11;
		}
		
		return segments;
	}

	/**
	 * Writes to the single-call label only, with no null check, so it relies on that view being
	 * set.
	 */
	public void updatePacketLossInfo(int rate) {
		mTvPktLoss_Incall.setText(rate + "%");
	}
	
	/**
	 * Packet-loss reports go on to the label after the base class handles them.
	 */
	@Override
	public void onPktLossInfo(int lossRatio) {
		super.onPktLossInfo(lossRatio);
		
		updatePacketLossInfo(lossRatio);		
	}
	
	/**
	 * Poor-network reports reach whichever banner views this layout has.
	 */
	@Override
	public void onPoorNetworkQuality(boolean poor) {
		super.onPoorNetworkQuality(poor);

		setPoorNetworkQuality(poor);	
	}
	
	/**
	 * Local hold takes priority over remote hold for each call's label. -1 means neither applies,
	 * and then the label keeps its previous text rather than being cleared.
	 */
	@Override
	public void onPhoneStatusChanged(IPhoneUIEvents.EPhoneUIState uiState, Object[] params)
	{
		super.onPhoneStatusChanged(uiState, params);
		
		int callState1Id=-1 ,callState2Id=-1;
		
		if (mCall1!=null)
		{
			if(mCall1.getOnHold()){				
				callState1Id = R.string.tOnHold;
			}
			else if(mCall1.getRemoteHold()){				
				callState1Id = R.string.tOnHoldbyOtherParty;
			}
			else{
				callState1Id=-1;
			}
		}
		
		if (mCall2!=null)
		{
			if(mCall2.getOnHold()){				
				callState2Id = R.string.tOnHold;
			}
			else if(mCall2.getRemoteHold()){				
				callState2Id = R.string.tOnHoldbyOtherParty;
			}
			else{
				callState2Id=-1;
			}
		}

		if (this instanceof InCall && (callState1Id != -1) && (mTvCallState_Incall != null)) 
		{
			mTvCallState_Incall.setText(LocalString.getStr(callState1Id));
		} 
		else if (this instanceof InConference) 
		{
			if((callState1Id != -1) && (mTvCallState1_InConference != null)){ 
				mTvCallState1_InConference.setText(LocalString.getStr(callState1Id));
			}
			if((callState2Id != -1) && (mTvCallState2_InConference != null)){
				mTvCallState2_InConference.setText(LocalString.getStr(callState2Id));
			}
		} 
		else if (this instanceof InCallAndHold)
		{	
			if ((callState1Id != -1) && (mTvCallState1_IncallAndHold != null)) 
			{
				mTvCallState1_IncallAndHold.setText(LocalString.getStr(callState1Id));
			}
			if ((callState2Id != -1) && (mTvCallState2_IncallAndHold != null)) 
			{
				mTvCallState2_IncallAndHold.setText(LocalString.getStr(callState2Id));
			}
		}
	}

	
	/**
	 * Picks at most one call for recording: the conference member if mCall1 or mCall2 is in
	 * conference, otherwise the call matching mActiveCallId, or the only call. That call must be
	 * neither locally nor remotely held. It then adds a turn-off or turn-on item based on the
	 * call's recording state. The statistics item is always added.
	 */
	@Override
	protected boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
	
		Log.d(LOG_TAG, "onPrepareOptionsMenu()");

		ISettingsUiCtrlActions settings = getMainActivity().getUIController().getSettingsUICBase().getUICtrlEvents();
		if(settings.callRecordingEnabled()){
			
			//find active call and turn on/off it
			mRecordingCallId = -1;
			int turnOff_callID = -1;
			int turnON_callID = -1;
			
			if (mCall2!=null) //we have 2 calls - it can be in conference
			{
				if (mCall1.getInConference())
				{ 
					if ( ! mCall1.getOnHold() && ! mCall1.getRemoteHold() )
						mRecordingCallId = mCall1.getCallId();
				}
				else if (mCall2.getInConference())
				{
					if ( ! mCall2.getOnHold() && ! mCall2.getRemoteHold() )
						mRecordingCallId = mCall2.getCallId();
				}
				else
				{
					if (mCall1.getCallId()==mActiveCallId)
					{
						if ( ! mCall1.getOnHold() && ! mCall1.getRemoteHold() )
							mRecordingCallId = mActiveCallId;
					}
					else if (mCall2.getCallId()==mActiveCallId)
					{
						if ( ! mCall2.getOnHold() && ! mCall2.getRemoteHold() )
							mRecordingCallId = mActiveCallId;	
					}
				}			 
			}
			else
			{
				if (mCall1!=null)
				{
					if ( ! mCall1.getOnHold() && ! mCall1.getRemoteHold() )
						mRecordingCallId = mCall1.getCallId();
				} 
			}
			
			if (mRecordingCallId!=-1)
			{
				// Exactly one of the two ids gets set, so the menu never shows both recording
				// items.
				if ( getPhoneUICtrl().isCallRecordingActive(mRecordingCallId) )
					turnOff_callID = mRecordingCallId;
				else 
					turnON_callID = mRecordingCallId; 
			}	 
		
			if (turnOff_callID!=-1)
				menu.add(0, R.id.miTurnOffRecording, 0, LocalString.getStr(R.string.tTurnOffRecording)).setIcon(R.drawable.menu_rec);				
			else if (turnON_callID!=-1)
				menu.add(0, R.id.miTurnOnRecording, 0, LocalString.getStr(R.string.tTurnOnRecording)).setIcon(R.drawable.menu_rec);				
		}
		
		menu.add(0, R.id.miShowStatistics, 0, LocalString.getStr(R.string.tCallStatistics)).setIcon(R.drawable.icon_statistics);
		
	    return true;
	}


	/**
	 * Checks the call id and recording state again, because they may have changed between
	 * preparing the menu and the selection. Items not handled here return false.
	 */
	@Override
	protected boolean onOptionsItemSelected(MenuItem item) {
		
		super.onOptionsItemSelected(item);

		boolean handled = false;
		
		if (item.getItemId()==R.id.miTurnOffRecording)
		{
			Log.d(LOG_TAG, "onOptionsItemSelectedEx() Turn off recording, callID: "+mRecordingCallId);
			
			if (mRecordingCallId==-1)
				Log.e(LOG_TAG, "Unexpected case - invalid callID");
			else if ( ! getPhoneUICtrl().isCallRecordingActive(mRecordingCallId) )
				Log.e(LOG_TAG, "Unexpected case - recording is already off");
			else
			{
				getPhoneUICtrl().stopCallRecording(mRecordingCallId);
				_updateRecordingIndicator(mCurrIvRecordingIndicator);
				handled = true;
			}
		}				
		else if ( item.getItemId()==R.id.miTurnOnRecording)
		{
			Log.d(LOG_TAG, "onOptionsItemSelectedEx() Turn on recording, callID: "+mRecordingCallId);
			
			if (mRecordingCallId==-1)
				Log.e(LOG_TAG, "Unexpected case - invalid callID");
			else if ( getPhoneUICtrl().isCallRecordingActive(mRecordingCallId) )
				Log.e(LOG_TAG, "Unexpected case - recording is already on");
			else
			{
				// Recording state is read back right after the start request, and the user is told
				// if it did not become active.
				getPhoneUICtrl().startCallRecording(mRecordingCallId);
				
				if ( ! getPhoneUICtrl().isCallRecordingActive(mRecordingCallId) )
					CustomToast.makeCustText(getMainActivity(), R.string.msgCouldNotStartRecording, Toast.LENGTH_LONG).show();
				
				_updateRecordingIndicator(mCurrIvRecordingIndicator);
				
				handled = true;
			}
		}
		else if (item.getItemId()==R.id.miShowStatistics){

			// Call statistics open in a dialog over the in-call screen.
			CallStatisticsDialog dlg = new CallStatisticsDialog(getMainActivity());
			dlg.show();

			handled = true;
		}

		return handled;
	}

	/**
	 * Nothing is saved for this screen. onStart rebuilds its state from the live call list.
	 */
	@Override
	protected void onSaveScreenState(ScreenStateStorage.ScreenState state) {
	}


	@Override
	protected void onRestoreScreenState(ScreenStateStorage.ScreenState state) {
	}
	
	@Override
	public void onFacebookLoginStateChanged() {
	}

	@Override
	public void onFacebookFriendStatusChanged() {
		//Do nothing
	}

	/**
	 * Updates the contact image only when logged in to Facebook, a friend id is known, a picture
	 * exists and the ContactImage setting is on.
	 */
	@Override
	public void onFacebookFriendPictureChanged() {

		IFacebookUiCtrlEvents facebook = getMainActivity().getUIController().getFacebookUICBase().getUICtrlEvents();
		
		if (!facebook.isLoggedIn()){
			return;
		}

		if(mFacebookFriend1Id != null) {
			Bitmap picture1 = facebook.getFriendProfilePicture(mFacebookFriend1Id);
			if(picture1 != null && mSettingsUiCtrl.getBool(ESetting.ContactImage)){
				  mIvContactImage.setImageBitmap(picture1); 
			}
		}
	}

	@Override
	public void onFacebookCurrentUserChanged(GraphUser me) {
		// Do nothing
	}
	
	/**
	 * When isInitial is false, the device-output button is shown by default and the current output
	 * decides the rest. Bluetooth without a headset, earpiece or speaker without Bluetooth fall
	 * back to the speaker toggle. A wired headset output keeps the button. When isInitial is true,
	 * a Bluetooth headset switches output to Bluetooth, otherwise the toggle shows the speaker
	 * state. Every path ends by applying the output through the SoundManager.
	 */
	public void updateAudioOutputButton(boolean isInitial) {
		// The Bluetooth headset counts as present only when Bluetooth is available and the headset
		// is plugged.
		boolean isBluetoothHeadset = mBluetoothCtrl.isBluetoothAvailable() && mBluetoothCtrl.getHeadsetIsPlugged() ? true : false;

		if(!isInitial){	
			setupToggleVisibility(View.GONE);
			setupImageButtonVisibility(View.VISIBLE);

			switch (getPhoneCtrl().getPhoneAudioOutput()) {
			case eBluetooth:
				if(isBluetoothHeadset){
					mBluetoothLayout.setVisibility(View.VISIBLE);
					setupDeviceOutputSpinner(R.drawable.icon_bluetooth_spinner);
				} else{
					mBluetoothLayout.setVisibility(View.GONE);
					setupImageButtonVisibility(View.GONE);
					setupToggleVisibility(View.VISIBLE);
				}
				break;
			case eHandsetEarpiece:
				if(isBluetoothHeadset){
					setupDeviceOutputSpinner(R.drawable.icon_handset_earpiece_spinner);
				} else{
					setupImageButtonVisibility(View.GONE);
					setupToggleVisibility(View.VISIBLE);
					updateSpeakerButton(false);
				}
				break;
			case eSpeakerPhone:
				if(isBluetoothHeadset){
					setupDeviceOutputSpinner(R.drawable.icon_speaker_spinner);
				} else{
					setupImageButtonVisibility(View.GONE);
					setupToggleVisibility(View.VISIBLE);
					updateSpeakerButton(true);
				}
				break;
			default:
				break;
			}
		}else{
			if(isBluetoothHeadset){
				setupToggleVisibility(View.GONE);
				setupImageButtonVisibility(View.VISIBLE);
				
				if(isBluetoothHeadset){
					mBluetoothLayout.setVisibility(View.VISIBLE);
					getPhoneUICtrl().setPhoneAudioOutput(EPhoneAudioOutput.eBluetooth);
					setupDeviceOutputSpinner(R.drawable.icon_bluetooth_spinner);
				} else{
					mBluetoothLayout.setVisibility(View.GONE);
				}
			} else{
				setupImageButtonVisibility(View.GONE);
				setupToggleVisibility(View.VISIBLE);
				boolean speakerphoneOn = mSoundManager.isSpeakerphoneOn();
				updateSpeakerButton(speakerphoneOn);
			}
		}
		
		mSoundManager.setAudioOutput();
	}

	/**
	 * Colours the popup rows, then, with a Bluetooth or wired headset present, swaps the speaker
	 * toggle for the device button. The Bluetooth row is shown only with a Bluetooth headset. With
	 * neither headset, visibility is left unchanged.
	 */
	private void populateDeviceChooser() {
		ArrayList<ColoringData> mapping = new ArrayList<ColoringData>();
		mapping.add(new ColoringData(-1, null, ESetting.ColorPhoneNumberBackground, ColoringHelper.EColoringMode.Simple, true));

		mapping.add(new ColoringData(R.id.incall_output_bluetooth, ESetting.ColorPhoneNumberText, ESetting.ColorSelection, ColoringHelper.EColoringMode.Simple, true));
		mapping.add(new ColoringData(R.id.incall_output_speakerphone, ESetting.ColorPhoneNumberText, ESetting.ColorSelection, ColoringHelper.EColoringMode.Simple, true));
		mapping.add(new ColoringData(R.id.incall_output_earpiece, ESetting.ColorPhoneNumberText, ESetting.ColorSelection, ColoringHelper.EColoringMode.Simple, true));
		mapping.add(new ColoringData(R.id.incall_output_wired, ESetting.ColorPhoneNumberText, ESetting.ColorSelection, ColoringHelper.EColoringMode.Simple, true));
		mapping.add(new ColoringData(R.id.incall_output_bt_settings, ESetting.ColorPhoneNumberText, ESetting.ColorSelection, ColoringHelper.EColoringMode.Simple, true));
		mapping.add(new ColoringData(R.id.incall_output_divider_above_speakerphone, ESetting.ColorPhoneNumberText, null, ColoringHelper.EColoringMode.Simple, true));
		mapping.add(new ColoringData(R.id.incall_output_divider_above_earpiece, ESetting.ColorPhoneNumberText, null, ColoringHelper.EColoringMode.Simple, true));
		mapping.add(new ColoringData(R.id.incall_output_divider_above_wired, ESetting.ColorPhoneNumberText, null, ColoringHelper.EColoringMode.Simple, true));
		
		ColoringHelper.colorViews((ViewGroup) mPopupDeviceChooser.getContentView(), mapping);

		boolean isBluetoothHeadset = mBluetoothCtrl.isBluetoothAvailable() && mBluetoothCtrl.getHeadsetIsPlugged() ? true : false;
		boolean isWiredHeadset = getPhoneUICtrl().isWiredHeadsetOn();
		if(isBluetoothHeadset || isWiredHeadset){
			setupToggleVisibility(View.GONE);
			setupImageButtonVisibility(View.VISIBLE);
			if(isBluetoothHeadset){
				mBluetoothLayout.setVisibility(View.VISIBLE);
			}else{
				mBluetoothLayout.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Sets the same output icon on every layout's device button that exists, then recolours the
	 * screen so the new icon gets the theme.
	 */
	private void setupDeviceOutputSpinner(int resID){
		if(mDeviceOutput != null){
			mDeviceOutput.setImageResource(resID);
		}
		
		if(mDeviceOutput_InCallAndHold != null){
			mDeviceOutput_InCallAndHold.setImageResource(resID);
		}
		
		if(mDeviceOutput_InConference != null){
			mDeviceOutput_InConference.setImageResource(resID);
		}
		// Re-coloring
		recolorScreen(); 
	}
	
	/**
	 * Sets visibility on every speaker toggle that exists in this layout.
	 */
	private void setupToggleVisibility(int visibilty){
		if(mTibSpeakerphone_Incall != null){
			mTibSpeakerphone_Incall.setVisibility(visibilty);
		}
		
		if(mTibSpeakerphone_IncallAndHold != null){
			mTibSpeakerphone_IncallAndHold.setVisibility(visibilty);
		}
		
		if(mTibSpeakerphone_InConference != null){
			mTibSpeakerphone_InConference.setVisibility(visibilty);
		}
	}
	
	/**
	 * Counterpart of setupToggleVisibility for the device-output image buttons. The two are
	 * normally called with opposite values.
	 */
	private void setupImageButtonVisibility(int visibilty){
		if(mDeviceOutput != null){
			mDeviceOutput.setVisibility(visibilty);
		}
		
		if(mDeviceOutput_InCallAndHold != null){
			mDeviceOutput_InCallAndHold.setVisibility(visibilty);
		}
		
		if(mDeviceOutput_InConference != null){
			mDeviceOutput_InConference.setVisibility(visibilty);
		}
	}
	
	/**
	 * Sets the checked state on every existing speaker toggle, not only the current layout's.
	 */
	private void updateSpeakerButton(boolean speakerphoneOn){
		if(mTibSpeakerphone_Incall != null){
			mTibSpeakerphone_Incall.setChecked(speakerphoneOn);
		}
		
		if(mTibSpeakerphone_IncallAndHold != null){
			mTibSpeakerphone_IncallAndHold.setChecked(speakerphoneOn);
		}
		
		if(mTibSpeakerphone_InConference != null){
			mTibSpeakerphone_InConference.setChecked(speakerphoneOn);
		}
	}

	public void onBluetoothStateChanged(boolean state) {
		//No interest Bluetooth state has nothing to do with device output button
	}

	/**
	 * A wired headset change refreshes the button from the current output, the same way as
	 * onStart.
	 */
	@Override
	public void onWiredHeadsetStateChanged(boolean newState) {
		updateAudioOutputButton(false);	
	}

	/**
	 * Nothing is released here when the controller shuts down. Cleanup happens in onDestroy.
	 */
	public void onRCShuttingDown(
			IRealCtrlBase<? extends IRealCtrlObserver, ?> r) { }

	/**
	 * The three in-call layouts mCurrentIncallLayout can select: one call, a call plus a held
	 * call, and a conference.
	 */
	enum EIncallLayout
	{
		eIncall,
		eIncallAndHold,
		eInConference
	}
}
