package com.lanvino.common.controller.image;

public interface IImageCtrlObserver {

	void onPhotoPermissionGranted(short requestCode);
}
