/*
 * Declares the image controller's actions: capture and crop URIs, launching a crop application on
 * picked photo data, circular crops and previews of bitmaps, freeing temporary resources, and
 * asking for photo permission.
 */
package com.lanvino.common.controller.image;

import android.app.Activity;
import android.content.ClipData;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;

public interface IImageCtrlActions {

	Uri getCropImageCaptureUri();

	Uri getImageCaptureUri();

	void setImageCaptureUri(Uri aUri);

	ImageController.CropResult callCropApplication(Activity activity, ClipData photoData);

	void clearResources();

	void clearCropResources();

	Bitmap cropToCircle(Bitmap aBitmap);

	Bitmap getFTImagePreview(String aUri, int size);

	Bitmap getSmallerImage();

	Bitmap getTransparentCircle(float aSize, Resources.Theme aTheme);

	void requestPhotoPermission(Activity activity, short appAction);
}
