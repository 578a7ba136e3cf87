/*
 * Wraps one message row view and finds its bubble, avatar, text and time views on first request,
 * caching each so later calls skip the lookup; a missing id yields null and is searched again next
 * time.
 */
package com.lanvino.voip.ui;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanvino.voip.R;

class ImMessageItemWrapper {
	private View mBaseView;
	private LinearLayout mBubble;
	private TextView mMessageText;
	private TextView mMessageTime;
	private ImageView mAvatarImage;

	public ImMessageItemWrapper(View base) {
		this.mBaseView = base;
	}

	public RelativeLayout getRootItem() {
		// Casts without a lookup, so the row's root must be a RelativeLayout or a
		// ClassCastException follows.
		return (RelativeLayout) mBaseView;
	}

	public LinearLayout getBubbleLayout() {
		if (mBubble == null)
			mBubble = (LinearLayout) mBaseView.findViewById(R.id.im_message_item_llBubble);
		return mBubble;
	}

	public ImageView getAvatarImage() {
		if (mAvatarImage == null)
			mAvatarImage = (ImageView) mBaseView.findViewById(R.id.im_message_item_iv_avatarImage);
		return mAvatarImage;
	}

	public TextView getMessageText() {
		if (mMessageText == null)
			mMessageText = (TextView) mBaseView.findViewById(R.id.im_message_item_tvMessageText);
		return mMessageText;
	}

	public TextView getMessageTime() {
		if (mMessageTime == null)
			mMessageTime = (TextView) mBaseView.findViewById(R.id.im_message_item_tvMessageTime);
		return mMessageTime;
	}
}
