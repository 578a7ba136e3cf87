/*
 * Observer callbacks for call heads: one when created, one when clicked.
 */
package com.lanvino.common.controller.callhead;

public interface ICallHeadCtrlObserver {
	void onHeadCreated(CallHeadData head);

	void onHeadClicked(CallHeadData head);
}
