/*
 * Drives the in-call phone screen. It inflates three alternative layouts once: one for a single
 * call, one for an active call plus a held call, and one for two calls in a conference. On each
 * showScreen it picks one of them from a copy of the controller's call list and adds it to the
 * phone tab's frame layout. The chosen layout's views are filled from the CallData snapshots
 * mCall1 and mCall2, and the mCurrIv fields are pointed at that layout's recording and meter
 * views. A fixed-rate task built around this object drives onTimeout, which refreshes call times,
 * the recording indicator and, at fast rates, the audio meters. showScreen must be paired with
 * leaveScreen, which replaces the cancelled task so the next showScreen can schedule it again.
 */
package com.lanvino.voip.ui.phone;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.observers.ICallStateObserver;
import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.common.sdkwrapper.SipStackManager;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.Validator;
import com.lanvino.common.util.genband.GenbandUtils;
import com.lanvino.common.util.timer.ITimerTask;
import com.lanvino.common.util.timer.TimeoutTask;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.ColorHelper;
import com.lanvino.voip.ui.ToggleImageButton;
import com.lanvino.voip.uicontroller.accounts.IAccountsUiCtrlActions;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;
import com.lanvino.voip.uicontroller.statusbar.StatusMessage;

import java.util.ArrayList;
import java.util.Timer;

/**
 * Implements View.OnClickListener for every registered button of all three layouts, and ITimerTask
 * so that this object can be handed to the TimeoutTask used as the periodic tick.
 */
class IncallPhoneScreen2 extends PhoneScreen implements View.OnClickListener, ITimerTask
	{
		private final static String LOG_TAG = "PhoneTab";
		
		/**
		 * Poor-network overlays, one per layout. setPoorNetworkQuality sets all three together,
		 * whichever layout is currently showing.
		 */
		private LinearLayout				mPoorNetworkQualityInidicator;
		private LinearLayout				mPoorNetworkQualityInidicatorInConf;
		private LinearLayout				mPoorNetworkQualityInidicatorInCallHold;
		
		// ====
		enum EIncallLayout
			{
				eIncall, // 1 call
				eIncallAndHold, // 2 calls (1st InCall, 2nd on hold)
				eInConference // 2 calls included in a conference
			}
		
		// ===============
		
		private EIncallLayout				mCurrentIncallLayout;
		private ViewGroup					mInConferenceLayout; // call screen - Init it in the constructor
		private ViewGroup					mIncallAndHoldLayout; // call screen - Init it in the constructor
		private ViewGroup					mIncallLayout; // call screen - Init it in the constructor
		
		/**
		 * One second. Per-second work runs once per this many milliseconds, and any tick period
		 * below it means the audio meters are animated.
		 */
		private static final int			sTickingTimerDefaultPeriod	= 1000;
		/**
		 * Period passed to scheduleAtFixedRate. It stays 0 until showScreen computes it and goes
		 * back to 0 in onDestroyUI; onTimeout does nothing while it is 0.
		 */
		private int							mTickingTimerPeriod			= 0;
		/**
		 * Counts fast ticks within one default period, so onTimeout runs the per-second work only
		 * on ticks where the counter reads 0.
		 */
		private int							mTickingCounter				= 0;
		/**
		 * Created once in the constructor and cancelled for good in onDestroyUI; a cancelled
		 * java.util.Timer accepts no new tasks.
		 */
		private Timer						mTickingTimer				= null;
		/**
		 * A java.util.TimerTask can be scheduled only once, so leaveScreen cancels this task and
		 * puts a fresh one in its place.
		 */
		private TimeoutTask					mTickingTask				= null;
		
		/**
		 * Snapshots taken from the controller's call-list copy in showScreen. mCall2 is null while
		 * the single-call layout is shown.
		 */
		private CallData					mCall1;
		private CallData					mCall2;
		private ArrayList<CallData>			mCalls;
		ISettingsUiCtrlActions				mSettingsUiCtrl;
		
		/**
		 * Id of the call shown in the top slot of the active-plus-held layout, or -1 until that
		 * layout is first shown. It breaks the tie when both calls are on hold, and the Swap and
		 * Hold buttons use it to find the top call.
		 */
		private int							mActiveCallId				= -1;
		/**
		 * Resource arrays of meter images. onTimeout indexes them by the segment count 0 to 11
		 * from _getNumberOfSegmentsForDbValue.
		 */
		private TypedArray					mMicVuMeterDrawables;
		private TypedArray					mSpeakVuMeterDrawables;
		/**
		 * These point at the recording and meter views of whichever layout was shown last.
		 * onTimeout and the menu handler can then update them without checking the layout.
		 */
		private ImageView					mCurrIvMicVuMeter;
		private ImageView					mCurrIvSpeakVuMeter;
		private ImageView					mCurrIvRecordingIndicator;
		/**
		 * Last voice-call stream volume seen by _onEachSecond; -1 means no reading has been taken
		 * yet.
		 */
		private int							mPrevVolumeLevel			= -1;
		
		/***
		 * Call on a single ( incall ) layout
		 */
		private TextView					mTvDisplayName_Incall;
		/**
		 * Views of the single-call layout, looked up once in the constructor and rewritten by
		 * showIncallScreen and the per-second update.
		 */
		private TextView					mTvExtension_Incall;
		private TextView					mTvCallState_Incall;
		private TextView					mTvTime_Incall;
		private TextView					mTvCodec_Incall;
		private TextView					mTvPktLoss_Incall;
		
		private ImageView					mIvPicture_Incall;
		private ImageView					mIvRecordingIndicator_Incall;
		private ImageView					mIvMicVuMeter_Incall;
		private ImageView					mIvSpeakVuMeter_Incall;
		
		/**
		 * Toggle buttons whose checked state is set from the sound manager and the controller,
		 * both when a layout is shown and after each click.
		 */
		private ToggleImageButton			mTibSpeakerphone_Incall;
		private ToggleImageButton			mTibMute_Incall;
		private ToggleImageButton			mTibHoldCall_Incall;
		private ImageButton					mIbVideo_Incall;
		private LinearLayout				mLlActionBar_Incall;
		
		/***
		 * Calls on a single ( IncallAndHold ) layout
		 */
		private TextView					mTvDisplayName1_IncallAndHold;
		private TextView					mTvExtension1_IncallAndHold;
		private TextView					mTvCallState1_IncallAndHold;
		private TextView					mTvTime1_IncallAndHold;
		private TextView					mTvCodec1_IncallAndHold;
		private ImageView					mIvPicture1_IncallAndHold;
		private ImageView					mIvRecordingIndicator_IncallAndHold;
		private ImageView					mIvMicVuMeter_IncallAndHold;
		private ImageView					mIvSpeakVuMeter_IncallAndHold;
		
		/**
		 * Bottom slot of the active-plus-held layout, which has no picture, recording or meter
		 * views of its own.
		 */
		private TextView					mTvDisplayName2_IncallAndHold;
		private TextView					mTvExtension2_IncallAndHold;
		private TextView					mTvCallState2_IncallAndHold;
		private TextView					mTvTime2_IncallAndHold;
		private TextView					mTvCodec2_IncallAndHold;
		
		private ToggleImageButton			mTibSpeakerphone_IncallAndHold;
		private ToggleImageButton			mTibMute_IncallAndHold;
		private ToggleImageButton			mTibHoldCall_IncallAndHold;
		private ImageButton					mIbVideo_IncallAndHold;
		
		/***
		 * Calls during conference ( InConference ) layout
		 */
		private TextView					mTvDisplayName1_InConference;
		private TextView					mTvExtension1_InConference;
		private TextView					mTvCallState1_InConference;
		private TextView					mTvTime1_InConference;
		private TextView					mTvCodec1_InConference;
		private ImageView					mIvPicture1_InConference;
		private ImageView					mIvRecordingIndicator_InConference;
		private ImageView					mIvMicVuMeter_InConference;
		private ImageView					mIvSpeakVuMeter_InConference;
		
		/**
		 * Second conference row. Unlike the held slot, it has its own picture view.
		 */
		private TextView					mTvDisplayName2_InConference;
		private TextView					mTvExtension2_InConference;
		private TextView					mTvCallState2_InConference;
		private TextView					mTvTime2_InConference;
		private TextView					mTvCodec2_InConference;
		private ImageView					mIvPicture2_InConference;
		
		private ToggleImageButton			mTibSpeakerphone_InConference;
		private ToggleImageButton			mTibMute_InConference;
		private ToggleImageButton			mTibHoldCall_InConference;
		
		// ====
		public IncallPhoneScreen2(PhoneTab aPhoneTab)
			{
				super(aPhoneTab);
				
				// Counters start at zero, and the active-call id and previous volume start at
				// their -1 "none" values. The timer is created once here and reused by every
				// showScreen.
				mTickingTimerPeriod = 0;
				mTickingCounter = 0;
				mActiveCallId = -1;
				mPrevVolumeLevel = -1;
				
				mTickingTimer = new Timer();
				mTickingTask = new TimeoutTask(this);
				// Loaded once. onTimeout picks an item from each array by segment count, so each
				// array needs an entry for every count from 0 to 11.
				mMicVuMeterDrawables =
				    mPhoneTab.getMainAct().getResources().obtainTypedArray(R.array.arrayMicVuMeterDrawables);
				mSpeakVuMeterDrawables =
				    mPhoneTab.getMainAct().getResources().obtainTypedArray(R.array.arraySpeakVuMeterDrawables);
				
				// Inflated with a null parent. The matching show method later attaches the layout
				// to the phone tab's frame layout.
				mIncallLayout =
				    (ViewGroup) View.inflate(mPhoneTab.getMainAct(), R.layout.phone_incall_2, null);
				{
					// Every id listed here must exist in the layout, because a null from
					// findViewById would make setOnClickListener throw. onClick tells the buttons
					// apart by id.
					final int[] btnIds =
					    new int[]
					    	{
					    	    R.id.ibAddCall_Incall, R.id.ibHangupCall_Incall, R.id.tibHoldCall_Incall,
					    	    R.id.ibVideo_Incall, R.id.tibMute_Incall, R.id.ibDtmfKeypad_Incall,
					    	    R.id.tibSpeakerphone_Incall
					    	};
					for ( int viewId : btnIds )
						mIncallLayout.findViewById(viewId).setOnClickListener(this);
				}
				// The two hide flags are read only here, so they take effect at construction and
				// not on later showScreen calls.
				mSettingsUiCtrl =
				    mPhoneTab.getMainAct().getUIController().getSettingsUICBase().getUICtrlEvents();
				// INVISIBLE rather than GONE keeps the hidden button's space in the layout.
				if ( mSettingsUiCtrl.getBool(ESetting.FeatureHideHoldCallButton) )
					mIncallLayout.findViewById(R.id.tibHoldCall_Incall).setVisibility(View.INVISIBLE);
				if ( mSettingsUiCtrl.getBool(ESetting.FeatureHideAddCallButton) )
					mIncallLayout.findViewById(R.id.ibAddCall_Incall).setVisibility(View.INVISIBLE);
				{
					mTvDisplayName_Incall =
					    (TextView) mIncallLayout.findViewById(R.id.tvDisplayName_Incall);
					mTvExtension_Incall =
					    (TextView) mIncallLayout.findViewById(R.id.tvExtension_Incall);
					mTvCallState_Incall =
					    (TextView) mIncallLayout.findViewById(R.id.tvCallState_Incall);
					mTvTime_Incall = (TextView) mIncallLayout.findViewById(R.id.tvTime_Incall);
					mTvCodec_Incall = (TextView) mIncallLayout.findViewById(R.id.tvCodec_Incall);
					mTvPktLoss_Incall =
					    (TextView) mIncallLayout.findViewById(R.id.tvPktLoss_Incall);
					
					mIvPicture_Incall =
					    (ImageView) mIncallLayout.findViewById(R.id.ivContactImage_Incall);
					mIvRecordingIndicator_Incall =
					    (ImageView) mIncallLayout.findViewById(R.id.ivRecordingState_Incall);
					mIvMicVuMeter_Incall =
					    (ImageView) mIncallLayout.findViewById(R.id.ivMicVuMeter_Incall);
					mIvSpeakVuMeter_Incall =
					    (ImageView) mIncallLayout.findViewById(R.id.ivSpeakVuMeter_Incall);
					
					mTibSpeakerphone_Incall =
					    (ToggleImageButton) mIncallLayout.findViewById(R.id.tibSpeakerphone_Incall);
					mTibMute_Incall =
					    (ToggleImageButton) mIncallLayout.findViewById(R.id.tibMute_Incall);
					mTibHoldCall_Incall =
					    (ToggleImageButton) mIncallLayout.findViewById(R.id.tibHoldCall_Incall);
					mIbVideo_Incall = (ImageButton) mIncallLayout.findViewById(R.id.ibVideo_Incall);
					mLlActionBar_Incall =
					    (LinearLayout) mIncallLayout.findViewById(R.id.llActionBar_Incall);
					
					mPoorNetworkQualityInidicator =
						    (LinearLayout) mIncallLayout.findViewById(R.id.llColoredSemiTransparentArea_PNI);
					
					// Selecting a TextView is what lets marquee ellipsizing scroll when the layout
					// enables it. The name and state labels of the other two layouts are selected
					// the same way.
					mTvCallState_Incall.setSelected(true);
				}
				
				mIncallAndHoldLayout = // call screen - Init it in the constructor
				    (ViewGroup) View.inflate(mPhoneTab.getMainAct(), R.layout.phone_incall_and_hold_2, null);
				{
					final int[] btnIds =
					    new int[]
					    	{
					    	    R.id.ibConference_IncallAndHold, R.id.ibHangupCall_IncallAndHold,
					    	    R.id.ibTransferCall_IncallAndHold, R.id.tibMute_IncallAndHold,
					    	    R.id.ibDtmfKeypad_IncallAndHold, R.id.tibSpeakerphone_IncallAndHold,
					    	    R.id.ibSwap_IncallAndHold, R.id.tibHoldCall_IncallAndHold,
					    	    R.id.ibVideo_IncallAndHold
					    	};
					for ( int viewId : btnIds )
						mIncallAndHoldLayout.findViewById(viewId).setOnClickListener(this);
				}
				{
					mTvDisplayName1_IncallAndHold =
					    (TextView) mIncallAndHoldLayout.findViewById(R.id.tvDisplayName1_IncallAndHold);
					mTvExtension1_IncallAndHold =
					    (TextView) mIncallAndHoldLayout.findViewById(R.id.tvExtension1_IncallAndHold);
					mTvCallState1_IncallAndHold =
					    (TextView) mIncallAndHoldLayout.findViewById(R.id.tvCallState1_IncallAndHold);
					mTvTime1_IncallAndHold =
					    (TextView) mIncallAndHoldLayout.findViewById(R.id.tvTime1_IncallAndHold);
					mTvCodec1_IncallAndHold =
					    (TextView) mIncallAndHoldLayout.findViewById(R.id.tvCodec1_IncallAndHold);
					mIvPicture1_IncallAndHold =
					    (ImageView) mIncallAndHoldLayout.findViewById(R.id.ivContactImage1_IncallAndHold);
					mIvRecordingIndicator_IncallAndHold =
					    (ImageView) mIncallAndHoldLayout.findViewById(R.id.ivRecordingState_IncallAndHold);
					mIvMicVuMeter_IncallAndHold =
					    (ImageView) mIncallAndHoldLayout.findViewById(R.id.ivMicVuMeter_IncallAndHold);
					mIvSpeakVuMeter_IncallAndHold =
					    (ImageView) mIncallAndHoldLayout.findViewById(R.id.ivSpeakVuMeter_IncallAndHold);
					
					mTvDisplayName2_IncallAndHold =
					    (TextView) mIncallAndHoldLayout.findViewById(R.id.tvDisplayName2_IncallAndHold);
					mTvExtension2_IncallAndHold =
					    (TextView) mIncallAndHoldLayout.findViewById(R.id.tvExtension2_IncallAndHold);
					mTvCallState2_IncallAndHold =
					    (TextView) mIncallAndHoldLayout.findViewById(R.id.tvCallState2_IncallAndHold);
					mTvTime2_IncallAndHold =
					    (TextView) mIncallAndHoldLayout.findViewById(R.id.tvTime2_IncallAndHold);
					mTvCodec2_IncallAndHold =
					    (TextView) mIncallAndHoldLayout.findViewById(R.id.tvCodec2_IncallAndHold);
					
					mTibSpeakerphone_IncallAndHold =
					    (ToggleImageButton) mIncallAndHoldLayout.findViewById(R.id.tibSpeakerphone_IncallAndHold);
					mTibMute_IncallAndHold =
					    (ToggleImageButton) mIncallAndHoldLayout.findViewById(R.id.tibMute_IncallAndHold);
					mTibHoldCall_IncallAndHold =
					    (ToggleImageButton) mIncallAndHoldLayout.findViewById(R.id.tibHoldCall_IncallAndHold);
					
					mTvDisplayName1_IncallAndHold.setSelected(true);
					mTvDisplayName2_IncallAndHold.setSelected(true);
					mTvCallState1_IncallAndHold.setSelected(true);
					mTvCallState2_IncallAndHold.setSelected(true);
					
					mIbVideo_IncallAndHold =
					    (ImageButton) mIncallAndHoldLayout.findViewById(R.id.ibVideo_IncallAndHold);
					
					mPoorNetworkQualityInidicatorInCallHold =
						    (LinearLayout) mIncallAndHoldLayout.findViewById(R.id.llPoorNetworkIndicator_IncallAndHold);
				}
				
				mInConferenceLayout = // call screen - Init it in the constructor
				    (ViewGroup) View.inflate(mPhoneTab.getMainAct(), R.layout.phone_in_conference_2, null);
				{
					// The conference layout registers no add, transfer, swap or video button. Its
					// hold button acts on both calls at once.
					final int[] btnIds =
					    new int[]
					    	{
					    	    R.id.ibSplit_InConference, R.id.ibHangupAllCalls_InConference,
					    	    R.id.tibMute_InConference, R.id.ibDtmfKeypad_InConference,
					    	    R.id.tibSpeakerphone_InConference, R.id.tibHoldCall_InConference
					    	};
					for ( int viewId : btnIds )
						mInConferenceLayout.findViewById(viewId).setOnClickListener(this);
				}
				{
					mTvDisplayName1_InConference =
					    (TextView) mInConferenceLayout.findViewById(R.id.tvDisplayName1_InConference);
					mTvExtension1_InConference =
					    (TextView) mInConferenceLayout.findViewById(R.id.tvExtension1_InConference);
					mTvCallState1_InConference =
					    (TextView) mInConferenceLayout.findViewById(R.id.tvCallState1_InConference);
					mTvTime1_InConference =
					    (TextView) mInConferenceLayout.findViewById(R.id.tvTime1_InConference);
					mTvCodec1_InConference =
					    (TextView) mInConferenceLayout.findViewById(R.id.tvCodec1_InConference);
					mIvPicture1_InConference =
					    (ImageView) mInConferenceLayout.findViewById(R.id.ivContactImage1_InConference);
					mIvRecordingIndicator_InConference =
					    (ImageView) mInConferenceLayout.findViewById(R.id.ivRecordingState_InConference);
					mIvMicVuMeter_InConference =
					    (ImageView) mInConferenceLayout.findViewById(R.id.ivMicVuMeter_InConference);
					mIvSpeakVuMeter_InConference =
					    (ImageView) mInConferenceLayout.findViewById(R.id.ivSpeakVuMeter_InConference);
					
					mTvDisplayName2_InConference =
					    (TextView) mInConferenceLayout.findViewById(R.id.tvDisplayName2_InConference);
					mTvExtension2_InConference =
					    (TextView) mInConferenceLayout.findViewById(R.id.tvExtension2_InConference);
					mTvCallState2_InConference =
					    (TextView) mInConferenceLayout.findViewById(R.id.tvCallState2_InConference);
					mTvTime2_InConference =
					    (TextView) mInConferenceLayout.findViewById(R.id.tvTime2_InConference);
					mTvCodec2_InConference =
					    (TextView) mInConferenceLayout.findViewById(R.id.tvCodec2_InConference);
					mIvPicture2_InConference =
					    (ImageView) mInConferenceLayout.findViewById(R.id.ivContactImage2_InConference);
					
					mTibSpeakerphone_InConference =
					    (ToggleImageButton) mInConferenceLayout.findViewById(R.id.tibSpeakerphone_InConference);
					mTibMute_InConference =
					    (ToggleImageButton) mInConferenceLayout.findViewById(R.id.tibMute_InConference);
					mTibHoldCall_InConference =
					    (ToggleImageButton) mInConferenceLayout.findViewById(R.id.tibHoldCall_InConference);
					
					mTvDisplayName1_InConference.setSelected(true);
					mTvDisplayName2_InConference.setSelected(true);
					mTvCallState1_InConference.setSelected(true);
					mTvCallState2_InConference.setSelected(true);
					
					mPoorNetworkQualityInidicatorInConf =
							(LinearLayout)  mInConferenceLayout.findViewById(R.id.llPoorNetworkIndicator_InConference);
				}
				// Apply theme colors
				_applyColors();
			}
		
		// =====================================
		
		@Override
		public void showScreen()
			{
				Log.i(LOG_TAG, "IncallPhoneScreen.showScreen() called.");
				
				// Only the first saved stream is kept, so a repeated showScreen does not overwrite
				// it with the voice-call stream set on the next step.
				if ( mPhoneTab.mVolumeControlStream == null )
					{
						mPhoneTab.mVolumeControlStream = mPhoneTab.getMainAct().getVolumeControlStream();
					}
				// While this screen is up, the hardware volume keys adjust the voice-call stream.
				mPhoneTab.getMainAct().setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
				
				//Since this is a brand new call. 
				//Reset the Poor Quality related boolean and also hide the label.
				setPoorNetworkQuality(false);
				mPhoneTab.getPhoneUiController().setPoorNetworkIndicatorFlag(false);
				//=============================================
				
				mCalls = mPhoneTab.getPhoneUiController().getCallListCopy();
				
				// With no calls, nothing is shown and no timer is scheduled; mCall1 and mCall2
				// keep whatever they held before.
				if ( mCalls.size() == 0 )
					Log.e(
					    LOG_TAG,
					    "IncallPhoneScreen::showScreen() - number of calls is zero");
				else
					{
						mCall1 = mCalls.get(0);
						
						// Layout choice: one call gives the single layout. With two calls, the
						// conference layout wins if either call is flagged as in conference,
						// otherwise the active-plus-held layout is used. Only the first two list
						// entries are read.
						if ( mCalls.size() < 2 )
							showIncallScreen();
						else
							{
								mCall2 = mCalls.get(1);
								
								if ( mCall1.getInConference() || mCall2.getInConference() )
									showInConferenceScreen();
								else
									showIncallAndHoldScreen();
							}
						
						final ISettingsUiCtrlActions settings =
						    mPhoneTab.getUiController().getSettingsUICBase().getUICtrlEvents();
						final boolean audioMetersVisible =
						    settings.getBool(ESetting.FeatureAudioMeters)
						        && settings.getBool(ESetting.ShowAudioMeters);
						if ( audioMetersVisible )
							{
								final int audioMetersUpdateRate =
								    settings.getInt(ESetting.AudioMetersUpdateRate);
								// Example: 15 Hz gives 1000/15 = 66 ms, rounded down to 60. 60 Hz
								// gives 16, which rounds to 0 and is raised to 20. 1 Hz gives
								// 1000, which the min below keeps at 1000, so the meters are not
								// animated.
								int audioMetersUpdatePeriod = 1000 / audioMetersUpdateRate; // converting Hz to milliseconds
								audioMetersUpdatePeriod =
								    (audioMetersUpdatePeriod / 20) * 20; // rounding to (lower) multiple of 20
								if ( audioMetersUpdatePeriod <= 0 )
									audioMetersUpdatePeriod = 20;
								
								// Capped at one second, so the per-second work can still run on
								// every tick when the meters are slow or hidden.
								mTickingTimerPeriod =
								    Math.min(sTickingTimerDefaultPeriod, audioMetersUpdatePeriod);
							}
						else
							mTickingTimerPeriod = sTickingTimerDefaultPeriod;
						
						// Resetting to 0 makes the very first tick run the per-second update, and
						// that tick comes at once because the delay below is 0.
						mTickingCounter = 0;
						Log.d(LOG_TAG, "Scheduling timer at fixed rate: " + mTickingTimerPeriod + " ms");
						// mTickingTask must be unscheduled here. Scheduling a java.util.TimerTask
						// twice, or after cancel, throws IllegalStateException, which is why
						// leaveScreen replaces it.
						mTickingTimer.scheduleAtFixedRate(mTickingTask, 0, mTickingTimerPeriod);
						
						// activate the proximity sensor while the call is on screen
						if ( !mPhoneTab.getProximitySensorLock() )
							{
								mPhoneTab.activateProximitySensor();
								mPhoneTab.setProximitySensorLock(true);
							}
					}
			}
		
		// ====
		
		private void showIncallScreen()
			{
				// Clearing mCall2 marks the single-call state. The eIncall branch of the
				// per-second update never reads it.
				mCall2 = null;
				mCurrentIncallLayout = EIncallLayout.eIncall;
				// Points the per-tick recording and meter views at this layout's copies.
				mCurrIvRecordingIndicator = mIvRecordingIndicator_Incall;
				mCurrIvMicVuMeter = mIvMicVuMeter_Incall;
				mCurrIvSpeakVuMeter = mIvSpeakVuMeter_Incall;
				
				// Display name
				{
					String strExtension1 = mCall1.getRemoteUser();
					String strDisplayName1 = mCall1.getRemoteDisplayName();
					String emptyExtension = "";
					final String fullExtenison =strExtension1;
					// fullExtenison keeps the raw remote user before the step below may clear
					// strExtension1. Comparing the display name against it tells whether the name
					// shown is really the number.
					final String strContactMethod = mCall1.getContactMethod();

					// If DisplayName is empty then Extension shall be shown instead
					if ( TextUtils.isEmpty(strDisplayName1) ) {
						strDisplayName1 = strExtension1;
						strExtension1 = emptyExtension;
					}
					// Example: an empty display name with remote user 1234 shows 1234 as the name
					// and an empty extension line in every branch. A display name of Alice shows
					// Alice above the number. The first Utils check formats the number with
					// Validator, and the second shows it raw. The default branch uses
					// formatPhoneNumber with the tab's separator and appends the contact method in
					// brackets when it is not empty.
					if ( Utils.isMetaswitch() ){
						String formattedMetaswitchExtension=Validator.getMetaswitchFormattedNumber(fullExtenison);
						// If DisplayName is empty - the Extension shall be shown as DisplayName
						if ( strDisplayName1.equals(fullExtenison) ) {
							mTvDisplayName_Incall.setText(formattedMetaswitchExtension);
							mTvExtension_Incall.setText(emptyExtension);
						} else {
							mTvDisplayName_Incall.setText(strDisplayName1);
							mTvExtension_Incall.setText(formattedMetaswitchExtension);
						}
					}
					else if ( Utils.isPhytter() )
					{
						if ( strDisplayName1.equals(fullExtenison) ) {
							mTvDisplayName_Incall.setText(strDisplayName1);
							mTvExtension_Incall.setText(emptyExtension);
						} else {
							mTvDisplayName_Incall.setText(strDisplayName1);
							mTvExtension_Incall.setText(strExtension1);
						}
					}
					else
					{
						// If DisplayName is empty then Extension shall be shown instead
						if ( strDisplayName1.equals(fullExtenison) ) {
							mTvDisplayName_Incall.setText(formatPhoneNumber(strDisplayName1, mPhoneTab.getDefaultPhoneNumberSeparator()));
							mTvExtension_Incall.setText(emptyExtension);
						} else {
							mTvDisplayName_Incall.setText(strDisplayName1);
							mTvExtension_Incall.setText(formatPhoneNumber(strExtension1, mPhoneTab.getDefaultPhoneNumberSeparator())
							    + ( TextUtils.isEmpty(strContactMethod) ? "" : " (" + strContactMethod
							        + ")" ));
						}
					}
				}
				
				// Codec
				final String strMediaCodec = mCall1.getMediaCodec();
				// The Boolean is unboxed by the if, so getIsAudioEncrypted must not return null.
				// Both strings take the codec name as their format argument.
				final Boolean isEncrypted = mCall1.getIsAudioEncrypted();
				if ( isEncrypted )
					{
						String strCodecToShow = LocalString.getStr(R.string.tEncryptedCodec, strMediaCodec);
						mTvCodec_Incall.setText(strCodecToShow);
					}
				else
					{
						String strCodecToShow = LocalString.getStr(R.string.tCodec, strMediaCodec);
						mTvCodec_Incall.setText(strCodecToShow);
					}
				
				// Picture
				mIvPicture_Incall.setImageResource(R.drawable.company_avatar);
				// The default avatar is set first, so it stays whenever no photo applies below.
				final ISettingsUiCtrlActions settings =
				    mPhoneTab.getUiController().getSettingsUICBase().getUICtrlEvents();
				// With contact images on, getPhoto is shown only when both it and getRemotePhoto
				// are non-null. Otherwise, when the call info is non-empty and the settings flag
				// checked with it is on, a missing remote photo is passed with the image view to
				// loadPhotoBitmapOnDifferentThread. An existing remote photo is set directly.
				if ( settings.getBool(ESetting.ContactImage) ) {
					Bitmap image = mCall1.getPhoto();
					if ( mCall1.getRemotePhoto() != null && image != null )
					{
						mIvPicture_Incall.setImageBitmap(image);
					}
					else if(( mCall1 != null && mCall1.getCallInfo() != null && !(mCall1.getCallInfo().equals(""))) && settings.genbandEnabled())
				{
						if ( mCall1.getRemotePhoto() == null  )
					{
								GenbandUtils.loadPhotoBitmapOnDifferentThread(mIvPicture_Incall, mCall1);
					}
				else	
					{
						// Use the already loaded photo
						mIvPicture_Incall.setImageBitmap(mCall1.getRemotePhoto());
					}
				}
				}
				// Toggle states are set from the current speaker and mute state rather than kept
				// in the views, so a reshown layout matches them.
				boolean bSpeakerphoneOn =
				    SipStackManager.getInstance().getSoundManager().isSpeakerphoneOn();
				mTibSpeakerphone_Incall.setChecked(bSpeakerphoneOn);
				boolean bMicrMuteOn = mPhoneTab.getPhoneUiController().isMicrophoneMuted();
				mTibMute_Incall.setChecked(bMicrMuteOn);
				mTibHoldCall_Incall.setChecked(mCall1.getOnHold());
				
				final boolean audioMetersVisible =
				    settings.getBool(ESetting.FeatureAudioMeters)
				        && settings.getBool(ESetting.ShowAudioMeters);
				// GONE removes the meters' space when they are disabled. onTimeout writes to them
				// only when the tick period is below one second.
				mIvSpeakVuMeter_Incall.setVisibility(audioMetersVisible ? View.VISIBLE : View.GONE);
				mIvMicVuMeter_Incall.setVisibility(audioMetersVisible ? View.VISIBLE : View.GONE);
				
				// The two-argument form also stores the state as a Boolean tag, which the
				// one-argument form reads on each tick. Each show method therefore sets it before
				// ticks reach this layout.
				_updateRecordingIndicator(
				    mIvRecordingIndicator_Incall,
				    mPhoneTab.getPhoneUiController().isCallRecordingActive());
				
				// Labels
				{
					String strCallState;
					// Remote hold wins here, so a call held on both sides shows the other-party
					// text. In the two-call layout, local hold wins instead.
					if ( mCall1.getOnHold() )
						{
							if ( mCall1.getRemoteHold() )
								strCallState = LocalString.getStr(R.string.tOnHoldbyOtherParty);
							else
								strCallState = LocalString.getStr(R.string.tOnHold);
						}
					else
						{
							if ( mCall1.getRemoteHold() )
								strCallState = LocalString.getStr(R.string.tOnHoldbyOtherParty);
							else
								strCallState = LocalString.getStr(R.string.tInCall);
						}
					mTvCallState_Incall.setText(strCallState.toUpperCase());
					
					// Video is enabled only when neither side holds the call.
					// updateVideoBtnVisibilityInCall then decides whether the button is shown at
					// all.
					mIbVideo_Incall.setEnabled(!mCall1.getOnHold() && !mCall1.getRemoteHold());
					updateVideoBtnVisibilityInCall();
				}
				
				mPhoneTab.getFrameLayout().addView(mIncallLayout);
			}
		
		/**
		 * Shows the video button and its action bar only when the call's account is found and has
		 * video enabled. It runs on each show and again from justPresentedToUser.
		 */
		private void updateVideoBtnVisibilityInCall()
			{
				IAccountsUiCtrlActions accountsCtrl =
				    mPhoneTab.getUiController().getAccountsUICBase().getUICtrlEvents();
				Account acc = accountsCtrl.getAccount(mCall1.getAccountNickname());
				if ( acc != null && accountsCtrl.isVideoEnabled(acc) )
					{
						mIbVideo_Incall.setVisibility(View.VISIBLE);
						mLlActionBar_Incall.setVisibility(View.VISIBLE);
					}
				else
					{
						mIbVideo_Incall.setVisibility(View.GONE);
						mLlActionBar_Incall.setVisibility(View.GONE);
					}
			}
		
		// ==========================================
		
		private void showIncallAndHoldScreen()
			{
				mCurrentIncallLayout = EIncallLayout.eIncallAndHold;
				
				// Checking which call is held and which is InCall
				// Active call shall be swapped if Swap pressed !
				
				CallData incallCall = mCall1.getOnHold() ? mCall2 : mCall1;
				CallData onHoldCall = mCall1.getOnHold() ? mCall1 : mCall2;
				// Example: if both calls are held and mActiveCallId equals mCall1's id, mCall1
				// goes on top, keeping the slot last shown as active. If mActiveCallId is still
				// -1, the first pick stands, which is mCall2 when mCall1 is held.
				if ( incallCall.getOnHold() && mActiveCallId != -1 )
					{
						incallCall = mCall1.getCallId() == mActiveCallId ? mCall1 : mCall2;
						onHoldCall = mCall1.getCallId() == mActiveCallId ? mCall2 : mCall1;
					}
				// Stored so the Swap and Hold buttons and the per-second update know which call
				// sits in the top slot.
				mActiveCallId = incallCall.getCallId();
				mCurrIvRecordingIndicator = mIvRecordingIndicator_IncallAndHold;
				mCurrIvMicVuMeter = mIvMicVuMeter_IncallAndHold;
				mCurrIvSpeakVuMeter = mIvSpeakVuMeter_IncallAndHold;
				
				// Display name
				{
					String strExtension1 = incallCall.getRemoteUser();
					String strDisplayName1 = incallCall.getRemoteDisplayName();
					String emptyExtension1 = "";
					final String fullExtension1 = strExtension1;
					final String strContactMethod1 = incallCall.getContactMethod();
					if ( TextUtils.isEmpty(strDisplayName1) ) {
						strDisplayName1 = strExtension1;
						strExtension1 = emptyExtension1;
					}
					String strExtension2 = onHoldCall.getRemoteUser();
					String strDisplayName2 = onHoldCall.getRemoteDisplayName();
					String emptyExtension2 = "";
					final String fullExtension2 = strExtension2;
					final String strContactMethod2 = onHoldCall.getContactMethod();
					if ( TextUtils.isEmpty(strDisplayName2) ) {
						strDisplayName2 = strExtension2;
						strExtension2 = emptyExtension2;
					}
					
					// Same naming rules as the single-call layout, applied to the top and bottom
					// calls separately.
					if ( Utils.isMetaswitch() ){
						String formattedMetaswitchExtension1=Validator.getMetaswitchFormattedNumber(fullExtension1);
						String formattedMetaswitchExtension2=Validator.getMetaswitchFormattedNumber(fullExtension2);
						
						if ( strDisplayName1.equals(fullExtension1) )
							{
							mTvDisplayName1_IncallAndHold.setText(formattedMetaswitchExtension1);
							mTvExtension1_IncallAndHold.setText(emptyExtension1);
							}
						else{
							mTvDisplayName1_IncallAndHold.setText(strDisplayName1);
							mTvExtension1_IncallAndHold.setText(formattedMetaswitchExtension1);
						}
						
						if ( strDisplayName2.equals(fullExtension2) )
						{
							mTvDisplayName2_IncallAndHold.setText(formattedMetaswitchExtension2);
							mTvExtension2_IncallAndHold.setText(emptyExtension2);
						}
						else
							{
								mTvDisplayName2_IncallAndHold.setText(strDisplayName2);
								mTvExtension2_IncallAndHold.setText(formattedMetaswitchExtension2);
							}
					}
					else if ( Utils.isPhytter() ) {
						if ( strDisplayName1.equals(fullExtension1) )
						{	
							mTvDisplayName1_IncallAndHold.setText(fullExtension1);
							mTvExtension1_IncallAndHold.setText(emptyExtension1);
						}
						else{
							mTvDisplayName1_IncallAndHold.setText(strDisplayName1);
							mTvExtension1_IncallAndHold.setText(strExtension1);
						}
						
						if ( strDisplayName2.equals(fullExtension2) )
						{
							mTvDisplayName2_IncallAndHold.setText(fullExtension2);
							mTvExtension2_IncallAndHold.setText(emptyExtension2);
						}
						else{
							mTvDisplayName2_IncallAndHold.setText(strDisplayName2);
							mTvExtension2_IncallAndHold.setText(strExtension2);
						}	
					}
					else {
						if ( strDisplayName1.equals(fullExtension1) )
							{ 
							mTvDisplayName1_IncallAndHold.setText(formatPhoneNumber(fullExtension1, mPhoneTab.getDefaultPhoneNumberSeparator()));
							mTvExtension1_IncallAndHold.setText(emptyExtension1);
							}
						else{
							mTvDisplayName1_IncallAndHold.setText(strDisplayName1);
							mTvExtension1_IncallAndHold.setText(formatPhoneNumber(strExtension1, mPhoneTab.getDefaultPhoneNumberSeparator())
									+ ( TextUtils.isEmpty(strContactMethod1) ? "" : " (" + strContactMethod1		+ ")" ));
						}
						
						if ( strDisplayName2.equals(fullExtension2) )
							{
							mTvDisplayName2_IncallAndHold.setText(formatPhoneNumber(fullExtension2, mPhoneTab.getDefaultPhoneNumberSeparator()));
							mTvExtension2_IncallAndHold.setText(emptyExtension2);
							}
						else
							{
								mTvDisplayName2_IncallAndHold.setText(strDisplayName2);
								mTvExtension2_IncallAndHold.setText(formatPhoneNumber(strExtension2, mPhoneTab.getDefaultPhoneNumberSeparator())
										+ ( TextUtils.isEmpty(strContactMethod2)  ? "" : " (" + strContactMethod2  + ")" ));
							}
					}					
				}
				
				// Codec
				final String strMediaCodec1 = incallCall.getMediaCodec();
				final String strMediaCodec2 = onHoldCall.getMediaCodec();
				final Boolean bIsEncrypted1 = incallCall.getIsAudioEncrypted();
				final Boolean bIsEncrypted2 = onHoldCall.getIsAudioEncrypted();
				// The top call's codec and time appear only once the call is confirmed or on hold,
				// so a call still being set up shows blanks. The held call's fields are always
				// filled.
				if ( incallCall.getCallState() == ICallStateObserver.ECallStates.STATE_CONFIRMED || incallCall.getCallState() == ICallStateObserver.ECallStates.STATE_ON_HOLD)
					{
						mTvCodec1_IncallAndHold.setText(bIsEncrypted1 ? LocalString.getStr(R.string.tEncryptedCodec, strMediaCodec1) : LocalString.getStr(R.string.tCodec, strMediaCodec1));
						mTvTime1_IncallAndHold.setText(getFormattedCallTime(
						    incallCall.getCallTimer(),
						    SystemClock.uptimeMillis()));
					}
				else
					{
						mTvCodec1_IncallAndHold.setText("");
						mTvTime1_IncallAndHold.setText("");
					}

				mTvCodec2_IncallAndHold.setText(bIsEncrypted2 ? LocalString.getStr(R.string.tEncryptedCodec, strMediaCodec2) : LocalString.getStr(R.string.tCodec, strMediaCodec2));
				mTvTime2_IncallAndHold.setText(getFormattedCallTime(onHoldCall.getCallTimer(),
				    SystemClock.uptimeMillis()));
				
				// Picture
				Bitmap incallImage = null;
				// The photo is taken only when getRemotePhoto is non-null; otherwise the default
				// avatar is shown. Only the top slot has a picture.
				if ( incallCall.getRemotePhoto() != null )
					{
						incallImage = incallCall.getPhoto();
					}
				if ( incallImage != null )
					mIvPicture1_IncallAndHold.setImageBitmap(incallImage);
				else
					mIvPicture1_IncallAndHold.setImageResource(R.drawable.company_avatar);
				
				boolean bSpeakerphoneOn =
				    SipStackManager.getInstance().getSoundManager().isSpeakerphoneOn();
				mTibSpeakerphone_IncallAndHold.setChecked(bSpeakerphoneOn);
				boolean bMicrMuteOn = mPhoneTab.getPhoneUiController().isMicrophoneMuted();
				mTibMute_IncallAndHold.setChecked(bMicrMuteOn);
				// The hold toggle reflects the top call, which is the one the hold button acts on.
				mTibHoldCall_IncallAndHold.setChecked(incallCall.getOnHold());
				
				final ISettingsUiCtrlActions settings =
				    mPhoneTab.getUiController().getSettingsUICBase().getUICtrlEvents();
				final boolean audioMetersVisible =
				    settings.getBool(ESetting.FeatureAudioMeters)
				        && settings.getBool(ESetting.ShowAudioMeters);
				mIvSpeakVuMeter_IncallAndHold.setVisibility(audioMetersVisible ? View.VISIBLE : View.GONE);
				mIvMicVuMeter_IncallAndHold.setVisibility(audioMetersVisible ? View.VISIBLE : View.GONE);
				
				_updateRecordingIndicator(
				    mIvRecordingIndicator_IncallAndHold,
				    mPhoneTab.getPhoneUiController().isCallRecordingActive());
				
				// Labels
				{
					String strCallState1;
					// Local hold wins over remote hold in both slots of this layout.
					if ( incallCall.getOnHold() )
						{
							strCallState1 = LocalString.getStr(R.string.tOnHold);
						}
					else
						{
							if ( incallCall.getRemoteHold() )
								strCallState1 = LocalString.getStr(R.string.tOnHoldbyOtherParty);
							else
								strCallState1 = LocalString.getStr(R.string.tInCall);
						}
					mTvCallState1_IncallAndHold.setText(strCallState1.toUpperCase());
					
					String strCallState2;
					if ( onHoldCall.getOnHold() )
						{
							strCallState2 = LocalString.getStr(R.string.tOnHold);
						}
					else
						{
							if ( onHoldCall.getRemoteHold() )
								strCallState2 = LocalString.getStr(R.string.tOnHoldbyOtherParty);
							else
								strCallState2 = LocalString.getStr(R.string.tInCall);
						}
					mTvCallState2_IncallAndHold.setText(strCallState2.toUpperCase());
					
					mIbVideo_IncallAndHold.setEnabled(!incallCall.getOnHold()
					        && !incallCall.getRemoteHold());
					updateVideoBtnVisibilityInCallAndHold();
				}
				
				mPhoneTab.getFrameLayout().addView(mIncallAndHoldLayout);
			}
		
		/**
		 * Picks the non-held call with the simple first pass of showIncallAndHoldScreen, without
		 * the mActiveCallId tie-break. It shows the video button when that call's account has
		 * video enabled.
		 */
		private void updateVideoBtnVisibilityInCallAndHold()
			{
				CallData incallCall = mCall1.getOnHold() ? mCall2 : mCall1;
				IAccountsUiCtrlActions accountsCtrl =
				    mPhoneTab.getUiController().getAccountsUICBase().getUICtrlEvents();
				Account acc = accountsCtrl.getAccount(incallCall.getAccountNickname());
				if ( accountsCtrl.isVideoEnabled(acc) )
					{
						mIbVideo_IncallAndHold.setVisibility(View.VISIBLE);
					}
				else
					{
						mIbVideo_IncallAndHold.setVisibility(View.GONE);
					}
			}
		
		// ==============================================
		
		private void showInConferenceScreen()
			{
				// Keeps mCall1 and mCall2 in list order, since a conference has no top or held
				// slot; mActiveCallId is left unchanged.
				mCurrentIncallLayout = EIncallLayout.eInConference;
				mCurrIvRecordingIndicator = mIvRecordingIndicator_InConference;
				mCurrIvMicVuMeter = mIvMicVuMeter_InConference;
				mCurrIvSpeakVuMeter = mIvSpeakVuMeter_InConference;
				
				// Display name
				{
					String strExtension1 = mCall1.getRemoteUser();
					String strDisplayName1 = mCall1.getRemoteDisplayName();
					String emptyExtension1 = "";
					final String fullExtension1 = strExtension1;
					if ( TextUtils.isEmpty(strDisplayName1) ) {
						strDisplayName1 = strExtension1;
						strExtension1 = emptyExtension1;
					}
					
					String strExtension2 = mCall2.getRemoteUser();
					String strDisplayName2 = mCall2.getRemoteDisplayName();
					String emptyExtension2 = "";
					final String fullExtension2 = strExtension2;
					if ( TextUtils.isEmpty(strDisplayName2) ) {
						strDisplayName2 = strExtension2;
						strExtension2 = emptyExtension2;
					}
					
					// Naming follows the other layouts, except that the default branch does not
					// append the contact method.
					if ( Utils.isMetaswitch() ){
						String formattedMetaswitchExtension1=Validator.getMetaswitchFormattedNumber(fullExtension1);
						String formattedMetaswitchExtension2=Validator.getMetaswitchFormattedNumber(fullExtension2);
						
						if ( strDisplayName1.equals(fullExtension1) )
							{
							mTvDisplayName1_InConference.setText(formattedMetaswitchExtension1);
							mTvExtension1_InConference.setText(strExtension1);
							}
						else{
							mTvDisplayName1_InConference.setText(strDisplayName1);
							mTvExtension1_InConference.setText(formattedMetaswitchExtension1);
						}
						
						if ( strDisplayName2.equals(fullExtension2) )
						{
							mTvDisplayName2_InConference.setText(formattedMetaswitchExtension2);
							mTvExtension2_InConference.setText(strExtension2);
						}
						else
							{
								mTvDisplayName2_InConference.setText(strDisplayName2);
								mTvExtension2_InConference.setText(formattedMetaswitchExtension2);
							}
					}
					else if ( Utils.isPhytter() ) {
						if ( strDisplayName1.equals(fullExtension1) )
						{	
							mTvDisplayName1_InConference.setText(fullExtension1);
							mTvExtension1_InConference.setText(emptyExtension1);
						}
						else{
							mTvDisplayName1_InConference.setText(strDisplayName1);
							mTvExtension1_InConference.setText(strExtension1);
						}
						
						if ( strDisplayName2.equals(fullExtension2) )
						{
							mTvDisplayName2_InConference.setText(fullExtension2);
							mTvExtension2_InConference.setText(emptyExtension2);
						}
						else{
							mTvDisplayName2_InConference.setText(strDisplayName2);
							mTvExtension2_InConference.setText(strExtension2);
						}	
					}
					else {
						if ( strDisplayName1.equals(fullExtension1) )
							{ 
							mTvDisplayName1_InConference.setText(formatPhoneNumber(fullExtension1, mPhoneTab.getDefaultPhoneNumberSeparator()));
							mTvExtension1_InConference.setText(emptyExtension1);
							}
						else{
							mTvDisplayName1_InConference.setText(strDisplayName1);
							mTvExtension1_InConference.setText(formatPhoneNumber(strExtension1, mPhoneTab.getDefaultPhoneNumberSeparator()));
						}
						
						if ( strDisplayName2.equals(fullExtension2) )
							{
							mTvDisplayName2_InConference.setText(formatPhoneNumber(fullExtension2, mPhoneTab.getDefaultPhoneNumberSeparator()));
							mTvExtension2_InConference.setText(emptyExtension2);
							}
						else
							{
								mTvDisplayName2_InConference.setText(strDisplayName2);
								mTvExtension2_InConference.setText(formatPhoneNumber(strExtension2, mPhoneTab.getDefaultPhoneNumberSeparator()));
							}
					}					
				}
				
				// Codec
				final String strMediaCodec1 = mCall1.getMediaCodec();
				final String strMediaCodec2 = mCall2.getMediaCodec();
				final Boolean isEncrypted1 = mCall1.getIsAudioEncrypted();
				final Boolean isEncrypted2 = mCall2.getIsAudioEncrypted();
				{
					// Codec text per call, encrypted or plain. Each if unboxes the Boolean from
					// getIsAudioEncrypted.
					String strCodecToShow1 = new String("");
					if ( isEncrypted1 )
						{
							strCodecToShow1 = LocalString.getStr(R.string.tEncryptedCodec, strMediaCodec1);
						}
					else
						{
							strCodecToShow1 = LocalString.getStr(R.string.tCodec, strMediaCodec1);
						}
					
					String strCodecToShow2 = new String("");
					if ( isEncrypted2 )
						{
							strCodecToShow2 = LocalString.getStr(R.string.tEncryptedCodec, strMediaCodec2);
						}
					else
						{
							strCodecToShow2 = LocalString.getStr(R.string.tCodec, strMediaCodec2);
						}
					
					mTvCodec1_InConference.setText(strCodecToShow1);
					mTvCodec2_InConference.setText(strCodecToShow2);
				}
				
				// Pictures
				Bitmap contactImage1 = null;
				if ( mCall1.getRemotePhoto() != null )
					{
						contactImage1 = mCall1.getPhoto();
					}
				if ( contactImage1 != null )
					mIvPicture1_InConference.setImageBitmap(contactImage1);
				else
					mIvPicture1_InConference.setImageResource(R.drawable.company_avatar);
				
				Bitmap contactImage2 = null;
				if ( mCall2.getRemotePhoto() != null )
					{
						contactImage2 = mCall2.getPhoto();
					}
				if ( contactImage2 != null )
					mIvPicture2_InConference.setImageBitmap(contactImage2);
				else
					mIvPicture2_InConference.setImageResource(R.drawable.company_avatar);
				
				boolean bSpeakerphoneOn =
				    SipStackManager.getInstance().getSoundManager().isSpeakerphoneOn();
				mTibSpeakerphone_InConference.setChecked(bSpeakerphoneOn);
				boolean bMicrMuteOn = mPhoneTab.getPhoneUiController().isMicrophoneMuted();
				mTibMute_InConference.setChecked(bMicrMuteOn);
				// The hold toggle follows mCall1 only; the conference hold button then holds or
				// resumes both calls together.
				mTibHoldCall_InConference.setChecked(mCall1.getOnHold());
				
				final ISettingsUiCtrlActions settings =
				    mPhoneTab.getUiController().getSettingsUICBase().getUICtrlEvents();
				final boolean audioMetersVisible =
				    settings.getBool(ESetting.FeatureAudioMeters)
				        && settings.getBool(ESetting.ShowAudioMeters);
				mIvSpeakVuMeter_InConference.setVisibility(audioMetersVisible ? View.VISIBLE : View.GONE);
				mIvMicVuMeter_InConference.setVisibility(audioMetersVisible ? View.VISIBLE : View.GONE);
				
				_updateRecordingIndicator(
				    mIvRecordingIndicator_InConference,
				    mPhoneTab.getPhoneUiController().isCallRecordingActive());
				
				// Labels
				{
					String strCallState1;
					// Conference labels show only remote hold or in-conference. There is no
					// local-hold text and no upper-casing here.
					if ( mCall1.getRemoteHold() )
						strCallState1 = LocalString.getStr(R.string.tOnHoldbyOtherParty);
					else
						strCallState1 = LocalString.getStr(R.string.tInConference);
					mTvCallState1_InConference.setText(strCallState1);
					
					String strCallState2;
					if ( mCall2.getRemoteHold() )
						strCallState2 = LocalString.getStr(R.string.tOnHoldbyOtherParty);
					else
						strCallState2 = LocalString.getStr(R.string.tInConference);
					mTvCallState2_InConference.setText(strCallState2);
				}
				
				mPhoneTab.getFrameLayout().addView(mInConferenceLayout);
			}
		
		// ==========================================
		
		@Override
		public void onClick(View v)
			{
				// Hangup on the single layout targets mCall1. A false result, or no call at all,
				// posts the call-error message to the status bar.
				if ( v.getId() == R.id.ibHangupCall_Incall )
					{
						boolean result = false;
						if ( mCall1 != null )
							{
								result = mPhoneTab.getPhoneUiController().hangup(mCall1.getCallId());
							}
						if ( !result )
							mPhoneTab.getStBarUICtrlEvents().sendNewErrorMsg(
							    LocalString.getStr(R.string.tPhoneTabCallError),
							    StatusMessage.EStatusMsgCategory.PHONE_CATEGORY);
					}
				else if ( v.getId() == R.id.tibHoldCall_Incall )
					{
						// Acts on mCall1's current hold state: it resumes the call if held and
						// holds it otherwise.
						if ( mCall1.getOnHold() )
							mPhoneTab.getPhoneUiController().resume(mCall1.getCallId());
						else
							mPhoneTab.getPhoneUiController().hold(mCall1.getCallId());
					}
				else if ( v.getId() == R.id.ibVideo_Incall )
					{
						mPhoneTab.showScreen(EPhoneScreen.eInCallVideoPhoneScreen);
					}
				else if ( v.getId() == R.id.tibSpeakerphone_Incall )
					{
						// toggleSpeakerphone returns the new state, and the button is set to that
						// value so it matches the audio route.
						boolean bSpeakerphoneOn =
						    SipStackManager.getInstance().getSoundManager().toggleSpeakerphone();
						mTibSpeakerphone_Incall.setChecked(bSpeakerphoneOn);
					}
				else if ( v.getId() == R.id.tibMute_Incall )
					{
						boolean bMicrMuteOn = mPhoneTab.getPhoneUiController().isMicrophoneMuted();
						// Mute is toggled from the controller's state, not the button's, and the
						// button is then set to match.
						bMicrMuteOn = !bMicrMuteOn ? true : false; // toggle mute state
						mPhoneTab.getPhoneUiController().setMicrophoneMute(bMicrMuteOn);
						mTibMute_Incall.setChecked(bMicrMuteOn);
					}
				else if ( v.getId() == R.id.ibAddCall_Incall )
					{
						mPhoneTab.showScreen(EPhoneScreen.eInCallAddPhoneScreen);
					}
				else if ( v.getId() == R.id.ibDtmfKeypad_Incall )
					{
						mPhoneTab.showScreen(EPhoneScreen.eInCallKeypadPhoneScreen);
					}
				else if ( v.getId() == R.id.tibMute_IncallAndHold )
					{
						boolean bMicrMuteOn = mPhoneTab.getPhoneUiController().isMicrophoneMuted();
						bMicrMuteOn = !bMicrMuteOn ? true : false; // toggle mute state
						mPhoneTab.getPhoneUiController().setMicrophoneMute(bMicrMuteOn);
						mTibMute_IncallAndHold.setChecked(bMicrMuteOn);
					}
				else if ( v.getId() == R.id.tibSpeakerphone_IncallAndHold )
					{
						boolean bSpeakerphoneOn =
						    SipStackManager.getInstance().getSoundManager().toggleSpeakerphone();
						mTibSpeakerphone_IncallAndHold.setChecked(bSpeakerphoneOn);
					}
				else if ( v.getId() == R.id.ibHangupCall_IncallAndHold )
					{
						boolean bRes = false;
						// Example: with mCall2 active and mCall1 held, mCall2 is hung up. If
						// mCall2 is held or null, mCall1 is hung up instead.
						if ( mCall2 != null && !mCall2.getOnHold() )
							{
								bRes = mPhoneTab.getPhoneUiController().hangup(mCall2.getCallId());
							}
						else if ( mCall1 != null )
							{
								bRes = mPhoneTab.getPhoneUiController().hangup(mCall1.getCallId());
							}
						if ( !bRes )
							mPhoneTab.getStBarUICtrlEvents().sendNewErrorMsg(
							    LocalString.getStr(R.string.tPhoneTabCallError),
							    StatusMessage.EStatusMsgCategory.PHONE_CATEGORY);
					}
				
				else if ( v.getId() == R.id.ibConference_IncallAndHold )
					{
						// Each held call is resumed first, and the conference request is sent two
						// seconds later.
						if ( mCall1 != null && mCall1.getOnHold() )
							mPhoneTab.getPhoneUiController().resume(mCall1.getCallId());
						if ( mCall2 != null && mCall2.getOnHold() )
							mPhoneTab.getPhoneUiController().resume(mCall2.getCallId());
						
						// Handler() binds to the looper of the thread running onClick. The
						// runnable reads mCall1 and mCall2 when it runs, so if showIncallScreen
						// has set mCall2 to null in the meantime, the error message is posted
						// instead.
						new Handler().postDelayed(new Runnable()
							{
								@Override
								public void run()
									{
										if ( mCall1 != null && mCall2 != null )
											mPhoneTab.getPhoneUiController().conference(mCall1.getCallId(), mCall2.getCallId());
										else
											{
												Log.e(
												    LOG_TAG,
												    "InCallPhoneScreen2::onClick() - "
												        + ( mCall1 == null ? "mCall1 is null" : "mCall2 is null" ));
												mPhoneTab.getStBarUICtrlEvents().sendNewErrorMsg(
												    LocalString.getStr(R.string.tPhoneTabConferenceNotAllowed),
												    StatusMessage.EStatusMsgCategory.PHONE_CATEGORY);
											}
									}
							}, 2000);
					}
				else if ( v.getId() == R.id.ibTransferCall_IncallAndHold )
					{
						// transferReplace gets the held call's id first and the other call's id
						// second: (mCall1, mCall2) when mCall1 is held, otherwise (mCall2,
						// mCall1).
						mPhoneTab.getStBarUICtrlEvents().sendNewStatusMsg(
						    LocalString.getStr(R.string.tPhoneTabTransferingCall),
						    StatusMessage.EStatusMsgCategory.PHONE_CATEGORY);
						mPhoneTab.getPhoneUiController().transferReplace(
						    mCall1.getOnHold() ? mCall1.getCallId() : mCall2.getCallId(),
						    mCall1.getOnHold() ? mCall2.getCallId() : mCall1.getCallId());
					}
				else if ( v.getId() == R.id.ibSwap_IncallAndHold )
					{
						// The top call is found through mActiveCallId. If it is on hold, the other
						// call is resumed; otherwise the controller's swap is used.
						CallData incallCall = mCall1.getCallId() == mActiveCallId ? mCall1 : mCall2;
						CallData onholdCall = mCall1.getCallId() == mActiveCallId ? mCall2 : mCall1;
						
						if ( incallCall.getOnHold() )
							mPhoneTab.getPhoneUiController().resume(onholdCall.getCallId());
						else
							mPhoneTab.getPhoneUiController().swap();
					}
				else if ( v.getId() == R.id.ibDtmfKeypad_IncallAndHold )
					{
						mPhoneTab.showScreen(EPhoneScreen.eInCallKeypadPhoneScreen);
					}
				else if ( v.getId() == R.id.tibHoldCall_IncallAndHold )
					{
						CallData incallCall = mCall1.getCallId() == mActiveCallId ? mCall1 : mCall2;
						if ( incallCall.getOnHold() )
							mPhoneTab.getPhoneUiController().resume(incallCall.getCallId());
						else
							mPhoneTab.getPhoneUiController().hold(incallCall.getCallId());
					}
				else if ( v.getId() == R.id.ibVideo_IncallAndHold )
					{
						mPhoneTab.showScreen(EPhoneScreen.eInCallVideoPhoneScreen);
					}
				else if ( v.getId() == R.id.ibHangupAllCalls_InConference )
					{
						boolean bResult = mPhoneTab.getPhoneUiController().hangupAll();
						if ( !bResult )
							mPhoneTab.getStBarUICtrlEvents().sendNewErrorMsg(
							    LocalString.getStr(R.string.tPhoneTabCallError),
							    StatusMessage.EStatusMsgCategory.PHONE_CATEGORY);
					}
				else if ( v.getId() == R.id.ibSplit_InConference )
					{
						// Splits first, then restores the pre-conference pattern. If mCall2 was
						// held before joining, it is held again and mCall1 resumed; otherwise
						// mCall1 is held and mCall2 resumed. An exception is logged and not
						// rethrown, so the steps after it are skipped.
						try
							{
								mPhoneTab.getPhoneUiController().splitConference(mCall1.getCallId(), mCall2.getCallId());
								if ( mCall2.getPreConfHold() )
									{
										mPhoneTab.getPhoneUiController().hold(mCall2.getCallId());
										mPhoneTab.getPhoneUiController().resume(mCall1.getCallId());
									}
								else
									{
										mPhoneTab.getPhoneUiController().hold(mCall1.getCallId());
										mPhoneTab.getPhoneUiController().resume(mCall2.getCallId());
									}
							}
						catch ( Exception e )
							{
								Log.e(LOG_TAG, "splitConference exception - " + e);
							}
					}
				else if ( v.getId() == R.id.tibMute_InConference )
					{
						boolean bMicrMuteOn = mPhoneTab.getPhoneUiController().isMicrophoneMuted();
						bMicrMuteOn = !bMicrMuteOn ? true : false; // toggle mute state
						mPhoneTab.getPhoneUiController().setMicrophoneMute(bMicrMuteOn);
						mTibMute_InConference.setChecked(bMicrMuteOn);
					}
				else if ( v.getId() == R.id.tibHoldCall_InConference )
					{
						Log.e("123", "clicked tibHoldCall_InConference");
						// Both calls follow mCall1's state: if mCall1 is held, both are resumed,
						// otherwise both are held.
						if ( mCall1.getOnHold() )
							{
								mPhoneTab.getPhoneUiController().resume(mCall1.getCallId());
								mPhoneTab.getPhoneUiController().resume(mCall2.getCallId());
							}
						else
							{
								mPhoneTab.getPhoneUiController().hold(mCall1.getCallId());
								mPhoneTab.getPhoneUiController().hold(mCall2.getCallId());
							}
					}
				else if ( v.getId() == R.id.tibSpeakerphone_InConference )
					{
						boolean bSpeakerphoneOn =
						    SipStackManager.getInstance().getSoundManager().toggleSpeakerphone();
						mTibSpeakerphone_InConference.setChecked(bSpeakerphoneOn);
					}
				else if ( v.getId() == R.id.ibDtmfKeypad_InConference )
					{
						mPhoneTab.showScreen(EPhoneScreen.eInCallKeypadPhoneScreen);
					}
				else
					{
						// Reached by any registered view whose id has no branch above.
						Log.e(LOG_TAG, "onClick(), error: unexpected button pressed !");
					}
			}
		
		// =========================================
		
		@Override
		public void onTimeout()
			{
				
				// A period of 0 means showScreen has not computed one or onDestroyUI has reset it.
				if ( mTickingTimerPeriod == 0 )
					{
						Log.e(LOG_TAG, "onTimeout() timer period = 0, exiting");
						return;
					}
				
				// Meters are animated only at periods below one second. At exactly one second,
				// every tick is a per-second tick.
				final boolean updateVuMeters = mTickingTimerPeriod < sTickingTimerDefaultPeriod;
				boolean updateOnEachSecond;
				if ( updateVuMeters )
					{
						// Example: a 60 ms period gives 1000/60 = 16 ticks per cycle. The counter
						// runs from 0 to 15, and only ticks where it reads 0 do the per-second
						// work, so that work runs every 960 ms.
						updateOnEachSecond = ( mTickingCounter == 0 );
						final int ticksInDefaultPeriod = sTickingTimerDefaultPeriod / mTickingTimerPeriod;
						mTickingCounter++;
						if ( mTickingCounter >= ticksInDefaultPeriod )
							mTickingCounter = 0;
					}
				else
					updateOnEachSecond = true;
				
				if ( updateOnEachSecond )
					{
						_onEachSecond();
						// The one-argument form blinks the indicator while recording by inverting
						// it on each call, and turns it off once after recording stops.
						_updateRecordingIndicator(mCurrIvRecordingIndicator);
					}
				
				if ( updateVuMeters )
					{
						// Getting and setting mic VU meter drawable
						int scaledMicSignal = _getScaledMicSignalValue();
						// The segment count 0 to 11 is used directly as the array index.
						Drawable micVuMeterDrawable = mMicVuMeterDrawables.getDrawable(scaledMicSignal);
						mCurrIvMicVuMeter.setImageDrawable(micVuMeterDrawable);
						
						// Getting and setting speaker VU meter drawable
						int scaledSpeakSignal = _getScaledSpeakerSignalValue();
						Drawable speakVuMeterDrawable =
						    mSpeakVuMeterDrawables.getDrawable(scaledSpeakSignal);
						mCurrIvSpeakVuMeter.setImageDrawable(speakVuMeterDrawable);
					}
			}
		
		// =========================================
		
		private void _onEachSecond()
			{
				// One uptime reading is shared by both calls' times, so the two counters stay in
				// step.
				long uptime = SystemClock.uptimeMillis();
				
				// Checking whether CallData state is Disconnected. If yes, move it to idle
				if ( mCall1.getCallState() == ICallStateObserver.ECallStates.STATE_DISCONNECTED )
					mPhoneTab.getPhoneUiController().idle(mCall1.getCallId());
				
				String formattedMinutesAndSeconds1 =
				    getFormattedCallTime(mCall1.getCallTimer(), uptime);
				// Only the current layout's views are written, and mCall2 is read only in the
				// two-call layouts.
				switch ( mCurrentIncallLayout )
					{
						case eIncall:
						{
							mTvTime_Incall.setText(formattedMinutesAndSeconds1);
						}
							break;
						
						case eInConference:
						case eIncallAndHold:
						{
							if ( mCall2 == null )
								Log.e("UI", "it is not expected that mCall2==null !!!");
							
							// Checking whether CallData state is Disconnected. If yes, move it to idle
							if ( mCall2.getCallState() == ICallStateObserver.ECallStates.STATE_DISCONNECTED )
								mPhoneTab.getPhoneUiController().idle(mCall2.getCallId());
							
							String formattedMinutesAndSeconds2 =
							    getFormattedCallTime(mCall2.getCallTimer(), uptime);
							
							if ( mCurrentIncallLayout == EIncallLayout.eInConference )
								{
									mTvTime1_InConference.setText(formattedMinutesAndSeconds1);
									mTvTime2_InConference.setText(formattedMinutesAndSeconds2);
								}
							else if ( mCurrentIncallLayout == EIncallLayout.eIncallAndHold )
								{
									// In the active-plus-held layout, the top slot belongs to the
									// call whose id is mActiveCallId, so the two time strings are
									// placed by that id. The top time is blank while that call is
									// neither confirmed nor on hold, matching
									// showIncallAndHoldScreen.
									if ( mActiveCallId == mCall1.getCallId() )
										{
											if ( mCall1.getCallState() == ICallStateObserver.ECallStates.STATE_CONFIRMED
											        || mCall1.getCallState() == ICallStateObserver.ECallStates.STATE_ON_HOLD)
												mTvTime1_IncallAndHold.setText(formattedMinutesAndSeconds1);
											else
												mTvTime1_IncallAndHold.setText("");
											mTvTime2_IncallAndHold.setText(formattedMinutesAndSeconds2);
										}
									else
										{
											if ( mCall2.getCallState() == ICallStateObserver.ECallStates.STATE_CONFIRMED
											        || mCall2.getCallState() == ICallStateObserver.ECallStates.STATE_ON_HOLD)
												{
													mTvTime1_IncallAndHold
													    .setText(formattedMinutesAndSeconds2);
												}
											else
												mTvTime1_IncallAndHold.setText("");													
											mTvTime2_IncallAndHold.setText(formattedMinutesAndSeconds1);
										}
								}
						}
							break;
					}
				
				// The volume watch below runs only when the Utils device check is true and the SDK
				// level is 8 or lower; in every other case the method ends here.
				if ( !Utils.isSamsung() || Build.VERSION.SDK_INT > 8 )
					return;
				
				Context context = mPhoneTab.getMainAct();
				AudioManager amanager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
				int curVolume = amanager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
				// The first reading only records the level. Later readings are compared with the
				// last one: a rise calls changeVolume(2.0f), a fall calls changeVolume(0.4f), and
				// no change does nothing. The latest level is stored each time.
				if ( mPrevVolumeLevel == -1 )
					{
						Log.d(LOG_TAG, "Samsung first second in call");
						mPrevVolumeLevel = curVolume;
					}
				else
					{
						if ( curVolume > mPrevVolumeLevel )
							{
								Log.d(LOG_TAG, "Samsung in call volume increased");
								mPhoneTab.getPhoneUiController().changeVolume(2.0f);
							}
						else if ( curVolume < mPrevVolumeLevel )
							{
								Log.d(LOG_TAG, "Samsung in call volume decreased");
								mPhoneTab.getPhoneUiController().changeVolume(0.4f);
							}
						mPrevVolumeLevel = curVolume;
					}
			}
		
		@Override
		public void leaveScreen()
			{
				Log.d(LOG_TAG, "InCallPhoneScreen - leaveScreen()");
				// The cancelled task cannot be scheduled again, so a new one is made for the next
				// showScreen; the timer itself stays alive.
				mTickingTask.cancel();
				mTickingTask = new TimeoutTask(this);
			}
		
		@Override
		public void onDestroyUI()
			{
				Log.d(LOG_TAG, "InCallPhoneScreen - onDestroyUI()");
				// Cancels the timer for good and clears the period. No ticks can be scheduled
				// after this, so it must be the last call on this screen.
				mTickingTimer.cancel();
				mTickingTimer = null;
				mTickingTask = null;
				mTickingTimerPeriod = 0;
				mTickingCounter = 0;
			}
		
		@Override
		public EPhoneScreen getScreenType()
			{
				return EPhoneScreen.eInCallPhoneScreen;
			}
		
		/**
		 * Example: a call started 125,400 ms ago gives (125400 + 500) / 1000 = 125 s, shown as 2
		 * minutes 5 seconds. 3,599,600 ms rounds to 3600 s and switches to the hours format as 1,
		 * 0, 0. Both arguments must come from SystemClock.uptimeMillis, which is the clock the
		 * callers pass.
		 */
		private String getFormattedCallTime(long timeWhenCallStarterd, long currentTime)
			{
				// Elapsed call time in seconds, rounded to the nearest second
				long timeToShow1 = ( currentTime - timeWhenCallStarterd + 500 ) / 1000;
				String formattedMinutesAndSeconds;
				if ( timeToShow1 < 3600 )
					formattedMinutesAndSeconds =
					    LocalString.getStr(R.string.minutesAndSeconds, timeToShow1 / 60, timeToShow1 % 60);
				else
					formattedMinutesAndSeconds =
					    LocalString.getStr(
					        R.string.hoursMinutesAndSeconds,
					        timeToShow1 / 3600,
					        timeToShow1 / 60 % 60,
					        timeToShow1 % 60);
				return formattedMinutesAndSeconds;
			}
		
		@Override
		protected void justPresentedToUser()
			{
				// The packet-loss field exists only in the single-call layout, and it is shown or
				// hidden by the setting each time the screen is presented.
				if ( mPhoneTab.getMainAct().getUIController().getSettingsUICBase().getUICtrlEvents()
				    .getBool(ESetting.ShowPacketLoss) )
					mTvPktLoss_Incall.setVisibility(View.VISIBLE);
				else
					mTvPktLoss_Incall.setVisibility(View.GONE);
				
				// The conference layout has no video button, so there is nothing to refresh for
				// it.
				if ( mCurrentIncallLayout == EIncallLayout.eIncall )
					{
						updateVideoBtnVisibilityInCall();
					}
				else if ( mCurrentIncallLayout == EIncallLayout.eIncallAndHold )
					{
						updateVideoBtnVisibilityInCallAndHold();
					}
			}
		
		/**
		 * Example: a rate of 7 shows as 7%. Only the single-call layout has this field.
		 */
		public void updatePacketLossInfo(int rate)
			{
				mTvPktLoss_Incall.setText(rate + "%");
			}
		
		/**
		 * Sets all three overlays whether or not their layout is shown, so switching layouts keeps
		 * the warning. The null checks skip an overlay whose id was not found.
		 */
		@Override
		public void setPoorNetworkQuality(boolean poorQual) {
			if (mPoorNetworkQualityInidicator != null)
				mPoorNetworkQualityInidicator.setVisibility(poorQual?View.VISIBLE:View.GONE);
			if (mPoorNetworkQualityInidicatorInConf != null)
				mPoorNetworkQualityInidicatorInConf.setVisibility(poorQual?View.VISIBLE:View.GONE);
			if (mPoorNetworkQualityInidicatorInCallHold != null)
				mPoorNetworkQualityInidicatorInCallHold.setVisibility(poorQual?View.VISIBLE:View.GONE);
		}
		
		/**
		 * Adds one recording item matching the current state when the recording feature is on, and
		 * always reports the menu as prepared.
		 */
		@Override
		public boolean onPrepareOptionsMenuEx(Menu menu)
			{
				final ISettingsUiCtrlActions settings =
				    mPhoneTab.getUiController().getSettingsUICBase().getUICtrlEvents();
				if ( settings.getBool(ESetting.FeatureCallRecording) )
					{
						if ( mPhoneTab.getPhoneUiController().isCallRecordingActive() )
							menu.add(
							    0,
							    R.id.miTurnOffRecording,
							    0,
							    LocalString.getStr(R.string.tTurnOffRecording)).setIcon(R.drawable.menu_rec);
						else
							menu.add(0, R.id.miTurnOnRecording, 0, LocalString.getStr(R.string.tTurnOnRecording))
							.setIcon(R.drawable.menu_rec);
					}
				return true;
			}
		
		/**
		 * Returns true only when the recording state is actually changed. An item that no longer
		 * matches the state is logged and ignored, and false is returned.
		 */
		@Override
		public boolean onOptionsItemSelectedEx(MenuItem item)
			{
				boolean res = false;
				if ( item.getItemId() == R.id.miTurnOffRecording )
					{
						if ( !mPhoneTab.getPhoneUiController().isCallRecordingActive() )
							Log.e(
							    LOG_TAG,
							    "unexpected case: recording turn off pressed when recording is alaredy off");
						else
							{
								Log.i(LOG_TAG, "User pressed menu item turn off recording");
								
								mPhoneTab.getPhoneUiController().stopCallRecording();
								// Runs right after the controller change, so the indicator shows
								// the new state without waiting for the next tick.
								_updateRecordingIndicator(mCurrIvRecordingIndicator);
								res = true;
							}
					}
				else if ( item.getItemId() == R.id.miTurnOnRecording )
					{
						if ( mPhoneTab.getPhoneUiController().isCallRecordingActive() )
							Log.e(
							    LOG_TAG,
							    "unexpected case: recording turn on pressed when recording is already on");
						else
							{
								Log.i(LOG_TAG, "User pressed menu item turn on recording");
								
								mPhoneTab.getPhoneUiController().startCallRecording();
								_updateRecordingIndicator(mCurrIvRecordingIndicator);
								res = true;
							}
					}
				return res;
			}
		
		/**
		 * Reads the Boolean tag set by the two-argument form; the tag must already be set or the
		 * unboxing throws. Example: recording on with the indicator off turns it on, and the next
		 * call turns it off, so it blinks at the per-second rate. Recording off with the indicator
		 * on turns it off. Both off does nothing.
		 */
		private void _updateRecordingIndicator(ImageView ivRecordingIndicator)
			{
				final boolean bRecOn = mPhoneTab.getPhoneUiController().isCallRecordingActive();
				final boolean bIndicatorIsOn = (Boolean) ivRecordingIndicator.getTag();
				if ( bRecOn || bIndicatorIsOn )
					_updateRecordingIndicator(ivRecordingIndicator, !bIndicatorIsOn);
				
			}
		
		/**
		 * Stores the shown state in the view's tag so the one-argument form can invert it later.
		 */
		private void _updateRecordingIndicator(final ImageView ivRecordingIndicator, final boolean bRecIsOn)
			{
				ivRecordingIndicator.setImageResource(bRecIsOn
				        ? R.drawable.rec_indicator_on
				        : R.drawable.rec_indicator_off);
				ivRecordingIndicator.setTag(new Boolean(bRecIsOn));
			}
		
		/**
		 * Gives all five colored areas the same semi-transparent color from ColorHelper. The ids
		 * must exist, since a null view here would throw.
		 */
		private void _applyColors()
			{
				mIncallLayout.findViewById(R.id.llColoredSemiTransparentArea_Incall)
				    .setBackgroundColor(ColorHelper.getSemitTransparentAreaColor());
				mIncallAndHoldLayout.findViewById(R.id.llColoredSemiTransparentArea1_IncallAndHold)
				    .setBackgroundColor(ColorHelper.getSemitTransparentAreaColor());
				mIncallAndHoldLayout.findViewById(R.id.llColoredSemiTransparentArea2_IncallAndHold)
				    .setBackgroundColor(ColorHelper.getSemitTransparentAreaColor());
				mInConferenceLayout.findViewById(R.id.llColoredSemiTransparentArea1_InConference)
				    .setBackgroundColor(ColorHelper.getSemitTransparentAreaColor());
				mInConferenceLayout.findViewById(R.id.llColoredSemiTransparentArea2_InConference)
				    .setBackgroundColor(ColorHelper.getSemitTransparentAreaColor());
			}
		
		/**
		 * Maps a dB level to a segment count from 0 to 11 by thresholds. Example: -50 is not below
		 * -60 but is below -48, giving 2. -3 gives 10, and 0 or above gives 11. Exactly -96 gives
		 * 0, while any other value below -60, such as -100, gives 1.
		 */
		private static int _getNumberOfSegmentsForDbValue(int valueDb)
			{
				int segments;
				if ( valueDb == -96 )
					segments = 0;
				else if ( valueDb < -60 )
					segments = 1;
				else if ( valueDb < -48 )
					segments = 2;
				else if ( valueDb < -36 )
					segments = 3;
				else if ( valueDb < -24 )
					segments = 4;
				else if ( valueDb < -18 )
					segments = 5;
				else if ( valueDb < -12 )
					segments = 6;
				else if ( valueDb < -9 )
					segments = 7;
				else if ( valueDb < -6 )
					segments = 8;
				else if ( valueDb < -3 )
					segments = 9;
				else if ( valueDb < 0 )
					segments = 10;
				else
					segments = 11;
				
				return segments;
			}
		
		/**
		 * Reads the controller's current microphone level in dB and turns it into an index into
		 * the mic meter images.
		 */
		private int _getScaledMicSignalValue()
			{
				int currentMicLevelDb = mPhoneTab.getPhoneUiController().getCurrentMicrophoneLevelDb();
				return _getNumberOfSegmentsForDbValue(currentMicLevelDb);
			}
		
		/**
		 * Same conversion for the speaker level, indexing the speaker meter images.
		 */
		private int _getScaledSpeakerSignalValue()
			{
				int currentSpeakerLevelDb = mPhoneTab.getPhoneUiController().getCurrentSpeakerLevelDb();
				return _getNumberOfSegmentsForDbValue(currentSpeakerLevelDb);
			}
	}
