/*
 * A call pager page that reports its created views to DeadCallActivity instead of CallActivity.
 */
package com.lanvino.voip.ui.v2.call.stripped;

import com.lanvino.voip.ui.v2.call.CallActivityFragment;

/**
 * A page of the fake-call activity.
 */
public class DeadCallActivityFragment extends CallActivityFragment {
	@Override
	protected void notifyScreenCreated(int index) {
		((DeadCallActivity) getActivity()).onCallScreenCreated(index);
	}
}
