package com.lanvino.common.controller.settings.branding;

import java.util.Map;

/**
 * Visibility rules that follow from the GUI key tree.
 */
public class VisibilitiesHelper
{
	/**
	 * Hides every group below roots (and the roots) whose children are all hidden.
	 */
	public static void hideEmptyGroups(IGuiKeyMap guiKeyMap, IGuiKey[] roots, Map<IGuiKey, EGuiVisibility> visibilities)
	{
		for (IGuiKey root : roots)
			isHidden(root, visibilities);
	}

	private static boolean isHidden(IGuiKey key, Map<IGuiKey, EGuiVisibility> visibilities)
	{
		IGuiKey[] children = key.getChildren();
		if (children.length > 0 && visibilities.get(key) != EGuiVisibility.Hidden)
		{
			boolean allHidden = true;
			for (IGuiKey child : children)
				allHidden &= isHidden(child, visibilities);
			if (allHidden)
				visibilities.put(key, EGuiVisibility.Hidden);
		}
		return visibilities.get(key) == EGuiVisibility.Hidden;
	}
}
