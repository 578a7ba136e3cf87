/*
 * Holds a buddy list row view and finds its name, note, presence icon and image children by id on
 * first request, caching each one so later calls skip findViewById; a lookup that finds nothing
 * returns null and is tried again on the next call.
 */
package com.lanvino.voip.ui.contact;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvino.voip.R;

class BuddyItemWrapper
{
	private View mBaseView;
	private TextView mBuddyName;
	private TextView mBuddyNote;
	private ImageView mPresenceStatus, mBuddyImage;

	public BuddyItemWrapper(View aBaseView) {
		mBaseView = aBaseView;
	}

	public TextView getBuddyName() {
		if (mBuddyName == null) {
			mBuddyName = (TextView)mBaseView.findViewById(R.id.tv_buddy_name);
		}
		return mBuddyName;
	}

	public TextView getBuddyNote() {
		if (mBuddyNote == null) {
			mBuddyNote = (TextView)mBaseView.findViewById(R.id.tv_buddy_note);
		}
		return mBuddyNote;
	}

	public ImageView getPresenceStatus() {
		if (mPresenceStatus == null) {
			mPresenceStatus = (ImageView)mBaseView.findViewById(R.id.iv_presence_status);
		}
		return mPresenceStatus;
	}

	public ImageView getBuddyImage() {
		if (mBuddyImage == null) {
			mBuddyImage = (ImageView)mBaseView.findViewById(R.id.iv_presence_image);
		}
		return mBuddyImage;
	}
}
