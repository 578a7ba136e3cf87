package com.lanvino.voip.ui.v2.call.stripped;

import com.lanvino.voip.ui.v2.call.ProximityHandler;

/**
 * Proximity screen-off of the fake-call activity (wake lock only: it has no darkened screen).
 */
public class DeadProximityHandler extends ProximityHandler {
	public DeadProximityHandler(DeadCallActivity activity) {
		super((Darkener) null);
	}
}
