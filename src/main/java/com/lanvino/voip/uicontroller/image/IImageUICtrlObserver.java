package com.lanvino.voip.uicontroller.image;

import android.graphics.Bitmap;

import com.lanvino.common.uicf.IUICtrlObserver;

public interface IImageUICtrlObserver extends IUICtrlObserver {

	/** A picture was taken or picked (and cropped) for a contact. */
	void onContactImageSelected(Bitmap image);

	void onPhotoPermissionGranted(short requestCode);
}
