/*
 * Keeps mPurchased, the items the store reports as bought, and refreshes it through
 * restoreTransactions, which asks StoreBillingStandIn for the purchased product ids. An OK
 * response code from a purchase or a broadcast, a matching activity result, and the purchase
 * broadcasts all end in that same refresh. updatePurchases compares the old and new state per item
 * and tells the listener only of items that changed. Unavailable billing becomes
 * eWarningBillingNotSupported, and a failed refresh becomes eWarningCouldNotRestoreTransactions.
 */
package com.lanvino.common.controller.billing.google;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.lanvino.common.controller.billing.EBillingItem;
import com.lanvino.common.controller.billing.EBillingNotification;
import com.lanvino.common.controller.billing.IBillingImpl;
import com.lanvino.common.util.Log;

import java.util.EnumSet;
import java.util.Set;

/**
 * Billing through the Google store. The purchase state is always taken from the store itself;
 * the store's broadcasts (passed on by BriaVoipService) only make it ask again.
 */
public class GoogleBillingImpl implements IBillingImpl {

	private static final String LOG_TAG = "GoogleBillingImpl";

	public static final String ACTION_CONFIRM_NOTIFICATION = "com.lanvino.common.controller.inappbilling.CONFIRM_NOTIFICATION";
	public static final String ACTION_GET_PURCHASE_INFORMATION = "com.lanvino.common.controller.inappbilling.GET_PURCHASE_INFORMATION";
	public static final String ACTION_PURCHASE_STATE_CHANGED = "com.android.vending.billing.PURCHASE_STATE_CHANGED";
	public static final String ACTION_RESPONSE_CODE = "com.android.vending.billing.RESPONSE_CODE";

	private static final int REQUEST_CODE_PURCHASE = 0xB111;

	private final Context mContext;
	private final IBillingImplListener mListener;
	/**
	 * Guarded by this object's monitor; isPurchased and updatePurchases both lock it.
	 */
	private final EnumSet<EBillingItem> mPurchased = EnumSet.noneOf(EBillingItem.class);

	public GoogleBillingImpl(Context context, IBillingImplListener listener) {
		mContext = context;
		mListener = listener;
	}

	@Override
	public boolean isBillingSupported() {
		return StoreBillingStandIn.isBillingSupported(mContext.getPackageName());
	}

	@Override
	public synchronized boolean isPurchased(EBillingItem item) {
		return mPurchased.contains(item);
	}

	@Override
	public void purchase(EBillingItem item, Activity activity) {
		StoreBillingStandIn.EResponseCode response =
				StoreBillingStandIn.requestPurchase(mContext.getPackageName(), item.getProductId());
		Log.d(LOG_TAG, "purchase(" + item + ") store answered " + response);
		handleResponseCode(response);
	}

	@Override
	public void restoreTransactions() {
		try {
			Set<String> productIds = StoreBillingStandIn.getPurchasedProductIds(mContext.getPackageName());
			// Built as a fresh set, so an item the store no longer lists counts as not bought.
			// Product ids without an EBillingItem, where fromProductId gives null, are skipped.
			EnumSet<EBillingItem> purchased = EnumSet.noneOf(EBillingItem.class);
			for (String productId : productIds) {
				EBillingItem item = EBillingItem.fromProductId(productId);
				if (item != null) {
					purchased.add(item);
				}
			}
			// E.g. with mPurchased {G729Codec} and store ids {"video_feature", "other"}, the
			// listener hears G729Codec false and VideoFeature true.
			updatePurchases(purchased);
		} catch (RuntimeException e) {
			// On failure mPurchased keeps its old contents; only the warning goes out.
			Log.e(LOG_TAG, "restoreTransactions() failed", e);
			mListener.onBillingWarning(EBillingNotification.eWarningCouldNotRestoreTransactions);
		}
	}

	@Override
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Other request codes return false and change nothing.
		if (requestCode != REQUEST_CODE_PURCHASE) {
			return false;
		}
		restoreTransactions();
		return true;
	}

	@Override
	public void destroy() {
	}

	/**
	 * Handles the store broadcasts that BriaVoipService forwards.
	 */
	public void handleBillingReceiverCommand(Intent intent, int startId) {
		String action = intent.getAction();
		Log.d(LOG_TAG, "handleBillingReceiverCommand() " + action + " startId=" + startId);
		if (ACTION_RESPONSE_CODE.equals(action)) {
			// A missing extra defaults to RESULT_ERROR's ordinal. The int is read as an
			// EResponseCode ordinal; a negative or too large code also becomes RESULT_ERROR, which
			// handleResponseCode only logs.
			int code = intent.getIntExtra("response_code", StoreBillingStandIn.EResponseCode.RESULT_ERROR.ordinal());
			StoreBillingStandIn.EResponseCode[] codes = StoreBillingStandIn.EResponseCode.values();
			handleResponseCode(code >= 0 && code < codes.length ? codes[code] : StoreBillingStandIn.EResponseCode.RESULT_ERROR);
		} else if (ACTION_PURCHASE_STATE_CHANGED.equals(action)
				|| ACTION_GET_PURCHASE_INFORMATION.equals(action)
				|| ACTION_CONFIRM_NOTIFICATION.equals(action)) {
			// the signed data of a broadcast is not taken as such: the store is asked again
			restoreTransactions();
		} else {
			Log.w(LOG_TAG, "unexpected action " + action);
		}
	}

	private void handleResponseCode(StoreBillingStandIn.EResponseCode response) {
		// Only RESULT_OK triggers a refresh and the two unavailable codes warn. Any other code
		// only logs, leaving mPurchased as it was.
		switch (response) {
		case RESULT_OK:
			restoreTransactions();
			break;
		case RESULT_BILLING_UNAVAILABLE:
		case RESULT_SERVICE_UNAVAILABLE:
			mListener.onBillingWarning(EBillingNotification.eWarningBillingNotSupported);
			break;
		default:
			Log.d(LOG_TAG, "nothing bought: " + response);
			break;
		}
	}

	private void updatePurchases(EnumSet<EBillingItem> purchased) {
		for (EBillingItem item : EBillingItem.values()) {
			boolean now = purchased.contains(item);
			boolean before;
			// Read and update happen under the lock, but the listener is called after it is
			// released, so BillingCtrl's observers run without this monitor held.
			synchronized (this) {
				before = mPurchased.contains(item);
				if (now) {
					mPurchased.add(item);
				} else {
					mPurchased.remove(item);
				}
			}
			if (before != now) {
				mListener.onPurchaseStateChanged(item, now);
			}
		}
	}
}
