/*
 * Hides the differences between older and newer Android camera APIs behind one abstract type.
 * getInstance picks the implementation once per process from the SDK level. Callers open a camera
 * by facing, install a preview callback with setCallback, and hand each delivered frame back
 * through onFrameArrived so its buffer can be reused. They close the camera with closeCamera. The
 * capability queries open a camera briefly, read its parameters and release it again.
 */
package com.lanvino.common.video.recorder;

import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.Build;

import com.lanvino.common.util.Log;

import java.util.ArrayList;
import java.util.List;

public abstract class CameraProxy {
	private static final String LOG_TAG = "CameraProxy";

	/**
	 * The private constructor means only the nested classes below can extend this type.
	 */
	private CameraProxy() {
	}

	public abstract int getPreviewFormat();
	
	public abstract Camera openCamera(boolean aFront);
	
	public abstract void setCallback(Camera aCamera, Camera.PreviewCallback aCallback);
	
	public abstract void onFrameArrived(Camera aCamera, byte[] aBuffer);

	public abstract int getNumberOfCameras();

	public abstract List<Integer> getSupportedFps(boolean aFront);

	public abstract List<Camera.Size> getSupportedResolutions(boolean aFront);

	public void closeCamera(Camera aCamera) {
		aCamera.release();
	}
	
	/**
	 * Cached instance: getInstance builds it on the first call and returns the same object
	 * afterwards.
	 */
	private static CameraProxy PROXY = null;
	
	public static CameraProxy getInstance() {
		if(PROXY != null)
			return PROXY;
		// SDK level 9 is where Camera.open(int) and Camera.CameraInfo appear, so older systems get
		// the single-camera variant.
		if(Build.VERSION.SDK_INT < 9) {
			PROXY = new EclairCameraProxy();
		}else {
			PROXY = new GingerbreadCameraProxy();
		}
		
		return PROXY;
	}
	
	
	/**
	 * Variant for SDK levels below 9, where Camera.open() is the only way to open a camera.
	 */
	private static class EclairCameraProxy extends CameraProxy {

		/**
		 * Matches ImageFormat.NV21.
		 */
		private static final int NV21 = 17;

		@Override
		public Camera openCamera(boolean aFront) {
			Camera aCamera = null;
			try{
		        // The front camera is not opened separately here. The one camera is requested
		        // through a raw "camera-id" parameter and a 270-degree rotation.
		        if (aFront)
		        {
		        	aCamera = Camera.open();
		        	Camera.Parameters aParam = aCamera.getParameters();
		        	aParam.set("camera-id", 2);
		        	aParam.setRotation(270);
		        	aCamera.setParameters(aParam);
		        }
		        else{
		        	aCamera = Camera.open();
		        }
			}
			catch( Exception e){
				Log.d(LOG_TAG,"openCamera1 - " + e);
				if(aCamera != null)
					aCamera.release();
				aCamera = null;
			}

	        return aCamera;
		}

		@Override
		public int getPreviewFormat() {
			return NV21;
		}

		/**
		 * Nothing to return: setPreviewCallback lets the camera allocate a new array for each
		 * frame, so there is no buffer pool to refill.
		 */
		@Override
		public void onFrameArrived(Camera aCamera, byte[] aBuffer) {
		}

		@Override
		public void setCallback(Camera aCamera, Camera.PreviewCallback aCallback) {
			if(aCamera != null){
				aCamera.setPreviewCallback(aCallback);
			}
		}

		@Override
		public int getNumberOfCameras() {
			return 1;
		}

		/**
		 * Opens the camera only long enough to read its parameters, and the list is read from that
		 * Parameters object after release. Returns null when the camera cannot be opened.
		 */
		@Override
		public List<Camera.Size> getSupportedResolutions(boolean aFront) {

			Camera aCamera = openCamera(aFront);
			Camera.Parameters aParam;

			if (aCamera == null)
			{
				return null;
			}

			aParam = aCamera.getParameters();
			aCamera.release();

			return aParam.getSupportedPreviewSizes();
		}

		@Override
		public List<Integer> getSupportedFps(boolean aFront) {

			Camera aCamera = openCamera(aFront);
			Camera.Parameters aParam = null;

			if (aCamera == null)
			{
				return null;
			}

			aParam = aCamera.getParameters();
			aCamera.release();

			aParam.getSupportedPreviewFrameRates();
			return null;
		}
		
	}
	
    /**
     * Variant for SDK level 9 and up: it chooses a camera by facing and delivers preview frames
     * into a pool of reusable buffers.
     */
    private static class GingerbreadCameraProxy extends CameraProxy {
		/**
		 * Size of the buffer pool given to the camera; it matches MAX_FRAMES_IN_CAP_QUEUE in
		 * CameraRecorder.
		 */
		private static final int NUM_BUFFERS = 5;

		@Override
		public Camera openCamera(boolean aFront) {
			Camera aCamera = null;

			try{
				Camera.CameraInfo aCamInfo = new Camera.CameraInfo();
		        // Searches every camera for the wanted facing. If none matches, it falls back to
		        // Camera.open(), which opens the first back-facing camera.
		        if(aFront)
				{
		        	int aFrontCam = Camera.CameraInfo.CAMERA_FACING_FRONT;
		        	for(int aCount = 0; aCount < Camera.getNumberOfCameras(); aCount++)
		        	{
		        		Camera.getCameraInfo(aCount, aCamInfo);
		        		if(aCamInfo.facing == aFrontCam){
		        			aCamera = Camera.open(aCount);
		        			break;
		        		}
					}
					if(aCamera == null)
					{
						aCamera = Camera.open();
					}
				}
				else
		        {
			        for(int aCount = 0; aCount < Camera.getNumberOfCameras(); aCount++){
			        	Camera.getCameraInfo(aCount, aCamInfo);
			        	if(aCamInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK){
			        		aCamera = Camera.open(aCount);
			        		break;
			        	}
			        }
					if(aCamera == null)
					{
						aCamera = Camera.open();
					}
		        }
				// Rotates the preview 90 degrees. If the fallback open returned null, this call
				// throws and the catch turns it into a null result.
				aCamera.setDisplayOrientation(90);
			}
			catch( Exception e){
				Log.d(LOG_TAG,"openCamera2 - " + e);
				aCamera = null;
			}
			
			return aCamera;
		}

		@Override
		public int getPreviewFormat() {
			return ImageFormat.NV21;
		}

		/**
		 * Puts the buffer back in the camera's queue. With setPreviewCallbackWithBuffer the camera
		 * only fills queued buffers, so a buffer never returned is lost to the pool.
		 */
		@Override
		public void onFrameArrived(Camera aCamera, byte[] aBuffer) {
			if(aCamera != null && aBuffer != null)
				aCamera.addCallbackBuffer(aBuffer);
		}

		@Override
		public void setCallback(Camera aCameraH, Camera.PreviewCallback aCallback) {
			if(aCameraH != null){
				aCameraH.setPreviewCallbackWithBuffer(aCallback);

				// A null callback only detaches. Otherwise NUM_BUFFERS arrays, each sized for one
				// frame, are queued. Example: 640x480 in NV21 (12 bits per pixel) gives
				// 640*480*12/8 = 460800 bytes each.
				if(aCallback != null){
					Camera.Parameters aParam = aCameraH.getParameters();
					Camera.Size aSize = aParam.getPreviewSize();
					int aBufSize = aSize.width * aSize.height * ImageFormat.getBitsPerPixel(aParam.getPreviewFormat()) / 8;
					for(int aCount = 0; aCount < NUM_BUFFERS; aCount++){
						aCameraH.addCallbackBuffer(new byte[aBufSize]);
					}
				}
			}
		}

		@Override
		public int getNumberOfCameras() {
			return Camera.getNumberOfCameras();
		}

		/**
		 * Expands the first range (min and max in fps times 1000) into whole-fps steps. Example:
		 * {7000, 30000}: 30000/7000 = 4 > 3, so the step is 10000. Min is raised to 10000, giving
		 * 10, 20, 30.
		 */
		private static List<Integer> ConvertFpsRange(List<int []> aRange) {
			List<Integer> VideoFrameRatesList = new ArrayList<Integer>();

			int[] aFpsRange = aRange.get(0);
			int aMinFps = aFpsRange[0];
			int aMaxFps = aFpsRange[1];

			int aIncrement = 5000;
			// use a step of 10 fps when the maximum is more than three times the minimum
			if (aMaxFps / aMinFps > 3) {
				aIncrement = 10 * 1000;
			}

			if (aMinFps < aIncrement) aMinFps = aIncrement; // enumerate from no less than one step
			int aValueToAdd = Math.round((float)aMinFps/1000);
			VideoFrameRatesList.add(aValueToAdd);
			int aCurrent = aMinFps;
			
			while (aCurrent < aMaxFps) {
				aCurrent = aCurrent + aIncrement;
				if (aCurrent <= aMaxFps) {
					aValueToAdd = Math.round((float)aCurrent/1000);
					VideoFrameRatesList.add(aValueToAdd);
				}
			}
			return VideoFrameRatesList;
		}

		@Override
		public List<Camera.Size> getSupportedResolutions(boolean aFront) {
			Camera aCamera = openCamera(aFront);
			Camera.Parameters aParam;

			if (aCamera == null)
			{
				return null;
			}

			aParam = aCamera.getParameters();
			aCamera.release();

			return aParam.getSupportedPreviewSizes();
		}

		@Override
		public List<Integer> getSupportedFps(boolean aFront)
		{
			// Opens and releases the camera only as an availability check, returning null when it
			// cannot be opened. The fixed range {15000, 15000} converts to the single value 15.
			Camera aCamera = openCamera(aFront);

			if (aCamera == null)
			{
				return null;
			}

			aCamera.getParameters();
			aCamera.release();

			// report a fixed 15 fps range instead of the camera's own ranges
			List<int[]> aImitateFpsRange = new ArrayList<int[]>();
			aImitateFpsRange.add(new int[] {15000,15000});
			return ConvertFpsRange(aImitateFpsRange);
		}
	}
}
