package com.lanvino.voip.ui.contacts.wrappers;

import android.view.View;
import android.widget.Button;

import com.solmetro.gd.R;

/**
 * Looks up the views of the buddies screen: the buddy list, the request list and the accept/
 * decline-all bar.
 */
public class BuddyListScreenWrapper {

	private final View mBaseView;

	public BuddyListScreenWrapper(View aBaseView) {
		mBaseView = aBaseView;
	}

	public Button getButtonAcceptAll() {
		return (Button) mBaseView.findViewById(R.id.buddies_screen_requests_accept_all);
	}

	public Button getButtonDeclineAll() {
		return (Button) mBaseView.findViewById(R.id.buddies_screen_requests_decline_all);
	}

	public View getLayoutAcceptDeclineAll() {
		return mBaseView.findViewById(R.id.buddies_screen_requests_buttons_layout);
	}

	public View getLayoutBuddiesList() {
		return mBaseView.findViewById(R.id.buddies_screen_list_layout);
	}

	public View getLayoutBuddyRequests() {
		return mBaseView.findViewById(R.id.buddies_screen_requests_layout);
	}
}
