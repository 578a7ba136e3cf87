package com.lanvino.common.controller.billing;

/**
 * Premium features sold in the application store, with their store product ids.
 */
public enum EBillingItem {
	G729Codec("g729_codec"),
	AMRWBCodec("amrwb_codec"),
	IMPSFeature("imps_feature"),
	BroadWorksFeature("broadworks_feature"),
	VideoFeature("video_feature");

	private final String mProductId;

	EBillingItem(String productId) {
		mProductId = productId;
	}

	public String getProductId() {
		return mProductId;
	}

	/**
	 * @return the item with the given product id, or null
	 */
	public static EBillingItem fromProductId(String productId) {
		for (EBillingItem item : values()) {
			if (item.mProductId.equals(productId)) {
				return item;
			}
		}
		return null;
	}
}
