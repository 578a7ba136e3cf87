package com.lanvino.common.controller.contact.bw;

public interface IBWContactCtrlObserver {

	void onContactListUpdated();
}
