/*
 * Plays a byte buffer as 8 kHz mono 16-bit PCM on the voice-call stream and loops it until
 * stopped. start() loads the bytes from the given stream, or from the asset test1.wav if nothing
 * is loaded, then starts two threads. The sampling thread cuts the buffer into chunks on a bounded
 * queue, and the playing thread writes them to an AudioTrack. stop() ends the sampler, which then
 * queues a null-data end marker; the player stops and releases the track when it takes that
 * marker.
 */
package com.lanvino.voip.mediatest;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

public class PlaySound implements Runnable
{
	private static final int NUM_OF_SAMPLE_BUFFERS = 10;
	
  private Thread _mPlayingThread;
  private AudioTrack _mTrack;
  private int _mBufferSize;
  private boolean isPlaying;
  
  private BlockingQueue<SampleBuffer> _mSamplesQueue;
  private Thread _mSampleObtainingThread;
  
  private byte[] _mBuffer;
  private int _mOffset;
  
  private Context _mContext;
  
  public PlaySound()
  {
    init();
  }
  
  public void init()
  {
	// Holds at most 10 chunks, so put() blocks the sampler while playback lags, keeping the two
	// threads in step.
	_mSamplesQueue = new ArrayBlockingQueue<SampleBuffer>(NUM_OF_SAMPLE_BUFFERS);
    int minSize = AudioTrack.getMinBufferSize(8000, AudioFormat.CHANNEL_CONFIGURATION_MONO,
        AudioFormat.ENCODING_PCM_16BIT);
    // The minimum track buffer size doubles as the chunk size that getSample cuts from _mBuffer.
    _mBufferSize = minSize;
    _mBuffer = null;
  }
  
  public PlaySound(Context context)
  {
    init();
    _mOffset = 0;
    _mContext = context;
  }

  public void run() 
  {
    android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);

    int buffersize = AudioTrack.getMinBufferSize(8000, AudioFormat.CHANNEL_CONFIGURATION_MONO,
                                                 AudioFormat.ENCODING_PCM_16BIT);

    // Streaming mode lets write() be fed one chunk at a time.
    _mTrack = new AudioTrack(AudioManager.STREAM_VOICE_CALL, 8000, AudioFormat.CHANNEL_CONFIGURATION_MONO,
                                 AudioFormat.ENCODING_PCM_16BIT, buffersize, AudioTrack.MODE_STREAM);
    _mTrack.setStereoVolume(AudioTrack.getMaxVolume(), AudioTrack.getMaxVolume());
    _mTrack.play();

    isPlaying = true;
    
    while(isPlaying)
    {
    	try
		{
    		// take() blocks until a chunk arrives; only null data ends the loop, and an empty
    		// array writes nothing.
    		SampleBuffer buffer = _mSamplesQueue.take();
    		if(buffer.data != null)
    		{
    			_mTrack.write(buffer.data, 0, buffer.data.length);
    		}	
    		else
    		{
    			isPlaying = false;
    		}
		}
		catch (InterruptedException e)
		{
			// An interrupt here is only logged; this thread ends only through the end marker.
			e.printStackTrace();
		}
    }

    _mTrack.stop();
    _mTrack.release();
  }

  public void start(InputStream inputStream)
  {
    try 
    {
      if (inputStream != null) 
      {
        // The whole stream is buffered, replacing any earlier buffer.
        _mBuffer = new byte[inputStream.available()];
        inputStream.read(_mBuffer, 0, inputStream.available());
      }
      start();
    } 
    catch (IOException e) 
    {
      e.printStackTrace();
    }

  }

  public void start()
  {
    // The asset is read only when nothing is loaded, so a later start() replays the same bytes.
    if (_mBuffer == null) 
    {
      try 
      {
        InputStream inputStream = _mContext.getAssets().open("test1.wav");
        _mBuffer = new byte[inputStream.available()];
        inputStream.read(_mBuffer, 0, inputStream.available());
        inputStream.close();
      } 
      catch (IOException e) 
      {
        e.printStackTrace();
      }
    }
    
    // The field is set before start(), so the runnable's first read of it sees this thread.
    _mSampleObtainingThread = new Thread(_mSampleObtainingRunnable);
    _mSampleObtainingThread.setName("Sample obtaining");
    _mSampleObtainingThread.start();
    
    _mPlayingThread = new Thread(this);
    _mPlayingThread.setName("Playing thread");
    _mPlayingThread.start();   
  }

  public void stop()
  {
	  // Only the sampler is stopped; the playing thread finishes after draining the queue up to
	  // the end marker.
	  if (_mSampleObtainingThread != null)
	    {
	      Thread temp = _mSampleObtainingThread;
	      _mSampleObtainingThread = null;
	      temp.interrupt();
	    }
  }

  private Runnable _mSampleObtainingRunnable = new Runnable() 
  {
    @Override
    public void run() 
    {
      Thread current = _mSampleObtainingThread;
      
      // The loop ends once stop() has cleared the field or interrupted this thread. The local
      // copy is checked for the interrupt, so a field cleared between the two reads is harmless.
      while ((current == _mSampleObtainingThread) && !current.isInterrupted())
      {
      	SampleBuffer sample = getSample();

          try
          {
          	_mSamplesQueue.put(sample);
          }
          catch (InterruptedException e)
          {
          	// Catching the interrupt clears the thread's flag, so when stop() interrupts a blocked
          	// put(), the field check is what ends the loop.
          	e.printStackTrace();
          }
        }
      //signalizing closing thread
      SampleBuffer smpBuff = new SampleBuffer();
      smpBuff.data = null;

      // clear the interrupt status so the end marker can be queued
      Thread.interrupted();
      try
      {      	
      	_mSamplesQueue.put(smpBuff);
      }
      catch (InterruptedException e)
      {
      	e.printStackTrace();
      }
    }
  };
  
  public SampleBuffer getSample()
  {
    SampleBuffer smpBuff = null;

		if (_mBuffer != null)
			{
				smpBuff = new SampleBuffer();
				// Example: with a chunk size of 640 and a 1000-byte buffer, the first call returns
				// 640 bytes, the next returns the remaining 360 and resets the offset to 0, so
				// playback repeats.
				int leftBytes = _mBuffer.length - _mOffset;
				if (leftBytes >= _mBufferSize)
				{
					smpBuff.data = new byte[_mBufferSize];
					System.arraycopy(_mBuffer, _mOffset, smpBuff.data, 0, _mBufferSize);
					_mOffset += _mBufferSize;
				}
				else
				{
					// last partial chunk, then wrap around to the beginning
					smpBuff.data = new byte[leftBytes];
					System.arraycopy(_mBuffer, _mOffset, smpBuff.data, 0, leftBytes);
					_mOffset = 0;
				}
		}
		
  	return smpBuff;
  }

}
