package com.lanvino.common.controller.contact.bw;

import com.lanvino.common.uicf.IRealCtrlObserver;

public interface IBWContactCtrlObserver extends IRealCtrlObserver {

	void onContactListUpdated();
}
