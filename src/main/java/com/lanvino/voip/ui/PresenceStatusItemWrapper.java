/*
 * Finds the status icon, status name and selected marker of one presence status row under the
 * row's base view, and caches each one. Repeated getter calls then reuse the first non-null lookup
 * instead of searching the view tree again.
 */
package com.lanvino.voip.ui;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvino.voip.R;

class PresenceStatusItemWrapper {
	private ImageView mPresenceStatusImage;
	private ImageView mPresenceStatusSelected;
	private TextView mPresenceStatusText;
	
	private View mBaseView;
	
	public PresenceStatusItemWrapper(View aBaseView) {
		mBaseView = aBaseView;
	}
	
	public ImageView getPresenceImage() {
		// A null result is not cached, so a missing id is searched again on every call.
		mPresenceStatusImage = mPresenceStatusImage != null ? mPresenceStatusImage : (ImageView) mBaseView.findViewById(R.id.im_personal_status_item_ivStatus);
		return mPresenceStatusImage;
	}

	public TextView getPresenceText() {
		mPresenceStatusText = mPresenceStatusText != null ? mPresenceStatusText : (TextView) mBaseView.findViewById(R.id.im_personal_status_item_tvStatusName);
		return mPresenceStatusText;
	}
	
	public ImageView getSelectedImage() {
		mPresenceStatusSelected = mPresenceStatusSelected != null ? mPresenceStatusSelected : (ImageView) mBaseView.findViewById(R.id.im_personal_status_item_ivSelected);
		return mPresenceStatusSelected;
	}
	
}
