package com.lanvino.voip.ui.phone;

import com.lanvino.voip.ui.MainActivity;

/**
 * The in-call screen for two calls joined in a conference: IncallPhoneScreen shows it with its
 * *_InConference views. This version has no layout of its own for it.
 */
public abstract class InConference extends IncallPhoneScreen
{
	protected InConference(MainActivity mainActivity)
	{
		super(mainActivity);
	}
}
