package com.lanvino.common.controller.push;

import com.lanvino.common.uicf.IRealCtrlObserver;

public interface IPushCtrlObserver extends IRealCtrlObserver {

	/** The accounts are handed over to the push server; the application may now shut down. */
	void onPushInitiatedShutdown();
}
