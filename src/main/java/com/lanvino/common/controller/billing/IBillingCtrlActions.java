package com.lanvino.common.controller.billing;

import android.app.Activity;
import android.content.Intent;

import java.util.List;

public interface IBillingCtrlActions {

	boolean isBillingSupported();

	boolean isPurchased(EBillingItem item);

	void purchase(EBillingItem item, Activity activity);

	boolean handleActivityResult(int requestCode, int resultCode, Intent data);

	/**
	 * Stops (or allows again) the warnings of the billing code.
	 */
	void updateSuppessWarnings(boolean suppress);

	/**
	 * Hands out the warnings announced by IBillingCtrlObserver.onBillingNotificationPending and
	 * empties the queue.
	 */
	List<EBillingNotification> takePendingNotifications();
}
