/*
 * Runs a dialog for tuning microphone gain on the built-in mic, a wired headset and Bluetooth,
 * each with a vertical bar from 0 to 10. onStart loads the saved gains, starts an audio test on
 * the active device and polls the live transmit level every 50 ms into that bar's secondary
 * progress; onStop ends the test and the polling. A tap on a device image, or a headset or
 * Bluetooth change from the phone UI observer, stops the test on the old device, switches devices
 * and starts the test on the new one. Set stores all three gains and Reset reloads them.
 */
package com.lanvino.voip.ui.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvino.common.connectivity.IConnectivityCtrlObserver;
import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.commlog.ICommLog;
import com.lanvino.common.controller.network.INetworkCtrlObserver;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.common.sdkwrapper.CallManager;
import com.lanvino.common.sdkwrapper.ICallManager;
import com.lanvino.common.sdkwrapper.ICallManager.AudioCaptureDevice;
import com.lanvino.common.sdkwrapper.SipStackManager;
import com.lanvino.voip.R;
import com.lanvino.voip.controller.service.BriaVoipService;
import com.lanvino.voip.ui.VerticalSeekBar;
import com.lanvino.voip.uicontroller.IUIController;
import com.lanvino.voip.uicontroller.phone.IPhoneUIEvents;
import com.lanvino.voip.uicontroller.phone.IPhoneUIObserver;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;

import java.util.HashMap;

public class AudioGainDialog extends Dialog implements View.OnClickListener, VerticalSeekBar.OnSeekBarChangeListener, IPhoneUIObserver {

	private static final String LOG_TAG = "AudioGainDialog";
	
	/**
	 * Delay in milliseconds between transmit-level polls, about 20 updates per second.
	 */
	private static final short UPDATE_INTERVAL = 50;
	
	/* +++ All UI components +++ */
	
	private VerticalSeekBar mVSBMain;
	private VerticalSeekBar mVSBHeadphones;
	private VerticalSeekBar mVSBBluetooth;
	
	private ImageView mivMain;
	private ImageView mivHeadphones;
	private ImageView mivBluetooth;
	
	/* --- All UI components --- */
	
	/*
	 * "true" if called from the wizard else "false"
	 */
	private boolean mCalledFromWizard = false;
	/**
	 * Created on the constructing thread's looper; set to null in onStop and rebuilt in onStart so
	 * the dialog can be shown again.
	 */
	private Handler mSeekBarUpdateHandler; 
	
	/* +++ Controller related objects +++ */
	
	private IUIController mUIController;
	private IPhoneUIEvents mPhoneUiCtrl;
	private ISettingsUiCtrlActions mSettingsUiCtrl;
	private IController mController;
	
	/* --- Controller related objects --- */
	
	
	private ICallManager.AudioCaptureDevice mActiveAudio;
	private CallManager mCallManager;
	/**
	 * Holds exactly the three devices, and every lookup by mActiveAudio depends on the active
	 * device being one of these keys.
	 */
	private HashMap<ICallManager.AudioCaptureDevice, VerticalSeekBar> mAllSeekBars;
	private Context mContext;

	
	/*
	 * The audio gain wizard that followed a dialog called from it is not part of this version; the
	 * flag is only kept and logged.
	 * @param context - current activity context
	 * @param aCalledFromWizard - set if only called from wizard
	 */
	public AudioGainDialog(Context context, boolean aCalledFromWizard) {
		super(context, android.R.style.Theme_NoTitleBar_Fullscreen);

		Log.d(LOG_TAG, "AudioGainDialog called from wizard " + aCalledFromWizard);

		mUIController = BriaVoipService.Instance().getUiController();
		mController = BriaVoipService.Instance().GetController();
		mPhoneUiCtrl = mUIController.getPhoneUICBase().getUICtrlEvents();

		// Registered here but removed in onStop, so headset and Bluetooth changes reach the dialog
		// from construction until it is stopped.
		mUIController.getPhoneUICBase().getObservable().attachObserver(this);

		// Window features must be requested before setContentView adds content, which is why these
		// two calls come first.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.audio_gain);	

		mContext = context;
		mCalledFromWizard = aCalledFromWizard;
		mCallManager = SipStackManager.getInstance().getCallManager();
		mSettingsUiCtrl = mUIController.getSettingsUICBase().getUICtrlEvents();
		mSeekBarUpdateHandler = new Handler();
		
		TextView tvTitle = (TextView) findViewById(R.id.audio_gain_title);
		// Turns the layout's title text to upper case at runtime.
		tvTitle.setText(tvTitle.getText().toString().toUpperCase());
		
		mVSBMain = (VerticalSeekBar) findViewById(R.id.audio_gain_vsb_device);
		mVSBHeadphones = (VerticalSeekBar) findViewById(R.id.audio_gain_vsb_headphones);
		mVSBBluetooth = (VerticalSeekBar) findViewById(R.id.audio_gain_vsb_bluetooth);
		
		mAllSeekBars = new HashMap<ICallManager.AudioCaptureDevice, VerticalSeekBar>();
		mAllSeekBars.put(ICallManager.AudioCaptureDevice.MIC, mVSBMain);
		mAllSeekBars.put(ICallManager.AudioCaptureDevice.HEADSET, mVSBHeadphones);
		mAllSeekBars.put(ICallManager.AudioCaptureDevice.BLUETOOTH, mVSBBluetooth);
		
		for (VerticalSeekBar vsb : mAllSeekBars.values()) {
			// Progress 1 is only a placeholder until onStart loads the saved gains. The listener
			// is attached after this call, so these first values reach no handler of this dialog.
			vsb.setMax(10);
			vsb.setProgress(1);
			vsb.setOnSeekBarChangeListener(AudioGainDialog.this);
		}
		
		Button btnSetValues = (Button) findViewById(R.id.audio_gain_btn_set);
		Button btnResetAll = (Button) findViewById(R.id.audio_gain_btn_resetall);
				
		btnSetValues.setOnClickListener(AudioGainDialog.this);
		btnResetAll.setOnClickListener(AudioGainDialog.this);
		
		mivMain = (ImageView) findViewById(R.id.audio_gain_image_device);
		mivHeadphones = (ImageView) findViewById(R.id.audio_gain_image_headphones);
		mivBluetooth = (ImageView) findViewById(R.id.audio_gain_image_bluetooth);
				
		mivMain.setOnClickListener(AudioGainDialog.this);
		mivHeadphones.setOnClickListener(AudioGainDialog.this);
		mivBluetooth.setOnClickListener(AudioGainDialog.this);
				
		// Starts on MIC; onStart does not reset this, so a dialog shown again keeps the last
		// chosen device.
		mActiveAudio = ICallManager.AudioCaptureDevice.MIC;
	}

	public AudioGainDialog(Context context) {
		this(context, false);
	}

	@Override
	protected void onStart() {
		super.onStart();
		if (mSeekBarUpdateHandler == null) {
			mSeekBarUpdateHandler = new Handler();
		}
		// Loads the saved gains, then starts the test and the polling loop, then enables bars only
		// for the devices connected now.
		resetValues();
		mCallManager.startAudioTest(mActiveAudio);
		startActiveSeekBarProgressUpdateProcess();
		checkConnectedDevices();
	}

	@Override
	protected void onStop() {
		mUIController.getPhoneUICBase().getObservable().detachObserver(this);
		// Stops the test on whichever device is active now, since every switch stops the old
		// device before changing it.
		mCallManager.stopAudioTest(mActiveAudio);
		// Removing the pending runnable breaks the 50 ms loop; without this, the next run would
		// call postDelayed on the null handler.
		mSeekBarUpdateHandler.removeCallbacks(mSeekBarUpdateRunnable);
		mSeekBarUpdateHandler = null;
		super.onStop();
	}

	/*
	 * Change selected input device
	 * @param aActiveAudio
	 */
	private void setActiveAudio(ICallManager.AudioCaptureDevice aActiveAudio) {
		// Returns early when the device is unchanged, so callers still restart the test on the
		// same device but no thumbs are redrawn.
		if(aActiveAudio == mActiveAudio) return;
		Drawable thumb = mContext.getResources().getDrawable(R.drawable.seekbar_thumb);
		Drawable thumbSelected = mContext.getResources().getDrawable(R.drawable.seekbar_thumb_selected);
		
		// get current main and set it inactive
		VerticalSeekBar lvsbExMain = mAllSeekBars.get(mActiveAudio);		
		lvsbExMain.setThumb(thumb);
		int progressExMain = lvsbExMain.getProgress();
		
		// get new main and set it active
		mActiveAudio = aActiveAudio;
		VerticalSeekBar lvsbNewActive = mAllSeekBars.get(mActiveAudio);
		lvsbNewActive.setThumb(thumbSelected);		
		int progressNewMain = lvsbNewActive.getProgress();
		
		// change and restore the progress of both seek bars so they redraw with the new thumbs
		lvsbExMain.setProgress(progressExMain != 0 ? 0 : 10);
		lvsbNewActive.setProgress(progressNewMain != 0 ? 0 : 10);
		
		lvsbExMain.setProgress(progressExMain);
		lvsbNewActive.setProgress(progressNewMain);
		// The old bar stops receiving the live level, so its secondary progress is cleared to 0
		// rather than left at the last reading.
		lvsbExMain.setSecondaryProgress(0);
	}
	
	/*
	 * Start Handler for updating CurrentTxLevel of active AudioCaptureDevice
	 */
	private void startActiveSeekBarProgressUpdateProcess() {
		// Each run reads the current level, shows it on the active bar and posts
		// mSeekBarUpdateRunnable, which calls this method again, so the loop repeats every 50 ms
		// until onStop removes the callback.
		VerticalSeekBar vsbActive = mAllSeekBars.get(mActiveAudio);
		int current = mCallManager.getCurrentTxLevel();
		vsbActive.setSecondaryProgress(current);
		mSeekBarUpdateHandler.postDelayed(mSeekBarUpdateRunnable, UPDATE_INTERVAL);
	}
	
	/**
	 * Field initializers run before the constructor body, so this runnable exists before onStart
	 * first posts it.
	 */
	private final Runnable mSeekBarUpdateRunnable = new Runnable() {
		
		@Override
		public void run() {
			startActiveSeekBarProgressUpdateProcess();
		}
	};
	
	/*
	 * onClick for Set-button, saves gain levels to the settings
	 */
	private void saveValues() {
		// Each device's progress, from 0 to 10, is stored as its own setting, whichever device is
		// active.
		mSettingsUiCtrl.set(ESetting.AudioGainMain, mAllSeekBars.get(AudioCaptureDevice.MIC).getProgress());		
		mSettingsUiCtrl.set(ESetting.AudioGainHeadphone, mAllSeekBars.get(AudioCaptureDevice.HEADSET).getProgress());
		mSettingsUiCtrl.set(ESetting.AudioGainBluetooth, mAllSeekBars.get(AudioCaptureDevice.BLUETOOTH).getProgress());
		
		// Records that gains have been saved at least once, next to the three values.
		mSettingsUiCtrl.set(ESetting.AudioGainSet, Boolean.TRUE);

		// The stack keeps one transmit level, the one of the device in use.
		mCallManager.setTxLevel(mAllSeekBars.get(mActiveAudio).getProgress());
	}
	
	/*
	 * onClick for Reset-button, sets the gain levels back to the gain levels stored in the settings
	 */
	private void resetValues() {
		// Only the bars change here; the live transmit level is not set directly, and nothing is
		// written back to the settings.
		int agMainVal = mSettingsUiCtrl.getInt(ESetting.AudioGainMain);
		int agHeadphonesVal = mSettingsUiCtrl.getInt(ESetting.AudioGainHeadphone);
		int agBluetoothMainVal = mSettingsUiCtrl.getInt(ESetting.AudioGainBluetooth);
		
		mAllSeekBars.get(ICallManager.AudioCaptureDevice.MIC).setProgress(agMainVal);
		mAllSeekBars.get(ICallManager.AudioCaptureDevice.HEADSET).setProgress(agHeadphonesVal);
		mAllSeekBars.get(ICallManager.AudioCaptureDevice.BLUETOOTH).setProgress(agBluetoothMainVal);
	}
	
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.audio_gain_image_device:
			// The stop must run before setActiveAudio, which changes mActiveAudio; in the other
			// order the test would be stopped on the new device instead of the old one.
			mCallManager.stopAudioTest(mActiveAudio);
			setActiveAudio(AudioCaptureDevice.MIC);
			mCallManager.startAudioTest(mActiveAudio);
			break;
		case R.id.audio_gain_image_headphones:
			mCallManager.stopAudioTest(mActiveAudio);
			setActiveAudio(AudioCaptureDevice.HEADSET);
			mCallManager.startAudioTest(mActiveAudio);
			break;
		case R.id.audio_gain_image_bluetooth:
			mCallManager.stopAudioTest(mActiveAudio);
			setActiveAudio(AudioCaptureDevice.BLUETOOTH);
			mCallManager.startAudioTest(mActiveAudio);
			break;
		case R.id.audio_gain_btn_resetall:
			resetValues();
			break;
		case R.id.audio_gain_btn_set:
			saveValues();
			break;

		default:
			break;
		}
	}

	// start VerticalSeekBar events
	@Override
	public void onProgressChanged(VerticalSeekBar seekBar, int progress, boolean fromUser) {
		// only the active device's bar changes the live level
		if (seekBar == mAllSeekBars.get(mActiveAudio)) {
			// fromUser is ignored, so a change on the active bar reaches setTxLevel whether it
			// came from a drag or from code, as long as the bar reports it.
			mCallManager.setTxLevel(progress);
		}
	}

	@Override
	public void onStartTrackingTouch(VerticalSeekBar seekBar) {
		// nothing to do here
	}

	@Override
	public void onStopTrackingTouch(VerticalSeekBar seekBar) {
		// nothing to do here
	}
	
	// end VerticalSeekBar events

	// start BluetoothCtrlObserver events

	@Override
	public void onWiredHeadsetStateChanged(boolean state) {
		Log.d(LOG_TAG, "onWiredHeadsetStateChanged: " + state);
		// Enables or disables the bars first, then switches: plugging in selects HEADSET, and
		// unplugging falls back to MIC even when Bluetooth was the active device.
		checkConnectedDevices();
		if (state == true) {
			mCallManager.stopAudioTest(mActiveAudio);
			setActiveAudio(AudioCaptureDevice.HEADSET);
			mCallManager.startAudioTest(mActiveAudio);
		} else {
			mCallManager.stopAudioTest(mActiveAudio);
			setActiveAudio(AudioCaptureDevice.MIC);
			mCallManager.startAudioTest(mActiveAudio);
		}
	}
	
	@Override
	public void onBlueToothStateChanged(boolean state) {
		Log.d(LOG_TAG, "onBluetoothStateChanged: " + state);
		// Connecting Bluetooth selects BLUETOOTH, and disconnecting falls back to MIC even when a
		// wired headset is plugged in.
		checkConnectedDevices();
		if (state == true) {
			mCallManager.stopAudioTest(mActiveAudio);
			setActiveAudio(AudioCaptureDevice.BLUETOOTH);
			mCallManager.startAudioTest(mActiveAudio);
		} else {
			mCallManager.stopAudioTest(mActiveAudio);
			setActiveAudio(AudioCaptureDevice.MIC);
			mCallManager.startAudioTest(mActiveAudio);
		}
	}

	// end BluetoothCtrlObserver events
	
	/*
	 * Check available input devices on status change
	 */
	private void checkConnectedDevices() {
		// MIC is never disabled; only the headset and Bluetooth bars and images follow what the
		// phone controller reports.
		boolean headsetPlugged = mPhoneUiCtrl.isHeadsetPlugged();
		mVSBHeadphones.setEnabled(headsetPlugged);
		mivHeadphones.setEnabled(headsetPlugged);

		boolean bluetoothOn = mPhoneUiCtrl.isBluetoothConnected();
		mVSBBluetooth.setEnabled(bluetoothOn);
		mivBluetooth.setEnabled(bluetoothOn);		
	}

	// need empty implementations because of implemented IPhoneUIObserver
	@Override
	public void onPhoneStatusChanged(IPhoneUIEvents.EPhoneUIState uiState, Object[] objects) {}

	/**
	 * Other phone, call and network events are ignored; only headset and Bluetooth changes affect
	 * this dialog.
	 */
	@Override
	public void onPhoneUIShutdown() {}

	@Override
	public void onNewCommLog(ICommLog log) {}

	@Override
	public void onGoodQualityProven() {}

	@Override
	public void onPktLossInfo(int aPktLossPercent) {}

	@Override
	public void onNoAudioFix(CallData callData,
	    INetworkCtrlObserver.EConnType newState) {}

	@Override
	public void onSetPhoneNumber(String aPhoneNumber) {}
	
	@Override
	public void onSetAddCallPhoneNumber(String number) {}

	@Override
	public void onPoorNetworkQuality(boolean isPoorNetworkQuality) {}

	@Override
	public void onDataConnectionStatusChanged(INetworkCtrlObserver.EConnType aNetConnType) {}

	@Override
	public void OnCallDataUpdated(CallData callData) {}

	@Override
	public void onServiceStatusChanged(IConnectivityCtrlObserver.EServiceState status) {}

	@Override
	public void onNativeCallTerminated() {}

	@Override
	public void onCallQualityChanged(int quality) {}

	@Override
	public void onForceCallUi() {}

	@Override
	public void onMicrophoneMuteStateChanged() {}

	@Override
	public void onMissedCall() {}

	@Override
	public void onUIEventCallback(int eventId, Object[] params) {}
	
}
