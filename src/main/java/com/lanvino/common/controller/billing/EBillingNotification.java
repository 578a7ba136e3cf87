package com.lanvino.common.controller.billing;

/**
 * Warnings of the billing code that the user is shown.
 */
public enum EBillingNotification {
	eWarningBillingNotSupported,
	eWarningCouldNotRestoreTransactions
}
