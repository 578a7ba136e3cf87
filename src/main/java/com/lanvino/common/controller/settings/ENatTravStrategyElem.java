package com.lanvino.common.controller.settings;

import com.lanvino.common.controller.accounts.Account;

import java.util.EnumMap;
import java.util.Map;

/**
 * The switches an account's NAT traversal strategy is made of, each kept in its own account
 * setting.
 */
public enum ENatTravStrategyElem
{
	StunWifi(EAccSetting.UseStunWifi),
	StunMobile(EAccSetting.UseStunMobile),
	StunSipWifi(EAccSetting.UseStunSipWifi),
	StunSipMobile(EAccSetting.UseStunSipMobile),
	IceWifi(EAccSetting.UseIceWifi),
	IceMobile(EAccSetting.UseIceMobile),
	TurnWifi(EAccSetting.UseTurnWifi),
	TurnMobile(EAccSetting.UseTurnMobile);

	private final EAccSetting mSetting;

	ENatTravStrategyElem(EAccSetting setting)
	{
		mSetting = setting;
	}

	public EAccSetting getSetting()
	{
		return mSetting;
	}

	/** The account's current value of every switch. */
	public static Map<ENatTravStrategyElem, Boolean> getValuesMap(Account account)
	{
		Map<ENatTravStrategyElem, Boolean> map = new EnumMap<ENatTravStrategyElem, Boolean>(ENatTravStrategyElem.class);
		for (ENatTravStrategyElem elem : values())
			map.put(elem, account.getBool(elem.mSetting));
		return map;
	}
}
