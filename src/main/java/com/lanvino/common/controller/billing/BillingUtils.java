package com.lanvino.common.controller.billing;

import com.lanvino.common.util.Utils;

public final class BillingUtils {

	/** Billing type of the builds that sell through the Google store. */
	public static final String BILLING_TYPE_GOOGLE = "google";

	private BillingUtils() {
	}

	/**
	 * Whether this build sells premium features in an application store (resource app_billing_type).
	 */
	public static boolean isBillingAvailable() {
		return BILLING_TYPE_GOOGLE.equalsIgnoreCase(Utils.getBillingType());
	}
}
