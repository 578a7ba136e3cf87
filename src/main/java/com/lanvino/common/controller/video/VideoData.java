/*
 * Holds the video state of one call: its lifecycle state, local sending, camera and speaker
 * choices, and a two-value receive history from which the receiving flags are derived. setState
 * also records whether the last Started or Stopped transition was a start, and getVideoRejected
 * consumes its flag.
 */
package com.lanvino.common.controller.video;

public class VideoData {
	private int					mCallId		= 0;
	private EVideoState   mState;
	private boolean       mSendLocalVideo	= false;
	private ECameraFacing mCameraFacing		= ECameraFacing.Front;
	private boolean       mReceivingVideo	= true;
	private boolean       mRealReceivingVideo	= false;
	private boolean       mVideoRejected	= false;
	/**
	 * Receive history: index 0 is the latest value given to updateVideoRxData, index 1 the one
	 * before it, and both start at zero.
	 */
	private int[]		  mVideoRxData	= new int[] {0, 0};
	private boolean       mSpeakerOnVideo = true;
	private boolean       mWasVideoInActiveState = false;
	
	public enum ECameraFacing {
		Front,
		Back;
	}
	
	public enum EVideoState {
		Inited, Stopped, Started, Paused;
	}
	
	public enum EOrientation {
    Portariat(0),
    LandscapeLeft(270),
    LandscapeRight(90),
    PortariatRreverse(180);
		
		private int mDegrees;
		
		EOrientation(int degrees) {
			mDegrees = degrees;
		}
		
		public int getDegrees() {
			return mDegrees;
		}
	}
	
  public VideoData(int callId){
    mCallId = callId;
    // Assigned directly rather than through setState, so mWasVideoInActiveState stays false.
    mState = EVideoState.Stopped;
  }
  
  public int getCallId() {
    return mCallId;
  }
	
	/**
	 * Paused and Inited leave the flag unchanged, so it still tells whether the last Started or
	 * Stopped transition was a start.
	 */
	private void savePrevVideoState(EVideoState newState) {
		if (newState == EVideoState.Started) {
			mWasVideoInActiveState = true;
		}
		else if (newState == EVideoState.Stopped) {
			mWasVideoInActiveState = false;
		}
	}
	
	@Override
	public VideoData clone() {
		try {
			super.clone();
		} catch (CloneNotSupportedException nse) {

		}
		VideoData res = new VideoData(mCallId);

		res.mState					= mState;
		res.mSendLocalVideo			= mSendLocalVideo;
		res.mCameraFacing			= mCameraFacing;
		res.mReceivingVideo			= mReceivingVideo;
		res.mRealReceivingVideo		= mRealReceivingVideo;
		res.mVideoRejected			= mVideoRejected;
		res.mSpeakerOnVideo			= mSpeakerOnVideo;
		// A new array, so later updates on either object do not shift the other's history.
		res.mVideoRxData			= new int[]{mVideoRxData[0],mVideoRxData[1]};
		
		return res;
	}

	// --------> Getters/Setters <--------

	/**
	 * @return Current video state
	 */ 
	public EVideoState getState() {
		return mState;
	}

	public boolean getSendLocalVideo() {
		return mSendLocalVideo;
	}

	public ECameraFacing getCameraFacing() {
		return mCameraFacing;
	}

	public void setState(EVideoState state) {
		savePrevVideoState(state);
		mState = state;

	}
	
	public void setSendLocalVideo(boolean value) {
		mSendLocalVideo = value;
	}

	public void setCameraFacing(ECameraFacing value) {
		mCameraFacing = value;
	}

	public boolean getReceivingVideo() {
		return mReceivingVideo;
	}
	
	public boolean getRealReceivingVideo() {
		return mRealReceivingVideo;
	}
	
	public void setVideoRejected(boolean value) {
		mVideoRejected = value;
	}

	/**
	 * Read-and-clear: a second call returns false until setVideoRejected sets the flag again.
	 */
	public boolean getVideoRejected() {
		boolean val = mVideoRejected;
		mVideoRejected = false;
		
		return val;
	}
	
	/**
	 * Decides only when the last two steps agree: two rises above 64 mean true, two non-rises mean
	 * false, and a mix changes nothing. Example: history {100, 0} and data 200 gives true, since
	 * 200 > 164 and 100 > 64. The return is true only when mReceivingVideo flips.
	 */
	public boolean updateVideoRxData(int data) {

		Boolean isVideoRx = null;
		if (data > mVideoRxData[0] + 64 && mVideoRxData[0] > mVideoRxData[1] + 64)
			isVideoRx = true;
		else if (data <= mVideoRxData[0] + 64 && mVideoRxData[0] <= mVideoRxData[1] + 64)
			isVideoRx = false;
		
		mVideoRxData[1] = mVideoRxData[0];
		mVideoRxData[0] = data;
		
		if (isVideoRx != null) {
			mRealReceivingVideo = isVideoRx;
			
			if (isVideoRx != mReceivingVideo) {
				mReceivingVideo = isVideoRx;
				return true;
			}				
		}
		
		return false;
	}
	
	public boolean isSpeakerPhone() {
		return mSpeakerOnVideo;
	}
	
	public void setSpeakerPhone(boolean value) {
		mSpeakerOnVideo = value;
	}
  
}
