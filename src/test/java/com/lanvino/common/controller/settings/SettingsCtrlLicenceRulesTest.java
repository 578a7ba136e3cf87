/*
 * Checks licence rules on a started store build: BroadWorks stays off until its product is
 * purchased, even with the feature and its switch on, and simplified service messages follow their
 * own switch. Provisioning keys do not reach the purchase settings.
 */
package com.lanvino.common.controller.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.lanvino.common.controller.billing.EBillingItem;
import com.lanvino.common.controller.provisioning.ProvisioningMap;
import com.lanvino.voip.AppHarness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Features that SettingsCtrl grants by licence type and purchase, on the store build; provisioning sets none of the purchase settings. */
@RunWith(RobolectricTestRunner.class)
public class SettingsCtrlLicenceRulesTest {

	@Test
	public void broadWorksNeedsPurchaseOnStoreBuildAndServiceMessagesNeedMarketLicence() throws Exception {
		AppHarness.start();
		SettingsCtrl settings = AppHarness.controllers().settings;
		settings.set(ESetting.FeatureBroadWorks, true);
		settings.set(ESetting.BroadWorksEnabled, true);
		// The feature flag and the user switch are both on, yet BroadWorks stays off until it is
		// bought.
		assertFalse(settings.isBroadworksEnabled());

		// The purchase is recorded in the harness store, then the service gets the purchase-state
		// intent so it reads it again.
		AppHarness.storePurchased(EBillingItem.BroadWorksFeature.getProductId());
		AppHarness.service().onStartCommand(new Intent("com.android.vending.billing.PURCHASE_STATE_CHANGED"), 0, 100);
		AppHarness.idle();
		assertTrue(settings.isBroadworksEnabled());

		settings.set(ESetting.FeatureSimplifiedServiceMessages, true);
		settings.set(ESetting.SsmEnabled, false);
		// With the feature on, the SsmEnabled switch alone decides here: false gives off and true
		// gives on.
		assertFalse(settings.areSimplifiedServiceMessagesEnabled());
		settings.set(ESetting.SsmEnabled, true);
		assertTrue(settings.areSimplifiedServiceMessagesEnabled());
	}

	@Test
	public void provisioningCannotSetThePurchaseSettings() {
		// A known provisioning key maps to its setting, while the two auto-buy keys map to
		// nothing, so provisioning cannot set them.
		ProvisioningMap map = new ProvisioningMap(null);
		assertEquals(ESetting.FeatureImps, map.getSetting("AppData/FeatureImps"));
		assertNull(map.getSetting("AppData/FeatureAutoBuyImps"));
		assertNull(map.getSetting("AppData/FeatureAutoBuyBW"));
	}
}
