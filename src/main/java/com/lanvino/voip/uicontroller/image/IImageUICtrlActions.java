package com.lanvino.voip.uicontroller.image;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import com.lanvino.common.uicf.IUICtrlEvents;
import com.lanvino.common.uicf.IUIStateEnum;
import com.lanvino.voip.ui.MainActivity;

public interface IImageUICtrlActions extends IUICtrlEvents {

	enum EImageUIState implements IUIStateEnum {
		eDefault
	}

	Bitmap cropToCircle(Bitmap bitmap);

	Uri getImageCaptureUri();

	/** A preview of the picture of a file transfer, at most size pixels wide and high, or null. */
	Bitmap getFTImagePreview(String aUri, int size);

	/** The ring drawn over a contact picture. */
	Bitmap getTransparentCircle();

	void requestPhotoPermission(MainActivity activity, short requestCode);

	/** Handles the results of the gallery (210), camera (211) and crop (212) requests. */
	void respondToIntent(MainActivity activity, int requestCode, int resultCode, Intent data);
}
