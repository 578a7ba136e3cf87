/*
 * Wraps the inflated conversation layout and looks up each child view by id on first request,
 * caching it so later calls skip findViewById. Lookups run under the view passed to the
 * constructor; if an id is missing there the getter returns null and searches again on the next
 * call.
 */
package com.lanvino.voip.ui;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvino.voip.R;

class ImConversationScreenWrapper {
	private View mBaseView;

	private ImageView mPresenceImage;
	private TextView mContactName;
	private TextView mContactStatus;
	private ImageView mTypingImage;
	private EditText mMessageText;

	public ImConversationScreenWrapper(View aBaseView) {
		// Only stored; no view is looked up until a getter is called.
		this.mBaseView = aBaseView;
	}

	public ImageView getPresenceImage() {
		if (mPresenceImage == null)
			mPresenceImage = (ImageView) mBaseView.findViewById(R.id.im_message_screen_ivPresenceImage);
		return mPresenceImage;
	}

	public TextView getContactName() {
		if (mContactName == null)
			mContactName = (TextView) mBaseView.findViewById(R.id.im_message_screen_tvContactName);
		return mContactName;
	}

	public TextView getContactStatus() {
		if (mContactStatus == null)
			mContactStatus = (TextView) mBaseView.findViewById(R.id.im_message_screen_tvContactStatus);
		return mContactStatus;
	}

	public ImageView getTypingImage() {
		if (mTypingImage == null)
			mTypingImage = (ImageView) mBaseView.findViewById(R.id.im_message_screen_ivTyping);
		return mTypingImage;
	}

	public EditText getMessageText() {
		if (mMessageText == null)
			mMessageText = (EditText) mBaseView.findViewById(R.id.im_message_screen_etMessageText);
		return mMessageText;
	}

}
