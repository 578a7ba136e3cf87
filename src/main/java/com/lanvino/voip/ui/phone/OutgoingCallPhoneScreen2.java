/*
 * Shows the phone tab's outgoing-call screen. On each showScreen it re-attaches the layout, which
 * is inflated once, to the tab's frame. It then scans a copy of the call list for a call in
 * STATE_CALLING and fills the number, display name and photo from that call. The id of that call
 * is kept so the cancel button can hang it up, and a click does nothing while no calling call was
 * found.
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
 * Phone tab screen of an outgoing call being set up: the callee, and a button to cancel.
 */
class OutgoingCallPhoneScreen2 extends PhoneScreen implements View.OnClickListener
{
	private final ViewGroup mInflatedLayout;
	/** The calling call shown, -1 while there is none. */
	private int mOutgoingCallId = -1;

	OutgoingCallPhoneScreen2(PhoneTab phoneTab)
	{
		super(phoneTab);
		// Inflated once and re-added on each showScreen; switchToScreen empties the frame first.
		mInflatedLayout = (ViewGroup) View.inflate(mPhoneTab.getMainAct(), R.layout.phone_outgoing_call, null);
		mInflatedLayout.findViewById(R.id.btnCancel_Outgoing).setOnClickListener(this);
	}

	@Override
	protected void showScreen()
	{
		mPhoneTab.getFrameLayout().addView(mInflatedLayout);

		// Reset on every showing, so cancel can never hang up a call found during an earlier
		// showing.
		mOutgoingCallId = -1;
		// Empty strings and a null image mean no calling call, so the fields are cleared instead
		// of keeping a previous call's data.
		String extension = "";
		String displayName = "";
		Bitmap image = null;
		// There is no break, so if more than one call is in STATE_CALLING, the last one in the
		// list fills the fields and the id.
		for (CallData call : mPhoneTab.getPhoneUiController().getCallListCopy())
		{
			if (call.getCallState() == ICallStateObserver.ECallStates.STATE_CALLING)
			{
				mOutgoingCallId = call.getCallId();
				// Groups the digits with the tab's separator, e.g. "5551234567" with "-" gives
				// "555-123-4567".
				extension = formatPhoneNumber(call.getRemoteUser(), mPhoneTab.getDefaultPhoneNumberSeparator());
				displayName = call.getRemoteDisplayName();
				image = call.getPhoto();
			}
		}
		((TextView) mInflatedLayout.findViewById(R.id.tvExtension_Outgoing)).setText(extension);
		((TextView) mInflatedLayout.findViewById(R.id.tvDisplayName_Outgoing)).setText(displayName);
		ImageView contactImage = (ImageView) mInflatedLayout.findViewById(R.id.ivContactImage_Outgoing);
		// With no photo on the call, a placeholder drawable is shown.
		if (image != null)
			contactImage.setImageBitmap(image);
		else
			contactImage.setImageResource(R.drawable.android_picture);
	}

	@Override
	public EPhoneScreen getScreenType()
	{
		return EPhoneScreen.eOutgoingCallPhoneScreen;
	}

	public void onClick(View v)
	{
		// The id check keeps hangup from being called when showScreen found no calling call.
		if (v.getId() == R.id.btnCancel_Outgoing && mOutgoingCallId >= 0)
			Controllers.get().phone.hangup(mOutgoingCallId);
	}

	@Override
	public void onDestroyUI()
	{
	}
}
