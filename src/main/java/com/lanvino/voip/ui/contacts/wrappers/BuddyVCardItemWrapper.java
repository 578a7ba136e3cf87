package com.lanvino.voip.ui.contacts.wrappers;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solmetro.gd.R;

/**
 * Wrapper used for caching User interface elements used in list of XMPP buddy
 * phone numbers.
 */
public class BuddyVCardItemWrapper {

	/**
	 * Holds one phone-number row. Each view is looked up once and cached, so rebinding the row
	 * skips findViewById.
	 */
	private View mBaseView;
	
	// Row elements
	private RelativeLayout mRowButton;
	private TextView mType;
	private TextView mNumber;
	private ImageView mRCSCall;

	
	public BuddyVCardItemWrapper(View aBaseView) {
		mBaseView = aBaseView;
	}

	/**
	 * Get row button layout.
	 */
	public RelativeLayout getRowButton() {
		// The lookup repeats only while the result is null.
		if (mRowButton == null) {
			mRowButton = (RelativeLayout) mBaseView.findViewById(R.id.buddy_vcard_item_llButton);
		}
		return mRowButton;
	}
	
	/**
	 * Get row type text view
	 */
	public TextView getType() {
		if (mType == null) {
			mType = (TextView) mBaseView.findViewById(R.id.buddy_vcard_item_tvType);
		}
		return mType;
	}

	/**
	 * Get row number text view
	 */
	public TextView getNumber() {
		if (mNumber == null) {
			mNumber = (TextView) mBaseView.findViewById(R.id.buddy_vcard_item_tvNumber);
		}
		return mNumber;
	}

	/**
	 * Get the RCS call icon of the row
	 */
	public ImageView getRCSCall() {
		if (mRCSCall == null) {
			mRCSCall = (ImageView) mBaseView.findViewById(R.id.buddy_vcard_item_ivRcsCall);
		}
		return mRCSCall;
	}
}
