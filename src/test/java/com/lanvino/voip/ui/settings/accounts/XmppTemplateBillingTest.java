/*
 * Drives the account template list through three store states in one test, in a fixed order,
 * because each step starts from the screen and purchase state the one before left behind. Before
 * any purchase, the XMPP template stays on the list and a toast is shown. After a purchase is
 * recorded and announced to the service, the details screen opens. Finally, a billing-unavailable
 * response raises a warning dialog, whose suppress box is ticked before it is closed. The details
 * and clickTemplate helpers both read the details container of the shared mMain.
 */
package com.lanvino.voip.ui.settings.accounts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvino.common.controller.billing.EBillingItem;
import com.lanvino.common.controller.inappbilling.InAppBillingConsts;
import com.lanvino.voip.AppHarness;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.BaseScreen;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenContainer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * An XMPP account needs the IM/presence feature bought in the store: refused while unpaid, offered once the store reports
 * the purchase. When the store then answers that billing is unavailable, the warning offers to suppress further ones.
 */
@RunWith(RobolectricTestRunner.class)
public class XmppTemplateBillingTest {

	/**
	 * Set at the start of the test and read by details and clickTemplate, so neither helper works
	 * before AppHarness.start has run.
	 */
	private MainActivity mMain;

	@Test
	public void xmppTemplateNeedsPurchasedFeature() throws Exception {
		mMain = (MainActivity) AppHarness.start();
		mMain.getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.AccountTemplateListScreen);
		AppHarness.idle();

		// Without a purchase, the click must leave the template list in place; the refusal text is
		// read from the custom toast layout's text view.
		clickTemplate("Generic XMPP");
		assertTrue("shown: " + details(), details() instanceof AccountTemplateListScreen);
		assertEquals(mMain.getString(R.string.tXmppPremiumFeatureAlert),
				((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.tvCustomToastText)).getText().toString());

		// Recording the purchase is followed by sending the service the purchase-state-changed
		// action with start id 100, and the list is clicked again only after idling.
		AppHarness.storePurchased(EBillingItem.IMPSFeature.getProductId());
		AppHarness.service().onStartCommand(new Intent("com.android.vending.billing.PURCHASE_STATE_CHANGED"), 0, 100);
		AppHarness.idle();
		clickTemplate("Generic XMPP");
		assertTrue("shown: " + details(), details() instanceof AccountDetailsScreen);

		// The response_code extra carries the enum's ordinal, so the value sent depends on the
		// order of ResponseCode's constants; start id 101 differs from the earlier command's 100.
		AppHarness.service().onStartCommand(new Intent("com.android.vending.billing.RESPONSE_CODE")
				.putExtra("response_code", InAppBillingConsts.ResponseCode.RESULT_BILLING_UNAVAILABLE.ordinal()), 0, 101);
		AppHarness.idle();
		Dialog warning = ShadowDialog.getLatestDialog();
		CheckBox suppress = (CheckBox) warning.findViewById(R.id.cbInAppBillingNotificationSuppressWarnings);
		assertEquals(mMain.getString(R.string.tInAppBillingSuppressWarnings), suppress.getText().toString());
		AppHarness.tap(suppress);
		warning.findViewById(R.id.btnInAppBillingNotificationClose).performClick();
		// Close must dismiss the warning even with the suppress box ticked.
		assertFalse(warning.isShowing());
	}

	private BaseScreen details() {
		return mMain.getScreenManager().getScreen(EScreenContainer.DetailsScreen);
	}

	/**
	 * Clicks every row whose AccTemplate name equals the given name: none if it is absent, each
	 * one if it is repeated. It passes the row index as both position and id, then idles once
	 * after the loop.
	 */
	private void clickTemplate(String name) {
		ListView templates = (ListView) details().getScreenLayout().findViewById(R.id.lvMainMore);
		for (int i = 0; i < templates.getAdapter().getCount(); i++)
			if (((com.lanvino.common.controller.settings.branding.AccTemplate) templates.getAdapter().getItem(i)).getName().equals(name))
				templates.performItemClick(null, i, i);
		AppHarness.idle();
	}
}
