package com.lanvino.common.suainterface;

import android.hardware.Camera;

import com.lanvino.common.controller.video.VideoData.EOrientation;
import com.lanvino.common.sdkwrapper.CallData;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Video state of one call as the native video engine of this SIP stack reports it (VideoManager):
 * video, capturing and rendering states, the last event, the rendered frame size and the
 * orientations. Each call has one, created on first use by of(); VideoManager also uses
 * standalone ones to carry event parameters.
 */
public class VideoData implements Cloneable
{
	public enum EVideoState { Incoming, Started, Stopped }

	public enum EVideoEvent
	{
		IncomingVideo, VideoStarted, VideoStopped, CapturingStarted, CapturingStopped, RenderingStarted,
		RenderingStopped, RenderingSizeChanged, RemoteOrientation, TransmitPaused, TransmitResumed
	}

	public enum EVideoCapturingState { Started, Stopped, Paused }

	public enum EVideoRenderingState { Started, Stopped }

	/**
	 * Rotation of the remote picture: upright, or turned by 90 degrees.
	 */
	public enum ERotation { Zero, Ninety }

	private static final Map<CallData, VideoData> sCallVideoData = new WeakHashMap<CallData, VideoData>();

	private EVideoState mState = EVideoState.Stopped;
	private EVideoEvent mLastEvent;
	private EVideoCapturingState mCapturingState = EVideoCapturingState.Stopped;
	private EVideoRenderingState mRenderingState = EVideoRenderingState.Stopped;
	private int mRenderWidth;
	private int mRenderHeight;
	private int mRenderFps;
	private int mCaptureQualityLevel;
	private boolean mRejected;
	private Boolean mCaptureAutoStart;
	private Boolean mSpeakerphoneMode;
	private boolean mVideoRemoteHold;
	private EOrientation mLocalOrientation = EOrientation.Portariat;
	private ERotation mRemoteRotation = ERotation.Zero;
	private int mCameraFacing = Camera.CameraInfo.CAMERA_FACING_FRONT;

	/**
	 * The video data of a call, created the first time the call is asked for.
	 */
	public static synchronized VideoData of(CallData call)
	{
		VideoData data = sCallVideoData.get(call);
		if (data == null)
		{
			data = new VideoData();
			sCallVideoData.put(call, data);
		}
		return data;
	}

	public EVideoState getState() { return mState; }
	public void setState(EVideoState state) { mState = state; }

	public EVideoEvent getLastEvent() { return mLastEvent; }
	public void setLastEvent(EVideoEvent event) { mLastEvent = event; }

	public EVideoCapturingState getCapturingState() { return mCapturingState; }
	public void setCapturingState(EVideoCapturingState state) { mCapturingState = state; }

	public EVideoRenderingState getRenderingState() { return mRenderingState; }
	public void setRenderingState(EVideoRenderingState state) { mRenderingState = state; }

	/**
	 * Remote video is shown while rendering runs.
	 */
	public boolean getReceivingVideo() { return mRenderingState == EVideoRenderingState.Started; }

	public int getRenderWidth() { return mRenderWidth; }
	public void setRenderWidth(int width) { mRenderWidth = width; }

	public int getRenderHeight() { return mRenderHeight; }
	public void setRenderHeight(int height) { mRenderHeight = height; }

	public int getRenderFps() { return mRenderFps; }
	public void setRenderFps(int fps) { mRenderFps = fps; }

	public int getCaptureQualityLevel() { return mCaptureQualityLevel; }
	public void setCaptureQualityLevel(int level) { mCaptureQualityLevel = level; }

	public boolean getRejected() { return mRejected; }
	public void setRejected(boolean rejected) { mRejected = rejected; }

	/**
	 * @return null until set
	 */
	public Boolean getCaptureAutoStart() { return mCaptureAutoStart; }
	public void setCaptureAutoStart(Boolean autoStart) { mCaptureAutoStart = autoStart; }

	/**
	 * @return null while the speaker was never toggled during the video call
	 */
	public Boolean getSpeakerphoneMode() { return mSpeakerphoneMode; }
	public void setSpeakerphoneMode(Boolean on) { mSpeakerphoneMode = on; }

	/**
	 * The remote side has put the video on hold.
	 */
	public boolean getVideoRemoteHold() { return mVideoRemoteHold; }
	public void setVideoRemoteHold(boolean hold) { mVideoRemoteHold = hold; }

	public EOrientation getLocalOrientation() { return mLocalOrientation; }
	public void setLocalOrientation(EOrientation orientation) { mLocalOrientation = orientation; }

	public ERotation getRemoteRotation() { return mRemoteRotation; }

	/**
	 * The camera the call's video is captured with: Camera.CameraInfo.CAMERA_FACING_FRONT (first) or _BACK.
	 */
	public int getCameraFacing() { return mCameraFacing; }
	public void setCameraFacing(int facing) { mCameraFacing = facing; }

	/**
	 * @param rotation the rotation the remote side reports, in degrees; 0 is upright
	 */
	public void setRemoteRotation(int rotation) { mRemoteRotation = rotation == 0 ? ERotation.Zero : ERotation.Ninety; }

	@Override
	public VideoData clone()
	{
		try
		{
			return (VideoData) super.clone();
		}
		catch (CloneNotSupportedException e)
		{
			throw new AssertionError(e);
		}
	}

	@Override
	public String toString()
	{
		return "VideoData[" + mState + " " + mLastEvent + " " + mRenderWidth + "x" + mRenderHeight + "]";
	}
}
