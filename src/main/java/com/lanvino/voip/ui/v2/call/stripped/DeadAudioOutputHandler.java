package com.lanvino.voip.ui.v2.call.stripped;

import com.lanvino.voip.ui.v2.call.AudioOutputHandler;

/**
 * Audio routing buttons of the fake-call activity.
 */
public class DeadAudioOutputHandler extends AudioOutputHandler {
	public DeadAudioOutputHandler(DeadCallActivity activity) {
		super(activity.getCallScreen());
	}
}
