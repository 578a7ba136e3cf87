/*
 * Sits between screens and the billing controller. The billing queries and purchase actions pass
 * straight through, and the billing controller's callbacks become UI observer notifications. The
 * constructor attaches this object to the billing controller's observable and onUiCtrlShutDown
 * detaches it. Warnings are not pushed with their content: a pending signal makes this class pull
 * them and send one onUiNotification per warning, which BillingUiNotificationObserver then queues
 * for display.
 */
package com.lanvino.voip.uicontroller.billing;

import android.app.Activity;
import android.content.Intent;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.IControllerObserver;
import com.lanvino.common.controller.billing.EBillingItem;
import com.lanvino.common.controller.billing.EBillingNotification;
import com.lanvino.common.controller.billing.IBillingCtrlActions;
import com.lanvino.common.controller.billing.IBillingCtrlObserver;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uicf.SpecUICtrl;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.voip.uicontroller.IUIController;

/**
 * UI side of the billing controller: forwards purchases and passes purchase changes and the
 * pending warnings on to the UI.
 */
public class BillingUiCtrl extends SpecUICtrl<IBillingUiCtrlObserver, IBillingUiCtrlActions, IBillingUiCtrlActions.EBillingUiCtrlState>
		implements IBillingUiCtrlActions, IBillingCtrlObserver {

	private IUIController mUiCtrl;
	private IRealCtrlBase<IControllerObserver, IController> mController;
	private IBillingCtrlActions mBillingCtrl;

	public BillingUiCtrl(IUIController uiCtrl, IRealCtrlBase<IControllerObserver, IController> controller) {
		mUiCtrl = uiCtrl;
		mController = controller;
		mBillingCtrl = mController.getEvents().getBillingCtrl().getEvents();
		mController.getEvents().getBillingCtrl().getObservable().attachObserver(this);
	}

	@Override
	public IBillingUiCtrlActions getUICtrlEvents() {
		return this;
	}

	@Override
	public void onUiCtrlShutDown() {
		mController.getEvents().getBillingCtrl().getObservable().detachObserver(this);
	}

	@Override
	public boolean isBillingSupported() {
		return mBillingCtrl.isBillingSupported();
	}

	@Override
	public boolean isPurchased(EBillingItem item) {
		return mBillingCtrl.isPurchased(item);
	}

	@Override
	public void purchase(EBillingItem item, Activity activity) {
		mBillingCtrl.purchase(item, activity);
	}

	@Override
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return mBillingCtrl.handleActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void updateSuppessWarnings(boolean suppress) {
		// This call goes to the billing controller, which decides whether further warnings are
		// produced. The dialog's own queue is cleared separately by its close handler.
		mBillingCtrl.updateSuppessWarnings(suppress);
	}

	@Override
	public void onItemPurchasedStateChange(final EBillingItem item, final boolean isPurchased) {
		notifyObserver(new INotificationAction<IBillingUiCtrlObserver>() {
			@Override
			public void execute(IBillingUiCtrlObserver observer) {
				// Purchase state changes are relayed unchanged, with the callback name changing
				// from onItemPurchasedStateChange to onItemPurchaseStateChange.
				observer.onItemPurchaseStateChange(item, isPurchased);
			}
		});
	}

	@Override
	public void onBillingNotificationPending() {
		// The list from takePendingNotifications is walked in order. Each entry is held in a final
		// loop variable so its anonymous action sends that entry, and an empty list sends nothing.
		for (final EBillingNotification notification : mBillingCtrl.takePendingNotifications()) {
			notifyObserver(new INotificationAction<IBillingUiCtrlObserver>() {
				@Override
				public void execute(IBillingUiCtrlObserver observer) {
					observer.onUiNotification(notification);
				}
			});
		}
	}
}
