/*
 * Records microphone frames into an in-memory byte stream and plays them back. startRecording
 * registers this Handler with RecordSound, clears the stream and starts capture. Each frame
 * arrives as a message handled on this Handler's looper thread and is appended. startPlaying plays
 * the collected bytes, or the bundled asset when nothing was recorded.
 */
package com.lanvino.voip.mediatest;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public class SoundDevice extends Handler
{

  static final int MSG_SOUND_RECORD = 1;
  static final int MSG_SOUND_PLAY = 2;
  
  /**
   * MSG_PLAY_CALLBACK equals MSG_SOUND_RECORD, so frames sent by RecordSound land in the record
   * case below.
   */
  public static final int MSG_PLAY_CALLBACK = 1;
  public static final int MSG_RECORD_CALLBACK = 2;
  
  private PlaySound _mPlaySound;
  private RecordSound _mRecordSound;
  
  private Handler _mRecordingHandle;
  
  private Context _mContext;
  
  private ByteArrayOutputStream _mOutStream;

	public Context getContext() {
		return _mContext;
	}

	public void setContext(Context context) {
		_mContext = context;
	}

	public SoundDevice()
  {
  	_mPlaySound = new PlaySound();
	  _mRecordSound = new RecordSound();
	  _mOutStream = new ByteArrayOutputStream();
  }
  
  public SoundDevice(Context context)
  {
    _mContext = context;
    
    _mPlaySound = new PlaySound(context);
    _mRecordSound = new RecordSound();
    _mOutStream = new ByteArrayOutputStream();
    _mOutStream.reset();
  }

  @Override
  public void handleMessage(Message msg)
  {
    switch (msg.what)
    {
      case MSG_SOUND_PLAY :   
        break;
      case MSG_SOUND_RECORD : 
    	  SampleBuffer smp = (SampleBuffer)msg.obj;
          // msg.obj is the SampleBuffer that RecordSound queued; null-data markers never arrive
          // because the feeding thread stops on them.
          _mOutStream.write(smp.data, 0, smp.data.length);
        break;
      default :
        break;
    }
  }

  public void startPlaying() 
  {
    if(_mOutStream.size() !=0) //if there is something recorded use that
    {	
    	// toByteArray copies the recording, so later appends do not change what plays.
    	InputStream is = new ByteArrayInputStream(_mOutStream.toByteArray());
    	_mPlaySound.start(is);
    }
    else //else play test file from assets
    {
    	_mPlaySound.start();
    }
       
 }

  public void startRecording()
  {
    if (_mRecordingHandle == null)
    {
      _mRecordingHandle = this;
      _mRecordSound.setHandler(_mRecordingHandle);
    }
    _mOutStream.reset();
    _mRecordSound.start();
  }

  public void stopPlaying()
  {
    _mPlaySound.stop();
  }

  public void stopRecording()
  {
    _mRecordSound.stop();
    _mRecordingHandle = null;
  }
  
  public void destroy()
  {
    _mPlaySound = null;
  	_mRecordSound = null;
  }
}
