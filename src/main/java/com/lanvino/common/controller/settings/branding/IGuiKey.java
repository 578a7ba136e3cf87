package com.lanvino.common.controller.settings.branding;

/**
 * A GUI element whose visibility branding and provisioning control, e.g. a preference.
 */
public interface IGuiKey
{
	/** The key's name, under which its visibility is stored (ESetting.GuiVisibilities). */
	String getName();

	/** The setting the element edits (an ESetting or EAccSetting), or null. */
	Object getTag();

	/** The key of the preference this key stands for, or null for another GUI element. */
	String getPrefName();

	EGuiKeyType getType();

	/** The keys of the elements inside this one (a preference group's preferences). */
	IGuiKey[] getChildren();
}
