package com.lanvino.common.controller.settings.branding;

import java.util.Collection;

/**
 * All GUI keys, found by name, by preference key or by the string resource holding the key.
 */
public interface IGuiKeyMap
{
	IGuiKey getGuiKey(int resId);

	IGuiKey getGuiKeyByName(String name);

	IGuiKey getGuiKeyByPrefName(String prefKey);

	IGuiKey[] getGuiKeysByType(EGuiKeyType type);

	/** The top keys of the global preferences. */
	IGuiKey[] getGlobalRoots();

	/** The top keys of the account preferences. */
	IGuiKey[] getAccountRoots();

	Collection<IGuiKey> getGuiKeys();
}
