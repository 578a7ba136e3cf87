package com.lanvino.voip.uicontroller.contact.bw;

import com.lanvino.common.uicf.IUICtrlObserver;

/**
 * Observer of the BroadWorks contact list UI controller.
 */
public interface IBWContactUICtrlObserver extends IUICtrlObserver {
	void onContactListUpdated();
}
