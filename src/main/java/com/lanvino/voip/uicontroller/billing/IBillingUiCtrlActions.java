/*
 * Declares the billing operations screens use: capability and purchase-state checks, starting a
 * purchase from an Activity, routing activity results back, and the suppress-warnings switch.
 * BillingUiCtrl forwards each of them to the billing controller.
 */
package com.lanvino.voip.uicontroller.billing;

import android.app.Activity;
import android.content.Intent;

import com.lanvino.common.controller.billing.EBillingItem;
import com.lanvino.common.uicf.IUICtrlEvents;
import com.lanvino.common.uicf.IUIStateEnum;

public interface IBillingUiCtrlActions extends IUICtrlEvents {

	static public enum EBillingUiCtrlState implements IUIStateEnum {
		eDefault
	}

	boolean isBillingSupported();

	boolean isPurchased(EBillingItem item);

	void purchase(EBillingItem item, Activity activity);

	/**
	 * @return true when the result belonged to a purchase
	 */
	boolean handleActivityResult(int requestCode, int resultCode, Intent data);

	void updateSuppessWarnings(boolean suppress);
}
