package com.lanvino.common.controller.inappbilling;

/**
 * Constants of the store's in-app billing messages.
 */
public class InAppBillingConsts {

	/**
	 * Response codes of the store; a message carries the ordinal (extra "response_code"), in the
	 * order the service decodes them.
	 */
	public enum ResponseCode {
		RESULT_OK,
		RESULT_USER_CANCELED,
		RESULT_SERVICE_UNAVAILABLE,
		RESULT_BILLING_UNAVAILABLE,
		RESULT_ITEM_UNAVAILABLE,
		RESULT_DEVELOPER_ERROR,
		RESULT_ERROR
	}
}
