package com.lanvino.common.controller.callmonitor.blf;

import com.lanvino.common.controller.callmonitor.data.PhoneBox;

public interface IBusyLampFieldCtrlActions {

	/**
	 * Picks up the focused call of the phone box.
	 * @return the handle of the new call
	 */
	int answerCall(PhoneBox aPb);

	/**
	 * Barges into a call of a monitored line.
	 * @return the handle of the new call
	 */
	int joinCall(String remoteLineHandle, String dialogId, int bargeInMode, int callType);
}
