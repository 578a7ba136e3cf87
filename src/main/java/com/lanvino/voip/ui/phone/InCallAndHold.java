package com.lanvino.voip.ui.phone;

import com.lanvino.voip.ui.MainActivity;

/**
 * The in-call screen for one active call and one call on hold: IncallPhoneScreen shows it with
 * its *_IncallAndHold views. This version has no layout of its own for it.
 */
public abstract class InCallAndHold extends IncallPhoneScreen
{
	protected InCallAndHold(MainActivity mainActivity)
	{
		super(mainActivity);
	}
}
