package com.lanvino.common.controller.provisioning;

import com.lanvino.common.controller.license.LicenseUtil;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.IGuiKey;

import java.util.HashMap;
import java.util.Map;

/**
 * Tells which setting a provisioning key fills. Keys put in mProvMap by initMap() come first;
 * any other key names the setting by its last part, e.g. "AppData/FeatureVideo" fills the setting
 * named FeatureVideo and "Account/Domain" the account setting named Domain. Settings that
 * licence checks read (LicenseUtil.LICENCE_SETTINGS) are never filled that way.
 */
public class ProvisioningMap {

	protected final Map<String, Object> mProvMap = new HashMap<String, Object>();
	protected final Map<String, IGuiKey> mProvGuiKeysMap;

	public ProvisioningMap(Map<String, IGuiKey> provGuiKeysMap) {
		mProvGuiKeysMap = provGuiKeysMap == null ? new HashMap<String, IGuiKey>() : provGuiKeysMap;
		initMap();
	}

	protected void initMap() {
		mProvMap.put("Account/type", EAccSetting.Type);
	}

	/**
	 * @return the ESetting or EAccSetting the key fills, or null
	 */
	public Object get(String key) {
		Object setting = mProvMap.get(key);
		if (setting == null && key.startsWith("Account/")) {
			setting = findAccSetting(lastPart(key));
			if (setting == null) {
				setting = findSetting(lastPart(key));
			}
		} else if (setting == null) {
			setting = findSetting(lastPart(key));
		}
		return setting;
	}

	public ESetting getSetting(String key) {
		Object setting = get(key);
		return setting instanceof ESetting ? (ESetting) setting : null;
	}

	public EAccSetting getAccSetting(String key) {
		Object setting = get(key);
		return setting instanceof EAccSetting ? (EAccSetting) setting : null;
	}

	/**
	 * @param elementName a GUI element key such as "GuiViewAccount/Domain"
	 */
	public IGuiKey getGuiKey(String elementName) {
		IGuiKey key = mProvGuiKeysMap.get(elementName);
		return key != null ? key : mProvGuiKeysMap.get(lastPart(elementName));
	}

	private static String lastPart(String key) {
		return key.substring(key.lastIndexOf('/') + 1);
	}

	private static ESetting findSetting(String name) {
		for (ESetting setting : ESetting.values()) {
			if (setting.getName().equalsIgnoreCase(name) && !LicenseUtil.LICENCE_SETTINGS.contains(setting)) {
				return setting;
			}
		}
		return null;
	}

	private static EAccSetting findAccSetting(String name) {
		for (EAccSetting setting : EAccSetting.values()) {
			if (setting.getName().equalsIgnoreCase(name)) {
				return setting;
			}
		}
		return null;
	}
}
