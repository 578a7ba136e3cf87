/*
 * Each showScreen adds the layout to the phone tab's frame, scans a copy of the call list for a
 * call in the incoming state, and fills the extension, name and photo from it. The id of that call
 * is kept in a field for onClick, which hands it to the phone controller to accept or decline.
 */
package com.lanvino.voip.ui.phone;

import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.observers.ICallStateObserver;
import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.voip.R;

/**
 * Phone tab screen of an incoming VoIP call: the caller, and buttons to accept or decline.
 */
class IncomingCallPhoneScreen2 extends PhoneScreen implements View.OnClickListener
{
	private final ViewGroup mInflatedLayout;
	/** The ringing call shown, -1 while there is none. */
	private int mIncomingCallId = -1;

	IncomingCallPhoneScreen2(PhoneTab phoneTab)
	{
		super(phoneTab);
		// Inflated once and re-added on each showScreen; switchToScreen empties the frame first.
		mInflatedLayout = (ViewGroup) View.inflate(mPhoneTab.getMainAct(), R.layout.phone_incoming_call, null);
		mInflatedLayout.findViewById(R.id.btnAccept_Incoming).setOnClickListener(this);
		mInflatedLayout.findViewById(R.id.btnDecline_Incoming).setOnClickListener(this);
	}

	@Override
	protected void showScreen()
	{
		mPhoneTab.getFrameLayout().addView(mInflatedLayout);

		// Reset on every show so an id from an earlier ringing call cannot be accepted or declined
		// when none rings now.
		mIncomingCallId = -1;
		String extension = "";
		String displayName = "";
		Bitmap image = null;
		// The loop does not stop at a match, so with several incoming calls the last one in the
		// list is shown; with none, the texts are empty.
		for (CallData call : mPhoneTab.getPhoneUiController().getCallListCopy())
		{
			if (call.getCallState() == ICallStateObserver.ECallStates.STATE_INCOMING)
			{
				mIncomingCallId = call.getCallId();
				extension = formatPhoneNumber(call.getRemoteUser(), mPhoneTab.getDefaultPhoneNumberSeparator());
				displayName = call.getRemoteDisplayName();
				image = call.getPhoto();
			}
		}
		((TextView) mInflatedLayout.findViewById(R.id.tvExtension_Incoming)).setText(extension);
		((TextView) mInflatedLayout.findViewById(R.id.tvDisplayName_Incoming)).setText(displayName);
		ImageView contactImage = (ImageView) mInflatedLayout.findViewById(R.id.ivContactImage_Incoming);
		// The default picture is set explicitly so a photo from an earlier call does not stay in
		// the reused view.
		if (image != null)
			contactImage.setImageBitmap(image);
		else
			contactImage.setImageResource(R.drawable.android_picture);
	}

	@Override
	public EPhoneScreen getScreenType()
	{
		return EPhoneScreen.eIncomingVoipCallPhoneScreen;
	}

	public void onClick(View v)
	{
		// A tap does nothing until showScreen has found a ringing call.
		if (mIncomingCallId < 0)
			return;
		if (v.getId() == R.id.btnAccept_Incoming)
			Controllers.get().phone.incomingVoipCallAccepted(mIncomingCallId);
		else if (v.getId() == R.id.btnDecline_Incoming)
			Controllers.get().phone.incomingVoipCallDeclined(mIncomingCallId);
	}

	@Override
	public void onDestroyUI()
	{
	}
}
