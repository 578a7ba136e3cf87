/*
 * Billing callbacks for screens: the purchase state of an item, and single warnings, which
 * BillingUiCtrl sends one per pending notification.
 */
package com.lanvino.voip.uicontroller.billing;

import com.lanvino.common.controller.billing.EBillingItem;
import com.lanvino.common.controller.billing.EBillingNotification;
import com.lanvino.common.uicf.IUICtrlObserver;

public interface IBillingUiCtrlObserver extends IUICtrlObserver {

	void onItemPurchaseStateChange(EBillingItem item, boolean isPurchased);

	void onUiNotification(EBillingNotification notification);
}
