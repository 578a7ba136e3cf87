/*
 * Callbacks for a call head being created or clicked, each carrying its CallHeadData.
 */
package com.lanvino.voip.uicontroller.callhead;

import com.lanvino.common.controller.callhead.CallHeadData;

public interface ICallHeadUiCtrlObserver {
	void onHeadCreated(CallHeadData head);

	void onHeadClicked(CallHeadData head);
}
