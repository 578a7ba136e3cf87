/*
 * Caches the tab-switch buttons (contacts, buddies, LDAP) and the all/online buddy filter buttons
 * of one base view. Each getter looks its button up by id on first request and keeps the reference
 * for later calls, so the getters can be called in any order.
 */
package com.lanvino.voip.ui.contact;

import android.view.View;
import android.widget.Button;

import com.lanvino.voip.R;

/**
 * Wrapper used for User interface elements caching
 */
class BuddyListScreenWrapper {

	/**
	 * Root view searched by every getter; it is set once in the constructor and never replaced.
	 */
	private View mBaseView;
	
	private Button mContactsButton;
	private Button mBuddiesButton;
	private Button mLdapButton;
	private Button mAllBuddiesButton;
	private Button mOnlineBuddiesButton;
	
	public BuddyListScreenWrapper(View aBaseView) {
		mBaseView = aBaseView;
	}

	public Button getContactsButton() {
		// A lookup that finds no view leaves the field null, so the search runs again on each
		// later call.
		if (mContactsButton == null) {
			mContactsButton = (Button) mBaseView.findViewById(R.id.b_switch_to_contacts);
		}

		return mContactsButton;
	}

	public Button getBuddiesButton() {
		if (mBuddiesButton == null) {
			mBuddiesButton = (Button) mBaseView.findViewById(R.id.b_switch_to_buddies);
		}

		return mBuddiesButton;
	}
	
	public Button getLdapButton() {
		if (mLdapButton == null) {
			mLdapButton = (Button) mBaseView.findViewById(R.id.b_switch_to_ldap);
		}

		return mLdapButton;
	}

	public Button getAllBuddiesButton() {
		if (mAllBuddiesButton == null) {
			mAllBuddiesButton = (Button) mBaseView.findViewById(R.id.b_display_all_buddies);
		}

		return mAllBuddiesButton;
	}
	
	public Button getOnlineBuddiesButton() {
		if (mOnlineBuddiesButton == null) {
			mOnlineBuddiesButton = (Button) mBaseView.findViewById(R.id.b_display_online_buddies);
		}

		return mOnlineBuddiesButton;
	}	
}
