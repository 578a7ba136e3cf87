package com.lanvino.voip.ui.v2.call;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

/**
 * The pages of the call activity: the call page, and the video page while video is possible. A
 * page change is reported to the activity, marked as switched when the user swiped or asked for
 * it.
 */
public class CallActivityPager extends FragmentPagerAdapter implements ViewPager.OnPageChangeListener {
	private final CallActivity mActivity;
	private final CallActivityFragment[] mPages = new CallActivityFragment[2];
	private boolean mVideoAvailable;
	private boolean mSwitched;
	private ViewPager mPager;

	public CallActivityPager(FragmentManager fm, CallActivity activity) {
		super(fm);
		mActivity = activity;
	}

	protected CallActivityFragment createPage(int index) {
		return CallActivityFragment.withIndex(new CallActivityFragment(), index);
	}

	protected boolean isVideoAvailable() {
		return mActivity.isVideoEnabled() || mActivity.isVideo();
	}

	protected void screenChanged(int index, boolean switched) {
		mActivity.onCallScreenChanged(index, switched);
	}

	protected ViewPager getPager() {
		return mActivity.getUnifiedScreen().viewPager;
	}

	@Override
	public Fragment getItem(int position) {
		if (mPages[position] == null)
			mPages[position] = createPage(position);
		return mPages[position];
	}

	@Override
	public int getCount() {
		return mVideoAvailable ? 2 : 1;
	}

	/**
	 * Shows or hides the video page as video becomes possible or not.
	 */
	public void updateVideoAvailability() {
		boolean available = isVideoAvailable();
		if (available != mVideoAvailable) {
			mVideoAvailable = available;
			notifyDataSetChanged();
		}
	}

	/**
	 * switched: the change counts as asked for by the user.
	 */
	public void setCurrentItem(int item, boolean smoothScroll, boolean switched) {
		ViewPager pager = getPager();
		if (item >= getCount() || pager.getCurrentItem() == item)
			return;
		mSwitched = switched;
		pager.setCurrentItem(item, smoothScroll);
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {
		boolean switched = mSwitched;
		mSwitched = false;
		screenChanged(position, switched);
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		if (state == ViewPager.SCROLL_STATE_DRAGGING)
			mSwitched = true;
	}
}
