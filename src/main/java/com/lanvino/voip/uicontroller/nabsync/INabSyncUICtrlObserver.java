/*
 * Declares the sync callbacks. Both have empty defaults, so implementers override only what they
 * need.
 */
package com.lanvino.voip.uicontroller.nabsync;

import com.lanvino.common.uicf.IUICtrlObserver;

public interface INabSyncUICtrlObserver extends IUICtrlObserver {

	default void onSyncStarted() {
	}

	default void onSyncComplete(boolean success, String failReason) {
	}
}
