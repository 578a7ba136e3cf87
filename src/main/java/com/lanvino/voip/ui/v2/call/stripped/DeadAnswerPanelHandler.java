package com.lanvino.voip.ui.v2.call.stripped;

import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.voip.ui.custom.Panel;
import com.solmetro.gd.R;

/**
 * Answer sliders of the fake-call activity: the fake call has nothing to answer, so sliding either
 * panel open just closes it again; the decline slider ends the fake call screen.
 */
public class DeadAnswerPanelHandler implements Panel.OnPanelListener {
	private final DeadCallActivity mActivity;
	private final Panel mAcceptPanel;
	private final Panel mDeclinePanel;
	private CallData mIncomingCall;

	public DeadAnswerPanelHandler(DeadCallActivity activity) {
		mActivity = activity;
		mAcceptPanel = (Panel) activity.getUnifiedScreen().answerPanel.findViewById(R.id.acceptPanel);
		mDeclinePanel = (Panel) activity.getUnifiedScreen().answerPanel.findViewById(R.id.declinePanel);
		mAcceptPanel.setOnPanelListener(this);
		mDeclinePanel.setOnPanelListener(this);
		mAcceptPanel.setCanFling(false);
		mDeclinePanel.setCanFling(false);
	}

	public void onPhoneDataChanged(CallData incoming, CallData other) {
		mIncomingCall = incoming;
	}

	public void destroy() {
		mAcceptPanel.setOnPanelListener(null);
		mDeclinePanel.setOnPanelListener(null);
	}

	@Override
	public void onPanelOpened(Panel panel) {
		panel.setOpen(false, false);
		if (panel == mDeclinePanel && mIncomingCall != null)
			mActivity.finish();
	}

	@Override
	public void onPanelClosed(Panel panel) {
	}

	@Override
	public void onPanelFling(Panel panel, float velocity) {
	}

	@Override
	public void onPanelMoved(Panel panel, float offset, float handlePos) {
	}
}
