/*
 * Plain holder for one call-log row's display values; the constructor stores the given icon only
 * when Utils.isMetaswitch() is false, otherwise icon stays 0.
 */
package com.lanvino.voip.ui.calllog;

import com.lanvino.common.util.Utils;

public final class CallLogEntry
{
	public int icon = 0;
	public String text = null;
	public String label = null;
	public String name = null;
	public String number = null;
	public int action = 0;
	public String recFileName = "";
	public boolean rcsCapable = false;

	public String genbandKey = null;

	public CallLogEntry(int icon, String text)
	{
		if (!Utils.isMetaswitch())
		{
			this.icon = icon;
		}
		this.text = text;
	}
}
