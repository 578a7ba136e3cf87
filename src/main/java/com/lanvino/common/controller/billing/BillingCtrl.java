/*
 * Connects the store billing to the rest of the app. onStartCtrl creates a GoogleBillingImpl only
 * when BillingUtils.isBillingAvailable holds, and that implementation reports back through
 * onPurchaseStateChanged and onBillingWarning. Purchase changes go straight to observers. Warnings
 * are queued in mPendingNotifications; observers are only told that something waits and fetch the
 * queue with takePendingNotifications. Without an implementation, isBillingSupported, isPurchased
 * and handleActivityResult answer false and purchase only logs.
 */
package com.lanvino.common.controller.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.billing.google.GoogleBillingImpl;
import com.lanvino.common.uicf.RCtrlBase;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * In-app billing of premium features. The purchases are those the store reports; nothing is
 * stored here except whether the user turned the billing warnings off.
 */
public class BillingCtrl extends RCtrlBase<IBillingCtrlObserver, IBillingCtrlActions>
		implements IBillingCtrlActions, IBillingImpl.IBillingImplListener {

	private static final String LOG_TAG = "BillingCtrl";
	private static final String PREFS_NAME = "billing";
	private static final String PREF_SUPPRESS_WARNINGS = "suppress_warnings";

	private IController mController;
	private SharedPreferences mPrefs;
	private IBillingImpl mBillingImpl;
	/**
	 * Filled by store callbacks and emptied by takePendingNotifications, so every access locks the
	 * list itself.
	 */
	private final List<EBillingNotification> mPendingNotifications = new ArrayList<EBillingNotification>();

	public BillingCtrl(IController controller) {
		mController = controller;
	}

	public IBillingImpl getBillingImpl() {
		return mBillingImpl;
	}

	@Override
	public IBillingCtrlActions getEvents() {
		return this;
	}

	@Override
	public void onStartCtrl(IController controller, Context context) {
		mController = controller;
		// The preferences must exist before the implementation is created. The unsupported-billing
		// warning and a failed restore both land in onBillingWarning, which reads mPrefs.
		mPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (BillingUtils.isBillingAvailable()) {
			mBillingImpl = new GoogleBillingImpl(context, this);
			// If billing is unsupported, warn instead of restoring. Otherwise ask the store which
			// items were bought, so isPurchased reflects purchases made before this start.
			if (!mBillingImpl.isBillingSupported()) {
				onBillingWarning(EBillingNotification.eWarningBillingNotSupported);
			} else {
				mBillingImpl.restoreTransactions();
			}
		}
		Log.d(LOG_TAG, "onStartCtrl() billing implementation: " + mBillingImpl);
	}

	@Override
	public void onReadyCtrl() {
	}

	@Override
	public void onDestroyCtrl() {
		if (mBillingImpl != null) {
			mBillingImpl.destroy();
			// Nulled so later calls take the no-billing paths instead of using a destroyed
			// implementation.
			mBillingImpl = null;
		}
	}

	@Override
	public boolean isBillingSupported() {
		return mBillingImpl != null && mBillingImpl.isBillingSupported();
	}

	@Override
	public boolean isPurchased(EBillingItem item) {
		return mBillingImpl != null && mBillingImpl.isPurchased(item);
	}

	@Override
	public void purchase(EBillingItem item, Activity activity) {
		if (mBillingImpl == null) {
			Log.w(LOG_TAG, "purchase() no billing in this build");
			return;
		}
		mBillingImpl.purchase(item, activity);
	}

	@Override
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return mBillingImpl != null && mBillingImpl.handleActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void updateSuppessWarnings(boolean suppress) {
		// The flag persists in the preferences. Turning suppression on also drops warnings already
		// queued; turning it off brings none back.
		mPrefs.edit().putBoolean(PREF_SUPPRESS_WARNINGS, suppress).apply();
		if (suppress) {
			synchronized (mPendingNotifications) {
				mPendingNotifications.clear();
			}
		}
	}

	@Override
	public List<EBillingNotification> takePendingNotifications() {
		synchronized (mPendingNotifications) {
			// Copy and clear happen under one lock, so a warning added meanwhile lands either in
			// this batch or in the next, and is handed out once.
			List<EBillingNotification> pending = new ArrayList<EBillingNotification>(mPendingNotifications);
			mPendingNotifications.clear();
			return pending;
		}
	}

	@Override
	public void onPurchaseStateChanged(final EBillingItem item, final boolean isPurchased) {
		notifyObserver(new INotificationAction<IBillingCtrlObserver>() {
			@Override
			public void execute(IBillingCtrlObserver observer) {
				observer.onItemPurchasedStateChange(item, isPurchased);
			}
		});
	}

	@Override
	public void onBillingWarning(EBillingNotification notification) {
		// Suppressed warnings are dropped, not queued. The same warning can be queued more than
		// once, e.g. two failed restores give two entries.
		if (mPrefs.getBoolean(PREF_SUPPRESS_WARNINGS, false)) {
			Log.d(LOG_TAG, "warning suppressed: " + notification);
			return;
		}
		synchronized (mPendingNotifications) {
			mPendingNotifications.add(notification);
		}
		notifyObserver(new INotificationAction<IBillingCtrlObserver>() {
			@Override
			public void execute(IBillingCtrlObserver observer) {
				observer.onBillingNotificationPending();
			}
		});
	}
}
