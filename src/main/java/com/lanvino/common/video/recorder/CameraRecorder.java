/*
 * Captures camera preview frames and feeds them to native code, through a state machine driven by
 * prepare, startRec, stopRec, changeCamera and release. The camera callback onPreviewFrame puts
 * frames in a shared bounded queue. A background thread started by prepare drains that queue,
 * forwards at most one frame per 30 ms window to native code, and returns every buffer to the
 * camera. Resolution and frame rate come from a table of quality levels indexed by the
 * VideoManager level and camera facing; they are applied to the camera and reported to
 * VideoManager. The expected order is setPreviewSurface, prepare, startRec, stopRec, release.
 */
package com.lanvino.common.video.recorder;

import android.graphics.Bitmap;
import android.hardware.Camera;
import android.view.SurfaceHolder;

import com.lanvino.common.controller.IController;
import com.lanvino.common.suainterface.VideoManager;
import com.lanvino.common.util.Log;

import java.io.IOException;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

public class CameraRecorder extends Thread implements VideoRecorder, Camera.PreviewCallback {
	private static final String LOG_TAG = "CameraRecorder";
	/**
	 * Volatile because the camera callback and the capture thread read it without holding any
	 * lock.
	 */
	private volatile int mState = RESET;

	private IController mController;
	private RecorderSettings mSettings; 

	/**
	 * Refers to the same object as CameraRecorderSettings.defVideoSize, so the width and height
	 * writes below also change that shared default.
	 */
	public static Size defSize = CameraRecorderSettings.defVideoSize;

	public static Bitmap aFrame = null;
	/**
	 * True once preview size, rate and format have been applied to the current camera; startRec
	 * and changeCamera skip pushing parameters again when it is set.
	 */
	private boolean negotiated;
	private volatile Camera mCamera;
	/**
	 * The current consumer thread. An older thread sees that this no longer refers to itself and
	 * exits.
	 */
	private volatile Thread mCaptureThread;
	/**
	 * Held while releasing the camera and while returning a buffer to it, so the capture thread
	 * never touches a camera that is being released.
	 */
	private final Object mCameraLock = new Object();
	private SurfaceHolder mPreviewSHolder;
	/**
	 * Millisecond timestamps: the camera callback sets currentTime on every frame, and the capture
	 * thread sets lastCaptureTime when it forwards one. Together they throttle forwarding.
	 */
	private long lastCaptureTime;
	private long currentTime;
	
	/**
	 * Quality levels as returned by VideoManager; getCaptureIndexFromQualityLevel maps them to
	 * rows of CameraRecorderSettings.levels.
	 */
	private static final int VIDEO_QUALITY_LOW = 11;
	private static final int VIDEO_QUALITY_MEDIUM = 12;
	private static final int VIDEO_QUALITY_HIGH_ENCODE = 13;
	private static final int VIDEO_QUALITY_LANDSCAPE = 1;
	static final int MAX_FRAMES_IN_CAP_QUEUE = 5;

	/**
	 * Static, so it is shared by all instances. Its capacity equals the camera buffer pool, so a
	 * full queue means every buffer is waiting to be processed.
	 */
	static BlockingQueue<byte[]> mFrameQueue = new ArrayBlockingQueue<byte[]>(CameraRecorder.MAX_FRAMES_IN_CAP_QUEUE);
	
	/**
	 * setClassReference registers this object with native code before any other setup.
	 */
	public CameraRecorder(IController controller) {
		setClassReference();
		mController = controller;
		mSettings = new CameraRecorderSettings(controller);
		lastCaptureTime = 0;
		currentTime = 0;
	}
	
	/**
	 * Opens the camera for the configured facing if none is held. Unless the recorder is prepared
	 * or recording, it then applies the quality-level preview settings and moves to CONFIGURED.
	 * Returns false only when no camera could be opened; parameter errors are logged and ignored.
	 */
	protected boolean initialize() {
		if (mCamera == null)
			mCamera = CameraProxy.getInstance().openCamera(mSettings.IsFrontCamera());
		if (mCamera == null)
			return false;
		
		lastCaptureTime = 0;
		currentTime = 0;
		// camera parameters are only set before the recorder is prepared
    	if (canSetupRecorder() == true){
    	    Log.d(LOG_TAG,"===== Initialize recorder");
    	    negotiated = false;
    	    int anIndx = 0;
    	    Camera.Parameters aParam = mCamera.getParameters();
    	    int aLevel = VideoManager.getInstance().getVideoQualityLevel();
    	    int aFrameRate = 15;
    	    // Only a positive level selects a table row. Otherwise nothing is applied and
    	    // negotiated stays false.
    	    if (aLevel > 0)
    	    {
    		    // Front levels use rows 0 to 3 of CameraRecorderSettings.levels. A null row keeps
    		    // the defaults and leaves negotiated false.
    		    if (mSettings.IsFrontCamera()) {
    		    	anIndx = getCaptureIndexFromQualityLevel(aLevel, true);
    		    	if (anIndx >= 0 && CameraRecorderSettings.levels[anIndx] != null){
    		    		Log.d(LOG_TAG,"Encode Quality Level = " + aLevel);
	    		    	Log.d(LOG_TAG,"fps = " + CameraRecorderSettings.levels[anIndx].frameRate
	    		    		+ ", dims =" + CameraRecorderSettings.levels[anIndx].size.width + "x"
    		    				+ CameraRecorderSettings.levels[anIndx].size.height);
    		    		aFrameRate = CameraRecorderSettings.levels[anIndx].frameRate;
    		    		defSize.height = CameraRecorderSettings.levels[anIndx].size.height;
    		    		defSize.width = CameraRecorderSettings.levels[anIndx].size.width;
    			    	negotiated = true;
    		    	}
    		    }
    		    else {
    		    	// Rear levels use rows 4 to 7.
    		    	anIndx = getCaptureIndexFromQualityLevel(aLevel, false);
    		    	if (anIndx >= 0) { 
			    		if (CameraRecorderSettings.levels[anIndx] == null){
			    			if (anIndx < 4)
			    				anIndx = anIndx - 4;
			    		}
			    		if (CameraRecorderSettings.levels[anIndx] != null) {
    	    		    	Log.d(LOG_TAG,"Encode Quality Level = " + aLevel);
	    	    		    Log.d(LOG_TAG,"fps = " + CameraRecorderSettings.levels[anIndx].frameRate
	    	    		    		+ ", dims = " + CameraRecorderSettings.levels[anIndx].size.width + "x"
	    	    		    				      + CameraRecorderSettings.levels[anIndx].size.height);
	    	    		    aFrameRate = CameraRecorderSettings.levels[anIndx].frameRate;
	    	    		    defSize.height = CameraRecorderSettings.levels[anIndx].size.height;
	    	    		    defSize.width = CameraRecorderSettings.levels[anIndx].size.width;
	    	    		    negotiated = true;
			    		}
    		    	}
		    	}	
    		}
    	    
		    // Errors while building the parameters and errors while applying them are caught
		    // separately, and neither stops the move to CONFIGURED below.
		    if (negotiated) {
		    	Log.d(LOG_TAG,"Preview set to " + defSize.width + " x " + defSize.height + ", fps = " + aFrameRate);
	    		try{
	    			aParam.setPreviewSize(defSize.width, defSize.height);
	    			aParam.setPreviewFrameRate(aFrameRate);
				    aParam.setPreviewFormat(CameraProxy.getInstance().getPreviewFormat());
				    }
				catch(Exception e){
					Log.e(LOG_TAG, e.toString());
				}
			    try{
					mCamera.setParameters(aParam);
				}
				catch (IllegalStateException ex){
					Log.e(LOG_TAG, ex.toString());
				}
		    }
    		mState = CONFIGURED;
    	}
		return true;
	}

	@Override
	public boolean IsFrontCamera() {		
		return mSettings.IsFrontCamera();
	}

	// not allowed once prepared (2) or recording (3)
	protected boolean canSetupRecorder() {
		return !(mState == READY || mState == RECORDING);
	}
	
	/**
	 * Called by the capture thread; the whole array length is passed as the frame length.
	 */
	public void doSendFrameToNative(byte[] frame) {
		 onFrameArrived(frame, frame.length);
	}
	 
	@Override
	public boolean prepare() {
		if ((mState == RESET || mState == STOPPED)
				&& !initialize())
		{
				return false;
		}
		  
		if (mCamera != null) {
			
			if (mState == CONFIGURED){
				try {
		    	    Log.d(LOG_TAG,"===== Prepare recorder");
		    		mCamera.setPreviewDisplay(mPreviewSHolder);
		    	    // Each pass here starts a new consumer thread. It runs until the state returns
		    	    // to 0 or a newer consumer thread replaces it.
		    	    CreateCapturingThread();
		    		mState = READY;
				}
				catch (IllegalStateException ex){
					Log.e(LOG_TAG, ex.toString());
				}
				catch (IOException ex){
					Log.e(LOG_TAG, ex.toString());
				}		
		    }
			return true;
		}
		return false;
	}

	@Override
	public void release() {
		// Only a stopped recorder, or one left in state 1, is released. setPreviewSurface(null)
		// is allowed here because states 1 and 4 pass canSetupRecorder. Setting state 0 also ends
		// the capture thread loop.
		if (mState == STOPPED || mState == CONFIGURED){
		    Log.d(LOG_TAG,"===== Release recorder");
		    setPreviewSurface(null);
			synchronized (mCameraLock) {
				if(mCamera != null)
					mCamera.release();
				mCamera = null;
			}
			mState = RESET;
		}
	}

	@Override
	public void startRec(boolean aStartPreview) {
		if (mCamera != null) {
			if (mState == READY){
				CameraProxy.getInstance().setCallback(mCamera, this);
			    Log.d(LOG_TAG,"===== Start recorder");
			    
			    // Tells native code which facing is in use before any frames are delivered through
			    // the new callback.
			    SetCameraFlip(mSettings.IsFrontCamera());

			    int anIndx;
			    int aFrameRate = getRecorderSettings().getVideoFrameRate(mSettings.IsFrontCamera());
			    int aLevel = VideoManager.getInstance().getVideoQualityLevel();
			    
    		    if (aLevel > 0)
    		    {
    			    if (mSettings.IsFrontCamera()) {
    			    	anIndx = getCaptureIndexFromQualityLevel(aLevel, true);
    			    	if (anIndx >= 0 && CameraRecorderSettings.levels[anIndx] != null){
    				    	Log.d(LOG_TAG,"Encode Quality Level  = " + aLevel);
    		    		    Log.d(LOG_TAG,"fps = " + CameraRecorderSettings.levels[anIndx].frameRate
		    		    				+ ", dims = " + CameraRecorderSettings.levels[anIndx].size.width + "x"
    		    				      + CameraRecorderSettings.levels[anIndx].size.height);
    		    		    aFrameRate = CameraRecorderSettings.levels[anIndx].frameRate;
    		    		    defSize.height = CameraRecorderSettings.levels[anIndx].size.height;
    		    		    defSize.width = CameraRecorderSettings.levels[anIndx].size.width;
     		    	    }
    			    	// Parameters are pushed to the camera only if initialize has not already
    			    	// done so. The level's size and rate still feed setCaptureDeviceParams
    			    	// below either way.
    			    	if (!negotiated)
    			    	{
		        		    Camera.Parameters aParam = mCamera.getParameters();
		        		    aParam.setPreviewSize(defSize.width, defSize.height);
		        		    Log.d(LOG_TAG,"Preview set to " + defSize.width + " x " + defSize.height+ ", fps = " + aFrameRate);
		        		    aParam.setPreviewFrameRate(aFrameRate);
		        		    aParam.setPreviewFormat(CameraProxy.getInstance().getPreviewFormat());
		        		    try{
		        			    mCamera.setParameters(aParam);
		        		    }
		        		    catch(IllegalStateException ise) {
		        			    ise.printStackTrace();
		        		    }
		        		    negotiated = true;
    			    	}
    			    }
    			    else {
    			    	anIndx = getCaptureIndexFromQualityLevel(aLevel, false);
    			    	if (anIndx >= 0) { 
    			    		if (CameraRecorderSettings.levels[anIndx] == null){
    			    			if (anIndx < 4)
    			    				anIndx = anIndx + 4;
    			    		}
    			    		if (CameraRecorderSettings.levels[anIndx] != null){
    			    			Log.d(LOG_TAG,"Encode Quality Level  = " + aLevel);
    		    			    Log.d(LOG_TAG,"fps = " + CameraRecorderSettings.levels[anIndx].frameRate
    		    			    		+ " dims = " + CameraRecorderSettings.levels[anIndx].size);
    		    			    aFrameRate = CameraRecorderSettings.levels[anIndx].frameRate;
    		    			    defSize.height = CameraRecorderSettings.levels[anIndx].size.height;
    		    			    defSize.width = CameraRecorderSettings.levels[anIndx].size.width;
    			    		}
    			    	}
    			    	if (!negotiated)
    			    	{
		        		    Camera.Parameters aParam = mCamera.getParameters();
		        		    aParam.setPreviewSize(defSize.width, defSize.height);
		        		    Log.d(LOG_TAG,"Preview set to " + defSize.width + " x " + defSize.height + ", fps = " + aFrameRate);
		        		    aParam.setPreviewFrameRate(aFrameRate);
		        		    aParam.setPreviewFormat(CameraProxy.getInstance().getPreviewFormat());
		        		    try{
		        			    mCamera.setParameters(aParam);
		        		    }
		        		    catch(IllegalStateException ex) {
		        				Log.e(LOG_TAG, ex.toString());
		        		    }
		        		    negotiated = true;
    			    	}
    			    }
    		    
	    			Log.i(LOG_TAG, "Quality encode level = " + aLevel + " negotiated = "+ negotiated);
	    		
		        	// Drops frames left over from an earlier session, so only frames captured with
		        	// the parameters just reported reach the native side.
		        	clearFrameQueue();
		        	VideoManager.getInstance().setCaptureDeviceParams(defSize.width, defSize.height, aFrameRate);
		        	if (aStartPreview) {
		        		mCamera.startPreview();
		        	}
		        	mState = RECORDING;
		        }
		        else		        
					Log.i(LOG_TAG,"Negotiation not yet finished");					
			}
			else
				Log.i(LOG_TAG,"Recorder not in valid state");
		}
	}


	@Override
	public void stopRec() {
		if (mCamera != null) {
			if (mState == RECORDING){
				Log.d(LOG_TAG,"===== Stop recorder");
				mCamera.stopPreview();
				CameraProxy.getInstance().setCallback(mCamera, null);
				try{
					mCamera.setPreviewDisplay(null);
				}
				catch (IOException ex){
					Log.e(LOG_TAG, ex.toString());
				}
	    		mState = STOPPED;
			}
			else if (mState == READY){
	    		mState = STOPPED;				
			}
		}
	}

	@Override
	public boolean changeCamera(boolean aStartPreview) {
		
		if(mCamera != null)
		{
			if (mState == RECORDING)
			{
				Log.d(LOG_TAG,"===== Change camera front/rear");
				mCamera.stopPreview();
				CameraProxy.getInstance().setCallback(mCamera, null);
				try{
					mCamera.setPreviewDisplay(null);
				}
				catch (IOException ex){
					Log.e(LOG_TAG, ex.toString());
				}
				
				CameraProxy.getInstance().closeCamera(mCamera);
				mCamera = CameraProxy.getInstance().openCamera(! mSettings.IsFrontCamera());
				if(mCamera == null)
				{
					return false;
				}
				
				Log.d(LOG_TAG,"===== Initialize recorder");
				negotiated = false;
				
	    	    Camera.Parameters aParam = mCamera.getParameters();
	    	    // Uses the negated facing, because mSettings still describes the old camera until
	    	    // it is flipped below.
	    	    int aFrameRate = getRecorderSettings().getVideoFrameRate(! mSettings.IsFrontCamera());
	    	    int anIndx = 0;
	    	    
	    	    int aLevel = VideoManager.getInstance().getVideoQualityLevel();
	    	    if (aLevel > 0)
	    	    {
		    	    // The current camera is rear, so the new one is front and the front rows are
		    	    // used.
		    	    if (! mSettings.IsFrontCamera()) {
		    	    	anIndx = getCaptureIndexFromQualityLevel(aLevel, true);
		    	    	if (anIndx >= 0){
			    	    	if (CameraRecorderSettings.levels[anIndx] != null){
				    	    	Log.d(LOG_TAG,"Encode Quality Level = " + aLevel);
			    		    	Log.d(LOG_TAG,"fps = " + CameraRecorderSettings.levels[anIndx].frameRate 
			    		    			+" dims = " + CameraRecorderSettings.levels[anIndx].size);
			    		    	aFrameRate = CameraRecorderSettings.levels[anIndx].frameRate;
			    		    	defSize.height = CameraRecorderSettings.levels[anIndx].size.height;
			    		    	defSize.width = CameraRecorderSettings.levels[anIndx].size.width;
			    		    }
		    	    	}
		    	    	if (!negotiated)
		    	    	{
			    		    aParam.setPreviewSize(defSize.width, defSize.height);
			    		    Log.d(LOG_TAG,"Preview set to "+defSize.width+" x "+defSize.height+ ", fps = " + aFrameRate);
			       		    aParam.setPreviewFrameRate(aFrameRate);
			    		    aParam.setPreviewFormat(CameraProxy.getInstance().getPreviewFormat());
			        		try{
			        			mCamera.setParameters(aParam);
			        		}
			        		catch (IllegalStateException ex){
			        			Log.e(LOG_TAG, ex.toString());
			        		}
		        		    negotiated = true;
		    	    	}
	    	    }
		    	    else { 
		    	    	anIndx = getCaptureIndexFromQualityLevel(aLevel, false);
		    	    	if (anIndx >= 0) {
		    	    		if (CameraRecorderSettings.levels[anIndx] == null){
		    	    			if (anIndx < 4)
		    	    				anIndx = anIndx + 4;
		    	    		}
			    	    	if (CameraRecorderSettings.levels[anIndx] != null){
			    	    		aFrameRate = CameraRecorderSettings.levels[anIndx].frameRate;
			    	    		defSize.height = CameraRecorderSettings.levels[anIndx].size.height;
			    	    		defSize.width = CameraRecorderSettings.levels[anIndx].size.width;
			    	    		Log.d(LOG_TAG,"fps = " + CameraRecorderSettings.levels[anIndx].frameRate 
			    	    			+", dims = " + CameraRecorderSettings.levels[anIndx].size.width + "x"
			    	    					+ CameraRecorderSettings.levels[anIndx].size.height);
			    	    	}
		    	    	}
		    	    	if (!negotiated)
		    	    	{
		        		    aParam.setPreviewSize(defSize.width, defSize.height);
		        		    Log.d(LOG_TAG,"Preview set to "+defSize.width+" x "+defSize.height+ ", fps = " + aFrameRate);
		        		    aParam.setPreviewFrameRate(aFrameRate);
		        		    aParam.setPreviewFormat(CameraProxy.getInstance().getPreviewFormat());
		        		    try{
		        			    mCamera.setParameters(aParam);
		        		    }
		        		    catch(IllegalStateException ex) {
		        				Log.e(LOG_TAG, ex.toString());
		        		    }
		        		    negotiated = true;
		    	    	}
		    	    }
	    	    }			    	
				    
				// negotiated is true only when a positive level was handled above. Only then are
				// the surface and callback attached to the new camera, with setCallback queuing
				// fresh buffers.
				if (negotiated){
	        		try{
	        			mCamera.setPreviewDisplay(mPreviewSHolder);
	        		}
	        		catch (IOException ex){
	        			Log.e(LOG_TAG, ex.toString());
	        		}
				    CameraProxy.getInstance().setCallback(mCamera, this);
				    Log.d(LOG_TAG,"===== Start recorder ===== " + aStartPreview);				    
				    if (aStartPreview) {
				    	mCamera.startPreview();
				    }
		    		Log.i(LOG_TAG, "Quality encode level = " + aLevel + " negotiated = "+ negotiated);
				    // The stored facing flips only now, and VideoManager then receives the new
				    // size, rate and facing.
				    mSettings.setFrontCamera(! mSettings.IsFrontCamera());
				    clearFrameQueue();
				    VideoManager.getInstance().setCaptureDeviceParams(defSize.width, defSize.height, aFrameRate);
	        		VideoManager.getInstance().flipCamera(mSettings.IsFrontCamera());
				}
			}
			return true;
		}
		return false;
	}

	public native void setCaptureParams(int width, int height, int fps);
	private native void setClassReference();

	@Override
	public void setOutputFormat(int output_format) {
		if (!canSetupRecorder()){
    		throw new IllegalStateException("Cannot set output format when recorder is already prepared");
		}
	}
	
	@Override
	public void setPreviewSurface(SurfaceHolder surfaceHolder) {
    	if (!canSetupRecorder()){
    		throw new IllegalStateException("Cannot set preview display when recorder is already prepared");
    	}
		mPreviewSHolder = surfaceHolder;
	}

	@Override
	public RecorderSettings getRecorderSettings() {
		if(mSettings == null)
			mSettings = new CameraRecorderSettings(this.mController);
		return mSettings;
	}

	@Override
	public int getRecState() {
		return mState;
	}

	@Override
	public void clearFrameQueue() {
		try{
			mFrameQueue.clear();
		}
		catch(Exception e){
			Log.e(LOG_TAG, "Unable to clear the frame queue");
		}
	}

	@Override
	public void onPreviewFrame(byte[] aByteFrame, Camera camera) {
		if(aByteFrame != null)
		{
			currentTime = System.currentTimeMillis();
			if (mState == RESET
					|| mState == STOPPED
					|| mFrameQueue.remainingCapacity() == 0) {
				CameraProxy.getInstance().onFrameArrived(mCamera, aByteFrame);
			}
			else {
				try{
					mFrameQueue.add(aByteFrame);
				}
				catch (IllegalStateException ex){
					Log.d(LOG_TAG, "warning! Capturing queue is full. Skip frame");
					CameraProxy.getInstance().onFrameArrived(mCamera, aByteFrame);
				}
			}
		}
	}
	
	private void CreateCapturingThread() {
		mCaptureThread = new Thread() {
			public void run() {
				// Loops until release sets state 0 or a newer capture thread replaces this one.
				// The 50 ms poll timeout bounds how long it takes to notice.
				while (mState != RESET && mCaptureThread == this) {
					try {
						byte[] aFrame = mFrameQueue.poll(50, TimeUnit.MILLISECONDS);
						if(aFrame != null)
						{
							// currentTime belongs to the latest callback, not to the polled frame.
							// Example: lastCaptureTime 960 and currentTime 1000 differ by 40 > 30,
							// so the frame is forwarded. A frame seen at 1020 differs by 20 and is
							// skipped.
							if ((currentTime != lastCaptureTime) && (currentTime - lastCaptureTime) > 30) { // 30 ms = ~30 fps
								lastCaptureTime = currentTime;
								doSendFrameToNative(aFrame);
							}
							// Returned under mCameraLock, so the buffer is never handed to a
							// camera that release is freeing at the same moment.
							synchronized (mCameraLock) {
								if (mCamera != null)
									CameraProxy.getInstance().onFrameArrived(mCamera, aFrame);
							}
						}
					}
					catch (InterruptedException e) {
						Log.e(LOG_TAG, "Capturing thread: Error in blocking queue");
						e.printStackTrace();
					}
				}
				Log.d(LOG_TAG, "Capturing thread: finished");
			}
		};
		mCaptureThread.start();
	}
	
	/**
	 * Maps a quality level to a row of CameraRecorderSettings.levels: LOW, MEDIUM, HIGH_ENCODE and
	 * LANDSCAPE give 0 to 3 for front and 4 to 7 for rear. Any other level gives -1. Example:
	 * MEDIUM on the rear camera gives 5.
	 */
	private int getCaptureIndexFromQualityLevel(int qualityLevel, boolean isFront) {

		int index = -1;

		if (qualityLevel != -1) {
			switch (qualityLevel) {
			case VIDEO_QUALITY_LOW:
				if (isFront) {
					index = 0;
				} else {
					index = 4;
				}
				break;
			case VIDEO_QUALITY_MEDIUM:
				if (isFront) {
					index = 1;
				} else {
					index = 5;
				}
				break;
			case VIDEO_QUALITY_HIGH_ENCODE:
				if (isFront) {
					index = 2;
				} else {
					index = 6;
				}
				break;
			case VIDEO_QUALITY_LANDSCAPE:
				if (isFront) {
					index = 3;
				} else {
					index = 7;
				}
				break;
			default:
				Log.e(LOG_TAG, "Invalid Quality Level");
				break;
			}
		}

		return index;
	}
	
	/**
	 * Passes a captured frame to native code
	 */
	private native void onFrameArrived(byte[] aByteFrame, int aLength);
	
	/**
	 * Tells native code whether the front camera is the active one.
	 */
	private native void SetCameraFlip(boolean is_front_selected);
}
