/*
 * Observer of BillingCtrl: told of each purchase state change and that warnings wait in its queue.
 */
package com.lanvino.common.controller.billing;

import com.lanvino.common.uicf.IRealCtrlObserver;

public interface IBillingCtrlObserver extends IRealCtrlObserver {

	void onItemPurchasedStateChange(EBillingItem item, boolean isPurchased);

	/**
	 * Warnings wait in IBillingCtrlActions.takePendingNotifications().
	 */
	void onBillingNotificationPending();
}
