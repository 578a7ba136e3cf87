/*
 * Finds the presence note caption and the editable status message field under the personal status
 * screen's root view on first request, then caches each one for later calls.
 */
package com.lanvino.voip.ui;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lanvino.voip.R;

class PresenceStatusScreenWrapper {
	private TextView mPresenceStatusCaption;
	private EditText mPresenceStatusText;
	
	private View mBaseView;
	
	public PresenceStatusScreenWrapper(View aBaseView) {
		mBaseView = aBaseView;
	}
	
	public TextView getPresenceStatusCaption() {
		mPresenceStatusCaption = mPresenceStatusCaption != null ? mPresenceStatusCaption : (TextView) mBaseView.findViewById(R.id.im_personal_status_tvPresenceNote);
		return mPresenceStatusCaption;
	}

	public EditText getPresenceStatusText() {
		// The cast requires the view with this id to be an EditText; otherwise a
		// ClassCastException is thrown.
		mPresenceStatusText = mPresenceStatusText != null ? mPresenceStatusText : (EditText) mBaseView.findViewById(R.id.im_personal_status_etStatusMessage);
		return mPresenceStatusText;
	}
}
