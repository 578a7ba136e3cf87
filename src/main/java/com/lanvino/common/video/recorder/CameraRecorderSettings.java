/*
 * Probes the device cameras at construction and builds a static eight-slot table of video quality
 * levels, slots 0-3 for the front camera and 4-7 for the back. Each camera is opened, asked
 * directly for CIF, QCIF and VGA preview sizes, and then its supported preview-size list is
 * scanned to fill the remaining slots. Empty slots are then filled by copying neighbouring levels.
 * With only one camera, its half of the table is copied into the other half. The other members
 * keep per-camera size and rate choices that callers can read and set, and the persisted
 * default-camera setting is written or read depending on how many cameras exist.
 */
package com.lanvino.common.video.recorder;

import android.hardware.Camera;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.util.Log;

import java.util.ArrayList;
import java.util.List;

public class CameraRecorderSettings implements RecorderSettings{
	
	private static final String LOG_TAG = "CamSetting";
	/**
	 * Public and mutable. It is the only entry in the default size lists, and getVideoSize returns
	 * it for both cameras.
	 */
	public static Size defVideoSize = new Size(176, 144);
	public static Size hiResVideoSize = new Size(352, 288);
	/**
	 * Seeds each supported frame-rate list, so it becomes the first rate that fillCameraParameters
	 * picks.
	 */
	private static final int defFrameRate = 10;
	
	/**
	 * During construction this selects which camera is probed first. Afterwards it holds the
	 * current camera choice, restored from settings when there are several cameras.
	 */
	private boolean mFrontCamera = false;
	private ISettingsCtrlActions mSettingsCtrl;
	private Size mVideoSizeFront, mVideoSizeRear; 
	private int mFrameRateFront, mFrameRateRear;
	private List<Size> mVideoSizesFront;
	private List<Size> mVideoSizesRear;
	private List<Integer> mVideoFrameRatesFront;
	private List<Integer> mVideoFrameRatesRear;
	private IController mController;
	// Indices 0-3 hold the front camera levels, 4-7 the back camera levels (low, medium, high, low screen)
	public static QualityLevel[] levels = null;
	
	/**
	 * Inner, non-static class. Facing is 1 or 0 depending on mFrontCamera when the entry is made.
	 */
	class QualityLevel
	{
		int frameRate;
		Camera.Size size;
		int facing;
	}
	
	/**
	 * Sizes are compared field by field against these constants, because Size and Camera.Size are
	 * different types.
	 */
	private static final Size SIZE_176x144 = new Size(176,144);
	private static final Size SIZE_352x288 = new Size(352,288);
	private static final Size SIZE_160x120 = new Size(160,120);
	private static final Size SIZE_320x240 = new Size(320,240);
	private static final Size SIZE_640x480 = new Size(640,480);
	private static final Size SIZE_480x360 = new Size(480,360);
	private static final Size SIZE_800x600 = new Size(800,600);
	
	/**
	 * Static, so it is shared by all instances and read by isHiResSupported.
	 */
	static boolean hiResSupported = false;

	/**
	 * Must run with no other client holding a camera, because it opens and releases each camera in
	 * turn. The static levels table it fills outlives this instance.
	 */
	public CameraRecorderSettings(IController controller) {
		mController = controller;
		mSettingsCtrl = controller.getSettingsCtrl().getEvents();
		Camera camera = null;
		// Only the single-camera path can set this to false. It later decides whether the front
		// levels are mirrored into the back slots.
		boolean backAvailable = true;
		int frameRate = 15;
		int numOfCameras = GetNumberOfSupportedCameras();

		// With two or more cameras the front one is probed first, and the persisted choice is read
		// back at the end.
		if (numOfCameras > 1) {
			mFrontCamera = true;
		}
		else {
			// On Android this opens the first back-facing camera, or returns null when there is
			// none, so null here means the only camera faces front.
			camera = Camera.open();
			if (null == camera) { 
				mFrontCamera = true; 
				backAvailable = false;
			}
			else {
				// Released at once because a camera can be held by only one client, and
				// CameraProxy opens it again below.
				camera.release();
				camera = null;
				mFrontCamera = false;
				backAvailable = true;
			}
			// Only the single-camera path writes the default. The multi-camera path reads it back
			// instead.
			mSettingsCtrl.set(ESetting.DefaultCameraFront, mFrontCamera);
		}		
		
		Log.d(LOG_TAG, "numOfCameras = " + numOfCameras);
		
		// Fills the size and rate fields only for the camera chosen here, so the other camera's
		// lists stay null until something else fills them.
		fillCameraParameters(mFrontCamera);
		
		try{
			camera = CameraProxy.getInstance().openCamera(mFrontCamera);
			if(camera != null && mFrontCamera == true) {
				Log.d(LOG_TAG, "Adding Front Camera settings");
				frameRate = 15;
	            List<int []> fRates = new ArrayList<int[]>(); 
	            fRates.add(new int[]{15, 15});
				// This loop only logs. In integer math 15/1000 is 0, so the test is false and
				// frameRate stays 15 either way.
				for (int i = 0; i < fRates.size(); i++) {
					int rates[] = fRates.get(i);
					Log.d(LOG_TAG,"fps Range = " + rates[0] + "-" + rates[1]);
					if (frameRate >= rates[0]/1000 && frameRate <= rates[1] / 1000) 
						break;
				}
				Log.d(LOG_TAG, "FrameRate =  " + frameRate);
				
        		// The supported list is read before the probes below change the parameters, so it
        		// reflects the driver's own list.
        		List<Camera.Size> sizes = camera.getParameters().getSupportedPreviewSizes();
        		// levels is static, so the front slots are built only by the first construction.
        		if(levels == null) {
					levels = new QualityLevel[8];
					
					Log.d(LOG_TAG, "Adding the " + ((mFrontCamera) ? "Front" : "Back") + " camera settings");
					Camera.Parameters p = camera.getParameters();
	
					boolean gotNativeCIF = false;
		            boolean gotNativeQCIF = false;
		            
					// A size is accepted only if the driver keeps it after setParameters and reads
					// it back unchanged. setParameters throws a RuntimeException on rejection, and
					// this is caught and treated as unsupported.
					try {
						Log.d(LOG_TAG, "Checking for Native CIF support");
						p.setPreviewSize(SIZE_352x288.width, SIZE_352x288.height);
						p.setPreviewFrameRate(frameRate);
						p.setPreviewFormat(CameraProxy.getInstance().getPreviewFormat());
						camera.setParameters(p);
						p = camera.getParameters();
			            
			            if( p.getPreviewSize().width == SIZE_352x288.width && p.getPreviewSize().height == SIZE_352x288.height){
				 			QualityLevel qLevelTemp = new QualityLevel();
				 			qLevelTemp.facing = (mFrontCamera) ? 1 : 0;
				 			qLevelTemp.frameRate = frameRate;
							// Camera.Size is a non-static inner class, so a Camera instance is
							// needed to create one.
							qLevelTemp.size = camera.new Size(SIZE_352x288.width, SIZE_352x288.height);
							Log.d(LOG_TAG, "Native CIF supported");
							// The same object serves both high and medium, so a later change to
							// one slot's fields would show in both.
							levels[2] = qLevelTemp;
							levels[1] = qLevelTemp;
							gotNativeCIF = true;
						}
			            else {
			            	Log.d(LOG_TAG, "Native CIF not supported");
			            }
			           
					}
					catch (Exception e) {
						Log.d(LOG_TAG, "Native CIF not supported");
					}
	
					try {
						Log.d(LOG_TAG, "Checking for Native QCIF support");
						// p is the read-back from the CIF probe (or the rejected copy), so only
						// the fields set here change between probes.
						p.setPreviewSize(SIZE_176x144.width, SIZE_176x144.height);
						p.setPreviewFrameRate(frameRate);
						p.setPreviewFormat(CameraProxy.getInstance().getPreviewFormat());
						camera.setParameters(p);
						p = camera.getParameters();
			            
			            if( p.getPreviewSize().width == SIZE_176x144.width && p.getPreviewSize().height == SIZE_176x144.height){
				 			QualityLevel qLevelTemp = new QualityLevel();
				 			qLevelTemp.facing = (mFrontCamera) ? 1 : 0;
				 			qLevelTemp.frameRate = frameRate;
							qLevelTemp.size = camera.new Size(SIZE_176x144.width, SIZE_176x144.height);
							Log.d(LOG_TAG, "Native QCIF supported");
							levels[0] = qLevelTemp;
							gotNativeQCIF = true;
						}
			            else {
			            	Log.d(LOG_TAG, "Native QCIF not supported");
			            }
			           
					}
					catch (Exception e) {
						Log.d(LOG_TAG, "Native QCIF not supported");
					}
					
					try {
						Log.d(LOG_TAG, "Checking for Native VGA support");
						p.setPreviewSize(SIZE_640x480.width, SIZE_640x480.height);
						p.setPreviewFrameRate(frameRate);
						p.setPreviewFormat(CameraProxy.getInstance().getPreviewFormat());
						camera.setParameters(p);
						p = camera.getParameters();
			            
			            if( p.getPreviewSize().width == SIZE_640x480.width && p.getPreviewSize().height == SIZE_640x480.height){
				 			QualityLevel qLevelTemp = new QualityLevel();
				 			qLevelTemp.facing = (mFrontCamera) ? 1 : 0;
				 			qLevelTemp.frameRate = frameRate;
							qLevelTemp.size = camera.new Size(SIZE_640x480.width, SIZE_640x480.height);
							Log.d(LOG_TAG, "Native VGA supported");
							// A native VGA result fills only the low-screen slot. High comes from
							// the list scan or the gap fill below.
							levels[3] = qLevelTemp;
						}
			            else {
			            	Log.d(LOG_TAG, "Native VGA not supported");
			            }
			           
					}
					catch (Exception e) {
						Log.d(LOG_TAG, "Native VGA not supported");
					}
	
	
					// The outcome can depend on list order, because some branches replace earlier
					// entries and others only fill empty slots.
					for (Camera.Size size : sizes) {
						Log.d(LOG_TAG, "size =  " + size.width + " x " + size.height);
						
						/*
						 * 640 x 480 & 800 x 600
						 */
						if ((size.width == SIZE_640x480.width && size.height == SIZE_640x480.height) ||
								(size.width == SIZE_800x600.width && size.height == SIZE_800x600.height)) {
							
							//Low Screen
							if (levels[3] == null) {
								QualityLevel qLevelTemp = new QualityLevel();
				 				qLevelTemp.facing = (mFrontCamera) ? 1 : 0;
								qLevelTemp.frameRate = frameRate;
								qLevelTemp.size = size;
								Log.d(LOG_TAG, "Adding SIZE_640x480 level LS");
								levels[3] = qLevelTemp;
							}
							//High
							if (levels[2] == null) {
								QualityLevel qLevelTemp = new QualityLevel();
				 				qLevelTemp.facing = (mFrontCamera) ? 1 : 0;
								qLevelTemp.frameRate = frameRate;
								qLevelTemp.size = size;
								Log.d(LOG_TAG, "Adding SIZE_640x480 level High");
								levels[2] = qLevelTemp;
							}

							//Medium (only if needed)
							if(levels[1] != null && !gotNativeCIF && (levels[1].size.width != SIZE_352x288.width || levels[1].size.height != SIZE_352x288.height) && 
									(levels[1].size.width != SIZE_480x360.width || levels[1].size.height != SIZE_480x360.height)) {
								// A medium set earlier in the scan is dropped unless native CIF
								// won or it is 352x288 or 480x360. For example, a 320x240 medium
								// is replaced by this 640x480 or 800x600 size, while a 480x360
								// medium stays.
								levels[1] = null;
							}
							if(levels[1] == null) {
								QualityLevel qLevelTemp = new QualityLevel();
				 				qLevelTemp.facing = (mFrontCamera) ? 1 : 0;
								qLevelTemp.frameRate = frameRate;
								qLevelTemp.size = size;
								Log.d(LOG_TAG, "Adding SIZE_640x480 level Medium");
								levels[1] = qLevelTemp;
							}
						}
						
						/*
						 * 480 x 360
						 */
						else if (size.width == SIZE_480x360.width && size.height == SIZE_480x360.height) {
							
							//Hight Screen
							if (levels[3] == null) {
								// 480x360 fills the low-screen slot only when no VGA-class size or
								// native VGA got there first.
								QualityLevel qLevelTemp = new QualityLevel();
				 				qLevelTemp.facing = (mFrontCamera) ? 1 : 0;
								qLevelTemp.frameRate = frameRate;
								qLevelTemp.size = size;
								Log.d(LOG_TAG, "Adding SIZE_640x480 level High");
								levels[3] = qLevelTemp;
							}
							//Medium
							if (levels[1] != null && !gotNativeCIF && (levels[1].size.width != SIZE_352x288.width || levels[1].size.height != SIZE_352x288.height))  
								levels[1] = null;
							if (levels[1] == null) {
								QualityLevel qLevelTemp = new QualityLevel();
				 				qLevelTemp.facing = (mFrontCamera) ? 1 : 0;
								qLevelTemp.frameRate = frameRate;
								qLevelTemp.size = size;
								Log.d(LOG_TAG, "Adding SIZE_480x360 level Medium");
								levels[1] = qLevelTemp;
							}
						}
						
						/*
						 * 352x288
						 */
						else if (!gotNativeCIF && size.width == SIZE_352x288.width && size.height == SIZE_352x288.height) {
							
							//Medium
							if (levels[1] != null) 
								levels[1] = null;
							//High
							if (levels[2] != null) 
								levels[2] = null;
							
							// A listed 352x288 takes both medium and high outright, replacing even
							// a 640x480 high set earlier in the scan.
							QualityLevel qLevelTemp = new QualityLevel();
							qLevelTemp.facing = (mFrontCamera) ? 1 : 0;
							qLevelTemp.frameRate = frameRate;
							qLevelTemp.size = size;							
							Log.d(LOG_TAG, "Adding SIZE_352x288 level Medium & High");
							levels[1] = qLevelTemp;
							levels[2] = qLevelTemp;
						}
						
						/*
						 * 320x240
						 */
						else if (size.width == SIZE_320x240.width && size.height == SIZE_320x240.height) {
							
							//Low
							if (!gotNativeQCIF && levels[0] == null) {
								// Low gets 320x240 only if native QCIF failed and no 176x144 has
								// filled it. A later 176x144 entry still replaces it.
								QualityLevel qLevelTemp = new QualityLevel();
				 				qLevelTemp.facing = (mFrontCamera) ? 1 : 0;
								qLevelTemp.frameRate = frameRate;
								qLevelTemp.size = size;
								Log.d(LOG_TAG, "Adding SIZE_320x240 level Low");
								levels[0] = qLevelTemp;
							}
							//Medium
							if (levels[1] == null) {
								// Medium gets 320x240 only if empty, and the VGA and 480x360
								// branches can still replace it later.
								QualityLevel qLevelTemp = new QualityLevel();
				 				qLevelTemp.facing = (mFrontCamera) ? 1 : 0;
								qLevelTemp.frameRate = frameRate;
								qLevelTemp.size = size;
								Log.d(LOG_TAG, "Adding SIZE_320x240 level Medium");
								levels[1] = qLevelTemp;
							}
						}
						
						/*
						 * 176x144
						 */
						else if (!gotNativeQCIF && size.width == SIZE_176x144.width && size.height == SIZE_176x144.height) {
							
							// When native QCIF failed, a listed 176x144 always becomes low,
							// whatever an earlier entry put there.
							if (levels[0] != null)
								levels[0] = null;
							
							QualityLevel qLevelTemp = new QualityLevel();
				 			qLevelTemp.facing = (mFrontCamera) ? 1 : 0;
							qLevelTemp.frameRate = frameRate;
							qLevelTemp.size = size;			
							Log.d(LOG_TAG, "Adding SIZE_176x144 level Low");
							levels[0] = qLevelTemp;
						}
					}
		
					// Logs the failure but does not stop. The gap fill below then leaves slots 0-2
					// null.
					if (levels[0] == null && levels[1] == null && levels[2] == null)
						Log.e(LOG_TAG,"UNABLE TO USE VIDEO");
		
					// Gap fill copies references between slots. For example, if only high (2) is
					// set, low and medium both get it. If only low (0) is set, the next step
					// copies it to medium and high, and then low screen.
					if (levels[0] == null) {
						if (levels[1] == null) {
							levels[1] = levels[2];
							levels[0] = levels[2];
		        		} 
						else if (levels[2] == null) {
		        			levels[2] = levels[1];
							levels[0] = levels[1];
		        		} 
						else 
							levels[0] = levels[1];
		        	}
					
					// Runs after the low fix, so a null medium with a null high takes low, which
					// may itself still be null.
					if (levels[1] == null) {
						if (levels[2] == null) {
							levels[2] = levels[0];
							levels[1] = levels[0];
		        		} 
						else 
							levels[1] = levels[2];
	        		}
					
					if (levels[2] == null) {
						levels[2] = levels[1];
		        	}
					
					
					// Low screen falls back to high, so a device with no VGA-class size uses its
					// high level full-screen.
					if (levels[3] == null) {
						levels[3] = levels[2];
		        	}
					
		
					for (int i = 0; i < 4; i++) {
						if (levels[i] != null )
							Log.i(LOG_TAG,"Log level " + i + " size = " + levels[i].size.width + "x" + levels[i].size.height);
						else 
							Log.i(LOG_TAG,"Log level " + i + " size = NULL");
					}
        		}
			}
		}
		finally {
			// Releasing here frees the front camera before the back one is opened. Setting camera
			// to null makes the next block open a new instance.
			if (camera != null ){
				camera.release();
			}
			camera = null;
		}
		
		// Reset so the back probe does not inherit the front results.
		frameRate = 15;
		boolean gotNativeCIF = false;
	    boolean gotNativeQCIF = false;
		// The back camera is probed when it is the only camera or when there are several. It is
		// skipped on a front-only device.
		if(mFrontCamera == false || numOfCameras > 1) {
			Log.d(LOG_TAG, "Adding the Back camera settings");
		try{
			// camera is always null here after the finally above, so this always opens the back
			// camera.
			if (camera == null) 
				camera = CameraProxy.getInstance().openCamera(false); 
			
			if( camera != null){
				
				List<int []> fRates = new ArrayList<int[]>();
	            
	            fRates.add(new int[]{15, 15});
	            
				for (int i = 0; i < fRates.size(); i++) {
					int rates[] = fRates.get(i);
					Log.d(LOG_TAG,"fps Range = " + rates[0] + "-" + rates[1]);
					if (frameRate >= rates[0]/1000 && frameRate <= rates[1] / 1000) 
						break;
				}
				Log.d(LOG_TAG, "FrameRate =  " + frameRate);
				
				
				// Allocated here on devices where the front block did not run, such as back-only
				// devices.
				if(levels == null) {
					levels = new QualityLevel[8];
				}
				// Unlike the front slots, these are re-probed on every construction. Native probes
				// and the 352x288 and 176x144 matches overwrite existing entries, while the other
				// matches fill only empty slots.
				Camera.Parameters p = camera.getParameters();
	    		List<Camera.Size> sizes = p.getSupportedPreviewSizes();
	    		
	    		try {
					Log.i(LOG_TAG, "Checking for Native CIF support");
					p.setPreviewSize(SIZE_352x288.width, SIZE_352x288.height);
					p.setPreviewFrameRate(frameRate);
					p.setPreviewFormat(CameraProxy.getInstance().getPreviewFormat());
					camera.setParameters(p);
					p = camera.getParameters();
		            
		            if( p.getPreviewSize().width == SIZE_352x288.width && p.getPreviewSize().height == SIZE_352x288.height){
			 			QualityLevel qLevelTemp = new QualityLevel();
			 			qLevelTemp.facing = (mFrontCamera) ? 1 : 0;
			 			qLevelTemp.frameRate = frameRate;
						qLevelTemp.size = camera.new Size(SIZE_352x288.width, SIZE_352x288.height);
						Log.d(LOG_TAG, "Native CIF supported");
						// Native CIF serves back medium (5) and high (6) as one shared object.
						levels[5] = qLevelTemp;
						levels[6] = qLevelTemp;
						gotNativeCIF = true;
					}
		            else {
		            	Log.d(LOG_TAG, "Native CIF not supported");
		            }
		           
				}
				catch (Exception e) {
					Log.d(LOG_TAG, "Native CIF not supported");
				}

				try {
					Log.i(LOG_TAG, "Checking for Native QCIF support");
					p.setPreviewSize(SIZE_176x144.width, SIZE_176x144.height);
					p.setPreviewFrameRate(frameRate);
					p.setPreviewFormat(CameraProxy.getInstance().getPreviewFormat());
					camera.setParameters(p);
					p = camera.getParameters();
		            
		            if( p.getPreviewSize().width == SIZE_176x144.width && p.getPreviewSize().height == SIZE_176x144.height){
			 			QualityLevel qLevelTemp = new QualityLevel();
			 			qLevelTemp.facing = (mFrontCamera) ? 1 : 0;
			 			qLevelTemp.frameRate = frameRate;
						qLevelTemp.size = camera.new Size(SIZE_176x144.width, SIZE_176x144.height);
						Log.d(LOG_TAG, "Native QCIF supported");
						levels[4] = qLevelTemp;
						gotNativeQCIF = true;
					}
		            else {
		            	Log.d(LOG_TAG, "Native QCIF not supported");
		            }
		           
				}
				catch (Exception e) {
					Log.d(LOG_TAG, "Native QCIF not supported");
				}
				
				try {
					Log.d(LOG_TAG, "Checking for Native VGA support");
					p.setPreviewSize(SIZE_640x480.width, SIZE_640x480.height);
					p.setPreviewFrameRate(frameRate);
					p.setPreviewFormat(CameraProxy.getInstance().getPreviewFormat());
					camera.setParameters(p);
					p = camera.getParameters();
		            
		            if( p.getPreviewSize().width == SIZE_640x480.width && p.getPreviewSize().height == SIZE_640x480.height){
			 			QualityLevel qLevelTemp = new QualityLevel();
			 			qLevelTemp.facing = (mFrontCamera) ? 1 : 0;
			 			qLevelTemp.frameRate = frameRate;
						qLevelTemp.size = camera.new Size(SIZE_640x480.width, SIZE_640x480.height);
						Log.d(LOG_TAG, "Native VGA supported");
						levels[7] = qLevelTemp;
					}
		            else {
		            	Log.d(LOG_TAG, "Native VGA not supported");
		            }
		           
				}
				catch (Exception e) {
					Log.d(LOG_TAG, "Native VGA not supported");
				}

    		
				// Same scan as the front block with indices shifted by four. Here 320x240 does not
				// test gotNativeQCIF, but a native QCIF result already occupies slot 4, so it is
				// kept.
				for (Camera.Size size : sizes) {
					Log.d(LOG_TAG, "size =  " + size.width + " x " + size.height);
					
					/*
					 * 640 x 480 & 800 x 600
					 */
					if ((size.width == SIZE_640x480.width && size.height == SIZE_640x480.height) ||
							(size.width == SIZE_800x600.width && size.height == SIZE_800x600.height)) {
						
						//Low Screen
						if (levels[7] == null) {
							QualityLevel qLevelTemp = new QualityLevel();
			 				qLevelTemp.facing = (mFrontCamera) ? 1 : 0;
							qLevelTemp.frameRate = frameRate;
							qLevelTemp.size = size;
							Log.d(LOG_TAG, "Adding SIZE_640x480 level LS");
							levels[7] = qLevelTemp;
						}
						//High
						if (levels[6] == null) {
							QualityLevel qLevelTemp = new QualityLevel();
			 				qLevelTemp.facing = (mFrontCamera) ? 1 : 0;
							qLevelTemp.frameRate = frameRate;
							qLevelTemp.size = size;
							Log.d(LOG_TAG, "Adding SIZE_" + size.width +"x" + size.height + " level High");
							levels[6] = qLevelTemp;
						}

						//Medium (only if needed)
						if(!gotNativeCIF && levels[5] != null && (levels[5].size.width != SIZE_352x288.width || levels[5].size.height != SIZE_352x288.height) &&
								(levels[5].size.width != SIZE_480x360.width || levels[5].size.height != SIZE_480x360.height))  
							levels[5] = null;
						if(levels[5] == null) {
							QualityLevel qLevelTemp = new QualityLevel();
			 				qLevelTemp.facing = (mFrontCamera) ? 1 : 0;
							qLevelTemp.frameRate = frameRate;
							qLevelTemp.size = size;
							Log.d(LOG_TAG, "Adding SIZE_640x480 level Medium");
							levels[5] = qLevelTemp;
						}
					}
					
					/*
					 * 480 x 360
					 */
					else if (size.width == SIZE_480x360.width && size.height == SIZE_480x360.height) {
						
						//Low Screen
						if (levels[7] == null) {
							QualityLevel qLevelTemp = new QualityLevel();
			 				qLevelTemp.facing = (mFrontCamera) ? 1 : 0;
							qLevelTemp.frameRate = frameRate;
							qLevelTemp.size = size;
							Log.d(LOG_TAG, "Adding SIZE_640x480 level LS");
							levels[7] = qLevelTemp;
						}
						//Medium
						if (!gotNativeCIF && levels[5] != null && (levels[5].size.width != SIZE_352x288.width || levels[5].size.height != SIZE_352x288.height))  
							levels[5] = null;
						if(levels[5] == null) {
							QualityLevel qLevelTemp = new QualityLevel();
			 				qLevelTemp.facing = (mFrontCamera) ? 1 : 0;
							qLevelTemp.frameRate = frameRate;
							qLevelTemp.size = size;
							Log.d(LOG_TAG, "Adding SIZE_480x360 level Medium");
							levels[5] = qLevelTemp;
						}
					}
					
					/*
					 * 352x288
					 */
					else if (!gotNativeCIF && size.width == SIZE_352x288.width && size.height == SIZE_352x288.height) {
						
						//Medium
						if (levels[5] != null) 
							levels[5] = null;
						//High
						if (levels[6] != null) 
							levels[6] = null;
						
						QualityLevel qLevelTemp = new QualityLevel();
						qLevelTemp.facing = (mFrontCamera) ? 1 : 0;
						qLevelTemp.frameRate = frameRate;
						qLevelTemp.size = size;							
						Log.d(LOG_TAG, "Adding SIZE_352x288 level Medium & High");
						levels[5] = qLevelTemp;
						levels[6] = qLevelTemp;
					}
					
					/*
					 * 320x240
					 */
					else if (size.width == SIZE_320x240.width && size.height == SIZE_320x240.height) {
						
						//Low
						if (levels[4] == null) {
							QualityLevel qLevelTemp = new QualityLevel();
			 				qLevelTemp.facing = (mFrontCamera) ? 1 : 0;
							qLevelTemp.frameRate = frameRate;
							qLevelTemp.size = size;
							Log.d(LOG_TAG, "Adding SIZE_320x240 level Low");
							levels[4] = qLevelTemp;
						}
						//Medium
						if (levels[5] == null) {
							QualityLevel qLevelTemp = new QualityLevel();
			 				qLevelTemp.facing = (mFrontCamera) ? 1 : 0;
							qLevelTemp.frameRate = frameRate;
							qLevelTemp.size = size;
							Log.d(LOG_TAG, "Adding SIZE_320x240 level Medium");
							levels[5] = qLevelTemp;
						}
					}
					
					/*
					 * 176x144
					 */
					else if (!gotNativeQCIF && size.width == SIZE_176x144.width && size.height == SIZE_176x144.height) {
						
						if (levels[4] != null)
							levels[4] = null;
						
						QualityLevel qLevelTemp = new QualityLevel();
			 			qLevelTemp.facing = (mFrontCamera) ? 1 : 0;
						qLevelTemp.frameRate = frameRate;
						qLevelTemp.size = size;			
						Log.d(LOG_TAG, "Adding SIZE_176x144 level Low");
						levels[4] = qLevelTemp;
					}
				}
	
				if (levels[0] == null && levels[1] == null && levels[2] == null && levels[3] == null && levels[4] == null && levels[5] == null)
					Log.e(LOG_TAG,"UNABLE TO USE VIDEO");
	
				// Same gap fill as for slots 0-3, shifted by four, so one set level among 4-6
				// spreads to all of 4-7.
				if (levels[4] == null) {
					if (levels[5] == null) {
						levels[5] = levels[6];
						levels[4] = levels[6];
	        		} 
					else if (levels[6] == null) {
	        			levels[6] = levels[5];
						levels[4] = levels[5];
	        		} 
					else 
						levels[4] = levels[5];
	        	}
				
				if (levels[5] == null) {
					if (levels[6] == null) {
						levels[6] = levels[4];
						levels[5] = levels[4];
	        		} 
					else 
						levels[5] = levels[6];
      			}
				
				if (levels[6] == null) {
					levels[6] = levels[5];
	        	}		
				
				if (levels[7] == null) {
					levels[7] = levels[6];
	        	}
	
				for (int i = 4; i < 8; i++) {
					if (levels[i] != null )
						Log.i(LOG_TAG,"Log level " + i + " size = " + levels[i].size.width + "x" + levels[i].size.height);
					else 
						Log.i(LOG_TAG,"Log level " + i + " size = NULL");
				}
			}
		}
		finally {
			// Releases the back camera so later users can open it.
			if (camera != null){
				camera.release();
			}
		}
		}//back camera
		
		// A single back camera has no front levels of its own, so slots 0-3 receive the same
		// objects as 4-7.
		if (!mFrontCamera && levels != null) {
			Log.i(LOG_TAG,"Back Camera ONLY");
			for (int i = 0; i < 4; i++) {
				levels[i] = levels[i+4];
				if (levels[i] != null )
					Log.i(LOG_TAG,"Log level " + i + " size = " + levels[i].size.width + "x" + levels[i].size.height);
				else 
					Log.i(LOG_TAG,"Log level " + i + " size = NULL");
			}
		}
		else if (!backAvailable && levels != null){
			//Front & Only Camera
			Log.i(LOG_TAG,"Front Camera ONLY");
			// A front-only device copies its levels into the back slots, so either index range can
			// be looked up.
			for (int i = 4; i < 8; i++) {
				levels[i] = levels[i-4];
				if (levels[i] != null )
					Log.i(LOG_TAG,"Log level " + i + " size = " + levels[i].size.width + "x" + levels[i].size.height);
				else 
					Log.i(LOG_TAG,"Log level " + i + " size = NULL");
			}
		}
		
		// With several cameras, the front probe forced mFrontCamera to true. The persisted
		// preference now decides the camera actually used.
		if (numOfCameras > 1) 
			mFrontCamera = mSettingsCtrl.getBool(ESetting.DefaultCameraFront);
	}
	
	public boolean isHiResSupported() {
		return hiResSupported;
	}
	
	/**
	 * Fills the cache only when a list, the chosen size or the rate is missing, then picks the
	 * last listed size and the first listed rate. With a one-element default list this gives
	 * defVideoSize at defFrameRate. An empty size list would make get(nSize-1) throw.
	 */
	private void fillCameraParameters(boolean frontCamera) {
		if (frontCamera) {
			if (mVideoFrameRatesFront == null || mVideoSizesFront == null || mVideoSizeFront == null || mFrameRateFront == 0) {
				getSupportedModesFromCamera(frontCamera);
				int nSize = mVideoSizesFront.size();
				mVideoSizeFront=mVideoSizesFront.get(nSize-1);
				mFrameRateFront = mVideoFrameRatesFront.get(0).intValue(); 
			}
		}
		else {
			if (mVideoFrameRatesRear == null || mVideoSizesRear == null || mFrameRateRear == 0 || mVideoSizeRear == null) {
				getSupportedModesFromCamera(frontCamera);
				
				int nSize = mVideoSizesRear.size();
				mVideoSizeRear=mVideoSizesRear.get(nSize-1);
				mFrameRateRear = mVideoFrameRatesRear.get(0).intValue();
			}
		}
	}

	/**
	 * Accepts exactly six sizes. 800x600 is not among them, although the level scan uses it.
	 */
	private boolean checkIsSupportedVideoFlowSizes(Size camera_size){
    	// Check if a size is one of the sizes supported by the video flow.
		return((camera_size.width == SIZE_176x144.width && camera_size.height == SIZE_176x144.height) ||
				(camera_size.width == SIZE_352x288.width && camera_size.height == SIZE_352x288.height) ||
				(camera_size.width == SIZE_160x120.width && camera_size.height == SIZE_160x120.height) ||
				(camera_size.width == SIZE_320x240.width && camera_size.height == SIZE_320x240.height) ||
				(camera_size.width == SIZE_640x480.width && camera_size.height == SIZE_640x480.height) ||
				(camera_size.width == SIZE_480x360.width && camera_size.height == SIZE_480x360.height));
    }
	
	/**
	 * The rate list is seeded only when missing, but the size list for the chosen camera is
	 * rebuilt on every call.
	 */
	private void getSupportedModesFromCamera(boolean frontCamera) {
			if (frontCamera) {
				if (mVideoFrameRatesFront == null) {
					mVideoFrameRatesFront = new ArrayList<Integer>();
					mVideoFrameRatesFront.add(new Integer(defFrameRate));
				}
			}
			else {
				if (mVideoFrameRatesRear == null) {
					mVideoFrameRatesRear = new ArrayList<Integer>();
					mVideoFrameRatesRear.add(new Integer(defFrameRate));
				}
			}
			
			List<Camera.Size> vSizes = null;
			
			// With no sizes to copy, the list holds only defVideoSize. Otherwise only sizes
			// passing checkIsSupportedVideoFlowSizes are copied.
			if (vSizes == null || vSizes.size() == 0) {
			if (frontCamera) {
				mVideoSizesFront = new ArrayList<Size>();
				mVideoSizesFront.add(defVideoSize);
			}
			else {
				mVideoSizesRear = new ArrayList<Size>();
				mVideoSizesRear.add(defVideoSize);
			}
			}
			else {
				if (frontCamera) {
					mVideoSizesFront = new ArrayList<Size>(vSizes.size());
					for (Camera.Size size: vSizes) {
						if(checkIsSupportedVideoFlowSizes(new Size(size)))
							mVideoSizesFront.add(new Size(size));
					}	
				}
				else {
					mVideoSizesRear = new ArrayList<Size>(vSizes.size());
					for (Camera.Size size: vSizes) {
						if(checkIsSupportedVideoFlowSizes(new Size(size)))
							mVideoSizesRear.add(new Size(size));
					}	
				}
		}
	}

	/**
	 * Delegates to CameraProxy. The constructor uses this count to choose between the single- and
	 * multi-camera paths.
	 */
	@Override
	public int GetNumberOfSupportedCameras() {
		return CameraProxy.getInstance().getNumberOfCameras();
	}

	@Override
	public int getVideoFrameRate(boolean frontCamera) {
		return 15;
	}
	
	/**
	 * Returns the live list, not a copy. It is null for a camera whose parameters
	 * fillCameraParameters has not filled.
	 */
	@Override
	public List<Integer> getSupportedVideoFrameRates(boolean frontCamera) {
		return (frontCamera) ? mVideoFrameRatesFront : mVideoFrameRatesRear;
	}
	
	/**
	 * Stores the rate unchecked. A value of 0 makes fillCameraParameters refill that camera's
	 * cache on its next call.
	 */
	@Override
	public void setVideoFrameRate(boolean frontCamera, int rate) {
		if (frontCamera)
			mFrameRateFront = rate;
		else 
			mFrameRateRear = rate;
	}

	/**
	 * Stores the size unchecked. A null value makes fillCameraParameters refill that camera's
	 * cache on its next call.
	 */
	@Override
	public void setVideoSize(boolean frontCamera, Size videoSize) {
		if ( frontCamera){
			mVideoSizeFront=videoSize;
		}else{
			mVideoSizeRear=videoSize;
		}				
	}

	@Override
	public Size getVideoSize(boolean frontCamera) {
		return defVideoSize;
	}
	
	/**
	 * Returns the live list, which callers can modify, or null for a camera not yet filled.
	 */
	@Override
	public List<Size> getSupportedVideoSizes(boolean frontCamera) {
		return (frontCamera) ? mVideoSizesFront : mVideoSizesRear;
	}

	/**
	 * Changes only the in-memory choice. The persisted DefaultCameraFront setting is not written
	 * here.
	 */
	@Override
	public void setFrontCamera(boolean isFrontCamera) {
		mFrontCamera = isFrontCamera;
	}

	@Override
	public boolean IsFrontCamera() {
		return mFrontCamera;
	}

}
