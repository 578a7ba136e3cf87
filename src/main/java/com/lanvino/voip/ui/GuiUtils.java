package com.lanvino.voip.ui;

import android.content.Context;
import android.content.Intent;

/**
 * Small helpers for the screens of the main window.
 */
public class GuiUtils
{
	/** Closes the expanded notification bar (and other system dialogs), e.g. when a call screen comes up. */
	public static void sCollapseNotificationBar(Context context)
	{
		context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
	}
}
