package com.lanvino.common.controller.settings;

import com.lanvino.common.util.INotificationAction;

import java.util.EnumSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Settings observers with the setting groups each one watches. An observer attached without
 * groups hears of every change; one attached with groups hears only of changes that touch a
 * setting of those groups.
 */
public class SettingsObservableDelegate<T>
{
	private final Map<T, Set<ESettingGroup>> mObservers = new ConcurrentHashMap<T, Set<ESettingGroup>>();

	public void attachObserver(T observer)
	{
		if (observer != null)
			mObservers.put(observer, EnumSet.allOf(ESettingGroup.class));
	}

	public void attachObserver(T observer, ESettingGroup[] observedSettingsGroups)
	{
		if (observer == null)
			return;
		Set<ESettingGroup> groups = EnumSet.noneOf(ESettingGroup.class);
		for (ESettingGroup group : observedSettingsGroups)
			groups.add(group);
		mObservers.put(observer, groups);
	}

	public void detachObserver(T observer)
	{
		if (observer != null)
			mObservers.remove(observer);
	}

	public void notifyObserver(INotificationAction<T> action, Set<ESetting> changedSettings)
	{
		for (Map.Entry<T, Set<ESettingGroup>> entry : mObservers.entrySet())
		{
			for (ESetting setting : changedSettings)
			{
				if (entry.getValue().contains(setting.getGroup()))
				{
					action.execute(entry.getKey());
					break;
				}
			}
		}
	}
}
