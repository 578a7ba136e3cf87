/*
 * Builds the top-level entries of the settings screen and serves them to a recycler list through
 * ISimpleDataProvider. The constructor runs initData once, which asks getVisibleSettings which
 * entries the feature settings, GUI visibility map, license type and build allow. It then turns
 * each entry into an IconizedListItem with a branded title and its icon. clean empties the list.
 */
package com.lanvino.voip.ui.v2.presenters;

import android.content.Context;
import android.text.TextUtils;

import com.lanvino.common.controller.ClientConfig;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.billing.BillingUtils;
import com.lanvino.common.controller.license.LicenseUtil;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.EGuiVisibility;
import com.lanvino.common.controller.settings.branding.IGuiKeyMap;
import com.lanvino.common.uiframework.lists.iconized.IconizedListItem;
import com.lanvino.common.uiframework.lists.recycler.ISimpleDataProvider;
import com.lanvino.common.uiframework.presenters.AbstractPresenter;
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum;
import com.lanvino.common.uiframework.screens.UiManager;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.voip.ui.settings.core.ESettingsListItemType;
import com.google.android.gms.R;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class SettingsScreenPresenter extends AbstractPresenter implements ISimpleDataProvider<IconizedListItem> {

	public static enum Events implements IPresenterEventTypeEnum {
		ITEM_LIST_CHANGED;

		@Override
		public IPresenterEventTypeEnum getType() {
			return this;
		}
	}
	
	/**
	 * Filled once in the constructor, in the order returned by getVisibleSettings.
	 */
	private List<IconizedListItem> 					mItemList;
	
	public SettingsScreenPresenter() {
		mItemList = new LinkedList<IconizedListItem>();
		initData();
	}
	
	private void initData() {
		Context mContext = UiManager.get().getContext();

		List<ESettingsListItemType> items = getVisibleSettings(ESettingsListItemType.values());
		for (ESettingsListItemType settingType : items) {
			String title = mContext.getString(settingType.getStringId());
			// Branding is applied to the resolved resource text, not to the resource id.
			title = LocalString.getBrandedString(title);
			IconizedListItem newItem = new IconizedListItem(settingType, title, settingType.getIconId());
			mItemList.add(newItem);
		}
	}
	
	@Override
	public void clean() {
		// After this getItemsCount returns 0 and getItemAt throws for any position.
		mItemList.clear();
	}

	@Override
	public Events[] getAvailableEvents() {
		return Events.values();
	}

	@Override
	public IconizedListItem getItemAt(int position) {
		// Position must lie between 0 and getItemsCount() minus 1.
		return mItemList.get(position);
	}

	@Override
	public int getItemsCount() {
		return mItemList != null ? mItemList.size() : 0;
	}

	/**
	 * The order of additions is the display order, from the web entry first down to the developer
	 * entry last.
	 */
	public List<ESettingsListItemType> getVisibleSettings(ESettingsListItemType[] list) {
		// Raw map keyed by GUI key; a key with no entry yields null, which is not Hidden, so that
		// item is shown.
		Map map = ClientConfig.get().getGuiVisibilities();
		IGuiKeyMap keyMap 	= ClientConfig.get().getGuiKeyMap();

		List<ESettingsListItemType> result = new ArrayList<ESettingsListItemType>();

		// Add web view
		if (Controllers.get().settings.getBool(ESetting.FeatureShowWebTab) && !TextUtils.isEmpty(Controllers.get().settings.getStr(ESetting.WebUrl))) {
			ESettingsListItemType extraElement = ESettingsListItemType.EXTRA_ITEM;
			result.add(extraElement);
		}
		if (map.get(keyMap.getGuiKey(R.string.Accounts_GuiKey)) != EGuiVisibility.Hidden) {
			result.add(ESettingsListItemType.ACCOUNTS);
		}
		if (map.get(keyMap.getGuiKey(R.string.UserPrefsScreen_PrefKey)) != EGuiVisibility.Hidden) {
			result.add(ESettingsListItemType.PREFS);
		}
		if (map.get(keyMap.getGuiKey(R.string.AdvancedSettingsGlobalScreen_PrefKey)) != EGuiVisibility.Hidden) {
			result.add(ESettingsListItemType.ADVANCED);
		}
		if (Controllers.get().settings.isBroadworksEnabled()) {
			result.add(ESettingsListItemType.BROADWORKS);
		}

		// A trial license adds nothing, free and market licenses add the in-app entry when billing
		// is available and it is not hidden, and any other type adds nothing.
		switch (LicenseUtil.getAppBaseLicenseType()) {
		case eTrial:
			Log.d("Free/Trial mode. No need for licensing options");
			break;
		case eFree:
		case eAndroidMarket:
			if (BillingUtils.isBillingAvailable()
					&& map.get(keyMap.getGuiKey(R.string.PremiumFeatures_GuiKey)) != EGuiVisibility.Hidden) {
				result.add(ESettingsListItemType.IN_APP);
			}
			break;
		}

		// The four call-management entries are added together under one flag.
		if (Controllers.get().settings.getBool(ESetting.FeatureRogersCallManagement)) {
			result.add(ESettingsListItemType.DND);
			result.add(ESettingsListItemType.FWD);
			result.add(ESettingsListItemType.RMN);
			result.add(ESettingsListItemType.BLOCKED);
		}
		if (Controllers.get().settings.getBool(ESetting.FeatureRogersE911Address)) {
			result.add(ESettingsListItemType.E911);
		}

		// Help appears only when it is not hidden by setting, not hidden by GUI key, and web help
		// is enabled.
		if (!Controllers.get().settings.getBool(ESetting.FeatureHideHelpScreen)
				&& map.get(keyMap.getGuiKey(R.string.Help_GuiKey)) != EGuiVisibility.Hidden
				&& Controllers.get().settings.getBool(ESetting.FeatureWebHelp)) {
			result.add(ESettingsListItemType.HELP);
		}

		if (Controllers.get().settings.remoteDebugEnabled()) {
			result.add(ESettingsListItemType.HELP_DESK);
		}

		// About is the only entry added unconditionally.
		result.add(ESettingsListItemType.ABOUT);

		if (Controllers.get().settings.getBool(ESetting.FeatureSocialMediaShare)) {
			result.add(ESettingsListItemType.SHARE);
		}

		if (Controllers.get().settings.getBool(ESetting.ShowLogOutOnSettingsAndSystemMenu)) {
			result.add(ESettingsListItemType.SIGN_OUT);
		}

		boolean isEclipse = false;
		// The developer entry needs both checks to be true.
		if (Utils.isEclipse() && Utils.isEclipseBuild()) {
			isEclipse = true;
		}

		if (isEclipse) {
			result.add(ESettingsListItemType.DEVELOPER);
		} else {
			result.remove(ESettingsListItemType.DEVELOPER);
		}

		return result;
	}

}
