/*
 * Wraps one row view and looks up its icon and name children lazily. Each child is cached on first
 * access, so a recycled row skips repeated findViewById calls.
 */
package com.lanvino.voip.ui;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvino.voip.R;

class BuddyListItemWrapper {
	private View mBaseView;
	private ImageView mPresenceImage;
	private TextView mBuddyName;
	
	public BuddyListItemWrapper(View aBaseView) {
		mBaseView = aBaseView;
	}
	
	public ImageView getPresenceImage() {
		if (mPresenceImage == null) {
			mPresenceImage = (ImageView) mBaseView.findViewById(R.id.iv_presence_status);
		}
		return mPresenceImage;
	}

	public TextView getBuddyName() {
		if (mBuddyName == null) {
			mBuddyName = (TextView) mBaseView.findViewById(R.id.tv_buddy_name);
		}
		return mBuddyName;
	}
	
}
