package com.lanvino.voip.ui.phone;

/**
 * One line of the call statistics list: what is measured and its value.
 */
class CallStat
{
	final String mName;
	final String mValue;

	CallStat(String name, String value)
	{
		mName = name;
		mValue = value;
	}
}
