/*
 * Captures microphone audio at 8 kHz mono 16-bit and hands it to a Handler in 1024-byte frames.
 * start() launches a feeding thread and then a recording thread. The recorder puts frames on a
 * bounded queue, and the feeder sends each one as a message. stop1() ends recording, after which a
 * null-data marker ends the feeder. Separately, the five-argument constructor wraps an AudioRecord
 * used by the null-guarded pass-through methods; run() creates its own recorder instead.
 */
package com.lanvino.voip.mediatest;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder.AudioSource;
import android.os.Handler;

import com.lanvino.common.util.Log;

import java.nio.ByteBuffer;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

public class RecordSound implements Runnable
{
	
  private static final int NUM_OF_FRAME_BUFFERS = 10;
  
  private static final int DEFAULT_FRAME_SIZE = 1024;

  /**
   * Same value as AudioRecord.STATE_INITIALIZED, for comparing with getState().
   */
  public static final int STATE_INITIALIZED = 1;
  
  private AudioRecord _audioRecord = null;
  
  private Thread _mRecordingThread;
  private Thread _mSampleFeedingThread;
  
  private Handler _mHandler;
  
  private BlockingQueue<SampleBuffer> _mSamplesQueue;

  private Runnable _mSampleFeedingRunnable = new Runnable() {
    @Override
    public void run() 
    {
    	boolean notTheEnd = true;

    	// The loop also ends if the handler field becomes null; otherwise only the null-data
    	// marker ends it.
    	while (notTheEnd && _mHandler != null)
    	{
    		try
				{
				
					SampleBuffer sample = _mSamplesQueue.take();
					if(sample.data != null)
					{
						// The what value is MSG_PLAY_CALLBACK (1), which SoundDevice handles as
						// its record message, and the frame object itself is passed as obj.
						_mHandler.sendMessage(_mHandler.obtainMessage(SoundDevice.MSG_PLAY_CALLBACK, 0, 0, sample));
					}
					else
					{
						notTheEnd = false;
					}
  			}
  			catch (InterruptedException e)
  			{
  				e.printStackTrace();
  			}
    	}	
   }
  };
  
  public RecordSound()
  {
	  Log.i("SoundDevice", "kreiran record sound");
	_mSamplesQueue = new ArrayBlockingQueue<SampleBuffer>(NUM_OF_FRAME_BUFFERS);
  }

  /**
   * Only this constructor creates the wrapped recorder; with the no-argument one it stays null, so
   * the wrappers below log and return -1, 0 or nothing.
   */
  public RecordSound(int audioSource, int sampleRateInHz, int channelConfig, int audioFormat, int bufferSizeInBytes)
  {
    _audioRecord = new AudioRecord(audioSource, sampleRateInHz, channelConfig, audioFormat, bufferSizeInBytes);
    _mSamplesQueue = new ArrayBlockingQueue<SampleBuffer>(NUM_OF_FRAME_BUFFERS);
  }
  
  static int getMinBufferSize(int sampleRateInHz, int channelConfig, int audioFormat)
  {
      return AudioRecord.getMinBufferSize(sampleRateInHz, channelConfig, audioFormat);
  }
  
  public int getState()
  {
  	if (_audioRecord == null)
  	{
  		Log.i("RecordSound", "getState _audioRecord is NULL");
  		return -1;
  	}
  	
      return _audioRecord.getState();
  }
  
  /**
   * Stops only the wrapped recorder; the capture thread started by start() is ended by stop1().
   */
  public void stop()
  {
  	if (_audioRecord == null)
  	{
  		Log.i("RecordSound", "stop _audioRecord is NULL");
  		return;
  	}
      _audioRecord.stop();
  }
  
  public void release()
  {
  	if (_audioRecord == null)
  	{
  		Log.i("RecordSound", "release _audioRecord is NULL");
  		return;
  	}
      _audioRecord.release();
  }
  
    public int read(short[] audioData, int offsetInShorts, int sizeInShorts)
    {
      if (_audioRecord == null)
			{
      	Log.i("RecordSound", "read1 _audioRecord is NULL");
      	return 0;
			}
        return _audioRecord.read(audioData, offsetInShorts, sizeInShorts);
    }
 
    public int read(byte[] audioData, int offsetInBytes, int sizeInBytes)
    {
      if (_audioRecord == null)
			{
      	Log.i("RecordSound", "read2 _audioRecord is NULL");
      	return 0;
			}
    	
        return _audioRecord.read(audioData, offsetInBytes, sizeInBytes);
    }

    public int read(ByteBuffer audioBuffer, int sizeInBytes)
    {
    	
    	if (_audioRecord == null)
			{
      	Log.i("RecordSound", "read3 _audioRecord is NULL");
      	return 0;
			}
    	
        return _audioRecord.read(audioBuffer, sizeInBytes);
    }

   public void startRecording()
	    {
	    	
	    	try
				{
	    		if (_audioRecord == null)
	    			Log.i("RecordSound", "startRecording _audioRecord is NULL");
	    		Log.i("RecordSound", "startRecording before");
	        _audioRecord.startRecording();
	        Log.i("RecordSound", "startRecording after");
				}
				catch (Exception e)
				{
					Log.i("RecordSound", "startRecording exception e = " + e);
				}
	  }
    
   public void setHandler(Handler msgHandler)
   {
  	 _mHandler = msgHandler;
   }
   
   @Override
   public void run()
   {
     android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);

     // For example, a 640-byte minimum gives 640 * 3 / 2 = 960 bytes.
     int buffersize = getMinBufferSize(8000, AudioFormat.CHANNEL_CONFIGURATION_MONO,
                                                  AudioFormat.ENCODING_PCM_16BIT) * 3  / 2;

     AudioRecord audioRecorder = new AudioRecord(AudioSource.MIC, 8000, AudioFormat.CHANNEL_CONFIGURATION_MONO,
                                                 AudioFormat.ENCODING_PCM_16BIT, buffersize);

     // Only the first 1024 bytes of this 10240-byte array are filled and copied on each pass.
     byte[] buffer = new byte[DEFAULT_FRAME_SIZE * 10];
     
     Thread current = _mRecordingThread;
     audioRecorder.startRecording();
     
     // Ends when stop1() clears the field or interrupts this thread; an interrupt caught in put()
     // clears the flag, so the field check ends the loop in that case.
     while ((current == _mRecordingThread) && !current.isInterrupted())
     {
       audioRecorder.read(buffer, 0, DEFAULT_FRAME_SIZE);

       SampleBuffer smb = new SampleBuffer();
       // Each frame gets a fresh array, since the read buffer is overwritten on the next pass
       // while queued frames still wait.
       smb.data = new byte[DEFAULT_FRAME_SIZE];
       System.arraycopy(buffer, 0, smb.data, 0, DEFAULT_FRAME_SIZE);
       
       try
       {
         _mSamplesQueue.put(smb);
       }
       catch (InterruptedException e)
       {
         e.printStackTrace();
       }
     }
     audioRecorder.stop();
     audioRecorder.release();
     // Clears the interrupt flag so the end marker's put() is not interrupted at once.
     Thread.interrupted();
     // empty buffer tells the feeding thread to finish
     SampleBuffer smb = new SampleBuffer();
     smb.data = null;
     
     try
     {
     	_mSamplesQueue.put(smb);
     }
     catch (InterruptedException e)
     {
     	e.printStackTrace();
     }
  }
   
  public void start()
  {
    // The thread field is set before either thread starts, so run() captures it as its loop key.
    _mRecordingThread = new Thread(this);
    _mRecordingThread.setName("Recording thread");
    
    _mSampleFeedingThread =  new Thread(_mSampleFeedingRunnable);
    _mSampleFeedingThread.setName("Sample feeding thread");
    _mSampleFeedingThread.start();
    
    _mRecordingThread.start();
  }
    
  public void stop1()
  {
    Thread tmpThread = _mRecordingThread;
    _mRecordingThread = null;
    tmpThread.interrupt();
  }
}
