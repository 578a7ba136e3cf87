/*
 * Declares the callbacks BuddyUICtrl sends when the buddy list, the buddy filter (reported with
 * its old value) or the contacts filter changes.
 */
package com.lanvino.voip.uicontroller.contact.buddy;

import com.lanvino.common.controller.contact.buddy.IBuddyCtrlEvents;
import com.lanvino.common.uicf.IUICtrlObserver;

public interface IBuddyUICtrlObserver extends IUICtrlObserver {

	void onBuddyListUpdated();

	void onBuddyFilterChanged(IBuddyCtrlEvents.EBuddyFilterType oldFilterType);

	void onContactFilterChanged(IBuddyUICtrlEvents.EContactFilterType newFilter);
}
