/*
 * Gives cached access to the header views of the session screen. Each getter finds its view by id
 * inside the base view on the first call and keeps it in a field, so later calls skip the lookup.
 * If an id is missing from the layout, the field stays null and the lookup runs again on every
 * call. The base view must already contain the header, which is why it is created after inflation.
 */
package com.lanvino.voip.ui;

import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanvino.voip.R;

/**
 * @description Wrapper class for the screen heading.
 */
class ImSessionScreenHeaderWrapper {
	
	/**
	 * The root every lookup searches; it is set once in the constructor and never replaced.
	 */
	private View mBaseView;
	private ImageButton mPresenceStatus;
	private TextView mPersonalName;
	private TextView mPersonalStatus;
	private ImageButton mNewImSession;
	private View mDivider;
	private LinearLayout mSessionFilter;
	
	public ImSessionScreenHeaderWrapper(View aBaseView) {
		mBaseView = aBaseView;
	}
	
	public LinearLayout getSessionFilter() {
		// The first call pays for findViewById and every later call returns the stored view.
		if (mSessionFilter == null)
			mSessionFilter = (LinearLayout)mBaseView.findViewById(R.id.im_session_screen_llSessionFilter);
		return mSessionFilter;
	}
	
	public ImageButton getPresenceStatus() {
		if (mPresenceStatus == null)
			mPresenceStatus = (ImageButton)mBaseView.findViewById(R.id.im_session_screen_ibPresenceStatus);
		return mPresenceStatus;
	}

	public ImageButton getNewImSession() {
		if (mNewImSession == null) 
			mNewImSession = (ImageButton)mBaseView.findViewById(R.id.im_session_screen_ibNewSession);
		return mNewImSession;
	}

	public TextView getPersonalName() {
		if (mPersonalName == null) 
			mPersonalName = (TextView)mBaseView.findViewById(R.id.im_session_screen_tvPersonalName);
		return mPersonalName;
	}

	public View getDivider() {
		if (mDivider == null) 
			mDivider = mBaseView.findViewById(R.id.im_session_screen_divider);
		return mDivider;
	}

	public TextView getPersonalStatus() {
		if (mPersonalStatus == null)
			mPersonalStatus = (TextView)mBaseView.findViewById(R.id.im_session_screen_tvPersonalStatus);
		return mPersonalStatus;
	}
}
