/*
 * Builds DeadCallActivityFragment pages and takes video state, the pager and screen changes from
 * DeadCallActivity.
 */
package com.lanvino.voip.ui.v2.call.stripped;

import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;

import com.lanvino.voip.ui.v2.call.CallActivityFragment;
import com.lanvino.voip.ui.v2.call.CallActivityPager;

/**
 * The pages of the fake-call activity.
 */
public class DeadCallActivityPager extends CallActivityPager {
	private final DeadCallActivity mActivity;

	public DeadCallActivityPager(FragmentManager fm, DeadCallActivity activity) {
		// The base gets null as its activity; each base hook that would read it (video
		// availability, screen change and the pager) is overridden below.
		super(fm, null);
		mActivity = activity;
	}

	@Override
	protected CallActivityFragment createPage(int index) {
		return CallActivityFragment.withIndex(new DeadCallActivityFragment(), index);
	}

	@Override
	protected boolean isVideoAvailable() {
		return mActivity.isVideoEnabled() || mActivity.isVideo();
	}

	@Override
	protected void screenChanged(int index, boolean switched) {
		mActivity.onCallScreenChanged(index, switched);
	}

	@Override
	protected ViewPager getPager() {
		return mActivity.getUnifiedScreen().viewPager;
	}
}
