/*
 * Passes image operations to the image controller and registers as its observer to pass on
 * photo-permission results. respondToIntent drives the picture flow. A gallery or camera result
 * starts a crop. The crop result is decoded and sent to observers as the contact picture, and the
 * controller's temporary and crop resources are then cleared. A cancelled result at any step
 * clears both sets of resources and tells no one.
 */
package com.lanvino.voip.uicontroller.image;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.IControllerObserver;
import com.lanvino.common.controller.image.IImageCtrlActions;
import com.lanvino.common.controller.image.IImageCtrlObserver;
import com.lanvino.common.controller.image.ImageController;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uicf.SpecUICtrl;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.uicontroller.IUIController;

import java.io.InputStream;

/**
 * UI side of the image controller. It turns the results of the gallery, camera and crop
 * activities into the contact picture its observers get.
 */
public class ImageUICtrl extends SpecUICtrl<IImageUICtrlObserver, IImageUICtrlActions, IImageUICtrlActions.EImageUIState>
		implements IImageUICtrlActions, IImageCtrlObserver {

	private static final String LOG_TAG = "ImageUICtrl";
	/**
	 * Results are handled only under these codes; any other code falls to the default branch and
	 * is ignored.
	 */
	private static final int REQUEST_GALLERY = 210;
	private static final int REQUEST_CAMERA = 211;
	private static final int REQUEST_CROP = 212;

	private final IController mController;
	private final IImageCtrlActions mImageCtrl;

	public ImageUICtrl(IUIController uiController, IRealCtrlBase<IControllerObserver, IController> controller) {
		mState = EImageUIState.eDefault;
		mController = controller.getEvents();
		mImageCtrl = mController.getImageCtrl().getEvents();
		// Registration lets permission results arrive here; onUiCtrlShutDown detaches it.
		mController.getImageCtrl().getObservable().attachObserver(this);
	}

	@Override
	public IImageUICtrlActions getUICtrlEvents() {
		return this;
	}

	@Override
	public void onUiCtrlShutDown() {
		mController.getImageCtrl().getObservable().detachObserver(this);
	}

	@Override
	public void onPhotoPermissionGranted(final short requestCode) {
		notifyObserver(new INotificationAction<IImageUICtrlObserver>() {
			@Override
			public void execute(IImageUICtrlObserver observer) {
				observer.onPhotoPermissionGranted(requestCode);
			}
		});
	}

	@Override
	public Bitmap cropToCircle(Bitmap bitmap) {
		return mImageCtrl.cropToCircle(bitmap);
	}

	@Override
	public Bitmap getFTImagePreview(String aUri, int size) {
		return mImageCtrl.getFTImagePreview(aUri, size);
	}

	@Override
	public Uri getImageCaptureUri() {
		return mImageCtrl.getImageCaptureUri();
	}

	@Override
	public Bitmap getTransparentCircle() {
		// The ring is sized to the generic thumbnail dimension, in pixels.
		return mImageCtrl.getTransparentCircle(
				Utils.getResources().getDimensionPixelSize(com.solmetro.gd.R.dimen.generic_thumbnail_size), null);
	}

	@Override
	public void requestPhotoPermission(MainActivity activity, short requestCode) {
		mImageCtrl.requestPhotoPermission(activity, requestCode);
	}

	@Override
	public void respondToIntent(MainActivity activity, int requestCode, int resultCode, Intent data) {
		// Cancellation or failure at any step drops both the temporary and the crop files.
		if (resultCode != Activity.RESULT_OK) {
			mImageCtrl.clearResources();
			mImageCtrl.clearCropResources();
			return;
		}
		switch (requestCode) {
			case REQUEST_GALLERY:
				// A gallery result without a URI is ignored, and resources are left as they are.
				if (data == null || data.getData() == null)
					return;
				// The picked picture is cropped in place of the camera's temporary file.
				mImageCtrl.setImageCaptureUri(data.getData());
				crop(activity, ClipData.newRawUri("photo", data.getData()));
				break;
			case REQUEST_CAMERA:
				crop(activity, null);
				break;
			case REQUEST_CROP:
				// If decoding fails, no observer is told, but resources are still cleared.
				fireImageSelected(readCropped(activity));
				mImageCtrl.clearResources();
				mImageCtrl.clearCropResources();
				break;
			default:
				break;
		}
	}

	/** Without a crop application the picture is only scaled down. */
	private void crop(MainActivity activity, ClipData photo) {
		// When a crop app does start, its result comes back as REQUEST_CROP. Without one, the
		// scaled image is sent at once and only the non-crop resources are cleared.
		if (mImageCtrl.callCropApplication(activity, photo) == ImageController.CropResult.NoCropApp) {
			fireImageSelected(mImageCtrl.getSmallerImage());
			mImageCtrl.clearResources();
		}
	}

	/**
	 * Returns null when there is no crop URI or the stream cannot be opened or decoded.
	 */
	private Bitmap readCropped(MainActivity activity) {
		Uri uri = mImageCtrl.getCropImageCaptureUri();
		if (uri == null)
			return null;
		InputStream in = null;
		try {
			in = activity.getContentResolver().openInputStream(uri);
			return BitmapFactory.decodeStream(in);
		} catch (Exception e) {
			Log.e(LOG_TAG, "Cannot read the cropped picture: " + e);
			return null;
		} finally {
			if (in != null) {
				// A close failure is ignored; the decode has already succeeded or failed.
				try { in.close(); } catch (Exception e) { }
			}
		}
	}

	private void fireImageSelected(final Bitmap image) {
		// A null picture notifies no one.
		if (image == null)
			return;
		notifyObserver(new INotificationAction<IImageUICtrlObserver>() {
			@Override
			public void execute(IImageUICtrlObserver observer) {
				observer.onContactImageSelected(image);
			}
		});
	}
}
