package com.lanvino.common.controller.billing;

import android.app.Activity;
import android.content.Intent;

/**
 * One application store's billing.
 */
public interface IBillingImpl {

	/**
	 * Receives the results of the store.
	 */
	interface IBillingImplListener {
		void onPurchaseStateChanged(EBillingItem item, boolean isPurchased);

		void onBillingWarning(EBillingNotification notification);
	}

	boolean isBillingSupported();

	boolean isPurchased(EBillingItem item);

	void purchase(EBillingItem item, Activity activity);

	/**
	 * Asks the store again which items were bought.
	 */
	void restoreTransactions();

	/**
	 * @return true when the result belonged to a purchase of this billing
	 */
	boolean handleActivityResult(int requestCode, int resultCode, Intent data);

	void destroy();
}
