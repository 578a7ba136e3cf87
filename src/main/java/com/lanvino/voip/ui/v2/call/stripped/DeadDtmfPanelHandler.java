package com.lanvino.voip.ui.v2.call.stripped;

import com.lanvino.voip.ui.v2.call.DtmfPanelHandler;

/**
 * The DTMF keypad of the fake-call activity.
 */
public class DeadDtmfPanelHandler extends DtmfPanelHandler {
	public DeadDtmfPanelHandler(DeadCallActivity activity) {
		super(activity, activity.getCallScreen());
	}
}
