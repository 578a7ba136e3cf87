/*
 * Tells image controller observers that a requested photo permission was granted.
 */
package com.lanvino.common.controller.image;

import com.lanvino.common.uicf.IRealCtrlObserver;

public interface IImageCtrlObserver extends IRealCtrlObserver {

	void onPhotoPermissionGranted(short requestCode);
}
