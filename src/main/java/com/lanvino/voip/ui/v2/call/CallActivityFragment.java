/*
 * A pager page whose index, kept in the fragment arguments, decides whether it wraps its
 * FrameLayout as the call screen or as the video screen. After the view is created it reports the
 * index through notifyScreenCreated, which subclasses override to reach a different activity.
 */
package com.lanvino.voip.ui.v2.call;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.lanvino.voip.ui.phone.call.CallScreenWrapper;
import com.lanvino.voip.ui.phone.call.VideoScreenWrapper;

/**
 * One page of the call pager: the call page (index 0) or the video page (index 1). Once its views
 * exist, the activity is told through onCallScreenCreated.
 */
public class CallActivityFragment extends Fragment {
	private static final String ARG_INDEX = "index";

	private ViewGroup mLayout;
	private CallScreenWrapper mCallScreen;
	private VideoScreenWrapper mVideoScreen;

	/**
	 * Generic so that a subclass instance comes back with its own type; the index has to be set
	 * before the fragment is added.
	 */
	public static <F extends CallActivityFragment> F withIndex(F fragment, int index) {
		Bundle args = new Bundle();
		args.putInt(ARG_INDEX, index);
		fragment.setArguments(args);
		return fragment;
	}

	public int getIndex() {
		// A fragment without arguments reads as page 0.
		return getArguments() == null ? 0 : getArguments().getInt(ARG_INDEX);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mLayout = new FrameLayout(inflater.getContext());
		// Only one wrapper is made; the other stays null, which the layout getters test.
		if (getIndex() == AbstractCallActivity.CALL_SCREEN)
			mCallScreen = new CallScreenWrapper(mLayout);
		else
			mVideoScreen = new VideoScreenWrapper(mLayout);
		return mLayout;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		notifyScreenCreated(getIndex());
	}

	/**
	 * Casts the host to CallActivity, so a page hosted by another activity has to override this.
	 */
	protected void notifyScreenCreated(int index) {
		((CallActivity) getActivity()).onCallScreenCreated(index);
	}

	public CallScreenWrapper getCallScreenWrapper() {
		return mCallScreen;
	}

	public ViewGroup getCallScreenLayout() {
		// Null on the video page even though its layout exists.
		return mCallScreen == null ? null : mLayout;
	}

	public VideoScreenWrapper getVideoScreenWrapper() {
		return mVideoScreen;
	}

	public ViewGroup getVideoScreenLayout() {
		return mVideoScreen == null ? null : mLayout;
	}
}
