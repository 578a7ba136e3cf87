/*
 * Lets the user set the capture gain for the device mic, a headset and Bluetooth with three
 * vertical seek bars ranging from 0 to 10. One device is active at a time. Its audio test runs in
 * CallManager, a handler polls its current transmit level every 50 ms into the active bar's
 * secondary progress, and dragging that bar changes its level live. Set stores all three bars in
 * settings and pushes them to CallManager, while Reset all reloads the bars from settings.
 * onCreate builds the bars, onConnected loads the values and starts the test and polling, and
 * onDestroy stops both.
 */
package com.lanvino.voip.ui;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.suainterface.CallManager;
import com.lanvino.common.suainterface.ICallManager;
import com.lanvino.common.util.BriaPreferenceActivity;
import com.lanvino.common.util.Utils;
import com.lanvino.voip.R;
import com.lanvino.voip.controller.service.BriaVoipService;
import com.lanvino.voip.uicontroller.IUIController;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;

import java.util.HashMap;

public class AudioGainPreferenceActivity extends
        BriaPreferenceActivity<BriaVoipService, IUIController> implements
        View.OnClickListener, VerticalSeekBar.OnSeekBarChangeListener {

    /**
     * Milliseconds between polls of the active device's transmit level.
     */
    private static final short UPDATE_INTERVAL = 50;
    private CallManager mCallManager;
    /**
     * One bar per capture device; every device-to-bar lookup goes through this map.
     */
    private HashMap<ICallManager.AudioCaptureDevice, VerticalSeekBar> mAllSeekBars;
    
    /**
     * Device whose audio test is running and whose bar shows the live level; it is MIC after
     * onCreate.
     */
    private ICallManager.AudioCaptureDevice mActiveAudio;
    private Handler mSeekBarUpdateHandler;
    
    /**
     * Each run reposts itself through startActiveSeekBarProgressUpdateProcess, so polling
     * continues until onDestroy removes the callback.
     */
    private final Runnable mSeekBarUpdateRunnable = new Runnable() {
        @Override
        public void run() {
            startActiveSeekBarProgressUpdateProcess();
        }
    };

    private ISettingsUiCtrlActions mSettingsUiCtrl;
    private IUIController mUiController;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The window feature and theme are set before super.onCreate and setContentView, because
        // Android reads them when the window content is built.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (Utils.isSamsungP1000() == true) {
        	setTheme(R.style.SamsungP1000PrefActTheme);
        } else {
        	setTheme(R.style.CustomTheme);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_gain);
        
        mCallManager = CallManager.getInstance();
        mSeekBarUpdateHandler = new Handler();
        
        TextView tvTitle = (TextView)findViewById(R.id.audio_gain_title);
        tvTitle.setText(tvTitle.getText().toString().toUpperCase());
        
        VerticalSeekBar mVSBMain = (VerticalSeekBar) findViewById(R.id.audio_gain_vsb_device);
        VerticalSeekBar mVSBHeadphones = (VerticalSeekBar) findViewById(R.id.audio_gain_vsb_headphones);
        VerticalSeekBar mVSBBluetooth = (VerticalSeekBar) findViewById(R.id.audio_gain_vsb_bluetooth);
        
        mAllSeekBars = new HashMap<ICallManager.AudioCaptureDevice, VerticalSeekBar>();
        mAllSeekBars.put(ICallManager.AudioCaptureDevice.MIC, mVSBMain);
        mAllSeekBars.put(ICallManager.AudioCaptureDevice.HEADSET, mVSBHeadphones);
        mAllSeekBars.put(ICallManager.AudioCaptureDevice.BLUETOOTH, mVSBBluetooth);

        // Each bar starts at 1 out of 10 until onConnected loads the stored values.
        for (VerticalSeekBar vsb : mAllSeekBars.values()) {
            vsb.setMax(10);
            vsb.setProgress(1);
            vsb.setOnSeekBarChangeListener(this);
        }
        
        Button btnSetValues = (Button) findViewById(R.id.audio_gain_btn_set);
        Button btnResetAll = (Button) findViewById(R.id.audio_gain_btn_resetall);

        btnSetValues.setOnClickListener(this);
        btnResetAll.setOnClickListener(this);

        ImageView ivMain = (ImageView) findViewById(R.id.audio_gain_image_device);
        ImageView ivHeadphones = (ImageView) findViewById(R.id.audio_gain_image_headphones);
        ImageView ivBluetooth = (ImageView) findViewById(R.id.audio_gain_image_bluetooth);

        ivMain.setOnClickListener(this);
        ivHeadphones.setOnClickListener(this);
        ivBluetooth.setOnClickListener(this);
        
        mActiveAudio = ICallManager.AudioCaptureDevice.MIC;
    }

    @Override
    protected void onConnected(IUIController controller) {
        mUiController = controller;
        mSettingsUiCtrl = mUiController.getSettingsUICBase().getUICtrlEvents();

        // resetValues needs mSettingsUiCtrl, so it can only run once the controller is connected;
        // the test then starts on the default active device.
        resetValues();
        mCallManager.startAudioTest(mActiveAudio);
        startActiveSeekBarProgressUpdateProcess();
    }
    
    @Override
    protected void onDestroy() {
        // Stops the test on whichever device is active and cancels the pending poll so the
        // runnable stops reposting, then drops the handler.
        mCallManager.stopAudioTest(mActiveAudio);
        mSeekBarUpdateHandler.removeCallbacks(mSeekBarUpdateRunnable);
        mSeekBarUpdateHandler = null;
        super.onDestroy();
    }

    private void setActiveAudio(ICallManager.AudioCaptureDevice activeAudio) {
        // Choosing the current device again changes nothing, not even the thumbs.
        if (activeAudio == mActiveAudio) return;
        Drawable thumb = getResources().getDrawable(R.drawable.seekbar_thumb);
        Drawable thumbSelected = this.getResources().getDrawable(R.drawable.seekbar_thumb_selected);
        
        VerticalSeekBar lvsbExMain = mAllSeekBars.get(mActiveAudio);
        lvsbExMain.setThumb(thumb);
        int progressExMain = lvsbExMain.getProgress();
        mActiveAudio = activeAudio;
        VerticalSeekBar lvsbNewActive = mAllSeekBars.get(mActiveAudio);
        lvsbNewActive.setThumb(thumbSelected);
        int progressNewMain = lvsbNewActive.getProgress();
        // change progress back and forth so that the new thumbs get redrawn
        lvsbExMain.setProgress(progressExMain != 0 ? 0 : 10);
        // The temporary value always differs from the real one: a bar at 4 goes to 0 and back to
        // 4, and a bar at 0 goes to 10 and back to 0.
        lvsbNewActive.setProgress(progressNewMain != 0 ? 0 : 10);
        lvsbExMain.setProgress(progressExMain);
        lvsbNewActive.setProgress(progressNewMain);
        // Clears the level display on the bar that is no longer polled, so it does not keep
        // showing its last reading.
        lvsbExMain.setSecondaryProgress(0);
    }
    
    private void startActiveSeekBarProgressUpdateProcess() {
        VerticalSeekBar vsbActive = mAllSeekBars.get(mActiveAudio);
        // The polled level goes into secondary progress, which leaves primary progress for the
        // gain the user sets.
        int current = mCallManager.getCurrentTxLevel(mActiveAudio);
        vsbActive.setSecondaryProgress(current);
        mSeekBarUpdateHandler.postDelayed(mSeekBarUpdateRunnable, UPDATE_INTERVAL);
    }

    private void saveValues() {
        // Only the three named devices have settings; the loop below then applies each bar's value
        // as that device's transmit level.
        mSettingsUiCtrl.set(ESetting.AudioGainMain, mAllSeekBars.get(ICallManager.AudioCaptureDevice.MIC).getProgress());
        mSettingsUiCtrl.set(ESetting.AudioGainHeadphone, mAllSeekBars.get(ICallManager.AudioCaptureDevice.HEADSET).getProgress());
        mSettingsUiCtrl.set(ESetting.AudioGainBluetooth, mAllSeekBars.get(ICallManager.AudioCaptureDevice.BLUETOOTH).getProgress());

        for (ICallManager.AudioCaptureDevice acd : ICallManager.AudioCaptureDevice.values()) {
            mCallManager.setTxLevel(acd, mAllSeekBars.get(acd).getProgress());
        }
    }

    private void resetValues() {
        // Restores all three bars to the stored gains, discarding any moves not yet saved with
        // Set.
        int agMainVal = mSettingsUiCtrl.getInt(ESetting.AudioGainMain);
        int agHeadphonesVal = mSettingsUiCtrl.getInt(ESetting.AudioGainHeadphone);
        int agBluetoothMainVal = mSettingsUiCtrl.getInt(ESetting.AudioGainBluetooth);
        
        mAllSeekBars.get(ICallManager.AudioCaptureDevice.MIC).setProgress(agMainVal);
        mAllSeekBars.get(ICallManager.AudioCaptureDevice.HEADSET).setProgress(agHeadphonesVal);
        mAllSeekBars.get(ICallManager.AudioCaptureDevice.BLUETOOTH).setProgress(agBluetoothMainVal);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        switch (id) {
        case R.id.audio_gain_btn_set:
            saveValues();
            break;
        case R.id.audio_gain_btn_resetall:
            resetValues();
            break;
        case R.id.audio_gain_image_device:
            // The test is stopped on the old device before setActiveAudio replaces mActiveAudio,
            // then started on the new one; reversing this order would stop the wrong device.
            mCallManager.stopAudioTest(mActiveAudio);
            setActiveAudio(ICallManager.AudioCaptureDevice.MIC);
            mCallManager.startAudioTest(mActiveAudio);
            break;
        case R.id.audio_gain_image_headphones:
            mCallManager.stopAudioTest(mActiveAudio);
            setActiveAudio(ICallManager.AudioCaptureDevice.HEADSET);
            mCallManager.startAudioTest(mActiveAudio);
            break;
        case R.id.audio_gain_image_bluetooth:
            mCallManager.stopAudioTest(mActiveAudio);
            setActiveAudio(ICallManager.AudioCaptureDevice.BLUETOOTH);
            mCallManager.startAudioTest(mActiveAudio);
            break;
        }
    }

    @Override
    public void onProgressChanged(VerticalSeekBar seekBar, int progress, boolean fromUser) {
        // Only the active device's bar is applied live. saveValues is what pushes each bar to its
        // own device.
        if (seekBar == mAllSeekBars.get(mActiveAudio)) {
            mCallManager.setTxLevel(mActiveAudio, progress);
        }
    }

    @Override
    public void onStartTrackingTouch(VerticalSeekBar seekBar) {}

    @Override
    public void onStopTrackingTouch(VerticalSeekBar seekBar) {}
}
