// Stand-in for the application store's in-app billing service, which cannot be had here. Billing
// is supported, but nothing is bought: a purchase request ends as cancelled and the list of bought
// products is empty; nothing in the program adds to it.
package com.lanvino.common.controller.billing.google;

import java.util.HashSet;
import java.util.Set;

final class StoreBillingStandIn {

	enum EResponseCode {
		RESULT_OK,
		RESULT_USER_CANCELED,
		RESULT_SERVICE_UNAVAILABLE,
		RESULT_BILLING_UNAVAILABLE,
		RESULT_ITEM_UNAVAILABLE,
		RESULT_DEVELOPER_ERROR,
		RESULT_ERROR
	}

	private static final Set<String> sPurchased = new HashSet<String>();

	private StoreBillingStandIn() {
	}

	static boolean isBillingSupported(String packageName) {
		return true;
	}

	static EResponseCode requestPurchase(String packageName, String productId) {
		return EResponseCode.RESULT_USER_CANCELED;
	}

	static Set<String> getPurchasedProductIds(String packageName) {
		synchronized (sPurchased) {
			return new HashSet<String>(sPurchased);
		}
	}
}
