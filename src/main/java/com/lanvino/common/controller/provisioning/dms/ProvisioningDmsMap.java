/*
 * Binds each proxies:proxy0 key of a DMS provisioning response to the account setting it
 * provisions, by filling the inherited mProvMap.
 */
package com.lanvino.common.controller.provisioning.dms;

import com.lanvino.common.controller.provisioning.ProvisioningMap;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.branding.IGuiKey;

import java.util.Map;

public class ProvisioningDmsMap extends ProvisioningMap{

	public ProvisioningDmsMap(Map<String, IGuiKey> provGuiKeysMap) {
		super(provGuiKeysMap);
	}

	@Override
	protected void initMap()
	{
		mProvMap.put("proxies:proxy0:account_name",					EAccSetting.AccountName);
		mProvMap.put("proxies:proxy0:display_name",					EAccSetting.DisplayName);
		mProvMap.put("proxies:proxy0:username",						EAccSetting.UserName);		
		mProvMap.put("proxies:proxy0:password",						EAccSetting.Password);
		mProvMap.put("proxies:proxy0:domain",						EAccSetting.Domain);
		mProvMap.put("proxies:proxy0:proxy",						EAccSetting.OutProxy);
		mProvMap.put("proxies:proxy0:authorization_username",		EAccSetting.AuthName);		
	}
}
