package com.lanvino.voip.ui.phone.dialer.quickstart;

/**
 * One entry of the quick-start list: its action id, name (string resource) and icon (drawable).
 */
class QSItem {
	final int mId;
	final int mName;
	final int mImageID;

	QSItem(int id, int nameResId, int imageResId) {
		mId = id;
		mName = nameResId;
		mImageID = imageResId;
	}
}
