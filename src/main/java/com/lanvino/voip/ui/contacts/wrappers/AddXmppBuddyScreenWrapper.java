/*
 * Gives AddXMPPBuddy lazy, cached access to the save and cancel buttons and to the username and
 * display name fields of the add-buddy layout. Each getter calls findViewById on the base view
 * only while its field is still null, so an id that finds nothing is looked up again on every
 * call.
 */
package com.lanvino.voip.ui.contacts.wrappers;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.solmetro.gd.R;

public class AddXmppBuddyScreenWrapper
{
	private Button mSaveButton, mCancelButton;
	private EditText mDisplayName, mUsername;
	private View mBaseView;

	public AddXmppBuddyScreenWrapper(View aBaseView) {
		mBaseView = aBaseView;
	}

	public Button getSaveButton() {
		if (mSaveButton == null) {
			mSaveButton = (Button)mBaseView.findViewById(R.id.b_save_xmpp_buddy);
		}
		return mSaveButton;
	}

	public Button getCancelButton() {
		if (mCancelButton == null) {
			mCancelButton = (Button)mBaseView.findViewById(R.id.b_cancel_add_to_xmpp_buddy_list);
		}
		return mCancelButton;
	}

	public EditText getDisplayName() {
		if (mDisplayName == null) {
			mDisplayName = (EditText)mBaseView.findViewById(R.id.edit_text_add_xmpp_buddy_displayname);
		}
		return mDisplayName;
	}

	public EditText getUsername() {
		if (mUsername == null) {
			mUsername = (EditText)mBaseView.findViewById(R.id.edit_text_add_xmpp_buddy_username);
		}
		return mUsername;
	}
}
