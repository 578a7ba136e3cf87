/*
 * Declares the call-control operations offered to callers: dialling, answering and hanging up
 * calls, reading and setting transmit levels per capture device, starting and stopping audio
 * tests, reading call statistics and reaching a generic context.
 */
package com.lanvino.common.suainterface;

import com.lanvino.common.connectivity.IGenericContext;

import java.util.List;

/**
 * Call Manager proxy interface
 */

public interface ICallManager 
{
	public IGenericContext getGenericContext();
	
    boolean dial(String a_url, String a_customHdr, boolean a_enableVideo);
    boolean answerCall(int a_callId, boolean a_enableVideo);
    boolean hangupAllCalls();
    int getTxLevel(ICallManager.AudioCaptureDevice a_audioDevice);
    boolean setTxLevel(ICallManager.AudioCaptureDevice a_audioDevice, int a_txLevel);
    public void startAudioTest(ICallManager.AudioCaptureDevice a_type);
    public void stopAudioTest(ICallManager.AudioCaptureDevice a_type);
    boolean getCallStatistic(int a_ccId, List<Integer> a_res, boolean a_reset);
    int getCurrentTxLevel(ICallManager.AudioCaptureDevice a_audioDevice);
    void setCodecModeTest(int a_testCodec, String mDetectedSpeed);
    
	/**
	 * Each level and audio-test method takes one of these values to choose which capture path it
	 * acts on.
	 */
	enum AudioCaptureDevice {MIC, BLUETOOTH, HEADSET}

}
