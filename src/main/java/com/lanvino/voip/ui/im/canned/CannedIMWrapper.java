package com.lanvino.voip.ui.im.canned;

import android.view.View;
import android.widget.TextView;

import com.solmetro.gd.R;

/** Holds the views of a canned message row, found once. */
class CannedIMWrapper {
	private final View mBaseView;
	private TextView mCannedIMtv;

	CannedIMWrapper(View baseView) {
		mBaseView = baseView;
	}

	TextView getCannedIMtv() {
		if (mCannedIMtv == null) {
			mCannedIMtv = (TextView) mBaseView.findViewById(R.id.canned_im_item_tvCannedIM);
		}
		return mCannedIMtv;
	}
}
