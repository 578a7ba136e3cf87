package com.lanvino.common.controller.settings;

import com.lanvino.common.controller.accounts.Account;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

import static com.lanvino.common.controller.settings.ENatTravStrategyElem.*;

/**
 * NAT traversal strategies of an account, from none to the most thorough; each switches on a
 * fixed set of elements. Custom is the combination kept in the general setting
 * NatTravStrategyCustom.
 */
public enum ENatTravStrategy
{
	Default(),
	Stun(StunWifi, StunMobile, StunSipWifi, StunSipMobile),
	Ice(StunWifi, StunMobile, IceWifi, IceMobile),
	Turn(StunWifi, StunMobile, IceWifi, IceMobile, TurnWifi, TurnMobile),
	Custom();

	private final ENatTravStrategyElem[] mElements;

	ENatTravStrategy(ENatTravStrategyElem... elements)
	{
		mElements = elements;
	}

	private Map<ENatTravStrategyElem, Boolean> getValues(ISettings<ESetting> generalSettings)
	{
		if (this == Custom)
			return generalSettings.getMap(ESetting.NatTravStrategyCustom, ENatTravStrategyElem.class, Boolean.class);
		Map<ENatTravStrategyElem, Boolean> map = new EnumMap<ENatTravStrategyElem, Boolean>(ENatTravStrategyElem.class);
		for (ENatTravStrategyElem elem : ENatTravStrategyElem.values())
			map.put(elem, false);
		for (ENatTravStrategyElem elem : mElements)
			map.put(elem, true);
		return map;
	}

	/** The strategies whose switch values equal the account's, in declaration order. */
	public static Set<ENatTravStrategy> determineStrategy(Account account, ISettings<ESetting> generalSettings)
	{
		Map<ENatTravStrategyElem, Boolean> current = ENatTravStrategyElem.getValuesMap(account);
		Set<ENatTravStrategy> strategies = EnumSet.noneOf(ENatTravStrategy.class);
		for (ENatTravStrategy strategy : values())
		{
			if (current.equals(strategy.getValues(generalSettings)))
				strategies.add(strategy);
		}
		return strategies;
	}

	/** Sets the account's switches to this strategy's values, as pending edits. */
	public void applyStrategy(Account account, ISettings<ESetting> generalSettings)
	{
		Map<ENatTravStrategyElem, Boolean> values = getValues(generalSettings);
		for (ENatTravStrategyElem elem : ENatTravStrategyElem.values())
		{
			Boolean value = values.get(elem);
			if (value != null)
				account.set(elem.getSetting(), value);
		}
	}
}
