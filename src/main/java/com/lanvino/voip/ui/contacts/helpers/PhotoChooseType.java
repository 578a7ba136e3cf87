package com.lanvino.voip.ui.contacts.helpers;

/**
 * One option of the contact photo dialog: its code and the text shown.
 */
public class PhotoChooseType
{
	public final int Code;
	public final String Name;

	public PhotoChooseType(int code, String name)
	{
		Code = code;
		Name = name;
	}

	@Override
	public String toString()
	{
		return Name;
	}
}
