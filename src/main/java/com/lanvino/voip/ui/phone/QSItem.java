package com.lanvino.voip.ui.phone;

/**
 * One entry of the quick start list: its id (QuickStartPhoneScreen.ITEM_*), name string and
 * icon drawable.
 */
class QSItem {
	final int mID;
	final int mName;
	final int mImageID;

	QSItem(int id, int nameResId, int imageResId) {
		mID = id;
		mName = nameResId;
		mImageID = imageResId;
	}
}
