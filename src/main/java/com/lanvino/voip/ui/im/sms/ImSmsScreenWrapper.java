/*
 * Wraps one root view and hands out the SMS screen's child widgets by resource id. The first eight
 * getters look a child up with findViewById only while their cached field is still null, then
 * return the cached reference. The last four getters look the child up again on every call. The
 * only state is the base view and these cached children, so a lookup that finds nothing is simply
 * retried on the next call.
 */
package com.lanvino.voip.ui.im.sms;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanvino.voip.ui.im.chips.RecipientsEditor;
import com.solmetro.gd.R;

public class ImSmsScreenWrapper {
	/**
	 * Root of the SMS screen layout; set once in the constructor and searched by every getter.
	 */
	private View mBaseView;
	private Button mBtnSendFrom;
	private TextView mCounter;
	private EditText mMessageText;
	private RecipientsEditor mMessageTo;
	private ImageButton mMessageToBtn;
	private LinearLayout mMessageToLayout;
	private ImageButton mSendBtn;
	private ImageView mVoiceInput;
	
	public ImSmsScreenWrapper(View aBaseView) {
		super();
		
		mBaseView = aBaseView;
	}

	public Button getBtnSendFrom() {
		// Lazy lookup: the first call searches the view tree and later calls return the cached
		// field, so a null result is not cached and is looked up again next time.
		if (mBtnSendFrom == null) {
			mBtnSendFrom = (Button)mBaseView.findViewById(R.id.im_sms_screen_btnSendFrom);
		}
		
		return mBtnSendFrom;
	}
	
	public TextView getCounter() {
		if (mCounter == null) {
			mCounter = (TextView)mBaseView.findViewById(R.id.im_sms_screen_tvCounter);
		}
		
		return mCounter;
	}
	
	public EditText getMessageText() {
		if (mMessageText == null) {
			mMessageText = (EditText)mBaseView.findViewById(R.id.im_sms_screen_etMessageText);
		}
		
		return mMessageText;
	}
	
	public RecipientsEditor getMessageTo() {
		if (mMessageTo == null) {
			// The cast assumes the layout declares this id as a RecipientsEditor; any other view
			// type fails here with a ClassCastException.
			mMessageTo = (RecipientsEditor)mBaseView.findViewById(R.id.im_sms_screen_etMessageTo);
		}
		
		return mMessageTo;
	}
	
	public ImageButton getMessageToBtn() {
		if (mMessageToBtn == null) {
			mMessageToBtn = (ImageButton)mBaseView.findViewById(R.id.im_sms_screen_btnMessageTo);
		}
		
		return mMessageToBtn;
	}
	
	public LinearLayout getMessageToLayout() {
		if (mMessageToLayout == null) {
			mMessageToLayout = (LinearLayout)mBaseView.findViewById(R.id.im_sms_screen_llMessageTo);
		}
		
		return mMessageToLayout;
	}
	
	public ImageButton getSendBtn() {
		if (mSendBtn == null) {
			mSendBtn = (ImageButton)mBaseView.findViewById(R.id.im_sms_screen_ibSend);
		}
		
		return mSendBtn;
	}
	
	public ImageView getVoiceInput() {
		if (mVoiceInput == null) {
			mVoiceInput = (ImageView)mBaseView.findViewById(R.id.im_sms_screen_ivMessageTextVoice);
		}
		
		return mVoiceInput;
	}

	/**
	 * Not cached: findViewById runs on every call, so callers that use this often pay a tree
	 * search each time.
	 */
	public View getCannedMessagesButton() {
		return mBaseView.findViewById(R.id.im_sms_screen_btnCannedMessage);
	}

	public View getContactLayout() {
		return mBaseView.findViewById(R.id.im_sms_screen_ContactLayout);
	}

	public TextView getContactName() {
		return (TextView)mBaseView.findViewById(R.id.im_sms_screen_tvContactName);
	}

	public ImageView getContactPhoto() {
		return (ImageView)mBaseView.findViewById(R.id.im_sms_screen_ivContactImage);
	}
}
