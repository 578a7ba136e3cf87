/*
 * Gives cached access to the views of the SMS composing screen: message body, recipient field,
 * recipient spinner and the contact header. Each getter looks up its view by id in the base view
 * on the first call and keeps it in a field for later calls. A view whose id is not in the layout
 * stays null, so its lookup repeats on every call. The wrapper only finds views and holds no state
 * beyond these cached references.
 */
package com.lanvino.voip.ui;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.lanvino.voip.R;

/**
 * @description Wrapper class for the screen where the user can send SMS
 */
class ImSmsScreenWrapper {
	/**
	 * Every lookup searches this root, so it must be the inflated SMS screen layout.
	 */
	private View mBaseView;
	private EditText mMessageText;
	private EditText mMessageTo;
	/**
	 * Held separately from mMessageTo, so the screen can use a free-text recipient, a picker, or
	 * both.
	 */
	private Spinner mMessageToSpinner;
	//header
	private RelativeLayout mContactLayout;
	private TextView mContactName;
	private ImageView mContactPhoto;
		
	public ImSmsScreenWrapper(View aBaseView) {
		mBaseView = aBaseView;
	}

	public EditText getMessageText() {
		if (mMessageText == null)
			mMessageText = (EditText)mBaseView.findViewById(R.id.im_sms_screen_etMessageText);
		return mMessageText;
	}
	public EditText getMessageTo() {
		if (mMessageTo == null)
			mMessageTo = (EditText)mBaseView.findViewById(R.id.im_sms_screen_etMessageTo);
		return mMessageTo;
	}
	
	public Spinner getMessageToSpinner(){
		if(mMessageToSpinner == null)
			mMessageToSpinner = (Spinner) mBaseView.findViewById(R.id.im_sms_screen_spMessageTo);
		return mMessageToSpinner;
	}

	/* sms screen header - start */
	public RelativeLayout getContactLayout(){
		// The header views are cached independently, so asking for the layout does not load the
		// name or photo.
		if (mContactLayout == null)
			mContactLayout = (RelativeLayout)mBaseView.findViewById(R.id.im_sms_screen_ContactLayout);
		return mContactLayout;
	}

	public TextView getContactName(){
		if(mContactName == null)
			mContactName = (TextView)mBaseView.findViewById(R.id.im_sms_screen_tvContactName);
		return mContactName;
	}
	
	public ImageView getContactPhoto() {
		if(mContactPhoto == null)
			mContactPhoto = (ImageView)mBaseView.findViewById(R.id.im_sms_screen_ivContactImage);
		return mContactPhoto;
	}
	/* sms screen header - end */
}
