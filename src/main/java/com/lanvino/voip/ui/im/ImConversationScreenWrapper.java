/*
 * Extends the newer conversation wrapper with lookups for the header and button views of the older
 * conversation layout. Each getter here searches the base view again on every call and caches
 * nothing.
 */
package com.lanvino.voip.ui.im;

import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvino.voip.R;

/**
 * The views of the older conversation screen: the message field, counter and typing image of the
 * current conversation wrapper, plus the header (contact, presence) and the buttons.
 */
public class ImConversationScreenWrapper extends com.lanvino.voip.ui.im.conversation.ImConversationScreenWrapper {

	/**
	 * A second reference to the same root that is passed to the superclass, used by the lookups
	 * declared here.
	 */
	private View mBaseView;

	public ImConversationScreenWrapper(View aBaseView) {
		// The superclass receives the same root, so its getters and these search one view tree.
		super(aBaseView);
		mBaseView = aBaseView;
	}

	public ImageButton getSendBtn() {
		return (ImageButton) mBaseView.findViewById(R.id.im_message_screen_ibSendMessage);
	}

	public ImageButton getAddMoreParticipantBtn() {
		return (ImageButton) mBaseView.findViewById(R.id.im_message_screen_ibAddMore);
	}

	/**
	 * Cast to Button, while the other controls here are ImageButtons.
	 */
	public Button getCannedMessagesButton() {
		return (Button) mBaseView.findViewById(R.id.im_message_screen_btnCannedMessage);
	}

	public ImageButton getBackButton() {
		return (ImageButton) mBaseView.findViewById(R.id.im_message_screen_ibBack);
	}

	public TextView getContactName() {
		return (TextView) mBaseView.findViewById(R.id.im_message_screen_tvContactName);
	}

	public ImageView getContactImage() {
		return (ImageView) mBaseView.findViewById(R.id.im_message_screen_ivContactImage);
	}

	public TextView getPresenceNote() {
		return (TextView) mBaseView.findViewById(R.id.im_message_screen_tvPresenceNote);
	}

	public ImageView getPresenceImage() {
		return (ImageView) mBaseView.findViewById(R.id.im_message_screen_ivPresenceImage);
	}
}
