/*
 * Connects a native video engine to the Java call model and passes its events to the call manager.
 * The native side calls the private On* callbacks, which pack each event into a Message (arg1 the
 * event code, arg2 the call id, obj a scratch VideoData or plain value) and post it to
 * mVideoHandler. The handler copies the values into the VideoData of the matching CallData,
 * records state and last event, and reports the call through CallManager.OnCallVideoState. For
 * video start, render start and render change, a callback running off the main thread waits on
 * mSyncMutex until the handler has processed its message. Public methods forward app requests to
 * native methods, and network changes from the connection manager are turned into integer codes
 * that are pushed to native only when they change.
 */
package com.lanvino.common.suainterface;

import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.common.controller.video.VideoData.EOrientation;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.Message;

import com.lanvino.common.controller.network.INetworkCtrlObserver;
import com.lanvino.common.observers.IVideoStateObserver;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.IObservable;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.SyncObservableDelegate;
import com.lanvino.common.util.Threading;
import com.lanvino.common.util.Utils;

import java.util.ArrayList;

public class VideoManager implements IVideoManager,
		IObservable<IVideoStateObserver>, IConnectionManagerListener
{
	private static final String	LOG_TAG	= "VideoManager";
	/**
	 * Created lazily by getInstance and set back to null by destroy, which makes the next
	 * getInstance build a new instance.
	 */
	private static VideoManager	mInstance	= null;

	/**
	 * Static and shared by all instances; assigned in the constructor and nulled by destroy after
	 * this instance is removed as a listener.
	 */
	private static IConnectionManager mConnectionManager = null;

	// Native part
	static
	{
		// The static initializer runs when the class is initialized, so the libraries are loaded
		// before the constructor makes its first native call.
		Utils.loadCPLibraries();
	}

	public native void setVideoEnable(boolean enable);

	public native void setVideoOptions(int payloadType, int width, int height,
			int fps, int mtup, int mtdown);

	/**
	 * Called once in the constructor, before the connection manager is started; its boolean result
	 * is ignored.
	 */
	private native boolean setGlobalReference();

	private native void SetCameraFlip(boolean isFlipped);

	/**
	 * Fps comes first here; setCaptureDeviceParams reorders its width, height, fps arguments into
	 * this order.
	 */
	public native void setCaptureParams(int encFps, int encWidth, int encHeight);

	private native int getEncodeQualityLevel();

	private native void setUserQualityLevel(int level);

	private native void setLandscape(boolean bEnableLandscape);

	/**
	 * Receives only the codes chosen in dataConnected and dataDisconnected, and only when the code
	 * differs from the last one sent.
	 */
	private native void setNetworkType(int type);

	/**
	 * Takes the orientation in degrees, as produced by EOrientation.getDegrees in
	 * setDeviceOrientation.
	 */
	private native boolean setLocalOrientation(int callId, int orientation);

	private native boolean activateVideoStream(int callId);

	private native boolean deactivateVideoStream(int callId);

	private native void hangupVideoCall(int callId);
	
	/**
	 * A true result is what lets pauseVideoTransmit update the call's video state;
	 * resumeVideoStream is used the same way by resumeVideoTransmit.
	 */
	private native boolean pauseVideoStream(int callId);
	
	private native boolean resumeVideoStream(int callId);

	// *********************************************************************

	public native int getSentFrameCounter();

	/** Messages handle **/
	/** Messages param for MSG_VIDEO_STATE */

	private static final int	INCOMING_VIDEO	= 0;

	// common for all video states
	private static final int MSG_VIDEO_STATE = 1;
	/**
	 * These event codes travel in arg1 next to INCOMING_VIDEO and not in msg.what, so VIDEO_START
	 * sharing the value 1 with MSG_VIDEO_STATE causes no clash.
	 */
	private static final int VIDEO_START = 1;
	private static final int VIDEO_STOP = 2;
	private static final int CAPTURE_START = 3;
	private static final int CAPTURE_STOP = 4;
	private static final int RENDER_START = 5;
	private static final int RENDER_STOP = 6;
	private static final int RENDER_SIZE_CHANGE = 7;
	private static final int REMOTE_ORIENTATION = 8;

	/**
	 * Closed by a blocking callback before it posts, and opened by the VIDEO_START, RENDER_START
	 * and RENDER_SIZE_CHANGE cases. Callbacks that arrive on the main thread skip both close and
	 * block, so that thread never waits for a message it may have to handle itself.
	 */
	private ConditionVariable mSyncMutex = new ConditionVariable();
	/**
	 * Last code sent to native; it starts at 0, so a first None report or a disconnect sends
	 * nothing.
	 */
	private int networkType;
	/**
	 * Built without a Looper argument, so messages are handled on the thread that constructed the
	 * VideoManager.
	 */
	private Handler mVideoHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			// Only MSG_VIDEO_STATE is ever posted. arg2 may be -1, which getVideoCallData resolves
			// to a call.
			switch (msg.what)
			{
				case MSG_VIDEO_STATE:
				{
					Log.i(LOG_TAG, "Video state change");
					switch (msg.arg1)
					{
						case INCOMING_VIDEO:
						{
							// For this event obj is the display name String given to
							// OnIncomingVideo.
							CallData callData = getVideoCallData(msg.arg2);
							if (callData == null)
							{
								// An event for a call that can't be found is dropped;
								// OnIncomingVideo does not wait, so nothing has to be released.
								break;
							}
							callData.setAccountNickname((String)msg.obj);
			                VideoData.of(callData).setState(VideoData.EVideoState.Incoming);	                
			                VideoData.of(callData).setLastEvent(VideoData.EVideoEvent.IncomingVideo);
			                CallManager.getInstance().OnCallVideoState(callData);
			                break;
						}

						case VIDEO_START: //VideoStarted:
						{
							// Scratch object from OnVideoStart; only its render size, fps and
							// quality level are copied into the call's own VideoData.
							VideoData tmp = (VideoData)msg.obj;
							
							CallData callData = getVideoCallData(msg.arg2);
							if (callData == null)
							{
								mSyncMutex.open();
								break;
							}
							VideoData.of(callData).setRenderWidth(tmp.getRenderWidth());
							VideoData.of(callData).setRenderHeight(tmp.getRenderHeight());
							VideoData.of(callData).setRenderFps(tmp.getRenderFps());
							VideoData.of(callData).setCaptureQualityLevel(tmp.getCaptureQualityLevel());
				            VideoData.of(callData).setState(VideoData.EVideoState.Started);	                
				            VideoData.of(callData).setLastEvent(VideoData.EVideoEvent.VideoStarted);
				            CallManager.getInstance().OnCallVideoState(callData);
			                // Releases the native thread blocked in OnVideoStart; without a
			                // matching call the check above releases it.
			                mSyncMutex.open();
							break;
						}

						case VIDEO_STOP: //VideoStopped:
						{
							VideoData tmp = (VideoData)msg.obj;
							
							CallData callData = getVideoCallData(msg.arg2);
							if (callData == null)
							{
								break;
							}
				            // The scratch VideoData from OnVideoExit carries only the rejected
				            // flag.
				            VideoData.of(callData).setRejected(tmp.getRejected());
				            VideoData.of(callData).setState(VideoData.EVideoState.Stopped);	                
				            VideoData.of(callData).setLastEvent(VideoData.EVideoEvent.VideoStopped);
				            CallManager.getInstance().OnCallVideoState(callData);
				            break;
						}

						case CAPTURE_START: //CapturingStarted:
						{
							VideoData tmp = (VideoData)msg.obj;
							
							CallData callData = getVideoCallData(msg.arg2);
							// A missing call only skips the update; OnCaptureStart doesn't block,
							// so there is no mutex to open.
							if (callData != null)
							{
				            	VideoData.of(callData).setCaptureQualityLevel(tmp.getCaptureQualityLevel());
				            	VideoData.of(callData).setCapturingState(VideoData.EVideoCapturingState.Started);	                
				            	VideoData.of(callData).setLastEvent(VideoData.EVideoEvent.CapturingStarted);
				            	CallManager.getInstance().OnCallVideoState(callData);
							}
							break;
						}

						case CAPTURE_STOP: //CapturingStopped:
						{
							CallData cdata = getVideoCallData(msg.arg2);
							if (cdata != null)
							{
								VideoData.of(cdata).setCapturingState(VideoData.EVideoCapturingState.Stopped);	                
								VideoData.of(cdata).setLastEvent(VideoData.EVideoEvent.CapturingStopped);
								CallManager.getInstance().OnCallVideoState(cdata);
							}
							break;
						}

						case RENDER_START: //RenderingStarted:
						{
							VideoData tmp = (VideoData)msg.obj;
							
							CallData callData = getVideoCallData(msg.arg2);
							if (callData != null)
							{
								VideoData.of(callData).setRenderWidth(tmp.getRenderWidth());
								VideoData.of(callData).setRenderHeight(tmp.getRenderHeight());
								VideoData.of(callData).setRenderFps(tmp.getRenderFps());
					            VideoData.of(callData).setRenderingState(VideoData.EVideoRenderingState.Started);	                
					            VideoData.of(callData).setLastEvent(VideoData.EVideoEvent.RenderingStarted);
					            CallManager.getInstance().OnCallVideoState(callData);
							}
							// Opened whether or not the call was found, which releases the thread
							// blocked in OnRenderStart.
							mSyncMutex.open();
							break;
						}

						case RENDER_STOP: //RenderingStopped:
						{
							CallData cdata = getVideoCallData(msg.arg2);
							if (cdata != null)
							{
								VideoData.of(cdata).setRenderingState(VideoData.EVideoRenderingState.Stopped);	                
								VideoData.of(cdata).setLastEvent(VideoData.EVideoEvent.RenderingStopped);
								CallManager.getInstance().OnCallVideoState(cdata);
							}
							break;
						}

						case RENDER_SIZE_CHANGE: //RenderingSizeChanged:
						{
							VideoData tmp = (VideoData)msg.obj;
							
							CallData callData = getVideoCallData(msg.arg2);
							if (callData != null)
							{
								VideoData.of(callData).setRenderWidth(tmp.getRenderWidth());
								VideoData.of(callData).setRenderHeight(tmp.getRenderHeight());
								VideoData.of(callData).setRenderFps(tmp.getRenderFps());
				            	VideoData.of(callData).setLastEvent(VideoData.EVideoEvent.RenderingSizeChanged);
				            	CallManager.getInstance().OnCallVideoState(callData);

				            	// When capture auto-start is set, transmission is resumed.
				            	// resumeVideoTransmit reports the call a second time with
				            	// TransmitResumed if the native resume succeeds, so the listener
				            	// sees RenderingSizeChanged and then TransmitResumed.
				            	if(VideoData.of(callData).getCaptureAutoStart()) // Capture restart after render resize
								{
				            		resumeVideoTransmit(callData.getCallId());
								}
							}
							// Opened after the resume, so the native thread waiting in
							// OnRenderChange stays blocked until resumeVideoTransmit has returned.
							mSyncMutex.open();
							break;
						}

						case REMOTE_ORIENTATION: //RemoteOrientation:
						{
							CallData callData = getVideoCallData(msg.arg2);
							if (callData == null)
							{
								break;
							}
							// obj is the Integer boxed from the rotate argument in OnVideoRotate.
							VideoData.of(callData).setRemoteRotation((Integer)msg.obj);
				            VideoData.of(callData).setLastEvent(VideoData.EVideoEvent.RemoteOrientation);
			                CallManager.getInstance().OnCallVideoState(callData);
				            break;
						}

						default:
						{
							Log.i(LOG_TAG, "Invalid Video State");
						}
					}
				}
			}
		}
	};

	/**
	 * The connection manager is started before this instance is added as its listener; from then
	 * on dataConnected and dataDisconnected keep networkType in sync.
	 */
	public VideoManager()
	{
		Log.i(LOG_TAG, "VideoManager Constructor");
		setGlobalReference();
		mConnectionManager = ConnectionManager.getInstance();
		mConnectionManager.start();
		mConnectionManager.addListener(this);
	}

	/**
	 * Not synchronized: the first caller creates the instance and every later call returns it
	 * until destroy clears it.
	 */
	public static VideoManager getInstance()
	{
		if (mInstance == null)
		{
			mInstance = new VideoManager();
		}
		return mInstance;
	}

	/**
	 * Removes the listener and clears both static references, and nothing else. A later
	 * getInstance builds a new instance, which runs setGlobalReference and start again.
	 */
	public static void destroy()
	{
		Log.i(LOG_TAG, "destroy");
		if (mInstance != null)
		{
			if (mConnectionManager != null)
			{
				mConnectionManager.removeListener(mInstance);
				mConnectionManager = null;
			}
			
			mInstance = null;
		}
	}

	@Override
	public boolean activateVideo(int call_id)
	{
		return activateVideoStream(call_id);
	}

	@Override
	public boolean deActivateVideo(int call_id)
	{

		return deactivateVideoStream(call_id);
	}

	/**
	 * The call's state changes to Paused with event TransmitPaused only when the native pause
	 * returns true; otherwise the call is not reported and false is returned.
	 */
	@Override
	public boolean pauseVideoTransmit(int call_id)
	{
		boolean res = false;
		if (pauseVideoStream(call_id) == true)
		{
			CallData callData = getVideoCallData(call_id);
			VideoData.of(callData).setCapturingState(VideoData.EVideoCapturingState.Paused);	                
			VideoData.of(callData).setLastEvent(VideoData.EVideoEvent.TransmitPaused);
			CallManager.getInstance().OnCallVideoState(callData);			
			res = true;
		}
		return res;
	}
	
	/**
	 * Works like pauseVideoTransmit, setting the capturing state back to Started with event
	 * TransmitResumed.
	 */
	@Override
	public boolean resumeVideoTransmit(int call_id)
	{
		boolean res = false;
		
		if (resumeVideoStream(call_id) == true)
		{
			CallData callData = getVideoCallData(call_id);
			VideoData.of(callData).setCapturingState(VideoData.EVideoCapturingState.Started);	                
			VideoData.of(callData).setLastEvent(VideoData.EVideoEvent.TransmitResumed);
			CallManager.getInstance().OnCallVideoState(callData);
			res = true;
		}
		return res;
	}
	
	public void hangupVideo(int call_id)
	{

		hangupVideoCall(call_id);

	}

	/**
	 * The orientation is stored on the call's VideoData before the degrees go to native; the
	 * native boolean result is ignored.
	 */
	public void setDeviceOrientation(int call_id, EOrientation orient)
	{
		Log.i(LOG_TAG, "setDeviceOrientation(" + call_id + ", " + orient.name() + ")");
		CallData cdata = getVideoCallData(call_id);
		VideoData.of(cdata).setLocalOrientation(orient);
		setLocalOrientation(call_id, orient.getDegrees());
	}

	public int getVideoQualityLevel()
	{
		return getEncodeQualityLevel();
	}

	public void flipCamera(boolean flip)
	{
		SetCameraFlip(flip);
	}

	public void setCaptureDeviceParams(int width, int height, int fps)
	{
		setCaptureParams(fps, width, height);
	}

	public void setPreferedVideoLevel(int level)
	{
		Log.i(LOG_TAG, "level = " + level);
		setUserQualityLevel(level);
	}

	public void setSendLandscape(boolean bSendLandscape)
	{
		Log.i(LOG_TAG, "landscape = " + bSendLandscape);
		setLandscape(bSendLandscape);
	}

	/** Callback methods, called from native code **/
	private void OnIncomingVideo(int callId, String display_name)
	{
		// Posts only; the native thread doesn't wait for the handler.
		Log.i(LOG_TAG, "OnIncomingVideo()");
		mVideoHandler.sendMessage(mVideoHandler.obtainMessage(MSG_VIDEO_STATE, INCOMING_VIDEO, callId, display_name));
	}

	private void OnVideoStart(int callId, int level, int renderWidth, int renderHeight, int renderFps)
	{
		Log.i(LOG_TAG, "OnVideoStart() callid = " + callId + " level = " + level 
    			       + " ren width = " + renderWidth + " ren height " + renderHeight 
    			       + " ren fps " + renderFps);
		VideoData tmp = new VideoData();
		tmp.setRenderWidth(renderWidth);
		tmp.setRenderHeight(renderHeight);
		tmp.setRenderFps(renderFps);
		tmp.setCaptureQualityLevel(level);

		// The close must come before sendMessage. If the handler opened the mutex first and the
		// close came after it, block would wait with nothing left to open it.
		if (Threading.isOnMainThread() == false)
		{
			mSyncMutex.close();
		}

		mVideoHandler.sendMessage(mVideoHandler.obtainMessage(MSG_VIDEO_STATE, VIDEO_START, callId, tmp));

		if(Threading.isOnMainThread() == false)
		{
			// Returns once the VIDEO_START case has opened the mutex, which it does even when no
			// call matches.
			mSyncMutex.block();
		}		
	}
	
	private void OnVideoExit(int callId, boolean rejected)
	{
		Log.i(LOG_TAG, "OnVideoExit()");
        // Only the rejected flag is set; the VIDEO_STOP case reads nothing else from it.
        VideoData tmp = new VideoData();
        tmp.setRejected(rejected);
		mVideoHandler.sendMessage(mVideoHandler.obtainMessage(MSG_VIDEO_STATE, VIDEO_STOP, callId, tmp));
	}

	private void OnCaptureStart(int qualityLevel, int callId)
	{
		Log.i(LOG_TAG, "OnCaptureStart() level = " + qualityLevel + " callId = " + callId);

        VideoData tmp = new VideoData();
        tmp.setCaptureQualityLevel(qualityLevel);
		mVideoHandler.sendMessage(mVideoHandler.obtainMessage(MSG_VIDEO_STATE, CAPTURE_START, callId, tmp));
	}

	private void OnCaptureStop(int callId)
	{
		Log.i(LOG_TAG, "OnCaptureStop()");
		mVideoHandler.sendMessage(mVideoHandler.obtainMessage(MSG_VIDEO_STATE, CAPTURE_STOP, callId, null));
	}

	private void OnRenderStart(int display_width, int display_height, int renderFps, int callId)
	{
		// Unlike OnVideoStart, the call id comes last here; the quality level is not part of this
		// event.
		Log.i(LOG_TAG, "OnRenderStart(), w = " + display_width + " h = " + display_height + " fps = " + renderFps);
        VideoData tmp = new VideoData();
        tmp.setRenderWidth(display_width);
        tmp.setRenderHeight(display_height);
        tmp.setRenderFps(renderFps);
		if (Threading.isOnMainThread() == false)
		{
			mSyncMutex.close();
		}
		mVideoHandler.sendMessage(mVideoHandler.obtainMessage(MSG_VIDEO_STATE, RENDER_START, callId, tmp));
		if (Threading.isOnMainThread() == false)
		{
			mSyncMutex.block();
		}
	}

	private void OnRenderChange(int display_width, int display_height, int renderFps, int callId)
	{
		Log.i(LOG_TAG, "OnRenderChange(), w = " + display_width + " h = " + display_height + " fps = " + renderFps
		+ " callId = " + callId);
        // Follows the same close, post and block order as OnVideoStart, so the native thread waits
        // until the size change, and any resume it triggers, has been handled.
        VideoData tmp = new VideoData();
        tmp.setRenderWidth(display_width);
        tmp.setRenderHeight(display_height);
        tmp.setRenderFps(renderFps);
    	if (Threading.isOnMainThread() == false)
		{
    		mSyncMutex.close();
		}        
		mVideoHandler.sendMessage(mVideoHandler.obtainMessage(MSG_VIDEO_STATE, RENDER_SIZE_CHANGE, callId, tmp));
		if (Threading.isOnMainThread() == false)
		{
			mSyncMutex.block();
		}
	}

	private void OnRenderStop(int callId)
	{
		Log.i(LOG_TAG, "OnRenderStop() callId = " + callId);
		mVideoHandler.sendMessage(mVideoHandler.obtainMessage(MSG_VIDEO_STATE, RENDER_STOP, callId, null));
	}
	
	private void OnVideoRotate(int rotate, int callId)
	{
		Log.i(LOG_TAG, "OnVideoRotate() rotate = " + rotate + " callId = " + callId);
		// rotate is boxed to an Integer for obj and unboxed in the REMOTE_ORIENTATION case.
		mVideoHandler.sendMessage(mVideoHandler.obtainMessage(MSG_VIDEO_STATE, REMOTE_ORIENTATION, callId, rotate));
	}

	// *********************************************************************

	@Override
	public void attachObserver(IVideoStateObserver a_observer)
	{
		Log.d(LOG_TAG, "attachObserver VideoState");
		// The delegate is declared further down, but field initializers run before the constructor
		// body, so it exists by the time any observer method is called.
		m_observableAdapter.attachObserver(a_observer);

	}

	@Override
	public void detachObserver(IVideoStateObserver a_observer)
	{
		Log.d(LOG_TAG, "detachObserver VideoState");
		m_observableAdapter.detachObserver(a_observer);

	}

	@Override
	public void notifyObserver(INotificationAction<IVideoStateObserver> a_action)
	{
		m_observableAdapter.notifyObserver(a_action);
	}

	// Observer stuff. Should be hidden from child classes.
	private SyncObservableDelegate<IVideoStateObserver>	m_observableAdapter	= new SyncObservableDelegate<IVideoStateObserver>();

	// This is used to fire notification to all observers

	public void fireOnVideoStateChange(final VideoData.EVideoState newState, final VideoData videoData)
	{
		notifyObserver(new INotificationAction<IVideoStateObserver>()
		{

			@Override
			public void execute(IVideoStateObserver a_observer)
			{
			}

		});
	}
	
	@Override
	public void dataConnected(final INetworkCtrlObserver.EConnType connType)
	{	
		Log.d(LOG_TAG, "mConnType = " + connType);
		// The old code is kept so native is told only of real changes. For example, from 0, a Wifi
		// report sets 4 and calls setNetworkType(4), and a second Wifi report sends nothing.
		int currentType = networkType;
		// Codes passed to native: none 0, cellular high speed 2, cellular low speed 3, Wi-Fi 4, and
		// any other type 0 (code 1, cellular of unknown speed, is never reported: such a cell
		// connection comes as low speed).
		if (connType == INetworkCtrlObserver.EConnType.None)
		{
			networkType = 0;
		}
		else if (connType == INetworkCtrlObserver.EConnType.CellHighSpeed)
		{
			networkType = 2;
		}
		else if (connType == INetworkCtrlObserver.EConnType.CellLowSpeed)
		{
			networkType = 3;
		}
		else if (connType == INetworkCtrlObserver.EConnType.Wifi)
		{
			networkType = 4;
		}
		else
		{
			networkType = 0;
		}
		if (currentType != networkType)
		{
			setNetworkType(networkType);
		}
	}

	@Override
	public void dataDisconnected()
	{
		// A disconnect resets the code to 0 and reaches native only if the previous code was not
		// already 0.
		int currentType = networkType;
		networkType = 0;
		if (currentType != networkType)
		{
			setNetworkType(networkType);
		}
	}

	/*** This used for handling a CallId == -1 as arguments to video functions, which happens when
	 * we try to start video in early media stage.
	 */
	private CallData getVideoCallData(int id)
	{
		// An id other than -1 is looked up directly with getCall. For -1: a single call is
		// returned whatever its flags; with two or more calls, the first in list order whose
		// capture auto-start is set is returned, so if only the second of two has it, the second
		// is returned; with no calls, or none flagged, the result is null.
		CallData result = null;
		
		if(id == -1)
		{
			// Reads from a copy of the call list, so the loop below iterates a snapshot rather
			// than the controller's own list.
			ArrayList<CallData> list = CallManager.getInstance().getPhoneController().getCallListCopy();
			if(list.size() == 1) //Only one call in list which make it simple
			{
				result = list.get(0); //Get the only one call we have
			}
			else  //TO-DO: need to handle more callids in list
			{
				for (CallData cdata : list)
				{
					if(VideoData.of(cdata).getCaptureAutoStart() == true)
					{
						result = cdata;
						break;
					}
				}
			}
		}
		else
		{
			result = CallManager.getInstance().getPhoneController().getCall(id);
		}
		
		return result;
	}
}
