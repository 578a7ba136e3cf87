package com.lanvino.common.controller.settings.branding;

/**
 * The protocol of an account.
 */
public enum EAccountType
{
	Sip,
	Xmpp;

	/**
	 * @return the type named by value in any letter case, or Sip for an unknown name
	 */
	public static EAccountType valueOfIgnoreCase(String value)
	{
		for (EAccountType type : values())
		{
			if (type.name().equalsIgnoreCase(value))
				return type;
		}
		return Sip;
	}
}
