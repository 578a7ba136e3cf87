/*
 * Bridges the app's call and settings layers to the SDK video engine, one VideoData record per
 * call. Call list changes create or drop records, and SDK media-status updates move each record
 * between Inited, Started, Paused and Stopped. Each change goes to observers and, for the active
 * call, starts or stops camera capture through one shared delayed runnable. A start that cannot
 * run yet, for lack of camera permission or a device list, is parked in mStartCapturePendingCallId
 * until the permission result or device-list event resumes it. A self-reposting runnable polls
 * statistics for one video call at a time, while orientation, quality level and QoS are pushed to
 * the SDK as they change.
 */
package com.lanvino.common.controller.video;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.view.SurfaceView;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.IAccountsCtrlActions;
import com.lanvino.common.controller.callmonitor.ActiveRichConversation;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ESettingGroup;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.controller.settings.ISettingsObserver;
import com.lanvino.common.controller.settings.branding.EVideoFlippingMode;
import com.lanvino.common.controller.settings.branding.EVideoQualityLevel;
import com.lanvino.common.observers.ICallStateObserver;
import com.lanvino.common.permission.PermissionHandler;
import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.common.sdkwrapper.CallManager;
import com.lanvino.common.sdkwrapper.ICallManagerObserver;
import com.lanvino.common.sdkwrapper.PhoneHolder;
import com.lanvino.common.sdkwrapper.SipStackManager;
import com.lanvino.common.uicf.RCtrlBase;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Threading;
import com.lanvino.common.util.Utils;
import com.rendator.sdk.SipVideo;
import com.rendator.sdk.android.SipVideoAndroid;
import com.rendator.sdk.android.VideoCaptureAndroid;
import com.rendator.sdk.android.VideoRenderGLES20;
import com.rendator.sdk.android.ui.RenderSurface;
import com.rendator.sdk.handler.SipVideoHandler;
import com.rendator.sdk.pb.Conversation;
import com.rendator.sdk.pb.Video;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Serves as its own events interface, since getEvents returns this. onStartCtrl registers it with
 * settings, the call manager, the orientation manager and the SDK video handler, and onDestroyCtrl
 * undoes those registrations.
 */
public class VideoController extends RCtrlBase<IVideoCtrlObserver, IVideoCtrlEvents> implements ISettingsObserver, IVideoCtrlEvents,
		VideoOrientationManager.IOrientationChangedListener, ICallManagerObserver, SipVideoHandler {
	private final String LOG_TAG = VideoController.class.getSimpleName();

	/**
	 * Call whose statistics are being polled, or -1 when none; set by updateVideoStats and reset
	 * only by stopUpdatingVideoStats for the same id.
	 */
	private int mActiveVideoCallId;
	private IController mController;
	private VideoOrientationManager mOrientationManager;
	private ISettingsCtrlActions mSettingsCtrl;
	private CallManager mCallManager;

	private RenderSurface mCapturingSurface;
	private RenderSurface mRemoteVideoSurface;
	/**
	 * A non-null handle means the matching SDK render target is registered and must be
	 * unregistered before a replacement is created.
	 */
	private Integer mCapturingSurfaceHandle = null;
	private Integer mRemoteVideoSurfaceHandle = null;
	/**
	 * One entry per call, added and removed in onCallListChanged; lookups go through getVideoData
	 * by call id.
	 */
	private ArrayList<VideoData> mVideoDataList = new ArrayList<VideoData>();
	/**
	 * Stays null until a device-list event arrives while camera permission is held; while null,
	 * startCapturing parks the call id instead of posting a start.
	 */
	private ArrayList<CaptureDevice> mCaptureDevices = null;
	private IAccountsCtrlActions mAccountsCtrl;
	/**
	 * Camera currently handed to the SDK, chosen by setCaptureDevice; orientation and mirroring
	 * both do nothing while it is null.
	 */
	private CaptureDevice mCaptureDevice;

	/**
	 * Runnable with loosely typed arguments; run reads mArgs when it executes, not when it was
	 * posted.
	 */
	public abstract class RunnableArg implements Runnable {
		Object[] mArgs;

		public void setArgs(Object... args) {
			mArgs = args;
		}
	}

	/**
	 * Args are (true, callId) to start or (false) to stop, so index 1 is read only on the start
	 * path. Because this one object holds the args, a newer start or stop overwrites the args of a
	 * post that has not run yet, and the last request's args are what run after the 300 ms delay.
	 */
	private RunnableArg mStartStopCapturingRunnable = new RunnableArg() {

		@Override
		public void run() {
			if ((Boolean) mArgs[0]) {
				// We have a permission to capture an we can start.
				VideoData videoData = getVideoData((Integer) mArgs[1]);
				if (videoData != null) {
					// Selects the front or back camera the call asks for before capture starts,
					// which also reapplies mirroring and orientation.
					setCaptureDevice(videoData);
				}

				SipVideoAndroid.get(PhoneHolder.get()).startCapture();
			} else {
				SipVideoAndroid.get(PhoneHolder.get()).stopCapture();
			}
		}
	};
	/**
	 * Call id whose capture start waits on permission or the device list; null when nothing waits.
	 */
	private Integer mStartCapturePendingCallId = null;

	/**
	 * Requests statistics for mActiveVideoCallId and reposts itself every 800 ms until
	 * stopUpdatingVideoStats sets the id to -1; results arrive in onCallStatisticsUpdated.
	 */
	private Runnable mUpdateVideoStatsRunnable = new Runnable() {

		@Override
		public void run() {
			mCallManager.updateCallStatistics(mActiveVideoCallId);
			if (mActiveVideoCallId != -1) {
				updateVideoStats(mActiveVideoCallId, 800);
			}

		}

	};

	@SuppressLint("NewApi")
	private class CaptureDevice {
		private Video.VideoDeviceInfo mDeviceInfo;
		private VideoData.ECameraFacing mFacing;

		public CaptureDevice(Video.VideoDeviceInfo deviceInfo) {
			mDeviceInfo = deviceInfo;
			if (getCameraInfo().facing == android.hardware.Camera.CameraInfo.CAMERA_FACING_FRONT) {
				mFacing = VideoData.ECameraFacing.Front;
			} else {
				mFacing = VideoData.ECameraFacing.Back;
			}
		}

		/**
		 * Fills a fresh CameraInfo on every call, using the camera index from the SDK device
		 * entry.
		 */
		public Camera.CameraInfo getCameraInfo() {
			Camera.CameraInfo info = new Camera.CameraInfo();
			Camera.getCameraInfo(mDeviceInfo.getCameraIndex(), info);
			return info;
		}

		public Video.VideoDeviceInfo getDeviceInfo() {
			return mDeviceInfo;
		}

		public VideoData.ECameraFacing getFacing() {
			return mFacing;
		}
	}

	/**
	 * Observers and the SDK handler are attached before queryDeviceList so the resulting
	 * device-list event is received; without camera permission no list is queried and
	 * mCaptureDevices stays null. The initial orientation set here has no effect while
	 * mCaptureDevice is null; setCaptureDevice reapplies it once a camera is chosen.
	 */
	@Override
	public void onStartCtrl(IController controller, Context context) {
		Log.d(LOG_TAG, "VideoController()");
		mController = controller;

		// Get the SettingsController so we can read and set settings
		mSettingsCtrl = controller.getSettingsCtrl().getEvents();
		mSettingsCtrl.attachObserver(this, new ESettingGroup[]{ESettingGroup.VideoSettings, ESettingGroup.MediaSettings});
		mAccountsCtrl = controller.getAccountsCtrl().getEvents();
		// Video is switched off in settings for this one device model string.
		if (Utils.getDeviceModel().equals("GT-S7560M")) {
			mSettingsCtrl.set(ESetting.VideoEnabled, false);
		}

		mCallManager = SipStackManager.getInstance().getCallManager();
		mCallManager.attachObserver(this);

		// Attach to SDK VideoEvents (this will listen to all events including
		// video related ones)
		SipVideoAndroid.get(PhoneHolder.get()).addHandler(this);

		if (hasCameraPermission()) {
			SipVideoAndroid.get(PhoneHolder.get()).queryDeviceList();
		}

		// Set the initial qualityLevel
		EVideoQualityLevel qualityLevel = (EVideoQualityLevel) mSettingsCtrl.getEnum(ESetting.VideoQualityLevel, EVideoQualityLevel.class);
		// A missing quality setting falls back to Automatic, as in onSettingsChanged and
		// getVideoLevelFromSettings.
		if (qualityLevel == null) {
			qualityLevel = EVideoQualityLevel.Automatic;
		}
		setDeviceResolution(qualityLevel);
		// Create, register and enable the orientation change listener and set
		// the corresponding orientation.
		mOrientationManager = new VideoOrientationManager(mController.getContext(), this);
		VideoData.EOrientation orientation = mOrientationManager.getOrientation();
		setDeviceOrientation(orientation);

		mOrientationManager.enableListener();

		// Set the Qos Media value
		setQosMediaVideoValue();
	}

	/**
	 * Checked anew at each start, reInit and device-list event, since the permission can be
	 * granted or revoked at runtime.
	 */
	private boolean hasCameraPermission() {
		boolean ret = false;
		if (PermissionHandler.checkPermission(mController.getContext(), Manifest.permission.CAMERA) == true) {
			ret = true;
		}
		return ret;
	}

	@Override
	public void onReadyCtrl() {
		// Only logs: video counts as enabled when both the app feature flag and the user setting
		// are on.
		if (mSettingsCtrl.checkAppFeature(ESetting.FeatureVideo) && mSettingsCtrl.getBool(ESetting.VideoEnabled)) {
			Log.d(LOG_TAG, "Video enabled: " + true);
		} else {
			Log.d(LOG_TAG, "Video enabled: " + false);
		}
	}

	/**
	 * The pending stats poll is removed before mCallManager is nulled so it cannot run afterwards;
	 * destroying the capturing surface also stops capture.
	 */
	@Override
	public void onDestroyCtrl() {
		Log.d(LOG_TAG, "shutDown()");
		mOrientationManager.disableListener();
		destroyRemoteVideoSurface();
		destroyCapturingSurface();
		Threading.removeCallbacks(mUpdateVideoStatsRunnable);
		SipVideoAndroid.get(PhoneHolder.get()).removeHandler(this);
		mCallManager.detachObserver(this);
		mCallManager = null;
		mSettingsCtrl.detachObserver(this);
		if (mActiveVideoCallId != -1) {
			stopUpdatingVideoStats(mActiveVideoCallId);
		}
	}

	/**
	 * Creates the local preview surface on first use and reapplies front-camera mirroring every
	 * time it is fetched.
	 */
	@Override
	public SurfaceView getCapturingSurface() {
		if (mCapturingSurface == null) {
			createCapturingSurface();
		}
		updateForontCameraMirroring();
		return mCapturingSurface.getSurface();
	}

	/**
	 * Any existing capturing target is unregistered first, which also stops capture, before a new
	 * render surface becomes the SDK's local video target.
	 */
	public SurfaceView createCapturingSurface() {
		if (mCapturingSurfaceHandle != null) {
			destroyCapturingSurface();
		}

		Log.d(LOG_TAG, "createCapturingSurface");
		RenderSurface renderSurface = SipVideoAndroid.get(PhoneHolder.get()).createRenderSurface();
		mCapturingSurfaceHandle = renderSurface.getHandle();

		SipVideoAndroid.get(PhoneHolder.get()).setLocalVideoRenderTarget(mCapturingSurfaceHandle);
		// Apply tag to the capturing surface (for debugging)
		renderSurface.getSurface().setTag("capture" + mCapturingSurfaceHandle);
		// Mirroring reads mCapturingSurfaceHandle, already set above, so it works before
		// mCapturingSurface is assigned.
		updateForontCameraMirroring();
		mCapturingSurface = renderSurface;
		return mCapturingSurface.getSurface();
	}


	/**
	 * Same replace-then-register steps for the incoming video target, without touching capture.
	 */
	public SurfaceView createRemoteVideoSurface() {
		if (mRemoteVideoSurfaceHandle != null) {
			destroyRemoteVideoSurface();
		}

		Log.d(LOG_TAG, "createRemoteVideoSurface");
		mRemoteVideoSurface = SipVideoAndroid.get(PhoneHolder.get()).createRenderSurface();
		mRemoteVideoSurfaceHandle = mRemoteVideoSurface.getHandle();

		SipVideoAndroid.get(PhoneHolder.get()).setIncomingVideoRenderTarget(mRemoteVideoSurfaceHandle);
		// Apply tag to the remote video surface (for debugging)
		mRemoteVideoSurface.getSurface().setTag("remote" + mRemoteVideoSurfaceHandle);
		return mRemoteVideoSurface.getSurface();
	}

	/**
	 * No-op when no capturing target is registered; otherwise both fields are cleared so the next
	 * getCapturingSurface builds a new one.
	 */
	public void destroyCapturingSurface() {
		if (mCapturingSurfaceHandle != null) {
			Log.d(LOG_TAG, "destroyCapturingSurface");
			SipVideoAndroid.get(PhoneHolder.get()).unregisterRenderTarget(mCapturingSurfaceHandle);
			SipVideoAndroid.get(PhoneHolder.get()).stopCapture();
			mCapturingSurfaceHandle = null;
			mCapturingSurface = null;
		}
	}

	@Override
	public void destroyRemoteVideoSurface() {
		if (mRemoteVideoSurfaceHandle != null) {
			Log.d(LOG_TAG, "destroyRemoteVideoSurface");
			SipVideoAndroid.get(PhoneHolder.get()).unregisterRenderTarget(mRemoteVideoSurfaceHandle);
			mRemoteVideoSurfaceHandle = null;
			mRemoteVideoSurface = null;
		}
	}

	@Override
	public SurfaceView getRemoteVideoSurface() {
		if (mRemoteVideoSurface == null) {
			createRemoteVideoSurface();
		}
		return mRemoteVideoSurface.getSurface();
	}

	@Override
	public IVideoCtrlEvents getEvents() {
		return this;
	}

	/**
	 * Quality level changes are applied at once, while the VideoEnabled, FeatureVideo and
	 * SendLandscape branch takes no action. QoS is checked separately, so a set holding both kinds
	 * of change applies both.
	 */
	@Override
	public void onSettingsChanged(Set<ESetting> changedSettings) {
		if (changedSettings.contains(ESetting.VideoQualityLevel)) {
			// Update the device resolution only.
			EVideoQualityLevel qualityLevel = (EVideoQualityLevel) mSettingsCtrl.getEnum(ESetting.VideoQualityLevel, EVideoQualityLevel.class);
			if (qualityLevel == null) {
				qualityLevel = EVideoQualityLevel.Automatic;
			}

			setDeviceResolution(qualityLevel);
		} else if (changedSettings.contains(ESetting.VideoEnabled) || changedSettings.contains(ESetting.FeatureVideo) || changedSettings.contains(ESetting.SendLandscape)) {
		}// nothing

		if (changedSettings.contains(ESetting.Qos) || changedSettings.contains(ESetting.QosRtpDscpValue)) {
			setQosMediaVideoValue();
		}
	}

	private void setDeviceResolution(EVideoQualityLevel qualityLevel) {
		SipStackManager.getInstance().getVideoManager().setPreferedVideoLevel(qualityLevel.getIntValue());
	}

	/**
	 * The new orientation reaches the capture device before observers are notified.
	 */
	@Override
	public void onOrientationChanged(VideoData.EOrientation orientation) {
		// Set the new orientation
		setDeviceOrientation(orientation);
		// Notify the observer
		fireOnDeviceOrientationChanged(orientation);
	}

	private void fireOnDeviceOrientationChanged(final VideoData.EOrientation orientation) {
		notifyObserver(new INotificationAction<IVideoCtrlObserver>() {
			@Override
			public void execute(IVideoCtrlObserver observer) {
				observer.onDeviceOrientationChanged(orientation);
			}
		});
	}

	private void setDeviceOrientation(VideoData.EOrientation orientation) {
		int orient = orientation.getDegrees();
		setCaptureDeviceOrientation(orient);
	}

	/**
	 * Combines device rotation with the camera's sensor orientation into the rotation sent to the
	 * SDK. Example on a phone, back camera, sensor 90, device 90: (90+90)%360 = 180; the
	 * back-camera step adds 180 to give 0, and the final swap turns 0 into 180, so 180 is sent.
	 * For a front camera with sensor 270 at device 0, neither step changes 270.
	 */
	private void setCaptureDeviceOrientation(int orient) {
		if (mCaptureDevice != null) {
			// getOrientation is the amount in deg that you need to rotate the
			// image clockwise so that up in the image is up in "normal" world.
			// The orient that we get is how much our device is rotated counter
			// clockwise from "normal" world.

			Log.i(LOG_TAG, "setCaptureDeviceOrientation - captureDevice.getOrientation() = " + mCaptureDevice.getDeviceInfo().getOrientation());

			// Tablet builds shift the device rotation by 270 first, so 0 becomes 270 and 90
			// becomes 0.
			if (Utils.isTabletApp()) {
				orient = (orient + 270) % 360;
			}

			int videoOrientation = (orient + mCaptureDevice.getDeviceInfo().getOrientation()) % 360;

			// This model string gets its own corrections: multiples of 180 are turned by 180, then
			// front cameras swap 90 and 270 while every other case swaps 0 and 180. For example, a
			// back camera at 0 becomes 180 and then swaps back to 0.
			if (Utils.getDeviceModel().equals("Passport")) {
				if (videoOrientation % 180 == 0) {
					videoOrientation = videoOrientation + 180;
					if (videoOrientation >= 360) {
						videoOrientation = videoOrientation - 360;
					}
				}

				if (mCaptureDevice.getFacing() == VideoData.ECameraFacing.Front && (videoOrientation == 90 || videoOrientation == 270)) {
					if (videoOrientation == 90) {
						videoOrientation = 270;
					} else if (videoOrientation == 270) {
						videoOrientation = 90;
					}
				} else {
					if (videoOrientation == 0) {
						videoOrientation = 180;
					} else if (videoOrientation == 180) {
						videoOrientation = 0;
					}
				}

			} else {
				// For a back camera this extra 180 and the 0/180 swap below cancel, so 0 ends as 0
				// and 180 ends as 180.
				if (mCaptureDevice.getFacing() == VideoData.ECameraFacing.Back) {
					if (videoOrientation % 180 == 0) {
						videoOrientation = videoOrientation + 180;
						if (videoOrientation >= 360) {
							videoOrientation = videoOrientation - 360;
						}
					}
				}

				// Applies to every camera on this branch; 90 and 270 pass through unchanged.
				if (videoOrientation == 0) {
					videoOrientation = 180;
				} else if (videoOrientation == 180) {
					videoOrientation = 0;
				}
			}

			Log.i(LOG_TAG, "setCaptureDeviceOrientation - VideoOrientation: " + videoOrientation);

			SipVideoAndroid.get(PhoneHolder.get()).setCaptureDeviceOrientation(videoOrientation);

			Log.i(LOG_TAG, "setCaptureDeviceOrientation - After captureDevice.getOrientation() = " + mCaptureDevice.getDeviceInfo().getOrientation()
					+ " orient = " + videoOrientation);
		}
	}

	@Override
	public VideoData.EOrientation getDeviceOrientation() {
		return mOrientationManager.getOrientation();
	}

	/**
	 * Clears any parked start so a later permission result or device list cannot restart capture,
	 * then posts the shared task with a stop argument.
	 */
	@Override
	public void stopCapturing(int callId) {
		mStartCapturePendingCallId = null;
		mStartStopCapturingRunnable.setArgs(false);
		Threading.executeOnMainThreadDelayedWithRemoveCallbacks(mStartStopCapturingRunnable, 300);
	}

	/**
	 * Returns false only when camera permission is missing; then the call id is parked and the
	 * permission notice is raised. With permission but no device list, the id is parked and the
	 * holder's permission-result callback is invoked directly as CAMERA granted with request code
	 * 123; a later device-list event resumes the parked start.
	 */
	@Override
	public boolean startCapturing(int callId) {
		boolean res = true;
		
		if (hasCameraPermission()) {
			Log.d(LOG_TAG, "startCapturing - camera permision granted");
			if (mCaptureDevices != null) {
				mStartStopCapturingRunnable.setArgs(true, callId);
				Threading.executeOnMainThreadDelayedWithRemoveCallbacks(mStartStopCapturingRunnable, 300);
			} else {
				Log.d(LOG_TAG, "startCapturing - querry device list");
				mStartCapturePendingCallId = callId;
				PhoneHolder.get().onRequestPermissionsResult(
					123,
					new String[]{Manifest.permission.CAMERA},
					new int[]{PackageManager.PERMISSION_GRANTED} );
			}
		} else {
			Log.d(LOG_TAG, "startCapturing - camera permision denied");
			mStartCapturePendingCallId = callId;
			fireOnCameraPremissionMissing();
			res = false;
		}
		return res;
	}

	/**
	 * The parked id is consumed before startCapturing, so a nested call that parks it again is not
	 * wiped here. If granted, the send flag takes startCapturing's result; if denied, sending is
	 * turned off. Either way observers get the record's current state, and nothing happens when no
	 * start was parked or the record is gone.
	 */
	@Override
	public void cameraPermissionResult(boolean granted) {
		if (mStartCapturePendingCallId != null) {
			int callId = mStartCapturePendingCallId;
			mStartCapturePendingCallId = null;
			final VideoData videoData = getVideoData(callId);
			if(videoData != null) {
				if(granted) {
					videoData.setSendLocalVideo(startCapturing(callId));
				}
				else {
					videoData.setSendLocalVideo(false);
				}
				
	            notifyObserver(new INotificationAction<IVideoCtrlObserver>() {
	                @Override
	                public void execute(IVideoCtrlObserver observer) {
	                    observer.onVideoStateChanged(videoData.getState(), videoData);
	                }
	            });
			}
		}
	}

	/**
	 * Marks local video as offered (Inited, sending on) before the call manager starts the stream;
	 * callId must already have a record, since getVideoData's result is used without a null check.
	 */
	@Override
	public void addVideo(int callId) {
		VideoData vData = getVideoData(callId);
		vData.setState(VideoData.EVideoState.Inited);

		vData.setSendLocalVideo(true);
		mCallManager.startVideoStream(callId);
	}

	@Override
	public void removeVideo(int callId) {
		// Turns sending off but leaves the video state for later media-status updates to change;
		// callId must have a record.
		mCallManager.stopVideoStream(callId);
		getVideoData(callId).setSendLocalVideo(false);
	}

	@Override
	public void onCallListChanged(int callId, ECallListChangeType changeType) {
		if (changeType == ECallListChangeType.Add) {
			VideoData vd = new VideoData(callId);
			CallData call = mCallManager.getCall(callId);
			Account account = mController.getAccountsCtrl().getEvents().getAccount(call.getAccountNickname());

			if (account != null) {
				// Intercom calls never send local video automatically, and other calls follow the
				// account's AutoSendVideo setting. With no account, the flag keeps VideoData's own
				// default.
				if (call.getCallType() == CallData.ECallType.INTERCOM_1TO1 || call.getCallType() == CallData.ECallType.INTERCOM_1TOMANY) {
					vd.setSendLocalVideo(false);
				} else {
					boolean sendVideo = account.getBool(EAccSetting.AutoSendVideo);
					vd.setSendLocalVideo(sendVideo);
				}
			} else {
				Log.w(LOG_TAG, "onCallListChanged - could not get account for call with id: " + callId);
			}
			// A call that already initialised local video starts as Inited and sending, overriding
			// the choice above.
			if (call.isVideoLocalInited()) {
				vd.setState(VideoData.EVideoState.Inited);
				vd.setSendLocalVideo(true);
			}
			mVideoDataList.add(vd);
		} else if (changeType == ECallListChangeType.Remove) {
			// Stop capturing if no remaining call has started or inited video
			boolean hasActiveVideo = false;
			for (int i = 0; i < mVideoDataList.size(); i++) {
				if (mVideoDataList.get(i).getCallId() == callId) {
					mVideoDataList.remove(i);
					i--;
				} else if (mVideoDataList.get(i).getState() == VideoData.EVideoState.Started || mVideoDataList.get(i).getState() == VideoData.EVideoState.Inited) {
					hasActiveVideo = true;
				}
			}
			if (!hasActiveVideo) {
				Log.d(LOG_TAG,"onCallListChanged Not sending video so stopcapturing");
				stopCapturing(callId);
			}
		} else {
			Log.w(LOG_TAG, "onCallListChanged - unknown change type: " + changeType.name());
		}
	}

	/**
	 * Capture changes only when the update is for the phone's active call: a Started state with
	 * sending on outside a conference starts capture unless a start is already parked, and
	 * anything else stops it. Started begins stats polling after 10 ms; other states stop polling
	 * if this call is the polled one. Observers are notified last.
	 */
	private void fireOnVideoStateChanged(VideoData.EVideoState newState, final VideoData vData) {
		Log.i(LOG_TAG, "fireOnVideoStateChanged - new video state: " + newState.name());
		final VideoData.EVideoState vs = newState;

		CallData tempActiveCall = mController.getPhoneCtrl().getEvents().getActiveCall();
		if (tempActiveCall != null && tempActiveCall.getCallId() == vData.getCallId()) {
			if ((newState == VideoData.EVideoState.Started) && vData.getSendLocalVideo() && !mController.getPhoneCtrl().getEvents().isConferenceCall()) {
				if (mStartCapturePendingCallId == null) {
					startCapturing(tempActiveCall.getCallId());
				}
			} else {
				stopCapturing(tempActiveCall.getCallId());
			}
		}

		if (newState == VideoData.EVideoState.Started) {
			updateVideoStats(vData.getCallId(), 10);
		} else {
			stopUpdatingVideoStats(vData.getCallId());
		}

		notifyObserver(new INotificationAction<IVideoCtrlObserver>() {
			@Override
			public void execute(IVideoCtrlObserver observer) {
				observer.onVideoStateChanged(vs, vData);
			}
		});
	}

	/**
	 * Linear search by call id; returns null and logs an error when no record matches.
	 */
	@Override
	public VideoData getVideoData(int callId) {
		VideoData res = null;
		for (VideoData vd : mVideoDataList) {
			if (vd.getCallId() == callId) {
				res = vd;
				return res;
			}
		}
		Log.e(LOG_TAG, "getVideoData - video data not found for call id: " + callId);
		return res;
	}

	/**
	 * Only the polled call is handled. Bytes received on the first video channel go to the record,
	 * and when it reports a change the current state is fired again so capture and observers
	 * refresh.
	 */
	@Override
	public void onCallStatisticsUpdated(int callId, Conversation.ConversationStatistics stats) {

		CallData callData = mCallManager.getCall(callId);
		VideoData vd = getVideoData(callId);

		if (callData == null || vd == null) {
			return;
		}

		if (callId == mActiveVideoCallId) {
			if (stats.getVideoChannelsCount() > 0) {
				if (vd.updateVideoRxData(stats.getVideoChannels(0).getStreamDataCounters().getBytesReceived())) {
					fireOnVideoStateChanged(vd.getState(), vd);
				}
			}

			// Feeds only the log line below: the call must be confirmed and its video Started.
			boolean started = (callData.getCallState() == ICallStateObserver.ECallStates.STATE_CONFIRMED) && (vd.getState() == VideoData.EVideoState.Started);
			Log.d(LOG_TAG, "Video stats updated! Video is " + (started ? "" : "not ") + "started");
		}

	}

	/**
	 * Replaces the polled id and reposts the runnable, so only one call is polled at a time.
	 */
	private void updateVideoStats(int callId, int delay) {
		mActiveVideoCallId = callId;
		Threading.executeOnMainThreadDelayedWithRemoveCallbacks(mUpdateVideoStatsRunnable, delay);
	}

	/**
	 * Stops only when callId is the polled one, so ending another call leaves the active poll
	 * running.
	 */
	private void stopUpdatingVideoStats(int callId) {
		if (mActiveVideoCallId == callId) {
			mActiveVideoCallId = -1;
			Threading.removeCallbacks(mUpdateVideoStatsRunnable);
		}
	}

	@Override
	public int getVideoLevelFromSettings() {
		EVideoQualityLevel qualityLevel = (EVideoQualityLevel) mSettingsCtrl.getEnum(ESetting.VideoQualityLevel, EVideoQualityLevel.class);
		if (qualityLevel == null) {
			qualityLevel = EVideoQualityLevel.Automatic;
		}
		return qualityLevel.getIntValue();
	}

	/**
	 * Maps the call's video media status onto the record's state. Non-video updates, calls without
	 * a record and accounts with video disabled are ignored.
	 */
	@Override
	public void onMediaStatusUpdated(int callId, EMediaType mediaType) {
		if (mediaType != EMediaType.Video) {
			return;
		}

		CallData cData = mCallManager.getCall(callId);
		VideoData vData = getVideoData(callId);
		if (vData == null) {
			Log.w(LOG_TAG, "onMediaStatusUpdated - video data not found for call id: " + callId);
			return;
		}

		// Do not send video events if video isn't enabled for the relevant
		// account.
		Account acc = mAccountsCtrl.getAccount(cData.getAccountNickname());
		if (!mAccountsCtrl.isVideoEnabled(acc)) {
			return;
		}

		// Make sure we only act upon mediaStatusUpdates akin to normal video
		// state changes.
		ICallStateObserver.EMediaStatus videoMediaStatus = cData.getVideoMediaStatus();
		switch (videoMediaStatus) {
		case ACTIVE_HOLD:
			Log.w(LOG_TAG, "onMediaStatusUpdated ACTIVE_HOLD");
			// Pauses only once; repeated hold updates do not fire again.
			if (vData.getState() != VideoData.EVideoState.Paused) {
				vData.setState(VideoData.EVideoState.Paused);
				fireOnVideoStateChanged(VideoData.EVideoState.Paused, vData);
			}
			break;
		case INACTIVE_HOLD:
			Log.w(LOG_TAG, "onMediaStatusUpdated INACTIVE_HOLD");
			break;
		case ACTIVE:
			if (vData.getState() != VideoData.EVideoState.Started) {
				vData.setState(VideoData.EVideoState.Started);
				fireOnVideoStateChanged(VideoData.EVideoState.Started, vData);
			} else {
				Log.w(LOG_TAG, "onMediaStatusUpdated updated media state but we already in EVideoState.Started state");
			}
			break;
		case INACTIVE:
			if (vData.getState() != VideoData.EVideoState.Stopped) {
				Log.w(LOG_TAG, "onMediaStatusUpdated INACTIVE");
				// An offer still Inited with neither side on hold is treated as rejected: the
				// stream is stopped and the record is flagged before it moves to Stopped.
				if (vData.getState() == VideoData.EVideoState.Inited && !cData.getOnHold() && !cData.getRemoteHold()) {
					removeVideo(callId);
					vData.setVideoRejected(true);
				}
				vData.setState(VideoData.EVideoState.Stopped);
				fireOnVideoStateChanged(VideoData.EVideoState.Stopped, vData);
			}
			break;
		case NONE:
			Log.w(LOG_TAG, "onMediaStatusUpdated NONE");
			// While the call is still calling or early, NONE changes nothing; later it is handled
			// like INACTIVE.
			if (cData.getCallState() == ICallStateObserver.ECallStates.STATE_CALLING || cData.getCallState() == ICallStateObserver.ECallStates.STATE_EARLY) {
			} else if (vData.getState() != VideoData.EVideoState.Stopped) {
				if (vData.getState() == VideoData.EVideoState.Inited && !cData.getOnHold() && !cData.getRemoteHold()) {
					removeVideo(callId);
					vData.setVideoRejected(true);
				}
				vData.setState(VideoData.EVideoState.Stopped);
				fireOnVideoStateChanged(VideoData.EVideoState.Stopped, vData);
			}
			break;
		default:
			Log.e(LOG_TAG, "!!!!onMediaStatusUpdated unknown state");
			break;
		}
	}

	/**
	 * The DSCP value is the QosRtpDscpValue setting when Qos is on and 0 otherwise; this is
	 * skipped when the SDK video object is null.
	 */
	private void setQosMediaVideoValue() {
		SipVideo videoAndroid = SipVideoAndroid.get(PhoneHolder.get());
		if (videoAndroid != null) {
			videoAndroid.SetVideoDscp(mSettingsCtrl.getBool(ESetting.Qos) ? mSettingsCtrl.getInt(ESetting.QosRtpDscpValue) : 0);
		}

	}

	@Override
	public void reInit() {
		// The list is requeried only with camera permission, and mCaptureDevices refreshes through
		// the resulting device-list event.
		if (hasCameraPermission()) {
			SipVideoAndroid.get(PhoneHolder.get()).queryDeviceList();
		}
	}

	@Override
	public void setDeviceInteractiveState(boolean interactiveState) {
		VideoCaptureAndroid.setDeviceInteractive(interactiveState);
	}

	// --------------------------- Camera permission handling -----------------------------//

	private void fireOnCameraPremissionMissing() {
		// Shows the camera-permission notice with code 104 and the missing-permission text;
		// startCapturing has already parked the call id for cameraPermissionResult.
		PermissionHandler.notify(Manifest.permission.CAMERA, 
				104, 
				Utils.getResourceString("tCameraPermissionMissingText"), 
				true);
	}

	// ------------------------- SipVideoHandler callbacks -------------------------//

	@Override
	public void onVideoCodecListUpdatedEvent(SipVideo videoAndroid, Video.VideoEvents.VideoCodecListUpdatedEvent event) {
	}

	/**
	 * With permission and a non-empty list, the camera list is rebuilt and any parked start
	 * resumes; since the list is now set, startCapturing posts the start directly and the id is
	 * cleared afterwards. An empty list keeps the old one, and without permission the list is
	 * cleared so the next start asks for permission. Observers are told in every case.
	 */
	@Override
	public void onVideoDeviceListUpdatedEvent(SipVideo videoAndroid, Video.VideoEvents.VideoDeviceListUpdatedEvent event) {
		Log.d(LOG_TAG, "onVideoDeviceListUpdatedEvent - num devices: " + event.getDeviceInfoList().size());
		
		if (hasCameraPermission()) {
			Log.d(LOG_TAG, "onVideoDeviceListUpdatedEvent - camera permision granted");
			
			List<Video.VideoDeviceInfo> infoList = event.getDeviceInfoList();
			if (infoList != null && infoList.size() != 0) {
				mCaptureDevices = new ArrayList<CaptureDevice>();
				for (Video.VideoDeviceInfo info : infoList) {
					mCaptureDevices.add(new CaptureDevice(info));
				}

				if (mStartCapturePendingCallId != null) {
					startCapturing(mStartCapturePendingCallId);
					mStartCapturePendingCallId = null;
				}
			} else {
				Log.d(LOG_TAG, "onVideoDeviceListUpdatedEvent - no capturing devices returned form SDK");
			}

		} else {
			Log.d(LOG_TAG, "onVideoDeviceListUpdatedEvent - camera permision denied");
			mCaptureDevices = null;
		}

		notifyObserver(new INotificationAction<IVideoCtrlObserver>() {

			@Override
			public void execute(IVideoCtrlObserver observer) {
				observer.onCaptureDevicesListUpdated();
			}
		});
	}
	
	/**
	 * Takes the first camera whose facing matches the call's, falling back to the first in the
	 * list. The SDK is told only when the choice differs by reference from the current one, but
	 * mirroring and orientation are reapplied each time because both depend on the chosen camera.
	 */
	private void setCaptureDevice(VideoData vd) {
		if (mCaptureDevices != null && !mCaptureDevices.isEmpty()) {
			CaptureDevice selectedCaptureDevice = null;
			for (CaptureDevice device : mCaptureDevices) {
				if (device.getFacing() == vd.getCameraFacing()) {
					selectedCaptureDevice = device;
					break;
				}
			}

			if (selectedCaptureDevice == null) {
				selectedCaptureDevice = mCaptureDevices.get(0);
				Log.i(LOG_TAG, "setCaptureDevice - Could not find " + vd.getCameraFacing().name().toLowerCase(Locale.getDefault()) + " camera, using "
						+ selectedCaptureDevice.getFacing().name().toLowerCase(Locale.getDefault()) + " camera instead");
			}

			if (mCaptureDevice == null || mCaptureDevice != selectedCaptureDevice) {
				mCaptureDevice = selectedCaptureDevice;

				SipVideoAndroid.get(PhoneHolder.get()).setCaptureDevice(mCaptureDevice.getDeviceInfo());
			}
			updateForontCameraMirroring();
			setCaptureDeviceOrientation(mOrientationManager.getOrientation().getDegrees());
		} else {
			Log.w(LOG_TAG, "setCaptureDevice - No capture devices detected");
		}
	}

	@Override
	public boolean isSwapCapturingDeviceSupported() {
		// Swapping is offered only when more than one camera is known.
		if (mCaptureDevices != null) {
			return mCaptureDevices.size() > 1 ? true : false;
		} else {
			return false;
		}

	}

	/**
	 * Needs both a chosen camera and a capturing target. The front camera's preview is flipped
	 * horizontally and the others are not; the mode is passed to the GLES renderer as its ordinal,
	 * and other surface types are left alone.
	 */
	private void updateForontCameraMirroring() {
		if(mCaptureDevice != null && mCapturingSurfaceHandle !=null) {
			SurfaceView surf = SipVideoAndroid.get(PhoneHolder.get())
					.getRenderTarget(mCapturingSurfaceHandle);
			if(surf != null && surf instanceof VideoRenderGLES20) {
				if (mCaptureDevice.mFacing == VideoData.ECameraFacing.Front) {
					((VideoRenderGLES20) surf).setRenderingFlipping(EVideoFlippingMode.Horizontal.ordinal());
				} else {
					((VideoRenderGLES20) surf).setRenderingFlipping(EVideoFlippingMode.None.ordinal());
				}
			}
		}
	}

	/**
	 * Toggles the call's preferred facing and reselects the camera; with a single camera the
	 * fallback keeps the same one. callId must have a record.
	 */
	@Override
	public void swapCapturingDevice(int callId) {
		VideoData vd = getVideoData(callId);
		if (vd.getCameraFacing() == VideoData.ECameraFacing.Front) {
			vd.setCameraFacing(VideoData.ECameraFacing.Back);
		} else {
			vd.setCameraFacing(VideoData.ECameraFacing.Front);
		}

		setCaptureDevice(vd);
	}
	
	@Override
	public void onActiveRichConversationChanged(final ActiveRichConversation activeRichConv) {
		// nothing to do

	}
}
